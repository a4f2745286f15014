package com.garvefen.hp.app.ecg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.common.pdf.PDFHandleHelper;
import com.garvefen.hp.common.pdf.ScreenCaptureHelper;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.ECGHRSuccessEvent;
import com.garvefen.hp.event.ECGStateEvent;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BigECGActivityV2 extends BaseActivity implements ECGView, View.OnClickListener {

	// 为true时AD值取反
	private boolean reverse = false;

	private Handler mHandler;
	private TextView mTvAvGhr;
	private ECGHrInfo mEcgHrInfo;
	private JKCBigECGPresenter mEcgPresenter;
	private float mGain; // mm:mV
	private float mUnit;
	private float mWalkSpeed;
	private ECGInfo mEcgInfo;
	private IWXAPI iwxapi;
	private boolean isChatView = false;
	private long mDuration;
	private float[] mPoints;
	private int mValidIndex;
	private Activity mContext;
	private String mCheckUserId;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EcgDownloadOverEvent(EcgDownloadOverEvent event) {
		if(isChatView) {
			long startTime = event.fileHead.startTime/1000;
			long endTime = event.fileHead.endTime/1000;
			// Whole seconds between the head's start and end times, minus 2. For example, 5000 and
			// 37999 give 5 and 37, so the duration is 30. This is only applied while isChatView is
			// set.
			long time = endTime - startTime - 2;
			mDuration = time;
			setTime(mDuration);
		}
	}

	/**
	 * 保存生产的心电报告
	 * @param bitmap
	 */
	private void manufacturerSaveECGReport(Bitmap bitmap) {
		// 创建PDF文件对象
		String pdfPath = manufactureGetPDFPath(mEcgInfo);
		Rectangle pageRect = new Rectangle(PageSize.A4);
		Document document = new Document(pageRect);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		FileOutputStream fileOutputStream = null;
		try {
			// 根据bitmap生成byte[]
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			// 指定PDF文件保存路径
			fileOutputStream = new FileOutputStream(pdfPath);
			// 初始化PdfWriter
			PdfWriter.getInstance(document, fileOutputStream);
			// 打开创建的PDF文件
			document.open();
			// 通过byte数组创建itext的图片
			Image pdfImgElement = Image.getInstance(byteArrayOutputStream.toByteArray());
			// 重置原始的图片宽度和高度为A4尺寸
			document.setPageSize(new com.itextpdf.text.Rectangle(PageSize.A4.getWidth(), PageSize.A4.getHeight()));
			// 新建一页
			document.newPage();
			// 设置页面的边界
			document.setMargins(0, 0, 0, 0);

			float oldWidth = bitmap.getWidth();
			float oldHeight = bitmap.getHeight();

			float a4_width = PageSize.A4.getWidth();
			float a4_height = PageSize.A4.getHeight();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			Point screenSize = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(screenSize);

			// Scaling must happen before positioning, because the position uses the scaled width
			// and height.
			PDFHandleHelper.getInstance().manufactureScaleImageToRealSize(pdfImgElement, dm);

			// iText measures from the bottom-left corner, so this centres the image horizontally
			// and pins its top edge to the top of the page. For example, on 595x842 with a 500x300
			// image, x=47 and y=542.
			pdfImgElement.setAbsolutePosition((int) ((a4_width - pdfImgElement.getScaledWidth()) / 2), (int) (a4_height - pdfImgElement.getScaledHeight()));
			document.add(pdfImgElement);
			document.close();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// If the file was never opened, the stream is still null. Catching Exception also
				// absorbs the failure from that close.
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获得生产心电报告的保存路径
	 * @param ecgInfo
	 * @return
	 */
	private String manufactureGetPDFPath(ECGInfo ecgInfo) {
		String path = ecgInfo.path;
		// 非生产模式下使用带时间戳的文件名，否则沿用心电文件的路径
		if (!"release".equals("manufacturer") && !DebugController.beProducMode) {
			// 生成PDF文件
			path = FileUtils.getPDFPath()+ File.separator + DateUtils.format_YYYYHHMMSS(System.currentTimeMillis()) + ".pdf";
		}else {
			// The ECG path needs a '.', because the text after the last one is replaced, so
			// /a/b.ecg becomes /a/b.pdf.
			path = path.substring(0,path.lastIndexOf(".")) + ".pdf";
		}
		return path;
	}

	/**
	 * 生产截屏
	 */
	private void manufactureScreenShot() {
		// MediaProjection needs API 21. On older devices no capture is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		//开始录屏
		MediaProjectionManager mediaProjectionManager = ScreenCaptureHelper.getInstance(mContext).getMediaProjectionManager();
		//申请同意；会弹个信任框
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		// The user's consent comes back through onActivityResult with request code 101.
		startActivityForResult(captureIntent, 101);
	}

	/**
	 * 核对全局y轴数据
	 * @param points
	 */
	private void manufacturerSetGlobleRangeY(final float[] points) {
		TextView tvGlobaleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
		TextView tvGlobaleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);
		tvGlobaleMax.setText("全局最大:--");
		tvGlobaleMin.setText("全局最小:--");

		// The scan runs on mHandler, and the labels are only touched again through runOnUiThread.
		// The "--" placeholders set above show until then.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					float globaleMax = 0;
					float globaleMin = 0;
					for(int i = BigECGActivityV2.this.mValidIndex; i < points.length; i++ ) {
						float ad = reverse ? BigECGActivityV2.this.mPoints[i] *-1: BigECGActivityV2.this.mPoints[i];
						// Every sample is negated here, so reverse=true cancels out and shows the
						// raw value. For example, 0.5 becomes -0.5 normally and 0.5 with reverse
						// set.
						ad = ad * (int)-1;
						XJKLog.i(TAG, "AD:" +ad);
						// Zero doubles as "not yet set", so a running max or min of exactly 0 is
						// taken over by the next sample. With no samples in range, both results
						// stay 0.
						if(globaleMax == 0 || globaleMax < ad) {
							globaleMax = ad;
						}

						if(globaleMin == 0 || ad < globaleMin) {
							globaleMin = ad;
						}
					}
					final float  finalGlobaleMin = globaleMin;
					final float finalGlobaleMax= globaleMax;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView tvGlobaleMax = (TextView) findViewById(R.id.manufacturer_ad_max_globle);
							TextView tvGlobaleMin = (TextView) findViewById(R.id.manufacturer_ad_min_globle);

							// Rounded half-up to two decimals, so 1.236 is displayed as 1.24.
							tvGlobaleMax.setText("全局最大:" + new BigDecimal(finalGlobaleMax).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
							tvGlobaleMin.setText("全局最小:" + new BigDecimal(finalGlobaleMin).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					XJKLog.i(TAG,"获取AD值异常：" + e.getLocalizedMessage());
				}
			}
		});
	}



	/**
	 * 显示y轴的当前最大最小值
	 * @param max
	 * @param min
	 */
	private void manufacturerSetCurrentRangeY(float max, float min) {
		XJKLog.i(TAG,"最大值：" + max + " 最小值：" + min);
		TextView tvMax = (TextView) findViewById(R.id.manufacturer_ad_max);
		TextView tvMin = (TextView) findViewById(R.id.manufacturer_ad_min);
		tvMax.setText(getString(R.string.current_max,String.valueOf(new BigDecimal(max).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
		tvMin.setText(getString(R.string.current_min,String.valueOf(new BigDecimal(min).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
	}

	private void regToWx(String appId) {
		// The last argument turns off the signature check.
		iwxapi = WXAPIFactory.createWXAPI(XJKApplication.getInstance(), appId, false); // init 注册微信
		iwxapi.registerApp(appId);
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEcgHrSuccess(ECGHRSuccessEvent ecgHRSuccessEvent) {
		if(ecgHRSuccessEvent.ecgHrInfo != null) {
			this.mEcgHrInfo = ecgHRSuccessEvent.ecgHrInfo;
			ECGHrInfo ecgHrInfo = ecgHRSuccessEvent.ecgHrInfo;
			mTvAvGhr.setText(String.valueOf(mEcgHrInfo.AVGHr));
			XJKLog.d(TAG, "*********avg = " + ecgHrInfo.AVGHr + "   max = " + ecgHrInfo.maxHr + " min = " + ecgHrInfo.minHr);
			// Each non-null event is written to the database again.
			DataBaseHelper.getInstance().insert(mEcgHrInfo);
		} else {
			XJKLog.d(TAG, "*******************");
		}
	}

	private void initCheck() {
		StringUtils.isEmpty(mCheckUserId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before the presenter is destroyed stops the event handlers from calling
		// into it afterwards.
		EventBus.getDefault().unregister(this);
		if(android.os.Build.VERSION.SDK_INT >= 27){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		mEcgPresenter.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void receivedECGStateEvent(ECGStateEvent ecgStateEvent) {
		// 是否在测量心电标示
		boolean start = ecgStateEvent.startEcg;
		if(start) {
			// A measurement starting elsewhere stops this presenter.
			mEcgPresenter.stop();
		}
	}

	private void initSetting() {
		mContext = this;
		//获取单位
		mUnit = DensityUtils.getEcgUnit(BigECGActivityV2.this);
		//走纸速度
		mWalkSpeed = SharedUtils.getFloat("ecg_walk_speed", 25);
		mGain = SharedUtils.getFloat("ecg_gain", 10);
	}
}
