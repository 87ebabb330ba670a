package com.belbelor.util.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 分段选择控件, 由 android-segmented 库的 SegmentedGroup 实现 (setTintColor 等均来自库).
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

	public SegmentedGroup(Context context) {
		super(context);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
