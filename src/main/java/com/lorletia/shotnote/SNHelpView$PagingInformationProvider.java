package com.lorletia.shotnote;

/**
 * Supplies the page index and page count, and reports index changes to one listener.
 */
interface SNHelpView$PagingInformationProvider {
        public void setListener(SNHelpView$PagingInformationProviderListener l);

        public int getIndex();

        public int getCount();
    }
