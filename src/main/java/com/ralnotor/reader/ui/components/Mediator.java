package com.ralnotor.reader.ui.components;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.HashMap;

/**
 * An object designated to there to act as a central
 * Mediator for the application to communicate between
 * different classes.
 * Specifically user action that needs to be passed through here:
 * Any GUI event performed that changes the GUI
 * A cgid recieved that needs to pass through here
 * the case of search which calls the search controller and from there to the gui
 *
 */
abstract public class Mediator {
	/**
	 * performs a jump to the given link
	 * @return - whether the jump was performed
	 */
	public abstract boolean lowLevelJump(JumpLink link, JumpState state);
	
	public abstract void init();
	
	/**
	 * to be called when no jump link exists or when an artificial history is resetted (ex when a jumplist is picked)
	 * 
	 */
	public abstract void contextReset();
	
	/**
	 * For when a javascript jump is completed
	 */
	public void postLowLevelJump() {
		
	}
	
	/**
	 * creates the parameters map of a mediator
	 * @return - the parameters
	 */
	final protected HashMap<String, String> createParamMap() {
		// A fresh map on every call, so callers may add entries without affecting other callers.
		return new HashMap<String, String> ();
	}
	
	/**
	 * The map gets a "label" entry only when a CGDB instance exists and cgid is strictly between 0
	 * and the vertex count. A cgid of 0, a negative cgid or one at or past the count yields an
	 * empty map.
	 */
	protected HashMap<String, String> createParamMap(int cgid) {
		HashMap<String, String> map = createParamMap();
		final CGDB data = CGDB.getInstance();
        if (data != null) {
        	if(cgid > 0 && cgid < data.getVertexCount()) {
        		final CGVertex v = new CGVertex(data, cgid);
        		final String label = v.toString();
        		map.put("label", label);
        	}
        }
        return map;
	}
	
}
