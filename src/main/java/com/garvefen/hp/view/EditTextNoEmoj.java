/*
 * Filters input of an AppCompatEditText built from XML. It keeps the android:maxLength value (255
 * if absent) as a length filter, and it rejects any inserted text containing a character in the
 * ranges of emojStr, showing a toast instead. The one-argument constructor installs neither
 * filter.
 */
package com.garvefen.hp.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextNoEmoj extends AppCompatEditText {
    private final static  String XML_NAME_SPACE="http://schemas.android.com/apk/res/android";
    private int maxLength=255;
    public EditTextNoEmoj(Context context) {
        super(context);
    }

    public EditTextNoEmoj(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read here because setFilters in initFilter replaces every filter, including the length
        // filter the superclass built from the same attribute.
        maxLength = attrs.getAttributeIntValue(XML_NAME_SPACE,"maxLength",255);
        initFilter();
    }

    private void initFilter(){ //过滤emoj字符
        // mInputFilter is a field initialiser, which runs before the constructor body, so it is
        // already set when it is placed here.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxLength), mInputFilter};
        setFilters(filters);
    }

    private InputFilter mInputFilter = new InputFilter() {
        //匹配emoji字符
        String  emojStr = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]";
        Pattern pattern = Pattern.compile(emojStr,Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            Matcher emojMather = pattern.matcher(charSequence);
            if(emojMather.find()){
                ToastUtils.show(XJKApplication.getInstance(), getContext().getString(R.string.temporarily_unable_input_emoji));
                // Returning an empty string drops the whole inserted text, so a paste with one
                // matching character anywhere is discarded entirely; returning null keeps the
                // input unchanged.
                return "";
            }
            return null;
        }
    };
}
