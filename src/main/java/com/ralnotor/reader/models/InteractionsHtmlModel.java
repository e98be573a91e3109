/*
 * Builds an HTML drug-interaction report by walking a CGDB graph with CGCursor objects.
 * setParameters picks a single-drug report (getSimpleReport) or a cross report for several ids
 * (crossInteractionsReport), and stores the result in text, which generateHTML returns. Both paths
 * gather interactions into five importance buckets through loadImportanceVector, checkGroup and
 * checkInteraction, and the bucket index selects the label loaded into m_importance at
 * construction. The single-drug path writes into the header and content fields, which
 * setParameters recreates on every call.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class InteractionsHtmlModel extends HtmlModel {
	/**
	 * Info lines (trade names, combo components) for the single-drug report, emitted before
	 * content.
	 */
	private StringBuffer header;
	private StringBuffer text;
	/**
	 * Per-drug interaction sections appended by standardInteraction; if it is still empty after a
	 * simple report, the not-found message is written instead.
	 */
	private StringBuffer content;
	/**
	 * Interaction vertex values index these buckets, so they must lie in 0..4 or elementAt throws.
	 */
	private final int IMPORTANCE_LEVEL_COUNT = 5;

	/**
	 * Bucket labels in bucket order; label i heads bucket i in both reports.
	 */
	private final Vector<String>  m_importance = new Vector<String>();
	private final CGDB database;

	public InteractionsHtmlModel(CGDB db) {
		super();
		database = db;
		text = new StringBuffer();
		// Needs database assigned first, because the labels are read from it.
		setImportanceInfo();
	}

	@Override
	protected String generateHTML() {
		return text.toString();
	}

	// here to set all parameters
	public void setParameters(Vector<Integer> drugs) {
		// Fresh buffers on each call, so a previous report's lines never leak into this one.
		header = new StringBuffer();
		content = new StringBuffer();

		clearAll();
		text = new StringBuffer();
		// One id gets the detailed per-drug report; any other count, including zero, goes to the
		// cross report. Sorting reorders the caller's vector in place.
		if (drugs.size() == 1)  { //simple report
			text.append(getSimpleReport(drugs.elementAt(0)));
		} else { 
			Collections.sort(drugs);
			text.append(crossInteractionsReport(drugs));			
		}
	}

	/**
	 * A vertex whose value is 0 is treated as a sorted box: the box and each of its sorted
	 * children are reported, and trade names are collected into trade_names instead of being
	 * written to the header at once. added_components is shared across these calls, so a component
	 * reached through several children gets one section.
	 */
	private String getSimpleReport(final int id) {
		Vector<String> trade_names = new Vector<String>();
		CGCursor tmp_cursor = new CGCursor(database, id);
		CGCursor cursor = new CGCursor(database, id);
		ArraySet added_components = new ArraySet();

		if (tmp_cursor.getVertex().value == 0) {//sorted cas
			singleSorted(id, trade_names, added_components);

			Vector<CGVertex> sorted = new Vector<CGVertex>();
			cursor.getVertices(sorted, "sorted");
			for (int i=0; i< sorted.size(); i++) {
				singleSorted(sorted.elementAt(i).id, trade_names, added_components);

			}
		} else { //not a sorted cas
			singleSorted(id, null, added_components);    		
		}


		if (trade_names.size()  > 0) { // for tradeName
			// Name for the banner: the vertex referenced by the selected id's value, or one hop
			// further if that name is empty. Inserting at 0 puts the banner before component lines
			// already in header.
			CGCursor target_cursor = new CGCursor(database, cursor.getVertex().value);

			StringBuffer tmp_header = new StringBuffer();

			String name = target_cursor.getVertex().toString();
			if (name.length() == 0) {
				CGCursor value_cursor = new CGCursor(database, target_cursor.getVertex().value);
				name = value_cursor.getVertex().toString();
			}

			for (int i=0; i< trade_names.size(); i++) {
				tmp_header.append(trade_names.elementAt(i).toString());
				if (i != trade_names.size() - 1) tmp_header.append(", ");
			}
			header.insert(0, "<div class='inx_info'>" + name + "  is trade name for the drug(s): " + tmp_header + ".</div>");
		}

		// no Data
		if (content.length() == 0) {
			// No standardInteraction call appended anything; the same two-hop name lookup feeds
			// the not-found message.
			CGCursor target_cursor = new CGCursor(database, cursor.getVertex().value);
			String name = target_cursor.getVertex().toString();
			if (name.length() == 0) {
				CGCursor value_cursor = new CGCursor(database, target_cursor.getVertex().value);
				name = value_cursor.getVertex().toString();
			}

			content.append("<div class='inx_not_found'>" + name  + " VS." + "No interactions found between selected drugs. Use standard multiple medications precautions.</div>");
		}

		return header.toString() + content.toString();
	}

	/**
	 * Resolves id through its value and dispatches on the target's type. A drug is reported with
	 * its components. A trade name is noted, as a header line when trade_names is null or
	 * otherwise as its parent's name added to the list, and then its parent drug is reported. For
	 * a component, the vertex its value points to is reported. Other types add nothing.
	 */
	public void singleSorted(int id, Vector<String> trade_names, ArraySet added) {	
		CGCursor cursor = new CGCursor(database, id);
		int target = cursor.getVertex().value;
		
		CGCursor target_cursor = new CGCursor(database, target);
		String vertex_type =  target_cursor.getVertex().getVertexType();

		if (vertex_type.equals("drug")) { //drug
			standardInteraction(target);
			getComponents(target_cursor, added);
		} else if (vertex_type.equals("trade name") || vertex_type.equals("canadian trade name")) {//trade name
			if (trade_names == null) {//not sorted box cas
				header.append(getTradeNameText(target, vertex_type));
			} else { //sorted box cas
				CGCursor up_cursor = new CGCursor(database, target);
				up_cursor.goUp();
				String real_name = up_cursor.getVertex().toString();
				trade_names.addElement(real_name);
			}

			// goUp moves this same cursor to the parent, so getComponents below reads the parent
			// drug's components, not the trade name's.
			target_cursor.goUp();
			target =  target_cursor.getVertex().id;
			standardInteraction(target);
			getComponents(target_cursor, added);
		} else if (vertex_type.equals("component")){//component
			standardInteraction(target_cursor.getVertex().value);
		}	
	}

	/**
	 * The name list in header includes every component, but a component's interaction section is
	 * produced only the first time its value is seen in added.
	 */
	public void getComponents(CGCursor target_cursor, ArraySet added) {
		Vector<CGVertex> components = new Vector<CGVertex>();
		target_cursor.getVertices(components, "component");
		if (components.size() > 0) {
			String comp = "<div class='inx_info'>" + getDrugName(target_cursor) + " is a combo drug, and has the following components: ";

			for (int i=0; i< components.size(); i++) {
				if (!added.contains(new Integer(components.elementAt(i).value))){
					added.add(new Integer(components.elementAt(i).value));
					standardInteraction(components.elementAt(i).value);
				}

				CGCursor cursor = new CGCursor(database,components.elementAt(i).value);
				String name = cursor.getVertex().toString();
				comp += name;
				if (i != components.size() - 1) comp += ", ";
			}
			header.append(comp + ".</div>");
		}
	}

	private String getDrugName (final CGCursor target_cursor) {
		return target_cursor.getVertex().toString();
	}

	/**
	 * The drug named in the line is the parent of the trade-name vertex; only the wording depends
	 * on vertex_type.
	 */
	private String getTradeNameText (final int id, final String vertex_type) {
		String result = "<div class='inx_info'>";

		CGCursor cursor = new CGCursor(database, id);
		result += cursor.getVertex().toString();

		if (vertex_type.equals("canadian trade name")) {
			result +=" is Candiadian Trade Name for the drug ";
		} else {
			result +=" is Trade Name for the drug ";
		}
		cursor.goUp();
		String real_name = cursor.getVertex().toString();
		result += real_name + "</div>";
		return result;
	}
	
	/**
	 * Components are shown by the name of the vertex their value points to, not their own.
	 */
	private String getComponentName (final int id){
		CGCursor cursor = new CGCursor(database, id);
		CGCursor ref_cursor = new CGCursor(database, cursor.getVertex().value);
		return ref_cursor.getVertex().toString();
	}

	/**
	 * Same lookup as getComponentName; the cross report uses it as a box's display name when
	 * relabelling entries.
	 */
	private String getSortedName (final int id){
		CGCursor cursor = new CGCursor(database, id);
		CGCursor up_cursor = new CGCursor(database, cursor.getVertex().value);
		return up_cursor.getVertex().toString();
	}

	/**
	 * Keeps the text of the first html child of each info child under the INTERACTIONS bookmark.
	 * An info child without html is skipped, which shifts every later label down one index.
	 */
	private void setImportanceInfo()
	{
		CGCursor cursor = new CGCursor(database, database.getBookmark("INTERACTIONS"));

		Vector<CGVertex> import_info = new Vector<CGVertex>();
		cursor.getVertices(import_info, "info");
		for (int i=0; i <import_info.size(); i++)
		{
			CGCursor cursor2 = new CGCursor(database, import_info.elementAt(i).id);
			if (cursor2.goToFirstChild("html") ) {
				String info = cursor2.getVertex().toString();
				m_importance.addElement(info);
			}
		} 
	}

	/**
	 * Emits a section for id: a VS. heading, then, for each nonempty bucket, its label and a link
	 * menu sorted by InteractionComparator, with the first item marked 'first'. Drugs with no
	 * interactions leave content unchanged.
	 */
	private void standardInteraction(final int id) {

		Vector<Vector<INTERACTION>> importance_vector = new Vector<Vector<INTERACTION>>();
		// With create true, the empty vector passed in is replaced by five fresh buckets, so the
		// returned value must be used.
		importance_vector = loadImportanceVector(id, importance_vector, true);

		CGCursor cursor = new CGCursor(database, id);

		String drug_name;
		if (cursor.getVertex().getVertexType().compareTo("component") != 0) {
			drug_name = cursor.getVertex().toString();
		}	else {
			drug_name = getComponentName(id);
		}
		String h1 = "<div class='inx_vs'>" + drug_name + " VS. </div>";

		// tmp_content parsing
		int inx_count = 0;

		String tmp_content = "";
		for (int i=0; i<importance_vector.size(); i++) {
			Vector<INTERACTION> v = importance_vector.elementAt(i);
			if (v.size() > 0) {
				tmp_content += "<div class='inx_class'>" + m_importance.elementAt(i).toString() + "</div>";
				tmp_content += "<menu class='inx_menu'>";

				Collections.sort(v, new InteractionComparator());

				for (int j=0; j<v.size(); j++) {
					if (j != 0) {
						tmp_content +=  "<li>" + createSingleInxLink(v.elementAt(j), drug_name, i) + "</li>" ;
					} else {
						tmp_content +=  "<li class='first'>" + createSingleInxLink(v.elementAt(j), drug_name, i) + "</li>" ;
					}
				}
				tmp_content += "</menu>";
				inx_count += v.size();
			}
		}
		if (inx_count > 0) { // if any interaction
			content.append(h1 + tmp_content);	
		}
	}

	/**
	 * Passes the group along so checkInteraction can tell which side of each interaction is this
	 * drug's.
	 */
	private void checkGroup(final int id, Vector<Vector<INTERACTION>> importance_vector, final String first_drug, final int first_drug_id) {		
		CGCursor cursor = new CGCursor(database, id);
		Vector<CGVertex> interactions = new Vector<CGVertex>();
		cursor.getVertices(interactions, "interaction");

		for (int i = 0; i < interactions.size(); i++) {
			checkInteraction(interactions.elementAt(i).value, id, importance_vector, first_drug, first_drug_id);
		}
	}

	/**
	 * Adds one INTERACTION per partner drug to the bucket given by the interaction vertex's value;
	 * for example, value 3 lands in bucket 3 under label m_importance[3].
	 */
	private void checkInteraction(final int id, final int group_id, Vector<Vector<INTERACTION>> importance_vector, final String first_drug, final int first_drug_id) {
		CGCursor cursor = new CGCursor(database,id);

		Vector<CGVertex> groups = new Vector<CGVertex>();
		cursor.getVertices(groups, "group");

		//determine group of co-interaction
		int co_inx_id = groups.elementAt(0).value;
		// An interaction links two groups; the one that is not group_id holds the partner drugs.
		// The second group is read only when the first matches.
		if (co_inx_id == group_id)
			co_inx_id = groups.elementAt(1).value;

		//get second drug
		CGCursor second_cursor = new CGCursor(database,co_inx_id);
		Vector<CGVertex> drugs = new Vector<CGVertex>();
		second_cursor.getVertices(drugs, "drug");

		for (int i=0; i < drugs.size(); i++) {
			CGCursor drug_cursor = new CGCursor(database, drugs.elementAt(i).value);
			INTERACTION inx = new INTERACTION();
			inx.first_drug = first_drug;
			inx.first_drug_id = first_drug_id;
			inx.second_drug_id  = drugs.elementAt(i).value;

			if (drug_cursor.getVertex().getVertexType().compareTo("component") != 0) {
				inx.second_drug = drug_cursor.getVertex().toString();
			}	else {
				inx.second_drug = getComponentName(drugs.elementAt(i).value);
			}

			inx.id = id;//add id
			// Entries keep the interaction vertex id, which later serves as the link target and as
			// the dedupe key in the cross report.
			importance_vector.elementAt(cursor.getVertex().value).addElement(inx);

		}
	}

	/**
	 * The href is the interaction id, '#', the anchor, '|' and the bucket index; for example, id
	 * 42, drugs A and B, bucket 2 gives '42#A vs. B|2'. Only the partner's name is shown.
	 */
	private String createSingleInxLink(INTERACTION inx, final String first_drug_name, final int Class){
		final String anchor = first_drug_name + " vs. " + inx.second_drug;
		return "<A HREF='" + inx.id  + "#" + anchor + "|" + Class + "'>" + inx.second_drug + "</A>";
	}

	/**
	 * Same href format, but the link text is the whole 'A vs. B' anchor, because the cross report
	 * has no per-drug heading.
	 */
	private String createCrossInxLink(INTERACTION inx, final int Class){
		final String anchor = inx.first_drug + " vs. " + inx.second_drug;
		return "<A HREF='" + inx.id  + "#" + anchor + "|" + Class + "'>" + anchor + "</A>";
	}

	//Cross interacitons Drug list algo
	private Vector<Vector<INTERACTION>> createImportanceVector() {
		Vector<Vector<INTERACTION>> importance_vector = new Vector<Vector<INTERACTION>>();
		for (int i = 0; i < IMPORTANCE_LEVEL_COUNT; i++) {
			Vector<INTERACTION> tmp = new Vector<INTERACTION>();
			importance_vector.addElement(tmp);
		}
		return importance_vector;
	}

	/**
	 * Tags every interaction reachable from id's groups with id and id's own name as the first
	 * drug. With create false the caller's buckets are extended, which is how the cross report
	 * merges a box's subnames into one drug's buckets.
	 */
	private  Vector<Vector<INTERACTION>> loadImportanceVector(final int id, Vector<Vector<INTERACTION>> importance_vector, boolean create) {
		if (create) {
			importance_vector = createImportanceVector();
		}

		CGCursor cursor = new CGCursor(database, id);
		Vector<CGVertex> groups = new Vector<CGVertex>();
		cursor.getVertices(groups, "group");

		String first_drug = cursor.getVertex().toString();

		for (int i = 0; i < groups.size(); i++) {
			checkGroup(groups.elementAt(i).value, importance_vector, first_drug, id);
		}
		return importance_vector;
	}

	// list that keeps each value only once
	private static final class ArraySet extends ArrayList<Integer> {
		private static final long serialVersionUID = -5667220487976007495L;

		@Override
		public boolean add(final Integer val) {
			// contains is a linear scan, so each add is O(n); insertion order is kept, and that
			// order fixes the order in which drugs are processed.
			if (!this.contains(val)) { 
				super.add(val);
				return true;}
			return false;
		}
	}

	/**
	 * Duplicates already in dest are skipped by ArraySet.add.
	 */
	void setAppend(ArraySet dest, final ArraySet source) {

		for (int val : source) {
			dest.add(val);
		}

	}
	
	/**
	 * Uses the referenced vertex when either the vertex type or the value type is 'reference'.
	 * Each component's referenced vertex id goes into tmp_set so the caller can then treat
	 * components as drugs in their own right.
	 */
	public void checkComponents(final int set_it, StringBuffer header, ArraySet tmp_set)
	{
		CGCursor crs =  new CGCursor(database, set_it);
		String drug_name;

		Vector <CGVertex> components = new Vector<CGVertex>();

		if (crs.getVertex().getVertexType().equals("reference") || crs.getVertex().getValueType().equals("reference")) {
			CGCursor tmp_cursor  = new CGCursor(database, crs.getVertex().value);
			tmp_cursor.getVertices(components, "component");
			drug_name = getDrugName(tmp_cursor);
		}else {
			crs.getVertices(components, "component");
			drug_name = getDrugName(crs);
		}      
		if (components.size() > 0) {//is a combo drug
			header.append("<div class='inx_info'>" + drug_name + " is a combo drug, and has the following components: ");
			for (int i=0; i< components.size(); i++) {
				CGCursor crs1 = new CGCursor(database, components.elementAt(i).id);
				tmp_set.add(new Integer(crs1.getVertex().value));
				CGCursor name_cursor = new CGCursor(database, crs1.getVertex().value);
				String name =  name_cursor.getVertex().toString();
				header.append(name);
				if (i != components.size() - 1) header.append(", ");
			}
			header.append(".</div>");

		}
	}

	/**
	 * Sorted and reference vertices stand for the vertex in their value, so interactions are
	 * looked up there; any other vertex is searched as itself.
	 */
	private int getSearchId(final int set_it) {
		int search_id;

		CGCursor tmp_cursor = new CGCursor(database, set_it);
		String vertex_type = tmp_cursor.getVertex().getVertexType();

		if (vertex_type.equals("sorted") ||vertex_type.equals("reference") ) {
			search_id = tmp_cursor.getVertex().value;
		} else {
			search_id = set_it;
		}		
		return  search_id;
	}

	/**
	 * Works in stages: expand boxes and trade names into subname sets, add combo components as
	 * extra drugs, load each drug's buckets merged with those of its subnames, then pair every
	 * drug with each later one. Repeats are dropped at output by interaction id and unordered drug
	 * pair.
	 */
	private String crossInteractionsReport(final Vector<Integer> drugs) {
		StringBuffer header = new StringBuffer();
		Vector<Vector<Vector<INTERACTION>>> multi_importance_vector = new Vector<Vector<Vector<INTERACTION>>>();
		Vector<Integer> ids = new Vector<Integer>(); //ides of all elements to find interactions

		ArraySet all_drugs = new ArraySet();
		Hashtable<Integer,ArraySet> subnames_map = new Hashtable<Integer,ArraySet>(); // id maps on the ids of its subnames

		int size  = drugs.size();
		for (int e =0; e < size; e++) {
			int it_int = drugs.elementAt(e); 
			all_drugs.add(it_int);

			CGCursor tmp_cursor = new CGCursor(database, it_int);
			// Value 0 marks a box: each sorted child and the parent of that child's referenced
			// vertex become subnames. The result of goToFirstChild is not checked, so the box must
			// have a sorted child.
			if (tmp_cursor.getVertex().value == 0) { //if box cas
				tmp_cursor.goToFirstChild("sorted");
				ArraySet subset = new ArraySet();

				subset.add(new Integer(tmp_cursor.getVertex().id));
				CGCursor tu = new CGCursor(database, tmp_cursor.getVertex().value);
				tu.goUp();
				subset.add(new Integer(tu.getVertex().id));//add real name

				while (tmp_cursor.goNext("sorted")) {
					subset.add(new Integer(tmp_cursor.getVertex().id));
					tu = new CGCursor(database,tmp_cursor.getVertex().value);
					tu.goUp();
					subset.add(new Integer(tu.getVertex().id));// add real name
				}
				subnames_map.put(it_int, subset);				
			}
		}

		ArraySet tmp_set = new ArraySet();
		Iterator<Integer> it = all_drugs.iterator();

		while (it.hasNext()) {
			final int set_it_int  = it.next();
			CGCursor crs =  new CGCursor(database, set_it_int);
			CGCursor tmp_cursor = new CGCursor(database, crs.getVertex().value);
			String vertex_type = tmp_cursor.getVertex().getVertexType();

			// Besides the info line, the trade name's parent drug joins this entry's subnames, so
			// the parent's interactions are merged in later.
			if (vertex_type.equals("trade name") ||vertex_type.equals("canadian trade name") ) {
				header.append(getTradeNameText (tmp_cursor.getVertex().id, vertex_type));

				tmp_cursor.goUp();
				if (subnames_map.containsKey(set_it_int)) {
					subnames_map.get(set_it_int).add(new Integer(tmp_cursor.getVertex().id));	
				} else {
					ArraySet subset = new ArraySet();
					subnames_map.put(set_it_int, subset);
					subnames_map.get(set_it_int).add(new Integer(tmp_cursor.getVertex().id));
				}
			}   
		}
		it = tmp_set.iterator(); // add component to list
		while (it.hasNext()) all_drugs.add(it.next());

		// tmp_set is reused to collect component ids, which are appended only after the loop,
		// because adding to all_drugs while it is being iterated would throw
		// ConcurrentModificationException.
		tmp_set.clear();
		it = all_drugs.iterator();
		while (it.hasNext()) {
			final int set_it_int = it.next();
			checkComponents(set_it_int, header, tmp_set);

			if (subnames_map.containsKey(set_it_int)){
				Iterator<Integer> sit= subnames_map.get(set_it_int).iterator();
				while (sit.hasNext()) {
					checkComponents(sit.next(), header, tmp_set);
				}
			} 	 
		}
		
		// ArraySet drops components that were already selected directly.
		it = tmp_set.iterator(); // add component to list
		while (it.hasNext()) all_drugs.add(it.next());
		
		Vector<Vector<INTERACTION>> tmp;//for each drug
		it = all_drugs.iterator();
		while (it.hasNext()) {
			final int set_it_int = it.next();
			int search_id;
			search_id  = getSearchId(set_it_int);
			
			tmp = new Vector<Vector<INTERACTION>>();
			tmp = loadImportanceVector(search_id, tmp, true);

			if (subnames_map.containsKey(set_it_int)){//if need to add subnames
				Iterator<Integer> sit= subnames_map.get(set_it_int).iterator();
				while (sit.hasNext()) {
					 tmp = loadImportanceVector((getSearchId(sit.next())), tmp, false);
				}
			} 
			// ids and multi_importance_vector grow together, so position k in one describes the
			// same drug as position k in the other.
			multi_importance_vector.addElement(tmp);
			ids.addElement(set_it_int);
		}

		// create result importance vector
		Vector<Vector<INTERACTION>> result_importance_vector = createImportanceVector();
		int i,j;
		// Only pairs with j > i are checked, so each pair of entries is examined once; matches are
		// searched in j's buckets by i's id.
		for (i = 0; i <  ids.size(); i++) { //for each first drug
				// For a box, each subname is matched against later drugs, and names equal to the
				// real drug's name are replaced by the box's sorted name. If drug j is also a box,
				// its real name is replaced by j's sorted name.
				if (subnames_map.containsKey(ids.elementAt(i))) {
					final int subname_id =  ids.elementAt(i);
					final String fake_name = getSortedName(subname_id);
					
					it = 	subnames_map.get(subname_id).iterator();	
					while (it.hasNext()) {
						
						final int real_id = getSearchId(it.next());
						for (j = i +1; j < multi_importance_vector.size(); j++) { 
							
							Vector<pair> cross_interaction = new Vector<pair>();
							interacted (real_id, multi_importance_vector.elementAt(j) ,cross_interaction);
							
							if (cross_interaction.size() > 0) {//have common interactions
							
								CGCursor real_crs = new CGCursor(database, real_id);
								String real_name = getDrugName(real_crs);
								for (int ix = 0 ; ix < cross_interaction.size(); ix++) {
									Integer subname_int = ids.elementAt(j);
									if ( subnames_map.containsKey(subname_int)) {
										String fake_name1 = getSortedName(ids.elementAt(j));
										CGCursor crs = new CGCursor(database, getSearchId(ids.elementAt(j)));
										crs.goUp();
										String real_name1 =	getDrugName(crs);
										
										if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name1))
											cross_interaction.elementAt(ix).second.first_drug = fake_name1;                
										if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name1))
											cross_interaction.elementAt(ix).second.second_drug = fake_name1;                
									}								
									
									if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name))
										cross_interaction.elementAt(ix).second.first_drug = fake_name;                
									if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name))
										cross_interaction.elementAt(ix).second.second_drug =  fake_name;                
									// The pair holds the same INTERACTION object as
									// multi_importance_vector, so the renames above also change it
									// there.
									result_importance_vector.elementAt(cross_interaction.elementAt(ix).first).addElement(cross_interaction.elementAt(ix).second);
								}
								
							}
						} 							
					}					
				}
			for (j = i+1; j< multi_importance_vector.size(); j++) { //not a sorted
				int real_id   = getSearchId(ids.elementAt(i));
				// Skips two entries that resolve to the same search vertex, such as a sorted entry
				// and the drug it references.
				if (real_id != getSearchId(ids.elementAt(j))) {
					Vector<pair> cross_interaction = new Vector<pair>();	
					interacted(getSearchId(ids.elementAt(i)), multi_importance_vector.elementAt(j),cross_interaction);
					if (cross_interaction.size() > 0) {
						for (int ix =0; ix<cross_interaction.size(); ix++) {						
			
							if (subnames_map.containsKey(ids.elementAt(j))) {
								final String fake_name = getSortedName(ids.elementAt(j));
								CGCursor crs = new CGCursor(database, getSearchId(ids.elementAt(i)));
								String real_name = getDrugName(crs);
								if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name))
									cross_interaction.elementAt(ix).second.second_drug =  fake_name;
								if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name))
									cross_interaction.elementAt(ix).second.first_drug =  fake_name; 
							}
							result_importance_vector.elementAt(cross_interaction.elementAt(ix).first).addElement(cross_interaction.elementAt(ix).second);
						}
					}
				}
			}
		}			 
		
		StringBuffer tmp_content = new StringBuffer();
		// Maps an interaction id to the drug-id pairs already printed for it. The map is shared by
		// all buckets, so a pair printed under an earlier bucket is not printed again later.
		Hashtable<Integer, Vector <Pair> > interactions_map = new Hashtable<Integer, Vector <Pair> > ();
		Pair  couple;
		Vector<Pair>  vect;
		Vector<Pair>  vref;
		
		for (i=0; i < result_importance_vector.size(); i++) {
			Vector<INTERACTION> v = result_importance_vector.elementAt(i);
			if (v.size() > 0) {
				tmp_content.append("<div class='inx_class'>" + m_importance.elementAt(i) + "</div>") ;
				tmp_content.append("<menu class='inx_menu'>");

				for (j=0; j<v.size(); j++) {
					final INTERACTION inter = v.elementAt(j);
					
					if (interactions_map.containsKey(inter.id)) {
						vref = interactions_map.get(inter.id);
						boolean exists = false;
						
						for (int k =0; k <vref.size(); k++) {
							final Pair p = vref.elementAt(k);
							// Pairs match in either order, so A with B and B with A count as one
							// row.
							if ((p.first == inter.first_drug_id  && p.second == inter.second_drug_id) || (p.first == inter.second_drug_id && p.second == inter.first_drug_id)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							if (j!=0) {
								tmp_content.append("<li>" + createCrossInxLink(inter, i)+ "</li>");
							} else {
								tmp_content.append("<li class='first'>" + createCrossInxLink(inter, i)+ "</li>");
							}
							couple = new Pair();
							couple.first = inter.first_drug_id;
							couple.second = inter.second_drug_id;
							vref.addElement(couple);
						}
					
					}
					else {					
						if (j!=0) {
							tmp_content.append("<li>" + createCrossInxLink(inter, i)+ "</li>");	
						} else {
							tmp_content.append("<li class='first'>" + createCrossInxLink(inter, i)+ "</li>");	
						}
						
						vect = new Vector<Pair>();
						Pair p = new Pair();
						p.first = inter.first_drug_id;
						p.second = inter.second_drug_id;
						vect.addElement(p);
						interactions_map.put(result_importance_vector.elementAt(i).elementAt(j).id, vect);

					}					
				}
				tmp_content.append("</menu>");
			}          
		}
		//no data
		if (tmp_content.length() == 0) {
			// This also covers an empty selection, where no buckets were ever filled.
			tmp_content = new StringBuffer("<div class='inx_not_found'>No interactions found between selected drugs. Use standard multiple medications precautions.</div>");
		}
		return header + tmp_content.toString();
	}

	// pair of drug ids already listed for an interaction
	private class Pair  {
		int first;
		int second;
	}

	/**
	 * Collects every entry whose first or second drug id is drug_id, as a pair of its bucket index
	 * and the entry itself; the entry is shared, not copied.
	 */
	private void interacted(final int drug_id, Vector<Vector<INTERACTION>> importance_Vector,Vector<pair> cross_interaction) {
		for (int i=0; i< importance_Vector.size(); i++) {
			Vector<INTERACTION> v = importance_Vector.elementAt(i);
			for (int j=0; j< v.size(); j++) {
				final INTERACTION inter = v.elementAt(j);
				if ( (inter.second_drug_id == drug_id) || (inter.first_drug_id == drug_id) ) {
					pair tmp = new pair();
					tmp.first = i;
					tmp.second = inter;
					cross_interaction.addElement(tmp);
				}
			}
		}
	}
}
