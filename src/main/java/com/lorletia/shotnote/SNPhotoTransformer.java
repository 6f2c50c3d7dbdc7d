/*
 * Turns a captured JPEG into the app's temporary page image and metadata file. transform() either
 * writes a blank placeholder at once for null input, or queues a RenderRequest through the
 * inherited request(). That request decodes and rotates the JPEG and runs the native transform
 * with shader sources from assets. It then posts back to the caller's Handler, where the OCR date
 * is normalised, the image (optionally trimmed) is written to TMP_ORIGINAL_FILE, the metadata line
 * is written to TMP_EXTRA_TEXT, and the callback fires last. Output size and OCR and trimming
 * options are read once, in the constructor.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SNPhotoTransformer extends SNGLManager {
    private final static String TAG = "SNPhotoTransformer";

    /**
     * Both temp names are fixed, so each transform overwrites the previous capture's image and
     * metadata until renameTmpFileToOutputFile moves the image away.
     */
    public static final String TMP_ORIGINAL_FILE = "tmp_original.jpg";
    public static final String TMP_EXTRA_TEXT = "tmp_extra.txt";

    /**
     * Codes for the native transform's return value; only SUCCESS is reported to the callback as
     * true.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int OUT_OF_MEMORY = 2;
    private static final int PAPER_NG = 3;
    /**
     * OCR results read after the native transform returns; mOCRDate is rewritten into
     * mDateFormat's yyyy/MM/dd form, or emptied when it does not parse.
     */
    String mOCRNumber = "";
    String mOCRDate = "";
    final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    int mOutputImageWidth;
    int mOutputImageHeight;
    boolean mIsOCR;
    boolean mIsTrimming;
    String mOCRRule;

    public interface TransformedCallback {
        void onComplete(boolean success);
    }

    public SNPhotoTransformer(Context context)
    {
        super(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only "uxga" selects 1200x1600; any other value, including the missing-key default "",
        // gives 768x1024.
        String temp = sp.getString("image_output_setting", "");
        if (temp.equals("uxga")) {
            mOutputImageWidth = 1200;
            mOutputImageHeight = 1600;
        } else if (temp.equals("xga")) {
            mOutputImageWidth = 768;
            mOutputImageHeight = 1024;
        } else {
            mOutputImageWidth = 768;
            mOutputImageHeight = 1024;
        }
        mIsOCR = sp.getBoolean("ocr_setting", true);
        mIsTrimming = sp.getBoolean("auto_trimming", false);
        // The stored rule uses lower-case mm and underscores, so the default yy_mm_dd becomes
        // yy/MM/dd; SimpleDateFormat reads mm as minutes, hence the upper-casing to MM for months.
        mOCRRule = sp.getString("ocr_rule_setting", "yy_mm_dd");
        mOCRRule = mOCRRule.replace("mm", "MM");
        mOCRRule = mOCRRule.replaceAll("_", "/");
    }

    /**
     * Both branches finish on callbackHandler's thread. With null data, a blank image of the
     * output size and empty OCR fields are still written so the temp files exist, and the callback
     * gets false.
     */
    public void transform(byte[] jpegData, Handler callbackHandler, TransformedCallback callback)
    {
        if (jpegData == null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    SNBitmap outBitmap = SNBitmap.createVoid(mOutputImageWidth, mOutputImageHeight);
                    String path = SNDataManager.internalFilesDirectoryPath(mContext) + "/" + TMP_ORIGINAL_FILE;
                    outBitmap.writeJPEG(path, 85);
                    outBitmap.recycle();
                    String dateString = "";
                    String numberString = "";
                    writeMetaData(dateString, numberString);
                    callback.onComplete(false);
                }
            });
        } else {
            request(new RenderRequest(this, jpegData, callbackHandler, callback));
        }
    }

    /**
     * Carries one capture through decoding, the native transform and the write-back posted to the
     * caller's Handler; options and OCR fields are read from the shared transformer instance.
     */
    static class RenderRequest implements Runnable {
        final SNPhotoTransformer transformer;
        TransformedCallback mCallback;
        private byte[] mJPEGData;
        private Handler mCallbackHandler;

        public RenderRequest(SNPhotoTransformer transformer,
                             byte[] jpegData,
                             Handler callbackHandler,
                             TransformedCallback callback) {
            this.transformer = transformer;
            mJPEGData = jpegData;
            mCallbackHandler = callbackHandler;
            mCallback = callback;
        }
        @Override
        public void run()
        {
            final byte[] vsh = transformer.readAssets("projectionTransform.vsh");
            final byte[] fsh = transformer.readAssets("projectionTransform.fsh");
            // 画像を読み込み
            final SNBitmap inBitmap = SNBitmap.decodeJPEG(mJPEGData);
            inBitmap.rotate90();
            // this memory will be used main proceeding
            mJPEGData = null;
            final SNBitmap outBitmap = SNBitmap.createEmpty();
            // Runs on the request thread; the image and metadata are still written when the result
            // is not SUCCESS, only the callback flag differs.
            int result = transformer.transform(inBitmap, outBitmap, transformer.mOutputImageWidth, transformer.mIsOCR, vsh, fsh);
            inBitmap.recycle();

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Non-lenient parsing rejects out-of-range fields such as month 13; any
                    // failure, including an empty mOCRDate, leaves the date empty instead of
                    // stopping the write.
                    if (transformer.mIsOCR) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(transformer.mOCRRule);
                            sdf.setLenient(false);
                            Date date1 = sdf.parse(transformer.mOCRDate);
                            transformer.mOCRDate = transformer.mDateFormat.format(date1);
                        } catch (Exception e) {
                            transformer.mOCRDate = "";
                        }
                    }
                    if (SNSettingsActivity.isDebugShowLog) {
                        Log.d(SNShowLogActivity.TAG, "Start write JPEG, which is taked");
                    }
                    // 再度JPEG化
                    if (transformer.mIsTrimming) {
                        // Trimming drops 3% of the width and 6% of the height on each side; for
                        // 768x1024 the margins are 23 and 61 pixels, leaving a 722x902 crop.
                        int margin_x = (int)((float)outBitmap.getWidth() * 0.03F);
                        int margin_y = (int)((float)outBitmap.getHeight() * 0.06F);
                        SNBitmap outBitmap2 = outBitmap.createCroppedBitmap(
                                margin_x, margin_y,
                                outBitmap.getWidth() - margin_x * 2, outBitmap.getHeight() - margin_y * 2);
                        String path = SNDataManager.internalFilesDirectoryPath(transformer.mContext) + "/" + TMP_ORIGINAL_FILE;
                        outBitmap2.writeJPEG(path, 85);
                        outBitmap2.recycle();
                    } else {
                        String path = SNDataManager.internalFilesDirectoryPath(transformer.mContext) + "/" + TMP_ORIGINAL_FILE;
                        outBitmap.writeJPEG(path, 85);
                    }
                    if (SNSettingsActivity.isDebugShowLog) {
                        Log.d(SNShowLogActivity.TAG, "End write JPEG, which is tanked");
                    }
                    // 解放
                    outBitmap.recycle();

                    // Metadata is written before onComplete so the callback can read it back with
                    // readMetaData.
                    transformer.writeMetaData(transformer.mOCRDate, transformer.mOCRNumber);

                    mCallback.onComplete(result == SUCCESS);
                }
            });
        }
    }

    /**
     * Writes one line "date,number,timestamp", with the current time as yyyy/MM/dd HH:mm:ss; mode
     * 0 is MODE_PRIVATE, replacing any earlier file. Write errors are only printed, so callers are
     * not told.
     */
    final void writeMetaData(String dateString, String numberString)
    {
        String data = dateString + "," + numberString + "," + dateString();
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput(TMP_EXTRA_TEXT, 0);
            fos.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String dateString()
    {
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date (System.currentTimeMillis());
        final String dateString = sdf.format(date);
        return dateString;
    }

    /**
     * Normally returns three fields (date, number, timestamp); blank leading fields stay as empty
     * strings, and commas inside the OCR values would yield extra fields. Returns null when the
     * file cannot be opened or read.
     */
    public static String[] readMetaData(Context context)
    {
        FileInputStream fis = null;
        String[] result = null;
        try {
            fis = context.openFileInput(TMP_EXTRA_TEXT);
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            String textStr = new String(buf);
            result = textStr.split(",");
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * For the internal location a plain rename is used; otherwise the bytes are copied through a
     * FileChannel transfer and the temp file deleted, as File.renameTo does not move across file
     * systems. A failed copy is only printed and leaves the temp file in place.
     */
    public static void renameTmpFileToOutputFile(Context context, int index) {
        if(SNDataManager.getCurrentSaveLocation(context).equals("internal")){
            Log.d(SNShowLogActivity.TAG, "Start renameTmpFileToOutputFile");
            File tmpOriginal = new File(SNDataManager.internalFilesDirectoryPath(context), TMP_ORIGINAL_FILE);
            tmpOriginal.renameTo(SNDataManager.originalFile(context, index));
            Log.d(SNShowLogActivity.TAG, "End renameTmpFileToOutputFile rename to: " + SNDataManager.originalFile(context, index));
        } else {
            try {
                File tmpOriginal = new File(SNDataManager.internalFilesDirectoryPath(context), TMP_ORIGINAL_FILE);
                Log.d(SNShowLogActivity.TAG, "Start renameTmpFileToOutputFile tmpOriginal: " + tmpOriginal.getAbsolutePath());
                try (FileChannel input = new FileInputStream(tmpOriginal).getChannel();
                     FileChannel output = new FileOutputStream(SNDataManager.originalFile(context, index)).getChannel()) {
                    input.transferTo(0, input.size(), output);
                }
                tmpOriginal.delete();
                Log.d(SNShowLogActivity.TAG, "Start renameTmpFileToOutputFile tmpOriginal end: ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native implementation; returns one of the result codes above and fills outBitmap from
     * inBitmap.
     */
    final native int transform(SNBitmap inBitmap, SNBitmap outBitmap, int targetSize, boolean isOCR, final byte[] vsh, final byte[] fsh);

    static {
        // Loaded once at class initialisation, so the native transform is bound before any
        // instance exists.
        System.loadLibrary("snjpeg");
        System.loadLibrary("snbitmap");
        System.loadLibrary("snjnicommon");
        System.loadLibrary("snphototransformer");
    }
}
