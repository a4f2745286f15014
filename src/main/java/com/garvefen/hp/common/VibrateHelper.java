/*
 * Plays vibration patterns through the system Vibrator. Each public call cancels queued pulses,
 * sets vibrateTime, delay and num, fires one pulse and queues one message; the Handler callback
 * pulses again and counts num down.
 */
package com.garvefen.hp.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.garvefen.hp.utils.VibrationUtils;

public class VibrateHelper {
    private final String TAG = "VibrateHelper";
    private static VibrateHelper mInstance;
    private Vibrator mVibrator;
    private Context mContext;
    public int vibrateTime = 300;
    private int delay;
    private int num;

    private VibrateHelper(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mContext = context;
    }
    /**
     * Built without a Looper argument, this Handler binds to the thread that first calls
     * getInstance, which must have a Looper; the follow-up pulses run there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            VibrationUtils.vibrate(mVibrator, vibrateTime);
            num --;
            // Each message decrements num and reschedules while num stays above 1, so a pattern
            // starting at num 2 or more produces exactly num pulses.
            if(num > 1){
                handler.sendEmptyMessageDelayed(0, delay);
            }
            return false;
        }
    });

    public static VibrateHelper getInstance(Context context){
        if(mInstance == null){
            synchronized (VibrateHelper.class){
                if(mInstance == null){
                    mInstance = new VibrateHelper(context);
                }
            }
        }
        return mInstance;
    }

    public void vibrate(){
        handler.removeCallbacksAndMessages(null);
        vibrateTime = 300;
        // num is reset here, so an earlier vibrate(level) cannot add follow-up pulses.
        // Starting from num 0, this gives two pulses 500 ms apart.
        num = 0;
        delay = 500;
        if (null != mVibrator) {
            VibrationUtils.vibrate(mVibrator, vibrateTime);
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }
    /**
     * 按级别重复振动，级别越高振动次数越多
     */
    public void vibrate(int level){
        // For level 2, num 5 gives one pulse now plus four queued pulses 400 ms apart, five in
        // all; level 1 gives three, and any lower level two.
        handler.removeCallbacksAndMessages(null);
        vibrateTime = 200;
        num = getLevelNum(level);
        delay = 400;
        if (null != mVibrator) {
            handler.sendEmptyMessageDelayed(0, delay);
            VibrationUtils.vibrate(mVibrator, vibrateTime);
        }
    }

    private int getLevelNum(int level){
        int num = 2;
        if(level >= 2){
            num = 5;
        } else if(level >= 1){
            num = 3;
        }
        return num;
    }

}
