/*
 * Posts a doctor evaluation through UserModel and, when the response reports success, tells the
 * attached view to finish through evaluationOver; a failed result leaves the view untouched.
 * evaluationAndClose first closes the consultation and only posts the evaluation after the close
 * succeeds.
 */
package com.garvefen.hp.app.consult;

import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.UserModel;

public class EvaluationDocPresenter extends BasePresenter<EvaluationDocView> {

  public EvaluationDocPresenter(EvaluationDocView view){
    attach(view);
  }

  public void evaluation(String cid,int type,String uid,String did,int cType,int num,String tag
          ,String content,int status){

    UserModel.evaluation(cid,type, uid,did,cType,num,tag,content,status)
            .compose(this.applyDestroyEvent())
            .subscribe(new ObserverHandler<Result<String>>(this) {
              @Override
              public void success(Result<String> result) {
                if (result.isSuccess()){
                  view().evaluationOver();
                }
              }
            });
  }

  // 关闭问诊成功
  private boolean closeSuccess = false;



  /**
   * The close uses mode 2 when isCallDoctor is true and 1 otherwise. A successful close sets
   * closeSuccess, so later calls on this presenter skip straight to evaluation, for example when
   * the evaluation post failed.
   */
  public void evaluationAndClose(boolean isCallDoctor, final String cid, final int type, final String uid, final String did, final int cType, final int num, final String tag
          , final String content, final int status) {

    if (closeSuccess){
      evaluation(cid,type, uid,did,cType,num,tag,content,status);
      return;
    }
      HttpEngine.api().closeConsult(cid, isCallDoctor?2:1,"")
            .compose(this.applyDestroyEvent())
            .subscribe(new ObserverHandler<Result<String>>(this) {

              @Override
              public void error(Throwable e) {
                super.error(e);
              }

              @Override
              public void success(Result<String> result) {
                if (result.isSuccess()){
                  closeSuccess = true;
                  evaluation(cid,type, uid,did,cType,num,tag,content,status);
                }
              }
            });
  }
}
