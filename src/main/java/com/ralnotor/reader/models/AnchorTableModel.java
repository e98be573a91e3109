/*
 * Turns the "field" children of a CGDB vertex into labelled entries and renders them as HTML
 * blocks, each preceded by a named anchor. setParameters must run first: it clears all state, then
 * fills keys, values, keyShort and anchors according to the table type. It counts entries with a
 * non-null key in size and sets skipCombo when fewer than two were found. getAnchoredHTML,
 * getAnchors and isSkipCombo only read what the last setParameters call stored.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Vector;

public class AnchorTableModel {
    /**
     * One jump target: id is the vertex id written into the HTML anchor name, and desc is the key
     * with markup tags removed.
     */
    public class Anchor {
        protected final int id;
        protected final String desc;
    
        private Anchor(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }
    }
	/**
	 * keys holds each raw key and keyShort the same key after tag stripping; each branch adds to
	 * keys, keyShort and anchors together, so index i names the same entry in all three, which
	 * getAnchoredHTML relies on.
	 */
	private final ArrayList<String> keys = new ArrayList<String>();
	private final ArrayList<String> keyShort = new ArrayList<String>();
    /**
     * Lines up with keys for types 1 and 3; for type 2 it is filled in a separate pass and can
     * differ in length from keys.
     */
    private final ArrayList<String> values = new ArrayList<String>();
	private final ArrayList<String> fieldNames = new ArrayList<String>();
	private final Vector<Anchor> anchors = new Vector<Anchor>();
	private boolean skipCombo;
    private int size = 0;

    private void reset() {
    	keys.clear();
    	keyShort.clear();
    	values.clear();
    	fieldNames.clear();
    	anchors.clear();
    	skipCombo = false;
    	size = 0;
    }

    public int getSize() {
        return size;
    }
    
    /**
     * Walks keys by index and takes the anchor at the same index; a missing value (type 2 with
     * fewer values than keys) or a null key or value renders as an empty div. Example: key
     * "Speed", value "10" and anchor id 7 give a field div holding <a name='7'>, a head div
     * "Speed" and a content div "10".
     */
    public String getAnchoredHTML() {
        StringBuffer html = new StringBuffer();
        String key, value;
        int keysSize = keys.size();
        for (int i = 0; i < keysSize; i++) {
            key = keys.get(i);
            html.append("<div class='" + cssFormat("field",key) + "'>");
            Anchor anchor = anchors.get(i);
                    html.append("<a name='" + anchor.id + "'></a>");
            html.append("<div class='" + cssFormat("field_head",key) + "'>" + (key == null?"":key) + "</div>");
            value = i < values.size() ? values.get(i) : null;
            html.append("<div class='" + cssFormat("field_content",key) + "'>" + (value == null?"":value) + "</div>");
            html.append("</div>");
        }
        return html.toString();
    }
    

    /**
     * tableType 1, 2 or 3 picks how keys and values are found; any other value, or a vertex with
     * no "field" child, leaves every list empty and size 0, so skipCombo becomes true.
     */
    public void setParameters(int vertexID, int tableType) {
        reset();
       
        CGDB db = CGDB.getInstance();
        CGCursor cursor = new CGCursor(db, vertexID);


        if (cursor.goToFirstChild("field")) {
            CGVertex vertexValue;
            if (tableType == 1){
                do{
                    vertexValue = cursor.getVertex();
                    String key = vertexValue.toString();
                    // The anchor id is the field vertex's own id, while the value is read from its
                    // first child.
                    int uid = vertexValue.id;
    
                    cursor.goToFirstChild();
                    vertexValue = cursor.getVertex();
                    
                    String value = vertexValue.toString();
    
                    keys.add(key);
    				values.add(value);
                    
                    
                    // strip markup tags from the key
                    if (key != null) {
                        // Repeatedly cuts out the span from the first '<' through the first '>'
                        // while that '>' comes after the '<'. Example: "<b>Max</b> speed" becomes
                        // "Max</b> speed", then "Max speed". The loop stops once no '<' remains or
                        // the first '>' precedes it, so "a>b<c" is left unchanged.
                        while (true) {
                            int indexOfLeft = key.indexOf('<');
                            if (indexOfLeft >= 0) {
                                int indexOfRight = key.indexOf('>');
                                if (indexOfRight > indexOfLeft) {
                                    key = key.substring(0, indexOfLeft) + key.substring(indexOfRight + 1, key.length());
                                    continue;
                                }
                            }
                            break;
                        }
                        size++;
                    }                    
                    
                    anchors.addElement(new Anchor(uid, key));
    				keyShort.add(key);
    
                    // Returns from the value child to the field so goNext keeps moving among the
                    // fields.
                    cursor.goUp("field");
                } while (cursor.goNext("field"));
            } else if (tableType == 2){
                do {
                    String  value = cursor.getVertex().toString();

    				values.add(value);
                } while (cursor.goNext("field"));
    
    			// Second pass from the parent: keys come from the vertex each "field name ref"
    			// child references, while the anchor id is the ref vertex's own id.
    			cursor.goUp();
    			if (cursor.goToFirstChild("field name ref")) {
        			do {
        				String key = cursor.getVertex().getReferenced().toString();
    					int uid =  cursor.getVertex().id;
    					keys.add(key);
    
    
                        if (key != null) {
                            while (true) {
                                int indexOfLeft = key.indexOf('<');
                                if (indexOfLeft >= 0) {
                                    int indexOfRight = key.indexOf('>');
                                    if (indexOfRight > indexOfLeft) {
                                        key = key.substring(0, indexOfLeft) + key.substring(indexOfRight + 1, key.length());
                                        continue;
                                    }
                                }
                                break;
                            }
                            size++;
                        }

    					anchors.addElement(new Anchor(uid, key));
    					keyShort.add(key);
        			} while (cursor.goNext("field name ref"));
    			}
            } else if (tableType == 3){
                // Two cursors walk names and fields in parallel: nameCursor the table's "field name"
                // list, fieldCursor this vertex's "field" list.
                CGCursor   nameCursor = new CGCursor(db, vertexID);
                CGCursor   fieldCursor = new CGCursor(db, vertexID);
                nameCursor.goUp("table");
                nameCursor.goToFirstChild("field name");
                fieldCursor.goToFirstChild("field");
                String key, value;
                int uid;
                // A field with null or empty text adds nothing; continue in a do-while jumps to
                // the loop condition, so both cursors still advance and stay paired.
                do {
                    key = nameCursor.getVertex().toString();
                    vertexValue = fieldCursor.getVertex();
                    value = vertexValue.toString();
                    if (value == null || value.length() == 0) {
                        continue;
                    }
                    uid = vertexValue.id;
                    keys.add(key);
                    values.add(value);

                    if (key != null) {
                        size++;
                        while (true) {
                            int indexOfLeft = key.indexOf('<');
                            if (indexOfLeft >= 0) {
                                int indexOfRight = key.indexOf('>');
                                if (indexOfRight > indexOfLeft) {
                                    key = key.substring(0, indexOfLeft) + key.substring(indexOfRight + 1, key.length());
                                    continue;
                                }
                            }
                            break;
                        }
                    }
                    
                    anchors.addElement(new Anchor(uid, key));
                    keyShort.add(key);
                } while (fieldCursor.goNext("field") && nameCursor.goNext("field name"));
            }
		}
		skipCombo = size < 2;
    }
    
    public Vector<Anchor> getAnchors() {
        return skipCombo?null:anchors;
    }
    
    public boolean isSkipCombo() {
        return skipCombo;
    }
    
    /**
     * Strips tags from both parts, then builds two class names, head and head_key_class. Example:
     * head "field" with key "Max Speed" gives "field field_max_speed_class"; a null key gives
     * "field field__class". Apostrophes in the key become &#39; so the single-quoted class
     * attribute is not cut short.
     */
    private String cssFormat(String head, String key) {
        if (head != null) {
            head = head.replaceAll("<.*?>", "");
        }
        if (key != null) {
            key = key.replaceAll("<.*?>", "");
        }        
    	return head + " " + head + "_" + (key == null?"":key.toLowerCase().replace(' ', '_').replace("'", "&#39;")) + "_class";
    }
}
