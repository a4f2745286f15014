/*
 * Builds and stores the shortcut tiles of the main and more pages, each a Module holding name,
 * location, index, icon and Intent. The init methods fill static default lists from localized
 * strings and current flags; they must run before loading, since loadModule and setModuleStartInfo
 * read those lists. loadModule prefers ORM rows stored for a location, ordered by moduleIndex,
 * restores their icon and Intent by name from the defaults and appends a more tile, else falls
 * back to the defaults. setMode wipes stored rows when the mode changes, and startModule gates
 * some tiles by name on device type, VIP and config flags before launching.
 */
package com.garvefen.hp.lanuchmodule;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.mivatec.lororutil.text.TextUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.diseasedetect.DiseaseDetectConfig;
import com.garvefen.hp.app.ecg.BigFileListActivity;
import com.garvefen.hp.app.ecg.ECGReportActivity;
import com.garvefen.hp.app.expertread.ExpertReadActivity;
import com.garvefen.hp.app.followup.FollowUpActivity;
import com.garvefen.hp.app.hisdata.CartogramWebActivity;
import com.garvefen.hp.app.hisdata.bloodpressure.AddBPRecordActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.app.hisdata.ecgrecord.Time24HourActivity;
import com.garvefen.hp.app.medical.MyDoctorActivity;
import com.garvefen.hp.app.newecgconsultactivitys.ConsultManagerActivity;
import com.garvefen.hp.app.ppg.PPGRecordActivity;
import com.garvefen.hp.app.record.RecordListActivity;
import com.garvefen.hp.app.set.aboutus.FuncWebActivity;
import com.garvefen.hp.app.set.watchset.TXJSetActivity;
import com.garvefen.hp.app.set.watchset.WatchSetActivity;
import com.garvefen.hp.app.todo.RemindActivity;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.app.user.MineActivity;
import com.garvefen.hp.app.user.MyBarCodeActivity;
import com.garvefen.hp.app.user.MyCouponsActivity;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;

import java.util.ArrayList;
import java.util.List;

public class LanuchModule {
    /**
     * Log tag, used when setMode rejects an unknown mode.
     */
    private static final String TAG = LanuchModule.class.getName();
    /**
     * 简单模式
     */
    public static final int LAUNCH_MODE_SIMPLE = 0;
    /**
     * 普通模式
     */
    public static final int LAUNCH_MODE_NORMAL = 1;

    /**
     * Filled by the deprecated initModulesMain; loadModule and setModuleStartInfo do not read it.
     */
    static List<Module> mModulesMainPage = new ArrayList<>();
    /**
     * Default more-page tiles. loadModule returns this same list object when no rows are stored
     * for LOCATE_MORE, so a caller that edits the result edits these defaults.
     */
    static List<Module> mModulesMore = new ArrayList<>();
    /**
     * Default main-page tiles for LAUNCH_MODE_SIMPLE. getModulesSample returns this live list, not
     * a copy.
     */
    static List<Module> mModulesSample = new ArrayList<>();
    /**
     * Default main-page tiles for LAUNCH_MODE_NORMAL, also handed out live by getModulesNormal.
     */
    static List<Module> mModulesNormal = new ArrayList<>();

    /**
     * Uses the literal 0 as location and fixed indices 0 to 5, instead of the counter and
     * constants the other init methods use.
     */
    @Deprecated
    public static void initModulesMain(Context context) {
        mModulesMainPage.clear();
        mModulesMainPage.add(new Module(context.getString(R.string.function_main_func_consult_doc), 0, 0, R.drawable.main_consult_ico, new Intent(context, ConsultManagerActivity.class)));
        mModulesMainPage.add(new Module(context.getString(R.string.function_ecg_record), 0, 1, R.drawable.main_historical_ico, new Intent(context, ECGRecord1Activity.class)));
        mModulesMainPage.add(new Module(context.getString(R.string.function_main_follow), 0, 2, R.drawable.main_doctoradvise_ico, new Intent(context, FollowUpActivity.class)));
        mModulesMainPage.add(new Module(context.getString(R.string.function_title_health_report), 0, 3, R.drawable.main_week_ico, getHelthReportIntent(context)));
        mModulesMainPage.add(new Module(context.getString(R.string.function_title_mine), 0, 4, R.drawable.main_mine_ico, new Intent(context, ExpertReadActivity.class)));
        mModulesMainPage.add(new Module(context.getString(R.string.function_title_more), 0, 5, R.drawable.main_more_ico, new Intent(context, MoreActivity.class)));
    }

