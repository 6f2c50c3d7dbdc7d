/*
 * Writes and reads the .shotnote backup container: an 8-byte signature, a BKUP header with format
 * version, note count, creation time stamp and device name, then a DATA tag followed by a ZIP
 * stream of per-note entries. Writing needs the three-argument constructor and then, in order,
 * writeSignature, writeHeader, startWriteData, any number of writeFileEntry calls and
 * finishWriteData. Reading uses the no-argument constructor and calls readSignature, readHeader
 * and readDataChunk in that order, which leaves the stream at the first byte of the ZIP data.
 * Multi-byte integers are stored high byte first, the order DataInputStream reads them in.
 */
package com.lorletia.shotnote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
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
     * Suffix used by buildFileName and by the backup scanner to pick backup files out of external
     * storage.
     */
    public static final String FILE_EXTENTION = ".shotnote";

    /**
     * Tag written just before the ZIP data and checked by readDataChunk.
     */
    public static final String DATA_CHUNK = "DATA";

    /** ヘッダ */
    private Header mHeader;
    /**
     * Created by startWriteData; writeFileEntry and finishWriteData both go through it, so they
     * can only follow that call.
     */
    private ZipOutputStream mZos;
    /**
     * Creation time shared by the header time stamp and the file name, so both show the same
     * second.
     */
    private Date mDate;

    /**
     * Used for reading only: mHeader and mDate stay null until readHeader, so buildFileName and
     * the write methods need the other constructor.
     */
    public SNDataManager$BackupFile() {
    }

    public SNDataManager$BackupFile(int formatVersion, int noteNum, String deviceName) {
        mDate = new Date(System.currentTimeMillis());
        mHeader = new Header(formatVersion, noteNum, deviceName,
                TIMESTAMP_FORMAT.format(mDate));
    }

    /**
     * ファイルネームを生成する.<br>
     * @return ファイル名
     */
    public String buildFileName() {
        return FILENAME_TIMESTAMP_FORMAT.format(mDate) + FILE_EXTENTION;
    }

    public void writeSignature(OutputStream os) throws IOException {
        // The signature is plain ASCII, so getBytes gives 8 bytes, the same size readSignature
        // compares against.
        os.write(SIGNATURE.getBytes());
    }

    public void writeHeader(OutputStream os) throws IOException {
        mHeader.write(os);
    }

    public void startWriteData(OutputStream os) throws IOException {
        // The DATA tag goes to the raw stream before the ZipOutputStream wraps it, so the ZIP data
        // starts right after these 4 bytes and a reader must consume the tag before opening a
        // ZipInputStream.
        os.write(DATA_CHUNK.getBytes());
        mZos = new ZipOutputStream(os);
    }

    public void writeFileEntry(String filename, InputStream is) throws IOException {
        ZipEntry ze = new ZipEntry(filename);
        mZos.putNextEntry(ze);

        // Copies the source in 1 KB chunks until end of stream; the caller still owns the input
        // stream and closes it.
        byte buffer[] = new byte[1024];
        int readLength = 0;
        while (-1 != (readLength = is.read(buffer))) {
            mZos.write(buffer, 0, readLength);
        }
        // Closes only this entry so the next putNextEntry can start; the ZIP stream stays open.
        mZos.closeEntry();
    }

    public void finishWriteData() throws IOException {
        // Closing the ZipOutputStream writes the ZIP central directory and also closes the
        // underlying output stream.
        mZos.close();
    }

    public boolean readSignature(InputStream is) throws IOException {
        // Compares the bytes read with the signature byte for byte; a different or short prefix
        // gives false rather than an exception.
        byte buffer[] = new byte[SIGNATURE.getBytes().length];
        is.read(buffer);
        return Arrays.equals(buffer, SIGNATURE.getBytes());
    }

    public Header readHeader(InputStream is) throws IOException {
        // Replaces any header from the writing constructor; read throws IOException for an unknown
        // chunk tag or format version.
        mHeader = new Header();
        mHeader.read(is);
        return mHeader;
    }

    public boolean readDataChunk(InputStream is) throws IOException {
        // Meant to follow readHeader directly, since the DATA tag comes right after the header
        // bytes.
        byte buffer[] = new byte[DATA_CHUNK.getBytes().length];
        is.read(buffer);
        return Arrays.equals(buffer, DATA_CHUNK.getBytes());
    }

    //--------------------------------------------

    static byte[] toWord(int n) {
        byte data[] = new byte[2];
        // Keeps only the low 16 bits, high byte first: 0x1234 becomes {0x12, 0x34}, and 0x11234
        // gives the same two bytes, so values must lie in 0..65535.
        data[0] = (byte)((n & 0xff00) >> 8);
        data[1] = (byte)(n & 0x00ff);
        return data;
    }

    static byte[] toDword(long n) {
        byte data[] = new byte[4];
        // Four bytes, most significant first: 0x01020304 becomes {1, 2, 3, 4}. An int argument is
        // widened to long and the masks keep its low 32 bits, so a negative int is written as its
        // two's-complement pattern.
        data[0] = (byte)((n & 0xff000000L) >> 24);
        data[1] = (byte)((n & 0x00ff0000L) >> 16);
        data[2] = (byte)((n & 0x0000ff00L) >> 8);
        data[3] = (byte)(n & 0x000000ffL);
        return data;
    }

    // ヘッダ部
    public static class Header {
        /**
         * Tag that opens the header; read rejects any other 4 bytes.
         */
        private final String CHUNK = "BKUP";
        private String mChunk;
        /**
         * Byte count of the fields after the size field: version, note count, time stamp, name
         * length and name. write computes it; read stores it but reads each field by its own size.
         */
        private int mHeaderLength;
        private int mFormatVersion;
        private int mNoteNum;
        private String mCreateTimeStamp;
        /**
         * Byte length of the name in the default charset, not its character count, so the writer
         * and reader agree on how many bytes to take.
         */
        private int mDeviceNameLength;
        private String mDeviceName;

        public Header() {
        }

        public Header(int formatVersion, int noteNum, String deviceName,
                String createTimeStamp) {
            mChunk = CHUNK;
            mFormatVersion = formatVersion;
            mNoteNum = noteNum;
            mDeviceName = deviceName;
            mDeviceNameLength = deviceName.getBytes().length;
            mCreateTimeStamp = createTimeStamp;
        }

        public void read(InputStream is) throws IOException {
            // CHUNK
            byte buffer[] = new byte[CHUNK.getBytes().length];
            is.read(buffer);
            if (!Arrays.equals(buffer, CHUNK.getBytes())) {
                throw new IOException("Unknown chunk");
            }
            mChunk = new String(buffer);

            // DataInputStream reads multi-byte values high byte first, matching toWord and
            // toDword.
            DataInputStream dis = new DataInputStream(is);

            // HEADER_SIZE
            mHeaderLength = dis.readInt();

            readHeaderBody(dis);
        }

        private void readHeaderBody(DataInputStream dis) throws IOException {
            // FORMAT_VERSION
            mFormatVersion = dis.readUnsignedShort();
            // Any version other than 1 throws, so the scanner drops the file and an import of it
            // fails.
            if (1 != mFormatVersion) {
                throw new IOException("Unknown format version");
            }

            // NOTE_NUM
            mNoteNum = dis.readInt();

            // CREATE_TIME_STAMP (yyyyMMddHHmmss)
            byte buffer[] = new byte[14];
            // The time stamp has a fixed width of 14 characters, so its length is not stored.
            dis.read(buffer);
            mCreateTimeStamp = new String(buffer);

            // DEVICE_NAME_LENGTH
            mDeviceNameLength = dis.readUnsignedShort();
            // The length prefix fixes how many bytes form the name; after it the stream sits at
            // the DATA tag.
            buffer = new byte[mDeviceNameLength];
            dis.read(buffer);
            // DEVICE_NAME
            mDeviceName = new String(buffer);
        }

        /**
         * Builds the whole header in one buffer and writes it in a single call. Example: a 5-byte
         * device name gives a header size of 2 + 4 + 14 + 2 + 5 = 27, and the buffer holds 4
         * (chunk) + 4 (size) + 27 = 35 bytes.
         */
        public void write(OutputStream os) throws IOException {

            // DEVICE_NAME
            byte devName[] = mDeviceName.getBytes();
            // DEVICE_NAME_LENGTH
            byte devNameLength[] = SNDataManager$BackupFile.toWord(mDeviceNameLength);
            // CREATE_TIME_STAMP
            byte timeStamp[] = mCreateTimeStamp.getBytes();
            // NOTE_NUM
            byte noteNum[] = SNDataManager$BackupFile.toDword(mNoteNum);
            // FORMAT_VERSION
            byte formatVersion[] = SNDataManager$BackupFile.toWord(mFormatVersion);

            // HEADER_SIZE
            mHeaderLength = formatVersion.length + noteNum.length + timeStamp.length
                    + devNameLength.length + devName.length;

            byte headerLength[] = SNDataManager$BackupFile.toDword(mHeaderLength);

            byte chunk[] = mChunk.getBytes();

            // まとめてバッファに詰める
            int size = chunk.length + headerLength.length + mHeaderLength;
            // The buffer is sized exactly for the pieces put below, so their order defines the
            // file layout and must match readHeaderBody.
            ByteBuffer bb = ByteBuffer.allocate(size);

            bb.put(chunk);
            bb.put(headerLength);
            bb.put(formatVersion);
            bb.put(noteNum);
            bb.put(timeStamp);
            bb.put(devNameLength);
            bb.put(devName);

            os.write(bb.array());
        }

        @Override
        public String toString() {
            return String.format("CHUNK=%s, HEADER_SIZE=%d, FORMAT_VERSION=%d, NOTE_NUM=%d, CREATE_TIME_STAMP=%s, DEVICE_NAME_LENGTH=%d, DEVICE_NAME=%s",
                    mChunk, mHeaderLength,
                    mFormatVersion,
                    mNoteNum,
                    mCreateTimeStamp,
                    mDeviceNameLength, mDeviceName);
        }

        public String getCreateTimeStamp() {
            return mCreateTimeStamp;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public int getNoteNum() {
            return mNoteNum;
        }
    }
}
