package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ZipUtils;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {
    private IWXAPI iwxapi;
    private int mSinglePageLines; //一页多少行报告
    private int mSharePages;

    private int mValidIndex;
    /**
     * 波速
     */
    float mWalkSpeed;

    /**
     * 增益
     */
    float mGain;

    float mUnit;

    private long mDuration;

    /**
     * 是否反相
     */
    boolean reverse = false;

    private String mCheckUserId;
    private boolean mIsSuccess = true;
    private boolean isFilter = true;
    private boolean isChatView = false;//是否在聊天想情况调用
    ECGInfo mEcgInfo;

    float[] mPoints;

    private Handler mHandler;
    private ECGPresenter mEcgPresenter;

    private Activity mContext;


    /**
     * Writes the capture image, an empty data file and the mark text next to the record, zips the
     * three, and uploads the zip. It emits true only when the server accepts it. Any exception is
     * logged and yields false.
     */
    private Observable<Boolean> uploadTestItemData(final String ecgFilePath, final ECGInfo ecgTestItemInfo) {
        try {
            String gzip = ".zip";
            File ecgFile = new File(ecgFilePath);
            String infoAbbr = ("_" + ecgTestItemInfo.testAbbr).replace("/", " ");
            // This is the extension with its dot. If the path has no dot, substring(-1) throws,
            // and the catch below turns that into false.
            String pdfFileAbsulotePath = ecgTestItemInfo.path.substring(ecgTestItemInfo.path.lastIndexOf("."));
            // Example: path "/d/x.ecg" with testAbbr "I/II" gives "/d/x_I II.png", "/d/x_I II.ecg"
            // and "/d/x_I II.txt". The slash is replaced so the abbreviation cannot add a
            // directory level.
            String pdfFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + ".png");
            String dataFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + pdfFileAbsulotePath);
            String txtFilePath = ecgTestItemInfo.path.replace(pdfFileAbsulotePath, infoAbbr + ".txt");
            File srcFile = new File(ecgTestItemInfo.path);
            File pdfFile = new File(pdfFilePath);
            // The file at ecgFilePath is moved, not copied, so it no longer exists under its old
            // name.
            ecgFile.renameTo(pdfFile);

            File dataFile = new File(dataFilePath);
            // Only an empty placeholder is created, and an existing file is left as is.
            dataFile.createNewFile();

            File txtFile = new File(txtFilePath);
            txtFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(txtFile);
            // The mark text is written in the platform default charset.
            fos.write(ecgTestItemInfo.markData.getBytes());
            fos.close();
            File unzipFile = new File(txtFilePath);

            UploadFileBean result = new UploadFileBean();
            String[] filePaths = new String[]{pdfFile.getPath(), dataFile.getPath(), unzipFile.getPath()};
            // The zip goes into the sensor folder keyed by the record start time, so records with
            // the same startTime share the same testitemzip.zip name.
            String zipFilePath = FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(ecgTestItemInfo.startTime).getTime());
            ZipUtils.zip(filePaths, zipFilePath, "testitemzip" + gzip);
            File zipTestItem = new File(zipFilePath + File.separator + "testitemzip" + gzip);

            result.isOwn = 0;
            result.type = "all";
            result.isCompress = String.valueOf(1);
            result.dataRemark = "";
            result.deviceTypeVer = LocalModel.getFileDeviceType(srcFile.getName());
            result.name = zipTestItem.getName();
            result.md5 = SecurityUtils.md5(zipTestItem);
            result.filepath = zipTestItem.getPath();
            // The device number and mark data are only sent in manufacturer or production mode.
            // The source is the raw file first, then the filtered file, then the number already on
            // mEcgInfo.
            if (Config.isManufacturer() || DebugController.beProducMode) {
                String originFilePath = ecgTestItemInfo.path;
                String filterPath = ecgTestItemInfo.filterPath;
                if (!TextUtils.isEmpty(originFilePath)) {
                    if (new File(ecgTestItemInfo.path).exists()) {
                        result.deviceNumber = FileInfo.getDeviceNumberFromFile(ecgTestItemInfo.path);
                    } else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) {
                        result.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                    }
                } else if (!TextUtils.isEmpty(filterPath) && new File(filterPath).exists()) {
                    result.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                }

                if (TextUtils.isEmpty(result.deviceNumber) && !TextUtils.isEmpty(mEcgInfo.deviceNumber)) {
                    result.deviceNumber = mEcgInfo.deviceNumber;
                }
                result.markData = ecgTestItemInfo.markData;
            }

            XJKLog.i("历史数据：", "bean:" + result.toString());
            Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(result);
            // An unsuccessful HTTP response shows no toast and falls through to false. The
            // temporary files are deleted only on a successful upload and are kept otherwise.
            if (response.isSuccessful()) {
                Result uploadResult = response.body();
                if (uploadResult != null && uploadResult.isSuccess()) {
                    XJKLog.i("历史数据：", "上传结果:" + uploadResult.result);
                    // The server reason "正确" is shown as a save message; any other reason is shown
                    // as it is.
                    toast(StringUtils.equals("正确", response.body().reason) ? "保存成功" : response.body().reason);
                    pdfFile.delete();
                    dataFile.delete();
                    unzipFile.delete();
                    zipTestItem.delete();
                    return Observable.just(true);
                } else {
                    XJKLog.d("Upload", "上传失败：" + (uploadResult != null ? uploadResult.reason : "body is null"));
                    toast(R.string.operation_failed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.e("历史数据：", "上传文件异常：" + e.getLocalizedMessage());
            toast(R.string.operation_failed);
        }
        return Observable.just(false);
    }

    private static final int REQUEST_CODE_SCREEN_CAPTURE = 101;


    /**
     * Renders the bitmap onto a single A4 page. Errors are only printed, so a partial or empty PDF
     * may remain at pdfPath.
     */
    private void manufacturerSaveECGReport(Bitmap bitmap) {
        String pdfPath = manufactureGetPDFPath(mEcgInfo);
        Rectangle pageSize = new Rectangle(PageSize.A4);
        Document document = new Document(pageSize);

        //根据路径创建PDF
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FileOutputStream out = null;
        try {
            //把图片转换为二进制数组
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            //写到文件
            out = new FileOutputStream(pdfPath);
            PdfWriter.getInstance(document, out);

            document.open();
            Image image = Image.getInstance(stream.toByteArray());

            // The page size set after open() applies from the next page, which is why newPage()
            // follows.
            document.setPageSize(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
            document.newPage();
            document.setMargins(0, 0, 0, 0);

            bitmap.getWidth();
            bitmap.getHeight();
            float pdfWidth = PageSize.A4.getWidth();
            float pdfHeight = PageSize.A4.getHeight();

            //获取像素与密度
            DisplayMetrics dm = getResources().getDisplayMetrics();

            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            PDFHandleHelper helper = PDFHandleHelper.getInstance();
            helper.manufactureScaleImageToRealSize(image, dm);

            //居中
            float dx = 0.0f;
            float dy = 0.0f;

            // The image is centred horizontally and its top edge touches the page top, because
            // iText measures from the bottom-left corner. Example: A4 is 595x842 pt; a 500x300
            // image gives dx 47.5, truncated to 47, and dy 542.
            dx = (pdfWidth - image.getScaledWidth()) / 2.0f;
            dy = pdfHeight - image.getScaledHeight();
            image.setAbsolutePosition((int) dx, (int) dy);//图片距离左下角的位置


            document.add(image);
            document.close();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // out is still null if compressing or opening the file failed; the broad catch
                // absorbs that.
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In normal mode this returns a new timestamped PDF name. In manufacturer or production mode
     * it returns a PDF beside the record file. A record file without an extension is first renamed
     * using its file header, and the new path is saved to the database. In that case the renamed
     * data path itself is returned, and info.path is changed in place.
     */
    private String manufactureGetPDFPath(ECGInfo info) {
        String db = info.path;
        String pdfPath;
        if (!Config.isManufacturer() && !DebugController.beProducMode) {
            pdfPath = FileUtils.getPDFPath() + File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis()) + ".pdf";
        } else {
            // The check is done on the file name, so a dot in a directory name does not count.
            if (new File(db).getName().contains(".")) {
                pdfPath = db.substring(0, db.lastIndexOf(".")) + ".pdf";
            } else {
                String extendName = FileInfo.getExtendNameByFileHead(db);
                String path = db + extendName;
                FileUtils.renameFile(db, path);
                info.path = path;
                DataBaseHelper.getInstance().insert(info);
                pdfPath = info.path;
            }
        }
        return pdfPath;
    }

    private void manufactureScreenShot() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            MediaProjectionManager mMediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            // Screen capture needs MediaProjection from API 21 on. The user's answer comes back
            // with REQUEST_CODE_SCREEN_CAPTURE.
            startActivityForResult(
                    mMediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_CODE_SCREEN_CAPTURE);
        }
    }

    /**
     * Shows "--" at once, then scans the samples from mValidIndex on through mHandler and posts
     * the rounded extremes back to the UI thread.
     */
    private void manufacturerSetGlobleRangeY(final float[] bytes) {
        final TextView manufactureAdMaxGlobal = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
        final TextView manufactureAdMinGlobal = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
        manufactureAdMaxGlobal.setText("全局最大:--");
        manufactureAdMinGlobal.setText("全局最小:--");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    float maxSave = 0f;
                    float minSave = 0f;
                    for (int i = mValidIndex; i < bytes.length; i++) {
                        // After the optional reversal every sample is negated once more, so with
                        // reverse off the displayed value is -mPoints[i].
                        float ad = reverse ? mPoints[i] * -1 : mPoints[i];
                        ad = ad * -1;
                        XJKLog.i(TAG, "AD:" + ad);
                        // Zero doubles as "no value yet", so a running max or min of exactly 0 is
                        // replaced by the next sample. If nothing is scanned, both are shown as
                        // 0.0.
                        if (0f == maxSave || maxSave < ad) {
                            maxSave = ad;
                        }
                        if (0f == minSave || ad < minSave) {
                            minSave = ad;
                        }
                    }
                    final float finalMaxSave = maxSave;
                    final float finalMinSave = minSave;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView manufctureAdMaxGlobal = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
                            TextView manufctureAdMinGlobal = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
                            // This rounds half-up to two decimals, for example 3.14159 becomes
                            // 3.14.
                            manufctureAdMaxGlobal.setText("全局最大:" + new BigDecimal(finalMaxSave).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                            manufctureAdMinGlobal.setText("全局最小:" + new BigDecimal(finalMinSave).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i(TAG, "获取AD值异常：" + e.getLocalizedMessage());
                }
            }
        });
    }

    private void manufacturerSetCurrentRangeY(float rangeY, float min) {
        XJKLog.i(TAG, "最大值：" + rangeY + " 最小值：" + min);
        TextView manufactureAdMax = (TextView) findViewById(R.id.manufacturer_ad_max);
        TextView manufactureAdMin = (TextView) findViewById(R.id.manufacturer_ad_min);
        manufactureAdMax.setText(getString(R.string.current_max, String.valueOf(new BigDecimal(rangeY).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
        manufactureAdMin.setText(getString(R.string.current_min, String.valueOf(new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
    }


    private void regToWx(String appId) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), appId, false);
        // 将该app注册到微信
        iwxapi.registerApp(appId);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
        if (isChatView) {
            // Whole seconds, with each timestamp truncated separately, minus 2. Example: start 10
            // 500 ms and end 70 900 ms give 70 - 10 - 2 = 58.
            mDuration = event.fileHead.endTime / 1000L - event.fileHead.startTime / 1000L - 2L;
            setTime(mDuration);
        }
    }

    private void initCheck() {
        StringUtils.isEmpty(mCheckUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This retries the presenter work when the last attempt failed.
        if (!mIsSuccess) {
            mEcgPresenter.work(isFilter, isChatView);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        dismissLoading();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // On API 27 and later the sensor portrait orientation is requested again while closing.
        if (Build.VERSION.SDK_INT >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * ECG通道切换、开始、停止通知事件接收
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedECGStateEvent(ECGStateEvent event) {
        // A new ECG start stops the work this screen is running.
        if (event.startEcg) {
            mEcgPresenter.stop();
        }
    }

    private void initSetting() {
        mContext = this;
        mUnit = DensityUtils.getEcgUnit(this);
        // These are stored preferences with defaults: speed 25, gain 10, 3 lines per page, 5 pages
        // to share.
        mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25.0F);
        mGain = SharedUtils.getFloat("ecg_gain", 10.0F);
        mSinglePageLines = SharedUtils.getInt("key_ecg_single_page_lines", 3);
        mSharePages = SharedUtils.getInt("key_share_pages", 5);
    }
}
