package com.belbelor.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one Download per URL and acts as the listener of each, so it can drop entries that finish
 * or fail. It forwards every event to a single UI listener, adding the caller's callback index on
 * completion. List changes made from callbacks run on the thread that built each Download.
 */
public class DownloadManager implements Download.MyDownloadListener {
	
	public interface DownloadUIUpdateListener {
		public void onDownloadStart(String downloadUrl);
		public void onDownloadComplete(String downloadUrl, int callbackIndex);
	    public void onDownloadUpdate(String downloadUrl, int progress);
		public void onDownloadError(String downloadUrl);
	}
	
	//下载实体类
	public class DownloadItem {
		public String downloadUrl; //下载链接
		public String destFilePath; //下载地址
		public Download download; //下载器
		public int callbackIndex;
		public DownloadItem(String url, String savepath, boolean isdownloading, int callbackindex) {
			downloadUrl = url;
			destFilePath = savepath;			
			callbackIndex = callbackindex;
			//构建下载器
			download = new Download(mContext, url, savepath);
		}
	}

	private List<DownloadItem> downloadItemList = new ArrayList<DownloadManager.DownloadItem>();
	private DownloadUIUpdateListener downloadlistener;
	private Context mContext;
	
	public DownloadManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Linear scan that keeps the last match, or returns null when no entry has this URL.
	 */
	public DownloadItem getDownloadItem(String url) {
		DownloadItem downloadItem = null;
		for(int i = 0; i < downloadItemList.size(); i++) {
			if(downloadItemList.get(i).downloadUrl.equals(url)) {
				downloadItem = downloadItemList.get(i);
			}
		}
		return downloadItem;
	}
	
	//开始下载
	public void startDownload(String url, String destPath, int callbackindex) {
		// A null or empty URL or path is ignored, and an existing destination file counts as
		// already downloaded, so nothing starts.
		if(url != null && url.length() > 0 && destPath != null && destPath.length() > 0) {
			File destFile = new File(destPath);
			if(!destFile.exists()) { //下载文件不存在，进行下载
				DownloadItem downloadItem = getDownloadItem(url);
				if(downloadItem == null) { //没有此章节的下载对象
					downloadItem = new DownloadItem(url, destPath, true, callbackindex); 
					downloadItem.download.setDownloadListener(this);
					downloadItem.callbackIndex = callbackindex;
					downloadItemList.add(downloadItem);									
				}				
				// Runs for both new and already listed items, and each call launches another
				// download thread. A listed item keeps the callback index it was first given.
				downloadItem.download.start();
			}
		}
	}
	
	//暂停下载
	public void stopDownload(String url) {
		DownloadItem downloadItem = getDownloadItem(url);
		if(downloadItem != null) {			
			downloadItem.download.stop();			
			// Dropping the entry means a later startDownload for this URL builds a fresh Download,
			// which resumes from the .tmp file left behind.
			downloadItemList.remove(downloadItem);
		}
	}
	
	//获取图书下载状态
	//return -2，参数错误
	//return -1，未下载
	//return 0，下载中
	//return 1，已经下载
	public int getBookDownloadStatus(String downloadUrl, String destFilePath) {
		
		int ret = 0;
		// The path is derived as in Download. destFilePath is used before the URL is checked, so a
		// null or dotless path throws.
		String tmpFilePath = destFilePath.substring(0, destFilePath.lastIndexOf(".")) + ".tmp";
		
		DownloadItem downloadItem = getDownloadItem(downloadUrl);
		if(downloadUrl != null && downloadUrl.length() != 0) {
			if(new File(destFilePath).exists()) { //文件已经存在
				ret = 1;
			} else { //文件不存在
				// A .tmp file with no listed item, for example after stopDownload, reports -1
				// rather than 0.
				if(downloadItem != null && new File(tmpFilePath).exists()) {//文件正在存下载
					ret = 0;
				} else {
					ret = -1;
				}
			}			
		} else {
			ret = -2;
		}
		return ret;
	}

	@Override
	public void onDownloadStart(String downloadUrl) {
		if(downloadlistener != null) {
			downloadlistener.onDownloadStart(downloadUrl);
		}
	}

	@Override
	public void onDownloadComplete(String downloadUrl) {
		DownloadItem downloadItem = getDownloadItem(downloadUrl);
		if(downloadItem != null) {
			//下载完毕后移出列表
			downloadItemList.remove(downloadItem);
		}
		if(downloadlistener != null) {
			// The entry is removed before notifying, and -1 is passed when no listed item matches
			// the URL.
			downloadlistener.onDownloadComplete(downloadUrl, downloadItem != null ? downloadItem.callbackIndex : -1);
		}
	}

	@Override
	public void onDownloadError(String downloadUrl) {
		DownloadItem downloadItem = getDownloadItem(downloadUrl);
		if(downloadItem != null) {
			downloadItemList.remove(downloadItem);
		}
		if(downloadlistener != null) {
			downloadlistener.onDownloadError(downloadUrl);
		}
	}

	@Override
	public void onDownloadUpdate(String downloadUrl, int progress) {
		if(downloadlistener != null) {
			downloadlistener.onDownloadUpdate(downloadUrl, progress);
		}
	}
	
	public void setDownloadUIUpdateListener(DownloadUIUpdateListener l) {
		downloadlistener = l;
	}
}
