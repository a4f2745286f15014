/*
 * Wraps one DrawBitmapWorker.DrwaBitmapImgPara instance, keeping the reference passed to the
 * constructor.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.sensor.worker.DrawBitmapWorker;

public class BitmapGenerate {
    public BitmapGenerate(DrawBitmapWorker.DrwaBitmapImgPara drwaBitmapImgPara) {
        this.drwaBitmapImgPara = drwaBitmapImgPara;
    }

    public DrawBitmapWorker.DrwaBitmapImgPara drwaBitmapImgPara;
}
