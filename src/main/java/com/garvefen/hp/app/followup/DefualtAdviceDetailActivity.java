/*
 * Shows one doctor advice passed in as JSON under the "data" extra: the doctor's name as the
 * title, the photo, the date, hospital with department, and the advice text. After filling the
 * views it asks the server to set that advice's status to 1 and only logs the answer.
 */
package com.garvefen.hp.app.followup;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.baseutils.javatools.uother.ObjectQuickFunction;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

public class DefualtAdviceDetailActivity extends BaseActivity {

   /**
    * Parsed in onCreate before initView, which reads it for every view.
    */
   private AdviceInfo adviceInfo;
   ConstraintLayout boxAdvice;
   ImageView adHead;
   TextView adName,adDate,adHospital,adComment;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_defualt_advice_detail);
     String data = getIntent().getStringExtra("data");
      adviceInfo = JsonUtils.fromJson(data, AdviceInfo.class);

      // Appending "" turns the name into a String for setTitle, giving the text "null" when
      // doctorName is null.
      title().setTitle(adviceInfo.doctorName + "").setLeftClick(() -> finish());
      initView();
      
   }

   private void initView() {
      boxAdvice = findViewById(R.id.box_advice);
      adHead = findViewById(R.id.iv_doctor_head);
      adName = findViewById(R.id.tv_doctor_name);
      adDate = findViewById(R.id.tv_ad_date);
      adHospital = findViewById(R.id.tv_hospital);
      adComment = findViewById(R.id.tv_comment);

      adName.setText(adviceInfo.doctorName);
      // Keeps the text before the first space, e.g. "A B" gives "A"; with no space the whole value
      // is shown.
      adDate.setText(adviceInfo.adviceTime.split(" ")[0]);
      adComment.setText(adviceInfo.context);
      // Hospital and department are joined with a tab.
      adHospital.setText(ObjectQuickFunction.strEmpty(adviceInfo.hospital) + "\t" + ObjectQuickFunction.strEmpty(adviceInfo.department));
      BitmapUtils.loadXjkPic(adviceInfo.doctorPhoto,this,adHead, R.drawable.man_img, R.drawable.man_img,1,null);
      // Sets the advice's status to 1 once it is displayed; the outcome, success or failure, is
      // only logged.
      HttpEngine.api().updateAdviceStatus(adviceInfo.adviceid, 1)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new ResourceObserver<Result<String>>() {
                 @Override
                 public void onNext(Result<String> stringResult) {
                    XJKLog.i("DefualtAdviceDetailActivity", "更新状态:" + stringResult.reason);
                 }

                 @Override
                 public void onError(Throwable e) {
                    XJKLog.i("DefualtAdviceDetailActivity", "更新状态错误" + e.toString());
                 }

                 @Override
                 public void onComplete() {

                 }
              });
   }
}
