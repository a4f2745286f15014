/*
 * Drives the consultation payment screen and reports every outcome back through IConsultingPayView
 * callbacks. Unless this is a repeat consultation, the constructor first queries the file fee for
 * the consult's files. uploadPicture runs each image path through uploadImgEx, which compresses,
 * encrypts and uploads it, and turns each successful upload into an image message collected in
 * mFileMessages. The remaining methods create the order from the chosen cost, report the payment
 * for that order, and confirm the payment result with the server. Every request is composed with
 * applyDestroyEvent() before it is subscribed.
 */
package com.garvefen.hp.app.newecgconsultactivitys.pay;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.entity.DoctorCostEntity;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ConsultFileInfo;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.UploadImageInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.PayModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 支付Presenter
 */
public class ConsultingPayPresenter extends BasePresenter<IConsultingPayView> {
	/**
	 * Written only by a successful fee query; its amount is what the view receives through
	 * amount().
	 */
	private FileFeeInfo fileFeeInfo;

	private DoctorCostEntity doctorCostEntity;
	private boolean isGoOnDoctor; // 是否再次咨询医生，此时不需要上传提交图片的步骤

	/**
	 * Shared by all uploadPicture calls and never cleared here, so a second batch is appended to
	 * the first and the view receives both batches together.
	 */
	private ArrayList<NormalMessageInfo> mFileMessages = new ArrayList<>();
	/**
	 * Supplies the file type, sizes, file count and doctor id for the fee query, and the consult
	 * id for a first-time order.
	 */
	private ConsultingPayParameterEntity entity;

	/**
	 * attach(view) runs first so that view() is usable by the fee query started below. When
	 * isGoOnDoctor is false, entity.files must be non-null because its size is read.
	 */
	public ConsultingPayPresenter(IConsultingPayView view, boolean isGoOnDoctor, ConsultingPayParameterEntity entity, DoctorCostEntity doctorCostEntity) {
		attach(view);
		this.entity = entity;
		this.isGoOnDoctor = isGoOnDoctor;
		this.doctorCostEntity = doctorCostEntity;

		if (!isGoOnDoctor) { // 非再次咨询时查询文件费用
			// The size sent depends on fileType: type 1 sends ecgSize and any other type sends
			// imgSize. For example, fileType 2 with three files sends 2, imgSize, 3 and the doctor
			// id.
			queryConsultFileFee(entity.fileType, entity.fileType == 1 ? entity.ecgSize : entity.imgSize, entity.files.size(), entity.doctorId);
		}
	}

