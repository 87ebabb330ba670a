/*
 * Lists the device's image folders as albums and, when one is tapped, opens ChooseImageActivity
 * with that album's paths and a maxCount taken from the starting intent (default 9). Albums are
 * built on a background thread from a MediaStore query. They are then swapped into albumList on
 * the UI thread, which is the only thread where the adapter and the click listener read that list.
 * When the image screen returns RESULT_OK, this screen also finishes with RESULT_OK, so its caller
 * gets one result for the whole flow.
 */
package com.belbelor.util.choosePhoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelor.util.view.webImageview.SmartImageView;
import com.tordara.yeylsb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册列表: 列出手机中的图片文件夹, 点击后进入 ChooseImageActivity 选择图片.
 * 选中的图片通过 ChooseImageActivity 的静态监听返回给调用者.
 */
public class ChooseAlbumActivity extends Activity {
	/**
	 * Request code that lets onActivityResult recognise the image screen's result.
	 */
	private static final int REQUEST_CHOOSE_IMAGE = 0;

	private int maxCount = 9;

	private ListView albumListView;
	private AlbumAdapter adapter;
	private List<Album> albumList = new ArrayList<Album>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_album);

		maxCount = getIntent().getIntExtra("maxCount", 9);

		albumListView = (ListView) findViewById(R.id.album_list);
		// Until the background load delivers albums, or when none are found, the list is empty and
		// the empty view shows.
		albumListView.setEmptyView(findViewById(R.id.album_empty));
		adapter = new AlbumAdapter(this);
		albumListView.setAdapter(adapter);
		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same albumList that the adapter reports, so the tapped row
				// and the album match.
				Album album = albumList.get(position);
				Intent intent = new Intent(ChooseAlbumActivity.this, ChooseImageActivity.class);
				intent.putStringArrayListExtra("data", album.paths);
				intent.putExtra("maxCount", maxCount);
				startActivityForResult(intent, REQUEST_CHOOSE_IMAGE);
			}
		});

		loadAlbums();
	}

	/** 在后台线程读取 MediaStore 中的图片, 按文件夹分组 */
	private void loadAlbums() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Album> albums = queryAlbums();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is replaced rather than filled in place, and only here on the
						// UI thread, so the adapter never sees a half-built list.
						albumList = albums;
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private List<Album> queryAlbums() {
		// The map keeps insertion order and the rows come newest first. Albums are therefore
		// ordered by their most recently modified image, and the paths inside each album are
		// newest first.
		LinkedHashMap<String, Album> map = new LinkedHashMap<String, Album>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
					null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataIndex);
					// Rows without a path, or whose file no longer exists, are skipped, so no
					// album holds a path that was missing at query time.
					if (path == null || !new File(path).exists())
						continue;
					// The parent folder path is the grouping key. For example,
					// /sdcard/DCIM/Camera/a.jpg and /sdcard/DCIM/Camera/b.jpg land in one album
					// keyed /sdcard/DCIM/Camera.
					String folder = new File(path).getParent();
					Album album = map.get(folder);
					if (album == null) {
						album = new Album();
						String name = bucketIndex >= 0 ? cursor.getString(bucketIndex) : null;
						// Without a bucket name, the folder's last segment is used as the album
						// name, "Camera" in the example above.
						album.name = name != null ? name : new File(folder).getName();
						map.put(folder, album);
					}
					album.paths.add(path);
				}
			}
		} catch (Exception e) {
			// A failing query is logged, and the albums gathered before the failure are still
			// returned.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return new ArrayList<Album>(map.values());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a success from the image screen ends this screen; a cancel leaves the album list
		// open for another choice.
		if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void back(View btn) {
		finish();
	}

	private static class Album {
		String name;
		ArrayList<String> paths = new ArrayList<String>();
	}

	private class AlbumAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		AlbumAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return albumList.size();
		}

		@Override
		public Object getItem(int position) {
			return albumList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_album_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (SmartImageView) convertView.findViewById(R.id.album_image);
				holder.nameView = (TextView) convertView.findViewById(R.id.album_name);
				holder.countView = (TextView) convertView.findViewById(R.id.album_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Album album = albumList.get(position);
			holder.nameView.setText(album.name);
			holder.countView.setText(getString(R.string.album_image_count, album.paths.size()));
			// Every album is created together with its first path, so paths.get(0) exists; it is
			// the album's newest image and serves as its cover.
			holder.imageView.setImageUrl("file://" + album.paths.get(0), R.drawable.loading_image, R.drawable.loading_image);
			return convertView;
		}
	}

	private static class ViewHolder {
		SmartImageView imageView;
		TextView nameView;
		TextView countView;
	}
}
