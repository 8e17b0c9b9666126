/*
 * Preference subclass that only adds a constructor taking a context.
 */
package com.evvoro.ballpaper_free;

import android.content.Context;
import android.preference.Preference;

public class ImagePreference extends Preference {
	
	public ImagePreference(Context context) {
		super(context);
	}
}
