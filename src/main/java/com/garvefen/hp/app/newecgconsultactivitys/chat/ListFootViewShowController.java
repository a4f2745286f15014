/*
 * Owns the footer view of a consult chat list and decides which of its action and hint regions
 * show. setShowStyle records a FootStyle, hides every region and then shows only the regions that
 * style lists. The divider line shows for every style except USER_CLOSE_AND_COMMEND and
 * CURRENT_ALL_ITEM_NOT_NEWEST. Taps on action regions come back through onClick, which turns the
 * view id into a ClickType for the OnClickFooterBtnListener given at construction. The footer is
 * inflated once in the constructor, so getFootView returns the same view for the life of the
 * controller.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvefen.hp.R;

public class ListFootViewShowController implements View.OnClickListener {

    private View footView ;
    private LinearLayout llLine ;
    private RelativeLayout rlAddAtta , rlGoToEva , rlGoToComplaint , rlConsulOther , rlHintDoctorReplay , rlHintDoctorUnreplay , rlGoToPay ;
    private Context context ;
    private ListFootViewShowController.OnClickFooterBtnListener onClickFooterBtnListener ;
    /**
     * Holds the last style passed to setShowStyle, and stays null until the first call.
     */
    private ListFootViewShowController.FootStyle footStyle ;
    private boolean isCloseIn = false ;



    enum FootStyle{
        /** 新的请求*/  //仅展示添加附件
        NEW_CONSULT,
        /** 医生后续回复 */   //添加附件 评价
        DOCTOR_BACK ,
        /** 用户关闭，已评价*/
        USER_CLOSE_AND_COMMEND,
        /** 医生关闭，不退款*/   //投诉 评价
        DOCTOR_CLOSE_NO_BACK_MONEY ,
        /** 医生关闭并退款*/   //投诉
        DOCTOR_CLOSE_AND_BACK_MONEY ,
        /** 已完结->医生无回复*/
        FINISH_DOCTOR_NO_REPLAY ,
        /** 已完结->医生有回复*/
        FINISH_DOCTOR_IS_REPLAY ,
        /** 意外关闭/系统关闭->医生无回复*/
        CLOSE_SYSTEM_NO_REPLAY ,
        /** 意外关闭/系统关闭->医生有回复*/   // 投诉 评价
        CLOSE_SYSTEM_IS_REPLAY ,
        /** 当前页面不是最新咨询*/
        CURRENT_ALL_ITEM_NOT_NEWEST ,
    } ;

    /**
     * Each value matches one clickable footer region; the two hint regions have no ClickType.
     */
    enum ClickType {
        ADD_ATTA ,
        EVALUATION_DOC ,
        REPORT_DOC ,
        CONSULT_OTHER_DOC,
        GO_ON_CONSULT ,
    } ;

    public static interface OnClickFooterBtnListener{
        public void clicked( ListFootViewShowController.ClickType clickType );
    }

    /**
     * Inflates the footer and registers this controller on the five action regions. The two hint
     * regions get no listener, so tapping them reports nothing.
     */
    public ListFootViewShowController( Context context , OnClickFooterBtnListener onClickFooterBtnListener ,boolean isCloseIn ){
        this.isCloseIn = isCloseIn ;
        this.context = context ;
        this.onClickFooterBtnListener = onClickFooterBtnListener ;
        footView = View.inflate(context, R.layout.item_consult_foot_hint, null);
        llLine = (LinearLayout) footView.findViewById(R.id.ll_splite_line) ;
        rlAddAtta = (RelativeLayout) footView.findViewById(R.id.rl_add_att);
        rlAddAtta.setOnClickListener(this);
        rlGoToEva = (RelativeLayout) footView.findViewById(R.id.rl_go_to_eva);
        rlGoToEva.setOnClickListener(this);
        rlGoToComplaint = (RelativeLayout) footView.findViewById(R.id.rl_go_to_complaint);
        rlGoToComplaint.setOnClickListener(this);
        rlConsulOther = (RelativeLayout) footView.findViewById(R.id.rl_consul_other);
        rlConsulOther.setOnClickListener(this);
        rlHintDoctorReplay = (RelativeLayout) footView.findViewById(R.id.rl_hint_doctor_replay);
        rlHintDoctorUnreplay = (RelativeLayout) footView.findViewById(R.id.rl_hint_doctor_unreplay);
        rlGoToPay = (RelativeLayout) footView.findViewById(R.id.rl_go_to_pay);
        rlGoToPay.setOnClickListener(this);
    }

    public void setIsClose(boolean isClose ){
        isCloseIn = isClose ;
    }

    public View getFootView(){
        return footView ;
    }
    public ListFootViewShowController.FootStyle getFootStyle(){
        return footStyle;
    }

    public void setShowStyle( ListFootViewShowController.FootStyle showStyle ){
        footStyle = showStyle ;
        // Hiding everything first makes each style independent of the one before; without it,
        // regions shown by an earlier style would stay visible.
        setAllHidden();
        // No style makes rlConsulOther or rlGoToPay visible, so after any call both stay hidden.
        switch (showStyle ){
            case NEW_CONSULT:
            {
                rlAddAtta.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case DOCTOR_BACK:
            {
                rlAddAtta.setVisibility(View.VISIBLE);
                rlGoToEva.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            // This style and CURRENT_ALL_ITEM_NOT_NEWEST leave the whole footer hidden, divider
            // included.
            case USER_CLOSE_AND_COMMEND:
            {
                break;
            }
            case DOCTOR_CLOSE_NO_BACK_MONEY:
            {
                rlGoToComplaint.setVisibility(View.VISIBLE);
                rlGoToEva.setVisibility(View.VISIBLE);
                rlHintDoctorReplay.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            // Unlike DOCTOR_CLOSE_NO_BACK_MONEY, this style shows the unreplied hint and offers
            // only the complaint action, with no evaluation.
            case DOCTOR_CLOSE_AND_BACK_MONEY:
            {
                rlGoToComplaint.setVisibility(View.VISIBLE);
                rlHintDoctorUnreplay.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case FINISH_DOCTOR_NO_REPLAY:
            {
                rlHintDoctorUnreplay.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case FINISH_DOCTOR_IS_REPLAY:
            {
                rlHintDoctorReplay.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case CLOSE_SYSTEM_NO_REPLAY:
            {
                rlHintDoctorUnreplay.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case CLOSE_SYSTEM_IS_REPLAY:
            {
                rlHintDoctorReplay.setVisibility(View.VISIBLE);
                rlGoToEva.setVisibility(View.VISIBLE);
                rlGoToComplaint.setVisibility(View.VISIBLE);
                llLine.setVisibility(View.VISIBLE);
                break;
            }
            case CURRENT_ALL_ITEM_NOT_NEWEST:
            {
                break;
            }
        }
    }

    private void setAllHidden(){
        rlAddAtta.setVisibility(View.GONE);
        rlGoToEva.setVisibility(View.GONE);
        rlGoToComplaint.setVisibility(View.GONE);
        rlConsulOther.setVisibility(View.GONE);
        rlHintDoctorReplay.setVisibility(View.GONE);
        rlHintDoctorUnreplay.setVisibility(View.GONE);
        rlGoToPay.setVisibility(View.GONE);
        llLine.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A null listener makes every tap a no-op, and ids with no case here are ignored.
        switch (v.getId()){
            case R.id.rl_add_att:
            {
                if( onClickFooterBtnListener != null )
                    onClickFooterBtnListener.clicked(ListFootViewShowController.ClickType.ADD_ATTA);
                break;
            }
            case R.id.rl_go_to_complaint:
            {
                if( onClickFooterBtnListener != null )
                    onClickFooterBtnListener.clicked(ListFootViewShowController.ClickType.REPORT_DOC);
                break;
            }
            case R.id.rl_consul_other:
            {
                if( onClickFooterBtnListener != null )
                    onClickFooterBtnListener.clicked(ClickType.CONSULT_OTHER_DOC);
                break;
            }
            case R.id.rl_go_to_eva:
            {
                if( onClickFooterBtnListener != null )
                    onClickFooterBtnListener.clicked(ClickType.EVALUATION_DOC);
                break;
            }
            case R.id.rl_go_to_pay:
            {
                if( onClickFooterBtnListener != null )
                    onClickFooterBtnListener.clicked( ListFootViewShowController.ClickType.GO_ON_CONSULT );
                break;
            }
        }
    }

    /**
     * tv_cost is looked up inside the pay region on each call, and setting its text does not make
     * that region visible.
     */
    public void setDoctorCostText(String costText){
        TextView tv_cost = (TextView) rlGoToPay.findViewById(R.id.tv_cost)  ;
        tv_cost.setText(costText);
    }
}
