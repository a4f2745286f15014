// Stand-in for the app's backend: the eventService record calls of BackendServer (medical archive, blood pressure,
// notepad, reminders, reports, ECG and PPG records) and the file calls (zuul uploads, downloads by id and type),
// done on the server's in-memory state.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static server.BackendServer.*;
import static server.Store.*;

final class RecordApi {

    /** Upload types that are ECG recordings, and PPG recordings. */
    private static final List<String> ECG_TYPES = Arrays.asList("all", "alldat", "data");
    private static final List<String> PPG_TYPES = Arrays.asList("ppg", "grn");
    private static final List<String> PICTURES = Arrays.asList("webp", "xjkpic", "png", "jpg", "jpeg");

    static void register(BackendServer s) {
        crud(s, "archive", "archiveId", "eventService/archive/addArchive", "eventService/archive/updateArchive",
                "eventService/archive/deleteArchive", "archiveIds");
        s.on("eventService/archive/queryArchive", r -> r.page(mine(r, "archive", "sonId")));
        // the kinds of archive pictures (other people's work: "classify")
        s.on("eventService/archive/selectClassifies", r -> Store.array(r.store.list("classify")));
        s.on("eventService/archive/queryArchiveById", r -> Store.array(Arrays.asList(own(r, "archive", "archiveId", r.need("archiveId")))));
        crud(s, "blood", "bloodId", "eventService/blood/addBloodPressure", "eventService/blood/upateBloodPressure",
                "eventService/blood/deleteBloodPressure", "bloodIds");
        s.on("eventService/blood/queryBloodPressure", r -> r.page(timed(r, "blood", "measureTime", -1, -1, "sonId")));
        s.on("eventService/blood/queryBloodPressureByTime", r -> r.page(timed(r, "blood", "measureTime",
                Store.parseTime(r.param("startTime")), Store.parseTime(r.param("endTime")), "sonId", "patientId")));
        crud(s, "notepad", "notepadId", "eventService/notepad/addNotepad", "eventService/notepad/updateNotepad",
                "eventService/notepad/deleteNotepad", "notepadIds");
        s.on("eventService/notepad/queryNotepad", r -> r.page(mine(r, "notepad", "sonId")));
        // reminders: the app reads the created / changed clock back; each reminder time gets its own id
        s.on("eventService/clock/createTimerClock", r -> r.store.find("clock", "clockId", add(numberTimes(r), "clock", "clockId")));
        s.on("eventService/clock/updateTimerClockInfo", r -> {
            update(numberTimes(r), "clock", "clockId", "clockId");
            return r.store.find("clock", "clockId", r.param("clockId"));
        });
        s.act("eventService/clock/deleteTimerClock", r -> delete(r, "clock", "clockId", "clockId"));
        s.on("eventService/clock/queryTimerClockList", r -> r.slice(mine(r, "clock")));
        // reports the user files about others
        s.on("eventService/report/submitReport", r -> {
            String id = add(r, "report", "id");
            // a new report waits for review (state 1; 2 passed, 3 failed)
            put(r.store.find("report", "id", id), "createTime", System.currentTimeMillis(), "state", 1);
            return id;
        });
        s.on("eventService/report/ownReports", r -> Store.page(mine(r, "report", "userId"), r.num("page", 1), r.num("size", 0)));
        s.act("eventService/report/cancelReport", r -> delete(r, "report", "id", "reportId"));
        registerFiles(s);
        registerEcg(s);
    }

    /** Gives each reminder time in the timeEntity list that has no id yet (0) a new one. */
    private static Req numberTimes(Req r) {
        if (r.param("timeEntity") != null) {
            JsonArray times = JsonParser.parseString(r.param("timeEntity")).getAsJsonArray();
            for (JsonElement t : times) {
                if (lng(t.getAsJsonObject(), "id") == 0) t.getAsJsonObject().addProperty("id", Integer.parseInt(r.store.newId()));
            }
            r.params.put("timeEntity", times.toString());
        }
        return r;
    }

    private static void crud(BackendServer s, String kind, String idField, String add, String update, String delete, String ids) {
        s.on(add, r -> add(r, kind, idField, "userId", "sonId"));
        s.act(update, r -> update(r, kind, idField, idField));
        s.act(delete, r -> delete(r, kind, idField, ids));
    }

