/*
 * Small rounded, colored text label laid over a corner or the center of another view. The
 * constructor styles the label. If the target sits in a ViewGroup, it wraps the target in a new
 * FrameLayout that takes the target's slot and layout params, then adds the label on top, placed
 * by gravity and margins. The position and margin setters recompute the label's layout params, and
 * the color setter rebuilds the rounded background. The label starts hidden until show is called.
 */
package com.belbelor.util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标: 贴在目标控件角上的红色数字提示.
 * 构造时把目标控件包进一个 FrameLayout (占用目标原来的位置和布局参数), 角标叠在目标之上, 默认隐藏.
 */
public class BadgeView extends TextView {

	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final int POSITION_CENTER = 5;

	private static final int DEFAULT_MARGIN_DIP = 5;
	private static final int DEFAULT_LR_PADDING_DIP = 5;
	private static final int DEFAULT_CORNER_RADIUS_DIP = 8;

	/**
	 * Defaults to top right; any value outside the POSITION_* constants also falls back to top
	 * right in applyLayoutParams.
	 */
	private int badgePosition = POSITION_TOP_RIGHT;
	/**
	 * Stored in pixels; it is converted from dip both in the constructor and in setBadgeMargin.
	 */
	private int badgeMargin;
	private int badgeColor = Color.RED;

	public BadgeView(Context context, View target) {
		super(context);
		badgeMargin = dipToPixels(DEFAULT_MARGIN_DIP);
		int padding = dipToPixels(DEFAULT_LR_PADDING_DIP);
		setPadding(padding, 0, padding, 0);
		// The minimum width equals two corner radii, so a one-character label still has room for
		// both rounded ends.
		setMinWidth(dipToPixels(DEFAULT_CORNER_RADIUS_DIP * 2));
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setSingleLine(true);
		updateBackground();

		if (target != null) {
			applyTo(target);
		}
		setVisibility(View.GONE);
	}

	/** 把目标控件放进一个 FrameLayout, 角标加在其上 */
	private void applyTo(View target) {
		ViewParent parent = target.getParent();
		// A target without a ViewGroup parent is left alone. The badge is then not attached, and
		// later position or margin changes have no effect.
		if (!(parent instanceof ViewGroup))
			return;

		ViewGroup group = (ViewGroup) parent;
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		FrameLayout container = new FrameLayout(getContext());

		// The container takes the target's index and params, so the siblings and the parent's
		// layout see no change.
		int index = group.indexOfChild(target);
		group.removeView(target);
		if (lp != null)
			group.addView(container, index, lp);
		else
			group.addView(container, index);

		int width = FrameLayout.LayoutParams.WRAP_CONTENT;
		int height = FrameLayout.LayoutParams.WRAP_CONTENT;
		if (lp != null) {
			// Fixed and wrap_content sizes carry over; any other size, such as match_parent or a
			// weighted 0, becomes match_parent so the target fills the container. For example, a
			// width of 0 with weight 1 gives the container that weighted width, and the target
			// fills it.
			width = lp.width > 0 || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
			height = lp.height > 0 || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT;
		}
		container.addView(target, new FrameLayout.LayoutParams(width, height));
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		applyLayoutParams();
		group.invalidate();
	}

	private void applyLayoutParams() {
		// Only a badge inside a FrameLayout, which means after applyTo succeeded, has params that
		// can be updated.
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams))
			return;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// Margins are cleared first so that moving from one corner to another does not keep the
		// old corner's margins; the center position uses no margins.
		lp.setMargins(0, 0, 0, 0);
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(badgeMargin, badgeMargin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(badgeMargin, 0, 0, badgeMargin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, badgeMargin, badgeMargin);
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		case POSITION_TOP_RIGHT:
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, badgeMargin, badgeMargin, 0);
			break;
		}
		setLayoutParams(lp);
	}

	private void updateBackground() {
		// The same radius is used for all four corners, given as eight values: an x and a y radius
		// for each corner.
		float r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		drawable.getPaint().setColor(badgeColor);
		setBackgroundDrawable(drawable);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** 角标位置, POSITION_* 之一 */
	public void setBadgePosition(int layoutPosition) {
		this.badgePosition = layoutPosition;
		applyLayoutParams();
	}

	/** 角标与目标边缘的距离 (dip) */
	public void setBadgeMargin(int badgeMargin) {
		// The input is in dip; at density 2.0, a value of 5 becomes 10 pixels.
		this.badgeMargin = dipToPixels(badgeMargin);
		applyLayoutParams();
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		this.badgeColor = badgeColor;
		updateBackground();
	}

	private int dipToPixels(int dip) {
		// applyDimension returns a float and the cast truncates it. For example, 5 dip at density
		// 1.5 gives 7.5, which is stored as 7.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
}
