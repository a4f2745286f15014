package com.garvefen.hp.app.ecg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garvefen.hp.Backend;
import com.garvefen.hp.R;
import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.app.account.AccountSession;
import com.garvefen.hp.app.account.EcgSession;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.ecghrobject.ECGHrUtils;
import com.garvefen.hp.http.bean.response.ECGHrInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.model.ECGModel;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.litesuits.orm.db.assit.QueryBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * For the multi-lead recorder: a TXJ3 recording listed from the backend is opened (TXJ3ECGActivity,
 * TXJ3ECGPresenter) on a phone without its file: downloaded, decrypted packet by packet, filtered lead by lead,
 * decoded and shown with its heart rate.
 */
@RunWith(RobolectricTestRunner.class)
public class TXJ3ECGActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listedTxj3RecordingIsShown() throws Exception {
        ECGInfo listed = uploadAndList("13800331001");

        TXJ3ECGActivity activity = open(listed);
        TextView rate = activity.findViewById(R.id.tv_avg_hr);
        assertTrue(AccountSession.idleUntil(() -> rate.getText().toString().matches("\\d+")));
        int bpm = Integer.parseInt(rate.getText().toString());
        assertTrue("rate " + bpm, Math.abs(bpm - 70) <= 3);
        RecyclerView blocks = activity.findViewById(R.id.block_list);
        assertTrue(blocks.getAdapter().getItemCount() > 1);
        blocks.measure(0, 0);
        blocks.layout(0, 0, 1080, 600);
        assertTrue(blocks.getChildCount() > 0);
    }

    /** Opened while every heart-rate slot is taken (by other screens' work), the recording is shown without a rate. */
    @Test
    public void recordingIsShownWhenNoHeartRateSlotIsFree() throws Exception {
        ECGInfo listed = uploadAndList("13800331002");

        List<Integer> taken = new ArrayList<>();
        for (int slot = ECGHrUtils.getInstance().getFreeObj(false); slot != -1; slot = ECGHrUtils.getInstance().getFreeObj(false)) {
            taken.add(slot);
        }
        try {
            TXJ3ECGActivity activity = open(listed);
            TextView rate = activity.findViewById(R.id.tv_avg_hr);
            assertTrue(AccountSession.idleUntil(() -> "--".equals(rate.getText().toString())));
            RecyclerView blocks = activity.findViewById(R.id.block_list);
            assertTrue(blocks.getAdapter().getItemCount() > 1);
        } finally {
            for (int slot : taken) {
                ECGHrUtils.getInstance().setFree(slot);
            }
        }
    }

    /** A recording of leads I and III whose III electrode is off: lead III is flat, with no beat, and the lowest rate is lead I's. */
    @Test
    public void lowestRateIsThatOfTheLeadWithBeats() throws Exception {
        ECGInfo listed = uploadAndList("13800331003", start -> {
            int[] one = SyntheticEcg.make(256, 70, 30);
            byte[][] packets = new byte[30][256 * 4 + 2];
            for (int i = 0; i < one.length; i++) {
                ByteBuffer.wrap(packets[i / 256], i % 256 * 4, 4).putShort((short) (one[i] + 32768)).putShort((short) 32768);
            }
            ECGFileHeadV3 head = EcgFiles.head(44, 256, 400, 2, start, start + 30000L);
            head.setByElectrodeIndex(new byte[]{0x12, 0x31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            return EcgFiles.write(new File(folder.getRoot(), DateUtils.getTimeString(start, 6) + ".tx3all"), head, packets);
        });

        TXJ3ECGActivity activity = open(listed);
        TextView rate = activity.findViewById(R.id.tv_avg_hr);
        assertTrue(AccountSession.idleUntil(() -> rate.getText().toString().matches("\\d+")));
        ECGHrInfo kept = DataBaseHelper.getInstance().query(new QueryBuilder<>(ECGHrInfo.class).whereEquals(ECGHrInfo.EXT_ECG_ID, listed.id)).get(0);
        assertTrue("lowest " + kept.minHr, Math.abs(kept.minHr - 70) <= 3);
    }

    /** Logs in, uploads a 30 s recording and lists it from the backend; the phone then no longer has the file. */
    private ECGInfo uploadAndList(String phone) throws Exception {
        return uploadAndList(phone, start -> EcgFiles.txj3(folder.getRoot(), start, 30, 256));
    }

    /** The same with the recording that record makes for a start. */
    private ECGInfo uploadAndList(String phone, Recording record) throws Exception {
        BackendServer server = Backend.start();
        EcgSession.logIn(phone);
        long start = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        File recording = record.make(start);
        String id = EcgSession.upload(server, recording, start, start + 30000L).get("id").getAsString();
        ECGInfo listed = ECGModel.getEcgList(1, 10, "", null, 0, 0, 0, 0, 0).blockingFirst().result.get(0).getList().get(0);
        assertEquals(id, listed.id);
        assertTrue(recording.delete());
        return listed;
    }

    private interface Recording {
        File make(long start) throws Exception;
    }

    private static TXJ3ECGActivity open(ECGInfo listed) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TXJ3ECGActivity.class).putExtra("key_data", JsonUtils.toJson(listed));
        return Robolectric.buildActivity(TXJ3ECGActivity.class, open).setup().get();
    }
}