    public static List<Module> getModulesMainPage(Context context, boolean showAll) {
        return loadModule(context, Module.LOCATE_MAIN, showAll);
    }

    /**
     * Takes the mode explicitly instead of reading the stored one, so a caller can load a mode's
     * tiles without calling setMode first.
     */
    public static List<Module> getModulesMainPage(Context context, int mode, boolean showAll) {
        return loadModule(context, mode, Module.LOCATE_MAIN, showAll);
    }

    /**
     * showAll has no effect for LOCATE_MORE. If rows are stored for that location, the result
     * still ends with a more tile, because loadModule appends it whatever the location.
     */
    public static List<Module> getModulesMore(Context context) {
        return loadModule(context, Module.LOCATE_MORE, false);
    }

    /**
     * Rebuilds the cached more list from the mode, registration and analysis flags, debug state
     * and last device type. It must be called again after any of these change. index grows only
     * when a tile is added, so indices stay contiguous: simple mode, unregistered, flag 0, not
     * debug and no device give BP 0, QR 1, doctor 2, device settings 3, VIP 4, coupon 5, rhythm 6,
     * ECG report 7, mine 8.
     */
    public static void initModulesMore(Context context) {
        mModulesMore.clear();
        int index = 0;
        int nowMode = getMode();
        if (nowMode == LAUNCH_MODE_NORMAL) {
            mModulesMore.add(new Module(context.getString(R.string.function_txt_heart_rate_short), Module.LOCATE_MORE, index++, R.drawable.main_statistics_ico, getHeartRateIntent(context)));
        }
        mModulesMore.add(new Module(context.getString(R.string.function_title_bprecord), Module.LOCATE_MORE, index++, R.drawable.main_boold_ico, new Intent(context, AddBPRecordActivity.class)));
        mModulesMore.add(new Module(context.getString(R.string.function_module_qrscan), Module.LOCATE_MORE, index++, R.drawable.main_qrcord_ico, getMyCodeIntent(context)));
        mModulesMore.add(new Module(context.getString(R.string.function_title_my_doctor), Module.LOCATE_MORE, index++, R.drawable.main_mydoctor_ico, new Intent(context, MyDoctorActivity.class)));
        // The null Intent is never launched directly, because startModule handles this name in its
        // own branch before the final startActivity.
        mModulesMore.add(new Module(context.getString(R.string.function_device_settings), Module.LOCATE_MORE, index++, R.drawable.main_setup_ico, null));
        mModulesMore.add(new Module(context.getString(R.string.function_vip_center), Module.LOCATE_MORE, index++, R.drawable.main_membercenter_ico, new Intent(context, VipCenterActivity.class)));
        mModulesMore.add(new Module(context.getString(R.string.function_coupon), Module.LOCATE_MORE, index++, R.drawable.main_coupon_ico, new Intent(context, MyCouponsActivity.class)));
        // Read here but used only further down, to decide whether the long-record tile is shown.
        DeviceInfo lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        mModulesMore.add(new Module(context.getString(R.string.function_txt_record_rhythm_short), Module.LOCATE_MORE, index++, R.drawable.main_abnormal_ico, getRhythmIntent(context)));
        if (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) {
            // This tile, ECG report and mine carry LOCATE_MAIN although they sit in the more list.
            // loadModule returns the list whole and setModuleStartInfo matches by name, so neither
            // reads this value.
            mModulesMore.add(new Module(context.getString(R.string.PPG), Module.LOCATE_MAIN, index++, R.drawable.main_ppg_ico, new Intent(context, PPGRecordActivity.class)));
        }
        mModulesMore.add(new Module(context.getString(R.string.function_title_ecg_report), Module.LOCATE_MAIN, index++, R.drawable.main_pdfreport_ico, new Intent(context, ECGReportActivity.class)));
        if (Config.isDebug()) {
            mModulesMore.add(new Module(context.getString(R.string.title_time_24), Module.LOCATE_MORE, index++, R.drawable.main_ecg_file, new Intent(context, Time24HourActivity.class)));
        }
        // Placeholder type used when no last device exists. It is compared below like any real
        // type.
        int tyep = 1000;
        if (lastDeviceInfo != null)
            tyep = XJKDevice.getDeviceTypeById(lastDeviceInfo.number);
        // Uses the same gate as the PPG tile, plus the last device type being XJK_DEVICE_TXJ3_RXD.
        // In debug with such a device, two tiles share the title_time_24 name, and a name lookup
        // such as setModuleStartInfo stops at the first one, which opens Time24HourActivity.
        boolean canRecordLong = (Config.isRegister() || SharedUtils.getInt("key_is_show_analysis_result", 1) == 1) && tyep == XJKDevice.XJK_DEVICE_TXJ3_RXD;
        if (canRecordLong) {
            mModulesMore.add(new Module(context.getString(R.string.title_time_24), Module.LOCATE_MORE, index++, R.drawable.main_ecg_file, new Intent(context, BigFileListActivity.class)));
        }
        mModulesMore.add(new Module(context.getString(R.string.function_title_mine), Module.LOCATE_MAIN, index++, R.drawable.main_mine_ico, new Intent(context, MineActivity.class)));
    }

