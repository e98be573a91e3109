package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Vector;

public class InteractionsInfoModel extends HtmlModel {

		/**
		 * The database.
		 */
		private final CGDB database;
		
		/**
		 *  Number of fields within single Interractions record in database
		 */
		private final static int FIELD_COUNT = 3;
		
		/**
		 *  Vector with data names
		 */
		private Vector<String> field_names;
		
		/**
		 * Interation Class
		 */
		private int Class = -1;
	
		/**
		 * text to display 
		 */
		private String text;
		
		
	
		/**
		 * Instantiates a new Interation model.
		 * 
		 * @param db the database.
		 */
		public InteractionsInfoModel(CGDB db) {
			database = db;
			text = "";
		}
		
		
		/**
		 * Sets the parameters.
		 * 
		 * @param fieldsParent a parent id of the field_names
		 * @param id the id of Interaction
		 */
		public void setParameters(int fieldsParent, int id) {
			text = "";
			// Clearing htmlBuffer makes generateHTML rebuild from the new text instead of
			// returning the previous interaction's HTML.
			htmlBuffer = null;
			CGCursor cursor = new CGCursor(database, fieldsParent);
			Vector<CGVertex> vertices = new Vector<CGVertex>();
			cursor.getVertices(vertices, "field name");
			field_names = new Vector<String>();
			int i;
			for (i = 0; i < vertices.size(); i++) {
				field_names.addElement(vertices.elementAt(i).toString());
			}

			CGCursor interactionCursor = new CGCursor(database, id);
			Vector<CGVertex> fields = new Vector<CGVertex>();
			interactionCursor.getVertices(fields, "field");
			// Integer division drops any trailing fields that do not fill a whole record, e.g. 7
			// field vertices give 2 records and the last one is skipped.
			int interactions_count = fields.size() / FIELD_COUNT;
			int field_seeker = 0;
			for (i = 0; i < interactions_count; i++) {
				text = text + "<div id='content'>";
				text = text + "<div class='inx_class_description'>";
				// Class is read from the last setClass call, so setClass must run before
				// setParameters; a value outside 1..4 (including the initial -1) leaves the
				// description div empty.
				switch (Class) {
				case 1:
					text = text + "Class 1: Almost always contraindicated";
					break;
				case 2:
					text = text
							+ "Class 2: Use together possible under special circumstances, eg, careful monitoring, dosage adjustment";
					break;
				case 3:
					text = text
							+ "Class 3: Risk of interaction appears small relative to typical benefits of concomitant use";
					break;
				case 4:
					text = text
							+ "Class 4: Although an interaction has been hypothesized, the full weight of the evidence suggests that it either does not exist or is clinically unimportant";
					break;
				}

				text = text + "</div>";

				for (int j = 0; j < FIELD_COUNT; j++) {
					text = text + "<div class='inx_detail'>";
					text = text
							+ "<b>"
							+ field_names.elementAt(
									(field_seeker) % FIELD_COUNT).toString()
							+ ":</b> ";
					String field_text = fields.elementAt(field_seeker)
							.toString();
					text = text + field_text + "<br><br>";
					field_seeker++;
					text = text + "</div>";
				}
				text = text + "</div>";
			}

		}
		
		/**
		 * Sets the class.
		 * 
		 * @param _class the interaction class number.
		 */
		public void setClass(int _class) {
			this.Class = _class;
		}
		
		/**
		 * Gets the text representation.
		 * 
		 * @return string representation.&nbsp;
		 */
		@Override
		protected String generateHTML() {		
			return text;
		}
	

}
