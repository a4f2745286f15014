/*
 * Wraps a FileInputStream so that each read call adds the bytes actually returned to a running
 * count. It then reports that count, with a total fixed at construction, to a ProgressCallback. A
 * report follows every read, including the one that reaches end of stream, so the last report
 * repeats the final count. Skip, available and close go straight to the wrapped stream, and
 * skipped bytes are not counted.
 */
package com.garvefen.hp.wifiupdate.server.http;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description:为了监听下载进度，对InputStream进行封装，使用时请传入FileInputStream.<br>
 */
public class IOFileInputStream extends InputStream {
    private static final String TAG = IOFileInputStream.class.getName();
    public FileInputStream inputStream;

    //总长度
    private long total;
    //当前下载长度
    private long downloadLen;
    private ProgressCallback progressCallback;

    /**
     * Leaves inputStream null, so it must be assigned before any read.
     */
    public IOFileInputStream() {
        super();
    }

    /**
     * totalLen is taken as given rather than measured from the stream; a null callback turns off
     * reporting.
     */
    public IOFileInputStream(FileInputStream stream, long totalLen, ProgressCallback progressCallback) {
        this.inputStream = stream;
        this.total = totalLen;
        this.progressCallback = progressCallback;
    }

    @Override
    public int read() throws IOException {
        int read = inputStream.read();
        // A single byte adds 1, while the -1 end-of-stream marker adds nothing.
        downloadLen = downloadLen + (read == -1 ? 0 : 1);
        if (progressCallback != null) {
            progressCallback.progress(total, downloadLen);
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int read = inputStream.read(b, off, len);
        // Math.max keeps the -1 returned at end of stream from lowering the count; a 4096-byte
        // read adds 4096.
        downloadLen = downloadLen + Math.max(read, 0);
        if (progressCallback != null) {
            progressCallback.progress(total, downloadLen);
        }
        return read;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        int read = inputStream.read(b);
        downloadLen = downloadLen + Math.max(read, 0);
        if (progressCallback != null) {
            progressCallback.progress(total, downloadLen);
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
        super.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
        super.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
        super.reset();
    }

    @Override
    public boolean markSupported() {
        inputStream.markSupported();
        return super.markSupported();
    }

    public interface ProgressCallback {
        void progress(long total, long progress);
    }
}
