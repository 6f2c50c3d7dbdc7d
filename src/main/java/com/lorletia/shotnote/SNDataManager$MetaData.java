package com.lorletia.shotnote;

import com.orm.core.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SNDataManager$MetaData {
    private SNDataManager$MetaData() {
    }

    /**
     * These keys are the ones createNote reads back. There, rotation and the trimming keys are
     * optional and the rest are required.
     */
    static JSONObject note2Json(Row row) {
        try {
            JSONArray tagArray = new JSONArray();
            // A null tag list is written as an empty array.
            ArrayList<Object> tagL = row.getList("tag");
            if (null != tagL) {
                for (Object t : tagL) {
                    tagArray.put(t);
                }
            }

            JSONObject json = new JSONObject();
            // JSONObject.put with a null value leaves that key out.
            json.put("title", row.getValue("title"));
            json.put("tag", tagArray);
            json.put("date", row.getValue("date"));
            json.put("number", row.getValue("number"));
            json.put("take_date", row.getValue("take_date"));
            json.put("rotation", row.getValue("rotation"));
            json.put("trimming_x_offset", row.getValue("trimming_x_offset"));
            json.put("trimming_y_offset", row.getValue("trimming_y_offset"));
            json.put("trimming_width", row.getValue("trimming_width"));
            json.put("trimming_height", row.getValue("trimming_height"));
            json.put("brightness", row.getValue("brightness"));
            json.put("binalized", row.getValue("binalized"));
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns null when building the JSON fails.
        return null;
    }
}
