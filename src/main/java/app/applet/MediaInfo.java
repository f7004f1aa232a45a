/*
 * Holds one track's playback metadata and builds a player overlay from it. PlayerOverlayView
 * creates text, icon and slider views, records constraints for each in a shared ConstraintSet and
 * adds each view to a shared ConstraintLayout. Views are placed one after another, each linked to
 * the previous child's id, or to the anchor id for the first, along the axis set by orientation
 * and on the side picked by gravity. The setup methods read orientation, gravity and textSize when
 * they run, so those must be set first. Later calls to the set*Text, updateTimeText and
 * updateProgressBar methods copy values from the MediaInfo into views that already exist, and
 * applyScale resizes everything from one height value.
 */
package app.applet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.jalraren.mobile.UIElements.AXTextView;

import app.action.LayoutInfo;
import app.compat.insets.ViewUtils;
import app.device.GroupView;
import app.device.TextViewHelper;
import app.layout.SliderView;
import app.layout.Styleable;
import app.layout2.LayoutListener;

/**
 * Plain data holder for the current track; position and duration are milliseconds, as the time
 * formatting divides them by 1000, 60000 and 3600000.
 */
public final class MediaInfo {

	/**
	 * View id given to the icon; together with the inner class's ids all are distinct, so
	 * constraint calls can target each view by id.
	 */
	private static final int ICON_VIEW = 4114;

	public String title;
	public String artist;
	public String album;
	public String genre;
	public int volume;
	public int sourceType;
	/**
	 * Playback position in milliseconds; updateTimeText and updateProgressBar read it against
	 * duration.
	 */
	public int position;
	/**
	 * Track length in milliseconds; zero or less means unknown, which blanks the total or
	 * remaining time and hides a fixed-height slider.
	 */
	public int duration;
	public int displayMode;

	/**
	 * Overlay group that owns the player's child views; it records each view's constraints in the
	 * shared ConstraintSet and adds each view both to the shared ConstraintLayout and to this
	 * group.
	 */
	@SuppressLint({ "RtlHardcoded", "ViewConstructor" })
	public static class PlayerOverlayView extends GroupView {
		// Fixed child ids; constraint calls refer to views only through these numbers, so they
		// must match the ids passed to setId.
		private static final int TITLE_VIEW = 4101;
		private static final int ARTIST_VIEW = 4102;
		private static final int ALBUM_VIEW = 4103;
		private static final int EXTRA_VIEW = 4104;
		private static final int TIME_VIEW = 4105;
		private static final int REMAINING_VIEW = 4112;
		private static final int PROGRESS_BAR = 4113;

		// Text layouts: stacked gives title, artist and album one line each; two-line puts a bold
		// title over an "artist - album" line; single-line joins all three into the title view.
		// setTextMode builds views only for the first two.
		private static final int TEXT_MODE_STACKED = 0;
		private static final int TEXT_MODE_TWO_LINE = 1;
		private static final int TEXT_MODE_SINGLE_LINE = 2;

		// Time layouts: elapsed shows a small elapsed/remaining pair, combined shows "elapsed /
		// total" in one view; updateTimeText and setTimeMode build or update nothing for any other
		// value.
		private static final int TIME_MODE_ELAPSED = 0;
		private static final int TIME_MODE_COMBINED = 2;

		public ConstraintLayout container;
		public ConstraintSet constraints;
		public PageHostView presenter;
		public MediaInfo info;
		// Id that the first placed view attaches to when no child is registered yet; 0 targets the
		// parent, since ConstraintSet.PARENT_ID is 0.
		public int anchorId;

		public AXTextView titleView;
		public AXTextView artistView;
		public AXTextView albumView;
		public AXTextView extraView;
		public AXTextView timeView;
		public AXTextView remainingView;

		public ImageView iconView;
		public SliderView seekBar;

		// Page settings; its scaleX scales every spacing passed to the setup methods.
		public LayoutInfo pageConfig;

		// 0x33 is Gravity.TOP | Gravity.LEFT, so views stack from the top-left until setGravity
		// changes it.
		public int gravity = 0x33;
		// 0 is LinearLayout.HORIZONTAL, the default axis along which placeView chains views.
		public int orientation;
		public int textMode;
		public int timeMode;
		// Height in pixels of one full text line, set by measureTextSize or applyScale; reduced
		// views use half or a third of it, and 0 means not yet measured.
		public int textSize;
		// Only read in two-line mode; setTextMode turns it on for that mode.
		public boolean boldTitle;

		// The presenter must already have a container with a page, since pageConfig is read from
		// it here and scaleDimension depends on it.
		public PlayerOverlayView(Context c, MediaInfo _data,
			PageHostView _app, ConstraintLayout _container,
			ConstraintSet _constraints, int _anchorId)
		{
			super(c);

			info = _data;
			presenter = _app;
			container = _container;
			constraints = _constraints;
			anchorId = _anchorId;

			pageConfig = presenter.container.getPage().host;
		}

