/*
 * Static helpers for the reader app: a network check, a postfix formula evaluator, icon lookup,
 * color parsing, density conversion, screen size and tablet detection, and a persistent device
 * identifier. executeFormula walks a space-separated postfix expression on a stack of Float, Date
 * or null values, and hands 'q' and 'o' references to getValueFor to fetch variables and earlier
 * outputs. The display helpers share lazily filled static caches (tablet, deviceType, metrix,
 * currentDensity); each keeps its first computed value for the rest of the process. Every helper
 * that touches the device reads its context from Manager.getInstance(), so that context must be
 * set before they are called.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * A static class, containing misces
 * 
 */
public class Utils
{    
    /**
     * true/false
     */
    private static Boolean tablet = null;

    /**
     * phone/tablet
     */
    private static String deviceType = null;

    /**
     * DisplayMetrics
     */
    private static DisplayMetrics metrix = null;

    /**
     * Current device density
     */
    private static int currentDensity = 0;
    
    /**
     * Returns true when the mobile, Wi-Fi or currently active network is connected or connecting;
     * a missing NetworkInfo counts as not connected, and any exception during the query is logged
     * and yields false.
     */
    public static boolean isInternetAvailable()
    {
        boolean result = false;
        
        try
        {
            RALNOTORLogger.d("UTILS", "Checking internet connection");

            ConnectivityManager conMan = (ConnectivityManager)Manager.
                    getInstance().getContext().getSystemService(Context.
                    CONNECTIVITY_SERVICE);
            
            // getNetworkInfo gives null when the device lacks that network type, which the null
            // checks below treat as disconnected.
            NetworkInfo mobileNet = conMan.
                    getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            NetworkInfo wifiNet = conMan.
                    getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            
            // The active network is checked as well, so a connection of a type other than mobile
            // or Wi-Fi also counts.
            NetworkInfo defaultNet = conMan.getActiveNetworkInfo();
            
            boolean mobileRes = mobileNet == null ? false : 
                mobileNet.isConnectedOrConnecting();
            
            boolean wifiRes = wifiNet == null ? false : 
                wifiNet.isConnectedOrConnecting();
            
            boolean activeRes = defaultNet == null ? false : 
                defaultNet.isConnectedOrConnecting();
            
            RALNOTORLogger.d("UTILS", String.format(
                    "Mobile: %b, WiFi %b, DF %s", mobileRes, wifiRes, defaultNet == null ? "null": defaultNet.toString()));
            
            // One connected or connecting network is enough for a true result.
            if (wifiRes || mobileRes || activeRes)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            RALNOTORLogger.e("UTILS", "Unable to check internet connection", e);
        }

        return result;
    }

    /**
     * Executes a space separated postfix formula on a given list of
     * variables, formula is assumed to be correct
     * 
     * @param form
     *            formula
     * @param values
     *            array of variables
     * @return result of the formula
     */
    public static Object executeFormula(String form, ArrayList<?> values)
    {
        // Passes no previous outputs, so formulas evaluated through this overload should not
        // contain 'o' references.
        return executeFormula(form, values, null);
    }

