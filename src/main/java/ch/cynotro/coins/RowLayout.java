package ch.cynotro.coins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right, the given spacings apart, and starts a new row when the next
 * child does not fit in the width.
 */
public class RowLayout extends ViewGroup {

	private final int horizontalSpacing;
	private final int verticalSpacing;
	private int usedWidth;

	public RowLayout(Context context, int horizontalSpacing, int verticalSpacing) {
		super(context);
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, unspecified);
		}
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = arrange(maxWidth, false);
		setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/**
	 * Walks the measured children row by row, laying them out when asked, and returns the height
	 * of all rows.
	 */
	private int arrange(int maxWidth, boolean layout) {
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (x > 0 && x + width > maxWidth) {
				x = 0;
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			if (layout) {
				int left = getPaddingLeft() + x;
				int top = getPaddingTop() + y;
				child.layout(left, top, left + width, top + height);
			}
			usedWidth = Math.max(usedWidth, x + width);
			x += width + horizontalSpacing;
			rowHeight = Math.max(rowHeight, height);
		}
		return y + rowHeight;
	}
}
