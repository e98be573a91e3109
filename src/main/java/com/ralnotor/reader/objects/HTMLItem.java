/*
 * Renders one database item as an HTML fragment, choosing the layout from the item's view mode and
 * its table's type. The constructor walks a cursor from the item up through any nested hierarchy
 * items to the enclosing table. On the way it reads the item's field vertices, the table's field
 * names and whether the table type is extended html. getHTML then builds the markup once and
 * caches it: an html list view becomes a link menu of the item's hierarchy items, an index table
 * becomes a menu of its hierarchy items, and anything else becomes one block per field. Links
 * point either to a vertex id or to the Base64 of a link's serialized bytes.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Vector;

public class HTMLItem {

	/**
	 * If this is set, we are using "extended" html table mode.
	 */
	private static final int EXTENDED_HTML = 1;

	private final CGDB database;
	private final int id;
	private final Vector<CGVertex> field;
	private final Vector<CGVertex> fieldName;
	private StringBuilder htmlBuffer;
	/**
	 * Holds either EXTENDED_HTML or 0, and decides how getHTMLInfoFromField reads field content.
	 */
	final private int hierarchyType;

	public HTMLItem(CGDB db, int id) {
		this.database = db;
		this.id = id;

		CGCursor cursor = new CGCursor(this.database, this.id);

		// 1. Get the table fields.
		this.field = new Vector<CGVertex>();
		cursor.getVertices(this.field, "field");

		// Climbs through every nesting level of hierarchy items, so the next goUp reaches the
		// table even for deeply nested items.
		while (cursor.goUp("hierarchy item"))
			;
		cursor.goUp("table");

		int hierarchyType = 0;
		this.fieldName = new Vector<CGVertex>();

		if (cursor.goToFirstChild("table type")) {
			if (cursor.getVertex().toString().equals("extended html")) {
				hierarchyType = HTMLItem.EXTENDED_HTML;
			}

			// Returns from the table type vertex to the table, so the field names below are read
			// from the table itself.
			cursor.goUp();
		}

		this.hierarchyType = hierarchyType;
		cursor.getVertices(this.fieldName, "field name");
	}

	/**
	 * Returns the HTML for this item.
	 * @return a string with the resulting HTML.
	 */
	public String getHTML() {
		// The markup is built on the first call only and cached, including the early return for
		// html lists.
		if (this.htmlBuffer == null) {

			this.htmlBuffer = new StringBuilder();

			CGCursor cursor = new CGCursor(this.database, this.id);
			if (cursor.goToFirstChild("view mode"))
				if (cursor.getVertex().toString().equals("html list")) {
					// the HTML list migh have links, get it
					this.htmlBuffer.append(getHTMLInfoHierarchyItem());
					return htmlBuffer.toString();
				}
			boolean index = false;
			CGCursor cursor2 = new CGCursor(this.database, this.id);
			cursor2.goUp("table");
			if (cursor2.goToFirstChild("table type"))
				if (cursor2.getVertex().toString().equals("index")) {
					index = true;
				}

			if (index == false) {
				// fill the list from fields, there are no other links
				this.htmlBuffer.append(getHTMLInfoFromField());
			} else {
				// fill the list from table of contents, there could be links
				getIndex(this.htmlBuffer);
			}
		}
		return this.htmlBuffer.toString();
	}

	/**
	 * In extended mode each field's content is the first html child of the field vertex, and
	 * fields without one are skipped. Otherwise content is the field's own text, paired by index
	 * with fieldName, so fieldName must have at least as many entries as field or elementAt
	 * throws.
	 */
	private String getHTMLInfoFromField() {

		StringBuffer localBuffer = new StringBuffer();

		if (hierarchyType == HTMLItem.EXTENDED_HTML) {
			int size = field.size();

			for (int j = 0; j < size; ++j) {
				CGVertex vertex = field.elementAt(j);
				String fname = vertex.toString();
				String fContent = null;

				CGCursor cursor = new CGCursor(this.database, vertex.id);

				if (cursor.goToFirstChild("html"))
					fContent = cursor.getVertex().toString();

				if (fContent != null) {
					localBuffer.append("<div class='" + cssFormat("field", fname) + "'>");

					if (fname != null)
						localBuffer.append("<div class='" + cssFormat("field_head", fname) + "'>" + fname + "</div>");

					localBuffer.append("<div class='" + cssFormat("field_content", fname) + "'>" + fContent + "</div>"
							+ "</div>");
				}
			}

		} else { /* no extended HTML */

			int size = this.field.size();

			for (int j = 0; j < size; ++j) {

				String fname = this.fieldName.elementAt(j).toString();
				String fContent = this.field.elementAt(j).toString();
				
				if (fContent != null) {
					localBuffer.append("<div class='" + cssFormat("field", fname) + "'>");
					localBuffer.append("<div class='" + cssFormat("field_head", fname) + "'>"
							+ (fname == null ? "" : fname) + "</div>");
					localBuffer.append("<div class='" + cssFormat("field_content", fname) + "'>" + fContent + "</div>");
					localBuffer.append("</div><br>");
				}
			}

		}

		return localBuffer.toString();
	}

	/**
	 * For each hierarchy item child, the href is the vertex id unless a link child exists, in
	 * which case it is the Base64 of the link's serialized bytes.
	 */
	private String getHTMLInfoHierarchyItem() {
		StringBuilder localBuffer = new StringBuilder();

		CGCursor cursor = new CGCursor(this.database, this.id);
		if (cursor.goToFirstChild("hierarchy item")) {

			localBuffer.append("<div class='html_view'><menu>");
			String first = " class=\"first\"";
			do {
				
				String href = Integer.toString(cursor.getVertex().id);
				if (cursor.goToFirstChild("link")) {
					href = Base64.encode(cursor.getVertex().getLink().getSerialized());
					cursor.goUp();
				}
				String hrefB = cursor.getVertex().toString();
				String hrefA = "";
				int index1 = hrefB.indexOf("<a");
				int index2 = -1;
				// The second indexOf runs only when no lowercase anchor was found, so index2 holds
				// an uppercase position only in that case.
				if (index1 > -1 || (index2 = hrefB.indexOf("<A")) > -1) {
					String tagClose;
					if (index1 > -1) {
						index2 = index1;
						tagClose = "</a>";
					} else {
						tagClose = "</A>";
					}
					// Text before an embedded anchor gets the new link and the anchor is kept: for
					// id 5, "Intro <a href=x>more</a>" yields hrefA "<a href='5' >Intro </a>" and
					// hrefB the original anchor.
					if (index2 > 0) {
						hrefA = hrefB.substring(0, index2);
						hrefA = "<a href='" + href + "' >" + hrefA + "</a>";
						hrefB = hrefB.substring(index2, hrefB.length());
					} else {
						index2 = hrefB.indexOf(tagClose);
						hrefA = hrefB.substring(0, index2 + tagClose.length());
						hrefB = hrefB.substring(index2 + tagClose.length(), hrefB.length());
						hrefB = "<a href='" + href + "' >" + hrefB + "</a>";
					}

				} else {
					hrefB = "<a href='" + href + "' >" + hrefB + "</a>";
					
				}
				localBuffer.append("<li" + first + ">" + hrefA);
				localBuffer.append(hrefB);
				localBuffer.append("</li>");
				// Only the first list entry carries the first class.
				first = "";

			} while (cursor.goNext("hierarchy item"));
			localBuffer.append("</menu></div>");
		}
		return localBuffer.toString();
	}

	/**
	 * Appends one menu entry per hierarchy item returned by getVertices, linking to the Base64 of
	 * the item's serialized link when it has one and to its vertex id otherwise.
	 */
	private void getIndex(StringBuilder sb) {

		CGCursor cursor = new CGCursor(this.database, this.id);

		ArrayList<CGVertex> items = new ArrayList<CGVertex>();
		cursor.getVertices(items, "hierarchy item");
		sb.append("<div id=\"index\"><menu>");
		String first = " class=\"first\"";
		for (CGVertex vx : items) {
			CGCursor tmpCursor = new CGCursor(this.database, vx.id);
			if (tmpCursor.goToFirstChild("link")) {
				sb.append("<li").append(first).append("><a href=\"")
						.append(Base64.encode(tmpCursor.getVertex().getLink().getSerialized())).append("\">").append(vx)
						.append("</a></li>");
			} else {
				// link to the header item, does it exist ?
				sb.append("<li" + first + "><a href=\"" + vx.id + "\">" + vx + "</a></li>");
			}
			first = "";
		}
		sb.append("</menu></div>");
	}

	/**
	 * Strips tags from both names, lowercases the field name, turns spaces into underscores and
	 * escapes apostrophes. For example, "field" with "Author Name" gives "field
	 * field_author_name_class", and a null field name gives "field field__class".
	 */
	private String cssFormat(String className, String fieldName) {
		
		if (className != null)
			className = className.replaceAll("<.*?>","");
		if (fieldName != null)
			fieldName = fieldName.replaceAll("<.*?>","");
		
		return className + " " + className + "_" + (fieldName == null ? "" : fieldName.toLowerCase().replace(' ', '_').replace("'", "&#39;"))
				+ "_class";
	}
}