    public static List<Module> getModulesSample() {
        return mModulesSample;
    }

    /**
     * Simple-mode defaults: eight tiles, indices 0 to 7. Archives and heart rate are marked
     * LOCATE_MORE but are still returned with the main defaults.
     */
    public static void initModulesSample(Context context) {
        mModulesSample.clear();
        int index = 0;
        mModulesSample.add(new Module(context.getString(R.string.function_main_func_consult_doc), Module.LOCATE_MAIN, index++, R.drawable.main_consult_ico, new Intent(context, ConsultManagerActivity.class)));
        mModulesSample.add(new Module(context.getString(R.string.function_ecg_record), Module.LOCATE_MAIN, index++, R.drawable.main_ecglist_ico, new Intent(context, ECGRecord1Activity.class)));
        mModulesSample.add(new Module(context.getString(R.string.function_expert_read), Module.LOCATE_MAIN, index++, R.drawable.main_reading_ico, new Intent(context, ExpertReadActivity.class)));
        mModulesSample.add(new Module(context.getString(R.string.function_main_follow), Module.LOCATE_MAIN, index++, R.drawable.main_visit_ico, new Intent(context, FollowUpActivity.class)));
        mModulesSample.add(new Module(context.getString(R.string.function_title_health_report), Module.LOCATE_MAIN, index++, R.drawable.main_weeklyreport_ico, getHelthReportIntent(context)));
        mModulesSample.add(new Module(context.getString(R.string.function_main_func_archives), Module.LOCATE_MORE, index++, R.drawable.main_archives_ico, new Intent(context, RecordListActivity.class)));
        mModulesSample.add(new Module(context.getString(R.string.function_txt_heart_rate_short), Module.LOCATE_MORE, index++, R.drawable.main_statistics_ico, getHeartRateIntent(context)));
        mModulesSample.add(new Module(context.getString(R.string.function_main_func_plan), Module.LOCATE_MAIN, index++, R.drawable.main_plan_ico, new Intent(context, RemindActivity.class)));
    }

    public static List<Module> getModulesNormal() {
        return mModulesNormal;
    }

