/*
 * Downloads a URL on a background thread into a ".tmp" file beside the destination, then renames
 * it to the destination once the stream ends. If the temporary file already has bytes, it resumes
 * from that length with an HTTP Range request. Start, progress, completion and errors are posted
 * as messages to a Handler, which logs them and passes them to the optional listener on the thread
 * that built this object. Each start() launches a new thread, and stop() sets a flag that is
 * checked after each buffer is written, so the temporary file stays on disk for a later resume.
 */
package com.belbelor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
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
public class Download {
	
 public static interface MyDownloadListener
    {
        /**
         * 下载开始
         * @param str
         */
        public void onDownloadStart(String str);

        /**
         * 下载完成
         * @param str
         */
        public void onDownloadComplete(String str);

        /**
         * 下载错误
         * @param str
         */
        public void onDownloadError(String str);

        /**
         * 更新状态
         * @param str
         * @param perc 百分比
         */
        public void onDownloadUpdate(String str, int perc);
    }
//=========================================================================================================================
 private final static int DOWNLOAD_START = 1;
 private final static int DOWNLOAD_UPDATE = 2;
 private final static int DOWNLOAD_COMPLETE = 3;
 private final static int DOWNLOAD_ERROR = 4;
 
 //下载链接
 private String  downloadUrl = "";
 //目标保存地址
 private String destFilePath = "";
 
 //缓存地址
 private String tmpFilePath = "";
 //是否截取线程
 private boolean interceptFlag = false;
 //当前下载完成百分比
 private int progress;
 //文件大小
 private long fileLength = 0;
 
 private Context mContext;
 //下载监听器
 private MyDownloadListener listener;
 //下载线程
 private Thread downLoadThread;
 
 /**
  * The temporary path swaps everything after the last dot for ".tmp", so "/sdcard/a/book.txt"
  * gives "/sdcard/a/book.tmp". A path with no dot makes lastIndexOf return -1, and substring then
  * throws.
  */
 public Download(Context context, String downloadurl, String destfilepath){	 
	 //下载链接
	downloadUrl = downloadurl;
	 //目标保存地址
	destFilePath = destfilepath;
	 //缓冲地址
	tmpFilePath = destfilepath.substring(0, destfilepath.lastIndexOf(".")) + ".tmp";	 
    mContext = context;	
	 
 }
 
 
 public void start(){
	 interceptFlag = false;
	 downLoadThread = new Thread(downloadRunnable);
	 downLoadThread.start();
 }
 
 public void stop(){
	 interceptFlag = true;
 }
 
 
/**
 * The no-argument Handler binds to the Looper of the thread that creates this object, so listener
 * calls run there rather than on the download thread.
 */
private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// Every case logs the file name after the last "/" and forwards msg.obj, which is the
		// download URL; update messages also carry the percentage in arg1.
		switch (msg.what) {
		case DOWNLOAD_START: {
			String fileName = destFilePath.substring(destFilePath
					.lastIndexOf("/") + 1);
			Log.i("download start", String.format("filename:%s", fileName));
			if (listener != null) {
				listener.onDownloadStart((String) msg.obj);
			}
		}
			break;

		case DOWNLOAD_UPDATE: {
			String fileName = destFilePath.substring(destFilePath
					.lastIndexOf("/") + 1);
			Log.i("download progress",
					String.format("filename:%s, progress:%d", fileName,
							msg.arg1));
			if (listener != null) {
				listener.onDownloadUpdate((String) msg.obj, msg.arg1);
			}
		}
			break;

		case DOWNLOAD_COMPLETE: {
			String fileName = destFilePath.substring(destFilePath
					.lastIndexOf("/") + 1);
			Log.i("download complete", String.format("filename:%s", fileName));
			if (listener != null) {
				listener.onDownloadComplete((String) msg.obj);
			}
		}
			break;

		case DOWNLOAD_ERROR: {
			String fileName = destFilePath.substring(destFilePath
					.lastIndexOf("/") + 1);
			Log.i("download error", String.format("filename:%s", fileName));
			if (listener != null) {
				listener.onDownloadError((String) msg.obj);
			}
		}
			break;
		}

		super.handleMessage(msg);
	}
};
 
private Runnable downloadRunnable = new Runnable() {
	public void run() {
		try {
			File destFile = new File(destFilePath);
			File tmpFile = new File(tmpFilePath);
			// 检查文件夹是否存在
			File destFolder = destFile.getParentFile();
			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}
			// Mode "rw" creates the file if it is missing, so a fresh download has length 0 and
			// starts at byte 0.
			RandomAccessFile fos = new RandomAccessFile(tmpFile, "rw");
			long startPosition = 0;
			// 如果临时文件存在，就继续下载
			if (tmpFile.exists()) {
				startPosition = fos.length();
				fos.seek(startPosition);
			}

			// 打开url联接
			URL url = new URL(downloadUrl);
			HttpURLConnection downloadConnecttion = (HttpURLConnection) url
					.openConnection();
			downloadConnecttion.setRequestProperty("User-Agent", "NetFox");
			// With 5000 bytes already stored, the request asks for "bytes=5000-".
			String sProperty = "bytes=" + startPosition + "-";
			downloadConnecttion.setRequestProperty("RANGE", sProperty);
			// A server that ignores the range answers with the whole file, which then replaces the
			// stored bytes instead of following them.
			if (startPosition > 0 && downloadConnecttion.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				startPosition = 0;
				fos.setLength(0);
			}
			// For a partial response, the content length covers only the remaining bytes, so the
			// stored bytes are added back to get the full size.
			fileLength = startPosition
					+ downloadConnecttion.getContentLength();
			// 打开输入流
			InputStream is = downloadConnecttion.getInputStream();
			Message startMsg = mHandler.obtainMessage();
			startMsg.what = DOWNLOAD_START;
			startMsg.obj = downloadUrl;
			mHandler.sendMessage(startMsg);
			byte[] buf = new byte[1024];
			int numread;

			// read returns -1 at end of stream, which ends the loop with numread at -1.
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				startPosition += numread;
				// With 5000 stored and 3000 remaining, fileLength is 8000, and after one 1024-byte
				// read the progress is 6024/8000*100 = 75.
				progress = (int) (((float) startPosition / fileLength) * 100);
				// 更新线程
				Message updateMsg = mHandler.obtainMessage();
				updateMsg.what = DOWNLOAD_UPDATE;
				updateMsg.obj = downloadUrl;
				updateMsg.arg1 = progress;
				mHandler.sendMessage(updateMsg);

				if (interceptFlag) {
					break;
				}
			}
			downloadConnecttion.disconnect();
			fos.close();
			is.close();
			// 文件下载完毕
			if (numread <= 0) {
				File ftmp = new File(tmpFilePath);
				File f = new File(destFilePath);
				ftmp.renameTo(f);
				Message completeMsg = mHandler.obtainMessage();
				completeMsg.what = DOWNLOAD_COMPLETE;
				completeMsg.obj = downloadUrl;
				mHandler.sendMessage(completeMsg);
			}

		} catch (MalformedURLException e) {
			Message errorMsg = mHandler.obtainMessage();
			errorMsg.what = DOWNLOAD_ERROR;
			mHandler.sendMessage(errorMsg);
		} catch (IOException e) {
			e.printStackTrace();
			Message errorMsg = mHandler.obtainMessage();
			errorMsg.what = DOWNLOAD_ERROR;
			errorMsg.obj = downloadUrl;
			mHandler.sendMessage(errorMsg);
		}
	}
};
 
 public void setDownloadListener(MyDownloadListener l) {
	 listener = l;
 }
}
