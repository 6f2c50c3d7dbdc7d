package com.lorletia.shotnote;

/**
 * Called after a swipe settles on a different page.
 */
interface SNHelpView$PagingInformationProviderListener {
        public void onIndexChanged();
    }
