/*
 * Finds a usable ECG recording file, decodes it into per-channel voltage arrays, and hands the
 * result to subclass callbacks. The file is picked in this order: the filtered cache file, the raw
 * file, a cached tx3ecg file, and finally a blocking download. The shared ECGInfo is changed along
 * the way: its path and filterPath are rewritten and the record is inserted into the database
 * again, so later runs find the files directly. A heart-rate result is computed once per file base
 * name, stored in the Txj3HeatResult table and reused on later decodes. decode(boolean, boolean)
 * runs syncDecode inside an Rx chain and reports through onSample, onDecode and onDecodeError, or
 * through the attached view.
 */
package com.garvefen.hp.app.ecg;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ResultException;
import com.mivatec.lororutil.text.TextUtil;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.base.BaseView;
import com.garvefen.hp.bt.packet.ConfigPacket;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.db.bean.Txj3HeatResult;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.event.EcgDownloadOverEvent;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.filterobjects.FilterResource;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.V1FileToV3File;
import com.garvefen.hp.sensor.decode.ConvertAble;
import com.garvefen.hp.sensor.decode.Decoder;
import com.garvefen.hp.sensor.decode.DecoderFactory;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.stream.StrongReference;
import com.garvefen.hp.txj3.decode.BaseDecodeInfo;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3ECGECGDataFilter;
import com.garvefen.hp.txj3.decode.Txj3HeatCalculator;
import com.garvefen.hp.utils.ArrayUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileDirUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.watch.decode.ECGECGDataFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses get the decoded data through the three abstract callbacks. Every step reads and
 * mutates the single mEcgInfo given to the constructor, so one presenter instance serves one
 * recording.
 */
public abstract class BaseECGPresenter<T extends BaseView> extends BasePresenter<T> {

    //原始数据滤波对象
    private final ECGECGDataFilter mFilter = new ECGECGDataFilter();
    /**
     * Multi-channel counterpart of mFilter, used by filterDataFile when isMulti is true; unlike
     * mFilter it is released after each run, and both filters are stopped by stop().
     */
    private final Txj3ECGECGDataFilter mTxj3Filter = new Txj3ECGECGDataFilter();
    //加载的数据对象
    private ECGInfo mEcgInfo;

    /**
     * The tag inherited from the base presenter is kept when already set; otherwise the class name
     * is used as the log tag.
     */
    public BaseECGPresenter(@NonNull ECGInfo ecgInfo) {
        this.mEcgInfo = ecgInfo;
        if (TextUtils.isEmpty(tag)) {
            this.tag = getClass().getName();
        }
    }

    /**
     * 兼容老数据：可网络下载的文件删除本地文件，否则升级文件头
     * @param ecgInfo  文件
     * @return false：本地文件已删除  true：已尝试升级文件头
     */
    private boolean delOldFile(@NonNull ECGInfo ecgInfo) {
        // A record that has a url is treated as re-downloadable: its raw file, filter file and
        // database row are all dropped, and the method returns false so the caller knows the local
        // data is gone.
        String path = ecgInfo.path;
        if (!TextUtils.isEmpty(ecgInfo.url)) {//能网络下载的文件不迁移本地数据
            FileUtils.deleteSingleFile(new File(path));
            String filterPath = ecgInfo.filterPath;
            if (!TextUtils.isEmpty(filterPath)) {
                FileUtils.deleteSingleFile(new File(filterPath));
            }
            DataBaseHelper.getInstance().delete(ecgInfo);
            XJKLog.i(tag, "checkAndDownload checkFileValid delete:" + ecgInfo.toString());
            return false;
        }
        // The upgraded file keeps the old base name with a jkwall extension, for example
        // "/s/x.data" becomes "/s/x.jkwall"; a path with no dot is used unchanged as the target.
        String userId = SharedUtils.getString("key_user_id");
        String newTag;
        int i = path.lastIndexOf(".");
        if (i != -1) {
            newTag = path.substring(0, i) + ".jkwall";
        } else {
            newTag = path;
        }
        // After a successful header change the row is deleted and inserted again with the new md5
        // and path. filterPath is cleared so a filter file made from the old raw file is not
        // reused. The first sensor record found under the old md5 is moved to the new file. The
        // old file is deleted only after the records point at the new one. If the change fails,
        // nothing is altered and true is still returned.
        if (V1FileToV3File.changeHead(path, newTag, userId)) {//头版本升级成功
            File file = new File(path);
            File file2 = new File(newTag);
            DataBaseHelper.getInstance().delete(ecgInfo);
            String oldMd5 = ecgInfo.md5;
            String now = SecurityUtils.md5(file2);
            ecgInfo.md5 = now;
            ecgInfo.path = newTag;
            ecgInfo.filterPath = "";
            QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<SensorFileInfo>(SensorFileInfo.class).whereEquals("ECGMd5", oldMd5);
            List<SensorFileInfo> query = DataBaseHelper.getInstance().query(queryBuilder);
            if (query != null && query.size() > 0) {//存在传感器数据库记录
                SensorFileInfo sensorFileInfo = query.get(0);
                sensorFileInfo.path = newTag;
                sensorFileInfo.md5 = now;
                DataBaseHelper.getInstance().insert(sensorFileInfo);
            }
            DataBaseHelper.getInstance().insert(ecgInfo);
            XJKLog.i("历史数据：", "checkAndDownload insert:" + ecgInfo.toString());
            //原始文件删除
            file.delete();
        }
        return true;
    }

