/*
 * Runs a multi-step questionnaire stored as a CGDB graph and turns it into HTML forms and reports.
 * Each "question" child of a questionnaire vertex becomes a QuestionResult that holds its "field"
 * children. These are cached per questionnaire link, and each link also keeps a history of visited
 * question indexes, so answers survive navigation. setParameters or getActualQuestionID must run
 * before any other public method, because they build the caches, the history, idToResult and the
 * current question. nextQuestion applies submitted form pairs and then re-renders the form into
 * the shared html buffer, jumps to another question through the Manager, or jumps to a report
 * built by createReport.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.FieldResult;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionnaireModel {
	/**
	 * interna radaje pre jednu otazku v dotazniku
	 *
	 */
	private class QuestionResult {
		
		/**
		 * otazka
		 */
		private final String question;
		/**
		 * vzorec
		 */
		private final String formula;
		/**
		 * vzorec pre dalsiu otazku
		 */
		private final String nextFormula;
		
		/**
		 * vysledky
		 */
		private final FieldResult[] results;
		
		/**
		 * Reads the vertex text as the question, the optional "formula" and "next formula"
		 * children, and every "field" child. After each child visit the cursor goes back up, so
		 * the cursor ends on the question vertex and the caller's goNext("question") still works.
		 */
		private QuestionResult(CGCursor igCursor) {
			
			String name = igCursor.getVertex().toString();
			
			if(null==name) question = ""; else question = name;
			
			if(igCursor.goToFirstChild("formula")) {
				formula = igCursor.getVertex().toString(); igCursor.goUp();
			} else formula = null;
			
			if(igCursor.goToFirstChild("next formula")) {
				nextFormula = igCursor.getVertex().toString(); igCursor.goUp();
			} else nextFormula = null;
			
			if(igCursor.goToFirstChild("field")) {
				
				// Sizes the array from the first field: a field with 2 siblings left gives 3
				// slots.
				int count = igCursor.getSiblingsLeft() + 1; int i = 0;
				
				results = new FieldResult[count];
				
				do {
					FieldResult aFieldResult = new FieldResult(igCursor);
					
					results[i] = aFieldResult; i++;
					
				} while(igCursor.goNext("field"));
				
				igCursor.goUp();
				
			} else results = null;
			
		}
		
		/**
		 * Appends one row for this question to aResult before evaluating anything. Because getData
		 * calls this in question order and adds null for missing questions, row i belongs to
		 * question i. The last entry of the row is either the question formula's value or the
		 * field total. createReport reads that last entry as the question's score.
		 */
		private void fillArrayListData(ArrayList<Object> aResult) {
			
			int resultsCount;
			
			if(results!=null) resultsCount = results.length; else resultsCount = 0;
			
			ArrayList<Object> anArrayList = new ArrayList<Object>(resultsCount+1);
			
			aResult.add(anArrayList);
			
			float sum = 0;
			
			for(int i=0; i<resultsCount; i++) {
				sum += results[i].getValue(aResult, anArrayList);
			}
			
			if (formula != null) {
				anArrayList.add(Utils.executeFormula(formula, aResult));
			} else {
				anArrayList.add(new Float(sum));
			}
		}
		
		/**
		 * Clears the buffer, so html only ever holds one question, and a question without fields
		 * leaves it empty. isFilled=true marks unfilled radio groups in red. Dropdowns and text
		 * fields get a red border whenever they are unfilled, and checkboxes are never marked.
		 */
		private void fillHTML(StringBuilder aBuffer, boolean isFilled) {
			
			aBuffer.setLength(0);
			
			if(results != null) {
				aBuffer.append(HTMLMediator.getCSSPath());
				
				aBuffer.append(getGatherJS());
				
				aBuffer.append("<div class='questionnaires'>");

				aBuffer.append("<div class='questionnaire_title'>" + question + "</div><br>");
				
				aBuffer.append("<form action=\"/\" method=\"get\" onsubmit=\"return gather()\">");
				
				// The next button is hidden when the only field is a radio group, because clicking
				// a radio then submits the form itself.
				boolean buttonNext = true;
				
				for(int i=0; i<results.length; i++) {
					
					aBuffer.append("<div class='question'>");
					
					String buffer;
					FieldResult aFieldResult = results[i];
					boolean needMarkRed = !aFieldResult.isFilled() && isFilled;
					
					// typy poli: 1 checkbox, 2 radio, 3 cele cislo, 4 desatinne cislo, 5 zoznam, 6 text
					switch(aFieldResult.getType()) {
					case FieldResult.FIELD_RADIO:
					{
						if (results.length == 1) buttonNext = false;

						int selectedIndex = aFieldResult.getSelectedIndex();
						
						buffer = aFieldResult.getQuestionString();
						
						if (buffer != null)
							aBuffer.append("<div class='question_title'>" + buffer + "</div>");
						
						int variantCount = aFieldResult.getVariantCount();
						
						for(int j=0; j<variantCount; j++) {
							
							// The option value is the variant index j, which setParams later hands
							// to setValue as a string.
							aBuffer.append("<input type=\"radio\" name=\"" + aFieldResult.getId() + "\" value=\"" + j + "\"");
							
							if(j == selectedIndex) aBuffer.append(" checked=\"checked\"");
							
							// Runs gather() first so the form action holds the collected pairs,
							// then submits.
							if(aFieldResult.isDirectNext() || results.length == 1)
								aBuffer.append(" onclick=\"document.forms[0].onsubmit();document.forms[0].submit()\"");
							
							aBuffer.append(">");
							if (needMarkRed) aBuffer.append("<span style=\"color:red\">");
							
							buffer = aFieldResult.getDescriptionAt(j);
							
							aBuffer.append(buffer);
							if (needMarkRed) aBuffer.append("</span>");
							
							aBuffer.append("<br>");
						}
						
						break;
					}
					case FieldResult.FIELD_CHECKBOX:
					{
						buffer = aFieldResult.getQuestionString();

						if (buffer != null)
							aBuffer.append("<div class='question_title'>" + buffer + "</div>");
						
						int variantCount = aFieldResult.getVariantCount();
						
						for(int j=0; j<variantCount; j++) {
							
							aBuffer.append("<input type=\"checkbox\" name=\"" + aFieldResult.getId() + "\" value=\"" + j + "\"");
							
							if(aFieldResult.getVariantValueAt(j)) aBuffer.append(" checked=\"checked\"");
							
							aBuffer.append(">");
							
							buffer = aFieldResult.getDescriptionAt(j);
							
							aBuffer.append(buffer+"<br>");
						}
						
						break;
					}
					case FieldResult.FIELD_DROPDOWN:
					{
						int selectedIndex = aFieldResult.getSelectedIndex();
						
						buffer = aFieldResult.getQuestionString();

						if (buffer != null)
							aBuffer.append("<div class='question_title'>" + buffer + "</div>");
						
						aBuffer.append("<select name=\"" + aFieldResult.getId() + "\" style=\"max-width:100%");
						
						if (!aFieldResult.isFilled()) {
							aBuffer.append(";border:solid 1px red");
						}
						
						aBuffer.append("\">");
						
						int variantCount = aFieldResult.getVariantCount();
						
						for(int j=0; j<variantCount; j++) {
							
							aBuffer.append("<option value=\"" + j + "\"");
							
							if(selectedIndex==j) aBuffer.append(" selected=\"selected\"");
							
							aBuffer.append(">");
							
							buffer = aFieldResult.getDescriptionAt(j);
							
							aBuffer.append(buffer + "</option>");
						}
						
						aBuffer.append("</select>");
						
						break;
					}
					case FieldResult.FIELD_TEXT:
					case FieldResult.FIELD_INTEGER:
					case FieldResult.FIELD_FLOAT:
					{
						String aString = aFieldResult.getValue();
						// A field with no value is rendered as an empty text box.
						aString = aString == null ? "" : aString;
						
						buffer = aFieldResult.getQuestionString();

						if (buffer != null)
							aBuffer.append("<div class='question_title'>" + buffer + "</div>");
						
						// Escaping keeps a quote in the typed value from ending the value
						// attribute early.
						aBuffer.append("<input type=\"text\" name=\"" + aFieldResult.getId() + "\" value=\"" + escapeAttribute(aString)  + "\"");
						
						if(aFieldResult.getType() == FieldResult.FIELD_INTEGER) {
							// Integer input allows an optional leading minus followed by digits.
							// validate() trims the keyed value from the end until it matches this
							// pattern.
							aBuffer.append(" onkeypress='validate(event,this,/^[-]?\\d*$/)'");
						} else
						if(aFieldResult.getType() == FieldResult.FIELD_FLOAT) {
							aBuffer.append(" onkeypress='validate(event,this,/^[-]?\\d*\\.?\\d*$/)'");
						}
						
						if (!aFieldResult.isFilled()) {
							aBuffer.append(" style=\"border:solid 1px red\"");
						}
						
						aBuffer.append(">");
						
						break;
					}
					
					}
					
					aBuffer.append("</div>");
				}
				
				// The reset button returns false so the form is not submitted, and calls
				// window.questionnaires.reset() instead.
				aBuffer.append("<div class='reset' style='float:left'><input type='submit' onClick='window.questionnaires.reset();return false;' value='" + Config.getString(Defines.LANG, "label.reset") + "'></div>");
				
				if(buttonNext) aBuffer.append("<div class='next'><input type=\"submit\" value='next'></div>");
				
				aBuffer.append("</form></div>");
			}
		}
		
		/**
		 * vrati reportID nastaveny pre otazku ak:
		 * 		existuje <br>
		 * 		existuje nejaky field <br>
		 * inak vrati zapornu hodnotu
		 */
		public int getReportId() {
			// The report id is taken from the first field only, and -1 means there is none.
			return (results != null && results.length>0) ? results[0].getReportID() : -1;
		}
		
		/**
		 * vrati id dalsej otazky nastavene pre otazku ak:
		 * 		existuje <br>
		 * 		existuje nejaky field <br>
		 * inak vrati zapornu hodnotu
		 */
		public int getNextQuestionId() {
			return (results != null && results.length>0) ? results[0].getNextQuestionID() : -1;
		}
		
		/**
		 * Without a next formula the index advances by one. Otherwise the formula runs over the
		 * data rows and must yield a Float, which is truncated, so 2.7 gives index 2.
		 */
		private int getNextQuestionIndex(ArrayList<Object> input, int actualQuestion) {
			if (nextFormula == null) {
				// next question in order
				return actualQuestion + 1;
			}
			else {
				return ((Float)Utils.executeFormula(nextFormula, input)).intValue();
			}
		}

		/**
		 * vrati <true> ak boli vsetky vysledky vyplnene, inak <false>
		 */
		public boolean isFilled() {
			
			boolean retVal;
			
			if(results==null) retVal = true;
			else {
				
				retVal = true;
				
				for(int i=0; i<results.length; i++) retVal = retVal & results[i].isFilled();
			}
			
			return retVal;
		}
		
		/**
		 * nastavi parametre z komponent v dotazniku
		 * @param params
		 */
		public void setParams(String params) {

			// Fields are reset first, because gather() omits unchecked radios and checkboxes and
			// so never sends a value that would clear them.
			reset();
			
			try {
				// Each char is taken as one ISO-8859-1 byte and the bytes are read again as UTF-8,
				// which restores multi-byte text that arrived as Latin-1 characters.
				params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String[] pairs = params.split("&");
			// Only pairs of the form numeric id = non-empty value are used, and other pairs are
			// skipped. For "12=3&13=a+b", field 12 gets "3" and field 13 gets "a+b", with no
			// percent-decoding here.
			Pattern pattern = Pattern.compile("(\\d+)=(.+)");
			
			for (int i = 0; i < pairs.length; i++) {
				String tmp = pairs[i];
				int id = -1;
				
				Matcher m = pattern.matcher(tmp);
				if (m.matches()) {
					id = Integer.parseInt(m.group(1));
					String value = m.group(2);
					// A checkbox group sends one pair per checked box, so the same id can come
					// several times and setValue is called once for each.
					updateFieldResult(id, value);
				}

			}
		}
		
		/**
		 * aktualizuje FileResult s id '<b>id</b>' hodnotou '<b>value</b>'
		 * @param id
		 * @param value
		 */
		private void updateFieldResult(int id, String value) {
			// Every field with the matching id is updated.
			for (int i = 0; i < results.length; i++) {
				FieldResult field = results[i];
				if (field.getId() == id)
					field.setValue(value);
			}
		}
		
		/**
		 * resetne vysledky otazky
		 */
		public void reset() {
			if (results != null)
				for (int i = 0; i < results.length; i++) {
					results[i].reset();
				}
		}
		
		/**
		 * The script is built on first use and cached per question.
		 */
		private String gatherJS;
		
		/**
		 * gather() collects name=value for checked radios and checkboxes and for non-empty fields.
		 * It encodes spaces as "+" and writes the joined pairs into the form action, which
		 * setParams later parses. validate() lets backspace (key code 8) through unchanged.
		 */
		private String getGatherJS() {
			if (null == gatherJS) {
				StringBuilder str = new StringBuilder("");
				str.append("<script type=\"text/javascript\" language=\"JavaScript\">");
				str.append("function gather(){");
				str.append("var elements = document.forms[0].elements;");
				str.append("var pairs = [];");
				str.append("var regexp = /%20/g;");
				str.append("for(i = 0; i < elements.length; i++) {");
				str.append("var name = elements[i].name;");
				str.append("var value = elements[i].value;");
				str.append("if (!value || (elements[i].type=='radio' && elements[i].checked == false)){");
				str.append("    continue;");
				str.append("}");
				
				str.append("if(elements[i].type=='checkbox' ){");
				str.append("    if(elements[i].checked == false){");
				str.append("        continue;");
				str.append("    }");
				str.append("}");
				
				str.append("if(!name || name == '' || (elements[i].type=='text' && value=='' )){");
				str.append("    continue;");
				str.append("}");
				str.append("var pair = encodeURIComponent(name).replace(regexp,\"+\") + '=' +");
				str.append("encodeURIComponent(value).replace(regexp,\"+\");");
				str.append("pairs.push(pair);");
				str.append("}");
				str.append("document.forms[0].action= pairs.join('&');");
				str.append("return true;");
				str.append("}");
				str.append("function validate(event, element, rgx){");
				str.append("var key = event.keyCode;");
				str.append("if(key==8){");
				str.append("return;");
				str.append("}");
				str.append("key = String.fromCharCode( key );");
				str.append("var value = element.value+key;");
				str.append("var update = false;");
				str.append("while(value && !value.match(rgx)){");
				str.append("    value = value.substr(0, value.length-1);");
				str.append("    update = true; ");
				str.append("}");
				str.append("  if(update){");
				str.append("       element.value = value;"); 
				str.append("       event.returnValue = false;");
				str.append("       event.preventDefault();");
				str.append("  }");
				str.append("  return !update;");
				str.append("}");
				str.append("</script>");
				gatherJS = str.toString();
			}
			return gatherJS;
		}
	}
	
	/**
	 * <b>TRUE</b> po inicializacii modelu,<br>
	 * inak <b>FALSE</b>
	 */
	private boolean init;
	
	/**
	 * PK dotazov je PK rodica<br>
	 */
	private Hashtable<Integer,Hashtable<Integer,QuestionResult>> results;
	
	/**
	 * PK dotazu je pridruzena historia vyplnania<br>
	 * PK rodica je PK historie vysledkov otazok
	 */
	private Hashtable<Integer,ArrayList<Integer>> histories;
	
	/**
	 * PK je otazka<br>
	 * tabulka reprezentuje aktualne vysledky dotaznika
	 */
	private Hashtable<Integer,QuestionResult> idToResult;
	
	/**
	 * obsahuje indexy prejdenych otazok
	 */
	private ArrayList<Integer> history;
	
	/**
	 * aktualna otazka
	 */
	private QuestionResult currentResult;
	
	/**
	 * pocet otazok v dotazniku
	 */
	private int numberOfQuestions;
	
	/**
	 * identifikacia dotazniku
	 */
	private int link;
	
	/**
	 * predstavuje index aktualnej otazky
	 */
	private int actualQuestion;
	/**
	 * databaza v ktorej sa nachadzaju data o dotazniku
	 */
	private final CGDB database;
	
	/**
	 * manazer zodpovedny za prezentaciu
	 */
	private final Manager manager;
	
	/**
	 * schranka na html string
	 */
	private final StringBuilder html;
	
	/**
	 * vytvori novu instanciu tohoto objektu
	 * @param aDatabase databaza
	 * @param aManager manazer
	 */
	public QuestionnaireModel(Manager aManager, CGDB aDatabase) {
		// link starts at -1, no vertex id, so the first call always loads the results.
		link = -1;
		actualQuestion = 0;
		
		database = aDatabase;
		
		manager = aManager;
		
		html = new StringBuilder();
	}
	
	/**
	 * inicializuje model
	 */
	private void init() {
		
		// Creates the per-link caches the first time setParameters or getActualQuestionID runs.
		results = new Hashtable<Integer,Hashtable<Integer,QuestionResult>>();
		
		histories = new Hashtable<Integer,ArrayList<Integer>>();
		
		init = true;
	}
	
	/**
	 * vrati aktualnu otazku v forme html
	 */
	public String getHTML() {
		return html.toString();
	}
	
	/**
	 * prvotne nastavenie dotazniku (volane po nacitani)
	 * @param aLink
	 * @param anID
	 */
	public void setParameters(int aLink, int anID) {
		
		if(!init) init();
		
		// Reloads the question map only when the link changes, because initResults reads from the
		// cache if it can.
		if(aLink!=link) initResults(aLink);
		
		numberOfQuestions = idToResult.size();
		
		initHistory(aLink, anID);
		
		link = aLink;
		// The current question is always the last entry of the history.
		actualQuestion = history.get(history.size()-1);
		currentResult = idToResult.get(actualQuestion);
		
		// Renders without red marking, since nothing has been submitted yet.
		currentResult.fillHTML(html, false);
	}
	
	/**
	 * vrati id aktualnej otazky v dotazniku, alebo -1 ak neexistuje
	 * @param aLink
	 * @param anID
	 */
	public int getActualQuestionID(int aLink, int anID) {
		// Does the same preparation as setParameters but does not change link or currentResult. It
		// maps the last history index to the vertex id of that "question" child and returns -1
		// when there is no such child.
		int retVal = -1;
		if(!init) init();
		
		if(aLink!=link) initResults(aLink);
		
		numberOfQuestions = idToResult.size();
		
		initHistory(aLink, anID);
		
		actualQuestion = history.get(history.size()-1);
		
		CGCursor aCursor = new CGCursor(database, aLink);
		
		if(aCursor.goToNthChild(actualQuestion, "question")) {
			retVal = aCursor.getVertex().id;
		}
		
		return retVal;
	}
	
	/**
	 * na zaklade danej instancie dotazniku sa naplnia hodnoty wysledkami
	 * @param aLink
	 */
	private void initResults(int aLink) {
		
		// Keys are 0-based positions among the "question" children. The map is stored under the
		// link, so answers persist across visits.
		idToResult = results.get(aLink);
		
		if(idToResult==null) {
			
			CGCursor aCursor = new CGCursor(database, aLink);
			
			if(aCursor.goToFirstChild("question")) {
				
				int count = aCursor.getSiblingsLeft() + 1; int i = 0;
				
				idToResult = new Hashtable<Integer,QuestionResult>(count);
				
				do {
					QuestionResult aQuestionResult = new QuestionResult(aCursor);
					
					idToResult.put(i, aQuestionResult);
					
					i++;
				} while (aCursor.goNext("question"));
			}
			
			results.put(aLink, idToResult);
		}
	}
	
	/**
	 * callback volany zo strany WebViewClienta po pridani parametra, ak<br>
	 * 		zorazenie do historie nebolo vykonane pred pridanim parametra<br>
	 * 		zorazenie do historie bude na zaklade jedneho voleneho vzorca<br>
	 * 		ma sa ist na inu otazku ako tu podla vzorca<br>
	 * 		ak neplati nic z predchadzajuceho, tak prejdenie do dalsej otazky v poradi<br>
	 * @param params
	 */
	public boolean nextQuestion(String params) {
		
		// Returns false only when the current question still has unfilled fields, and in that case
		// re-renders it with marking. A filled question is routed in this order: its report id,
		// then its explicit next-question vertex, then the index from its next formula. An index
		// past the last question leads to the default report (-1).
		boolean retVal = true;
		
		currentResult.setParams(params);
		
		if(currentResult.isFilled()) {
			
			ArrayList<Object> output = getData();
			int reportID = currentResult.getReportId();
			
			if (reportID > 0) {
				showReport(reportID, output);
			} else {
				int id = currentResult.getNextQuestionId();
				
				if (id > 0) {
					manager.jump(new JumpLink(database, id));
				} else {
					actualQuestion = currentResult.getNextQuestionIndex(output, actualQuestion);
					if (actualQuestion >= numberOfQuestions)
						showReport(-1, output);
					else {
						CGCursor cursor = new CGCursor(database, link);
						cursor.goToNthChild(actualQuestion, "question");
						manager.jump(new JumpLink(database, cursor.getVertex().id));
					}
				}
			}
		} else {
			
			currentResult.fillHTML(html, true);
			
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * vrati data vsetkych otazok dotaznika
	 */
	private ArrayList<Object> getData() {
		
		// Builds one row per question index, with null where a question is missing. The rows feed
		// the formulas and createReport.
		ArrayList<Object> aList = new ArrayList<Object>(numberOfQuestions);
		
		for (int i = 0; i < numberOfQuestions; i++) {
			QuestionResult question = idToResult.get(i);
			if (question == null) aList.add(null);
			else question.fillArrayListData(aList);
		}
		
		return aList;
	}
	
	/**
	 * nastavi vsetky objekty do pociatocneho stavu
	 */
	public void reset() {
		
		RALNOTORLogger.d("Q","RESET");
		
		// Clears all answers of the current questionnaire.
		for (int i = 0; i < numberOfQuestions; i++) {
			QuestionResult question = idToResult.get(i);
			if (question != null) question.reset();
		}
		
		actualQuestion = 0;
		// Passing 0 as anID cuts the stored history back to its first entry when question 0 is in
		// it, so the form resumes at the first question.
		setParameters(link, actualQuestion);
	}
	
	/**
	 * dalsie zobrazenie
	 */
	public void calculate() {
		
		// Replays the answered path from question 0. It stops at the first unfilled question,
		// which becomes current and is rendered with marking, and it shows a report when the path
		// runs past the last question. If question 0 is unfilled, the current question is
		// re-rendered with marking.
		QuestionResult question = idToResult.get(0);
		ArrayList<Object> aList = getData();
		Hashtable<Integer,Integer> addedItems = new Hashtable<Integer,Integer>();
		actualQuestion = 0; 
		
		boolean calc = question.isFilled();

		if(calc) {
			history.clear();
			for (; actualQuestion < numberOfQuestions;) {
				
				// if actual question already in queue (recursion)
				Integer queued = addedItems.get(actualQuestion);
				// Returns without rendering when the path comes back to a question already
				// visited, which stops a formula cycle.
				if(queued != null && queued > 0) return;
				
				// add actual question to queue
				addedItems.put(actualQuestion, 1);
				// The history was cleared before the loop, so it holds just the replayed path.
				history.add(actualQuestion);
	
				// get question from local hash
				question = idToResult.get(actualQuestion);
				
				if (question == null || !question.isFilled()) {
					currentResult = question;
					calc = false;
					break;
				}
				
				int reportID = question.getReportId();
				
				if (reportID > 0) {
					showReport(reportID, aList);
					return;
				}
	
				int id = question.getNextQuestionId();
				
				if (id > 0) {
					CGCursor cursor = new CGCursor(database, id);
					// Converts a vertex to an index counted from the end: with 5 questions and
					// successors_left of 1, the index is 5 - 1 - 1 = 3.
					actualQuestion = numberOfQuestions - cursor.getVertex().successors_left - 1;
				} else {
					actualQuestion = question.getNextQuestionIndex(aList, actualQuestion);
				}
			}
		}
		
		if (calc) {
			showReport(-1, aList);
		} else {
			currentResult.fillHTML(html, true);
		}
	}

	/**
	 * vytvori cestu v dotazniku z vyplnenych otazok, ak neexistuje.
	 */
	private void createHistory() {
		// Rebuilds the history along the answered path. It stops at the first unfilled or missing
		// question, or at the first index already in the history. An empty result falls back to
		// [0].
		QuestionResult question = idToResult.get(0);

		history.clear();
		ArrayList<Object> aList = getData();

		for(int i = 0; history.indexOf(i)<0;) {
			question = idToResult.get(i);

			if(question==null || !question.isFilled()) break;

			history.add(i);

			int id = question.getNextQuestionId();
			if(id > 0) {
				CGCursor cursor = new CGCursor(database, id);
				i = numberOfQuestions - cursor.getVertex().successors_left - 1;
			} else {
				i = question.getNextQuestionIndex(aList, i);
			}
		}

		if(history.size()==0) {
			history.add(0);
		}
	}
	
	/**
	 * zobrazi report vypisaneho dotazniku
	 * @param id
	 * @param aList
	 */
	private void showReport(int id, ArrayList<Object> aList) {
		// Jumps to the questionnaire vertex, carrying the report HTML and the link.
		JumpLink aJumpLink = new JumpLink(database, this.link);
		String report = createReport(aList, id);
		aJumpLink.append(report);
		aJumpLink.append(link);
		manager.jump(aJumpLink);
	}
	
	/**
	 * vrati pocet otazok
	 */
	public int getQuestionCount() {
		return numberOfQuestions;
	}
	
	/**
	 * vrati index aktualnej otazky
	 */
	public int getIndexOfActualQuestion() {
		return actualQuestion;
	}
	
	/**
	 * nacita z aktualnej instancie dotazniku cestu v dotazniku
	 * @param aLink
	 * @param anID
	 */
	private void initHistory(int aLink, int anID) {
		
		// Histories are per link and created empty on first use.
		history = histories.get(aLink);
		
		if(history==null) {
			history = new ArrayList<Integer>();
			
			histories.put(aLink, history);
		}
		
		// anID -1 keeps the stored history, rebuilding it only when it is empty. A known index
		// cuts the history after that entry, so [0,2,5] with anID 2 becomes [0,2]. An unknown
		// index is appended.
		if (anID == -1) {
			if(history.size()==0) createHistory();
		} else {
			int pos = history.indexOf(anID);
			if (pos < 0) {
				history.add(anID);
			} else {
				pos++;
				while (history.size() > pos) {
					history.remove(pos);
				}
			}
		}
	}
	
	/**
	 * vrati html reportu aktualne vyplneneho reportu
	 */
	private String createReport(ArrayList<Object> aList, int id) {
		
		// Walks the path from question 0, adding up the last entry of each row, and reuses the
		// actualQuestion field as the loop index. Every question on the path needs a non-null row.
		CGCursor aCursor = new CGCursor(database, link); ArrayList<Object> aResult = new ArrayList<Object>();
		
		float sum = 0.0f; 
		
		for(actualQuestion=0; actualQuestion<numberOfQuestions;) {
			QuestionResult aQuestionResult = idToResult.get(actualQuestion);
			
			ArrayList<Float> qResult = (ArrayList<Float>) aList.get(actualQuestion);
			
			float item = qResult.get(qResult.size()-1).floatValue();
			
			sum += item;
			
			int timp = aQuestionResult.getNextQuestionId();
			
			if(timp > 0) {
				CGCursor cursor = new CGCursor(database, timp);
				actualQuestion = numberOfQuestions - cursor.getVertex().successors_left - 1;
			} else {
				actualQuestion = aQuestionResult.getNextQuestionIndex(aList, actualQuestion);
			}
		}
		
		aResult.add(new Float(sum));
		
		if(aCursor.goToFirstChild("result")) {
			do {
				if(aCursor.goToFirstChild("formula")) {
					
					String aFormula = aCursor.getVertex().toString();
					
					Object retVal = Utils.executeFormula(aFormula, aList, aResult);
					
					// Inserts each result formula value before the last element, so the total
					// stays last: after two results aResult is [r1, r2, sum].
					aResult.add(aResult.size()-1, retVal);
					
					aCursor.goUp();
				}
			} while(aCursor.goNext("result"));
			
			aCursor.goUp();
		}
		
		int index = 0;
		
		// Without an explicit report id, the truncated value of the report formula picks the Nth
		// "report" child, and the default is 0.
		if (id <= 0 && aCursor.goToFirstChild("report formula")) {
			
			String aReportFormula = aCursor.getVertex().toString();
			
			Object aResultValue = Utils.executeFormula(aReportFormula, aList, aResult);
			
			if(aResultValue!=null) {
				float value = ((Float) aResultValue).floatValue(); index = (int) value;
			}
		}

		CGCursor report;
		if (id > 0) {
			report = new CGCursor(database, id);
		} else {
			report = new CGCursor(database, link);
			report.goToNthChild(index, "report");
		}

		String text = report.getVertex().toString();
		int begin = text.indexOf('%');
		int end = text.indexOf('%', begin + 1);

		// Replaces each %token% that match() accepts with its value and restarts the search from
		// the start of the text. For a token that is not replaced, the closing % becomes the next
		// start. So in "50% of %Q1%", " of " is skipped and Q1 is still found.
		while (begin >= 0 && end >= 0) {
			String item = text.substring(begin + 1, end);

			if (match(item)) {
				Object aValue = Utils.getValueFor(item, aList, aResult); 
				
				if(aValue != null) {
					
					float number = ((Float)aValue).floatValue();
					
					String str;
					
					// Values within 0.001 of their whole part print as integers, so 3.0004 prints
					// "3" while 2.5 stays "2.5".
					if(Math.abs(number - (int)number) < 0.001)
						str = Integer.toString((int)number);
					else 
						str = aValue.toString();
					
					text = text.substring(0, begin) + str + text.substring(end + 1);
					
					begin = text.indexOf('%');
					end = text.indexOf('%', begin + 1);
				} else begin = end;
				
			} else begin = end;

			end = text.indexOf('%', begin + 1);
		}
		
		text = "<div class='questionnaire_report'>" + text + "</div>";
		
		return text;
	}
	
	private boolean match(String str) {
		// Accepts exactly one word character followed by digits, such as "Q12" or "r3", but not
		// "Q" or "QA1".
		return str.matches("\\w\\d+");
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies all other characters.
	 */
	private static String escapeAttribute(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
