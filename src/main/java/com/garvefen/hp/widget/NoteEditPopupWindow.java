/*
 * Screen-wide popup with cancel, edit and delete entries that reports taps as index 0, 1 and 2 to
 * an OnItemClickListener. The constructor sizes the window and inflates the layout. setSecond and
 * setListener configure it. init must come after setSecond, because init reads that label and
 * wires the clicks.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.utils.StringUtils;

public class NoteEditPopupWindow extends PopupWindow {
    private OnItemClickListener mListener;
    private boolean mShowEdit;
    private String mSecond;
    private View mRoot;

    public NoteEditPopupWindow setSecond(String second) {
        mSecond = second;
        return this;
    }

    public NoteEditPopupWindow(Context context) {
        super(context);
        // Full display width; the height comes from the txt_height dimension.
        setWidth(context.getResources().getDisplayMetrics().widthPixels);
        setHeight((int) context.getResources().getDimension(R.dimen.txt_height));
        // A background drawable, together with outside touch and focus, lets a tap outside the
        // popup close it.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        mRoot = View.inflate(context, R.layout.window_note_edit, null);
        setContentView(mRoot);

    }

    public NoteEditPopupWindow init(String checkTxt) {
        mRoot.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects setListener to have been called before any entry is tapped.
                mListener.onClick(NoteEditPopupWindow.this, 0);
            }
        });
        TextView tvEdit = (TextView) mRoot.findViewById(R.id.tv_edit);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(NoteEditPopupWindow.this, 1);
            }
        });
        // The label from setSecond is read here, so setSecond has no effect on the view if called
        // after init.
        if (mSecond != null) {
            tvEdit.setText(mSecond);
        }

        // A non-empty checkTxt hides delete and relabels edit with the check string, replacing any
        // label from setSecond.
        if (!StringUtils.isEmpty(checkTxt)) {
            mRoot.findViewById(R.id.tv_delete).setVisibility(View.GONE);
            tvEdit.setText(R.string.check);
        }
        mRoot.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(NoteEditPopupWindow.this, 2);
            }
        });
        return this;
    }

    public void setShowEdit(boolean showEdit) {
        mShowEdit = showEdit;
    }


    public NoteEditPopupWindow setListener(OnItemClickListener listener) {
        mListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onClick(NoteEditPopupWindow window, int index);
    }
}
