// Stand-in for the app's backend: the doctor, consult (counsel), follow-up, advice, order, coupon and VIP calls of
// BackendServer. Orders stand in for a billing service that never takes money: an order is created unpaid and stays
// unpaid (a consult of amount 0 has nothing to collect: its confirmation passes), and VIP status changes only through
// device activation. Doctors, their replies, follow-up plans, advice and coupons are other people's work: answered
// from what the server holds, empty where nothing put anything there.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.BackendServer.*;
import static server.Store.*;

final class ConsultApi {

    static void register(BackendServer s) {
        registerDoctors(s);
        registerCounsel(s);
        registerFollowUp(s);
        registerOrders(s);
        registerVip(s);
    }

    /** The first held doctor one of the ids names, or null. */
    private static JsonObject doctor(Req r, String... ids) {
        for (String id : ids) {
            if (r.store.find("doctor", "doctorId", id) != null) return r.store.find("doctor", "doctorId", id);
        }
        return null;
    }

    private static JsonObject knownDoctor(Req r, String... ids) {
        JsonObject d = doctor(r, ids);
        must(d != null, "医生不存在");
        return d;
    }

    /** A doctor as the caller sees it: with whether it is one of the caller's doctors. */
    private static JsonObject seen(Req r, JsonObject doctor) {
        boolean mine = !r.store.where("myDoctor", o -> str(o, "_owner").equals(r.caller) && str(o, "doctorId").equals(str(doctor, "doctorId"))).isEmpty();
        JsonObject d = doctor.deepCopy();
        put(d, "relationStatus", mine ? 1 : 0, "isCollect", mine);
        return d;
    }

