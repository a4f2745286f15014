/*
 * Drives an ECG record screen. checkAndDownload checks the record's file and payment state before
 * handing off to the inherited decode, while decodeFile decodes a file on io threads and reports
 * through onDecode or onDecodeError. Other methods push record edits to the server and mirror them
 * into the local database, request a report order, and fetch 24-hour data. Results reach the view
 * through view().onData with integer codes or through toast. mEcgInfo is the record
 * checkAndDownload works on, and refreshEcgInfo can replace it.
 */
package com.garvefen.hp.app.ecg;

import android.text.TextUtils;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ResultException;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.OffLineRemakeInfo;
import com.garvefen.hp.http.bean.response.Txj324HourInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.PayModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3ECGECGDataFilter;
import com.garvefen.hp.txj3.decode.Txj3HeatCalculator;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class TXJ3ECGPresenter extends BaseECGPresenter<BaseView> {
	/**
	 * Stored next to the copy given to the superclass constructor; refreshEcgInfo replaces only
	 * this field.
	 */
	private ECGInfo mEcgInfo;

	public TXJ3ECGPresenter(ECGInfo mEcgInfo, BaseView view) {
		super(mEcgInfo);
		// The view is attached in the constructor, before any method can call view().
		attach(view);
		this.mEcgInfo = mEcgInfo;
	}

	@Override
	public void onDecode(DecodedData data) {
		Log.i(tag, "解析完成 通道：" + data.data.length);
		// Decoded data goes to the view with code 0; downloadFile also uses code 0, for a file
		// path.
		view().onData(0, data);
	}

	@Override
	public void onDecodeError(Throwable throwable) {
		Log.i(tag, "解析错误");
		view().toast("解析错误");
	}

	@Override
	public void onSample(int i) {

	}

	/**
	 * hasCheckEcgeInfo true skips the file-validity check entirely; needFilter is passed straight
	 * through to decode.
	 */
	public void work(boolean needFilter, boolean hasCheckEcgeInfo) {
		checkAndDownload(needFilter, hasCheckEcgeInfo);
	}

	private void checkAndDownload(final boolean needFilter, final boolean hasCheckData) {
		// When the file check fails, the device type picks the outcome: "jka" tells the view the
		// file has not been taken from the device, "txj" does nothing, and any other type reports
		// a missing file and deletes the record. Decoding does not start in any of these branches.
		if (!hasCheckData && !checkFileValid(mEcgInfo)) {
			if (StringUtils.equals(mEcgInfo.deviceTypeVer, "jka")) {
				view().onTxjFileNotDownloadFromDevice();
			} else if (!StringUtils.equals(mEcgInfo.deviceTypeVer, "txj")) {
				//如果文件都不存在了，删除这条数据
				view().onData(1, XJKApplication.getInstance().getString(R.string.file_not_exist));
				XJKLog.e(tag, "删除异常数据:" + mEcgInfo.toString());
				DataBaseHelper.getInstance().delete(mEcgInfo);
			}
			return;
		}
		// Decoding starts if the vip type stored under key_vip_type is non-zero, hasPay is set, or
		// saveFilePayType is 1, 2 or 3; otherwise the view gets code 101. Example: vipType 0,
		// hasPay false and saveFilePayType 0 give code 101.
		int vipType = SharedUtils.getInt("key_vip_type", 0);
		if (vipType == 0 && !mEcgInfo.hasPay &&
				mEcgInfo.saveFilePayType != 1 &&
				mEcgInfo.saveFilePayType != 2 &&
				mEcgInfo.saveFilePayType != 3) {
			view().onData(101, Void.class);
		} else {
			decode(needFilter, hasCheckData);
		}
	}

	/**
	 * 更新文件信息
	 */
	public void updateEcgInfo(ECGInfo ecgInfo, String fileId, String dataName, int isOpen, int isCollected, final String remark) {
		try {
			// Edits a clone, leaving the caller's object unchanged; if cloning throws, the
			// caller's object itself is edited.
			ecgInfo = (ECGInfo) ecgInfo.clone();
		} catch (CloneNotSupportedException ignore) {
		}
		OffLineRemakeInfo offLineRemakeInfo = new OffLineRemakeInfo();
		offLineRemakeInfo.fileId = fileId;
		offLineRemakeInfo.dataRemark = remark;
		ecgInfo.isOwn = isOpen;
		ecgInfo.isCollect = isCollected;
		ecgInfo.dataRemark = remark;
		final ECGInfo temp = ecgInfo;
		String localPath = ecgInfo.path;
		// The server gets only the file name after the last separator, or the whole path when
		// there is none, since lastIndexOf gives -1 and substring then starts at 0. An empty or
		// null path is sent unchanged.
		String baseName = localPath;
		if (!TextUtils.isEmpty(localPath)) {
			int index = localPath.lastIndexOf(File.separator);
			baseName = localPath.substring(index + 1);
		}
		String deviceNumber = FileInfo.getDeviceNumberFromFile(ecgInfo.path);
		HttpEngine.api().updateEcgBaseInfo(fileId, dataName, isOpen, isCollected, remark, "", baseName, deviceNumber)
				.compose(applyDestroyEvent())
				.observeOn(Schedulers.io())
				.doOnNext(new Consumer<Result<String>>() {
					@Override
					public void accept(Result<String> stringResult) throws Exception {
						if (!stringResult.isSuccess()) {
							return;
						}
						// Updates the stored row whose id equals fileId, changing only isCollect
						// and, when given, the remark.
						QueryBuilder<ECGInfo> queryInfo = new QueryBuilder<ECGInfo>(ECGInfo.class).whereEquals("id", fileId);
						List<ECGInfo> queryInfoList = DataBaseHelper.getInstance().query(queryInfo);
						if (queryInfoList != null && queryInfoList.size() > 0) {
							ECGInfo ecgInfoDoBi = queryInfoList.get(0);
							ecgInfoDoBi.isCollect = isCollected;
							if (remark != null) {
								ecgInfoDoBi.dataRemark = remark;
							}
							DataBaseHelper.getInstance().insert(ecgInfoDoBi);
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverHandler<Result<String>>(this) {
					@Override
					public void success(Result<String> stringResult) {
						// On success the edited copy with the new collect flag goes to the view
						// with code 100.
						if (stringResult.isSuccess()) {
							temp.isCollect = isCollected;
							view().onData(100, temp);
						} else {
							view().toast(stringResult.reason);
						}
					}

					@Override
					public void failed(Result<String> stringResult) {
						view().toast(stringResult.reason);
					}
				});
	}

	/**
	 * 生成报告订单
	 */
	public void generateOrder(String fileId, String orderTime) {
		// Only fileId and orderTime vary. The order result goes to the view as code 102, while a
		// failed result or an error shows a toast and finishes the screen.
		PayModel.generatorOrder("", "", fileId, "", "", "", 0, 0, null, "2", "", "", orderTime, "", "", false)
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
					@Override
					public void success(Result<GeneratorOrderInfo> orderInfoResult) {
						view().onData(102,orderInfoResult.result);
					}

					@Override
					public void failed(Result<GeneratorOrderInfo> orderInfoResult) {
						view().toast(orderInfoResult.reason);
						view().finish();
					}

					@Override
					public void error(Throwable e) {
						super.error(e);
						e.printStackTrace();
						view().toast(R.string.operation_failed);
						view().finish();
					}
				});
	}

	/**
	 * 下载文件
	 */
	@Deprecated
	public void downloadFile(final ECGInfo ecgInfo) {
		// Uses the local file if it exists, otherwise downloads it. Then it adds an extension
		// taken from the file head when the file has none, saves the path to the database, and
		// sends it to the view as code 0.
		view().showLoading();
		Observable.just(ecgInfo)
				.flatMap(new Function<ECGInfo, ObservableSource<String>>() {
					@Override
					public ObservableSource<String> apply(ECGInfo ecgInfo) throws Exception {
						if (FileUtils.checkFileExists(ecgInfo.path)) {
							Log.i(tag, "本地文件 " + ecgInfo.path);
							return Observable.just(ecgInfo.path);
						}
						Date sampleTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime);
						String dataUrl = ecgInfo.dataUrl;
						// The file is named after the start time minus 2000 ms, formatted by
						// getTimeString style 6, and placed in the sensor directory for that time.
						String fileName = DateUtils.getTimeString(sampleTime.getTime() - 2000, 6);
						String filePath = FileUtils.getSensorPath(sampleTime.getTime()) + File.separator + fileName;
						Log.i(tag, "下载文件 " + ecgInfo.url);
						Observable<String> load;
						// The listed extensions are downloaded by record id; any other URL is
						// downloaded by the URL itself.
						if (ecgInfo.url.endsWith(".jkwall")) {
							load = LoadModel.loadFile(ecgInfo.id, filePath);
						} else if (ecgInfo.url.endsWith(".jkcall")) {
							load = LoadModel.loadFile(ecgInfo.id, filePath);
							//txjall .tx3all
						} else if (ecgInfo.url.endsWith(".txjall") ||
								ecgInfo.url.endsWith(".tx3all")) {
							load = LoadModel.loadFile(ecgInfo.id, filePath);
						} else {
							load = LoadModel.loadFile(ecgInfo.url, filePath);
						}
						return load;
					}
				})
				.flatMap(new Function<String, ObservableSource<String>>() {

					@Override
					public ObservableSource<String> apply(String path) throws Exception {
						if (FileDirUtils.noHaveSuffixName(path)) {
							String hxt = FileInfo.getExtendNameByFileHead(path);
							String pathNow = path + hxt;
							FileUtils.renameFile(path, pathNow);
							path = pathNow;
						}
						return Observable.just(path);
					}
				})
				.compose(applyDestroyEvent())
				.subscribe(new SampleObserver<String>() {
					@Override
					public void onNext(String path) {
						ecgInfo.path = path;
						DataBaseHelper.getInstance().update(ecgInfo);
						// The database update runs even when the view is gone; only the UI calls
						// are skipped.
						if (isAttach()) {
							view().dismissLoading();
							XJKLog.d(tag, "----------------------通知界面更新" + System.currentTimeMillis());
							view().onData(0, path);
						}
					}

					@Override
					public void onError(Throwable e) {
						XJKLog.i(tag, e.getMessage());
						if (isAttach()) {
							view().toast(R.string.file_download_failed);
							//如果是下载了文件之后，错误了，删除本地文件
							if (!TextUtils.isEmpty(ecgInfo.path) && (!TextUtils.isEmpty(ecgInfo.url) || !TextUtils.isEmpty(ecgInfo.id))) {
								if (!(new File(ecgInfo.path).delete())) {
									XJKLog.i(tag, "文件删除失败 " + ecgInfo.path);
								}
							}
							if (!TextUtils.isEmpty(ecgInfo.filterPath) && (!TextUtils.isEmpty(ecgInfo.url) || !TextUtils.isEmpty(ecgInfo.id))) {
								if (!(new File(ecgInfo.filterPath).delete())) {
									XJKLog.i(tag, "文件删除失败 " + ecgInfo.filterPath);
								}
							}
							//如果服务器删除了，删除数据库的数据
							if (e instanceof ResultException) {
								Responce response = ((ResultException) e).getResponce();
								// A ResultException carrying code 550 also deletes the record from
								// the database.
								if (response != null && response.getCode() == 550) {
									DataBaseHelper.getInstance().delete(ecgInfo);
								}
							}
							view().dismissLoading();
						}
					}
				});
	}

	/**
	 * Decodes originPath, takes the channel data for lead, computes heart results, and emits
	 * either filtered data or plain voltages.
	 */
	public void decodeFile(final String originPath, final int lead, final boolean needFilter) {
		Observable.create((ObservableOnSubscribe<Txj3ECGDecoder>) emitter -> {
			try {
				long start = System.currentTimeMillis();
				Txj3ECGDecoder decoder = new Txj3ECGDecoder();
				decoder.setLeedsPoles(ECGConfig.DEFAULT_LEEDS);
				decoder.decode(originPath);
				// A decoder that yields no data is turned into an error, so onDecode only receives
				// decoded results.
				if (decoder.getData() != null) {
					Log.e(tag, "解码耗时：" + (System.currentTimeMillis() - start));
					emitter.onNext(decoder);
					emitter.onComplete();
				} else {
					emitter.onError(new IOException("decoded data is empty: " + originPath));
				}
			} catch (IOException e) {
				emitter.onError(e);
			}
		}).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).flatMap((Function<Txj3ECGDecoder, ObservableSource<DecodedData>>) decoder -> {
			DecodedData decodedData = new DecodedData();
			decodedData.headV3 = decoder.getHeadV3();
			decodedData.totalTime = decoder.getTotalTime();
			int[][] multiData = decoder.convertMulti(decoder.getData(lead));
			decodedData.leedsPoles = decoder.getLeedsPoles();
			long start = System.currentTimeMillis();
			//计算心率
			decodedData.heartResult = new Txj3HeatCalculator().calculate(decoder, multiData);
			long start2 = System.currentTimeMillis();
			Log.e(tag, "计算心率耗时：" + (start2 - start));
			// Files ending in .tx3ecg are never filtered, even when needFilter is true.
			if (needFilter && !originPath.endsWith(".tx3ecg")) {
				//滤波
				Txj3ECGECGDataFilter filter = new Txj3ECGECGDataFilter();
				boolean success = filter.filter(decoder, multiData);
				if (success) {
					filter.stop();
				} else {
					// A failed filter still emits a result, with an empty array in place of the
					// samples, so the heart result still reaches onDecode.
					decodedData.data = new float[0][0];
					return Observable.just(decodedData);
				}
				long start3 = System.currentTimeMillis();
				Log.e(tag, "滤波耗时：" + (start3 - start2));
				//以下适用于多导联显示
				decodedData.data = filter.getMultiFilterData();
				return Observable.just(decodedData);
			}
			// Without filtering, the raw samples are converted to voltages instead.
			decodedData.data = decoder.convertToMultiVoltage(multiData);
			return Observable.just(decodedData);
		}).subscribe(new SampleObserver<DecodedData>() {
			@Override
			public void onNext(DecodedData decodedData) {
				onDecode(decodedData);
			}

			@Override
			public void onError(Throwable e) {
				Log.e(tag, "e:", e);
				onDecodeError(e);
			}
		});
	}

	//查询24小时
	public void multi24File( String fileId, long startTime, long endTime) {
		// The response is only logged; nothing reaches the view.
		HttpEngine.api().ecg24Hour(fileId,startTime,endTime)
				.compose(applyDestroyEvent())
				.observeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverHandler<Result<List<Txj324HourInfo>>>(this) {
					@Override
					public void success(Result<List<Txj324HourInfo>> listResult) {
						Log.e(tag, listResult.toString());
					}
				});
	}


	/**
	 * 该文件报告有更新
	 */
	public void refreshEcgInfo(ECGInfo newEcgInfo) {
		// Only replaces the record the next checkAndDownload will check; it starts no work.
		mEcgInfo = newEcgInfo;
	}
}
