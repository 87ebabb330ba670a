/*
 * Supplies a three-page emoji keyboard whose pages are grids of 21 cells, all editing one
 * EditText. Each page is inflated in instantiateItem with a GridView backed by an
 * EmojiGridAdapter. That adapter is told its page index so it can map cells to emoji held by
 * MyApplication.mEmojiExpressManager. The first 20 cells on a page show the emoji at global index
 * page * 20 + cell, and the last cell is a delete key. Clicking a cell changes the EditText text
 * at its cursor, either inserting the emoji's key or removing text before the cursor.
 */
package com.belbelor.flowerkindergarten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.tordara.yeylsb.R;

/**
 * 表情页管理
 */
public class EmojiPagerAdapter extends PagerAdapter {

	private LayoutInflater listContainer;
	private Context mContext;			// 上下文引用
	private ViewPager mViewPager;		// 父Pager
	private EditText mEditText;			// 关联的输入框

	public EmojiPagerAdapter(Context context, ViewPager viewPager, EditText editText) {
		this.listContainer = LayoutInflater.from(context);
		this.mContext = context;
		mViewPager = viewPager;
		mEditText = editText;
	}

	@Override
	public int getCount() {
		// Fixed page count; with 20 emoji per page this covers global indexes 0 to 59.
		return 3;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public final class EmojiPagerItem {
		public GridView emojiGridView;
		public EmojiGridAdapter emojiGridAdapter;
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = this.listContainer.inflate(R.layout.adapter_emoji_pager_item, null);
		EmojiPagerItem holder = (EmojiPagerItem) view.getTag();
		if (holder == null) {
			holder = new EmojiPagerItem();
			holder.emojiGridView = (GridView) view.findViewById(R.id.emojiGrid);
			holder.emojiGridAdapter = new EmojiGridAdapter(mContext);
			holder.emojiGridView.setAdapter(holder.emojiGridAdapter);
			holder.emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adpaterView, View itemView,
				                        int position, long id) {
					// The last cell is the delete key: it removes the single character before the
					// cursor, or the whole bracketed token when that character is ']'.
					if (position == adpaterView.getAdapter().getCount() - 1) {
						String text = mEditText.getText().toString();
						if (text.length() > 0) {
							int index = mEditText.getSelectionStart();
							int end = index - 1;
							// With the cursor at position 0 there is nothing before it, so nothing
							// is deleted.
							if (end >= 0) {
								// Example: text "ab[x]" with the cursor at 5 gives end 4; that
								// character is ']' and the last '[' before it is at 2, so end
								// becomes 2, "[x]" is cut out, leaving "ab" with the cursor at 2.
								if (text.substring(end, end + 1).equalsIgnoreCase("]")) {
									int start = text.substring(0, end).lastIndexOf("[");
									if (start >= 0 && start < end) {
										end = start;
									}
								}
								text = text.substring(0, end) + text.substring(index);
								mEditText.setText(text);
								mEditText.setSelection(end);
							}
						}
					} else {
						// Maps the clicked cell to a global emoji index from the pager's current
						// page and 20 emoji per page, e.g. page 2, cell 3 gives 2 * 20 + 3 = 43;
						// getView uses the same formula to draw the icon.
						int sourcePos = mViewPager.getCurrentItem() * (adpaterView.getAdapter().getCount() - 1) + position;
						String text = mEditText.getText().toString();
						int index = mEditText.getSelectionStart();

						// The manager's text key for that emoji is spliced in at the cursor, and
						// the cursor is moved just past it.
						String key = MyApplication.mEmojiExpressManager.getKeyByIndex(sourcePos);
						text = text.substring(0, index) + key + text.substring(index);
						mEditText.setText(text);
						mEditText.setSelection(index + key.length());
					}
				}
			});
			view.setTag(holder);
		}
		EmojiGridAdapter ga = holder.emojiGridAdapter;
		// Tells the grid which page it belongs to before refreshing, so getView computes this
		// page's image indexes.
		ga.setParentPage(position);
		ga.notifyDataSetChanged();
		((ViewPager) container).addView(view);
		return view;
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
	 * Grid adapter for one page; parentPage selects which block of 20 emoji it draws.
	 */
	private class EmojiGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int parentPage = 0;

		public EmojiGridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setParentPage(int parentPage) {
			this.parentPage = parentPage;
		}

		@Override
		public int getCount() {
			// 20 emoji cells plus one trailing delete cell.
			return 21;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public final class InnerItem {
			public ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem holder;
			// Reuses convertView and its stored InnerItem holder when the grid offers one, and
			// inflates and tags a new cell only otherwise.
			if (convertView == null) {
				holder = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_emoji_grid_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (InnerItem) convertView.getTag();
			}
			if (position == getCount() - 1) {
				holder.icon.setImageResource(R.drawable.expression_delete);
			} else {
				// Same page * 20 + cell mapping as the click handler, e.g. page 1, cell 0 is emoji
				// index 20.
				int sourcePos = parentPage * (getCount() - 1) + position;
				int imageResId = MyApplication.mEmojiExpressManager.getImageIdByIndex(sourcePos);
				holder.icon.setImageResource(imageResId);
			}
			return convertView;
		}
	}
}
