/*
 * Turns every ${name} in String text into an image of the drawable or mipmap resource called name.
 * setText finds the resource id by reflection, first on R.drawable and then on R.mipmap. It wraps
 * the drawable in an ImageSpan covering the whole placeholder and hands the spannable to TextView.
 * Text that is not a String, or that has no complete placeholder, is passed on unchanged.
 */
package com.garvefen.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvefen.hp.R;

import java.lang.reflect.Field;

/**
 * 将文本中的 ${资源名} 替换为对应的图片
 */

@SuppressLint("AppCompatCustomView")
public class IconTextView extends TextView {

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Other CharSequence types, including spannables, skip the scan; TextView's other setText
        // overloads route through this method.
        if (text instanceof String) {
            String str = (String) text;
            SpannableString spannableString = new SpannableString(str);
            // -1 marks that no placeholder has been found yet; indexOf treats a negative start
            // index as 0.
            int pointer = -1;
            while (true) {
                int start = str.indexOf("${", pointer);
                if (start != -1) {
                    int end = str.indexOf("}", start);
                    if (end != -1) {
                        // For example, "a${ic}b" gives start 1, end 5 and name "ic", and the span
                        // covers indices 1 to 5, including both braces.
                        String resName = str.substring(start+2, end);// ${resName}
                        Drawable drawable = null;
                        try {
                            //先在drawable里面找
                            Field field = R.drawable.class.getDeclaredField(resName);
                            field.setAccessible(true);
                            int resId = field.getInt(R.drawable.class);
                            drawable = ContextCompat.getDrawable(getContext(), resId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            //如果在drawable里面没有找到，则继续在mipmap里面找
                            try {
                                Field field = R.mipmap.class.getDeclaredField(resName);
                                field.setAccessible(true);
                                int resId = field.getInt(R.mipmap.class);
                                drawable = ContextCompat.getDrawable(getContext(), resId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (drawable != null) {
                            // ImageSpan draws the drawable within its bounds, so the bounds are
                            // set to its intrinsic size first.
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            ImageSpan imageSpan = new ImageSpan(drawable);
                            spannableString.setSpan(imageSpan, start, end + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // The next search starts at the closing brace; a "${" with no later "}"
                        // ends the loop.
                        pointer = end;

                        continue;
                    }

                }

                // Switches to the spannable once any complete placeholder has been found, even if
                // no resource matched; in that case the placeholder text stays as written.
                if (pointer != -1) {
                    text = spannableString;
                }

                break;
            }
        }

        super.setText(text, type);
    }
}
