/*
 * Builds toasts by passing straight to Toast.makeText, from a string resource or from text,
 * without showing them; callers still call show.
 */
package com.landania.android.univelo.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper
 *
 */
public class ToastHelper {

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
