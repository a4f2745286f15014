/*
 * Screen where the user picks a repeat cycle and a reminder title before going on to edit the
 * reminder. The title is either typed into the title field or taken from one of six preset tags
 * shown in a two-column grid. Tapping a tag writes its text into the field, and the field's
 * watcher drops the tag highlight once the text stops matching that tag. The repeat cycle comes
 * from a dialog that is built once, and it survives activity recreation through the saved state
 * bundle. The next button passes title and cycle on to MedicineRemindActivty, and an OK result
 * from there closes this screen with OK as well.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.widget.SelectRepeatTypeDialog;

import java.util.ArrayList;

/**
 * 自定义添加提醒列表
 */
public class CustomRemindActivity extends BaseActivity {
    /**
     * Request code for the edit screen; onActivityResult only reacts to results carrying this
     * code.
     */
    private static final int RQ_REMIND_EDIT = 1107;
    private EditText mEtRepetType;
    private EditText mEtRemindTitle;
    private SelectRepeatTypeDialog mRepeatDialog;
    private RecyclerView mRvTitle;
    private ArrayList<String> mCustomTitleList;
    private TitleTagAdapter mAdapter;
    /**
     * Mirrors the title field's current text, set by the text watcher; the next button refuses to
     * continue while it is empty.
     */
    private String mRemindTitle;
    // 重复周期
    private int mRepeatType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_remind);
        initView();
        initData();
        // Only the repeat cycle key is restored here, after the views and adapter exist; -1 means
        // no cycle chosen yet.
        if (savedInstanceState != null) {
            mRepeatType = savedInstanceState.getInt("state_repeat_type", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_repeat_type", mRepeatType);
    }

    private void initView() {
        title().setTitle(getString(R.string.create_remind));
        mEtRepetType = (EditText) findViewById(R.id.et_repeat_type);
        mEtRemindTitle = (EditText) findViewById(R.id.et_remind_title);
        mRvTitle = (RecyclerView) findViewById(R.id.rv_title);

        // The repeat field can't take focus, so a tap opens the selection dialog instead of the
        // keyboard, and its text only changes through the dialog.
        mEtRepetType.setFocusable(false);
        mEtRepetType.setFocusableInTouchMode(false);
        mEtRepetType.setOnClickListener(this);
        findViewById(R.id.ll_repeat_type).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.iv_title_clean).setOnClickListener(this);
    }

    private void initData() {
        mCustomTitleList = new ArrayList<>();
        mCustomTitleList.add(getString(R.string.medicine_remind));
        mCustomTitleList.add(getString(R.string.ecg_measure_remind));
        mCustomTitleList.add(getString(R.string.bp_measure_remind));
        mCustomTitleList.add(getString(R.string.hosipital_see_doctor_remind));
        mCustomTitleList.add(getString(R.string.week_up_remind));
        mCustomTitleList.add(getString(R.string.sleep_remind));
        mAdapter = new TitleTagAdapter();
        mRvTitle.setLayoutManager(new GridLayoutManager(this, 2));
        mRvTitle.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mEtRemindTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the highlight only while the text equals the chosen tag. For example,
                // after tapping tag 1 the field holds exactly that title, so the highlight stays;
                // typing one more character breaks the match and clean() resets the choice to -1.
                if (mAdapter.getmChooseItem() < 0 || TextUtils.isEmpty(s) || !mCustomTitleList.get(mAdapter.getmChooseItem()).equals(s.toString())) {
                    mAdapter.clean();
                }
                mRemindTitle = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_repeat_type:
            case R.id.et_repeat_type:
                showSelectDialog();
                break;
            case R.id.tv_next:
                // The cycle is checked before the title, so with both missing only the cycle
                // prompt is shown.
                if (mRepeatType < 0) {
                    toast(getString(R.string.please_choose_repet_cycle));
                    return;
                }
                if (TextUtils.isEmpty(mRemindTitle)) {
                    toast(getString(R.string.please_choose_or_input_title));
                    return;
                }
                Intent intent = new Intent(this, MedicineRemindActivty.class);
                intent.putExtra("ext_remind_title", mRemindTitle);
                intent.putExtra("ext_repeat_type", mRepeatType);
                intent.putExtra("ext_remind_type", 0);
                startActivityForResult(intent, RQ_REMIND_EDIT);
                break;
            case R.id.iv_title_clean:
                mEtRemindTitle.setText("");
                break;
            default:
                break;
        }
        // Runs after the switch for every click except the two validation failures, which return
        // early and skip it.
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result closes this screen; a cancelled edit leaves it open so the user can
        // change the title or cycle.
        if (requestCode == RQ_REMIND_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showSelectDialog() {
        // Created on first use and reused afterwards; the listener shows the label in the repeat
        // field, stores the key and closes the dialog.
        if (mRepeatDialog == null) {
            mRepeatDialog = new SelectRepeatTypeDialog(this);
            mRepeatDialog.setOnSelectListen(new SelectRepeatTypeDialog.OnSelectValueListener() {
                @Override
                public void selected(String s, int key) {
                    mEtRepetType.setText(s);
                    mRepeatType = key;
                    mRepeatDialog.dismiss();
                }
            });
        }
        mRepeatDialog.show();
    }

    /**
     * Shows the preset titles as tags; mChooseItem holds the tapped position, or -1 when no tag is
     * chosen.
     */
    class TitleTagAdapter extends RecyclerView.Adapter<TitleTagAdapter.ViewHolder> {
        int mChooseItem = -1;
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_remind_title, parent, false);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            final String title = mCustomTitleList.get(position);
            holder.mTvTitle.setText(title);
            holder.mTvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is set before setText so that the watcher, fired by setText, sees
                    // the new choice, finds the text equal and keeps the highlight.
                    mChooseItem = position;
                    notifyDataSetChanged();
                    mEtRemindTitle.setText(title);
                    // Puts the cursor after the inserted title so further typing appends to it.
                    mEtRemindTitle.setSelection(title.length());
                }
            });
            // Each bind sets one of the two backgrounds, because recycled holders may still carry
            // the other one.
            if (mChooseItem >= 0 && mChooseItem == position) {
                holder.mTvTitle.setBackgroundResource(R.drawable.bg_bt_rad_circle_solid);
            } else {
                holder.mTvTitle.setBackgroundResource(R.drawable.bg_bt_gray_circle_stroke);
            }
        }

        @Override
        public int getItemCount() {
            return mCustomTitleList.size();
        }

        /**
         * Called from the title watcher when the text no longer matches the chosen tag; redraws
         * every tag unhighlighted.
         */
        public void clean() {
            mChooseItem = -1;
            notifyDataSetChanged();
        }

        public int getmChooseItem() {
            return mChooseItem;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                mTvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
