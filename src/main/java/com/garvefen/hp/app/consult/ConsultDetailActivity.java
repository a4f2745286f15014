/*
 * Shows one consultation's details: the consult record arrives as JSON in the intent, the server
 * detail fills a list header (doctor, duration, symptoms, ECG strip), and the message thread fills
 * the rows below. The ECG file is looked up in the local database by ecgId (stored in the "url"
 * column) or by md5, and is downloaded by id when no local file exists. A raw ".data" file is
 * first filtered into an ".ecg" file, which is then decoded into voltages and split into
 * fixed-width blocks in a horizontal RecyclerView. Replies are posted only while the server flag
 * iscor is "1", and the send button is disabled while a request is in flight. onCreate must parse
 * the intent before initView builds the header views, and initView must run before initData writes
 * to them.
 */
package com.garvefen.hp.app.consult;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.mivatec.lororutil.http.Responce;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ui.ECGBlockView;
import com.garvefen.hp.app.ecg.ui.ECGTableView;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ConsultIDInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.HttpUtils;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultDetailInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ConsultMessageInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.http.bean.response.SymptomInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.Utils;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.sensor.head.FileHead;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.DynamicCheckBoxLayout;
import com.garvefen.hp.watch.decode.ECGECGDataFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Screen for a single consultation; its fields hold the consult source, the message list and the
 * ECG drawing state that the decode pipeline and both adapters share.
 */
@Deprecated
public class ConsultDetailActivity extends BaseActivity implements View.OnClickListener {

    private DynamicCheckBoxLayout mCheckBoxLayout;
    private TextView mDocName, mEcgTimeTv;
    private TextView mOtherDetail;
    private Button cousnselDetailSaveBt;
    /**
     * Server flag copied from the detail result. While it is null the send button stays disabled,
     * and onClick posts a reply only when it equals "1".
     */
    private String iscor;
    private EditText mEtInput;
    private TextView mDurDetailTv;
    /**
     * At most one of these two is set in onCreate ("key_data" wins over "idinfo"); when both are
     * null, initData sends no request.
     */
    private ConsultInfo mConsultInfo;
    private ConsultIDInfo mConsultIdInfo;
    private ListView mListView;
    /**
     * Backing data for Adapter; cleared and refilled when the detail loads, and one entry is
     * appended for each successful reply.
     */
    private List<ConsultMessageInfo> list = new ArrayList<>();
    /**
     * Database record of the ECG being shown; set by the lookup step or by insertDb, and changed
     * in place (path, filterPath) before it is inserted again when a .data file is filtered.
     */
    private ECGInfo mEcgInfo;
    /**
     * Replaced by a new instance in initView; this initial instance is not the one attached to the
     * list.
     */
    private Adapter mAdapter = new Adapter();
    private RecyclerView mRecyclerView;
    private EcgAdapter mEcgAdapter;
    /**
     * Every decoded voltage of the recording; EcgAdapter reads slices of it through mBlockSize and
     * mBlockCount.
     */
    private float[] mPoints;
    /**
     * Last file handed to decoding; onError deletes this file, and nothing is deleted while it is
     * still empty.
     */
    private String path;

