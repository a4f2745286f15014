/*
 * Declares the app's remote API as one Java interface: each abstract method stands for one POST
 * endpoint, with the path in @POST and each argument bound to a named request field by @Param, or
 * supplied as a whole map through @ParamObject. Most methods return an RxJava Observable that
 * emits a Result wrapper around the decoded payload, so a caller subscribes to get the outcome of
 * one request. Three methods, syncTimestamp, freshAccessToken and addConsultInfoSycn, return the
 * project's Call type instead. The endpoints cover accounts and tokens, watch pairing, blood
 * pressure, consultations, ECG and PPG files, payments and coupons, notifications, follow-up
 * plans, archives, notes and weather. The interface holds no state and enforces no call order;
 * several server paths are declared more than once with different field sets or payload types.
 */
package com.garvefen.hp.http.service;

import com.mivatec.lororutil.annotation.AsJson;
import com.mivatec.lororutil.annotation.Header;
import com.mivatec.lororutil.annotation.POST;
import com.mivatec.lororutil.annotation.Param;
import com.mivatec.lororutil.annotation.ParamObject;
import com.mivatec.lororutil.annotation.UrlEnCode;
import com.mivatec.lororutil.http.RequestParams;
import com.garvefen.hp.app.ppg.PPGListResult;
import com.garvefen.hp.app.todo.TimerClockInfo;
import com.garvefen.hp.entity.AFReportResult;
import com.garvefen.hp.entity.AdInfo;
import com.garvefen.hp.entity.AqiInfo;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DiseaseConfigEntity;
import com.garvefen.hp.entity.DoctorCostEntity;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.http.bean.response.AccessTokenInfo;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.AppInfo;
import com.garvefen.hp.http.bean.response.BPInfo;
import com.garvefen.hp.http.bean.response.ConsultAttaInfo;
import com.garvefen.hp.http.bean.response.ConsultDetailInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ConsultOrderInfo;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.CouponCostInfo;
import com.garvefen.hp.http.bean.response.CouponInfo;
import com.garvefen.hp.http.bean.response.DcTeamMemberInfo;
import com.garvefen.hp.http.bean.response.DeviceCouponInfo;
import com.garvefen.hp.http.bean.response.DeviceSystemUpdateInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.DocTeamInfo;
import com.garvefen.hp.http.bean.response.ECGCalendar;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.ECGReportInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.http.bean.response.ExpertReadFeeInfo;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.FollowListInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.InspectionInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.LoginResult;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.http.bean.response.MessageStatusInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.http.bean.response.NoteInfo;
import com.garvefen.hp.http.bean.response.OrderDetailInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.http.bean.response.OrderStatusInfo;
import com.garvefen.hp.http.bean.response.PayGeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.PaySuccessInfo;
import com.garvefen.hp.http.bean.response.PaySuccessOrderInfo;
import com.garvefen.hp.http.bean.response.QRCodeDocInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.bean.response.RelatedUserInfo;
import com.garvefen.hp.http.bean.response.RenewInfo;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.SymptomDuration;
import com.garvefen.hp.http.bean.response.SymptomInfo;
import com.garvefen.hp.http.bean.response.SyncDataInfo;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.garvefen.hp.http.bean.response.Txj324HourInfo;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.http.bean.response.VipUpgradeOrderInfo;
import com.garvefen.hp.http.bean.response.WatchTXJPairUsing;
import com.garvefen.hp.http.bean.response.WeatherInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.manufacturer.ManufactureEcgRecordInfo;
import com.garvefen.manufacturer.TestItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ApiService {
    /*用户注册*/
    @POST("userService/user/register")
    @UrlEnCode
    Observable<Result<String>> register(@Param("phone") String phone,
                                        @Param("pwd") String pwd,
                                        @Param("code") String code);

    /*用户登录*/
    @POST("userService/user/pwdLogin")
    @UrlEnCode
    Observable<Result<LoginResult>> login(@Param("phone") String phone,
                                          @Param("pwd") String pwd,
                                          @Param("registration_id") String registrationId,
                                          @Param("loginUserType") int loginUserType);

    /*获取手机验证码*/
    @POST("userService/code/getCode")
    @UrlEnCode
    Observable<Result<String>> getAuthCode(@ParamObject Map<String, String> params);

    /*密码登录验证，用户注销、用户解绑验证*/
    @POST("userService/user/pwdVerify")
    @UrlEnCode
    Observable<Result<String>> pwdVerify(@Param("phone") String phone,
                                         @Param("pwd") String pwd);

    /*重置密码*/
    @POST("userService/user/resetPwd")
    @UrlEnCode
    Observable<Result<String>> resetPwd(@Param("phone") String phone,
                                        @Param("pwd") String pwd,
                                        @Param("code") String code);

    /*修改密码*/
    @POST("userService/user/updatePwd")
    @UrlEnCode
    Observable<Result<String>> changePwd(@Param("phone") String phone,
                                         @Param("oldPwd") String oldPwd,
                                         @Param("newPwd") String newPwd);

    /*获取用户信息*/
    @POST("userService/user/queryUserInfo")
    @UrlEnCode
    Observable<Result<UserInfo>> getUserInfo(@Param("phone") String phone);

    /*更新用户信息*/
    @POST("userService/user/updateUserInfo")
    @UrlEnCode
    Observable<Result<String>> updateUserInfo(
            @ParamObject Map<String, String> params);

    /*获取用户扫码信息*/
    @POST("userService/code/queryDynamicUser")
    @UrlEnCode
    Observable<Result<UserInfo>> getUserByCode(@Param("dynamicCode") String dynamicCode);

    /*上报极光推送给服务端*/
    @POST("userService/user/updateRegisterId")
    @UrlEnCode
    Observable<Result<String>> syncRegistrationId(@Param("userId") String userId,
                                                  @Param("registration_id") String registrationId);

    /*删除推送别名*/
    @POST("eventService/push/deleteAlias")
    @UrlEnCode
    Observable<Result<String>> deleteJpushAlias();

    /*发送用户退出命令*/
    @POST("userService/user/exit")
    @UrlEnCode
    Observable<Result<String>> exit(@Param("id") String id,
                                    @Param("phone") String phone);

    /*从服务端同步时间戳*/
    @POST("userService/common/synTimestamp")
    @UrlEnCode
    Call<Result<String>> syncTimestamp();

    /*accessToken过期后，去服务器获取一个新的accessToken*/
    @POST("userService/user/freshAccessToken")
    @UrlEnCode
    Call<Result<AccessTokenInfo>> freshAccessToken(
            @Param("freshAccessToken") String freshAccessToken,
            @Param("uid") String uid,
            @Param("secret") String secret,
            @Param("loginUserType") int loginUserType,
            @Param("registration_id") String registrationId);

    /*获取即时通讯token*/
    @POST("userService/user/getRongYunToken")
    @UrlEnCode
    Observable<Result<String>> getImToken(@Param("userId") String userId);

    /*查询手表配对信息*/
    @POST("userService/device/queryWatch")
    @UrlEnCode
    Observable<Result<List<BTInfo>>> getBoundWatchInfo();

    /*绑定手表*/
    @POST("userService/device/bindManyDevice")
    @UrlEnCode
    Observable<Result<String>> boundWatch(
            @ParamObject Map<String, String> params);

    /*采集蓝牙连接状态*/
    @POST("userService/device/saveBluetoothCollect")
    @UrlEnCode
    Observable<Result<String>> btLinkStatusGather(
            @ParamObject Map<String, String> params);

    /*获取app的最新版本信息*/
    @POST("userService/common/queryFakerVersion")
    @UrlEnCode
    Observable<Result<AppInfo>> appVersion();

    /*用户反馈*/
    @POST("userService/common/saveFeedback")
    @UrlEnCode
    Observable<Result<String>> feedBack(@Param("suggestion") String suggestion,
                                        @Param("picture") String picture,
                                        @Param("type") String type);

    /*绑定手表的同步*/
    @POST("userService/device/updateCurrentConnectDeviceStatus")
    @UrlEnCode
    Observable<Result<String>> updateCurrentConnectionDeviceStatus(
            @Param("list") String list);

    /*查询待关联用户列表*/
    @POST("userService/user/queryAssociationUser")
    @UrlEnCode
    Observable<Result<List<RelatedUserInfo>>> getRelatedUser();

    /*添加关联用户*/
    @POST("userService/user/associationUser")
    @UrlEnCode
    Observable<Result<String>> addRelatedUser(@Param("sonId") String sonId,
                                              @Param("comment") String comment);

    /*删除关联用户*/
    @POST("userService/user/deleteAssociationUser")
    @UrlEnCode
    Observable<Result<String>> deleteRelatedUser(
            @Param("associationId") String associationId,
            @Param("isSon") int isSon);

    /*解绑手表*/
    @POST("userService/device/unBindManyDevice")
    @UrlEnCode
    Observable<Result<String>> deleteBoundWatch(
            @Param("deviceId") String deviceId);

    /*获取指定日期的体征表格*/
    @POST("eventService/blood/queryBloodPressureByTime")
    @UrlEnCode
    Observable<Result<Page<BPInfo>>> getBloodPressureByDate(
            @Param("patientId") String patientId,
            @Param("startTime") String startTime,
            @Param("endTime") String endTime,
            @Param("sonId") String sonId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /*添加血压脉搏数据*/
    @POST("eventService/blood/addBloodPressure")
    @UrlEnCode
    Observable<Result<String>> addBloodPressure(
            @Param("measureTime") String measureTime,
            @Param("lowPressure") int lowPressure,
            @Param("highPressure") int highPressure);

    /*获取体征表格*/
    @POST("eventService/blood/queryBloodPressure")
    @UrlEnCode
    Observable<Result<Page<BPInfo>>> getBloodPressure(
            @Param("sonId") String sonId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /*更新血压数据*/
    @POST("eventService/blood/upateBloodPressure")
    @UrlEnCode
    Observable<Result<String>> updateBloodPressure(
            @Param("bloodId") String bid,
            @Param("measureTime") String measureTime,
            @Param("lowPressure") int lowPressure,
            @Param("highPressure") int highPressure);

    /*删除血压数据*/
    @POST("eventService/blood/deleteBloodPressure")
    @UrlEnCode
    Observable<Result<String>> deleteBloodPressure(
            @Param("bloodIds") String bIds);

    /*查询咨询列表*/
    @POST("eventService/counsel/queryCounselList")
    @UrlEnCode
    Observable<Result<Page<ConsultInfo>>> getConsultList(
            @Param("patientId") String patientId,
            @Param("sonId") String sonId,
            @Param("page") int page,
            @Param("pageSize") int pageSize,
            @Param("type") String type);

    /**
     * This overload shares the queryCounselList path with the five-argument getConsultList above
     * and adds the status and queryTime fields. Java chooses between the two by argument count: a
     * call with seven arguments reaches this one, and a call with five reaches the other, which
     * declares neither field. Both decode the reply as a Page of ConsultInfo, so paging code
     * written for one works with the other. Passing null here leaves the filter value up to the
     * request layer; it does not switch to the shorter overload.
     */
    @POST("eventService/counsel/queryCounselList")
    @UrlEnCode
    Observable<Result<Page<ConsultInfo>>> getConsultList(@Param("patientId") String patientId,
                                                         @Param("sonId") String sonId,
                                                         @Param("page") int page,
                                                         @Param("pageSize") int pageSize,
                                                         @Param("type") String type,
                                                         @Param("status") String status,
                                                         @Param("queryTime") String queryTime);

    /*按用户分组查询咨询列表*/
    @POST("eventService/counsel/queryCounselListGroupByUser")
    @UrlEnCode
    Observable<Result<Page<ConsultInfo>>> queryConsultListByUser(@Param("patientId") String patientId,
                                                                 @Param("sonId") String sonId,
                                                                 @Param("type") String type,
                                                                 @Param("status") String status,
                                                                 @Param("queryTime") String queryTime);

    /*查询用户与医生的历史咨询列表*/
    @POST("eventService/counsel/queryCounselHistoryByUserId")
    @UrlEnCode
    Observable<Result<Page<ConsultInfo>>> queryConsultHistoryListByUser(@Param("patientId") String patientId,
                                                                        @Param("doctorId") String doctorId,
                                                                        @Param("sonId") String sonId,
                                                                        @Param("type") String type,
                                                                        @Param("status") String status,
                                                                        @Param("queryTime") String queryTime);


    /*查询咨询详情*/
    @POST("eventService/counsel/queryCounselInfo")
    @UrlEnCode
    Observable<Result<ConsultDetailInfo>> getConsultInfo(@Param("counselId") String counselId,
                                                         @Param("page") int page,
                                                         @Param("pageSize") int pageSize,
                                                         @Param("type") String type);

    /*获取资讯中的附件*/
    @POST("eventService/counsel/counselAtta")
    @UrlEnCode
    Observable<Result<ConsultAttaInfo>> getConsultAtta(@Param("counselId") String counselId);

    /*删除咨询中的图片附件*/
    @POST("eventService/counsel/deleteCounselAtta")
    @UrlEnCode
    Observable<Result<String>> deleteChatImgAtta(@Param("counselId") String counselId,
                                                 @Param("attach_id") String attachId,
                                                 @Param("attach_type") int attachType);

    /*更新咨询已读状态*/
    @POST("eventService/counsel/updateCounselReadStatus")
    @UrlEnCode
    Observable<Result<String>> updateConsultReadStatus(@Param("counselId") String counselId);

    /*关闭咨询*/
    @POST("eventService/counsel/closeCounsel")
    @UrlEnCode
    Observable<Result<String>> closeConsult(@Param("counselId") String counselId,
                                            @Param("close_reason") int closeReason,
                                            @Param("close_describe") String closeDescribe);

    /*获取用户端二维码扫码结果信息*/
    @POST("userService/code/getDynamicCode")
    @UrlEnCode
    Observable<Result<String>> getQrCode();

    /*获取扫码的医生的信息*/
    @POST("userService/code/queryDynamicDoctor")
    @UrlEnCode
    Observable<Result<QRCodeDocInfo>> getDoctorByQrCode(
            @Param("id") String id,
            @Param("dynamicCode") String dynamicCode,
            @Param("qrcodeUrl") String qrcodeUrl);

    /*根据症状部位获取症状*/
    @POST("eventService/counsel/selectSymptom")
    @UrlEnCode
    Observable<Result<List<SymptomInfo>>> getSymptom();


    /*根据类型(重度，轻度)获取症状*/
    @POST("eventService/counsel/selectSymptom")
    @UrlEnCode
    Observable<Result<ArrayList<SymptomInfo>>> getPublicSymptomTag(@Param("id") String id);

    /*持续时间*/
    @POST("eventService/counsel/selectDuraction")
    @UrlEnCode
    Observable<Result<List<SymptomDuration>>> getSymptomDuration();

    /*查询咨询个数*/
    @POST("eventService/counsel/queryUnFinishCounselNum")
    @UrlEnCode
    Observable<Result<Integer>> queryUnFinishConsultNum(
            @Param("doctorId") String doctorId);

    /*添加咨询信息*/
    @POST("eventService/counsel/addCounselDetail")
    @UrlEnCode
    Observable<Result<MessageInfo>> addConsultInfo(@Param("counselId") String counselId,
                                                   @Param("context") String context,
                                                   @Param("type") String messageType,
                                                   @Param("messageId") String messageId,
                                                   @Param("messageType") int messageLength);

    /*同步添加咨询信息*/
    @POST("eventService/counsel/addCounselDetail")
    @UrlEnCode
    Call<Result<MessageInfo>> addConsultInfoSycn(@Header("muid") String muid,
                                                 @Param("counselId") String counselId,
                                                 @Param("context") String context,
                                                 @Param("type") String type,
                                                 @Param("messageId") String messageId,
                                                 @Param("messageType") int messageType);

    /*添加资讯中的附件*/
    @POST("eventService/counsel/AddCounselAtta")
    @UrlEnCode
    Observable<Result<String>> addAttaInfo(@Param("counselId") String counselId,
                                           @Param("attach_type") String attachType,
                                           @Param("attaIds") String attaIds);

    /*咨询医生支付成功后，获取咨询订单，文件费用信息*/
    @POST("payService/queryDoctorCounselFileFee.do")
    @UrlEnCode
    Observable<Result<FileFeeInfo>> queryConsultFileFee(
            @Param("fileType") String doctorId,
            @Param("fileCount") String fileCount,
            @Param("doctorId") String patientId);

    /**
     * This is the four-argument overload of queryConsultFileFee on the same payService path. It
     * puts an addFileCount field between fileCount and doctorId; the Java argument in third place
     * is the one sent as addFileCount. Overloads are matched by arity, so the three-argument call
     * sends no addFileCount at all. All four values are Strings, so any counts are sent as text
     * exactly as the caller formats them. For example, passing "3" puts the digit three in
     * fileCount, and nothing is converted here.
     */
    @POST("payService/queryDoctorCounselFileFee.do")
    @UrlEnCode
    Observable<Result<FileFeeInfo>> queryConsultFileFee(
            @Param("fileType") String doctorId,
            @Param("fileCount") String fileCount,
            @Param("addFileCount") String remeasureTime,
            @Param("doctorId") String patientId);

    /*咨询医生，支付成功后，将账单信息返回给服务器*/
    @POST("eventService/counsel/counselDoctor")
    @UrlEnCode
    Observable<Result<ConsultDocBean>> consultDoc(
            @ParamObject Map<String, String> params);

    /*获取心电列表*/
    @POST("eventService/telepathy/queryTelepathyV1")
    @UrlEnCode
    Observable<Result<List<EcgRecordInfo>>> getEcgList(
            @Param("patientId") String patientId,
            @Param("sonId") String sonId,
            @Param("day") String day,
            @Param("page") int page,
            @Param("size") int size,
            @Param("type") String type,
            @Param("queryType") int queryType,
            @Param("diseaseType") int diseaseType,
            @Param("isOwn") int isOwn,
            @Param("isCollect") int isCollect,
            @Param("deviceTypeVer") int deviceType);

    /*获取专家解读列表*/
    @POST("eventService/telepathy/queryTelepathyV1")
    @UrlEnCode
    Observable<Result<List<EcgRecordInfo>>> getExpertReadList(
            @Param("patientId") String patientId,
            @Param("page") int page,
            @Param("size") int size,
            @Param("dhrStatus") int dhrStatus);

    /*封装好外放给Sdk的接口*/
    @POST("eventService/telepathy/queryTelepathyV1")
    @UrlEnCode
    Observable<Result<List<ManufactureEcgRecordInfo>>> getManufactureEcgList(@Param("patientId") String patientId,
                                                                             @Param("sonId") String sonId,
                                                                             @Param("day") String day,
                                                                             @Param("page") int page,
                                                                             @Param("size") int size,
                                                                             @Param("type") String type,
                                                                             @Param("queryType") int queryType,
                                                                             @Param("diseaseType") int diseaseType,
                                                                             @Param("isOwn") int isOwn,
                                                                             @Param("isCollect") int isCollect,
                                                                             @Param("deviceTypeVer") int deviceType);

    /*获取心电图*/
    @POST("eventService/telepathy/queryFile")
    @UrlEnCode
    Observable<Result<ECGInfo>> queryEcgInfoById(
            @Param("fileId") String fileId);

    /*获取我的医生列表*/
    @POST("userService/interrogation/queryMyDoctorList")
    @UrlEnCode
    Observable<Result<Page<Object>>> getMyDoctor(
            @Param("page") int page,
            @Param("sonId") String sonId,
            @Param("pageSize") int pageSize);

    /*添加关联医生*/
    @POST("userService/interrogation/addDoctor")
    @UrlEnCode
    Observable<Result<String>> addDoctor(@Param("doctorId") String doctorId,
                                         @Param("patientId") String patientId,
                                         @Param("commendId") String commendId);

    /*删除关联医生*/
    @POST("userService/interrogation/deleteDoctor")
    @UrlEnCode
    Observable<Result<String>> deleteDoctor(@Param("doctorId") String patientId,
                                            @Param("patientId") String commendId);

    /*删除关联患者*/
    @POST("userService/user/removeUser")
    @UrlEnCode
    Observable<Result<String>> removeUser(
            @Param("patientId") String patientId);

    /*医生推荐列表*/
    @POST("userService/interrogation/recommendDoctorList")
    @UrlEnCode
    Observable<Result<Page<Object>>> getRecomendDoctorList(@Param("page") int page,
                                                           @Param("pageSize") int pageSize);

    /*获取医生信息*/
    @POST("userService/doctor/queryDoctorDetail")
    @UrlEnCode
    Observable<Result<DocInfo>> queryDoctorDetail(@Param("id") String id,
                                                  @Param("doctorId") String doctorId,
                                                  @Param("phone") String phone);

    /*评价医生*/
    @POST("userService/appraise/appraiseDoctor")
    @UrlEnCode
    Observable<Result<String>> appraiseDoctor(@Param("object_id") String objectId,
                                              @Param("object_type") int objectType,
                                              @Param("user_id") String userId,
                                              @Param("target_id") String targetId,
                                              @Param("client_type") int clientType,
                                              @Param("service_score") int serviceScore,
                                              @Param("appraise_tag") String appraiseTag,
                                              @Param("content_") String content,
                                              @Param("status_") int status);

    /*查询医生团队列表*/
    @POST("userService/dcTeam/queryDcTeamList")
    @UrlEnCode
    Observable<Result<List<DocTeamInfo>>> queryDocTeamList(@Param("doctorId") String doctorId,
                                                           @Param("teamId") String teamId);

    /*查询医生团队成员列表*/
    @POST("userService/dcTeam/queryTeamMemberUserList")
    @UrlEnCode
    Observable<Result<List<DcTeamMemberInfo>>> queryDocTeamMemberList(@Param("doctorId") String doctorId,
                                                                      @Param("teamId") String teamId);

    /*获取心电日历*/
    @POST("eventService/telepathy/queryECGNum")
    @UrlEnCode
    Observable<Result<List<ECGCalendar>>> getEcgCalendar(@Param("month") int month,
                                                         @Param("sonId") String sonId);

    /*修改心电图*/
    @POST("eventService/telepathy/modifyTelepathy")
    @UrlEnCode
    Observable<Result<String>> updateEcgBaseInfo(@Param("fileId") String fileId,
                                                 @Param("userId") String userId,
                                                 @Param("isOwn") int isOwn,
                                                 @Param("isCollect") int isCollect,
                                                 @Param("dataRemark") String dataRemark,
                                                 @Param("markData") String markData,
                                                 @Param("fileName") String fileName,
                                                 @Param("deviceNumber") String deviceNumber);

    /*删除心电图*/
    @POST("eventService/telepathy/deleteEcgBatch")
    @UrlEnCode
    Observable<Result<String>> deleteEcgBaseInfo(@Param("fileIds") String fileIds,
                                                 @Param("userId") String userId);

    /*批量修改心电图*/
    @POST("eventService/telepathy/batchModifyEcgInfo")
    @UrlEnCode
    Observable<Result<String>> batchModifyEcgInfo(@Param("telepathyModel") String telepathyModel,
                                                  @Param("userId") String userId);

    /*心电文件分析*/
    @POST("eventService/telepathy/analysisFile")
    @UrlEnCode
    Observable<Result<String>> analyseEcg(@Param("fileId") String fileId);

    /*上传前置待收费用*/
    @POST("payService/generatorOrder.do")
    @UrlEnCode
    Observable<Result<GeneratorOrderInfo>> generatorOrder(@Param("orderNumParam") String orderNum);

    /*咨询后续交费医生*/
    @POST("payService/generatorSecondOrder.do")
    @UrlEnCode
    Observable<Result<GeneratorOrderInfo>> generatorOrderByConsulting(@Param("orderNumParam") String orderNum);

    /*验证微信支付状态*/
    @POST("payService/comfirmPaySuccess.do")
    @UrlEnCode
    Observable<Result<PaySuccessInfo>> confirmPaySuccess(
            @Param("outTradeNo") String outTradeNo,
            @Param("userId") String userId);

    /*验证并获取微信支付订单*/
    @POST("payService/wxPayGeneratorOrder.do")
    @UrlEnCode
    Observable<Result<PayGeneratorOrderInfo>> payGeneratorOrder(
            @Param("outTradeNo") String outTradeNo,
            @Param("couponId") String couponId,
            @Param("payType") int payType,
            @Param("counselId") String counselId,
            @Param("operateType") String operateType);

    /*查询待领取优惠券列表*/
    @POST("payService/getWaitingFetchCouponList.do")
    @UrlEnCode
    Observable<Result<ArrayList<CouponInfo>>> getWaitForGetCouponList(
            @Param("userId") String userId,
            @Param("vipType") int vipType,
            @Param("isTop") int isTop);

    /*领取优惠券*/
    @POST("payService/fetchCoupon.do")
    @UrlEnCode
    Observable<Result<String>> fetchCoupon(
            @Param("userId") String userId,
            @Param("couponId") String couponId);

    /*订单投诉*/
    @POST("payService/order/complainOrder.do")
    @UrlEnCode
    Observable<Result<String>> orderFeedBack(
            @Param("userId") String userId,
            @Param("cashFlowId") String cashFlowId);

    /*查询订单状态*/
    @POST("payService/findOrderStatus.do")
    @UrlEnCode
    Observable<Result<OrderStatusInfo>> queryOrderInfo(
            @Param("outTradeNo") String outTradeNo,
            @Param("userId") String userId,
            @Param("operateType") String operateType);

    /*查询订单详情*/
    @POST("payService/order/queryOrderDetail.do")
    @UrlEnCode
    Observable<Result<OrderDetailInfo>> queryOrderDetail(
            @Param("orderId") String orderId);

    /*查询咨询订单信息*/
    @POST("payService/order/queryOrderInfo.do")
    @UrlEnCode
    Observable<Result<ConsultOrderInfo>> queryConsultOrderInfo(
            @Param("orderId") String orderId);

    /*查询咨询订单*/
    @POST("payService/consultOrderList.do")
    @UrlEnCode
    Observable<Result<ArrayList<OrderInfo>>> getConsultOrderList(
            @Param("userId") String userId,
            @Param("payStatus") int payStatus,
            @Param("queryTime") String queryTime,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /*删除未支付的咨询订单*/
    @POST("/eventService/counsel/deleteUnPayCounsel")
    @UrlEnCode
    Observable<Result<String>> deleteOrder(@Param("orderIds") String orderIds);

    /*查询交易记录*/
    @POST("payService/queryCashFLow.do")
    @UrlEnCode
    Observable<Result<ArrayList<TransactionRecordInfo>>> queryTransactionRecord(
            @Param("userId") String userId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);


    /*查询我的优惠券列表*/
    @POST("payService/queryUserCouponList.do")
    @UrlEnCode
    Observable<Result<MyCouponsInfo>> queryUserCouponList(
            @Param("userId") String userId,
            @Param("type") int type,
            @Param("vipType") int vipType,
            @Param("isTop") int isTop,
            @Param("satisfyAmount") String satisfyAmount);

    /*查询推送消息列表*/
    @POST("userService/inform/getInformList")
    @UrlEnCode
    Observable<Result<ArrayList<JPushMessageInfo>>> getInformList(
            @Param("id") String id,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /**
     * 查询推送消息列表，支持按类型查询
     * @param id    用户id
     * @param page  页数
     * @param pageSize  分页数
     * @param informType    消息类型
     */
    @POST("userService/inform/getInformList")
    @UrlEnCode
    Observable<Result<ArrayList<JPushMessageInfo>>> getInformList(
            @Param("id") String id,
            @Param("page") int page,
            @Param("pageSize") int pageSize,
            @Param("informType") int informType);

    /*查询推送消息未读信息数*/
    @POST("userService/inform/getUnreadCount")
    @UrlEnCode
    Observable<Result<UnreadMsgCountInfo>> getUnreadMessageCount(
            @Param("id") String id);

    /*更新推送消息状态*/
    @POST("userService/inform/updateReadStatus")
    @UrlEnCode
    Observable<Result<String>> updateReadStatus(
            @Param("id") String id,
            @Param("iid") String informId);

    /*清空推送消息数据*/
    @POST("userService/inform/clearInformList")
    @UrlEnCode
    Observable<Result<String>> clearMessageCenterData(
            @Param("id") String id);

    /*验证版本信息*/
    @POST("userService/common/verifySystemUpgrade")
    @UrlEnCode
    Observable<Result<List<DeviceSystemUpdateInfo>>> checkWatchSystemUpdate(
            @Param("version") String version);

    /*查询随访列表*/
    @POST("eventService/visit/queryVisitList")
    @UrlEnCode
    Observable<Result<ArrayList<FollowListInfo>>> queryFollowUpList(
            @Param("uid") String uid,
            @Param("pageSize") int pageSize,
            @Param("page") int page);

    /*根据随访管理id查询详情*/
    @POST("eventService/visit/queryVisitById")
    @UrlEnCode
    Observable<Result<FollowUpDetailInfo>> queryFollowUpDetail(
            @Param("flowId") String flowId);

    /*更新随访计划*/
    @POST("eventService/visit/updateVisitPlan")
    @UrlEnCode
    Observable<Result<String>> updateFollowDetails(
            @Param("flowId") String flowId,
            @Param("doctorId") String doctorId,
            @Param("vpcInspectionId") String vpcInspectionId,
            @Param("type") int type,
            @Param("operationType") int operationType,
            @Param("ecgList") String ecgList,
            @Param("inspectionReport") String inspectionReport,
            @Param("doctorInspectionReadFlag") int doctorInspectionReadFlag);

    /*更新随访计划已读状态*/
    @POST("eventService/visit/updateVisitPlanReadFlag")
    @UrlEnCode
    Observable<Result<String>> updateFollowUpUnreadStatus(
            @Param("readFlag") int readFlag,
            @Param("flowId") String flowId);

    /*获取当前设备是否配对手表*/
    @POST("userService/user/queryWacthMapTxj")
    @UrlEnCode
    Observable<Result<WatchTXJPairUsing>> queryWatchTxjPairUsing(
            @Param("deviceNumber") String deviceNumber);

    /*汇报手表异常*/
    @POST("userService/common/reportAlarm")
    @UrlEnCode
    Observable<Result<String>> watchUpdateFail(
            @Param("content") String content);

    @POST("payService/pay/alipayUserInfoShare")
    Observable<Result<String>> getAlipayLoginResult();

    /*查询服务控制开关*/
    @POST("userService/user/queryServiceControlSwitchList")
    @UrlEnCode
    Observable<Result<List<DiseaseConfigEntity>>> queryDiseaseConfig();

    /*创建定时提醒*/
    @POST("eventService/clock/createTimerClock")
    @UrlEnCode
    Observable<Result<TimerClockInfo>> createTimerClock(
            @ParamObject Map<String, String> params);

    /*更新定时提醒*/
    @POST("eventService/clock/updateTimerClockInfo")
    @UrlEnCode
    Observable<Result<TimerClockInfo>> updateTimerClockInfo(
            @ParamObject Map<String, String> params);

    /*定时提醒列表*/
    @POST("eventService/clock/queryTimerClockList")
    @UrlEnCode
    Observable<Result<ArrayList<TimerClockInfo>>> queryTimerClockList(
            @Param("uid") String uid,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /*定时删除提醒*/
    @POST("eventService/clock/deleteTimerClock")
    @UrlEnCode
    Observable<Result<String>> deleteTimerClock(@Param("clockId") String clockId);

    /*查询服务端的baseUrl*/
    @POST("userService/common/getSystemBaseUrl")
    @UrlEnCode
    @Deprecated
    Observable<Result<String>> debugInnerServerUrl(@Param("id") String id);

    /*添加记录*/
    @POST("eventService/archive/addArchive")
    @UrlEnCode
    Observable<Result<String>> addRecord(
            @ParamObject Map<String, String> params);

    /*更新记录*/
    @POST("eventService/archive/updateArchive")
    @UrlEnCode
    Observable<Result<String>> updateRecord(
            @ParamObject Map<String, String> params);

    /*删除记录*/
    @POST("eventService/archive/deleteArchive")
    @UrlEnCode
    Observable<Result<String>> deleteRecord(
            @Param("archiveIds") String archiveId);

    /*查询记录*/
    @POST("eventService/archive/queryArchive")
    @UrlEnCode
    Observable<Result<Page<RecordInfo>>> getRecord(
            @Param("sonId") String sonId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /*获取记录中对应的附件*/
    @POST("eventService/archive/queryArchiveById")
    @UrlEnCode
    Observable<Result<List<RecordInfo>>> queryRecordById(
            @Param("archiveId") String archiveId);

    /*查询记录附件*/
    @POST("eventService/archive/selectClassifies")
    @UrlEnCode
    Observable<Result<List<AccessoryInfo>>> getAccessory();

    @AsJson
    @POST("file-web/common/file/all-ppg-info")
    Observable<Result<String>> postPpgFileList(
            RequestParams params);

    /**
     * Shares the queryGrnFileList path with getPpgList below, but sends only patientId, page and
     * pageSize, and decodes into a Page of plain Object. Each element arrives untyped, so the
     * caller must cast or convert it, and a mismatch surfaces at that point, not during decoding.
     * page and pageSize are ints, so a caller can never omit them; passing 0 sends the number 0.
     */
    @POST("eventService/telepathy/queryGrnFileList")
    @UrlEnCode
    Observable<Result<Page<Object>>> queryGrnList(
            @Param("patientId") String patientId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /**
     * Uses the same path as queryGrnList and adds doctorId between patientId and page. The reply
     * decodes into PPGListResult instead of a generic Page, so here the bean defines the list
     * shape. Callers that need typed PPG entries should use this method; callers happy with raw
     * objects can use the three-argument variant. Both methods hit one endpoint, so a change to
     * the server's reply format affects both.
     */
    @POST("eventService/telepathy/queryGrnFileList")
    @UrlEnCode
    Observable<Result<PPGListResult>> getPpgList(
            @Param("patientId") String patientId,
            @Param("doctorId") String doctorId,
            @Param("page") int page,
            @Param("pageSize") int pageSize);

    /**
     * Sends a device number and a start time to insertPPGDisease and decodes the reply as
     * AFReportResult. startTime is a String, so the time format is whatever the caller builds;
     * nothing here converts a number or date. In contrast, ecg24Hour takes its times as long
     * values. Passing a millisecond count as text, for example "1700000000000", would go out
     * unchanged.
     */
    @POST("eventService/telepathy/insertPPGDisease")
    @UrlEnCode
    Observable<Result<AFReportResult>> reportWatchAf(
            @Param("deviceNumber") String deviceNumber,
            @Param("startTime") String startTime);

    /*生成微信或支付宝公共预支付订单*/
    @POST("payService/public/generatedWxOrAliPayPublicPrepay")
    @UrlEnCode
    Observable<Result<PayGeneratorOrderInfo>> generatorWxAlipayPulicOrder(@Param("orderId") String orderId,
                                                                           @Param("couponId") String couponId,
                                                                           @Param("totalAmount") String totalAmount,
                                                                           @Param("body") String body,
                                                                           @Param("payType") int payType);

    /**
     * Creates a temporary VIP order for one user. vipType and payType are ints, and the amount is
     * a String, so the caller decides its decimal format; for example "99.00" and "99" reach the
     * server as different text. The reply is a VipUpgradeOrderInfo. confirmPayVipSuccess later
     * takes the same userId and vipType, together with an orderId and a renewal count.
     */
    @POST("payService/vip/generatedWxOrAliPayTempOrder")
    @UrlEnCode
    Observable<Result<VipUpgradeOrderInfo>> generateOrder(@Param("userId") String userId, @Param("vipType") int vipType,
                                                           @Param("payType") int payType, @Param("payAmount") String payAmount);

    /**
     * Builds a public pay order from eight fields. Unlike payAmount and totalAmount elsewhere,
     * originalCost and actualCost are doubles, so their text form is chosen by the request layer
     * rather than the caller. A value such as 0.1 + 0.2 is not exactly 0.3 in a double, so pass
     * amounts that have already been rounded. fileType is an int, and the reply uses the same
     * GeneratorOrderInfo bean as generatorOrder and generatorOrderByConsulting.
     */
    @POST("payService/public/generatorPublicPayOrder")
    @UrlEnCode
    Observable<Result<GeneratorOrderInfo>> generatorPulicOrder(@Param("userName") String userName,
                                                         @Param("couponId") String couponId,
                                                         @Param("originalCost") double originalCost,
                                                         @Param("actualCost") double actualCost,
                                                         @Param("orderType") int orderType,
                                                         @Param("detail") String detail,
                                                         @Param("fileType") int fileType,
                                                         @Param("fileId") String fileId);

    /**
     * Checks the state of one public order by orderId and returns only a String inside Result,
     * with no typed status bean. Its companions are the other methods under payService/public:
     * generatorWxAlipayPulicOrder, generatorPulicOrder and calculateCouponCost. Any meaning
     * carried in the returned string has to be read by the caller.
     */
    @POST("payService/public/comfirmPublicPayStatus")
    @UrlEnCode
    Observable<Result<String>> confirmPayStatusPublic(@Param("orderId") String orderId);

    /**
     * Asks the server for the cost after applying one coupon to a total. Both values are Strings,
     * so the total is sent with whatever decimal format the caller uses. The result is a
     * CouponCostInfo. The same couponId and totalAmount pair is also a field set of
     * generatorWxAlipayPulicOrder, so a caller can price a coupon here before creating that order.
     */
    @POST("payService/public/calculatePublicCouponCost")
    @UrlEnCode
    Observable<Result<CouponCostInfo>> calculateCouponCost(@Param("couponId") String couponId,
                                                           @Param("totalAmount") String totalAmount);

    /*删除订单或咨询*/
    @POST("payService/deleteCounsel.do")
    @UrlEnCode
    Observable<Result<String>> delOrderOrConsult(@Param("delType") int delType, @Param("delIds") String delIds);

    /*根据起始时间结束时间查询24小时心电数据包括短心电*/
    @POST("eventService/telepathy/queryTx3allFileList")
    @UrlEnCode
    Observable<Result<List<Txj324HourInfo>>> ecg24Hour(@Param("userId") String userId,
                                                       @Param("startTime") long startTime,
                                                       @Param("endTime") long endTime);

    /**
     * Reads the notification setting for one user id into MessageStatusInfo. The matching write is
     * updateMessageSetSatus just below. Both endpoints are under userService/inform, like the
     * message list and unread-count calls above, but this one reads the setting itself rather than
     * any messages.
     */
    @POST("userService/inform/getInformStatus")
    @UrlEnCode
    Observable<Result<MessageStatusInfo>> getMessageSetStatus(@Param("id") String id);

    /**
     * Writes the notification setting for one id. informStatus is a String rather than an int, so
     * the caller must send the exact text form the server expects. For example, the string "1" and
     * the integer 1 are different Java arguments, and only a String compiles here. The reply is a
     * plain String inside Result.
     */
    @POST("userService/inform/updateInformStatus")
    @UrlEnCode
    Observable<Result<String>> updateMessageSetSatus(@Param("id") String id,
                                                     @Param("informStatus") String informStatus);
    //私信撤回
    @POST("eventService/counsel/recallCounselDetail")
    @UrlEnCode
    Observable<Result<String>> recallMessage(@Param(("messageId")) String messageId);
    //医生绑定手机号
    @POST("userService/code/updatePhone")
    @UrlEnCode
    Observable<Result<String>> changePhone(
            @Param("oldPhone") String oldPhone,
            @Param("newPhone") String newPhone,
            @Param("oldPwd") String code,
            @Param("code") String code2
            );
    //删除私信
    @POST("eventService/counsel/deleteCounselDetail")
    @UrlEnCode
    Observable<Result<String>> deleteMessage(@Param(("messageId")) String messageId);

    /*报告相关接口*/
    //获取报告列表
    @POST("eventService/report/ownReports")
    @UrlEnCode
    Observable<Result<Page<ReportInfo>>> queryReports(@Param("page") int page,
                                                      @Param("size") int size,
                                                      @Param("userId") String userId);

    //报告上传
    @POST("eventService/report/submitReport")
    @UrlEnCode
    Observable<Result<String>> submitReport(@Param("sourceId") String sourceId,
                                            @Param("targetId") String targetId,
                                            @Param("type") int type,
                                            @Param("content") String content,
                                            @Param("fileIds") String fileIds);
    //取消上传报告
    @POST("eventService/report/cancelReport")
    @UrlEnCode
    Observable<Result<String>> cancelReport(@Param("reportId") String reportId);

    //修改算法分析结果
    @POST("eventService/telepathy/modifyAnalysisResult")
    @UrlEnCode
    Observable<Result<String>> confirmAf(@Param("fileType") String sourceId,
                                         @Param("dataFileId") String targetId,
                                         @Param("doctorReviseResult") String content);

    //查询手表出租详情
    @POST("userService/user/queryLeaseOrderByDeviceNumber")
    @UrlEnCode
    Observable<Result<RentInfo>> queryRentInfo(@Param("deviceNumber") String deviceNumber);
    //查询续费列表
    @POST("userService/vip/queryVipRenewList")
    @UrlEnCode
    Observable<Result<ArrayList<RenewInfo>>> queryRenewList(@Param("userId") String userId);
    //查询咨询状态
    @POST("eventService/counsel/queryCounselStatus")
    @UrlEnCode
    Observable<Result<CounselStatusInfo>> queryCounselStatus(@Param("patientId")String patientId);
    //更新未读状态
    @POST("eventService/visit/updateInspectionProjectReadFlag")
    @UrlEnCode
    Observable<Result<String>> updatePatientFollowReadFlag(@Param("clientType")int clientType,
                                                           @Param("patientInspectionReadFlag")int patientInspectionReadFlag,
                                                           @Param("vpContentId")String vpContentId);


    //日常随访接口,上传心电数据
    @POST("v1/uploadData")
    @UrlEnCode
    Observable<Result<String>> addEcgData(@Param("fileId") String fileId,
                                          @Param("startTime") String startTime,
                                          @Param("endTime") String endTime);



    /**
     * Sets the read flag for a patient's new follow-up plans, keyed by patient rather than by
     * plan. This differs from updateFollowUpUnreadStatus, which sends a single flowId. The Java
     * argument uid is sent as userId and type is sent as clientType. All three values except the
     * id are ints, so they are always present in the call.
     */
    @POST("eventService/visit/updateNewVisitPlanReadFlagByPatientId")
    @UrlEnCode
    Observable<Result<String>> updateNewFollowReadFlagByPatientId(
            @Param("readFlag") int readFlag,
            @Param("userId") String uid,
            @Param("clientType") int type);

    /**
     * Fetches a patient's advice list filtered by visit plan, an after-operation time and the
     * visiting doctor. The reply is a plain List of AdviceInfo with no page fields, unlike
     * getMyAdvice below, which returns a Page and takes page and pageSize. All four filters are
     * Strings. The time filter is sent in whatever text form the caller supplies.
     */
    @POST("eventService/advice/queryPatientAdvice")
    @UrlEnCode
    Observable<Result<List<AdviceInfo>>> queryCheckAdviceList(@Param("patientId") String patientId,
                                                              @Param("visitPlanId") String visitPlanId,
                                                              @Param("afterOperationTime") String afterOperationTime,
                                                              @Param("visitDoctorId") String visitDoctorId);

    //查询我的医嘱列表
    @POST("eventService/advice/queryAdviceList")
    @UrlEnCode
    Observable<Result<Page<AdviceInfo>>> getMyAdvice(@Param("type") String type,
                                                     @Param("page") int page,
                                                     @Param("sonId") String sonId,
                                                     @Param("pageSize") int pageSize);

    //广告接口
    @POST("userService/user/queryAdvertList")
    @UrlEnCode
    Observable<Result<List<AdInfo>>> queryAdList();

    //更新医嘱已读状态
    @POST("eventService/advice/updateAdviceReadFlag")
    @UrlEnCode
    Observable<Result<String>> updateAdviceStatus(@Param("adviceid") String adviceId,
                                                  @Param("readFlag") int readFlag);

    /**
     * Reads notepad entries one page at a time, for the user given by sonId, decoding into a Page
     * of NoteInfo. It follows the same sonId, page and pageSize pattern as getRecord and
     * getBloodPressure. Code that already pages through those lists can therefore be reused with
     * only the element type changed.
     */
    @POST("eventService/notepad/queryNotepad")
    @UrlEnCode
    Observable<Result<Page<NoteInfo>>> getNote(@Param("sonId") String sonId,
                                               @Param("page") int page,
                                               @Param("pageSize") int pageSize);

    /**
     * Adds a note with content as its only field. No user id is declared, so which account owns
     * the note is decided outside these arguments. The reply is a String inside Result. The note's
     * identity is not returned as a typed bean, so a caller that needs it may have to reload the
     * list with getNote.
     */
    @POST("eventService/notepad/addNotepad")
    @UrlEnCode
    Observable<Result<String>> addNote(@Param("content") String content);

    /**
     * Replaces a note's content. The Java argument nid is sent as notepadId, the singular field,
     * while deletedNote sends the same kind of value under notepadIds. The whole new text goes in
     * content, so the caller passes the full note, not just the changed part.
     */
    @POST("eventService/notepad/updateNotepad")
    @UrlEnCode
    Observable<Result<String>> updateNote(@Param("notepadId") String nid,
                                          @Param("content") String content);

    /**
     * Takes one String under the plural field notepadIds, as deleteRecord and deleteBloodPressure
     * also do. The caller chooses how several ids are joined into that one string. The reply is
     * only a String inside Result, so no per-id outcome is typed here.
     */
    @POST("eventService/notepad/deleteNotepad")
    @UrlEnCode
    Observable<Result<String>> deletedNote(@Param("notepadIds") String nid);

    @POST("/eventService/telepathy/queryInspection")
    Observable<Result<ArrayList<TestItem>>> manufacturerGetTestItemConfig();

    /**
     * Creates an inspection project from a name and four int flags: useFlag, type, belongToType
     * and isDelete. Because these flags are ints, each is sent even when a caller means "unset",
     * so the caller must choose a value the server accepts. The reply is decoded as
     * InspectionInfo.
     */
    @POST("eventService/visit/addInspectionProject")
    @UrlEnCode
    Observable<Result<InspectionInfo>> addInspectionProject(@Param("name") String name,
                                                  @Param("useFlag") int useFlag,
                                                  @Param("type") int type,
                                                  @Param("belongToType") int belongToType,
                                                  @Param("isDelete") int isDelete);

    //获取该类型的已开通的服务
    @POST("userService/vip/queryVipStatus")
    @UrlEnCode
    Observable<Result<VipStatusInfo>> queryVipStatus(@Param("userId") String userId);

    //更新用户配置信息，如个性化推荐开关
    @POST("/userService/user/updateUserConfigurationInfo")
    @UrlEnCode
    Observable<Result<Object>> updateUserConfigInfo(@Param("userId") String userId,
                                                    @Param("personalizedRecommendStatus")int personalizedRecommendStatus);

    //激活vip卡

    @POST("userService/vip/activateVip")
    @UrlEnCode
    Observable<Result<String>> activationVipCard(@Param("userId") String userId,
                                                 @Param("deviceId") String deviceId,
                                                 @Param("vipType") int vipType,
                                                 @Param("deviceType") int deviceType,
                                                 @Param("vipRenewNum") int vipTime);

    /**
     * Requests one page of ECG reports. The reply decodes into ECGReportInfo directly, not into
     * the Page wrapper the other paged calls use, so the report bean has to carry whatever paging
     * data the server returns. No user id is declared for this request.
     */
    @POST("eventService/telepathy/queryECGReportList")
    @UrlEnCode
    Observable<Result<ECGReportInfo>> ecgReportList(@Param("page") int page,
                                                    @Param("pageSize") int pageSize);

    /**
     * Records that a health weekly was shared. The first Java argument is sent as shareId and the
     * second as shareUrl. Both are Strings, so the URL travels as the caller formats it, and the
     * reply is a plain String inside Result.
     */
    @POST("eventService/file/addHealthWeeklyShareRecord")
    @UrlEnCode
    Observable<Result<String>> addHealthWeeklyShareRecord(@Param("shareId") String page,
                                                          @Param("shareUrl") String pageSize);

    /**
     * Confirms a VIP payment using userId, vipType, the renewal count vipRenewNum and orderId, and
     * decodes the reply as PaySuccessOrderInfo. vipType matches the int used by generateOrder, and
     * vipRenewNum is the same field name that activationVipCard fills from its vipTime argument.
     */
    @POST("payService/vip/comfirmVipPayStatus")
    @UrlEnCode
    Observable<Result<PaySuccessOrderInfo>> confirmPayVipSuccess(@Param("userId") String userId,
                                                                  @Param("vipType") int vipType,
                                                                  @Param("vipRenewNum") int vipRenewNum,
                                                                  @Param("orderId") String orderId);

    /**
     * Links one ECG file to a VIP order by sending fileId and orderId together. Both are Strings,
     * and the reply is a String inside Result. orderId is the same field name used by
     * confirmPayVipSuccess and confirmPayStatusPublic.
     */
    @POST("payService/vip/uploadEcgToVipUser")
    @UrlEnCode
    Observable<Result<String>> updateEcgForUpgradevip(@Param("fileId") String fileId,
                                                      @Param("orderId") String orderId);

    /**
     * Sends the same three fields as queryDoctorDetail, namely id, doctorId and phone, but to
     * queryDoctorInfo, and decodes into DoctorCostEntity instead of DocInfo. The two calls cannot
     * be swapped even though their arguments match, because each reply binds to a different bean.
     */
    @POST("userService/doctor/queryDoctorInfo")
    @UrlEnCode
    Observable<Result<DoctorCostEntity>> queryDoctorCost(@Param("id") String id, @Param("doctorId") String doctorId, @Param("phone")String phone);

    @POST("userService/doctor/queryDoctorAnalysisEcgFeeList")
    Observable<Result<ArrayList<ExpertReadFeeInfo>>> queryExpertReadFee();

    /**
     * Claims one device coupon by couponId alone. This differs from fetchCoupon, which also sends
     * userId, so here the claiming user is not named among the declared fields. The reply is a
     * String inside Result.
     */
    @POST("payService/devicecoupon/FetchDeviceCouponForUser")
    @UrlEnCode
    Observable<Result<String>> fetchDeviceCoupon(@Param("couponId") String couponId);

    /**
     * Lists the device coupons already claimed, as a List of DeviceCouponInfo with no arguments.
     * The unclaimed counterpart is queryWaitFetchCoupon just below, which decodes into the same
     * bean.
     */
    @POST("payService/devicecoupon/queryFetchDeviceCouponListForUser")
    @UrlEnCode
    Observable<Result<List<DeviceCouponInfo>>> queryUserDeviceCoupon();

    @POST("payService/devicecoupon/queryWaitingFetchDeviceCouponListForUser")
    Observable<Result<List<DeviceCouponInfo>>> queryWaitFetchCoupon();

    /**
     * Sends the installed app's identity to userService/common/synData: apkType, appId and
     * apkVersion as Strings, and apkCode as an int. The reply is a SyncDataInfo. apkCode is a
     * primitive, so it is always sent; 0 would go out as a real value rather than as an absent
     * one.
     */
    @POST("userService/common/synData")
    @UrlEnCode
    Observable<Result<SyncDataInfo>> syncData(@Param("apkType") String apkType,
                                              @Param("appId") String appId,
                                              @Param("apkVersion") String apkVersion,
                                              @Param("apkCode") int apkCode);

    /*根据城市获取天气*/
    @POST("userService/weather/getWeatherByCity")
    @UrlEnCode
    Observable<Result<WeatherInfo>> getWeather(@Param("cityName") String cityName);

    /*根据城市获取空气质量*/
    @POST("userService/weather/getAqiByCity")
    @UrlEnCode
    Observable<Result<AqiInfo>> getAqiByCity(@Param("longitude") String longitude,
                                             @Param("latitude") String latitude,
                                             @Param("cityName") String cityName);

    /*根据位置获取空气质量*/
    @POST("/userService/weatherNew/queryAirQuality")
    @UrlEnCode
    Observable<Result<AqiInfo>> getAqiByLocation(@Param("longitude") String longitude,
                                                 @Param("latitude") String latitude,
                                                 @Param("cityName") String cityName);

    /*根据位置获取天气*/
    @POST("/userService/weatherNew/queryWeather")
    @UrlEnCode
    Observable<Result<WeatherInfo>> queryWeather(@Param("longitude") String longitude,
                                                 @Param("latitude") String latitude,
                                                 @Param("cityName") String cityName);

}
