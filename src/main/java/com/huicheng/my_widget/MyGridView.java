/*
 * Changes only how height is measured; the width spec goes to GridView unchanged.
 */
package com.huicheng.my_widget;

import android.content.Context;
import android.widget.GridView;

/* 放在 ExpandableListView 子项中的 GridView：显示全部行，不再自身滚动 */
public class MyGridView extends GridView {
	public MyGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size lets every row fit. The shift keeps the size out of the
		// top two bits, which hold a measure spec's mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