    /**
     * Walk speed feeding the block size: 50 / 25 = 2, so each block holds two seconds' worth of
     * samples at the sample ratio.
     */
    private float mWalkSpeed = 25;
    private int mGain = 10;
    private int mBlockSize;
    private int mBlockCount;
    /**
     * Density-based unit from DensityUtils; a block view is 50 units wide, and the grid table uses
     * the same unit so it lines up with the waveform.
     */
    private float mUnit;
    /**
     * Start time read from the file head in decode; each block view receives it only when it is
     * created.
     */
    private long mStartTime;
    /**
     * Reference to the filter that ran last, cleared in onDestroy.
     */
    private ECGECGDataFilter mFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_detail);
        title().setTitle(R.string.consult_detail);
        mUnit = DensityUtils.getEcgUnit(this);
        // A list entry from the consult list takes priority; the recent-consult id info is read
        // only when this extra is empty.
        String consultInfoJson = getIntent().getStringExtra("key_data");//接受会诊列表的数据
        if (!StringUtils.isEmpty(consultInfoJson)) {
            mConsultInfo = JsonUtils.fromJson(consultInfoJson, ConsultInfo.class);
        } else {
            String infoJson = getIntent().getStringExtra("idinfo");//接受最近会诊的数据
            if (!StringUtils.isEmpty(infoJson)) {
                mConsultIdInfo = JsonUtils.fromJson(infoJson, ConsultIDInfo.class);
            } else {
                toast(R.string.data_abnormal);
            }
        }
        // Order matters: initData writes to the header views and the adapter that initView
        // creates.
        initView();
        initData();
        initEvent();
    }



    /**
     * Shows a length warning. Only exact equality to 255 triggers the toast, so it appears only
     * when a change leaves the text at that length, and no input is blocked.
     */
    private void initEvent() {
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 255) {
                    toast(R.string.consult_content_length);//提示用户字数过限
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFilter = null;
    }

    /**
     * Shows the loading dialog and requests the detail for whichever consult source was set. The
     * first enableSendButtonOnInitDataOk call runs while iscor is still null, so the button starts
     * disabled until the reply arrives.
     */
    private void initData() {
        showLoading(getString(R.string.query_consult_deteil_ing));//正在加载会诊详情，请稍后。。。 loading
        enableSendButtonOnInitDataOk();
        ObserverHandler<Result<ConsultDetailInfo>> observer = new ObserverHandler<Result<ConsultDetailInfo>>(this) {
            @Override
            public void success(Result<ConsultDetailInfo> result) {
                ConsultDetailInfo info = result.result;
                mDocName.setText(info.dName);
                // iscor must be stored before the button check below, because that check reads it.
                iscor = info.iscor;
                enableSendButtonOnInitDataOk();

                mDurDetailTv.setText(info.duration);//开始结束时间

                if (info.mSymptomInfos!= null && info.mSymptomInfos.size() > 0) {
                    List<SymptomInfo> infos = new ArrayList<>();
                    for (SymptomInfo i : info.mSymptomInfos) {
                        // Symptoms of type 1 have their name wrapped in the other_text format
                        // string; this mutates the result objects in place before they reach the
                        // checkbox layout.
                        if (i.type == 1) {
                            i.name = getString(R.string.other_text, i.name);
                        }
                        infos.add(i);
                    }
                    mCheckBoxLayout.setCheckBoxs(infos, false);//设置已选症状
                    mCheckBoxLayout.setCheckStatus(infos);
                }
                // The old thread is dropped before the new messages are added, so a reload does
                // not duplicate rows.
                list.clear();
                if (info.mMessageInfos!= null) {//对话消息
                    list.addAll(info.mMessageInfos);
                    mAdapter.notifyDataSetChanged();
                }

                // ECG source choice: the server's ecgId first; otherwise the intent record's ecgId
                // and md5 (initEcg falls back to md5 only when that ecgId is empty); otherwise the
                // id info's md5 alone.
                if (info != null && !TextUtils.isEmpty(info.ecgId)) {//优先用ecgID获取ecg
                    initEcg(info.ecgId, null);
                } else if (mConsultInfo != null) {//ecgID为空的时候才用md5查询ECG
                    initEcg(mConsultInfo.ecgId, mConsultInfo.md5);
                } else if (mConsultIdInfo != null) {
                    initEcg(null, mConsultIdInfo.md5);
                }
            }

            @Override
            public void failed(Result<ConsultDetailInfo> consultInfoResult) {
                super.failed(consultInfoResult);
            }
        };
        if (mConsultInfo != null) {
            // The doctor name from the intent shows at once and is overwritten by the server's
            // dName on success.
            mDocName.setText(mConsultInfo.doctorName);
            HttpEngine.api().getConsultInfo(mConsultInfo.counselId, 1, 999, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(observer);
        } else if (mConsultIdInfo != null) {
            HttpEngine.api().getConsultInfo(mConsultIdInfo.id, 1, 999, "1")
                    .compose(applyDestroyEvent())
                    .subscribe(observer);
        }
    }

    /**
     * Binds the input, the send button and the list. addHeader runs before setAdapter because
     * older Android versions reject ListView header views added after an adapter is set.
     */
    private void initView() {
        mEtInput = (EditText) findViewById(R.id.counsel_detail_content_et);
        cousnselDetailSaveBt = (Button) findViewById(R.id.cousnsel_detail_save_bt);
        mListView = (ListView) findViewById(R.id.counsel_detail_lv);
        addHeader();
        findViewById(R.id.cousnsel_detail_save_bt).setOnClickListener(this);

        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
        // A stored related_user marks a guardian viewing someone else's consult, so the reply
        // input row is hidden.
        if (SharedUtils.getString("related_user") != null) {
            findViewById(R.id.ll_input).setVisibility(View.GONE);//监护人会诊详情 不需要回复
        }
    }

    /**
     * Inflates the header that holds the symptoms, the doctor and duration texts, the ECG date and
     * the ECG grid with its block strip, and keeps references for later filling.
     */
    private void addHeader() {//会诊详情的表头数据
        View view_date = View.inflate(this, R.layout.counsel_detail_header, null);
        mCheckBoxLayout = (DynamicCheckBoxLayout) view_date.findViewById(R.id.counsel_detail_checkbox_layout);

        mDocName = (TextView) view_date.findViewById(R.id.counsel_detail_docname_tv);
        mOtherDetail = (TextView) view_date.findViewById(R.id.counsel_detail_other_tv);
        mDurDetailTv = (TextView) view_date.findViewById(R.id.counsel_duration_tv);
        mEcgTimeTv = (TextView) view_date.findViewById(R.id.consult_detail_tv_time);

        ECGTableView ecgTableView = (ECGTableView) view_date.findViewById(R.id.ecg_table);
        mRecyclerView = (RecyclerView) view_date.findViewById(R.id.recycle_view);
        // Horizontal layout so the ECG blocks sit side by side and the recording scrolls sideways.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mEcgAdapter = new EcgAdapter();
        mRecyclerView.setAdapter(mEcgAdapter);
        // The grid uses the same unit and gain as the block views, so the waveform scale matches
        // the grid lines.
        ecgTableView.setUnit(mUnit);
        ecgTableView.setGain(mGain);

        mListView.addHeaderView(view_date);
    }

    /**
     * Resolves an ECG file and decodes it. With an empty ecgId it searches only the local database
     * by md5; otherwise it searches by the "url" column, which insertDb fills with the id, and
     * downloads the file when nothing usable is stored. Both branches then share the same decode
     * step and error handling.
     */
    private void initEcg(String ecgId, String md5) {//ecg生成文件、filer类型 获取文件、对文件里的头文件进行分析。、数据画图
        if (StringUtils.isEmpty(ecgId)) {
            if (!StringUtils.isEmpty(md5)) {//有md5时从本地数据库查找ECG文件
                Observable.just(md5)
                        .filter(new Predicate<String>() {
                            @Override
                            public boolean test(String s) throws Exception {
                                return !TextUtils.isEmpty(s);//md5为空时不再继续
                            }
                        })
                        .flatMap(new Function<String, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(String s) throws Exception {
                                QueryBuilder qb = new QueryBuilder(ECGInfo.class)
                                        .whereEquals("md5", s);
                                List<ECGInfo> dbInfoList = DataBaseHelper.getInstance().query(qb);//dbinfo保存的就是ecg的info
                                // Only the first matching record is used, and its filtered file is
                                // preferred over the raw path.
                                if (dbInfoList.size() > 0) {
                                    ECGInfo info = dbInfoList.get(0);
                                    if (FileUtils
                                            .checkFileExists(info.filterPath)) {//这里判断的是数据库里记录的过滤文件是否存在
                                        mEcgInfo = info;
                                        return Observable.just(info.filterPath);//有结果就返回路径
                                    } else if (FileUtils.checkFileExists(info.path)) {//数据库里记录的原始文件路径是否存在
                                        mEcgInfo = info;
                                        return Observable.just(info.path);
                                    }
                                }
                                // An empty path fails the existence check in the next step, which
                                // raises the file_not_exist error.
                                return Observable.just("");
                            }
                        })
                        .flatMap(new Function<String, ObservableSource<float[]>>() {//参数就是new Function<String, ObservableSource<String>> 的结果
                            @Override
                            public ObservableSource<float[]> apply(String s) throws Exception {
                                if (FileUtils.checkFileExists(s)) {//判断一下文件是否存在
                                    // The type test is a substring match on the whole path, not a
                                    // check of the ending.
                                    if (s.contains(".ecg")) {//文件尾缀名字是不是ecg结尾
                                        path = s;
                                        return decode(s);
                                    } else if (s.contains(".data")) {
                                        path = s;
                                        mEcgInfo.path = s;
                                        // dataFileFilter writes the .ecg file and sets filterPath;
                                        // re-inserting the record lets the next lookup find the
                                        // filtered file directly.
                                        dataFileFilter();
                                        DataBaseHelper.getInstance().insert(mEcgInfo);
                                        return decode(mEcgInfo.filterPath);//filerPath==ecgpath
                                    } else {
                                        throw new IOException(getString(R.string.wrong_file_type));//文件后缀名错误
                                    }
                                }
                                throw new IOException(getString(R.string.file_not_exist));//文件不存在
                            }
                        })
                        .compose(applyDestroyEvent())
                        .subscribe(new SampleObserver<float[]>() {
                            @Override
                            public void onNext(float[] floats) {
                                // The result may arrive after the screen is gone, so the views are
                                // touched only while the activity is alive.
                                if (!isDestroyed()) {//分析本地ECG文件  ，得到ecg中的数据后就可以展示ecg波形了
                                    if (floats.length > 0) {
                                        onDecode(floats);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any failure in lookup, filtering or decoding ends here,
                                // including the IOExceptions thrown above.
                                XJKLog.i(TAG, e.getMessage());//文件里的头文件分析不对的时候会走到这里。。文件异常会走到这里
                                if (!isDestroyed()) {
                                    if (!TextUtils.isEmpty(path)) {
                                        // Deletes the last file that reached decoding; when the
                                        // lookup found nothing, path is still empty and nothing is
                                        // removed.
                                        if (!new File(path).delete()) {//文件异常后就把文件删除
                                            XJKLog.i(TAG, "文件解析异常 删除文件" + path);
                                        }
                                    }
                                    toast(R.string.file_analysis_failed);//文件解析异常
                                }
                            }
                        });
            } else {
                toast(R.string.consult_record_data_abnormal);
            }
        } else {//从ECGID获取ECG
            // Only this branch shows a loading dialog, since it may download; each outcome below
            // dismisses it.
            showLoading();//弹出一个dialog提示loading
            Observable.just(ecgId)
                    .filter(new Predicate<String>() {
                        @Override
                        public boolean test(String s) throws Exception {
                            return !TextUtils.isEmpty(s);//测试一下ecgID是不是空
                        }
                    })
                    .flatMap(new Function<String, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(String s) throws Exception {
                            // Matches on "url" because insertDb stores the server id in that
                            // column.
                            QueryBuilder qb = new QueryBuilder(ECGInfo.class).whereEquals("url", s);
                            List<ECGInfo> dbInfoList = DataBaseHelper.getInstance().query(qb);//查询出的数据集合
                            if (dbInfoList.size() > 0) {
                                ECGInfo info = dbInfoList.get(0);
                                if (FileUtils
                                        .checkFileExists(info.filterPath)) {//数据库记录的过滤文件是不是存在
                                    mEcgInfo = info;
                                    return Observable.just(info.filterPath);//返回过滤文件地址
                                } else if (FileUtils.checkFileExists(info.path)) {
                                    mEcgInfo = info;
                                    return Observable.just(info.path);
                                }
                            }
                            // Downloads the file, writes it to disk, inserts a record (which sets
                            // mEcgInfo) and emits the saved path.
                            return downEcg(ecgId);//下载ECG
                        }
                    })
                    .flatMap(new Function<String, ObservableSource<float[]>>() {
                        @Override
                        public ObservableSource<float[]> apply(String s) throws Exception {
                            if (FileUtils.checkFileExists(s)) {
                                if (s.contains(".ecg")) {//.ecg文件直接解析
                                    path = s;
                                    return decode(s);
                                } else if (s.contains(".data")) {//原始文件过滤生成新的.ecg文件并记录到数据库里
                                    path = s;
                                    mEcgInfo.path = s;
                                    dataFileFilter();
                                    DataBaseHelper.getInstance().insert(mEcgInfo);
                                    return decode(mEcgInfo.filterPath);
                                } else {
                                    throw new IOException(getString(R.string.wrong_file_type));
                                }
                            }
                            throw new IOException(getString(R.string.file_not_exist));
                        }
                    })
                    .compose(applyDestroyEvent())
                    .subscribe(new SampleObserver<float[]>() {
                        @Override
                        public void onNext(float[] floats) {
                            if (!isDestroyed()) {
                                dismissLoading();//取消dialog弹窗
                                if (floats.length > 0) {
                                    onDecode(floats);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XJKLog.i(TAG, e.getMessage());
                            if (!isDestroyed()) {
                                dismissLoading();
                                if (!TextUtils.isEmpty(path)) {
                                    if (!new File(path).delete()) {
                                        XJKLog.i(TAG, "文件解析异常 删除文件" + path);
                                    }
                                }
                                toast(R.string.file_analysis_failed);
                            }
                        }
                    });
        }

    }

    /**
     * Reads a whole ECG file synchronously and returns its samples. The header's sample ratio is
     * written to Config for onDecode to use, and the header's start time goes to mStartTime. The
     * data after the header is a sequence of big-endian 16-bit values; each is converted to a
     * voltage, and a trailing odd byte is dropped by the division by 2.
     */
    private Observable<float[]> decode(String path) throws IOException {
        File ecgFile = new File(path);
        FileInputStream fis = new FileInputStream(ecgFile);
        try {
        byte[] buffer = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
        int length = fis.read(buffer);
        byte[] head = FileHead.parseHead(buffer);
        ECGFileHeadV3 fileHead = new ECGFileHeadV3();
        fileHead.parse(head);
        Config.setSampleRatio(fileHead.fEcgSample);
        mStartTime = fileHead.startTime;
        // The header length is taken from the re-wrapped header, and the data buffer is sized as
        // the file length minus that header.
        int fileHeadLength = fileHead.wrap().length;
        ByteBuffer data = ByteBuffer.allocate((int) ecgFile.length() - fileHeadLength);
        // Expects the first read to return at least the header length; the bytes after the header
        // in that read are the first samples.
        data.put(buffer, fileHeadLength, length - fileHeadLength);
        while (-1 != (length = fis.read(buffer))) {
            data.put(buffer, 0, length);
        }
        ((Buffer) data).flip();
        // array returns the whole backing array, which holds exactly the data because the buffer
        // was allocated to its size.
        buffer = data.array();
        float[] ecgs = new float[buffer.length / 2];
        for (int i = 0; i < ecgs.length; i++) {
            int high = buffer[i * 2] & 0xff;
            int low = (int) buffer[i * 2 + 1] & 0xff;
            // Example: bytes 0x01,0x2C give 300, and bytes 0xFF,0xFE give -2, because the short
            // cast keeps the sign.
            short ecg = (short) (high << 8 | low);
            ecgs[i] = Utils.toEcgVoltage(Utils.getShowEcg(ecg));
        }

        return Observable.just(ecgs);
        } finally {
            fis.close();
        }
    }

    /**
     * Streams the file for the given id to disk and returns its path. The first chunk is read into
     * a header-sized buffer and parsed to get the sample ratio and start time, which name the
     * file. The whole stream, header included, is then written out and a database record is
     * inserted.
     */
    private Observable<String> downEcg(String id) {
        return HttpEngine.download().downFileById(id).flatMap(new Function<Responce, ObservableSource<String>>() {//从服务器把ECG文件下载到本地
            @Override
            public ObservableSource<String> apply(Responce responce) throws Exception {
                if (!HttpUtils.checkStreamType(responce)) {
                    throw new IOException("ContentType异常");
                }
                XJKLog.i(TAG, "contentLength=" + responce.getContentLength());
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    inputStream = responce.getInputStream();
                    byte[] buf = new byte[ECGFileHeadV3.V3_FILE_HEAD_LEN];
                    int length = inputStream.read(buf);
                    ECGFileHeadV3 fileHead = new ECGFileHeadV3();
                    // Fewer than 33 bytes in the first read is treated as a lost header, and the
                    // download fails.
                    if (length >= 33) {
                        byte[] head = FileHead.parseHead(buf);
                        fileHead.parse(head);
                        Config.setSampleRatio(fileHead.fEcgSample);
                    } else {
                        throw new IOException(getString(R.string.file_heard_to_short));//文件传输的时候数据头丢失
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(fileHead.startTime);
                    // The file name is 14 digits (year, month, day, hour, minute, second from the
                    // header's start time) plus an extension chosen by the data type. The month
                    // gets +1 because Calendar months start at 0.
                    String filePath = FileUtils.getSensorPath(fileHead.startTime) + File.separator
                            + String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
                            + FileInfo.getExtendNameByDataType(fileHead.byDataType);
                    File ecgFile = new File(filePath);
                    // An existing file of the same name is reused; FileOutputStream truncates it,
                    // so the new download replaces its contents.
                    if (ecgFile.exists() || ecgFile.createNewFile()) {
                        fos = new FileOutputStream(ecgFile);
                    } else {
                        throw new IOException(getString(R.string.create_file_failed));
                    }
                    fos.write(buf, 0, length);
                    while (-1 != (length = inputStream.read(buf))) {
                        fos.write(buf, 0, length);
                    }
                    insertDb(fileHead, ecgFile, id);
                    return Observable.just(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception is rethrown with only its message, so it reaches the
                    // subscriber's onError, which logs it and shows the analysis-failed toast.
                    throw new IOException(e.getMessage());
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Records a downloaded file. The id is stored as both id and url so a later lookup by ecgId
     * finds this row; md5, size and formatted start and end times come from the file and header.
     * The record is also kept in mEcgInfo.
     */
    private void insertDb(ECGFileHeadV3 fileHead, File file, String id) {
        ECGInfo info = new ECGInfo();
        info.id = id;
        info.path = file.getPath();
        info.url = id;
        info.md5 = SecurityUtils.md5(file);
        info.size = file.length();
        info.startTime = DateUtils.format_yyyyMMddHHmmss(fileHead.startTime);
        XJKLog.i("定位ECG时间异常", "定位ECG时间异常7：" + info.startTime);
        info.endTime = DateUtils.format_yyyyMMddHHmmss(fileHead.endTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.parse_yyyyMMddHHmmss(info.startTime));
        info.year = cal.get(Calendar.YEAR);
        // Packed date keys: month is year*100+month (six digits, yyyymm) and day is month*100+day
        // (eight digits, yyyymmdd), which allows range queries on plain integers.
        info.month = info.year * 100 + cal.get(Calendar.MONTH) + 1;
        info.day = info.month * 100 + cal.get(Calendar.DAY_OF_MONTH);
        String related_user_id = SharedUtils.getString("related_user");
        // The record belongs to the related user when one is set, and otherwise to the logged-in
        // user.
        if (related_user_id == null) {
            related_user_id = SharedUtils.getString("key_user_id");
        }
        info.userId = related_user_id;
        DataBaseHelper.getInstance().insert(info);
        mEcgInfo = info;
    }

    /**
     * Converts the raw file at mEcgInfo.path into an .ecg file at a path derived from it.
     * filterPath is set only after the filter reports success; a failure throws, so the record
     * keeps its previous filterPath.
     */
    private void dataFileFilter() throws IOException {
        //原始文件转换
        String filterPath = FileInfo.getEcgPathByFileHead(mEcgInfo.path);
        ECGECGDataFilter filter = new ECGECGDataFilter();
        mFilter = filter;
        filter.setOutPut(filterPath);
        if (!filter.filter(mEcgInfo.path)) {
            throw new IOException(getString(R.string.original_file_filter_failed));
        }
        mEcgInfo.filterPath = filterPath;
    }

    /**
     * Stores the samples and splits them into blocks. With a sample ratio of 250, mBlockSize = 50
     * / 25 * 250 = 500; 1234 points then give ceil(1234 / 500) = 3 blocks, the last one holding
     * 234 points.
     */
    private void onDecode(float[] floats) {
        mPoints = floats;
        int ecgRatio = (int) Config.getSampleRatio();
        XJKLog.e("波形异常", "当前采样率4：" + ecgRatio);
        mBlockSize = (int) (50 / mWalkSpeed * ecgRatio);
        mBlockCount = (int) Math.ceil(mPoints.length * 1.0f / mBlockSize);
        mEcgAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
        //设置Ecg上的时间
        if (mEcgTimeTv != null && mEcgInfo != null) {
            if (!TextUtils.isEmpty(mEcgInfo.startTime)) {
                // Shows the first ten characters of the stored start time above the ECG.
                mEcgTimeTv.setText(mEcgInfo.startTime.substring(0, 10));
            } else {
                mEcgTimeTv.setText("");
            }
        }
    }

    /**
     * Enables sending once the detail has set iscor and a consult source exists. The value "1"
     * itself is checked only in onClick.
     */
    private void enableSendButtonOnInitDataOk() {
        boolean enable = iscor != null && (mConsultInfo != null || mConsultIdInfo != null);//回复按钮是不是可用
        if (enable) {
            enableSendButton(true);
        } else {
            enableSendButton(false);
        }
    }
    /**
     * Posts the trimmed input as a reply when iscor is "1". The button is disabled before the
     * request and re-enabled on success, failure and error alike. On success a local entry of type
     * 0 (own message) is appended, using the input's current text, and the input is cleared.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cousnsel_detail_save_bt:
                String content = mEtInput.getText().toString().trim();
                if (StringUtils.equals("1", iscor)) {
                    if (TextUtils.isEmpty(content)) {
                        toast(R.string.reply_content_cannot_empty);//回复内容不能为空
                        return;
                    }
                    ObserverHandler<Result<MessageInfo>> handler = new ObserverHandler<Result<MessageInfo>>(this) {
                        @Override
                        public void success(Result<MessageInfo> messageInfoResult) {
                            MessageInfo info = messageInfoResult.result;
                            ConsultMessageInfo messageInfo = new ConsultMessageInfo();
                            messageInfo.id = info.id;
                            messageInfo.sendTime = info.time;
                            UserInfo userInfo = UserModel.getLocalUserInfo();
                            if (userInfo != null) {
                                messageInfo.photo = userInfo.photo;
                            }
                            messageInfo.context = mEtInput.getText().toString().trim();
                            mEtInput.setText("");
                            messageInfo.type = 0;
                            list.add(messageInfo);
                            mAdapter.notifyDataSetChanged();
                            enableSendButton(true);
                        }

                        @Override
                        public void failed(Result<MessageInfo> messageInfoResult) {
                            super.failed(messageInfoResult);
                            enableSendButton(true);
                        }

                        @Override
                        public void error(Throwable e) {
                            super.error(e);
                            enableSendButton(true);
                        }
                    };

                    enableSendButton(false);//变成不可用状态
                    if (mConsultInfo != null) {
                        HttpEngine.api().addConsultInfo(mConsultInfo.counselId, content, "0", "-1", 0)//这个是回复详情信息
                                .compose(applyDestroyEvent())
                                .subscribe(handler);
                    } else if (mConsultIdInfo != null) {
                        HttpEngine.api().addConsultInfo(mConsultIdInfo.id, content, "0", "-1", 0)
                                .compose(applyDestroyEvent())
                                .subscribe(handler);
                    } else {//这里不应该走来
                        // With no consult source the user is told to re-enter from a list, and the
                        // button is re-enabled.
                        toast(R.string.data_outdates_please_in_by_consult_list);//请从会诊列表或最近会诊重新进入
                        enableSendButton(true);
                    }
                }
                break;
        }
    }

    private void enableSendButton(boolean enable) {
        if (cousnselDetailSaveBt != null) {
            cousnselDetailSaveBt.setEnabled(enable);
        }
    }

    /**
     * Message rows: type 0 is drawn on the right as the user's own message, and any other type on
     * the left as the doctor's.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ConsultMessageInfo info = list.get(i);
            Holder holder;
            // A new row inflates its Holder, which stores itself as the view tag; a recycled row
            // gets its Holder back from that tag.
            if (view == null) {
                view = View.inflate(viewGroup.getContext(), R.layout.item_counsel_detail, null);
                holder = new Holder(view);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.mDate.setText(info.sendTime);
            // Both sides' visibility is set on every bind because a recycled row may have shown
            // the other side.
            if (info.type == 0) {//本人消息
                holder.mpContext.setText(info.context);
                BitmapUtils.loadXjkPic(info.photo, viewGroup.getContext(), holder.mpHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
                holder.mdContext.setVisibility(View.GONE);
                holder.mdHead.setVisibility(View.GONE);
                holder.mpContext.setVisibility(View.VISIBLE);
                holder.mpHead.setVisibility(View.VISIBLE);
            } else {//医生的消息
                holder.mdContext.setText(info.context);
                BitmapUtils.loadXjkPic(info.photo, viewGroup.getContext(), holder.mdHead, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
                holder.mdContext.setVisibility(View.VISIBLE);
                holder.mdHead.setVisibility(View.VISIBLE);
                holder.mpContext.setVisibility(View.GONE);
                holder.mpHead.setVisibility(View.GONE);
            }
            return view;
        }

        class Holder {
            TextView mDate;
            ImageView mdHead;
            TextView mdContext;
            TextView mpContext;
            ImageView mpHead;

            public Holder(View view) {
                mDate = (TextView) view.findViewById(R.id.item_counsel_detail_time);
                mdHead = (ImageView) view.findViewById(R.id.item_counsel_detail_left_icon);
                mdContext = (TextView) view.findViewById(R.id.item_counsel_detail_left_content);
                mpContext = (TextView) view.findViewById(R.id.item_counsel_detail_right_content);
                mpHead = (ImageView) view.findViewById(R.id.item_counsel_detail_right_icon);
                view.setTag(this);
            }
        }
    }

    /**
     * One item per block: item n draws mBlockSize samples starting at n * mBlockSize. The count is
     * 0 until onDecode has run, so nothing is drawn before decoding.
     */
    class EcgAdapter extends RecyclerView.Adapter<EcgAdapter.EcgBlockHolder> {//数据源是mPoints
        @Override
        public EcgBlockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ECGBlockView ecgBlockView = new ECGBlockView(parent.getContext());
            ecgBlockView.setUnit(mUnit)
                    .setStartTime(mStartTime)
                    .setLayoutParams(new ViewGroup.LayoutParams((int) (50 * mUnit), ViewGroup.LayoutParams.MATCH_PARENT));
            return new EcgBlockHolder(ecgBlockView);
        }

        @Override
        public void onBindViewHolder(EcgBlockHolder holder, int position) {
            // Example: with a block size of 500, position 2 draws samples from offset 1000.
            holder.mView.setGain(mGain)
                    .setWalkSpeed(mWalkSpeed)
                    .setPointCount(mBlockSize)
                    .setData(mPoints, position * mBlockSize, false);
        }

        @Override
        public int getItemCount() {
            return mBlockCount;
        }

        class EcgBlockHolder extends RecyclerView.ViewHolder {
            ECGBlockView mView;

            EcgBlockHolder(View itemView) {
                super(itemView);
                mView = (ECGBlockView) itemView;
            }
        }
    }
}
