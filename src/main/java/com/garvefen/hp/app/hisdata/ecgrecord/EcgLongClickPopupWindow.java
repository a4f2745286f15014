/*
 * Shows a popup with three actions for a long-pressed ECG record and reports the chosen action to
 * the listener given to the constructor. The caller stores the row index with setPosition before
 * showing the window. A click on one of the three items passes its action code and that stored
 * index to the listener, then closes the window.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvefen.hp.R;

/**
 * <p>
 * desc  : 长按历史 popupwindow
 * </p>
 */
public class EcgLongClickPopupWindow extends PopupWindow implements View.OnClickListener {
    private static final String TAG = "EcgLongClickPopupWindow";
    private ViewGroup mRoot;
    private TextView mTvConsultDoctor;
    private TextView mTvMark;
    private TextView mTvDelete;
    /**
     * Called from onClick without a null check, so the constructor must be given a non-null
     * listener.
     */
    EcgLongClickListener mEcgLongClickListener;
    /**
     * Keeps whatever setPosition last stored, or 0 if it was never called, and is passed unchanged
     * to every callback.
     */
    int mPosition;

    public void setPosition(int position) {
        mPosition = position;
    }

    public EcgLongClickPopupWindow(Context context, EcgLongClickListener ecgLongClickListener) {
        super(context);
        mEcgLongClickListener = ecgLongClickListener;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
        // Inflated with a null parent, so the size of the window comes from the WRAP_CONTENT
        // values set above.
        mRoot = (ViewGroup) View.inflate(context, R.layout.window_ecg_longclick, null);
        setContentView(mRoot);
        // Must run after mRoot is inflated, because it looks up the three text views inside it.
        initView();
    }

    private void initView() {
        mTvConsultDoctor = mRoot.findViewById(R.id.tv_consult_doctor);
        mTvMark = mRoot.findViewById(R.id.tv_mark);
        mTvDelete = mRoot.findViewById(R.id.tv_delete);

        mTvConsultDoctor.setOnClickListener(this);
        mTvMark.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener is called before dismiss, so it still sees the window as showing. A view id
        // that matches no case is ignored and the window stays open.
        switch (view.getId()) {
            case R.id.tv_consult_doctor:
                //咨询医生
                mEcgLongClickListener.onLongClick(EcgLongClickListener.ACTION_CONSULT_DOCTOR, mPosition);
                dismiss();
                break;
            case R.id.tv_mark:
                //标记报告
                mEcgLongClickListener.onLongClick(EcgLongClickListener.ACTION_MARK, mPosition);
                dismiss();
                break;
            case R.id.tv_delete:
                //删除报告
                mEcgLongClickListener.onLongClick(EcgLongClickListener.ACTION_DELETE, mPosition);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The status argument of onLongClick is one of the three constants below.
     */
    public interface EcgLongClickListener {
        int ACTION_CONSULT_DOCTOR = 1;
        int ACTION_MARK = 2;
        int ACTION_DELETE = 3;

        void onLongClick(int status, int position);
    }
}
