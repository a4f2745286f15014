/*
 * Guide screen for the watch's wrist-raise screen lighting, part of a chain of setup screens. It
 * plays a looping illustration and shows a checkbox that starts from the stored key_light_screen
 * value. User toggles are sent to the watch with BTController.updateScreenState, and LightScreen
 * packets from EventBus set the checkbox and the stored value. The isBtChange flag keeps those
 * packet-driven changes from being sent back. Going to the next screen or pressing the title's
 * finish button ends this screen with RESULT_OK.
 */
package com.garvefen.hp.app.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.set.watchset.DontDisruptActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.LightScreenPacket;
import com.garvefen.hp.bt.packet.LightScreenResponsePacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.logger.XJKLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***
 * 翻腕亮屏引导界面
 */
public class WatchSetUpWristActivity extends BaseActivity {

    /**
     * Request code for the do-not-disturb screen, matched in onActivityResult.
     */
    private static final int RQ_WATCH_NEXT = 33;
    private CheckBox mCbScreenon;
    private ImageView mIvAnim;
    /**
     * Set by the subscribers before setChecked so that the checked-change listener does not send
     * watch-originated changes back to the watch.
     */
    private boolean isBtChange;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_watch_set_upwrist );
        // Subscribers run only between this registration and the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        title().setTitle( R.string.set_watch_screen_on);
        title().setRightTextNoBackground( getString( R.string.finish ) );
        title().setRightClick( mRunnable );
        findViewById( R.id.tv_next ).setOnClickListener( this );
        mCbScreenon = (CheckBox) findViewById( R.id.cb_screen_on );
        mCbScreenon.setChecked( SharedUtils.getBoolean( "key_light_screen" ) );
        mIvAnim = (ImageView) findViewById( R.id.iv_anim );
        ( (AnimationDrawable) mIvAnim.getDrawable() ).start();
        mCbScreenon.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // Every touch marks the next change as the user's, which undoes a flag left true
                // by a packet whose setChecked did not change the state.
                isBtChange = false;
                boolean bt_disConnect = BTController.getInstance()
                        .getBtState() < 105;
                // A state below 105 counts as disconnected; the toast fires once per tap, on
                // ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP && bt_disConnect) {
                    toast(R.string.bt_unlink);
                }
                // Returning false leaves the touch to the checkbox, so it still toggles.
                return false;
            }
        } );
        mCbScreenon.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if (!isBtChange) {
                    // A false result means the state was not sent, and the user is told the link
                    // is down.
                    boolean isSuccess = BTController.getInstance().updateScreenState( isChecked );
                    if (!isSuccess) {
                        toast( R.string.bt_unlink );
                    }
                }
                // Cleared after each change so the flag covers only one programmatic change.
                isBtChange = false;
            }
        } );
    }

    @Override
    public void onClick( View v ) {
        super.onClick( v );
        switch (v.getId()) {
            case R.id.tv_next:
                Intent intent = new Intent( this, DontDisruptActivity.class );
                intent.putExtra( "from", "bindsetup" );
                startActivityForResult( intent, RQ_WATCH_NEXT );
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // A successful return from the next screen closes this one with RESULT_OK as well, so the
        // setup chain unwinds in one step.
        if (requestCode == RQ_WATCH_NEXT && resultCode == RESULT_OK) {
            setResult( RESULT_OK );
            finish();
        }
    }

    /**
     * Runs from the title's finish button and ends the setup screen the same way as completing the
     * chain.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setResult( RESULT_OK );
            finish();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightscreenCallback(LightScreenResponsePacket pkt) {
        // Stores the watch's confirmed state and reports success before syncing the checkbox.
        SharedUtils.putBoolean( "key_light_screen", pkt.canLight );
        toast( R.string.modify_success );
        XJKLog.d(  TAG,"回调 WatchSetUpWristActivity lightscreenCallback 方法" );
        // The flag is left true here; the checked-change listener clears it if the state changes,
        // otherwise the next touch does.
        isBtChange = true;
        mCbScreenon.setChecked( pkt.canLight );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightScreenChangeEvent(LightScreenPacket screenPacket) {
        // A change made on the watch is mirrored without being sent back, and the stored value
        // follows it.
        isBtChange = true;
        mCbScreenon.setChecked( screenPacket.canLight );
        SharedUtils.putBoolean( "key_light_screen", screenPacket.canLight );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
