/*
 * Checks that AspectRatioImageView sizes itself to its drawable's 2:1 shape, deriving one side
 * from the other, and that relativeTo with widthRatio caps the width against an ancestor. Each
 * case measures a new view under the given MeasureSpecs and compares a "WxH" string.
 */
package com.quaveza.funnysoundeffects;

import static com.quaveza.funnysoundeffects.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/** Measures a view showing a 100x50 drawable and returns its measured width and height. */
	private static String measure(String flags, String relativeTo, int widthSpec, int heightSpec) {
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags);
		if (relativeTo != null)
			attributes.addAttribute(R.attr.relativeTo, relativeTo).addAttribute(R.attr.widthRatio, "0.5");
		AspectRatioImageView view = new AspectRatioImageView(app(), attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// The ancestor has the content id so that "@android:id/content" resolves to it, and its
		// 400 by 400 LayoutParams give the width that the relativeTo case reads.
		FrameLayout ancestor = new FrameLayout(app());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizeFollowsTheDrawablesAspectRatio() {
		int width300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int height100 = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
		// AT_MOST 1000 leaves the derived side free: a width of 300 gives a height of 300 * 50 /
		// 100 = 150, and a height of 100 gives a width of 200.
		int free = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		assertEquals("300x150", measure("heightFromWidth", null, width300, free));
		assertEquals("200x100", measure("widthFromHeight", null, free, height100));
		// With both sides exact at 300x100, a width of 300 would need a height of 150, so the test
		// expects the width taken from the height: 200.
		assertEquals("200x100", measure("heightFromWidth|widthFromHeight", null, width300, height100));
		// The ancestor, 400 wide, limits the width to 400 * 0.5 before the height is derived.
		assertEquals("300x100", measure("heightFromWidth", "@android:id/content", width300, free));
	}
}
