/*
 * Screen for writing a new note or editing one passed as JSON under "key_data". When an
 * "mCheckUserId" extra is present, the field and save button are disabled, so the note can only be
 * viewed. Saving sends the trimmed text through the presenter to add or update the note. On
 * success, the note is returned to the caller as JSON under "key_data" with RESULT_OK.
 */
package com.garvefen.hp.app.hisdata.notepad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.NoteInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;

public class NoteEditActivity extends BaseActivity implements View.OnClickListener, NoteEditView {

    private EditText mEditText;

    private NoteEditPresenter mPresenter;

    private NoteInfo mInfo;

    private String mUserId;

    private String mCheckUserId;

    private DateUtils mDateUtils = new DateUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        title().setTitle(R.string.title_note_edit);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        mEditText = (EditText)findViewById(R.id.et);

        // The related user takes priority over the logged-in user; this id becomes the owner of a
        // newly added note.
        mUserId = SharedUtils.getString("related_user");
        if (mUserId == null) {
            mUserId = SharedUtils.getString("key_user_id");
        }

        //是否直接编辑
        String str = getIntent().getStringExtra("key_data");
        String fromWhere = getIntent().getStringExtra("modify");
        if (!StringUtils.isEmpty(fromWhere)){
            title().setTitle(R.string.title_note_edits);
        }

        mCheckUserId = getIntent().getStringExtra("mCheckUserId");
        // A decoded note puts the screen in edit mode, and onClick uses its presence to choose
        // update over add.
        if (str != null) {
            mInfo = JsonUtils.fromJson(str, NoteInfo.class);
            mEditText.setText(mInfo.content);
            // The cursor is placed after the text, using length 0 when content is null so
            // setSelection gets a valid index.
            int length = mInfo.content == null ? 0 : mInfo.content.length();
            mEditText.setSelection(length);
        }

        if (!StringUtils.isEmpty(mCheckUserId)){
            mEditText.setEnabled(false);
            findViewById(R.id.btn_ok).setVisibility(View.GONE);
            mEditText.setFocusable(false);
        }

        mPresenter = applyPresenter(new NoteEditPresenter(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String content = mEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    toast(getString(R.string.please_input_content));
                    return;
                }

                // mInfo is only set from the intent or after a successful add, so null here means
                // a new note.
                if (mInfo == null) {
                    mPresenter.addNote(content);
                } else {
                    mPresenter.editNote(mInfo.notepadId, content);
                }
                break;

            default:break;
        }
    }

    @Override
    public void onAddSuccess(String notepadId) {
        // Only the new id comes back from the server, so the rest of the note is filled locally
        // before it is returned.
        mInfo = new NoteInfo();
        mInfo.notepadId = notepadId;
        mInfo.userId = mUserId;
        mInfo.createTime = DateUtils.format_yyyyMMddHHmmss(System.currentTimeMillis());

        success();
    }

    @Override
    public void onEditSuccess(String notepadId) {
        success();
    }

    /**
     * Needs mInfo to be non-null; both success callbacks guarantee that. The text is read again,
     * trimmed, so the returned note holds what was saved.
     */
    private void success() {
        mInfo.content = mEditText.getText().toString().trim();
        Intent intent = new Intent();
        String json = JsonUtils.toJson(mInfo);
        intent.putExtra("key_data", json);
        setResult(RESULT_OK, intent);
        finish();
    }

}
