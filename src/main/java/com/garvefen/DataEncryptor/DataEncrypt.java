/*
 * Wraps a native encryption library and applies it to files made of a fixed-length head, a run of
 * packets each led by a fixed-length packet head, and a tail of 4-byte packet start offsets whose
 * position is kept in head bytes 110..113. The native encrypt and decrypt calls work in place:
 * callers copy the input, or a path's bytes, into a buffer larger than it, and the returned count
 * says how many leading bytes hold the result, with negative counts treated as errors. The packet
 * encryptors write the packets and the tail first, then patch the head. The decryptors get packet
 * starts from getPacketList and decrypt each packet chunk by chunk through decryptFileBlock. On
 * certain decrypt error codes they copy the file to a backup, ask the library to rebuild the tail,
 * delete the file if it is left too small, and decrypt again.
 */
package com.garvefen.DataEncryptor;

import android.util.Log;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.common.XJKGlobleBuff;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garvefen.hp.XJKApplication.enableEncypt;
import static com.garvefen.hp.sensor.head.ECGFileHeadV3.V3_FILE_HEAD_LEN;
import static com.garvefen.hp.sensor.head.ECGFileHeadV3.V3_FILE_PACKET_HEAD_LEN;
import static com.garvefen.hp.utils.CommonUtils.convertToLong;

/**
 * All members are static, so every caller shares the one loaded native library and its per-mode
 * behaviour.
 */
public class DataEncrypt {
    private static String TAG = "DataEncrypt";
    /**
     * Mode codes are passed as the first argument of the native calls, and they also pick how the
     * Java side sizes the working buffer for each call.
     */
    private static final int ENCRYPT_MODE_STRING = 0 ;
    public static final int ENCRYPT_MODE_BYTE = 1 ;
    public static final int ENCRYPT_MODE_FILE = 2 ;
    public static final int ENCRYPT_MODE_LOG = 3 ;
    public static final int ENCRYPT_MODE_REBUILD_FILE_TAIL = 4 ;
    public static final int ENCRYPT_MODE_XJKPIC = 5 ;
    /**
     * Chunk size used three ways: decryptFileBlock reads and decrypts at most this many bytes per
     * native call, decryptEcgFromOneBlockFile advances its offset by it, and backupFile uses it as
     * its copy buffer size.
     */
    public static final int BLOCK_SIZE_DIVIDE_BY_16 = 314672;
    public static final int BLOCK_SIZE_DIVIDE_BY_16_JKC_BIG_FILE = 104890;
    /**
     * Extra room given to byte-mode encryption buffers because the encrypted output can be longer
     * than the input; bigPacketEncryptFromBytes reserves 28 bytes per packet, which matches these
     * 24 bytes plus one 4-byte tail entry.
     */
    private static final int RESERVED_SIZE = 24;
    /**
     * Extra room added to every decrypt buffer beyond the input or file length, so the native call
     * has space to write past the input length.
     */
    public static final int DECRYPT_RESERVED = 16;
    /**
     * Message of the exception raised when a packet head's length field is negative;
     * decryptFileBlock catches it itself, so only the log shows it.
     */
    public static final String EXCEPTION_PACKET_ERR = "packet_len_err";
    public static final String EXCEPTION_DECRYPT_2_PACKET_NOT_SUPPORT ="not_support";

    static {
        // Runs on first use of the class, so the native methods below are bound before any of them
        // can be called; if the library is missing, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("DataEncryptor-lib");
    }

    public static native int GetVer();
    /**
     * buf is both input and output; callers read the return value as the result length, or as an
     * error code when it is not positive.
     */
    public static native int encrypt(int mode, byte[] buf, int inleng, String infile, int pub);
    public static native int decrypt(int mode, byte[] buf, int inleng, String infile, int fileleng, int pub);


    /**
     * 加密后返回数据的字节数组
     *
     * @param input 待加密数据
     * @param infile 文件路径
     * @param encoding 加密模式
     * @return 加密结果，失败返回null
     */
    private static byte[] encryptEncode(byte[] input, String infile, int encoding) {
        // Kept as a long only for the logs and the size check below; the native call itself
        // returns an int.
        long lenResult ;
        byte[] bufData = null;

        // The buffer must hold the output that the native call writes over the input. For example,
        // a 100-byte input gets 240 bytes in string mode, 124 in byte mode, 100 in file mode and
        // 356 in log mode.
        switch (encoding) {
            case ENCRYPT_MODE_STRING:
                bufData = new byte[input.length*2+40];
                break;
            case ENCRYPT_MODE_BYTE:
                bufData = new byte[input.length+RESERVED_SIZE];
                break;
            case ENCRYPT_MODE_FILE:
                bufData = new byte[input.length];
                break;
            case ENCRYPT_MODE_LOG:
                bufData = new byte[input.length+256];
                break;
            default:
                bufData = new byte[input.length*2+40];
                break;
        }
        // The native call reads the input from the start of the buffer, so the input is copied to
        // offset 0 and the spare room stays at the end.
        System.arraycopy(input, 0, bufData, 0, input.length);

        long startTime = System.currentTimeMillis();
        lenResult = encrypt(encoding, bufData, input.length, infile, 1);
        if (XJKApplication.debug){
            Log.i(TAG,"加密文件大小："+ lenResult +" 时间:"+(System.currentTimeMillis()-startTime));
        }

        int len = (int) lenResult;
        if (len > 0) {
            byte[] bufRet = new byte[len];
            // If the reported length is larger than the buffer, only the buffer is copied, and the
            // result keeps the reported length with zero bytes at its end.
            if (bufData.length < lenResult){
                System.arraycopy(bufData, 0, bufRet, 0, bufData.length);
            }else{
                System.arraycopy(bufData, 0, bufRet, 0, len);
            }
            return bufRet;
        }else{
            // A zero or negative result is logged as an error code, and the method returns null.
            XJKLog.logEncryptError(TAG, (int)lenResult);
        }
        return null;
    }

