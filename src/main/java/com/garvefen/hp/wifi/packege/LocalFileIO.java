/*
 * Reads fixed-length chunks from a local file at given offsets. A constructor or setFile opens the
 * file read-only and records its length. read checks the requested range against that length,
 * seeks, and fills a new array. close releases the handle, and setFile calls it first, so
 * switching files closes the previous handle.
 */
package com.garvefen.hp.wifi.packege;

import com.garvefen.hp.exception.ReadFileIndexOutOfFileTotalLen;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.logger.XJKLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

@Deprecated
public class LocalFileIO {

    private static final String TAG = "LocalFileIO";

    private File localFile = null;
    private RandomAccessFile randomAccessFile;

    private long seek = 0;
    /**
     * Captured once when the file is opened; if the file grows later, reads stay limited to this
     * length.
     */
    private long fileLen = 0;

    /**
     * Opens nothing and leaves fileLen at 0, so read with any positive length throws the range
     * exception until setFile is called.
     */
    public LocalFileIO(){}
    public LocalFileIO(File file) throws FileNotFoundException {
        if(file.exists()){
            localFile = file;
            initFile();
        }else{
            throw new FileNotFoundException(XJKApplication.getInstance().getString(R.string.file_not_exist_content, file.getAbsolutePath()));
        }
    }

    public LocalFileIO(String filePath) throws FileNotFoundException {
        this(new File(filePath));
    }

    public void setFile(String filePath) throws FileNotFoundException {
        setFile(new File(filePath));
    }

    public void setFile(File file) throws FileNotFoundException {
        close();
        if(file.exists()){
            localFile = file;
            initFile();
        }else{
            throw new FileNotFoundException(XJKApplication.getInstance().getString(R.string.file_not_exist_content, file.getAbsolutePath()));
        }
    }

    private void initFile() throws FileNotFoundException {
        randomAccessFile = new RandomAccessFile(localFile, "r");
        fileLen = localFile.length();
    }

    public void close(){
        if(randomAccessFile != null){
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                randomAccessFile = null;
            }
        }
    }

    public byte[] read(long seek, int len) throws ReadFileIndexOutOfFileTotalLen, IOException {
        // The range must end inside the file. For a 100-byte file, seek 96 with len 4 passes
        // because 100 > 100 is false, while len 5 gives 101 and throws.
        if((seek + len) > fileLen){
            throw new ReadFileIndexOutOfFileTotalLen(
                    XJKApplication.getInstance().getString(R.string.read_length_more_than_file_length_exception_content,
                            String.valueOf(fileLen),
                            String.valueOf(seek),
                            len));
        }
        randomAccessFile.seek(seek);
        this.seek = seek;
        byte[] data = new byte[len];
        // A single RandomAccessFile.read may return fewer bytes than requested; the count is only
        // logged, and the full-length array is returned either way.
        int readLen = randomAccessFile.read(data);
        XJKLog.i(TAG, "实际读取长度readLen:" + readLen);
        return data;
    }
}
