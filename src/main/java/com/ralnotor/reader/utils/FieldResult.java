/*
 * Builds one questionnaire field from a CGCursor positioned on its vertex, then holds the user's
 * answer and turns it into a number. setParameters reads the question text, a "type" child, and,
 * for radio, dropdown and checkbox fields, one "variant" child per choice with optional "value",
 * "next" and "report" children, plus an optional "formula". Answers arrive as strings through
 * setValue; isFilled, getValue and getRawValue score them, and getNextQuestionID and getReportID
 * pick the target for the selected choice. descriptions, values, nextIDs, reportIDs and variants
 * are parallel arrays indexed by variant position.
 */
package com.ralnotor.reader.utils;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;

public class FieldResult {
	/**
	 * Codes kept in type; a new object starts at 0, which matches none of them, so isFilled
	 * returns false and getRawValue returns 0 until a type is set.
	 */
	public static final int FIELD_CHECKBOX = 1;
	public static final int FIELD_RADIO = 2;
	public static final int FIELD_INTEGER = 3;
	public static final int FIELD_FLOAT = 4;
	public static final int FIELD_DROPDOWN = 5;
	public static final int FIELD_TEXT = 6;
	
	private int type;
	
	private int id;
	private String question;
	/**
	 * Index of the chosen variant for radio and dropdown fields; -1 means nothing chosen.
	 */
	private int selection = -1;
	private String[] descriptions;
	private float[] values;
	private boolean[] variants;
	private String value;
	/**
	 * Per-variant question and report targets, allocated only when some variant has that child,
	 * with -1 in every slot that lacks one.
	 */
	private int[] nextIDs;
	private int[] reportIDs;
	private String formula;
	
	public FieldResult() {
		
	}
	
	public FieldResult(CGCursor cursor) {
		setParameters(cursor);
	}
	
	/**
	 * Each successful goToFirstChild is followed by goUp before the next child lookup, so later
	 * lookups start again from the field's own vertex.
	 */
	public void setParameters(CGCursor cursor) {
		id = cursor.getVertex().id;
		
		question = cursor.getVertex().toString();
		
		if(cursor.goToFirstChild("type")) {
			String fieldType = cursor.getVertex().toString();
			// A null type string counts as integer, as does a missing "type" child; an
			// unrecognised string leaves type unchanged.
			if(fieldType == null || fieldType.equals("int")) {
				type = FIELD_INTEGER;
			} else if(fieldType.equals("float")) {
				type = FIELD_FLOAT;
			} else if(fieldType.equals("radio")) {
				type = FIELD_RADIO;
			} else if(fieldType.equals("checkbox")) {
				type = FIELD_CHECKBOX;
			} else if(fieldType.equals("dropdown")) {
				type = FIELD_DROPDOWN;
				// Dropdowns default to the first variant so getRawValue and getNextQuestionID have
				// a selection before any answer; an existing selection is kept.
				if(selection < 0) {
					selection = 0;
				}
			} else if(fieldType.equals("text")) {
				type = FIELD_TEXT;
			}
			
			cursor.goUp();
		} else {
			type = FIELD_INTEGER;
		}
		
		if(type == FIELD_RADIO || type == FIELD_DROPDOWN) {
			if(cursor.goToFirstChild("variant")) {
				// Arrays are sized at the first variant as getSiblingsLeft() + 1, and i advances
				// once per variant visited through goNext.
				int count = cursor.getSiblingsLeft() + 1;
				
				values = new float[count];
				
				descriptions = new String[count];
				
				int i = 0;
				
				do {
					descriptions[i] = cursor.getVertex().toString();
					
					if(cursor.goToFirstChild("value")) {
						CGVertex vertex = cursor.getVertex();
						float value;
						// A "float" value vertex stores raw IEEE bits in its int, e.g. 0x3FC00000
						// gives 1.5; other types are widened from the int as is. A variant with no
						// "value" keeps 0.
						if(vertex.getValueType().equals("float")) {
							value = Float.intBitsToFloat(vertex.value);
						} else {
							value = vertex.value;
						}
						
						values[i] = value;
						
						cursor.goUp();
					}
					
					if(cursor.goToFirstChild("next")) {
						// Created at the first variant that has a "next" child and prefilled with
						// -1, so variants without one, before or after it, have no target.
						if(nextIDs == null) {
							nextIDs = new int[count];
							
							for(int j = 0; j < count; j ++) {
								nextIDs[j] = -1;
							}
						}
						nextIDs[i] = cursor.getVertex().value;
						
						cursor.goUp();
					}
					
					if(cursor.goToFirstChild("report")) {
						if(reportIDs == null) {
							reportIDs = new int[count];
							
							for(int j = 0; j < count; j ++) {
								reportIDs[j] = -1;
							}
						}
						reportIDs[i] = cursor.getVertex().value;
						
						cursor.goUp();
					}
					
					i ++;
				} while(cursor.goNext("variant"));
				
				cursor.goUp();
			}
		} else if(type == FIELD_CHECKBOX) {
			if(cursor.goToFirstChild("variant")) {
				int count = cursor.getSiblingsLeft() + 1;
				
				// An array already given through setVariants is kept, so checked flags survive a
				// reparse; values and descriptions are always replaced.
				if(variants == null) {
					variants = new boolean[count];
					
					for(int i=0; i<variants.length; i ++) {
						variants[i] = false;
					}
				}
				
				values = new float[count];		
				descriptions = new String[count];				
				
				int i=0;
				
				do {
					descriptions[i] = cursor.getVertex().toString();
					
					if(cursor.goToFirstChild("value")) {
						CGVertex vertex = cursor.getVertex();
						float value;
						if(vertex.getValueType().equals("float")) {
							value = Float.intBitsToFloat(vertex.value);
						} else {
							value = vertex.value;
						}
						
						values[i] = value;
						
						cursor.goUp();
					}
					
					i ++;
				} while(cursor.goNext("variant"));
				
				cursor.goUp();
			}
		}
		
		if(cursor.goToFirstChild("formula")) {
			formula = cursor.getVertex().toString();
			
			cursor.goUp();
		}
	}

