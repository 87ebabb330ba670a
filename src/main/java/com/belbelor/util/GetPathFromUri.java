/*
 * Turns a picked image Uri into a local file path. For content Uris it first reads the MediaStore
 * DATA column. If that gives nothing, or a file that does not exist, the stream is copied into the
 * cache directory and the copy's path is returned. file Uris and scheme-less Uris return their
 * path unchecked, and any other scheme also goes to the cache copy. formatUri wraps a path that
 * exists as a file Uri.
 */
package com.belbelor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从相册等返回的 Uri 取得图片的文件路径.
 * 支持 file:// 和 content:// (MediaStore); 读不到路径的 Uri (如文档 Uri) 复制一份到缓存目录.
 */
public class GetPathFromUri {

	/**
	 * 返回 uri 对应的文件路径, 失败返回 null.
	 */
	public static String getPath(final Context context, final Uri uri) {
		if (context == null || uri == null)
			return null;

		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			path = getDataColumn(context, uri);
		} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		} else if (uri.getScheme() == null) {
			return uri.getPath();
		}

		// Reached for content Uris and for unrecognised schemes, since the file and scheme-less
		// cases have already returned.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			// 无法直接读取路径时, 复制一份到缓存目录
			path = copyToCache(context, uri);
		}
		return path;
	}

	/**
	 * 把相册返回的 uri 转为 file:// 形式的 Uri (供裁剪使用), 失败返回 null.
	 */
	public static Uri formatUri(Context context, Uri uri) {
		// Existence is checked here as well, because getPath returns file and scheme-less paths
		// without checking them.
		String path = getPath(context, uri);
		if (TextUtils.isEmpty(path))
			return null;
		File file = new File(path);
		if (!file.exists())
			return null;
		return Uri.fromFile(file);
	}

	private static String getDataColumn(Context context, Uri uri) {
		Cursor cursor = null;
		final String column = MediaStore.MediaColumns.DATA;
		try {
			// The projection asks only for the DATA column. The cursor is closed in finally on
			// every path out of this method.
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				// getColumnIndex returns -1 when the provider lacks the column, which falls
				// through to null.
				if (index >= 0)
					return cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			// Uses a .jpg name whatever the actual content is. Each call writes a new file in the
			// cache directory, and this class never deletes it.
			File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read() returns -1 at the end of the stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Errors while closing are ignored; the returned value has already been decided.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
