/*
 * Writes PDF files with iText. saveBitmapAsPdf works on its own: it puts one bitmap, centred, on a
 * page and closes the file. A report spreads over calls on one Document: createEcgReport or
 * manufactureCreateEcgReport opens it, screenShotEcgReport or manufactureScreenShotEcgReport adds
 * the image, and closeDocument finishes it. The singleton's shared fonts and A4 size in inches let
 * the width and height helpers print an image at the physical size it has on the device display.
 */
package com.garvefen.hp.common.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * PDF
 * 生成心电报告:
 * 1,Document document = PDFHandleHelper.getInstance().createEcgReport
 * 2,PDFHandleHelper.getInstance().screenShotEcgReport(...)
 * 3,PDFHandleHelper.getInstance().closeDocument(...)
 */
public class PDFHandleHelper {
    private BaseFont bfChinese;
    private Font fontChinese24;
    private Font fontChinese18;
    private Font fontChinese11;
    private Font fontChinese11Normal;
    private static final float CM_TO_INCH = 0.3937008f;
    /**
     * These start as the A4 sheet in centimetres (21 x 29.7); the constructor converts them in
     * place to inches, about 8.27 x 11.69, and every later use expects inches.
     */
    private static float A4_SIZE_WIDTH = 21.0f;
    private static float A4_SIZE_HEIGTH = 29.7f;

    private static PDFHandleHelper mInstance;

