/*
 * Drives a calculator page shown in a WebView. setParameters(int, WebView) reads the calculator
 * vertex from the database and builds the form HTML with its page scripts. It creates one
 * CalculatorField per input and per result. The page's gather script sends form pairs to
 * setParameters(String), which stores values and selections and validates the fields. calculate
 * then evaluates formulas, either from the first version whose conditions match the dropdown
 * choices or from every result. It writes the values into the page and shows the result blocks.
 * All page updates are posted through handler to webView, so both must be set before calculate,
 * isValid or hideResults run.
 */
package com.ralnotor.reader.models;

import android.os.Handler;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorModel {
    private WebView webView;
    private Handler handler;
    private final CGDB database;
    private final StringBuilder html;
    private String calculatorTitle, info, referenceRange, errorMessage;
    private int calculatorId;
    /**
     * calculated is set on load. resultVisible lets hideResults skip work when nothing is shown.
     * reports records whether a "report" child exists.
     */
    private boolean calculated, resultVisible, reports;
    private final ArrayList<CalculatorField> fields;
    /**
     * Result fields keyed by result vertex id and filled by getResultFor, so each result vertex
     * gets exactly one field and one HTML block.
     */
    private final Hashtable<Integer, CalculatorField> results;

    public CalculatorModel(CGDB db) {
        database = db;
        html = new StringBuilder();
        fields = new ArrayList<CalculatorField>();
        results = new Hashtable<Integer, CalculatorField>();
    }

    public String getTitle() {
        return calculatorTitle;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public String getHTML() {
        return html.toString();
    }

    /**
     * Ids that are not calculator vertices are ignored, leaving the previous state intact. The
     * build order matters because each field appends to html as it is constructed: scripts, form
     * opening, title, input fields, then result blocks.
     */
    public void setParameters(int calcID, WebView webView) {
        final CGCursor cursor = new CGCursor(database, calcID);
        if (!cursor.getVertex().getVertexType().equals("calculator")) return;

        this.webView = webView;
        // Clears the previous page and field state, so loading a calculator starts fresh.
        html.setLength(0);
        calculatorId = calcID;
        fields.clear();
        results.clear();
        calculatorTitle = cursor.getVertex().toString();
        if (cursor.goToFirstChild("info")) {
            info = cursor.getVertex().toString();
            cursor.goUp();
        }

        if (cursor.goToFirstChild("reference range")) {
            referenceRange = cursor.getVertex().toString();
            cursor.goUp();
        }

        calculated = true;
        reports = false;
        if (cursor.goToFirstChild("report")) {
            reports = true;
            cursor.goUp();
        }

        html.append(HTMLMediator.getCSSPath());

        // gather collects named form elements with non-empty values, skipping unchecked boxes and
        // radios. It joins them as URL-encoded name=value pairs with "&" and passes the result to
        // window.calc.calculate. validate trims the typed text until it matches an optional minus,
        // digits and an optional decimal part; for example, "1.2." loses its last dot. An accepted
        // key press hides results, as backspace does in checkBackspace.
        String gatherJS = "<script type=\"text/javascript\" language=\"JavaScript\">" +
                "function gather()" +
                "{" +
                "var elements = document.forms[0].elements;" +
                "var pairs = [];" +
                "var regexp = /%20/g;" +
                "for(i = 0; i < elements.length; i++) " +
                "{" +
                "var name = elements[i].name;" +
                "var value = elements[i].value;" +
                "if (!value || (elements[i].type=='radio' && elements[i].checked == false))" +
                "{" +
                "    continue;" +
                "}" +
                "if(elements[i].type=='checkbox' )" +
                "{" +
                "    if(elements[i].checked == false)" +
                "{" +
                "        continue;" +
                "    }" +
                "}" +
                "if(!name || name == '' || (elements[i].type=='text' && value=='' ))" +
                "{" +
                "    continue;" +
                "}" +
                "var pair = encodeURIComponent(name).replace(regexp,\"+\") + '=' +encodeURIComponent(value).replace(regexp,\"+\");" +
                "pairs.push(pair);" +
                "}" +
                "window.calc.calculate(pairs.join('&'));" +
                "return true;" +
                "}" +

                "function checkBackspace(event)" +
                "{" +
                "var theEvent = event || window.event;" +
                "var key = theEvent.keyCode || theEvent.which;" +
                "if(key==8){" +
                "window.calc.hideResults();" +
                "}" +
                "}" +

                "function validate(event, element)" +
                "{" +
                "var theEvent = event || window.event;" +
                "var key = theEvent.keyCode || theEvent.which;" +
                "if(key==8){" +
                "return;" +
                "}" +
                "key = String.fromCharCode( key );" +
                "var value = element.value+key;" +
                "var update = false;" +
                "while(value && !value.match(/^[-]?\\d*\\.?\\d*$/))" +
                "{" +
                "    value = value.substr(0, value.length-1);" +
                "    update = true;" +
                " }" +
                " " +
                " if(update)" +
                "{" +
                "       element.value = value;" +
                "       theEvent.returnValue = false;" +
                "       theEvent.preventDefault();" +
                "  }else" +
                "  window.calc.hideResults();" +
                "  return !update;" +
                "}" +
                "</script>";
        html.append(gatherJS);
        html.append("<div class='calculator'><form action='' onSubmit='return false'>");

        if (cursor.goToFirstChild("formula text")) {
            String text = cursor.getVertex().toString();
            if (text != null) html.append("<div class='calculator_title'>" + text + "</div>");
            cursor.goUp();
        }

        if (cursor.goToFirstChild("field")) {
            do {
                // Each constructor reads the current "field" vertex and appends its block to html,
                // leaving the cursor for goNext.
                CalculatorField field = new CalculatorField(cursor, html, webView.getScale());
                fields.add(field);
            } while (cursor.goNext("field"));
            cursor.goUp();
        }

        // Result blocks are created here through getResultFor, so they exist in html and in
        // results before any calculation looks them up.
        if (cursor.goToFirstChild("result")) {
            html.append("<a name='results'></a>");
            do {
                getResultFor(cursor.getVertex().id);
            } while (cursor.goNext("result"));
            cursor.goUp();
        }

        html.append("</form></div>");
    }


    /**
     * Posts a class change that marks each field as an error or as normal. The return value
     * depends only on errorMessage from the last setParameters(String).
     */
    public boolean isValid() {

        final int size = fields.size();
        for (int i = 0; i < size; i++) {
            final CalculatorField field = fields.get(i);
            if (!field.isValid()) {
                handler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:document.getElementById('field_" + field.getId() + "').className='calculator_field_error'");
                    }
                });
            } else
                handler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:document.getElementById('field_" + field.getId() + "').className='calculator_field'");
                    }
                });
        }
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isCalculated() {
        return calculated;
    }

    /**
     * Vertex values carry float bits in their low 32 bits. For example, 0x3F800000 decodes to 1.0.
     */
    static float toFloat(long a) {
        return Float.intBitsToFloat((int)a);
    }

    public int getCalculatorId() {
        return calculatorId;
    }

    public boolean hasReports() {
        return reports;
    }

    /**
     * Every result formula is evaluated in order, and each one sees the field values and the
     * outputs of the earlier formulas. A report is then chosen and its markers are filled in.
     */
    public String getReport() {

        // first get results from formula fields
        ArrayList<Object> fieldValues = new ArrayList<Object>(fields.size()),
                formulaValues = new ArrayList<Object>();
        for (int i = 0; i < fields.size(); i++) {
            Object val = fields.get(i).getValue();
            fieldValues.add(val);
        }
        CGCursor cursor = new CGCursor(database, calculatorId);
        if (cursor.goToFirstChild("result")) {
            do {
                if (cursor.goToFirstChild("formula")) {
                    formulaValues.add(Utils.executeFormula(cursor.getVertex().toString(), fieldValues, formulaValues));
                    cursor.goUp();
                }
            } while (cursor.goNext("result"));
            cursor.goUp();
        }

        // The report index defaults to 0. An optional "report formula" chooses another and its
        // float result is truncated, so 1.7 selects report 1.
        int which = 0;

        if (cursor.goToFirstChild("report formula")) {
            which = (int) ((Float) Utils.executeFormula(cursor.getVertex().toString(), fieldValues, formulaValues)).floatValue();
            cursor.goUp();
        }

        cursor.goToNthChild(which, "report");
        String report = cursor.getVertex().toString(), marker;
        // The markers %fN% and %oN% are replaced by the N-th field value or formula output,
        // counting from 1; for example, "%f2%" inserts fieldValues.get(1). Any other marker is
        // passed by advancing one character, and an unpaired percent sign ends the scan.
        int index = report.indexOf('%'), index2, num;
        while (index >= 0) {
            index2 = report.indexOf('%', index + 1);
            if (index2 < 0) break;
            marker = report.substring(index + 1, index2);
            if (marker.charAt(0) == 'f') {
                num = Integer.parseInt(marker.substring(1));
                report = report.substring(0, index) + fieldValues.get(num - 1) + report.substring(index2 + 1);
            } else if (marker.charAt(0) == 'o') {
                num = Integer.parseInt(marker.substring(1));
                report = report.substring(0, index) + formulaValues.get(num - 1) + report.substring(index2 + 1);
            } else index++;
            // The search resumes at the replacement point, so inserted text containing a percent
            // sign is scanned again.
            index = report.indexOf('%', index);
        }

        return "<div class='calculator_report'>" + report + "</div>";
    }

    /**
     * Versions are tried in order, and only the first whose conditions match is executed. Without
     * versions, every result that has a formula runs. vals collects the formula outputs so later
     * formulas can read earlier ones.
     */
    public void calculate() {
        ArrayList<CalculatorField> res = new ArrayList<CalculatorField>();
        CGCursor cursor = new CGCursor(database, calculatorId);
        ArrayList<Object> vals = new ArrayList<Object>();
        if (cursor.goToFirstChild("version")) {
            do {
                if (checkVersion(cursor)) {
                    res = executeVersion(cursor, vals);
                    break;
                }
            } while (cursor.goNext("version"));
        } else {
            res = new ArrayList<CalculatorField>();
            if (cursor.goToFirstChild("result")) {
                do {
                    if (cursor.goToFirstChild("formula")) {
                        res.add(executeFormula(cursor.getVertex().id, vals));
                        cursor.goUp();
                    }
                } while (cursor.goNext("result"));
            }
        }
        showResults(res);
    }

    /**
     * Gathers the values of all dropdown choices. Each child of the version must reference a
     * vertex whose id equals one remaining choice value, which is then removed, or it must
     * reference a formula. The version matches only if every choice is consumed. For example,
     * choices {3, 7} match conditions 3 and 7, but a version with only condition 3 fails.
     */
    private boolean checkVersion(CGCursor cursor) {
        ArrayList<Float> list = new ArrayList<Float>();
        synchronized (fields) {
            for (int i = 0; i < fields.size(); i++) {
                CalculatorField field = fields.get(i);
                if (field.isVariant())
                    list.add(new Float(field.getVariantValue()));
            }
        }

        if (cursor.goToFirstChild()) {
            do {
                CGVertex con = cursor.getVertex();
                CGVertex var = new CGVertex(database, con.value);
                if (!list.remove(new Float(var.id)) && !var.getVertexType().equalsIgnoreCase("formula")) {
                    cursor.goUp();
                    return false;
                }
            } while (cursor.goNext());

            cursor.goUp();
        }
        return list.isEmpty();
    }

    /**
     * Shows the blocks for the results just computed; their values were already written by
     * executeFormula.
     */
    private void showResults(ArrayList<CalculatorField> fields) {
        final int size = fields.size();
        for (int i = 0; i < size; i++) {
            final CalculatorField field = fields.get(i);
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:document.getElementById('field_" + field.getId() + "').style.display='block'");
                }
            });
        }
        resultVisible = true;
    }

    /**
     * Hides every known result block, whether or not it was shown by the last calculation. The
     * page scripts call this on edits, and it returns early when nothing is visible.
     */
    public void hideResults() {
        if (!resultVisible)
            return;

        Enumeration<Integer> en = results.keys();
        while (en.hasMoreElements()) {
            final int key = en.nextElement();
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:document.getElementById('field_" + key + "').style.display='none'");
                }
            });
        }
        resultVisible = false;
    }

    /**
     * Children of a version are references. Only those pointing to formula vertices run, in child
     * order; the others are the conditions checkVersion already tested.
     */
    private ArrayList<CalculatorField> executeVersion(CGCursor cursor, ArrayList<Object> output) {
        ArrayList<CalculatorField> fields = new ArrayList<CalculatorField>();
        if (cursor.goToFirstChild()) {
            do {
                CGVertex vert = new CGVertex(database, cursor.getVertex().value);
                if (vert.getVertexType().equals("formula"))
                    fields.add(executeFormula(vert.id, output));
            } while (cursor.goNext());
            cursor.goUp();
        }
        return fields;
    }

    /**
     * Runs the formula vertex with the current field values and the outputs so far, then appends
     * its output. It stores the output on the result field that is the formula's parent. Reading
     * it back through getValue applies the selected unit, and dates are formatted as MM.dd.yyyy
     * before being written into the page input.
     */
    private CalculatorField executeFormula(int id, ArrayList<Object> output) {
        CGVertex vert = new CGVertex(database, id);
        final int size = fields.size();
        ArrayList<Object> input = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) {
            input.add(fields.get(i).getValue());
        }
        Object val = Utils.executeFormula(vert.toString(), input, output);
        output.add(val);
        final CalculatorField result = getResultFor(vert.parent_id);
        result.setValue(val);

        val = result.getValue();
        if (val instanceof Date) val = DateFormat.format("MM.dd.yyyy", (Date) val);
        final Object value = val;
        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:document.getElementById('input_" + result.getId() + "').value='" + value + "'");
            }
        });

        return result;
    }

    /**
     * Returns the cached field for a result vertex id. Creating a new one also appends its HTML
     * block to html.
     */
    private CalculatorField getResultFor(int id) {
        CalculatorField field;
        if (results.containsKey(id)) {
            field = results.get(id);
        } else {
            CGCursor cursor = new CGCursor(database, id);
            field = new CalculatorField(cursor, html, webView.getScale());
            results.put(id, field);
        }
        return field;
    }

    public String getInfo() {
        return info;
    }

    public String getReferenceRange() {
        return referenceRange;
    }

    public String getCalculatorTitle() {
        return calculatorTitle;
    }

    /**
     * Parses the pairs sent by gather. The names are "<id>" for values, "<id>_units" for unit
     * choices, "<id>_date" for dates and "<id>_result_units" for result unit choices. All field
     * values are cleared first, so omitted inputs count as missing. A parse failure sets
     * errorMessage and returns at once; otherwise the first invalid field's message is kept.
     */
    public void setParameters(String params) {
        String[] pairs = params.split("&");
        Pattern pat = Pattern.compile("(\\d+)(_result)?(_units)?(_date)?=(.+)"),
                datePat = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher match = null, dateMatch;
        CalculatorField field = null;
        final int size = fields.size();
        int id;
        for (int j = 0; j < size; j++) {
            field = fields.get(j);
            field.setValue(null);
        }
        errorMessage = null;
        for (int i = 0; i < pairs.length; i++) {
            match = pat.matcher(pairs[i]);
            if (match.matches()) {
                id = Integer.parseInt(match.group(1));
                float value = 0;
                Date date = null;
                try {
                    // Dates must be month.day.year. The calendar is lenient, so an impossible day
                    // such as day 30 of month 2 rolls into month 3. The read-back mismatch then
                    // flags it, while the rolled date is still stored.
                    if (match.group(4) == null) {
                        value = Float.parseFloat(match.group(5));
                    } else {
                        dateMatch = datePat.matcher(match.group(5));
                        if (!dateMatch.matches()) {
                            errorMessage = "Date is in wrong format!";
                            return;
                        }
                        int month = Integer.parseInt(dateMatch.group(1)) - 1;
                        int day = Integer.parseInt(dateMatch.group(2));
                        int year = Integer.parseInt(dateMatch.group(3));
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.set(year, month, day);
                        int m = calendar.get(Calendar.MONTH);
                        int d = calendar.get(Calendar.DATE);
                        int y = calendar.get(Calendar.YEAR);
                        if (d != day || m != month || y != year)
                            errorMessage = "Date is wrong!";
                        date = calendar.getTime();
                    }
                } catch (NumberFormatException e) {
                    errorMessage = "The number is in the wrong format.";
                    return;
                }

                // Pairs without both "_result" and "_units" target input fields. A date sets the
                // value. A bare name sets the value, or the variant index for dropdowns. "_units"
                // sets the selected unit. "<id>_result_units" selects the unit of a result field.
                if (match.group(2) == null || match.group(3) == null) {
                    for (int j = 0; j < size; j++) {
                        field = fields.get(j);
                        if (field.getId() == id) {
                            if (match.group(4) != null) {
                                field.setValue(date);
                            } else if (match.group(3) == null) {
                                if (field.isVariant()) {
                                    field.setSelected((int) value);
                                } else
                                    field.setValue(value);
                            } else
                                field.setSelected((int) value);
                            break;
                        }
                    }
                } else {
                    field = results.get(id);
                    field.setSelected((int) value);
                }
            }
        }

        for (int i = 0; i < size; i++) {
            field = fields.get(i);
            field.validateField();
            if (!field.isValid()) {
                errorMessage = field.getErrorMessage();
                break;
            }
        }

    }

}
