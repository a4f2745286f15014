/*
 * Shows a user card with name, gender icon, masked phone and avatar, plus a QR code whose JSON
 * payload carries the user id and, when the server supplies one, a related code string. The user
 * data comes either from a JSON "key_data" extra or, when that extra is empty, from UserPresenter,
 * and both paths end in showCode, which asks MyBarCodePresenter for the related code. Either
 * presenter callback then encodes the QR on an io thread. Back on the main thread, an avatar is
 * cropped round, centred on a white tile and drawn over the QR centre. The avatar is the
 * downloaded photo, or the gender default when the photo is empty, and downloaded avatars reach
 * the ImageView through a Handler message.
 */
package com.garvefen.hp.app.user;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.qr.QRUtils;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MyBarCodeActivity extends BaseActivity implements UserView, MyBarCodeView {
    /**
     * Created in onCreate before initData, because showCode, which initData can reach, calls
     * getQrCode on it.
     */
    private MyBarCodePresenter mPresenter;
    /**
     * Passed to showQrCode as its type; only SHOW_RELATIVE copies the server string into the QR
     * payload.
     */
    private static final int SHOW_USER = 1;
    private static final int SHOW_RELATIVE = 2;
    private ImageView mIvHead;
    private ImageView mIvBarcode;
    private ImageView mIvSex;
    private TextView mTvName;
    private TextView mTvPhone;
    private UserPresenter mUserPresenter;
    /**
     * Parsed in showCode and read later by the QR pipeline (userId, photo, isMan), so showQrCode
     * only works after showCode has run.
     */
    private UserInfo mUserInfo;
    /**
     * Rebuilt from scratch on each showQrCode call, on the io thread.
     */
    private QRCode mQrCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_barcode);
        title().setTitle(getString(R.string.my_barcode));
        mPresenter = applyPresenter(new MyBarCodePresenter(this));
        initView();
        initData();
    }

    private void initView() {
        mIvHead = (ImageView) findViewById(R.id.my_barcode_iv_head);
        mIvBarcode = (ImageView) findViewById(R.id.my_barcode_iv_code);
        mIvSex = (ImageView) findViewById(R.id.my_barcode_iv_sex);
        mTvName = (TextView)findViewById(R.id.my_barcode_tv_name);
        mTvPhone = (TextView)findViewById(R.id.my_barcode_phone);
    }

    private void initData() {
        // A non-empty extra is parsed as UserInfo JSON and skips the user request entirely.
        String data = getIntent().getStringExtra("key_data");
        if (!TextUtils.isEmpty(data)) {
            showCode(data);
        } else {
            // Only created on this path; its result comes back through onInfo.
            mUserPresenter = applyPresenter(new UserPresenter(this));
            mUserPresenter.getUserInfo();
        }
    }

    @Override
    public void onInfo(UserInfo info) {
        // Serialized back to JSON so both data sources share the parsing in showCode; a null info
        // leaves the screen without a code.
        if (info != null)
          showCode(JsonUtils.toJson(info));
    }

    @Override
    public void updataFailure(String message) {

    }

    @Override
    public void onRentInfo(RentInfo info) {

    }

    @Override
    public void onUpdated(UserInfo info) {

    }

    @Override
    public void onGetStatusSuccess(VipStatusInfo result) {

    }

    @Override
    public void onGetStatusFailed(String message) {

    }

    @Override
    public void onRemoveUserSuccess() {

    }

    @Override
    public void onRemoveUserFailed(String message) {

    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> reportInfos) {

    }

    @Override
    public void onQueryReportListFailed(String message) {

    }

    private void showCode(String data) {
        if (!TextUtils.isEmpty(data)) {
            // Every field shown below and every later step of the QR pipeline reads from this
            // parsed object.
            mUserInfo = JsonUtils.fromJson(data,UserInfo.class);
            mTvName.setText(mUserInfo.name);
            // A sex of 0 selects the male icon; any other value selects the lady icon.
            if (mUserInfo.sex == 0) {
                mIvSex.setBackgroundResource(R.mipmap.icon_mybarcode_male);
            } else {
                mIvSex.setBackgroundResource(R.mipmap.icon_mybarcode_lady);
            }
            String phone = mUserInfo.phone;
            // Only the masked string from StringUtils.security is displayed, never the raw phone.
            String fuzzyPhone = StringUtils.security(phone,3,4);
            mTvPhone.setText(fuzzyPhone);
            BitmapUtils.loadXjkPic(mUserInfo.photo, this, mIvHead, DrawableUtils.getDefaultGenderRes(mUserInfo.isMan()), R.drawable.visit_photo_bg, 1, null);
            // The QR itself is drawn only after the presenter answers through onQrCode or
            // onQrCodeFailed; the loading shown next is dismissed in showQrCode's subscriber.
            mPresenter.getQrCode();
            showLoading();
        }

}

    private void showQrCode(String relatedData, int type) {
        // concatMap runs on Schedulers.io(), so JSON building and QR encoding stay off the main
        // thread, and the bitmap is delivered on the main thread.
        Observable.just(relatedData)
                .concatMap(new Function<String, ObservableSource<Bitmap>>() {

                    @Override
                    public ObservableSource<Bitmap> apply(String relatedData) throws Exception {
                        mQrCode = new QRCode();
                        mQrCode.type = "2";
                        // The user id is always in the payload, whichever type is passed.
                        mQrCode.data = mUserInfo.userId;
                        // For SHOW_USER, relatedData is left unset, so the payload holds just type
                        // and data.
                        if (type == SHOW_RELATIVE) {
                            mQrCode.relatedData = relatedData;
                        }
                        String content = JsonUtils.toJson(mQrCode);
                        // A square QR, 260 dp per side converted to pixels by DensityUtils.
                        Bitmap qr = QRUtils.createQrCode(content, (int) DensityUtils.dp2px(getApplicationContext(), 260), (int) DensityUtils.dp2px(getApplicationContext(), 260));
                        return Observable.just(qr);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap qr) throws Exception {
                        dismissLoading();
                        // An empty photo uses the local gender default right away; otherwise the
                        // avatar is downloaded and the result arrives later through the handler.
                        if (TextUtils.isEmpty(mUserInfo.photo)) {
                            getLocalBitmap(qr);
                        } else {
                            getbitmap(mUserInfo.photo,qr);
                        }

                    }
                });
    }

    @Override
    public void onQrCodeFailed() {
        // A failed request still shows a code, just without related data.
        showQrCode("", SHOW_USER);
    }

    @Override
    public void onQrCode(String qrCode) {
        // An empty server string is treated the same as a failure.
        if (!TextUtils.isEmpty(qrCode)) {

            showQrCode(qrCode, SHOW_RELATIVE);
        } else {

            showQrCode("", SHOW_USER);
        }
    }


    /**
     * 获取本地默认头像
     */
    private void getLocalBitmap(Bitmap qr) {
        // The same default resource chosen for the header image in showCode.
        int defRes = DrawableUtils.getDefaultGenderRes(mUserInfo.isMan());
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), defRes);
        // Composition order: round the avatar's corners, centre it on the white tile, then overlay
        // that tile on the QR.
        mIvBarcode.setImageBitmap(addLogo(qr, addBgforBitmap(getBgBitmap(),makeRoundCorner(bitmap))));
    }

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, the
     * main thread, so bitmaps posted from the load callbacks are set on the ImageView there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            Bitmap bitmap = data.getParcelable("avatarBitmap");
            Bitmap bitmapData = data.getParcelable("dataBitmap");
            // No "avatarBitmap" key means the message came from getbitmapWithoutHeader, so the
            // plain QR is shown.
            if (bitmap  == null) {
                mIvBarcode.setImageBitmap(bitmapData);
            } else {
                mIvBarcode.setImageBitmap(addLogo(bitmapData, addBgforBitmap(getBgBitmap(),makeRoundCorner(bitmap))));
            }
        }
    };
    /**
     * On load failure the plain QR is posted without the avatar.
     */
    public void getbitmap(String url, final Bitmap bitmapData) {

        // 会把url转换成bitmap的对象
        BitmapUtils.loadXjkPicAsFile(url, this, new BitmapUtils.XjkPicLoad() {
            @Override
            public void onLoad(Bitmap resource) {
                // The two bitmaps are handed to the handler in a Bundle rather than drawn here;
                // the keys must match those read in handleMessage.
                Message msg = new Message();
                Bundle data = new Bundle();
                XJKLog.d("MyBarCodeActivity = ", String.valueOf(resource.getByteCount()));
                data.putParcelable("avatarBitmap", resource);
                data.putParcelable("dataBitmap", bitmapData);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onLoadFail() {
                // When the download fails, the plain QR is shown without an avatar.
                getbitmapWithoutHeader(bitmapData);
            }
        });

    }

    /**
     * 实现只有不带头像的二维码的加载
     */
    public void getbitmapWithoutHeader(Bitmap bitmapData) {

        // Only "dataBitmap" is set, so the handler reads a null avatar and shows the undecorated
        // QR.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putParcelable("dataBitmap", bitmapData);
        msg.setData(data);
        handler.sendMessage(msg);

    }

    /**
     * Rasterizes bg_code_white at its intrinsic size to serve as the tile behind the avatar.
     */
    private Bitmap getBgBitmap() {
        Drawable drawable  = ContextCompat.getDrawable(this, R.drawable.bg_code_white);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Uses ARGB_8888 when the drawable is not opaque, so transparency survives; otherwise
        // RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 给头像合成白色背景
     */
    private Bitmap addBgforBitmap(Bitmap src, Bitmap watermark) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Centre-crops and scales the avatar to 7/8 of the tile. For example, an 80×80 tile gives
        // a 70×70 avatar. OPTIONS_RECYCLE_INPUT recycles the passed bitmap, so callers must not
        // reuse it afterwards.
        watermark = ThumbnailUtils.extractThumbnail(watermark, w * 7 / 8, h * 7 / 8, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        Bitmap newb = Bitmap.createBitmap(w  , h , Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);
        // Centres the avatar; with the numbers above, the offset is (80-70)/2 = 5 px on each side.
        cv.drawBitmap(watermark, (w - watermark.getWidth()) / 2, (h - watermark.getHeight()) / 2, null);//在src的中间画入水印
        cv.save();
        cv.restore();
        if (!newb.isRecycled()) {
            return newb;
        }
        return newb;
    }

    /**
     * 把图片裁成正方形并画成圆角
     */
    private Bitmap makeRoundCorner(Bitmap bitmap)
    {

        // Crops to a square whose side is min(w, h), anchored at the top-left. For example, 120×90
        // gives a 90×90 output, and rect covers (0,0)-(90,90).
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int right = h,
                bottom = h;
//创建位图
        if (w > h) {
            right = h + 0;
            bottom = h;
            w = h;
        } else {
            bottom = w + 0;
            right = w;
            h = w;
        }
        Bitmap output = Bitmap.createBitmap(w , w, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
//一些绘图用对象
        final int color = 0xff424242;

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, right, bottom);

        final RectF rectF = new RectF(rect);

        // A fixed 50 px radius, whatever the avatar's size.
        final float roundPx = 50;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);    //图像背景（透明）
        paint.setColor(color);
//绘制抗锯齿的圆角矩形
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the grey rounded rectangle was painted, so
        // the corners stay transparent and the grey never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
//把圆角（的外部）图像画进去
        canvas.drawBitmap(bitmap, rect, rect, paint);
        XJKLog.d("MyBarCodeActivity = ", String.valueOf(output.getByteCount()));
        return output;
    }
    private Bitmap addLogo(Bitmap src, Bitmap logo) {
        // A missing QR yields null, and a missing logo yields the plain QR.
        if (src == null) {
            return null;
        }
        if (logo == null) {
            return src;
        }
        //获取图片的宽high
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // logoWidth becomes the smaller side of the logo, and scaling is based on it.
        if (logoWidth >= logoHeight) {
            logoWidth = logoHeight;
        }
        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoWidth == 0) {
            return src;
        }
        //logo大小为二维码宽度的 1/5.5
        float scaleFactor = srcWidth * 1.0f / 5.5f / logoWidth;
        // The scale factor maps that side to srcWidth/5.5. For example, a 780 px QR with an 88 px
        // logo gives 780/5.5/88 ≈ 1.61, or about 142 px on screen.
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Config.ARGB_4444);
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(src, 0, 0, paint);
            canvas.save();
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2 , srcWidth / 2 );
            // The offset is taken in unscaled coordinates. Scaling about the pivot p moves x to p
            // + s(x - p), so the logo's scaled top-left lands half its scaled size before the
            // centre of the square QR.
            float logoOffset = (srcWidth - logoWidth) / 2.0f;
            canvas.drawBitmap(logo, logoOffset, logoOffset, paint);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // Any drawing exception yields null, and setImageBitmap(null) then clears the image.
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }
}
