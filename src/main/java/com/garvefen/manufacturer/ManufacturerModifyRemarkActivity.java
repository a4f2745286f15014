/*
 * Lets the user tag an ECG recording with a manufacturer test item and hands the tagged record
 * back to the caller as an activity result. onCreate reads the record from the intent and works
 * out the device type from the file's path, filter path or file head. It then fills the test list
 * from cached items or, if there are none, from a built-in table. The spinner is filled only when
 * onGetTestItemConfig or onGetTestItemFailed runs, and both show just the entries whose device
 * type matches showType or is empty. Picking an entry shows its condition, and save writes the
 * choice into the record before finishing, unless a stored related user puts the screen in
 * view-only mode.
 */
package com.garvefen.manufacturer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.BaseECGPresenter;
import com.garvefen.hp.app.ecg.ECGPresenter;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the overridden callbacks, only onClick, manufacturerOnDataRemarkUpdate, onGetTestItemConfig
 * and onGetTestItemFailed have bodies; every other ECGView and WatchDebugSettingsView method here
 * is empty.
 */
public class ManufacturerModifyRemarkActivity extends BaseActivity implements ECGView, View.OnClickListener, WatchDebugSettingsView {
    private Spinner spinnerTestItem;
    private TextView tvTestitemConditionDetail;
    private Button btnSave;
    /**
     * Source of the spinner labels and of the lookups in getRemakeDetail and getManufactureRemake.
     * Each way of filling it puts the placeholder (name 请选择测试项目, condition 无) first. It can hold
     * entries for several device types with the same display name, so every lookup also filters by
     * showType.
     */
    private List<TestItem> mTestList = new ArrayList<>();
    private List<TestItem> mNetTestList = new ArrayList<>();

