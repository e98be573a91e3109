/*
 * Plain holder for a bookmark's uid, raw data bytes and title.
 */
package com.ralnotor.reader.objects;

public class Bookmark {

	public int uid;
	public byte []data;
	public String title;
}
