package com.pelvirex.mobile.app.model;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts from assets/fonts, each read once and kept for the life of the process.
 */
public class Typefaces {

	private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		synchronized (sCache) {
			Typeface typeface = sCache.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				sCache.put(name, typeface);
			}
			return typeface;
		}
	}
}