    /**
     * Normal-mode defaults: seven LOCATE_MAIN tiles, indices 0 to 6. Heart rate is offered on the
     * more page instead, since initModulesMore adds it in normal mode.
     */
    public static void initModulesNormal(Context context) {
        mModulesNormal.clear();
        int index = 0;
        mModulesNormal.add(new Module(context.getString(R.string.function_main_func_consult_doc), Module.LOCATE_MAIN, index++, R.drawable.main_consult_ico, new Intent(context, ConsultManagerActivity.class)));
        mModulesNormal.add(new Module(context.getString(R.string.function_ecg_record), Module.LOCATE_MAIN, index++, R.drawable.main_ecglist_ico, new Intent(context, ECGRecord1Activity.class)));
        mModulesNormal.add(new Module(context.getString(R.string.function_expert_read), Module.LOCATE_MAIN, index++, R.drawable.main_reading_ico, new Intent(context, ExpertReadActivity.class)));
        mModulesNormal.add(new Module(context.getString(R.string.function_main_follow), Module.LOCATE_MAIN, index++, R.drawable.main_visit_ico, new Intent(context, FollowUpActivity.class)));
        mModulesNormal.add(new Module(context.getString(R.string.function_title_health_report), Module.LOCATE_MAIN, index++, R.drawable.main_weeklyreport_ico, getHelthReportIntent(context)));
        mModulesNormal.add(new Module(context.getString(R.string.function_main_func_archives), Module.LOCATE_MAIN, index++, R.drawable.main_archives_ico, new Intent(context, RecordListActivity.class)));
        mModulesNormal.add(new Module(context.getString(R.string.function_main_func_plan), Module.LOCATE_MAIN, index++, R.drawable.main_plan_ico, new Intent(context, RemindActivity.class)));
    }

    /**
     * 设置模块index
     */
    public void setModule(String name, int nowLocate, int newIndex) {
        //原始信息
        int oldLocate;
        // Moves the stored tile with this name to nowLocate at newIndex. If no row has that name,
        // nothing changes.
        int oldIndex;
        // name is the primary key, so the query returns at most one row.
        DataBaseHelper helper = DataBaseHelper.getInstance();
        QueryBuilder<LanuchModule.Module> qb = new QueryBuilder<>(LanuchModule.Module.class);
        qb.whereEquals("name", name);
        List<Module> dbModules = helper.query(qb);
        if (dbModules != null && dbModules.size() > 0) {
            Module module = dbModules.get(0);
            oldLocate = module.locateWhere;
            oldIndex = module.index;
            module.locateWhere = nowLocate;
            module.index = newIndex;
            helper.save(module);
            // Runs after the save and closes the gap left at the old location. Example: main holds
            // 0 to 4 and the tile at 2 moves to more, so main rows 3 and 4 become 2 and 3. Rows at
            // the new location are not shifted.
            QueryBuilder<LanuchModule.Module> reorderQb = new QueryBuilder<>(LanuchModule.Module.class);
            // Filters on the column name moduleIndex, not the Java field name index.
            reorderQb.whereEquals("locateWhere", oldLocate).whereAppendAnd().where("moduleIndex >= ?", oldIndex).appendOrderAscBy("moduleIndex");
            List<Module> list = helper.query(reorderQb);
            //下标依次前移
            if (list != null && list.size() > 0) {
                for (Module item : list) {
                    item.index--;
                    helper.save(item);
                }
            }
        }
    }

    /**
     * 按钮模块从主界面中移除
     */
    public void deleteModuleFromMainPage(String name) {
        // Sends the named stored tile to the end of the more page. The other main-page indices are
        // not renumbered, unlike in setModule.
        DataBaseHelper helper = DataBaseHelper.getInstance();
        QueryBuilder<LanuchModule.Module> qb = new QueryBuilder<>(LanuchModule.Module.class);
        qb.whereEquals("name", name);
        List<Module> dbModules = helper.query(qb);
        if (dbModules != null && dbModules.size() > 0) {
            Module module = dbModules.get(0);
            module.locateWhere = Module.LOCATE_MORE;
            //将要移除的模块单独计算位置下标放在更多界面
            QueryBuilder<LanuchModule.Module> moreQb = new QueryBuilder<>(LanuchModule.Module.class);
            // Counts the rows already stored at LOCATE_MORE. The tile being moved is not saved
            // yet, so it is counted only if it was already there.
            moreQb.whereEquals("locateWhere", Module.LOCATE_MORE);
            List<Module> morelocation = helper.query(moreQb);
            if (morelocation != null && dbModules.size() > 0) {
                // Example: three rows at more give index 3, so the tile lands after them.
                module.index = morelocation.size();
            } else {
                module.index = 0;
            }
            helper.save(module);
        }

    }

