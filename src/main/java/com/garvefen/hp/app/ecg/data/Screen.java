/*
 * Turns a screen capture of an ECG into a report, in one of two flows. In production mode
 * (Config.isManufacturer() or DebugController.beProducMode), manufactureScreenShot asks for
 * capture consent. manufacturerCaptureScreen then turns the returned Intent into a bitmap, adds a
 * header and footer, writes an A4 PDF and a PNG, and renames, zips and uploads the files. In the
 * other flow, createEcgReportWithName opens a PDF Document kept in mDocument, and screenShot
 * requests a capture only once that document exists. onCaptureScreen then asks for a caption and
 * appends the shot, and saveEcgReport closes the document and clears mDocument. Title and footer
 * text come from the first two comma-separated fields of the record's markData.
 */
package com.garvefen.hp.app.ecg.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ZipUtils;
import com.garvefen.hp.widget.RenameDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class Screen {

    /**
     * Passed to startActivityForResult by both capture requests; onCaptureScreen acts only when
     * the forwarded request code equals it.
     */
    public static final int RQ_SCREEN_CAPTURE = 101;
    private final BaseActivity mContext;
    /**
     * The record being reported. Its path, filterPath, markData, testAbbr, startTime and
     * deviceNumber feed the drawn text, the file names and the upload fields.
     */
    final ECGInfo mECGInfo;
    /**
     * Open report for the non-production flow. It is null until createEcgReportWithName or
     * manufactureCreateEcgReportWithName succeeds, and null again after saveEcgReport.
     */
    private Document mDocument;

    public Screen(BaseActivity mContext, ECGInfo mECGInfo){
        this.mContext = mContext;
        this.mECGInfo = mECGInfo;
    }
    public Document getDocument() {
        return mDocument;
    }

    /**
     * Builds a new RGB_565 bitmap as wide as bmp and 500 px taller, with a header block, the
     * capture below it and a detail line under the capture. The caller keeps ownership of bmp and
     * of the returned bitmap.
     */
    private Bitmap manufacturerDrawScreen(Bitmap bmp) {
        int extraSpace = 500;
        Bitmap bitmap;
        //增加一段空白区域
        bitmap= Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight()+extraSpace, Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(bitmap);
        //将背景设置成白色，否则背景为黑色
        canvas.drawColor(Color.WHITE);

        Paint paint=new Paint();
        // 设置标题，放在最上面
        paint.setTextSize(50);

        //文字加粗
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        String title = getPdfTitle();
        //计算Title的宽度和高度
        Rect rect = new Rect();
        paint.getTextBounds(title, 0, title.length(), rect);
        int titleWidth = rect.width();
        int titleHeight = rect.height();

        //绘制标题
        canvas.drawText(title, bitmap.getWidth()/2 - titleWidth/2, 100, paint);

        // The second baseline sits below the first by the title's text height plus a 50 px gap.
        // For example, a title 36 px high puts the report-time baseline at 36 + 50 + 100 = 186.
        int bitMapY =  titleHeight + 50 + 100;

        //文字取消加粗
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        //绘制title下方的那行的报告生成时间
        String reportTimeTip = mContext.getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
        //计算文字的宽度和高度
        Rect rect2 = new Rect();
        paint.getTextBounds(reportTimeTip, 0, reportTimeTip.length(), rect2);
        int reportTimeTipWidth = rect2.width();
        int reportTimeTipHeight = rect2.height();

        //绘制报告生成时间
        int reportTimeX = 0;
        // Report time is left-aligned at x = 0, using the device clock at drawing time.
        canvas.drawText(reportTimeTip, reportTimeX, bitMapY, paint);

        // Each following row moves down by the previous row's text height plus 50 px.
        bitMapY = bitMapY + reportTimeTipHeight + 50;

        String deviceNumber = "";

        // In production mode the raw recording at path is preferred, and filterPath is used when
        // path is empty or its file is missing. The number stays "" if neither file exists.
        // Otherwise the number is read from path directly, with no existence check.
        if (Config.isManufacturer() || com.garvefen.hp.controller.DebugController.beProducMode){

            String localPath = mECGInfo.path;
            String filterPath = mECGInfo.filterPath;

            if(!TextUtils.isEmpty(localPath)){
                //先判断源文件是否存在
                File rawFile = new File(mECGInfo.path);
                if (rawFile.exists()){
                    //源文件存在，先解码
                    deviceNumber = FileInfo.getDeviceNumberFromFile(mECGInfo.path);
                }else if(!TextUtils.isEmpty(filterPath)){
                    //源文件不存在，则判断过滤后的文件是否存在
                    File filterFile = new File(filterPath);
                    //过滤文件存在
                    if (filterFile.exists()){
                        //过滤文件存在，先解码
                        deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                    }
                }
            }else if(!TextUtils.isEmpty(filterPath)){
                File filterFile = new File(filterPath);
                //过滤文件存在
                if (filterFile.exists()){
                    //过滤文件存在，先解码
                    deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                }
            }
        }else{
            //消费者模式，从文件头信息解码设备号
            deviceNumber = FileInfo.getDeviceNumberFromFile(mECGInfo.path);
        }
        //绘制设备号和检查者所在的行
        String deviceNumberStr = mContext.getString(R.string.device_num, deviceNumber);
        //计算文字的宽度和高度
        Rect rect3 = new Rect();
        paint.getTextBounds(deviceNumberStr, 0, deviceNumberStr.length(), rect3);
        int deviceNumberTipWidth = rect3.width();
        int deviceNumberTipHeight = rect3.height();

        //绘制设备号
        int deviceNumberTipX = 0;
        canvas.drawText(deviceNumberStr, deviceNumberTipX, bitMapY, paint);

        //绘制检查者信息
        int inspectorTipX = deviceNumberTipX + deviceNumberTipWidth + 150;
        // The inspector sits on the device-number baseline, 150 px to the right of the device
        // text's measured width.
        UserInfo localUserInfo = UserModel.getLocalUserInfo();
        String name = "";
        if(localUserInfo != null){
            // An empty name falls back to the phone number; with no local user the inspector shows
            // as "".
            name = TextUtils.isEmpty(localUserInfo.name)?localUserInfo.phone:localUserInfo.name;
        }

        String inspectorStr = mContext.getString(R.string.inspector, name);
        //计算文字的宽度和高度
        Rect rect4 = new Rect();
        paint.getTextBounds(inspectorStr, 0, inspectorStr.length(), rect4);
        int inspectorTipWidth = rect4.width();
        int inspectorTipHeight = rect4.height();

        canvas.drawText(inspectorStr, inspectorTipX, bitMapY, paint);

        // The capture's top edge is placed below the device/inspector row by that row's height
        // plus 50 px.
        int bitmapStartY = bitMapY + inspectorTipHeight + 50;

        //将心电图绘制到新生成的bitmap上
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // default value is ARGB_8888
        int scaleUpMultiple = 1;

        int scaledWidth = bmp.getWidth() * scaleUpMultiple;
        int scaledHeight = bmp.getHeight() * scaleUpMultiple;
        // Width and height equal the source's, so the capture is drawn at its original size with
        // no scaling.
        Bitmap scaledECGPic = Bitmap.createScaledBitmap(bmp,bmp.getWidth(),bmp.getHeight(),false);
        //生成的bitmap的左边的x坐标
        /**
         * 计算出 新生成bitmap的中心坐标
         * 借助于有空余的空间
         * getWidth()获取的是最下层的画布的宽度
         * getHeight() 为画布的高度
         * 计算两个坐标的原理：将整个画布除以2 - 计算出的bitmap的宽高除以2
         */
        int startX = canvas.getWidth() / 2;
        int startY = (canvas.getHeight() - bitmapStartY) / 2;
        // Centred by x = canvas width / 2 - capture width / 2. Because the canvas is exactly as
        // wide as the capture, this gives x = 0.
        canvas.drawBitmap(scaledECGPic,startX - scaledECGPic.getWidth() / 2, bitmapStartY , null );

        //绘制底部的详情文字

        //计算生成的ECG图的高度 - 从上面第0个像素到最后一个像素
        int ECGHeight = scaledECGPic.getHeight();

        //设置字号
        paint.setTextSize(40);

        // Footer text is the second comma field of markData, drawn at text size 40.
        String pdfDetail = getPdfDetail();
        //计算文字的宽度和高度
        Rect rect5 = new Rect();
        paint.getTextBounds(pdfDetail, 0, pdfDetail.length(), rect5);
        int pdfDetailWidth = rect5.width();
        int pdfDetailHeight = rect5.height();

        // Centred the same way as the title; for example, a canvas 1080 wide and text 300 wide
        // give x = 390.
        int pdfDetailStartPointX = canvas.getWidth()/2 - pdfDetailWidth/2;
        // The baseline is 40 px (0.8 * 50) under the capture's bottom edge; for example, a top of
        // 300 and an ECG height of 1500 give 1840.
        int pdfDetailStartPointY = (int)((double)bitmapStartY + ECGHeight + 0.8*50);

        canvas.drawText(pdfDetail, pdfDetailStartPointX, pdfDetailStartPointY, paint);

        return bitmap;
    }

    /**
     * 生产测试模式下
     * 处理屏幕截图：绘制报告图片，保存为pdf和png后上传
     * 图片和PDF的比例系数改变的核心代码在{@link PDFHandleHelper#manufactureScaleImageToRealSize(Image, DisplayMetrics)}
     */
    public void manufacturerCaptureScreen(Intent data) {

        ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(mContext.getApplicationContext(), data, drawnEcg -> {
        // The chain runs on the io scheduler, so drawing, both file writes and the blocking upload
        // in onNext all stay off the main thread.
        Observable.just(drawnEcg)
                .flatMap(new Function<Bitmap, ObservableSource<String>>() {
                    //这里实际上是开始绘制标题等部分，最后得出一个png图片
                    @Override
                    public ObservableSource<String> apply(final Bitmap bmp2) throws IOException {
                        //1.先在上方和下方多预留一段空间，以便空白处填写必要信息，比如标题和底部解读等
                        //2.将心电图绘制到新生成的bitmap
                        Bitmap bitmap = manufacturerDrawScreen(bmp2);
                        //释放掉原始截图
                        bmp2.recycle();
                        //保存为pdf
                        manufacturerSaveEcgReport(bitmap);

                        //保存为png
                        if (bitmap == null) {
                            mContext.toast(R.string.pdf_transformation_img_failed);
                            throw new IOException(mContext.getString(R.string.pdf_transformation_img_failed));
                        }
                        // manufacturerSaveEcgReport runs first. Through manufactureGetPdfPath it
                        // may rename an extensionless recording and update mECGInfo.path, so the
                        // PNG name is taken from the updated path. For example, /d/rec.ext becomes
                        // /d/rec.png.
                        String path = mECGInfo.path;
                        //获取源文件路径的文件前缀名
                        String pngFilePath = path.substring(0, path.lastIndexOf(".")) + ".png";
                        File pngFile = new File(pngFilePath);
                        FileOutputStream fos = new FileOutputStream(pngFile);
                        //向png图片添加dpi信息，向文件末尾添加4byte的dpi信息
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // The dpi is stored as the raw float bits turned into an int, so a reader
                        // must rebuild a float from those 4 bytes rather than use the integer.
                        byte[] bytes = CommonUtils.intToBytesNet(Float.floatToIntBits(mContext.getResources().getDisplayMetrics().xdpi));
                        fos.write(bytes);
                        fos.close();
                        bitmap.recycle();

                        // An IOException thrown above ends the chain with an error, so no path
                        // reaches onNext and no upload starts.
                        return Observable.just(pngFilePath);
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        File pngFile = new File(s);
                        // The upload runs synchronously on this io thread. Its returned Observable
                        // is not subscribed to; it only wraps the boolean result.
                        uploadTestItemData(s, mECGInfo);
                    }
                });

        });
    }

    final Observable<Boolean> uploadTestItemData(String imgPngFilePath, ECGInfo mECGInfo){
        try {

            File file = new File(imgPngFilePath);
            // For example, testAbbr "A/B" becomes "_A B" after the replace below.
            String fileAbbr = "_" + mECGInfo.testAbbr;
            //为了避免在后续文件命名中 测试项目缩写名的时候带有特殊字符，所以将文件缩写名中的/ 替换成空格
            fileAbbr = fileAbbr.replace("/", " ");
            String rawFilePath = mECGInfo.path;
            String fileExtension = rawFilePath.substring(rawFilePath.lastIndexOf("."));
            // With path /d/rec.ext and suffix _T1, this gives /d/rec_T1.png. The two lines below
            // give /d/rec_T1.ext and /d/rec_T1.txt.
            rawFilePath = rawFilePath.replace(fileExtension, fileAbbr+".png");
            String rawFilePath2 = mECGInfo.path;
            rawFilePath2 = rawFilePath2.replace(fileExtension, fileAbbr+fileExtension);

            String rawFileDescPath = mECGInfo.path;
            rawFileDescPath = rawFileDescPath.replace(fileExtension, fileAbbr+".txt");

            File rawFile = new File(mECGInfo.path);

            //文件重命名，将缩写名称添加到文件名中
            File rawFile2 = new File(rawFilePath);
            // The PNG made by manufacturerCaptureScreen is moved to its suffixed name, which is
            // the path that gets zipped and later deleted.
            file.renameTo(rawFile2);

            File rawFile3 = new File(rawFilePath2);
            // createNewFile does nothing if the file already exists. The recording is then copied
            // in; without a recording on disk the file stays empty.
            rawFile3.createNewFile();
            // Copies the original recording into the suffixed file; createNewFile above leaves an
            // existing file in place.
            FileUtils.copyFile(rawFile, rawFile3);


            File rawFileDesc = new File(rawFileDescPath);
            rawFileDesc.createNewFile();
            FileOutputStream fos = new FileOutputStream(rawFileDesc);
            // markData is written in the platform default charset. A null markData throws here,
            // and the catch turns that into a false result.
            fos.write(mECGInfo.markData.getBytes());
            fos.close();

            File toZipFile = new File(rawFileDescPath);

            UploadFileBean uploadFileBean = new UploadFileBean();
            //创建zip压缩文件

            String []files = new String[]{rawFile2.getPath(), rawFile3.getPath(), toZipFile.getPath()};
            // The zip folder comes from startTime as parsed by DateUtils.parse_yyyyMMddHHmmss; a
            // parse failure is caught below and returns false.
            String sensorFullPath = FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(mECGInfo.startTime).getTime());
            com.garvefen.hp.utils.ZipUtils.zip(files, sensorFullPath, "testitemzip.zip");
            File zipFile = new File(sensorFullPath + File.separator +"testitemzip.zip");

            // isCompress "1" marks the payload as a zip, and md5 is computed over the finished zip
            // file.
            uploadFileBean.isOwn = 0;
            uploadFileBean.type = "all";
            //压缩操作
            uploadFileBean.isCompress = String.valueOf(1);
            uploadFileBean.dataRemark = "";
            // The device type is read from the original recording's name, not from the suffixed
            // copies.
            uploadFileBean.deviceTypeVer = LocalModel.getFileDeviceType(rawFile.getName());
            uploadFileBean.name = zipFile.getName();
            uploadFileBean.md5 = SecurityUtils.md5(zipFile);
            uploadFileBean.filepath = zipFile.getPath();

            // Uses the same path-then-filterPath lookup as the drawn header. A number still empty
            // afterwards takes the record's stored deviceNumber. Outside production mode neither
            // deviceNumber nor markData is set on the bean.
            if(Config.isManufacturer() || com.garvefen.hp.controller.DebugController.beProducMode){

                //设备号
                String localPath = mECGInfo.path;
                String filterPath = mECGInfo.filterPath;

                if(!TextUtils.isEmpty(localPath)){
                    //先判断源文件是否存在
                    File rawFile7 = new File(mECGInfo.path);
                    if (rawFile7.exists()){
                        //源文件存在，先解码
                        uploadFileBean.deviceNumber = FileInfo.getDeviceNumberFromFile(mECGInfo.path);
                    }else if(!TextUtils.isEmpty(filterPath)){
                        //源文件不存在，则判断过滤后的文件是否存在
                        File filterFile = new File(filterPath);
                        //过滤文件存在
                        if (filterFile.exists()){
                            //过滤文件存在，先解码
                            uploadFileBean.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                        }
                    }
                }else if(!TextUtils.isEmpty(filterPath)){
                    File filterFile = new File(filterPath);
                    //过滤文件存在
                    if (filterFile.exists()){
                        //过滤文件存在，先解码
                        uploadFileBean.deviceNumber = FileInfo.getDeviceNumberFromFile(filterPath);
                    }
                }
                if(TextUtils.isEmpty(uploadFileBean.deviceNumber) && !TextUtils.isEmpty(this.mECGInfo.deviceNumber)){
                    uploadFileBean.deviceNumber = this.mECGInfo.deviceNumber;
                }
                uploadFileBean.markData = mECGInfo.markData;
            }

            XJKLog.i("历史数据：","bean:"+
                    uploadFileBean.toString());

            Call.Response<Result<List<Object>>> execute
                    = LoadModel.commonUploadExecute(uploadFileBean);
            // When the HTTP call itself fails, no toast is shown and the method falls through to
            // false.
            if (execute.isSuccessful()) {
                Result<List<Object>> body = execute.body();
                if (body != null && body.isSuccess()) {
                    XJKLog.i("历史数据：","上传结果:"+body.result);
                    // A reason of "正确" is replaced by the fixed success text; any other reason is
                    // shown as the server sent it.
                    mContext.toast(StringUtils.equals("正确", execute.body().reason)? "保存成功":
                            execute.body().reason);
                    // Only the derived copies and the zip are removed, which includes the renamed
                    // PNG; the original recording and the PDF stay on disk.
                    rawFile2.delete();
                    rawFile3.delete();
                    toZipFile.delete();
                    zipFile.delete();
                    return Observable.just(true);
                }else{
                    XJKLog.d("Upload", "上传失败："+
                            (body!=null? body.reason:"body is null"));
                    mContext.toast(R.string.operation_failed);
                }
            }
        } catch (Exception e) {
            // Any failure in renaming, copying, zipping or uploading lands here. Files created
            // before the failure are kept.
            e.printStackTrace();
            XJKLog.e("历史数据：","上传文件异常："+e.getLocalizedMessage());
            mContext.toast(R.string.operation_failed);
        }
        return Observable.just(false);
    }

    /**
     * 生产测试模式下保存ECG
     */
    private void manufacturerSaveEcgReport(Bitmap bmp2){
        // Writes bmp2 as a single A4 page at manufactureGetPdfPath(mECGInfo). The image is scaled
        // by PDFHandleHelper.manufactureScaleImageToRealSize using the display metrics. Failures
        // are only printed, so the caller cannot tell whether a PDF was written.
        Document document = null;
        String path = manufactureGetPdfPath(mECGInfo);

        Rectangle rectPageSize = new Rectangle(PageSize.A4);// 定义A4页面大小

        document = new Document(rectPageSize);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileOutputStream out = null;
        try {
            // The bitmap is re-encoded to PNG bytes in memory, and iText builds its Image from
            // those bytes.
            bmp2.compress(Bitmap.CompressFormat.PNG, 100, baos);//采用ByteArrayOutputStream进行了无损压缩
            out = new FileOutputStream(path);
            PdfWriter.getInstance(document, out);
            document.open();
            Image img = Image.getInstance(baos.toByteArray());

            /**
             * A4在PDF中的宽度为595.28 高度为  841.89 单位  point
             *      1点（point）等于1/72英寸
             */

            //先设置A4的纸张类型
            document.setPageSize(new Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));

            //再创建新的一页
            document.newPage();

            //设置边距为0，这样图片才能顶天立地
            document.setMargins(0, 0, 0, 0);

            //bitmap的原始宽高
            int originBitmapWidth = bmp2.getWidth();
            int originBitmapHeight = bmp2.getHeight();

            // A4 is 595.28 x 841.89 points; these are the bounds used to place the image.
            float realPageWidth = PageSize.A4.getWidth();
            float realPageHeight = PageSize.A4.getHeight();


            //计算出pdf的像素比例
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

            Point point = new Point();
            mContext.getWindowManager().getDefaultDisplay().getRealSize(point);

            PDFHandleHelper.getInstance().manufactureScaleImageToRealSize(img, displayMetrics);

            //图片位置：水平居中，顶部与页面顶部对齐
            float absoluteImageCenterPosX = (realPageWidth - img.getScaledWidth())/2;
            // PDF y runs upward from the bottom, so y = page height - scaled height puts the
            // image's top at the page top. For example, a scaled image 500 x 700 gives x = (595.28
            // - 500) / 2 = 47.64, cast to 47, and y = 141.89, cast to 141.
            float absoluteImageCenterPosY = realPageHeight  - img.getScaledHeight();

            img.setAbsolutePosition((int)absoluteImageCenterPosX, (int)absoluteImageCenterPosY);
            document.add(img);

            // Closing the document writes the page out; the stream is closed again in finally.
            document.close();

        } catch (DocumentException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取pdf文件的保存路径
     * @param info
     * @return
     */
    private String manufactureGetPdfPath(ECGInfo info) {
        // In production mode the PDF goes beside the recording with its extension swapped, so
        // /d/rec.ext becomes /d/rec.pdf. The check looks for a dot in the file name only, so a dot
        // in a directory name does not count.
        String path = info.path;
        File file = new File(path);
        if (Config.isManufacturer() || com.garvefen.hp.controller.DebugController.beProducMode) {
            //生产测试模式 文件名带后缀时把后缀改为.pdf，否则根据文件头补上后缀
            if (file.getName().contains(".")) {
                path = path.substring(0, path.lastIndexOf(".")) + ".pdf";
            }else{
                // For a recording with no extension, the extension is taken from the file header;
                // the file is renamed on disk and the new path is stored.
                String extendName = FileInfo.getExtendNameByFileHead(path);

                String newPath = path + extendName;
                //将源文件重命名，加上根据文件头得到的后缀
                FileUtils.renameFile(path, newPath);

                //更新路径并存入数据库
                info.path = newPath;
                // This changes the caller's ECGInfo, which is mECGInfo in every call here, so
                // later PNG and upload names use the renamed path.
                DataBaseHelper.getInstance().insert(info);


                path = info.path;
            }
        } else {
            // Outside production mode each call gives a new timestamped file under
            // FileUtils.getPDFPath.
            path = FileUtils.getPDFPath() + File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis())
                    + ".pdf";
        }
        return path;
    }

    public void manufactureScreenShot() {
        // Below API 21 there is no MediaProjection, so the method toasts and returns; the check
        // below then always holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mContext.toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            mContext.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), RQ_SCREEN_CAPTURE);
        }
    }

    private void manufactureCreateEcgReportWithName(String name) {
        //pdf的保存路径
        String path = manufactureGetPdfPath(mECGInfo);

        // The report opens at the same path rule as above; a null result means creation failed and
        // only a toast reports it.
        mDocument = PDFHandleHelper.getInstance().manufactureCreateEcgReport(path);

        if (mDocument == null){
            mContext.toast(R.string.create_pdf_failed);
        }


    }


    /**
     * Opens the non-production report. Name, gender and age each start as R.string.empty and are
     * filled from the local user when one exists.
     */
    public void createEcgReportWithName(String name) {
        String path = manufactureGetPdfPath(mECGInfo);
        String userName = mContext.getString(R.string.empty);
        String userGender = mContext.getString(R.string.empty);
        String userAge = mContext.getString(R.string.empty);

        UserInfo localUserInfo = UserModel.getLocalUserInfo();
        if (localUserInfo != null) {
            userName = TextUtils.isEmpty(localUserInfo.name) ? userName : localUserInfo.name;
            // sex 0 maps to the male label and any other value to the female label.
            userGender = localUserInfo.sex == 0 ? mContext.getString(R.string.gender__man) : mContext.getString(R.string.gender__woman);

            String birthday = localUserInfo.birthday;
            if (!TextUtils.isEmpty(birthday)) {
                try {
                    // An unparsable birthday is only printed, so age keeps its empty default.
                    Date date = DateUtils.parseTime(birthday);
                    userAge = DateUtils.getAge(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mDocument = PDFHandleHelper.getInstance().createEcgReport(name, path, userName, userGender, userAge);

        if (mDocument == null) {
            mContext.toast(R.string.create_pdf_failed);
        }
    }

    /**
     * 截屏需要Android 5.0及以上的系统
     */
    public void screenShot() {

        // A capture is useful only with an open report, so without mDocument the method toasts and
        // requests nothing. The API level check that follows matches manufactureScreenShot.
        if (mDocument == null) {
            mContext.toast(R.string.have_not_create_report_please_create_first);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mContext.toast("Android 5.0以下的手机不支持该功能");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            mContext.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), RQ_SCREEN_CAPTURE);
        }
    }

    public void saveEcgReport() {

        // Closing finalizes the PDF. mDocument is cleared, so a later screenShot needs a new
        // report, and saving with no report shows the failure toast.
        if (mDocument != null) {
            PDFHandleHelper.getInstance().closeDocument(mDocument);
            mDocument = null;
            mContext.toast(R.string.save_pdf_success);
        } else {
            mContext.toast(R.string.save_pdf_failed);
        }
    }

    public void onCaptureScreen(int requestCode, Intent data) {
        // Any other request code is ignored. The bitmap callback switches to the UI thread because
        // the caption dialog must be shown there.
        if (requestCode == RQ_SCREEN_CAPTURE){
            //将Intent转换成Bitmap
            ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(mContext.getApplicationContext(), data, srcBitmap -> {

                    //先弹窗输入说明
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RenameDialog renameDialog = new RenameDialog(mContext, R.style.AppTheme)
                                    .setTiltle(mContext.getString(R.string.please_input_introduction))
                                    .setSaveListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The caption is taken from the clicked view's tag and
                                            // passed on as the image name.
                                            String imgName = (String) v.getTag();

                                            // Appends the capture to whatever mDocument holds when
                                            // Save is clicked, and the toast reports the helper's
                                            // result.
                                            boolean success = PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, srcBitmap, imgName);
                                            if(success){
                                                mContext.toast(R.string.screenshot_success);
                                            }else{
                                                mContext.toast(R.string.screenshot_failed);
                                            }
                                        }
                                    });
                            renameDialog.show();
                            renameDialog.inputFocus();
                        }
                    });

            });


        }
    }

    private String getPdfTitle() {
        String pdfTitleText = "";

        String ecgNumber = mECGInfo.markData;
        // For example, markData "Title,Detail" gives "Title". Non-empty markData without a comma
        // gives "".
        if (!TextUtils.isEmpty(ecgNumber) && ecgNumber.contains(",")) {
            String[] split = ecgNumber.split(",");
            if (split != null) {
                pdfTitleText = split[0];
            }
        }
        return pdfTitleText;
    }


    private String getPdfDetail() {
        String pdfEncodeDetailText = "";
        String ecgNumber = mECGInfo.markData;
        if (!TextUtils.isEmpty(ecgNumber) && ecgNumber.contains(",")) {
            String[] split = ecgNumber.split(",");
            if (split != null) {
                // For example, "T,D" gives "D". "T," gives "" because split drops trailing empty
                // strings, leaving a length of 1.
                if (split.length > 1) {
                    pdfEncodeDetailText = split[1];
                }
            }
        }
        return pdfEncodeDetailText;
    }
}
