/*
 * Lazily creates one shared ImageCache and hands out bitmap backgrounds keyed by size and colour:
 * each is filled with the solid colour, and its top half is overlaid with a vertical gradient
 * between two lighter shades of it. Entries are not removed anywhere in this class, so each
 * distinct size and colour stays in memory for the life of the instance.
 */
package com.ralnotor.reader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;

public class ImageCache {
	/**
	 * The holder class is initialised by the JVM once, on the first getInstance call.
	 */
	private static final class ImageCacheHolder {
		public static final ImageCache cache = new ImageCache();
	}
	
	private ImageCache() {
		
	}
	
	public static ImageCache getInstance() {
		return ImageCacheHolder.cache;
	}
	
	private final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();
	
	public Drawable getGlossyBackground(int color, int width, int height) {
		Drawable retVal;
		// Zero or negative sizes return null without touching the cache.
		if (width > 0 && height > 0) {
			// E.g. 100 by 40 with colour 0xFF336699 gives "100x-40ff336699"; the hex part includes
			// alpha.
			String cacheKey = width + "x-" + height + Integer.toHexString(color);
			retVal = cache.get(cacheKey);
			
			if(retVal == null) {
				Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);	
				
	            Paint paint = new Paint();
	            paint.setStyle(Paint.Style.FILL);
	            paint.setColor(color);
	            c.drawRect(new Rect(0, 0, width, height), paint);
	            
	            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	            		new int[] { getColor(color, .30f) , getColor(color, .10f) });
	            gd.setCornerRadius(0f);
	            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	            // height >> 1 limits the gradient to the top half; for height 41 it covers 20
	            // rows.
	            gd.setBounds(0, 0, width, height >> 1);
	            gd.draw(c);
	            
				retVal = new BitmapDrawable(b);
				cache.put(cacheKey, retVal);
			}
			
			
		} else {
			retVal = null;
		}
		
		return retVal;
	}
	
	/**
	 * Raises the HSV value of color by luminanceChange; the alpha bits are dropped before
	 * conversion and HSVToColor yields an opaque colour.
	 */
	public static int getColor(int color, float luminanceChange) {
		float[] hsv = new float[3];

		int red = (color & 0xFF0000) >> 16;
		int green = (color & 0xFF00) >> 8;
		int blue = color & 0xFF;
		
		Color.RGBToHSV(red, green, blue, hsv);
		hsv[2] += luminanceChange;
		return Color.HSVToColor(hsv);		
	}

}
