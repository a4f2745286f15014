/*
 * Ties a target view's enabled state to an EditText's content through a caller-supplied callback.
 * On each text change the callback's condition decides whether the target should be enabled.
 * Transitions are reported through statusChange, and the other TextWatcher events are forwarded
 * unchanged.
 */
package com.dalvovo.baseutils.AndroidTools.uActivity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garvefen.baseutils.androidtools.uviewtools.ViewQuicklySet;

public class BeRelatedButtonWithEditText {
    /**
     * 绑定  控制与输入框相关的button
     * @param editText < edittext >
     * @param target   < 与该输入框绑定的控制的view >
     * @param callback < 回调控制 >
     */
    public static void bind(EditText editText,final View target,final EnableConditionCallback callback){
        // All three arguments are required; a null one throws right away instead of failing later
        // inside the watcher.
        if (editText == null || target == null || callback == null){
            throw new NullPointerException("参数不能为空");
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                callback.beforeTextChanged(charSequence,i,i1,i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The current text and its length are passed to condition. For example, a check of
                // length >= 6 enables the target when the sixth character is typed.
                if (callback.condition(charSequence,charSequence.length())) {
                    // The isEnable check makes statusChange fire only on a transition, not on
                    // every keystroke.
                    if (!ViewQuicklySet.isEnable(target)){
                        ViewQuicklySet.enableView(target);
                        callback.statusChange(true,target);
                    }
                } else {
                    // When the condition fails, the target view is not changed here; only
                    // statusChange(false, target) is called.
                    if (ViewQuicklySet.isEnable(target)) {
                        callback.statusChange(false,target);
                    }
                }
                callback.onTextChanged(charSequence,i,i1,i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                callback.afterTextChanged(editable);
            }
        });
    }

    /**
     * is enable button<>edittext  callback
     */
    public abstract class EnableConditionCallback {

        void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){};

        /**
         * Only condition is abstract; the other hooks default to no-ops.
         */
        abstract boolean condition(CharSequence charSequence, int i);

        void statusChange(boolean b,View target){};

        void onTextChanged(CharSequence charSequence, int i, int i1, int i2){};

        void afterTextChanged(Editable editable){};
    }
}
