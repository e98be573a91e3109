/*
 * Plain data holder for a pair of drugs, by name and id.
 */
package com.ralnotor.reader.models;

class INTERACTION {
    int id;
    String first_drug;
    String second_drug;
    int first_drug_id;
    int second_drug_id;
}
