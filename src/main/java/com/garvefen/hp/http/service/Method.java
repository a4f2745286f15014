/*
 * Holds the relative server paths used by the request service interfaces and builds the common
 * parameter map attached to requests. getCommon fills fixed client identifiers, adjusts the app
 * type from the last connected device, then consults four exception lists, filled once by the
 * static blocks, to decide whether the timestamp, security code, user id and access token are
 * added for a given path. checkNeedLogin answers separately, from a fifth list, whether a path may
 * be called without a logged-in user. The lists hold exact path strings, so a path only matches if
 * it equals one of these constants.
 */
package com.garvefen.hp.http.service;

import android.text.TextUtils;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP接口 (服务器提供的功能接口名)
 */

public class Method {
    /**
     * Package-private constants are read by the service interfaces in this package through their
     * request annotations; the public ones can also be referenced from outside it.
     */
    static final String CHANGE_PWD = "userService/user/updatePwd";// 密码修改

    static final String BT_GATHER = "userService/device/saveBluetoothCollect";// 保存蓝牙采集

    static final String FETCH_COUPON = "payService/fetchCoupon.do";// 钱包 领取优惠券
    public static final String ADD_DOCTOR = "userService/interrogation/addDoctor";// 添加/新增我的医生
    static final String DELETE_DOC = "userService/interrogation/deleteDoctor";// 删除我的医生

    /**
     * LOGIN, REGISTER, GET_CODE, RESET_PWD and SYNC_TIMESTAMP are referenced by both the login
     * list and the parameter lists in the static blocks, so changing one of these strings changes
     * both behaviours.
     */
    static final String LOGIN = "userService/user/pwdLogin";// 密码登录
    static final String REGISTER = "userService/user/register";// 注册
    static final String GET_CODE = "userService/code/getCode";// 验证码
    static final String RESET_PWD = "userService/user/resetPwd";// 密码重置
    /**
     * CHANGE_PWD and PWD_VERIFY appear only in IGNORE_LOG_IN, so their requests still carry time,
     * security, user id and access token.
     */
    static final String PWD_VERIFY = "userService/user/pwdVerify";// 验证密码

    static final String UPDATE_PHONE = "userService/code/updatePhone";// 修改手机号

    static final String SYNC_TIMESTAMP = "userService/common/synTimestamp";// 同步时间戳
    static final String UPDATE_CURRENT_CONNECTION_DEVICE_STATUS = "userService/device/updateCurrentConnectDeviceStatus";// 同步当前连接设备与手机状态
    public static final String DEBUG_INNER_QUERY_BASE_URL = "userService/common/getSystemBaseUrl";// 获取后台地址配置
    static final String APP_VER = "userService/common/queryFakerVersion";// 获取版本
    static final String SYNC_JPUSH_REGITRATION_ID = "userService/user/updateRegisterId";// 同步极光设备号
    static final String SYNC_DATA = "userService/common/synData";// 同步数据接口
    static final String GET_UNREAD_MESSAGE_COUNT = "userService/inform/getUnreadCount";// 获取未读消息数目

    static final String GET_MESSAGE_SET_STATUS = "userService/inform/getInformStatus";// 获取消息设置状态
    static final String UPDATE_MESSAGE_STATUS = "userService/inform/updateInformStatus";// 更新消息设置状态
    static final String GET_MESSAGE_LIST = "userService/inform/getInformList";// 获取消息接口

    static final String CLEAR_MESSAGE = "userService/inform/clearInformList";// 清空消息
    static final String UPDATE_MESSAGE_READ_STATUS = "userService/inform/updateReadStatus";// 更新消息已读状态

    /**
     * Same path as GET_MESSAGE_LIST; both names reach one endpoint.
     */
    static final String GET_INFORM_LIST = "userService/inform/getInformList";// 消息列表

