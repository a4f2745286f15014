/*
 * Shows the inspection items of one follow-up plan entry in a three-column grid and hosts one data
 * fragment below it for the selected item. The fragment is chosen by the item's type: images, ECG,
 * blood pressure or PDF. The input is a JSON list of plan entries plus indices passed in the
 * Intent; initExtData parses it, builds the grid, adds the matching fragment and flags the entry
 * as read on the server. Fragments reach back through the public getters and the notify, take and
 * updateDatas methods. Photo capture and gallery picks come back as activity results and are
 * handed to the image fragment for upload, and on exit the shared datas list is re-serialized and
 * returned to the caller only when its JSON differs from what came in.
 */
package com.garvefen.hp.app.followup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.common.selectpic.SelectPhotoActivity;
import com.garvefen.hp.app.followup.datafragments.BloodBiochemicalFragment;
import com.garvefen.hp.app.followup.datafragments.BloodPressureListFragment;
import com.garvefen.hp.app.followup.datafragments.EcgListFragment;
import com.garvefen.hp.app.followup.datafragments.PDFFragment;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.QueryAdviceSuccessEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.EcgBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.utils.CommonUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.FollowUploadDataComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.TopCenterNewGuideComponent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DataActivity extends BaseActivity {

    /** 是否超时随访的Intent参数 */
    public static final String EXT_OVER_TIME_STATUS = "ext_over_time_status";

    /** imgs :图片<br>
     * ecg:心电图<br>
     * bp:血压<br>
     * pdf:PDF报告<br>
     */
    enum FRAGMENT_TAGS {
        /**
         * Each type value doubles as the index of the matching tag in TAGS, so this order and the
         * TAGS array must stay aligned.
         */
        IMG(0), ECG(1), BP(2), PDF(3);

        int type;

        FRAGMENT_TAGS(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Maps a server item type to a mode: 1, 2 and 3 give ECG, BP and PDF, and every other
         * value, including 0 and unknown ones such as 7, falls back to IMG.
         */
        public static FRAGMENT_TAGS getMode(int type) {
            switch (type) {
                case 1:
                    return ECG;
                case 2:
                    return BP;
                case 3:
                    return PDF;
                default:
                    return IMG;
            }
        }

    }

    private TitleLayout titleLayout;
    private FrameLayout fragmentLayout;
    private RecyclerView mRvInspectProject;
    private InspectProjectAdapter mInspectProjectAdapter;

    private Guide mGuide;

    private FragmentManager fragmentManager;

    /**
     * Whole plan list parsed from the "allData" extra; fragments may change it through
     * getDatas/setDatas, and setMyResult serializes it back when the screen is left.
     */
    private List<VisitPlanContentBean> datas;
    /**
     * Index into datas of the plan entry shown; set from the Intent and changed here only through
     * the setter.
     */
    private int plantPosition;
    /**
     * Index of the selected inspection item within that entry; saved across recreation and updated
     * on each grid click.
     */
    private int tagPosition;
    private String operationDate;
    private String followId;
    private String mDoctorId;
    /**
     * Raw incoming JSON kept unchanged so setMyResult can tell whether datas was modified.
     */
    private String oldDtas;

    private int mDeleteFlag;
    /**
     * Inspection item currently shown; its type decides which fragment is added and its
     * vpcInspectionId is sent by updateDatas.
     */
    private InspectionProjectBean minBean;
    /**
     * Fragments added by this activity, keyed by their TAGS string; photo results look up the
     * image fragment here under "imgs".
     */
    private final Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
    private final String[] TAGS = {"imgs", "ecg", "bp", "pdf"};
    private static final int CODE_CAPTURE = 101;
    private static final int CODE_PICK = 102;
    /**
     * File the camera writes to; set before the capture starts and read back when the result
     * arrives.
     */
    private String mTmpPickPath;
    private static final String KEY_TAG_POSITION = "key_tag_position";
    /**
     * nowIndex and lastIndex are indices into TAGS for the fragment shown and the one to hide on
     * the next swap.
     */
    private int nowIndex = 0;
    private int lastIndex = 0;

    /**
     * Backing list of the grid adapter, filled from the selected entry's items;
     * notifyInspectProject may replace or edit it without touching datas.
     */
    private final ArrayList<InspectionProjectBean> mInspectProjects = new ArrayList<>();

    /** 是否超时随访 */
    private boolean isOverTimeFollow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        titleLayout = title();
        titleLayout.setLeftClick(() -> {
            setMyResult();
            finish();
        });
        fragmentLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mRvInspectProject = (RecyclerView) findViewById(R.id.rv_inspectproject);
        // After recreation the saved tag position is written back into the Intent because
        // initExtData reads only the Intent, so this must run before initExtData.
        if (savedInstanceState != null) {
            mTmpPickPath = savedInstanceState.getString(KEY_TMP_PICK_PATH);
            getIntent().putExtra("tagPosition", savedInstanceState.getInt(KEY_TAG_POSITION,
                    getIntent().getIntExtra("tagPosition", 0)));
        }
        initExtData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The temp photo path is kept because the activity may be destroyed while the camera app
        // is in front, and the capture result still needs it.
        outState.putString(KEY_TMP_PICK_PATH, mTmpPickPath);
        outState.putInt(KEY_TAG_POSITION, tagPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CAPTURE:
                final BloodBiochemicalFragment f1;
                // A capture counts only when the temp file exists and is non-empty, whatever the
                // result code is.
                if (TextUtils.isEmpty(mTmpPickPath) || !new File(mTmpPickPath).exists()
                        || new File(mTmpPickPath).length() == 0L) {
                    return;
                }
                // Wraps the single captured file as a one-element list, the form uploadImgEx
                // takes.
                final ArrayList<String> paths = new ArrayList<>();
                f1 = (BloodBiochemicalFragment)fragmentMap.get(TAGS[FRAGMENT_TAGS.IMG.getType()]);
                paths.add(mTmpPickPath);
                f1.uploadImgEx(paths);
                break;
            case CODE_PICK:
                // The picker returns its chosen paths under "key_data"; any exception here, such
                // as one from a missing result Intent, is caught and printed.
                try {
                    ArrayList<String> files = data.getStringArrayListExtra("key_data");
                    final BloodBiochemicalFragment f;
                    f = (BloodBiochemicalFragment)fragmentMap.get(TAGS[FRAGMENT_TAGS.IMG.getType()]);
                    f.uploadImgEx(files);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads every Intent extra, builds the grid and adds the fragment for the selected item; when
     * "allData" is empty it returns false and sets up nothing. A plantPosition or tagPosition
     * outside the lists throws from get.
     */
    private boolean initExtData() {
        // The TypeToken keeps the generic element type so JsonUtils can build a List of
        // VisitPlanContentBean rather than untyped maps.
        Type listType = new TypeToken<List<VisitPlanContentBean>>() {
        }.getType();
        oldDtas = getIntent().getStringExtra("allData");
        if (TextUtils.isEmpty(oldDtas)) {
            return false;
        }
        datas = JsonUtils.fromJson(oldDtas, listType);
        plantPosition = getIntent().getIntExtra("plantPosition", 0);
        tagPosition = getIntent().getIntExtra("tagPosition", 0);
        operationDate = getIntent().getStringExtra("operationDate");
        followId = getIntent().getStringExtra("followId");
        mDeleteFlag = getIntent().getIntExtra("deleteFlag", 0);
        mDoctorId = getIntent().getStringExtra("doctorId");
        isOverTimeFollow = getIntent().getBooleanExtra(EXT_OVER_TIME_STATUS, false);
        minBean = datas.get(plantPosition).getInspectionProject().get(tagPosition);

        mInspectProjects.clear();
        mInspectProjects.addAll(datas.get(plantPosition).getInspectionProject());
        mInspectProjectAdapter = new InspectProjectAdapter();
        mRvInspectProject.setAdapter(mInspectProjectAdapter);
        // Three items per row; setting the current item before the notify makes the first bind
        // highlight the selected cell.
        mRvInspectProject.setLayoutManager(new GridLayoutManager(this, 3));
        mInspectProjectAdapter.setCurrentItem(tagPosition);
        mInspectProjectAdapter.notifyDataSetChanged();

        titleLayout.setTitle(datas.get(plantPosition).getAfterOperationDesc());

        // Fragments restored by the system under any of the four tags are removed in the same
        // transaction that adds the new one, so the frame ends up with a single data fragment.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (String tag : TAGS) {
            Fragment restored = fragmentManager.findFragmentByTag(tag);
            if (restored != null) {
                transaction.remove(restored);
            }
        }

        // Only the fragment for the selected item's type is created; for example, type 2 maps to
        // BP and adds a BloodPressureListFragment under "bp".
        switch (FRAGMENT_TAGS.getMode(minBean.getType())) {
            case IMG:
                fragmentMap.put(TAGS[0], new BloodBiochemicalFragment());
                transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[0]), TAGS[0]);
                break;
            case ECG:
                fragmentMap.put(TAGS[1], new EcgListFragment());
                transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[1]), TAGS[1]);
                break;
            case BP:
                fragmentMap.put(TAGS[2], new BloodPressureListFragment());
                transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[2]), TAGS[2]);
                break;
            case PDF:
                fragmentMap.put(TAGS[3], new PDFFragment());
                transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[3]), TAGS[3]);
                break;
            default:
                break;
        }
        transaction.commit();
        // showFirstView commits its own show transaction after this one and records the shown
        // index in nowIndex for later swaps.
        showFirstView(FRAGMENT_TAGS.getMode(minBean.getType()));
        updatePatientReadFlag();
        return true;
    }

    /**
     * Type 0 asks for camera and storage permission, then opens the camera; any other value asks
     * for storage only, then opens the gallery picker. A refusal only shows a toast.
     */
    public void take(int type) {
        if (type == 0) {// 拍照
            PermissionUtil.requestPermission(this, new String[]{"android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtil.CallBack() {
                @Override
                public void granted() {
                    startCapture();
                }

                @Override
                public void refuse(int code) {
                    toast(R.string.please_agree_carmal_and_file_write_permission);
                }
            });
        } else {// 从图库中选择
            PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionUtil.CallBack() {
                @Override
                public void granted() {
                    startSelectPhoto();
                }

                @Override
                public void refuse(int code) {
                    toast(R.string.please_agree_file_write_permission);
                }
            });
        }
    }

    private void startCapture() {
        mTmpPickPath = FileUtils.getTempImageWebp();
        // A false return from openCapture is reported with a toast.
        if (!CommonUtils.openCapture(this, mTmpPickPath, CODE_CAPTURE)) {
            toast(R.string.create_file_failed);
        }
    }

    /**
     * Opens the picker in multi-select mode with none preselected and at most 5 images; the
     * selection returns through onActivityResult under CODE_PICK.
     */
    private void startSelectPhoto() {
        Intent intent = new Intent(getApplicationContext(), SelectPhotoActivity.class);
        intent.putExtra("key_photo_select_mode", "multi");
        intent.putExtra("key_pic_num", 0);
        intent.putExtra("max_pic_num", 5);
        startActivityForResult(intent, CODE_PICK);
    }

    /**
     * Advances nowIndex through TAGS and wraps after the last one, e.g. 3 becomes 0, then shows
     * that fragment and hides the previous one in two separate transactions. It expects every tag
     * it reaches to have an entry in fragmentMap.
     */
    private void showNextView() {
        nowIndex++;
        if (nowIndex == TAGS.length) {
            nowIndex = 0;
        }
        fragmentManager.beginTransaction().show(fragmentMap.get(TAGS[nowIndex])).commit();
        fragmentManager.beginTransaction().hide(fragmentMap.get(TAGS[lastIndex])).commit();
        lastIndex = nowIndex;
    }

    /**
     * Sets both indices to the tag's type, so a following showNextView hides this fragment.
     */
    private void showFirstView(FRAGMENT_TAGS tag) {
        nowIndex = tag.getType();
        lastIndex = nowIndex;
        fragmentManager.beginTransaction().show(fragmentMap.get(TAGS[tag.getType()])).commit();
    }

    /**
     * Sends one upload record for this follow-up, doctor and minBean's inspection id together with
     * the given item id, type and uri. The loading dialog closes on success or error, and the
     * response body is not examined.
     */
    public void updateDatas(int inspectionProjectId, int type, String uri) {
        showLoading(getString(R.string.uploading));
        HttpEngine.api().updateFollowDetails(followId, mDoctorId, minBean.getVpcInspectionId(), inspectionProjectId, type, uri, "", 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<String>>() {
                    @Override
                    public void onNext(@NonNull Result<String> stringResult) {
                        dismissLoading();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Loads the advice list for the stored user, this follow-up and the entry's post-operation
     * time, and broadcasts a successful non-null result as a QueryAdviceSuccessEvent on the
     * default EventBus.
     */
    private void queryAdviceList() {
        String patientId = SharedUtils.getString("key_user_id");
        String adviceDate = datas.get(plantPosition).getAfterOperationTime();
        HttpEngine.api().queryCheckAdviceList(patientId, followId, adviceDate, mDoctorId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Result<List<AdviceInfo>>>() {
                    @Override
                    public void onNext(Result<List<AdviceInfo>> t) {
                        if (t.isSuccess() && t.result != null) {
                            EventBus.getDefault().post(new QueryAdviceSuccessEvent(t.result));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The title's back button and the system back key both set the result before the screen
        // closes.
        setMyResult();
        super.onBackPressed();
    }

    /**
     * Result 400 means nothing changed; otherwise the result is 200 with the re-serialized list
     * under "datas". The test compares JSON text, so the list counts as changed whenever
     * serialization yields text that differs from the received string.
     */
    private void setMyResult() {
        String newDatas = JsonUtils.toJson(datas);
        if (newDatas.equals(oldDtas)) {
            setResult(400);
        } else {
            Intent i = new Intent();
            i.putExtra("datas", newDatas);
            setResult(200, i);
        }
    }

    public List<VisitPlanContentBean> getDatas() {
        return datas;
    }

    public void setDatas(List<VisitPlanContentBean> datas) {
        this.datas = datas;
    }

    public int getPlantPosition() {
        return plantPosition;
    }

    public void setPlantPosition(int plantPosition) {
        this.plantPosition = plantPosition;
    }

    public int getTagPosition() {
        return tagPosition;
    }

    public void setTagPosition(int tagPosition) {
        this.tagPosition = tagPosition;
    }

    public InspectionProjectBean getMinBean() {
        return minBean;
    }

    public void setMinBean(InspectionProjectBean minBean) {
        this.minBean = minBean;
    }

    public String getFollowId() {
        return followId;
    }

    public String getmDoctorId() {
        return mDoctorId;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public int getDeleteFlag() {
        return mDeleteFlag;
    }

    public boolean isOverTimeFollow() {
        return isOverTimeFollow;
    }

    public void setOverTimeFollow(boolean overTimeFollow) {
        isOverTimeFollow = overTimeFollow;
    }

    /**
     * Tells the server that the selected entry, identified by its vpContentId, has been read; the
     * response is ignored.
     */
    private void updatePatientReadFlag() {
        HttpEngine.api().updatePatientFollowReadFlag(1, 1, datas.get(plantPosition).getVpContentId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Result<String>>() {
                    @Override
                    public void onNext(Result<String> value) {
                        //do nothing
                    }
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }
                });
    }

    /**
     * Replaces the grid's items wholesale and redraws; datas itself is left as it was.
     */
    public void notifyInspectProject(List<InspectionProjectBean> inspectProjects) {
        mInspectProjects.clear();
        mInspectProjects.addAll(inspectProjects);
        mInspectProjectAdapter.notifyDataSetChanged();
    }

    /**
     * Sets upload status 1 or 0 and the ECG list on the grid item at index, then redraws the grid.
     */
    public void notifyInspectProject(int index, boolean isUpload, List<EcgBean> newDatas) {
        mInspectProjects.get(index).setUploadStatus(isUpload ? 1 : 0);
        mInspectProjects.get(index).setEcg(newDatas);
        mInspectProjectAdapter.notifyDataSetChanged();
    }

    /**
     * No advice and at most 6 items selects the upload-data guide; otherwise the top-centre guide
     * is used. For example, 4 items with no advice gives the upload-data guide, and 8 items gives
     * the top-centre one. showNewGuide repeats the same test on the flag passed here.
     */
    public void showGuide(View v, boolean hasAdvice) {
        if (!hasAdvice && mInspectProjects.size() <= 6) {
            showNewGuide(v,false);
        } else {
            showNewGuide(v,true);
        }
    }

    class InspectProjectAdapter extends RecyclerView.Adapter<InspectProjectAdapter.ViewHolder> {

        /**
         * Adapter position of the highlighted cell; -1 means none.
         */
        private int currentItem = -1;

        public void setCurrentItem(int currentItem) {
            this.currentItem = currentItem;
        }

        public int getCurrentItem() {
            return currentItem;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_inspectproject, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The position is captured at bind time and reused by the click handler below.
            final int position1 = holder.getAdapterPosition();
            final InspectionProjectBean inspectionProjectBean = mInspectProjects.get(position1);
            holder.mTvInspectProject.setText(inspectionProjectBean.getInspectionProjectName());
            // An unread item (flag 0) shows the new-message dot.
            if (inspectionProjectBean.getPatientInspectionReadFlag() == 0) {
                holder.mIvNewMessage.setVisibility(View.VISIBLE);
            } else {
                holder.mIvNewMessage.setVisibility(View.GONE);
            }
            if (inspectionProjectBean.getUploadStatus() == 1) {
                holder.mTvInspectProject.setTextColor(0x0FFFFFFF);
            } else {
                holder.mTvInspectProject.setTextColor(0x0FFA74A3);
            }

            // A click marks the item read, makes it current and swaps the data fragment. The
            // fragment under TAGS[nowIndex] is removed from the map and the frame, and a fresh
            // fragment for the clicked type is added, even when the type is unchanged.
            holder.mTvInspectProject.setOnClickListener(view -> {
                currentItem = position1;
                inspectionProjectBean.setPatientInspectionReadFlag(1);
                notifyDataSetChanged();
                tagPosition = position1;
                // minBean is taken from datas rather than the grid list, so both lists must hold
                // the items in the same order.
                minBean = datas.get(plantPosition).getInspectionProject().get(position1);
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment shown = fragmentMap.remove(TAGS[nowIndex]);
                if (shown != null) {
                    transaction.remove(shown);
                }

                switch (FRAGMENT_TAGS.getMode(minBean.getType())) {
                    case IMG:
                        fragmentMap.put(TAGS[0], new BloodBiochemicalFragment());
                        transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[0]), TAGS[0]);
                        break;
                    case ECG:
                        fragmentMap.put(TAGS[1], new EcgListFragment());
                        transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[1]), TAGS[1]);
                        break;
                    case BP:
                        fragmentMap.put(TAGS[2], new BloodPressureListFragment());
                        transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[2]), TAGS[2]);
                        break;
                    case PDF:
                        fragmentMap.put(TAGS[3], new PDFFragment());
                        transaction.add(R.id.frame_layout, fragmentMap.get(TAGS[3]), TAGS[3]);
                        break;
                    default:
                        break;
                }
                transaction.commit();
                showFirstView(FRAGMENT_TAGS.getMode(minBean.getType()));
            });

            // These branches set the final text colour and background for three cases: the
            // selected cell, an uploaded item and an item not yet uploaded.
            if (position1 == currentItem) {
                holder.mTvInspectProject.setBackgroundResource(R.drawable.bg_bt_follow_upload_file_bule);
                holder.mTvInspectProject.setTextColor(0xffffffff);
            } else {
                if (inspectionProjectBean.getUploadStatus() == 1) {
                    holder.mTvInspectProject.setTextColor(0xff12B8F6);
                    holder.mTvInspectProject.setBackgroundResource(R.drawable.bg_bt_follow_upload_file_bule_stroke);
                } else {
                    holder.mTvInspectProject.setTextColor(0xffA7A4A3);
                    holder.mTvInspectProject.setBackgroundResource(R.drawable.bg_bt_follow_unupload_file_stroke);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mInspectProjects.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvInspectProject;
            ImageView mIvNewMessage;

            public ViewHolder(View itemView) {
                super(itemView);
                mTvInspectProject = (TextView) itemView.findViewById(R.id.tv_inspectproject);
                mIvNewMessage = (ImageView) itemView.findViewById(R.id.iv_rad_new_message);
            }
        }
    }

    /**
     * Returns at once when guide flag 2 is stored. Otherwise it builds the highlight around v
     * once, because mGuide is reused, and shows it. Both button callbacks dismiss the guide and
     * store the flag, so later calls return early.
     */
    private void showNewGuide(View v, boolean hasAdvice) {
        boolean showNewGuide = SharedUtils.getNewGuideStatus(2);
        if (showNewGuide) return;
        if (mGuide == null) {
            GuideBuilder builder = new GuideBuilder();
            builder.setTargetView(v)
                    .setAlpha(200)
                    .setHighTargetCorner(20)
                    .setHighTargetPadding(5)
                    .setOverlayTarget(false)
                    .setOutsideTouchable(true);
            // Same test as showGuide: the upload-data component is used only without advice and
            // with at most 6 items, and the top-centre component otherwise.
            if (!hasAdvice && mInspectProjects.size() <= 6) {
                builder.addComponent(new FollowUploadDataComponent(new NewGuideComponent.OnBtnClickListener() {
                    @Override
                    public void onclick() {
                        dismissNewGuide();
                    }

                    @Override
                    public void onSkipClick() {
                        dismissNewGuide();
                    }
                }, getString(R.string.click_upload_file)).setNextButtonText(getString(R.string.i_know))
                        .setSkipVisiblity(View.GONE));
            } else {
                builder.addComponent(new TopCenterNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
                    @Override
                    public void onclick() {
                        dismissNewGuide();
                    }

                    @Override
                    public void onSkipClick() {
                        dismissNewGuide();
                    }
                }, getString(R.string.click_upload_file)).setNextButtonText(getString(R.string.i_know))
                        .setSkipVisiblity(View.GONE));
            }
            mGuide = builder.createGuide();
            mGuide.setShouldCheckLocInWindow(true);// 检查高亮目标是否在window内
            mGuide.show(this);
        }
    }

    /**
     * The flag is stored only after a guide was actually shown and dismissed, which is what keeps
     * showNewGuide from showing it again.
     */
    private void dismissNewGuide() {
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 2);
        }

    }

}