    /** Adds the request's fields as a record of the subject (the caller or a managed user); returns the new id. */
    static String add(Req r, String kind, String idField, String... subjectKeys) {
        String owner = r.subject(subjectKeys);
        JsonObject o = r.fields();
        String id = r.store.newId();
        put(o, idField, id, "userId", owner, "createTime", Store.fmt(System.currentTimeMillis()));
        r.store.add(kind, owner, o);
        return id;
    }

    /** The record whose idField is id, if the caller may see it. */
    static JsonObject own(Req r, String kind, String idField, String id) {
        JsonObject o = r.store.find(kind, idField, id);
        must(o != null && r.sees(str(o, "_owner")), "记录不存在");
        return o;
    }

    /** Copies the request's fields onto the record named by the parameter idParam. */
    static void update(Req r, String kind, String idField, String idParam) {
        JsonObject o = own(r, kind, idField, r.need(idParam));
        merge(o, r.fields(idField, idParam, "userId", "sonId"));
    }

    /** Deletes the records whose ids the parameter lists (comma separated). */
    static void delete(Req r, String kind, String idField, String idsParam) {
        List<String> ids = Arrays.asList(r.need(idsParam).split(","));
        must(r.store.remove(kind, o -> ids.contains(str(o, idField)) && r.sees(str(o, "_owner"))) > 0, "记录不存在");
    }

    /** The subject's records of a kind, newest first. */
    static List<JsonObject> mine(Req r, String kind, String... subjectKeys) {
        String owner = r.subject(subjectKeys);
        return r.store.where(kind, o -> str(o, "_owner").equals(owner));
    }

    /** The subject's records of a kind whose time field lies between from and to (-1: open), latest first. */
    private static List<JsonObject> timed(Req r, String kind, String field, long from, long to, String... subjectKeys) {
        List<JsonObject> l = mine(r, kind, subjectKeys);
        l.removeIf(o -> from >= 0 && Store.parseTime(str(o, field)) < from || to >= 0 && Store.parseTime(str(o, field)) > to);
        l.sort((a, b) -> Long.compare(Store.parseTime(str(b, field)), Store.parseTime(str(a, field))));
        return l;
    }

    private static void registerFiles(BackendServer s) {
        // A file may come in blocks (blockid 1..blocks). The old form answers "success" for each block but the last,
        // which answers the new file's id; the common form (it sends vectorType) answers the stored files, the
        // entries of a compressed zip each on its own.
        s.on("zuul/eventService/file/fileUpload", r -> {
            StoredFile part = part(r);
            String key = r.caller + "|" + (r.param("md5") != null ? r.param("md5") : part.name);
            if (r.num("blockid", 1) <= 1 || !r.store.pending.containsKey(key)) r.store.pending.put(key, new ByteArrayOutputStream());
            r.store.pending.get(key).write(part.bytes, 0, part.bytes.length);
            boolean common = r.param("vectorType") != null;
            if (r.num("blockid", 1) < r.num("blocks", 1)) return common ? new JsonArray() : "success";
            byte[] whole = r.store.pending.remove(key).toByteArray();
            List<StoredFile> stored = received(r, r.param("name") != null ? r.param("name") : part.name, whole, r.param("type"));
            if (!common) return stored.get(0).id;
            List<JsonObject> out = new ArrayList<>();
            for (StoredFile f : stored) {
                JsonObject rec = r.store.find("ecg", "id", f.id);
                out.add(obj("id", f.id, "md5", f.md5, "url", f.id, "fileName", f.name, "type", f.type, "smallUrl", str(rec, "imgUrl")));
            }
            return Store.array(out);
        });
        s.on("zuul/eventService/XlFile/xlFileUpload", r -> obj("fileId", received(r, part(r).name, part(r).bytes, r.param("type")).get(0).id));
        s.on("zuul/eventService/telepathy/updateECGImg", r -> picture(r, "ecg"));
        s.on("zuul/eventService/telepathy/updateGrnImg", r -> picture(r, "ppg"));
        s.on("zuul/eventService/telepathy/uploadProductReport", r -> {
            StoredFile f = file(r, part(r).name, part(r).bytes, "report", null);
            if (r.param("fileId") != null && r.store.find("ecg", "id", r.param("fileId")) != null) {
                attach(own(r, "ecg", "id", r.param("fileId")), "report", f.id);
            }
            return f.id;
        });
        s.act("eventService/telepathy/updateECGImg", r -> own(r, "ecg", "id", r.need("fileId")));
        // Files are served to whoever has the id: image loaders send no token.
        s.open("eventService/file/download", r -> download(r.store.files.get(r.need("fileId"))));
        s.open("download", r -> download(r.store.files.get(r.need("fileId"))));
        s.open("eventService/file/downloadByType", r -> download(byType(r, r.need("fileId"), r.param("fileType"))));
        s.open("eventService/file/downloadEhrOrDhr", r -> download(byType(r, r.need("fileId"), "ehr") != null
                ? byType(r, r.need("fileId"), "ehr") : byType(r, r.need("fileId"), "dhr")));
    }

