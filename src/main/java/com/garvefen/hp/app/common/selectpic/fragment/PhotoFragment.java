/*
 * Shows one album's photos as a four-column grid of square thumbnails and toggles each photo's
 * chosen flag on tap. Any photo whose path is in the filter argument is left out. onCreate copies
 * the argument list into mPhotos. The adapter, the click handler and the listener then all read
 * and change those same PhotoInfo objects, so the chosen state lives on the shared objects.
 * ThumbnailLoader decodes thumbnails on two worker threads into a static memory cache, and shows a
 * result only if the cell still belongs to the same path. Single mode keeps at most one photo
 * chosen; multi mode caps earlier picks plus picks made here at the maximum.
 */
package com.garvefen.hp.app.common.selectpic.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.hp.R;
import com.garvefen.hp.app.common.selectpic.bean.PhotoInfo;
import com.garvefen.hp.app.common.selectpic.bean.PhotoSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 照片选择网格：显示一个相册里的照片，点击切换选中状态后通知 OnPhotoSelectClickListener。
 * 参数（arguments）：
 * <ul>
 * <li>"list"：PhotoSerializable，要显示的照片</li>
 * <li>"key_pic_num"：之前已经选了几张</li>
 * <li>"max_pic_num"：最多能选几张（多选模式下 已选 + 本次选中 不超过它）</li>
 * <li>"filter"：已选过的照片路径，不再显示</li>
 * </ul>
 */
public class PhotoFragment extends Fragment {

    private static final String KEY_LIST = "list";
    private static final String KEY_NUM = "key_pic_num";
    private static final String KEY_MAX_NUM = "max_pic_num";
    private static final String KEY_FILTER = "filter";
    /**
     * Key for saving the selection mode, because the no-argument constructor used on re-creation
     * cannot set it.
     */
    private static final String STATE_SINGLE = "state_is_single";
    /**
     * Column count of the grid; getView also divides the grid width by it to get the thumbnail
     * size.
     */
    private static final int NUM_COLUMNS = 4;

    /**
     * Selection mode: set by the constructor and restored from saved state in onCreate.
     */
    private boolean isSingle;
    /**
     * Photos chosen before this screen opened; in multi mode they count toward the cap.
     */
    private int mCount;
    /**
     * Overall cap on chosen photos; it is 1 when the argument is missing.
     */
    private int mMaxCount;
    /**
     * Photos shown, in argument order with filtered paths removed; a grid position indexes
     * straight into this list.
     */
    private final List<PhotoInfo> mPhotos = new ArrayList<>();
    private OnPhotoSelectClickListener mListener;
    private PhotoAdapter mAdapter;

    /**
     * 供系统重建时使用；选择模式从保存的状态恢复
     */
    public PhotoFragment() {
    }

    /**
     * @param isSingle true 单选，false 多选
     */
    public PhotoFragment(boolean isSingle) {
        this.isSingle = isSingle;
    }