    public static boolean encryptXJKPIC(String pic){
        // The path's bytes, not the file contents, are handed to the native call in picture mode;
        // it works on the named file itself.
        byte[] input = pic.getBytes();
        int lenResult ;
        lenResult = encrypt(ENCRYPT_MODE_XJKPIC, input, input.length, "", 1);
        // Besides zero and positive results, a result of exactly -4 is also reported as success.
        if (lenResult >= 0 || lenResult == -4){
            return true;
        }
        return false;
    }

    /**
     * 解密图片
     */
    private static byte[] decryptXJKPIC(String pic){
        // The buffer starts with the path bytes, and the native call writes the decrypted picture
        // over them. Its size is the larger of the file length and the path length, plus
        // DECRYPT_RESERVED. For example, a 40-byte path and a 1000-byte file give a 1016-byte
        // buffer.
        byte[] input = pic.getBytes();
        File file = new File(pic);
        if (!file.exists()){//文件不存在直接返回
            Log.i(TAG,"文件不存在"+pic);
            return null;
        }
        // The cast to int means a file of 2 GiB or more would give a wrong or negative length.
        int flen = (int) file.length();
        if (flen == 0){//文件长度为0处理
            // An empty file is deleted, not just skipped, so a later call finds no file at all.
            file.delete();
            Log.i(TAG,"文件长度为0，删除"+pic);
            return null;
        }
        int len = flen<input.length?input.length:flen;
        byte[] bufData = new byte[len+DECRYPT_RESERVED];
        System.arraycopy(input, 0, bufData, 0, input.length);
        long lenResult = decrypt(ENCRYPT_MODE_XJKPIC, bufData, len, "", 0, 1);
        byte[] ret = null;
        if (lenResult > 0) {
            ret = Arrays.copyOf(bufData, (int) lenResult);
        }else{
            Log.i(TAG,"文件解密失败"+file.getName()+",lenRsult:"+lenResult);
        }
        return ret;
    }

    public static byte[] loadPictureToBytes(String pic){
        // A null result means the file is missing, empty or failed to decrypt; in the last case
        // the raw bytes are returned as they are on disk.
        byte[] data = decryptXJKPIC(pic);
        if (data == null){
            File imageFile = new File(pic);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageFile);
                // A single read call fills the array from the file. If the file is missing,
                // opening it throws, data stays null, and null is returned.
                data = new byte[(int) imageFile.length()];
                fis.read(data);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"加载图片流失败"+pic+" "+e.getLocalizedMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return data;
    }

    /**
     *  大包加密：重写文件头标志位(107~109)和文件尾起始位置(110~113)，逐包加密后写入wave
     * @param wave RandomAccessFile 或 OutputStream
     */
    @Deprecated
    public static void bigPacketEncrypt(Object wave, ByteArrayOutputStream byteStream, List<Integer> packetHeads,List<Integer> newPacketHeads) throws IOException{
        // Asks the VM to collect garbage before large buffers are copied; the request is only a
        // hint.
        System.gc();
        // If either list is null, nothing is written to wave.
        if (packetHeads == null || newPacketHeads == null){
            Log.i(TAG,"包头信息为null，无法处理加密");
            return;
        }
        // Output for an OutputStream target is built up in this buffer, which comes from a global
        // singleton and is closed at the end.
        ByteArrayOutputStream newByteStream = XJKGlobleBuff.getInstance().getBuff();
        byte[] bufStream = byteStream.toByteArray();
        //构建新的文件头
        byte[] newFileHead = Arrays.copyOf(bufStream,V3_FILE_HEAD_LEN);
        // Head bytes 107..109 are set to 1, 0, 2 to flag the file as packet-encrypted, as the
        // Javadoc above describes.
        newFileHead[107] = 1;
        newFileHead[108] = 0;
        newFileHead[109] = 2;
        // The head is written once now as a placeholder, so packets follow it at the right offset;
        // it is written again at the end, once the tail position is known.
        if (wave instanceof RandomAccessFile){
            ((RandomAccessFile) wave).seek(0);
            ((RandomAccessFile) wave).write(newFileHead);
        }else if (wave instanceof OutputStream){
            newByteStream.write(newFileHead);
        }
        int packetStart = V3_FILE_HEAD_LEN;
        for (Integer p: packetHeads){
            int end = p+ V3_FILE_PACKET_HEAD_LEN;
            byte[] ecgPacketHead = Arrays.copyOfRange(bufStream,p,end);
            // The plain payload length comes from the 4 bytes at offset 12 of the packet head; the
            // payload directly follows the head.
            int len = (int)convertToLong(4,ecgPacketHead,12);
            if (len<0){
                Log.i(TAG,"错误的包头信息");
                return;
            }
            byte[] newBuf = Arrays.copyOfRange(bufStream,end,len+end);
            int mode = ENCRYPT_MODE_BYTE;
            byte[] encryptBuf = encryptObject(mode, newBuf, "");
            if (encryptBuf == null){
                // A packet that fails to encrypt is left out completely: no head, no data, and no
                // tail entry.
                continue;
            }
            long encLen =encryptBuf.length;
            //重新赋值包头的长度
            ecgPacketHead[16] = (byte) ((encLen >> 24 )&0xFF);
            ecgPacketHead[17] = (byte) ((encLen >> 16 )&0xFF);
            ecgPacketHead[18] = (byte) ((encLen >> 8 )&0xFF);
            ecgPacketHead[19] = (byte) (encLen &0xFF);
            if (wave instanceof RandomAccessFile){
                ((RandomAccessFile) wave).write(ecgPacketHead);
                ((RandomAccessFile) wave).write(encryptBuf);
            }else if (wave instanceof OutputStream){
                newByteStream.write(ecgPacketHead);
                newByteStream.write(encryptBuf);
            }
            // Records where this packet starts in the new layout. Any entries already in the list
            // before the call are also written to the tail below.
            newPacketHeads.add(packetStart);
            // The next packet starts after this head and its encrypted data. For example, with an
            // encLen of 500 the next packet starts at packetStart + V3_FILE_PACKET_HEAD_LEN + 500.
            packetStart += (V3_FILE_PACKET_HEAD_LEN+encLen);
        }
        byte[] packetHeadOffset = new byte[4];
        // The tail is each new packet start written as 4 bytes big-endian, in list order, right
        // after the last packet.
        for (Integer p: newPacketHeads){
             packetHeadOffset[0] = (byte) ((p >> 24 )&0xFF);
             packetHeadOffset[1] = (byte) ((p >> 16 )&0xFF);
             packetHeadOffset[2] = (byte)( (p >> 8 )&0xFF);
             packetHeadOffset[3] = (byte) ((p >> 0 )&0xFF);
            if (wave instanceof RandomAccessFile){
                ((RandomAccessFile) wave).write(packetHeadOffset);
            }else if (wave instanceof OutputStream){
                newByteStream.write(packetHeadOffset);
            }
        }
        // After the loop, packetStart is the offset where the tail begins; it is stored in head
        // bytes 110..113.
        long fLen = packetStart;
        newFileHead[110] = (byte) ((fLen >> 24 )&0xFF);
        newFileHead[111] = (byte) ((fLen >> 16 )&0xFF);
        newFileHead[112] = (byte) ((fLen >> 8 )&0xFF);
        newFileHead[113] = (byte) ((fLen >> 0 )&0xFF);
        //处理文件头
        if (wave instanceof RandomAccessFile){
            ((RandomAccessFile) wave).seek(0);
            ((RandomAccessFile) wave).write(newFileHead);
        }else if (wave instanceof OutputStream){
            // The buffered data begins with the placeholder head, so it is skipped and the updated
            // head is written in its place.
            byte[] data = newByteStream.toByteArray();
            ((OutputStream) wave).write(newFileHead);
            ((OutputStream) wave).write(data,V3_FILE_HEAD_LEN,data.length-V3_FILE_HEAD_LEN);

            try{
                newByteStream.close();
            }catch (Exception e){
                Log.i(TAG,"关闭流出现异常"+e.getLocalizedMessage());
            }
        }
    }

