package com.quaveza.funnysoundeffects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from the aspect ratio of its drawable.
 * <p>
 * Flag bit 1 derives the height from the width, flag bit 2 derives the width
 * from the height, and both together scale the drawable uniformly to fit the
 * available space. If a relative id is given and a ratio differs from 1, the
 * available space is limited to that ancestor's size scaled by the width and
 * height ratios.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);

		// aspectFlags holds the flag bits. A missing attribute reads as 0, so neither ratio
		// applies and the view measures like a plain ImageView.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// -1 means no ancestor is named, and the size limit below is skipped.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo,
				-1);

		widthRatio = a.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1);

		heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// horizontalPadding and verticalPadding are the padding sums of each axis. Each is
		// taken off its own axis here and added back to the same axis below.
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Space available for the drawable, without padding
		double width = widthSize - horizontalPadding;
		double height = heightSize - verticalPadding;

		// Limit the space to the scaled size of the ancestor with relativeToId
		if (relativeToId != -1
				&& !(widthRatio == 1.0 && heightRatio == 1.0)) {
			ViewParent vp = this.getParent();
			while (vp != null) {
				if (vp instanceof View) {
					final View v = (View) vp;
					if (v.getId() == relativeToId) {
						final ViewGroup.LayoutParams lp = v
								.getLayoutParams();
						if (lp != null) {
							// Only a positive layout size is used directly. MATCH_PARENT and
							// WRAP_CONTENT are negative, so the measured size is used for them.
							// Example: ancestor 400 px, widthRatio 0.5, horizontal padding 20
							// gives a limit of 180.
							final double maxWidth = (lp.width > 0 ? (double) lp.width
									: (double) v.getMeasuredWidth())
									* widthRatio
									- horizontalPadding;
							final double maxHeight = (lp.height > 0 ? (double) lp.height
									: (double) v.getMeasuredHeight())
									* heightRatio
									- verticalPadding;
							// A limit of zero or below is ignored and leaves the space unchanged.
							if (maxWidth > 0 && width > maxWidth) {
								width = maxWidth;
							}
							if (maxHeight > 0 && height > maxHeight) {
								height = maxHeight;
							}
						}
						// The search stops at the first ancestor with the id. Reaching a parent
						// that is not a View ends the search without a limit.
						break;
					}
					vp = vp.getParent();
				} else {
					break;
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// Scale the drawable uniformly so that it fits the available space
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: space 300x200 and drawable 100x50 give min(3, 4) = 3, so the
					// content is 300x150. abs keeps the factor non-negative when padding exceeds
					// the spec size.
					final double rescale = Math.min(Math.abs(width / intrinsicWidth),
							Math.abs(height / intrinsicHeight));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth
							* rescale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight
									* rescale + 0.5) + verticalPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				// Derive the height from the width
				final double originalWidth2 = d.getIntrinsicWidth();
				// A drawable with no positive intrinsic width keeps the parent's specs, which also
				// avoids dividing by zero.
				if (originalWidth2 > 0) {
					double originalHeight2 = d.getIntrinsicHeight();
					// Example: width 200 and drawable 100x50 give a height of 100 plus vertical
					// padding. The width spec is passed on unchanged.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + width
									* originalHeight2 / originalWidth2) + verticalPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				// Derive the width from the height
				final double originalHeight2 = d.getIntrinsicHeight();
				if (originalHeight2 > 0) {
					double originalWidth2 = d.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + height
							* originalWidth2 / originalHeight2) + horizontalPadding,
							MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
