/*
 * Scales each pager page by its offset: the centered page (0) is full size, half a page away 0.75,
 * a full page away 0.5.
 */
package com.norreza.melodigramandroid;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CustomPageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View view, float position) {

		float normalizedposition = Math.abs(Math.abs(position) - 1);
	    view.setScaleX(normalizedposition / 2 + 0.5f);
	    view.setScaleY(normalizedposition / 2 + 0.5f);
	}
}