    /**
     * Replaced by a new adapter each time the spinner is rebuilt.
     */
    ArrayAdapter<String> mAdapter;
    private ManufacturerPresenter mPresenter;
    /**
     * Value stored under related_user. When it is non-empty the screen is view-only: the save
     * button is hidden and the title is 查看备注.
     */
    private String mCheckUserId;
    private ECGPresenter mEcgPresenter;
    /**
     * One of jkwall, jkcall or txjall, or empty when none of the checks in initData match. An item
     * is shown or looked up only when its device type equals this value or is empty.
     */
    private  String showType = "";//关联清单根据类型过滤
    /**
     * Record parsed from the ecgInfo extra. markData and testAbbr are written into it, and it is
     * sent back as JSON under the same key, so the caller reads the result the way it wrote the
     * input.
     */
    private ECGInfo ecgInfo;
    //传参
    String remark, fileId, userId;
    int isCollect;
    String testAbbr;//缩写

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.manufacturer_modify_remark_ac_layout);
        spinnerTestItem = findViewById(R.id.spinner_test_item);
        tvTestitemConditionDetail = findViewById(R.id.tv_testitem_condition_detail);
        // Each reported selection shows the chosen item's condition below the spinner. The text is
        // empty when the selected name has no entry for showType.
        spinnerTestItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String detail = getRemakeDetail();
                if (null != tvTestitemConditionDetail) {
                    tvTestitemConditionDetail.setText(detail);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // initView must run before initData, because initData hides btnSave in view-only mode and
        // would throw on a null button. initEvent runs after both, once the button exists.
        initView();
        initData();
        initEvent();
        // In view-only mode, initData has already set the title 查看备注. Otherwise the add or modify
        // title is chosen here from the remark passed in the intent, before any save can overwrite
        // remark.
        if (StringUtils.isEmpty(mCheckUserId)) {
            setTitleByRemark();
        }
    }


    private void initEvent() {
        btnSave.setOnClickListener(this);
    }

    private void initData() {
        remark = getIntent().getStringExtra("remark");
        fileId = getIntent().getStringExtra("fileId");
        userId = getIntent().getStringExtra("userId");
        isCollect = getIntent().getIntExtra("isCollect", 0);
        ecgInfo = JsonUtils.fromJson(getIntent().getStringExtra("ecgInfo"), ECGInfo.class);

        // Without a path the file cannot be typed, so the screen shows a toast and closes. finish
        // does not stop onCreate, which still runs initEvent and the title step after this return.
        if (TextUtils.isEmpty(ecgInfo.path)) {
            ToastUtils.showLong(this, "标记的文件不存在");
            finish();
            return;
        }

         //根据path获取设备类型，取不到再依次用filterPath、文件头判断
        if (ecgInfo.path.contains("jkwall")){
            showType="jkwall";
        }else if (ecgInfo.path.contains("jkcall")){
            showType="jkcall";
        }else if (ecgInfo.path.contains("txjall")){
            showType="txjall";
        }

        // Runs only when the path matched none of the three names. The filter path uses different
        // markers, so a filter path containing jkcecg, for example, gives showType jkcall.
        if (TextUtils.isEmpty(showType) && !TextUtils.isEmpty(ecgInfo.filterPath)){
            if (ecgInfo.filterPath.contains("jkwecg")){
                showType="jkwall";
            }else if (ecgInfo.filterPath.contains("jkcecg")){
                showType="jkcall";
            }else if (ecgInfo.filterPath.contains("txjecg")){
                showType="txjall";
            }
        }

        // Last resort, tried only when both earlier checks left showType empty and FileDirUtils
        // reports that the path has no suffix; the type name is then read from the file's header.
        // If this also fails, showType stays empty and the spinner later shows only the
        // placeholder, because every other built-in entry carries a device type.
        if (TextUtils.isEmpty(showType) && FileDirUtils.noHaveSuffixName(ecgInfo.path)){
            String fileNameHead = FileInfo.getExtendNameByFileHead(ecgInfo.path);
            if (!TextUtils.isEmpty(fileNameHead)){
                if (fileNameHead.contains("jkwall")){
                    showType = "jkwall";
                }else if (fileNameHead.contains("jkcall")){
                    showType = "jkcall";
                }else if (fileNameHead.contains("txjall")){
                    showType = "txjall";
                }
            }
        }

        mCheckUserId = SharedUtils.getString("related_user");

        if (mPresenter == null) {
            // The presenter is created only once; the null check keeps an existing one.
            mPresenter = applyPresenter(new ManufacturerPresenter(this));
        }
        // Cached test items, when present, replace the built-in table entirely. The placeholder is
        // inserted at index 0 so that it is the first spinner entry and the default selection.
        mTestList = mPresenter.getTestItems();
        if (mTestList != null && mTestList.size() != 0) {
            XJKLog.d("ZYN TEST" + TAG, "local data 不为空 get finish 111111 头部加入选择选项");
            mTestList.add(0, new TestItem("", "", "请选择测试项目", "无"));//默认加入选项
        } else {
            // With no cached items, a built-in table is used: jkwall entries followed by txjall
            // entries. Many display names appear once per device type. For example, 动态输入范围4/6 has
            // condition 正弦波 10mv 4Hz for jkwall and 三角波 10mV 10.4Hz for txjall, which is why
            // lookups filter by showType. The table has no jkcall entries, so a jkcall file gets
            // only the placeholder from it.
            mTestList = new ArrayList<>();
            mTestList.add(new TestItem("", "", "请选择测试项目", "无"));
            mTestList.add(new TestItem("DTSRFW-4/6", "jkwall", "动态输入范围4/6", "正弦波 10mv 4Hz"));
            mTestList.add(new TestItem("DTSRFW-5/6", "jkwall", "动态输入范围5/6", "正弦波 10mv 4Hz，增加+300mV偏置电压"));
            mTestList.add(new TestItem("DTSRFW-6/6", "jkwall", "动态输入范围6/6", "正弦波 10mv 4Hz，增加-300mV偏置电压"));
            mTestList.add(new TestItem("SRZK-1/4", "jkwall", "输入阻抗试验1/4", "正弦波 5mv 10Hz"));
            mTestList.add(new TestItem("SRZK-2/4", "jkwall", "输入阻抗试验2/4", "正弦波 5mv 10Hz，增加4.7nf与0.62M的并联阻容电路"));
            mTestList.add(new TestItem("SRZK-3/4", "jkwall", "输入阻抗试验3/4", "正弦波 5mv 10Hz，增加+300mV偏置电压"));
            mTestList.add(new TestItem("SRZK-4/4", "jkwall", "输入阻抗试验4/4", "正弦波 5mv 10Hz，增加-300mV偏置电压"));
            mTestList.add(new TestItem("GMYZ-1/6", "jkwall", "共模抑制试验1/6", "网电源频率50Hz的正弦信号"));
            mTestList.add(new TestItem("GMYZ-2/6", "jkwall", "共模抑制试验2/6", "网电源频率50Hz的正弦信号，增加+300mV偏置电压"));
            mTestList.add(new TestItem("GMYZ-3/6", "jkwall", "共模抑制试验3/6", "网电源频率50Hz的正弦信号，增加-300mV偏置电压"));
            mTestList.add(new TestItem("GMYZ-4/6", "jkwall", "共模抑制试验4/6", "网电源频率100Hz的正弦信号"));
            mTestList.add(new TestItem("GMYZ-5/6", "jkwall", "共模抑制试验5/6", "网电源频率100Hz的正弦信号，增加+300mV偏置电压"));
            mTestList.add(new TestItem("GMYZ-6/6", "jkwall", "共模抑制试验6/6", "网电源频率100Hz的正弦信号，增加-300mV偏置电压"));
            mTestList.add(new TestItem("ZYJQD-1/1", "jkwall", "增益精确度试验1/1", "正弦波 2mv 5hz"));
            mTestList.add(new TestItem("XTZS-1/1", "jkwall", "系统噪声试验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("PLXY-11/13", "jkwall", "频率响应试验 11/13", "三角波脉冲群：1.5mv 200ms"));
            mTestList.add(new TestItem("PLXY-12/13", "jkwall", "频率响应试验 12/13", "三角波脉冲群：1.5mv 40ms"));
            mTestList.add(new TestItem("PLXY-13/13", "jkwall", "频率响应试验 13/13", "三角波脉冲群：1.5mv 0.857s"));
            mTestList.add(new TestItem("ZXXH-1/1", "jkwall", "最小检测信号1/1", "正弦波 0.05mv 10Hz"));
            mTestList.add(new TestItem("XZQBMC-1/5", "jkwall", "心脏起博脉冲功能试验1/5", "合成波：脉冲波+正弦波"));
            mTestList.add(new TestItem("ZYWDX-1/1", "jkwall", "增益稳定性试验1/1", "正弦波 2mv 5Hz（初测时）"));
            mTestList.add(new TestItem("ZYWDX-1/2", "jkwall", "增益稳定性试验1/2", "正弦波 2mv 5Hz（1min）"));
            mTestList.add(new TestItem("ZYWDX-1/3", "jkwall", "增益稳定性试验1/3", "正弦波 2mv 5Hz（2min）"));
            mTestList.add(new TestItem("ZYWDX-1/4", "jkwall", "增益稳定性试验1/4", "正弦波 2mv 5Hz（5min）"));
            mTestList.add(new TestItem("ZYWDX-1/5", "jkwall", "增益稳定性试验1/5", "正弦波 2mv 5Hz（10min）"));
            mTestList.add(new TestItem("ZYWDX-1/6", "jkwall", "增益稳定性试验1/6", "正弦波 2mv 5Hz（20min）"));
            mTestList.add(new TestItem("ZYWDX-1/7", "jkwall", "增益稳定性试验1/7", "正弦波 2mv 5Hz（30min）"));
            mTestList.add(new TestItem("ZYWDX-1/8", "jkwall", "增益稳定性试验1/8", "正弦波 2mv 5Hz（45min）"));
            mTestList.add(new TestItem("ZYWDX-1/9", "jkwall", "增益稳定性试验1/9", "正弦波 2mv 5Hz（60min）"));
            mTestList.add(new TestItem("ZYWDX-1/10", "jkwall", "增益稳定性试验1/10", "正弦波 2mv 5Hz（2H）"));
            mTestList.add(new TestItem("ZYWDX-1/11", "jkwall", "增益稳定性试验1/11", "正弦波 2mv 5Hz（3H）"));
            mTestList.add(new TestItem("ZYWDX-1/12", "jkwall", "增益稳定性试验1/12", "正弦波 2mv 5Hz（4H）"));
            mTestList.add(new TestItem("ZYWDX-1/13", "jkwall", "增益稳定性试验1/13", "正弦波 2mv 5Hz（5H）"));
            mTestList.add(new TestItem("ZYWDX-1/14", "jkwall", "增益稳定性试验1/14", "正弦波 2mv 5Hz（6H）"));
            mTestList.add(new TestItem("ZYWDX-1/15", "jkwall", "增益稳定性试验1/15", "正弦波 2mv 5Hz（7H）"));
            mTestList.add(new TestItem("ZYWDX-1/16", "jkwall", "增益稳定性试验1/16", "正弦波 2mv 5Hz（8H）"));
            mTestList.add(new TestItem("ZYWDX-1/17", "jkwall", "增益稳定性试验1/17", "正弦波 2mv 5Hz（9H）"));
            mTestList.add(new TestItem("ZYWDX-1/18", "jkwall", "增益稳定性试验1/18", "正弦波 2mv 5Hz（10H）"));
            mTestList.add(new TestItem("ZYWDX-1/19", "jkwall", "增益稳定性试验1/19", "正弦波 2mv 5Hz（11H）"));
            mTestList.add(new TestItem("ZYWDX-1/20", "jkwall", "增益稳定性试验1/20", "正弦波 2mv 5Hz（12H）"));
            mTestList.add(new TestItem("ZYWDX-1/21", "jkwall", "增益稳定性试验1/21", "正弦波 2mv 5Hz（13H）"));
            mTestList.add(new TestItem("ZYWDX-1/22", "jkwall", "增益稳定性试验1/22", "正弦波 2mv 5Hz（14H）"));
            mTestList.add(new TestItem("ZYWDX-1/23", "jkwall", "增益稳定性试验1/23", "正弦波 2mv 5Hz（15H）"));
            mTestList.add(new TestItem("ZYWDX-1/24", "jkwall", "增益稳定性试验1/24", "正弦波 2mv 5Hz（16H）"));
            mTestList.add(new TestItem("ZYWDX-1/25", "jkwall", "增益稳定性试验1/25", "正弦波 2mv 5Hz（17H）"));
            mTestList.add(new TestItem("ZYWDX-1/26", "jkwall", "增益稳定性试验1/26", "正弦波 2mv 5Hz（18H）"));
            mTestList.add(new TestItem("ZYWDX-1/27", "jkwall", "增益稳定性试验1/27", "正弦波 2mv 5Hz（19H）"));
            mTestList.add(new TestItem("ZYWDX-1/28", "jkwall", "增益稳定性试验1/28", "正弦波 2mv 5Hz（20H）"));
            mTestList.add(new TestItem("ZYWDX-1/29", "jkwall", "增益稳定性试验1/29", "正弦波 2mv 5Hz（21H）"));
            mTestList.add(new TestItem("ZYWDX-1/30", "jkwall", "增益稳定性试验1/30", "正弦波 2mv 5Hz（22H）"));
            mTestList.add(new TestItem("ZYWDX-1/31", "jkwall", "增益稳定性试验1/31", "正弦波 2mv 5Hz（23H）"));
            mTestList.add(new TestItem("ZYWDX-1/32", "jkwall", "增益稳定性试验1/32", "正弦波 2mv 5Hz（24H）"));
            mTestList.add(new TestItem("JSZQX-1/1", "jkwall", "及时准确性实验1/1", "正弦波+直流信号（初测时）"));
            mTestList.add(new TestItem("JSZQX-1/2", "jkwall", "及时准确性实验1/2", "正弦波+直流信号（1H）"));
            mTestList.add(new TestItem("JSZQX-1/3", "jkwall", "及时准确性实验1/3", "正弦波+直流信号（8H）"));
            mTestList.add(new TestItem("JSZQX-1/4", "jkwall", "及时准确性实验1/4", "正弦波+直流信号（23H）"));
            mTestList.add(new TestItem("DYJLZWGBZ-1/1", "jkwall", "打印记录纸网格标准试验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("ZYSZYZH-1/1", "jkwall", "增益设置与转换实验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("XLCLFW-1/11", "jkwall", "心率测量范围与准确度试验-监护仪1/11", "幅度为1mV，宽度为70ms的三角波，30bpm"));
            mTestList.add(new TestItem("XLCLFW-2/11", "jkwall", "心率测量范围与准确度试验-监护仪2/11", "幅度为1mV，宽度为70ms的三角波，200bpm"));
            mTestList.add(new TestItem("XLCLFW-3/11", "jkwall", "心率测量范围与准确度试验-监护仪3/11", "幅度为1mV，宽度为70ms的三角波，60bpm"));
            mTestList.add(new TestItem("XLCLFW-4/11", "jkwall", "心率测量范围与准确度试验-监护仪4/11", "幅度为1mV，宽度为70ms的三角波，100bpm"));
            mTestList.add(new TestItem("XLCLFW-5/11", "jkwall", "心率测量范围与准确度试验-监护仪5/11", "幅度为1mV，宽度为70ms的三角波，120bpm"));
            mTestList.add(new TestItem("XLCLFW-6/11", "jkwall", "心率测量范围与准确度试验-监护仪6/11", "幅度为1mV，宽度为70ms的三角波，180bpm"));
            mTestList.add(new TestItem("XLCLFW-7/11", "jkwall", "心率测量范围与准确度试验-监护仪7/11", "幅度为1mV，宽度为70ms的三角波，0bpm"));
            mTestList.add(new TestItem("XLCLFW-8/11", "jkwall", "心率测量范围与准确度试验-监护仪8/11", "幅度为1mV，宽度为70ms的三角波，7.5bpm"));
            mTestList.add(new TestItem("XLCLFW-9/11", "jkwall", "心率测量范围与准确度试验-监护仪9/11", "幅度为1mV，宽度为70ms的三角波，15bpm"));
            mTestList.add(new TestItem("XLCLFW-10/11", "jkwall", "心率测量范围与准确度试验-监护仪10/11", "幅度为1mV，宽度为70ms的三角波，300bpm"));
            mTestList.add(new TestItem("XLCLFW-11/11", "jkwall", "心率测量范围与准确度试验-监护仪11/11", "幅度为1mV，宽度为70ms的三角波，250bpm"));
            //txj
            mTestList.add(new TestItem("DTSRFW-4/6", "txjall", "动态输入范围4/6", "三角波 10mV 10.4Hz"));
            mTestList.add(new TestItem("DTSRFW-5/6", "txjall", "动态输入范围5/6", "三角波 10mV 10.4Hz +300mV偏置电压"));
            mTestList.add(new TestItem("DTSRFW-6/6", "txjall", "动态输入范围6/6", "三角波 10mV 10.4Hz -300mV偏置电压"));
            mTestList.add(new TestItem("SRZK-1/4", "txjall", "输入阻抗试验1/4", "正弦波 5mV 10Hz"));
            mTestList.add(new TestItem("SRZK-2/4", "txjall", "输入阻抗试验2/4", "正弦波 5mV 10Hz 串入0.62MΩ和4.7nF的并联阻容网络"));
            mTestList.add(new TestItem("SRZK-3/4", "txjall", "输入阻抗试验3/4", "正弦波 5mV 10Hz +300mV偏置电压"));
            mTestList.add(new TestItem("SRZK-4/4", "txjall", "输入阻抗试验4/4", "正弦波 5mV 10Hz -300mV偏置电压"));
            mTestList.add(new TestItem("GMYZ-1/6", "txjall", "共模抑制试验1/6", "网电源频率幅度:50Hz"));
            mTestList.add(new TestItem("GMYZ-2/6", "txjall", "共模抑制试验2/6", "网电源频率幅度:50Hz +300mv"));
            mTestList.add(new TestItem("GMYZ-3/6", "txjall", "共模抑制试验3/6", "网电源频率幅度:50Hz -300mv"));
            mTestList.add(new TestItem("GMYZ-4/6", "txjall", "共模抑制试验4/6", "网电源频率幅度:100Hz"));
            mTestList.add(new TestItem("GMYZ-5/6", "txjall", "共模抑制试验5/6", "网电源频率幅度:100Hz +300mv"));
            mTestList.add(new TestItem("GMYZ-6/6", "txjall", "共模抑制试验6/6", "网电源频率幅度:100Hz -300mv"));
            mTestList.add(new TestItem("ZYJQD-1/1", "txjall", "增益精确度试验1/1", "正弦波 2mv 5Hz "));
            mTestList.add(new TestItem("XTZS-1/1", "txjall", "系统噪声试验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("PLXY-2/13", "txjall", "频率响应试验b 2/13", "正弦波 2mv 5Hz"));
            mTestList.add(new TestItem("PLXY-3/13", "txjall", "频率响应试验b 3/13", "正弦波 2mv 0.67Hz"));
            mTestList.add(new TestItem("PLXY-4/13", "txjall", "频率响应试验b 4/13", "正弦波 2mv 1Hz"));
            mTestList.add(new TestItem("PLXY-5/13", "txjall", "频率响应试验b 5/13", "正弦波 2mv 2Hz"));
            mTestList.add(new TestItem("PLXY-6/13", "txjall", "频率响应试验b 6/13", "正弦波 2mv 10Hz"));
            mTestList.add(new TestItem("PLXY-7/13", "txjall", "频率响应试验b 7/13", "正弦波 2mv 20Hz"));
            mTestList.add(new TestItem("PLXY-8/13", "txjall", "频率响应试验b 8/13", "正弦波 2mv 40Hz"));
            mTestList.add(new TestItem("ZXXH-1/1", "txjall", "最小检测信号1/1", "正弦波 50uV 10Hz "));
            mTestList.add(new TestItem("QBMC-1/5", "txjall", "心脏起博脉冲功能试验1/5", "合成波：正弦波+脉冲波"));
            mTestList.add(new TestItem("ZYWDX-1/1", "txjall", "增益稳定性试验1/1", "正弦波 2mv 5Hz（初测时）"));
            mTestList.add(new TestItem("ZYWDX-1/2", "txjall", "增益稳定性试验1/2", "正弦波 2mv 5Hz（1min）"));
            mTestList.add(new TestItem("ZYWDX-1/3", "txjall", "增益稳定性试验1/3", "正弦波 2mv 5Hz（2min）"));
            mTestList.add(new TestItem("ZYWDX-1/4", "txjall", "增益稳定性试验1/4", "正弦波 2mv 5Hz（5min）"));
            mTestList.add(new TestItem("ZYWDX-1/5", "txjall", "增益稳定性试验1/5", "正弦波 2mv 5Hz（10min）"));
            mTestList.add(new TestItem("ZYWDX-1/6", "txjall", "增益稳定性试验1/6", "正弦波 2mv 5Hz（20min）"));
            mTestList.add(new TestItem("ZYWDX-1/7", "txjall", "增益稳定性试验1/7", "正弦波 2mv 5Hz（30min）"));
            mTestList.add(new TestItem("ZYWDX-1/8", "txjall", "增益稳定性试验1/8", "正弦波 2mv 5Hz（45min）"));
            mTestList.add(new TestItem("ZYWDX-1/9", "txjall", "增益稳定性试验1/9", "正弦波 2mv 5Hz（60min）"));
            mTestList.add(new TestItem("ZYWDX-1/10", "txjall", "增益稳定性试验1/10", "正弦波 2mv 5Hz（2H）"));
            mTestList.add(new TestItem("ZYWDX-1/11", "txjall", "增益稳定性试验1/11", "正弦波 2mv 5Hz（3H）"));
            mTestList.add(new TestItem("ZYWDX-1/12", "txjall", "增益稳定性试验1/12", "正弦波 2mv 5Hz（4H）"));
            mTestList.add(new TestItem("ZYWDX-1/13", "txjall", "增益稳定性试验1/13", "正弦波 2mv 5Hz（5H）"));
            mTestList.add(new TestItem("ZYWDX-1/14", "txjall", "增益稳定性试验1/14", "正弦波 2mv 5Hz（6H）"));
            mTestList.add(new TestItem("ZYWDX-1/15", "txjall", "增益稳定性试验1/15", "正弦波 2mv 5Hz（7H）"));
            mTestList.add(new TestItem("ZYWDX-1/16", "txjall", "增益稳定性试验1/16", "正弦波 2mv 5Hz（8H）"));
            mTestList.add(new TestItem("ZYWDX-1/17", "txjall", "增益稳定性试验1/17", "正弦波 2mv 5Hz（9H）"));
            mTestList.add(new TestItem("ZYWDX-1/18", "txjall", "增益稳定性试验1/18", "正弦波 2mv 5Hz（10H）"));
            mTestList.add(new TestItem("ZYWDX-1/19", "txjall", "增益稳定性试验1/19", "正弦波 2mv 5Hz（11H）"));
            mTestList.add(new TestItem("ZYWDX-1/20", "txjall", "增益稳定性试验1/20", "正弦波 2mv 5Hz（12H）"));
            mTestList.add(new TestItem("ZYWDX-1/21", "txjall", "增益稳定性试验1/21", "正弦波 2mv 5Hz（13H）"));
            mTestList.add(new TestItem("ZYWDX-1/22", "txjall", "增益稳定性试验1/22", "正弦波 2mv 5Hz（14H）"));
            mTestList.add(new TestItem("ZYWDX-1/23", "txjall", "增益稳定性试验1/23", "正弦波 2mv 5Hz（15H）"));
            mTestList.add(new TestItem("ZYWDX-1/24", "txjall", "增益稳定性试验1/24", "正弦波 2mv 5Hz（16H）"));
            mTestList.add(new TestItem("ZYWDX-1/25", "txjall", "增益稳定性试验1/25", "正弦波 2mv 5Hz（17H）"));
            mTestList.add(new TestItem("ZYWDX-1/26", "txjall", "增益稳定性试验1/26", "正弦波 2mv 5Hz（18H）"));
            mTestList.add(new TestItem("ZYWDX-1/27", "txjall", "增益稳定性试验1/27", "正弦波 2mv 5Hz（19H）"));
            mTestList.add(new TestItem("ZYWDX-1/28", "txjall", "增益稳定性试验1/28", "正弦波 2mv 5Hz（20H）"));
            mTestList.add(new TestItem("ZYWDX-1/29", "txjall", "增益稳定性试验1/29", "正弦波 2mv 5Hz（21H）"));
            mTestList.add(new TestItem("ZYWDX-1/30", "txjall", "增益稳定性试验1/30", "正弦波 2mv 5Hz（22H）"));
            mTestList.add(new TestItem("ZYWDX-1/31", "txjall", "增益稳定性试验1/31", "正弦波 2mv 5Hz（23H）"));
            mTestList.add(new TestItem("ZYWDX-1/32", "txjall", "增益稳定性试验1/32", "正弦波 2mv 5Hz（24H）"));
            mTestList.add(new TestItem("JSZQX-1/1", "txjall", "及时准确性实验1/1", "正弦波+直流信号（初测时）"));
            mTestList.add(new TestItem("JSZQX-1/2", "txjall", "及时准确性实验1/2", "正弦波+直流信号（1H）"));
            mTestList.add(new TestItem("JSZQX-1/3", "txjall", "及时准确性实验1/3", "正弦波+直流信号（8H）"));
            mTestList.add(new TestItem("JSZQX-1/4", "txjall", "及时准确性实验1/4", "正弦波+直流信号（23H）"));
            mTestList.add(new TestItem("DYJLZWGBZ-1/1", "txjall", "打印记录纸网格标准实验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("ZYSZYZH-1/1", "txjall", "增益设置与转换实验1/1", "直流信号：0mv"));
            mTestList.add(new TestItem("XLCLFW-1/11", "txjall", "心率测量范围与准确度试验-监护仪1/11", "幅度为1mV，宽度为70ms的三角波，30bpm"));
            mTestList.add(new TestItem("XLCLFW-2/11", "txjall", "心率测量范围与准确度试验-监护仪2/11", "幅度为1mV，宽度为70ms的三角波，200bpm"));
            mTestList.add(new TestItem("XLCLFW-3/11", "txjall", "心率测量范围与准确度试验-监护仪3/11", "幅度为1mV，宽度为70ms的三角波，60bpm"));
            mTestList.add(new TestItem("XLCLFW-4/11", "txjall", "心率测量范围与准确度试验-监护仪4/11", "幅度为1mV，宽度为70ms的三角波，100bpm"));
            mTestList.add(new TestItem("XLCLFW-5/11", "txjall", "心率测量范围与准确度试验-监护仪5/11", "幅度为1mV，宽度为70ms的三角波，120bpm"));
            mTestList.add(new TestItem("XLCLFW-6/11", "txjall", "心率测量范围与准确度试验-监护仪6/11", "幅度为1mV，宽度为70ms的三角波，180bpm"));
            mTestList.add(new TestItem("XLCLFW-7/11", "txjall", "心率测量范围与准确度试验-监护仪7/11", "幅度为1mV，宽度为70ms的三角波，0bpm"));
            mTestList.add(new TestItem("XLCLFW-8/11", "txjall", "心率测量范围与准确度试验-监护仪8/11", "幅度为1mV，宽度为70ms的三角波，7.5bpm"));
            mTestList.add(new TestItem("XLCLFW-9/11", "txjall", "心率测量范围与准确度试验-监护仪9/11", "幅度为1mV，宽度为70ms的三角波，15bpm"));
            mTestList.add(new TestItem("XLCLFW-10/11", "txjall", "心率测量范围与准确度试验-监护仪10/11", "幅度为1mV，宽度为70ms的三角波，300bpm"));
            mTestList.add(new TestItem("XLCLFW-11/11", "txjall", "心率测量范围与准确度试验-监护仪11/11", "幅度为1mV，宽度为70ms的三角波，250bpm"));
        }

        if (!StringUtils.isEmpty(mCheckUserId)) {
            // With the button hidden, the screen can no longer return a result; it only displays
            // the spinner and the selected condition.
            btnSave.setVisibility(View.GONE);
            title().setTitle("查看备注");
        }
    }

    private void initView() {
        btnSave = findViewById(R.id.btn_save);
    }

    private void setTitleByRemark() {
        // The title is 添加标识 when the intent brought no remark and 修改标识 when it did.
        if (TextUtils.isEmpty(remark)) {
            title().setTitle("添加标识");
        } else {
            title().setTitle("修改标识");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save) {
            // Calling getManufactureRemake here also sets remark and testAbbr, and the save branch
            // below stores both. The sentinel string is the placeholder's name and condition
            // joined by a comma, so if the placeholder text changes, this string must change with
            // it. An empty remark means the spinner has no entry yet, so nothing was chosen either.
            if (StringUtils.equals(getManufactureRemake(), "请选择测试项目,无") || TextUtils.isEmpty(remark)) {
                toast("请选择标记项目");
            } else {
                // For a jkwall file with 增益精确度试验1/1 selected, markData becomes 增益精确度试验1/1,正弦波 2mv
                // 5hz, and testAbbr becomes that item's abbreviation. The caller then receives the
                // updated record with RESULT_OK.
                ecgInfo.markData = remark;
                ecgInfo.testAbbr = testAbbr;
                Intent intent = new Intent();
                intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Looks up the condition by display name and takes the first hit in mTestList among items for
     * showType or with no device type. Returns "" when no item matches.
     */
    private String getRemakeDetail() {
        // The adapter holds plain strings, so the selection is the display name itself.
        String selectItem = (String) spinnerTestItem.getSelectedItem();
        String temp = "";
        for (TestItem item : mTestList) {
            if (StringUtils.equals(selectItem, item.getTestName())
                    && (StringUtils.equals(item.getDeviceType(), showType) || TextUtils.isEmpty(item.getDeviceType()))) {
                temp = item.getTheCondition();
                // The lookup stops at the first match. If two entries share a name and device
                // type, the earlier one wins.
                break;
            }
        }
        return temp;
    }

    /**
     * Uses the same lookup as getRemakeDetail, with side effects: it clears remark, then sets
     * remark to the name and condition joined by a comma and testAbbr to the item's abbreviation.
     * When nothing matches, remark stays empty and testAbbr keeps whatever value it had before.
     * Example: the placeholder yields 请选择测试项目,无.
     */
    private String getManufactureRemake() {
        // Cleared first, so a failed lookup returns an empty string rather than the remark that
        // came in with the intent.
        remark = "";
        String selectItem = (String) spinnerTestItem.getSelectedItem();
        for (TestItem ti : mTestList) {
            if (StringUtils.equals(selectItem, ti.getTestName())
                    && (StringUtils.equals(ti.getDeviceType(), showType) || TextUtils.isEmpty(ti.getDeviceType()))) {
                remark = selectItem + "," + ti.getTheCondition();
                testAbbr = ti.getAbbreviation();
                break;
            }
        }
        return remark;
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String message) {
        // An empty message means success: the record gets the current remark as markData and goes
        // back to the caller. Unlike the save button, this path leaves testAbbr on the record
        // untouched. Any other message is shown as a toast and the screen stays open.
        if (TextUtils.isEmpty(message)) {
            toast("操作成功");

            ecgInfo.markData = remark;
            Intent intent = new Intent();
            intent.putExtra("ecgInfo", JsonUtils.toJson(ecgInfo));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            toast(message);
        }
    }

    @Override
    public void onGetTestItemConfig(List<TestItem> itemList) {
        // Only a non-empty reply replaces the list, so a null or empty reply keeps the cached or
        // built-in entries. The spinner is rebuilt either way. Example: two jkwall items and one
        // txjall item with showType jkwall give a list and a spinner of three entries, counting
        // the placeholder.
        if (itemList != null && itemList.size() > 0) {
            mTestList.clear();
            XJKLog.d("ZYN TEST" + TAG, "net work data  clear data 444444 item .size() = " + itemList.size());
            // A fresh placeholder goes first, because the received items do not include it and
            // onClick relies on its text.
            mTestList.add(new TestItem("", "", "请选择测试项目", "无"));
            for (TestItem i : itemList) {
                XJKLog.d("ZYN TEST" + TAG, " items list = " + itemList.size());
                if (StringUtils.equals(i.getDeviceType(), showType)  || TextUtils.isEmpty(i.getDeviceType())) {
                    mTestList.add(i);
                    XJKLog.d("ZYN TEST" + TAG, "testList add data i " + i);
                } else {
                    // Dropped items are only logged, together with each part of the filter test,
                    // which shows why an item did not appear.
                    XJKLog.d("ZYN TEST" + TAG, "StringUtils.equals(i.getDeviceType(), showType) = " + StringUtils.equals(i.getDeviceType(), showType) + " TextUtils.isEmpty(i.getDeviceType()) = " + TextUtils.isEmpty(i.getDeviceType()) + " showType = " + showType + " i.getDeviceType = " + i.getDeviceType());
                }
            }
        }

        //在主线程刷新下拉列表
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is filtered again here. Items kept above already pass; the filter
                // matters when the list still holds cached or built-in entries for both device
                // types.
                List<String> keyList = new ArrayList<>();
                for (TestItem i : mTestList) {
                    if (StringUtils.equals(i.getDeviceType(), showType) || TextUtils.isEmpty(i.getDeviceType())) {
                        keyList.add(i.getTestName());
                    }
                }
                // An empty key list leaves the previous adapter in place. A new adapter moves the
                // selection back to the first entry, which is the placeholder in each way the list
                // is filled.
                if (keyList.size() > 0) {
                    mAdapter = new ArrayAdapter<String>(ManufacturerModifyRemarkActivity.this, R.layout.simple_spinner_item, keyList.toArray(new String[keyList.size()]));
                    spinnerTestItem.setAdapter(mAdapter);
                    XJKLog.d("ZYN TEST" + TAG, "net work data  notify  keylist size = " + keyList.size() + "*5555555555555");
                }
            }
        });
    }

    @Override
    public void onGetTestItemFailed() {
        // Builds the spinner from whatever mTestList already holds, either the cached list or the
        // built-in one. The presenter calls this on an IO thread, so the spinner is set on the
        // main thread, as in onGetTestItemConfig.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same filter and adapter step as onGetTestItemConfig. With showType
                // txjall and the built-in table, the spinner gets the placeholder and the txjall
                // entries only.
                List<String> keyList = new ArrayList<>();
                for (TestItem i : mTestList) {
                    if (StringUtils.equals(i.getDeviceType(), showType) || TextUtils.isEmpty(i.getDeviceType())) {
                        keyList.add(i.getTestName());
                    }
                }
                if (keyList.size() > 0) {
                    mAdapter = new ArrayAdapter<String>(ManufacturerModifyRemarkActivity.this, R.layout.simple_spinner_item, keyList.toArray(new String[keyList.size()]));
                    spinnerTestItem.setAdapter(mAdapter);
                    XJKLog.d("ZYN TEST" + TAG, "net work data  notify  keylist size = " + keyList.size() + "*5555555555555");
                }
            }
        });
    }


    /**
     * The ECGView callbacks from here to onCollectError have empty bodies, so calling them changes
     * nothing on this screen.
     */
    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo info) {

    }

    @Override
    public void confirmAfSuccess(String successMsg) {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void waitUploading() {

    }

    @Override
    public void confirmAfFailure(String msg) {

    }

    @Override
    public void onGeneratrOrderFailed(String error) {
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo info) {

    }

    /**
     * Left empty; the only remark handler with a body is manufacturerOnDataRemarkUpdate.
     */
    @Override
    public void onRemarkUpdateSuccess(ECGInfo info, String remark) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo info, boolean isWatch) {

    }

    /**
     * This screen draws no ECG data, so the decode and drawing callbacks below are empty too.
     */
    @Override
    public void onDecodeBig(long startTime, long endTime, float[] lines) {

    }

    @Override
    public void onDrawDhrSuccess(ArrayList<String> lines) {

    }

    @Override
    public void onDecodeError() {

    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {

    }

    @Override
    public void notifySample(int sample) {

    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo info) {

    }

    @Override
    public void onCollectError(String msg) {

    }

    /**
     * The WatchDebugSettingsView callbacks are empty as well; watch settings results do not affect
     * the spinner, the remark or the returned record.
     */
    @Override
    public void onWatchSettingOk(WatchDebugSettingsPacket config) {
    }

    @Override
    public void onWatchSettingFail(WatchDebugSettingsPacket config) {
    }

    @Override
    public void onWatchResponse(WatchDebugSettingsPacket config) {
    }
}
