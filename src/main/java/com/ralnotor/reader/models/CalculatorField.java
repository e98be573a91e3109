/*
 * Builds one calculator input or result field. The constructor reads a field vertex and its
 * children through the caller's cursor, appends the field's HTML block to the caller's builder,
 * and collects its units or dropdown variants. Later, CalculatorModel sets the raw value and the
 * selected index from the posted form pairs. It calls validateField before isValid and reads
 * getValue, which converts a numeric entry from the selected unit into base units. Min and max are
 * kept in base units and are converted to the selected unit only when compared or shown.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

class CalculatorField {
    private final int id;
    private final String label;
    private final ArrayList<CalculatorUnit> units = new ArrayList<CalculatorUnit>();
    private final boolean noEdit;    // true for dropdown fields, whose value is the selected variant
    /**
     * Limits in base units. Float.MAX_VALUE and Float.MIN_VALUE are sentinels: getMax, getMin and
     * round return them unchanged instead of converting or rounding them.
     */
    private final float min, max;
    private String errorMessage;
    private final boolean resultField;
    private Object value;
    /**
     * Index into units: the chosen dropdown variant, or the chosen unit when there are several. It
     * starts at 0, so the first entry is used until a selection is posted.
     */
    private int selected;
    private final boolean enabled = true;
    private final boolean visible = true;

    /**
     * The cursor must sit on the field vertex on entry, because the caller moves on to the next
     * "field" sibling from wherever it is left. The scale argument only sizes the date button.
     */
    public CalculatorField(CGCursor cursor, StringBuilder builder, float scale) {
        float mx = Float.MAX_VALUE;
        float mn = Float.MIN_VALUE;
        boolean dropdown = false;
        label = cursor.getVertex().toString();
        id = cursor.getVertex().id;
        // Vertex type "result" marks a computed output. It gets a disabled input and result CSS
        // classes instead of field classes.
        if (cursor.getVertex().getVertexType().equals("result"))
            resultField = true;
        else
            resultField = false;

        if (resultField) {
            builder.append("<div class='calculator_result' id='field_" + id + "'>");
            if (label != null)
                builder.append("<div class='calculator_result_title'>" + label + ":</div>");
        } else {
            builder.append("<div class='calculator_field' id='field_" + id + "'>");
            if (label != null)
                builder.append("<div class='calculator_field_title'>" + label + ":</div>");
        }

        builder.append("<table class='calculator_table'><tr class='calculator_tr'>");

        // A "type" child selects the dropdown or date layout. Without one, a numeric text input
        // with optional units and min/max limits is built.
        if (cursor.goToFirstChild("type")) {
            String type = cursor.getVertex().toString();
            if (type.equals("dropdown")) {
                builder.append("<td class='calculator_dropdown'>");
                builder.append("<select name='" + id + "' class='calculator_select'>");
                dropdown = true;
                // Climb back to the field vertex, because the variants are children of the field,
                // not of the type vertex.
                cursor.goUp();
                if (cursor.goToFirstChild("variant")) {
                    // Option values are list indexes 0, 1, 2…, which CalculatorModel.setParameters
                    // later passes to setSelected, so option i maps to units.get(i).
                    int i = 0;
                    do {
                        builder.append("<option value='" + i + "'");
                        CalculatorUnit unit = new CalculatorUnit();
                        unit.name = cursor.getVertex().toString();
                        if (cursor.goToFirstChild("value")) {
                            // The raw int holds either float bits or a plain integer, depending on
                            // the value type. For example, an integer 3 becomes 3.0f.
                            if (cursor.getVertex().getValueType().equals("float"))
                                unit.value = Float.intBitsToFloat(cursor.getVertex().value);
                            else
                                unit.value = (float) cursor.getVertex().value;

                            cursor.goUp();
                        }
                        builder.append(">" + unit.name + "</option>");
                        units.add(unit);
                        i++;
                    } while (cursor.goNext("variant"));
                    cursor.goUp();
                }
                builder.append("</select>");
                builder.append("</td>");
            } else if (type.equals("date")) {
                builder.append("<td class='calculator_text_with_units'>");
                builder.append("<input type='text' name='" + id + "_date' id='input_" + id + "' disabled style='width:100%'>");
                builder.append("</td>");
                if (resultField)
                    builder.append("<td>month.day.year</td>");
                else {
                    // Button width is divided by the WebView scale. For example, a width of 96 at
                    // scale 1.5 is written as 64.
                    int bookmark_button_width = (int) (Manager.getInstance().getButtonWidth() / scale);
                    builder.append("<td class='calculator_units'>");
                    builder.append("<a class='image_link' href='date_" + id + "'><img name='bookmar_image_button' src='file:///android_asset/bookmark_edit.png' width='" + bookmark_button_width + "'></a>");
                    builder.append("</td>");
                }
                cursor.goUp();
            }
        } else {
            if (cursor.goToFirstChild("unit")) {
                do {
                    CalculatorUnit unit = new CalculatorUnit(cursor);
                    units.add(unit);
                } while (cursor.goNext("unit"));
                cursor.goUp();
            }
            int size = units.size();
            if (size > 0)
                builder.append("<td class='calculator_text_with_units'>");
            else
                builder.append("<td class='calculator_text'>");
            // The input name is the bare field id, matching the "(\d+)=" pairs parsed by
            // CalculatorModel.setParameters. Editable inputs filter keystrokes through the page's
            // validate and checkBackspace scripts.
            builder.append("<input type='text' name='" + id + "' id='input_" + id + "' " + (resultField ? "disabled" : "onkeypress='validate(event,this)' onkeydown='checkBackspace(event)'") + " style='width:100%'>");
            builder.append("</td>");
            if (size > 0) {
                builder.append("<td class='calculator_units'>");
                // A single unit is shown as plain text. Several units become a select whose option
                // index is posted as "<id>_units", or as "<id>_result_units" for results.
                if (units.size() == 1) {
                    builder.append(units.get(0).name);
                } else {
                    // Changing a result's unit calls gather, so values are recomputed in the new
                    // unit. Changing an input's unit hides the results that are now stale.
                    builder.append("<select name='" + id + (resultField ? "_result" : "") + "_units' style='width:100%' id='select_" + id + "'" + (resultField ? " onchange='gather()'" : " onchange='window.calc.hideResults()'") + ">");
                    for (int i = 0; i < size; i++) {
                        CalculatorUnit unit = units.get(i);
                        builder.append("<option value='" + i + "'>" + unit.name + "</option>");
                    }
                    builder.append("</select>");
                }
                builder.append("</td>");
            }
            // Limits are stored as float bits in the vertex value and decoded by
            // CalculatorModel.toFloat.
            if (cursor.goToFirstChild("max")) {
                CGVertex vertex = cursor.getVertex();
                mx = CalculatorModel.toFloat((long)vertex.value);
                cursor.goUp();
            }
            if (cursor.goToFirstChild("min")) {
                CGVertex vertex = cursor.getVertex();
                mn = CalculatorModel.toFloat((long)vertex.value);
                cursor.goUp();
            }
        }

        // The final fields are assigned once here from the locals, so every layout branch leaves
        // them set.
        min = mn;
        max = mx;
        noEdit = dropdown;
        builder.append("</tr></table>");
        builder.append("</div></div>");
    }

    public boolean isVisible() {
        return true;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isResult() {
        return resultField;
    }

    public void setValue(Object val) {
        value = val;
    }

    public void setSelected(int val) {
        selected = val;
    }

    public boolean isVariant() {
        return noEdit;
    }

    /**
     * Returns the numeric value of the chosen variant, or 0 for fields that are not dropdowns.
     * CalculatorModel.checkVersion matches these values against the version conditions.
     */
    public float getVariantValue() {
        if (!isVariant()) return 0;
        return units.get(selected).value;
    }

    /**
     * Dropdowns always count as valid. Other fields need a value and a null errorMessage, so
     * validateField must run first; otherwise a stale message decides the result.
     */
    public boolean isValid() {
        if (isVariant()) return true;
        if (value == null) return false;
        return errorMessage == null;
    }

    /**
     * Rebuilds errorMessage from the current value, comparing it against limits converted to the
     * selected unit. For example, a base-unit min of 10 with multiplier 1000 becomes 0.01, so an
     * entry of 0.005 is rejected. Date values skip the bounds check.
     */
    public void validateField() {
        errorMessage = null;
        if (isVariant()) return;
        String error = null;
        if (value == null)
            error = "Please enter a value for " + label + ".";
        else {
            if (value instanceof Float) {
                float val = ((Float) value).floatValue();
                if (val < getMin())
                    error = label + " cannot be lower than " + round(getMin()) + " " + getSelectedUnit() + ".";
                else if (val > getMax())
                    error = label + " cannot be greater than " + round(getMax()) + " " + getSelectedUnit() + ".";
            }
        }
        errorMessage = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Falls back to the neutral unit (multiplier 1, empty name) when the field has no units, so
     * conversions and messages need no special case.
     */
    private CalculatorUnit getSelectedUnit() {
        return units.size() == 0 ? CalculatorUnit.NEUTRAL : units.get(selected);
    }

    /**
     * A numeric text entry is converted to base units through the selected unit; for example, 2.5
     * with multiplier 1000 gives 2500. Dates pass through unchanged, and a missing value yields 0.
     */
    public Object getValue() {
        Object ret;
        if (noEdit)
            ret = isVariant() ? new Float(units.get(selected).value)
                    : new Float(0);
        else {
            ret = 0f;
            if (value != null) {
                if (value instanceof Float) {
                    float val = ((Float) value).floatValue();
                    ret = getSelectedUnit().fromUnit(val);
                } else if (value instanceof Date)
                    ret = value;
            }
        }
        return ret;
    }

    private float round(float val) {
        if (val == Float.MAX_VALUE || val == Float.MIN_VALUE) return val;
        // Rounds up to two decimals through the decimal string, so 3.141 becomes 3.15.
        return new BigDecimal(Float.toString(val)).setScale(2, RoundingMode.CEILING).floatValue();
    }

    public float getMax() {
        // Converts the base-unit limit into the selected unit unless it is the no-limit sentinel.
        return max == Float.MAX_VALUE ? max : getSelectedUnit().toUnit(max);
    }

    public float getMin() {
        return min == Float.MIN_VALUE ? min : getSelectedUnit().toUnit(min);
    }
}
