package com.garvefen.hp.app.ecg;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private static int EXCURSION_LEN = 512 ; //回探长度
    private boolean reverse = false;
    private IWXAPI iwxapi;

    private ConstraintLayout container;
    private float[] mPoints;
    private ECGView.AIDataInfo mPointsPvc;
    private int mSample;
    private float mGain;
    private float mWalkSpeed;
    private float mUnit;
    private int mBlockCount;
    private int mBlockSize;

    long currentTimeSecond;

    private MarqueeTextView mTvMarkHint;
    private String shareFilePath;
    private ECGInfo mEcgInfo;

    public void savePDF(String fileName) throws Exception {
        Rectangle pageSizeA4 = new Rectangle(PageSize.A4);
        pageSizeA4.rotate();

        Document document = new Document(pageSizeA4);

        //将所有拍照获取的图片保存到同一个pdf
        String ecgString = DateUtils.getTimeString(DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime(), 6);

        // The name is made of the prefix, the start time, the gain, "_R_" when reversed, and the
        // ECG id. With a gain of 10.0 it contains "_10.0mm_mv". getSharePDF later finds the file
        // by that id.
        String filePath = shareFilePath + fileName + ecgString + "_" + mGain + "mm_mv" + (reverse ? "_R_" : "") + mEcgInfo.id + ".pdf";
        PdfWriter.getInstance(document, new FileOutputStream(filePath));

        document.open();
        for (String bitmap : mBitmaps) {
            Image image = Image.getInstance(bitmap);

            // setPageSize only takes effect at the next newPage, so it has to be called before
            // newPage. Swapping height and width gives a landscape A4 of 842 x 595 points.
            document.setPageSize(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));

            document.newPage();

            document.setMargins(0, 0, 0, 0);
            image.setAbsolutePosition(0, 0);
            // With zero margins and the image at the origin, each bitmap fills the whole landscape
            // page.
            image.scaleAbsolute(new Rectangle(PageSize.A4.getHeight(), PageSize.A4.getWidth()));

            document.add(image);
        }

        document.close();
        toast("保存PDF成功");
    }

    public void savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
        File dir = new File(shareFilePath);

        //判断路径是否存在，不存在则创建
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File photoFile = new File(shareFilePath, photoName + ".png");

        FileOutputStream fileOutputStream = null;
        try {
            // On either exception the partly written file is deleted.
            fileOutputStream = new FileOutputStream(photoFile);

            if (photoBitmap != null) {
                if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    fileOutputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {
            photoFile.delete();
            e.printStackTrace();
        } catch (IOException e) {
            photoFile.delete();
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The bitmap is recycled here and cannot be drawn again by the caller.
        photoBitmap.recycle();
        System.gc();
        // The path is queued in order, and savePDF later writes one page per entry.
        mBitmaps.add(photoFile.getAbsolutePath());
    }

    private void sharePic(String share) {
        dismissLoading();
        File fileShare= new File(share);
        //初始化一个WXFileObject对象
        WXFileObject file = new WXFileObject();
        //设置文件路径
        file.filePath = share;
        //用WXFileObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(file);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        //调用api接口发送数据到微信
        req.scene = SendMessageToWX.Req.WXSceneSession;//会话
        iwxapi.sendReq(req);
    }

    /**
     * @param filePath 删除单个文件
     * @return 单个文件删除成功返回true，否则返回false
     */
    private boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                XJKLog.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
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
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // A trailing separator is appended, so paths with and without one give the same
            // directory.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Deletion goes depth-first and stops at the first child that cannot be removed. The
        // directory itself is deleted only after its contents are gone.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag) break;
            } // 删除子目录
            else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory));
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            XJKLog.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.failed_to_delete_directory_content, filePath));
            return false;
        }
    }

    private void deleteSharePic(){
        // Only files recorded in mBitmaps are deleted, and the list itself is left unchanged.
        if (mBitmaps != null && mBitmaps.size() > 0) {
            for (int i = 0; i < mBitmaps.size(); i++) {
                File file = new File(mBitmaps.get(i));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private String getSharePDF(){
        File shareFile = new File(shareFilePath);
        if (!shareFile.exists()) {
            return null;
        }
        File[] files = new File(shareFilePath).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                String tmpfilePath = file.getPath();
                // Returns the first file whose path contains the ECG id, or null when the
                // directory is missing or nothing matches.
                if (tmpfilePath.contains(mEcgInfo.id)) {
                    return tmpfilePath;
                }
            }
        }
        return null;
    }

    private ArrayList<String> mBitmaps;

    //-----adapter------------------------------------------------------
    class Adapter extends RecyclerView.Adapter<Adapter.HV> {

        /**
         * Keys stay in ascending sample order, so the block view can walk start and end markers in
         * sequence.
         */
        private Map<Integer, Integer> mAfResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a - b;
            }
        });
        private Map<Integer, String> mPvcResults = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return a - b;
            }
        });

        public void setAfList(List<AFResult> afResultList) {
            // Clearing first means a null or empty list leaves no AF markers.
            mAfResults.clear();
            if (afResultList != null && afResultList.size() > 0) {
                for (AFResult result : afResultList) {
                    // Only rhythmDistype 1 is marked. Its start is stored with value 0 and its end
                    // with value 1, both shifted back by EXCURSION_LEN. If two shifted points land
                    // on the same index, the later put overwrites the earlier one.
                    if (result.rhythmDistype == 1) { //只标记房颤区间的起止位置
                        mAfResults.put(getExcursionPoint(result.start, EXCURSION_LEN), 0);
                        mAfResults.put(getExcursionPoint(result.end, EXCURSION_LEN), 1);
                    }
                }
            }
        }

        @Override
        public HV onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.item_ecg_block, null);
            ECGBlockView blockView = v.findViewById(R.id.ecg_block);

            // AF markers are passed only when there are any, so setAfList must run before the
            // views are created for them to appear.
            if (mAfResults != null && mAfResults.size() > 0 ) {
                blockView.setAfResults(mAfResults);
            }

            blockView.setUnit(mUnit)
                    .setSampleRate(mSample)
                    .setStartTime(currentTimeSecond)
                    .setLayoutParams(new ConstraintLayout.LayoutParams((int) (mUnit * 50), ConstraintLayout.LayoutParams.MATCH_PARENT));

            return new HV(v);
        }

        @Override
        public void onBindViewHolder(HV holder, int position) {
            holder.mView.setGain(mGain)
                    .setSampleRate(mSample)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setPvcData(mPointsPvc)
                    .setStartTime(currentTimeSecond)
                    .setData(mPoints, position * mBlockSize, reverse);

            XJKLog.e("波形异常", "mBlockSize = " + mBlockSize + "mBlockCount = " + mBlockCount + "mSample = " + mSample + "ecgId = " + mEcgInfo.id);
        }

        @Override
        public int getItemCount() {
            // There is one list item per ECG block.
            return (int) mBlockCount;
        }

        class HV extends RecyclerView.ViewHolder {
            ECGBlockView mView;
            View container;

            HV(View itemView) {
                super(itemView);
                container = itemView;
                mView = container.findViewById(R.id.ecg_block);
            }
        }
    }

    private void setRemakeText(String fileId, String defaultText) {
        // The first stored remark for this fileId is shown. When there is none, defaultText is
        // used.
        List<OffLineRemakeInfo> lists = DataBaseHelper.getInstance().query(new QueryBuilder<>(OffLineRemakeInfo.class).whereEquals("fileId", fileId));

        if (lists != null && lists.size() > 0) {
            mTvMarkHint.setText(lists.get(0).getDataRemark());
        }else {
            mTvMarkHint.setText(defaultText);
        }
    }

    /**
     * Moves a sample index back by excursionLen. A result below zero is clamped to 2, not 0. With
     * a length of 512, point 1000 gives 488 and point 300 gives 2.
     */
    public static int getExcursionPoint(int point, int excursionLen) {
        point = point - excursionLen;
        if (point < 0) {
            point = 2;
        }

        return point;
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrder) {

    }

    @Override
    public void onGeneratrOrderFailed(String msg) {

    }

    @Override
    public void confirmAfSuccess(String msg) {

    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String msg) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void onCollectError(String sz) {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void notifySample(int sample) {

    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> addrs) {

    }
}
