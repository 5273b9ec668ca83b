/*
 * Downloads one URL into a file with several threads, each fetching its own byte range, and keeps
 * the ranges still to fetch in a ".history" file so a later run can continue. start submits this
 * object to the ThreadUtil pool; run checks the network, calls init, sizes and splits the file on
 * a first download, starts one Task per range and polls them until all are over. Tasks and the
 * polling loop share the volatile status: any value of STATE_FINISH or above, covering finish,
 * complete and every error code, stops both. State changes and each written block are sent to the
 * optional Handler.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bratavik.hyr.ndriver.common.constant.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载类
 * 
 */
public class DownloadHelper implements Runnable {
	private String url;
	private String fileName;
	private String savePath;
	/**
	 * Number of ranges on a first download; values below 1 become SPLITTER_NUM in init, and when a
	 * history file exists its saved range count is used instead.
	 */
	private int threadNum;

	/**
	 * Content length from getFileSize, sent as arg2 of each progress message; it stays 0 when the
	 * ranges come from a history file.
	 */
	private int totalSize = 0;
	/**
	 * Bytes written during this run, summed by all Tasks under a lock on this object and sent as
	 * arg1 of progress messages.
	 */
	private int downloadedSize = 0;
	private Task[] tasks;
	/**
	 * Per-range byte offsets where the end is exclusive, since a Task stops once its start reaches
	 * its end.
	 */
	private long[] startPos;
	private long[] endPos;
	private volatile int status; // 当前状态，用来同步各线程
	/**
	 * Holds a range count, then a start and an end long for each range, and is rewritten on every
	 * poll.
	 */
	private File historyFile;
	private boolean first = true; // 是否初次进行下载

	/**
	 * Only values of STATE_FINISH and above stop the loops in run and Task; pause and resume only
	 * record the state and notify the handler.
	 */
	private static final int STATE_START = 0; // 开始状态
	private static final int STATE_INIT = 1; // 初始化完成
	private static final int STATE_PAUSE = 2; // 暂停
	private static final int STATE_RESUME = 3; // 重启
	private static final int STATE_FINISH = 4; // 结束
	private static final int STATE_COMPLETE = 5; // 完成

	/**
	 * Message codes that are not states: a progress report carrying byte counts, and a notice that
	 * the history file could not be deleted.
	 */
	private static final int SIGNAL_PROGRESS = 20;
	private static final int SIGNAL_DELETE = 21;

	/**
	 * Error codes are stored in status by error(); all are above STATE_FINISH, so setting one ends
	 * the download.
	 */
	private static final int ERROR_URL = 10; // 错误的URL
	private static final int ERROR_NAME = 11; // 错误的文件名
	private static final int ERROR_PATH = 12; // 错误的路径名
	private static final int ERROR_THREAD = 13; // 错误的线程
	private static final int ERROR_FILE = 14; // 错误的文件
	private static final int ERROR_NET = 15; // 错误的网络

	private static final int SPLITTER_NUM = 5; // 默认线程
	private static final int SLEEP_MILLIS = 500; // 默认sleep毫秒数
	private static final int BUFF_LENGTH = 8192; // 缓冲区长度(也就是从流中读出的块的容量,单位为Byte)
	private static final int CONNECT_TIMEOUT = 15000; // 连接超时时间
	private static final int READ_TIMEOUT = 30000; // 读取超时时间

	private Context context = null;
	private Handler handler = null;


	public DownloadHelper() {

	}

