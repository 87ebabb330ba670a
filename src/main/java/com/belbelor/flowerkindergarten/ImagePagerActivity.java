/*
 * Full-screen viewer that pages through a JSON array of images passed in the "images" extra and
 * opens on the one whose "filePath" equals the "filePath" extra. ImagePagerAdapter builds one page
 * per array element, loading a local file when it exists and a remote URL otherwise. A page-change
 * listener keeps the title in "current/total" form. Tapping an image closes the activity, while a
 * long press offers a save action that calls save_image_at_index. That method finds the attached
 * page view for the position and writes its bitmap as a JPEG under external storage.
 */
package com.belbelor.flowerkindergarten;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordara.yeylsb.R;
import com.belbelor.util.API;
import com.belbelor.util.view.HackyViewPager;
import com.belbelor.util.view.webImageview.SmartPhotoImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class ImagePagerActivity extends BaseActivity {

	private HackyViewPager mImagePage = null;
	private ImagePagerAdapter imageAdapter = null;
	/**
	 * Parsed image list; each element is read as a JSON object with a "filePath" string. When it
	 * is null the pager has no pages and the title is left unset.
	 */
	public JSONArray imageItemArray = null;
	/**
	 * Path of the image to open first; an empty string when the extra is missing.
	 */
	public String filePath = "";
	private TextView title = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_page);

        filePath = (getIntent().getStringExtra("filePath") != null) ? getIntent().getStringExtra("filePath") : "";
        imageItemArray = API.stringToJSONArray(getIntent().getStringExtra("images"));

		mImagePage = (HackyViewPager) findViewById(R.id.picturePager);
		title = (TextView) findViewById(R.id.title);

		imageAdapter = new ImagePagerAdapter(this);
		mImagePage.setAdapter(imageAdapter);

        mImagePage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The title is one-based: selecting position 0 of 5 images shows "1/5".
                title.setText(String.format("%d/%d", (position + 1), (imageItemArray != null) ? imageItemArray.length() : 0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

		loadData();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
	 * 加载数据
	 */
	public void loadData() {
		imageAdapter.notifyDataSetChanged();
		if (imageItemArray == null) return;
		// Provisional title before matching: "1/n" for a non-empty array and "0/0" for an empty
		// one.
		title.setText(String.format("%d/%d", Math.min(1, imageItemArray.length()), imageItemArray.length()));
		// Scans for the first element whose filePath equals the requested one; a match at index 2
		// of 5 moves the pager to page 2 and sets the title to "3/5". If nothing matches, the
		// pager stays on page 0.
		for (int i = 0; i < imageItemArray.length(); i++) {
            try {
                if (imageItemArray.getJSONObject(i).getString("filePath").equals(filePath)) {
                    mImagePage.setCurrentItem(i);
                    title.setText(String.format("%d/%d", (i + 1), (imageItemArray != null) ? imageItemArray.length() : 0));
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

	public class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater listContainer;
		private Context mContext; // 上下文引用

		public ImagePagerAdapter(Context context) {
			this.listContainer = LayoutInflater.from(context);
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// The page count follows the array directly, so a null array yields zero pages.
			return (imageItemArray != null) ? imageItemArray.length() : 0;
		}

		/**
		 * Returns the raw array element, or null after printing the error when the index is out of
		 * range.
		 */
		public Object getItem(int sourcePos) {
            Object object = null;
            try {
                object = imageItemArray.get(sourcePos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			return object;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holder kept as the page view's tag; position records which array element the page shows,
		 * so save_image_at_index can find it among the pager's children.
		 */
		public final class ImageItem {
			public SmartPhotoImageView imageView;
			public int position;
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = listContainer.inflate(R.layout.adapter_picture_page, null);
            try {
                JSONObject item = (JSONObject) getItem(position);
                ImageItem holder = (ImageItem) convertView.getTag();
                if (holder == null) {
                    // 获取itemlayout的控件
                    holder = new ImageItem();
                    holder.imageView = (SmartPhotoImageView) convertView.findViewById(R.id.imageItem);
                    convertView.setTag(holder); // 保存控件到convertView中
                }

                // 设置控件属性
                String filePath = item.getString("filePath");
                File file = new File(filePath);
                // An existing local file is decoded directly through API.getBitmapFromPath; any
                // other path is loaded by URL.
                if (file.exists()) {
                    holder.imageView.setImageBitmap(API.getBitmapFromPath(filePath, 4));
                } else {
                    String loadedUrl = (filePath.startsWith("http://") || filePath.startsWith("https://")) ? filePath : String.format("%s%s", "http://app.example", filePath);
                    holder.imageView.setImageUrl(loadedUrl);
                }

                // 图片单击事件
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) mContext).finish();
                    }
                });

                // 图片长按事件
                holder.imageView.setOnLongClickListener(new MyOnLongClickListener(holder));
                holder.position = position;
                ((ViewPager) container).addView(convertView);
                return convertView;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException, such as an element without "filePath"; in that
            // case no view is added to the container.
            return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 长按事件监听
		 */
		class MyOnLongClickListener implements View.OnLongClickListener {
			/**
			 * Holder of the long-pressed page, read when the dialog item is chosen so the page's
			 * recorded position is used.
			 */
			private ImageItem itemView;

			public MyOnLongClickListener(ImageItem pItemView) {
				this.itemView = pItemView;
			}

			@Override
			public boolean onLongClick(View v) {
				// Single-item dialog; index 0 is the only choice, and it triggers the save.
				CharSequence[] items = {mContext.getResources().getString(R.string.save_image)};
				AlertDialog.Builder picSourceChooseDlg = new AlertDialog.Builder(mContext);
				picSourceChooseDlg.setTitle(R.string.image_dialog_title);
				picSourceChooseDlg.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							save_image_at_index(itemView.position);
						}
					}
				});
				Dialog alertDialog = picSourceChooseDlg.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setCancelable(true);
				alertDialog.show();
				// Returning true consumes the long press, so the tap handler that finishes the
				// activity does not also run.
				return true;
			}
		}
	}

	/**
	 * 保存图片
	 */
	public void save_image_at_index(int position) {
		// ViewPager 只保留部分页面，按页面位置查找对应的子视图
		View view = null;
		// The pager keeps only a few pages attached, so the page is matched by the position stored
		// in each child's holder rather than by child index. If that page is no longer attached,
		// nothing is saved.
		for (int i = 0; i < mImagePage.getChildCount(); i++) {
			View child = mImagePage.getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof ImagePagerAdapter.ImageItem && ((ImagePagerAdapter.ImageItem) tag).position == position) {
				view = child;
				break;
			}
		}
		if (view == null) return;
		ImagePagerAdapter.ImageItem holder = (ImagePagerAdapter.ImageItem) view.getTag();
		if (holder == null) return;
		if (holder.imageView == null) return;
		BitmapDrawable bitDrawable = (BitmapDrawable) holder.imageView.getDrawable();
		if (bitDrawable == null) return;
		Bitmap bitmap = bitDrawable.getBitmap();
		if(bitmap == null) return;
		// The target folder is <external storage>/<app name>/Images/, and the file name is the
		// current time in milliseconds, so each save creates a new file.
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/Images/";
		File file = new File(path + System.currentTimeMillis() + ".jpg");
		API.initFileAndDir(file);
		// An immutable copy of the displayed bitmap is passed to the compressor; a null result is
		// reported as a failed save.
		File resultFile = API.compressImageToFile(bitmap.copy(bitmap.getConfig(), false), file);
		if (resultFile != null)
			Toast.makeText(this, getString(R.string.picture_save_success), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getString(R.string.picture_save_failed), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 物理返回按钮的监听
	 */
	@Override
	public void onBackPressed() {
		// The hardware back key takes the same path as the on-screen back button.
		back(null);
	}

	/**
	 * 回退按钮监听
	 */
	public void back(View v) {
		finish();
	}
}
