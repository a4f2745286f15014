/*
 * Static helpers that keep the app's local database tables in step with the server and pass
 * network results on to the device over BTController. The tables hold bound devices, watch
 * configs, hospitals and device files. Bound-device data moves in two ways: getBtInfo chooses
 * between the stored record and a server fetch, and syncAllBoundWatches merges the whole server
 * list into the DeviceInfo table through putDeviceInfo and clearDeviceInfo. Shared state lives in
 * SharedUtils, mainly the "netWatch" flag, which records whether the server list was already
 * fetched. Progress is announced on EventBus: DownloadBoundDataEvent(1) is posted before a fetch
 * and (2) after it.
 */
package com.garvefen.hp.model;

import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.main.update.WatchUpgradeManager;
import com.garvefen.hp.bt.packet.AqiByCityPacket;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.bt.packet.PpgFileListSuccessMsg;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WeatherPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AqiInfo;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.HospitalInfo;
import com.garvefen.hp.event.DownloadBoundDataEvent;
import com.garvefen.hp.event.SyncDeviceInfoSuccess;
import com.garvefen.hp.exception.ServerNoBoundDeviceException;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.WeatherInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.DeviceFileInfo;
import com.garvefen.hp.utils.ParseUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalModel {

	private static String TAG = "LocalModel";

	/**
	 * Replaces a stored config that has the same id: the first match is deleted before the new row
	 * is inserted, so a second row is not added for that id.
	 */
	public static void putWatchConfig(ConfigPacket config) {
		ConfigPacket oldConfig = getWatchConfig(config.id);
		if (oldConfig != null) {
			DataBaseHelper.getInstance().delete(oldConfig);
			DataBaseHelper.getInstance().insert(config);
		} else {
			DataBaseHelper.getInstance().insert(config);
		}
	}

	/**
	 * Returns the first row whose id matches, or null when there is none.
	 */
	public static ConfigPacket getWatchConfig(String id) {
		QueryBuilder<ConfigPacket> query = new QueryBuilder<>(ConfigPacket.class);
		query.whereEquals("id", id);
		List<ConfigPacket> list = DataBaseHelper.getInstance().query(query);
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 清除 服务端手表配置表 
	 */
	public static void clearDeviceInfo(String deviceNumber) {
		// Deletes every DeviceInfo row whose number matches. It does nothing when the query
		// returns null or an empty list.
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class);
		query.whereEquals("number", deviceNumber);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		if (list != null && list.size() > 0) {
			for (DeviceInfo item : list) {
				DataBaseHelper.getInstance().delete(item);
			}
		}
	}

	public static WatchInfoPacket getWatchInfo(String deviceId) {
		// Looks up by the number column and converts the first row to a WatchInfoPacket. It
		// returns null when no row matches.
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class).whereEquals("number", deviceId);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		if (list != null) {
			return list.size() != 0 ? DeviceInfo.getWatchPacketInfo(list.get(0)) : null;
		} else {
			return null;
		}
	}

	public static List<WatchInfoPacket> getAllWatchInfo() {
		// Reads the WatchInfoPacket table directly, not the DeviceInfo table used by the other
		// lookups.
		QueryBuilder<WatchInfoPacket> query = new QueryBuilder<>(WatchInfoPacket.class);
		return DataBaseHelper.getInstance().query(query);
	}

	public static DeviceInfo checkExistSameTypeDevice(String bindId) {
		// Finds a bound device of the same family as bindId. For JKWEAR, TXJ_RXD and TXJ3_RXD it
		// returns the first match. For JKCARE it returns the last match. For any other type it
		// returns the first stored number that contains bindId's first three characters, so bindId
		// must be at least three characters long. It returns null for an empty or invalid id, or
		// when nothing is bound.
		XJKLog.i("bindDevice", "id:" + bindId);
		DeviceInfo deviceInfo = null;
		if (TextUtils.isEmpty(bindId) || StringUtils.equals(bindId, DeviceInfo.STR_INVALID_VALUE)) {
			return null;
		}
		int bindDeviceType = XJKDevice.getDeviceTypeById(bindId);
		List<DeviceInfo> deviceList = getAllBoundDevices();
		if (deviceList == null || deviceList.size() <= 0) {
			return null;
		}
		for (DeviceInfo item : deviceList) {
			boolean isSame = false;
			int deviceType = XJKDevice.getDeviceTypeById(item.number);
			if (bindDeviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
				if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR) {
					isSame = true;
					XJKLog.i("bindDevice", "checkExistSameTypeDevice true:item.number" + item.number + " bind id:" + bindId);
				}
			} else if (bindDeviceType == XJKDevice.XJK_DEVICE_JKCARE) {
				// 不立即返回，记录最后一个同类型设备
				if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
					// isSame stays false here, so the loop keeps going and later matches overwrite
					// this one; the last JKCARE device is returned at the end.
					deviceInfo = item;
					XJKLog.i("bindDevice", "checkExistSameTypeDevice true:item.number" + item.number + " bind id:" + bindId);
				}
			} else if (bindDeviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
				if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
					isSame = true;
				}
			} else if (bindDeviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
				if (deviceType == XJKDevice.XJK_DEVICE_TXJ3_RXD) {
					isSame = true;
				}
			} else {
				if (!StringUtils.equals(bindId, DeviceInfo.STR_INVALID_VALUE)) {
					// Prefix rule, for example bindId "ABC123" matches a stored number "XABCY"
					// because it contains "ABC".
					if (item.number.contains(bindId.substring(0, 3))) {
						isSame = true;
						XJKLog.i("bindDevice", "checkExistSameTypeDevice true:item.number" + item.number + " bind id:" + bindId);
					}
				}
			}
			if (isSame) {
				return item;
			}
		}
		return deviceInfo;
	}

	public static Observable<BTInfo> getBtInfo(String mac) {
		// If an earlier unbind failed and its id was saved, the unbind is retried and upgrades are
		// reset. An empty BTInfo is then emitted without reading the database or the server.
		String unbindId = SharedUtils.getString("KEY_NET_UNBOUND_FAIL_SAVE_ID");
		if (!StringUtils.isEmpty(unbindId)) {
			BTController.getInstance().unBind(unbindId, 0);
			WatchUpgradeManager.getInstance().forceResetUpdate();
			XJKLog.w("LocalModel", "解绑原因：继续上次未成功的解绑操作");
			return Observable.just(new BTInfo());
		}
		boolean netWatch = SharedUtils.getBoolean("netWatch");
		BTInfo btInfo = getLocalInfo(mac);
		// Cases: a local record with a valid id is returned; a local record with an invalid id
		// goes to the server. With no local record, netWatch true gives an empty BTInfo, while
		// netWatch false goes to the server.
		if ((btInfo == null || !DeviceInfo.isValueInvalid(btInfo.id)) && (netWatch || btInfo != null)) {
			return Observable.just(btInfo != null ? btInfo : new BTInfo());
		} else {
			// Event 1 marks the start of the download. Event 2 is posted on both success and error
			// below, so listeners always see the pair.
			EventBus.getDefault().post(new DownloadBoundDataEvent(1));
			return HttpEngine.api().getBoundWatchInfo().observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<Result<List<BTInfo>>, ObservableSource<BTInfo>>() {
				@Override
				public ObservableSource<BTInfo> apply(Result<List<BTInfo>> listResult) throws Exception {
					List<BTInfo> result = listResult.result;
					// Code 10000 with an empty list is turned into ServerNoBoundDeviceException so
					// the error handler below can tell it apart from other failures. Only the
					// first server entry is used.
					if (listResult.code == 10000 && result.size() == 0) {
						return Observable.error(new ServerNoBoundDeviceException(XJKApplication.getInstance().getString(R.string.service_have_not_bind_device)));
					}
					return Observable.just(result.get(0));
				}
			}).subscribeOn(Schedulers.io()).flatMap((Function<BTInfo, ObservableSource<BTInfo>>) btInfo1 -> {
				// A missing user id throws here, and onErrorResumeNext handles it like a network
				// failure, setting netWatch to false.
				String mUserId = SharedUtils.getString("key_user_id");
				if (mUserId == null) {
					throw new NullPointerException(XJKApplication.getInstance().getString(R.string.user_id_is_empty));
				}
				btInfo1.userId = UserModel.getLocalUserInfo().userId;
				// Setting netWatch to true lets a later call with no local record skip the server.
				SharedUtils.putBoolean("netWatch", true);
				LocalModel.putDeviceInfo(btInfo1);// 保存至本地数据库
				if (!DeviceInfo.isValueInvalid(btInfo1.name) && !DeviceInfo.isValueInvalid(btInfo1.address)) {
					// Stores the device address in SharedUtils under the device name as key, only
					// when both values are valid.
					SharedUtils.putString(btInfo1.name, btInfo1.address);
					XJKLog.d(TAG, "save device mac name = " + btInfo1.name + " mac = " + btInfo1.address + "lines = 250");
				}
				EventBus.getDefault().post(new DownloadBoundDataEvent(2));
				return Observable.just(btInfo1);
			}).onErrorResumeNext(throwable -> {
				throwable.printStackTrace();
				if (throwable instanceof ServerNoBoundDeviceException) {
					SharedUtils.putBoolean("netWatch", true);
				} else {
					SharedUtils.putBoolean("netWatch", false);
				}
				EventBus.getDefault().post(new DownloadBoundDataEvent(2));
				return Observable.just(new BTInfo());
			});
		}
	}

	public static void syncAllBoundWatches() {
		// Fire-and-forget full sync. An empty server list with code 10000 deletes all DeviceInfo
		// rows and posts SyncDeviceInfoSuccess before the error reaches SampleObserver.
		HttpEngine.api().getBoundWatchInfo().observeOn(AndroidSchedulers.mainThread()).flatMap((Function<Result<List<BTInfo>>, ObservableSource<List<BTInfo>>>) listResult -> {
			List<BTInfo> result = listResult.result;
			if (listResult.code == 10000 && (result == null || result.size() == 0)) {
				clearAllDeviceInfo();
				EventBus.getDefault().post(new SyncDeviceInfoSuccess());
				return Observable.error(new ServerNoBoundDeviceException(XJKApplication.getInstance().getString(R.string.service_have_not_bind_device)));
			}
			return Observable.just(result);
		}).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<List<BTInfo>>() {

			@Override
			public void onNext(List<BTInfo> btInfo) {
				// An empty list does nothing and posts no event.
				if (btInfo != null && btInfo.size() > 0) {
					//将btInfo信息 填充到DeviceInfo中
					List<DeviceInfo> localInfo = getAllBoundDevices();
					for (BTInfo item : btInfo) {
						boolean sameDeviceFlag = false;
						if (localInfo != null && localInfo.size() > 0) {
							for (DeviceInfo info : localInfo) {
								// A server entry matches a local row by either number or deviceId.
								// A match is merged into the local row through copyFromBtInfo; an
								// entry with no match is stored as new.
								if (StringUtils.equals(item.number, info.number) || StringUtils.equals(item.number, info.deviceId)) {
									sameDeviceFlag = true;
									putDeviceInfo(DeviceInfo.copyFromBtInfo(item, info));
									break;
								}
							}
							if (sameDeviceFlag == false) { //没有匹配到
								putDeviceInfo(item);
							}
						} else {
							putDeviceInfo(item);
						}
					}
					//删除新的绑定关系比本地数据库中少的数据
					if (localInfo != null && localInfo.size() > 0) {
						// The removal pass matches on number only. Example: local A,B and server
						// A,C leads to A updated, C inserted and B deleted.
						for (DeviceInfo item : localInfo) {
							boolean sameDeviceFlag = false;
							for (BTInfo info : btInfo) {
								if (StringUtils.equals(info.number, item.number)) {
									sameDeviceFlag = true;
									break;
								}
							}
							if (sameDeviceFlag == false) { // 数据库中的DeviceInfo没有匹配，需要删除
								clearDeviceInfo(item.number);
							}
						}
					}
					// Posted only after a non-empty list has been merged.
					EventBus.getDefault().post(new SyncDeviceInfoSuccess());
				}
			}
		});
	}

	/**
	 * 获取 服务端返回的 绑定关系列表
	 * @return 绑定关系列表
	 */
	public static List<BTInfo> getAllBoundWatches() {
		// Converts every DeviceInfo row to BTInfo; it returns an empty list, not null, when the
		// query yields nothing.
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		List<BTInfo> btList = new ArrayList<>();
		if (list != null) {
			for (DeviceInfo info : list) {
				btList.add(DeviceInfo.getBtInfo(info));
			}
		}
		return btList;
	}

	/**
	 * 获取 服务端返回的 绑定关系列表
	 * @return 绑定关系列表
	 */
	public static List<DeviceInfo> getAllBoundDevices() {
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class);
		return DataBaseHelper.getInstance().query(query);
	}

	/**
	 * 获取 服务端返回的 设备信息
	 * @return 设备信息
	 */
	public static DeviceInfo getDeviceInfo(String deviceId) {
		// Same number lookup as getWatchInfo, but it returns the raw row.
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class).whereEquals("number", deviceId);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		if (list != null) {
			return list.size() != 0 ? list.get(0) : null;
		} else {
			return null;
		}
	}

	public static BTInfo getLocalInfo(String deviceId) {
		// getBtInfo treats a null result here as "no local record".
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class).whereEquals("number", deviceId);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		if (list != null) {
			return list.size() != 0 ? DeviceInfo.getBtInfo(list.get(0)) : null;
		} else {
			return null;
		}
	}

	/**
	 * 清除服务端返回的所有绑定关系
	 */
	public static void clearAllDeviceInfo() {
		// Removes every bound-device row, whichever server or user it came from.
		DataBaseHelper.getInstance().deleteAll(DeviceInfo.class);
	}

	public static void clearRelationType() {
		// Sets the stored login user type to -1.
		SharedUtils.putInt("key_login_user_type", -1);
	}

	/**
	 * 手表信息保存
	 */
	public static void putDeviceInfo(Object info) {
		// Insert-or-update keyed on the deviceId column. The key comes from number for BTInfo,
		// from id for WatchInfoPacket and from deviceId for DeviceInfo; for any other type
		// deviceId stays null. An invalid key is only logged, and nothing is written.
		String deviceId = null;
		boolean isBtInfo = false;
		if (info instanceof BTInfo) {
			deviceId = ((BTInfo) info).number;
			isBtInfo = true;
		} else if (info instanceof WatchInfoPacket) {
			deviceId = ((WatchInfoPacket) info).id;
		} else if (info instanceof DeviceInfo) {
			deviceId = ((DeviceInfo) info).deviceId;
		}
		if (DeviceInfo.isValueInvalid(deviceId)) {
			XJKLog.e(TAG, "保存数据失败，设备ID为空:" + info.toString());
			return;
		}
		DeviceInfo oldDevice = null;
		QueryBuilder<DeviceInfo> query = new QueryBuilder<>(DeviceInfo.class);
		// This lookup matches the deviceId column, while the readers above match number.
		query.whereEquals("deviceId", deviceId);
		List<DeviceInfo> list = DataBaseHelper.getInstance().query(query);
		// For an existing row, BTInfo and WatchInfoPacket are merged into it, while a DeviceInfo
		// replaces it whole before update. Otherwise a new row is built with a null base and
		// inserted.
		if (list.size() > 0) {
			oldDevice = list.get(0);
			if (isBtInfo) {
				BTInfo btInfo = (BTInfo) info;
				oldDevice = DeviceInfo.copyFromBtInfo(btInfo, oldDevice);
			} else if (info instanceof WatchInfoPacket) {
				oldDevice = DeviceInfo.copyFromWatchPacketInfo((WatchInfoPacket) info, oldDevice);
			} else if (info instanceof DeviceInfo) {
				oldDevice = (DeviceInfo) info;
			}
			DataBaseHelper.getInstance().update(oldDevice);
		} else {
			if (isBtInfo) {
				BTInfo btInfo = (BTInfo) info;
				oldDevice = DeviceInfo.copyFromBtInfo(btInfo, null);
			} else if (info instanceof WatchInfoPacket) {
				oldDevice = DeviceInfo.copyFromWatchPacketInfo((WatchInfoPacket) info, null);
			} else if (info instanceof DeviceInfo) {
				oldDevice = (DeviceInfo) info;
			}
			DataBaseHelper.getInstance().insert(oldDevice);
		}
	}

	public static HospitalInfo getHospital(String hospital) {
		// Returns the first hospital with this exact name, or null.
		QueryBuilder<HospitalInfo> query = new QueryBuilder<>(HospitalInfo.class).whereEquals("name", hospital);
		List<HospitalInfo> list = DataBaseHelper.getInstance().query(query);
		return list.size() == 0 ? null : list.get(0);
	}

	public static void putHospital(HospitalInfo hospitalInfo) {
		DataBaseHelper.getInstance().insert(hospitalInfo);
	}

	/**
	 * 更新或添加就医记录
	 */
	public static void updateHospital(String hospitalN) {
		// A missing hospital is created with this name. Both paths stamp clickTime with the
		// current time and store the record through putHospital.
		HospitalInfo hospitalInfo = getHospital(hospitalN);
		if (hospitalInfo == null) {
			hospitalInfo = new HospitalInfo();
			hospitalInfo.name = hospitalN;
		}
		hospitalInfo.clickTime = System.currentTimeMillis();
		putHospital(hospitalInfo);
	}

	public static List<HospitalInfo> getTopHospital(int i) {
		// Returns at most i rows, ordered by clickSum descending.
		QueryBuilder<HospitalInfo> query = new QueryBuilder<>(HospitalInfo.class).appendOrderDescBy("clickSum").limit(0, i);
		return DataBaseHelper.getInstance().query(query);
	}

	public static String getFileDeviceType(String fileName) {
		// Returns an empty string, not null, when no file record has this name.
		QueryBuilder<DeviceFileInfo> query = new QueryBuilder<>(DeviceFileInfo.class).whereEquals("filename", fileName);
		List<DeviceFileInfo> list = DataBaseHelper.getInstance().query(query);
		return list != null && list.size() > 0 ? list.get(0).deviceType : "";
	}

	public static DeviceFileInfo getFileDeviceInfo(String fileName) {
		// Returns the first file record with this name, or null when there is none.
		QueryBuilder<DeviceFileInfo> query = new QueryBuilder<>(DeviceFileInfo.class).whereEquals("filename", fileName);
		List<DeviceFileInfo> list = DataBaseHelper.getInstance().query(query);
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	public static void updateDeviceFileUploadStatus(List<Object> uploadInfoList) {
		// Server items arrive as Gson LinkedTreeMap objects. Each one's "fileName" value is looked
		// up, and the matching local file record is marked as uploaded. Other item types and
		// unknown names are skipped.
		if (uploadInfoList == null || uploadInfoList.size() == 0) {
			return;
		}
		String fileName;
		DeviceFileInfo localDeviceFileInfo;
		for (Object item : uploadInfoList) {
			if (item instanceof LinkedTreeMap) {
				fileName = (String) ((LinkedTreeMap) item).get("fileName");
				localDeviceFileInfo = getFileDeviceInfo(fileName);
				if (localDeviceFileInfo == null) continue;
				localDeviceFileInfo.isUpload = true;
				DataBaseHelper.getInstance().update(localDeviceFileInfo);
			}
		}
	}

	/**
	 * 根据城市名获取AQI指数
	 * @param locateProvince 手机定位 省
	 * @param locateCity     手机定位 市
	 * @param locateDistrict 手机定位 区
	 * @param mLocation      位置信息
	 */
	@Deprecated
	public static void getAqiByCity(String locateProvince, String locateCity, String locateDistrict, double[] mLocation) {
		// On success, the AQI string is parsed as an int and passed for both int arguments of the
		// packet. mLocation[2] is then set to 1 in the caller's array, which must have at least
		// three elements.
		HttpEngine.api().getAqiByCity(locateProvince, locateCity, locateDistrict).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<AqiInfo>>() {
			@Override
			public void onNext(Result<AqiInfo> result) {
				XJKLog.i(TAG, "获取污染指数成功：" + result);
				if (result != null) {
					AqiInfo aqiInfo = result.result;
					if (aqiInfo != null) {
						BTController.getInstance().send(new AqiByCityPacket(aqiInfo.getCityName(), aqiInfo.getDataTime(), Integer.parseInt(aqiInfo.getAqi()), Integer.parseInt(aqiInfo.getAqi()), ""));
						mLocation[2] = 1;
					}
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				XJKLog.e(TAG, "获取污染指数失败：", t);
			}
		});
	}

	/**
	 * 根据位置参数获取AQI指数
	 * @param lat       纬度
	 * @param log      经度
	 * @param language 语言
	 * @param mLocation 保存在本地的位置信息
	 */
	public static void getAqiByLocation(String lat, String log, String language, double[] mLocation) {
		// Same handling as getAqiByCity, but the request is keyed on latitude, longitude and
		// language instead of place names.
		HttpEngine.api().getAqiByLocation(lat, log, language).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<AqiInfo>>() {
			@Override
			public void onNext(Result<AqiInfo> result) {
				XJKLog.i(TAG, "获取污染指数成功：" + result);
				if (result != null) {
					AqiInfo aqiInfo = result.result;
					if (aqiInfo != null) {
						BTController.getInstance().send(new AqiByCityPacket(aqiInfo.getCityName(), aqiInfo.getDataTime(), Integer.parseInt(aqiInfo.getAqi()), Integer.parseInt(aqiInfo.getAqi()), ""));
						mLocation[2] = 1;
					}
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				XJKLog.e(TAG, "获取污染指数失败：", t);
			}
		});
	}

	/**
	 * 获取天气信息
	 * @param cityCode 天气城市代码
	 */
	@Deprecated
	public static void getWeather(String cityCode) {
		HttpEngine.api().getWeather(cityCode).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<WeatherInfo>>() {
			@Override
			public void onNext(Result<WeatherInfo> result) {
				if (result != null && result.result != null) {
					WeatherInfo info = result.result;
					// Each temperature string loses its first three characters and its last one
					// before int parsing. For a seven-character value, characters 3 to 5 are kept.
					String high = info.getTempHigh().substring(3, info.getTempHigh().length() - 1);
					String low = info.getTempLow().substring(3, info.getTempLow().length() - 1);
					int highInt = Integer.parseInt(high);
					int lowInt = Integer.parseInt(low);
					// The values are swapped if needed so the packet always gets the lower value
					// first. For example, high 20 and low 25 are sent as (20, 25).
					if (highInt < lowInt) {
						int temp = highInt;
						highInt = lowInt;
						lowInt = temp;
					}
					BTController.getInstance().send(new WeatherPacket(lowInt, highInt, info.getType()));
					XJKLog.d(TAG, "获取天气接口请求成功  weather = " + info.getType());
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				XJKLog.d(TAG, "获取天气接口请求失败 error = " + t.getMessage());
			}
		});
	}

	/**
	 * 获取天气信息
	 * @param locateProvince 定位省份
	 * @param locateCity     定位城市
	 * @param locateArea     定位地区
	 */
	public static void queryWeather(String locateProvince, String locateCity, String locateArea) {
		// Parses, orders and sends the temperatures the same way as getWeather, but the request is
		// keyed on province, city and area.
		HttpEngine.api().queryWeather(locateProvince, locateCity, locateArea).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<WeatherInfo>>() {
			@Override
			public void onNext(Result<WeatherInfo> result) {
				if (result != null && result.result != null) {
					WeatherInfo info = result.result;
					String high = info.getTempHigh().substring(3, info.getTempHigh().length() - 1);
					String low = info.getTempLow().substring(3, info.getTempLow().length() - 1);
					int highInt = Integer.parseInt(high);
					int lowInt = Integer.parseInt(low);
					if (highInt < lowInt) {
						int temp = highInt;
						highInt = lowInt;
						lowInt = temp;
					}
					BTController.getInstance().send(new WeatherPacket(lowInt, highInt, info.getType()));
					XJKLog.d(TAG, "获取天气接口请求成功  weather = " + info.getType());
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				XJKLog.d(TAG, "获取天气接口请求失败 error = " + t.getMessage());
			}
		});
	}

	/**
	 * 上传ppg文件列表
	 * @param result 文件列表
	 */
	public static void postPpgFileList(String result) {
		RequestParams params = new RequestParams();
		// The JSON string is sent as the body without change. A success result tells the device
		// through PpgFileListSuccessMsg.
		params.setJson(result);
		HttpEngine.api().postPpgFileList(params).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<Result<String>>() {
			@Override
			public void onNext(Result<String> result) {
				if (result.isSuccess()) {
					XJKLog.d(TAG, "上传ppg文件成功1");
					BTController.getInstance().send(new PpgFileListSuccessMsg());
				}
			}

			@Override
			public void onError(Throwable t) {
				super.onError(t);
				XJKLog.d(TAG, "上传ppg文件失败 error = " + t.getMessage());
			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * 获取服务器时间戳
	 */
	public static long getServerTimeStamp() {
		// When the flag is set, phone time is returned with no request.
		if (XJKApplication.syncTimeFromPhone) {
			return System.currentTimeMillis();
		}
		// Runs the request synchronously on the calling thread. It returns -1 for a null body,
		// otherwise ParseUtils.tryLong of the result with -1 as the fallback.
		Result result = (Result) HttpEngine.api().syncTimestamp().execute().body();
		return result != null ? ParseUtils.tryLong((String) result.result, -1L) : -1L;
	}

}
