/*
 * Lets the user add, edit or view an ECG record's remark, made of preset tags in three groups
 * (symptom, emotion, diet) plus free text. getInputStr splits an incoming comma-separated remark
 * into chosen tags and leftover text, and these seed RemakeTagAdapter, whose list shows one row
 * per tag group and a final text-input row. The adapter owns the selection and the text, and
 * reports each change through OnRemarkChangeListener to onRemarkChange, which styles the reset
 * button. Save rebuilds the string with getRemake and sends it through ECGPresenter.updateEcgInfo;
 * onRemarkUpdateSuccess returns the updated record with result code 1002. A stored "related_user"
 * value hides the save button.
 */
package com.garvefen.hp.app.ecg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.TagView;

import java.util.ArrayList;
import java.util.List;

public class ModifyRemarkActivity extends BaseActivity implements ECGView, View.OnClickListener {

    /**
     * Holds the remark passed in the intent; getRemake overwrites it with the rebuilt string when
     * saving.
     */
    String remark;
    private TextView btnSave;
    private TextView btnReset;
    private ECGPresenter ecgPresenter;
    String fileId;
    String userId;
    /**
     * Collect flag from the intent, 0 when absent, forwarded unchanged to updateEcgInfo on save.
     */
    int isCollect;
    private ECGInfo ecgInfo;

    private RecyclerView mRvRemake;
    /**
     * Group titles and icons are parallel lists indexed by adapter row (0 symptom, 1 emotion, 2
     * diet), and their size also sets how many tag rows the adapter shows.
     */
    private ArrayList<String> mTagList;
    private ArrayList<Integer> mTagIconList;
    private ArrayList<String> mSymptomTag;
    private ArrayList<String> mEmotionTag;
    private ArrayList<String> mDietTag;
    private RemakeTagAdapter mAdapter;

