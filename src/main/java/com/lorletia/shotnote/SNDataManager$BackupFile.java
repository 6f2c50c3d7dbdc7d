package com.lorletia.shotnote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 以下の構造で保存する.<br>
 * <pre>
 * 【シグネチャ】
 * SIGNATURE            [8]
 *   SHOTNOTE
 * 
 * 【ヘッダ】
 * CHUNK                [4]
 *   BKUP
 * 
 * HEADER_SIZE          [4][3][2][1]
 * FORMAT_VERSION       [2][1]
 * NOTE_NUM             [4][3][2][1]
 * CREATE_TIME_STAMP    [14]: yyyyMMddHHmmss
 * DEVICE_NAME_LENGTH   [2][1]
 * DEVICE_NAME          [N]
 * 
 *      先頭１バイトのみ最上位バイトであり、以降、下位バイトが続く。
 *      [n][n-1]...[2][1]
 * 
 * 【データパート】
 * CHUNK                [4]
 *   DATA
 * 
 * DATA                 PKZIP形式
 * 
 * ・画像とメタファイルが入ったZIPファイル
 * 
 * /<note no>/metadata.json
 *                  /original.jpg
 *                  /custom.jpg
 *                  /thumbnail.jpg
 * </pre>
 */
class SNDataManager$BackupFile {

    /** 書き出す時の日時フォーマット(ファイル名) */
    public static final SimpleDateFormat FILENAME_TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss");

    /** 書き出す時の日時フォーマット(ヘッダ) */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /** シグネチャ */
    public static final String SIGNATURE = "SHOTNOTE";

    /**
     * Used both for generated file names and as the scan filter.
     */
    public static final String FILE_EXTENTION = ".shotnote";

    /**
     * Sits between the header and the zip data. readDataChunk checks for it.
     */
    public static final String DATA_CHUNK = "DATA";

    /** ヘッダ */
    private SNDataManager$BackupFile$Header mHeader;
    /**
     * Created by startWriteData. writeFileEntry and finishWriteData need it to exist first.
     */
    private ZipOutputStream mZos;
    private Date mDate;

    public SNDataManager$BackupFile() {
    }

    public SNDataManager$BackupFile(int formatVersion, int noteNum, String deviceName) {
        // One timestamp is shared by the header and the file name, so the two always agree.
        mDate = new Date(System.currentTimeMillis());
        mHeader = new SNDataManager$BackupFile$Header(formatVersion, noteNum, deviceName,
                TIMESTAMP_FORMAT.format(mDate));
    }

    /**
     * ファイルネームを生成する.<br>
     * @return ファイル名
     */
    public String buildFileName() {
        // Gives "yyyy-MM-dd_HH-mm-ss.shotnote". Two backups in the same second get the same name.
        return FILENAME_TIMESTAMP_FORMAT.format(mDate) + FILE_EXTENTION;
    }

    public void writeSignature(OutputStream os) throws IOException {
        os.write(SIGNATURE.getBytes());
    }

    public void writeHeader(OutputStream os) throws IOException {
        mHeader.write(os);
    }

    /**
     * The zip stream starts right after the chunk, in the same output stream.
     */
    public void startWriteData(OutputStream os) throws IOException {
        os.write(DATA_CHUNK.getBytes());
        mZos = new ZipOutputStream(os);
    }

    public void writeFileEntry(String filename, InputStream is) throws IOException {
        ZipEntry ze = new ZipEntry(filename);
        mZos.putNextEntry(ze);

        byte buffer[] = new byte[1024];
        int readLength = 0;
        while (-1 != (readLength = is.read(buffer))) {
            mZos.write(buffer, 0, readLength);
        }
        mZos.closeEntry();
    }

    public void finishWriteData() throws IOException {
        // Closing the zip stream also closes the underlying stream.
        mZos.close();
    }

    /**
     * Must be called first. On return the stream is positioned at the header.
     */
    public boolean readSignature(InputStream is) throws IOException {
        byte buffer[] = new byte[SIGNATURE.getBytes().length];
        is.read(buffer);
        return Arrays.equals(buffer, SIGNATURE.getBytes());
    }

    public SNDataManager$BackupFile$Header readHeader(InputStream is) throws IOException {
        mHeader = new SNDataManager$BackupFile$Header();
        mHeader.read(is);
        return mHeader;
    }

    public boolean readDataChunk(InputStream is) throws IOException {
        byte buffer[] = new byte[DATA_CHUNK.getBytes().length];
        is.read(buffer);
        return Arrays.equals(buffer, DATA_CHUNK.getBytes());
    }

    //--------------------------------------------

    static byte[] toWord(int n) {
        byte data[] = new byte[2];
        // Big-endian low 16 bits: 300 gives 0x01, 0x2C.
        data[0] = (byte)((n & 0xff00) >> 8);
        data[1] = (byte)(n & 0x00ff);
        return data;
    }

    /**
     * Big-endian low 32 bits: 70000 gives 0x00, 0x01, 0x11, 0x70.
     */
    static byte[] toDword(long n) {
        byte data[] = new byte[4];
        data[0] = (byte)((n & 0xff000000L) >> 24);
        data[1] = (byte)((n & 0x00ff0000L) >> 16);
        data[2] = (byte)((n & 0x0000ff00L) >> 8);
        data[3] = (byte)(n & 0x000000ffL);
        return data;
    }
}
