/*
 * Rewraps a TextView's text by hand. After layout it measures the content width, splits the text
 * into paragraphs, and breaks any paragraph that is too wide character by character. Paragraphs
 * that already fit are kept whole, and the view's text is replaced only when the result differs.
 */
package com.garvefen.hp.utils;

import android.text.TextPaint;
import android.widget.TextView;

/**
 * TextView 遇到英文单词、数字或标点时会整段换行，右侧留下大片空白。
 * 这里按控件实际宽度逐字测量，自行插入换行，使每行尽量排满。
 */
public class AutoSplitText {

    private AutoSplitText() {
    }

    /**
     * 在控件完成布局后（post）按宽度重排文字；宽度未知（0）时不处理
     */
    public static void toFixBreakError(final TextView textView) {
        // post defers the work until after layout, when getWidth returns the real size rather than
        // 0.
        textView.post(new Runnable() {
            @Override
            public void run() {
                int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (width <= 0) {
                    return;
                }
                CharSequence text = textView.getText();
                if (text == null || text.length() == 0) {
                    return;
                }
                String fixed = split(text.toString(), textView.getPaint(), width);
                // Skipping an unchanged result avoids a redundant setText and the relayout it
                // causes.
                if (!fixed.contentEquals(text)) {
                    textView.setText(fixed);
                }
            }
        });
    }

    private static String split(String raw, TextPaint paint, float width) {
        // 去掉原有的回车，保留换行；逐段处理
        String[] paragraphs = raw.replaceAll("\r", "").split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < paragraphs.length; p++) {
            String paragraph = paragraphs[p];
            if (paint.measureText(paragraph) <= width) {
                sb.append(paragraph);
            } else {
                float lineWidth = 0;
                for (int i = 0; i < paragraph.length(); i++) {
                    char c = paragraph.charAt(i);
                    float w = paint.measureText(String.valueOf(c));
                    // With each char 30 px wide and width 100, "abcdefg" becomes "abc\ndef\ng".
                    // The lineWidth > 0 test keeps at least one char per line, even when a single
                    // char is wider than width.
                    if (lineWidth + w > width && lineWidth > 0) {
                        sb.append('\n');
                        lineWidth = 0;
                    }
                    sb.append(c);
                    lineWidth += w;
                }
            }
            // Newlines go only between paragraphs, so every original line break is kept and none
            // is added at the end.
            if (p < paragraphs.length - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
