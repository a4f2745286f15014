// Stand-in for the app's backend: the userService calls of BackendServer (SMS codes, register, login, tokens,
// passwords, phone, user info, related users, QR codes, bound devices, messages, versions, ads, switches, weather),
// done on the server's in-memory state.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static server.BackendServer.*;
import static server.Store.*;

final class AccountApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BackendServer s) {
        s.open("userService/common/synTimestamp", r -> String.valueOf(System.currentTimeMillis()));
        s.open("userService/code/getCode", r -> {
            String phone = r.need("phone");
            String action = String.valueOf(r.param("action"));
            boolean known = r.store.userByPhone(phone) != null;
            must(!known || !action.equals("register") && !action.equals("update"), "该手机号已注册");
            must(known || !action.equals("reset") && !action.equals("login"), "该手机号未注册");
            r.store.issueSmsCode(action, phone, String.format("%04d", RANDOM.nextInt(10000)));
            return "success";
        });
        s.open("userService/user/register", r -> {
            must(r.store.userByPhone(r.need("phone")) == null, "该手机号已注册");
            useCode(r, "register", r.need("phone"));
            r.store.add("user", null, obj("userId", r.store.newId(), "phone", r.need("phone"), "vipType", 0,
                    "_pwd", r.need("pwd"), "_secret", UUID.randomUUID().toString().replace("-", "")));
            return "success";
        });
        s.open("userService/user/pwdLogin", r -> {
            JsonObject u = checkPwd(r, r.need("phone"), r.need("pwd"));
            // A login ends the account's session on any other phone: its tokens stop working (10117 on refresh).
            r.store.tokens.values().removeIf(str(u, "userId")::equals);
            r.store.freshTokens.values().removeIf(v -> v.startsWith(str(u, "userId") + "\n"));
            u.addProperty("_registrationId", r.param("registration_id"));
            JsonObject o = tokens(r, str(u, "userId"));
            put(o, "id", str(u, "userId"), "secret", str(u, "_secret"), "rongyunToken", str(u, "userId"));
            return o;
        });
        // A valid refresh token with its user's id and secret gives a new pair; the old pair keeps working (the app
        // also refreshes only to check its session, HttpUtils.getAccessTokenNosave, BaseActivity.getAccessToken).
        s.open("userService/user/freshAccessToken", r -> {
            String fresh = String.valueOf(r.param("freshAccessToken"));
            String[] pair = String.valueOf(r.store.freshTokens.get(fresh)).split("\n");
            JsonObject u = r.store.user(pair[0]);
            if (u == null || r.param("uid") != null && !r.param("uid").equals(pair[0])
                    || r.param("secret") != null && !r.param("secret").equals(str(u, "_secret"))) {
                throw new Fail(BackendServer.FRESH_TOKEN_INVALID, "登录已过期，请重新登录");
            }
            return tokens(r, pair[0]);
        });
        s.open("userService/user/resetPwd", r -> {
            must(r.store.userByPhone(r.need("phone")) != null, "该手机号未注册");
            useCode(r, "reset", r.need("phone"));
            r.store.userByPhone(r.need("phone")).addProperty("_pwd", r.need("pwd"));
            return "success";
        });
        s.open("userService/user/updatePwd", r -> {
            checkPwd(r, r.need("phone"), r.need("oldPwd")).addProperty("_pwd", r.need("newPwd"));
            return "success";
        });
        s.open("userService/user/pwdVerify", r -> checkPwd(r, r.need("phone"), r.need("pwd")) != null ? "success" : null);
        s.open("userService/user/exit", r -> {
            r.store.tokens.remove(String.valueOf(r.token));
            r.store.freshTokens.values().remove(r.caller + "\n" + r.token);
            return "success";
        });
        s.act("userService/code/updatePhone", r -> {
            JsonObject me = r.store.user(r.caller);
            must(r.param("oldPhone") == null || r.param("oldPhone").equals(str(me, "phone")), "原手机号不正确");
            must(str(me, "_pwd").equalsIgnoreCase(r.need("oldPwd")), "密码错误");
            must(r.store.userByPhone(r.need("newPhone")) == null, "该手机号已注册");
            useCode(r, "update", r.need("newPhone"));
            me.addProperty("phone", r.need("newPhone"));
        });
        s.on("userService/user/queryUserInfo", r -> {
            JsonObject u = r.param("phone") == null ? r.store.user(r.caller) : r.store.userByPhone(r.param("phone"));
            must(u != null && r.sees(str(u, "userId")), "用户不存在");
            return u;
        });
        s.act("userService/user/updateUserInfo", r -> {
            JsonObject u = r.store.user(r.subject("userId"));
            JsonObject changed = r.fields("userId", "phone", "userConfigurationItems");
            // The app sends every field of its UserInfo; -1 is its "not set" for sex, height and weight.
            changed.entrySet().removeIf(e -> e.getValue().getAsString().matches("-1(\\.0)?"));
            merge(u, changed);
        });
        s.act("userService/user/updateUserConfigurationInfo", r -> r.store.user(r.subject("userId"))
                .add("userConfigurationItems", obj("personalizedRecommend", r.num("personalizedRecommendStatus", 1))));
        s.act("userService/user/updateRegisterId", r -> r.store.user(r.caller).addProperty("_registrationId", r.param("registration_id")));
        s.act("eventService/push/deleteAlias", r -> r.store.user(r.caller).remove("_registrationId"));
        // The IM stand-in takes the token as the user's IM user id.
        s.on("userService/user/getRongYunToken", r -> r.caller);
        // Closes the caller's own account.
        s.act("userService/user/removeUser", r -> {
            must(r.param("patientId") == null || r.param("patientId").equals(r.caller), "只能注销自己的账号");
            r.store.remove("user", u -> str(u, "userId").equals(r.caller));
            r.store.remove("relation", o -> str(o, "parentId").equals(r.caller) || str(o, "sonId").equals(r.caller));
            r.store.tokens.values().removeIf(r.caller::equals);
            r.store.freshTokens.values().removeIf(v -> v.startsWith(r.caller + "\n"));
        });
        s.on("userService/user/isUploadLog", r -> {
            List<JsonObject> asks = r.store.of("logRequest", r.caller);
            return obj("userParas", asks.isEmpty() ? null : asks.get(0));
        });
        s.on("userService/common/getSystemBaseUrl", r -> r.store.baseUrl);

