/*
 * Maps between ECG and sensor file names, file-header data types and numeric file type codes.
 * getExtendNameByFileHead and getEcgPathByFileHead read an ECGFileHeadV3 header from disk and use
 * its byDataType to pick a file extension, while getExtendNameByDataType holds the full
 * byte-to-extension table. getTypeByName and getTypeByFileType turn an extension or an integer
 * code into one of the TYPE_ constants, returning 0 when nothing matches. The deprecated
 * getFileExtendName instead picks the extension from the currently connected device type.
 */
package com.garvefen.hp.sensor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.FileDirUtils;

public class FileInfo {

    public static final String FILE_RECORD = ".fci";
    public static final String FILE_CACHE = ".fc";

    public static final String FILE_HEAD = ".head";//头
    public static final String FILE_DATA = ".data";//心电数据部分
    public static final String FILE_ECG = ".ecg";//ecg

    /**
     * Keys for getFileExtendName; log, tmpfilterppg, grn and agr have no case there and yield an
     * empty string.
     */
    public static final String FILE_T_BHR= "bhr";//bhr
    public static final String FILE_T_ARR= "arr";//arr

    public static final String FILE_T_LOG ="log";// 日志
    public static final String FILE_T_ECG = "ecg";// ecg文件
    public static final String FILE_T_ECG_DATA = "data";// 根据设备类型区分的数据文件
    public static final String FILE_T_PPG = "ppg";// ppg文件
    public static final String FILE_T_TMP_FILTER_PPG = "tmpfilterppg";//滤波之前的PPG
    public static final String FILE_T_PEDOMETER = "stp";// 计步
    public static final String FILE_T_EHR = "ehr";// 实时心率
    public static final String FILE_T_GRN = "grn";//绿血流
    public static final String FILE_T_AGR = "agr";// 加权绿气血

    /**
     * 文件类型
     */
    public static final int TYPE_ECG = 1;
    /**
     * TYPE_ALL evaluates to 2.
     */
    public static final int TYPE_ALL = 1 + 1;

    /**
     * TYPE_TXJ3 is 4 and TYPE_TXJ3_ECG is 5, the value both type lookups return for tx3 ECG files.
     */
    public static final int TYPE_TXJ3 = TYPE_ECG + 3;//杏加3
    public static final int TYPE_TXJ3_ECG = TYPE_TXJ3 + 1;//杏加3
    public static final int TYPE_TXJ3_MRK = 20;//杏加3
    public static final int TYPE_TXJ3_ALL = 38;//杏加3

    public static final int TYPE_TXJ = 8;
    public static final int TYPE_TXJ_MRK = 24;
    /**
     * Evaluates to 8 + 30 + 4 = 42.
     */
    public static final int TYPE_TXJ_ALL = TYPE_TXJ + 10*3+4;

    /**
     * Evaluates to 34, shared by jkwall and jkcall files.
     */
    public static final int TYPE_WATCH_ALL = 33 + 1;

