package com.lorletia.shotnote;

/**
 * Declares no members.
 */
class SNNotebookSelectViewActivity$1 {}
