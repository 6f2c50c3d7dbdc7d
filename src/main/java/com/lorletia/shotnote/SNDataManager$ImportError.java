package com.lorletia.shotnote;

/**
 * バックアップからの復元で発生するエラー.<br>
 */
public enum SNDataManager$ImportError {
    NO_ERROR, // エラー無し
    FAILED, // 失敗
    /**
     * The FULL values come from storage checks after each moved or extracted file.
     */
    INTERNAL_FULL, // 内部ストレージの空き容量
    EXTERNAL_FULL, // 外部ストレージの空き容量
}