    private static void registerDoctors(BackendServer s) {
        s.on("userService/doctor/queryDoctorDetail", r -> seen(r, doctor(r, r.param("doctorId")) != null
                ? doctor(r, r.param("doctorId")) : knownDoctor(r, str(r.store.find("doctor", "phone", r.param("phone")), "doctorId"))));
        s.on("userService/doctor/queryDoctorInfo", r -> knownDoctor(r, r.param("doctorId")));
        s.on("userService/interrogation/queryMyDoctorList", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject rel : RecordApi.mine(r, "myDoctor", "sonId")) {
                if (doctor(r, str(rel, "doctorId")) != null) list.add(seen(r, doctor(r, str(rel, "doctorId"))));
            }
            return r.page(list);
        });
        s.on("userService/interrogation/recommendDoctorList", r -> {
            List<JsonObject> list = new ArrayList<>();
            r.store.list("doctor").forEach(d -> list.add(seen(r, d)));
            return r.page(list);
        });
        // Callers pass the doctor id in one parameter or another.
        s.act("userService/interrogation/addDoctor", r -> {
            JsonObject d = knownDoctor(r, r.param("doctorId"), r.param("patientId"), r.param("commendId"));
            must(seen(r, d).get("relationStatus").getAsInt() == 0, "已添加该医生");
            r.store.add("myDoctor", r.caller, obj("doctorId", str(d, "doctorId"), "patientId", r.caller, "createTime", Store.fmt(System.currentTimeMillis())));
        });
        s.act("userService/interrogation/deleteDoctor", r -> must(r.store.remove("myDoctor", o -> str(o, "_owner").equals(r.caller)
                && Arrays.asList(r.param("doctorId"), r.param("patientId")).contains(str(o, "doctorId"))) > 0, "没有该医生"));
        s.on("userService/code/queryDynamicDoctor", r -> {
            for (JsonObject d : r.store.list("doctor")) {
                String code = str(d, "dynamicCode");
                if (!code.isEmpty() && (code.equals(r.param("dynamicCode")) || String.valueOf(r.param("qrcodeUrl")).contains(code))) {
                    return seen(r, d);
                }
            }
            throw new Fail(BackendServer.FAILED, "二维码无效");
        });
        s.on("userService/dcTeam/queryDcTeamList", r -> Store.array(r.store.where("team",
                o -> str(o, "teamId").equals(r.param("teamId")) || str(o, "doctorId").equals(r.param("doctorId")))));
        s.on("userService/dcTeam/queryTeamMemberUserList", r -> Store.array(r.store.where("teamMember",
                o -> str(o, "teamId").equals(r.param("teamId")) || r.param("teamId") == null && str(o, "doctorId").equals(r.param("doctorId")))));
        s.on("userService/doctor/queryDoctorAnalysisEcgFeeList", r -> Store.array(r.store.list("expertFee")));
    }

    /** Messages of a consult from others that came after the caller last opened it. */
    static int unread(Req r, JsonObject counsel) {
        long readAt = lng(counsel, "_readAt_" + r.caller);
        return r.store.where("counselMsg", m -> str(m, "counselId").equals(str(counsel, "counselId"))
                && !str(m, "senderUserId").equals(r.caller) && lng(m, "sendTimestamp") > readAt).size();
    }

    private static List<JsonObject> messages(Req r, String counselId) {
        return r.store.where("counselMsg", o -> str(o, "counselId").equals(counselId) && !str(o, "deleteUserId").equals(r.caller));
    }

    /** A consult as listed: with its unread count, whether the doctor replied, and its last message. */
    private static JsonObject listed(Req r, JsonObject c) {
        JsonObject o = c.deepCopy();
        List<JsonObject> msgs = messages(r, str(c, "counselId"));
        boolean replied = msgs.stream().anyMatch(m -> str(m, "senderUserId").equals(str(c, "doctorId")));
        put(o, "counselUnReadNum", unread(r, c), "counselUnReadNumFlag", unread(r, c) > 0 ? 1 : 0,
                "counsel_status", replied ? 1 : 0, "replyStatus", replied ? 1 : 0, "send_context", msgs.isEmpty() ? null : msgs.get(0).get("context"),
                "send_time", msgs.isEmpty() ? null : msgs.get(0).get("sendTime"));
        return o;
    }

    private static List<JsonObject> counsels(Req r, String doctorId, String status, String... subjectKeys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : RecordApi.mine(r, "counsel", subjectKeys)) {
            // status 9 in a query asks for all closed consults (closed 1, evaluated 2, complained 3, finished 9)
            if ((doctorId == null || doctorId.equals(str(c, "doctorId"))) && (status == null || status.equals(str(c, "status"))
                    || "9".equals(status) && lng(c, "status") != 0)) {
                out.add(listed(r, c));
            }
        }
        return out;
    }

    private static JsonObject counsel(Req r) {
        return RecordApi.own(r, "counsel", "counselId", r.need("counselId"));
    }

    private static JsonObject message(Req r) {
        for (JsonObject m : r.store.where("counselMsg", o -> r.sees(str(o, "_owner")))) {
            if (str(m, "id").equals(r.need("messageId")) || str(m, "messageId").equals(r.need("messageId"))) return m;
        }
        throw new Fail(BackendServer.FAILED, "消息不存在");
    }

    /** A new open consult of the patient with a held doctor, from the fields issue, sid, sName, eid, md5, duId; answers its id. */
    private static String openCounsel(Req r, String patient, JsonObject d, JsonObject f) {
        JsonObject me = r.store.user(patient);
        JsonArray symptoms = Store.array(r.store.where("symptom", sy -> Arrays.asList(str(f, "sid").split(",")).contains(str(sy, "id"))));
        if (!str(f, "sName").isEmpty()) symptoms.add(obj("name", f.get("sName")));
        String id = r.store.newId();
        r.store.add("counsel", patient, obj("counselId", id, "patientId", patient, "doctorId", str(d, "doctorId"),
                "doctorName", d.get("name"), "doctorPhoto", d.get("photo"), "doctorPhone", d.get("phone"), "patientName", me.get("name"),
                "patientPhone", me.get("phone"), "patientPhoto", me.get("photo"), "issue", f.get("issue"), "ecgId", f.get("eid"),
                "md5", f.get("md5"), "duId", f.get("duId"), "syList", symptoms, "status", 0, "close_reason", 0,
                "counselTime", Store.fmt(System.currentTimeMillis()), "pid", patient, "did", str(d, "doctorId"), "pName", me.get("name"),
                "dName", d.get("name"), "pPhoto", me.get("photo"), "uPhoto", d.get("photo"), "eid", f.get("eid")));
        JsonObject ecg = r.store.find("ecg", "id", str(f, "eid"));
        if (ecg != null) put(ecg, "counselStatus", 1, "counselId", id);
        return id;
    }

    private static void registerCounsel(BackendServer s) {
        // A new consult with a held doctor (one open consult per doctor), about an ECG record and symptoms.
        s.on("eventService/counsel/counselDoctor", r -> {
            String patient = r.subject("patientId");
            JsonObject d = knownDoctor(r, r.param("doctorId"));
            if (!r.store.where("counsel", o -> str(o, "_owner").equals(patient) && str(o, "doctorId").equals(str(d, "doctorId"))
                    && lng(o, "status") == 0).isEmpty()) {
                throw new Fail(10191, "您与该医生有未结束的咨询");
            }
            String id = openCounsel(r, patient, d, r.fields());
            JsonObject bean = r.fields();
            bean.addProperty("id", id);
            return bean;
        });
        s.on("eventService/counsel/queryCounselList", r -> r.page(counsels(r, null, r.param("status"), "patientId", "sonId")));
        s.on("eventService/counsel/queryCounselListGroupByUser", r -> {
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            counsels(r, null, r.param("status"), "patientId", "sonId").forEach(c -> latest.putIfAbsent(str(c, "doctorId"), c));
            return Store.page(new ArrayList<>(latest.values()), 1, 0);
        });
        s.on("eventService/counsel/queryCounselHistoryByUserId", r -> Store.page(counsels(r, r.param("doctorId"), r.param("status"),
                "patientId", "sonId"), 1, 0));
        s.on("eventService/counsel/queryCounselInfo", r -> {
            JsonObject c = listed(r, counsel(r));
            JsonObject duration = r.store.find("duration", "id", str(c, "duId"));
            c.add("duration", duration == null ? null : duration.get("name"));
            c.add("dataList", r.slice(messages(r, str(c, "counselId"))));
            return c;
        });
        // The header muid names the sending user when a message is sent again later.
        s.on("eventService/counsel/addCounselDetail", r -> {
            JsonObject c = counsel(r);
            must(lng(c, "status") == 0, "咨询已结束");
            String muid = r.headers.getFirst("muid");
            long now = System.currentTimeMillis();
            JsonObject m = r.fields();
            put(m, "id", r.store.newId(), "senderUserId", muid != null && r.sees(muid) ? muid : r.caller,
                    "sendTime", Store.fmt(now), "sendTimestamp", now);
            r.store.add("counselMsg", str(c, "_owner"), m);
            return obj("id", m.get("id"), "time", m.get("sendTime"));
        });
        s.act("eventService/counsel/deleteCounselDetail", r -> message(r).addProperty("deleteUserId", r.caller));
        s.act("eventService/counsel/recallCounselDetail", r -> {
            JsonObject m = message(r);
            must(str(m, "senderUserId").equals(r.caller), "只能撤回自己的消息");
            r.store.list("counselMsg").remove(m);
        });
        s.act("eventService/counsel/closeCounsel", r -> {
            JsonObject c = counsel(r);
            put(c, "status", 1, "close_reason", r.num("close_reason", 0), "close_describe", r.param("close_describe"),
                    "close_time", Store.fmt(System.currentTimeMillis()));
        });
        s.act("eventService/counsel/updateCounselReadStatus", r -> counsel(r).addProperty("_readAt_" + r.caller, System.currentTimeMillis()));
        // Attachments: attach_type 1 = ECG records, 4 = pictures (file ids).
        s.act("eventService/counsel/AddCounselAtta", r -> {
            JsonObject c = counsel(r);
            for (String id : r.need("attaIds").split(",")) {
                r.store.add("counselAtta", str(c, "_owner"), obj("counselId", str(c, "counselId"), "attachType", r.need("attach_type"), "attachId", id));
            }
        });
        s.act("eventService/counsel/deleteCounselAtta", r -> must(counsel(r) != null && r.store.remove("counselAtta",
                a -> str(a, "counselId").equals(r.param("counselId"))
                && str(a, "attachId").equals(r.param("attach_id")) && str(a, "attachType").equals(r.param("attach_type"))) > 0, "附件不存在"));
        s.on("eventService/counsel/counselAtta", r -> {
            JsonObject c = counsel(r);
            JsonArray ecgs = new JsonArray();
            JsonArray imgs = new JsonArray();
            for (JsonObject a : r.store.where("counselAtta", o -> str(o, "counselId").equals(str(c, "counselId")))) {
                JsonObject ecg = r.store.find("ecg", "id", str(a, "attachId"));
                if ("1".equals(str(a, "attachType"))) {
                    ecgs.add(obj("id", a.get("attachId"), "start_time", ecg == null ? null : ecg.get("startTime"),
                            "analysis", lng(ecg, "analysis"), "disease", ecg == null ? null : ecg.get("disease")));
                } else {
                    imgs.add(obj("id", a.get("attachId"), "url", a.get("attachId")));
                }
            }
            return obj("ecgs", ecgs, "imgs", imgs);
        });
        s.on("eventService/counsel/queryCounselStatus", r -> obj("unPayOrders", Store.array(r.store.where("order",
                x -> str(x, "_owner").equals(r.subject("patientId")) && lng(x, "payStatus") == 0)),
                "counselList", Store.array(counsels(r, null, "0", "patientId"))));
        s.on("eventService/counsel/queryUnFinishCounselNum", r -> counsels(r, r.param("doctorId"), "0").size());
        s.on("eventService/counsel/selectSymptom", r -> Store.array(r.store.where("symptom",
                o -> r.param("id") == null || str(o, "type").equals(r.param("id")))));
        s.on("eventService/counsel/selectDuraction", r -> Store.array(r.store.list("duration")));
    }

    private static void registerFollowUp(BackendServer s) {
        s.on("eventService/visit/queryVisitList", r -> r.slice(RecordApi.mine(r, "visit")));
        s.on("eventService/visit/queryVisitById", r -> RecordApi.own(r, "visit", "flowId", r.need("flowId")));
        // The patient's data for an item of the plan (ECGs, an inspection report) is added to the plan.
        s.act("eventService/visit/updateVisitPlan", r -> {
            JsonObject v = RecordApi.own(r, "visit", "flowId", r.need("flowId"));
            if (!v.has("uploads")) v.add("uploads", new JsonArray());
            JsonObject u = r.fields("flowId");
            u.addProperty("time", Store.fmt(System.currentTimeMillis()));
            v.getAsJsonArray("uploads").add(u);
        });
        s.act("eventService/visit/updateVisitPlanReadFlag", r -> RecordApi.own(r, "visit", "flowId", r.need("flowId"))
                .addProperty("readFlag", r.num("readFlag", 1)));
        s.act("eventService/visit/updateNewVisitPlanReadFlagByPatientId", r -> RecordApi.mine(r, "visit", "userId")
                .forEach(v -> v.addProperty("readFlag", r.num("readFlag", 1))));
        s.act("eventService/visit/updateInspectionProjectReadFlag", r -> {
            JsonObject item = null;
            for (JsonObject v : RecordApi.mine(r, "visit")) item = item != null ? item : findIn(v, r.need("vpContentId"));
            must(item != null, "检查项目不存在");
            item.addProperty("patientInspectionReadFlag", r.num("patientInspectionReadFlag", 1));
        });
        s.on("eventService/visit/addInspectionProject", r -> r.store.find("inspection", "flowId", RecordApi.add(r, "inspection", "flowId")));
        s.on("eventService/advice/queryAdviceList", r -> r.page(RecordApi.mine(r, "advice", "sonId")));
        s.on("eventService/advice/queryPatientAdvice", r -> Store.array(r.store.where("advice", o -> str(o, "_owner").equals(r.subject("patientId"))
                && (r.param("visitPlanId") == null || str(o, "visitPlanId").equals(r.param("visitPlanId"))))));
        s.act("eventService/advice/updateAdviceReadFlag", r -> RecordApi.own(r, "advice", "adviceid", r.need("adviceid"))
                .addProperty("readFlag", r.num("readFlag", 1)));
    }

    /** The object nested anywhere in e whose vpContentId (or id) is the given id. */
    private static JsonObject findIn(JsonElement e, String id) {
        if (e.isJsonObject() && (id.equals(str(e.getAsJsonObject(), "vpContentId")) || id.equals(str(e.getAsJsonObject(), "id")))) {
            return e.getAsJsonObject();
        }
        List<JsonElement> children = new ArrayList<>();
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(children::add);
        } else if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(m -> children.add(m.getValue()));
        }
        for (JsonElement c : children) {
            if (findIn(c, id) != null) return findIn(c, id);
        }
        return null;
    }

    /** A new unpaid order of the caller, from the given fields. */
    private static JsonObject order(Req r, JsonObject fields, double amount) {
        String id = r.store.newId();
        JsonObject d = doctor(r, str(fields, "doctorId"));
        String now = Store.fmt(System.currentTimeMillis());
        put(fields, "orderId", id, "outTradeNo", id, "orderNum", id, "userId", r.caller, "amount", amount,
                "totalAmount", amount, "counselFee", amount, "payStatus", 0, "status", 0, "consultTime", now, "counselDateTime", now,
                "doctorName", d == null ? null : d.get("name"), "doctorLogo", d == null ? null : d.get("photo"));
        return r.store.add("order", r.caller, fields);
    }

    private static JsonObject myOrder(Req r, String id) {
        for (JsonObject o : r.store.where("order", x -> str(x, "_owner").equals(r.caller))) {
            if (str(o, "orderId").equals(id)) return o;
        }
        throw new Fail(BackendServer.FAILED, "订单不存在");
    }

    /** Pay confirmations: only an order the billing service marked paid passes (none with an amount ever is). */
    private static JsonObject paid(Req r, String id) {
        JsonObject o = myOrder(r, id);
        must(lng(o, "payStatus") == 1, "订单未支付");
        return o;
    }

    /** Pre-pay answer: no payment SDK data (there is no billing service); only a zero amount is marked free (0). */
    private static JsonObject prepay(JsonObject order) {
        return obj("isFreePay", Double.parseDouble(str(order, "amount")) == 0 ? 0 : 1, "out_trade_no", order.get("outTradeNo"));
    }

    private static Object consultOrder(Req r) {
        JsonObject p = JsonParser.parseString(r.need("orderNumParam")).getAsJsonObject();
        double cost = str(p, "actualCost").isEmpty() ? 0 : Double.parseDouble(str(p, "actualCost"));
        JsonObject o;
        if (lng(p, "isModify") == 1 && !str(p, "orderId").isEmpty()) {
            o = myOrder(r, str(p, "orderId"));
            p.remove("orderId");
            p.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            for (String k : new String[]{"amount", "totalAmount", "counselFee"}) o.addProperty(k, cost);
        } else {
            p.addProperty("type", 1);
            o = order(r, p, cost);
        }
        return obj("outTradeNo", o.get("outTradeNo"), "totalAmount", o.get("totalAmount"));
    }

    private static void registerOrders(BackendServer s) {
        s.on("payService/generatorOrder.do", ConsultApi::consultOrder);
        s.on("payService/generatorSecondOrder.do", ConsultApi::consultOrder);
        s.on("payService/public/generatorPublicPayOrder", r -> {
            JsonObject o = order(r, r.fields(), Double.parseDouble(r.need("actualCost")));
            o.addProperty("type", r.num("orderType", 0));
            return obj("outTradeNo", o.get("outTradeNo"), "totalAmount", o.get("totalAmount"));
        });
        s.on("payService/vip/generatedWxOrAliPayTempOrder", r -> prepay(order(r, r.fields(), Double.parseDouble(r.need("payAmount")))));
        s.on("payService/wxPayGeneratorOrder.do", r -> prepay(myOrder(r, r.need("outTradeNo"))));
        s.on("payService/public/generatedWxOrAliPayPublicPrepay", r -> prepay(myOrder(r, r.need("orderId"))));
        s.on("payService/comfirmPaySuccess.do", r -> {
            JsonObject o = myOrder(r, r.need("outTradeNo"));
            // 免费订单: nothing to collect on an amount of 0, so it is paid at once and its consult starts
            if (lng(o, "payStatus") == 0 && Double.parseDouble(str(o, "amount")) == 0) {
                put(o, "payStatus", 1, "counselId", openCounsel(r, r.caller, knownDoctor(r, str(o, "doctorId")),
                        obj("issue", o.get("question"), "sid", o.get("symptomId"))));
            }
            paid(r, r.need("outTradeNo"));
            return obj("doctorId", o.get("doctorId"), "doctorName", o.get("doctorName"), "doctorPhoto", o.get("doctorLogo"), "counselId", o.get("counselId"));
        });
        s.act("payService/public/comfirmPublicPayStatus", r -> paid(r, r.need("orderId")));
        s.on("payService/vip/comfirmVipPayStatus", r -> paid(r, r.need("orderId")));
        s.act("payService/vip/uploadEcgToVipUser", r -> {
            paid(r, r.need("orderId"));
            RecordApi.own(r, "ecg", "id", r.need("fileId")).addProperty("isShow", true);
        });
        s.on("payService/findOrderStatus.do", r -> obj("orderNum", myOrder(r, r.need("outTradeNo")).get("orderNum"),
                "payStatus", myOrder(r, r.need("outTradeNo")).get("payStatus")));
        s.on("payService/order/queryOrderDetail.do", r -> myOrder(r, r.need("orderId")));
        s.on("payService/order/queryOrderInfo.do", r -> {
            JsonObject o = myOrder(r, r.need("orderId")).deepCopy();
            o.addProperty("statusDes", lng(o, "payStatus") == 1 ? "已支付" : "未支付");
            return o;
        });
        s.on("payService/consultOrderList.do", r -> r.slice(r.store.where("order", o -> str(o, "_owner").equals(r.caller)
                && (r.param("payStatus") == null || str(o, "payStatus").equals(r.param("payStatus"))))));
        s.act("payService/deleteCounsel.do", r -> deleteOrders(r, r.need("delIds"), true));
        s.act("eventService/counsel/deleteUnPayCounsel", r -> deleteOrders(r, r.need("orderIds"), false));
        // Money moves only through payments, and none is ever taken here.
        s.on("payService/queryCashFLow.do", r -> r.slice(r.store.of("cashFlow", r.caller)));
        s.on("payService/queryDoctorCounselFileFee.do", r -> {
            JsonObject d = doctor(r, r.param("doctorId"));
            for (JsonElement e : d != null && d.has("dcCounselFee") ? d.getAsJsonArray("dcCounselFee") : new JsonArray()) {
                if (str(e.getAsJsonObject(), "fileType").equals(r.param("fileType"))) {
                    int count = r.num("fileCount", 0) + r.num("addFileCount", 0);
                    double fee = Double.parseDouble(str(e.getAsJsonObject(), "fileAddFee"));
                    return obj("fileCount", count, "fileAddFee", fee, "amount", count * fee);
                }
            }
            throw new Fail(BackendServer.FAILED, "没有该医生的收费标准");
        });
        s.on("payService/pay/alipayUserInfoShare", r -> {
            throw new Fail(BackendServer.FAILED, "支付宝服务不可用");
        });
        // coupons handed out by others ("coupon", "deviceCoupon"); fetching one gives the caller a copy
        s.on("payService/getWaitingFetchCouponList.do", r -> Store.array(waiting(r, "coupon", "userCoupon")));
        s.act("payService/fetchCoupon.do", r -> fetch(r, "coupon", "userCoupon"));
        s.on("payService/queryUserCouponList.do", r -> obj("list", Store.array(r.store.of("userCoupon", r.caller)),
                "wfCouponCount", waiting(r, "coupon", "userCoupon").size()));
        s.on("payService/public/calculatePublicCouponCost", r -> {
            JsonObject c = r.store.find("userCoupon", "couponId", r.need("couponId"));
            must(c != null && str(c, "_owner").equals(r.caller), "优惠券不存在");
            double off = str(c, "deductionAmount").isEmpty() ? 0 : Double.parseDouble(str(c, "deductionAmount"));
            // the amount left to pay with the coupon (the app shows it as the price and total minus it as the saving)
            return obj("couponCost", Math.max(0, Double.parseDouble(r.need("totalAmount")) - off));
        });
        s.on("payService/devicecoupon/queryWaitingFetchDeviceCouponListForUser", r -> Store.array(waiting(r, "deviceCoupon", "userDeviceCoupon")));
        s.act("payService/devicecoupon/FetchDeviceCouponForUser", r -> fetch(r, "deviceCoupon", "userDeviceCoupon"));
        s.on("payService/devicecoupon/queryFetchDeviceCouponListForUser", r -> Store.array(r.store.of("userDeviceCoupon", r.caller)));
    }

    private static void deleteOrders(Req r, String ids, boolean counselsToo) {
        List<String> list = Arrays.asList(ids.split(","));
        int n = r.store.remove("order", o -> str(o, "_owner").equals(r.caller) && list.contains(str(o, "orderId")) && lng(o, "payStatus") == 0);
        n += counselsToo ? r.store.remove("counsel", o -> str(o, "_owner").equals(r.caller) && list.contains(str(o, "counselId")) && lng(o, "status") != 0) : 0;
        must(n > 0, "记录不存在");
    }

    private static List<JsonObject> waiting(Req r, String kind, String fetchedKind) {
        List<JsonObject> l = r.store.of(kind, r.caller);
        l.removeIf(c -> !r.store.where(fetchedKind, x -> str(x, "_owner").equals(r.caller) && str(x, "couponId").equals(str(c, "couponId"))).isEmpty());
        return l;
    }

    private static void fetch(Req r, String kind, String fetchedKind) {
        for (JsonObject c : waiting(r, kind, fetchedKind)) {
            if (str(c, "couponId").equals(r.param("couponId"))) {
                JsonObject mine = c.deepCopy();
                mine.remove("_owner");
                put(mine, "isFetched", true, "userId", r.caller);
                r.store.add(fetchedKind, r.caller, mine);
                return;
            }
        }
        must(false, "优惠券不存在或已领取");
    }

    private static void registerVip(BackendServer s) {
        // Activating the VIP that comes with a bound device (once per device) makes the caller a VIP for the months.
        s.act("userService/vip/activateVip", r -> {
            JsonObject d = null;
            for (JsonObject x : r.store.where("device", o -> str(o, "_owner").equals(r.caller))) {
                d = str(x, "id").equals(r.param("deviceId")) || str(x, "number").equals(r.param("deviceId")) ? x : d;
            }
            must(d != null, "设备未绑定");
            must(lng(d, "activateVipStatus") != 1, "该设备已激活");
            long now = System.currentTimeMillis();
            JsonObject u = r.store.user(r.caller);
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(Math.max(now, lng(u, "vipEndTime")));
            end.add(Calendar.MONTH, r.num("vipRenewNum", 12));
            if (lng(u, "vipEndTime") < now) u.addProperty("vipStartTime", now);
            put(u, "vipEndTime", end.getTimeInMillis(), "vipType", r.num("vipType", 1), "activateTime", now);
            put(d, "activateVipStatus", 1, "activateTime", now, "activateUserId", r.caller,
                    "vipInvaildTime", end.getTimeInMillis());
        });
        s.on("userService/vip/queryVipStatus", r -> {
            String id = r.subject("userId");
            JsonObject u = r.store.user(id);
            boolean active = lng(u, "vipEndTime") > System.currentTimeMillis();
            return obj("userId", id, "vipType", active ? lng(u, "vipType") : 0, "vipStartTime", lng(u, "vipStartTime"),
                    "vipEndTime", lng(u, "vipEndTime"), "vipInvaildTime", lng(u, "vipEndTime"), "activateTime", lng(u, "activateTime"),
                    "activateVipStatus", r.store.where("device", x -> str(x, "activateUserId").equals(id)).isEmpty() ? 0 : 1,
                    "couponNumber", r.store.where("userCoupon", x -> str(x, "_owner").equals(id)).size());
        });
        s.on("userService/vip/queryVipRenewList", r -> Store.array(r.store.list("renew")));
    }
}