    static final String GET_RELATED_USER = "userService/user/queryAssociationUser";// 查询关联用户
    static final String DEL_RELATED_USER = "userService/user/deleteAssociationUser";// 删除关联用户
    static final String ADD_RELATED_USER = "userService/user/associationUser";// 添加关联用户
    public static final String REMOVE_USER = "userService/user/removeUser"; // 删除用户
    /**
     * EXIT is listed in IGNORE_LOG_IN only, so a logout request still carries time, security, user
     * id and access token.
     */
    static final String EXIT = "userService/user/exit";// 退出
    static final String GET_WATCH = "userService/device/queryWatch";// 获取已绑定设备
    static final String BOUND_WATCH = "userService/device/bindManyDevice";// 绑定多个设备
    static final String UNBOUND_WATCH = "userService/device/unBindManyDevice";// 解绑多个设备
    static final String UPDATE_USER_INFO = "userService/user/updateUserInfo";// 更新用户信息
    static final String GET_USER_INFO = "userService/user/queryUserInfo";// 获取用户信息
    static final String SAVE_FEEDBACK = "userService/common/saveFeedback";// 保存意见反馈
    static final String IM_TOKEN = "userService/user/getRongYunToken";// 获取聊天服务token
    static final String GET_USER_BY_CODE = "userService/code/queryDynamicUser";// 通过用户二维码获取用户
    public static final String GET_DOC_INFO_BY_QRCODE = "userService/code/queryDynamicDoctor";// 通过医生二维码获取医生
    public static final String QUERY_AD_LIST = "userService/user/queryAdvertList"; //查询广告列表
    static final String ADD_RECORD = "eventService/archive/addArchive";// 添加病例
    static final String DELETE_RECORD = "eventService/archive/deleteArchive";// 删除病例
    static final String UPDATE_RECORD = "eventService/archive/updateArchive";// 更新病例
    static final String GET_RECORD = "eventService/archive/queryArchive";// 获取病例
    static final String QUERY_RECORD_BY_ID = "eventService/archive/queryArchiveById";// 获取单个病例
    static final String GET_ACCESSORY = "eventService/archive/selectClassifies";// 获取病例类型
    static final String GET_SYMPTOM = "eventService/counsel/selectSymptom";// 获取症状
    static final String GET_SYMPTOM_DURATION = "eventService/counsel/selectDuraction";// 获取症状持续时间
    static final String GET_CONSULT_ATTA = "eventService/counsel/counselAtta";// 获取会话附件列表
    /**
     * Same path as GET_SYMPTOM.
     */
    static final String GET_PUBLIC_SYMPTOM_TAG = "eventService/counsel/selectSymptom";// (获取详情数据标签-公共)
    static final String QUERY_TIMER_CLOCK_LIST = "eventService/clock/queryTimerClockList";// 获取设备定时计划列表
    static final String CREATE_TIMER_CLOCK = "eventService/clock/createTimerClock";// 添加设备定时计划
    static final String QUERY_TIMER_CLOCK_INFO = "eventService/clock/queryTimerClockInfo";// 查询单个计划详情
    static final String UPDATE_TIMER_CLOCK_INFO = "eventService/clock/updateTimerClockInfo";// 修改计划
    static final String DELETE_TIMER_CLOCK_INFO = "eventService/clock/deleteTimerClock";// 删除计划
    static final String CONSULT_DOC = "eventService/counsel/counselDoctor";// 咨询医生
    static final String GET_CONSULT_INFO = "eventService/counsel/queryCounselInfo";// 获取单个会话详情
    static final String CLOSE_CONSULT = "eventService/counsel/closeCounsel";// 关闭会话
    static final String ADD_CONSULT_INFO = "eventService/counsel/addCounselDetail";// 添加会话信息
    static final String DELETE_CHAT_IMG_ATTA = "eventService/counsel/deleteCounselAtta";// 删除会话信息图片附件
    /**
     * Same path as UPDATE_MESSAGE_READ_STATUS.
     */
    static final String UPDATE_READ_STATUS = "userService/inform/updateReadStatus";// 更新点击状态
    static final String ADD_HEALTH_WEEKLY_SHARE_RECORD = "eventService/file/addHealthWeeklyShareRecord";// 添加健康周报分享记录
    static final String APPRAISE_DOCTOR = "userService/appraise/appraiseDoctor";// 评价医生
    static final String UPDATE_CONSULT_READ_STATUS = "eventService/counsel/updateCounselReadStatus";// 更新当前用户查看该问诊的时间
    public static final String QUERY_ECG_INFO_BY_FILE = "eventService/telepathy/queryFile";
    static final String COMMON_UPLOAD_FILE = "zuul/eventService/file/fileUpload";// 通用文件上传
    /**
     * Same path as COMMON_UPLOAD_FILE; UploadService.uploadFile still posts to it, so the two
     * values stay in step.
     */
    @Deprecated
    static final String UPLOAD = "zuul/eventService/file/fileUpload";// 文件上传
    static final String DOWNLOAD = "eventService/file/download";// 文件下载
    static final String DOWNLOADBYTYPE = "eventService/file/downloadByType";// 按类型下载文件
    static final String DOWNLOADEHRORDHR = "eventService/file/downloadEhrOrDhr";// 下载EHR或DHR文件
    static final String WATCH_VERSION_UPLOAD = "userService/device/updateUserAppVersion";// 上传手表版本
    static final String UPDATE_BP = "eventService/blood/upateBloodPressure";// 修改血压信息
    static final String DELETE_BP = "eventService/blood/deleteBloodPressure";// 删除血压信息
    static final String GET_BP = "eventService/blood/queryBloodPressure";// 查询血压信息
    static final String GET_BY_DATE = "eventService/blood/queryBloodPressureByTime";// 按时间查询血压信息
    static final String ADD_BP = "eventService/blood/addBloodPressure";// 添加血压信息
    static final String GET_MY_ADVICE = "eventService/advice/queryAdviceList";// 我的建议列表
    static final String GET_ECG_LIST = "eventService/telepathy/queryTelepathyV1"; // v1拉取心电数据列表
    public static final String ECG_REPORT_LIST = "eventService/telepathy/queryECGReportList"; // 查询心电分析结果列表
    static final String ECG_24_HOUR_INFO = "eventService/telepathy/queryTx3allFileList"; // 查询24小时心电信息
    public static final String PPG_FILE_LIST = "file-web/common/file/all-ppg-info"; // 拉取ppg文件列表
    /**
     * Same path as GET_PPG_LIST.
     */
    public static final String QUERY_GRN_LIST = "eventService/telepathy/queryGrnFileList";// 查询grn列表
    static final String GET_ECG_NUM = "eventService/telepathy/queryECGNum"; // 获取上传心电图状况
    static final String UPDATE_ECG_BASE_INFO = "eventService/telepathy/modifyTelepathy"; // 更新心电图基本信息
    static final String DELETE_ECG_BASE_INFO = "eventService/telepathy/deleteEcgBatch"; // 删除心电图基本信息
    public static final String CONFIRM_AF = "eventService/telepathy/modifyAnalysisResult"; // 修改分析结果
    public static final String CONFIRM_PAY_STATUS_PUBLIC = "payService/public/comfirmPublicPayStatus"; // 轮询订单支付结果
    public static final String GENERATOR_PUBLIC_ORDER = "payService/public/generatorPublicPayOrder"; // 生成公有支付订单
    static final String BATCH_MODIFY_ECG_INFO = "eventService/telepathy/batchModifyEcgInfo"; // 批量修改心电图信息
    static final String GET_DYNAMIC_CODE = "userService/code/getDynamicCode"; // 获取动态二维码
    static final String ADDAF_PHOTO = "eventService/telepathy/updateECGImg"; // 上传心电图
    static final String UPLOAD_FILE = "zuul/eventService/XlFile/xlFileUpload"; // 上传PPG文件
    static final String ADD_ECG_DATA = "v1/uploadData"; // 上传心电图
    static final String ANALYSE_ECG = "eventService/telepathy/analysisFile"; // 请求分析心电图
    static final String CHECK_WATCH_SYSTEM_UPDATE = "userService/common/verifySystemUpgrade";// 检测手表固件系统
    static final String ADD_NOTE = "eventService/notepad/addNotepad"; // 添加记事本
    static final String GET_NOTE = "eventService/notepad/queryNotepad"; // 获取记事本
    static final String UPDATE_NOTE = "eventService/notepad/updateNotepad"; // 修改记事本
    static final String DELETE_NOTE = "eventService/notepad/deleteNotepad"; // 删除记事本
    static final String UPDATE_ADVICE_STATUS = "eventService/advice/updateAdviceReadFlag";//修改建议点击状态
    static final String GET_FOLLOW_UP_LIST = "eventService/visit/queryVisitList";
    static final String GET_FOLLOW_UP_DETAILS = "eventService/visit/queryVisitById";
    static final String UPDATE_FOLLOW_DETAILS = "eventService/visit/updateVisitPlan";
    static final String UPDATE_FOLLOWUP_READ_FLAG = "eventService/visit/updateVisitPlanReadFlag";
    static final String QUERY_CONSULT_LIST_BY_USER = "eventService/counsel/queryCounselListGroupByUser";//grouped query counsel list by user
    static final String QUERY_CONSULT_HISTORY_LIST_BY_USER = "eventService/counsel/queryCounselHistoryByUserId";//单个用户的会话历史记录
    static final String QUERY_DOCTOR_DETAIL = "userService/doctor/queryDoctorDetail";//query doctor detail
    public static final String QUERY_DOC_TEAM_LIST = "userService/dcTeam/queryDcTeamList";//query doctor team list
    static final String QUERY_DOCTOR_COST = "userService/doctor/queryDoctorInfo";//查询医生费用
    static final String GENERATOR_ORDER_BY_CONSULTING = "payService/generatorSecondOrder.do";//会话中再次生成订单
    static final String GET_CONSULT_LIST = "eventService/counsel/queryCounselList";//query single consult list
    static final String DELETE_COUNSEL = "payService/deleteCounsel.do";//删除订单
    /**
     * Unlike most entries this path begins with a slash, as do MANUFACTURER_GET_TEST_ITEM_CONFIG,
     * QUERY_WEATHER and GET_AQI_BY_LOCATION; none of them appears in the ignore lists.
     */
    static final String DELETE_ORDER = "/eventService/counsel/deleteUnPayCounsel";//删除未支付会话
    static final String CONSULT_ORDER_LIST = "payService/consultOrderList.do";//咨询订单列表
    static final String QUERY_USER_COUPONLIST = "payService/queryUserCouponList.do";//查询用户优惠券列表
    static final String WAIT_FOR_GET_COUPON_LIST = "payService/getWaitingFetchCouponList.do";//获取待领取优惠券列表
    static final String QUERY_ORDER_DETAIL = "payService/order/queryOrderDetail.do";//查询订单详情
    static final String QUERY_ORDER_INFO = "payService/order/queryOrderInfo.do";//查询订单信息
    static final String ORDER_FEED_BACK = "payService/order/complainOrder.do";//订单反馈
    static final String GENERATOR_ORDER = "payService/generatorOrder.do";//订单生成
    static final String QUERY_ORDER_STATUS = "payService/findOrderStatus.do";//订单查询
    static final String UPDATE_ECG_FOR_UPGRADEVIP = "payService/vip/uploadEcgToVipUser";//会员上传心电图
    static final String ADD_ATTA_INFO = "eventService/counsel/AddCounselAtta";//添加会话附件信息
    static final String ADD_INSPECTION_PROJECT = "eventService/visit/addInspectionProject";//添加检查项目
    static final String PAY_GENERATOR_ORDER = "payService/wxPayGeneratorOrder.do";//微信支付接入
    static final String CONFIRM_PAY_SUCCESS = "payService/comfirmPaySuccess.do";//微信、支付宝、支付结果确认
    static final String GET_ALIPAY_LOGIN_RESULT = "payService/pay/alipayUserInfoShare";//支付宝登录结果
    static final String QUERY_CONSUTL_FILES_FEE = "payService/queryDoctorCounselFileFee.do";//(询问医生) 查询医生文件咨询收费费用
    static final String IS_LOG_UPLOAD = "userService/user/isUploadLog";//查询是否需要上传日志
    public static final String UPDATE_PATIENT_FOLLOW_READ_FLAG = "eventService/visit/updateInspectionProjectReadFlag";//更新用户检查项目点击标记
    public static final String MANUFACTURER_GET_TEST_ITEM_CONFIG = "/eventService/telepathy/queryInspection";//获取测试项目
    static final String ACTIVATION_VIP_CARD = "userService/vip/activateVip";//卡券激活VIP
    static final String QUERY_TRANSACTION_RECORD = "payService/queryCashFLow.do";//查询交易记录
    public static final String QUERY_RENT_INFO = "userService/user/queryLeaseOrderByDeviceNumber";//根据手表编号查询租赁信息
    static final String GET_RECOMMEND_DOCTOR_LIST = "userService/interrogation/recommendDoctorList"; //获取推荐医生列表
    public static final String WATCH_AF_REPORT = "eventService/telepathy/insertPPGDisease";//watch ppg report
    public static final String DELETE_CONSULT_MESSAGE = "eventService/counsel/deleteCounselDetail";//删除消息
    public static final String RECALL_CONSULT_MESSAGE = "eventService/counsel/recallCounselDetail";//撤回消息
    static final String GENERATE_ORDER = "payService/vip/generatedWxOrAliPayTempOrder";//支付宝、微信统一下单
    public static final String GENERATOR_WX_ALIPAY_PUBLIC_ORDER = "payService/public/generatedWxOrAliPayPublicPrepay";//公有预支付订单
    static final String CONFIRM_PAY_VIP_SUCCESS = "payService/vip/comfirmVipPayStatus";//查询VIP支付结果
    public static final String UPDATE_NEW_FOLLOW_READ_FLAG_BY_PATIENT_ID = "eventService/visit/updateNewVisitPlanReadFlagByPatientId";//(新版随访点击) 更新是否更新过患者点击标记
    static final String GET_MY_DOC = "userService/interrogation/queryMyDoctorList";//获取我的医生
    static final String QUERY_COUNSEL_STATUS = "eventService/counsel/queryCounselStatus";//查询诊疗状态
    public static final String CALCULATE_COUPON_COST = "payService/public/calculatePublicCouponCost";//查询优惠券费用
    public static final String QUERY_REPORTS = "eventService/report/ownReports";//查询报告
    public static final String SUBMIT_REPORT = "eventService/report/submitReport";//提交报告
    public static final String CANCEL_REPORTS = "eventService/report/cancelReport";//取消报告
    public static final String QUERY_DISEASE_CONFIG = "userService/user/queryServiceControlSwitchList";//疾病列表
    static final String QUERY_CHECK_ADVICE_LIST = "eventService/advice/queryPatientAdvice";//(新版随访点击) 检查或建议列表
    static final String QUERY_VIP_STATUS = "userService/vip/queryVipStatus";
    public static final String QUERY_DC_TEAM_MEMBER_LIST = "userService/dcTeam/queryTeamMemberUserList";
    public static final String QUERY_UNFINISH_CONSULT_NUM = "eventService/counsel/queryUnFinishCounselNum";//未完成会话的总数
    public static final String DELETE_JPUSH_ALIAS = "eventService/push/deleteAlias";//删除极光别名
    public static final String WATCH_UPDATE_FAIL = "userService/common/reportAlarm";//手表升级失败
    /**
     * FRESH_ACCESS_TOKEN is in all four parameter lists but not in IGNORE_LOG_IN, so getCommon
     * adds only the fixed keys, login user type and nonce, while checkNeedLogin still reports that
     * it needs a login.
     */
    public static final String FRESH_ACCESS_TOKEN = "userService/user/freshAccessToken";//刷新access token
    public static final String GET_WEATHER = "userService/weather/getWeatherByCity";//getWeather client
    public static final String GET_AQIBYCITY = "userService/weather/getAqiByCity";//get weather
    public static final String QUERY_WATCH_TXJ_PAIR_USING = "userService/user/queryWacthMapTxj";//查询手表绑定血压计
    public static final String QUERY_EXPERT_READ_ECG_FEE = "userService/doctor/queryDoctorAnalysisEcgFeeList";//查询专家解读费
    public static final String QUERY_WEATHER = "/userService/weatherNew/queryWeather";
    public static final String GET_AQI_BY_LOCATION = "/userService/weatherNew/queryAirQuality";

