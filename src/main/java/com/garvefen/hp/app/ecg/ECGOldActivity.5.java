package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.itextpdf.text.Document;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.ConfirmPayActivity;
import com.garvefen.hp.app.ecg.dialog.ECGSettingDialog;
import com.garvefen.hp.app.ecg.ui.ECGPPGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.ppg.PPGView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AFResult;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.CancelEcgPayEvent;
import com.garvefen.hp.event.EcgPaySuccessEvent;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.RenameDialog;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 心电，脉搏波界面
 */
@Deprecated
public class ECGOldActivity extends BaseActivity implements ECGView, PPGView, View.OnClickListener {
    private LinearLayoutManager mManager;
    private ECGTableView mEcgTableView;

    ECGInfo mEcgInfo;
    private ECGPresenter mEcgPresenter;
    float[] mPoints;

    boolean isShowPpg = false;
    private boolean isFilter = true;
    private boolean isChatView = false;

    private int mAlterBlockIndex;//表示当前被修改view的下标

    private static int EXCURSION_LEN = 512;
    Map<Integer, Integer> mAfResults;

    float mWalkSpeed;
    float mGain;
    private int mSinglePageLines;
    private int mSharePages;
    private String mCheckUserId;

    private Document mDocument;
    private Activity mContext;

    @Override
    public void unPay() {
        changeDataProcessing();
    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo generatorOrderInfo) {
        //生成订单成功
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(generatorOrderInfo));
        intent.putExtra("ext_operation_type", String.valueOf(2));
        intent.putExtra("ext_pay_for_type", 1);
        intent.putExtra("ext_ecg_info", new Gson().toJson(mEcgInfo));

        // The three conditions are OR-ed, so a match on either md5 column or on the path
        // qualifies. Only the first match is attached, and with no match the extra is omitted.
        QueryBuilder<SensorFileInfo> builder = new QueryBuilder<>(SensorFileInfo.class)
                .whereEquals("ECGMd5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("md5", mEcgInfo.md5).whereAppendOr()
                .whereEquals("path", mEcgInfo.path);

        List<SensorFileInfo> sensorFileInfos = DataBaseHelper.getInstance().query(builder);
        if (sensorFileInfos != null && sensorFileInfos.size() > 0) {
            SensorFileInfo sensorFileInfo = sensorFileInfos.get(0);
            intent.putExtra("ext_sensorfile_info", new Gson().toJson(sensorFileInfo));
        }
        startActivity(intent);
        XJKLog.i("ECGActivity", "关闭ECG:生成订单成功");
    }

    @Override
    public void onGeneratrOrderFailed(String msg) {
        // On failure the screen closes after the message.
        toast(msg);
        finish();
    }