    /**
     * 获取解码文件地址，如果存在本地文件，直接返回本地地址，不存在则下载
     * 此方法会阻塞当前线程
     */
    private String getDecodePath( boolean isFilter, boolean isChatView) throws IOException {
        final ECGInfo ecgInfo = this.mEcgInfo;
        String path = ecgInfo.path;
        boolean old = false;
        //如果是老数据，进行兼容
        if (!TextUtils.isEmpty(path) && path.contains(".data")) {
            // Only paths containing ".data" go through the legacy step, and old becomes true only
            // when delOldFile discarded the local files.
            old = !delOldFile(ecgInfo);
        }
        //只有开启显示测量结果时才修改为不显示
        boolean showAnalysisResult = SharedUtils.getInt("key_is_show_analysis_result", 1) == 1;
        // Result display defaults to on (stored value 1). With it on, filtering is turned off when
        // the file header's watch id matches the last connected device and that watch's stored
        // config has pacemakerStatus 1. With it off, the registration pacemaker switch turns
        // filtering off instead. isFilter is a parameter copy, so the caller's flag is unchanged,
        // and syncDecode repeats this check on the final file.
        if (showAnalysisResult) {
            if (!TextUtils.isEmpty(ecgInfo.path) || !TextUtils.isEmpty(ecgInfo.filterPath)) {
                // The header is read from the raw path first and from the filter path only when
                // the raw path yields no header.
                ECGFileHeadV3 headV3 = ECGFileHeadV3.fromFile(ecgInfo.path);
                if (headV3 == null) {
                    headV3 = ECGFileHeadV3.fromFile(ecgInfo.filterPath);
                }
                DeviceInfo last = XJKDeviceManager.getLastDeviceInfo();
                if (last!=null && headV3!=null && StringUtils.equals(headV3.byWatchId, last.number)) {
                    ConfigPacket configPacket = LocalModel.getWatchConfig(last.number);
                    if (null!=configPacket && configPacket.pacemakerStatus==1) {//开启了起搏开关
                        isFilter = false;
                    }
                }
            }
        } else if (SharedUtils.getBoolean("switch_pacemaker_for_register", false)) {
            isFilter = false;
        }
        // The filtered file wins only if filtering is still wanted and the legacy step did not
        // discard local data; otherwise an existing raw file is returned before any download is
        // tried.
        if (!old && isFilter && FileUtils.checkFileExists(ecgInfo.filterPath)) {//存在有效的波纹优化文件
            Log.i(tag, "滤波文件存在:" + ecgInfo.filterPath);
            return ecgInfo.filterPath;
        } else if (FileUtils.checkFileExists(ecgInfo.path)) {//存在有效的原始波纹文件
            Log.i(tag, "原始文件存在:" + ecgInfo.path);
            return ecgInfo.path;
        }

        //不存在文件 ，需要下载
        Date ecgTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime);
        String dataUrl = ecgInfo.dataUrl;
        String suffix = "";
        if (!TextUtils.isEmpty(dataUrl)) {
            int index = dataUrl.lastIndexOf("/");
            if (index != -1) {
                dataUrl = dataUrl.substring(index);
                index = dataUrl.indexOf(".");
                if (index != -1) {
                    suffix = dataUrl.substring(index);
                }
            }
        }
        // The local name comes from the start time minus 2000 ms, formatted with format 6, inside
        // the sensor directory chosen for the start time; calculateSingleChannelHeart builds the
        // same save path.
        String tag = DateUtils.getTimeString(ecgTime.getTime() - 2000, 6);
        final String savePath = FileUtils.getSensorPath(ecgTime.getTime()) + File.separator + tag;//保存路径
        Log.i(this.tag, "目标路径:" + savePath);
        // The type is judged from the save path plus the remote suffix, so the bit test below
        // reflects the remote file's extension.
        int fileType = FileInfo.getTypeByName(savePath + suffix);
        //判断是否是标准3
        boolean isStandardThree = (fileType & 4) != 0;
        // For type-bit-4 files, when filtering is wanted and the suffix is known, an existing
        // tx3ecg file next to the save path is returned and no download happens.
        if (!TextUtils.isEmpty(suffix) && isFilter && isStandardThree) {
            File file = new File(savePath + ".tx3ecg");
            if (file.exists()) {
                String path1 = file.getAbsolutePath();
                Log.i(this.tag, "存在缓存ecg文件：" + path1);
                return path1;
            }
        }
        Log.i(this.tag, "开始下载-------------" + "thread：" +Thread.currentThread().getId());
        // Download state shared with the observer: -1 means still running, 1 means done, 0 means
        // failed. The loop below polls it every 10 ms, so this method blocks the calling thread
        // for the whole download.
        final StrongReference<Integer> state = new StrongReference<>(-1);

