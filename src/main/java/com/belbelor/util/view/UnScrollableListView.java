/*
 * ListView measured with an AT_MOST height of Integer.MAX_VALUE >> 2, the largest size that fits
 * the 30-bit size field a MeasureSpec keeps beside its two mode bits. The list therefore takes the
 * full height of all its rows instead of scrolling.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的 ListView: 高度展开到显示全部行, 用于 ScrollView 之中.
 */
public class UnScrollableListView extends ListView {

	public UnScrollableListView(Context context) {
		super(context);
	}

	public UnScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
