/*
 * Shows a checkbox for turning off wrist-raise screen lighting at night on the watch. User toggles
 * are sent to the watch through BTController, and watch-side changes arrive as EventBus packets
 * that update the checkbox and SharedUtils. The isBtChange flag is shared by the touch listener,
 * the checked-change listener and both subscribers, so that setChecked calls made for incoming
 * packets are not sent back to the watch. Pressing the title's right button, or the next screen
 * returning RESULT_OK, finishes this screen with RESULT_OK.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.NightCloseLightScreenPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenResponsePacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchSetNightUpWristActivity extends BaseActivity {

    /**
     * Request code for the next setup screen, matched again in onActivityResult.
     */
    private static final int RQ_WATCH_NEXT = 33;
    private CheckBox mCbNightScreen;
    /**
     * True while a checkbox change comes from a watch packet rather than the user; the
     * checked-change listener then skips sending.
     */
    private boolean isBtChange;
    private boolean isLightScreen;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_watch_set_night_upwrist );
        // Registered here and unregistered in onDestroy, so the subscriber methods get packets
        // only while this screen exists.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        title().setTitle( "夜间禁用翻腕亮屏" );
        title().setRightTextNoBackground( "完成" );
        title().setRightClick( mRunnable );
        findViewById( R.id.tv_next ).setOnClickListener( this );
        mCbNightScreen = (CheckBox) findViewById( R.id.cb_night_screen_on );
        mCbNightScreen.setChecked( SharedUtils.getBoolean( "key_night_close_light_screen" ) );
        mCbNightScreen.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // Clearing the flag on every touch means a user tap is always sent, even if an
                // earlier packet left the flag true because setChecked with an unchanged state
                // never ran the listener.
                isBtChange = false;
                boolean bt_disConnect = BTController.getInstance()
                        .getBtState() < 105;
                // The toast is shown only on ACTION_UP, so one tap gives one warning; here a
                // Bluetooth state below 105 counts as disconnected.
                if (event.getAction() == MotionEvent.ACTION_UP && bt_disConnect) {
                    toast(getString(R.string.tips_bt_is_disconnected));
                }
                // Returning false lets the checkbox still handle the touch and toggle itself.
                return false;
            }
        } );
        mCbNightScreen.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if (!isBtChange) {
                    // The new state is sent together with the fixed arguments 21 and 7; a false
                    // result means it was not sent, and the user gets the disconnected toast.
                    boolean isSuccess = BTController.getInstance().updateNightScreenState( isChecked,
                            21, 7 );
                    if (!isSuccess) {
                        toast( getString( R.string.tips_bt_is_disconnected ) );
                    }
                }
                // Reset after every change so that only one programmatic change is skipped.
                isBtChange = false;
            }
        } );
        isLightScreen = SharedUtils.getBoolean( "key_light_screen" );
        // The night option can be used only when wrist-raise lighting itself is stored as on under
        // key_light_screen.
        mCbNightScreen.setEnabled( isLightScreen );
    }

    @Override
    public void onClick( View v ) {
        super.onClick( v );
        switch (v.getId()) {
            case R.id.tv_next:
                startActivityForResult( new Intent( this, WatchSetClockDialActivity.class ), RQ_WATCH_NEXT );
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // When the next screen finishes with RESULT_OK, this one finishes the same way, so the
        // whole chain of setup screens closes together.
        if (requestCode == RQ_WATCH_NEXT && resultCode == RESULT_OK) {
            setResult( RESULT_OK );
            finish();
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setResult( RESULT_OK );
            finish();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloselightscreenCallback(NightCloseLightScreenResponsePacket pkt) {
        // The stored value is written before the checkbox is updated, so SharedUtils holds the
        // watch's confirmed state.
        SharedUtils.putBoolean( "key_night_close_light_screen", pkt.isClose );
        toast( R.string.modify_success );
        XJKLog.d(  TAG,"回调 WatchSetNightUpWristActivity NightCloselightscreenCallback 方法" );
        // The flag is raised around setChecked so that the resulting listener call does not resend
        // the state, then cleared in case the state was unchanged and the listener never ran.
        isBtChange = true;
        mCbNightScreen.setChecked( pkt.isClose );
        isBtChange = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void nightCloseLightScreenChangeEvent(NightCloseLightScreenPacket packet) {
        // The flag is not cleared here; the checked-change listener or the next touch clears it.
        isBtChange = true;
        mCbNightScreen.setChecked( packet.isClose );
        SharedUtils.putBoolean( "key_night_close_light_screen", packet.isClose );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
