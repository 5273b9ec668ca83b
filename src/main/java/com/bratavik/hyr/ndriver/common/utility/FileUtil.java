/*
 * Static helpers for paths under a root directory and for simple file I/O. setRootDir must run
 * first: it fills the directory fields, creates the temp and beauty directories and runs chmod on
 * them; before that the fields are null and the path helpers build strings starting with "null".
 */
package com.bratavik.hyr.ndriver.common.utility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileUtil {

	private static String rootDir = null;

	private static String tempRootDir = null;

	private static String beautyDir = null;

	public static String getRootDir() {
		return rootDir;
	}

	public static String pathInTemp(String path) {
		return tempRootDir + "/" + path;
	}

	public static String pathInCache(String path) {
		return null;
	}

	public static String pathInBeauty(String path) {
		return beautyDir + "/" + path;
	}

	public static String pathInPending(String path) {
		return null;
	}

	public static void setRootDir(String rd) {
		rootDir = rd;
		tempRootDir = rd + "/" + "temp";
		makeDir(tempRootDir + "/");
		chmod("777", tempRootDir + "/");
		// The beauty directory is a fixed external-storage path, independent of the root given.
		beautyDir = "/" + "storage" + "/" + "sdcard0" + "/" + "beauty";
		makeDir(beautyDir + "/");
		chmod("777", beautyDir + "/");
	}

	public static String tempPath() {
		return null;
	}

	public static void makeDir(String dir) {
		File myPath = new File(dir);
		if (!myPath.exists()) {
			myPath.mkdirs();
		}
	}

	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			// exec starts the command without waiting for it; only a failure to start it is caught
			// and printed.
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] loadFileData(String filename) {
		try {
			DataInputStream is = new DataInputStream(new FileInputStream(filename));
			try {
				// The buffer is sized by available() and filled by one read; any exception makes
				// the method return null.
				byte[] b = new byte[is.available()];
				is.read(b);
				return b;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies until read returns 0 or less and flushes, closing neither stream, so the caller still
	 * owns both; any exception returns 0 even if bytes were copied.
	 */
	public static long streamTrans(InputStream is, OutputStream os) {
		try {
			long l = 0;
			byte[] buf = new byte[10240];
			int c = is.read(buf);
			while (c > 0) {
				os.write(buf, 0, c);
				l += c;
				c = is.read(buf);
			}
			os.flush();
			return l;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 把字符串写入文件:append
	 * 
	 * @param filename
	 *            文件名
	 * @param filecontent
	 *            文件内容
	 */
	public static synchronized void str2File(String filename, String filecontent) {
		// Appends rather than overwrites; the class lock keeps two calls from writing at once.
		File file = new File(filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		OutputStream outstream = null;
		try {
			outstream = new FileOutputStream(file, true);
			OutputStreamWriter out = new OutputStreamWriter(outstream, "UTF-8");
			out.write(filecontent);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (outstream != null) outstream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