    public void setOnPhotoSelectClickListener(OnPhotoSelectClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 重建后监听丢失时，由宿主 Activity 接收
        if (mListener == null && context instanceof OnPhotoSelectClickListener) {
            mListener = (OnPhotoSelectClickListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A saved mode wins over the constructor value, which is only the fallback when the
            // key is absent.
            isSingle = savedInstanceState.getBoolean(STATE_SINGLE, isSingle);
        }
        Bundle args = getArguments();
        // Cleared first so the list is rebuilt from the arguments instead of appended to.
        mPhotos.clear();
        if (args != null) {
            mCount = args.getInt(KEY_NUM, 0);
            mMaxCount = args.getInt(KEY_MAX_NUM, 1);
            PhotoSerializable serializable = (PhotoSerializable) args.getSerializable(KEY_LIST);
            ArrayList<String> filter = args.getStringArrayList(KEY_FILTER);
            if (serializable != null && serializable.getList() != null) {
                for (PhotoInfo info : serializable.getList()) {
                    // A photo is dropped only when its absolute path is in the filter; with no
                    // filter, every photo is kept.
                    if (filter == null || !filter.contains(info.getPathAbsolute())) {
                        mPhotos.add(info);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SINGLE, isSingle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Two dp rounded to whole pixels, used for the gaps and the padding; at density 3 this is
        // 6 px.
        int spacing = dp(context, 2);
        GridView gridView = new GridView(context);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);
        // Lets the grid draw its cells into the padding while scrolling instead of clipping them
        // at the padded edge.
        gridView.setClipToPadding(false);
        // Columns stretch to fill the width, so the grid sets each cell's width and
        // SquareFrameLayout turns that width into the height.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setBackgroundColor(0xffffffff);
        mAdapter = new PhotoAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from an adapter that indexes mPhotos, so this is the same
                // object the tapped cell shows.
                onPhotoClick(mPhotos.get(position));
            }
        });
        return gridView;
    }

    /**
     * Toggles the tapped photo, redraws the grid, then tells the listener. A refused pick in multi
     * mode returns before either step, so the listener only hears about real changes.
     */
    private void onPhotoClick(PhotoInfo info) {
        if (isSingle) {
            // 单选：选中一张时取消其它
            boolean choose = !info.isChoose();
            if (choose) {
                for (PhotoInfo photo : mPhotos) {
                    photo.setChoose(false);
                }
            }
            // Picking in single mode first clears every photo, this one included, then sets it.
            // Unpicking only clears this photo.
            info.setChoose(choose);
        } else if (info.isChoose()) {
            info.setChoose(false);
        } else {
            // Chosen photos are counted from the list on every tap; no running counter is kept.
            int chosen = 0;
            for (PhotoInfo photo : mPhotos) {
                if (photo.isChoose()) {
                    chosen++;
                }
            }
            // Example: mCount 2, mMaxCount 9 and 7 chosen here give 9 >= 9, so picking an eighth
            // photo is refused with a toast.
            if (mCount + chosen >= mMaxCount) {
                // 已达上限，不能再选
                Toast.makeText(getContext(), getString(R.string.max_upload_pic_content, mMaxCount),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            info.setChoose(true);
        }
        // The whole grid is redrawn because in single mode another cell may have just lost its
        // mark.
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onPhotoSelectClickListener(info);
        }
    }

    /**
     * Converts dp to whole pixels, rounding half up: 22 dp at density 1.5 gives 33.0 + 0.5,
     * truncated to 33.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Serves mPhotos to the grid; each item id is its position.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public PhotoInfo getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Holder holder;
            // Cells are built in code on first use and reused later through the Holder in the tag,
            // so each bind only changes the data.
            if (convertView == null) {
                holder = new Holder();
                SquareFrameLayout cell = new SquareFrameLayout(context);
                // AbsListView params are used because the cell is a direct child of the GridView;
                // the WRAP_CONTENT height is overridden by the square measure.
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                TextView check = new TextView(context);
                check.setGravity(Gravity.CENTER);
                check.setTextColor(0xffffffff);
                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                int size = dp(context, 22);
                // The mark is a 22 dp circle pinned to the top end corner, 4 dp in from both
                // edges.
                FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
                checkLp.setMargins(0, dp(context, 4), dp(context, 4), 0);
                cell.addView(check, checkLp);
                holder.image = image;
                holder.check = check;
                holder.checkBg = new GradientDrawable();
                holder.checkBg.setShape(GradientDrawable.OVAL);
                check.setBackground(holder.checkBg);
                convertView = cell;
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            PhotoInfo info = mPhotos.get(position);
            // The target size is one column's share of the grid width, spacing included. Before
            // layout the width is 0, and the loader then uses 200.
            ThumbnailLoader.load(holder.image, info.getPathAbsolute(), parent.getWidth() / NUM_COLUMNS);
            // Chosen cells get a filled circle with a tick; other cells get a translucent empty
            // circle. Both keep a 1 dp white ring, and every field is rewritten so a recycled cell
            // carries nothing over.
            if (info.isChoose()) {
                holder.checkBg.setColor(0xff1476d9);
                holder.checkBg.setStroke(dp(context, 1), 0xffffffff);
                holder.check.setText("\u2713");
            } else {
                holder.checkBg.setColor(0x33000000);
                holder.checkBg.setStroke(dp(context, 1), 0xffffffff);
                holder.check.setText("");
            }
            return convertView;
        }
    }

    /**
     * Per-cell views kept in the cell's tag; checkBg is kept so the circle colour can change
     * without a new drawable.
     */
    private static class Holder {
        ImageView image;
        TextView check;
        GradientDrawable checkBg;
    }

    /**
     * 高度等于宽度的格子
     */
    private static class SquareFrameLayout extends FrameLayout {
        SquareFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passes the width spec for both dimensions, so the cell is as tall as it is wide
            // whatever height the grid offers.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * 本地图片缩略图加载：后台线程按目标尺寸采样解码，内存缓存，解码完成时控件仍对应同一路径才显示
     */
    static class ThumbnailLoader {
        /**
         * Two worker threads shared by every thumbnail request in the process; the handler and
         * cache below are shared the same way.
         */
        private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * The cache budget is one sixteenth of the VM heap limit, counted in bitmap bytes: a 256
         * MB limit gives 16 MB. Keys include the size, so one path at two sizes takes two entries.
         */
        private static final LruCache<String, Bitmap> CACHE =
                new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };

        private ThumbnailLoader() {
        }

        /**
         * @param targetSize 目标边长（px），不大于 0 时按 200 处理
         */
        static void load(final ImageView imageView, final String path, int targetSize) {
            // The path goes into the view's tag first. It marks which request the view belongs to
            // now, and a later load on the same recycled view replaces it.
            imageView.setTag(path);
            if (path == null) {
                imageView.setImageDrawable(null);
                return;
            }
            final int size = targetSize > 0 ? targetSize : 200;
            // Example: path p at a 270 px cell gives the key p#270.
            final String key = path + "#" + size;
            Bitmap cached = CACHE.get(key);
            if (cached != null) {
                imageView.setImageBitmap(cached);
                return;
            }
            // Cleared while decoding so a recycled cell does not keep showing the previous photo.
            imageView.setImageDrawable(null);
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(path, size);
                    if (bitmap != null) {
                        // A failed decode is not cached, so the next load of that path tries
                        // again.
                        CACHE.put(key, bitmap);
                    }
                    // The result is posted even when it is null; if the view is still current it
                    // is then left empty.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // Decodes can finish out of order; the tag check drops a result whose
                            // view has since been bound to another path.
                            if (path.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        private static Bitmap decode(String path, int size) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions; a file that cannot be read leaves them at
            // zero or below, and null is returned.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // Doubles the sample while both halved sides stay at least size. Example: 4000x3000 at
            // size 270 goes to 2, 4 and 8, since 500x375 still fits. At 16 the width would be 250,
            // which is below 270, so the sample stays 8 and the decode is 500x375.
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    /**
     * Called on the main thread after each accepted toggle, with the object held in mPhotos.
     */
    public interface OnPhotoSelectClickListener {
        /**
         * 某张照片的选中状态变了，info.isChoose() 为新状态
         */
        void onPhotoSelectClickListener(PhotoInfo info);
    }
}
