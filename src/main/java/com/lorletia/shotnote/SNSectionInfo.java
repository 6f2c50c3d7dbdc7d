/*
 * Produces section header labels for a list walked in order: getSectionLabel returns a header only
 * when an item starts a new group and null otherwise, remembering the previous item in
 * mLastString. The label kind picks the grouping key, and the copy constructor clears that memory
 * so each pass starts fresh.
 */
package com.lorletia.shotnote;

public class SNSectionInfo {
    private String mLabel;                                                  ///< リスト画面の表示用ラベル
    private int mLabelKind;                                                 ///< セクションラベルの種類
    private String mDefaultLabel;                                           ///< 未設定項目用のラベル
    private String mLastString;

    public SNSectionInfo(String label,
                         int labelKind,
                         String defaultLabel)
    {
        mLabel = label;
        mLabelKind = labelKind;
        mDefaultLabel = defaultLabel;
        mLastString = null;
    }

    public SNSectionInfo(SNSectionInfo src)
    {
        mLabel = src.mLabel;
        mLabelKind = src.mLabelKind;
        mDefaultLabel = src.mDefaultLabel;
        mLastString = null;
    }


    /**
     * Null or empty input falls back to mDefaultLabel. Kind 2 groups by the whole string (shown
     * through dateI2D unless it is the default label), kind 1 by first character, kind 0 by the
     * first ten characters, other kinds by the whole string. Kinds 1 and 0 therefore need inputs
     * and the default label of at least one and ten characters. Example, kind 1: "Apple",
     * "Avocado", "Banana" give "A", null, "B".
     */
    public String getSectionLabel(String original) {
        String alphabet = null;
        if (original == null) {
            original = mDefaultLabel;
        } else if (original.length() == 0) {
            original = mDefaultLabel;
        }
        switch (mLabelKind) {
            case 2:
                if (mLastString != null && mLastString.equals(original)) {
                    alphabet = null;
                } else {
                    if (original.equals(mDefaultLabel)) {                   ///< 未設定時文字列の場合
                        alphabet = original;
                    } else {
                        alphabet = SNGlobal.dateI2D(original);
                    }
                }
                break;
            case 1:
                if (mLastString != null && mLastString.charAt(0) == original.charAt(0)) {
                    alphabet = null;
                } else {
                    alphabet = original.substring(0, 1);
                }
                break;
            case 0:
            {
                String date = original.substring(0, 10);      // 先頭10文字（日付部分）で比較する
                if (mLastString != null && mLastString.substring(0, 10).equals(date)) {
                    alphabet = null;
                } else {
                    alphabet = SNGlobal.dateI2D(date);
                }
                break;
            }
            default:
                if (mLastString != null && mLastString.equals(original)) {
                    alphabet = null;
                } else {
                    alphabet = original;
                }
                break;
        }

        mLastString = original;

        return alphabet;
    }


    public String getLabel() {
        return mLabel;
    }
}