    private PDFHandleHelper() {
        try {
            // NOT_EMBEDDED leaves the font out of the file, so the PDF only names STSong-Light and
            // the viewer supplies the glyphs.
            bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            fontChinese24 = new Font(bfChinese, 24f, Font.BOLD);
            fontChinese18 = new Font(bfChinese, 18f, Font.BOLD);
            fontChinese11 = new Font(bfChinese, 11f, Font.ITALIC);
            fontChinese11Normal = new Font(bfChinese, 11f, Font.NORMAL);
            // The conversion comes after the font calls, so it runs only if they succeed; being
            // static and done in place, it relies on the constructor running once.
            A4_SIZE_WIDTH = A4_SIZE_WIDTH * CM_TO_INCH;
            A4_SIZE_HEIGTH = A4_SIZE_HEIGTH * CM_TO_INCH;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PDFHandleHelper getInstance() {
        if (mInstance == null) {
            synchronized (PDFHandleHelper.class) {
                if (mInstance == null) {
                    mInstance = new PDFHandleHelper();
                }
            }
        }
        return mInstance;
    }


    /**
     * Returns true only when the whole file was written; checked I/O and iText failures return
     * false after the finally block closes what was opened, while unchecked exceptions propagate.
     */
    public boolean saveBitmapAsPdf(Activity activity, Bitmap image, String path) {
        FileOutputStream fileOutputStream = null;
        Document document = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);//往新的path写bitmap图片
            // The no-argument Document uses iText's default A4 page, which the centring below
            // assumes.
            document = new Document();
            PdfWriter.getInstance(document, fileOutputStream);
            document.open();
            document.setPageCount(1);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // iText's Image.getInstance takes encoded image bytes, not an Android Bitmap, so the
            // bitmap is first compressed to JPEG.
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image iTextImage = Image.getInstance(stream.toByteArray());


            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Point outPoint = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);

            // scaleToFit keeps the aspect ratio inside the display's physical size in points; a
            // 1080 x 2340 px display at 440 dpi gives a box of about 177 x 383 points.
            iTextImage.scaleToFit(getWidthAtA4(outPoint.x, dm.xdpi, 1.0f), getHeightA4(outPoint.y, dm.ydpi, 1f));

            // Half the spare room on each axis centres the image; iText measures y from the bottom
            // edge.
            float centerX = (PageSize.A4.getWidth() - iTextImage.getScaledWidth()) / 2;
            float centerY = (PageSize.A4.getHeight() - iTextImage.getScaledHeight()) / 2;
            iTextImage.setAbsolutePosition(centerX, centerY);
            document.add(iTextImage);

            document.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // The document is still open here only if an exception came after open(), so closing
            // it keeps what was written; closeStream then runs on the stream in every case.
            if (document != null && document.isOpen()) {
                try {
                    document.close();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            FileUtils.closeStream(fileOutputStream);
        }
        return false;
    }

    /**
     * screenWidth / dpi is the width in inches, and 595 / 8.27 is about 72, so the result is that
     * width in PDF points times ratio: 1080 px at 440 dpi gives about 176.7. A dpi of 0 yields
     * Infinity, not an exception.
     */
    public float getWidthAtA4(int screenWidth, float dpi, float ratio) {
        float imgWidth = (PageSize.A4.getWidth() * screenWidth) / (dpi * A4_SIZE_WIDTH);
        return imgWidth * ratio;
    }

    /**
     * Same derivation on the vertical axis, using 842 / 11.69, again about 72 points per inch;
     * 1920 px at 440 dpi gives about 314.2.
     */
    public float getHeightA4(int screenHeight, float dpi, float ratio) {
        float imgHeight = (PageSize.A4.getHeight() * screenHeight) / (dpi * A4_SIZE_HEIGTH);
        return imgHeight * ratio;
    }

    /**
     * 创建新的ecg报告
     *
     * @param docDesc  报告标题
     * @param savePath 保存路径
     */
    public Document createEcgReport(String docDesc, String savePath, String name, String sex, String age) {
        // Opens a new PDF at savePath and writes a header: a centred title, a spacer, the report
        // time from the current clock, and a borderless row of name, sex and age. The Document is
        // returned still open. Null means the file or writer could not be created, and an iText
        // failure later still returns the open, partly written document.
        new DateUtils();
        //=====开始生成Document
        Document document = null;
        try {
            File file = new File(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Only the document's writer holds this stream, so the file is complete only once the
            // caller closes the returned document.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            document = new Document();
            PdfWriter.getInstance(document, fileOutputStream);
            document.open();

            //第一行(标题)
            PdfPTable htmlTitleTable = new PdfPTable(1);
            PdfPCell htmlTitleCell = new PdfPCell(new Paragraph(docDesc, fontChinese24));
            htmlTitleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            htmlTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            htmlTitleCell.setBorder(Rectangle.NO_BORDER);
            htmlTitleTable.setWidths(new int[]{100});
            htmlTitleTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            htmlTitleTable.addCell(htmlTitleCell);
            document.add(htmlTitleTable);

            // A one-space paragraph with 18 pt leading serves as vertical spacing; the same device
            // follows the time line and the user row.
            document.add(new Paragraph(18f, " ", fontChinese18));

            //第二行(报告生成时间)
            String no = XJKApplication.getInstance().getString(R.string.report_time, DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()));
            Paragraph reportP = new Paragraph(18f, no, fontChinese11Normal);
            reportP.setSpacingBefore(18f);
            document.add(reportP);
            document.add(new Paragraph(11f, " ", fontChinese11Normal));

            //第三行(用户信息)
            PdfPTable userInfoTable = new PdfPTable(3);
            userInfoTable.setWidths(new int[]{33, 33, 33});//设置表格的宽度 区间为【0，100】
            PdfPCell userNameCell = new PdfPCell(new Paragraph(XJKApplication.getInstance().getString(R.string.name_content, name), fontChinese11Normal));//第一个cell
            userNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);//当前单元格左对齐
            PdfPCell userSexCell = new PdfPCell(new Paragraph(XJKApplication.getInstance().getString(R.string.sex_content, sex), fontChinese11Normal));//第二个cell
            userSexCell.setHorizontalAlignment(Element.ALIGN_LEFT);//当前单元格左对齐
            PdfPCell userAgeCell = new PdfPCell(new Paragraph(XJKApplication.getInstance().getString(R.string.age_content, age), fontChinese11Normal));//第三个cell
            userAgeCell.setHorizontalAlignment(Element.ALIGN_LEFT);//当前单元格左对齐
            //不显示单元格边框
            userNameCell.setBorder(PdfPCell.NO_BORDER);
            userSexCell.setBorder(PdfPCell.NO_BORDER);
            userAgeCell.setBorder(PdfPCell.NO_BORDER);
            //添加表格单元
            userInfoTable.addCell(userNameCell);
            userInfoTable.addCell(userSexCell);
            userInfoTable.addCell(userAgeCell);
            document.add(userInfoTable);

            document.add(new Paragraph(18f, " ", fontChinese11));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }


        return document;
    }