    /**
     * Non-empty when a related user is stored, which puts the screen in view-only mode.
     */
    private String mCheckUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN shifts the window instead of resizing it, so the text row at the bottom of
        // the list stays visible while the keyboard is open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.modify_remark_ac_layout);
        // initView must come first, because initData reads btnSave and mRvRemake, and the adapter
        // callbacks it creates touch btnReset.
        initView();
        initData();
        initEvent();
        // Runs after initData; in view-only mode it keeps the title set there.
        setTitleByRemark();
    }

    private void initEvent() {
        btnSave.setOnClickListener(this);
        btnReset.setOnClickListener(this);
    }

    private void initData() {
        remark = getIntent().getStringExtra("remark");
        fileId = getIntent().getStringExtra("fileId");
        userId = getIntent().getStringExtra("userId");
        isCollect = getIntent().getIntExtra("isCollect", 0);
        // The record arrives as JSON and is handed to updateEcgInfo on save.
        ecgInfo = JsonUtils.fromJson(getIntent().getStringExtra("ecgInfo"), ECGInfo.class);

        //标签数据
        mTagList = new ArrayList<>();
        mTagIconList = new ArrayList<>();
        mTagList.add(getString(com.garvefen.hp.R.string.symptom));
        mTagIconList.add(com.garvefen.hp.R.drawable.ic_symptom);
        mTagList.add(getString(com.garvefen.hp.R.string.emotion));
        mTagIconList.add(com.garvefen.hp.R.drawable.ic_mood);
        mTagList.add(getString(com.garvefen.hp.R.string.diet));
        mTagIconList.add(com.garvefen.hp.R.drawable.ic_diet);

        //症状标签
        mSymptomTag = new ArrayList<>();
        // These strings are compared exactly against saved remark pieces in getInputStr, so if a
        // resource text changes, older remarks that use it load back as free text.
        mSymptomTag.add(getString(com.garvefen.hp.R.string.no_premonitory_chest_pain));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.chest_pain_after_exercise));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.chest_tightness));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.dizzy));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.fatigue));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.nausea));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.palpitation));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.shortness_of_breath));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.loss_of_appetite));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.cold_and_fever));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.hyperhidrosis));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.vomit));
        mSymptomTag.add(getString(com.garvefen.hp.R.string.good));

        //情绪标签
        mEmotionTag = new ArrayList<>();
        mEmotionTag.add(getString(com.garvefen.hp.R.string.nervous));
        mEmotionTag.add(getString(com.garvefen.hp.R.string.anxious));
        mEmotionTag.add(getString(R.string.calm));
        mEmotionTag.add(getString(com.garvefen.hp.R.string.cheerful));
        mEmotionTag.add(getString(com.garvefen.hp.R.string.anger));
        mEmotionTag.add(getString(com.garvefen.hp.R.string.lose));
        mEmotionTag.add(getString(com.garvefen.hp.R.string.other));

        //饮食标签
        mDietTag = new ArrayList<>();
        mDietTag.add(getString(com.garvefen.hp.R.string.drink_wine));
        mDietTag.add(getString(com.garvefen.hp.R.string.smoking));

        mCheckUserId = SharedUtils.getString("related_user");

        // The presenter is created only once, and this activity, which implements ECGView, is
        // passed as its first argument.
        if (ecgPresenter == null) {
            ecgPresenter = applyPresenter(new ECGPresenter(this, null));
        }

        // In view-only mode the save button is removed and the check title is set.
        if (!StringUtils.isEmpty(mCheckUserId)) {
            btnSave.setVisibility(View.GONE);
            title().setTitle(com.garvefen.hp.R.string.check_remake);
        }

        // A non-empty remark is parsed into tags and text; otherwise the adapter starts with no
        // tags and empty text.
        if (!TextUtils.isEmpty(remark)) {
            getInputStr();
        } else {
            mAdapter = new RemakeTagAdapter(null, "",
                    (tags, inputStr) -> onRemarkChange(tags, inputStr));
        }

        mRvRemake.setLayoutManager(new LinearLayoutManager(this));
        mRvRemake.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reset is enabled when at least one tag is chosen or the text is non-empty, because && binds
     * tighter than ||. Example: no tags with text "a" enables it, tags [X] with text "" enables
     * it, and null tags with text "" disable it.
     */
    private void onRemarkChange(ArrayList<String> tags, String inputStr) {
        boolean enabled = tags != null && !tags.isEmpty() || !TextUtils.isEmpty(inputStr);
        // Returns early when the state is unchanged, so repeated callbacks (one per keystroke) do
        // not reapply the background and text color.
        if (enabled == btnReset.isEnabled()) return;
        btnReset.setEnabled(enabled);
        if (enabled) {
            btnReset.setBackgroundResource(R.drawable.shape_c100_blue);
            btnReset.setTextColor(Color.WHITE);
        } else {
            btnReset.setBackgroundResource(R.drawable.shape_c100_gray);
            btnReset.setTextColor(Color.parseColor("#707070"));
        }
    }

    /**
     * Splits remark on ASCII commas: each piece equal to a preset tag from any group goes to the
     * chosen list, and every other piece is rejoined with commas as free text. Example: if X is a
     * preset tag, "X,hello,world" gives chosen [X] and text "hello,world".
     */
    private void getInputStr() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(mEmotionTag);
        list.addAll(mSymptomTag);
        list.addAll(mDietTag);

        String inputTag = "";
        String regex = ",";
        String[] tempTag = remark.split(regex);
        List<String> chooseTag = new ArrayList<>();
        for (String s : tempTag) {
            boolean isMatch = false;
            for (int j = 0; j < list.size(); j++) {
                if (s.equals(list.get(j))) {
                    chooseTag.add(s);
                    isMatch = true;
                    break;
                }
            }
            if (!isMatch) {
                inputTag += s + ",";
            }
        }
        // Drops the comma appended after the last free-text piece; this is skipped when every
        // piece matched a tag.
        if (!TextUtils.isEmpty(inputTag)) {
            inputTag = inputTag.substring(0, inputTag.length() - 1);
        }
        // This and initData's else branch both assign mAdapter, which initData attaches right
        // after.
        mAdapter = new RemakeTagAdapter(chooseTag, inputTag,
                (tags, inputStr) -> onRemarkChange(tags, inputStr));
    }

    private void initView() {
        btnSave = (TextView) findViewById(com.garvefen.hp.R.id.btn_save);
        btnReset = (TextView) findViewById(R.id.btn_reset);
        mRvRemake = (RecyclerView) findViewById(com.garvefen.hp.R.id.rv_remake);
    }

    /**
     * Does nothing in view-only mode; otherwise an empty remark selects the add title and a
     * non-empty one selects the modify title.
     */
    private void setTitleByRemark() {
        if (!StringUtils.isEmpty(mCheckUserId)) {
            return;
        }
        if (TextUtils.isEmpty(remark)) {
            title().setTitle(com.garvefen.hp.R.string.add_remake);
        } else {
            title().setTitle(com.garvefen.hp.R.string.modify_remake);
        }
    }

    @Override
    public void notifySample(int sampleindex) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo ecgInfo, boolean isSuccess) {

    }

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo info) {
    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData bytes) {

    }

    @Override
    public void onDecodeError() {

    }

    @Override
    public void onDecodeBig(long totalPointCount, long startIndex, float[] readPoints) {

    }

    @Override
    public void confirmAfSuccess(String resultId) {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> rrInterval) {

    }

    @Override
    public void onCollectError(String error) {

    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo ecgInfo) {

    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo ecgInfo, String remark) {
        // Sends back the updated record as JSON and its dataRemark under "ext_ecg_remake" with
        // result code 1002, then closes the screen.
        Intent data = new Intent();
        data.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
        data.putExtra("ext_ecg_remake", ecgInfo.dataRemark);
        setResult(1002, data);
        finish();
    }

    @Override
    public void onError(String error) {
        // Presenter errors are only shown as a toast, and the screen stays open.
        toast(error);
    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String remark) {

    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo info) {

    }

    @Override
    public void onGeneratrOrderFailed(String msg) {

    }

    @Override
    public void onClick(View view) {
        // Save sends the rebuilt remark together with the record, file id, user id and collect
        // flag from the intent. Reset clears the text and then the tags, and each step fires the
        // change callback and refreshes the list.
        switch (view.getId()) {
            case R.id.btn_save:
                ecgPresenter.updateEcgInfo(ecgInfo, fileId, userId, 0, isCollect, getRemake(), true, "");
                break;
            case R.id.btn_reset:
                mAdapter.resetInputRemake();
                mAdapter.resetChooseTag();
                break;
        }
    }

    /**
     * Rebuilds remark as each chosen tag followed by an ASCII comma, then the trimmed text with
     * its ASCII commas turned into full-width ones, so the text stays one piece when getInputStr
     * splits it again. Example: tags [X, Y] with text " a,b " give "X,Y,a，b". With empty text the
     * result is "X,Y,", and split drops the trailing empty piece on reload.
     */
    private String getRemake() {
        remark = "";
        String inputRemake = mAdapter.getInputRemake();
        inputRemake = inputRemake.trim().replaceAll(",", "，");
        List<String> chooseTag = mAdapter.getChooseTag();
        if (chooseTag != null && chooseTag.size() > 0) {
            for (int i = 0; i < chooseTag.size(); i++) {
                remark += chooseTag.get(i) + ",";
            }
        }
        remark += inputRemake;

        return remark;
    }

    /**
     * Holds the editable state, the chosen tags and the typed text. Rows 0 to 2 are tag groups and
     * the last row is the text field; every change calls the listener, and tag changes also
     * refresh all rows.
     */
    class RemakeTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Live selection list: getChooseTag and the listener receive this same object, and
         * resetChooseTag clears it in place.
         */
        private ArrayList<String> mChooseRemake;
        private String mInputRemake;

        Context mContext;
        private OnRemarkChangeListener callback;

        public String getInputRemake() {
            return mInputRemake;
        }

        /**
         * Stores the text and notifies only when it actually changes, so the same text echoed back
         * from the bound EditText does not fire the listener again.
         */
        public void setInputRemake(String inputRemark) {
            if (!TextUtils.equals(inputRemark, mInputRemake)) {
                mInputRemake = inputRemark;
                if (callback != null) {
                    callback.onChange(mChooseRemake, mInputRemake);
                }
            }
        }

        /**
         * Setting null and then refreshing makes the EditText rebind with no text.
         */
        public void resetInputRemake() {
            setInputRemake(null);
            mAdapter.notifyDataSetChanged();
        }

        public List<String> getChooseTag() {
            return mChooseRemake;
        }

        public void resetChooseTag() {
            mChooseRemake.clear();
            if (callback != null) callback.onChange(mChooseRemake, mInputRemake);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The listener is set before setInputRemake so the first text value is reported. Because
         * mChooseRemake is created afterwards, that first report, made whenever remarkInput is
         * non-null, carries null tags, which onRemarkChange treats as none. A second report
         * follows only when initial tags exist.
         */
        RemakeTagAdapter(List<String> remarkTag, String remarkInput, OnRemarkChangeListener callback) {
            setOnRemarkChangeListener(callback);
            setInputRemake(remarkInput);
            mChooseRemake = new ArrayList<>();
            if (remarkTag != null && remarkTag.size() > 0) {
                mChooseRemake.addAll(remarkTag);
                if (callback != null)
                    callback.onChange(mChooseRemake, mInputRemake);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Type 1 inflates a tag-group row and type 2 the text row; mContext is kept here
            // because onBindViewHolder inflates each tag chip with it.
            if (viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_ecg_remake,
                        viewGroup, false);
                mContext = viewGroup.getContext();
                return new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_modify_remake,
                        viewGroup, false);
                mContext = viewGroup.getContext();
                return new EditViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;

                // Position indexes mTagIconList and mTagList directly, which works because tag
                // rows occupy positions 0 to mTagList.size()-1.
                viewHolder.tagIcon.setImageResource(mTagIconList.get(position));
                viewHolder.tagTitle.setText(mTagList.get(position));

                // Chips are rebuilt from scratch on every bind, and clearing first keeps a
                // recycled row from stacking old chips.
                viewHolder.tagView.removeAllViews();
                final ArrayList<String> list = new ArrayList<>();
                // Position picks the group: 0 symptoms, 1 emotions, anything else diet.
                if (position == 0) {
                    list.addAll(mSymptomTag);
                } else if (position == 1) {
                    list.addAll(mEmotionTag);
                } else {
                    list.addAll(mDietTag);
                }

                for (int i = 0; i < list.size(); i++) {
                    boolean isChoose = false;
                    TextView text = (TextView) View.inflate(mContext, R.layout.list_item_tag, null);
                    final String content = list.get(i);
                    text.setText(content);
                    text.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Toggles this chip's text in the selection, removing it if present
                            // and adding it otherwise. It then notifies the listener and refreshes
                            // every row so the highlights follow.
                            if (mChooseRemake != null && mChooseRemake.size() > 0) {
                                boolean isChoose = false;
                                for (int i = 0; i < mChooseRemake.size(); i++) {
                                    if (mChooseRemake.get(i).equals(content)) {
                                        isChoose = true;
                                        break;
                                    }
                                }
                                if (isChoose) {
                                    mChooseRemake.remove(content);
                                } else {
                                    mChooseRemake.add(content);
                                }
                            } else {
                                mChooseRemake.add(content);
                            }
                            if (callback != null)
                                callback.onChange(mChooseRemake, mInputRemake);
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    // Chosen chips get the highlighted background and text color, and the rest get
                    // the plain background and color.
                    if (mChooseRemake != null && mChooseRemake.size() > 0) {
                        for (int j = 0; j < mChooseRemake.size(); j++) {
                            if (mChooseRemake.get(j).equals(content)) {
                                isChoose = true;
                                break;
                            }
                        }
                        if (isChoose) {
                            text.setBackgroundResource(R.drawable.bg_tag_ecg_remake_choose);
                            text.setTextColor(0xFFFFB206);
                        } else {
                            text.setBackgroundResource(R.drawable.bg_tag_ecg_remake);
                            text.setTextColor(0xFF787878);
                        }
                    } else {
                        text.setBackgroundResource(R.drawable.bg_tag_ecg_remake);
                        text.setTextColor(0xFF787878);
                    }
                    viewHolder.tagView.addView(text);
                }
            } else {
                final EditViewHolder editHolder = (EditViewHolder) holder;
                // setText runs while this holder's previous watcher is still attached, so the text
                // flows back through setInputRemake, where an unchanged value fires nothing.
                editHolder.mEtRemake.setText(mInputRemake);
                // A recycled holder still carries its last watcher; removing it keeps one watcher
                // per field, so each keystroke updates the state once.
                if (editHolder.mWatcher != null) {
                    editHolder.mEtRemake.removeTextChangedListener(editHolder.mWatcher);
                }
                editHolder.mWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Updates the character counter and stores the text on every change.
                        editHolder.mTvTextLength.setText(s.toString().length() + "");
                        setInputRemake(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editHolder.mEtRemake.addTextChangedListener(editHolder.mWatcher);
            }
        }

        @Override
        public int getItemCount() {
            // There is always one more row than there are tag groups: three groups give four rows,
            // the last being the text field.
            return mTagList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the tag groups is the text row (type 2); every other
            // position is a tag row (type 1).
            if (position == mTagList.size()) {
                return 2;
            } else {
                return 1;
            }
        }

        class EditViewHolder extends RecyclerView.ViewHolder {

            EditText mEtRemake;
            TextView mTvTextLength;
            TextWatcher mWatcher;

            public EditViewHolder(View itemView) {
                super(itemView);
                mEtRemake = (EditText) itemView.findViewById(R.id.et_remark);
                mTvTextLength = (TextView) itemView.findViewById(R.id.remarkNum);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView tagIcon;
            TextView tagTitle;
            TagView tagView;

            public ViewHolder(View itemView) {
                super(itemView);
                tagIcon = (ImageView) itemView.findViewById(R.id.iv_item_ecg_remake);
                tagTitle = (TextView) itemView.findViewById(R.id.tv_remake_title);
                tagView = (TagView) itemView.findViewById(R.id.tag_view);
            }
        }

        public void setOnRemarkChangeListener(OnRemarkChangeListener callback) {
            this.callback = callback;
        }

    }

    public interface OnRemarkChangeListener {
        /**
         * Receives the adapter's own selection list, which is null during construction, and the
         * current text.
         */
        void onChange(ArrayList<String> chooseCount, String inputStr);
    }

}