	/**
	 * handler may be null, in which case sendMsg sends nothing.
	 */
	public DownloadHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Resolves missing settings and loads or allocates the range arrays, returning false after
	 * sending an error code. A blank fileName is taken from the URL after its last slash, so a URL
	 * ending in /b.apk gives b.apk and one ending in a slash fails with ERROR_NAME; a blank
	 * savePath falls back to Constants.APP_DOWNLOAD_PATH.
	 */
	public boolean init() {
		boolean isInit = false;
		if (TextUtils.isEmpty(url)) {
			error(ERROR_URL);
		} else if (TextUtils.isEmpty(fileName) && TextUtils.isEmpty(fileName = getFileName(url))) {
			error(ERROR_NAME);
		} else if (TextUtils.isEmpty(savePath) && TextUtils.isEmpty(savePath = Constants.APP_DOWNLOAD_PATH)) {
			error(ERROR_PATH);
		} else {
			if (threadNum < 1) {
				threadNum = SPLITTER_NUM;
			}
			String historySuffix = ".history";
			String historyPath = savePath + File.separator + fileName + historySuffix;
			historyFile = new File(historyPath);
			// An existing history file means an earlier run stopped early: its saved ranges are
			// used as they are, and first=false makes run skip the size request and the split.
			if (historyFile.exists()) {
				first = false;
				try {
					readPosInfo();
				} catch (IOException e) {
					error(ERROR_FILE);
					e.printStackTrace();
					return isInit;
				}
			} else {
				// Left at zero here; run fills them after getting the content length.
				startPos = new long[threadNum];
				endPos = new long[threadNum];
			}
			status = STATE_INIT;
			sendMsg(status);
			isInit = true;
		}
		return isInit;
	}

	/**
	 * run executes later on a pool thread and calls init there, so the setters must be used before
	 * this.
	 */
	public void start() {
		status = STATE_START;
		ThreadUtil.getInstance().addTask(this);
		sendMsg(status);
	}

	public void pause() {
		status = STATE_PAUSE;
		sendMsg(status);
	}

	public void resume() {
		status = STATE_RESUME;
		sendMsg(status);
	}

	public void finish() {
		status = STATE_FINISH;
		sendMsg(status);
	}

	public boolean complete() {
		return status == STATE_COMPLETE;
	}

	public void error(int errorType) {
		status = errorType;
		sendMsg(status);
	}

	/**
	 * A progress message carries downloadedSize in arg1 and totalSize in arg2; every other code is
	 * sent alone.
	 */
	public void sendMsg(int what) {
		if (handler != null) {
			if (what == SIGNAL_PROGRESS) {
				handler.sendMessage(handler.obtainMessage(what, downloadedSize, totalSize));
			} else {
				handler.sendMessage(handler.obtainMessage(what));
			}
		}
	}

