package com.lorletia.shotnote;

/**
 * バックアップの作成で発生するエラー.<br>
 */
public enum SNDataManager$BackupError {
    /**
     * Only NO_ERROR keeps the written file. Every other value makes the task delete it.
     */
    NO_ERROR, // エラー無し
    FAILED, // 失敗
    EXTERNAL_FULL, // 外部ストレージの空き容量不足
}
