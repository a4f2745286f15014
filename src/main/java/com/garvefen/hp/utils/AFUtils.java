/*
 * Maps an ECG or PPG record to a localized result label taken from the app's string resources. On
 * every path a disease check counts only when analysis == 1. The ECG variants test the disease
 * field with Disease.hasAf. getTypeEx first lets a dhrStatus of 3 replace that check with
 * DhrDisease.hasAf on dhrDisease.
 */
package com.garvefen.hp.utils;

import android.content.Context;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.DhrDisease;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;

public class AFUtils {
    /**
     * Returns null rather than a label when analysis is anything other than 1, so callers must
     * handle a missing result.
     */
    public static String getType(Context context, ECGInfo ecgInfo) {
        if (ecgInfo.analysis == 1 && Disease.hasAf(ecgInfo.disease)) {
            return context.getResources().getString(R.string.ecg_af);
        } else if (ecgInfo.analysis == 1) {
            return context.getResources().getString(R.string.ecg_normal);
        }
        return null;
    }

    /**
     * Never returns null: unanalysed records get the af_brief_not_anlysis label. The dhrStatus
     * branch is tested before analysis, so a DHR result wins even when analysis is not 1.
     */
    public static String getTypeEx(Context context, ECGInfo ecgInfo) {
        // dhrStatus 3: use the DHR disease result
        if (ecgInfo.dhrStatus == 3) {
            if (DhrDisease.hasAf(ecgInfo.dhrDisease)) {
                return context.getResources().getString(R.string.af_brief_ecg_af);
            }
            return context.getResources().getString(R.string.af_brief_ecg_normal);
        }

        if (ecgInfo.analysis == 1 && Disease.hasAf(ecgInfo.disease)) {
            return context.getResources().getString(R.string.af_brief_ecg_af);
        } else if (ecgInfo.analysis == 1) {
            return context.getResources().getString(R.string.af_brief_ecg_normal);
        }
        return context.getResources().getString(R.string.af_brief_not_anlysis);
    }

    public static String getType(Context context, PPGListItem ppgListItem) {
        boolean normal = false;
        // diseaseType is matched as a substring, so "1", "10" and "0,1" all count. A null or empty
        // value falls through to the analysis-only check.
        if (ppgListItem.analysis == 1 &&
                !StringUtils.isEmpty(ppgListItem.diseaseType) &&
                ppgListItem.diseaseType.contains("1")) {
            normal = true;
        }
        if (normal) {
            return context.getResources().getString(R.string.af_brief_ecg_af);
        } else if (ppgListItem.analysis == 1) {
            return context.getResources().getString(R.string.af_brief_ecg_normal);
        }
        return context.getResources().getString(R.string.af_brief_not_anlysis);
    }
}
