/*
 * Reports whether an app with a given package name is installed, by scanning the full list of
 * installed packages from the PackageManager. The constants hold the package names of several
 * popular apps to pass in.
 */
package com.garvefen.baseutils.javatools.uother;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;

import java.util.List;

/**
 * 检查外部应用是否安装
 */
public class CheckOtherAppIsInstall {


    /**
     * 微信APP包名
     */
    public static final String PCK_WE_CHAT = "com.tencent.mm";
    /**
     * QQAPP包名
     */
    public static final String PCK_QQ = "com.tencent.mobileqq";
    /**
     * 支付宝APP包名
     */
    public static final String PCK_ALIPAY = "com.eg.android.AlipayGphone";

    /**
     * 知乎APP包名
     */
    public static final String PCK_ZHI_HU = "com.zhihu.android";

    /**
     * 淘宝APP包名
     */
    public static final String PCK_TAO_BAO = "com.taobao.taobao";

    public static boolean isInstall(Context context, String pck) {
        // A null context or package name throws, while a blank name just returns false.
        if (context == null || pck == null) {
            throw new NullPointerException("parameter is null:context->" + context + "     pck->" + pck);
        }
        if (ZpwStringUtils.isEmptyTrim(pck)) {
            return false;
        }
        // Flag 0 asks for no extra package details, since only the package names are compared.
        List<PackageInfo> pckList = context.getPackageManager().getInstalledPackages(0);

        if (pckList != null) {
            for (PackageInfo pi : pckList) {
                // Entries without a package name are skipped rather than compared.
                if (pi.packageName != null) {
                    // The match is exact and case-sensitive, so a padded or differently cased name
                    // is not found.
                    if (pi.packageName.equals(pck)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
