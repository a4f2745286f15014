/*
 * Scans a QR code to pair a watch, and also accepts a watch number typed on another screen and
 * delivered as an InputWatchNumEvent. handleDecode routes each code by form. A code with a "?"
 * carries JSON after it and enters the bind flow, while a plain JSON code is returned to the
 * caller. The bind flow asks DevicePresenter whether the watch can pair, and the answer comes back
 * through the DeviceView callbacks. A "link" extra changes which codes are accepted, and
 * isScanSuccess latches so later decodes are ignored until a flow fails or is cancelled.
 */
package com.garvefen.hp.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.watch.DevicePresenter;
import com.garvefen.hp.app.watch.DeviceView;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.event.BindSuccessEvent;
import com.garvefen.hp.event.InputWatchNumEvent;
import com.garvefen.hp.event.QuitBindEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchQRScannerActivity extends QRScannerBaseActivity implements SurfaceHolder.Callback, DeviceView {

	/**
	 * Used for LinkWatchActivity; onActivityResult checks only the result code, not this request
	 * code.
	 */
	private int linkWatchRequestcode = 1;
	private DevicePresenter mDevicePresenter;
	/**
	 * Holds the accepted code text between checkPairUsing and the presenter's onWatchTxjPair
	 * callback, which receives no argument.
	 */
	private String mResultString;
	private boolean isFromMain;
	private boolean isScanForVip;
	private TextView tvInputWatchNum;
	/**
	 * When non-empty, the manual-entry button is hidden, every code with a "?" is rejected, and
	 * only plain JSON of type "2" is accepted.
	 */
	private String link = null;
	
	/**
	 * Set once a code is accepted and checked first in handleDecode; it is cleared by a non-OK
	 * activity result and by the presenter's refusal callbacks.
	 */
	boolean isScanSuccess = false;
	
	/**
	 * Defaults to 1 and is forwarded unchanged to the manual-entry screen.
	 */
	private int bindType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_qr_scan_watch;
	}

	@Override
	protected void initView() {
		super.initView();
		bindType  = getIntent().getIntExtra("deviceType", 1);
		// Registered here and unregistered in onDestroy, so the subscriptions last as long as the
		// activity.
		EventBus.getDefault().register(this);
		link = getIntent().getStringExtra("link");
		isScanForVip = getIntent().getBooleanExtra("ext_is_vip_scan", false);
		isFromMain = getIntent().getBooleanExtra("ext_is_from_main", false);
		mDevicePresenter = applyPresenter(new DevicePresenter(this));
		tvInputWatchNum = (TextView) findViewById(R.id.tv_input_watch_num);
		
		if(!StringUtils.isEmpty(link)){
			tvInputWatchNum.setVisibility(View.GONE);
		}
		
		tvInputWatchNum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// User type 1 is refused manual entry; when nothing is stored, the default 0 lets
				// the user through.
				if(SharedUtils.getInt("key_login_user_type", 0)==1){
					showAlert(getString(R.string.qr_code_error_no_permission), null);
				}else{
					Intent intent = new Intent(WatchQRScannerActivity.this, InputWatchNumActivity.class);
					intent.putExtra("deviceType", bindType);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public synchronized void handleDecode(final Result result) {
		if(isScanSuccess){
			return;
		}
		final String qrcodeStr = result.getText();
		boolean repeat = true;
		XJKLog.i(TAG, "---------------- result = " + result);
		// Splits on a literal "?". Exactly two parts means one "?" followed by text, e.g.
		// "x?{\"type\":\"1\"}". Because split drops trailing empty parts, "abc?" gives one part
		// and takes the plain-JSON branch.
		String splits[] = qrcodeStr.split("\\?");
		if (splits.length == 2) {
			String data = splits[1];
			try {
				JSONObject jsonObject = new JSONObject(data);
				String type = jsonObject.getString("type");
				if(!StringUtils.isEmpty(link)){
					showAlert(getString(R.string.please_scan_watch_qr_code), null);
				}else{
					if (StringUtils.equals("1", type)) {
						if(SharedUtils.getInt("key_login_user_type", -1)==1){
							showAlert(getString(R.string.qr_code_error_no_permission), null);
						} else {
							// Clearing repeat stops the restart below, because onGetIdSuccess now
							// owns the flow; the full string, prefix included, is passed on.
							repeat = false;
							isScanSuccess = true;
							onGetIdSuccess(qrcodeStr, true);
						}
					} else {
						showAlert(getString(R.string.please_scan_watch_qr_code), null);
					}
				}

			} catch (JSONException e) {
				// A malformed JSON part is only logged; repeat is still true, so scanning restarts
				// without an alert.
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(qrcodeStr);
				String type = jsonObject.getString("type");
				if(StringUtils.isEmpty(link)){
					if (StringUtils.equals("1", type)) {
						Intent intent = new Intent();
						intent.putExtra("key_data", qrcodeStr);
						setResult(RESULT_OK, intent);
						isScanSuccess = true;
						finish();
					}else if(StringUtils.equals("4", type)){
						// getString throws when "data" is absent and the catch shows an alert;
						// non-empty data alerts and restarts at once, while empty data shows
						// nothing and reaches the restart below.
						String macData = jsonObject.getString("data");
						if(!TextUtils.isEmpty(macData)){
							
							showAlert(getString(R.string.please_scan_watch_qr_code), null);
							rePeat();
							return;
						}
					}else {
						showAlert(getString(R.string.please_scan_watch_qr_code), null);
					}
				}else{
					if (StringUtils.equals("2", type)) {
						Intent intent = new Intent();
						intent.putExtra("key_data", qrcodeStr);
						setResult(RESULT_OK, intent);
						isScanSuccess = true;
						finish();
					}else {
						showAlert(getString(R.string.please_scan_watch_qr_code), null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showAlert(getString(R.string.please_scan_watch_qr_code), null);
			}
		}
		// Every path that did not clear repeat restarts the scan, including paths that already
		// called finish.
		if (repeat) {
			XJKLog.i(TAG, "---------------- needRepeat = " + repeat);
			rePeat();
		}

	}

	/**
	 * Sound is true for a camera scan and false for a typed watch number.
	 */
	private void onGetIdSuccess(String result, boolean shouldPlaySound) {
		if (shouldPlaySound) {
			playBeepSoundAndVibrate();
		}
		// A VIP scan returns the raw text to the caller and skips both the type check and the
		// pairing query.
		if (isScanForVip) {
			Intent intent = new Intent();
			intent.putExtra("ext_watch_info", result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
	        // Tries QRCode.parse first and JSON second. cannotBind is true when the
	        // code is rejected; only types "1" and "4" go on.
	        QRCode qrCode = QRCode.parse(result);
	        if(qrCode == null) {
	            try {
	                qrCode = JsonUtils.fromJson(result, QRCode.class);
	            } catch(Exception e) {
	                qrCode = null;
	                e.printStackTrace();
	            }
	        }
	        boolean cannotBind = qrCode==null||(!"1".equals(qrCode.type)&&!"4".equals(qrCode.type));
			if(cannotBind) {
				showAlert(getString(R.string.please_scan_watch_qr_code), null);
				return;
			}
			
			// Stored before the asynchronous query so that onWatchTxjPair can read it later.
			this.mResultString = result;
			checkPairUsing(qrCode.data);
		}
	}


	/**
	 * Choosing "no" closes the whole scanner; choosing "yes" continues to LinkWatchActivity with
	 * the same request code as gotoConnect.
	 */
	private void showNoticeDialog(final String result) {
		CustomDialog dialog = new CustomDialog(this);
		dialog.setContent(getString(R.string.bind_same_device_unbind_notice))
				.setFirstButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish();
					}
				}).setSecondButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(WatchQRScannerActivity.this, LinkWatchActivity.class);
				intent.putExtra("key_data", result);
				startActivityForResult(intent, linkWatchRequestcode);
			}
		});
		dialog.show();
	}

	/**
	 * 收到watchnum
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void receiveWatchNumEvent(InputWatchNumEvent wacthNumEvent){
		// Empty ids are ignored; this path does not consult isScanSuccess and plays no sound.
		if(!TextUtils.isEmpty(wacthNumEvent.watchId)){
			onGetIdSuccess(wacthNumEvent.watchId, false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void receiveBindSuccess(BindSuccessEvent event){
		// Any BindSuccessEvent closes the scanner with RESULT_OK, whatever the current flow is.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		XJKLog.i(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);
		// RESULT_OK from the link screen is passed up to the caller; any other result clears the
		// latch so the next decode is handled.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else {
			isScanSuccess = false;
		}
	}

	private void gotoConnect(String result) {
		// The warning dialog appears only when the scanner was opened from the main screen and at
		// least one device is already bound.
		if (isFromMain && LocalModel.getAllBoundDevices() != null && LocalModel.getAllBoundDevices().size() > 0) {
			showNoticeDialog(result);
		} else {
			Intent intent = new Intent(this, LinkWatchActivity.class);
			intent.putExtra("key_data", result);
			startActivityForResult(intent, linkWatchRequestcode);
		}
	}

	private void checkPairUsing(String bindType) {
		// The parameter receives the code's data field and shadows the bindType field.
		mDevicePresenter.queryWatchTXJPairUsing(bindType);
	}

	@Override
	public void onWatchTxjPair() {
		gotoConnect(mResultString);
	}

	@Override
	public void unbindTxj(String pairedDeviceNo) {
		// The runnable given to showAlert clears the latch, restarts scanning, posts
		// QuitBindEvent, and closes with RESULT_OK; needBindTxj below does the same with its own
		// message.
		showAlert(pairedDeviceNo, new Runnable() {
			@Override
			public void run() {
				isScanSuccess = false;
				rePeat();
				EventBus.getDefault().post(new QuitBindEvent());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void needBindTxj(String message) {
		showAlert(message, new Runnable() {
			@Override
			public void run() {
				isScanSuccess = false;
				rePeat();
				EventBus.getDefault().post(new QuitBindEvent());
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