    /**
     * Executes a space separated postfix formula on a given list of
     * variables and previous outputs.
     * 
     * @param form
     *            formula
     * @param values
     *            array of variables
     * @param output
     *            previous outputs, referenced by 'o'
     * @return result of the formula
     */
    @SuppressWarnings("unchecked")
    public static Object executeFormula(String form, ArrayList<?> values,
            ArrayList<?> output)
    {
        // Holds the operand of sqrt between popping it and pushing the root.
        float tempO = 0;

        Object operand1;
        Object operand2;

        // Entries are Float, Date or null; most operators push null when an operand is null, so a
        // missing value carries through to the result instead of failing.
        Stack<Object> stack = new Stack<Object>();

        // StringTokenizer treats runs of spaces as one separator, so "3  4 +" reads the same as "3
        // 4 +".
        StringTokenizer tokenizer = new StringTokenizer(form, " ");

        while (tokenizer.hasMoreElements())
        {
            String part = tokenizer.nextToken();

            // Dispatch uses only the first character, so any token starting with 'l' takes a log,
            // and tokens starting with '-', '*', '/' or '^' can be numbers as well as operators.
            switch (part.charAt(0))
            {
            // A 'q' token such as "q2f3" names a table value, which getValueFor resolves.
            case 'q':
            {
                stack.push(getValueFor(part, values, output));
                break;
            }
            case '-':
            {
                boolean isFloat = false;
                
                Float valFloat = null;

                // A '-' token is first tried as a number, so "-2.5" pushes -2.5 and only a token
                // that does not parse, such as a bare "-", subtracts.
                try
                {
                    valFloat = Float.parseFloat(part);
                    isFloat = true;
                }
                catch (NumberFormatException nfe)
                {
                }

                if (isFloat)
                {
                    stack.push(valFloat);
                    break;
                }

                // The top of the stack is the right operand: for "10 4 -", o1 is 4 and o2 is 10.
                Object o1 = stack.pop();
                Object o2 = stack.pop();

                // Date arithmetic: a Date and a number of seconds give an earlier Date, and two
                // Dates give their difference in seconds.
                if (o1 instanceof Date || o2 instanceof Date)
                {
                    if (o1 == null || o2 == null)
                    {
                        stack.push(null);
                        break;
                    }
                    
                    Date date1 = null, date2 = null, dateRes = null;
                    Float secs = null;

                    // Whichever operand is a Date becomes the base, so the seconds are subtracted
                    // from the Date whichever side the number was on.
                    if (o1 instanceof Date)
                    {
                        date1 = (Date) o1;
                        
                        dateRes = date1;
                    }
                    else
                        secs = (Float) o1;
                    
                    if (o2 instanceof Date)
                    {
                        date2 = (Date) o2;
                        
                        dateRes = date2;
                    }
                    else
                        secs = (Float) o2;

                    if (secs != null)
                    {
                        GregorianCalendar gcal = new GregorianCalendar();
                        gcal.setTime(dateRes);
                        // Fractional seconds are truncated by intValue, so subtracting 90.7 moves
                        // the Date back 90 seconds.
                        gcal.add(Calendar.SECOND, -secs.intValue());
                        
                        stack.push(gcal.getTime());
                    }
                    else
                    {
                        // The left Date minus the right Date, in milliseconds, is divided as a
                        // long, so a gap of 90,500 ms gives 90.
                        stack.push(new Float((date2.getTime() - date1.
                                getTime()) / 1000L));
                    }
                    
                    break;
                }

                if (o1 == null || o2 == null)
                {
                    stack.push(null);
                    break;
                }

                float val1 = (Float) o1;
                float val2 = (Float) o2;

                // Left minus right: "10 4 -" pushes 6.
                stack.push(new Float(val2 - val1));
                break;
            }
            case '+':
            {
                Object o1 = stack.pop();
                Object o2 = stack.pop();

                // A Date plus a number of seconds, in either order, gives a later Date; the
                // seconds are truncated to whole seconds by intValue.
                if (o1 instanceof Date || o2 instanceof Date)
                {
                    if (o1 == null || o2 == null)
                    {
                        stack.push(null);
                        break;
                    }

                    Date date = null;
                    Float secs = null;

                    if (o1 instanceof Date)
                        date = (Date) o1;
                    else
                        secs = (Float) o1;
                    
                    if (o2 instanceof Date)
                        date = (Date) o2;
                    else
                        secs = (Float) o2;
                    
                    GregorianCalendar gcal = new GregorianCalendar();
                    gcal.setTime(date);
                    gcal.add(Calendar.SECOND, secs.intValue());
                    
                    stack.push(gcal.getTime());
                    break;
                }

                if (o1 == null || o2 == null)
                {
                    stack.push(null);
                    break;
                }

                float val1 = (Float) o1;
                float val2 = (Float) o2;

                // Plain addition: "3 4 +" pushes 7.
                stack.push(new Float(val1 + val2));
                break;
            }
            case '*':
            {
                // Longer tokens are parsed as plain numbers
                if (part.length() != 1)
                {
                    stack.push(Float.valueOf(part));
                    break;
                }

                // A bare "*" pops two values and multiplies them.
                operand1 = stack.pop();
                operand2 = stack.pop();

                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;
                float res = 0;

                // For a one-character "*" token only the '*' branch matches, so "3 4 *" pushes 12.
                switch (part.charAt(0))
                {
                case '+':
                    res = val2 + val1;
                    break;
                case '-':
                    res = val2 - val1;
                    break;
                case '*':
                    res = val2 * val1;
                    break;
                case '/':
                    res = val2 / (val1 == 0 ? 1 : val1);
                    break;
                case '^':
                    res = (float) StrictMath.pow(val2, val1);
                    break;
                }

                stack.push(new Float(res));
                break;
            }
            case '/':
            {
                // Longer tokens are parsed as plain numbers
                if (part.length() != 1)
                {
                    stack.push(Float.valueOf(part));
                    break;
                }

                // A bare "/" divides the second value from the top by the top value.
                operand1 = stack.pop();
                operand2 = stack.pop();

                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;
                float res = 0;

                switch (part.charAt(0))
                {
                case '/':
                    // A zero divisor is replaced by 1, so "6 0 /" pushes 6 while "6 3 /" pushes 2.
                    res = val2 / (val1 == 0 ? 1 : val1);
                    break;
                case '^':
                    res = (float) StrictMath.pow(val2, val1);
                    break;
                }

                stack.push(new Float(res));
                break;
            }
            case '^':
            {
                // Longer tokens are parsed as plain numbers
                if (part.length() != 1)
                {
                    stack.push(Float.valueOf(part));
                    break;
                }

                // A bare "^" raises the second value from the top to the power of the top value.
                operand1 = stack.pop();
                operand2 = stack.pop();

                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;
                float res = 0;

                switch (part.charAt(0))
                {
                case '/':
                    res = val2 / (val1 == 0 ? 1 : val1);
                    break;
                case '^':
                    // Left operand to the power of the right: "2 3 ^" pushes 8.
                    res = (float) StrictMath.pow(val2, val1);
                    break;
                }

                stack.push(new Float(res));
                break;
            }
            case 'f':
            {
                // "f1" pushes values.get(0); the number is 1-based and must lie inside values,
                // because no bounds check is made here as getValueFor makes.
                stack.push(values.get(Integer.parseInt(part.substring(1)) - 1));
                break;
            }
            case 's':
            {
                // Only the word "sqrt", in any case, acts; other tokens starting with 's' leave
                // the stack unchanged, and a null on top stays in place as the result.
                if (part.equalsIgnoreCase("sqrt"))
                {
                    if (stack.peek() == null)
                        break;
                    
                    tempO = (Float)stack.pop();						
                    stack.push(new Float(Math.sqrt(tempO)));
                }

                break;
            }
            case 'l':
            {
                // Any token starting with 'l' replaces the top value with its natural logarithm,
                // so "1 ln" pushes 0.
                operand2 = stack.pop();
                
                if (operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val = (Float) operand2;
                
                stack.push(new Float(StrictMath.log(val)));
                break;
            }
            case 'o':
            {
                // An 'o' token fetches an earlier output through getValueFor: "o2" is the second
                // output and "o0" the last one.
                stack.push(getValueFor(part, values, output));
                break;
            }
            case '<':
            {
                // Comparisons push 1 or 0 and compare the left value (val2) with the right (val1):
                // "3 5 <" pushes 1 and "5 5 <=" pushes 1.
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                if (part.equals("<="))
                {
                    if (val2 <= val1)
                        stack.push(new Float(1f));
                    else
                        stack.push(new Float(0f));

                    break;
                }
                else
                {
                    // Any '<' token other than "<=" is a strict comparison: "5 5 <" pushes 0.
                    if (val2 < val1)
                        stack.push(new Float(1f));
                    else
                        stack.push(new Float(0f));

                    break;
                }

            }
            case '>':
            {
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                // "5 5 >=" pushes 1, and any other '>' token is strict, so "5 5 >" pushes 0.
                if (part.equals(">="))
                {
                    if (val2 >= val1)
                        stack.push(new Float(1f));
                    else
                        stack.push(new Float(0f));
                    
                    break;
                }
                else
                {
                    if (val2 > val1)
                        stack.push(new Float(1f));
                    else
                        stack.push(new Float(0f));

                    break;
                }
            }
            case '=':
            {
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                // Exact float equality: "2 2 =" pushes 1 and "2 3 =" pushes 0.
                if (val1 == val2)
                    stack.push(new Float(1f));
                else
                    stack.push(new Float(0f));
                
                break;
                
            }
            case '~':
            {
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                // The inverse of '=': "2 3 ~" pushes 1.
                if (val1 != val2)
                    stack.push(new Float(1f));
                else
                    stack.push(new Float(0f));
                
                break;
                
            }
            case '&':
            {
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                // Any nonzero value counts as true: "2 5 &" pushes 1 and "2 0 &" pushes 0.
                if (val1 != 0 && val2 != 0)
                    stack.push(new Float(1f));
                else
                    stack.push(new Float(0f));

                break;
            }
            case '|':
            {
                operand1 = stack.pop();
                operand2 = stack.pop();
                
                if (operand1 == null || operand2 == null)
                {
                    stack.push(null);
                    break;
                }

                float val1 = (Float) operand1;
                float val2 = (Float) operand2;

                // The result is 0 only when both values are zero: "0 3 |" pushes 1.
                if (val1 == 0 && val2 == 0)
                    stack.push(new Float(0f));
                else
                    stack.push(new Float(1f));
                
                break;
            }
            case 'd':
            {
                // Only the word "days", in any case, acts: the top value, a count of days, is
                // truncated to an int and multiplied by 86400 (3 becomes 259200 seconds, 1.5
                // becomes 86400). That count goes to DateTime with first argument 2, and the float
                // value of that object is pushed.
                if (part.equalsIgnoreCase("days"))
                {
                    if (stack.peek() == null)
                        break;
                    
                    int val1 = 86400 
                            * (int)(float)(Float)stack.pop();
                    
                    DateTime days = new DateTime(2, val1);
                    
                    stack.push(days.floatValue());
                }

                break;
            }
            

            case 'g':
            {
                // Keeps the second value from the top unless it is null, otherwise the top: "a b
                // g" yields a, or b when a is null.
                Object ret1 = stack.pop();
                Object ret2 = stack.pop();

                if (ret2 != null)
                    stack.push(ret2);
                else
                    stack.push(ret1);
                break;
            }

            case '!':
            {
                // A null on top stays on the stack and another null is pushed above it.
                if (stack.peek() == null)
                {
                    stack.push(null);
                    break;
                }
                
                float val = (Float) (stack.pop());
                
                // Any nonzero value becomes 1 and zero stays 0: "7 !" pushes 1 and "0 !" pushes 0.
                if (val != 0)
                    stack.push(new Float(1));
                else
                    stack.push(new Float(0));
                break;
            }
            case '?':
            {
                // IF ELSE
                
                Object condition = stack.pop();
                // Pops the condition, then the else value, then the then value: "10 20 1 ?" pushes
                // 10, "10 20 0 ?" pushes 20, and a null condition pushes null.
                Object valTo = stack.pop();
                Object valFrom = stack.pop();
                
                if (condition == null)
                {
                    stack.push(null);
                    break;
                }
                
                if ((Float)(condition) != 0)
                    stack.push(valFrom);
                else
                    stack.push(valTo);
                break;
            }
            default:
            {
                // Other tokens, such as "42" or ".5", are parsed as numbers; a token that does not
                // parse throws NumberFormatException, since the formula is taken to be correct.
                stack.push(Float.valueOf(part));
                break;
            }
            }
        }

        // Only the top entry is returned and lower entries are dropped; an empty formula returns
        // 0.
        return stack.isEmpty() ? new Float(0f) : stack.pop();
    }

    /**
     * Returns the value for a given 'o', 'q' or plain index reference.
     * Returns null for non valid or values not found
     * 
     * @param part
     *            reference to resolve
     * @param values
     *            array of variables
     * @param output
     *            previous outputs
     * @return the referenced value or null
     */
    @SuppressWarnings("unchecked")
    public static Object getValueFor(String part, ArrayList<?> values,
            ArrayList<?> output)
    {
        // The value found
        Object valueReturn = null;

        // References are 1-based: "o2" reads output element 2 and "o0" the last output, "q2f3"
        // reads element 3 of table 2, "q2" the last element of table 2, and "4" the fourth value.
        // Only NumberFormatException is caught here, so the table or output index must exist in
        // its list.
        try
        {
            // Variable or output?
            if (part.charAt(0) == 'o')
            {
                // Getting the index
                int index = Integer.parseInt(part.substring(1)) - 1;

                // Getting the value defined by the index
                valueReturn = index < 0 ? output.get(output.size() - 1) : 
                    output.get(index);
            }
            // We are searching a table column
            else if (part.charAt(0) == 'q')
            {
                // The index of the table
                int tableIndex = 0;

                // Looking for the end of the table name

                int end = part.indexOf('f');

                // No 'f': the rest of the part is the table index

                if (end < 0)
                    end = part.length();

                // Getting the index for the table in the ActionContext
                tableIndex = Integer.parseInt(part.substring(1, end)) - 1;

                // Getting the table data
                values = (ArrayList<?>)values.get(tableIndex);

                // values now points at the chosen table; an empty table slot yields null.
                if (values == null)
                    return null;

                // When end equals the length, no 'f' part was given and the last element of the
                // table is returned.
                if (end == part.length())
                {
                    // Wants the last inserted value
                    valueReturn = values.get(values.size() - 1);
                }
                else
                {
                    // Removing the 'qXf' definition
                    String columnIndexValue = part.substring(end + 1);

                    // The column index
                    int columnIndex = Integer.parseInt(columnIndexValue);

                    // Column numbers are 1-based, so "f3" becomes index 2.
                    columnIndex--;

                    // A column past the end of the table gives null instead of an exception.
                    if (columnIndex >= values.size())
                        return null;
                        
                    // Getting the value from the 'table'
                    valueReturn = values.get(columnIndex);
                }
            }
            else
            {
                // Getting the value defined by the index
                int index = Integer.parseInt(part) - 1;

                // A plain reference past the end gives null: "5" with three values returns null.
                if (index >= values.size())
                    return null;
                
                valueReturn = values.get(index);
            }
        }
        catch (NumberFormatException nfe)
        {
            // Invalid reference, null is returned
        }

        // Return value
        return valueReturn;
    }
    
    /**
     * Resolves iconName + "_icon": first a PNG file in the update directory from IOUtil, then a
     * drawable resource of the same name under Reader.PACKAGE_NAME, returning null when neither
     * exists. For "home" it tries "home_icon.png" and then the resource "home_icon".
     */
    public static Drawable getIcon(String iconName)
    {
        String updateDir = 
                IOUtil.getDirPath("update/");
        
        File update = new File(updateDir);
        
        Drawable icon = null;        
        
        Reader context = Manager.getInstance().getContext();
        
        // The update directory is searched only when it exists; otherwise only resources are
        // checked.
        if (update.exists())
        {
            icon = Utils.getDrawable(updateDir + iconName + "_icon.png");
            
            if (icon != null)
            {
                DisplayMetrics dm = new DisplayMetrics();
                
                Manager.getInstance().getContext().getWindowManager().
                        getDefaultDisplay().getMetrics(dm);
                
                // The bitmap's target density is set to the screen's, so an icon loaded from a
                // file is scaled for this display.
                int density = dm.densityDpi;
                
                ((BitmapDrawable)icon).setTargetDensity(density);
            }
        }
        
        if (icon == null)
        {
            int id = context.getResources().getIdentifier(iconName + 
                    "_icon", "drawable", 
                    Reader.PACKAGE_NAME);
            
            // getIdentifier returns 0 when no resource matches, so the icon stays null.
            if (id > 0)
                icon = context.getResources().getDrawable(id);
        }

        return icon;
    }
    
    /**
     * Returns null when the file does not exist, which lets getIcon fall back to resources; the
     * cast expects the path to decode to a bitmap.
     */
    private static BitmapDrawable getDrawable(String path)
    {
        File file = new File(path);
        
        if (file.exists())
            return (BitmapDrawable)BitmapDrawable.createFromPath(path);
        
        return null;
    }
    
    /**
     * Parses the color string
     * @param color string representation of Color
     * @return color
     */
    public static int parseColor(String color)
    {
        int retColor = 0;
        try 
        {
            // Drops the first character (the '#' in "#336699"), parses the rest as hex and adds an
            // opaque alpha byte, so "#336699" gives 0xFF336699.
            retColor = 0xFF000000 + 
                    Integer.parseInt(color.substring(1, color.length()), 16);
        } 
        catch (Exception ex1) 
        {
            // Any failure, including null input or a hex number too large for an int such as
            // "#FF112233", returns 0.
            retColor = 0;
        }
        
        return retColor;
    }
    
    /**
     * From device independent pixels to real pixels.
     * @param dp value in dp
     * @return value in pixels
     */
    public static int dp2px(float dp)
    {
        // The density is read from the display once and kept in currentDensity, and later calls
        // reuse it.
        if (currentDensity == 0)
        {
            DisplayMetrics dm = new DisplayMetrics();
            
            Manager.getInstance().getContext().getWindowManager().
                    getDefaultDisplay().getMetrics(dm);
            
            currentDensity = dm.densityDpi;
        }
            
        // The pixels are truncated after scaling, so 1.5 dp at 240 dpi gives 2 px; 160 dpi is the
        // baseline where 1 dp is 1 px.
        return (int)(dp * currentDensity / 160);
    }
    
    /**
     * Checks whether the device is tablet with diagonal that's large
     * than 6.5".
     * @return true/false
     */
    public static boolean isTablet()
    {
        // Computed once and cached in tablet: 1280x800 pixels at 160 dpi gives about 9.4 inches
        // and counts as a tablet, while a diagonal of exactly 6.5 inches counts as a phone.
        if (tablet == null)
            tablet = Utils.getSizeInInches() > 6.5;
        
        return tablet;
    }
    
    /**
     * phone/tablet
     * @return "tablet" or "phone"
     */
    public static String getDeviceType()
    {
        // Cached from the first isTablet answer, so both always agree.
        if (Utils.deviceType == null)
            Utils.deviceType = Utils.isTablet() ? "tablet" : 
                "phone";
        
        return Utils.deviceType;
    }
    
    /**
     * Calculates the screen diagonal in inches from the
     * display metrics.
     * 
     * @return screen diagonal in inches
     */
    public static double getSizeInInches()
    {
        // Refills the shared cached metrics object on every call, so this also updates what
        // getMetrix returns.
        DisplayMetrics dm = getMetrix();
        
        Manager.getInstance().getContext().getWindowManager().
        getDefaultDisplay().getMetrics(dm);
        
        // Each side is converted to inches as pixels over dpi, for example 720 px at 320 xdpi is
        // 2.25 inches, and the diagonal follows from Pythagoras.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        return Math.sqrt(x + y);
    }    
    
    /**
     * Gets DisplayMetrics
     * @return DisplayMetrics
     */
    public static DisplayMetrics getMetrix()
    {
        // Filled from the display on the first call only; every caller gets the same object, so
        // changes made by one caller are seen by all.
        if (metrix == null)
        {
            metrix = new DisplayMetrics();
            
            Manager.getInstance().getContext().getWindowManager().
                    getDefaultDisplay().getMetrics(metrix);
        }
        
        return metrix; 
    }
    
    /**
     * Gets device identifier that WON'T change on every run.
     * When the system id is missing or is the known shared value,
     * a generated UID is stored in preferences and returned instead.
     * @return device identifier
     */
    public static String getDeviceIdentifier()
    {
        Reader ctx = Manager.getInstance().getContext();
        // Reads the system ANDROID_ID for this device.
        String device_uid = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        // When the system ID is null or equals the fixed value compared here, a per-install UUID
        // is used instead.
        if ((device_uid == null) || (device_uid.equals("9774d56d682e549c")))
        {
            SharedPreferences prefs = ctx.getSharedPreferences("device", Context.MODE_PRIVATE); 
            
            // The fallback is kept under "identifier" in the private "device" preferences.
            device_uid = prefs.getString("identifier", null); 
            
            if (device_uid == null)
            {
                // Generated only once; commit writes it synchronously, so later calls and later
                // runs return the same UUID.
                device_uid = UUID.randomUUID().toString();
                prefs.edit().putString("identifier", device_uid).commit(); 
            }
        }

        return device_uid;
    }
}
