package com.lorletia.shotnote;

/**
 * 保存先の変更で発生するエラー.<br>
 */
public enum SNDataManager$ChangeSaveLocationError {
    NO_ERROR, // エラー無し
    FAILED, // 失敗
    /**
     * The two FULL values come from the storage check made after each copied file.
     */
    INTERNAL_FULL, // 内部ストレージの空き容量
    EXTERNAL_FULL, // 外部ストレージの空き容量
}
