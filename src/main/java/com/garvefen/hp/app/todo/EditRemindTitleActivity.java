/*
 * Lets the user type a reminder title or pick one from a stored history of earlier titles, and
 * returns the chosen title to the caller. The history is a JSON string array kept through
 * SharedUtils and shown as tappable tags. A TextWatcher keeps mChooseTag equal to the edit field's
 * text, so every path that changes the field also changes the selection. initTagView reads that
 * selection to highlight the matching tag, and saveData reads it to store and return the title.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.TagView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EditRemindTitleActivity extends BaseActivity {
    //标签操作
    private TagView mTitleTagView;
    //提醒标题
    private EditText mEtTitle;
    private String mChooseTag;  //选择的标签
    /**
     * Title history as loaded from and written back to the stored JSON; stays null when nothing is
     * stored or parsing yields null, and saveData keeps it to at most 10 entries.
     */
    private ArrayList<String> mTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_remind_title);
        initView();
    }

    private void initView() {
        title().setTitle(getString(R.string.remind_title));
        mTitleTagView = findViewById(R.id.tag_title);
        mEtTitle = findViewById(R.id.et_title);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        // The watcher is attached before initData runs, so the setText calls made there and later
        // all pass through it and update mChooseTag.
        mEtTitle.addTextChangedListener(mTextWatcher);
        initData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear:
                //清除标题
                mEtTitle.setText("");
                // setText("") has already set mChooseTag to empty through the watcher, so the
                // redraw shows every tag unhighlighted.
                initTagView();
                break;
            case R.id.tv_save:
                //保存信息
                saveData();
                break;
        }
    }

    private void initData() {
        // The incoming title is shown in the field, and if it matches a stored title that tag is
        // drawn highlighted.
        mChooseTag = getIntent().getStringExtra("ext_remind_title");
        //设置输入框标题
        mEtTitle.setText(mChooseTag);
        //设置标签
        String json = SharedUtils.getString("key_remind_title_list");
        // An empty or missing stored string skips parsing and leaves mTitles null, so no tags are
        // drawn.
        if(!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            mTitles = new Gson().fromJson(json, type);
            if(mTitles != null && mTitles.size() > 0) {
                initTagView();
            }
        }
    }
    
    /**
     * 把已有的标签填充到标签View里
     */
    private void initTagView() {
        // With no history the tag area is left as it is, without being cleared.
        if(mTitles == null || mTitles.size() <= 0) {
            return;
        }
        // Removing the old tag views first stops each redraw after a tap or a clear from adding a
        // second copy of every tag.
        mTitleTagView.removeAllViews();
        for (int i = 0; i < mTitles.size(); i++) {
            View tagView = View.inflate(this, R.layout.list_item_tag, null);
            TextView tvTag = tagView.findViewById(R.id.tv_tag);
            //保存标签
            final String title = mTitles.get(i);
            // Only an exact, case-sensitive match with the current selection gets the blue
            // background and white text; every other tag gets the outlined style.
            tvTag.setText(title);
            //设置样式
            if(!TextUtils.isEmpty(mChooseTag) && mChooseTag.equals(title)) {
                tvTag.setBackgroundResource(R.drawable.bg_remind_blue);
                tvTag.setTextColor(Color.WHITE);
            }
            else {
                tvTag.setBackgroundResource(R.drawable.bg_remind_stroke);
                tvTag.setTextColor(0xFF787878);
            }
            //标签点击事件
            tvTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This setText fires the watcher, which sets mChooseTag to this title
                        // before the redraw below, so the tapped tag becomes the highlighted one.
                        mEtTitle.setText(title);
                        //设置输入框光标拉到尾部
                        mEtTitle.setSelection(title.length());
                        //重新绘制View
                        initTagView();
                    }
                    catch (Exception e) {
                        XJKLog.i(TAG,"提醒标题设置异常" + e.getLocalizedMessage());
                    }
                }
            });
            //添加到TagView里
            mTitleTagView.addView(tagView);
        }
    }

    private void saveData() {
        // Blocks saving an empty title; the field's text, not only a tapped tag, counts as the
        // choice.
        if(TextUtils.isEmpty(mChooseTag)) {
            toast(R.string.please_choose_or_input_title);
            return;
        }
        // Looks for an exact match so a title already in the history is neither added again nor
        // moved.
        boolean isHaveSame = false;
        if(mTitles != null && mTitles.size() > 0) {
            for (int i = 0; i < mTitles.size(); i++) {
                if(mChooseTag.equals(mTitles.get(i))) {
                    //已存在
                    isHaveSame = true;
                    break;
                }
            }
        }
        if(!isHaveSame) {
            //不存在
            if(mTitles == null) {
                mTitles = new ArrayList<>();
            }
            // Keeps the history as a queue of at most 10. For example, with 10 titles stored,
            // saving a new one removes the oldest at index 0 and appends the new one at the end,
            // leaving 10.
            if(mTitles.size() >= 10) {
                //已经存储标题了10个,删除最早存储的标题
                mTitles.remove(0);
            }
            mTitles.add(mChooseTag);
            // The whole list is written back only when it changed; a duplicate title leaves the
            // stored JSON as it was.
            SharedUtils.putString("key_remind_title_list", new Gson().toJson(mTitles));
        }
        // Whether or not the history changed, the chosen title goes back to the caller under the
        // same extra key used to open this screen.
        Intent intent = new Intent();
        intent.putExtra("ext_remind_title", mChooseTag);
        setResult(RESULT_OK, intent);
        finish();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copies every edit into mChooseTag, which is the single value that saving and
            // highlighting read.
            mChooseTag = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