    /**
     * 废弃的方法：根据当前设备类型获取文件扩展名
     */
    @Deprecated
    public static String getFileExtendName(String fileName) {
        // The extension depends on the device connected now, not on the file itself, so the same
        // key can give different results.
        int infoType = BTController.getInstance().getCurrentDeviceType();
        String extendName = "";
        // Switching on a null fileName throws NullPointerException; an unmatched key leaves the
        // result empty.
        switch (fileName) {
             case FileInfo.FILE_T_BHR:
                 // Every case uses the same chain: jkw for JKWEAR, jkc for JKCARE, txj for
                 // TXJ_RXD, and tx3 for any other device type.
                 extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwbhr" :
                         (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcbhr" :
                                 (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjbhr" : ".tx3bhr";
                 break;
            case FileInfo.FILE_T_ARR:
                extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwarr" :
                        (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcarr" :
                                (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjarr" : ".tx3arr";
                break;
            case FileInfo.FILE_T_PEDOMETER:
                 extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwstp" :
                         (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcstp" :
                                 (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjstp" : ".tx3stp";
                break;
            case FileInfo.FILE_T_EHR:
                extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwehr" :
                        (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcehr" :
                                (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjehr" : ".tx3ehr";
                break;
             case FileInfo.FILE_T_ECG:
                 extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwecg" :
                         (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcecg" :
                                 (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjecg" : ".tx3ecg";
                 break;
             case FileInfo.FILE_T_PPG:
                 extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwppg" :
                         (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcppg" :
                                 (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjppg" : ".tx3ppg";
                 break;
            // The data key maps to an all extension, not to a data extension.
            case FileInfo.FILE_T_ECG_DATA:
                extendName = (infoType == XJKDevice.XJK_DEVICE_JKWEAR) ? ".jkwall" :
                        (infoType == XJKDevice.XJK_DEVICE_JKCARE) ? ".jkcall" :
                                (infoType == XJKDevice.XJK_DEVICE_TXJ_RXD) ? ".txjall" : ".tx3all";
                break;

        }

        return extendName;

    }


    public static String getExtendNameByFileHead(String filePath){
        ECGFileHeadV3 fileHead = ECGFileHeadV3.fromFile(filePath);
        // With no readable header, type stays 0, which falls to the default .jkwall extension.
        byte type = 0;
        if( fileHead != null){
            type = fileHead.byDataType;
        }

        return getExtendNameByDataType(type);
    }

    /**
     * 获取原始文件的ecg路径
     */
    public static String getEcgPathByFileHead(String filePath) {
        String path =  filePath;
        // Drops only the last extension when FileDirUtils reports one, e.g. /x/a.data becomes /x/a
        // before the new suffix is added.
        if(FileDirUtils.haveSuffixName(filePath)){
            int lastIndex = filePath.lastIndexOf(".");
            path =  filePath.substring(0,lastIndex);
        }
        // The header is read from the original path, not the stripped one; if it cannot be read,
        // the path is returned with no extension.
        ECGFileHeadV3 fileHead = ECGFileHeadV3.fromFile(filePath);
        if (fileHead != null) {
            String filePathSuffix;
            // byDataType is switched as a signed byte, which matches because every case here is
            // below 0x80. For example type 0x22 turns /x/a.data into /x/a.txjecg, and 0x29 and
            // 0x2c both give .tx3ecg.
            switch (fileHead.byDataType){
                case 0x0E:
                    filePathSuffix = ".jkwecg";
                    break;
                case 0x18:
                    filePathSuffix = ".jkcecg";
                    break;
                case 0x22:
                    filePathSuffix = ".txjecg";
                    break;
                case 0x29:
                case 0x2c:
                    filePathSuffix = ".tx3ecg";
                    break;

                default:
                    // Unknown types still produce a path, with the type in signed decimal, e.g.
                    // 0x30 gives .type48, and an error is logged.
                    filePathSuffix = ".type"+fileHead.byDataType;
                    XJKLog.e("FileInfo","原始文件不是有些的数据文件，不能对应相应的ecg路径"+filePath);
                    break ;
            }
            path = path + filePathSuffix;
        }
        return path;
    }

    public static String getDeviceNumberFromFile(String filePath) {
        ECGFileHeadV3 fileHead = ECGFileHeadV3.fromFile(filePath);
        // Returns an empty string rather than null when the header cannot be read.
        return fileHead == null ? "" : fileHead.byWatchId;
    }

    @NonNull
    public static String getExtendNameByDataType(byte fileHeaderType) {
        String extendName ="";
        // Masking with 0xFF turns the signed byte into 0 to 255 so high cases match: (byte)0xD3 is
        // -45, and -45 & 0xFF is 211, which is 0xD3.
        switch(fileHeaderType & 0xFF){//手环
            case 0x0A:
                extendName = ".jkwstp";
                break;
            case 0x0B:
                extendName = ".jkwbhr";
                break;
            case 0x0C:
                extendName = ".jkwarr";
                break;
            case 0x0D:
                extendName = ".jkwppg";
                break;
            case 0x0E:
                extendName = ".jkwall";
                break;
            case 0x0F:
                extendName = ".jkwehr";
                break;
            case 0x10:
                extendName = ".jkwecg";
                break;
            case 0xD3:
                extendName = ".jkwgrn";
                break;
            case 0xD4:
                extendName = ".jkwagr";
                break;

            //体脂称
            case 0x14:
                extendName = ".jkcstp";
                break;
            case 0x15:
                extendName = ".jkcbhr";
                break;
            case 0x16:
                extendName = ".jkcarr";
                break;
            case 0x17:
                extendName = ".jkcppg";
                break;

            case 0x18:
                extendName = ".jkcall";
                break;
            case 0x19:
                extendName = ".jkcehr";
                break;
            case 0x1A:
                extendName = ".jkcecg";
                break;
            case 0x1B:
                extendName = ".jkcspo";
                break;

            case 0xDD:
                extendName = ".jkcgrn";
                break;
            case 0xDE:
                extendName = ".jkcagr";
                break;




            //新体脂杏加3
            case 0x1F:
                extendName = ".txjmrk";
                break;
            case 0x20:
                extendName = ".txjarr";
                break;
            case 0x22:
                extendName = ".txjall";
                break;
            case 0x23:
                extendName = ".txjehr";
                break;
            case 0x24:
                extendName = ".txjecg";
                break;

            //新新体脂杏加3
            case 0x29:
                extendName = ".tx3mrk";
                break;
            case 0x2A:
                extendName = ".tx3arr";
                break;
            case 0x2C:
                extendName = ".tx3all";
                break;
            case 0x2D:
                extendName = ".tx3ehr";
                break;
            case 0x2E:
                extendName = ".tx3ecg";
                break;



            // Any unlisted type, including 0 from a missing header, falls back to .jkwall.
            default:
                extendName = ".jkwall";
                break;
        }

        return extendName;

    }

    public static int getTypeByName(String fileName) {
        if(TextUtils.isEmpty(fileName)){
            return 0;
        }
        // Only the text after the last dot is checked, and only by substring, so the order of the
        // tests below decides the result.
        int lastIndex = fileName.lastIndexOf(".");
        if(lastIndex == -1 ) return 0;
        String suffix = fileName.substring(lastIndex+1);
        // ecg is tested first: .tx3ecg gives 5, while .jkwecg, .jkcecg or .txjecg give 1.
        if(suffix.contains("ecg")){//心电
            if(suffix.contains("tx3ecg")){
                return TYPE_TXJ3_ECG;

            }else{
                return TYPE_ECG;
            }
        }else if(suffix.contains("jkwall") || suffix.contains("jkcall")){//全部数据信息
            return TYPE_WATCH_ALL;
        }else if(suffix.contains("txjall")){//全部数据信息
            return TYPE_TXJ_ALL;
        }else if(suffix.contains("txjmrk")){
            return TYPE_TXJ_MRK;
        }else if(suffix.contains("tx3all")){//全部数据信息
            return TYPE_TXJ3_ALL;

        }else if(suffix.contains("tx3mrk")){
            return TYPE_TXJ3_MRK;
        }else if(suffix.contains("data")){//原始文件
            //兼容以前的后缀
            return TYPE_ECG;

        }else{
            // Other suffixes, such as .jkwbhr or .jkwppg, give 0.
            return 0;
        }


    }

    public static int getTypeByFileType(int fileType) {
        // Any code ending in 6 counts as ECG, e.g. 16 and 26 give 1 while 46 gives 5; negative
        // codes never match, since Java's % keeps the sign.
        if(fileType % 10 == 6 ){//ecg

            if(fileType == 46){
                return TYPE_TXJ3_ECG;

            }else{
                return TYPE_ECG;
            }

        }

        // Checked only after the ECG test; e.g. 34 gives TYPE_TXJ_ALL (42) and 41 gives
        // TYPE_TXJ3_MRK (20).
        switch (fileType){
            case 14://全部数据信息
            case 24://全部数据信息
                return TYPE_WATCH_ALL;

            case 34://全部数据信息
                return TYPE_TXJ_ALL;

            case 31:
                return TYPE_TXJ_MRK;

            case 41:
                return TYPE_TXJ3_MRK;

            case 44:
                return TYPE_TXJ3_ALL;
            // Unknown codes give 0, as getTypeByName does for unknown suffixes.
            default:
                return 0 ;

        }


    }

}
