/*
 * Drives UpgradeTxjHelper by feeding it 20-byte recorder frames through onDataChange, and records
 * the stage, progress and finish callbacks it fires into one list. Each step waits for the
 * matching event before the next frame is sent, so frames reach the helper in the order it
 * expects. The whole list is compared at the end, which also shows that a frame with a bad
 * checksum changed nothing.
 */
package com.garvefen.hp.txj;

import com.garvefen.hp.bt.FakeWatch;
import com.garvefen.hp.txj.ble.TxjSendCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The TXJ firmware upgrade as UpgradeTxjHelper runs it against the recorder's answers (the 20-byte frames the BLE
 * layer hands to its DataChangeLisener): version check, switch to boot mode, 16-byte chunks acknowledged one by one,
 * and the return to app mode; frames with a wrong checksum are ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class TxjUpgradeTest {

    /**
     * The helper's callbacks add to this list while await polls it, so the list is synchronized
     * and copied before comparison.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void theFirmwareGoesOverInAcknowledgedChunksAfterTheSwitchToBootMode() throws Exception {
        // 40 bytes in 16-byte chunks give 16, 16 and 8, numbered 0..2; progress reports the last
        // number, 2, as the total.
        UpgradeTxjHelper helper = upgrade(40);   // 40 bytes: chunks 0, 1 and 2
        helper.onDataChange(frame(0xA5, 0x32));            // running its app: the helper asks it to boot
        await("stage " + UpgradeTxjHelper.GOTO_BOOT);
        helper.onDataChange(frame(0xA5, 0x40));            // in boot mode: writing starts at chunk 0
        await("stage " + UpgradeTxjHelper.WRITE_DATA);
        helper.onDataChange(ack(0));
        // Had this frame been accepted, progress 1/2 would appear twice.
        helper.onDataChange(withWrongChecksum(ack(1)));    // ignored
        helper.onDataChange(ack(1));
        helper.onDataChange(ack(2));
        helper.onDataChange(frame(0x1B, 0));
        await("finished");
        assertEquals(java.util.Arrays.asList("stage 1", "stage 2", "stage 3", "progress 0/2", "progress 1/2", "progress 2/2", "finished"),
                new ArrayList<>(seen));
    }

    @Test
    public void aFirmwareOfWholeChunksEndsWithItsLastChunk() throws Exception {
        // 32 bytes divide into exactly two chunks, so the total is 1 and no empty third chunk is
        // asked for; a recorder already in boot mode skips stage 2.
        UpgradeTxjHelper helper = upgrade(32);   // 32 bytes: chunks 0 and 1, no empty chunk 2
        helper.onDataChange(frame(0xA5, 0x40));
        await("stage " + UpgradeTxjHelper.WRITE_DATA);
        helper.onDataChange(ack(0));
        helper.onDataChange(ack(1));
        helper.onDataChange(frame(0x1B, 0));
        await("finished");
        assertEquals(java.util.Arrays.asList("stage 1", "stage 3", "progress 0/1", "progress 1/1", "finished"),
                new ArrayList<>(seen));
    }

    private UpgradeTxjHelper upgrade(int size) throws Exception {
        File firmware = new File(RuntimeEnvironment.getApplication().getCacheDir(), "txj.bin");
        Files.write(firmware.toPath(), new byte[size]);
        // The file and listener are set anew on each run before startUpgrad; returning only after
        // CHECK_VERSION keeps frames from arriving before the helper waits for them.
        UpgradeTxjHelper helper = UpgradeTxjHelper.getUpgradeTxjHelper();
        helper.setUpdate(firmware.getPath(), RuntimeEnvironment.getApplication(), null);
        helper.setUpgradeListener(new UpgradeTxjHelper.UpgradeListener() {
            @Override
            public void onUpgradeProgress(long totalPackNum, long currentPos) {
                seen.add("progress " + currentPos + "/" + totalPackNum);
            }

            @Override
            public void currentStage(int nowStage) {
                seen.add("stage " + nowStage);
            }

            @Override
            public void onFinishUpgrade() {
                seen.add("finished");
            }
        });

        helper.startUpgrad();
        await("stage " + UpgradeTxjHelper.CHECK_VERSION);
        return helper;
    }

    private void await(String event) {
        FakeWatch.until(() -> seen.contains(event));
    }

    private static byte[] ack(int chunk) {
        // The chunk number goes in bytes 1 and 2, high byte first.
        return frame(0x0B, chunk >> 8, chunk & 0xff);
    }

    private static byte[] frame(int... head) {
        byte[] f = new byte[20];
        for (int i = 0; i < head.length; i++) {
            f[i] = (byte) head[i];
        }
        // The other bytes stay zero, and byte 19 carries the frame's checksum.
        f[19] = TxjSendCommand.getCheckSum(f);
        return f;
    }

    private static byte[] withWrongChecksum(byte[] f) {
        f[19]++;
        // Guards the test itself: the frame must really fail the check for "ignored" to mean
        // anything.
        assertTrue(f[19] != TxjSendCommand.getCheckSum(f));
        return f;
    }
}