    /**
     * Synthetic more tile that opens MoreActivity. It always has location 0 and is never saved.
     */
    private static Module getItemMore(Context context, int index) {
        return new LanuchModule.Module(context.getString(R.string.function_title_more), 0, index, R.drawable.main_more_ico, new Intent(context, MoreActivity.class));
    }

    private static List<Module> loadModule(Context context, int locate, boolean showAll) {
        return loadModule(context, getMode(), locate, showAll);
    }

    /**
     * Core loader. Stored rows for the location win over the in-memory defaults, so after setMode
     * wipes the table the defaults of the given mode apply.
     */
    private static List<Module> loadModule(Context context, int mode, int locate, boolean showAll) {
        QueryBuilder<Module> qb = new QueryBuilder<>(Module.class);
        qb.whereEquals("locateWhere", locate).appendOrderAscBy("moduleIndex");
        List<Module> modules = DataBaseHelper.getInstance().query(qb);
        if (modules != null && modules.size() > 0) {
            for (Module item : modules) {
                // Stored rows only bring back name, location and index, so icon and Intent are
                // copied from the defaults by name.
                setModuleStartInfo(item);
            }
            // The more tile's index equals the row count: five stored rows give index 5, the last
            // position.
            modules.add(getItemMore(context, modules.size()));
            return modules;
        } else {
            if (locate == Module.LOCATE_MAIN) {
                // A new list, so edits to the result do not change the cached defaults, although
                // the Module objects are shared.
                List<Module> defaultModules = new ArrayList<>();
                Module moduleMore = getItemMore(context, modules.size());
                if (mode == LAUNCH_MODE_NORMAL) {
                    defaultModules.addAll(mModulesNormal);
                } else {
                    defaultModules.addAll(mModulesSample);
                }
                // Only with showAll does the default main list end with the more tile.
                if (showAll) {
                    defaultModules.add(moduleMore);
                }
                return defaultModules;
            } else {
                // Returns the cached more list itself.
                return mModulesMore;
            }
        }
    }

    /**
     * Searches the current mode's main defaults first, then the more defaults, and the first name
     * match wins. If the init lists are empty or no name matches, icon and Intent are left
     * untouched. Names come from localized strings, so a row matches only while its name equals
     * the current string.
     */
    private static void setModuleStartInfo(Module module) {
        int mode = getMode();
        List<Module> defaultModules = new ArrayList<>();
        if (mode == LAUNCH_MODE_NORMAL) {
            defaultModules.addAll(mModulesNormal);
            defaultModules.addAll(mModulesMore);
        } else {
            defaultModules.addAll(mModulesSample);
            defaultModules.addAll(mModulesMore);
        }
        for (Module item : defaultModules) {
            if (StringUtils.equals(item.name, module.name)) {
                module.icon = item.icon;
                module.intent = item.intent;
                break;
            }
        }
    }

    /**
     * Values other than the two modes are logged and ignored. The mode is compared before it is
     * stored, because getMode still returns the old value at that point. A real change deletes
     * every stored Module row; setting the same mode keeps them.
     */
    public static void setMode(int mode) {
        if (mode != LAUNCH_MODE_SIMPLE && mode != LAUNCH_MODE_NORMAL) {
            XJKLog.i(TAG, "模式错误：" + mode);
            return;
        }
        if (mode != getMode()) {
            DataBaseHelper.getInstance().deleteAll(LanuchModule.Module.class);
        }
        SharedUtils.putInt("main_page_launch_mode", mode);
    }

    /**
     * Falls back to the simple mode when nothing has been stored.
     */
    public static int getMode() {
        return SharedUtils.getInt("main_page_launch_mode", LAUNCH_MODE_SIMPLE);
    }

    private static Intent getMyCodeIntent(Context context) {
        return new Intent(context, MyBarCodeActivity.class);
    }

