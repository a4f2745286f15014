package com.garvefen.hp.utils;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.logger.XJKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheUtils {

    private static final String M_SHARE_FILE_PATH = FileDirUtils.getDirFilePath("share", false);

    /**
     * 删除图片
     */
    public static void delShareFile(){
        // Two passes. First every .png in the share directory is deleted, then what remains is
        // trimmed to 20 files.
        File file = new File(M_SHARE_FILE_PATH);
        if (!file.exists()) return;
        File[] files = file.listFiles();
        if (files != null && files.length > 0){
            for (File file1 : files){
                if (file1.getPath().endsWith(".png")){
                    FileUtils.deleteSingleFile(file1);
                }
            }
        }
        // Listed again so the count excludes the PNGs just removed.
        File[] files1 = file.listFiles();
        if (files1 != null && files1.length > 20){
            int len = files1.length - 20;
            Map<String,String> map = new HashMap<>(16);
            for (File file2 : files1){
                String path = "";
                try {
                    path = file2.getAbsolutePath();
                    // The key is the 13 characters after the last '/'. Shorter names throw and are
                    // skipped, so they are never deleted here. Names sharing those 13 characters
                    // keep only one path in the map.
                    path = path.substring(path.lastIndexOf("/") + 1,path.lastIndexOf("/") + 14);
                    map.put(path,file2.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    XJKLog.i("CacheUtil","列文件异常：" + e.getLocalizedMessage() + " " + path);
                }
            }
            String[] keys = map.keySet().toArray(new String[0]);
            // Deletes the len lexically smallest keys. With 25 files left, len is 5, and the 5
            // smallest keys go.
            Arrays.sort(keys);
            for (int i = 0; i < len;i++){
                String key = keys[i];
                String value = map.get(key);
                FileUtils.deleteSingleFile(new File(value));
            }
        }

    }

    /**
     * 删除不显示的数据
     */
    public static void delNotShowEcg(){
        // Selects only rows that are uploaded, hidden, and belong to the current user.
        QueryBuilder<ECGInfo> qb = new QueryBuilder<>(ECGInfo.class);
        qb.whereEquals("isUpload", true)
                .whereAppendAnd()
                .whereEquals("isShow", false)
                .whereAppendAnd()
                .whereEquals("userId", SharedUtils.getString("key_user_id"));
        DataBaseHelper instance = DataBaseHelper.getInstance();
        List<ECGInfo> query = instance.query(qb);
        if (query != null && query.size() > 0) {
            for (int i = 0; i < query.size(); i++) {
                ECGInfo ecgInfo = query.get(i);
                // The files are deleted before the row because their paths come from the row.
                FileUtils.deleteSingleFile(new File(ecgInfo.path));
                FileUtils.deleteSingleFile(new File(ecgInfo.filterPath));
                if (ecgInfo.path!= null){
                    int index = ecgInfo.path.lastIndexOf(".");
                    if (index > 0){
                        // The companion file drops the extension and its dot: "/a/b.dat" becomes
                        // "/a/bxjkpic".
                        FileUtils.deleteSingleFile(new File(ecgInfo.path.substring(0,index) + "xjkpic"));
                    }
                }
                instance.delete(ecgInfo);
            }
        }
    }

    /**
     * Stores the unread consult lists as JSON. The normal and close lists are saved only when the
     * main list is non-empty; otherwise all three keys are set to "". Empty lists are stored as
     * "", not "[]".
     */
    public static void saveUnreadMessage() {
        ArrayList<String> consults = RYIMManager.getManager().getNewMessageConsults();
        if (consults != null && consults.size() > 0){
            String json = new Gson().toJson(consults);
            SharedUtils.putString("consule_unread_message",json);
            ArrayList<String> consults1 = RYIMManager.getManager().getNewNomalMessageConsults();
            if (consults1 != null && consults1.size() > 0){
                String json1 = new Gson().toJson(consults1);
                SharedUtils.putString("consule_unread_normal_message",json1);
            }else {
                SharedUtils.putString("consule_unread_normal_message","");
            }
            ArrayList<String> consults2 = RYIMManager.getManager().getNewCloseMessageConsults();
            if (consults2 != null && consults2.size() > 0){
                String json2 = new Gson().toJson(consults2);
                SharedUtils.putString("consule_unread_close_message",json2);
            }else {
                SharedUtils.putString("consule_unread_close_message","");
            }
        }else {
            SharedUtils.putString("consule_unread_message","");
            SharedUtils.putString("consule_unread_normal_message","");
            SharedUtils.putString("consule_unread_close_message","");
        }
    }
}