    /**
     *  大包加密：重写文件头标志位(107~109)和文件尾起始位置(110~113)，逐包加密后写入wave
     * @param wave RandomAccessFile 或 OutputStream
     */
    public static void bigPacketEncryptFromBytes(Object wave, byte[] bufStream, List<Integer> packetHeads,List<Integer> newPacketHeads) throws IOException{
        // Same job as bigPacketEncrypt, but it works on an array and changes head bytes 107..113
        // of bufStream itself, so the caller's array is changed.
        System.gc();
        if (packetHeads == null || newPacketHeads == null){
            Log.i(TAG,"包头信息为null，无法处理加密");
            return;
        }
        // Sized for the input plus 28 bytes per packet: room for each packet to grow by
        // RESERVED_SIZE, plus its 4-byte tail entry.
        byte[] out = new byte[bufStream.length+packetHeads.size()*28];
        // With encryption turned off, the flags are cleared, and the packets are copied unchanged
        // but still rewritten with their length field and a new tail.
        if (enableEncypt){
            bufStream[107] = 1;
            bufStream[108] = 0;
            bufStream[109] = 2;
        }else {
            bufStream[107] = 0;
            bufStream[108] = 0;
            bufStream[109] = 0;
        }
        if (wave instanceof RandomAccessFile){
            ((RandomAccessFile) wave).seek(0);
            ((RandomAccessFile) wave).write(bufStream,0,V3_FILE_HEAD_LEN);
        }else if (wave instanceof OutputStream){
            // For a stream target, everything is gathered in out and written only at the end, so
            // an early return leaves the stream untouched. A RandomAccessFile, by contrast,
            // already holds the head and any earlier packets.
            System.arraycopy(bufStream,0,out,0,V3_FILE_HEAD_LEN);
        }
        int packetStart = V3_FILE_HEAD_LEN;
        for (int i=0;i<packetHeads.size();i++){
            Integer p = packetHeads.get(i);
            int end = p+ V3_FILE_PACKET_HEAD_LEN;
            byte[] ecgPacketHead = Arrays.copyOfRange(bufStream,p,end);
            int len = (int)convertToLong(4,ecgPacketHead,12);
            // A zero or negative payload length stops the whole run, not just this packet.
            if (len<=0){
                Log.i(TAG,"错误的包头信息");
                return;
            }
            // Logs the plain length at offset 12 next to the current value of the encrypted-length
            // field at offset 16, before that field is overwritten.
            Log.i(TAG,"原包长度："+len +" 加密后包长度："+(int)convertToLong(4,ecgPacketHead,16));
            byte[] newBuf = Arrays.copyOfRange(bufStream,end,len+end);
            int mode = ENCRYPT_MODE_BYTE;
            byte[] encryptBuf = newBuf;
            if (enableEncypt){
                encryptBuf = encryptObject(mode, newBuf, "");
            }
            if (encryptBuf == null){
                continue;
            }
            long encLen =encryptBuf.length;
            //重新赋值包头的长度
            byte[] encLenByte = CommonUtils.valueToBytes(encLen,4,true);
            // The new length replaces head bytes 16..19, the same field that decryptFileBlock
            // reads.
            System.arraycopy(encLenByte,0,ecgPacketHead,16,4);
            if (wave instanceof RandomAccessFile){
                ((RandomAccessFile) wave).write(ecgPacketHead);
                ((RandomAccessFile) wave).write(encryptBuf);
            }else if (wave instanceof OutputStream){
                System.arraycopy(ecgPacketHead,0,out,packetStart,ecgPacketHead.length);
                System.arraycopy(encryptBuf,0,out,packetStart+ ecgPacketHead.length,encryptBuf.length);
            }
            newPacketHeads.add(packetStart);
            packetStart = (int) (packetStart +(V3_FILE_PACKET_HEAD_LEN+encLen));
        }
        byte[] packetHeadOffset = new byte[4];
        // start is the write position in out for tail entries; after the loop it equals the total
        // number of bytes used in out.
        int start = packetStart;
        for (Integer p: newPacketHeads){
             packetHeadOffset[0] = (byte) ((p >> 24 )&0xFF);
             packetHeadOffset[1] = (byte) ((p >> 16 )&0xFF);
             packetHeadOffset[2] = (byte)( (p >> 8 )&0xFF);
             packetHeadOffset[3] = (byte) ((p >> 0 )&0xFF);
            if (wave instanceof RandomAccessFile){
                ((RandomAccessFile) wave).write(packetHeadOffset);
            }else if (wave instanceof OutputStream){
                System.arraycopy(packetHeadOffset,0,out,start,packetHeadOffset.length);
                start +=packetHeadOffset.length;
            }
        }
        long fLen = packetStart;
        bufStream[110] = (byte) ((fLen >> 24 )&0xFF);
        bufStream[111] = (byte) ((fLen >> 16 )&0xFF);
        bufStream[112] = (byte) ((fLen >> 8 )&0xFF);
        bufStream[113] = (byte) ((fLen >> 0 )&0xFF);
        //处理文件头
        if (wave instanceof RandomAccessFile){
            ((RandomAccessFile) wave).seek(0);
            ((RandomAccessFile) wave).write(bufStream,0,V3_FILE_HEAD_LEN);
        }else if (wave instanceof OutputStream){
            OutputStream outputStream = (OutputStream) wave;
            outputStream.write(bufStream,0,V3_FILE_HEAD_LEN);
            // For example, with head length H and one packet whose encrypted length is E, this
            // writes H + V3_FILE_PACKET_HEAD_LEN + E + 4 minus H bytes: the packet head, the
            // packet and one tail entry.
            outputStream.write(out,V3_FILE_HEAD_LEN, start-V3_FILE_HEAD_LEN);//文件头已单独写出
        }
        System.gc();
    }



