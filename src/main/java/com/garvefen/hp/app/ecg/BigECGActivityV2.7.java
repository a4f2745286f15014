package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.itextpdf.text.Document;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.widget.NoScrollLinearLayoutManager;
import com.garvefen.hp.widget.RenameDialog;
import java.text.ParseException;

public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

    private Activity mContext;
    private JKCBigECGPresenter mEcgPresenter;
    private boolean isFilter = true;
    /**
     * Holds a millisecond timestamp, since it is compared and summed with Date.getTime() values.
     */
    long currentTimeSecond;
    private Document mDocument;
    /**
     * Signed step in milliseconds. A negative value moves backwards.
     */
    int nextTime;
    private NoScrollLinearLayoutManager mManager;
    private ECGInfo mEcgInfo;
    private int mAlterBlockIndex;

    /**
     * 显示下一块
     *
     * @param init 为 true 时偏移量为 0
     */

    //显示下一块，核心逻辑
    private void showNext(boolean init) {
        int nextTime = this.nextTime;
        // An offset of 0 reloads the block at the current position.
        if (init) {
            nextTime = 0;
        }

        Long startSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime).getTime();
        Long endSecond = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.endTime).getTime();

        // Refuse any step that would land before the file start. Nothing is loaded and
        // currentTimeSecond stays unchanged.
        if (startSecond > currentTimeSecond + (long) nextTime) {
            if (startSecond == currentTimeSecond && nextTime < 0) {

                toast("当前位置已到文件开始位置");
            } else {
                // Known step sizes get a friendlier label. For example, nextTime=-600000 gives
                // i=600 and "10分钟". Any other size shows as "N秒".
                int i = Math.abs(nextTime / 1000);
                String time = i + "秒";
                if (i == 3600) {
                    time = "1小时";
                } else if (i == 600) {
                    time = "10分钟";
                } else if (i == 300) {
                    time = "5分钟";
                } else if (i == 60) {
                    time = "1分钟";
                }
                toast("当前位置到文件开始不足" + time);
            }
            return;
        }

        if (endSecond < currentTimeSecond + (long) nextTime) {
            //已经没有下一块了
            if (currentTimeSecond == startSecond + 1000 * (endSecond / 1000 - startSecond / 1000)) {
                toast("当前位置已到文件尾部");
            } else {
                int i = Math.abs(nextTime / 1000);
                String time = i + "秒";
                if (i == 3600) {
                    time = "1小时";
                } else if (i == 600) {
                    time = "10分钟";
                } else if (i == 300) {
                    time = "5分钟";
                } else if (i == 60) {
                    time = "1分钟";
                }
                toast("当前位置到文件结束不足" + time);
            }
        } else {
            // The presenter gets the position before the step, plus the offset. currentTimeSecond
            // advances only after that call, and only when the target lies within start..end.
            mEcgPresenter.showNext(false, isFilter, currentTimeSecond, nextTime);
            currentTimeSecond = currentTimeSecond + (long) nextTime;
        }
    }


    //记录当前显示块
    private void setStateBefor() {
        int first = mManager.findFirstVisibleItemPosition();
        View firstView = mManager.findViewByPosition(first);
        int last = mManager.findLastVisibleItemPosition();
        int pos = first;
        // If the first item's right edge is within the left 30% of the screen (324 px at 1080 px
        // wide) and another item is visible, the next item counts as current.
        if (firstView.getRight() < getResources().getDisplayMetrics().widthPixels * 0.3 && first < last) {
            pos = first + 1;
        }
        View view = mManager.findViewByPosition(pos);
        ECGBlockView rvBlock = view.findViewById(R.id.ecg_block);
        mAlterBlockIndex = rvBlock.getBlock();
    }

    //恢复到记录的显示块
    private void restoreStateAfter() {

        int firstItemPosition = mManager.findFirstVisibleItemPosition();
        View view = mManager.findViewByPosition(firstItemPosition);
        // Nothing is restored while no item is laid out.
        if(view != null){
            int blockIndex = mAlterBlockIndex;
            // A negative recorded block is clamped to position 0.
            if (mAlterBlockIndex < 0) {
                blockIndex = 0;
            }
            // The offset of minus half an item width places the restored block half past the left
            // edge.
            mManager.scrollToPositionWithOffset(blockIndex, -view.getWidth() / 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches are tested in order, so a 101 request never reaches the 1001 result check.
        if (requestCode == 101) {
            if ("release".equals("manufacturer") || DebugController.beProducMode) {
                manufacturerCaptureScreen(data);
            } else {
                onCaptureScreen(requestCode, data);
            }
        } else if (resultCode == 1001) {
            setResult(100);
        } else if (requestCode == 1003 && resultCode == 1002) {
            String ecgInfo = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo1 = JsonUtils.fromJson(ecgInfo, ECGInfo.class);
            mEcgInfo.dataRemark = ecgInfo1.dataRemark;
            setRemakeText(mEcgInfo.id, mEcgInfo.dataRemark);
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            String ecgInfo = data.getStringExtra("ecgInfo");
            ECGInfo ecgInfo1 = JsonUtils.fromJson(ecgInfo, ECGInfo.class);
            mEcgInfo.markData = ecgInfo1.markData;
            mEcgInfo.testAbbr = ecgInfo1.testAbbr;
        }
    }

    private void onCaptureScreen(int requestCode, Intent data) {

        if (requestCode == 101) {
            ScreenCaptureHelper.getInstance(mContext).getBitmapFromCaptureIntent(getApplicationContext(), data, new ScreenCaptureHelper.ScreenCaptureListener() {
                @Override
                public void onScreenCapture(final Bitmap bitmap) {
                    // The dialog is posted to the UI thread, whatever thread delivers the captured
                    // bitmap.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RenameDialog nameDialog = new RenameDialog(mContext, R.style.AppTheme);
                            nameDialog.setTiltle(getString(R.string.please_input_introduction))
                                    .setSaveListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String name = (String) v.getTag();

                                            boolean result = PDFHandleHelper.getInstance().screenShotEcgReport(mDocument, mContext, bitmap, name);

                                            if (result) {
                                                toast(R.string.screenshot_success);
                                            } else {
                                                toast(R.string.screenshot_failed);
                                            }
                                        }
                                    });
                            nameDialog.show();
                            nameDialog.inputFocus();
                        }
                    });
                }
            });
        }
    }

    private void showCreateDialog() {
        // Only one report may be open. It must be saved, which closes it, before another is
        // created.
        if (mDocument != null) {
            toast(R.string.have_a_ecg_report_please_save_first);
            return;
        }

        RenameDialog nameDialog = new RenameDialog(mContext, R.style.AppTheme);
        nameDialog.setTiltle(getString(R.string.please_input_report_title))
                .setSaveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = (String) v.getTag();
                        createECGReportWithName(title);
                    }
                });
        nameDialog.show();
        nameDialog.inputFocus();
    }

    private void createECGReportWithName(String title) {
        //创建PDF
        String path = manufactureGetPDFPath(mEcgInfo);

        UserInfo userInfo = UserModel.getLocalUserInfo();
        String userName = getString(R.string.empty);
        String gender = getString(R.string.empty);
        String age = getString(R.string.empty);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                userName = userInfo.name;
            }
            // sex 0 maps to man; every other value maps to woman.
            gender = userInfo.sex == 0 ? getString(R.string.gender__man) : getString(R.string.gender__woman);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                // A birthday that fails to parse leaves the age as the empty default.
                try {
                    age = DateUtils.getAge(DateUtils.parseTime(userInfo.birthday));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        mDocument = PDFHandleHelper.getInstance().createEcgReport(title, path, userName, gender, age);

        // mDocument stays null on failure, so screenShot and saveECGReport refuse to run.
        if (mDocument == null) {
            toast(R.string.create_pdf_failed);
        }
    }

    /**
     * 截屏
     */
    private void screenShot() {
        if (mDocument == null) {
            toast(R.string.have_not_create_report_please_create_first);
            return;
        }
        // Screen capture needs MediaProjection, added in Lollipop. Older devices return silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Request code 101 is what onActivityResult routes to the capture handlers.
        startActivityForResult(ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager()
                .createScreenCaptureIntent(), 101);
    }

    /**
     * 保存报告到文件
     */
    private void saveECGReport() {
        if (mDocument != null) {

            PDFHandleHelper.getInstance().closeDocument(mDocument);
            // Clearing the field lets showCreateDialog start a new report.
            mDocument = null;

            toast(R.string.save_pdf_success);
        } else {

            toast(R.string.save_pdf_failed);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only back, finishes the activity.
        finish();
        return super.onKeyDown(keyCode, event);
    }
}
