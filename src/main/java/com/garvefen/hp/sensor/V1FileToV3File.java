/*
 * Converts a recorded sensor file with the older header into the newer header layout, and detects
 * which layout a file uses. getFileVersion inspects the first bytes of a file. changeHead reads
 * the old header through FileHead and ECGFileHead and copies its times and PPG settings into an
 * ECGFileHeadV3. It then writes a new file made of a 151-byte file header, a 20-byte package
 * header and the old file's bytes after its first 33. The two byte builders lay out those
 * fixed-size headers at fixed offsets, so their offsets and lengths must stay in step with each
 * other and with the readers of the output.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHead;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.sensor.head.V3FilePackageHead;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class V1FileToV3File {

    /**
     * Value returned by getFileVersion for the older layout; for the newer one it returns the
     * first header byte itself.
     */
    public static final int FILE_V1 = 1;
    public static final int FILE_V3 = 3;

    static String TAG = "V1FileToV3File";

    /**
     * Returns 0 when the file cannot be read or matches neither layout. Because a read failure
     * also gives 0, callers cannot tell an unreadable file from an unknown one.
     */
    public static int getFileVersion(String path){
        FileInputStream v1In = null;
        int version = 0;
        try {
            v1In = new FileInputStream(path);
            // Bytes beyond what the file holds stay zero, so a file shorter than 8 bytes falls
            // through to version 0 rather than throwing.
            byte [] headBytes = new byte[1024];
            v1In.read(headBytes);
            // Bytes are signed, so a first byte of 128 or more is negative and fails the ">= 3"
            // test; 49 and 50 are excluded explicitly, and bytes 1 to 7 must spell the same
            // "XJKDATA" mask that changeHead writes.
            boolean isV3File = headBytes[0]>=3
                    && headBytes[0] != 49
                    && headBytes[0] != 50
                    && headBytes[1] == 'X'
                    && headBytes[2] == 'J'
                    && headBytes[3] == 'K'
                    && headBytes[4] == 'D'
                    && headBytes[5] == 'A'
                    && headBytes[6] == 'T'
                    && headBytes[7] == 'A';
            if(isV3File){
                // A file whose first byte is 3 reports version 3.
                version = headBytes[0];
            }else{
                // Only the two-byte marker 0xFF 0xFE at the start identifies the older layout.
                if(headBytes[0] == (byte)0xFF && headBytes[1] == (byte)0xFE){
                    version = FILE_V1;
                }else{
                    version = 0;
                }
            }
        } catch (Exception e) {
            XJKLog.e(TAG,"获取文件头版本失败:"+e.getLocalizedMessage());
            version = 0;
        }finally {
            if(v1In != null){
                try {
                    v1In.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * Returns false if the old header cannot be parsed or any read or write fails. In those cases
     * the partly written target may already have replaced an existing file at v3Path.
     */
    public static boolean changeHead(String v1Path,String v3Path,String userId){
        // Fixed values for every converted file; byFrom may be overridden below from the model
        // field.
        ECGFileHeadV3 v3Head = new ECGFileHeadV3();
        v3Head.fileVersion = 3;
        v3Head.byMask = "XJKDATA";
        v3Head.byHeadLen = 151;
        v3Head.byUserId = userId;
        v3Head.byDataType = 14;
        v3Head.byFrom = 1;

        File v1File = new File(v1Path);

        FileInputStream in = null;
        try {
            in = new FileInputStream(v1File);
            byte[] v1headImage = new byte[1024];

            in.read(v1headImage);

            byte[] headByte = FileHead.parseHead(v1headImage);
            ECGFileHead fileHead = new ECGFileHead();
            fileHead.parse(headByte);
            // The parsed header must be exactly 27 bytes; any other length aborts before the
            // target file is touched.
            if(headByte.length!=27){
                XJKLog.e(TAG,"转换文件头版本失败，文件头长度不正确");
                return false;
            }

            v3Head.startTime = fileHead.startTime;
            v3Head.endTime = fileHead.endTime;
            v3Head.byPpgGreenGain = (byte)fileHead.greenGain;
            v3Head.byPpgGreenCurrent = (byte)fileHead.greenCurrent;
            v3Head.fPpgGreenSample = fileHead.greenRate;
            v3Head.byPpgRedGain = (byte)fileHead.redGain;
            v3Head.byPpgRedCurrent = (byte)fileHead.redCurrent;
            v3Head.fPpgRedSample = fileHead.redRate;

        } catch (Exception e) {
            XJKLog.e(TAG,"转换文件头版本失败:"+e.getLocalizedMessage());
            return false;
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        V3FilePackageHead packageHead = new V3FilePackageHead();
        packageHead.startTime = v3Head.startTime;
        packageHead.endTime = v3Head.endTime;
        // The old file carries 33 bytes ahead of its payload, so a 1033-byte file gives dataLen
        // 1000. The length is cast to int, so this assumes files under 2 GB.
        packageHead.dataLen = (int)v1File.length() - 33;

        File v3FolderFile = new File(v3Path);
        // Creates the target's parent folders so the FileOutputStream below can open the path.
        if(!new File(v3FolderFile.getParent()).exists()){
            new File(v3FolderFile.getParent()).mkdirs();
        }

        // Removes any earlier output so a failed conversion cannot leave old content under the new
        // name.
        if(new File(v3Path).exists()){
            new File(v3Path).delete();
        }
        boolean result = true;
        FileInputStream v1In = null;
        FileOutputStream v3Out = null;
        try {
            v1In = new FileInputStream(v1File);

            // The whole source is loaded into memory using available() as its size, because the
            // model field and the payload both come from this buffer.
            byte [] v1Bytes = new byte[v1In.available()];
            v1In.read(v1Bytes);
            v1In.close();

            // Reads a two-byte model code at offsets 4 and 5 of the old file.
            int model = (int) CommonUtils.convertToLong(2, Arrays.copyOfRange(v1Bytes, 4, 6),0);
            // Models 2, 4 and 5 get hardware version 2 and gain 470, and any other model gets 3
            // and 300. Models 5 and 7 additionally set byFrom to 2, so model 7 gives version 3,
            // gain 300, byFrom 2.
            if(model == 2 || model == 4 || model == 5){
                v3Head.byHardVer = 2;
                v3Head.byGain = 470;
                if(model == 5){
                    v3Head.byFrom = 2;
                }
            }else{
                v3Head.byHardVer = 3;
                v3Head.byGain = 300;
                if(model == 7){
                    v3Head.byFrom = 2;
                }
            }

            // The headers are built only after the model-based fields are set, since they are
            // serialised from v3Head at this point.
            byte [] fileHeadBytes = getFileHeadBytesByModel(v3Head);
            byte [] packagesHeadBytes = getPackageBytesByModel(packageHead);

            v3Out = new FileOutputStream(v3Path);

            v3Out.write(fileHeadBytes);
            v3Out.write(packagesHeadBytes);
            // Payload is copied unchanged, so the output size is the input size plus 138: for the
            // 1033-byte example, 151 + 20 + 1000 = 1171.
            byte[] contentBytes = Arrays.copyOfRange(v1Bytes,33,v1Bytes.length);
            v3Out.write(contentBytes);
            v3Out.flush();
            v3Out.close();
            XJKLog.i(TAG,"文件头转换成功，转换前文件："+v1Path+" 转换后文件："+v3Path);
        } catch (Exception e) {
            XJKLog.i(TAG,"文件头转换出现异常：转换前文件："+v1Path+ " 转换后文件："+v3Path+" "+e.getLocalizedMessage());
            e.printStackTrace();
            result = false;
        }finally {
            if(v1In != null){
                try{
                    v1In.close();
                }catch (IOException e){
                }
            }
            if(v3Out != null){
                try {
                    v3Out.close();
                }catch (IOException e){
                }
            }
        }
        XJKLog.i(TAG,"转换后的文件头:"+v3Head.toString());
        return result;
    }


    /**
     * Builds the 151-byte header by copying each field to a fixed offset. Every source array must
     * hold at least the copied length or arraycopy throws. byMask needs 7 bytes, byUserId 32, a
     * non-empty byWatchId 13 and a non-null byReserve 41; longer values are cut to those lengths.
     * Float fields are stored as their IEEE bit patterns through floatToIntBits.
     */
    public static byte[] getFileHeadBytesByModel(ECGFileHeadV3 head){

        byte [] filHead = new byte[151];

        byte [] fileVersionBytes = CommonUtils.byteToBytes((byte) head.fileVersion);
        byte [] byMaskBytes = head.byMask.getBytes();
        byte [] byHeadLenBytes = CommonUtils.shortToBytesNet((short) head.byHeadLen);
        byte [] byUserIdBytes = head.byUserId.getBytes();
        byte [] byWatchIdBytes;
        // An empty watch ID is written as 13 zero bytes.
        if(StringUtils.isEmpty(head.byWatchId)){
            byWatchIdBytes = new byte[13];
        }else{
            byWatchIdBytes = head.byWatchId.getBytes();
        }
        byte [] byHardVerBytes = CommonUtils.byteToBytes(head.byHardVer);
        byte [] bySoftVerBytes = CommonUtils.shortToBytesNet(head.bySoftVer);
        byte [] startTimeBytes = CommonUtils.longToBytesNet(head.startTime);
        byte [] endTimeBytes = CommonUtils.longToBytesNet(head.endTime);
        byte [] byDataTypeBytes = CommonUtils.byteToBytes(head.byDataType);
        byte [] fPpgGreenSampleBytes = CommonUtils.intToBytesNet(Float.floatToIntBits(head.fPpgGreenSample));
        byte [] fEcgSampleBytes = CommonUtils.intToBytesNet(Float.floatToIntBits(head.fEcgSample));
        byte [] fAccSampleBytes = CommonUtils.intToBytesNet(Float.floatToIntBits(head.fAccSample));
        byte [] bCheckTimeBytes = CommonUtils.byteToBytes(head.bCheckTime);
        byte [] fPpgRedSampleBytes = CommonUtils.intToBytesNet(Float.floatToIntBits(head.fPpgRedSample));
        byte [] fPpgIrSampleBytes = CommonUtils.intToBytesNet(Float.floatToIntBits(head.fPpgIrSample));
        byte [] byPpgGreenCurrentBytes = CommonUtils.byteToBytes(head.byPpgGreenCurrent);
        byte [] byPpgGreenGainBytes = CommonUtils.byteToBytes(head.byPpgGreenGain);
        byte [] byPpgRedCurrentBytes = CommonUtils.byteToBytes(head.byPpgRedCurrent);
        byte [] byPpgRedGainBytes = CommonUtils.byteToBytes(head.byPpgRedGain);
        byte [] byPpgIrCurrentBytes = CommonUtils.byteToBytes(head.byPpgIrCurrent);
        byte [] byPpgIrGainBytes = CommonUtils.byteToBytes(head.byPpgIrGain);
        byte [] byDataVerBytes = CommonUtils.byteToBytes(head.byDataVer);
        byte [] byFromBytes = CommonUtils.byteToBytes(head.byFrom);
        byte [] byGainBytes = CommonUtils.shortToBytesNet(head.byGain);
        byte [] byAdBitBytes = CommonUtils.byteToBytes(head.byAdBit);
        byte [] byPhonePrivateEncrtpytBytes = CommonUtils.byteToBytes(head.byPhoneEncrypt);
        byte [] byServerPrivateEncryptBytes = CommonUtils.byteToBytes(head.byServerEncrypt);
        byte [] byEncryptModeBytes = CommonUtils.byteToBytes(head.byEncryptMode);
        byte [] byReserveBytes;
        // A null reserve becomes zeros; only 41 bytes fit because the reserve starts at offset 110
        // and the header ends at 150.
        if(head.byReserve == null){
            byReserveBytes = new byte[43];
        }else{
            byReserveBytes = head.byReserve;
        }

        System.arraycopy(fileVersionBytes,0,filHead,0,1);
        System.arraycopy(byMaskBytes,0,filHead,1,7);
        System.arraycopy(byHeadLenBytes,0,filHead,8,2);
        System.arraycopy(byUserIdBytes,0,filHead,10,32);
        System.arraycopy(byWatchIdBytes,0,filHead,42,13);
        System.arraycopy(byHardVerBytes,0,filHead,55,1);
        System.arraycopy(bySoftVerBytes,0,filHead,56,2);
        System.arraycopy(startTimeBytes,0,filHead,58,8);
        System.arraycopy(endTimeBytes,0,filHead,66,8);
        System.arraycopy(byDataTypeBytes,0,filHead,74,1);
        System.arraycopy(fPpgGreenSampleBytes,0,filHead,75,4);
        System.arraycopy(fEcgSampleBytes,0,filHead,79,4);
        System.arraycopy(fAccSampleBytes,0,filHead,83,4);
        System.arraycopy(bCheckTimeBytes,0,filHead,87,1);
        System.arraycopy(fPpgRedSampleBytes,0,filHead,88,4);
        System.arraycopy(fPpgIrSampleBytes,0,filHead,92,4);
        System.arraycopy(byPpgGreenCurrentBytes,0,filHead,96,1);
        System.arraycopy(byPpgGreenGainBytes,0,filHead,97,1);
        System.arraycopy(byPpgRedCurrentBytes,0,filHead,98,1);
        System.arraycopy(byPpgRedGainBytes,0,filHead,99,1);
        System.arraycopy(byPpgIrCurrentBytes,0,filHead,100,1);
        System.arraycopy(byPpgIrGainBytes,0,filHead,101,1);
        System.arraycopy(byDataVerBytes,0,filHead,102,1);
        System.arraycopy(byFromBytes,0,filHead,103,1);
        System.arraycopy(byGainBytes,0,filHead,104,2);
        System.arraycopy(byAdBitBytes,0,filHead,106,1);
        System.arraycopy(byPhonePrivateEncrtpytBytes,0,filHead,107,1);
        System.arraycopy(byServerPrivateEncryptBytes,0,filHead,108,1);
        System.arraycopy(byEncryptModeBytes,0,filHead,109,1);
        System.arraycopy(byReserveBytes,0,filHead,110,41);
        return filHead;
    }

    /**
     * Builds the 20-byte package header: start time at 0 to 7, end time at 8 to 15 and payload
     * length at 16 to 19.
     */
    public static byte[] getPackageBytesByModel(V3FilePackageHead head){

        byte [] packageHead = new byte[20];
        byte [] startTimeBytes = CommonUtils.longToBytesNet(head.startTime);
        byte [] endTimeBytes = CommonUtils.longToBytesNet(head.endTime);
        byte [] dataLenBytes = CommonUtils.intToBytesNet(head.dataLen);
        System.arraycopy(startTimeBytes,0,packageHead,0,8);
        System.arraycopy(endTimeBytes,0,packageHead,8,8);
        System.arraycopy(dataLenBytes,0,packageHead,16,4);
        return packageHead;
    }
}