    /**
     * Like createEcgReport but without a header: it only opens a document on savePath, and it
     * returns null if the file or writer cannot be created.
     */
    public Document manufactureCreateEcgReport(String savePath) {
        //=====开始生成Document
        Document document = null;
        try {
            File file = new File(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            document = new Document();
            PdfWriter.getInstance(document, fileOutputStream);
            document.open();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return document;
    }

    /**
     * 关闭生成的document
     */
    public void closeDocument(Document document) {
        // Finishes writing the PDF; a null document from the create methods must be caught before
        // this call.
        document.close();
    }

    /**
     * 添加心电截图和心电图说明
     *
     * @param endDesc  心电图结论
     */
    public boolean screenShotEcgReport(Document document, Activity activity, Bitmap bitmap, String endDesc) {
        // Must run on a document from createEcgReport that is not yet closed. Adds the bitmap,
        // sized to the display and centred horizontally, and then endDesc in a centred one-cell
        // table. It returns false on a checked failure, in which case the image may already be in
        // the document.
        try {
            //添加心电图截图
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            Image image = com.itextpdf.text.Image.getInstance(byteArrayOutputStream.toByteArray());
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Point outPoint = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);

            //调整大小
            scaleImageToRealSize(image, dm, outPoint);

            // 位置,这个写法是水平居中
            image.setAlignment(Image.ALIGN_CENTER);


            document.add(image);

            //添加心电图结论
            PdfPTable htmlTitleTable = new PdfPTable(1);
            PdfPCell htmlTitleCell = new PdfPCell(new Paragraph(endDesc, fontChinese11Normal));
            htmlTitleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            htmlTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            htmlTitleCell.setBorder(Rectangle.NO_BORDER);
            htmlTitleTable.setWidths(new int[]{100});
            htmlTitleTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            htmlTitleTable.addCell(htmlTitleCell);
            document.add(htmlTitleTable);

            return true;
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as screenShotEcgReport without the conclusion table; it also sizes the image with
     * scaleImageToRealSize.
     */
    public boolean manufactureScreenShotEcgReport(Document document, Activity activity, Bitmap bitmap) {
        try {
            //添加心电截图
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            Image image = com.itextpdf.text.Image.getInstance(byteArrayOutputStream.toByteArray());
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Point outPoint = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);

            //调整大小
            scaleImageToRealSize(image, dm, outPoint);

            // 位置,这个写法是水平居中
            image.setAlignment(Image.ALIGN_CENTER);


            document.add(image);

            return true;
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return false;
    }


    //pdf缩放比例轻微调节到比较相似
    public void scaleImageToRealSize(Image image, DisplayMetrics dm, Point outPoint) {
        // The target size comes from the whole real display, not the bitmap's pixels, and
        // scaleAbsolute ignores aspect ratio, so the bitmap is stretched to the screen's physical
        // size; special480 holds when either dpi lies strictly between 440 and 445.
        boolean special480 = dm.xdpi > 440 && dm.xdpi < 445 || dm.ydpi > 440 && dm.ydpi < 445;
        // Ratios by real display width: above 1920 px the height is stretched by 1.01. At exactly
        // 1920 px the ratios are 1.05 x 1.025 at exactly 480 dpi, or 1.02 x 1.11 for special480.
        // At exactly 1280 and 320 dpi they are 1.052 x 1.006, and every other case uses 1.0. The
        // dpi tests are exact float comparisons, so 479.9 is not treated as 480.
        if (outPoint.x > 1920) {
            image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.0f), getHeightA4(outPoint.y, dm.ydpi, 1.01f));
        } else if (outPoint.x == 1920) {
            if (dm.xdpi == 480 || dm.ydpi == 480) {
                image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.05f), getHeightA4(outPoint.y, dm.ydpi, 1.025f));
            } else if (special480) {
                image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.02f), getHeightA4(outPoint.y, dm.ydpi, 1.11f));
            } else {
                image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.0f), getHeightA4(outPoint.y, dm.ydpi, 1.0f));
            }
        } else if (outPoint.x == 1280) {
            if (dm.xdpi == 320 || dm.ydpi == 320) {
                image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.052f), getHeightA4(outPoint.y, dm.ydpi, 1.006f));
            } else {
                image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.0f), getHeightA4(outPoint.y, dm.ydpi, 1.0f));
            }
        } else {
            image.scaleAbsolute(getWidthAtA4(outPoint.x, dm.xdpi, 1.0f), getHeightA4(outPoint.y, dm.ydpi, 1.0f));
        }
    }

    /**
     * Takes the size from the image's own width and height, truncated to int, instead of the
     * display, and enlarges both axes by 1.095; width 1000 at xdpi 400 gives about 197 points.
     */
    public void manufactureScaleImageToRealSize(Image image, DisplayMetrics dm) {
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        image.scaleAbsolute(getWidthAtA4(w, dm.xdpi, 1.095f), getHeightA4(h, dm.ydpi, 1.095f));
    }
}
