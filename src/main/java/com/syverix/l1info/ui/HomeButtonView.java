package com.syverix.l1info.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Button;

import com.syverix.l1info.R;

/**
 * A home screen section button. Its background is a shape, or a layer list whose layer 0 is the
 * shape, or a selector of such states, or an animation of such frames (the radio button).
 */
public class HomeButtonView extends Button {

	public HomeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Recolours the background shape with the theme's bold colour when the theme is on, the strong
	 * colour otherwise. An animated background is recoloured frame by frame in place, so it keeps
	 * running.
	 */
	public void refreshBackground() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int color = getResources().getColor(R.color.strong);
		if (prefs.getBoolean("useTheme", false)) {
			color = prefs.getInt("custom_fg_bold_color", color);
		}

		Drawable background = getBackground();
		if (background instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) background;
			for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
				recolour(animationDrawable.getFrame(i), color);
			}
		} else {
			recolour(background, color);
		}
	}

	private static void recolour(Drawable drawable, int color) {
		// a selector: the state shown now, the button being at rest
		if (drawable instanceof StateListDrawable) {
			drawable = drawable.getCurrent();
		}
		if (drawable instanceof LayerDrawable) {
			drawable = ((LayerDrawable) drawable).getDrawable(0);
		}
		if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(color);
		}
	}
}
