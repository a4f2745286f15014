/*
 * Robolectric tests that run data through DataEncrypt's helpers: byte and log buffers, ECG V3
 * files built by writeEcgFile from the two payloads, and pictures on disk. setUp turns on the
 * global XJKApplication.enableEncypt flag and tearDown restores its earlier value, so tests that
 * switch it off to write plain files leave it unchanged for the next test. Inputs come from a
 * seeded Random, so each run sees the same bytes. File tests use the TemporaryFolder rule, which
 * deletes its files after each test.
 */
package com.garvefen.DataEncryptor;

import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.sensor.EcgFiles;
import com.garvefen.hp.sensor.head.ECGFileHeadV3;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ECG packets, ECG V3 files and pictures through DataEncrypt's Java helpers, the way the
 * recorders, the upload worker and the ECG screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEncryptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean encryptWas;
    // A small packet, and one longer than a decrypt slice (BLOCK_SIZE_DIVIDE_BY_16)
    private final byte[][] payloads = {random(1000, 1), random(400000, 2)};

    @Before
    public void setUp() {
        encryptWas = XJKApplication.enableEncypt;
        XJKApplication.enableEncypt = true;
    }

    @After
    public void tearDown() {
        XJKApplication.enableEncypt = encryptWas;
    }

    @Test
    public void packetBytesRoundTrip() {
        byte[] data = random(5000, 3);

        byte[] encrypted = DataEncrypt.encryptObject(DataEncrypt.ENCRYPT_MODE_BYTE, data, "");

        // Byte mode keeps the length, changes the content, and decrypts back to the input when
        // given the same arguments.
        assertEquals(data.length, encrypted.length);
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, DataEncrypt.decryptObject(DataEncrypt.ENCRYPT_MODE_BYTE, encrypted, ""));
    }

    @Test
    public void middleSliceOffSixteenIsRejected() {
        // forceNew false passes pub 0: a middle slice, which must be a multiple of 16 (-1).
        assertNull(DataEncrypt.decryptObject(DataEncrypt.ENCRYPT_MODE_BYTE, random(100, 4), "", false));
    }

    @Test
    public void logBytesAreEncrypted() {
        byte[] log = "2024-01-01 12:00:00 I/ECG: recording started\n".getBytes();

        byte[] encrypted = DataEncrypt.encryptObject(DataEncrypt.ENCRYPT_MODE_LOG, log, "");

        // Log mode keeps the length as well. Only the change is checked here; the result is not
        // decrypted.
        assertEquals(log.length, encrypted.length);
        assertFalse(Arrays.equals(log, encrypted));
    }

    @Test
    public void recordedEcgFileDecryptsForTheViewer() throws Exception {
        File file = writeEcgFile();

        byte[] stored = Files.readAllBytes(file.toPath());
        // Checks three header bytes at offsets 107..109 against fixed values, and checks that the
        // 1000 bytes of the first packet, stored from offset 171, are not in plain form.
        assertArrayEquals(new byte[]{1, 0, 2}, Arrays.copyOfRange(stored, 107, 110));
        assertFalse(Arrays.equals(payloads[0], Arrays.copyOfRange(stored, 171, 1171)));
        ECGFileHeadV3 head = ECGFileHeadV3.fromFile(file.getPath());
        // Decrypting the whole file returns both packets back to back, 1000 + 400000 bytes.
        assertArrayEquals(concat(payloads), DataEncrypt.decryptOneBlockFile(head, file, null));
    }

    @Test
    public void missingTailIsRebuilt() throws Exception {
        File file = writeEcgFile();
        int tail = ECGFileHeadV3.fromFile(file.getPath()).byTailBeginPos;
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Cuts the file at byTailBeginPos, so everything from the tail onward is gone.
            f.setLength(tail);
        }

        byte[] data = DataEncrypt.decryptOneBlockFile(ECGFileHeadV3.fromFile(file.getPath()), file, null);

        assertArrayEquals(concat(payloads), data);
        // Decrypting still returns the packets, the file grows back by 8 bytes past the tail
        // start, and a file with the _bk suffix now exists.
        assertEquals(tail + 8, file.length());
        assertTrue(new File(file.getPath() + "_bk").exists());
    }

    @Test
    public void ppgWindowBeyondTheFirstPacketTakesOnlyItsBytes() throws Exception {
        File file = writeEcgFile();
        // As PPGDrawBitmapWorker for an AF window: the bytes up to the window's end, here more than the first packet holds.
        int byNeedDeLen = 1200;

        byte[] data = DataEncrypt.decryptEcgFromOneBlockFile(ECGFileHeadV3.fromFile(file.getPath()), file, byNeedDeLen, ByteBuffer.allocate(byNeedDeLen));

        // Asking for 1200 bytes, more than the 1000-byte first packet, returns just that packet
        // rather than 1200 bytes.
        assertArrayEquals(payloads[0], data);
    }

    @Test
    public void uploadEncryptsAPlainFileInPlace() throws Exception {
        // The file is written with encryption off so that it is stored plain, and the flag is
        // turned back on for the calls under test.
        XJKApplication.enableEncypt = false;
        File file = writeEcgFile();
        XJKApplication.enableEncypt = true;
        String path = file.getPath();
        int fileLen = (int) file.length();

        // As ECGUploadWorker.encryptXjkFile: success when > 0.
        assertTrue(DataEncrypt.encrypt(DataEncrypt.ENCRYPT_MODE_FILE, path.getBytes(), path.length(), "", 1) > 0);
        // A second call on the now encrypted file returns -4 instead of encrypting it again.
        assertEquals(-4, DataEncrypt.encrypt(DataEncrypt.ENCRYPT_MODE_FILE, path.getBytes(), path.length(), "", 1));

        // Both the header-driven decrypt and the whole-file decrypt return the packets. For the
        // whole-file call, a 1001-byte file would be requested as (1001 + 15) / 16 * 16 = 1008
        // bytes.
        assertArrayEquals(concat(payloads), DataEncrypt.decryptOneBlockFile(ECGFileHeadV3.fromFile(path), file, null));
        // As ECGDataFilter: the whole file, its length rounded up to 16.
        assertArrayEquals(concat(payloads), DataEncrypt.decryptFile(path, "", (fileLen + 15) / 16 * 16, 1));
    }

    @Test
    public void fileErrorCodes() throws Exception {
        File other = folder.newFile("notes.txt");
        Files.write(other.toPath(), random(300, 5));
        String missing = new File(folder.getRoot(), "missing.jkw").getPath();
        XJKApplication.enableEncypt = false;
        File plain = writeEcgFile();

        // A file that is not an ECG file gives -5, and a path that does not exist gives -7.
        assertEquals(-5, DataEncrypt.encrypt(DataEncrypt.ENCRYPT_MODE_FILE, other.getPath().getBytes(), other.getPath().length(), "", 1));
        assertEquals(-7, DataEncrypt.encrypt(DataEncrypt.ENCRYPT_MODE_FILE, missing.getBytes(), missing.length(), "", 1));
        // Not encrypted (-3): no data.
        assertNull(DataEncrypt.decryptFile(plain.getPath(), "", (int) plain.length() + 16, 1));
    }

    @Test
    public void pictureIsEncryptedInPlaceAndLoadsBack() throws Exception {
        File picture = folder.newFile("report.jpg");
        byte[] image = random(20000, 6);
        Files.write(picture.toPath(), image);

        // encryptXJKPIC rewrites the file in place and reports success as true.
        assertTrue(DataEncrypt.encryptXJKPIC(picture.getPath()));
        byte[] stored = Files.readAllBytes(picture.toPath());
        assertFalse(Arrays.equals(image, stored));
        // Encrypting again reports -4, which counts as done, and leaves the file alone.
        assertTrue(DataEncrypt.encryptXJKPIC(picture.getPath()));
        assertArrayEquals(stored, Files.readAllBytes(picture.toPath()));

        // loadPictureToBytes decrypts the stored file back to the original image.
        assertArrayEquals(image, DataEncrypt.loadPictureToBytes(picture.getPath()));
    }

    @Test
    public void plainPictureStillLoads() throws Exception {
        File picture = folder.newFile("photo.jpg");
        byte[] image = random(3000, 7);
        Files.write(picture.toPath(), image);

        // A picture that was never encrypted is returned unchanged.
        assertArrayEquals(image, DataEncrypt.loadPictureToBytes(picture.getPath()));
    }

    /** An ECG V3 file (data type 6, 256 Hz) written the way the recorders do, with the payloads as its packets. */
    private File writeEcgFile() throws IOException {
        // Writes the two payloads as the file's packets into a fresh temporary file. With the flag
        // on they are stored encrypted.
        return EcgFiles.write(folder.newFile(), EcgFiles.head(6, 256, 300, 1, 0, 0), payloads);
    }

    private static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        // Seeded, so the same n and seed always give the same bytes.
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
