/*
 * Frames watch packets with wrapPacket and runs the bytes back through MessageDecoder, checking
 * that each frame returns as the same type, index and payload. The first test sends six packets
 * after some noise and feeds the decoder pieces that grow from 1 to 13 bytes. It then parses the
 * payloads back into packet fields. The second test sends a frame with a bad checksum, one with a
 * bad tail and a good one in a single read, and expects only the good one back. The decoder's
 * callback puts each result into a blocking queue, and the tests read it with timeouts.
 */
package com.garvefen.hp.bt.decode;

import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.bt.packet.AuthPacket;
import com.garvefen.hp.bt.packet.BasePacket;
import com.garvefen.hp.bt.packet.LightScreenPacket;
import com.garvefen.hp.bt.packet.NightCloseLightScreenPacket;
import com.garvefen.hp.bt.packet.NotifyWatchUpgradePacket;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.bt.packet.WatchWifiSetPwdPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The watch protocol: packets framed by Utils.wrapPacket and split back into (type, idx, data) by MessageDecoder,
 * whatever the reads cut them into, with frames whose checksum or tail is wrong dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchProtocolTest {

    /**
     * Each entry is {type, idx, data} in the order the decoder emits frames; next() and the
     * closing 300 ms polls read it.
     */
    private final LinkedBlockingQueue<Object[]> decoded = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a fresh test instance per test method, so a partial frame buffered by one
     * test's decoder can never carry into the other test.
     */
    private final MessageDecoder decoder = new MessageDecoder((type, idx, data) -> decoded.add(new Object[]{type, idx, data}));

    @Test
    public void framesComeBackWholeHoweverTheStreamIsCut() throws Exception {
        // Two of these bytes are above 0x7F and so negative as Java bytes; the round-trip check at
        // the end makes sure they survive parse unchanged.
        byte[] mac = {0x10, (byte) 0xA2, 0x33, 0x44, 0x55, (byte) 0xF6};
        BasePacket[] sent = {
                new AuthPacket("100001", AuthPacket.TYPE_BIND, AuthPacket.STATE_SUCCESS),
                new LightScreenPacket(true),
                new NightCloseLightScreenPacket(true, 22, 7),
                // the SSID as the watch's list gives it: its 32-byte field, zero-padded
                new WatchWifiSetPwdPacket(3, padded("HomeNet"), mac, "pa55word"),
                new NotifyWatchUpgradePacket((byte) 1, (byte) 1, 1000203),
                watchInfo()};
        // idx[i] goes with sent[i], so both arrays must keep the same length. 300 needs both index
        // bytes, -2 is negative, and 0x7E7F holds the same 0x7E byte as the noise's header byte.
        short[] idx = {1, 2, 300, -2, 0x7E7F, 5};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{0x00, 0x7E, 0x13, 0x7E});   // noise before the first frame, ending in a header byte
        for (int i = 0; i < sent.length; i++) {
            // Every frame must be exactly 10 bytes longer than its payload, whatever the payload's
            // length.
            byte[] frame = sent[i].wrapPacket(idx[i]);
            assertEquals(sent[i].read().length + 10, frame.length);
            stream.write(frame);
        }
        byte[] all = stream.toByteArray();
        // cut in pieces of 1..13 bytes, so headers, lengths, checksums and tails fall across reads
        int at = 0;
        // n runs 1, 2, …, 13 and then wraps to 1, because 13 % 13 + 1 is 1. The cut points
        // therefore fall at 1, 3, 6, 10 and so on, landing in every part of a frame.
        for (int n = 1; at < all.length; n = n % 13 + 1) {
            // Math.min keeps the last piece inside the stream; without it copyOfRange would pad
            // the piece with zero bytes and feed the decoder bytes that were never sent.
            decoder.decode(Arrays.copyOfRange(all, at, Math.min(all.length, at + n)));
            at += n;
        }
        // Frames must arrive in send order, and the leading noise must produce nothing, so the
        // first entry is already the AuthPacket.
        for (int i = 0; i < sent.length; i++) {
            Object[] got = next();
            assertEquals(sent[i].getType(), got[0]);
            // Both sides are compared as boxed objects, so the index must reach the queue as a
            // Short; an Integer holding the same value would not be equal.
            assertEquals(idx[i], got[1]);
            assertArrayEquals(sent[i].read(), (byte[]) got[2]);
        }
        // A quiet 300 ms shows that neither the noise nor leftover bytes produced a seventh frame.
        assertNull(decoded.poll(300, TimeUnit.MILLISECONDS));

        // the watch reads the payloads back into the same values
        WatchWifiSetPwdPacket pwd = new WatchWifiSetPwdPacket(0, null, null, null);
        // The SSID went out zero-padded to 32 bytes, and trim() strips the trailing NUL characters
        // because it removes every character at or below a space.
        pwd.parse(sent[3].read());
        assertEquals("HomeNet", pwd.ssid.trim());
        assertEquals("pa55word", pwd.pwd.trim());
        assertArrayEquals(mac, pwd.mac);
        NotifyWatchUpgradePacket notify = new NotifyWatchUpgradePacket(sent[4].read());
        assertEquals(1000203, notify.version);
        assertEquals(1, notify.forceUpgrade);
        WatchInfoPacket info = new WatchInfoPacket(sent[5].read());
        assertEquals("JK30050311805", info.id);
        assertEquals(56, info.heartRateApkVersion);
        // The payload is exactly the flag as 1 followed by the two numbers, 22 and 7, each as a
        // single byte.
        assertArrayEquals(new byte[]{1, 22, 7}, sent[2].read());
        assertTrue(new LightScreenPacket(sent[1].read()).canLight);
    }

    @Test
    public void aFrameWithAWrongChecksumOrTailIsDropped() throws Exception {
        // One bit is flipped inside the frame, so its stored checksum no longer matches its bytes.
        byte[] badSum = new LightScreenPacket(true).wrapPacket((short) 1);
        badSum[8] ^= 0x01;
        byte[] badTail = new LightScreenPacket(false).wrapPacket((short) 2);
        // Only the last byte is changed, leaving the checksum intact, so this frame is rejected on
        // its tail alone.
        badTail[badTail.length - 1] = 0x00;
        byte[] good = new AuthPacket("7", AuthPacket.TYPE_DEFAULT, AuthPacket.STATE_SUCCESS).wrapPacket((short) 3);
        // Pins down the layout the decoder checks: the checksum covers all but the last four bytes
        // and is stored third from the end.
        assertEquals(Utils.calcCheckSum(good, 0, good.length - 4), good[good.length - 3]);

        // All three frames come in one read, so the decoder must skip both bad frames and still
        // find the good frame straight after them.
        decoder.decode(concat(badSum, badTail, good));
        Object[] got = next();
        // The type comes back as a boxed Byte; 2 is what the decoder reports for this AuthPacket,
        // and 3 is its index.
        assertEquals((byte) 2, got[0]);
        assertEquals((short) 3, got[1]);
        assertNull(decoded.poll(300, TimeUnit.MILLISECONDS));
        // an empty payload makes no frame at all
        assertNull(Utils.wrapPacket((byte) 2, (short) 1, new byte[0]));
    }

    /**
     * Waits up to 5 seconds for the callback, and fails with a message rather than returning null
     * to the caller.
     */
    private Object[] next() throws InterruptedException {
        Object[] got = decoded.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame decoded", got);
        return got;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static String padded(String ssid) {
        // Arrays.copyOf pads the bytes with zeros to 32, or cuts a longer SSID down to 32. The
        // platform default charset is used both ways, so an ASCII name comes back unchanged.
        return new String(Arrays.copyOf(ssid.getBytes(), 32));
    }

    private static WatchInfoPacket watchInfo() {
        // Only id and heartRateApkVersion are read back after decoding; mac and systemVersion just
        // fill out the payload.
        WatchInfoPacket info = new WatchInfoPacket();
        info.id = "JK30050311805";
        info.mac = "00:11:22:33:44:55";
        info.systemVersion = "v1.0.0.3";
        info.heartRateApkVersion = 56;
        return info;
    }
}
