/*
 * Thumb values live in one shared array that positionOf maps onto a track inset by the thumb
 * radius and that valueAt maps back from a touch x, snapped and clamped. onTouchEvent picks a
 * thumb on the down event, moves it on each later event through moveThumb, and clears the pick on
 * up or cancel. onMeasure asks for room for the thumbs plus one caption line, and onDraw paints
 * the track, every thumb and the captions in that order.
 */
package com.bravalia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal bar with one or more thumbs. The XML attributes min, max and step (no namespace,
 * defaults 0, 100 and 1) give the range; setValue(thumb, value) adds the thumb when it is new. A
 * drag moves the thumb nearest to the finger, snapped to min + n * step, and reports each change
 * and the end of the drag to the listener.
 */
public class RangeBar extends View {

	private int min;
	private int max;
	private int step;

	/**
	 * One entry per thumb, grown only by setValue; while it is empty, touches are refused.
	 */
	private int[] values = new int[0];
	private String[] captions = new String[0];

	private Drawable rangeDrawable;
	private OnRangeChangeListener listener;

	// the thumb under the finger, -1 when none
	private int dragged = -1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Twelve density-independent pixels; it insets both track ends, so a thumb at min or max is
	 * drawn fully inside the padding.
	 */
	private final float thumbRadius;

	public RangeBar(final Context context) {
		this(context, null);
	}

	public RangeBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		min = attrs == null ? 0 : attrs.getAttributeIntValue(null, "min", 0);
		max = attrs == null ? 100 : attrs.getAttributeIntValue(null, "max", 100);
		step = attrs == null ? 1 : attrs.getAttributeIntValue(null, "step", 1);
		thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
	}

	public void setMax(final int max) {
		this.max = max;
		invalidate();
	}

	public void setValue(final int thumb, final int value) {
		// Growing copies the old values and leaves any skipped slots at 0: values [40] with
		// setValue(3, 50) becomes [40, 0, 0, 50].
		if (thumb >= values.length) {
			final int[] grown = new int[thumb + 1];
			System.arraycopy(values, 0, grown, 0, values.length);
			values = grown;
		}
		values[thumb] = value;
		invalidate();
	}

	/**
	 * Captions separated by ':' are spread evenly under the bar, the first at its left end and the
	 * last at its right end; "::x2.50" shows x2.50 at the right end.
	 */
	public void setCaptions(final String captions) {
		// The -1 limit keeps trailing empty strings, so "a::" gives three slots; an empty string
		// still gives one caption and a text line in onMeasure.
		this.captions = captions.split(":", -1);
		requestLayout();
		invalidate();
	}

	public void setRangeDrawable(final Drawable rangeDrawable) {
		this.rangeDrawable = rangeDrawable;
		invalidate();
	}

	public void setOnRangeBarChangeListener(final OnRangeChangeListener listener) {
		this.listener = listener;
	}

	private float trackLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float trackRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	/**
	 * Linear in float: min 0, max 100, track 20 to 220, value 25 gives 20 + 200 * 25 / 100 = 70;
	 * with max <= min all thumbs sit at the left end.
	 */
	private float positionOf(final int value) {
		final int clamped = Math.max(min, Math.min(max, value));
		return max > min ? trackLeft() + (trackRight() - trackLeft()) * (clamped - min) / (max - min) : trackLeft();
	}

	private int valueAt(final float x) {
		final float width = trackRight() - trackLeft();
		if (max <= min || width <= 0) {
			return min;
		}
		// Example: min 0, max 100, step 5, width 200, finger 73 past the left end gives round(7.3)
		// = 7 steps, so 35. The clamp after snapping matters when the range is not a whole number
		// of steps: min 0, max 10, step 4 at the right end rounds 2.5 to 3, giving 12, then 10.
		final int value = min + Math.round((x - trackLeft()) / width * (max - min) / step) * step;
		return Math.max(min, Math.min(max, value));
	}

	private int nearestThumb(final float x) {
		int nearest = 0;
		for (int i = 1; i < values.length; i++) {
			// The strict comparison keeps the lower index on a tie, so of stacked thumbs the first
			// one moves.
			if (Math.abs(positionOf(values[i]) - x) < Math.abs(positionOf(values[nearest]) - x)) {
				nearest = i;
			}
		}
		return nearest;
	}

	private void moveThumb(final float x) {
		final int value = valueAt(x);
		// Moves that snap to the same value report nothing.
		if (values[dragged] != value) {
			values[dragged] = value;
			invalidate();
			if (listener != null) {
				listener.onValuesChanged(this, values, true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled() || values.length == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = nearestThumb(event.getX());
			final ViewParent parent = getParent();
			if (parent != null) {
				// Stops a scrolling parent from taking over the horizontal drag.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			moveThumb(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				moveThumb(event.getX());
			}
			break;
		// Up moves the thumb to the final x before ending; cancel ends where the thumb already is.
		// Both report the stop only while a thumb was picked.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragged >= 0) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					moveThumb(event.getX());
				}
				dragged = -1;
				if (listener != null) {
					listener.onTrackingStopped(this);
				}
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int height = getPaddingTop() + getPaddingBottom() + (int) (2 * thumbRadius)
				+ (captions.length > 0 ? (int) paint.getFontSpacing() : 0);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float centerY = getPaddingTop() + thumbRadius;
		final float left = trackLeft();
		final float right = trackRight();

		if (rangeDrawable != null) {
			rangeDrawable.setBounds((int) left, (int) (centerY - thumbRadius / 3), (int) right,
					(int) (centerY + thumbRadius / 3));
			rangeDrawable.draw(canvas);
		} else {
			paint.setColor(0xff808080);
			canvas.drawRect(left, centerY - thumbRadius / 4, right, centerY + thumbRadius / 4, paint);
		}

		paint.setColor(isEnabled() ? 0xff3399cc : 0xffa0a0a0);
		for (final int value : values) {
			canvas.drawCircle(positionOf(value), centerY, thumbRadius, paint);
		}

		paint.setColor(0xff888888);
		// ascent is negative, so the top of the text lines up with the bottom of the thumb
		// circles.
		final float baseline = getPaddingTop() + 2 * thumbRadius - paint.ascent();
		for (int i = 0; i < captions.length; i++) {
			if (captions.length == 1) {
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(captions[i], (left + right) / 2, baseline, paint);
			} else {
				paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == captions.length - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
				// End captions are anchored at the padding edges and aligned inward, so they stay
				// inside the view; middle ones are centered at even fractions of the track, as in
				// three captions putting the second at (left + right) / 2.
				final float x = i == 0 ? getPaddingLeft() : i == captions.length - 1 ? getWidth() - getPaddingRight()
						: left + (right - left) * i / (captions.length - 1);
				canvas.drawText(captions[i], x, baseline, paint);
			}
		}
	}
}
