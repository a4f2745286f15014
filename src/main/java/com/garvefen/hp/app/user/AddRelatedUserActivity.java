/*
 * Shows the details of a user passed in as JSON under key_data, and confirms adding that user as a
 * related user with a note typed into the text field. The button sends the user id and the trimmed
 * note to UserModel, subscribing on an IO thread and observing on the main thread. On success the
 * note is stored in the user's content field, and the user is returned as JSON under the same key
 * before the screen closes.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.JsonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 确认添加关联用户
 * */
public class AddRelatedUserActivity extends BaseActivity implements View.OnClickListener {

    private UserInfo mUserInfo;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_related_user);
        title().setTitle(R.string.title_add_ensure);
        mEditText = (EditText) findViewById(R.id.et);

        findViewById(R.id.btn_add).setOnClickListener(this);

        initData();
    }

    private void initData() {
        // The lines below read mUserInfo directly, so the extra must parse to a user. Sex 0 is
        // shown as man and any other value as woman, and the head image falls back to a
        // gender-based default drawable.
        mUserInfo = JsonUtils.fromJson(getIntent().getStringExtra("key_data"), UserInfo.class);
        ((TextView) findViewById(R.id.tv_name)).setText(mUserInfo.name);
        ((TextView) findViewById(R.id.tv_id_card)).setText(mUserInfo.card);
        ((TextView) findViewById(R.id.tv_phone)).setText(mUserInfo.phone);
        ((TextView) findViewById(R.id.tv_gender)).setText(getString(mUserInfo.sex == 0 ? R.string.man : R.string.women));
        ((TextView) findViewById(R.id.tv_birth)).setText(mUserInfo.birthday);
        BitmapUtils.loadXjkPic(mUserInfo.photo, this, (ImageView) findViewById(R.id.iv_head), DrawableUtils.getDefaultGenderRes(mUserInfo.isMan()), R.drawable.visit_photo_bg, 1, null);
    }

    @Override
    public void onClick(View v) {
        // Only btn_add registers this listener, so every click on it sends a new add request.
        UserModel.addRelatedUser(
                mUserInfo.userId,
                mEditText.getText().toString().trim()
        )
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> info) {
                        Intent intent = new Intent();
                        // The note is read from the field again on success, so an edit made while
                        // the request was pending ends up in the returned content.
                        mUserInfo.content = mEditText.getText().toString().trim();
                        intent.putExtra("key_data", JsonUtils.toJson(mUserInfo));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }
}
