/*
 * Loads images from a local path, an http URL or a server file id on ThreadPoolUtils worker
 * threads, then posts the results to the main thread through one shared Handler. readPicture
 * resolves the source to a file, downloading into the xjkpic cache when needed; decode turns the
 * bytes into a Bitmap; load can then crop it to a circle or round its corners before showing it.
 * Each display request carries a StillWanted check that runs just before the result is applied, so
 * a reused view skips results from an older request. Other helpers save images to the gallery, map
 * file ids to URLs and write WEBP copies for upload.
 */
package com.garvefen.hp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.HttpEngine;
import com.mivatec.lororutil.http.Responce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片加载与处理。
 * 图片来源可以是本地文件路径、http 地址或服务器文件 id（按 getImgUrl 拼成下载地址）。
 * 网络图片先下载到私有缓存目录 xjkpic（文件名为地址的 md5），再和本地文件一样经
 * DataEncrypt.loadPictureToBytes 读出（XJKPIC 加密图片会被解密，普通图片原样读出）后解码。
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * loadXjkPic 的 shape 参数：0 原图，1 圆形（头像），2 圆角
     */
    private static final int SHAPE_CIRCLE = 1;
    /**
     * load compares shape with these values; any other value, including 0, leaves the decoded
     * bitmap as it is.
     */
    private static final int SHAPE_ROUND_CORNER = 2;
    /**
     * Radius in dp, converted with dipToPixels: 8 dp at density 2 gives 8 * 2 + 0.5 = 16.5,
     * truncated to 16 px.
     */
    private static final int ROUND_CORNER_DP = 8;

    /**
     * 上传前压缩成 WEBP 的质量
     */
    private static final int COMPRESS_QUALITY = 75;

    /**
     * Handler bound to the main looper. Every result in this class (view updates, listener calls,
     * toasts) is posted through it, so these run only on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 每个 ImageView 最近一次请求的图片来源。列表复用控件时，旧请求的结果到达后不再显示。
     */
    private static final Map<ImageView, String> REQUESTS = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * 图片加载结果回调（主线程）
     */
    public interface XjkPicLoad {
        void onLoad(Bitmap bitmap);

        void onLoadFail();
    }

    /**
     * Checked on the main thread just before a loaded result is applied. false drops the result
     * entirely, including the failure image and the listener call.
     */
    private interface StillWanted {
        boolean check();
    }

    /**
     * 异步加载图片到 imageView。
     *
     * @param src        本地路径、http 地址或服务器文件 id
     * @param loadingRes 加载中显示的图片，0 表示不设置
     * @param failRes    加载失败显示的图片，0 表示不设置
     * @param shape      0 原图，1 圆形，2 圆角
     * @param listener   结果回调，可为 null
     */
    public static void loadXjkPic(final String src, Context context, final ImageView imageView,
                                  int loadingRes, int failRes, int shape, XjkPicLoad listener) {
        // String.valueOf turns a null src into "null", so a null request is still recorded and can
        // still be superseded.
        final String key = String.valueOf(src);
        // The entry is written before the work starts, so a later call for the same view
        // overwrites it and the earlier request's check then fails. The map holds views weakly, so
        // an entry disappears once its view is garbage-collected.
        REQUESTS.put(imageView, key);
        load(src, context, imageView, loadingRes, failRes, shape, listener, new StillWanted() {
            @Override
            public boolean check() {
                // Compared by value, so two pending requests for the same source on one view both
                // pass and each shows the same image.
                return key.equals(REQUESTS.get(imageView));
            }
        });
    }

    /**
     * 同 loadXjkPic
     */
    public static void loadXJKPIC(String src, Context context, ImageView imageView,
                                  int loadingRes, int failRes, int shape, XjkPicLoad listener) {
        loadXjkPic(src, context, imageView, loadingRes, failRes, shape, listener);
    }

    /**
     * 聊天消息图片：列表行的 textView 的 tag 记着这一行要显示的图片地址，
     * 加载完成时 tag 已换成别的地址（行被复用）就不再显示。
     */
    public static void loadXjkConsultPic(final String src, Context context, ImageView imageView, final TextView textView,
                                         int loadingRes, int failRes, int shape, XjkPicLoad listener) {
        // No map entry is used here; the row TextView's tag decides whether the result is still
        // wanted.
        load(src, context, imageView, loadingRes, failRes, shape, listener, new StillWanted() {
            @Override
            public boolean check() {
                Object tag = textView.getTag();
                // A null tag counts as still wanted, so rows that never set a tag always show the
                // result.
                return tag == null || tag.equals(src);
            }
        });
    }

    /**
     * 只加载成 Bitmap，不显示；结果在主线程回调
     */
    public static void loadXjkPicAsFile(final String src, Context context, final XjkPicLoad listener) {
        // The worker captures only the application context, so the caller's Activity is not held
        // while loading.
        final Context appContext = context.getApplicationContext();
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A failed read gives null bytes, which decode turns into a null bitmap and which
                // then leads to onLoadFail.
                final Bitmap bitmap = decode(readPicture(appContext, src));
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // listener is called without a null check here, unlike in load, so it must
                        // not be null.
                        if (bitmap != null) {
                            listener.onLoad(bitmap);
                        } else {
                            listener.onLoadFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * 把 imageView 正在显示的图片（没有时按 src 重新加载）保存到系统相册，成功或失败都提示
     */
    public static void loadBitmap(final String src, Context context, ImageView imageView) {
        final Context appContext = context.getApplicationContext();
        Drawable drawable = imageView.getDrawable();
        // The shown bitmap is read on the calling thread before the work moves to the pool. A
        // non-bitmap drawable or an empty view falls back to loading src.
        final Bitmap shown = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = shown != null ? shown : decode(readPicture(appContext, src));
                String uri = null;
                if (bitmap != null) {
                    // insertImage returns null when the insert fails, which selects the failure
                    // toast. The title carries the current time in milliseconds.
                    uri = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), bitmap,
                            "xjk_" + System.currentTimeMillis(), null);
                }
                final boolean saved = uri != null;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(appContext, appContext.getString(saved ? R.string.save_success : R.string.save_failed));
                    }
                });
            }
        });
    }

    /**
     * 服务器文件 id 转为下载地址；以 http 开头的地址原样返回
     */
    public static String getImgUrl(String fileIdOrUrl) {
        // A null or empty value also takes this branch and yields just the base plus the image
        // path. "abc123" becomes HttpConfig.URL + HttpConfig.GET_IMG_URL + "abc123", while an
        // https address is returned unchanged because it also starts with "http".
        if (TextUtils.isEmpty(fileIdOrUrl) || !fileIdOrUrl.startsWith("http")) {
            return HttpConfig.URL + HttpConfig.GET_IMG_URL + fileIdOrUrl;
        }
        return fileIdOrUrl;
    }

    public static int dipToPixels(Context context, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // and 4.5 + 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 复制文件
     *
     * @return 源文件存在且复制成功
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        return FileUtils.copyFile(new File(sourcePath), new File(targetPath));
    }

    /**
     * 把 source 解码后以 WEBP 写入 target（覆盖 target 原有内容）
     */
    public static void compressWebp(File source, File target, int quality) throws IOException {
        // decodeFile returns null for a missing or undecodable file, and that is turned into an
        // IOException here.
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }
        // FileOutputStream truncates target, so its old contents are replaced.
        OutputStream out = new FileOutputStream(target);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out)) {
                throw new IOException("compress failed: " + target);
            }
            out.flush();
        } finally {
            // Both the stream and the decoded bitmap are released even when compress fails or
            // throws.
            out.close();
            bitmap.recycle();
        }
    }

    /**
     * 把图片压缩成 WEBP 存到一个新的临时文件（.xjkpic 名称，供随后加密上传）
     *
     * @return 压缩后的文件
     */
    public static File fileCompWebp(File source) throws IOException {
        File target = new File(FileUtils.getTempImageWebp());
        // The source file is only read; the WEBP copy goes to a new path from
        // FileUtils.getTempImageWebp.
        compressWebp(source, target, COMPRESS_QUALITY);
        return target;
    }

    private static void load(final String src, Context context, final ImageView imageView, int loadingRes,
                             final int failRes, final int shape, final XjkPicLoad listener, final StillWanted stillWanted) {
        // The placeholder is set synchronously, so this method has to be called on the main
        // thread, like any ImageView update.
        if (loadingRes != 0) {
            imageView.setImageResource(loadingRes);
        }
        final Context appContext = context.getApplicationContext();
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(readPicture(appContext, src));
                if (bitmap != null) {
                    // Shape is applied only to a decoded bitmap; a failed load goes straight to
                    // the failure branch.
                    if (shape == SHAPE_CIRCLE) {
                        bitmap = toCircle(bitmap);
                    } else if (shape == SHAPE_ROUND_CORNER) {
                        bitmap = toRoundCorner(bitmap, dipToPixels(appContext, ROUND_CORNER_DP));
                    }
                }
                final Bitmap result = bitmap;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked only at display time, so a request superseded while loading
                        // neither sets the image nor calls the listener.
                        if (!stillWanted.check()) {
                            return;
                        }
                        if (result != null) {
                            imageView.setImageBitmap(result);
                            if (listener != null) {
                                listener.onLoad(result);
                            }
                        } else {
                            // With failRes 0, the loading image, if one was set, stays in place.
                            if (failRes != 0) {
                                imageView.setImageResource(failRes);
                            }
                            if (listener != null) {
                                listener.onLoadFail();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 读出图片字节（已解密）；来源为空、下载失败或读取失败时为 null。在后台线程调用。
     */
    private static byte[] readPicture(Context context, String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        try {
            File local = new File(src);
            // An existing local file takes priority over treating src as an id or URL, so a path
            // is read without any network access.
            if (local.isFile()) {
                return DataEncrypt.loadPictureToBytes(local.getPath());
            }
            String url = getImgUrl(src);
            File dir = new File(FileUtils.getDataDataXjkpicPath());
            // If mkdirs fails and the directory is still missing, the load ends with null.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // Cache files are named by SecurityUtils.md5 of the full URL, so the same id or
            // address always maps to the same file.
            File cache = new File(dir, SecurityUtils.md5(url));
            // An existing cache file is reused without contacting the server; only a cache miss
            // triggers a download.
            if (!cache.isFile() && !download(url, cache)) {
                return null;
            }
            return DataEncrypt.loadPictureToBytes(cache.getPath());
        } catch (Throwable e) {
            Log.w(TAG, "load picture failed: " + src + " " + e);
            return null;
        }
    }

    /**
     * 下载到临时文件，完整写完后再改名为 target，避免留下不完整的缓存
     */
    private static boolean download(String url, File target) throws IOException {
        Call.Response<Responce> response = HttpEngine.download().downFileAsyn(url).execute();
        Responce body = response == null ? null : response.body();
        // Only a body with a stream and a 2xx code (200 to 299) is saved. Anything else closes the
        // stream, if there is one, and reports failure.
        if (body == null || body.getInputStream() == null || body.getCode() < 200 || body.getCode() >= 300) {
            if (body != null && body.getInputStream() != null) {
                FileUtils.closeStream(body.getInputStream());
            }
            return false;
        }
        // The temporary file is created next to target in the cache directory, with target's name
        // as its prefix, so renameTo only moves it within that directory.
        File tmp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
        InputStream in = body.getInputStream();
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // A read or write error removes the partial file before the exception goes up to
            // readPicture, which logs it.
            tmp.delete();
            throw e;
        } finally {
            FileUtils.closeStream(in);
            out.close();
        }
        // A zero-length download counts as failure, so no empty cache file is left behind to be
        // reused later.
        if (tmp.length() == 0 || !tmp.renameTo(target)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    private static Bitmap decode(byte[] data) {
        // Null or empty data gives null without calling BitmapFactory.
        if (data == null || data.length == 0) {
            return null;
        }
        // decodeByteArray itself returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Bitmap toCircle(Bitmap source) {
        // The shorter side is the diameter and the source is centred on it. A 200x100 image gives
        // size 100 and a shift of (-50, 0), cutting 50 px from each side.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Only pixels inside the circle are painted; the rest of the ARGB_8888 output stays
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    private static Bitmap toRoundCorner(Bitmap source, float radius) {
        // Keeps the source size. radius is in pixels, and the corners outside the rounded
        // rectangle stay transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return output;
    }
}
