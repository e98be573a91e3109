/*
 * Holds a unit name with its multiplier to base units, or a dropdown variant name with its value.
 * toUnit divides and fromUnit multiplies, so multiplier 1000 turns 2 into 2000.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;

class CalculatorUnit {
    public static final CalculatorUnit NEUTRAL = new CalculatorUnit();
    private float multiplier = 1;
    String name;
    float value;

    CalculatorUnit() {
        name = "";
    }

    CalculatorUnit(CGCursor cursor) {
        name = cursor.getVertex().toString();
        if (name == null) name = "";
        if (cursor.goToFirstChild()) {
            // The first child's value holds float bits; without a child, the multiplier stays 1.
            multiplier = CalculatorModel.toFloat((long)cursor.getVertex().value);
            cursor.goUp();
        }

    }

    public String toString() {
        return name;
    }

    public void setMultiplier(long newMult) {
        multiplier = newMult;
    }

    public void setName(String newName) {
        name = newName;
    }

    public float toUnit(float val) {
        return val / multiplier;
    }

    public float fromUnit(float val) {
        return multiplier * val;
    }
}
