/*
 * Serves images from the content database through a content URI. openFile turns the URI's last
 * path segment into a binary index, takes that binary's first image, and copies its bytes to a
 * cache file. It then hands back a read-only descriptor on that file. Every other provider
 * operation does nothing.
 */
package com.ralnotor.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGImages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the content database images: content://PACKAGE/N is the first image of binary N-1 (HTML
 * src='N' and PictureMediator's value+1 both count from 1). Read-only.
 */
public class ImageProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		byte[] data;
		try {
			// A segment that is not a number, or a failed database read, throws a RuntimeException
			// that becomes FileNotFoundException. For example, ".../3" reads binary 2.
			int n = Integer.parseInt(uri.getLastPathSegment());
			data = new CGImages(CGDB.getInstance(), n - 1).getImage(0).getData();
		} catch (RuntimeException e) {
			throw new FileNotFoundException(uri.toString());
		}
		if (data == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// The bytes go through a temporary file that is unlinked once opened.
		try {
			// Deleting in the finally block also removes the file when the write or the open
			// fails.
			File file = File.createTempFile("img", null, getContext().getCacheDir());
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} finally {
				file.delete();
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports PNG, whatever bytes the image holds.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
