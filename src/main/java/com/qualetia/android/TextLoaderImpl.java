/*
 * Picks which of several candidate strings to show in a TextView so that it fits the view's
 * measured box, once a ViewSizeWaiter reports a size. fillSizedText measures each candidate with a
 * StaticLayout built from the view's paint and inner width, and keeps the longest one that fits.
 * If none fits, it may step the font size down or cap the line count with an end ellipsis. A
 * FloatTag on the view holds the original text size between runs, and the listener is finally told
 * how many 'm' characters fit.
 */
package com.qualetia.android;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.widget.TextView;

class TextLoaderImpl implements NamoTextLoader {
	
	interface LoadListener {
		void onTextLoaded(TextView textView, int emCount);
	}
	
	private final String[] textValues;
	private final LoadListener loadListener;
	private boolean allowChangeFontSize;
	private ViewSizeWaiter<TextView> viewSizeWaiter;
	/**
	 * One hundred 'm' characters, used to measure how many wide glyphs the box can hold.
	 */
	private final String lotsOfEms = new String(new char[100]).replace("\0", "m");
	
	
	TextLoaderImpl(String[] textValues, LoadListener loadListener) {
		this.textValues = textValues;
		this.loadListener = loadListener;
	}

	@Override
	public void into(TextView textView) {
		Preconditions.checkNotNull(textView);
		
		// Resets the line limits and ellipsis so that a cap set by an earlier shortening pass does
		// not skew this measurement.
		textView.setMinLines(1);
		textView.setMaxLines(5);
		textView.setEllipsize(null);
		
		// Kept in a field so the waiter stays referenced until onFinished clears it.
		viewSizeWaiter = new ViewSizeWaiter<TextView>(textView);
		
		viewSizeWaiter.setListener(new ViewSizeWaiter.SizeListener<TextView>() {

			@Override
			public void onHasSize(TextView view) {
				fillSizedText(view);
			}

			/**
			 * Nothing more to do here. Releases the cached waiter.
			 */
			@Override
			public void onFinished() {
				viewSizeWaiter = null;
			}
			
		});
		
	}


	@SuppressWarnings("deprecation")
	private void fillSizedText(TextView textView) {
		Layout layout = textView.getLayout();
		// Before the view has a layout, this falls back to StaticLayout's plain spacing of 1x and
		// 0.
		final float spacingMultiplier = layout == null ? 1 : layout.getSpacingMultiplier();
		final float spacingAdd = layout == null ? 0 : layout.getSpacingAdd();

		// A FloatTag means an earlier run shrank the paint, so the original size is restored and
		// the tag cleared before measuring again.
		if (textView.getTag() instanceof FloatTag) {
			FloatTag saved = (FloatTag) textView.getTag();
			textView.getPaint().setTextSize(saved.value);
			textView.setTag(null);
		}
		
		boolean fitWorked = false;
		String minText = "";
		String maxText = "";
		
		// minText becomes the shortest non-empty value; only values longer than the current best
		// are measured, so maxText ends as the longest that fits.
		for (String text : textValues) {
			if (!TextUtils.isEmpty(text)) {
				if (minText.length() == 0 ||
						minText.length() > text.length()) {
					minText = text;
				}
				if (maxText.length() < text.length()) {
					if (checkFits(textView, text, spacingMultiplier, spacingAdd)) {
						fitWorked = true;
						maxText = text;
					}
				}
			}
		}
		
		// A tag that is some other object, not a FloatTag, turns resizing off.
		boolean allowResize = allowChangeFontSize && textView.getTag() == null;
		
		//attempt to resize
		if (allowResize && !fitWorked && minText.length() > 0) {
			float savedValue = textView.getTextSize();
			// Sizes step down in even pixels to about two thirds of the original, never below 10;
			// for a size of 31, worst is 28 and floor is 18, so 28, 26, down to 20 are tried.
			int worstSize = normalizeSize((int)savedValue) - 2;
			int floorSize = normalizeSize((worstSize * 2) / 3);
			
			//reduce size to see if we can fit
			for (int value = worstSize; value > floorSize; value -= 2) {
				textView.getPaint().setTextSize(value);
				if (checkFits(textView, minText, spacingMultiplier, spacingAdd)) {
					fitWorked = true;
					break;
				}
			}
			
			// The original size is saved even when no smaller size fit, so the next run restores
			// it.
			textView.setTag(new FloatTag(savedValue));
		}
		
		//attempt to shorten
		if (!fitWorked && minText.length() > 0) {
			//shorten to see if we can fit
			int numLines = linesThatFit(textView, minText, spacingMultiplier, spacingAdd);
			// A count of 0 (the first line overflows, or every line fits) is clamped to one line.
			textView.setLines(Math.max(numLines, 1));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				textView.setEllipsize(TextUtils.TruncateAt.END); //restore ellipsis
			}
		}
		
		//set text to the maximum value that fits
		textView.setText(maxText.length() > 0 ? maxText : minText);
		
		if (loadListener != null) {
			int numEms = charsThatFit(textView, lotsOfEms, spacingMultiplier, spacingAdd);
			loadListener.onTextLoaded(textView, numEms);
		}
		
	}


	private int normalizeSize(int size) {
		// Rounds down to an even number with a floor of 10, e.g. 15 gives 14 and 7 gives 10.
		return Math.max((size >> 1) << 1, 10);
	}
	
	private int charsThatFit(TextView textView, String text, float spacingMultiplier,
			float spacingAdd) {
		
		int height = textView.getMeasuredHeight() - textView.getCompoundPaddingBottom() - textView.getCompoundPaddingTop();
		StaticLayout layout = createLayout(textView, text, spacingMultiplier, spacingAdd);
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineBottom(i) > height) {
				// Returns the character offset at the end of the last fully visible line; with 12
				// per line and 3 lines visible, that is 36.
				return i == 0 ? 0 : layout.getLineEnd(i - 1);
			}
		}
		return text.length();
	}

	private int linesThatFit(TextView textView, String text, float spacingMultiplier,
			float spacingAdd) {
		
		int height = textView.getMeasuredHeight() - textView.getCompoundPaddingBottom() - textView.getCompoundPaddingTop();
		StaticLayout layout = createLayout(textView, text, spacingMultiplier, spacingAdd);
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineBottom(i) > height) {
				// The index of the first overflowing line equals the number of whole lines that
				// fit.
				return i;
			}
		}
		return 0;
	}

	private boolean checkFits(TextView textView, String text, float spacingMultiplier, float spacingAdd) {
		int maxHeight = textView.getMeasuredHeight() - textView.getCompoundPaddingBottom() - textView.getCompoundPaddingTop();
		StaticLayout layout = createLayout(textView, text, spacingMultiplier, spacingAdd);
		// Fits only when the whole layout, padding included, is no taller than the inner height.
		return layout.getHeight() <= maxHeight;
	}


	private StaticLayout createLayout(TextView textView, String text, float spacingMultiplier, float spacingAdd) {
		int width = textView.getMeasuredWidth() - textView.getCompoundPaddingRight() - textView.getCompoundPaddingLeft();
		return new StaticLayout(text, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);
	}


	private static class FloatTag {
		final float value;

		FloatTag(float value) {
			this.value = value;
		}
	}


	@Override
	public NamoTextLoader allowChangeFontSize(boolean allow) {
		allowChangeFontSize = allow;
		return this;
	}
	
}