    /**
     * Heart rate and rhythm both open CartogramWebActivity and differ only in the key_data extra,
     * 4 against 5.
     */
    private static Intent getHeartRateIntent(Context context) {
        Intent intent = new Intent(context, CartogramWebActivity.class);
        intent.putExtra("key_data", 4);
        return intent;
    }

    private static Intent getHelthReportIntent(Context context) {
        Intent intent = new Intent(context, FuncWebActivity.class);
        intent.putExtra("key_data", 8);
        return intent;
    }

    private static Intent getRhythmIntent(Context context) {
        Intent intent = new Intent(context, CartogramWebActivity.class);
        intent.putExtra("key_data", 5);
        return intent;
    }

    private static Intent getStepsIntent(Context context) {
        Intent intent = new Intent(context, FuncWebActivity.class);
        intent.putExtra("key_data", 10);
        return intent;
    }

    /**
     * ORM entity for the module table. It is also the in-memory tile type used by the default
     * lists.
     */
    @Table("module")
    public static class Module {
        static final int LOCATE_MAIN = 0;
        static final int LOCATE_MORE = 1;

        /**
         * Assigned by the caller, so a name appears in at most one row. The name also identifies
         * the tile in setModuleStartInfo and startModule.
         */
        @PrimaryKey(AssignType.BY_MYSELF)
        @Column("name")
        public String name;
        @Column("locateWhere")
        public int locateWhere;
        /**
         * Maps to the column moduleIndex, which is the name every query in this class must use.
         */
        @Column("moduleIndex")
        public int index;
        public int icon;
        public Intent intent;


        public Module(String name, int locate, int index, int icon, Intent intent) {
            this.name = name;
            this.locateWhere = locate;
            this.index = index;
            this.intent = intent;
            this.icon = icon;
        }
    }

