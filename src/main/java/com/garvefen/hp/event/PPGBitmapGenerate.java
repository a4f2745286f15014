/*
 * Wraps one PPGDrawBitmapWorker.DrwaBitmapImgPara instance, keeping the reference passed to the
 * constructor.
 */
package com.garvefen.hp.event;

import com.garvefen.hp.app.ppg.worker.PPGDrawBitmapWorker;

public class PPGBitmapGenerate {
    public PPGDrawBitmapWorker.DrwaBitmapImgPara drwaBitmapImgPara;

    public PPGBitmapGenerate(PPGDrawBitmapWorker.DrwaBitmapImgPara drwaBitmapImgPara) {
        this.drwaBitmapImgPara = drwaBitmapImgPara;
    }

}
