/*
 * Shows the wallet screen, finding the balance and withdrawal-limit views and listening for taps
 * on four entries. Only the coupon entry opens another screen, MyCouponsActivity; the
 * transactions, withdraw and recharge entries each show the func_development toast.
 */
package com.garvefen.hp.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.UserInfo;

public class MyWalletActivity extends BaseActivity {

    private static final int EXT_RQ_PUT_FORWARD = 0x2711;
    private TextView mTvBlance;
    private TextView mTvMostPutForward;
    private UserInfo entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        title().setTitle(getString(R.string.my_wallet));

        mTvBlance = findViewById(R.id.my_wallet_balance);
        mTvMostPutForward = findViewById(R.id.tv_most_put_forward);

        findViewById(R.id.ll_wallet_transaction).setOnClickListener(this);
        findViewById(R.id.ll_my_coupon).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        findViewById(R.id.tv_put_forward).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Unlike MyCouponsActivity, this does not call super.onClick, so any handling in
        // BaseActivity.onClick does not run for these views.
        switch (v.getId()) {
            case R.id.ll_wallet_transaction:
                toast(R.string.func_development);
                break;
            case R.id.ll_my_coupon:
                startActivity(new Intent(this, MyCouponsActivity.class));
                break;
            // The withdraw and recharge cases fall through to one shared toast.
            case R.id.tv_put_forward:
            case R.id.tv_recharge:
                toast(R.string.func_development);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to BaseActivity; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
