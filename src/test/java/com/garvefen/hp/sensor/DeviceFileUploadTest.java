/*
 * Runs the ECG upload paths end to end against a local BackendServer under Robolectric, each test
 * logging in as its own phone number. The first sends a watch recording through WatchTransfer with
 * the home activity up, then waits for the server record, downloads it and decodes it back to the
 * samples. The second writes a recording larger than 256 KiB, hands it to ECGModel.addEcgData, and
 * checks the block calls the server saw and the times it stored. The static encryption flag and
 * the watch link are shared state, so tearDown restores the flag and drops the link after every
 * test.
 */
package com.garvefen.hp.sensor;

import com.garvefen.hp.Backend;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.app.main.MainActivity;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.watch.decode.ECGDecoder;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A recording the watch sends over its Bluetooth socket while the home screen is open (DeviceFileUploadManager's
 * file transfer) is filtered, encrypted, zipped with its picture and uploaded (FileController, FilterWorker,
 * ECGUploadWorker), and the ECG list brings it back;
 * a recording uploaded in 256 KiB blocks (ECGModel.addEcgData, BlockUpload) gets its times through v1/uploadData.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFileUploadTest {

    /**
     * A fixed start in milliseconds; it names the file and, with START + 20000, gives the head's
     * 20-second span.
     */
    private static final long START = 1699971200000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so this holds the flag's value from before that
     * test.
     */
    private final boolean encryptWas = XJKApplication.enableEncypt;

    @After
    public void tearDown() {
        // enableEncypt is static, so a test that leaves it changed would alter how later tests
        // write and read files.
        XJKApplication.enableEncypt = encryptWas;
        // disconnect does nothing when no watch was connected, as in blockUploadGetsItsTimes.
        WatchTransfer.disconnect();
    }

    @Test
    public void watchRecordingIsUploadedAndListed() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800310001");
        Robolectric.buildActivity(MainActivity.class).setup();   // the home, where the app receives the watch's files
        WatchTransfer.connect();
        int[] samples = SyntheticEcg.make(512, 72, 20);
        // The watch keeps its recordings unencrypted; the phone encrypts them before upload.
        XJKApplication.enableEncypt = false;
        // The head has type 14, 512 Hz, gain 300, one channel and the 20-second span, and the
        // samples are split into frames of 120, with the last frame holding the remainder.
        File onWatch = EcgFiles.write(folder.newFile(), EcgFiles.head(14, 512, 300, 1, START, START + 20000),
                EcgFiles.watchFrames(samples, 120));
        // The flag is set again before sending, so the phone's handling of the file runs with
        // encryption on.
        XJKApplication.enableEncypt = true;

        // Type 4 is a history ECG, and the file is named by START.
        WatchTransfer.send(4, START, Files.readAllBytes(onWatch.toPath()));

        // The server record is found by this name, built from START in time format 6.
        String name = DateUtils.getTimeString(START, 6) + ".jkwall";
        JsonObject record = EcgSession.awaitRecord(server, userId, name);
        assertEquals(name, record.get("fileName").getAsString());
        // The stored times equal the head's start and end, formatted with time format 1.
        assertEquals(DateUtils.getTimeString(START, 1), record.get("startTime").getAsString());
        assertEquals(DateUtils.getTimeString(START + 20000, 1), record.get("endTime").getAsString());
        // A non-empty imgUrl shows the picture was uploaded with the recording.
        assertFalse(record.get("imgUrl").getAsString().isEmpty());
        File back = new File(folder.getRoot(), name);
        LoadModel.loadFile(record.get("id").getAsString(), back.getPath()).blockingFirst();
        ECGDecoder decoder = new ECGDecoder();
        // The downloaded file decodes to exactly the generated samples, so no sample is lost
        // between the watch frames and the server.
        assertArrayEquals(samples, decoder.convert(decoder.decode(back.getPath())));

        // Page 1 of 20 with an empty day string; the record only has to appear somewhere in the
        // returned groups.
        Result<List<EcgRecordInfo>> list = ECGModel.getEcgList(1, 20, "", null, 0, 0, 0, 0, 0).blockingFirst();
        assertTrue(list.isSuccess());
        assertTrue(ids(list.result).contains(record.get("id").getAsString()));
    }

    @Test
    public void blockUploadGetsItsTimes() throws Exception {
        BackendServer server = Backend.start();
        String userId = EcgSession.logIn("13800310002");
        // 512 Hz for 300 s at two bytes a sample is 307200 bytes of data, more than 262144, which
        // forces a second block.
        int[] samples = SyntheticEcg.make(512, 72, 300);
        // The head's times are 0, so the record's times can only come from info through
        // v1/uploadData.
        File recording = EcgFiles.write(new File(folder.getRoot(), "20231114221320.jkwecg"),
                EcgFiles.head(16, 512, 300, 1, 0, 0), EcgFiles.signed16(samples));
        assertTrue(recording.length() > 256 * 1024);
        ECGInfo info = new ECGInfo();
        info.path = recording.getPath();
        // The MD5 is what picks this file's block calls out of the server's log below.
        info.md5 = SecurityUtils.md5(recording);
        info.userId = userId;
        info.startTime = "2023-11-14 22:13:20";
        info.endTime = "2023-11-14 22:18:20";

        ECGModel.addEcgData(info);

        JsonObject record = EcgSession.awaitRecord(server, userId, recording.getName());
        List<String> blocks = new ArrayList<>();
        // The fields of each fileUpload call are kept only when its md5 matches this file's.
        for (Map<String, String> call : server.received("zuul/eventService/file/fileUpload")) {
            if (info.md5.equals(call.get("md5"))) {
                blocks.add(call.get("blockid") + "/" + call.get("blocks") + ":" + call.get("blocksize"));
            }
        }
        // Block 1 of 2 holds exactly 262144 bytes (256 KiB), and block 2 holds the rest of the
        // file.
        assertEquals(Arrays.asList("1/2:262144", "2/2:" + (recording.length() - 262144)), blocks);
        assertEquals(recording.length(), record.get("size").getAsLong());
        assertEquals("2023-11-14 22:13:20", record.get("startTime").getAsString());
        assertEquals("2023-11-14 22:18:20", record.get("endTime").getAsString());
        File back = new File(folder.getRoot(), "back.jkwecg");
        LoadModel.loadFile(record.get("id").getAsString(), back.getPath()).blockingFirst();
        // The download matches the local file byte for byte, whether or not it was written
        // encrypted.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(back.toPath()));
        // Filtering by the day "20231114" returns this record and no other.
        List<EcgRecordInfo> day = ECGModel.getEcgList(1, 20, "20231114", null, 0, 0, 0, 0, 0).blockingFirst().result;
        assertEquals(Arrays.asList(record.get("id").getAsString()), ids(day));
    }

    /**
     * Flattens the day groups into record ids, in the order the server returned them.
     */
    private static List<String> ids(List<EcgRecordInfo> days) {
        List<String> ids = new ArrayList<>();
        for (EcgRecordInfo day : days) {
            for (ECGInfo e : day.getList()) {
                ids.add(e.id);
            }
        }
        return ids;
    }
}
