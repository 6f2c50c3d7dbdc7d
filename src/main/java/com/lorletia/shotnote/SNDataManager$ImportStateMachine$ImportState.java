package com.lorletia.shotnote;

/**
 * インポートの状態.<br>
 */
enum SNDataManager$ImportStateMachine$ImportState {
    /**
     * Persisted to "import_state" by Java serialization, which stores the constant's name.
     * Renaming a constant stops an old state file from loading.
     */
    NOT_IMPORTING, // インポート未実行
    MOVE_OLD_FILES, // 既存画像を内部ストレージにいったん退避
    BACKUP_OLD_DB, // 既存DBをバックアップ
    CREATE_NEW_DB, // インポート用にテーブルを初期化
    EXTRACT_BACKUP, // バックアップを展開
    REMOVE_OLD_DATA, // 退避していたファイルを削除
}
