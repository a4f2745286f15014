/*
 * Lets the user switch the watch's night screen-off mode on or off and pick its start and end
 * times, keeping them in SharedUtils and sending them to the watch through BTController. Tapping a
 * time row opens a SelectHourMinute popup whose pick comes back through onSelectHour, and
 * mSetWhichTime tells which row to fill. The OK button sends only whole hours. EventBus delivers
 * the watch's replies and state changes, which update the checkbox and the stored flag;
 * registering in onCreate is paired with unregistering in onDestroy. A "from" extra turns the
 * screen into a setup step that forwards to the clock-dial screen and passes RESULT_OK back.
 */
package com.garvefen.hp.app.set.watchset;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.WatchSetClockDialActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.NightCloseLightScreenPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenResponsePacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AnimUtil;
import com.garvefen.hp.widget.SelectHourMinute;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.MatchScreenNewGuideComponent;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DontDisruptActivity extends BaseActivity implements View.OnClickListener, SelectHourMinute.OnSelectHourListener {

    /**
     * START_ALPHA and END_ALPHA bound the window dimming that toggleBright animates while the time
     * popup is open, and DURATION is passed to AnimUtil as the animation's length.
     */
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    private static final long DURATION = 500;
    private CheckBox mCbNightScreen;
    private LinearLayout mLlSetTime;
    /**
     * Set once BTController accepted an update, so the screen stays open until the watch's reply
     * reaches nightCloseLightScreenCallback, which clears it again.
     */
    private boolean isNightSereenOnSeting = false;
    private TextView mTvLableStart;
    private TextView mTvLableEnd;
    private TextView mTvSelectedStart;
    private TextView mTvSelectedEnd;
    private LinearLayout mDontDisruptStart;
    private LinearLayout mDontDisruptEnd;
    private ImageView mArrowEnd;
    private ImageView mArrowStart;
    private TextView mNextDay;

    private PopupWindow popupWindow;
    private byte mSetWhichTime = -1;  // 0 表示设置开始时间，1 表示设置结束时间
    private AnimUtil animUtil;
    /**
     * Flipped at the end of each toggleBright run: false means the next run dims the window from 1
     * to 0.7, and true means it restores it from 0.7 to 1.
     */
    private boolean bright = false;
    private float bgAlpha = 1f;

    /**
     * True when the screen was opened with a non-empty "from" extra; OK then moves to the next
     * setup screen, and the watch reply no longer closes this one.
     */
    private boolean mBindSetup = false;
    /**
     * Kept so that dismissNewGuide can close the guide from either of its buttons.
     */
    private Guide mGuide;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_disrupt);
        EventBus.getDefault().register(this);
        title().setTitle(R.string.set_dont_disrupt);

        mTvLableStart = (TextView) findViewById(R.id.tv_lable_start);
        mTvLableEnd = (TextView) findViewById(R.id.tv_lable_end);
        mTvSelectedStart = (TextView) findViewById(R.id.tv_selected_start);
        mTvSelectedEnd = (TextView) findViewById(R.id.tv_selected_end);
        mDontDisruptStart = (LinearLayout) findViewById(R.id.ll_dont_disrupt_start);
        mDontDisruptStart.setOnClickListener(this);
        mDontDisruptEnd = (LinearLayout) findViewById(R.id.ll_dont_disrupt_end);
        mDontDisruptEnd.setOnClickListener(this);
        mArrowStart = (ImageView) findViewById(R.id.img_arrow_start);
        mArrowEnd = (ImageView) findViewById(R.id.img_arrow_end);
        mNextDay = (TextView) findViewById(R.id.tv_next_day);

        mLlSetTime = (LinearLayout) findViewById(R.id.ll_set_time);
        TextView btnOk = (TextView) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        // In the setup chain OK becomes "next", and the title's "done" action runs mRunnable,
        // which leaves the chain at once with RESULT_OK.
        String from = getIntent().getStringExtra("from");
        if (!TextUtils.isEmpty(from)) {
            btnOk.setText("下一步");
            title().setRightTextNoBackground("完成");
            title().setRightClick(mRunnable);
            mBindSetup = true;
        }

        boolean nightCloseLightScreen = SharedUtils.getBoolean("key_night_close_light_screen", false);
        mCbNightScreen = (CheckBox) findViewById(R.id.cb_night_screen_on);
        mCbNightScreen.setChecked(nightCloseLightScreen);
        // Returning false lets the checkbox toggle as usual; the listener only adds a disconnected
        // toast when the finger lifts.
        mCbNightScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // states below 105 mean the watch is not connected
                boolean isBtDisconnect = BTController.getInstance().getBtState() < 105;
                if (event.getAction() == MotionEvent.ACTION_UP && isBtDisconnect) {
                    DontDisruptActivity.this.toast(getString(R.string.tips_bt_is_disconnected));
                }
                return false;
            }
        });
        // Runs on every flip, including flips made by the watch events, so the time rows always
        // match the checkbox.
        mCbNightScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDisruptTimeEnableStatus();
            }
        });

        String startTime = SharedUtils.getString("key_dont_disrupt_start");
        String endTime = SharedUtils.getString("key_dont_disrupt_end");
        // Only the start key is tested, so on first use, or whenever the start is empty, both keys
        // are written with the 21:00 and 07:00 defaults.
        if (TextUtils.isEmpty(startTime)) {
            startTime = "21:00";
            SharedUtils.putString("key_dont_disrupt_start", startTime);
            endTime = "07:00";
            SharedUtils.putString("key_dont_disrupt_end", endTime);
        }
        mTvSelectedStart.setText(startTime);
        mTvSelectedEnd.setText(endTime);

        // This needs both texts set, so it runs only after they are filled.
        refreshValidTime();
        setDisruptTimeEnableStatus();

        animUtil = new AnimUtil();
        // The popup reports picks to this activity through onSelectHour, and dismissing it runs
        // toggleBright again to undo the dimming started when it opened.
        popupWindow = new SelectHourMinute(this, this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DontDisruptActivity.this.toggleBright();
            }
        });

        // Posting waits until after the first layout, so mLlSetTime already has a position for the
        // guide to highlight.
        mCbNightScreen.post(new Runnable() {
            @Override
            public void run() {
                showNewGuide();
            }
        });
    }

    /**
     * The rows keep their click listeners; setEnabled(false) is what stops them opening the popup
     * while the mode is off. Only the enabled branch sets the white background.
     */
    private void setDisruptTimeEnableStatus() {
        if (mCbNightScreen.isChecked()) {
            mDontDisruptStart.setEnabled(true);
            mDontDisruptStart.setBackgroundResource(R.color.white);
            mDontDisruptEnd.setEnabled(true);
            mDontDisruptEnd.setBackgroundResource(R.color.white);


            mTvLableStart.setTextColor(ContextCompat.getColor(this, R.color.c444444));
            mTvLableEnd.setTextColor(ContextCompat.getColor(this, R.color.c444444));
            mTvSelectedStart.setTextColor(ContextCompat.getColor(this, R.color.cfc9a98));
            mTvSelectedEnd.setTextColor(ContextCompat.getColor(this, R.color.cfc9a98));
            mNextDay.setTextColor(ContextCompat.getColor(this, R.color.cfc9a98));

            mArrowStart.setImageResource(R.drawable.rightarrows_ico);
            mArrowEnd.setImageResource(R.drawable.rightarrows_ico);
        } else {
            mDontDisruptStart.setEnabled(false);
            mDontDisruptEnd.setEnabled(false);
            mTvLableStart.setTextColor(ContextCompat.getColor(this, R.color.light_gray_2));
            mTvLableEnd.setTextColor(ContextCompat.getColor(this, R.color.light_gray_2));
            mTvSelectedStart.setTextColor(ContextCompat.getColor(this, R.color.light_gray_2));
            mTvSelectedEnd.setTextColor(ContextCompat.getColor(this, R.color.light_gray_2));
            mNextDay.setTextColor(ContextCompat.getColor(this, R.color.light_gray_2));

            mArrowStart.setImageResource(R.drawable.rightarrow_disable);
            mArrowEnd.setImageResource(R.drawable.rightarrow_disable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // The fallback hours come from the first two characters of the stored times, so
                // "21:00" gives 21 and "07:00" gives 7, or 21 and 7 when either key is empty.
                byte nightCloseLightScreenOnHour, nightOpenLightScreenOnHour;
                if (TextUtils.isEmpty(SharedUtils.getString("key_dont_disrupt_start")) || TextUtils.isEmpty(SharedUtils.getString("key_dont_disrupt_end"))) {  // 默认时间
                    nightCloseLightScreenOnHour = 21;
                    nightOpenLightScreenOnHour = 7;
                } else {
                    nightCloseLightScreenOnHour = Byte.parseByte(SharedUtils.getString("key_dont_disrupt_start").substring(0, 2));
                    nightOpenLightScreenOnHour = Byte.parseByte(SharedUtils.getString("key_dont_disrupt_end").substring(0, 2));
                }
                // When the mode is on, the displayed times are checked, stored, and parsed again,
                // and their hours replace the fallback. For example "22:30" becomes 22, so minutes
                // never reach the watch. When the mode is off, the stored hours are sent together
                // with the off state.
                if (mCbNightScreen.isChecked()) {
                    String startTime = mTvSelectedStart.getText().toString();
                    if (TextUtils.isEmpty(startTime)) {
                        DontDisruptActivity.this.toast("请选择开始时间");
                        return;
                    }
                    String endTime = mTvSelectedEnd.getText().toString();
                    if (TextUtils.isEmpty(endTime)) {
                        DontDisruptActivity.this.toast("请选择结束时间");
                        return;
                    }
                    if (startTime.equals(endTime)) {
                        DontDisruptActivity.this.toast("开始时间、结束时间不能相同");
                        return;
                    }
                    SharedUtils.putString("key_dont_disrupt_start", startTime);
                    SharedUtils.putString("key_dont_disrupt_end", endTime);

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    try {
                        Calendar calendar = Calendar.getInstance();
                        Date parse;
                        if (!TextUtils.isEmpty(startTime)) {
                            parse = sdf.parse(startTime);
                            if (parse != null) {
                                calendar.setTime(parse);
                                nightCloseLightScreenOnHour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                            }
                        }
                        if (!TextUtils.isEmpty(endTime)) {
                            parse = sdf.parse(endTime);
                            if (parse != null) {
                                calendar.setTime(parse);
                                nightOpenLightScreenOnHour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                // A true return marks a reply as pending, and a false one shows the disconnected
                // toast. onOk runs in both cases.
                if (BTController.getInstance().updateNightScreenState(mCbNightScreen.isChecked(), nightCloseLightScreenOnHour, nightOpenLightScreenOnHour)) {
                    isNightSereenOnSeting = true;
                } else {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                onOk();
                break;

            case R.id.ll_dont_disrupt_start:
                // The popup is seeded with the row's current text after it is shown, then the
                // window is dimmed.
                mSetWhichTime = 0;
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 10);
                ((SelectHourMinute) popupWindow).setDefaultSelect(mTvSelectedStart.getText().toString());
                toggleBright();
                break;

            case R.id.ll_dont_disrupt_end:
                mSetWhichTime = 1;
                popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 10);
                ((SelectHourMinute) popupWindow).setDefaultSelect(mTvSelectedEnd.getText().toString());
                toggleBright();
                break;

        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    private static final int RQ_WATCH_NEXT = 33;

    /**
     * In the setup chain the next screen is opened and this one stays until that screen returns
     * RESULT_OK. Otherwise the screen closes once the watch replies, or right away when nothing
     * was sent.
     */
    private void onOk(){
        if (mBindSetup) {
            Intent intent = new Intent(this, WatchSetClockDialActivity.class);
            startActivityForResult(intent, RQ_WATCH_NEXT);
        } else if (!isNightSereenOnSeting) {
            finish();
        }
    }

    /**
     * Only RESULT_OK from the clock-dial step closes this screen and passes RESULT_OK up, so the
     * whole chain ends. Any other result leaves this step open to try again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_WATCH_NEXT){
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void toggleBright() {

        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {

                // progress runs from 0.7 to 1. When dimming, 1.7 - progress gives 1 at the start
                // and 0.7 at the end. When brightening, progress is used as it is, so the two runs
                // mirror each other.
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA - progress);
                backgroundAlpha(bgAlpha);
            }
        });
        animUtil.addEndListener(new AnimUtil.EndLintener() {
            @Override
            public void endUpdate(Animator animator) {
                bright = !bright;
            }

        });
        animUtil.startAnimator();
    }

    /**
     * 夜间暂停提醒回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloseLightScreenCallback(NightCloseLightScreenResponsePacket event) {
        // The watch's state is always stored. If this screen sent the request, outside the setup
        // chain it reports success and closes; inside the chain it only clears the flag, since
        // onOk has already moved on.
        SharedUtils.putBoolean("key_night_close_light_screen", event.isClose);
        if (isNightSereenOnSeting) {
            if (!mBindSetup) {
                toast(R.string.modify_success);
                finish();
            }
            isNightSereenOnSeting = false;
        }
        XJKLog.d(TAG, "回调 WatchSetNightUpWristActivity NightCloselightscreenCallback 方法");
        // If the state changed, setting the checkbox also runs setDisruptTimeEnableStatus through
        // the checkbox listener.
        mCbNightScreen.setChecked(event.isClose);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloseLightScreenChangeEvent(NightCloseLightScreenPacket event) {
        // This event carries a change that was not requested from this screen, so it is mirrored
        // into the checkbox and storage without touching the pending flag.
        mCbNightScreen.setChecked(event.isClose);
        SharedUtils.putBoolean("key_night_close_light_screen", event.isClose);
    }

    @Override
    public void onSelectHour(String hourMinute) {
        // Any value other than 0 fills the end row, including -1 before any row has been tapped.
        if (mSetWhichTime == 0) {
            mTvSelectedStart.setText(hourMinute);
        } else {
            mTvSelectedEnd.setText(hourMinute);
        }

        String startTime = mTvSelectedStart.getText().toString();
        String endTime = mTvSelectedEnd.getText().toString();
        // Nothing is checked until both rows hold a time.
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            return;
        }
        // Equal times clear both rows and hide the next-day label, so OK then stops at the "choose
        // start time" toast until both times are picked again.
        if (startTime.equals(endTime)) {
            DontDisruptActivity.this.toast("开始时间、结束时间不能相同");
            mTvSelectedStart.setText("");
            mTvSelectedEnd.setText("");
            mNextDay.setVisibility(View.GONE);
        } else {
            refreshValidTime();
        }
    }

    /**
     * Only hours are compared, and the next-day label shows whenever the start hour is not before
     * the end hour. For example 21:00 to 07:00 shows it, 08:00 to 17:00 hides it, and 09:10 to
     * 09:50 shows it because the hours are equal. An empty row makes parse throw, so the label
     * keeps its current visibility.
     */
    private void refreshValidTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date startDate, endDate;
        try {
            startDate = sdf.parse(mTvSelectedStart.getText().toString());
            endDate = sdf.parse(mTvSelectedEnd.getText().toString());
            Calendar calendar = Calendar.getInstance();

            int startHour = 0, endHour = 0;
            if (startDate != null) {
                calendar.setTime(startDate);
                startHour = calendar.get(Calendar.HOUR_OF_DAY);
            }
            if (endDate != null) {
                calendar.setTime(endDate);
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
            }
            if (startHour < endHour) {
                mNextDay.setVisibility(View.GONE);
            } else {
                mNextDay.setVisibility(View.VISIBLE);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showNewGuide() {
        // 新手引导
        if (SharedUtils.getNewGuideStatus(10)) {
            return;
        }

        GuideBuilder builder = new GuideBuilder();
        // The outside of the guide can be touched, and the highlight is drawn around the
        // time-setting block with rounded corners and padding.
        builder.setTargetView(mLlSetTime).setAlpha(200).setHighTargetCorner(20).setHighTargetPadding(5)
                .setOverlayTarget(false).setOutsideTouchable(true);
        builder.addComponent(new MatchScreenNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
            @Override
            public void onclick() {
                dismissNewGuide();
            }

            @Override
            public void onSkipClick() {
                dismissNewGuide();
            }
        }, getString(R.string.click_here_set_dont_disrupt_time)).setNextButtonText(getString(R.string.i_know)).setSkipVisiblity(View.GONE));
        mGuide = builder.createGuide();
        mGuide.setShouldCheckLocInWindow(true);
        mGuide.show(this);
    }

    private void dismissNewGuide() {
        // The seen flag is saved only when a guide was actually created here.
        if (mGuide != null) {
            mGuide.dismiss();
            SharedUtils.setNewGuideStatus(true, 10);
        }
    }

}
