/*
 * Builds a debug dialog in code, with no layout file: an optional line naming the types set
 * through DebugViewService, three buttons, and a list that fills the remaining height. mShowCrash
 * picks the source that refresh reads, either the request records stored by DebugUtils or the
 * crash records from the App's CrashFileController, which may be unset. Each button sets or uses
 * that flag and then calls refresh, so after a tap the list matches the chosen source. Tapping a
 * row copies its text to the clipboard.
 */
package com.garvefen.baseutils.debuger;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试对话框：列出接口请求记录或崩溃文件（由 DebugViewService 配置的 CrashFileController 提供），
 * 点一条复制到剪贴板，“清空”删除当前列表的记录。
 */
public class DebugDialog extends Dialog {

    private final Context mContext;
    private final List<Debug> mDebugs = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * true 时列出崩溃文件，false 时列出接口请求
     */
    private boolean mShowCrash;

    public DebugDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView further down, because a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);

        // getSelects cannot return null, because the field starts as an empty array and setSelects
        // replaces null with one, so only the length needs checking.
        String[] selects = DebugViewService.getSelects();
        if (selects.length > 0) {
            TextView types = new TextView(mContext);
            types.setText("类型：" + TextUtils.join(" / ", selects));
            root.addView(types);
        }

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(newButton("接口", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowCrash = false;
                refresh();
            }
        }));
        buttons.addView(newButton("崩溃", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowCrash = true;
                refresh();
            }
        }));
        buttons.addView(newButton("清空", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In crash mode the App's controller deletes its own records; with no controller
                // set, nothing is deleted, but the list is still refreshed.
                if (mShowCrash) {
                    DebugUtils.CrashFileController controller = DebugViewService.getCrashFileController();
                    if (controller != null) {
                        controller.clear();
                    }
                } else {
                    DebugUtils.clear(mContext);
                }
                refresh();
            }
        }));
        root.addView(buttons);

        ListView listView = new ListView(mContext);
        // The adapter starts on its own empty list; refresh fills it, and the row click handler
        // reads back those same strings by position.
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClipUtil.copyToClip(mContext, mAdapter.getItem(position));
                Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
            }
        });
        // A height of 0 with weight 1 lets the list take whatever height the type line and the
        // buttons leave.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // This is the first fill: mShowCrash starts false, so the dialog opens on the request
        // records.
        refresh();
    }

    private Button newButton(String text, View.OnClickListener listener) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Rebuilds the rows from scratch: mDebugs and the adapter are both cleared first, so pressing
     * a button repeatedly never duplicates rows.
     */
    private void refresh() {
        mDebugs.clear();
        if (mShowCrash) {
            DebugUtils.CrashFileController controller = DebugViewService.getCrashFileController();
            if (controller != null) {
                mDebugs.addAll(controller.all(mContext));
            }
        } else {
            mDebugs.addAll(DebugUtils.all(mContext));
        }
        mAdapter.clear();
        for (Debug debug : mDebugs) {
            // Crash entries carry no return code.
            String code = mShowCrash ? "" : debug.code + "\n";
            // Each row joins url, the code, parmas and result with newlines. For example, url /a,
            // code 200, parmas x and result ok give four lines, while a crash row has no code and
            // gives three.
            mAdapter.add(debug.url + "\n" + code + debug.parmas + "\n" + debug.result);
        }
        mAdapter.notifyDataSetChanged();
    }
}
