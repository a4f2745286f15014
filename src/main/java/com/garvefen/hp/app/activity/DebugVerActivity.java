/*
 * Version details screen: it shows the app version, chosen by build type and flags, and formats
 * the version arrays from the ECG display-filter and heart-rate libraries. It also splits the
 * encryption library's integer version into dotted two-digit groups.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.calcelectrodeheartrate.CalcElectrodeHeartRate;
import com.garvefen.ecgdisplayfilter.EcgDisplayFilter;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;

public class DebugVerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_ver);
        title().setTitle(R.string.version_detail);
        showVersion();

        // Each library returns an int array, and getFormatVersion turns it into text.
        int[] ecgfi = EcgDisplayFilter.GetVersion(0);
        ((TextView) findViewById(R.id.mEcgFiVer)).setText(getFormatVersion(ecgfi));

        int[] hr = CalcElectrodeHeartRate.GetVersion(0);
        ((TextView) findViewById(R.id.mEcgHrVer)).setText(getFormatVersion(hr));

        ((TextView) findViewById(R.id.mEncryVer)).setText(getEncryptVersion());
    }

    private void showVersion() {
        // The base string optionally gets XJKApplication.buildTimes appended when showDetail is
        // set.
        String ver = "V2.1.0.0";
        if (XJKApplication.showDetail) {
            ver = "V2.1.0.0" + XJKApplication.buildTimes;
        }

        // Manufacturer builds or production mode add " test", and register builds show the base
        // string. Other builds append testVersion unless it is a release build.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            ((TextView) findViewById(R.id.mAppVer)).setText(ver + " test");

        } else if (Config.isRegister()) {
            ((TextView) findViewById(R.id.mAppVer)).setText(ver);

        } else {
            if (!Config.isRelease()) ver += XJKApplication.testVersion;
            ((TextView) findViewById(R.id.mAppVer)).setText(ver);
        }
    }

    /**
     * Joins all but the last element with dots, prefixes "v" and adds the last element after three
     * spaces: {1,2,3,45} gives "v1.2.3   45". Arrays with fewer than two elements give "".
     */
    private String getFormatVersion(int[] majors) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < majors.length - 1; i++) {
            if (i < majors.length - 2) {
                builder.append(majors[i]).append(".");
            } else {
                builder.append(majors[i]);
            }
        }

        if (!TextUtils.isEmpty(builder.toString())) {
            builder.insert(0, "v");
            builder.append("   ").append(majors[majors.length - 1]);
        }
        return builder.toString();
    }

    /**
     * Splits the number into two-digit groups from the right, joined by dots: 10203 gives
     * "v1.2.3", 10005 gives "v1.0.5", and 0 gives "v0" because the loop runs at least once.
     */
    private String getEncryptVersion() {
        int n = DataEncrypt.GetVer();
        String major = "";
        do {
            String sub = "" + n % 100;
            if (!TextUtils.isEmpty(major)) {
                sub += ".";
            }
            major = sub + major;
            n = n / 100;
        } while (n > 0);

        return "v" + major;
    }
}
