package com.lorletia.shotnote;

import com.orm.core.Row;

import java.util.ArrayList;

public interface SNImportTagTask$SNImportTagTaskListener {

        void onPreExecute();

        /**
         * Receives the newly created rows. The list is empty on failure or when every tag already
         * exists.
         */
        void onPostExecute(ArrayList<Row> rowObjects);

    }