    /**
     * 贴心集文件保存到本地后执行
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTXJFileDownload(SensorFileStoreEvent event) {
        // The sticky copy is removed so a later registration does not replay this same download.
        EventBus.getDefault().removeStickyEvent(event);
        XJKLog.e(TAG, "贴心集文件保存完成：" + event.mEcgInfo.startTime);
        // Downloads for other records are ignored; the match is by startTime only.
        if (StringUtils.equals(event.mEcgInfo.startTime, mEcgInfo.startTime)) {
            mEcgInfo.path = event.mEcgInfo.path;
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
            // The processing state is dismissed here only for a nonzero VIP type. Otherwise it
            // stays until something else clears it.
            if(SharedUtils.getInt("key_vip_type", 0)!=0){
                dismissDataProcessing();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedEcgPaySuccess(EcgPaySuccessEvent event) {
        // The paid flag is saved to the database before the presenter reloads, so the redraw sees
        // the paid record.
        if (event.mEcgInfo != null) {
            mEcgInfo.hasPay = true;
            //更新数据
            DataBaseHelper.getInstance().insert(mEcgInfo);
            mEcgPresenter.refreshEcgInfo(mEcgInfo);
            mEcgPresenter.work(isFilter, isChatView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCacel(CancelEcgPayEvent event) {
        //取消此次报告的支付
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_PPG:
                //点击PPG选择按钮
                onClickPPG();
                break;
            case R.id.iv_remake:
                // A non-empty mCheckUserId means another account's data is shown, so editing the
                // remark is refused.
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                Intent remarkIntent = new Intent(this, ModifyRemarkActivity.class);
                remarkIntent.putExtra("remark", mEcgInfo.dataRemark);
                remarkIntent.putExtra("fileId", mEcgInfo.id);
                remarkIntent.putExtra("userId", mEcgInfo.userId);
                remarkIntent.putExtra("isCollect", mEcgInfo.isCollect);
                remarkIntent.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
                startActivityForResult(remarkIntent, 1003);
                break;
            case R.id.iv_consult:
                Intent intent1 = new Intent(this, ChooseDoctorActivity.class);
                intent1.putExtra("hasData", true);
                intent1.putExtra("ecgData", JsonUtils.toJson(mEcgInfo));
                startActivity(intent1);
                break;
            case R.id.iv_collection:
                if (!StringUtils.isEmpty(mCheckUserId)) {
                    toast(R.string.current_account_havenot_permission_control_data);
                    return;
                }
                // This toggles the collect flag: 0 becomes 1, and any other value becomes 0.
                mEcgPresenter.updateEcgInfo(mEcgInfo, mEcgInfo.id, mEcgInfo.userId, mEcgInfo.isOwn, mEcgInfo.isCollect == 0 ? 1 : 0, mEcgInfo.dataRemark, false, "");

                break;

            case R.id.iv_reverse:
                onClickEcgReverse();
                break;
            case R.id.iv_share:
                // An already generated PDF is shared directly, and new generation only starts when
                // none exists.
                String path = getSharePDF();
                if (!TextUtils.isEmpty(path)) {
                    sharePic(path);
                    return;
                }
                showLoading(getString(R.string.share_data_generation));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Without loaded points there is nothing to draw, so the loading state is
                        // dropped and the share stops.
                        if (mPoints == null || mPoints.length <= 0) {
                            toast(R.string.request_data_failed);
                            dismissLoading();
                            return;
                        }
                        drawWave(0, isShowPpg, 0);
                    }
                }).start();
                break;
            case R.id.ecg_tv_filter_state:
                // Toggling the filter re-runs the presenter so the waveform is redrawn with the
                // new setting.
                isFilter = !isFilter;
                mEcgPresenter.work(isFilter, isChatView);
                break;

            case R.id.ecg_tv_screen_shot:
                screenShot();
                break;

            case R.id.ecg_tv_create_pdf:
                showCreateDialog();
                break;

            case R.id.ecg_tv_save_pdf:
                saveECGReport();
                break;

            case R.id.tv_setting://设置
                ECGSettingDialog ecgSettingDialog = new ECGSettingDialog(this);
                ecgSettingDialog.setCheckGain(mGain)
                        .setCheckWalkSpeed(mWalkSpeed)
                        .setSinglePageLines(mSinglePageLines)
                        .setSharePages(mSharePages)
                        .setOnChangeListener(new ECGSettingDialog.OnChangeListener() {

                            @Override
                            public void change(float walkSpeed, float gain, int singlePageLines, int sharePages) {
                                // The new values are stored first, and the gain is pushed to the
                                // table view before update() rebuilds with the new line and page
                                // counts.
                                setSetting(walkSpeed, gain, singlePageLines, sharePages);
                                mEcgTableView.setGain(gain);
                                mEcgTableView.invalidate();
                                mSinglePageLines = singlePageLines;
                                mSharePages = sharePages;
                                update();
                            }
                        }).show();
                break;
            default:
                break;
        }

    }

    //生成pdf
    private void showCreateDialog() {
        // Only one report can be open at a time. It must be saved, which closes it, before another
        // is created.
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }
        RenameDialog dialog = new RenameDialog(mContext, R.style.AppTheme).setTiltle(
                getString(R.string.please_input_report_title)).setSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered text arrives through the view's tag.
                String title = (String) v.getTag();
                createECGReportWithName(title);
            }
        });
        dialog.show();
        dialog.inputFocus();
    }

    private void createECGReportWithName(final String reportTitle) {
        String path = manufactureGetPDFPath(mEcgInfo);

        UserInfo userInfo = UserModel.getLocalUserInfo();
        String userName = getString(R.string.empty);
        String userSex = getString(R.string.empty);
        String userAge = getString(R.string.empty);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                userName = userInfo.name;
            }
            // Sex 0 is shown as male and any other value as female.
            userSex = userInfo.sex == 0 ? getString(R.string.gender__man) : getString(R.string.gender__woman);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                try {
                    // A birthday that cannot be parsed leaves the age as the empty string.
                    userAge = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // On failure mDocument stays null, so screenshot and save will both refuse until a report
        // is created.
        mDocument = PDFHandleHelper.getInstance().createEcgReport(reportTitle, path, userName, userSex, userAge);
        if (null == mDocument) {
            toast(R.string.create_pdf_failed);
        }
    }

    //截屏，将截屏保存到pdf文件
    private void screenShot() {
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
            return;
        }

        //截屏功能调用需要需求API版本达到21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toast("Android 5.0以下的手机不支持该功能");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //请求截屏授权
            MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            // The capture permission result returns through onActivityResult with request code
            // 101.
            startActivityForResult(intent, 101);
        }
    }

    //保存生成的pdf文件
    private void saveECGReport() {
        if (mDocument != null) {
            // Closing the document and nulling the field lets a new report be created.
            PDFHandleHelper.getInstance().closeDocument(mDocument);
            mDocument = null;
            toast(R.string.save_pdf_success);
        } else {
            toast(R.string.save_pdf_failed);
        }

    }


    /**
     * 保存上一个未显示完整的Block Item position
     */
    private void setStateBefor() {

        int lastPos = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(lastPos);
        int lastLastPos = mManager.findLastVisibleItemPosition();
        if (view != null) {
            int rightx = view.getRight();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // If the first visible block shows less than 30% of the screen width at its right
            // edge, the next block is taken as the one being viewed. For example, on a 1080px
            // screen, a right edge below 324px moves to the next position, but only when a later
            // item is also visible.
            if ((rightx < screenWidth * 0.3) && (lastPos < lastLastPos)) {
                lastPos += 1;
            }
            View firstView = mManager.findViewByPosition(lastPos);
            // The block index, not the adapter position, is stored for restoreStateAfter.
            ECGPPGBlockView blockView = (ECGPPGBlockView) firstView.findViewById(R.id.ecg_ppg_block);
            mAlterBlockIndex = blockView.getBlock();
            isSetState = true;
        }
    }

