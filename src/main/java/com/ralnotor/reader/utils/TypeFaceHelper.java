/*
 * Loads a bundled font asset once, on the first call to either static getter, and copies it into
 * the app's private files directory so an absolute file path to it can be handed out as well as
 * the Typeface. Failures are only logged, leaving the typeface null and the path empty.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class TypeFaceHelper {

	private static final String fontName = "DroidSansGreek.ttf";
	
	private Typeface typeFace;
	private String path;
	
	private TypeFaceHelper() {
		try {
			// If loading the asset throws, copy is skipped.
			typeFace = Typeface.createFromAsset(Manager.getInstance().getContext().getAssets(), fontName);
			copy();
		} catch (Exception e) {
			RALNOTORLogger.d("TFH", "Unable to find font");
		}
		
	}

	private static class TypeFaceHelperHolder {
		public static final TypeFaceHelper helper = new TypeFaceHelper();
	}
	
	public static String getFontPath() {
		String path = TypeFaceHelperHolder.helper.path;
		// An empty string rather than null when no path was recorded.
		return path==null?"":path;
	}
	
	public static Typeface getTypeFace() {
		return TypeFaceHelperHolder.helper.typeFace;
	}
	
	private void copy() {
		InputStream in = null;
		OutputStream out = null;
		try {
			
			
			//copy the font asset into the app's private files directory
			Reader context = Manager.getInstance().getContext();
		    File fileDesination = context.getFileStreamPath(fontName);
		    // The path is recorded before copying, so it is set even if the copy below fails.
		    path = fileDesination.getAbsolutePath();
			if(fileDesination.exists()) {
				// An earlier copy is deleted so the file is rewritten from the asset each time the
				// helper is created.
				fileDesination.delete();
			}	
			
			
			
			in = context.getAssets().open(fontName);
			out = context.openFileOutput(fontName, Context.MODE_PRIVATE);

			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[5000];
			int length;
			// read returns -1 only at end of stream; zero-length reads are skipped.
			while ((length = in.read(buffer)) >= 0) {
				if(length > 0) {
					out.write(buffer, 0, length);
				}
			}

			out.flush();
			
		} catch(Exception e) {
			RALNOTORLogger.d("TFH", "Unable to find font");
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e) {					
				}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch (Exception e) {					
				}
			}
		}
	}
	
}
