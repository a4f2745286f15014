/*
 * Builds and fills the views of a consult chat screen: a five-slot image attachment row, an ECG
 * attachment card and a consult history row. Each builder inflates a layout through the Context
 * held in a SoftReference, and returns null without inflating when the activity is finishing.
 * Image slots are addressed by index 0 to 4, and getImageViewInZheView and setDeleteBtnVisible
 * both turn that index into a view id inside a RelativeLayout root. Taps start a viewer activity,
 * call back into ConsultChatActivity, or go to the EvaAndComplaintClickListen set by the host. The
 * consult that createConsultHistoryView marks as current is kept and returned by
 * getLastConsultInfo.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.baseutils.androidtools.uactivity.ActivityQuickFunction;
import com.garvefen.baseutils.javatools.udate.ConverDateFormat;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.record.ShowImageActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ConsultAttaEcgInfo;
import com.garvefen.hp.http.bean.response.ConsultAttaImgInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;

import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateViewManager {
    /**
     * Held softly so the builder does not keep the screen alive, and every use reads it again
     * through get().
     */
    private SoftReference<Context> context ;
    private ConsultInfo mCurrentConsultInfo ;
    private EvaAndComplaintClickListen mEvaAndComplaintClickListen ;
    /**
     * When true, image slots get no delete wiring; setCloseIn changes it for later setImages
     * calls.
     */
    private boolean isCloseIn = false ;
    public CreateViewManager(Context context ,boolean isCloseIn ){
        this.isCloseIn = isCloseIn ;
        this.context = new SoftReference<>( context) ;
    }

    public void setCloseIn(boolean closeIn) {
        isCloseIn = closeIn;
    }

    //创建一个空的图片区域
    public View createImagesAttachView(){
        if (ActivityQuickFunction.activityIsFinishing(context.get()))
            return null;
        return View.inflate(context.get(), R.layout.attach_imgs_item, null);
    }

    //获取某一个图片框
    public ImageView getImageViewInZheView( View attachImgView , int index ){
        // Only five slots exist, so an index outside 0 to 4 gives null rather than an array index
        // error.
        if(index < 0 || index > 4 ){
            return null ;
        }
        // The inflated attach_imgs_item root is expected to be a RelativeLayout; null or any other
        // view type gives null.
        if(attachImgView == null || !(attachImgView instanceof RelativeLayout) ){
            return null ;
        }

        // The slot index maps by position, from 0 to iv_1 up to 4 to iv_5.
        int [] ivs = new int[]{
                R.id.iv_1,
                R.id.iv_2,
                R.id.iv_3,
                R.id.iv_4,
                R.id.iv_5
        } ;
        ImageView iv_show = (ImageView) attachImgView.findViewById(ivs[index]) ;

        return iv_show ;
    }

    public void setImages( View attachImgView , Map<Integer , String > indexUrlMap){
        // Walks all five slots and loads only those whose index has a non-empty url in the map, so
        // a missing key or an empty string leaves that slot untouched. The finishing check sits
        // inside the loop so loading stops as soon as the activity is finishing.
        for(int i = 0 ;i < 5 ;i ++ ){
            ImageView iv = getImageViewInZheView(attachImgView , i ) ;
            if(iv == null )
                continue;
            String url = indexUrlMap.get(i) ;
            if(StringUtils.isEmpty(url))
                continue;
            if (ActivityQuickFunction.activityIsFinishing(context.get()))
                return;
            BitmapUtils.loadXjkPic(url, context.get(), iv,
                    R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
        }
    }

    /**
     * Uses the same bounds and root checks as getImageViewInZheView, then sets the visibility of
     * the matching delete button. It returns that button, or null, so callers can wire it.
     */
    public  View setDeleteBtnVisible (View attachImgView , int index, int visible){
        if(index < 0 || index > 4 ){
            return null ;
        }
        if(attachImgView == null || !(attachImgView instanceof RelativeLayout) ){
            return null ;
        }
        int [] ivs = new int[]{
                R.id.iv_delete1,
                R.id.iv_delete2,
                R.id.iv_delete3,
                R.id.iv_delete4,
                R.id.iv_delete5
        } ;
        View iv_show = attachImgView.findViewById(ivs[index]) ;
        if(iv_show != null)
            iv_show.setVisibility(visible);
        return iv_show ;
    }

    /**
     * Fills slots from infos in order; a list longer than five still runs, but slots past index 4
     * get null and are skipped. page is the row number and clickImageInfos is the full image list,
     * so a tap can open the viewer at this image's place in the whole list.
     */
    public void setImages( View attachImgView , List<ConsultAttaImgInfo> infos ,final int page ,final List<ConsultAttaImgInfo> clickImageInfos ){
        if (ActivityQuickFunction.activityIsFinishing(context.get()))
            return;
        for(int i = 0 ;i < infos.size() ;i ++ ){
            ImageView iv = getImageViewInZheView(attachImgView , i ) ;
            if(iv == null )
                continue;
            String url = infos.get(i).url ;
            if(!StringUtils.isEmpty(url)){
                if (ActivityQuickFunction.activityIsFinishing(context.get()))
                    return;
                BitmapUtils.loadXjkPic(url, context.get() ,iv,
                        R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
            }

            // Delete buttons start hidden and carry the attachment id as their tag. The click
            // casts the context to ConsultChatActivity, so this path needs that activity as its
            // context.
            if(!isCloseIn) {
                View iv_delete = setDeleteBtnVisible(attachImgView, i, View.GONE);
                if (iv_delete != null) {
                    iv_delete.setTag(infos.get(i).id);
                    iv_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String id = (String) v.getTag();
                            ((ConsultChatActivity) context.get()).deleteImgAtta(id);
                        }
                    });
                }
            }
            // Position of this image in the whole list: page 2, slot 3 gives 2*5+3 = 13, which the
            // viewer receives as "position" next to the urls of clickImageInfos.
            final int position = page*5 + i ;
            iv.setOnClickListener( v -> {
                ArrayList<String> imgs = new ArrayList<>() ;

                Intent intent = new Intent(context.get(), ShowImageActivity.class);

                for(int j = 0 ; j < clickImageInfos.size() ;j ++ ){
                    imgs.add( clickImageInfos.get(j).url );
                }

                intent.putExtra("image_list", imgs);
                intent.putExtra("position", position);
                context.get().startActivity(intent);
            } );

        }
    }

    /**
     * This method and setAllDeleteBtnVisible switch all five delete buttons together; the indexes
     * are always in range, so only a non-RelativeLayout root makes them do nothing.
     */
    public  void setAllDeleteBtnGone( View attachImgView ){
        for(int i = 0 ;i < 5  ;i ++ ){
            setDeleteBtnVisible(attachImgView,i,View.GONE) ;
        }
    }

    public  void setAllDeleteBtnVisible( View attachImgView ){
        for(int i = 0 ;i < 5  ;i ++ ){
            setDeleteBtnVisible(attachImgView,i,View.VISIBLE) ;
        }
    }


    /**
     * Loads one url into one slot; an out-of-range index or an empty url leaves the slot as it is.
     */
    public  void setImages( View attachImgView , String url , int index  ){
        if (ActivityQuickFunction.activityIsFinishing(context.get()))
            return;
        ImageView iv = getImageViewInZheView(attachImgView , index ) ;
        if(iv == null )
            return;

        if(!StringUtils.isEmpty(url)){
            BitmapUtils.loadXjkPic(url, context.get(), iv,
                    R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
        }

    }



    //创建一个心电附件试图
    public View createEcgAttachView(final ConsultAttaEcgInfo info ){
        // The icon switches to the disease drawable when info.disease is non-empty. A tap opens an
        // ECG viewer, and the length and date texts come from the locally stored recording when
        // one exists.
        try {
            if (ActivityQuickFunction.activityIsFinishing(context.get()))
                return null;
            View view = View.inflate(context.get(), R.layout.attach_ecg_item, null);
            ImageView iv_icon = (ImageView)view.findViewById(R.id.iv_icon);

            if(info.disease != null && info.disease.size() > 0 ){
                iv_icon.setImageResource(R.drawable.consult_data_ecg_af);
            }

            TextView tv_timelong = (TextView) view.findViewById(R.id.tv_timelong);
            TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets an ECGInfo rebuilt from the attachment, with url set to the
                    // id. Path, filter path, data and image urls and end time are copied from the
                    // first local database row with the same id, if there is one.
                    ECGInfo ecgInfo = new ECGInfo() ;
                    ecgInfo.id = info.id ;
                    ecgInfo.url = info.id ;
                    // The start time is parsed, moved forward by 6000 ms and formatted again; a
                    // parse failure inside this click is not caught here.
                    ecgInfo.startTime = DateUtils.format_yyyyMMddHHmmss( DateUtils.parse_yyyyMMddHHmmss(info.start_time).getTime() + 6000  ) ;
                    XJKLog.i("定位ECG时间异常","定位ECG时间异常4："+ecgInfo.startTime);
                    ecgInfo.dataRemark = "" ;
                    ecgInfo.analysis = info.analysis ;
                    ecgInfo.disease = info.disease ;

                    QueryBuilder queryBuilder = new QueryBuilder<ECGInfo>(ECGInfo.class).whereEquals("id", info.id);
                    List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
                    if(ecgInfos != null && ecgInfos.size() > 0 ){
                        ECGInfo stored = ecgInfos.get(0) ;
                        ecgInfo.path = stored.path ;
                        ecgInfo.filterPath = stored.filterPath ;
                        ecgInfo.dataUrl = stored.dataUrl ;
                        ecgInfo.imgUrl = stored.imgUrl ;
                        ecgInfo.endTime = stored.endTime ;
                    }


                    Intent intent1 = new Intent() ;
                    // The file type derived from dataUrl picks the viewer: TXJ3ECGActivity when
                    // the bit with value 4 is set, ECGActivity otherwise.
                    if((FileInfo.getTypeByName(ecgInfo.dataUrl) & 4 ) != 0) {
                        intent1.setClass(context.get() , TXJ3ECGActivity.class);
                    }else{
                        intent1.setClass(context.get(), ECGActivity.class);
                    }
                    intent1.putExtra("isChatView" , true);
                    intent1.putExtra("disableConsult" , true);
                    intent1.putExtra("key_data", JsonUtils.toJson(ecgInfo));
                    context.get().startActivity(intent1);
                }
            });
            try {

                Long startTime = 0L ;
                Long endTime = 0L ;

                //兼容测量时间异常
                int x = info.duration ;

                QueryBuilder queryBuilder = new QueryBuilder<ECGInfo>(ECGInfo.class).whereEquals("id", info.id);
                List<ECGInfo> ecgInfos = DataBaseHelper.getInstance().query(queryBuilder);
                if(ecgInfos.size() > 0 ){
                    ECGInfo ecgInfo = ecgInfos.get(0);
                    if(ecgInfo != null && !TextUtils.isEmpty(ecgInfo.path)){
                        // matchLetence starts at -2 and adds the whole-second difference of the
                        // header times: start 10500 and end 70900 give 70 - 10 = 60, so x becomes
                        // 58.
                        int matchLetence = -2 ;
                        FileInputStream is = null ;
                        try {
                            is = new FileInputStream(ecgInfo.path);
                            // Reads only the fixed-length V3 header. FileHead.parseHead extracts
                            // the content part, which ECGFileHeadV3 parses for the start and end
                            // times.
                            byte[] head = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];

                            is.read(head);

                            byte[] contentHead = FileHead.parseHead(head);
                            ECGFileHeadV3 fileHead = new ECGFileHeadV3();
                            fileHead.parse(contentHead);
                            startTime = fileHead.startTime;
                            endTime = fileHead.endTime;

                            matchLetence += (int) (endTime / 1000 - startTime / 1000);

                            x = matchLetence ;
                        }catch (Exception e){
                            XJKLog.i("createECGAttachView","处理文件时长出现异常"+e.getLocalizedMessage());
                        }finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                                XJKLog.i("createECGAttachView", "关闭文件出现异常" + e.getLocalizedMessage());
                            }
                        }

                        // When the header gives zero or less, as equal start and end times do
                        // (leaving -2), the length falls back to the server duration minus 2
                        // seconds. A failed read leaves x at info.duration.
                        if(x <= 0 )
                            x = info.duration - 2;
                    }
                }
                // The length is shown as mm:ss through sec2mmss and the date as the start time
                // plus 2000 ms. Errors in this block are logged and the card is still returned.
                tv_timelong.setText(XJKApplication.getInstance().getString(R.string.measure_time_length_content,
                                                            ConverDateFormat.sec2mmss(x)) );
                tv_date.setText(XJKApplication.getInstance().getString(R.string.measure_time_content,
                        DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmmss(info.start_time).getTime()+2000)));
            }catch (Exception e ){
                e.printStackTrace();
                XJKLog.i("CreateViewManager","createECGAttachView ："+e.toString());
            }
            return view ;
        } catch (Exception e ){
            throw e;
        }
    }

    public ConsultInfo getLastConsultInfo(){
        return mCurrentConsultInfo ;
    }
    /**
     * Stores the consult that getLastConsultInfo returns; createConsultHistoryView also overwrites
     * it whenever it is given a non-null current consult.
     */
    public void setCurrentConsultInfo(ConsultInfo info ){
        mCurrentConsultInfo = info ;
    }
    /**
     * currentConsultInfo picks the highlighted row. newOneInfo must be non-null and marks the
     * newest consult, whose row never shows the complaint or evaluation buttons.
     */
    public View createConsultHistoryView( final ConsultInfo info , ConsultInfo currentConsultInfo , ConsultInfo newOneInfo){
        if (ActivityQuickFunction.activityIsFinishing(context.get()))
            return null;
        View view = View.inflate(context.get(), R.layout.list_item_history_consult, null);


        ImageView iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        TextView tv_date = (TextView) view.findViewById(R.id.tv_date);      //咨询日期
        TextView tv_question = (TextView) view.findViewById(R.id.tv_question);  //具体问题
        TextView tv_unread = (TextView) view.findViewById(R.id.tv_unread);    //未读消息
        ImageView iv_complaint = (ImageView) view.findViewById(R.id.iv_complaint);  //投诉
        ImageView iv_evalution = (ImageView) view.findViewById(R.id.iv_evalution);  //评价

        if(currentConsultInfo != null )
            mCurrentConsultInfo = currentConsultInfo ;

        // Only the current consult's row gets the grey-blue background; every other row is set to
        // white explicitly.
        if( currentConsultInfo != null &&   currentConsultInfo.counselId.equals(info.counselId) ){
            view.setBackgroundColor(0xfff3f5f8);
        }else{
            view.setBackgroundColor(0xffffffff);
        }

        BitmapUtils.loadXjkPic(info.doctorPhoto, context.get(),iv_avatar,
                R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
        if(info.counselUnReadNum > 0 ){
            tv_unread.setText( String.valueOf( info.counselUnReadNum ) );
            tv_unread.setVisibility(View.VISIBLE);
        }else{
            tv_unread.setVisibility(View.GONE);
        }

        tv_date.setText(info.counselTime);
        tv_question.setText(info.issue.trim());
        if( info.counselId.equals(newOneInfo.counselId) ){
            iv_complaint.setVisibility(View.GONE);
            iv_evalution.setVisibility(View.GONE);
        }else{
            // For any other consult, both buttons show only when status is 1 and close_reason is 4
            // or 6; any other status or reason hides them.
            boolean isFinish = info.status == 1 && (info.close_reason == 4 || info.close_reason == 6) ;
            if( isFinish ){
                iv_complaint.setVisibility(View.VISIBLE);
                iv_evalution.setVisibility(View.VISIBLE);
            }else{
                iv_complaint.setVisibility(View.GONE);
                iv_evalution.setVisibility(View.GONE);
            }
        }


        // Taps forward this row's info to the listener, and with no listener set they do nothing.
        iv_evalution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEvaAndComplaintClickListen != null )
                    mEvaAndComplaintClickListen.onEvalution(info);
            }
        });

        iv_complaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEvaAndComplaintClickListen != null )
                    mEvaAndComplaintClickListen.onComplaint(info);
            }
        });
        return view ;
    }

    /**
     * Implemented by the host to handle the evaluation and complaint taps on history rows.
     */
    public static interface EvaAndComplaintClickListen {
        public void onEvalution(ConsultInfo info );
        public void onComplaint(ConsultInfo info );
    }

    /**
     * Works on any view whose layout has tv_date, such as the ECG card or a history row.
     */
    public TextView getTvCreateDateView(View parentView ){
        TextView tv_date = (TextView) parentView.findViewById(R.id.tv_date);      //咨询日期
        return tv_date ;
    }

    public TextView getTvTimeLongView(View parentView ){
        return (TextView) parentView.findViewById(R.id.tv_timelong);
    }


    public void setEvaAndComplaintClickListent(EvaAndComplaintClickListen evaAndComplaintClickListen ){
        this.mEvaAndComplaintClickListen = evaAndComplaintClickListen ;
    }

}