	/**
	 * Returns false when no flags exist or the index is past the end.
	 */
	public boolean getVariantValueAt(int index) {
		if(variants != null && index < variants.length) {
			return variants[index];
		} else {
			return false;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int value) {
		id = value;
	}
	
	public String getValue() {
		return value;
	}
	/**
	 * For checkboxes the string is a variant index whose flag gets set, so repeated calls add
	 * checks until reset; radio and dropdown store it as the selection; other types keep the raw
	 * text. Non-numeric text for choice types makes parseInt throw NumberFormatException.
	 */
	public void setValue(String aValue) {
		if(type == FIELD_CHECKBOX) {
			int index = Integer.parseInt(aValue);
			variants[index] = true;
		} else if(type == FIELD_RADIO) {
			selection = Integer.parseInt(aValue);
		} else if(type == FIELD_DROPDOWN) {
			selection = Integer.parseInt(aValue);
		} else {
			value = aValue;
		}
	}

	public boolean[] getVariants() {
		return variants;
	}

	public void setVariants(boolean[] variants) {
		this.variants = variants;
	}

	public int getSelectedIndex() {
		return selection;
	}

	/**
	 * Checkbox and dropdown fields always count as filled; radio needs a selection, and integer,
	 * float and text fields need a non-empty string.
	 */
	public boolean isFilled() {
		if(type == FIELD_RADIO) {
			return getSelectedIndex() >= 0;
		} else if(type == FIELD_CHECKBOX || type == FIELD_DROPDOWN) {
			return true;
		} else if(type == FIELD_INTEGER || type == FIELD_FLOAT || type == FIELD_TEXT) {
			return value != null && value.length() > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Appends exactly one entry to internalQuestionData per call: null with a result of 0 when
	 * unfilled, otherwise the raw value as a Float. When a formula exists, that entry is swapped
	 * for Utils.executeFormula's result over allData, which must be a Float for the cast, and that
	 * result is returned.
	 */
	public float getValue(ArrayList<?> allData, ArrayList<Object> internalQuestionData) {
		float value;
		
		if(!isFilled()) {
			internalQuestionData.add(null);
			value = 0f;
		} else {
			value = getRawValue();
			
			internalQuestionData.add(new Float(value));
			
			if(formula != null) {			
				Object objVal = Utils.executeFormula(formula, allData);
				value = ((Float) objVal).floatValue();
				
				int index = internalQuestionData.size() - 1;
				internalQuestionData.remove(index);
				internalQuestionData.add(objVal);	
			}
		}
		
		
		return value;
	}
	
	/**
	 * Checkboxes sum the values of checked variants, e.g. values {2, 3, 5} with flags {true,
	 * false, true} give 7; integer and float fields parse the text, "12" giving 12.0; radio and
	 * dropdown return the selected variant's value; text fields match no case and yield 0.
	 */
	private float getRawValue() {
		float value = 0f;
		
		switch(type) {
		case FIELD_CHECKBOX:
			if(variants != null) {
				for(int i=0; i<variants.length; i ++) {
					if(variants[i]) {
						value += values[i];
					}
				}
			}
			
			
			break;
		case FIELD_INTEGER:
		case FIELD_FLOAT:
			if(this.value != null && this.value.length() > 0) {
				value = Float.parseFloat(this.value);
			}
			
			break;
		case FIELD_RADIO:
		case FIELD_DROPDOWN:
			int selected = getSelectedIndex();
			if(selected >= 0) {
				value = values[getSelectedIndex()];
			}
			
			break;
		}
		
		return value;
	}
	
	/**
	 * Clears the answer but keeps the parsed structure; dropdowns return to the first variant, and
	 * checkbox flags are cleared in place, so an array passed to setVariants is modified too.
	 */
	public void reset() {
		value = null;
		selection = (type == FIELD_DROPDOWN) ? 0 : -1;
		
		if(variants != null) {
			for(int i=0; i<variants.length; i ++) {
				variants[i] = false;
			}
		}

	}

	public String getQuestionString() {
		return question;
	}

	public String getDescriptionAt(int index) {
		return (descriptions != null && descriptions.length > index) ? descriptions[index] : null;
	}
	
	public int getVariantCount() {
		return (descriptions == null) ? 0 : descriptions.length;
	}
	
	/**
	 * Only radio and dropdown fields route; with no selection, no "next" data or another type it
	 * returns -1, as it does for a variant whose slot stayed -1.
	 */
	public int getNextQuestionID() {
		if(type == FIELD_RADIO || type == FIELD_DROPDOWN) {
			int selected = getSelectedIndex();
			if(selected >= 0 && nextIDs != null && nextIDs.length > selected) {
				return nextIDs[selected];
			}
		}
		
		return -1;
	}
	
	/**
	 * True when any variant declared a "next" or "report" child, since those arrays are only
	 * created then.
	 */
	public boolean isDirectNext() {
		return reportIDs != null || nextIDs != null;
	}

	public int getType() {
		return type;
	}

	public int getReportID() {
		if(type == FIELD_RADIO || type == FIELD_DROPDOWN) {
			int selected = getSelectedIndex();
			if(selected >= 0 && reportIDs != null && reportIDs.length > selected) {
				return reportIDs[selected];
			}
		}
		
		return -1;
	}

}