    public static final String QUERY_WAIT_FETCH_COUPON = "payService/devicecoupon/queryWaitingFetchDeviceCouponListForUser";//查询待领取商品-券列表
    public static final String FETCH_DEVICE_COUPON = "payService/devicecoupon/FetchDeviceCouponForUser";//领取商品-券
    public static final String QUERY_USER_DEVICE_COUPON = "payService/devicecoupon/queryFetchDeviceCouponListForUser";//用户临时查询符合条件的商品-券
    static final String QUERY_RENEW_LIST = "userService/vip/queryVipRenewList";//用户vip续费列表
    public static final String GET_PPG_LIST = "eventService/telepathy/queryGrnFileList";//心率列表信息

    // 无需登录的接口
    private static final List<String> IGNORE_LOG_IN = new ArrayList<>();

    // 不加时间戳的接口
    private static final List<String> IGNORE_TIMESTAMP = new ArrayList<>();
    // 不加安全验证码的接口
    private static final List<String> IGNORE_SECURITY = new ArrayList<>();
    // 不加用户id的接口
    private static final List<String> IGNORE_USER_ID = new ArrayList<>();
    // 不加access token的接口
    private static final List<String> IGNORE_ACCESS_TOKEN = new ArrayList<>();

    static {
        // Each entry switches one parameter off for that exact path. Resulting cases:
        // SYNC_TIMESTAMP gets no time, security or access token but does get the user id;
        // FRESH_ACCESS_TOKEN gets none of the four; LOGIN gets a time but no security, user id or
        // access token; REGISTER, GET_CODE and RESET_PWD get time and user id but no security, and
        // REGISTER also no token; UPDATE_PHONE omits only the user id.
        IGNORE_TIMESTAMP.add(SYNC_TIMESTAMP);
        IGNORE_TIMESTAMP.add(FRESH_ACCESS_TOKEN);
        IGNORE_SECURITY.add(SYNC_TIMESTAMP);
        IGNORE_SECURITY.add(LOGIN);
        IGNORE_SECURITY.add(GET_CODE);
        IGNORE_SECURITY.add(REGISTER);
        IGNORE_SECURITY.add(RESET_PWD);
        IGNORE_SECURITY.add(FRESH_ACCESS_TOKEN);
        IGNORE_USER_ID.add(UPDATE_PHONE);
        IGNORE_USER_ID.add(FRESH_ACCESS_TOKEN);
        IGNORE_USER_ID.add(LOGIN);
        IGNORE_ACCESS_TOKEN.add(SYNC_TIMESTAMP);
        IGNORE_ACCESS_TOKEN.add(LOGIN);
        IGNORE_ACCESS_TOKEN.add(REGISTER);
        IGNORE_ACCESS_TOKEN.add(FRESH_ACCESS_TOKEN);
    }