	@Override
	public void run() {
		// isConnected sets ERROR_NET itself when offline, so the status check below skips the
		// download.
		if (isConnected()) {
			if (init()) {
				if (first) {
					totalSize = getFileSize();// 获取文件总大小
					// -1 is a connection failure and -2 a response code other than 200 or 206; an
					// unknown length, reported by getContentLength as -1, also lands here.
					if (totalSize == -1) {
						error(ERROR_NET);
					} else if (totalSize == -2) {
						error(ERROR_NET);
					} else if (totalSize > 0) {
						// Splits the file into equal ranges with the remainder in the last one:
						// 1003 bytes over 5 ranges gives 200-byte steps, [0,200) to [600,800),
						// then [800,1003).
						int len = startPos.length;
						int size;
						for (int i = 0; i < len; i++) {
							size = i * (totalSize / len);
							startPos[i] = size;
							if (i == len - 1) {
								endPos[i] = totalSize;
							} else {
								size = (i + 1) * (totalSize / len);
								endPos[i] = size;
							}
						}
					} else {
						error(ERROR_NET);
					}
				}
			}
		}
		// After a successful init the status is STATE_INIT; every failure above has left it at or
		// above STATE_FINISH.
		if (status < STATE_FINISH) {
			tasks = new Task[startPos.length];
			for (int i = 0; i < startPos.length; i++) {
				try {
					// A Task that cannot open the target file sets ERROR_FILE and the rest are not
					// created; that status keeps the polling loop from running, so the empty slots
					// are never read.
					tasks[i] = new Task(startPos[i], endPos[i], i);
					tasks[i].start();
				} catch (IOException e) {
					e.printStackTrace();
					error(ERROR_FILE);
					break;
				}
			}
			// Each pass saves the current ranges, waits SLEEP_MILLIS ms, then marks COMPLETE
			// once every Task is over, unless finish or an error came first.
			while (isConnected() && status < STATE_FINISH) {
				try {
					// Saves each Task's current start rather than its first one, so the history
					// holds only the bytes still to fetch.
					writePosInfo();
					Thread.sleep(SLEEP_MILLIS);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				boolean over = true;
				for (int i = 0; i < startPos.length; i++) {
					if (!tasks[i].isOver()) {
						over = false;
						break;
					}
				}
				// Checked again because finish or an error may have been set during the sleep, and
				// COMPLETE must not replace it.
				if (over && status < STATE_FINISH) {
					status = STATE_COMPLETE;
				}
			}
			// The history file is deleted with one retry, and SIGNAL_DELETE is sent only if both
			// tries fail.
			if (status == STATE_COMPLETE) {
				sendMsg(STATE_COMPLETE);
				if (!deleteFile(historyFile)) {
					if (!deleteFile(historyFile)) {
						sendMsg(SIGNAL_DELETE);
					}
				}
			}
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	// 从路径或者url中取得名。例url: http://files.example/index.jpg
	private String getFileName(String url) {
		// With no slash, lastIndexOf gives -1 and the whole URL is returned.
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}

	/**
	 * 读取各部分的文件长度数组
	 * 
	 * @throws IOException
	 */
	private void readPosInfo() throws IOException {
		// Reads the layout writePosInfo writes: an int count, then a start and an end long per
		// range; the count sets the array sizes.
		DataInputStream dis = new DataInputStream(new FileInputStream(historyFile));
		try {
			int startPosLength = dis.readInt();
			startPos = new long[startPosLength];
			endPos = new long[startPosLength];
			for (int i = 0; i < startPosLength; i++) {
				startPos[i] = dis.readLong();
				endPos[i] = dis.readLong();
			}
		} finally {
			dis.close();
		}
	}

	/**
	 * 将各部分的文件长度数组写入文件
	 * 
	 * @throws IOException
	 */
	private void writePosInfo() throws IOException {
		// Opening without append truncates the file, so each call replaces the previous snapshot.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(historyFile));
		try {
			dos.writeInt(startPos.length);
			for (int i = 0; i < startPos.length; i++) {
				dos.writeLong(tasks[i].getStartPos());
				dos.writeLong(tasks[i].getEndPos());
			}
		} finally {
			dos.close();
		}
	}

	// 返回-2表示响应码错误，-1表示连接异常
	private int getFileSize() {
		// Stays -2 unless the response is 200 or 206.
		int size = -2;
		try {
			URL urlAddress = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlAddress.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("Accept-Language", "en-us,en;q=0.7,zh-cn;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "utf-8");
			conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			int stateCode = conn.getResponseCode();
			if ((stateCode == HttpURLConnection.HTTP_OK) || (stateCode == HttpURLConnection.HTTP_PARTIAL)) {
				if (stateCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					size = conn.getContentLength();
				}
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			size = -1;
		} catch (IOException e) {
			e.printStackTrace();
			size = -1;
		}
		return size;
	}

	/***
	 * 删除一个文件
	 * 
	 * 
	 * */
	public boolean deleteFile(File file) {
		// Returns true when there is nothing to delete, so a missing history file counts as
		// deleted.
		boolean flag = true;
		if (file.exists() && file.isFile()) {
			flag = file.delete();
		}
		return flag;
	}

	public boolean isConnected() {
		boolean isConnected = true;
		// Going offline sets ERROR_NET as a side effect, which also stops every Task through
		// status.
		if (!NetHelper.isConnected(context)) {
			error(ERROR_NET);
			isConnected = false;
		}
		return isConnected;
	}

	/**
	 * Downloads one range into the shared target file on its own thread, advancing startPos as
	 * bytes are written so the part left is [startPos, endPos).
	 */
	class Task extends Thread {
		private static final String TAG = "Task";

		private DownloadFile itemFile; // 负责写结果的文件操作
		private long startPos; // 开始点
		private long endPos; // 结束点
		private int threadId; // 所属的线程号
		private volatile boolean isOver = false; // 任务是否结束

		public Task(long startPos, long endPos, int threadId) throws IOException {
			this.startPos = startPos;
			this.endPos = endPos;
			this.threadId = threadId;
			// Each Task opens its own handle on the same file, positioned at its start, so Tasks
			// write their ranges without sharing a file pointer.
			itemFile = new DownloadFile(savePath + File.separator + fileName, startPos);
		}

		@Override
		public void run() {
			// A failed request is retried from the current startPos until the range is done, the
			// task is marked over, or the download is finished or has failed.
			while (endPos > startPos && !isOver && status < STATE_FINISH) {
				HttpURLConnection conn = null;
				try {
					URL urlAddress = new URL(url);
					conn = (HttpURLConnection) urlAddress.openConnection();
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setRequestProperty("Accept-Language", "en-us,en;q=0.7,zh-cn;q=0.3");
					conn.setRequestProperty("Accept-Encoding", "utf-8");
					conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
					// The requested range is open-ended; bytes past endPos are cut off in the loop
					// below.
					conn.setRequestProperty("RANGE", "bytes=" + startPos + "-");
					Log.i(TAG, threadId + ": " + "bytes=" + startPos + "-" + endPos);
					int stateCode = conn.getResponseCode();
					System.out.println("download response code: " + stateCode);
					InputStream is = conn.getInputStream();
					byte[] buff = new byte[BUFF_LENGTH];
					int length = -1;
					// A server that ignores RANGE answers 200 with the whole file, so the bytes
					// before startPos are passed over.
					long skip = stateCode == HttpURLConnection.HTTP_OK ? startPos : 0;
					// Reads no more than the bytes still to skip, so exactly startPos bytes are
					// dropped; for startPos 400 the first read asks for 400, not 8192.
					while (skip > 0 && (length = is.read(buff, 0, (int) Math.min(BUFF_LENGTH, skip))) > 0) {
						skip -= length;
					}
					Log.i(TAG, "#start#" + "Thread: " + threadId + ", startPos: " + startPos + ", endPos: " + endPos);
					while ((length = is.read(buff)) > 0) {
						// The block just read is dropped when the range is done or the download
						// was stopped.
						if (startPos >= endPos || isOver || status >= STATE_FINISH) {
							break;
						}
						// Bytes past endPos belong to the next range and are neither written nor
						// counted here; a failed write throws and stops the download.
						length = (int) Math.min(length, endPos - startPos);
						startPos += itemFile.write(buff, 0, length);
						synchronized (DownloadHelper.this) {
							// Several Tasks add to this counter, so the add is done under the
							// outer object's lock.
							downloadedSize += length;
						}
						sendMsg(SIGNAL_PROGRESS);
					}
					Log.i(TAG, "#over#" + "Thread: " + threadId + ", startPos: " + startPos + ", endPos: " + endPos);
					Log.i(TAG, "Thread " + threadId + " is execute over!");
					// A stream that ended before endPos is asked for again from startPos.
					isOver = startPos >= endPos;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			// The handle is closed once the Task leaves its loop, whether the range finished or
			// the download stopped.
			try {
				if (itemFile != null) {
					itemFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Covers a range already complete before this Task started, as on a resumed download,
			// where the loop never runs.
			if (startPos >= endPos && !isOver) {
				Log.i(TAG, "Thread " + threadId + " startPos >= endPos, not need download file !");
				isOver = true;
			}
		}

		public boolean isOver() {
			return isOver;
		}

		public long getStartPos() {
			return startPos;
		}

		public long getEndPos() {
			return endPos;
		}

		/**
		 * Each write goes to the current file pointer, which advances by the bytes written, so
		 * successive blocks land back to back from the seek position.
		 */
		class DownloadFile {
			private RandomAccessFile itemFile;

			public DownloadFile() throws IOException {
				this("", 0);
			}

			public DownloadFile(String name, long pos) throws IOException {
				itemFile = new RandomAccessFile(name, "rw");
				itemFile.seek(pos);
			}

			/**
			 * Returns length on success; on failure it sets ERROR_FILE, which stops every Task,
			 * before rethrowing.
			 */
			public synchronized int write(byte[] buff, int start, int length) throws IOException {
				int written = -1;
				try {
					itemFile.write(buff, start, length);
					written = length;
				} catch (IOException e) {
					error(ERROR_FILE);
					throw e;
				}
				return written;
			}

			public void close() throws IOException {
				if (itemFile != null) {
					itemFile.close();
				}
			}
		}
	}

}
