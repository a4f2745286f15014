/*
 * Shows a scrolling blood-pressure level guide whose heading moves between the page and the title
 * bar as the user scrolls. Once the scroll passes 100 pixels, the in-page subtitle turns invisible
 * and the title bar shows its title and right text. Scrolling back above that point shows the
 * subtitle again and hides the title, but leaves the right text as it was. The switch in onClick
 * handles no ids, so clicks have no effect.
 */
package com.garvefen.hp.app.hisdata.bloodpressure;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.widget.BloodPresureNestedScrollView2;

public class BloodHelperActivity extends BaseActivity implements View.OnClickListener {

    private BloodPresureNestedScrollView2 mNestedScrollView;
    private TextView tvTitleSub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_helper);
        initView();
    }


    private void initView() {
        title().getTvTitle().setText(R.string.blood_level);
        title().getTvTitle().setVisibility(View.GONE);
        title().getmTvRight().setVisibility(View.GONE);
        tvTitleSub = findViewById(R.id.tv_title_sub);
        mNestedScrollView = findViewById(R.id.scroll_view);
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY is in pixels, so the switch point moves with screen density; INVISIBLE
                // keeps the subtitle's space so the content does not jump.
                if (scrollY > 100) {
                    tvTitleSub.setVisibility(View.INVISIBLE);
                    title().getTvTitle().setVisibility(View.VISIBLE);
                    title().getmTvRight().setVisibility(View.VISIBLE);
                } else {
                    tvTitleSub.setVisibility(View.VISIBLE);
                    title().getTvTitle().setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
