/*
 * Transfers a file in pieces of PIECE_SIZE bytes. On the sending side, the (id, File, fileType)
 * constructor counts the pieces and hashes the file, read builds the comma-separated header, and
 * getSendData returns each piece behind a three-byte prefix of id and piece number. On the
 * receiving side, the (byte[], int) constructor parses that header, and the write methods open the
 * target through createFile on first use and store the incoming bytes. isFinish then compares the
 * hash of the file on disk with the header's and closes the handle on a match. Both sides rely on
 * the shared file, piece and md5 fields.
 */
package com.garvefen.hp.bt.packet;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class WatchFileHead extends BasePacket {

    private static final String TAG = WatchFileHead.class.getSimpleName();

    //每个分片的数据大小
    public static final int PIECE_SIZE = 65516;
    /**
     * Taken from the received header; createFile resolves it inside the data directory and rejects
     * names whose canonical path falls outside it.
     */
    public String name;

    public long fileSize;

    public String md5;

    public int id;

    /**
     * Piece count, rounded up from the file length and sent as the fifth header field.
     */
    public int piece;

    public int index;

    /**
     * Last piece number passed to getSendData with a valid index; the header-only reply reuses it.
     */
    public int pieceId = 0;

    public File file;

    public int fileType = 0;

    //剩余传输文件个数
    public int leftFileNum = 255;

    @Override
    public void parse(byte[] data) {
        try {
            // Fields are positional: at least six comma-separated values in fixed order, with a
            // seventh (the remaining file count) ignored; fewer fields or non-numeric numbers
            // throw exceptions this catch does not handle.
            String str = new String(data, "utf-8");
            final String[] split = str.split(",");
            name = split[0];
            fileSize = Long.parseLong(split[1]);
            md5 = split[2];
            id = Integer.parseInt(split[3]);
            piece = Integer.parseInt(split[4]);
            fileType = Integer.parseInt(split[5]);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public WatchFileHead(byte[] data, int index) {
        this.index = index;
        parse(data);
    }

    public WatchFileHead(int id, File file, int fileType) {
        this.id = id;
        this.file = file;
        this.fileType = fileType;
        // Rounds up: a 131033-byte file gives (131033 + 65515) / 65516 = 3 pieces, the last
        // holding 1 byte, and an empty file gives 0 pieces.
        this.piece = (int) ((file.length() + PIECE_SIZE - 1) / PIECE_SIZE);
        // Hash of the whole file; isFinish compares the received file's hash against this value
        // once it has been parsed from the header.
        this.md5 = SecurityUtils.md5(file);
    }

    @Override
    public byte[] read() {
        //第七个字段存放剩余可传输文件数量,默认值为255
        String params = file.getName() + "," + file.length() + "," + md5 + "," + id + "," + piece + "," + fileType + "," + leftFileNum;
        // getBytes without a charset uses the platform default, while parse always decodes UTF-8.
        return params.getBytes();
    }

    @Override
    public byte getType() {
        return PacketType.FILE_HEAD_TYPE;
    }

    /**
     * 读取指定分片的数据，前3个字节为id和分片序号
     */
    public byte[] getSendData(int pieceId) {

        if (pieceId < piece) {

            this.pieceId = pieceId;
            // Every piece except the last is PIECE_SIZE bytes, and the last takes the remainder,
            // e.g. 131033 - 2 * 65516 = 1 byte.
            int pieceSize = this.pieceId == (piece - 1) ? (int) (file.length() - (long) (piece - 1) * PIECE_SIZE) : PIECE_SIZE;
            byte[] data = new byte[pieceSize + 3];

            // The prefix holds the low eight bits of id, then the piece number as two big-endian
            // bytes, so piece numbers above 65535 wrap.
            data[0] = (byte) id;
            data[1] = (byte) ((this.pieceId >> 8) & 0xff);
            data[2] = (byte) (this.pieceId & 0xff);

            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                // Piece n starts at n * PIECE_SIZE, the same offset that write(int, byte[]) uses
                // when storing it.
                randomAccessFile.seek(pieceId * PIECE_SIZE);
                int readByteNum = randomAccessFile.read(data, 3, data.length - 3);
                // A short read is only logged; the piece is still returned, with zeros after the
                // bytes actually read.
                if (readByteNum != data.length - 3) {
                    XJKLog.i(TAG, "文件未读满！");
                }
                return data;
            } catch (IOException e) {
                XJKLog.e(TAG, e.getMessage());
                return null;
            }
        } else {
            // A piece number at or beyond piece gets only the three-byte prefix, built from the
            // stored pieceId rather than the argument.
            byte[] data = new byte[3];
            data[0] = (byte) id;
            data[1] = (byte) ((this.pieceId >> 8) & 0xff);
            data[2] = (byte) (this.pieceId & 0xff);
            return data;
        }
    }

    /**
     * Open handle for the received file; the write methods create it lazily, and isFinish closes
     * it once the hash matches.
     */
    private RandomAccessFile mAccessFile;

    /**
     * @param fileStartIndex 分片序号，写入位置为其乘以分片大小
     */
    public void write(int fileStartIndex, byte[] data) {
        // Opens the target on first use; if createFile yields no file, the data is dropped.
        if (mAccessFile == null) {
            createFile(this.fileType);
        }
        if (mAccessFile == null) {
            return;
        }
        try {
            // Placement by piece number lets pieces arrive in any order, e.g. piece 2 lands at
            // byte 131032.
            mAccessFile.seek(fileStartIndex * PIECE_SIZE);
            mAccessFile.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] data) {
        if (mAccessFile == null) {
            createFile(this.fileType);
        }
        if (mAccessFile == null) {
            return;
        }
        try {
            // Writes at the handle's current position, straight after the previous write, without
            // seeking.
            mAccessFile.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void createFile(int fileType) {
        // Only type 3 produces a file; any other type leaves file null, so both write methods
        // discard their data.
        if (fileType == 3) {
            // Appending "." and taking the parent gives the directory returned by
            // FileUtils.getAllDatPath for the current time.
            File dir = new File(FileUtils.getAllDatPath(System.currentTimeMillis()), ".").getParentFile();
            file = new File(dir, name);
            // Rejects names such as "../x" whose canonical path leaves dir.
            if (dir == null || !isInsideDir(dir, file)) {
                XJKLog.e(TAG, "invalid file name: " + name);
                file = null;
            }
        } else {
            file = null;
        }

        if (file == null) return;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            mAccessFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A failure to open is rethrown as an unchecked NullPointerException, which reaches
            // callers of write.
            throw new NullPointerException();
        }
    }

    public boolean isFinish() {
        // Reads and hashes the whole file on every call.
        String newMd5 = SecurityUtils.md5(file);
        boolean finished = md5.equals(newMd5);
        if (finished && mAccessFile != null) {
            try {
                mAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the handle makes a later write reopen the file through createFile.
            mAccessFile = null;
        }
        return finished;
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/abc from matching the base
            // /data/ab.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside.
            return false;
        }
    }
}
