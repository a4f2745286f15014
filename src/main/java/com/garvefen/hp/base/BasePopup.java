/*
 * PopupWindow base that gives subclasses a one-time onCreate hook and a per-show onStart hook, and
 * wires click listeners when the subclass itself handles clicks.
 */
package com.garvefen.hp.base;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class BasePopup extends PopupWindow {
    private boolean created;

    public BasePopup() {
        super();
    }

    public BasePopup(Context context) {
        super(context);
    }

    protected void bindClick(View... views) {
        // Does nothing unless the subclass implements OnClickListener, so views passed from any
        // other popup get no handler.
        if (this instanceof View.OnClickListener) {
            View.OnClickListener onClickListener = (View.OnClickListener) this;
            for (View view : views) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    public void show(View anchor) {
        if (!created) {
            onCreate();
            created = true;
        }
        onStart();
    }

    protected void onCreate() {
    }

    protected void onStart() {

    }
}