        // onNext and onComplete both mark success, so either signal ends the wait; onError marks
        // failure.
        SampleObserver<String> observer = new SampleObserver<String>() {
            @Override
            public void onNext(@NonNull String s) {
                Log.i(BaseECGPresenter.this.tag ,"下载完成-------------");
                state.set(1);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                state.set(1);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                state.set(0);
            }
        };
        // Data is first written to a temp name made from the save path plus the current
        // millisecond count modulo 10000, for example "...1234.temp", and renamed only after
        // success.
        String tempPath = savePath + (System.currentTimeMillis() % 10000) + ".temp";
        // Downloads use the record id from the chat view or when the url's type has bit 2; every
        // other case downloads by url.
        if (isChatView) {//消息模块通过id下载文件
            LoadModel.loadFile(ecgInfo.id, tempPath).subscribe(observer);
        } else if ((FileInfo.getTypeByName(ecgInfo.url) & 2) != 0){//此类文件通过id下载
            LoadModel.loadFile(ecgInfo.id, tempPath).subscribe(observer);
        } else{
            LoadModel.loadFile(ecgInfo.url, tempPath).subscribe(observer);
        }
        while (state.get() == -1) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The failure message is a localized IOException message, which decode(boolean, boolean)
        // later shows as a toast.
        if (state.get() == 0) {
            throw new IOException(XJKApplication.getInstance().getString(R.string.download_failed));
        } else {//下载成功将数据移到相应文件路径
            File temp = new File(tempPath);
            File actual = new File(savePath);
            // If a file already sits at the save path it is returned as is; otherwise the temp
            // file must rename to it, or saving is reported as failed.
            if (actual.exists() ||  temp.renameTo(actual)) {//下载的文件存在，或文件修改名成功
                Log.i(this.tag, "返回下载结果-------------");
                return savePath;
            }else{
                throw new IOException("保存文件失败");
            }

        }
    }

    /**
     * 同步方式解压，会阻塞当前线程
     */
    @NonNull
    public DecodedData syncDecode( boolean isFilter, boolean isChatView) throws IOException, NeedReLoadingException {
        String decodePath = getDecodePath(isFilter, isChatView);//获取解码路径
        // Later branches choose the decoder from the file name, so a downloaded name without an
        // extension gets one derived from the file header before any type test.
        if (FileDirUtils.noHaveSuffixName(decodePath)) {//无后缀名时按文件头补全
            String ext = FileInfo.getExtendNameByFileHead(decodePath);
            String replaceNew = decodePath + ext;
            FileUtils.renameFile(decodePath, replaceNew);
            decodePath = replaceNew;
        }
        //只有开启显示测量结果时才修改为不显示
        boolean showAnalysisResult = SharedUtils.getInt("key_is_show_analysis_result", 1) == 1;
        // Same pacemaker check as in getDecodePath, now against the header of the file that will
        // actually be decoded.
        if (showAnalysisResult) {
            ECGFileHeadV3 headV3 = ECGFileHeadV3.fromFile(decodePath);
            DeviceInfo last = XJKDeviceManager.getLastDeviceInfo();
            if (last!=null && headV3 !=null && StringUtils.equals(headV3.byWatchId, last.number)) {
                ConfigPacket configPacket = LocalModel.getWatchConfig(last.number);
                if (null!=configPacket && configPacket.pacemakerStatus==1) {//开启了起搏开关
                    isFilter = false;
                }
            }
        } else if (SharedUtils.getBoolean("switch_pacemaker_for_register", false)) {
            isFilter = false;
        }
        // Branch for a file whose type already has bit 1: it is stored as the filter path and
        // decoded directly, with no new filtering.
        if (isFilter && (FileInfo.getTypeByName(decodePath) & 1)!=0) {//缓存文件，放入数据库
            mEcgInfo.filterPath = decodePath;
            DataBaseHelper.getInstance().insert(mEcgInfo);
            // The raw file is deleted only when all of these hold: its own type lacks bit 1, it
            // exists, the record can be fetched again by url or id, the id does not start with
            // "txm", and result display is turned off.
            if (!TextUtils.isEmpty(mEcgInfo.path) && (FileInfo.getTypeByName(mEcgInfo.path) & 1)==0) {
                boolean delete = true;
                File ecgFile = new File(mEcgInfo.path);
                if (!ecgFile.exists()) {//文件不存在，不需要删除
                    delete = false;
                }
                if (TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                    delete = false;//不能通过url/id下载的文件，保留原始文件
                }
                if(null != mEcgInfo.id && mEcgInfo.id.startsWith("txm")){//id以txm开头时不删除原始文件
                    delete = false;
                }

                if (delete
                        && SharedUtils.getInt("key_is_show_analysis_result", 1)!=1) {
                    FileUtils.deleteSingleFile(ecgFile);
                }
            }
            XJKLog.d(tag, "----------------------读取缓存滤波文件：" + decodePath);
            // A type value of exactly 5 (bits 1 and 4) goes to the multi-channel decoder; other
            // bit-1 types, such as 1, go to the single-channel one.
            if (FileInfo.getTypeByName(decodePath)  == 5) {
                return decodeMulti(decodePath);
            }
            return decode(decodePath);
        } else {
            // Multi-channel branch: filterDataFile(true) writes the filtered copy and sets
            // filterPath before the record is saved. The decode then reads filterPath when
            // filtering and the raw path otherwise. The raw file is deleted under the same rules
            // as the cached branch above.
            if ((FileInfo.getTypeByName(decodePath) & 4) != 0) {//多通道文件
                mEcgInfo.path = decodePath;
                if (isFilter) {
                    XJKLog.d(tag, "----------------------多通道开始滤波" + System.currentTimeMillis());
                    filterDataFile(true);
                    XJKLog.d(tag, "----------------------多通道滤波完成" + System.currentTimeMillis());
                    DataBaseHelper.getInstance().insert(mEcgInfo);
                    File ecgFile = new File(mEcgInfo.path);
                    boolean delete = true;
                    if (!ecgFile.exists()) {//文件不存在，不需要删除
                        delete = false;
                    }
                    if (TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                        delete = false;//不能通过url/id下载的文件，保留原始文件
                    }

                    if(null != mEcgInfo.id && mEcgInfo.id.startsWith("txm")){//id以txm开头时不删除原始文件
                        delete = false;
                    }

                    if (delete
                            && SharedUtils.getInt("key_is_show_analysis_result", 1)!=1) {
                        FileUtils.deleteSingleFile(ecgFile);
                    }
                } else {
                    DataBaseHelper.getInstance().insert(mEcgInfo);
                }
                return decodeMulti(isFilter ? mEcgInfo.filterPath : mEcgInfo.path);
            }else if((FileInfo.getTypeByName(decodePath) & 2) != 0){ //单通道解码
                mEcgInfo.path = decodePath;
                if (isFilter) {
                    XJKLog.d(tag, "----------------------开始滤波" + System.currentTimeMillis());
                    filterDataFile(false);
                    XJKLog.d(tag, "----------------------滤波完成" + System.currentTimeMillis());
                    DataBaseHelper.getInstance().insert(mEcgInfo);
                    File ecgFile = new File(mEcgInfo.path);
                    boolean delete = true;
                    if (!ecgFile.exists()) {//文件不存在，不需要删除
                        delete = false;
                    }
                    if (TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                        delete = false;//不能通过url/id下载的文件，保留原始文件
                    }
                    if (delete
                            && SharedUtils.getInt("key_is_show_analysis_result", 1)!=1) {
                        FileUtils.deleteSingleFile(ecgFile);
                    }
                } else {
                    DataBaseHelper.getInstance().insert(mEcgInfo);
                }
                return decode(isFilter ? mEcgInfo.filterPath : mEcgInfo.path);
            }else{
                // Any type without bits 1, 2 or 4 ends in an IOException carrying the localized
                // wrong-type message.
                Log.e(tag, "filename:" + decodePath);
                throw new IOException(XJKApplication.getInstance().getString(R.string.wrong_file_type_cannot_analysis));
            }
        }
    }

    /**
     * 异步方式解压，立即返回，通过消息通知数据
     */
    public void decode(boolean isFilter, boolean isChatView) {
        // The loading indicator is shown only while a view is attached; onNext and the attached
        // error path hide it again.
        if (isAttach()) {
            view().showLoading();
        }
        XJKLog.d(tag, "----------------------开始解码：" + isFilter + "," + isChatView + "," + tag + "," + new Gson().toJson(mEcgInfo));
        BaseECGPresenter<T> that = this;
        // syncDecode runs inside flatMap, so its IOException or NeedReLoadingException reaches
        // onError instead of escaping.
        Observable.just(mEcgInfo).flatMap((Function<ECGInfo, ObservableSource<DecodedData>>) ecgInfo -> Observable.just(that.syncDecode(isFilter, isChatView)))
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<DecodedData>() {
                    @Override
                    public void onNext(DecodedData decodedData) {
                        if (isAttach()) {
                            view().dismissLoading();
                        }
                        // An empty channel array is routed to onDecodeError as an
                        // IllegalArgumentException, so onDecode only ever receives at least one
                        // channel.
                        if (decodedData.data.length > 0) {
                            XJKLog.d(tag, "----------------------通知界面更新" + System.currentTimeMillis());
                            BaseECGPresenter.this.onDecode(decodedData);
                        } else {
                            BaseECGPresenter.this.onDecodeError(new IllegalArgumentException("解析文件结果为空"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.e(tag, "e:", e);
                        //删除文件，触发异常可能是因为文件错误
                        boolean delete = true;
                        // On any failure the raw file is deleted, on the assumption that it may be
                        // corrupt, but only if its path is set and the record can be downloaded
                        // again by url or id; files that exist only locally are kept.
                        if(TextUtils.isEmpty(mEcgInfo.path)){
                            delete = false;
                        }else if(TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)){
                            delete = false;
                        }
                        if(delete){
                            if(!FileUtils.deleteSingleFile(mEcgInfo.path)){
                                XJKLog.i(tag, "文件删除失败 " + mEcgInfo.path);
                            }
                        }

                        // The filter file follows the same rule independently, so a bad cache is
                        // removed even when the raw path is empty.
                        delete = true;
                        if(TextUtils.isEmpty(mEcgInfo.filterPath)){
                            delete = false;
                        }else if(TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)){
                            delete = false;
                        }
                        if(delete){
                            if(!FileUtils.deleteSingleFile(mEcgInfo.filterPath)){
                                XJKLog.i(tag, "文件删除失败 " + mEcgInfo.filterPath);
                            }
                        }


                        // A NeedReLoadingException starts the whole decode again with the same
                        // flags. decodeMulti throws it only after deleting the stale heart-rate
                        // cache, so the second pass recalculates.
                        if (e instanceof NeedReLoadingException) {
                            decode(isFilter, isChatView);
                        } else if (!isAttach()) {
                            BaseECGPresenter.this.onDecodeError(e);
                        } else {
                            // The toast shows the IOException message, for example the localized
                            // download-failed text, and a generic download-failed string for any
                            // other error; onDecodeError is called only when no view is attached.
                            final String errorInfo = e instanceof IOException
                                    ? e.getMessage()
                                    : XJKApplication.getInstance().getString(R.string.file_download_failed);
                            view().toast(errorInfo);
                            // A server response with code 550 also removes the record's database
                            // row.
                            if (e instanceof ResultException) {
                                Responce responce = ((ResultException) e).getResponce();
                                if (responce != null && responce.getCode() == 550) {//文件损坏或者不存在，删除
                                    DataBaseHelper.getInstance().delete(mEcgInfo);
                                }
                            }

                            view().dismissLoading();
                        }
                    }
                });
    }

    /**
     * 停止线程
     */
    public void stop() {
        // Stops both filters, whichever one filterDataFile is currently running.
        mFilter.stop();
        mTxj3Filter.stop();
    }

    //解析Info,检查用于解析的存储文件可否用有效文件替换 true：有可用文件
    protected boolean checkFileValid(ECGInfo ecgInfo) {
        // The result is true if any one of these holds: the raw file exists, the filter file
        // exists, or url is non-empty. For example, both files missing and url "x" still gives
        // true; missing items are only logged.
        boolean valid;
        final String path = ecgInfo.path;
        if (!FileUtils.checkFileExists(path)) {
            valid = false;
            if(TextUtils.isEmpty(path)){
                XJKLog.d(tag, "checkFileValid 原始文件 路径为空");
            }else {
                XJKLog.d(tag, "checkFileValid 原始文件不存在");
            }

        } else {
            valid = true;
        }
        final String filterPath = ecgInfo.filterPath;
        if (!FileUtils.checkFileExists(filterPath)) {
            if(TextUtils.isEmpty(filterPath)){
                XJKLog.d(tag, "checkFileValid 滤波文件 路径为空");
            }else {
                XJKLog.d(tag, "checkFileValid 滤波文件 不存在");
            }
        } else {
            valid = true;
        }
        // A url alone makes the record valid, because the file can be fetched again.
        if(TextUtils.isEmpty(ecgInfo.url)){
            XJKLog.d(tag, "checkFileValid url 地址为空");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Drops the last extension to form the heart-rate cache key: "/s/a.b.tx3ecg" gives "/s/a.b",
     * and null or empty gives "". Files that differ only in extension therefore share one cached
     * result.
     */
    private String getTagByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int index = path.lastIndexOf(".");
        if (index != -1) {
            return path.substring(0, index);
        }
        return path;
    }

    /**
     * Computes the heart result from the converted samples and saves its details before storing
     * it. Any row with the same tag is deleted first, so this method leaves exactly one row per
     * tag.
     */
    private Txj3HeatResult calculateHeart(String path, BaseDecodeInfo baseDecodeInfo, int[][] data) {
        Txj3HeatCalculator calculator = new Txj3HeatCalculator(true);
        Txj3HeatResult result = calculator.calculate(baseDecodeInfo, data);
        result.setTag(getTagByPath(path));
        result.saveDetails();
        DataBaseHelper.getInstance().delete(QueryBuilder.create(Txj3HeatResult.class).whereEquals("tag", getTagByPath(path)).getwhereBuilder(), DataBaseHelper.OperateType.Single, false);
        DataBaseHelper.getInstance().insert(result);
        XJKLog.i(tag, "计算心率-----------" + path);
        XJKLog.i(tag, "计算心率-----------" + result);
        return result;
    }

    /**
     * Returns the first stored result for the path's tag, after signDetails has been called on it,
     * or null when none is stored.
     */
    private Txj3HeatResult getTxj3HeatResult(String path) {
        Txj3HeatResult decodeInfo = null;
        final QueryBuilder<Txj3HeatResult> builderDecodeInfo = new QueryBuilder<>(Txj3HeatResult.class)
                .whereEquals("tag", getTagByPath(path));
        List<Txj3HeatResult> ecginfos = DataBaseHelper.getInstance().query(builderDecodeInfo);
        if (ecginfos != null && ecginfos.size() > 0) {
            decodeInfo = ecginfos.get(0);
        }
        if (decodeInfo != null) {
            decodeInfo.signDetails();
            XJKLog.i(tag, "获取缓存心率-----------" + path);
            XJKLog.i(tag, "获取缓存心率-----------" + decodeInfo);
            return decodeInfo;
        }
        return null;
    }

    /**
     * Looks up heart-rate rows by ecgId first, then by the raw path cut at its first dot, for
     * example "/s/x.y.data" gives "/s/x". A path whose first dot is missing or at index 0 is used
     * whole.
     */
    @Deprecated
    private List<ECGHrInfo> checkEcgHrInfo() {
        List<ECGHrInfo> results = null;
        if (mEcgInfo != null) {
            QueryBuilder<ECGHrInfo> ecgHrInfoBuilder = new QueryBuilder<>(ECGHrInfo.class)
                    .whereEquals("ecgId", mEcgInfo.id);
            results = DataBaseHelper.getInstance().query(ecgHrInfoBuilder);
            if (results == null || results.size() <= 0) {
                //加载历史文件的心率信息
                if (mEcgInfo != null && !TextUtils.isEmpty(mEcgInfo.path)) {
                    String path = mEcgInfo.path;
                    int index = path.indexOf(".");
                    int maxIndex = index <= 0 ? path.length() : path.indexOf(".");
                    path = mEcgInfo.path.substring(0, maxIndex);
                    ecgHrInfoBuilder = new QueryBuilder<>(ECGHrInfo.class)
                            .whereEquals("path", path);
                    results = DataBaseHelper.getInstance().query(ecgHrInfoBuilder);
                }
            }
        }
        return results;
    }

    /**
     * Result passed to onDecode. data has one row per channel of voltages, so single-channel files
     * give exactly one row.
     */
    public static class DecodedData {
        public float[][] data;
        public ECGFileHeadV3 headV3;//文件头信息，有可能为空
        public Txj3HeatResult heartResult;//心率信息，有可能为空
        public int totalTime;//当前总时间
        public byte[] leedsPoles;//导联数据
    }

    /**
     * 解码多通道文件
     */
    private DecodedData decodeMulti(String path) throws IOException, NeedReLoadingException {
        // The order matters: decode the file, post the header on EventBus, set the global sample
        // ratio, and call onSample before any sample data is converted.
        Txj3ECGDecoder decoder = new Txj3ECGDecoder();
        decoder.decode(path);

        EventBus.getDefault().post(new EcgDownloadOverEvent(decoder.getHeadV3()));//发送文件头信息

        Config.setSampleRatio(decoder.getfEcgSample());
        onSample((int) decoder.getfEcgSample());

        Log.i(tag, "decode:" + path + "," + decoder.getHeadV3().byDataType);
        DecodedData data = new DecodedData();
        data.headV3 = decoder.getHeadV3();

        //根据byElectrodeIndex中到第一个0为止的电极索引生成导联数据
        if(data.headV3 != null && data.headV3.byElectrodeIndex != null){
            // Counts the leading non-zero electrode bytes and appends three fixed bytes. For
            // example {3,5,0,...} gives {3,5,0xAA,0xAB,0xAC}. If the first byte is 0, or no zero
            // byte is found, the count stays 0 and no leads are set here.
            int indexLen = 0;
            for(int i=0; i < data.headV3.byElectrodeIndex.length; i++){
                if(data.headV3.byElectrodeIndex[i] == 0){
                    indexLen = i;
                    break;
                }
            }
            if(indexLen > 0){
                byte electrodeIndex[] = new byte[indexLen + 3];
                System.arraycopy(data.headV3.byElectrodeIndex, 0, electrodeIndex, 0, indexLen);
                electrodeIndex[indexLen++] = (byte) 0xAA;
                electrodeIndex[indexLen++] = (byte) 0xAB;
                electrodeIndex[indexLen] = (byte) 0xAC;
                decoder.setLeedsPoles(electrodeIndex);
            }
        }

        // When the header gives no usable electrode list, the default lead table is used, so
        // getLeedsPoles is never null past this point.
        if(decoder.getLeedsPoles() == null){  //未取得导联时设置默认导联
            decoder.setLeedsPoles(ECGConfig.DEFAULT_LEEDS);
        }

        Log.e(tag, "导联信息：" + ArrayUtils.toHexString(decoder.getLeedsPoles())+ " 通道数：" + decoder.getChannel());  //记录导联数据
        // Converts the raw data into integer samples, one array per channel; both the heart-rate
        // step and the voltage conversion use these.
        final int[][] sum = decoder.convertMulti(decoder.getData());//多通道数据
        Log.e(tag, "解析长度：" + sum.length);
        // Without a cached result one is computed and then read back from the database, so
        // signDetails has been applied to the returned value.
        Txj3HeatResult heatResult = getTxj3HeatResult(path);
        if (heatResult == null) {
            calculateHeart(path, decoder, sum);
            data.heartResult = getTxj3HeatResult(path);
        } else {
            data.heartResult = heatResult;
            // A cached result whose detail count differs from the channel count, for example 10
            // details against 12, is deleted and NeedReLoadingException is thrown, which makes
            // decode(boolean, boolean) start over.
            if (heatResult.getDetails() != null && heatResult.getDetails().size() != sum.length) {
                DataBaseHelper.getInstance().delete(QueryBuilder.create(Txj3HeatResult.class).whereEquals("tag", getTagByPath(path)).getwhereBuilder(), DataBaseHelper.OperateType.Single, false);
                throw new NeedReLoadingException("心率缓存异常");
            }
        }

        data.leedsPoles = decoder.getLeedsPoles();//导联
        data.data = decoder.convertToMultiVoltage(sum);
        return data;
    }

    /**
     * @param path          解析文件名称
     * @return 解析结果
     */
    public DecodedData decode(String path) throws IOException {
        // Reads the single-channel header, posts it on EventBus, and sets the sample ratio before
        // decoding, the same order decodeMulti uses.
        ECGFileHeadV3 headV3 = ECGFileHeadV3.fromFile(path);

        EventBus.getDefault().post(new EcgDownloadOverEvent(headV3));//发送文件头信息
        Config.setSampleRatio(headV3.fEcgSample);
        onSample((int) headV3.fEcgSample);

        Log.i(tag, "decode:" + path + "," + (int) (headV3.byDataType));
        // The decoder is chosen by the header's data type and is cast to ConvertAble below, so
        // each type returned by the factory must support those conversions.
        Decoder decoder = DecoderFactory.byDataType(headV3.byDataType);
        Log.i(tag, "decoder:" + decoder.getClass().getName());
        DecodedData data = new DecodedData();
        data.headV3 = headV3;

        BaseDecodeInfo baseDecodeInfo;

        final byte[] sensor = decoder.decode(path);

        // A cached heart result lets the decode skip recomputation; otherwise the samples are
        // converted to integers, then to voltage, and used to build the heart-rate input.
        Txj3HeatResult heatResult = getTxj3HeatResult(path);

        if (heatResult == null) {
                ConvertAble convertAble = (ConvertAble) decoder;
                final int[] data1 = convertAble.convert(sensor);
                data.data = new float[][]{convertAble.convertToVoltage(data1)};
                baseDecodeInfo = new BaseDecodeInfo();
                baseDecodeInfo.setfEcgSample(headV3.fEcgSample);
                // hardVer comes from the sample rate, but is forced to 5 when the raw path's
                // history filter type is 4 or the data type maps to a type with bit 8.
                int hardVer = FilterResource.getHardVerByMagnification((int) headV3.fEcgSample);
                int filterType = FilterResource.getFiltTypeByHistoryFilename(mEcgInfo.path);
                int fileTagType = FileInfo.getTypeByFileType(headV3.byDataType);
                if (filterType == 4
                         || (fileTagType & 8) != 0) {
                    hardVer = 5;
                }
                baseDecodeInfo.setHardVer(hardVer);
                // The heart rate is computed from the raw file at mEcgInfo.path, not the decoded
                // path. If that file must first be downloaded the work is asynchronous, so
                // heartResult read right after can be null and the later result is posted on
                // EventBus.
                calculateSingleChannelHeart(path, decoder, baseDecodeInfo);
                data.heartResult = getTxj3HeatResult(path);
        } else {
            data.data = new float[][]{((ConvertAble) decoder).convertToVoltage(sensor)};
            data.heartResult = heatResult;
        }
        return data;
    }

    /**
     * 计算单通道心率
     */
    private void calculateSingleChannelHeart(final String ecgFilePath, final Decoder decoder, final BaseDecodeInfo decodeInfo) throws IOException {
        // When the raw file exists locally the heart rate is computed at once on the calling
        // thread and the method returns.
        if (!TextUtil.isEmpty(mEcgInfo.path) && mEcgInfo.path != null){
            File file = new File(mEcgInfo.path);
            if (file.exists()) {
                byte[] sensor = decoder.decode(mEcgInfo.path);
                ConvertAble convertAble = (ConvertAble) decoder;
                final int[] data1 = convertAble.convert(sensor);
                calculateHeart(ecgFilePath, decodeInfo, new int[][]{data1});
                return;
            }
        }
        // Otherwise the raw file is fetched on the io scheduler to the same dated save path
        // getDecodePath builds, with no temp file.
        Observable.just(mEcgInfo).flatMap(new Function<ECGInfo, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(ECGInfo ecgInfo) throws Exception {
                Date ecgTime = DateUtils.parse_yyyyMMddHHmmss(mEcgInfo.startTime);
                String dataUrl = mEcgInfo.dataUrl;
                String tag = DateUtils.getTimeString(ecgTime.getTime() - 2000, 6);
                String startSenorPath = FileUtils.getSensorPath(ecgTime.getTime());
                final String savePath = startSenorPath + File.separator + tag;//保存路径
                // Download by id when url is empty or ends in jkwall, jkcall or txjall; every
                // other url is downloaded directly.
                if(TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                    XJKLog.d(BaseECGPresenter.this.tag, "文件下载失败，下载地址为空");
                    return null;
                }else if(TextUtils.isEmpty(mEcgInfo.url)){
                    return LoadModel.loadFile(mEcgInfo.id, savePath);
                }else if(mEcgInfo.url.endsWith(".jkwall")
                        || mEcgInfo.url.endsWith(".jkcall") || mEcgInfo.url.endsWith(".txjall")){//这些格式的文件采用ID下载
                    return LoadModel.loadFile(mEcgInfo.id, savePath);
                }else {
                    return LoadModel.loadFile(mEcgInfo.url, savePath);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new SampleObserver<String>() {
                    @Override
                    public void onNext(String path) {
                        mEcgInfo.path = path;
                        try {
                            // The downloaded file gets its extension from its header and
                            // mEcgInfo.path is updated. The recursive call then finds the file and
                            // takes the synchronous branch, and the stored result is posted on
                            // EventBus.
                            String ext = FileInfo.getExtendNameByFileHead(path);
                            new File(path).renameTo(new File(path + ext));
                            mEcgInfo.path = path + ext;
                            calculateSingleChannelHeart(ecgFilePath, decoder, decodeInfo);
                            EventBus.getDefault().post(getTxj3HeatResult(ecgFilePath));
                            XJKLog.d(tag, "计算ECG心率成功");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 波形滤波
     *
     * @param isMulti 是否多通道滤波
     * @throws IOException 文件解析异常
     */
    public void filterDataFile(boolean isMulti) throws IOException {
        // The output path is derived from the raw file's header. On success only the in-memory
        // filterPath changes, so callers must insert the record to keep it.
        String filterPath = FileInfo.getEcgPathByFileHead(mEcgInfo.path);//滤波结果暂存到缓存文件
        Log.i(tag, "开始滤波：" + mEcgInfo.path + "," + mEcgInfo.id);
        if (isMulti) {
            // Multi-channel filtering needs the decoded samples and the header set on the filter
            // before filter() runs.
            mTxj3Filter.setOutPut(filterPath);
            Txj3ECGDecoder decoder = new Txj3ECGDecoder();
            decoder.decode(mEcgInfo.path);
            int[][] data = decoder.convertMulti(decoder.getData());
            mTxj3Filter.setHeadV3(decoder.getHeadV3());
            // releaseFilter runs in finally, so the filter is released whether filtering succeeds,
            // fails, or throws.
            try {
                if (!mTxj3Filter.filter(decoder,data)) {
                    File file = new File(filterPath);
                    boolean delete = true;
                    // After a failed filter the output file is removed only if it is empty and the
                    // record can be downloaded again; a partly written file is left in place, and
                    // an IOException follows in every failure case.
                    if (file.length() != 0) {//只删除空文件
                        delete = false;
                    }
                    if (TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                        delete = false;//不能通过url/id下载的文件不删除
                    }
                    if (delete) {
                        file.delete();
                    }
                    throw new IOException(XJKApplication.getInstance().getString(R.string.original_file_filter_failed));
                }
                // filterPath is set only after filter() returns true, so a failure leaves the
                // previous value.
                mEcgInfo.filterPath = filterPath;
            } finally {
                mTxj3Filter.releaseFilter();
            }

        } else {
            // Single-channel filtering reads straight from the raw path, with no separate decode
            // step.
            mFilter.setOutPut(filterPath);
            if (!mFilter.filter(mEcgInfo.path)) {
                File file = new File(filterPath);
                boolean delete = true;
                if (file.length() != 0) {//只删除空文件
                    delete = false;
                }
                if (TextUtils.isEmpty(mEcgInfo.url) && TextUtils.isEmpty(mEcgInfo.id)) {
                    delete = false;//不能通过url/id下载的文件不删除
                }
                if (delete) {//空文件删除
                    file.delete();
                }
                throw new IOException(XJKApplication.getInstance().getString(R.string.original_file_filter_failed));
            }
            mEcgInfo.filterPath = filterPath;
        }

    }

    /**
     * Receives the header sample rate truncated to int, before any decoded data is delivered.
     */
    public abstract void onSample(int sample);

    /**
     * Called only with a result that has at least one channel.
     */
    public abstract void onDecode(DecodedData data);

    /**
     * Receives an empty-result error, or any decode error raised while no view is attached.
     */
    public abstract void onDecodeError(Throwable e);

}