    /**
     * 解密方法
     */
    private static byte[] decryptDecode(byte[] input, int len, String infile, int encoding, int fileLen,int otherChars,int pub) {
        // The buffer is sized by mode. String and file mode add one zero byte after the input as a
        // terminator. Byte mode and unknown modes add DECRYPT_RESERVED. Log mode reads the input
        // as a file path.
        byte[] bufData = null;
        switch (encoding) {
            case ENCRYPT_MODE_STRING:
                bufData = new byte[input.length+1];
                bufData[input.length] = (byte) 0;
                break;
            case ENCRYPT_MODE_BYTE:
                bufData= new byte[input.length+DECRYPT_RESERVED];
                break;
            case ENCRYPT_MODE_FILE:
                bufData = new byte[input.length+1];
                bufData[input.length] = (byte) 0;
                break;
            case ENCRYPT_MODE_LOG:
                // The path is decoded with the platform default charset, and the buffer is sized
                // from the length of the file it names. A missing file returns null without
                // calling the native code.
                String path = new String(input);
                File file =  new File(path);
                if (!file.exists()){
                    return null;
                }
                bufData = new byte[(int)(file.length()+DECRYPT_RESERVED)];
                break;
            default:
                bufData = new byte[input.length+DECRYPT_RESERVED];
                break;
        }

        System.arraycopy(input, 0, bufData, 0, input.length);
        long lenResult;
        long startTime = System.currentTimeMillis();

        if (XJKApplication.debug){
            Log.i(TAG,"decrypt:"+Thread.currentThread().getId()+" name:"+Thread.currentThread().getName()+" buf:"+bufData+" len:"+input.length);
        }
        // otherChars goes into the native fileleng slot; the debug log above prints the array
        // reference, not its contents.
        lenResult = decrypt(encoding, bufData, len, infile, otherChars,pub);

        if (XJKApplication.debug){
            Log.i(TAG,"解密文件大小："+ len +" 时间:"+(System.currentTimeMillis()-startTime));
        }
        // Only the leading lenResult bytes are returned; the reserved tail of the buffer is
        // dropped.
        if (lenResult > 0) {
            int l = (int) lenResult;
            byte[] ret = new byte[l];
            System.arraycopy(bufData,0,ret,0,l);
            return ret;
        }else{
            XJKLog.logEncryptError(TAG, (int)lenResult);
        }
        return null;
    }