    static {
        // Paths that checkNeedLogin reports as callable without a login; only this list is
        // consulted there, independent of the parameter lists above.
        IGNORE_LOG_IN.add(SYNC_DATA); //同步数据
        IGNORE_LOG_IN.add(SYNC_TIMESTAMP); //同步时间戳
        IGNORE_LOG_IN.add(LOGIN);
        IGNORE_LOG_IN.add(EXIT);
        IGNORE_LOG_IN.add(QUERY_AD_LIST);//指导页
        IGNORE_LOG_IN.add(GET_CODE);
        IGNORE_LOG_IN.add(REGISTER);
        IGNORE_LOG_IN.add(RESET_PWD);
        IGNORE_LOG_IN.add(CHANGE_PWD);
        IGNORE_LOG_IN.add(PWD_VERIFY);
    }

    /**
     * Builds a new map on every call. url may be a full address or a relative path; the ignore
     * lists are checked against the stripped path, while the security code is computed from the
     * original url together with the same time value.
     */
    public static Map<String, String> getCommon(String url) {
        // At most nine keys are added (clientType, xjkAppType, time, security, id, uid,
        // loginUserType, accessToken, nonce), which fits an initial capacity of 16 under the
        // default 0.75 load factor without resizing.
        Map<String, String> map = new HashMap<>(16);
        map.put("clientType", "1");
        // Default app type, overwritten below for two device types only; no stored device, or any
        // other type, keeps it.
        map.put("xjkAppType", "12");
        DeviceInfo current = XJKDeviceManager.getLastDeviceInfo();
        if (current != null) {
            // The type is derived from the stored device number; when getLastDeviceInfo returns
            // null this whole block is skipped.
            int type = XJKDevice.getDeviceTypeById(current.number);
            switch (type) {
                // Only these two device types change the value; the switch has no default branch.
                case XJKDevice.XJK_DEVICE_TXJ3_RXD:
                    map.put("xjkAppType", "30");
                    break;
                case XJKDevice.XJK_DEVICE_JKCARE:
                    map.put("xjkAppType", "20");
                    break;
            }
        }
        String path;
        // String.replace removes every occurrence, so a url made of the version prefix followed by
        // LOGIN becomes exactly LOGIN and hits the ignore lists; a url without the prefix is
        // compared as given.
        if (url.contains(HttpConfig.getVersionUrl())) {
            path = url.replace(HttpConfig.getVersionUrl(), "");
        } else {
            path = url;
        }
        // Security depends on time, so it is computed only inside this branch: a path that skips
        // the timestamp never gets a security value either, whatever IGNORE_SECURITY says.
        if (checkNeedTimestamp(path)) {
            String time = null;
            // A failure to obtain the timestamp is printed and swallowed; the map still gets a
            // time key whose value is null, and getSecurity is then called with null.
            try {
                time = HttpUtils.getTimestamp();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            map.put("time", time);
            if (checkNeedSecurity(path)) {
                // Passes the original url, not the stripped path, with the same time string placed
                // in the map.
                map.put("security", HttpUtils.getSecurity(url, time));
            }
        }
        if (checkNeedUserId(path)) {
            // If getString returns null neither key is added; otherwise the same value is sent
            // under both id and uid.
            String userId = SharedUtils.getString("key_user_id");
            if (userId != null) {
                map.put("id", userId);
                map.put("uid", userId);
            }
        }

        // The stored type defaults to -1, so the key is omitted until a non-negative type is
        // saved; a stored 0 is sent.
        if (getLoginUserType() >= 0) {
            map.put("loginUserType", String.valueOf(getLoginUserType()));
        }
        if (checkNeedAccessToken(path)) {
            // Unlike the user id there is no null check here: whatever getString returns,
            // including null, is put under accessToken.
            map.put("accessToken", SharedUtils.getString("key_access_token"));
        }
        // 添加nonce支持
        map.put("nonce", UUID.randomUUID().toString());
        // The returned map holds at least clientType, xjkAppType and nonce; the nonce is a fresh
        // random UUID per call, so maps built for the same url differ in that key.
        return map;
    }

    /**
     * All four checks return true for an empty path, so such a request gets every parameter;
     * otherwise the parameter is added unless the path equals a list entry exactly.
     */
    private static boolean checkNeedTimestamp(String url) {
        return TextUtils.isEmpty(url) || !IGNORE_TIMESTAMP.contains(url);
    }

    private static boolean checkNeedSecurity(String url) {
        return TextUtils.isEmpty(url) || !IGNORE_SECURITY.contains(url);
    }

    private static boolean checkNeedUserId(String url) {
        return TextUtils.isEmpty(url) || !IGNORE_USER_ID.contains(url);
    }

    private static boolean checkNeedAccessToken(String url) {
        return TextUtils.isEmpty(url) || !IGNORE_ACCESS_TOKEN.contains(url);
    }

    /**
     * Returns -1 when no type is stored, which getCommon treats as absent.
     */
    private static int getLoginUserType() {
        return SharedUtils.getInt("key_login_user_type", -1);
    }

    /**
     * Unlike the parameter checks, this compares url as passed, without stripping the version
     * prefix or treating empty specially; an empty string is not in the list, so it returns true.
     */
    public static boolean checkNeedLogin(String url) {
        return !IGNORE_LOG_IN.contains(url);
    }

}
