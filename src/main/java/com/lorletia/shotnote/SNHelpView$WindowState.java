package com.lorletia.shotnote;

/**
 * HIDE and SHOW are resting states. SHOWING and HIDDING are the animations between them.
 */
enum SNHelpView$WindowState {
        HIDE, SHOWING, SHOW, HIDDING
    }
