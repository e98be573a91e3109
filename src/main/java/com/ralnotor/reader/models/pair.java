/*
 * Holds an int first together with an INTERACTION second.
 */
package com.ralnotor.reader.models;

class pair {
	INTERACTION second;
	int first;
}