        // related users, found through the QR code a user shows
        s.on("userService/code/getDynamicCode", r -> {
            r.store.remove("dynamicCode", o -> str(o, "_owner").equals(r.caller));
            return str(r.store.add("dynamicCode", r.caller, obj("code", UUID.randomUUID().toString().replace("-", ""))), "code");
        });
        s.on("userService/code/queryDynamicUser", r -> {
            JsonObject code = r.store.find("dynamicCode", "code", r.need("dynamicCode"));
            must(code != null, "二维码无效");
            return r.store.user(str(code, "_owner"));
        });
        s.act("userService/user/associationUser", r -> {
            String son = r.need("sonId");
            must(!son.equals(r.caller) && r.store.user(son) != null, "用户不存在");
            must(!r.store.manages(r.caller, son), "已关联该用户");
            r.store.add("relation", r.caller, obj("parentId", r.caller, "sonId", son, "comment", r.param("comment")));
        });
        // type 0: the users the caller manages, each with the remark the caller gave it as content; type 1: the users
        // who manage the caller.
        s.on("userService/user/queryAssociationUser", r -> {
            JsonArray groups = new JsonArray();
            for (int type = 0; type < 2; type++) {
                JsonArray users = new JsonArray();
                for (JsonObject rel : r.store.list("relation")) {
                    String[] ends = type == 0 ? new String[]{"parentId", "sonId"} : new String[]{"sonId", "parentId"};
                    JsonObject u = r.store.user(str(rel, ends[1]));
                    if (str(rel, ends[0]).equals(r.caller) && u != null) users.add(type == 0 ? put(u.deepCopy(), "content", str(rel, "comment")) : u);
                }
                groups.add(obj("type", type, "dataList", users));
            }
            return groups;
        });
        s.act("userService/user/deleteAssociationUser", r -> {
            String other = r.need("associationId");
            boolean son = r.num("isSon", 0) == 0;
            must(r.store.remove("relation", o -> str(o, son ? "parentId" : "sonId").equals(r.caller)
                    && str(o, son ? "sonId" : "parentId").equals(other)) > 0, "没有该关联用户");
        });
        registerDevices(s);
        registerOthers(s);
    }

    private static void registerDevices(BackendServer s) {
        // A device bound by someone else is refused (20216 recorder, 20206 TXJ3) unless isBound=1 takes it over.
        s.on("userService/device/bindManyDevice", r -> {
            JsonObject d = r.store.find("device", "number", r.need("number"));
            if (d != null && !str(d, "_owner").equals(r.caller)) {
                int type = r.num("type", -1);
                if (r.num("isBound", 0) != 1) throw new Fail(type == 2 ? 20216 : type == 3 ? 20206 : BackendServer.FAILED, "该设备已被其他用户绑定");
                r.store.list("device").remove(d);
                d = null;
            }
            if (d == null) {
                String id = r.store.newId();
                d = r.store.add("device", r.caller, obj("id", id, "userDeviceId", id, "activateVipStatus", 0,
                        "isCurrentConnectDevice", 0, "addTime", Store.fmt(System.currentTimeMillis())));
            }
            merge(d, r.fields("isBound", "superType"));
            put(d, "userId", r.caller, "macType", r.num("mactype", 0), "type", r.num("type", 0));
            return Store.view(d).toString();
        });
        s.on("userService/device/queryWatch", r -> Store.array(r.store.of("device", r.caller)));
        s.act("userService/device/unBindManyDevice", r -> must(r.store.remove("device", d -> str(d, "_owner").equals(r.caller)
                && (str(d, "id").equals(r.param("deviceId")) || str(d, "number").equals(r.param("deviceId")))) > 0, "设备未绑定"));
        s.act("userService/device/updateCurrentConnectDeviceStatus", r -> {
            for (JsonElement e : JsonParser.parseString(r.need("list")).getAsJsonArray()) {
                JsonObject d = r.store.find("device", "userDeviceId", str(e.getAsJsonObject(), "userDeviceId"));
                if (d != null && str(d, "_owner").equals(r.caller)) {
                    d.add("isCurrentConnectDevice", e.getAsJsonObject().get("isCurrentConnectDevice"));
                }
            }
        });
        s.act("userService/device/updateUserAppVersion", r -> {
            for (JsonObject d : r.store.where("device", x -> str(x, "_owner").equals(r.caller))) {
                if (str(d, "id").equals(r.param("did")) || str(d, "number").equals(r.param("did"))) d.addProperty("version", r.param("version"));
            }
        });
        // The blood-pressure recorders (types 2, 3) and watches (types 0, 1) the caller has bound.
        s.on("userService/user/queryWacthMapTxj", r -> {
            StringBuilder txj = new StringBuilder();
            StringBuilder watch = new StringBuilder();
            for (JsonObject d : r.store.where("device", x -> str(x, "_owner").equals(r.caller))) {
                StringBuilder to = lng(d, "type") >= 2 ? txj : watch;
                to.append(to.length() == 0 ? "" : ",").append(str(d, "number"));
            }
            return obj("txjlist", txj.toString(), "watchlist", watch.toString());
        });
        s.on("userService/user/queryLeaseOrderByDeviceNumber", r -> r.store.find("lease", "deviceNum", r.param("deviceNumber")));
    }

    private static void registerOthers(BackendServer s) {
        // messages (informs) are written by others; the caller reads and marks them
        s.on("userService/inform/getInformList", r -> r.slice(r.store.where("inform", o -> str(o, "_owner").equals(r.caller)
                && (r.param("informType") == null || str(o, "informType").equals(r.param("informType"))))));
        s.act("userService/inform/clearInformList", r -> r.store.remove("inform", o -> str(o, "_owner").equals(r.caller)));
        // An account that never saved its switches has every category on (one character per switch).
        s.on("userService/inform/getInformStatus", r -> obj("uid", r.caller, "informStatus", r.store.user(r.caller).has("informStatus")
                ? r.store.user(r.caller).get("informStatus") : "111111"));
        // The app reads the answer "true" as saved.
        s.on("userService/inform/updateInformStatus", r -> {
            r.store.user(r.caller).addProperty("informStatus", r.need("informStatus"));
            return "true";
        });
        // Without an inform id every message of the caller is marked read ("all read").
        s.act("userService/inform/updateReadStatus", r -> {
            if (r.param("iid") == null) {
                r.store.where("inform", o -> str(o, "_owner").equals(r.caller)).forEach(o -> o.addProperty("status", 1));
            } else {
                RecordApi.own(r, "inform", "id", r.param("iid")).addProperty("status", 1);
            }
        });
        s.on("userService/inform/getUnreadCount", r -> {
            int informs = r.store.where("inform", o -> str(o, "_owner").equals(r.caller) && lng(o, "status") == 0).size();
            int advice = r.store.where("advice", o -> str(o, "_owner").equals(r.caller) && lng(o, "readFlag") == 0).size();
            int counsel = 0;
            for (JsonObject c : r.store.where("counsel", o -> str(o, "_owner").equals(r.caller))) counsel += ConsultApi.unread(r, c);
            return obj("uid", r.caller, "messageNum", informs, "adviceUnReadNum", advice, "counselUnReadNum", counsel,
                    "doctorUnReadMsgNum", counsel, "unreadCount", informs + advice + counsel);
        });
        // The newest published version of this app above the caller's build; none means no update.
        s.open("userService/common/synData", r -> {
            JsonObject best = null;
            for (JsonObject v : r.store.list("appVersion")) {
                if ((str(v, "appId").isEmpty() || str(v, "appId").equals(r.param("appId"))) && lng(v, "code") > r.num("apkCode", 0)
                        && (best == null || lng(v, "code") > lng(best, "code"))) {
                    best = v;
                }
            }
            return best;
        });
        s.on("userService/common/queryFakerVersion", r -> {
            List<JsonObject> l = r.store.where("appInfo", o -> true);
            must(!l.isEmpty(), "没有版本信息");
            return l.get(0);
        });
        // The firmware above the watch's system version (compared number by number, "v1.0.0.12" > "v1.0.0.9"), newest
        // first; an empty list means the watch's system is up to date.
        s.on("userService/common/verifySystemUpgrade", r -> {
            List<JsonObject> newer = r.store.where("firmware", f -> compareVersions(str(f, "version"), r.need("version")) > 0);
            newer.sort((a, b) -> compareVersions(str(b, "version"), str(a, "version")));
            return Store.array(newer);
        });
        s.open("userService/user/queryAdvertList", r -> Store.array(r.store.list("advert")));
        s.on("userService/user/queryServiceControlSwitchList", r -> Store.array(r.store.of("serviceSwitch", r.caller)));
        for (String[] k : new String[][]{{"userService/common/saveFeedback", "feedback"}, {"userService/common/reportAlarm", "alarm"},
                {"userService/device/saveBluetoothCollect", "btCollect"}, {"eventService/file/addHealthWeeklyShareRecord", "share"},
                {"userService/appraise/appraiseDoctor", "appraise"}, {"payService/order/complainOrder.do", "complaint"}}) {
            s.act(k[0], r -> RecordApi.add(r, k[1], "id"));
        }
        for (String[] k : new String[][]{{"userService/weather/getWeatherByCity", "weather"}, {"userService/weatherNew/queryWeather", "weather"},
                {"userService/weather/getAqiByCity", "aqi"}, {"userService/weatherNew/queryAirQuality", "aqi"}}) {
            s.on(k[0], r -> r.store.find(k[1], "cityName", r.param("cityName")));
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static void useCode(Req r, String action, String phone) {
        must(r.need("code").equals(r.store.smsCodes.get(action + "|" + phone)), "验证码错误");
        r.store.smsCodes.remove(action + "|" + phone);
    }

    private static JsonObject checkPwd(Req r, String phone, String pwd) {
        JsonObject u = r.store.userByPhone(phone);
        must(u != null && str(u, "_pwd").equalsIgnoreCase(pwd), "手机号或密码错误");
        return u;
    }

    private static JsonObject tokens(Req r, String userId) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String fresh = UUID.randomUUID().toString().replace("-", "");
        r.store.tokens.put(access, userId);
        r.store.freshTokens.put(fresh, userId + "\n" + access);
        return obj("accessToken", access, "freshAccessToken", fresh);
    }
}
