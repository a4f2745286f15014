/*
 * Hosts two fragments in a two-page pager and drives the edit mode of the second fragment's list
 * from the title bar and a manager box. onCreate first checks the stored phone value. If it is
 * empty, it opens the login screen and finishes before any view setup runs. The right title button
 * cycles the state: when not editing, it enters edit mode and shows the manager box; when editing,
 * it toggles between selecting all items and clearing them. doManager then leaves edit mode and
 * restores the title text, so the next right click enters edit mode again.
 */
package com.garvefen.hp.app.followup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.followup.mainfragment.AdviceFragment;
import com.garvefen.hp.app.followup.mainfragment.FollowupFragment;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.view.ViewPager;

/**
 * 功能介绍：随 访 主 界 面
 */
public class FollowUpActivity extends BaseActivity {
    ViewPager viewPager;
    LinearLayout llManagerBox;
    private FollowupFragment followupFragment;
    private AdviceFragment adviceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up);
        // Returning here keeps initView from running, so a screen that was never logged in never
        // builds its pager or title handlers.
        if (TextUtils.isEmpty(SharedUtils.getString("key_phone"))) {
            XJKLog.i(TAG, "没有登录，进入登录页面");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        title().setTitle(R.string.health_follow_up);
        initView();
    }

    private void initView() {
        // The lambda reads llManagerBox and adviceFragment when clicked, not when created, so
        // assigning them later in initView is enough, and it uses whichever fragment
        // instantiateItem last stored.
        title().setRightClick(() -> {
            // The button label follows the action: while editing, it shows the action the next
            // click performs (select all, or cancel select all).
            if (adviceFragment.getAdapter().isEdit()) {
                if (adviceFragment.getAdapter().isAllItemBeSelect()) {
                    adviceFragment.getAdapter().clearAllSelect();
                    title().setRightText(getString(R.string.choose_all));
                } else {
                    adviceFragment.getAdapter().selectAllItem();
                    title().setRightText(getString(R.string.cancel_choose_all));
                }
            } else {
                llManagerBox.setVisibility(View.VISIBLE);
                adviceFragment.getAdapter().inEdit();
                title().setRightText(getString(R.string.choose_all));
            }
        });
        llManagerBox = (LinearLayout) findViewById(R.id.ll_manager_box);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setCanScroll(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // instantiateItem stores each fragment the pager shows, new or restored, in these fields.
        followupFragment = new FollowupFragment();

        adviceFragment = new AdviceFragment();

        // FragmentStatePagerAdapter calls getItem only when no saved fragment exists for a
        // position, so after recreation these new instances may never be shown.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return followupFragment;
                    case 1:
                        return adviceFragment;
                    // getCount is 2, so only positions 0 and 1 reach getItem and this branch is
                    // not taken.
                    default:
                        return followupFragment;
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // On recreation super returns the restored fragment instead of calling getItem;
                // the casts rely on position 0 holding a FollowupFragment and 1 an AdviceFragment.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    followupFragment = (FollowupFragment) fragment;
                } else if (position == 1) {
                    adviceFragment = (AdviceFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        viewPager.setAdapter(adapter);
    }


    /**
     * Both buttons end edit mode the same way (hide the box, reset the title to the delete label,
     * call outEdit); delete additionally requires at least one selected item.
     */
    public void doManager(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // With nothing selected, it only toasts and stays in edit mode with the box still
                // visible.
                if (adviceFragment.getAdapter().getSelectedItem().size() == 0) {
                    toast(getString(R.string.please_choose_del_item));
                    return;
                }
                llManagerBox.setVisibility(View.GONE);
                title().setRightText(getString(R.string.delete));
                adviceFragment.getAdapter().outEdit();
                break;
            case R.id.btn_cancel:
                llManagerBox.setVisibility(View.GONE);
                title().setRightText(getString(R.string.delete));
                adviceFragment.getAdapter().outEdit();
                break;
        }
    }

}
