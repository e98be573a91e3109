/*
 * Orders interactions alphabetically by second drug name, ignoring case by lowercasing both names.
 */
package com.ralnotor.reader.models;

import java.util.Comparator;

class InteractionComparator implements Comparator<INTERACTION> {
    public int compare(INTERACTION o1, INTERACTION o2) {
        return  (o1.second_drug.toLowerCase()).compareTo(o2.second_drug.toLowerCase());
    }
}
