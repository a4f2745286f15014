/*
 * Lets the user pick photos, first choosing a folder in PhotoFolderFragment and then images in
 * PhotoFragment, with backInt tracking which of the two is showing. Each tapped photo is reported
 * back here and kept in hasList, limited by the single or multi mode and the count and max-count
 * extras. The right title button either returns the chosen absolute paths as the "key_data"
 * result, or in "timely" mode with a sticky ConsultingPayParameterEntity, turns each image into a
 * local chat message. Each message is stored in DataBaseHelper and posted as a sticky
 * SendOneMessageEvent before the activity finishes. EventBus is registered in onCreate so the
 * sticky entity is delivered, and unregistered in onDestroy.
 */
package com.garvefen.hp.app.common.selectpic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.baseutils.javatools.uother.ObjectQuickFunction;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.common.selectpic.bean.PhotoInfo;
import com.garvefen.hp.app.common.selectpic.bean.PhotoSerializable;
import com.garvefen.hp.app.common.selectpic.fragment.PhotoFolderFragment;
import com.garvefen.hp.app.common.selectpic.fragment.PhotoFragment;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.event.SendOneMessageEvent;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.view.TitleLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPhotoActivity extends BaseActivity implements PhotoFolderFragment.OnPageLoadingClickListener,
        PhotoFragment.OnPhotoSelectClickListener, View.OnClickListener {
    /**
     * Any mode value other than MULTI_MODE, including a missing extra, gives single mode.
     */
    public static final String KEY_MODE = "key_photo_select_mode";
    //最多支持选择的照片数量的key
    public static final String KEY_MAX_NUM = "max_pic_num";
    //当前已经选择了几个图片的key
    public static final String KEY_NUM = "key_pic_num";

    //多选模式
    public static final String MULTI_MODE = "multi";
    //单选模式
    public static final String SINGLE_MODE = "single";
    private boolean isSingle;
    /**
     * Pictures already chosen before this screen opened; added to hasList's size for both the
     * limit check and the title counter.
     */
    private int count;
    /**
     * Upper limit on count plus new picks; defaults to 1 when the extra is absent.
     */
    private int maxCount;
    private FragmentManager manager;
    private PhotoFolderFragment photoFolderFragment;
    /**
     * Photos picked in the currently open folder; cleared by backToFolder, so a selection never
     * survives leaving a folder.
     */
    private List<PhotoInfo> hasList;
    /**
     * Navigation depth: 0 while the folder list shows, 1 while a photo grid shows. Raised in
     * onPageLoadingClickListener, lowered in backToFolder.
     */
    private int backInt = 0;
    /**
     * Set on the first confirming tap that has a selection, so further taps cannot start a second
     * round of processing while the activity is finishing.
     */
    private boolean isSending = false;
    private TitleLayout titleLayout;

    private ArrayList<LocalMessageInfo> mPicLocalMessages;
    /**
     * Paths from the "chooseImgPath" extra, handed to both fragments under "filter".
     */
    private ArrayList<String> choosePictures = null;

    /**
     * Sticky subscriber, so an entity posted before this activity registered is still delivered at
     * registration in onCreate; only used by the timely branch of mRightRunnable.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void doAddAtta(ConsultingPayParameterEntity entity) {
        this.entity = entity;
    }

    /**
     * Left title button behaves like the back key: finish from the folder list, return to it from
     * a photo grid.
     */
    private Runnable mLeftRunnable = new Runnable() {
        @Override
        public void run() {
            if (backInt == 0) {
                finish();
            } else if (backInt == 1) {
                backToFolder();
            }
        }
    };

    /**
     * Read from the "timely" extra; together with a non-null entity it selects the
     * message-building path instead of returning paths.
     */
    private boolean timelyPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectphoto);
        EventBus.getDefault().register(this);

        timelyPay = getIntent().getBooleanExtra("timely", false);
        if (timelyPay) {
            // Registers this activity with ActivityTaskManager under the "timely" key.
            ActivityTaskManager.insertActivity("timely", this);
        }
        choosePictures = ObjectQuickFunction.isNullInit(getIntent().getStringArrayListExtra("chooseImgPath"));

        titleLayout = title();
        titleLayout.setTitle(R.string.lbl_plz_choose_pic);
        titleLayout.setLeftClick(mLeftRunnable);
        titleLayout.setRightClick(mRightRunnable);

        isSingle = !MULTI_MODE.equals(getIntent().getStringExtra(KEY_MODE));
        count = getIntent().getIntExtra(KEY_NUM, 0);
        maxCount = getIntent().getIntExtra(KEY_MAX_NUM, 1);

        if (isSingle) {
            titleLayout.setRightText(getString(R.string.finish));
        } else {
            // With count 2 and maxCount 9 the format receives 2 and 9; onPhotoSelectClickListener
            // rewrites the same text as picks change.
            String text = String.format(getString(R.string.btn_number_finish), count, maxCount);
            titleLayout.setRightText(text);
        }
        // Fills the DisplayMetrics object held by DensityUtils with this screen's metrics.
        this.getWindowManager().getDefaultDisplay().getMetrics(DensityUtils.getDisplayMetrics());

        manager = getSupportFragmentManager();
        mPicLocalMessages = new ArrayList<>();
        hasList = new ArrayList<>();
        photoFolderFragment = new PhotoFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filter", choosePictures);
        photoFolderFragment.setArguments(bundle);
        photoFolderFragment.setOnPageLoadingClickListener(this);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.body, photoFolderFragment);
        // The folder fragment is the base back-stack entry; backToFolder pops back to it without
        // removing it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private Runnable mRightRunnable = new Runnable() {
        @Override
        public void run() {
            // With nothing selected only a toast is shown; otherwise the absolute paths of hasList
            // are collected in selection order.
            if (hasList.size() > 0) {
                if (!isSending) {
                    isSending = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(getString(R.string.pic_handle_please_wait), false);
                        }
                    });

                    ArrayList<String> strs = new ArrayList<>();
                    for (PhotoInfo photoInfo : hasList) {
                        strs.add(photoInfo.getPathAbsolute());
                    }
                    // Requires the sticky entity; without it the paths go back to the caller as
                    // "key_data" with RESULT_OK, even when timelyPay is set.
                    if (timelyPay && entity != null) {
                        entity.files = strs;
                        getImgLocalMessageInfo(entity);
                    } else {
                        dismissLoading();
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("key_data", strs);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            } else {
                isSending = false;
                toast(R.string.plz_choose_pic);
            }
        }
    };

    @Override
    public void onPageLoadingClickListener(List<PhotoInfo> list) {
        // Called when a folder is tapped. Every photo's chosen flag is reset so flags from an
        // earlier visit are not shown. The folder fragment is hidden rather than removed, keeping
        // its state for the return trip.
        PhotoFragment photoFragment = new PhotoFragment(isSingle);
        photoFragment.setOnPhotoSelectClickListener(this);
        Bundle bundle = new Bundle();
        PhotoSerializable photoSerializable = new PhotoSerializable();
        for (PhotoInfo photoInfo : list) {
            photoInfo.setChoose(false);
        }
        photoSerializable.setList(list);

        bundle.putInt(KEY_NUM, count);
        bundle.putInt(KEY_MAX_NUM, maxCount);
        bundle.putStringArrayList("filter", choosePictures);
        bundle.putSerializable("list", photoSerializable);
        photoFragment.setArguments(bundle);
        // Hiding is committed on its own and not added to the back stack, which is why
        // backToFolder shows the folder fragment explicitly.
        manager.beginTransaction().hide(photoFolderFragment).commit();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.body, photoFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
        backInt++;
    }

    @Override
    public void onPhotoSelectClickListener(PhotoInfo info) {
        if (isSingle) {
            hasList.clear();
            if (info.isChoose()) {
                hasList.add(info);
            } else {
                hasList.remove(info);
            }
        } else {
            // Below the limit a tap toggles; at the limit only removal works. With count 2,
            // maxCount 3 and one pick, 2+1 is not below 3, so a new photo is ignored while tapping
            // the picked one removes it.
            if (count + hasList.size() < maxCount) {
                if (hasList.contains(info)) {
                    hasList.remove(info);
                } else {
                    hasList.add(info);
                }
            } else {
                if (hasList.contains(info)) {
                    hasList.remove(info);
                }
            }
            int number = count + hasList.size();
            String text = String.format(getString(R.string.btn_number_finish), number, maxCount);
            titleLayout.setRightText(text);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key from the folder list finishes; from a photo grid it returns to the folders.
        if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 0) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && backInt == 1) {
            backToFolder();
        }
        return false;
    }

    /**
     * 返回到父目录
     */
    private void backToFolder() {
        // Drops the selection together with the photo grid, shows the folder fragment again, then
        // pops every back-stack entry above id 0 while keeping that entry.
        backInt--;
        hasList.clear();
        manager.beginTransaction().show(photoFolderFragment).commit();
        manager.popBackStack(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Each path is processed on an io thread. The bitmap is decoded only to read its size, files
     * that fail to decode are skipped via an empty Observable, and thumbnail dimensions are
     * computed. The image is wrapped in NormalMessageInfo JSON and a LocalMessageInfo. Results
     * arrive on the main thread one per image.
     */
    private void getImgLocalMessageInfo(ConsultingPayParameterEntity entity) {
        Observable.fromIterable(entity.files)
                .compose(applyDestroyEvent())
                .flatMap(new Function<String, ObservableSource<LocalMessageInfo>>() {
                    @Override
                    public ObservableSource<LocalMessageInfo> apply(String small_img_url) throws Exception {

                        XJKLog.d(TAG, "*************************deal img start = " + System.currentTimeMillis());
                        Bitmap bitmap = BitmapFactory.decodeFile(small_img_url);
                        if (bitmap == null) {
                            return Observable.empty();
                        }
                        int imgHeight = bitmap.getHeight(); // 源图高度
                        int imgWidth = bitmap.getWidth(); // 源图宽度
                        bitmap.recycle();
                        // 按固定大小对宽高进行缩放
                        int toHeight; // 最终的高度
                        int toWidth; // 最终的宽度
                        // 说明源图中高度大于宽度
                        if ((imgHeight > imgWidth) && (imgHeight > 150)) {
                            toHeight = 150;
                            toWidth = imgWidth * 150 / imgHeight;
                        } else if ((imgWidth > imgHeight) && (imgWidth > 280)) {
                            toWidth = 280;
                            toHeight = imgHeight * 280 / imgWidth;
                        } else if (imgWidth == imgHeight) {
                            if (imgHeight > 150) {
                                toHeight = 150;
                                toWidth = 150;
                            } else {
                                toHeight = imgHeight;
                                toWidth = imgWidth;
                            }
                        } else {
                            toHeight = imgHeight;
                            toWidth = imgWidth;
                        }

                        NormalMessageInfo normalMessageInfo = new NormalMessageInfo();
                        normalMessageInfo.type = "img";
                        normalMessageInfo.small_img_url = small_img_url;
                        normalMessageInfo.smallWidth = toWidth;
                        normalMessageInfo.smallHeight = toHeight;
                        normalMessageInfo.sender = 1;
                        normalMessageInfo.senderUserId = SharedUtils.getString("key_user_id");
                        NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                        // At this stage the file id is just the local path.
                        params.fileId = small_img_url;
                        normalMessageInfo.params = params;

                        return Observable.just(getsendLocalMessageInfo(
                                entity,
                                "app:msg",
                                new Gson().toJson(normalMessageInfo), small_img_url));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<LocalMessageInfo>() {
                    @Override
                    public void onNext(LocalMessageInfo localMessageInfo) {
                        // Runs on the main thread because of observeOn; each image is stored
                        // before its event is posted.
                        DataBaseHelper.getInstance().insert(localMessageInfo);

                        // Sticky posting keeps only the latest event of this type, so with several
                        // images a late subscriber sees just the last one.
                        EventBus.getDefault().postSticky(new SendOneMessageEvent(entity.consultId, localMessageInfo));
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                        Intent intent = new Intent();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Builds the pending record for one image. The id is consultId followed by the current
     * milliseconds, e.g. consultId "c7" at time 1234 gives "c71234". The same id and time are
     * passed to getMessageByContent, and consultId is given for both of its target arguments.
     */
    public LocalMessageInfo getsendLocalMessageInfo(ConsultingPayParameterEntity entity, String type,
                                                    String normalMessageInfo, String localPath) {
        long currentTime = System.currentTimeMillis();

        Message message =
                RYIMManager.getManager().getdBmanager().getMessageByContent(
                        RYIMManager.MsgDirection.OUT, entity.consultId + String.valueOf(currentTime), type,
                        entity.consultId, entity.consultId, SharedUtils.getString("key_user_id"),
                        normalMessageInfo, currentTime);

        LocalMessageInfo localMessageInfo = new LocalMessageInfo();
        localMessageInfo.consultId = entity.consultId;
        // Starts as not sent, not synced and not uploaded, with isNeedSend set.
        localMessageInfo.isSendRYSuccess = false;
        localMessageInfo.isSyncServerSuccess = false;
        localMessageInfo.localPath = localPath;
        localMessageInfo.messageId = entity.consultId + String.valueOf(currentTime);
        localMessageInfo.sendTime = currentTime;
        // The Message from getMessageByContent is stored as Gson JSON next to the raw
        // NormalMessageInfo JSON.
        localMessageInfo.message = new Gson().toJson(message);
        localMessageInfo.normalMessageInfo = normalMessageInfo;
        localMessageInfo.type = type;
        localMessageInfo.isNeedSend = true;
        localMessageInfo.isUploadSuccess = false;
        return localMessageInfo;
    }
    /**
     * Null until the sticky ConsultingPayParameterEntity arrives; mRightRunnable checks it before
     * taking the message path.
     */
    private ConsultingPayParameterEntity entity;
}
