/*
 * Builds a Dialog with no system title from a vertical LinearLayout holding an optional title
 * view, an optional content view and a row of up to three equal-width buttons. Builder collects
 * the parts and create assembles them in that order. Touch events pass through a GestureDetector
 * before the dialog's views, and a fling that is mostly horizontal, long enough and fast enough is
 * reported once to the swipe listener.
 */
package com.syverix.l1info.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog made of a custom title view, a content view and up to three buttons. A horizontal
 * swipe over it is reported to its OnSwipeListener: 1 when the finger moves left to right, 2 when
 * it moves right to left, as ScoreBoardActivity numbers its swipes.
 */
public class CustomDialog extends Dialog {

	private static final int LTR_SWIPE = 1;
	private static final int RTL_SWIPE = 2;
	/**
	 * Distances are in pixels and the velocity in pixels per second: a swipe must move more than
	 * 50 and at most 500 across, drift at most 50 vertically and go faster than 100 across.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_DISTANCE = 500;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	public interface OnSwipeListener {
		void onSwipe(int direction);
	}

	private OnSwipeListener onSwipeListener;
	private final GestureDetector gestureDetector;

	/**
	 * Private so dialogs come only from Builder.create; the title feature is requested here
	 * because it must precede setContentView, which create calls afterwards.
	 */
	private CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		onSwipeListener = listener;
	}

	/**
	 * The swipe is looked for before the content gets the event, since a WebView would consume it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// An accepted fling returns true and its final event goes no further; other events, down
		// and moves included, still reach the views.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 can be null when the detector missed the down event; such flings, and any fling
			// with no listener, are left to the views.
			if (onSwipeListener == null || e1 == null) {
				return false;
			}
			// dx keeps its sign to give the direction; for dy only the size matters.
			float dx = e2.getX() - e1.getX();
			float dy = Math.abs(e2.getY() - e1.getY());
			// Example: a move from x 100 to x 300 with 20 pixels of vertical drift at 800 pixels
			// per second passes every test, and dx being 200 reports LTR_SWIPE.
			if (Math.abs(dx) <= SWIPE_MIN_DISTANCE || Math.abs(dx) > SWIPE_MAX_DISTANCE
					|| dy > SWIPE_MIN_DISTANCE || Math.abs(velocityX) <= SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}
			onSwipeListener.onSwipe(dx > 0 ? LTR_SWIPE : RTL_SWIPE);
			return true;
		}
	}

	public static class Builder {
		private final Context context;
		private View title;
		private View content;
		private int minHeight;
		/**
		 * Slots 0 to 2 hold negative, neutral and positive, matching WHICH; a null text leaves
		 * that button out.
		 */
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
		// buttons from left to right: negative, neutral, positive
		private static final int[] WHICH = {
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCustomTitle(View title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View content) {
			this.content = content;
			return this;
		}

		/**
		 * Minimum height of the content, in pixels.
		 */
		public Builder setMinHeight(int minHeight) {
			this.minHeight = minHeight;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(2, context.getText(textId), listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, context.getText(textId), listener);
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(0, context.getText(textId), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		/**
		 * Each call overwrites its slot, so setting the same button twice keeps the last text and
		 * listener.
		 */
		private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			buttonListeners[index] = listener;
			return this;
		}

		/**
		 * Buttons do not dismiss the dialog by themselves: their listeners do it.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			if (title != null) {
				// The title spans the dialog's width; the content gets the layout's default
				// parameters.
				root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (content != null) {
				// Never lowers a minimum the content already has: setMinHeight(200) on a content
				// with minimum 300 keeps 300, and the default of 0 changes nothing.
				content.setMinimumHeight(Math.max(minHeight, content.getMinimumHeight()));
				root.addView(content);
			}

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// Empty slots are skipped, so the buttons that remain close up and share the row.
			for (int i = 0; i < buttonTexts.length; i++) {
				if (buttonTexts[i] == null) {
					continue;
				}
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				// which is the DialogInterface button constant, so one listener can tell the
				// buttons apart.
				final int which = WHICH[i];
				Button button = new Button(context);
				button.setText(buttonTexts[i]);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A button given a null listener still shows but does nothing when
						// clicked.
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				});
				// Width 0 with weight 1 splits the row equally: two buttons get half each.
				buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			// With no buttons set, no empty row is added.
			if (buttons.getChildCount() > 0) {
				root.addView(buttons);
			}

			dialog.setContentView(root);
			return dialog;
		}
	}
}
