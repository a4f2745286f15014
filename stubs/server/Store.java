// Stand-in for the app's backend: the in-memory state of BackendServer (accounts, tokens, SMS codes, files and
// records of every kind), kept while the server runs.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static server.BackendServer.obj;

/**
 * Records are JSON objects grouped by kind. A record's owner (a user id) is kept under "_owner"; members whose names
 * start with "_" never leave the server. Records without an owner are seen by every user.
 * <p>
 * The users' own calls fill: user, relation, dynamicCode, device, archive, blood, notepad, clock, report, ecg, ppg,
 * afReport, counsel, counselMsg, counselAtta, myDoctor, inspection, order, userCoupon, userDeviceCoupon, feedback,
 * alarm, btCollect, share, appraise, complaint, ppgFileList.
 * <p>
 * Other people's work (doctors, staff, other services) has no call in the app that fills it, so these kinds stay
 * empty unless a test adds records with {@link #add}: doctor (DocInfo fields, "phone", "dynamicCode"), counselMsg
 * written by a doctor, team, teamMember, visit, advice, inform, coupon, deviceCoupon, renew, expertFee, advert,
 * serviceSwitch, appInfo, appVersion (SyncDataInfo), firmware, weather, aqi (by "cityName"), lease, symptom, duration,
 * classify, testItem, ecgReport, logRequest, cashFlow.
 */
public class Store {

    String baseUrl;
    private long seq = 100000;
    private final Map<String, List<JsonObject>> kinds = new HashMap<>();
    /** accessToken -> user id; freshAccessToken -> "user id \n accessToken". */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> freshTokens = new HashMap<>();
    /** "action|phone" -> code; phone -> the last code issued. */
    final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    /** Files arriving in blocks, by caller and file. */
    final Map<String, ByteArrayOutputStream> pending = new HashMap<>();

    static final class StoredFile {
        String id;
        String name;
        String type;
        String md5;
        String owner;
        byte[] bytes;
    }

    /** A new id; ids are numbers because the app parses some of them (clock ids) as int. */
    synchronized String newId() {
        return String.valueOf(++seq);
    }

    /** Adds a record of a kind, owned by a user (null: seen by every user), and returns it. */
    public synchronized JsonObject add(String kind, String owner, JsonObject record) {
        if (owner != null) record.addProperty("_owner", owner);
        list(kind).add(record);
        return record;
    }

    /** Adds a file made by other people's work (e.g. a report PDF) and returns its id (served by "download?fileId="). */
    public synchronized String addFile(String owner, String name, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = newId();
        f.name = name;
        f.type = name.substring(name.lastIndexOf('.') + 1);
        f.owner = owner;
        f.bytes = bytes;
        files.put(f.id, f);
        return f.id;
    }

    /** The live list of a kind, oldest first. */
    public synchronized List<JsonObject> list(String kind) {
        List<JsonObject> l = kinds.get(kind);
        if (l == null) kinds.put(kind, l = new ArrayList<>());
        return l;
    }

    /** The records matching, newest first. */
    synchronized List<JsonObject> where(String kind, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(kind)) {
            if (p.test(o)) out.add(0, o);
        }
        return out;
    }

    /** A user's records of a kind plus those without an owner, newest first. */
    synchronized List<JsonObject> of(String kind, String owner) {
        return where(kind, o -> !o.has("_owner") || str(o, "_owner").equals(owner));
    }

    synchronized JsonObject find(String kind, String field, String value) {
        List<JsonObject> l = where(kind, o -> value != null && value.equals(str(o, field)));
        return l.isEmpty() ? null : l.get(0);
    }

    synchronized int remove(String kind, Predicate<JsonObject> p) {
        int n = list(kind).size();
        list(kind).removeIf(p);
        return n - list(kind).size();
    }

    public synchronized JsonObject user(String userId) {
        return find("user", "userId", userId);
    }

    public synchronized JsonObject userByPhone(String phone) {
        return find("user", "phone", phone);
    }

    /** True when parent added son as a related user (parent manages son's data). */
    synchronized boolean manages(String parent, String son) {
        return !where("relation", o -> str(o, "parentId").equals(parent) && str(o, "sonId").equals(son)).isEmpty();
    }

    synchronized void issueSmsCode(String action, String phone, String code) {
        smsCodes.put(action + "|" + phone, code);
        lastCodes.put(phone, code);
    }

    /** The last SMS code issued to the phone number, or null. */
    public synchronized String lastSmsCode(String phone) {
        return lastCodes.get(phone);
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long lng(JsonObject o, String key) {
        try {
            return (long) Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A copy without the server-only members. */
    static JsonElement view(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (!m.getKey().startsWith("_")) o.add(m.getKey(), view(m.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(view(x));
            return a;
        }
        return e;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** One page of a list (pages start at 1, page 0 counts as 1; size 0 means the whole list). */
    static List<JsonObject> slice(List<JsonObject> all, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        return size <= 0 ? all : from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    /** The Page bean: {"pageInfo":{...},"dataList":[...]}. */
    static JsonObject page(List<JsonObject> all, int page, int size) {
        int p = Math.max(page, 1);
        int pages = size <= 0 ? (all.isEmpty() ? 0 : 1) : (all.size() + size - 1) / size;
        JsonObject info = obj("count", all.size(), "pageSize", size, "page", p, "pages", pages, "startPage", 1,
                "endPage", pages, "prePage", Math.max(p - 1, 1), "neatPage", Math.min(p + 1, Math.max(pages, 1)),
                "start", size <= 0 ? 0 : (p - 1) * size, "end", size <= 0 ? all.size() : Math.min(all.size(), p * size),
                "queryTime", fmt(System.currentTimeMillis()));
        return obj("pageInfo", info, "dataList", array(slice(all, page, size)));
    }

    static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms);
    }

    /** Epoch ms from "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", ... or a number; -1 when unreadable. */
    static long parseTime(String s) {
        if (s != null && s.matches("\\d{10}|\\d{13}")) return s.length() == 10 ? Long.parseLong(s) * 1000 : Long.parseLong(s);
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                return s == null ? -1 : df.parse(s).getTime();
            } catch (ParseException ignored) {
                // the next form
            }
        }
        return -1;
    }
}
