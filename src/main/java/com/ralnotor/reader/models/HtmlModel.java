/*
 * Caches generated HTML: getHTML calls generateHTML only while the buffer is null, and clearHTML
 * forces regeneration on the next call.
 */
package com.ralnotor.reader.models;

abstract class HtmlModel {
	
	protected String htmlBuffer;
	
	abstract protected String generateHTML();
	
	final void clearAll() {
		clearHTML();
	}
	
	public final void clearHTML() {
		htmlBuffer = null;
	}
	
	public final String getHTML() {
		if (htmlBuffer == null)
			htmlBuffer = generateHTML();
		return htmlBuffer;
	}	    

}
