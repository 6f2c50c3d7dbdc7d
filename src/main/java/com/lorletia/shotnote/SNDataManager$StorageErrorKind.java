package com.lorletia.shotnote;

/**
 * 空きストレージ容量がしきい値を下回っているかチェックした結果を示すエラーの種類
 */
public enum SNDataManager$StorageErrorKind {
    NO_ERROR, // 空き容量が十分な場合
    INTERNAL_FULL, // 内部ストレージの空き容量がしきい値を下回った場合
    EXTERNAL_FULL, // 外部ストレージの空き容量がしきい値を下回った場合
    /**
     * Also returned when external storage reports zero free bytes.
     */
    EXTERNAL_NOT_AVAILABLE, // 外部ストレージが利用出来ない場合
}
