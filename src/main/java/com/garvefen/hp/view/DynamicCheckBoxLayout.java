/*
 * Builds one CheckBox per SymptomInfo and records which ones are ticked. setCheckBoxs lays the
 * boxes out once: more than two items go into rows of two inside this vertical layout, and two or
 * fewer sit side by side in one horizontal row. An item whose name equals the R.string.other text
 * gets no box. Every box carries its SymptomInfo as its tag, and the shared listener stores each
 * tick change in maps, keyed by that info's id. setCheckStatus ticks boxes after they exist,
 * getSelectedBoxContentString reads maps back in mList order, and a flag can make the layout take
 * all touches from its children.
 */
package com.garvefen.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.SymptomInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  动态加载的 CheckBox
 */

public class DynamicCheckBoxLayout extends LinearLayout {

    /**
     * The item count above which items are split into rows, and also the number of boxes in a full
     * row.
     */
    private static final int INITIAL_MAX_COUNT = 2;
    private Context mContext;
    private List<CheckBox> mCheckBoxs;
    private List<SymptomInfo> mList;
    /**
     * Tick state keyed by SymptomInfo id; an id with no entry counts as not ticked.
     */
    private HashMap<String, Boolean> maps;
    //是否拦截点击事件
    private boolean isInterecp = false;

    /**
     * Shared by all boxes: the tag set in initCheckBox supplies the id, and items with the same id
     * share one map entry.
     */
    private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            SymptomInfo symptomInfo= (SymptomInfo) buttonView.getTag();
            maps.put(symptomInfo.id,isChecked);
        }
    };

    public DynamicCheckBoxLayout(Context context) {
        this(context, null);
    }

    public DynamicCheckBoxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public DynamicCheckBoxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Starts vertical; setCheckBoxs switches to horizontal for two or fewer items.
        setOrientation(VERTICAL);
        mCheckBoxs = new ArrayList<CheckBox>();
        mList = new ArrayList<>();
        maps = new HashMap<>();
    }

    private void initOrientation(int orientation) { // 设置布局的排列方式
        setOrientation(orientation);
    }

    /** 获取勾选的选项内容**/
    public String getSelectedBoxContentString(){
        // Walks mList rather than the boxes, so ids come out in list order; for example, ids a, b,
        // c with a and c ticked give "a,c", and nothing ticked gives an empty string.
        String selectId = "";
        for (int i =0;i<mList.size();i++){
            SymptomInfo symptomInfo = mList.get(i);
            String id =symptomInfo.id;
            Boolean selectVal = maps.get(id);
            if(null!=selectVal && selectVal){
               if(!"".equals(selectId)){
                  selectId +=",";
               }
               selectId +=id;
            }
        }
        return selectId;
    }

    public void setCheckBoxs(List<SymptomInfo> list,final boolean enabled) { // 为CheckBoxs填充数据
        // mList is replaced even when the method returns early, so a second call changes which ids
        // getSelectedBoxContentString reports but not which boxes are shown.
        mList = list;
        // Boxes are built only once; as soon as mCheckBoxs holds any box, later calls add nothing.
        if (list == null || !mCheckBoxs.isEmpty()) {
            return;
        }
        int listsize = list.size();
        if (listsize > INITIAL_MAX_COUNT) {
            initOrientation(LinearLayout.VERTICAL);
        } else {
            initOrientation(LinearLayout.HORIZONTAL);
        }

        if (getOrientation() == LinearLayout.VERTICAL) { //每行显示两个选项
            // The row count is the item count halved and rounded up; for example, 5 items give 3
            // rows, and the last row holds one item at position 4.
            int hang = listsize % 2 == 0 ? listsize / 2 : (listsize / 2) + 1;
            for (int i = 0; i < hang; i++) {
                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                int count = INITIAL_MAX_COUNT;
                if (i == hang - 1) {
                    if (listsize % 2 == 0) {
                        count = INITIAL_MAX_COUNT;
                    } else {
                        count = listsize % 2;
                    }
                }
                for (int j = 0; j < count; j++) {
                    // Index of the item for row i, column j, since each row holds a consecutive
                    // pair.
                    int position = i * 2 + j;
                    SymptomInfo symptomInfo = list.get(position);
                    // An item named like the R.string.other text is skipped, so its row ends up
                    // with a single box, which then takes the whole width.
                    if (symptomInfo != null && getContext().getString(R.string.other).equals(symptomInfo.name)) {
                        continue;
                    }
                    initCheckBox(linearLayout, symptomInfo, position,enabled);
                }
                addView(linearLayout, layout);
            }
        }else {
            for (int i = 0; i < listsize ; i++) {
                SymptomInfo symptomInfo = list.get(i);
                if(  getContext().getString(R.string.other).equals(symptomInfo.name)) {
                    continue;
                }
                initCheckBox(this, symptomInfo, i,enabled);
            }
        }
    }

    /**
     * 在数据加載完毕之后勾选项目
     */
    public void setCheckStatus(List<SymptomInfo> list){
        // Only ticks boxes and never clears them. Each setChecked call also fires the listener, so
        // maps records the id as true. This must follow setCheckStatus's dependency on
        // setCheckBoxs, because it walks the boxes built there.
        try{
            for (CheckBox checkBox:mCheckBoxs){
                SymptomInfo symptomInfo = (SymptomInfo) checkBox.getTag();
                if(symptomInfo==null || null==symptomInfo  ){ continue;}
                if(null!=list  && list.size()>0){
                    for (int i = 0; i <list.size() ; i++) {
                        SymptomInfo item=list.get(i);
                        // Ids are compared with equals, so an item whose id is null throws here,
                        // and the catch below then ends the whole pass.
                        if(null!=item && item.id.equals(symptomInfo.id)){
                            checkBox.setChecked(true);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void initCheckBox(LinearLayout linearLayout, SymptomInfo symptomInfo, int position, boolean enabled ) {
        if (symptomInfo == null) { return;}
        CheckBox checkBox = new CheckBox(mContext);
        checkBox.setText(symptomInfo.name);
        checkBox.setTextSize(15);
        checkBox.setTextColor(Color.parseColor("#88000000"));
        checkBox.setOnCheckedChangeListener(listener);
        checkBox.setTag(symptomInfo);
        // A disabled box still shows its state and can still be ticked by setCheckStatus, but the
        // user cannot toggle it.
        checkBox.setEnabled(enabled);
        checkBox.setButtonDrawable(R.drawable.selector_check_box_radio);
        checkBox.setPadding(10,10,0,0);
        mCheckBoxs.add(checkBox);
        // Width 0 with weight 1 makes the boxes in a row share its width equally.
        LayoutParams checkParam = new LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        checkParam.gravity = Gravity.CENTER;
        checkParam.weight = 1;
        linearLayout.addView(checkBox, checkParam);
    }

    public void setInterecp(boolean isInterecp) {
        this.isInterecp = isInterecp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the flag is true, every touch stops at this layout, so the boxes cannot be toggled
        // by touch.
        return isInterecp;
    }
}