    /**
     * Chooses behaviour by comparing module.name with localized strings. Any name not matched
     * below falls through to starting module.intent. The type stays 1000 when there is no last
     * device.
     */
    public static void startModule(Context context, Module module) {
        DeviceInfo device = XJKDeviceManager.getLastDeviceInfo();
        int type = 1000;
        if (device != null) {
            type = XJKDevice.getDeviceTypeById(device.number);
        }

        // Outside debug the PPG tile never opens and only shows a toast.
        if (StringUtils.equals(module.name, context.getString(R.string.PPG)) && !Config.isDebug()) {
            ToastUtils.showLong(context, context.getString(R.string.func_development));
            return;
        } else if (StringUtils.equals(module.name, context.getString(R.string.function_txt_heart_rate_short))) {
            // Blocked for XJK_DEVICE_TXJ_RXD. Otherwise a key_vip_type of 0 leads to
            // showUserDialog instead of the activity.
            if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                ToastUtils.showLong(context, context.getString(R.string.current_bind_device_unsurpport));
                return;
            } else if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                showUserDialog(context);
            } else {
                context.startActivity(module.intent);
            }
            return;
        } else if (StringUtils.equals(module.name, context.getString(R.string.function_txt_record_rhythm_short))) {
            if (type == XJKDevice.XJK_DEVICE_TXJ_RXD) {
                ToastUtils.showLong(context, context.getString(R.string.current_bind_device_unsurpport));
                return;
            }
            // With no last device, the tile needs a last device number from DiseaseDetectConfig,
            // otherwise a bind-device toast is shown.
            if (device == null) {
                String str = DiseaseDetectConfig.getInstance().getLastDeviceNumber();
                if (TextUtil.isEmpty(str)) {
                    ToastUtils.showLong(context, context.getString(R.string.available_after_bind_device));
                    return;
                }
            } else if (DiseaseDetectConfig.getInstance().isHospitolWatch(device.number)) {
                ToastUtils.showLong(context, context.getString(R.string.func_development));
                return;
            }
            // Replaces device with a DeviceInfo whose name, id and deviceId are all the last
            // device number, only for the config lookup below. An empty number skips that lookup.
            device = new DeviceInfo();
            String str = DiseaseDetectConfig.getInstance().getLastDeviceNumber();
            device.name = str;
            device.id = str;
            device.deviceId = str;
            //按最近设备的配置判断是否显示该功能
            if (!TextUtil.isEmpty(device.name) && DiseaseDetectConfig.getInstance().getShowForRecordRhythm(device) == DiseaseDetectConfig.CONFIG_NOT_SHOW) {
                ((BaseActivity) context).toast(R.string.func_development);
                return;
            } else if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                showUserDialog(context);
            } else {
                context.startActivity(module.intent);
            }
            return;
        } else if (StringUtils.equals(module.name, context.getString(R.string.function_title_health_report))) {
            // The device check applies only when a last device exists. VIP gating then works as
            // for heart rate.
            if ((device != null) && DiseaseDetectConfig.getInstance().isHospitolWatch(device.number)) {
                ToastUtils.showLong(context, context.getString(R.string.func_development));
                return;
            } else if (SharedUtils.getInt("key_vip_type", 0) == 0) {
                showUserDialog(context);
            } else {
                context.startActivity(module.intent);
            }
            return;
        }
        else if (StringUtils.equals(module.name, context.getString(R.string.function_device_settings))) {
            // Read again instead of reusing device. The type below is taken from deviceId, not
            // number.
            DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
            //判断是否绑定设备
            if (deviceInfo != null) {
                // key_login_user_type 1 stops the settings page with a notice even when a device
                // is bound.
                if (SharedUtils.getInt("key_login_user_type", -1) == 1) {
                    ToastUtils.showLong(context, context.getString(R.string.family_connection_device_notice));
                    return;
                }
                Intent intent;
                int ty = XJKDevice.getDeviceTypeById(deviceInfo.deviceId);
                // Both TXJ types use TXJSetActivity, and every other type uses WatchSetActivity.
                // Either way deviceId is passed as an extra.
                if (ty == XJKDevice.XJK_DEVICE_TXJ_RXD || ty == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
                    intent = new Intent(context, TXJSetActivity.class);
                } else {
                    intent = new Intent(context, WatchSetActivity.class);
                }
                intent.putExtra("deviceId", deviceInfo.deviceId);
                context.startActivity(intent);
            } else {
                ToastUtils.showLong(context, "当前没有绑定设备");
            }
            return;
        } else if (StringUtils.equals(module.name, context.getString(R.string.function_title_ecg_report))) {
            // Opens only when the analysis flag is 0 and the app is not registered. Any other
            // combination shows the in-development toast.
            if (SharedUtils.getInt("key_is_show_analysis_result", 1) == 0 && !Config.isRegister()) {
                context.startActivity(module.intent);
            } else {
                ToastUtils.showLong(context, context.getString(R.string.func_development));
            }
            return;
        }
        context.startActivity(module.intent);
    }

    /**
     * Prefers the BTInfo of the watch BTController reports as current, then the first bound watch.
     * A watch with activateVipStatus 0 gets the activation tip leading to ActivationCardActivity.
     * Otherwise, or with no watch, a NoticeDialog offers VipCenterActivity.
     */
    private static void showUserDialog(final Context context) {
        WatchInfoPacket device = BTController.getInstance().getCurrentDevice();
        BTInfo bt = null;
        if (device != null) {
            bt = LocalModel.getLocalInfo(device.id);
        }
        if (bt == null) {
            List<BTInfo> list = LocalModel.getAllBoundWatches();
            if (list != null && list.size() > 0) {
                bt = list.get(0);
            }
        }
        if (bt != null && bt.activateVipStatus == 0) {
            VIPActivationTipDialog dialog = new VIPActivationTipDialog(context);
            Intent intent = new Intent(context, ActivationCardActivity.class);
            // The whole BTInfo travels as Gson JSON under ext_watch_info.
            intent.putExtra("ext_watch_info", new Gson().toJson(bt));
            dialog.setIntent(intent);
            dialog.show();
        } else {
            NoticeDialog dialog = new NoticeDialog(context);
            dialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
                @Override
                public void confirm(NoticeDialog dialog, boolean confirm) {
                    // The dialog is dismissed on both answers, and only confirm opens the VIP
                    // center.
                    if (confirm) {
                        context.startActivity(new Intent(context, VipCenterActivity.class));
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }
}
