package com.garvefen.hp.app.newecgconsultactivitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.main.NewGuideGifDownLoad;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.IBaseFunction;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemCloseFragment;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemConsultingFragment;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.ItemNoPayFragment;
import com.garvefen.hp.app.newecgconsultactivitys.manageritemviews.UiInterface;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.event.CloseConsultUnread;
import com.garvefen.hp.event.GeneratorOrderOverEvent;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.im.listener.BusListener;
import com.garvefen.hp.im.listener.OnNewMessageListener;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.view.SelectorBarView;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.view.ViewPager;
import com.garvefen.hp.widget.NewGuideGifDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.ConsultNewGuideComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.wxapi.PayOverEvent;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import io.rong.imlib.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConsultManagerActivity extends BaseActivity implements OnNewMessageListener, UiInterface, NewGuideGifDownLoad.DownLoadListener {
    private static final String TAG = ConsultManagerActivity.class.getSimpleName();
    private TitleLayout mTitle;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter pagerItemAdapter;
    private int nowType = 1;
    private int mCurrentItem = 0;
    private BusListener busListener;
    public static final int CONSULTING = 1;
    public static final int NO_PAY = 2;

    public static final int CLOSED = 3;
    private SelectorBarView selectorBarView;
    private LinearLayout llManagerBox;
    private TextView mTvAddConsult;
    private Guide mGuide;
    private View noRead;
    private View noReadClose;
    private NewGuideGifDialog mGifDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_manager);
        //未登录时跳转到登录页面
        if (TextUtils.isEmpty(SharedUtils.getString("key_phone"))) {
            XJKLog.i(TAG, "没有登录，进入登录页面");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        mCurrentItem = getIntent().getIntExtra("key_data", 0);
        EventBus.getDefault().register(this);
        busListener = new BusListener(this);

        mTitle = title().setTitle(R.string.title_consult_manager).setRightClick(() -> {
            IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
            baseFunction.onActivityRightClick();
        });
        title().getTvTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bangzhu, 0);
        title().getTvTitle().setOnClickListener(this);
        initView();
        initPagerSet();
        mTvAddConsult.post(new Runnable() {
            @Override
            public void run() {
                showNewGuide();
            }
        });
    }

    public TitleLayout getMmTitle() {
        return mTitle;
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.consult_manager_pager);
        noRead = findViewById(R.id.view_red);
        noReadClose = findViewById(R.id.iv_unread_close);
        selectorBarView = (SelectorBarView) findViewById(R.id.selector_scroll_bar);
        llManagerBox = (LinearLayout) findViewById(R.id.ll_manager_box);
        mTvAddConsult = (TextView) findViewById(R.id.tv_add_desc);
    }

    public static final int PAGE_SIZE = 9999;
    private Map<Integer, Fragment> pagerFragments;

    private void initPagerSet() {
        viewPager.setVerticalScrollBarEnabled(false);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                selectorBarView.moveTo(i);
                switch (i) {
                    case 0:
                        nowType = CONSULTING;
                        title().setRightText("");
                        break;
                    case 1:
                        nowType = NO_PAY;
                        title().setRightText(getString(R.string.delete));
                        break;
                    case 2:
                        nowType = CLOSED;
                        title().setRightText(getString(R.string.delete));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        pagerFragments = new HashMap<>(16);
        Bundle bundle = new Bundle();

        ItemConsultingFragment itemConsultingFragment = new ItemConsultingFragment();
        itemConsultingFragment.setArguments(bundle);
        pagerFragments.put(CONSULTING, itemConsultingFragment);
        ItemNoPayFragment itemNoPayFragment = new ItemNoPayFragment();
        itemNoPayFragment.setArguments(bundle);
        pagerFragments.put(NO_PAY, itemNoPayFragment);
        ItemCloseFragment itemCloseFragment = new ItemCloseFragment();
        itemCloseFragment.setArguments(bundle);
        pagerFragments.put(CLOSED, itemCloseFragment);

        pagerItemAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return pagerFragments.get(CONSULTING);
                    case 1:
                        return pagerFragments.get(NO_PAY);
                    case 2:
                        return pagerFragments.get(CLOSED);
                    default:
                        return pagerFragments.get(CONSULTING);
                }
            }

            @Override
            public int getCount() {
                return pagerFragments.size();
            }
        };
        viewPager.setAdapter(pagerItemAdapter);
        if (mCurrentItem > 0 && mCurrentItem < pagerItemAdapter.getCount()) {
            selectorBarView.setSelNum(mCurrentItem);
            viewPager.setCurrentItem(mCurrentItem);
        }
    }

    public int getNowType() {
        return nowType;
    }

    @Override
    public void onLoadNoPayConsultSuccess(int totalCount, ArrayList<OrderInfo> dataList) {

    }

    @Override
    public void onLoadFailed(String message) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void ondelFailed(String msg) {

    }

    @Override
    public void onDelSuccess(int id, List<ConsultInfo> dataList, List<OrderInfo> orderInfoList) {

    }

    public void updateData(int type) {
        IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(type);
        baseFunction.onRefresh();
    }

    public void toDeleteMode(boolean editing) {
        if (editing) {
            viewPager.setCanScroll(false);
            IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
            baseFunction.setEditing(true);
            llManagerBox.setVisibility(View.VISIBLE);
            mTvAddConsult.setVisibility(View.GONE);
            mTitle.setRightText(getString(R.string.choose_all));
        } else {
            viewPager.setCanScroll(true);
            IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
            baseFunction.setEditing(false);
            llManagerBox.setVisibility(View.GONE);
            mTvAddConsult.setVisibility(View.VISIBLE);
            mTitle.setRightText(getString(R.string.delete));
        }
        IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
        baseFunction.notifyAdapter();
    }

    /**
     * 顶部选项点击
     *
     * @param view
     */
    public void doSelect(View view) {
        IBaseFunction baseFunction1 = (IBaseFunction) pagerFragments.get(CONSULTING);
        IBaseFunction baseFunction2 = (IBaseFunction) pagerFragments.get(NO_PAY);
        IBaseFunction baseFunction3 = (IBaseFunction) pagerFragments.get(CLOSED);
        if (baseFunction1.isEditing() || baseFunction2.isEditing() || baseFunction3.isEditing()) {
            return;
        }
        switch (view.getId()) {
            case R.id.rl_consulting:
                if (nowType == CONSULTING) {
                    return;
                }
                title().setRightText("");
                nowType = CONSULTING;
                selectorBarView.moveTo(0);
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.rl_no_pay:
                if (nowType == NO_PAY) {
                    return;
                }
                title().setRightText(getString(R.string.delete));
                nowType = NO_PAY;
                selectorBarView.moveTo(1);
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.rl_closed:
                if (nowType == CLOSED) {
                    return;
                }
                title().setRightText(getString(R.string.delete));
                nowType = CLOSED;
                selectorBarView.moveTo(2);
                viewPager.setCurrentItem(2, true);
                break;
            default:

                break;
        }
        if (nowType == CONSULTING) {
            noRead.setVisibility(View.GONE);
        }
        if (nowType == CLOSED) {
            noReadClose.setVisibility(View.GONE);
        }

    }

    /**
     * 新建咨询
     * @param view
     */
    public void doAddNewConsult(View view) {
        WXPayEntryActivity.setDontShowThisPage(false);
        startActivity(new Intent(this, ChooseDoctorActivity.class));
    }

    public void doManager(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                toDeleteMode(false);
                break;
            case R.id.btn_delete:
                IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
                baseFunction.deleteClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_empty_show:
                IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(nowType);
                baseFunction.onRefresh();
                break;
            case R.id.common_id_title:
                showNewGuideGifDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        busListener.setMessageListener(this);
        RYIMManager.getManager().registerListener(busListener);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payOverEvent(PayOverEvent payOverEvent) {
        if (payOverEvent.success) {
            IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(CONSULTING);
            baseFunction.onRefresh();
            IBaseFunction baseFunction2 = (IBaseFunction) pagerFragments.get(NO_PAY);
            baseFunction2.onRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void generatorOrderOver(GeneratorOrderOverEvent generatorOrderOverEvent) {
        IBaseFunction baseFunction2 = (IBaseFunction) pagerFragments.get(NO_PAY);
        baseFunction2.onRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (busListener == null) {
            return;
        }
        EventBus.getDefault().unregister(this);
        RYIMManager.getManager().registerListener(null);
        busListener.setMessageListener(null);
    }

    @Override
    public void newMessage(Message message) {
        XJKLog.i(TAG, "在咨询列表收到一条消息：" + message.getObjectName());
        runOnUiThread(() -> {
            switch (message.getObjectName()) {
                case "app:msg":
                    if (nowType != CONSULTING) {
                        noRead.setVisibility(View.VISIBLE);
                    }
                    break;
                case "app:default_end":
                case "app:exception_end":
                    if (nowType != CLOSED) {
                        noReadClose.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            IBaseFunction baseFunction = (IBaseFunction) pagerFragments.get(CONSULTING);
            baseFunction.newMessage(message);
        });
    }

    @Override
    public void onRecallMessage(Message rcMessage) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        IBaseFunction baseFunction1 = (IBaseFunction) pagerFragments.get(CONSULTING);
        IBaseFunction baseFunction2 = (IBaseFunction) pagerFragments.get(NO_PAY);
        IBaseFunction baseFunction3 = (IBaseFunction) pagerFragments.get(CLOSED);
        outState.putBoolean("isEditing", baseFunction1.isEditing() || baseFunction2.isEditing() || baseFunction3.isEditing());
    }

    @Override
    public void onLoadConsultSuccess(Page<ConsultInfo> consultList, int type, List<ConsultInfo> resultActivation) {
        if (consultList != null && consultList.dataList != null && consultList.dataList.size() > 0) {
            ConsultInfo consultInfo = consultList.dataList.get(0);
            if (consultInfo.counselUnReadNumFlag == 0 && nowType != CONSULTING) {
                noRead.setVisibility(View.VISIBLE);
            } else {
                noRead.setVisibility(View.GONE);
            }
            if (consultInfo.closeUnReadNumFlag == 0 && nowType != CLOSED) {
                noReadClose.setVisibility(View.VISIBLE);
            } else {
                noReadClose.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String msg) {

    }

    @Override
    public void onRecordEmpty(boolean noPay, int currentPage) {
    }

    @Override
    public void onLoadConsultFinish() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeConsultUnread(CloseConsultUnread closeConsultUnread) {
        if (nowType != CLOSED) {
            noReadClose.setVisibility(View.VISIBLE);
        }
    }

    private void showNewGuide() {
        boolean isShow = SharedUtils.getNewGuideStatus(1);
        if (isShow) return;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(mTvAddConsult)
                .setAlpha(200)
                .setHighTargetCorner(20)
                .setHighTargetPadding(5)
                .setOverlayTarget(false)
                .setOutsideTouchable(true);
        builder.addComponent(new ConsultNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }

            @Override
            public void onclick() {
                dismissNewGuide();
            }
        }).setNextButtonText(getString(R.string.i_know)).setSkipVisiblity(View.GONE));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private void dismissNewGuide() {
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 1);
        }
    }

    private void showNewGuideGifDialog() {
        String path = FileDirUtils.getDirFilePath("gif") + "consult.gif";
        File file = new File(path);
        if (!file.exists()) {
            NewGuideGifDownLoad downLoad = new NewGuideGifDownLoad();
            downLoad.setDownLoadListener(this);
            showLoading();
            downLoad.downLoadGif("http://media.example:8999/video/staticfile/consult.gif", 1);
        } else {
            mGifDialog = new NewGuideGifDialog(this, path);
            mGifDialog.show();
        }
    }

    @Override
    public void downloadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                showNewGuideGifDialog();
            }
        });
    }

    @Override
    public void downloadFinish(String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                toast(result);
            }
        });
    }
}
