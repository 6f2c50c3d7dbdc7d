package com.lorletia.shotnote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

// ヘッダ部
public class SNDataManager$BackupFile$Header {
    /**
     * On read, the first 4 bytes are compared byte for byte with this tag.
     */
    private final String CHUNK = "BKUP";
    private String mChunk;
    private int mHeaderLength;
    private int mFormatVersion;
    private int mNoteNum;
    private String mCreateTimeStamp;
    private int mDeviceNameLength;
    private String mDeviceName;

    public SNDataManager$BackupFile$Header() {
    }

    public SNDataManager$BackupFile$Header(int formatVersion, int noteNum, String deviceName,
            String createTimeStamp) {
        mChunk = CHUNK;
        mFormatVersion = formatVersion;
        mNoteNum = noteNum;
        mDeviceName = deviceName;
        // Byte count in the default charset, not character count. write encodes the name the same
        // way, so the two agree.
        mDeviceNameLength = deviceName.getBytes().length;
        mCreateTimeStamp = createTimeStamp;
    }

    /**
     * Reads the chunk tag, a 4-byte header size, then the body. The body is parsed by its fixed
     * layout, not by the stored size.
     */
    public void read(InputStream is) throws IOException {
        // CHUNK
        byte buffer[] = new byte[CHUNK.getBytes().length];
        is.read(buffer);
        if (!Arrays.equals(buffer, CHUNK.getBytes())) {
            throw new IOException("Unknown chunk");
        }
        mChunk = new String(buffer);

        DataInputStream dis = new DataInputStream(is);

        // HEADER_SIZE
        mHeaderLength = dis.readInt();

        readHeaderBody(dis);
    }

    private void readHeaderBody(DataInputStream dis) throws IOException {
        // FORMAT_VERSION
        mFormatVersion = dis.readUnsignedShort();
        // Only format version 1 is accepted. Any other version fails the whole header.
        if (1 != mFormatVersion) {
            throw new IOException("Unknown format version");
        }

        // NOTE_NUM
        mNoteNum = dis.readInt();

        // CREATE_TIME_STAMP (yyyyMMddHHmmss)
        byte buffer[] = new byte[14];
        // Fixed 14 bytes, yyyyMMddHHmmss.
        dis.read(buffer);
        mCreateTimeStamp = new String(buffer);

        // DEVICE_NAME_LENGTH
        mDeviceNameLength = dis.readUnsignedShort();
        // The length is an unsigned short, 0 to 65535 bytes.
        buffer = new byte[mDeviceNameLength];
        dis.read(buffer);
        // DEVICE_NAME
        mDeviceName = new String(buffer);
    }

    /**
     * Bytes are written in the same order that read expects: chunk, size, version, count, time
     * stamp, name length, name.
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
