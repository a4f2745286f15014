/*
 * Dialog that shows a GIF loaded from a file path. If the file cannot be read as a GIF, it deletes
 * the file and closes itself.
 */
package com.garvefen.hp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewGuideGifDialog extends AlertDialog {
    private Context mContext;
    private GifImageView mGifView;
    private String mGifName;

    public NewGuideGifDialog(Context context, String gifName) {
        super(context, R.style.AppDialog);
        mContext = context;
        mGifName = gifName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_guide_gif);
        mGifView = (GifImageView) findViewById(R.id.iv_gif);
        try {
            // mGifName is used as a file path, and GifDrawable throws IOException when that file
            // cannot be read.
            GifDrawable gifFromFile = new GifDrawable(mGifName);
            mGifView.setImageDrawable(gifFromFile);
        } catch (IOException e) {
            // The failing file is deleted only for a non-empty path. The dialog then dismisses
            // itself from inside onCreate.
            if (!TextUtils.isEmpty(mGifName)) {
                FileUtils.deleteSingleFile(new File(mGifName));
            }
            XJKLog.d("NewGuideGifDialog", "gif 文件错误，删除");
            e.printStackTrace();
            dismiss();
        }

    }

}