    private static StoredFile part(Req r) {
        must(r.files.get("file") != null, "没有文件");
        return r.files.get("file");
    }

    private static Object download(StoredFile f) {
        must(f != null, "文件不存在");
        return f;
    }

    /** A record's file of a type (a zip entry with that extension, its picture, report), or the file itself. */
    private static StoredFile byType(Req r, String id, String type) {
        for (String kind : new String[]{"ecg", "ppg"}) {
            JsonObject rec = r.store.find(kind, "id", id);
            if (rec != null && type != null && !str(rec.getAsJsonObject("_files"), type).isEmpty()) {
                return r.store.files.get(str(rec.getAsJsonObject("_files"), type));
            }
        }
        StoredFile f = r.store.files.get(id);
        return f != null && (type == null || type.equals(f.type) || f.name.endsWith("." + type)) ? f : null;
    }

    private static StoredFile file(Req r, String name, byte[] bytes, String type, String md5) {
        StoredFile f = new StoredFile();
        f.id = r.store.newId();
        f.name = name;
        f.bytes = bytes;
        f.type = type;
        f.owner = r.caller;
        try {
            f.md5 = md5 != null ? md5 : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        r.store.files.put(f.id, f);
        return f;
    }

    /**
     * Stores a received file, the entries of a compressed zip each on its own. An ECG or PPG upload also becomes a
     * record of the caller (kind "ecg" / "ppg") whose id is its recording's file id; the zip's other entries are
     * attached to it by extension (pictures also as its imgUrl).
     */
    private static List<StoredFile> received(Req r, String name, byte[] bytes, String type) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if ("1".equals(r.param("isCompress")) && name.toLowerCase().endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (!e.isDirectory()) parts.put(e.getName().substring(e.getName().lastIndexOf('/') + 1), BackendServer.readAll(zip));
                }
            } catch (IOException e) {
                must(false, "压缩文件无法解开");
            }
        }
        if (parts.isEmpty()) parts.put(name, bytes);
        List<StoredFile> out = new ArrayList<>();
        JsonObject record = null;
        String kind = ECG_TYPES.contains(type) ? "ecg" : PPG_TYPES.contains(type) ? "ppg" : null;
        for (Map.Entry<String, byte[]> p : parts.entrySet()) {
            StoredFile f = file(r, p.getKey(), p.getValue(), type, parts.size() == 1 ? r.param("md5") : null);
            out.add(f);
            String ext = f.name.substring(f.name.lastIndexOf('.') + 1).toLowerCase();
            if (kind != null && record == null && !PICTURES.contains(ext)) {
                record = "jkcall".equals(ext) ? group(r, recording(r, kind, f), f) : recording(r, kind, f);
            } else if (record != null) {
                attach(record, ext, f.id);
                if (PICTURES.contains(ext)) record.addProperty("imgUrl", f.id);
            }
        }
        return out;
    }

    /** A new ECG / PPG record for a received recording; it starts at the time the upload names, else at upload. */
    private static JsonObject recording(Req r, String kind, StoredFile f) {
        JsonObject o = r.fields("md5", "name", "size", "vectorType", "isCompress", "userId", "fileId", "startTime", "endTime");
        Matcher named = Pattern.compile("\\d{14}").matcher(f.name);
        long[] head = headTimes(f.bytes);
        long start = Store.parseTime(r.param("startTime"));
        start = start > 0 ? start : Store.parseTime(r.param("reportTime"));
        start = start > 0 ? start : head != null ? head[0] : named.find() ? Store.parseTime(named.group()) : System.currentTimeMillis();
        put(o, "id", f.id, "fileId", f.id, "userId", r.caller, "md5", f.md5,
                "fileName", f.name, "url", f.id, "dataUrl", "files/" + f.name, "size", f.bytes.length, "fileSize", f.bytes.length,
                "createTime", System.currentTimeMillis(), "_files", obj("data", f.id));
        // Kept (listed) as the uploader's VIP type when saved, as the app stores it; 0 (not paid) is not listed.
        JsonObject uploader = r.store.user(r.caller);
        put(o, "saveFilePayType", uploader != null && uploader.has("vipType") ? uploader.get("vipType").getAsInt() : 0);
        times(o, Math.max(start, 0), head != null ? head[1] : -1, kind);
        return r.store.add(kind, r.caller, o);
    }

    /**
     * A JKCare day recording (jkcall) is one "group" record that grows as its files arrive: a later upload with the
     * same start takes the group's id (its file is served under it) and gives it its name, size and end.
     */
    private static JsonObject group(Req r, JsonObject rec, StoredFile f) {
        rec.addProperty("type", "group");
        for (JsonObject o : r.store.where("ecg", x -> x != rec && str(x, "_owner").equals(r.caller) && "group".equals(str(x, "type"))
                && lng(x, "_start") == lng(rec, "_start"))) {
            r.store.list("ecg").remove(rec);
            r.store.files.remove(f.id);
            f.id = str(o, "id");
            r.store.files.put(f.id, f);
            for (String k : new String[]{"fileName", "md5", "dataUrl", "size", "fileSize", "endTime"}) {
                if (rec.has(k)) o.add(k, rec.get(k));
            }
            return o;
        }
        return rec;
    }

    /** Start and end (ms) in the head of a recording in the devices' V3 format (byte 0 >= 3, "XJKDATA"), else null. */
    private static long[] headTimes(byte[] b) {
        if (b.length < 151 || b[0] < 3 || !"XJKDATA".equals(new String(b, 1, 7, java.nio.charset.StandardCharsets.ISO_8859_1))) return null;
        long start = 0, end = 0;
        for (int i = 0; i < 8; i++) {
            start = start << 8 | (b[58 + i] & 0xFF);
            end = end << 8 | (b[66 + i] & 0xFF);
        }
        return start > 0 && end > start ? new long[]{start, end} : null;
    }

    /** Start and end of a recording, with the year, month (yyyyMM) and day (yyyyMMdd) the lists group by. */
    private static void times(JsonObject o, long start, long end, String kind) {
        boolean ms = "ppg".equals(kind);
        o.addProperty("_start", start);
        o.add("startTime", ms ? new JsonPrimitive(start) : new JsonPrimitive(Store.fmt(start)));
        if (end > 0) o.add("endTime", ms ? new JsonPrimitive(end) : new JsonPrimitive(Store.fmt(end)));
        String day = new SimpleDateFormat("yyyyMMdd").format(start);
        put(o, "year", Integer.parseInt(day.substring(0, 4)), "month", Integer.parseInt(day.substring(0, 6)), "day", Integer.parseInt(day),
                "createDay", new SimpleDateFormat("yyyy-MM-dd").format(start));
    }

    private static void attach(JsonObject record, String type, String fileId) {
        record.getAsJsonObject("_files").addProperty(type, fileId);
    }

    /** A picture of an ECG / PPG record (its id in fileId); answers the picture's file id. */
    private static Object picture(Req r, String kind) {
        JsonObject rec = own(r, kind, "id", r.need("fileId"));
        StoredFile f = file(r, part(r).name, part(r).bytes, "img", null);
        attach(rec, "img", f.id);
        put(rec, "imgUrl", f.id, "updateImg", r.num("updateImg", 1));
        return f.id;
    }

    private static void registerEcg(BackendServer s) {
        // The start and end of an uploaded recording (fileId: the id its upload answered).
        s.on("v1/uploadData", r -> {
            StoredFile f = r.store.files.get(r.need("fileId"));
            must(f != null && r.caller.equals(f.owner), "文件不存在");
            JsonObject rec = r.store.find("ecg", "id", f.id) != null ? r.store.find("ecg", "id", f.id) : recording(r, "ecg", f);
            long start = Store.parseTime(r.param("startTime"));
            times(rec, start > 0 ? start : lng(rec, "_start"), Store.parseTime(r.param("endTime")), "ecg");
            return f.id;
        });
        // One page of recordings (latest first), grouped by day.
        s.on("eventService/telepathy/queryTelepathyV1", r -> {
            String day = String.valueOf(r.param("day")).replaceAll("\\D", "");
            List<JsonObject> all = timed(r, "ecg", "_start", -1, -1, "patientId", "sonId");
            all.removeIf(o -> !str(o, "day").startsWith(day) || r.num("isCollect", 0) == 1 && lng(o, "isCollect") != 1
                    || r.num("isOwn", 0) == 1 && lng(o, "isOwn") != 1 || r.param("dhrStatus") != null && !str(o, "dhrStatus").equals(r.param("dhrStatus")));
            boolean more = r.num("size", 0) > 0 && Math.max(r.num("page", 1), 1) * r.num("size", 0) < all.size();
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject o : Store.slice(all, r.num("page", 1), r.num("size", 0))) {
                groups.computeIfAbsent(str(o, "createDay"), d -> obj("dateTime", d, "list", new JsonArray(), "queryNext", more))
                        .getAsJsonArray("list").add(o);
            }
            return Store.array(new ArrayList<>(groups.values()));
        });
        s.on("eventService/telepathy/queryECGNum", r -> {
            Map<String, JsonObject> days = new LinkedHashMap<>();
            for (JsonObject o : timed(r, "ecg", "_start", -1, -1, "sonId")) {
                if (str(o, "month").equals(String.valueOf(r.num("month", 0)))) {
                    JsonObject d = days.computeIfAbsent(str(o, "day"),
                            k -> obj("year", o.get("year"), "month", o.get("month"), "day", o.get("day"), "number", 0));
                    d.addProperty("number", d.get("number").getAsInt() + 1);
                }
            }
            return Store.array(new ArrayList<>(days.values()));
        });
        s.on("eventService/telepathy/queryFile", r -> own(r, "ecg", "id", r.need("fileId")));
        s.act("eventService/telepathy/modifyTelepathy", r -> update(r, "ecg", "id", "fileId"));
        s.act("eventService/telepathy/batchModifyEcgInfo", r -> {
            for (JsonElement e : JsonParser.parseString(r.need("telepathyModel")).getAsJsonArray()) {
                JsonObject rec = own(r, "ecg", "id", str(e.getAsJsonObject(), "fileId"));
                for (String k : new String[]{"dataRemark", "markData"}) {
                    if (e.getAsJsonObject().has(k)) rec.add(k, e.getAsJsonObject().get(k));
                }
            }
        });
        // The ids may come in either parameter (callers pass them in both orders).
        s.act("eventService/telepathy/deleteEcgBatch", r -> {
            List<String> ids = Arrays.asList((r.param("fileIds") + "," + r.param("userId")).split(","));
            must(r.store.remove("ecg", o -> ids.contains(str(o, "id")) && r.sees(str(o, "_owner")))
                    + r.store.remove("ppg", o -> ids.contains(str(o, "id")) && r.sees(str(o, "_owner"))) > 0, "记录不存在");
        });
        // Analysis is the analysis service's work: the request is noted; results appear only where it puts them.
        s.act("eventService/telepathy/analysisFile", r -> own(r, "ecg", "id", r.need("fileId")).addProperty("_analysisAsked", System.currentTimeMillis()));
        s.act("eventService/telepathy/modifyAnalysisResult", r -> own(r, r.store.find("ppg", "id", r.param("dataFileId")) != null ? "ppg" : "ecg",
                "id", r.need("dataFileId")).addProperty("doctorReviseResult", r.param("doctorReviseResult")));
        s.on("eventService/telepathy/insertPPGDisease", r -> r.store.find("afReport", "id", add(r, "afReport", "id")));
        s.on("eventService/telepathy/queryECGReportList", r -> {
            JsonObject p = r.page(r.store.of("ecgReport", r.caller));
            p.getAsJsonObject("pageInfo").add("nextPage", p.getAsJsonObject("pageInfo").get("neatPage"));
            return p;
        });
        s.on("eventService/telepathy/queryTx3allFileList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : timed(r, "ecg", "_start", Store.parseTime(r.param("startTime")), Store.parseTime(r.param("endTime")), "userId")) {
                JsonObject c = o.deepCopy();
                put(c, "startTime", lng(o, "_start"), "endTime", Store.parseTime(str(o, "endTime")));
                out.add(c);
            }
            return Store.array(out);
        });
        s.on("eventService/telepathy/queryGrnFileList", r -> r.page(timed(r, "ppg", "_start", -1, -1, "patientId")));
        s.on("eventService/telepathy/queryInspection", r -> Store.array(r.store.list("testItem")));
        // A JSON body, sent without the common parameters (so without a token): the watch's PPG file list.
        s.open("file-web/common/file/all-ppg-info", r -> {
            r.store.add("ppgFileList", r.caller != null ? r.caller : r.param("userId"),
                    obj("list", r.json, "createTime", Store.fmt(System.currentTimeMillis())));
            return "success";
        });
    }
}
