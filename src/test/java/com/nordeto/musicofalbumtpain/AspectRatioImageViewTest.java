/*
 * Measures AspectRatioImageView under Robolectric with AT_MOST specs and compares the measured
 * size as a WIDTHxHEIGHT string. Each view is built from XML-style attributes with the artwork
 * drawable set.
 */
package com.nordeto.musicofalbumtpain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's artwork (200 x 100) keeps its aspect ratio, capped by its ancestor as asked. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * relativeTo always names the page id, so a cap applies only when the view has an ancestor
	 * with that id.
	 */
	private AspectRatioImageView artwork(String adjust, String heightRatio) {
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.relativeTo, "@id/page")
				.build());
		view.setImageResource(R.drawable.artwork);
		return view;
	}

	private String measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void followsTheDrawablesAspectRatio() {
		// 300 wide allows 300x150 under either height limit, so the extra height is not used.
		assertEquals("300x150", measure(artwork("width|height", "1.0"), 300, 300));
		assertEquals("300x150", measure(artwork("width|height", "1.0"), 300, 1000));
		AspectRatioImageView padded = artwork("width|height", "1.0");
		padded.setPadding(10, 10, 10, 10);
		// Padding sits outside the ratio: a height of 110 leaves 90 for the image, which makes it
		// 180 wide, or 200 with the padding.
		assertEquals("200x110", measure(padded, 1000, 110));
		// With only height adjusted, a height of 50 sets the width to 100 even though 300 is
		// available.
		assertEquals("100x50", measure(artwork("height", "1.0"), 300, 50));
	}

	@Test
	public void isCappedByAFractionOfItsAncestor() {
		FrameLayout page = new FrameLayout(context);
		page.setId(R.id.page);
		page.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
		AspectRatioImageView view = artwork("width|height", "0.5");
		page.addView(view);
		// Half the page's height of 400 caps the image at 200 tall, and so 400 wide, although
		// 1000x1000 is allowed.
		assertEquals("400x200", measure(view, 1000, 1000));

		FrameLayout other = new FrameLayout(context);
		other.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
		AspectRatioImageView free = artwork("width|height", "0.5");
		other.addView(free);
		assertEquals("1000x500", measure(free, 1000, 1000));
		Robolectric.setupActivity(Activity.class).setContentView(other);
		// Placing the view in an activity's content adds no ancestor with the page id, so it is
		// still uncapped.
		assertEquals("1000x500", measure(free, 1000, 1000));
	}
}
