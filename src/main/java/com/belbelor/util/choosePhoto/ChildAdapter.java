/*
 * Grid adapter that lets the user pick up to maxCount image paths from a list, showing each path
 * as a thumbnail with a check box. The constructor installs the grid's item-click listener, so
 * every tap goes straight to toggle. toggle updates selectItems, refreshes the tapped cell's check
 * box and reports the new count to the listener. getView rebuilds each cell's check state from
 * selectItems, so a recycled cell never keeps a stale tick. getSelectItems hands back the picks in
 * the order they were made.
 */
package com.belbelor.util.choosePhoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.belbelor.util.view.webImageview.SmartImageView;
import com.tordara.yeylsb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册内图片的多选网格, 最多选择 maxCount 张.
 */
public class ChildAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> list;
	private GridView mGridView;
	private LayoutInflater mInflater;
	private int maxCount;

	/** 已选中的图片路径, 按选择的先后顺序 */
	private List<String> selectItems = new ArrayList<String>();
	private OnCountListener countListener;

	public ChildAdapter(Context context, List<String> list, GridView gridView, int maxCount) {
		this.mContext = context;
		// A null list is replaced by an empty one, so getCount, getItem and getView need no null
		// checks.
		this.list = list != null ? list : new ArrayList<String>();
		this.mGridView = gridView;
		this.maxCount = maxCount;
		this.mInflater = LayoutInflater.from(context);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(position, view);
			}
		});
	}

	private void toggle(int position, View view) {
		String path = list.get(position);
		if (selectItems.contains(path)) {
			selectItems.remove(path);
		} else {
			// An add is refused once the count reaches maxCount: with maxCount 9 and nine picked,
			// a tenth tap only shows the hint. A deselect goes through whatever the count, and
			// with maxCount 0 every add is refused.
			if (selectItems.size() >= maxCount) {
				Toast.makeText(mContext, mContext.getString(R.string.choose_image_max_hint, maxCount), Toast.LENGTH_SHORT).show();
				return;
			}
			selectItems.add(path);
		}

		// The tapped cell is updated in place through its holder; the whole grid is redrawn only
		// when there is no holder.
		ViewHolder holder = view != null ? (ViewHolder) view.getTag() : null;
		if (holder != null)
			holder.checkBox.setChecked(selectItems.contains(path));
		else
			notifyDataSetChanged();

		// The listener fires only after a real change, because a refused add returns before
		// reaching this point.
		if (countListener != null)
			countListener.callback(selectItems.size());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_child_image_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (SmartImageView) convertView.findViewById(R.id.child_image);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String path = list.get(position);
		// The checked state comes from whether the path is in selectItems, not from the recycled
		// view.
		holder.checkBox.setChecked(selectItems.contains(path));
		holder.imageView.setImageUrl("file://" + path, R.drawable.loading_image, R.drawable.loading_image);
		return convertView;
	}

	/** 设置选中数量变化的监听, 设置时即回调一次当前数量 */
	public void setOnCountListener(OnCountListener listener) {
		this.countListener = listener;
		if (countListener != null)
			countListener.callback(selectItems.size());
	}

	public List<String> getSelectItems() {
		// A new list is returned, so callers that change it do not alter the adapter's selection.
		return new ArrayList<String>(selectItems);
	}

	public interface OnCountListener {
		public void callback(int count);
	}

	private static class ViewHolder {
		SmartImageView imageView;
		CheckBox checkBox;
	}
}
