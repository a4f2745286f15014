/*
 * Splits a local file into 256 KiB blocks and uploads them one at a time with a synchronous HTTP
 * call. The constructor measures the file and computes the block count; callers then loop on
 * hasNext()/next(). Each next() reads the current block, stages it in a temporary file, sends it
 * with the block metadata and the bean's form fields, and returns a Body. The block cursor moves
 * only after a successful response, so calling next() again after an IOException retries the same
 * block.
 */
package com.garvefen.hp.model;

import android.text.TextUtils;

import com.mivatec.lororutil.http.FileBody;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

class BlockUpload {

    private static final String TAG = "BlockUpload";
    private static final int BLOCK_SIZE = 256 * 1024;

    private UploadFileBean mUploadFileBean;

    private int mBlockId;
    private int mBlockNum;
    private long mFileLength;

    /**
     * Keeps the bean; init() may fill in its name from the file name.
     */
    BlockUpload(UploadFileBean bean) {
        mUploadFileBean = bean;
        init();
    }

    /**
     * For a missing file mBlockNum stays 0, so hasNext() is false from the start. The count rounds
     * up: a 600,000-byte file gives (600000 + 262143) / 262144 = 3 blocks, the last of them 75,712
     * bytes.
     */
    private void init() {
        UploadFileBean uploadFileBean = mUploadFileBean;
        File file = new File(uploadFileBean.filepath);
        if (file.exists()) {
            mFileLength = file.length();
            if (TextUtils.isEmpty(uploadFileBean.name)) {
                uploadFileBean.name = file.getName();
            }
            mBlockId = 0;
            mBlockNum = (int) ((mFileLength + BLOCK_SIZE - 1) / BLOCK_SIZE);
        } else {
            XJKLog.i(TAG, "找不到文件");
        }
    }

    boolean hasNext() {
        return mBlockId < mBlockNum;
    }

    /**
     * Opens the file afresh for each block, seeks to mBlockId times BLOCK_SIZE and reads up to one
     * block. A read at end of file raises IOException, and the file is closed on every path.
     */
    Body next() throws IOException {
        byte[] tempRead = new byte[BLOCK_SIZE];
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mUploadFileBean.filepath, "r");
            file.seek(mBlockId * BLOCK_SIZE);
            int bytesRead = file.read(tempRead);
            if (bytesRead == -1) {
                throw new IOException(XJKApplication.getInstance().getString(R.string.file_have_readed));
            }
            return execute(tempRead, bytesRead);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The blockid sent to the server is 1-based, one past the cursor. blocksize is the count of
     * bytes actually read, which is smaller for the last block.
     */
    private Body execute(byte[] bytes, int temprRead) throws IOException {
        int blockId = mBlockId + 1;
        File blockFile = new File(mUploadFileBean.filepath + "_" +
                System.currentTimeMillis() + ".temp");
        FileUtils.createFileIfNotExsits(blockFile);
        FileOutputStream fileOutputStream = new FileOutputStream(blockFile);
        try {
            fileOutputStream.write(bytes, 0, temprRead);
            fileOutputStream.close();
        } catch (IOException e) {
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            FileUtils.deleteSingleFile(blockFile);
            throw e;
        }
        RequestParams params = new RequestParams()
                .addParams("blockid", String.valueOf(blockId))
                .addParams("blocksize", String.valueOf(temprRead))
                .addParams("blocks", String.valueOf(mBlockNum))
                .addParams("size", String.valueOf(mFileLength))
                .addParams("file", new FileBody(blockFile.getAbsolutePath(), mUploadFileBean.name));
        // Extra fields from the bean's form() are sent with every block, after the block fields.
        for (Map.Entry<String, String> entry : mUploadFileBean.form().entrySet()) {
            params.addParams(entry.getKey(), entry.getValue());
        }
        try {
            Call.Response<Result<String>> response =
                    HttpEngine.upload().uploadFile(params).execute();
            // On success the response body is stored and the cursor moves on. A failed response
            // logs its message and raises it as IOException, leaving the cursor unchanged.
            if (response.isSuccessful()) {
                Body body = new Body();
                body.mBlockId = blockId;
                body.mBlockNum = mBlockNum;
                body.mBlockSize = temprRead;
                body.mResult = response.body();
                mBlockId = blockId;
                return body;
            } else {
                String msg = response.getMessage();
                XJKLog.i(TAG, "execute:" + msg);
                throw new IOException(msg);
            }
        } finally {
            // The staged block file is deleted whether the upload succeeded or threw.
            FileUtils.deleteSingleFile(blockFile);
        }
    }

    /**
     * Result of one uploaded block: its 1-based id, the total block count, its byte size and the
     * server's Result.
     */
    static public class Body {
        int mBlockId;
        int mBlockNum;
        int mBlockSize;
        Result<String> mResult;
    }
}