		// id of the last registered child, or the anchor when there is none
		private int getPreviousId() {
			return (mCount - 1 >= 0)
				? mIds[mCount - 1]
				: anchorId;
		}

		// Swaps the data source only; views keep their old text until the set*Text and update
		// methods run again.
		public void setDatastore(MediaInfo _data) {
			info = _data;
		}

		// Writes the title according to textMode. In single-line mode the three fields are joined
		// with " - " and null fields are skipped along with their separator: title "A", artist
		// null, album "C" gives "A - C".
		@SuppressLint("SetTextI18n")
		public void setTitleText() {
			switch (textMode) {
			case TEXT_MODE_STACKED: {
				titleView.setText(info.title);
				}
				break;

			case TEXT_MODE_TWO_LINE: {
				// The span covers the whole title so the first line renders bold; a null title
				// falls through to a plain setText.
				if (boldTitle && info.title != null) {
					SpannableString boldText = new SpannableString(info.title);
					StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
					boldText.setSpan(boldSpan, 0, boldText.length(), 0);
					titleView.setText(boldText);
				} else
					titleView.setText(info.title);
				}
				break;

			case TEXT_MODE_SINGLE_LINE: {
				StringBuilder buffer = new StringBuilder();
				if (info.title != null)
					buffer.append(info.title);
				if (info.artist != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.artist);
				}
				if (info.album != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.album);
				}
				titleView.setText(buffer);
				}
				break;
			}
		}

		// In two-line mode the artist shares the second line with the album, so this rebuilds
		// "artist - album" into albumView; in single-line mode it rebuilds the full joined title,
		// as setTitleText does. Either way the whole line it belongs to is refreshed.
		@SuppressLint("SetTextI18n")
		public void setArtistText() {
			switch (textMode) {
			case TEXT_MODE_STACKED: {
				artistView.setText(info.artist);
				}
				break;

			case TEXT_MODE_TWO_LINE: {
				StringBuilder buffer = new StringBuilder();
				if (info.artist != null)
					buffer.append(info.artist);
				if (info.album != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.album);
				}
				albumView.setText(buffer);
				}
				break;

			case TEXT_MODE_SINGLE_LINE: {
				StringBuilder buffer = new StringBuilder();
				if (info.title != null)
					buffer.append(info.title);
				if (info.artist != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.artist);
				}
				if (info.album != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.album);
				}
				titleView.setText(buffer);
				}
				break;
			}
		}

		// Same line building as setArtistText: outside stacked mode an album change rebuilds the
		// whole shared line, not just the album part.
		@SuppressLint("SetTextI18n")
		public void setAlbumText() {
			switch (textMode) {
			case TEXT_MODE_STACKED: {
				albumView.setText(info.album);
				}
				break;

			case TEXT_MODE_TWO_LINE: {
				StringBuilder buffer = new StringBuilder();
				if (info.artist != null)
					buffer.append(info.artist);
				if (info.album != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.album);
				}
				albumView.setText(buffer);
				}
				break;

			case TEXT_MODE_SINGLE_LINE: {
				StringBuilder buffer = new StringBuilder();
				if (info.title != null)
					buffer.append(info.title);
				if (info.artist != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.artist);
				}
				if (info.album != null) {
					if (buffer.length() > 0)
						buffer.append(" - ");
					buffer.append(info.album);
				}
				titleView.setText(buffer);
				}
				break;
			}
		}

		// Formats position and duration for the current timeMode; hours wrap at 24.
		public final void updateTimeText() {
			String text;

			switch (timeMode) {
			case TIME_MODE_COMBINED: {
				// Without a known duration nothing is shown; setTimeText then hides the view and
				// halves its height.
				if (info.duration > 0) {
					int rposition = info.position / 1000 % 60;
					int rminutes  = info.position / 60000 % 60;
					int rhours    = info.position / 3600000 % 24;

					int dposition = info.duration / 1000 % 60;
					int dminutes  = info.duration / 60000 % 60;
					int dhours    = info.duration / 3600000 % 24;

					// Both halves switch to the hour form together so they line up: position 75000
					// and duration 3725000 give "0:01:15 / 1:02:05", while 75000 and 200000 give
					// "01:15 / 03:20".
					if (rhours > 0 || dhours > 0) {
						text = String.format(
							"%01d:%02d:%02d / %01d:%02d:%02d",
								rhours, rminutes, rposition,
								dhours, dminutes, dposition);
					} else {
						text = String.format(
							"%02d:%02d / %02d:%02d",
								rminutes, rposition, dminutes, dposition);
					}
				} else
					text = null;

				setTimeText(text);
				}
				break;

			// Elapsed text is always shown, even with no duration: 75000 ms gives "1:15".
			case TIME_MODE_ELAPSED: {
				int seconds = info.position / 1000 % 60;
				int minutes = info.position / 60000 % 60;
				int hours   = info.position / 3600000 % 24;

				if (hours > 0)
					text = String.format("%01d:%02d:%02d", hours, minutes, seconds);
				else
					text = String.format("%01d:%02d", minutes, seconds);

				setTimeText(text);

				// The remaining part is duration minus position with a leading minus, so position
				// 75000 and duration 200000 give "-2:05".
				if (info.duration > 0) {
					int elapsedHours = hours;
					int position = info.duration - info.position;

					seconds = position / 1000 % 60;
					minutes = position / 60000 % 60;
					hours   = position / 3600000 % 24;

					// If either side has hours, the remaining time uses the hour form so both
					// labels match.
					if (elapsedHours > 0 || hours > 0)
						text = String.format("-%01d:%02d:%02d", hours, minutes, seconds);
					else
						text = String.format("-%01d:%02d", minutes, seconds);
				} else
					text = null;

				setRemainingText(text);
				}
				break;
			}
		}

		// Does nothing until setTimeMode has built the view in elapsed mode. INVISIBLE keeps the
		// view's space, so the row around it does not shift.
		public final void setRemainingText(String text) {
			if (remainingView != null) {
				if (text == null)
					remainingView.setVisibility(View.INVISIBLE);
				else {
					remainingView.setText(text);
					remainingView.setVisibility(View.VISIBLE);
				}
			}
		}

		// Besides setting text, in combined mode it shrinks the view to half a line while empty
		// and restores a full line when text returns, changing both the layout params and the
		// stored constraint. The equality checks avoid a requestLayout when the height is already
		// right.
		public final void setTimeText(String text) {
			if (timeView != null) {
				ViewGroup.LayoutParams lp = timeView.getLayoutParams();
				if (text == null) {
					timeView.setVisibility(View.INVISIBLE);

					if (timeMode == TIME_MODE_COMBINED) {
						if (lp.height != textSize / 2) {
							lp.height = textSize / 2;
							constraints.constrainHeight(
								TIME_VIEW,
								lp.height);
							timeView.requestLayout();
						}
					}
				} else {
					timeView.setText(text);

					if (timeMode == TIME_MODE_COMBINED) {
						if (lp.height != textSize) {
							lp.height = textSize;
							constraints.constrainHeight(
								TIME_VIEW,
								lp.height);
							timeView.requestLayout();
						}
					}
					timeView.setVisibility(View.VISIBLE);
				}
			}
		}

		// Mirrors setTimeText for the slider: with no duration a fixed-height slider is hidden and
		// drops to half a line, otherwise it gets the duration as max, the position as progress
		// and a full line. A wrap-content slider is never hidden or resized here.
		public final void updateProgressBar() {
			if (seekBar != null) {
				ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
				if (info.duration <= 0) {
					if (lp.height >= 0) { // not set to WRAP_CONTENT
						seekBar.setVisibility(View.INVISIBLE);
						if (lp.height != textSize / 2) {
							lp.height = textSize / 2;
							constraints.constrainHeight(
								PROGRESS_BAR,
								lp.height);
							seekBar.requestLayout();
						}
					}
				} else {
					seekBar.setMax(info.duration);
					seekBar.setProgress(info.position);
	
					if (lp.height >= 0) { // not set to WRAP_CONTENT
						if (lp.height != textSize) {
							lp.height = textSize;
							constraints.constrainHeight(
								PROGRESS_BAR,
								lp.height);
							seekBar.requestLayout();
						}
						seekBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Adds a right-aligned single-line text view after the last child, measuring textSize from
		// it only when nothing set it before. Call it once, since placeView adds the view again
		// each time and ViewGroup.addView throws for a child that already has a parent.
		public final void setupExtraView(Styleable file) {
			final int id = EXTRA_VIEW;

			if (extraView == null) {
				extraView = new AXTextView(getContext());
				extraView.setId(id);
				extraView.setMaxLines(1);
				extraView.setIncludeFontPadding(false);
				extraView.setLineSpacing(0.0f, 1.0f);
				extraView.setAllCaps(false);
				extraView.setGravity(Gravity.RIGHT);
				TextViewHelper.applyTextStyle(extraView, file);
				extraView.setTextColor(file.getTextColor());
				extraView.setTypeface(file.getTypeface());
				file.getFontStyle();
			}
			if (textSize == 0)
				measureTextSize(extraView, file);
			constraints.constrainHeight(id, textSize);

			// scaleDimension(0) is always 0, so the extra view sits flush against the previous
			// child.
			int margin = scaleDimension(0);
			placeView(extraView, getPreviousId(), margin);
		}

		// Adds the image view after the last child with a scaled margin. With keepAspect its width
		// is 0 (match constraint) with a 1:1 ratio, so its width follows its height.
		public final void setupIcon(boolean keepAspect, int spacing) {
			final int id = ICON_VIEW;

			if (iconView == null) {
				iconView = new ImageView(getContext());
				iconView.setId(id);
				iconView.setScaleType(ImageView.ScaleType.FIT_END);
				iconView.setBackgroundColor(Color.TRANSPARENT);
			}
			int margin = scaleDimension(spacing);
			if (keepAspect) {
				constraints.constrainWidth(id, 0);
				constraints.setDimensionRatio(id, "1:1");
			}
			placeView(iconView, getPreviousId(), margin);
		}

		// Stores the mode and builds the time views for it. Combined mode goes through placeView
		// like other views; elapsed mode wires its own pair of constraints.
		public final void setTimeMode(int mode, Styleable file, int spacing) {
			timeMode = mode;
			int margin = scaleDimension(spacing);

			switch (timeMode) {
			case TIME_MODE_COMBINED: {
				final int id = TIME_VIEW;

				if (timeView == null) {
					timeView = new AXTextView(getContext());
					timeView.setId(id);
					timeView.setMaxLines(1);
					timeView.setIncludeFontPadding(false);
					timeView.setLineSpacing(0.0f, 1.0f);
					timeView.setAllCaps(false);
					timeView.setGravity(Gravity.RIGHT);
					TextViewHelper.applyTextStyle(timeView, file);
					timeView.setTextColor(file.getTextColor());
					timeView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}
				// Reuses an existing textSize, so a line height already measured from the title
				// stays shared when text views were set up first.
				if (textSize == 0)
					measureTextSize(timeView, file);
				constraints.constrainHeight(id, textSize);

				int spacing2 = margin;
				placeView(timeView, getPreviousId(), spacing2);
				}
				break;

			case TIME_MODE_ELAPSED: {
				final int id1 = TIME_VIEW;

				if (timeView == null) {
					timeView = new AXTextView(getContext());
					timeView.setId(id1);
					timeView.setMaxLines(1);
					timeView.setIncludeFontPadding(false);
					timeView.setLineSpacing(0.0f, 1.0f);
					timeView.setAllCaps(false);
					timeView.setGravity(Gravity.LEFT);
					TextViewHelper.applyTextStyle(timeView, file);
					// The elapsed label is a third of the styled size; remainingView copies
					// timeView's size after this cut, so timeView must be created first for both
					// to match.
					timeView.setTextSizeDimension(
						TypedValue.COMPLEX_UNIT_PX,
							timeView.getTextSize() / 3);
					timeView.setTextColor(file.getTextColor());
					timeView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				final int id2 = REMAINING_VIEW;

				if (remainingView == null) {
					remainingView = new AXTextView(getContext());
					remainingView.setId(id2);
					remainingView.setMaxLines(1);
					remainingView.setIncludeFontPadding(false);
					remainingView.setLineSpacing(0.0f, 1.0f);
					remainingView.setAllCaps(false);
					remainingView.setGravity(Gravity.RIGHT);
					remainingView.setTextSizeDimension(
						TypedValue.COMPLEX_UNIT_PX,
							timeView.getTextSize());
					remainingView.setTextColor(file.getTextColor());
					remainingView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				// Heights are a third of a line, matching the reduced font; applyScale keeps the
				// same ratio.
				if (textSize == 0)
					measureTextSize(timeView, file);
				constraints.constrainHeight(id1, textSize / 3);
				constraints.constrainHeight(id2, textSize / 3);

				int previousId = getPreviousId();
				int margin2 = margin;

				// Only vertical orientation ties the pair to the parent and to the previous child;
				// in horizontal orientation only the chain between the two views below is set.
				switch (orientation) {
				case LinearLayout.VERTICAL:
					constraints.connect(
						id1,
						ConstraintSet.LEFT,
						0,
						ConstraintSet.LEFT,
							margin2);
					// Time is left-pinned and remaining right-pinned; remaining's top and bottom
					// follow the time view, so the pair forms one row.
					constraints.connect(
						id2,
						ConstraintSet.RIGHT,
						0,
						ConstraintSet.RIGHT,
							margin2);

					constraints.connect(
						id2,
						ConstraintSet.TOP,
						id1,
						ConstraintSet.TOP);
					constraints.connect(
						id2,
						ConstraintSet.BOTTOM,
						id1,
						ConstraintSet.BOTTOM);

					// Center gravity leaves the row without a vertical link; top, the default,
					// hangs it below the previous child and bottom stacks it above.
					switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.CENTER_VERTICAL:
						break;
					default:
						// Directly after the slider the margin is dropped so the labels sit right
						// against the bar.
						margin2 = previousId != PROGRESS_BAR
							? margin2
							: 0;
						// Previous id 0 is the parent, so the row attaches to the parent's own
						// edge instead of chaining.
						if (previousId == 0) {
							constraints.connect(
								id1,
								ConstraintSet.TOP,
								previousId,
								ConstraintSet.TOP,
									margin2);
						} else {
							constraints.connect(
								id1,
								ConstraintSet.TOP,
								previousId,
								ConstraintSet.BOTTOM,
									margin2);
							// The back-link makes the previous child and the time view a two-way
							// chain, as placeView does.
							constraints.connect(
								previousId,
								ConstraintSet.BOTTOM,
								id1,
								ConstraintSet.TOP);
						}
						break;
					case Gravity.BOTTOM:
						margin2 = previousId != PROGRESS_BAR
							? margin2
							: 0;
						if (previousId == 0) {
							constraints.connect(
								id1,
								ConstraintSet.BOTTOM,
								previousId,
								ConstraintSet.BOTTOM,
									margin2);
						} else {
							constraints.connect(
								id1,
								ConstraintSet.BOTTOM,
								previousId,
								ConstraintSet.TOP,
									margin2);
							constraints.connect(
								previousId,
								ConstraintSet.TOP,
								id1,
								ConstraintSet.BOTTOM);
						}
						break;
					}
					break;
				}

				// The mutual left/right links form a horizontal chain; spread style with equal
				// weights splits the row between the two labels.
				constraints.connect(
					id1,
					ConstraintSet.RIGHT,
					id2,
					ConstraintSet.LEFT);
				constraints.connect(
					id2,
					ConstraintSet.LEFT,
					id1,
					ConstraintSet.RIGHT);

				constraints.setHorizontalChainStyle(id1, ConstraintSet.CHAIN_SPREAD);
				constraints.setHorizontalWeight(id1, 0.5f);
				constraints.setHorizontalWeight(id2, 0.5f);

				// Added here rather than through placeView, which would apply its own
				// gravity-based constraints on top of these.
				container.addView(remainingView);
				container.addView(timeView);
				addView(remainingView);
				addView(timeView);
				}
				break;
			}
		}

		// Stores the mode and builds the text views for it; single-line mode creates none here.
		// Call order matters, because each new view chains to the one before it.
		public final void setTextMode(int mode, Styleable file, int spacing) {
			textMode = mode;

			switch (textMode) {
			case TEXT_MODE_STACKED: {
				final int id1 = TITLE_VIEW;

				if (titleView == null) {
					titleView = new AXTextView(getContext());
					titleView.setId(id1);
					titleView.setHorizontalFadingEdgeEnabled(true);
					TextViewHelper.applyEllipsize(
						titleView,
						null,
						TextUtils.TruncateAt.MARQUEE,
							2);
					titleView.setMaxLines(1);
					titleView.setAllCaps(false);
					titleView.setIncludeFontPadding(false);
					titleView.setLineSpacing(0.0f, 1.0f);
					titleView.setGravity(file.getGravity());
					TextViewHelper.applyTextStyle(titleView, file);
					titleView.setTextColor(file.getTextColor());
					titleView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				final int id2 = ARTIST_VIEW;

				if (artistView == null) {
					artistView = new AXTextView(getContext());
					artistView.setId(id2);
					artistView.setHorizontalFadingEdgeEnabled(true);
					TextViewHelper.applyEllipsize(
						artistView,
						null,
						TextUtils.TruncateAt.MARQUEE,
							2);
					artistView.setMaxLines(1);
					artistView.setAllCaps(false);
					artistView.setIncludeFontPadding(false);
					artistView.setLineSpacing(0.0f, 1.0f);
					artistView.setGravity(file.getGravity());
					TextViewHelper.applyTextStyle(artistView, file);
					artistView.setTextColor(file.getTextColor());
					artistView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				final int id3 = ALBUM_VIEW;

				if (albumView == null) {
					albumView = new AXTextView(getContext());
					albumView.setId(id3);
					albumView.setHorizontalFadingEdgeEnabled(true);
					TextViewHelper.applyEllipsize(
						albumView,
						null,
						TextUtils.TruncateAt.MARQUEE,
							2);
					albumView.setMaxLines(1);
					albumView.setAllCaps(false);
					albumView.setIncludeFontPadding(false);
					albumView.setLineSpacing(0.0f, 1.0f);
					albumView.setGravity(file.getGravity());
					TextViewHelper.applyTextStyle(albumView, file);
					albumView.setTextColor(file.getTextColor());
					albumView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				// Unlike the extra and time views, stacked mode always remeasures, overriding any
				// earlier textSize.
				measureTextSize(titleView, file);
				constraints.constrainHeight(id1, textSize);
				constraints.constrainHeight(id2, textSize);
				constraints.constrainHeight(id3, textSize);

				// Title links to the last child, then artist under title and album under artist,
				// all with the same scaled gap.
				int margin = scaleDimension(spacing);
				placeView(titleView, getPreviousId(), margin);
				placeView(artistView, id1, margin);
				placeView(albumView, id2, margin);
				}
				break;

			case TEXT_MODE_TWO_LINE: {
				// Two-line mode always bolds the title.
				boldTitle = true;
				final int id1 = TITLE_VIEW;

				if (titleView == null) {
					titleView = new AXTextView(getContext());
					titleView.setId(id1);
					titleView.setHorizontalFadingEdgeEnabled(true);
					TextViewHelper.applyEllipsize(
						titleView,
						null,
						TextUtils.TruncateAt.MARQUEE,
							2);
					titleView.setMaxLines(1);
					titleView.setAllCaps(false);
					titleView.setIncludeFontPadding(false);
					titleView.setLineSpacing(0.0f, 1.0f);
					titleView.setGravity(Gravity.CENTER_HORIZONTAL);
					TextViewHelper.applyTextStyle(titleView, file);
					titleView.setTextColor(file.getTextColor());
					titleView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				final int id2 = ALBUM_VIEW;

				if (albumView == null) {
					albumView = new AXTextView(getContext());
					albumView.setId(id2);
					albumView.setHorizontalFadingEdgeEnabled(true);
					TextViewHelper.applyEllipsize(
						albumView,
						null,
						TextUtils.TruncateAt.MARQUEE,
							2);
					albumView.setMaxLines(1);
					albumView.setAllCaps(false);
					albumView.setIncludeFontPadding(false);
					albumView.setLineSpacing(0.0f, 1.0f);
					albumView.setGravity(Gravity.CENTER_HORIZONTAL);
					// The second line uses half the title's styled size and, below, half a line of
					// height.
					albumView.setTextSizeDimension(
						TypedValue.COMPLEX_UNIT_PX,
							titleView.getTextSize() / 2);
					albumView.setTextColor(file.getTextColor());
					albumView.setTypeface(file.getTypeface());
					file.getFontStyle();
				}

				// Only vertical orientation places the two lines; in horizontal orientation the
				// views are created but not measured, placed or added.
				switch (orientation) {
				case LinearLayout.VERTICAL:
					measureTextSize(titleView, file);
					constraints.constrainHeight(id1, textSize);
					constraints.constrainHeight(id2, textSize / 2);

					int margin = scaleDimension(spacing);
					placeView(titleView, getPreviousId(), margin);
					// Zero gap keeps the second line directly under the title.
					placeView(albumView, id1, 0);
					break;
				}
				}
				break;
			}
		}

		// Missing axes get defaults: passing Gravity.CENTER_VERTICAL stores CENTER_VERTICAL |
		// START. Views already placed keep their constraints; only later placeView calls use the
		// new value.
		public void setGravity(int gravity) {
			if (this.gravity != gravity) {
				if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
					gravity |= Gravity.START;
				if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
					gravity |= Gravity.TOP;
				this.gravity = gravity;
				requestLayout();
			}
		}

		// Like setGravity, this affects only views placed afterwards.
		public void setOrientation(int orientation) {
			if (this.orientation != orientation) {
				this.orientation = orientation;
				requestLayout();
			}
		}

		// Adds a slider that reports to listener. With keepAspect it gets a full line of height
		// and quarter-line padding top and bottom, so textSize 40 gives 10 px each side and 20 px
		// for content; otherwise it wraps its content (-2 is WRAP_CONTENT in ConstraintSet). With
		// keepAspect, textSize must be measured first or the height is 0.
		public final void setupSlider(LayoutListener listener, int spacing, boolean keepAspect) {
			final int id = PROGRESS_BAR;

			if (seekBar == null) {
				seekBar = new SliderView(getContext(), null);
				seekBar.setId(id);
				seekBar.setUserInteractionEnabled(true);
				seekBar.touchWithinView = true;
				seekBar.setClickable(true);
				seekBar.setOnSliderChangeListener(listener);
			}

			if (keepAspect) {
				constraints.constrainHeight(id, textSize);
				seekBar.setPadding(0, textSize / 4, 0, textSize / 4);
			} else {
				constraints.constrainHeight(id, -2);
				constraints.constrainDefaultHeight(id, ConstraintSet.MATCH_CONSTRAINT_WRAP);
			}

			int margin = scaleDimension(spacing);
			placeView(seekBar, getPreviousId(), margin);
		}

		// Closes the chain by pinning the last placed child to the far parent edge, so the views
		// run between both parent edges; call it after the last placeView. Centered gravity adds
		// nothing.
		public final void attachToPrevious(int spacing) {
			int margin = scaleDimension(spacing);
			int previousId = getPreviousId();

			switch (orientation) {
			case LinearLayout.HORIZONTAL:
				// getAbsoluteGravity turns START/END into LEFT/RIGHT for the current layout
				// direction, so START resolves to RIGHT in a right-to-left layout.
				switch (Gravity.getAbsoluteGravity(
					gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK,
						ViewUtils.getLayoutDirection(this))) {
				case Gravity.RIGHT:
					constraints.connect(
						previousId,
						ConstraintSet.LEFT,
						0,
						ConstraintSet.LEFT,
							margin);
					break;

				case Gravity.CENTER_HORIZONTAL:
					break;

				default:
					constraints.connect(
						previousId,
						ConstraintSet.RIGHT,
						0,
						ConstraintSet.RIGHT,
							margin);
					break;
				}
				break;

			case LinearLayout.VERTICAL:
				switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.BOTTOM:
					constraints.connect(
						previousId,
						ConstraintSet.TOP,
						0,
						ConstraintSet.TOP,
							margin);
					break;

				case Gravity.CENTER_VERTICAL:
					break;

				default:
					constraints.connect(
						previousId,
						ConstraintSet.BOTTOM,
						0,
						ConstraintSet.BOTTOM,
							margin);
					break;
				}
				break;
			}
		}

		// Positions one view after previousId and adds it to the container and this group. The
		// cross axis takes the other gravity component: centered, or pinned to the matching parent
		// edge. On the main axis the view links to the previous child's far edge and the previous
		// child links back, forming a two-way chain; previousId 0 is the parent, so the view sits
		// at the parent's edge instead.
		public final void placeView(View view, int previousId, int spacing) {
			switch (orientation) {
			case LinearLayout.HORIZONTAL: {
				switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL: {
					constraints.centerVertically(view.getId(), ConstraintSet.PARENT_ID, ConstraintSet.TOP, spacing, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, spacing, 0.5f);
					}
					break;

				case Gravity.BOTTOM: {
					constraints.connect(
						view.getId(),
						ConstraintSet.BOTTOM,
						0,
						ConstraintSet.BOTTOM,
							spacing);
					}
					break;

				default: {
					constraints.connect(
						view.getId(),
						ConstraintSet.TOP,
						0,
						ConstraintSet.TOP,
							spacing);
					}
					break;
				}

				switch (Gravity.getAbsoluteGravity(
					gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK,
						ViewUtils.getLayoutDirection(this))) {
				// With centered horizontal gravity this call makes no horizontal link for the
				// view.
				case Gravity.CENTER_HORIZONTAL:
					break;

				case Gravity.RIGHT: {
					if (previousId == 0) {
						constraints.connect(
							view.getId(),
							ConstraintSet.RIGHT,
							previousId,
							ConstraintSet.RIGHT,
								spacing);
					} else {
						constraints.connect(
							view.getId(),
							ConstraintSet.RIGHT,
							previousId,
							ConstraintSet.LEFT,
								spacing);
						constraints.connect(
							previousId,
							ConstraintSet.LEFT,
							view.getId(),
							ConstraintSet.RIGHT);
					}
					}
					break;

				default: {
					if (previousId == 0) {
						constraints.connect(
							view.getId(),
							ConstraintSet.LEFT,
							previousId,
							ConstraintSet.LEFT,
								spacing);
					} else {
						constraints.connect(
							view.getId(),
							ConstraintSet.LEFT,
							previousId,
							ConstraintSet.RIGHT,
								spacing);
						constraints.connect(
							previousId,
							ConstraintSet.RIGHT,
							view.getId(),
							ConstraintSet.LEFT);
					}
					}
					break;
				}
				}
				break;

			case LinearLayout.VERTICAL: {
				switch (Gravity.getAbsoluteGravity(
					gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK,
						ViewUtils.getLayoutDirection(this))) {
				case Gravity.CENTER_HORIZONTAL: {
					constraints.centerHorizontally(view.getId(), ConstraintSet.PARENT_ID, ConstraintSet.LEFT, spacing, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, spacing, 0.5f);
					}
					break;

				case Gravity.RIGHT: {
					constraints.connect(
						view.getId(),
						ConstraintSet.RIGHT,
						0,
						ConstraintSet.RIGHT,
							spacing);
					}
					break;

				default: {
					constraints.connect(
						view.getId(),
						ConstraintSet.LEFT,
						0,
						ConstraintSet.LEFT,
							spacing);
					}
					break;
				}

				switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					break;

				case Gravity.BOTTOM: {
					if (previousId == 0) {
						constraints.connect(
							view.getId(),
							ConstraintSet.BOTTOM,
							previousId,
							ConstraintSet.BOTTOM,
								spacing);
					} else {
						constraints.connect(
							view.getId(),
							ConstraintSet.BOTTOM,
							previousId,
							ConstraintSet.TOP,
								spacing);
						constraints.connect(
							previousId,
							ConstraintSet.TOP,
							view.getId(),
							ConstraintSet.BOTTOM);
					}
					}
					break;

				default: {
					if (previousId == 0) {
						constraints.connect(
							view.getId(),
							ConstraintSet.TOP,
							previousId,
							ConstraintSet.TOP,
								spacing);
					} else {
						constraints.connect(
							view.getId(),
							ConstraintSet.TOP,
							previousId,
							ConstraintSet.BOTTOM,
								spacing);
						constraints.connect(
							previousId,
							ConstraintSet.BOTTOM,
							view.getId(),
							ConstraintSet.TOP);
					}
					}
					break;
				}
				}
				break;
			}

			container.addView(view);
			addView(view);
		}

		// Asks the presenter's applet to measure a line height for this view and style; with no
		// applet instance, textSize keeps its previous value, possibly 0.
		public final void measureTextSize(AXTextView view, Styleable file) {
			AppletBase applet = presenter.getInstance();
			if (applet != null) {
				textSize = applet.measureTextHeight(view, presenter, file);
			}
		}

		// Flips fixedTextSize only on views whose size is derived from the title's: the half-size
		// second line and the third-size time labels.
		public final void setActive(boolean active) {
			if (textMode == TEXT_MODE_TWO_LINE) {
				if (albumView != null)
					albumView.fixedTextSize = active;
			}
			if (timeMode == TIME_MODE_ELAPSED) {
				if (timeView != null)
					timeView.fixedTextSize = active;
				if (remainingView != null)
					remainingView.fixedTextSize = active;
			}
		}

		// Converts a spacing in page units to pixels: spacing 8 with scaleX 1.5 gives 12.
		public final int scaleDimension(int spacing) {
			return Math.round(spacing * pageConfig.scaleX);
		}

		// Changes only the stored constraints; nothing here requests a layout.
		public final void setMargins(View view, int left, int right) {
			constraints.setMargin(view.getId(), ConstraintSet.LEFT, left);
			constraints.setMargin(view.getId(), ConstraintSet.RIGHT, right);
		}

		// Resizes every existing view to a new line height width and passes density to the text
		// sizer, dividing both by the factor used at creation: width 60 gives a 30 px second line
		// in two-line mode and 20 px time labels in elapsed mode. textSize is overwritten first,
		// so later setup and update calls use the new height.
		public final void applyScale(int width, float density) {
			textSize = width;

			switch (textMode) {
			case TEXT_MODE_STACKED: {
				if (titleView != null) {
					TextViewHelper.applyRawTextSize(
						titleView,
						density);
					constraints.constrainHeight(TITLE_VIEW, width);
				}
				if (artistView != null) {
					TextViewHelper.applyRawTextSize(
						artistView,
						density);
					constraints.constrainHeight(ARTIST_VIEW, width);
				}
				if (albumView != null) {
					TextViewHelper.applyRawTextSize(
						albumView,
						density);
					constraints.constrainHeight(ALBUM_VIEW, width);
				}
				}
				break;

			case TEXT_MODE_TWO_LINE: {
				if (titleView != null) {
					TextViewHelper.applyRawTextSize(
						titleView,
						density);
					constraints.constrainHeight(TITLE_VIEW, width);
				}
				if (albumView != null) {
					TextViewHelper.applyRawTextSize(
						albumView,
						density / 2);
					constraints.constrainHeight(ALBUM_VIEW, width / 2);
				}
				}
				break;
			}

			if (extraView != null) {
				TextViewHelper.applyRawTextSize(
					extraView,
					density);
				constraints.constrainHeight(EXTRA_VIEW, width);
			}

			switch (timeMode) {
			case TIME_MODE_COMBINED: {
				if (timeView != null) {
					TextViewHelper.applyRawTextSize(
						timeView,
						density);
					// An empty combined time view keeps its half-line height, matching
					// setTimeText.
					constraints.constrainHeight(TIME_VIEW, timeView.getVisibility()
						== View.VISIBLE ? width : width / 2);
				}
				}
				break;

			case TIME_MODE_ELAPSED: {
				if (timeView != null) {
					TextViewHelper.applyRawTextSize(
						timeView,
						density / 3);
					constraints.constrainHeight(TIME_VIEW, textSize / 3);
				}
				if (remainingView != null) {
					TextViewHelper.applyRawTextSize(
						remainingView,
						density / 3);
					constraints.constrainHeight(REMAINING_VIEW, textSize / 3);
				}
				}
				break;
			}

			if (seekBar != null) {
				ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
				// Same visibility rule and quarter padding as setupSlider and updateProgressBar; a
				// wrap-content slider is left alone.
				if (lp.height >= 0) { // not set to WRAP_CONTENT
					seekBar.setPadding(0, width / 4, 0, width / 4);
					constraints.constrainHeight(
						PROGRESS_BAR,
						seekBar.getVisibility() == View.VISIBLE
							? width : width / 2);
				}
			}
		}
	}
}