    /**
     * 加密方法
     * @param encoding 加密模式
     * @param object 待加密对象
     * @param infile 文件路径
     * @return 加密结果
     * String : ENCRYPT_MODE_STRING encoding
     * byte[] : ENCRYPT_MODE_BYTE encoding
     * String : ENCRYPT_MODE_FILE encoding
     * byte[] : ENCRYPT_MODE_LOG encoding
     */
    public static byte[] encryptObject(int encoding, Object object, String infile) {
        // The object must be a String in string and file mode and a byte[] in byte and log mode;
        // any other type throws ClassCastException. Strings are encoded with the platform default
        // charset.
        byte[] bytes = null;
        switch (encoding) {
            case ENCRYPT_MODE_STRING:
                // Modes outside the four handled cases leave bytes null and pass it on to
                // encryptEncode.
                bytes = ((String) object).getBytes();
                break;
            case ENCRYPT_MODE_BYTE:
                bytes = (byte[]) object;
                break;
            case ENCRYPT_MODE_FILE:
                bytes = ((String) object).getBytes();
                break;
            case ENCRYPT_MODE_LOG:
                bytes = (byte[]) object;
                break;
            default:
                break;
        }

        return encryptEncode(bytes, infile, encoding);
    }

    /**
     * 解密文件
     */
    public static byte[] decryptFile(String file,String encryptFile, int fileLen,int pub){
        // fileLen must be at least the byte length of the path, because the path is copied into
        // the front of this buffer; the native call then writes the decrypted contents over it.
        byte[] bufData = new byte[fileLen + DECRYPT_RESERVED];
        System.arraycopy(file.getBytes(), 0, bufData, 0, file.getBytes().length);
        long lenResult;

        long startTime = System.currentTimeMillis();

        if (XJKApplication.debug){
            Log.i(TAG,"decrypt:"+Thread.currentThread().getId()+" name:"+Thread.currentThread().getName()+" buf:"+bufData+" len:"+bufData.length);
        }
        // The path in the buffer and encryptFile are both passed to the native call; the returned
        // count, not fileLen, sets the size of the result.
        lenResult = decrypt(ENCRYPT_MODE_FILE, bufData, fileLen, encryptFile, 0,pub);

        if (XJKApplication.debug){
            Log.i(TAG,"解密文件大小："+ fileLen +" 时间:"+(System.currentTimeMillis()-startTime)+" "+file);
        }
        if (lenResult > 0) {
            // Returns exactly lenResult bytes; zero or negative results are logged and give null.
            return  Arrays.copyOf(bufData,(int)lenResult);
        }else{
            XJKLog.logEncryptError(TAG, (int)lenResult);
        }
        return null;
    }

    /**
     * 解密对象
     * @param encoding 解密模式
     * @return 解密结果
     */
    public static byte[] decryptObject(int encoding, Object object, String infile, boolean... forceNew) {
        byte[] bytes = null;
        int len = 0;
        boolean flag = true;
        switch (encoding) {
            case ENCRYPT_MODE_STRING:
                String st = ((String) object);
                bytes = st.getBytes();
                // The length passed on is the string's char count plus one, to include the zero
                // terminator that decryptDecode appends.
                len = st.length()+1;
                break;
            case ENCRYPT_MODE_BYTE:
                bytes = (byte[]) object;
                len =  bytes.length;
                // forceNew is read only in byte mode, and only its first value counts; with no
                // value, pub stays 1.
                if (forceNew!=null && forceNew.length != 0){
                    flag = forceNew[0];
                }
                break;
            case ENCRYPT_MODE_LOG:
                String logPath = ((String) object);
                bytes = logPath.getBytes();
                len = logPath.length()+1;
                break;
            default:
                break;
        }

        return decryptDecode(bytes, len, infile, encoding, 0,0,flag?1:0);
    }


