/*
 * Writes ECG recordings to a temporary folder with the EcgFiles helper and reads them back through
 * FileInfo, DecoderFactory and the watch, TXJ and TXJ3 decoders. Most tests build a V3 head (data
 * type, sample rate, gain, a fourth value, start and end time), write known samples in one layout,
 * then check the decoded integers against the input and the volts against that device's formula.
 * The encryption flag is a static on XJKApplication, so it is saved before each test and restored
 * after it.
 */
package com.garvefen.hp.sensor.decode;

import com.garvefen.hp.SyntheticEcg;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.bt.Utils;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;
import com.garvefen.hp.txj.decode.TXJECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3ECGDecoder;
import com.garvefen.hp.txj3.decode.Txj3RealECGDecoder;
import com.garvefen.hp.watch.decode.ECGDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The recording formats the ECG screens, filters and uploads rest on: the V3 head, the decoder each file type gets,
 * the watch's framed stream, the watch / TXJ / TXJ3 files and the conversion of their samples to volts.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    /**
     * Start time in epoch milliseconds, shared by every head and live frame built here; end times
     * add the recording length, e.g. START + 3000 for three seconds.
     */
    private static final long START = 1700000000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The static flag's value before the test; restoring it in tearDown keeps the forced true from
     * leaking into other tests run in the same process.
     */
    private boolean encryptWas;

    @Before
    public void setUp() {
        encryptWas = XJKApplication.enableEncypt;
        // Files are written with the flag on, and the heads built this way carry byPhoneEncrypt 1;
        // the plain-file case below turns it off only around its own write.
        XJKApplication.enableEncypt = true;
    }

    @After
    public void tearDown() {
        XJKApplication.enableEncypt = encryptWas;
    }

    @Test
    public void fileTypeChoosesNameAndDecoder() throws Exception {
        // tx3 has no extension at all, so the extension asserted for it can only come from data
        // type 44 in its head.
        File all = EcgFiles.write(folder.newFile("a.jkwall"), EcgFiles.head(14, 512, 300, 1, START, START + 30000), new byte[64]);
        File tx3 = EcgFiles.write(folder.newFile("b"), EcgFiles.head(44, 256, 300, 8, START, START + 30000), new byte[64]);

        assertEquals(".jkwall", FileInfo.getExtendNameByFileHead(all.getPath()));
        assertEquals(".tx3all", FileInfo.getExtendNameByFileHead(tx3.getPath()));
        // The ECG path keeps the folder and base name and swaps only the extension: a.jkwall
        // becomes a.jkwecg.
        assertEquals(new File(folder.getRoot(), "a.jkwecg").getPath(), FileInfo.getEcgPathByFileHead(all.getPath()));
        assertEquals(EcgFiles.WATCH_ID, FileInfo.getDeviceNumberFromFile(all.getPath()));
        // The factory is reached both by extension and by data type; 44 and 16 are the codes the
        // heads in this class carry for TXJ3 and watch ECG files.
        assertEquals(Txj3ECGDecoder.class, DecoderFactory.byFileName("20240101120000.tx3ecg").getClass());
        assertEquals(Txj3ECGDecoder.class, DecoderFactory.byDataType(44).getClass());
        assertEquals(TXJECGDecoder.class, DecoderFactory.byFileName("20240101120000.txjall").getClass());
        assertEquals(ECGDecoder.class, DecoderFactory.byFileName("20240101120000.jkwall").getClass());
        assertEquals(ECGDecoder.class, DecoderFactory.byDataType(16).getClass());
    }

    @Test
    public void headsOfOtherLayoutsAreRefused() throws Exception {
        // Three heads that cannot be read, each expected to give null rather than throw: 200 bytes
        // of text, a real head cut to 100 bytes, and a path with no file.
        File text = folder.newFile("notes.jkwall");
        byte[] notV3 = new byte[200];
        Arrays.fill(notV3, (byte) 'a');
        Files.write(text.toPath(), notV3);
        File shortFile = folder.newFile("short.jkwall");
        Files.write(shortFile.toPath(), Arrays.copyOf(EcgFiles.head(14, 512, 300, 1, START, START).read(), 100));

        assertNull(ECGFileHeadV3.fromFile(text.getPath()));
        assertNull(ECGFileHeadV3.fromFile(shortFile.getPath()));
        assertNull(ECGFileHeadV3.fromFile(new File(folder.getRoot(), "missing.jkwall").getPath()));
    }

    @Test
    public void watchStreamSurvivesSplitsJunkAndBadFrames() {
        int[] samples = SyntheticEcg.make(256, 75, 2);
        // Frames of 100 samples; at 2 bytes per sample a frame is 2 + 200 + 11 = 213 bytes, which
        // frameLen repeats.
        byte[] good = EcgFiles.watchFrames(samples, 100);
        // The third frame (samples 200..299) arrives with a wrong checksum, then two stray bytes.
        int frameLen = 2 + 200 + 11;
        // Offset 3 * 213 - 3 = 636 lies three bytes before the end of the third frame, so only
        // that frame fails.
        good[3 * frameLen - 3] ^= 0x55;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(good, 0, 3 * frameLen);
        stream.write(0x00);
        stream.write(0x55);
        stream.write(good, 3 * frameLen, good.length - 3 * frameLen);
        byte[] all = stream.toByteArray();

        ECGDecoder decoder = new ECGDecoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Cuts split the first frame twice (5, 150), land on its end (213) and one byte past it
        // (214), split the bad third frame (500, inside 426..638) and fall after the junk (700);
        // the decoder must carry unfinished bytes from one call into the next.
        int[] cuts = {0, 5, 150, 213, 214, 500, 700, all.length};
        for (int i = 1; i < cuts.length; i++) {
            byte[] part = decoder.decode(Arrays.copyOfRange(all, cuts[i - 1], cuts[i]));
            out.write(part, 0, part.length);
        }

        // Only the bad frame's 100 samples are lost: the first 200 and everything from 300 on are
        // expected in order, and the junk adds nothing.
        int[] expected = new int[samples.length - 100];
        System.arraycopy(samples, 0, expected, 0, 200);
        System.arraycopy(samples, 300, expected, 200, samples.length - 300);
        assertArrayEquals(expected, decoder.convert(out.toByteArray()));
    }

    @Test
    public void watchFilesDecodeToVolts() throws Exception {
        int[] samples = SyntheticEcg.make(512, 60, 3);
        // The samples go in as two payload parts split at index 1000, so decoding must join them;
        // this head says gain 300.
        File ecg = EcgFiles.write(folder.newFile("20231114221320.jkwecg"), EcgFiles.head(16, 512, 300, 1, START, START + 3000),
                EcgFiles.signed16(Arrays.copyOfRange(samples, 0, 1000)), EcgFiles.signed16(Arrays.copyOfRange(samples, 1000, samples.length)));
        // Same samples in watch frames of 120 with gain 500, so the two files differ in layout and
        // volt scale only.
        File all = EcgFiles.write(folder.newFile("20231114221320.jkwall"), EcgFiles.head(14, 512, 500, 1, START, START + 3000),
                EcgFiles.watchFrames(samples, 120));
        XJKApplication.enableEncypt = false;
        File plain = EcgFiles.write(folder.newFile("plain.jkwecg"), EcgFiles.head(16, 512, 300, 1, START, START + 3000),
                EcgFiles.signed16(samples));
        XJKApplication.enableEncypt = true;

        ECGDecoder ecgDecoder = (ECGDecoder) DecoderFactory.byFileName(ecg.getName());
        int[] fromEcg = ecgDecoder.convert(ecgDecoder.decode(ecg.getPath()));
        ECGFileHeadV3 head = ecgDecoder.getEcgFileHead();
        ECGDecoder allDecoder = (ECGDecoder) DecoderFactory.byFileName(all.getName());
        int[] fromAll = allDecoder.convert(allDecoder.decode(all.getPath()));
        // Built directly, not from the factory, for a file whose head was written with encryption
        // off.
        ECGDecoder plainDecoder = new ECGDecoder();

        assertEquals(16, head.byDataType);
        assertEquals(512f, head.fEcgSample, 0);
        assertEquals(300, head.byGain);
        assertEquals(START, head.startTime);
        assertEquals(START + 3000, head.endTime);
        assertEquals(1, head.byPhoneEncrypt);
        assertArrayEquals(samples, fromEcg);
        assertArrayEquals(samples, fromAll);
        assertArrayEquals(samples, plainDecoder.convert(plainDecoder.decode(plain.getPath())));
        // volts = AD * 3.3 / 65536 / (gain / 1000)
        float[] volts = ecgDecoder.convertToVoltage(fromEcg);
        float[] allVolts = allDecoder.convertToVoltage(fromAll);
        for (int i = 0; i < samples.length; i += 37) {
            // Gain 300 makes the divisor 0.3: a sample of 1000 gives 1000 * 3.3 / 65536 / 0.3 ≈
            // 0.1678 V; the .jkwall divides by 0.5. Every 37th sample is checked.
            assertEquals(samples[i] * 3.3f / 65536f / 0.3f, volts[i], 1e-6f);
            assertEquals(samples[i] * 3.3f / 65536f / 0.5f, allVolts[i], 1e-6f);
        }
    }

    @Test
    public void txjFilePacksTwelveBitSamples() throws Exception {
        int[] samples = SyntheticEcg.make(256, 75, 2);
        // Two samples share three bytes, each halved and offset by 2048 into 12 bits, which holds
        // only for halved values in -2048..2047; an odd sample count would drop the last sample.
        byte[] packed = new byte[samples.length / 2 * 3];
        for (int i = 0; i < samples.length / 2; i++) {
            int a = samples[2 * i] / 2 + 2048;
            int b = samples[2 * i + 1] / 2 + 2048;
            packed[3 * i] = (byte) (a >> 4);
            // For offset values 2098 (0x832) and 2028 (0x7EC) the bytes are 0x83, 0x27 and 0xEC:
            // the first value's low nibble shares a byte with the second's top nibble.
            packed[3 * i + 1] = (byte) ((a & 0xF) << 4 | b >> 8);
            packed[3 * i + 2] = (byte) b;
        }
        // Gain is 0 here, yet volts are expected: this decoder's scale, -value / 218, does not use
        // the head's gain.
        File file = EcgFiles.write(folder.newFile("20231114221320.txjall"), EcgFiles.head(34, 256, 0, 1, START, START + 2000), packed);

        TXJECGDecoder decoder = (TXJECGDecoder) DecoderFactory.byFileName(file.getName());
        int[] out = decoder.convert(decoder.decode(file.getPath()));
        float[] volts = decoder.convertToVoltage(out);

        assertEquals(samples.length, out.length);
        for (int i = 0; i < samples.length; i++) {
            // The decoder returns the halved values without the offset; integer halving truncates
            // toward zero, so -3 becomes -1 on both sides.
            assertEquals(samples[i] / 2, out[i]);
            assertEquals(-(samples[i] / 2) / 218f, volts[i], 1e-6f);
        }
    }

    @Test
    public void txj3FileGivesLeadsAndDerivedLeads() throws Exception {
        int rate = 256;
        int[] one = SyntheticEcg.make(rate, 75, 3);
        int[] two = new int[one.length];
        for (int i = 0; i < one.length; i++) {
            // A second lead with its own scale and offset, so swapping the two leads would fail
            // the asserts.
            two[i] = one[i] * 3 / 2 - 100;
        }
        byte[][] seconds = new byte[3][];
        for (int s = 0; s < 3; s++) {
            // Each second is rate pairs of big-endian unsigned 16-bit values, lead one then lead
            // two, each offset by 32768, then two bytes: the second's index and 1.
            byte[] p = new byte[rate * 4 + 2];
            for (int j = 0; j < rate; j++) {
                putU16(p, 4 * j, one[s * rate + j] + 32768);
                putU16(p, 4 * j + 2, two[s * rate + j] + 32768);
            }
            p[rate * 4] = (byte) s;
            p[rate * 4 + 1] = 1;
            seconds[s] = p;
        }
        ECGFileHeadV3 written = EcgFiles.head(46, rate, 400, 2, START, START + 3000);
        File file = EcgFiles.write(folder.newFile("20231114221320.tx3ecg"), written, seconds);

        Txj3ECGDecoder decoder = (Txj3ECGDecoder) DecoderFactory.byFileName(file.getName());
        decoder.decode(file.getPath());
        // Set after decode and before convertMulti; the three further values asserted below appear
        // once convertMulti has derived three leads.
        decoder.setLeedsPoles(new byte[]{18, 50});
        int[][] leads = decoder.convertMulti(decoder.getData());
        float[][] volts = decoder.convertToMultiVoltage(leads);

        assertArrayEquals(new int[]{1, 1, 1}, decoder.getTimes());
        // Each second's two trailing bytes come back in order as the pairs (0,1), (1,1), (2,1).
        assertArrayEquals(new byte[]{0, 1, 1, 1, 2, 1}, decoder.getFallOff());
        assertArrayEquals(new byte[]{18, 50, -86, -85, -84}, decoder.getLeedsPoles());
        assertEquals(5, leads.length);
        assertArrayEquals(one, leads[0]);
        assertArrayEquals(two, leads[1]);
        for (int j = 0; j < one.length; j += 11) {
            // With one = 100 and two = 50, three is -50 and the derived leads are -75, 75 and 0.
            int three = two[j] - one[j];
            assertEquals(-(one[j] + two[j]) / 2, leads[2][j]);
            assertEquals((one[j] - three) / 2, leads[3][j]);
            assertEquals((two[j] + three) / 2, leads[4][j]);
            // TXJ3 uses 3.0 rather than 3.3, and gain 400 makes the divisor 0.4.
            assertEquals(two[j] * 3.0f / 65536f / 0.4f, volts[1][j], 1e-6f);
        }
    }

    /** The TXJ3's live stream: a stray byte and two frames arriving together give both frames' samples. */
    @Test
    public void txj3LiveFramesAreFoundAnywhereInABuffer() {
        byte[] first = txj3LiveFrame(new byte[]{1, 2, 3, 4});
        byte[] second = txj3LiveFrame(new byte[]{5, 6, 7, 8});
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x55);
        stream.write(first, 0, first.length);
        stream.write(second, 0, second.length);

        // The leading 0x55 must be skipped, and both frames' sample bytes come out joined in
        // arrival order.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new Txj3RealECGDecoder().decode(stream.toByteArray()));
    }

    /** 1B DF, number, start, type, length, item 1 (ECG) holding the samples, the checksum of all before it, 9B DF. */
    private static byte[] txj3LiveFrame(byte[] samples) {
        // The 36 fixed bytes leave room for a 13-byte ASCII WATCH_ID beside 2 start, 8 time, 1
        // type, 4 length, 1 item, 4 item-length and 3 closing bytes; the length field counts the
        // item byte, its 4-byte length and the samples. ByteBuffer writes big-endian.
        byte[] b = ByteBuffer.allocate(36 + samples.length).put((byte) 0x1B).put((byte) 0xDF).put(EcgFiles.WATCH_ID.getBytes(StandardCharsets.US_ASCII))
                .putLong(START).put((byte) 4).putInt(5 + samples.length).put((byte) 1).putInt(samples.length).put(samples).array();
        // The checksum is set only after the buffer is filled, since it covers the bytes before
        // it.
        b[b.length - 3] = Utils.calcCheckSum(b, 0, b.length - 4);
        b[b.length - 2] = (byte) 0x9B;
        b[b.length - 1] = (byte) 0xDF;
        return b;
    }

    private static void putU16(byte[] b, int at, int v) {
        // High byte first; callers add 32768 so values stay in 0..65535.
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }
}
