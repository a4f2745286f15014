/*
 * Holds one process-wide copy of the server's feature-display configuration (a list of
 * DiseaseConfigEntity) and answers, per device, whether the ECG, rhythm-recording and
 * health-report features are shown. setServerConfig is the single entry point: it swaps the list,
 * empties the four memo maps, persists the list as JSON unless it came from that cache, marks the
 * state as synced and posts DiseaseConfigRefresh on EventBus. loadLocal reads the cached JSON back
 * and feeds it through setServerConfig. Each getShowFor* method answers CONFIG_NOT_SHOW until that
 * sync flag is set, then memoizes its answer per device name, or under "lastunbind" when no device
 * is given.
 */
package com.garvefen.hp.app.diseasedetect;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.DiseaseConfigEntity;
import com.garvefen.hp.event.DiseaseConfigRefresh;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DiseaseDetectConfig {
    private static String TAG = DiseaseDetectConfig.class.getSimpleName();
    public static int CONFIG_SHOW = 0;// 展示
    public static int CONFIG_NOT_SHOW = 1;// 不展示
    public static int CONFIG_NOT_INITAL = -1;// 未初始化

    /**
     * Memo of answers keyed by device name, or by "lastunbind" for the no-device case; values are
     * CONFIG_SHOW or an entity's serviceSwitch. showForRecordRhythm and showForHealthReport follow
     * the same scheme for their own getters.
     */
    public Map<String, Integer> showForEcg = new HashMap<>();
    public Map<String, Integer> showForRecordRhythm = new HashMap<>();
    public Map<String, Integer> showForHealthReport = new HashMap<>();
    /**
     * This class never reads watchDetect; it only clears it, in unbindDevice and setServerConfig.
     */
    public Map<String, Integer> watchDetect = new HashMap<>();
    /**
     * False until setServerConfig runs and again after unbindDevice; while false, every
     * getShowFor* method returns CONFIG_NOT_SHOW without looking at serverConfig. Its accessors
     * are synchronized, but the memo maps are plain HashMaps.
     */
    private boolean syncServer = false;
    /**
     * Null before any config is applied or when a null list is passed in; the getters treat null
     * as "show" when no device is given.
     */
    private List<DiseaseConfigEntity> serverConfig = null;

    /**
     * Reads only the first entry; null when there is no list or it is empty.
     */
    public String getLastDeviceNumber() {
        if (serverConfig != null && serverConfig.size() > 0) {
            return serverConfig.get(0).lastDeviceNumber;
        }
        return null;
    }

    /**
     * Holder class: the JVM creates mInstance once, when getInstance first touches Creator.
     */
    private static class Creator {
        static DiseaseDetectConfig mInstance = new DiseaseDetectConfig();
    }


    public static DiseaseDetectConfig getInstance() {
        return Creator.mInstance;
    }

    public synchronized boolean isSyncServer() {
        return syncServer;
    }

    public synchronized void setSyncServer(boolean syncServer) {
        this.syncServer = syncServer;
    }

    /**
     * Plain substring test against the first entry's allDeviceList only, so with allDeviceList
     * "A123,B456" the number "123" also matches and yields true.
     */
    public boolean isHospitolWatch(String number) {
        boolean isHospital = false;
        if (serverConfig != null && serverConfig.size() > 0) {
            DiseaseConfigEntity entity = serverConfig.get(0);
            String allList = entity.allDeviceList;
            if (!TextUtils.isEmpty(allList) && allList.contains(number)) {
                isHospital = true;
            }
        }
        return isHospital;
    }

    /**
     * 解除绑定
     */
    public void unbindDevice() {
        // Only resets the flag and the memo maps; serverConfig stays, so the next setServerConfig
        // or loadLocal is what makes the getters answer again.
        setSyncServer(false);
        showForEcg.clear();
        showForRecordRhythm.clear();
        showForHealthReport.clear();
        watchDetect.clear();
    }

    public void setServerConfig(List<DiseaseConfigEntity> serverConfig, boolean isLocal) {
        this.serverConfig = serverConfig;

        // Memo maps must be emptied here, or answers computed from the previous list would keep
        // being returned for names already seen.
        showForEcg.clear();
        showForRecordRhythm.clear();
        showForHealthReport.clear();
        watchDetect.clear();

        //缓存到本地，如果是从本地加载的，不需要缓存
        if (!isLocal) {
            // The list is saved before setDeviceList runs on its entities, so the cache holds them
            // as they were passed in.
            saveLocal(serverConfig);
        }
        if (serverConfig != null) {
            for (DiseaseConfigEntity entity : serverConfig) {
                entity.setDeviceList();
            }
        }

        // The flag is raised only after the list and maps are in place, then listeners are told
        // via DiseaseConfigRefresh to query again.
        setSyncServer(true);
        EventBus.getDefault().post(new DiseaseConfigRefresh());
    }

    private void saveLocal(List<DiseaseConfigEntity> serverConfig) {
        Gson gson = new Gson();
        String json = gson.toJson(serverConfig);
        // Same key loadLocal reads; the JSON is a list of DiseaseConfigEntity.
        SharedUtils.putString("key_disease_detect_config_cache", json);
    }

    /**
     * Writes 1 to key_is_show_analysis_result when numbers is non-empty and either the last
     * device's id occurs as a substring of numbers or key_l1_show_analysis_result_flag is 0 (its
     * default when unset). Example: numbers "D1,D2", last id "D2" gives a write; last id "D9" with
     * flag 1 gives none. It never writes 0.
     */
    public void delDeviceCheckShow(String numbers) {
        if (!TextUtils.isEmpty(numbers)) {
            String check = XJKDeviceManager.getLastDeviceInfo().deviceId;
            boolean con = false;
            int show = SharedUtils.getInt("key_l1_show_analysis_result_flag", 0);
            if ((!TextUtils.isEmpty(check) && numbers.contains(check)) || show == 0) {
                con = true;
            }
            if (con) {
                SharedUtils.putInt("key_is_show_analysis_result", 1);
            }
        }
    }

    /**
     * Prefers the number stored locally for the connected watch; if that is empty, takes the first
     * bound watch whose type is 0, else returns "".
     */
    private String getCurrentDevice() {
        String currentDevice = "";
        WatchInfoPacket pack = BTController.getInstance().getCurrentDevice();
        if (pack != null) {
            currentDevice = LocalModel.getLocalInfo(pack.name).number;
        }
        if (TextUtils.isEmpty(currentDevice)) {
            List<BTInfo> bonds = LocalModel.getAllBoundWatches();
            if (bonds != null && bonds.size() > 0) {
                for (int i = 0; i < bonds.size(); i++) {
                    if (bonds.get(i).type == 0) {
                        currentDevice = bonds.get(i).number;
                        break;
                    }
                }
            }
        }
        return currentDevice;
    }

    /**
     * Applies the cache with isLocal true so it is not written back. Any exception while parsing
     * or applying is caught and logged, so a failed load leaves syncServer as it was unless
     * setServerConfig got far enough to set it.
     */
    public void loadLocal() {
        List<DiseaseConfigEntity> configs = null;
        try {
            String cache = SharedUtils.getString("key_disease_detect_config_cache");
            Gson gson = new Gson();
            configs = gson.fromJson(cache, new TypeToken<ArrayList<DiseaseConfigEntity>>() {
            }.getType());
            //加载本地缓存
            setServerConfig(configs, true);
        } catch (Exception e) {
            e.printStackTrace();
            XJKLog.i(TAG, "加载缓存发生异常：" + e.getLocalizedMessage());
        }
    }

    /**
     * No device: with no list answers CONFIG_SHOW without memoizing; otherwise it scans entries
     * with serviceNumber 1, taking the first whose allDeviceList is empty (CONFIG_SHOW), or which
     * contains its lastDeviceNumber (that entry's serviceSwitch), or whose lastDeviceNumber is
     * non-empty but absent (CONFIG_SHOW). Entries with no lastDeviceNumber are skipped, and
     * CONFIG_NOT_SHOW results when none qualifies. Example: allDeviceList "W01,W02",
     * lastDeviceNumber "W02", serviceSwitch 1 returns 1 and stores it under "lastunbind".
     */
    public int getShowForEcg(DeviceInfo info) {
        if (!isSyncServer()) {
            return CONFIG_NOT_SHOW;
        }
        if (info == null) {
            if (serverConfig == null) {
                return CONFIG_SHOW;
            }
            // The memo is consulted only when the map is non-empty; the empty branch falls through
            // to the scan.
            if (showForEcg == null || showForEcg.size() == 0) {
            } else {
                Integer show = showForEcg.get("lastunbind");
                if (show != null) {
                    return show;
                }
            }

            //从服务器配置获取
            for (DiseaseConfigEntity entity : serverConfig) {
                if (entity.serviceNumber == 1) {
                    String all = entity.allDeviceList;
                    if (TextUtils.isEmpty(all)) {
                        showForEcg.put("lastunbind", CONFIG_SHOW);
                        return CONFIG_SHOW;
                    } else {
                        if (entity.lastDeviceNumber != null && all.contains(entity.lastDeviceNumber)) {
                            showForEcg.put("lastunbind", entity.serviceSwitch);
                            return entity.serviceSwitch;
                        } else if (!TextUtils.isEmpty(entity.lastDeviceNumber)) {
                            showForEcg.put("lastunbind", CONFIG_SHOW);
                            return CONFIG_SHOW;
                        }
                    }
                }
            }
            return CONFIG_NOT_SHOW;
        } else {
            // With a device, the answer is the serviceSwitch of the first serviceNumber 1 entry
            // whose allDeviceList contains info.name as a substring, else CONFIG_SHOW; either way
            // it is memoized under info.name.
            if (showForEcg == null || showForEcg.size() == 0) {
            } else {
                Integer show = showForEcg.get(info.name);
                if (show != null) {
                    return show;
                }
            }
            //从服务器配置获取
            if (serverConfig != null) {
                for (DiseaseConfigEntity entity : serverConfig) {
                    String all = entity.allDeviceList;
                    boolean con = false;
                    if (all != null && info != null && info.name != null) {
                        if (entity.serviceNumber == 1 && !TextUtils.isEmpty(all) && all.contains(info.name)) {
                            con = true;
                        }
                        if (con) {
                            showForEcg.put(info.name, entity.serviceSwitch);
                            return entity.serviceSwitch;
                        }
                    }
                }
            }
            showForEcg.put(info.name, CONFIG_SHOW);
            return CONFIG_SHOW;
        }

    }

    /**
     * Same rules as getShowForEcg, applied to entries with serviceNumber 2 and memoized in
     * showForRecordRhythm.
     */
    public int getShowForRecordRhythm(DeviceInfo info) {
        if (!isSyncServer()) {
            return CONFIG_NOT_SHOW;
        }
        if (info == null) {
            if (serverConfig == null) {
                return CONFIG_SHOW;
            }
            if (showForRecordRhythm == null || showForRecordRhythm.size() == 0) {
            } else {
                Integer show = showForRecordRhythm.get("lastunbind");
                if (show != null) {
                    return show;
                }
            }

            //从服务器配置获取
            for (DiseaseConfigEntity entity : serverConfig) {
                if (entity.serviceNumber == 2) {
                    String all = entity.allDeviceList;
                    if (TextUtils.isEmpty(all)) {
                        showForRecordRhythm.put("lastunbind", CONFIG_SHOW);
                        return CONFIG_SHOW;
                    } else {
                        if (entity.lastDeviceNumber != null && all.contains(entity.lastDeviceNumber)) {
                            showForRecordRhythm.put("lastunbind", entity.serviceSwitch);
                            return entity.serviceSwitch;
                        } else if (!TextUtils.isEmpty(entity.lastDeviceNumber)) {
                            showForRecordRhythm.put("lastunbind", CONFIG_SHOW);
                            return CONFIG_SHOW;
                        }
                    }
                }
            }
            return CONFIG_NOT_SHOW;
        } else {
            if (showForRecordRhythm == null || showForRecordRhythm.size() == 0) {
            } else {
                Integer show = showForRecordRhythm.get(info.name);
                if (show != null) {
                    return show;
                }
            }
            //从服务器配置获取
            if (serverConfig != null) {
                for (DiseaseConfigEntity entity : serverConfig) {
                    String all = entity.allDeviceList;
                    boolean con = false;
                    if (entity.serviceNumber == 2 && !TextUtils.isEmpty(all) && all.contains(info.name)) {
                        con = true;
                    }
                    if (con) {
                        showForRecordRhythm.put(info.name, entity.serviceSwitch);
                        return entity.serviceSwitch;
                    }
                }
            }
            showForRecordRhythm.put(info.name, CONFIG_SHOW);
            return CONFIG_SHOW;
        }
    }

    /**
     * Same rules as getShowForEcg, applied to entries with serviceNumber 3 and memoized in
     * showForHealthReport.
     */
    public int getShowForHealthReport(DeviceInfo info) {
        if (!isSyncServer()) {
            return CONFIG_NOT_SHOW;
        }
        if (info == null) {
            if (serverConfig == null) {
                return CONFIG_SHOW;
            }
            if (showForHealthReport == null || showForHealthReport.size() == 0) {
            } else {
                Integer show = showForHealthReport.get("lastunbind");
                if (show != null) {
                    return show;
                }
            }

            //从服务器配置获取
            for (DiseaseConfigEntity entity : serverConfig) {
                if (entity.serviceNumber == 3) {
                    String all = entity.allDeviceList;
                    if (TextUtils.isEmpty(all)) {
                        showForHealthReport.put("lastunbind", CONFIG_SHOW);
                        return CONFIG_SHOW;
                    } else {
                        if (entity.lastDeviceNumber != null && all.contains(entity.lastDeviceNumber)) {
                            showForHealthReport.put("lastunbind", entity.serviceSwitch);
                            return entity.serviceSwitch;
                        } else if (!TextUtils.isEmpty(entity.lastDeviceNumber)) {
                            showForHealthReport.put("lastunbind", CONFIG_SHOW);
                            return CONFIG_SHOW;
                        }
                    }
                }
            }
            return CONFIG_NOT_SHOW;
        } else {
            if (showForHealthReport == null || showForHealthReport.size() == 0) {
            } else {
                Integer show = showForHealthReport.get(info.name);
                if (show != null) {
                    return show;
                }
            }
            //从服务器配置获取
            if (serverConfig != null) {
                for (DiseaseConfigEntity entity : serverConfig) {
                    String all = entity.allDeviceList;
                    boolean con = false;
                    if (entity.serviceNumber == 3 && !TextUtils.isEmpty(all) && all.contains(info.name)) {
                        con = true;
                    }
                    if (con) {
                        showForHealthReport.put(info.name, entity.serviceSwitch);
                        return entity.serviceSwitch;
                    }
                }
            }
            showForHealthReport.put(info.name, CONFIG_SHOW);
            return CONFIG_SHOW;
        }
    }

}