    /**
     * 读取文件尾中记录的各包起始偏移，没有文件尾时先重建文件尾
     * @param fileInfo
     * @param file
     * @return 包起始偏移列表，重建后文件异常时返回null
     */
    public static List<Integer> getPacketList(ECGFileHeadV3 fileInfo, File file){
        List<Integer> packetHeads = new ArrayList<>();
        // byTailBeginPos is where the tail of packet offsets starts; zero means the file has no
        // tail.
        int startPos = fileInfo.byTailBeginPos;
        int fileHead = V3_FILE_HEAD_LEN;
        RandomAccessFile rraf = null;
        try {
            File newFile = null;
            int len = 0;
            // Without a tail, the file is treated as one packet that starts right after the head.
            if (startPos !=0){
                // A tail start equal to the file length means the tail is empty, so the file is
                // backed up and the native library is asked to rebuild the tail before it is read.
                if (startPos != file.length()){
                    newFile = file;
                }else {
                    XJKLog.i(TAG,"没有文件尾，重建文件尾"+file.getName());
                    backupFile(file.getAbsolutePath());
                    byte[] data = file.getAbsolutePath().getBytes();
                    int res = encrypt(ENCRYPT_MODE_REBUILD_FILE_TAIL, data, data.length, "", 1);
                    if(res<0){
                        XJKLog.i(TAG,"重建文件尾出错12："+res+file.getName());
                    }
                    //重建后处理
                    if (checkErrorFile(file.getAbsolutePath())) {
                        // Null is returned only when the rebuilt file was too small and got
                        // deleted.
                        return null;
                    }
                    newFile = new File(file.getAbsolutePath());
                }
                rraf = new RandomAccessFile(newFile,"r");
                // The read still starts at the tail position from fileInfo, even after a rebuild.
                rraf.seek(startPos);
                int buf = 4096;
                byte[] bufPacketHead = new byte[buf];
                // The tail is read in 4096-byte pieces, and each piece is split into 4-byte packet
                // offsets. For example, a 12-byte tail gives three offsets.
                while ((len =rraf.read(bufPacketHead)) != -1){
                    for (int j=0;j<len;j+=4){
                        packetHeads.add((int) convertToLong(4,bufPacketHead,j));
                    }
                }
            }else{
                packetHeads.add(fileHead);
            }
            return packetHeads;
        }catch (FileNotFoundException fe){
            fe.printStackTrace();
            Log.i("getPacketList","文件不存在");
        }catch (IOException e) {
            e.printStackTrace();
            Log.i("getPacketList","读写文件出现异常"+e.getLocalizedMessage());
        }finally {
            if (rraf != null){
                try {
                    rraf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an I/O error; returns the offsets gathered so far, which may be none.
        return packetHeads;
    }


    /**
     * 解密一个包中的片段
     *
     * @param file
     * @param packetOffSet：相对于一个完整文件的偏移
     * @param offSet：相对于一个包的偏移
     * @param ecgFileHealth：最多解密的长度
     * @return 解密后写入decryptAllBlock的长度，或解密库返回的错误码
     */
    public static int decryptFileBlock(File file, Decoder decoderODE, int packetOffSet, long offSet, long ecgFileHealth, byte[] decryptAllBlock) throws Exception {
        // A file over 20 MiB (20971520 bytes) is rejected before anything is opened; this
        // exception reaches the caller, unlike errors inside the try block.
        if (file != null && file.length() > 1024*1024*20){
            throw new Exception("解密文件过大");
        }
        // Holds one chunk plus the decrypt reserve; the first read also brings in the packet head.
        byte[] bufData = new byte[BLOCK_SIZE_DIVIDE_BY_16+DECRYPT_RESERVED];
        int lenResult = 0;
        RandomAccessFile raf = null;
        int blockStart = 0;
        boolean isSetEnd = false;
        int pub = 0;
        try {
            raf = new RandomAccessFile(file,"r");
            raf.seek(packetOffSet);
            raf.read(bufData);
            // The encrypted payload length is read from bytes 16..19 of the packet head, the field
            // that the packet encryptors write.
            int len = (int)convertToLong(4,Arrays.copyOfRange(bufData,0, V3_FILE_PACKET_HEAD_LEN),16);
            if (len<0){
                Log.i("DataEncrypt","错误的包头信息");
                throw new Exception(EXCEPTION_PACKET_ERR);
            }
            // packEnd is the absolute file position just past this packet's encrypted data;
            // offSetLen is where decryption starts.
            int packEnd = packetOffSet+ V3_FILE_PACKET_HEAD_LEN+len;
            long offSetLen = packetOffSet+ V3_FILE_PACKET_HEAD_LEN+offSet;
            raf.seek(offSetLen);
            int chunkLen = BLOCK_SIZE_DIVIDE_BY_16;
            long afterSeek = offSetLen;
            // Limits the first chunk to the most the caller wants. Once isSetEnd is set, every
            // native call from then on gets pub = 1.
            if (chunkLen >= ecgFileHealth){
                //处理小包情况
                chunkLen = (int) (ecgFileHealth-0);
                isSetEnd = true;
            }
            // Cuts the chunk off at the packet end. For example, a 700000-byte packet read from
            // offset 0 is decrypted as 314672, 314672 and 70656 bytes, and only the last chunk
            // gets pub = 1.
            if (afterSeek+chunkLen >= packEnd){
                //本次读取到达包的结束位置
                chunkLen = (int) (packEnd-afterSeek);
                isSetEnd = true;
                blockStart = 0;
            }
            int total = 0;
            while ((lenResult=raf.read(bufData,0,chunkLen))!=-1){
                // pub is never reset, so once a short read, the packet end or a cut-off chunk is
                // reached, it stays 1.
                if (chunkLen != lenResult || (lenResult+offSetLen >= packEnd) || isSetEnd){
                    pub = 1;
                }
                long sTime = System.currentTimeMillis();
                if (XJKApplication.debug){
                    Log.i(TAG,"decrypt:"+Thread.currentThread().getId()+" name:"+Thread.currentThread().getName()+" buf:"+bufData+" len:"+bufData.length);
                }
                long re = decrypt(ENCRYPT_MODE_BYTE, bufData, lenResult, "", 0,pub);
                // These three codes stop the read and are returned as they are; the callers
                // respond to them by rebuilding the tail.
                if (re == -15 || re == -20 || re == -21){
                    return (int)re;
                }

                if (XJKApplication.debug){
                    Log.i(TAG,"decrypt解密时间："+ (System.currentTimeMillis()-sTime)+"ms 解密长度："+ lenResult);
                }

                // Decrypted bytes, passed through the decoder when there is one, are appended to
                // decryptAllBlock at blockStart. If they do not fit, the copy throws, and the
                // catch below returns the count written so far.
                if (re > 0) {
                    byte[] buf = Arrays.copyOf(bufData, (int) re);
                    if (decoderODE != null){
                        byte[] out = decoderODE.decode(buf);
                        System.arraycopy(out,0,decryptAllBlock,blockStart,out.length);
                        blockStart+=out.length;
                    }else{
                        System.arraycopy(buf, 0, decryptAllBlock, blockStart, buf.length);
                        blockStart += buf.length;
                    }
                }else{
                    Log.i(TAG,"文件解密失败"+file.getName());
                    // A failed chunk ends the loop, and the bytes already decrypted are still
                    // returned.
                    break;
                }

                //解密的文件深度要移位
                offSetLen += lenResult;
                total += lenResult;
                if (offSetLen >= packEnd){
                    break;
                }
                if (total >= ecgFileHealth){
                    break;
                }
                if (total+chunkLen >= ecgFileHealth){
                    chunkLen = (int) (ecgFileHealth-total);
                    isSetEnd = true;
                }

                if (offSetLen+chunkLen >= packEnd){
                    chunkLen =(int)(packEnd-offSetLen);
                    isSetEnd = true;
                }
            }
        } catch (Exception e) {
            Log.i(TAG,"decryptFileBlock 读取文件出错"+e.getLocalizedMessage());
        }finally {
            try {
                // If opening the file failed, raf is null, and the exception this throws is caught
                // and logged just below.
                raf.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"关闭解密输入流异常"+e.getLocalizedMessage());
            }
        }
        // Bytes written to decryptAllBlock, or 0 when nothing was decrypted.
        return blockStart;
    }

    /**
     * 按包解密整个文件，每个包单独返回
     * @param fileInfo
     * @param file
     * @return 各包解密后的数据，没有数据时返回null
     */
    public static byte[][] decryptTx3BlockFile(ECGFileHeadV3 fileInfo, File file){
        // A null list means the file was deleted after a failed tail rebuild.
        List<Integer> packetHeads = getPacketList(fileInfo, file);
        if (packetHeads == null || packetHeads.size() == 0){
            Log.i(TAG,"没有包头信息"+file.getName());
            return null;
        }
        List<byte[]> data = new ArrayList<>();
        for (int i=0;i<packetHeads.size();i++){
            int offset = packetHeads.get(i);
            // A packet's extent is the distance to the next packet start, or to the tail start (the
            // file end when there is no tail) for the last packet. It only sizes the output buffer;
            // the read itself is bounded by the packet end.
            int ecgFileHealth = i<packetHeads.size()-1?packetHeads.get(i+1)-packetHeads.get(i):(fileInfo.byTailBeginPos != 0 ? fileInfo.byTailBeginPos : (int)file.length())-packetHeads.get(i);
            if (ecgFileHealth < 0 || ecgFileHealth > file.length()){
                Log.i(TAG,"错误的包头信息"+file.getName());
                continue;
            }
            // The output buffer for this packet is sized to the packet's extent.
            byte[] verifyData = new byte[ecgFileHealth];
            long sTime = System.currentTimeMillis();
            int len = 0;
            try {
                // The whole file length is passed as the limit, so only the packet end bounds the
                // read.
                len = decryptFileBlock(file, null, offset,0,file.length(), verifyData);
                // These error codes, or an empty result, make the method back up the file, rebuild
                // the tail once for this packet, and decrypt the same offset again.
                if (len == -12 || len == -13 || len == -15 || len ==-20 || len == -21|| len ==0){
                    XJKLog.i(TAG,"解密出错3 len："+len);
                    //重建文件尾
                    backupFile(file.getAbsolutePath());
                    byte[] bytes = file.getAbsolutePath().getBytes();
                    int result = encrypt(ENCRYPT_MODE_REBUILD_FILE_TAIL, bytes, bytes.length, "", 1);
                    if(result<0){
                        XJKLog.i(TAG,"重建文件尾出错1："+result+file.getName());
                    }
                    //重建后处理
                    if (checkErrorFile(file.getAbsolutePath())) {
                        // If the rebuilt file is deleted as too small, all packets decrypted so
                        // far are dropped and null is returned.
                        return null;
                    }
                    len = decryptFileBlock(file, null, offset,0,file.length(), verifyData);
                    if (len <0){
                        XJKLog.i(TAG,"解密出错5 len："+len);
                    }
                }else  if ( len <0){
                    XJKLog.i(TAG,"解密出错4 len："+len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"解密文件产生异常A:"+e.getLocalizedMessage());
            }
            if (XJKApplication.debug){
                Log.i(TAG,"分块解密时间："+ (System.currentTimeMillis()-sTime)+"ms 解密长度："+ file.length());
            }
            // Packets that still give no data are skipped, so the result can have fewer entries
            // than there are packet heads.
            if (len > 0){
                data.add(Arrays.copyOf(verifyData, len));
            }
        }
        if (data.size() > 0){
            return data.toArray(new byte[][]{});
        }else{
            return null;
        }
    }


    /**
     * Decrypts every packet, decoding each through decoderODE when it is not null, and joins the
     * results into one array in packet order; it recovers from errors in the same way as
     * decryptTx3BlockFile.
     */
    public static byte[] decryptOneBlockFile(ECGFileHeadV3 fileInfo, File file,Decoder decoderODE){
        List<Integer> packetHeads = getPacketList(fileInfo, file);
        if (packetHeads == null || packetHeads.size() == 0){
            Log.i(TAG,"没有包头信息"+file.getName());
            return null;
        }
        // The joined output can be at most the file length; a packet whose output would go past
        // this limit is dropped.
        byte[] data = new byte[(int)file.length()];
        int start = 0;
        for (int i=0;i<packetHeads.size();i++){
            int offset = packetHeads.get(i);
            // The last packet's extent runs to the end of the file, not to the tail start, so here
            // it also includes the tail bytes.
            int ecgFileHealth = i<packetHeads.size()-1?packetHeads.get(i+1)-packetHeads.get(i):(int)file.length()-packetHeads.get(i);
            if (ecgFileHealth < 0 || ecgFileHealth > file.length()){
                Log.i(TAG,"错误的包头信息"+file.getName());
                continue;
            }
            byte[] verifyData = new byte[ecgFileHealth];
            long sTime = System.currentTimeMillis();
            int len = 0;
            try {
                len = decryptFileBlock(file, decoderODE, offset,0,file.length(), verifyData);
                if (len == -12 || len == -13 || len == -15 || len ==-20 || len == -21|| len ==0){
                    XJKLog.i(TAG,"解密出错3 len："+len);
                    //重建文件尾
                    backupFile(file.getAbsolutePath());
                    byte[] bytes = file.getAbsolutePath().getBytes();
                    int result = encrypt(ENCRYPT_MODE_REBUILD_FILE_TAIL, bytes, bytes.length, "", 1);
                    if(result<0){
                        XJKLog.i(TAG,"重建文件尾出错1："+result+file.getName());
                    }
                    //重建后处理
                    if (checkErrorFile(file.getAbsolutePath())) {
                        return null;
                    }
                    len = decryptFileBlock(file, decoderODE, offset,0,file.length(), verifyData);
                    if (len <0){
                        XJKLog.i(TAG,"解密出错5 len："+len);
                    }
                }else  if ( len <0){
                    XJKLog.i(TAG,"解密出错4 len："+len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"解密文件产生异常A:"+e.getLocalizedMessage());
            }
            if (XJKApplication.debug){
                Log.i(TAG,"分块解密时间："+ (System.currentTimeMillis()-sTime)+"ms 解密长度："+ file.length());
            }
            // The result is appended only if it fits in the space left; otherwise this packet's
            // data is dropped.
            if (len > 0 && len <= data.length - start){
                System.arraycopy(verifyData,0,data,start,len);
                start+=len;
            }
        }
        if (start > 0){
            // Trimmed to the bytes actually filled; null when no packet gave data.
            return  Arrays.copyOf(data,start);
        }else{
            return null;
        }
    }

    /**
     * Copies the file byte for byte to the same path with _bk appended, overwriting any earlier
     * backup. Does nothing if the file is missing, and only prints I/O errors, so callers go on to
     * the rebuild anyway.
     */
    private static void backupFile(String absolutePath) {
        FileInputStream is = null;
        FileOutputStream os = null;
        File oldFile = new File(absolutePath);
        File newFile = new File(absolutePath+"_bk");
        if (oldFile.exists()){
            try {
                is = new FileInputStream(oldFile);
                os = new FileOutputStream(newFile);
                byte[] buffer = new byte[BLOCK_SIZE_DIVIDE_BY_16];
                int byteRead =0;
                while ((byteRead=is.read(buffer))!=-1){
                    os.write(buffer,0,byteRead);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null){
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 重建文件尾后文件过小则视为异常文件并删除
     * @param absolutePath
     * @return 文件已删除返回true
     */
    private static boolean checkErrorFile(String absolutePath) {
        File file = new File(absolutePath);
        // A missing file is not deleted, and the method returns false for it.
        if (file.exists() && file.length()<171L){
            XJKLog.i(TAG,"解密后的文件异常,删除:"+file.getAbsolutePath()+" size:"+file.length());
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Decrypts the first packet in chunks of BLOCK_SIZE_DIVIDE_BY_16, starting at the first packet
     * offset, and appends the output to byteStream. byteStream must be array-backed and have room
     * for the data, because overflow from put is not caught here.
     */
    public static byte[] decryptEcgFromOneBlockFile(ECGFileHeadV3 fileInfo,File file,int splitSize,ByteBuffer byteStream)  {
        List<Integer> packetHeads = getPacketList(fileInfo, file);
        if (packetHeads == null || packetHeads.size() == 0){
            Log.i(TAG,"没有包头信息"+file.getName());
            return null;
        }
        long offSet = 0;
        long health = file.length();
        byte[] data = new byte[BLOCK_SIZE_DIVIDE_BY_16];
        int l = 0;
        boolean rebuilt = false;
        do {
            try {
                // Only the first packet start is used, so data past the first packet is reached
                // only through offSet.
                int packStart = packetHeads.get(0);
                // Each call decrypts at most one chunk, starting offSet bytes into the packet.
                l =  decryptFileBlock(file, null, packStart, offSet, BLOCK_SIZE_DIVIDE_BY_16, data);
                // The tail is rebuilt at most once per call. continue in a do-while jumps to the
                // loop condition with offSet unchanged, so the same segment is decrypted again.
                if (!rebuilt && (l == -12 || l == -13 || l == -15 || l ==-20 || l == -21|| l ==0)){
                    XJKLog.i(TAG,"解密出错1 len："+l);
                    //重建文件尾
                    backupFile(file.getAbsolutePath());
                    byte[] bytes = file.getAbsolutePath().getBytes();
                    int result = encrypt(ENCRYPT_MODE_REBUILD_FILE_TAIL, bytes, bytes.length, "", 1);
                    if(result<0){
                        XJKLog.i(TAG,"重建文件尾出错2："+result+file.getName());
                    }
                    //重建后处理
                    if (checkErrorFile(file.getAbsolutePath())) {
                        return null;
                    }
                    //重建后重新解密当前片段
                    rebuilt = true;
                    continue;
                }
                if (l < 0){
                    XJKLog.i(TAG,"解密出错2 len："+l);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG,"解密文件产生异常B:"+e.getLocalizedMessage());
                break;
            }
            if (l > 0){
                // When this chunk alone holds at least splitSize bytes, its first splitSize bytes
                // are appended and the loop ends; a smaller chunk is appended whole.
                if (l >= splitSize){
                    byteStream.put(data,0,splitSize);
                    break;
                }
                byteStream.put(data,0,l);
            }
            // The offset moves by a whole chunk even when fewer bytes were decrypted or the call
            // failed. The loop ends once the offset reaches the file length.
            offSet+=BLOCK_SIZE_DIVIDE_BY_16;
        } while (offSet < health);
        System.gc();
        // When the position equals splitSize, the whole backing array is returned without a copy;
        // otherwise a copy up to the current position is returned.
        if (byteStream.position() == splitSize){
            return byteStream.array();
        }
        return Arrays.copyOfRange(byteStream.array(),0,byteStream.position());
    }

    /**
     * Submits an empty task to the shared thread pool; any exception from the submission is
     * printed and not passed on.
     */
    public static void test(){
        try {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
