package com.garvefen.hp.lanuchmodule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * “更多”页：上面是首页上的功能，下面是其余功能，点图标打开对应功能。
 * 点标题栏右侧“编辑”进入编辑状态：点首页的功能把它移到更多，点更多里的功能把它加到首页末尾，
 * 位置经 LanuchModule.setModule / deleteModuleFromMainPage 存入模块表。
 */
public class MoreActivity extends BaseActivity {
    private MenuAdapter mMainAdapter;
    private MenuAdapter mMoreAdapter;
    private TextView mTvEditNotice;
    private final List<LanuchModule.Module> mMainModules = new ArrayList<>();
    private final List<LanuchModule.Module> mMoreModules = new ArrayList<>();
    private final LanuchModule mLanuchModule = new LanuchModule();
    private boolean isEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        title().setTitle(R.string.function_title_more)
                .setRightText(getString(R.string.more_edit))
                .setRightClick(new Runnable() {
                    @Override
                    public void run() {
                        setEditing(!isEditing);
                    }
                });
        mTvEditNotice = findViewById(R.id.tv_edit_notice);

        GridView gvMain = findViewById(R.id.gv_main);
        mMainAdapter = new MenuAdapter(this, true);
        gvMain.setAdapter(mMainAdapter);
        gvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanuchModule.Module module = mMainAdapter.getData(position);
                if (isEditing) {
                    saveDefaultPlacement();
                    mLanuchModule.deleteModuleFromMainPage(module.name);
                    loadModules();
                } else {
                    LanuchModule.startModule(MoreActivity.this, module);
                }
            }
        });

        GridView gvMore = findViewById(R.id.gv_more);
        mMoreAdapter = new MenuAdapter(this, true);
        gvMore.setAdapter(mMoreAdapter);
        gvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanuchModule.Module module = mMoreAdapter.getData(position);
                if (isEditing) {
                    saveDefaultPlacement();
                    mLanuchModule.setModule(module.name, LanuchModule.Module.LOCATE_MAIN, mMainModules.size());
                    loadModules();
                } else {
                    LanuchModule.startModule(MoreActivity.this, module);
                }
            }
        });

        setEditing(false);
        loadModules();
    }

    private void setEditing(boolean editing) {
        isEditing = editing;
        title().setRightText(getString(editing ? R.string.finish : R.string.more_edit));
        mTvEditNotice.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    /**
     * 按当前模式的默认值和模块表取两组功能；“更多”格本身不列出
     */
    private void loadModules() {
        if (LanuchModule.getMode() == LanuchModule.LAUNCH_MODE_NORMAL) {
            LanuchModule.initModulesNormal(this);
        } else {
            LanuchModule.initModulesSample(this);
        }
        LanuchModule.initModulesMore(this);
        fillWithoutMoreItem(mMainModules, LanuchModule.getModulesMainPage(this, false));
        fillWithoutMoreItem(mMoreModules, LanuchModule.getModulesMore(this));
        mMainAdapter.setData(mMainModules);
        mMoreAdapter.setData(mMoreModules);
    }

    private void fillWithoutMoreItem(List<LanuchModule.Module> target, List<LanuchModule.Module> source) {
        target.clear();
        String moreName = getString(R.string.function_title_more);
        for (LanuchModule.Module module : source) {
            if (!TextUtils.equals(module.name, moreName)) {
                target.add(module);
            }
        }
    }

    /**
     * 模块表为空时首页和更多页用的是默认列表；第一次调整前先把当前的摆放存进表里，
     * LanuchModule 才能按名称找到并移动它们
     */
    private void saveDefaultPlacement() {
        DataBaseHelper helper = DataBaseHelper.getInstance();
        List<LanuchModule.Module> stored = helper.queryAll(LanuchModule.Module.class);
        if (stored != null && stored.size() > 0) {
            return;
        }
        for (int i = 0; i < mMainModules.size(); i++) {
            LanuchModule.Module module = mMainModules.get(i);
            helper.save(new LanuchModule.Module(module.name, LanuchModule.Module.LOCATE_MAIN, i, module.icon, module.intent));
        }
        for (int i = 0; i < mMoreModules.size(); i++) {
            LanuchModule.Module module = mMoreModules.get(i);
            helper.save(new LanuchModule.Module(module.name, LanuchModule.Module.LOCATE_MORE, i, module.icon, module.intent));
        }
    }
}