	/**
	 * Shows a loading text, then subscribes to the upload chain. The result is reported only once,
	 * on completion or on error.
	 */
	public void uploadPicture(ArrayList<String> paths) {
		view().showLoading(XJKApplication.getInstance().getString(R.string.pic_file_uploading));

		/**
		 * 影像图片上传
		 */
		uploadImgEx(paths).subscribe(new SampleObserver<UploadImageInfo>() {
			// A fresh list per call holds only this batch's successful uploads, while
			// mFileMessages keeps the running total.
			ArrayList<UploadImageInfo> imageInfos = new ArrayList<>();

			@Override
			public void onSubscribe(Disposable d) {
				super.onSubscribe(d);
				// Replaces the first loading text once the chain is subscribed.
				view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_pic));
			}

			@Override
			public void onNext(UploadImageInfo info) {
				if (null != info && !"".equals(info)) {
					imageInfos.add(info);
					XJKLog.i(ConsultingPayPresenter.this.tag, "图片上传成功一次:" + info);
				} else {
					XJKLog.i(ConsultingPayPresenter.this.tag, "图片上传失败一次:" + info.toString());
				}
			}

			@Override
			public void onError(Throwable e) {
				XJKLog.i(ConsultingPayPresenter.this.tag, "图片上传失败:" + e.getMessage());
				view().dismissLoading();
				view().toast("上传图片失败");
			}

			@Override
			public void onComplete() {
				// Failed uploads emit nothing, so imageInfos counts only successes. With three
				// paths and one failed upload, two messages are built.
				view().dismissLoading();
				XJKLog.i(ConsultingPayPresenter.this.tag, "图片上传结束");
				if (imageInfos.size() > 0) {

					String orderId = null;

					XJKLog.i(ConsultingPayPresenter.this.tag, "处理ID：" + orderId);
					List<ConsultFileInfo> fileInfos = new ArrayList<>();
					// Each uploaded image becomes an "img" message with sender 1, the current user
					// id from shared storage, the small preview URL and size, and params.fileId
					// linking the message to the uploaded file.
					for (int i = 0; i < imageInfos.size(); i++) {
						ConsultFileInfo fileInfo = new ConsultFileInfo();
						fileInfo.fileId = imageInfos.get(i).id;
						fileInfo.fileType = 2;

						// 创建消息
						NormalMessageInfo messageInfo = new NormalMessageInfo();
						messageInfo.type = "img";
						messageInfo.small_img_url = imageInfos.get(i).smallUrl;
						messageInfo.smallWidth = imageInfos.get(i).smallWidth;
						messageInfo.smallHeight = imageInfos.get(i).smallHeight;
						messageInfo.sender = 1;
						messageInfo.senderUserId = SharedUtils.getString("key_user_id");
						NormalMessageInfo.Params params = new NormalMessageInfo.Params();
						params.fileId = imageInfos.get(i).id;

						messageInfo.params = params;

						mFileMessages.add(messageInfo);
						fileInfos.add(fileInfo);
					}
					// Passes the accumulated list, not just this batch.
					view().onUploadImgSuccess(mFileMessages);
				} else {
					XJKLog.i(ConsultingPayPresenter.this.tag, "一张都没成功");

					// Reached when the batch completed but no upload produced an id.
					view().uploadImgFialed();
				}
			}
		});

	}

	/**
	 * 上传图片文件
	 *
	 * @param paths 图片地址
	 * @return 结束后返回图片内部标记
	 */
	private ObservableSource<String> uploadImg(ArrayList<String> paths) {
		return Observable.fromIterable(paths)
				.compose(this.applyDestroyEvent())
				.flatMap(new Function<String, ObservableSource<UploadFileBean>>() {
					// 压缩为webp并加密为XJKPIC
					@Override
					public ObservableSource<UploadFileBean> apply(String path) throws Exception {

						File srcFile = new File(path);

						File tmpDestFile = new File(FileUtils.getTempImageWebp());
						if (tmpDestFile.createNewFile() && BitmapUtils.copyFile(srcFile.getPath(), tmpDestFile.getPath())) {
							BitmapUtils.compressWebp(srcFile, tmpDestFile, 75);
							DataEncrypt.encryptXJKPIC(tmpDestFile.getPath());
							UploadFileBean bean = new UploadFileBean();
							bean.type = "xjkpic";
							bean.md5 = SecurityUtils.md5(tmpDestFile);
							bean.filepath = tmpDestFile.getPath();
							bean.name = tmpDestFile.getName();
							return Observable.just(bean);
						}
						return Observable.just(new UploadFileBean());
					}
				})
				.observeOn(Schedulers.io())
				.flatMap(new Function<UploadFileBean, ObservableSource<String>>() { // 上传文件
					@Override
					public ObservableSource<String> apply(UploadFileBean bean) throws Exception {
						String tag = "";
						if (bean.filepath != null) {
							try {
								Call.Response<Result<String>> response = LoadModel.uploadExecute(bean);
								if (response.isSuccessful()) {
									Result<String> mResult = response.body();
									if (mResult != null && mResult.isSuccess()) {
										XJKLog.i(ConsultingPayPresenter.this.tag, mResult.result);
										tag = mResult.result;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								XJKLog.i(ConsultingPayPresenter.this.tag, "上传图片错误：" + e.getMessage());
							}
						}
						return Observable.just(tag == null ? "" : tag);
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}


	/**
	 * 上传图片文件
	 *
	 * @param paths 图片地址
	 * @return 结束后返回图片信息
	 */
	private ObservableSource<UploadImageInfo> uploadImgEx(ArrayList<String> paths) {
		// Each path is processed on the io scheduler, and results are switched back to the main
		// thread at the end so that the observer can touch the view.
		return Observable.fromIterable(paths)
				.compose(this.applyDestroyEvent())
				.observeOn(Schedulers.io())
				.flatMap(new Function<String, ObservableSource<UploadFileBean>>() {
					// 压缩为webp并加密为XJKPIC
					@Override
					public ObservableSource<UploadFileBean> apply(String path) throws Exception {

						File srcFile = new File(path);

						File tmpDestFile = new File(FileUtils.getTempImageWebp());
						// Both steps must succeed. createNewFile returns false when the temp file
						// already exists, and then an empty bean with a null filepath is emitted,
						// so that path is dropped at upload time instead of failing the stream.
						if (tmpDestFile.createNewFile() && BitmapUtils.copyFile(srcFile.getPath(), tmpDestFile.getPath())) {
							// Compresses the source image at quality 75 into the temp file and
							// then passes the temp path to the encrypt call. The md5 is taken
							// afterwards, so it covers whatever that call leaves at the path.
							BitmapUtils.compressWebp(srcFile, tmpDestFile, 75);
							DataEncrypt.encryptXJKPIC(tmpDestFile.getPath());
							UploadFileBean bean = new UploadFileBean();
							bean.type = "xjkpic";
							bean.deviceTypeVer = "";
							bean.md5 = SecurityUtils.md5(tmpDestFile);
							bean.filepath = tmpDestFile.getPath();
							bean.name = tmpDestFile.getName();
							bean.isOwn = 0;
							bean.isCompress = String.valueOf(0);
							bean.dataRemark = "";
							return Observable.just(bean);
						}
						return Observable.just(new UploadFileBean());
					}
				})
				.observeOn(Schedulers.io())
				.flatMap(new Function<UploadFileBean, ObservableSource<UploadImageInfo>>() { // 上传文件
					@Override
					public ObservableSource<UploadImageInfo> apply(final UploadFileBean bean) throws Exception {
						// Each upload gets its own io subscription, and flatMap merges them, so
						// uploads can overlap and results may arrive in a different order from the
						// input paths.
						return Observable.just(bean).subscribeOn(Schedulers.io()).flatMap(new Function<UploadFileBean, ObservableSource<UploadImageInfo>>() {
							@Override
							public ObservableSource<UploadImageInfo> apply(UploadFileBean uploadFileBean) throws Exception {
								UploadImageInfo info = null;
								// bean and uploadFileBean are the same object here. A null
								// filepath marks a file whose preparation failed.
								if (bean.filepath != null) {
									try {
										Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
										if (response.isSuccessful()) {
											Result<List<Object>> mResult = response.body();
											if (mResult != null && mResult.isSuccess()) {
												XJKLog.i(ConsultingPayPresenter.this.tag, "上传结果:" + mResult.result);
												List<Object> objects = mResult.result;
												// Gson deserializes untyped list items as
												// LinkedTreeMap and JSON numbers as Double, which is
												// why these casts are used. Only the first returned
												// item is read. Any cast or index failure is caught
												// below and yields no result.
												String id = (String) ((LinkedTreeMap) objects.get(0)).get("id");
												String smallUrl = (String) ((LinkedTreeMap) objects.get(0)).get("smallUrl");
												double smallHeight = (Double) ((LinkedTreeMap) objects.get(0)).get("smallHeight");
												double smallWidth = (Double) ((LinkedTreeMap) objects.get(0)).get("smallWidth");
												// An upload counts as successful only if the server
												// returned a non-empty id.
												if (!TextUtils.isEmpty(id)) {
													info = new UploadImageInfo();
													info.id = id;
													info.smallUrl = smallUrl;
													info.smallHeight = smallHeight;
													info.smallWidth = smallWidth;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										XJKLog.i(ConsultingPayPresenter.this.tag, "上传图片错误：" + e.getMessage());
									}
								}
								// Emits nothing rather than null, because RxJava 2 rejects null
								// items. A failed file is therefore skipped silently.
								return info == null ? Observable.<UploadImageInfo>empty() : Observable.just(info);
							}
						});
					}
				})
				.observeOn(AndroidSchedulers.mainThread());
	}


	/**
	 * All numeric arguments are sent as strings. Any failure calls queryFileFeeFailed, then the
	 * handler's default error handling, and a loading text is shown while the query runs.
	 */
	void queryConsultFileFee(int fileType, int fileCode, int count, String doctorId) {
		PayModel.queryConsultFileFee(fileType + "", fileCode + "", count + "", doctorId)
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<FileFeeInfo>>(this) {
					@Override
					public void success(Result<FileFeeInfo> result) {
						// Stored so the fee result stays available to the presenter.
						fileFeeInfo = result.result;
						view().amount(fileFeeInfo.amount);
					}

					@Override
					public void error(Throwable e) {
						view().queryFileFeeFailed();
						super.error(e);
					}
				}.withLoadingText(XJKApplication.getInstance().getString(R.string.querying_price)));
	}

	/**
	 * 获取订单信息
	 *
	 * @param actualCost 预期费用
	 */
	public void generatorOrderByConsulting(float actualCost, List<ConsultFileInfo> files) {
		// A local request body, distinct from the entity field, which is reached as this.entity
		// below.
		OrderParameterEntity entity = new OrderParameterEntity();
		entity.actualCost = actualCost;
		// Both costs take the same value. For example, an actualCost of 30.0 sends 30.0 as both
		// actualCost and originalCost.
		entity.originalCost = actualCost;
		if (!isGoOnDoctor) { // 如果再次咨询，则只需要发起，其它不需要
			entity.files = files;
			entity.counselId = this.entity.consultId;
		} else {
			// In the repeat case files stays null, and Gson omits null fields by default, so no
			// file list is sent.
			entity.counselId = doctorCostEntity.consultId;
		}

		// The body is sent as a JSON string. A server-side failure passes the server's reason to
		// getOrderInfoFailed, and a transport error passes the generic network-abnormal text.
		HttpEngine.api().generatorOrderByConsulting(JsonUtils.toJson(entity))
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
					@Override
					public void success(Result<GeneratorOrderInfo> result) {
						// Logs the trade number and total amount of the created order before
						// handing it to the view.
						XJKLog.i("tag", result.result.outTradeNo + "   " + result.result.totalAmount);
						view().getOrderInfoSuccess(result.result);
					}

					@Override
					public void failed(Result<GeneratorOrderInfo> result) {
						view().getOrderInfoFailed(result.reason);
					}

					@Override
					public void error(Throwable e) {
						e.printStackTrace();
						view().getOrderInfoFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
					}
				}.withLoadingText(XJKApplication.getInstance().getString(R.string.generating_order)));

	}

	/**
	 * 支付后调用的回调
	 *
	 * @param orderId    订单ID
	 * @param tardeType  支付方式
	 * @param payMode    支付模式
	 * @param payAccount 支付账号
	 */
	void payGeneratorOrder(String orderId, String tardeType, int payMode, String payAccount) {
		// The caller's four values are sent with a fixed "0" as the last argument. Results go to
		// onPayGeneratorOrderSuccess or onPayGeneratorOrderFailed, and no loading text is
		// attached.
		PayModel.payGeneratorOrder(orderId, tardeType, payMode, payAccount, String.valueOf(0))
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<PayGeneratorOrderInfo>>(this) {
					@Override
					public void success(Result<PayGeneratorOrderInfo> result) {
						view().onPayGeneratorOrderSuccess(result.result);
					}

					@Override
					public void failed(Result<PayGeneratorOrderInfo> result) {
						// Runs the handler's default failure handling before the view shows the
						// server's reason.
						super.failed(result);
						view().onPayGeneratorOrderFailed(result.reason);
					}

					@Override
					public void error(Throwable e) {
						// This does not call super.error; transport errors reach the view as the
						// generic network-abnormal text.
						e.printStackTrace();
						view().onPayGeneratorOrderFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
					}
				});
	}

	/**
	 * 支付后调用的回调
	 *
	 * @param orderId    订单信息
	 * @param tradeType  支付方式
	 * @param payMode    支付模式
	 * @param payAccount 支付账号
	 * @param payExtra   附加数据
	 */
	void payGeneratorOrderPublic(final String orderId, final String tradeType, final int payMode, final String payAccount, String payExtra) {
		// Same flow as payGeneratorOrder, except that the caller supplies the extra data passed as
		// the last argument.
		PayModel.payGeneratorOrderPublic(orderId, tradeType, payMode, payAccount, payExtra)
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<PayGeneratorOrderInfo>>(this) {
					@Override
					public void success(Result<PayGeneratorOrderInfo> result) {
						view().onPayGeneratorOrderSuccess(result.result);
					}

					@Override
					public void failed(Result<PayGeneratorOrderInfo> result) {
						super.failed(result);
						view().onPayGeneratorOrderFailed(result.reason);
					}

					@Override
					public void error(Throwable e) {
						// This does not call super.error; transport errors reach the view as the
						// generic network-abnormal text.
						e.printStackTrace();
						view().onPayGeneratorOrderFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
					}
				});
	}

	/**
	 * 支付回调确认
	 *
	 * @param orderId 订单ID
	 * @param tradeNo 内部支付流水号
	 */
	public void confirmPaySuccess(String orderId, String tradeNo) {
		// Sends the order id and trade number under the results-syncing loading text. Success
		// calls onPaySuccess, and both server failures and transport errors call onPayFailed.
		PayModel.confirmPaySuccess(orderId, tradeNo)
				.compose(applyDestroyEvent())
				.subscribe(new ObserverHandler<Result<PaySuccessInfo>>(this) {
					@Override
					public void success(Result<PaySuccessInfo> result) {
						XJKLog.e("alipay", "结果同步成功");
						view().onPaySuccess(result.result);
					}

					@Override
					public void failed(Result<PaySuccessInfo> result) {
						// Default failure handling runs first, and then the server's reason is
						// logged and shown.
						super.failed(result);
						XJKLog.e("alipay", "结果同步失败：" + result.reason);
						view().onPayFailed(result.reason);
					}

					@Override
					public void error(Throwable e) {
						// Transport errors reach the view as the generic network-abnormal text.
						e.printStackTrace();
						XJKLog.e("alipay", "结果同步错误：" + e.getMessage());
						view().onPayFailed(XJKApplication.getInstance().getString(R.string.network_abnormal));
					}
				}.withLoadingText(XJKApplication.getInstance().getString(R.string.results_syncing)));
	}


	/**
	 * The request body for generatorOrderByConsulting. The serialized names equal the field names,
	 * so the JSON keys are actualCost, originalCost, counselId and files.
	 */
	public class OrderParameterEntity {
		// 预期费用
		@SerializedName("actualCost")
		float actualCost;
		/**
		 * Always set to the same value as actualCost by generatorOrderByConsulting.
		 */
		@SerializedName("originalCost")
		float originalCost;
		// 问诊信息ID
		@SerializedName("counselId")
		String counselId;
		// 图片信息列表
		@SerializedName("files")
		List<ConsultFileInfo> files;

	}
}