    private boolean isSetState = false;


    private void restoreStateAfter() {
        int firstPos = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(firstPos);
        // This restores only after setStateBefor recorded a block, and the flag is cleared so each
        // save is restored once.
        if (view != null && isSetState) {
            int index = mAlterBlockIndex;
            // A negative saved block index is clamped to 0 so the scroll target is always a valid
            // position.
            if (mAlterBlockIndex < 0) {
                index = 0;
            }
            isSetState = false;
            // A negative offset of half the item width scrolls the saved block so that half of it
            // sits left of the edge. For example, a 400px item gives an offset of -200.
            mManager.scrollToPositionWithOffset(index, -view.getWidth() / 2);
            XJKLog.d(TAG, "mRecyclerView,mManager move to  = " + (-view.getWidth() / 2));
        }
    }

    public void setAFList(List<AFResult> afResultList) {
        // The map is rebuilt from scratch on every call. A null or empty list leaves it empty.
        mAfResults.clear();
        if (afResultList != null && afResultList.size() > 0) {
            for (AFResult result : afResultList) {
                //rhythmDistype 为1时记录房颤的起止点
                if (result.rhythmDistype == 1) {
                    // Keys are the shifted start and end points. A later put on the same key
                    // overwrites the earlier marker, so an end falling on the same point as a
                    // start replaces it with 1.
                    mAfResults.put(getExcursionPoint(result.start, EXCURSION_LEN), 0);//0为起点，1为终点
                    mAfResults.put(getExcursionPoint(result.end, EXCURSION_LEN), 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {   //如果是截图请求
            // Manufacturer builds and production mode take a separate capture path from the normal
            // report screenshot.
            if(Config.isManufacturer() || DebugController.beProducMode){
                manufacturerCaptureScreen(data);
            } else {
                onCaptureScreen(requestCode,data);
            }

        } else if (resultCode == 1001) {
            setResult(100);
        } else if (requestCode == 1003 && resultCode == 1002) {
            String ecgStr = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo = JsonUtils.fromJson(ecgStr, ECGInfo.class);

            mEcgInfo.dataRemark = ecgInfo.dataRemark;
            Intent intent_result = new Intent();
            intent_result.putExtra("ecgInfo", JsonUtils.toJson(mEcgInfo));
            setResult(101, intent_result);

            //更新数据
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            String ecgStr = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo = JsonUtils.fromJson(ecgStr, ECGInfo.class);

            mEcgInfo.markData = ecgInfo.markData;
            mEcgInfo.testAbbr = ecgInfo.testAbbr;
        }
    }

    private void onCaptureScreen(int requestCode,Intent data){
        if (requestCode == 101) {   //如果是截图请求
            ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(),data,new ScreenCaptureHelper.ScreenCaptureListener() {
                @Override
                public void onScreenCapture(final Bitmap bitmap) {
                    // The dialog is built on the UI thread whatever thread delivers the bitmap.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RenameDialog dialog = new RenameDialog(mContext, R.style.AppTheme).setTiltle(
                                    getString(R.string.please_input_introduction)).setSaveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The bitmap is added to the open report with the text entered
                                    // in the dialog as its introduction.
                                    if (PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, bitmap, (String) v.getTag())) {
                                        toast(R.string.screenshot_success);
                                    } else {
                                        toast(R.string.screenshot_failed);
                                    }


                                }
                            });
                            dialog.show();
                            dialog.inputFocus();
                        }
                    });
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        finish();
        return super.onKeyDown(keyCode, event);
    }
}
