package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.MarqueeTextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {
    boolean reverse = false;
    boolean isShowPpg = false;
    ECGInfo mEcgInfo;
    private MarqueeTextView mTvMarkHint;
    private String mDiseaseStr;
    /**
     * 一页多少行（多少份心电图）
     */
    private int mSinglePageLines;
    /**
     * 保存选择的增益倍数
     */
    float mGain;

    /**
     * 保存选择的Walkspeed倍数
     */
    float mWalkSpeed;

    /**
     * PDF所在的文件夹路径
     */
    private String shareFilePath;
    private ArrayList<String> mBitmaps;

    /**
     * 将生成的bitmaps 合成pdf
     *
     * @throws Exception
     */
    public void savePDF() throws Exception {
        final Rectangle pagesize = new Rectangle(PageSize.A4);
        pagesize.rotate();
        Document doc = new Document(pagesize);
        //新建文件输出流对象
        final String path = shareFilePath + DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6) + "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ? "_R_" : "") + (isShowPpg ? "_ppgecg_" : "_ecg_") + mSinglePageLines + "lines_page" + mEcgInfo.id + ".pdf";
        FileOutputStream fileOutputStream = new FileOutputStream(path);

        //将创建的PDF写入到file中，实例化PdfWriter对象
        PdfWriter.getInstance(doc, fileOutputStream);
        //打开文档

        doc.open();
        // Each stored PNG path becomes one page, in list order.
        for (String bitmap : mBitmaps) {
            //添加图片
            Image img = Image.getInstance(bitmap);

            // Each page is set to landscape A4 (the A4 height used as width) before newPage, so
            // the page opened next takes that size.
            doc.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));//PDF文档页面大小
            doc.newPage();//新建一个页面
            doc.setMargins(0, 0, 0, 0);//设置上下左右页边距。
            img.setAbsolutePosition(0, 0); //图片在pdf文档中的坐标位置
            // The image is stretched to exactly fill the page from the bottom-left corner, so a
            // page image whose aspect ratio differs from A4 is distorted rather than letterboxed.
            img.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));//设置自定义大小,去除页面边距
            //添加图片到页面中
            doc.add(img);
        }

        doc.close();
        // sharePic shows a loading view and starts an activity, so it is posted to the UI thread;
        // it runs only after close has finished the PDF.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharePic(path);
            }
        });
    }

    /**
     * 生成bitmap的png，保存到sd卡
     *
     * @param photo      要保存的图片，保存后被回收
     * @param picName    未使用
     * @param bitmapName 保存的png文件名（不含扩展名）
     * @return 内存不足时返回false，否则返回true
     */
    public boolean savePhotoToSDCard(Bitmap photo, String picName, String bitmapName) {
        //首先保存图片
        File dirFile = new File(shareFilePath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();//新建文件夹
        }
        //1。先缩小图片
        //创建缩放比为0.8倍的Matrix矩阵
        Matrix matrix = new Matrix();
        // Scaling by 0.8 in each dimension leaves 64% of the pixels, e.g. 2000x1000 becomes
        // 1600x800.
        matrix.setScale(0.8f, 0.8f);
        Bitmap bitMap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        //计算占用内存
        long tmpMemory = photo.getByteCount() + bitMap.getByteCount();
        //回收，释放内存
        photo.recycle();
        System.gc();
        XJKLog.i(TAG, "剩余内存,freeMemory：" + Runtime.getRuntime().freeMemory() + " maxMemery:" + Runtime.getRuntime().maxMemory() + " totalMemory:" + Runtime.getRuntime().totalMemory());

        File file = new File(shareFilePath, bitmapName + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitMap != null) {
                if (bitMap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    out.flush();
                }
            }
        } catch (FileNotFoundException e) {
            file.delete();
            e.printStackTrace();
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //回收，释放内存
        bitMap.recycle();
        System.gc();
        // The path is recorded before the memory check, so a page saved just as memory runs low is
        // still included.
        mBitmaps.add(file.getAbsolutePath());

        //内存不足
        if (tmpMemory + Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = "手机内存不足，无法生成更多心电图";
                    toast(msg);
                    showToastDialog(msg, null);
                }
            });

            return false;
        }

        return true;
    }


    private boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                        + "成功！");
                return true;
            } else {
                ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed, filePath));
                return false;
            }
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.delete_file_failed_not_exist, filePath));
            return false;
        }
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param filePath
     *            被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String filePath) {
        boolean flag = true;
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // A trailing separator is appended so the path always names the directory itself.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Stops at the first entry that cannot be deleted; the remaining entries and this
        // directory are left in place.
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag)
                    break;
            }
        }

        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectoryKeepOneMonth: 删除目录" + filePath
                    + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, filePath));
            return false;
        }
    }

    private void sharePic(String pdfPath) {
        showLoading(getString(R.string.share_data_generation));

        final Intent intent = new Intent(this, sharePdqPreviewActivity.class);
        intent.putExtra("pdf_path", pdfPath);//pdf文件的路径
        startActivity(intent);

    }


    /**
     * 删除生成的单个分享bitmap
     */
    private void deleteSharePic() {
        // Only the PNG files are deleted; the list still holds their paths.
        if (mBitmaps != null && mBitmaps.size() > 0) {
            for (int i = 0; i < mBitmaps.size(); i++) {
                File file = new File(mBitmaps.get(i));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取已经生成的PDF
     *
     * @return PDF路径，不存在时返回null
     */
    private String getSharePDF() {

        try {
            if (!new File(shareFilePath).exists()) {
                return null;
            }
            File[] files = new File(shareFilePath).listFiles();
            if (files == null || files.length <= 0) {
                return null;
            }

            for (File file : files) {
                String _path = file.getPath();
                String key = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6)
                        + "_" + mGain + "mm_mv_" + mWalkSpeed + "mm_s" + (reverse ? "_R_" : "") + mSinglePageLines + "lines_page" + mEcgInfo.id
                        + ".pdf";
                // The first file in listing order whose path contains the key is returned.
                if (_path.contains(key)) {
                    return _path;
                }
            }
        } catch (Exception e) {

            XJKLog.i(TAG, "getSharePDF:" + e.getLocalizedMessage());
        }

        return null;

    }


    @Override
    public void onCollectError(String msg) {

    }


    @Override
    public void confirmAfSuccess(String data) {

    }

    @Override
    public void confirmAfFailure(String data) {

    }


    /**
     * 视图展示API
     */
    @Override
    public void downLoadPpgFailed() {

    }


    /**
     * @param fileId      文件id，用于查询离线备注
     * @param defaultText 没有离线备注时显示的文字
     */
    private void setRemakeText(String fileId, String defaultText) {
        // When several offline remarks share the file id, only the first one returned is shown.
        List<OffLineRemakeInfo> offLineRemakeInfos = DataBaseHelper.getInstance().query(new QueryBuilder<OffLineRemakeInfo>(OffLineRemakeInfo.class).whereEquals("fileId", fileId));
        if (offLineRemakeInfos != null && offLineRemakeInfos.size() > 0) {
            mTvMarkHint.setText(offLineRemakeInfos.get(0).getDataRemark());
        } else {
            mTvMarkHint.setText(defaultText);
        }
    }

    private String getAnalysisStr() {
        String str;
        // Status 3 shows the expert reading, either the AF text or the normal text. Every other
        // status shows the AI analysis built from mDiseaseStr.
        switch (mEcgInfo.dhrStatus) {
            case 3:
                str = DhrDisease.hasAf(mEcgInfo.dhrDisease) ? getString(R.string.expert_read_content, getString(R.string.this_ecg_ysfc)) : getString(R.string.expert_read_content, getString(R.string.this_ecg_normal));
                break;
            default:
                str = getString(R.string.ai_analysis_content, mDiseaseStr);
        }
        return str;
    }

    /**
     * Returns null for any type other than 0 or 1.
     */
    private String getAFShowType(int type) {
        String txt = null;
        switch (type) {
            case 0:
                txt = "S";
                break;
            case 1:
                txt = "E";
                break;
            default:
                break;
        }
        return txt;
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String dataRemark) {

    }

    /**
     * For example, 500 and 300 give 200. When yMostZoomIn exceeds pointSize (100 and 300), the
     * result is 2 instead of a negative offset.
     */
    public static int getExcursionPoint(int pointSize, int yMostZoomIn) {
        int excursionPoint = pointSize - yMostZoomIn;
        return excursionPoint < 0 ? 2 : excursionPoint;
    }


    @Override
    public void onDecodeBig(long start, long end, float[] ecgValue) {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> ecgChunk) {

    }

}
