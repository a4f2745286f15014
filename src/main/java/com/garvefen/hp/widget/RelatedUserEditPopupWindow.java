/*
 * Shows a small popup menu with cancel, switch and delete entries and reports which entry was
 * tapped through one callback. The caller builds it by chaining the setters, then calls init(),
 * which reads the two visibility flags and wires the three taps to the listener with codes 0, 1
 * and 2. Tapping an entry does not close the popup, because the listener receives the window so
 * that it can dismiss it.
 */
package com.garvefen.hp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;

public class RelatedUserEditPopupWindow extends PopupWindow {

    /**
     * Inflated once in the constructor and searched by init() for the three entries.
     */
    private View mRoot;
    /**
     * Read only inside init(), so changing it after init() has no effect on the shown view.
     */
    private boolean mShowSwitch = true;
    private boolean mShowDelete = true;
    private OnItemClickListener mOnItemClickListener;

    public RelatedUserEditPopupWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background plus the outside-touchable and focusable flags lets a tap outside
        // the popup, or the back key, dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        mRoot = View.inflate(context, R.layout.window_related_edit, null);
        setContentView(mRoot);
    }

    /**
     * Call before init(); false hides the switch entry with GONE, so it takes no space.
     */
    public RelatedUserEditPopupWindow setShowSwitch(boolean showSwitch) {
        mShowSwitch = showSwitch;
        return this;
    }

    public RelatedUserEditPopupWindow setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        return this;
    }

    public RelatedUserEditPopupWindow setShowDelete(boolean showDelete) {
        mShowDelete = showDelete;
        return this;
    }

    /**
     * Must run once after the setters and before the popup is shown, since entries have no click
     * handling until then.
     */
    public RelatedUserEditPopupWindow init() {
        TextView tvSwitch = mRoot.findViewById(R.id.tv_switch);
        TextView tvDelete = mRoot.findViewById(R.id.tv_delete);

        mRoot.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onClick(RelatedUserEditPopupWindow.this, 0);
            }
        });
        tvSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onClick(RelatedUserEditPopupWindow.this, 1);
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onClick(RelatedUserEditPopupWindow.this, 2);
            }
        });

        tvSwitch.setVisibility(mShowSwitch ? View.VISIBLE : View.GONE);
        tvDelete.setVisibility(mShowDelete ? View.VISIBLE : View.GONE);
        return this;
    }

    public interface OnItemClickListener {
        /**
         * @param window
         * @param which  0.cancel； 1.switch；2.delete
         */
        void onClick(RelatedUserEditPopupWindow window, int which);
    }
}
