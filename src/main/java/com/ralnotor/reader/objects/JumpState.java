package com.ralnotor.reader.objects;

/**
 * Contains booleans describing how a jump was processed.
 */
public class JumpState {
	/** Was the jump handled? */
	public boolean handled;
	/** Do we want only one jump to happen? */ 
	public boolean exclusive;
	
}
