/*
 * Decides whether a band device may be bound, using two server-sent text lists of paired device
 * numbers and the devices bound locally.
 */
package com.garvefen.hp.http.bean.response;

import android.text.TextUtils;

import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.model.LocalModel;

import java.util.List;

public class WatchTXJPairUsing {

    public String txjlist;
    public String watchlist;


    //是否可绑手环
    public boolean checkForBindJkwear(String wearNumber) {
        // Only an empty number is refused outright; a device of any other type, or a missing list,
        // is allowed.
        if (TextUtils.isEmpty(wearNumber)) return false;
        if (XJKDevice.getDeviceTypeById(wearNumber) == XJKDevice.XJK_DEVICE_JKWEAR) {
            if (TextUtils.isEmpty(this.txjlist)) return true;
            if (TextUtils.isEmpty(this.watchlist)) return true;
            // Lists are matched by substring, so a number inside a longer one also counts. When
            // the band is listed, binding is allowed only if some locally bound device number
            // appears in txjlist.
            if (watchlist.contains(wearNumber)) {
                List<DeviceInfo> infos = LocalModel.getAllBoundDevices();
                if (infos != null && infos.size() > 0) {
                    for (DeviceInfo info : infos) {
                        if (txjlist.contains(info.number)) return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }
}
