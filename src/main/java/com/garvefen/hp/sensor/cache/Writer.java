/*
 * Assembles a finished sensor recording from cache files into one data file, with a start time
 * naming both a cache base path and an output path. save writes the packet's head bytes, then
 * copies cache (.fc) blocks in the order their 8-byte records appear in the index (.fci), deletes
 * the cache files and posts a SensorFileEvent. getMissRecord lists indexes of records with no
 * block.
 */
package com.garvefen.hp.sensor.cache;

import com.garvefen.hp.bt.packet.FileHeadPacket;
import com.garvefen.hp.event.SensorFileEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class Writer {
	public final String TAG = this.getClass().getSimpleName();
	
	private static final String NAME_FORMAT = "%04d%02d%02d_%02d%02d%02d";
	private static final String FILE_DATA = FileInfo.getFileExtendName("data");
	
	static final String FILE_RECORD = ".fci";
	static final String FILE_CACHE = ".fc";
	static final String FILE_HEAD = ".head";
	static final int MAX_LEN = 65535;

	String cachePath;
	protected String path;
	
	
	/**
	 * Cache and output paths share one timestamp name, and suffixes are appended later.
	 */
	Writer(long startTime) {
		String baseName = buildFilename(startTime);
		cachePath = FileUtils.getSensorCachePath() + File.separator + baseName;
		path = FileUtils.getSensorPath(startTime) + File.separator + baseName;
	}
	

	/**
	 * Also returns true for a too-short recording after dropping its cache. Returns false if a
	 * cache file is absent, the output can't be created, or any I/O fails.
	 */
	public boolean save(FileHeadPacket packet) {
		if (!checkValidity(packet)) {
			XJKLog.i(TAG, "文件测量时间小于10s");
			deleteCacheFile();
			return true;
		}

		File f = new File(path + FILE_DATA);

		File fc = new File(cachePath + FILE_CACHE);

		File fci = new File(cachePath + FILE_RECORD);

		if (!fc.exists() || !fci.exists()) {
			return false;
		}

		FileOutputStream fos = null;
		RandomAccessFile fcOS = null;
		FileInputStream fcis = null;

		try {
			if (!f.exists()) {
				if (!f.createNewFile()) {
					return false;
				}
			}

			// Opened without append, so earlier content of the data file is replaced.
			fos = new FileOutputStream(f);

			fcis = new FileInputStream(fci);
			fcOS = new RandomAccessFile(fc, "rw");

			fos.write(packet.headData);

			// each 8-byte record locates one block in the cache file
			byte[] buf = new byte[8];
			FileRecord fr;
			// A read shorter than 8 bytes ends the loop. A pos of -1 makes seek throw, and a size
			// past the file's end makes readFully throw; both go to the catch.
			while (fcis.read(buf) == 8) {
				fr = FileRecord.create(buf);
				fcOS.seek(fr.pos);
				byte[] data = new byte[fr.size];
				fcOS.readFully(data);
				fos.write(data.clone());
			}

			// Cache files are removed only after every block is copied; on an exception only the
			// partial output is deleted.
			deleteCacheFile();

			EventBus.getDefault().post(new SensorFileEvent(f.getPath(), packet));
			XJKLog.i(TAG, "文件保存成功 " + f.getPath());
			return true;
		} catch (IOException e) {
			f.delete();
			e.printStackTrace();
		} finally {
			closeStream(fos);
			closeStream(fcis);
			closeStream(fcOS);
		}
		return false;
	}

	public ArrayList<Integer> getMissRecord() {
		File fci = new File(cachePath + FILE_RECORD);

		FileInputStream fcis = null;
		ArrayList<Integer> result = new ArrayList<>();
		try {
			FileRecord fr;

			fcis = new FileInputStream(fci);
			byte[] buf = new byte[8];
			while (fcis.read(buf) == 8) {
				fr = FileRecord.create(buf);
				// Indexes come out in index-file order; after a read failure the ones found so far
				// are returned.
				if (fr.pos == -1) {
					// miss
					result.add(fr.index);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(fcis);
		}
		return result;
	}
	
	public void deleteCacheFile() {
		delete(new File(cachePath + FILE_CACHE),
				new File(cachePath + FILE_RECORD),
				new File(cachePath + FILE_HEAD));
	}

	public File getFile() {
		return new File(path + FILE_DATA);
	}


	/**
	 * Calendar months start at 0, hence the +1; padding keeps names 15 characters wide so they
	 * sort by time.
	 */
	public static String buildFilename(long startTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		return String.format(Locale.getDefault(), NAME_FORMAT
				, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
				, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	/**
	 * The span minus 2000 must reach 10000: start 0 with end 12000 passes, while end 11999 gives
	 * 9999 and fails.
	 */
	private boolean checkValidity(FileHeadPacket packet) {
		return packet.endTime - packet.startTime - 2000L >= 10 * 1000L;
	}
	
	static void delete(File ...f) {
		for (File file : f) {
			file.delete();
		}
	}
	

	static boolean createFile(String file) {
		File f = new File(file);
		try {
			if (!f.exists()) {
				return f.createNewFile();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Accepts null so finally blocks can pass streams never opened.
     */
    static void closeStream(Closeable os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
}
