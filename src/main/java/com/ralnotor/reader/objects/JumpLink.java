/*
 * Holds a jump target as a vertex id plus an ordered list of typed parameters, and converts it to
 * and from a compact big-endian byte form. The append methods and setSerialized fill the parallel
 * parameters and types vectors, where each type code names an encoding: 1 string, 2 integer, 3
 * integer vector, 4 byte, 5 boolean, 6 float, 7 vertex id, 8 vertex-id vector. getSerialized
 * builds the byte form from these vectors and caches it until a mutator clears the cache.
 * setSerialized parses it back through the shared cursor field. The database is used only to look
 * up the owning table's type.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Vector;

public class JumpLink
{
    /**
     * Each append adds the value and its type code at the same index, keeping parameters and types
     * in step, and drops the cached serialization so the next getSerialized rebuilds it.
     */
    public void append(int i)
    {
        getParameters().addElement(new Integer(i));
        types.addElement(new Integer(2));
        serialized = null;
    }

    /**
     * Stored with type code 5 and encoded as one byte, 1 for true.
     */
    public void append(boolean b)
    {
        getParameters().addElement(new Boolean(b));
        types.addElement(new Integer(5));
        serialized = null;
    }

    /**
     * Stored with type code 3; the vector is kept by reference, so later changes to it show up in
     * the next serialization.
     */
    public void append(Vector<Integer> vect)
    {
        getParameters().addElement(vect);
        types.addElement(new Integer(3));
        serialized = null;
    }

    public void append(String s)
    {
        getParameters().addElement(s);
        types.addElement(new Integer(1));
        serialized = null;
    }

    /**
     * Returns null when the index is past the end or nothing was added; a negative index passes
     * the size check and makes elementAt throw.
     */
    private Object getParameterAt(int i)
    {
        return ((parameters != null) && (parameters.size() > i)) ? parameters.elementAt(i) : null;
    }

    /**
     * Returns null both for an out-of-range index and for a slot of another type. Vertex ids read
     * by setSerialized are also Integer objects, so they are returned here too.
     */
    public Integer getIntegerAt(int i)
    {
        if ((parameters != null) && (parameters.size() > i)) {
            Object ret = parameters.elementAt(i);
            return ((ret instanceof Integer)) ? (Integer)ret : null;
        } else {
            return null;
        }
    }

    /**
     * Replaces an existing slot only and never grows the list. The slot's type code is left as it
     * was, so a vertex-id slot stays encoded with code 7.
     */
    public boolean setIntegerAt(int i, int val)
    {
        if ((parameters != null) && (parameters.size() > i)) {
            parameters.setElementAt(new Integer(val), i);
            serialized = null;
            return true;
        } else {
            return false;
        }
    }

    public Boolean getBooleanAt(int i)
    {
        if ((parameters != null) && (parameters.size() > i)) {
            Object ret = parameters.elementAt(i);
            return ((ret instanceof Boolean)) ? (Boolean)ret : null;
        } else {
            return null;
        }
    }

    /**
     * The cast is unchecked, so any Vector in the slot is returned regardless of its element type.
     */
    public Vector<Integer> getIntVectorAt(int i)
    {
        if ((parameters != null) && (parameters.size() > i)) {
            Object ret = parameters.elementAt(i);
            return ((ret instanceof Vector)) ? (Vector<Integer>)ret : null;
        } else {
            return null;
        }
    }

    public String getStringAt(int i)
    {
        if ((parameters != null) && (parameters.size() > i)) {
            Object ret = parameters.elementAt(i);
            return ((ret instanceof String)) ? ret.toString() : null;
        } else {
            return null;
        }
    }

    public int getParamCount()
    {
        return (parameters == null) ? 0 : parameters.size();
    }

    public void setId(int i)
    {
        id = i;
        linkURL = "reader://id/" + i;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Creates parameters and types together on first use, so the append methods can rely on types
     * being non-null.
     */
    private Vector<Object> getParameters()
    {
        if (parameters == null) {
            parameters = new Vector<Object>();
            types = new Vector<Integer>();
        }
        return parameters;
    }

    /**
     * The first successful lookup is cached. With no database an empty string is returned without
     * caching, while a table with no type child caches the empty string.
     */
    public String getTableType()
    {
        if (tableType != null) {
            return tableType;
        }

        if (database == null) {
            return "";
        }
        CGCursor cursor = new CGCursor(database, id);

        cursor.goUp("table");

        if (cursor.goToFirstChild("table type")) {
            tableType = cursor.getVertex().toString();
        } else {
            tableType = "";
        }

        return tableType;
    }

    public boolean hasParameters()
    {
        return (parameters != null) && (parameters.size() > 0);
    }

    /**
     * Reads four bytes at the shared cursor as a big-endian int and advances the cursor by 4;
     * bytes 0,0,1,2 give 258.
     */
    private Integer readInteger(byte[] serialized)
    {
        int val = 0;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);

        return new Integer(val);
    }

    private Byte readByte(byte[] serialized)
    {
        byte b = serialized[cursor++];
        return new Byte(b);
    }

    /**
     * Any positive byte is true; zero and negative bytes are false.
     */
    private Boolean readBoolean(byte[] serialized)
    {
        boolean b = serialized[cursor++] > 0;
        return new Boolean(b);
    }

    /**
     * Uses the same big-endian layout as readInteger, with the bits reinterpreted by
     * Float.intBitsToFloat.
     */
    private Float readFloat(byte[] serialized)
    {
        int val = 0;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);

        return new Float(Float.intBitsToFloat(val));
    }

    /**
     * Identical to readInteger; only the type code that led here differs.
     */
    private Integer readVertexId(byte[] serialized)
    {
        int val = 0;
        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        val <<= 8;

        val += (serialized[cursor++] & 0xFF);
        return new Integer(val);
    }

    /**
     * Reads a two-byte big-endian length, then that many bytes decoded with the platform default
     * charset. A length of zero returns null, so an empty or null string written by prepareString
     * reads back as null.
     */
    private String readString(byte[] serialized)
    {
        int len = 0;
        len += (serialized[(cursor++)] & 0xFF);
        len <<= 8;
        len += (serialized[(cursor++)] & 0xFF);

        if (len <= 0) {
            return null;
        }
        byte[] string = new byte[len];
        for (int i = 0; i < len; ++i) {
            string[i] = serialized[(cursor++)];
        }
        return new String(string);
    }

    /**
     * Skips the two-byte size field written by prepareIntVector, then reads a two-byte element
     * count and that many four-byte big-endian values.
     */
    private Vector<Integer> readIntVector(byte[] serialized)
    {
        cursor += 2;
        int len = 0;
        len += (serialized[cursor++] & 0xFF);
        len <<= 8;

        len += (serialized[cursor++] & 0xFF);

        Vector<Integer> vect = new Vector<Integer>(len);
        for (int i = 0; i < len; ++i) {
            int val = 0;
            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);

            vect.addElement(val);
        }

        return vect;
    }

    /**
     * Uses the same layout as readIntVector and serves type code 8.
     */
    private Vector<Integer> readVertexIdVector(byte[] serialized)
    {
        cursor += 2;
        int len = 0;
        len += (serialized[cursor++] & 0xFF);
        len <<= 8;

        len += (serialized[cursor++] & 0xFF);

        Vector<Integer> vect = new Vector<Integer>(len);
        for (int i = 0; i < len; ++i) {
            int val = 0;
            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);
            val <<= 8;

            val += (serialized[cursor++] & 0xFF);

            vect.addElement(val);
        }

        return vect;
    }

    /**
     * Writes five bytes: type code 2, then the value big-endian; for 258 the result is 2,0,0,1,2.
     */
    private byte[] prepareInteger(Integer val)
    {
        byte[] retValue = new byte[5];

        for (int i = 0; i < retValue.length; ++i) {
            retValue[i] = 0;
        }
        retValue[0] = 2;
        retValue[1] = (byte)(val.intValue() >> 24);
        retValue[2] = (byte)(val.intValue() >> 16);
        retValue[3] = (byte)(val.intValue() >> 8);
        retValue[4] = (byte)val.intValue();
        return retValue;
    }

    /**
     * Uses the same layout as prepareInteger but is tagged with code 7, so the value reads back
     * through readVertexId.
     */
    private byte[] prepareVertexId(Integer val)
    {
        byte[] retValue = new byte[5];

        for (int i = 0; i < retValue.length; ++i) {
            retValue[i] = 0;
        }
        retValue[0] = 7;
        retValue[1] = (byte)(val.intValue() >> 24);
        retValue[2] = (byte)(val.intValue() >> 16);
        retValue[3] = (byte)(val.intValue() >> 8);
        retValue[4] = (byte)val.intValue();
        return retValue;
    }

    private byte[] prepareByte(Byte val)
    {
        byte[] retValue = new byte[2];

        retValue[0] = 4;
        retValue[1] = val.byteValue();
        return retValue;
    }

    /**
     * Writes code 5, then 1 for true or 0 for false.
     */
    private byte[] prepareBoolean(Boolean val)
    {
        byte[] retValue = new byte[2];

        retValue[0] = 5;
        retValue[1] = ((byte)((val.booleanValue()) ? 1 : 0));
        return retValue;
    }

    /**
     * Writes code 6, then the float's IEEE 754 bits big-endian, the inverse of readFloat.
     */
    private byte[] prepareFloat(Float val)
    {
        byte[] retValue = new byte[5];

        retValue[0] = 6;
        int value = Float.floatToIntBits(val.floatValue());
        retValue[1] = (byte)(value >> 24);
        retValue[2] = (byte)(value >> 16);
        retValue[3] = (byte)(value >> 8);
        retValue[4] = (byte)value;

        return retValue;
    }

    /**
     * Writes code 1, a two-byte length and the default-charset bytes; a null string is written
     * with length 0.
     */
    private byte[] prepareString(String val)
    {
        byte[] string = val == null ? new byte[0] : val.getBytes();
        byte[] retValue = new byte[string.length + 3];

        retValue[0] = 1;
        int length = string.length;
        retValue[1] = (byte)(length >> 8);
        retValue[2] = (byte)length;

        System.arraycopy(string, 0, retValue, 3, length);

        int i = 3; for (int j = 0; i < retValue.length; ++j) {
            retValue[i] = string[j];

            ++i;
        }

        return retValue;
    }

    /**
     * Writes code 3, a two-byte total size that counts these five header bytes, a two-byte count,
     * then four big-endian bytes per element. A vector of two ints gives 13 bytes with a size
     * field of 13.
     */
    private byte[] prepareIntVector(Vector<Integer> vect)
    {
        int size = vect.size() * 4 + 5;
        byte[] retValue = new byte[size];

        retValue[0] = 3;
        retValue[1] = (byte)(size >> 8);
        retValue[2] = (byte)size;

        retValue[3] = (byte)(vect.size() >> 8);
        retValue[4] = (byte)vect.size();

        // The loop is driven by the output index i, which advances four bytes per element while j
        // walks the vector.
        int i = 5; for (int j = 0; i < retValue.length; ++j) {
            int val = vect.elementAt(j).intValue();
            retValue[(i++)] = (byte)(val >> 24);
            retValue[(i++)] = (byte)(val >> 16);
            retValue[i] = (byte)(val >> 8);
            retValue[(++i)] = (byte)val;

            ++i;
        }

        return retValue;
    }

    /**
     * Uses the same layout as prepareIntVector, tagged with code 8.
     */
    private byte[] prepareVertexIdVector(Vector<Integer> vect)
    {
        int size = vect.size() * 4 + 5;
        byte[] retValue = new byte[size];

        retValue[0] = 8;
        retValue[1] = (byte)(size >> 8);
        retValue[2] = (byte)size;

        retValue[3] = (byte)(vect.size() >> 8);
        retValue[4] = (byte)vect.size();

        int i = 5; for (int j = 0; i < retValue.length; ++j) {
            int val = vect.elementAt(j).intValue();
            retValue[(i++)] = (byte)(val >> 24);
            retValue[(i++)] = (byte)(val >> 16);
            retValue[i] = (byte)(val >> 8);
            retValue[(++i)] = (byte)val;

            ++i;
        }

        return retValue;
    }

    /**
     * Output starts with a six-byte header: the total length including the header in two
     * big-endian bytes, then the id in four bytes. Parameter encodings follow in order. For id 5
     * and one integer 7, the parts sum to 5 bytes, the total is 11, and the result is
     * 0,11,0,0,0,5,2,0,0,0,7. With no parameters the result is the 6-byte header alone.
     */
    public byte[] getSerialized()
    {
        // The cached array is returned as is; setIntegerAt and the append methods clear it.
        if (serialized != null) {
            return serialized;
        }
        int size = 0;

        byte[] retVal = null;
        int param_count = getParamCount();
        if (param_count > 0) {

            Vector<byte[]> parts = new Vector<byte[]>(param_count);

            for (int i = 0; i < param_count; ++i) {
                byte[] object = null;

                Object val = this.parameters.elementAt(i);
                // Each type code is tested separately; a code other than 1 to 8 adds nothing to
                // parts, and the copy loop below would then read past the end of parts.
                if (this.types.elementAt(i).intValue() == 2) {
                    object = prepareInteger((Integer)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 1) {
                    object = prepareString((String)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 3) {
                    object = prepareIntVector((Vector<Integer>)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 4) {
                    object = prepareByte((Byte)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 5) {
                    object = prepareBoolean((Boolean)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 6) {
                    object = prepareFloat((Float)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 7) {
                    object = prepareVertexId((Integer)val);
                    size += object.length;
                    parts.addElement(object);
                }

                if (this.types.elementAt(i).intValue() == 8) {
                    object = prepareVertexIdVector((Vector<Integer>)val);
                    size += object.length;
                    parts.addElement(object);
                }

            }

            // Parameter bytes are copied in after the six header slots, which are filled below
            // once size includes them.
            retVal = new byte[size + 6];

            int counter = 6;
            for (int i = 0; i < param_count; ++i) {
                byte[] object = parts.elementAt(i);
                for (int j = 0; j < object.length; ++j)
                    retVal[(counter++)] = object[j];
            }
        }
        // The header is counted here so the length field covers the whole array, in the empty case
        // as well.
        size += 6;

        if (retVal == null) {
            retVal = new byte[size];
        }
        retVal[0] = (byte)(size >> 8);
        retVal[1] = (byte)size;

        retVal[2] = (byte)(this.id >> 24);
        retVal[3] = (byte)(this.id >> 16);
        retVal[4] = (byte)(this.id >> 8);
        retVal[5] = (byte)this.id;

        serialized = retVal;
        return serialized;
    }

    /**
     * Maps a signed byte to 0..255; for example, -1 becomes 255.
     */
    private int toInt(byte val)
    {
        return (val < 0) ? val + 256 : val;
    }

    /**
     * Starts the cursor at 2 to skip the length field, which is not checked against the array.
     * Parameters are read until the end of the array, each starting with its type code byte, and
     * the matching read method moves the cursor past the value. The array itself becomes the
     * cached serialization, so getSerialized returns it unchanged until a mutator clears it.
     */
    public void setSerialized(byte[] serialized)
    {
        cursor = 2;
        id = toInt(serialized[(cursor++)]);
        id <<= 8;

        id += toInt(serialized[(cursor++)]);
        id <<= 8;

        id += toInt(serialized[(cursor++)]);
        id <<= 8;

        id += toInt(serialized[(cursor++)]);

        linkURL = "reader://id/" + id;
        parameters = new Vector<Object>();
        types = new Vector<Integer>();

        while (cursor < serialized.length) {
            byte val = serialized[(cursor++)];
            switch (val) {
            case 4:
                Byte paramByte = readByte(serialized);
                parameters.addElement(paramByte);
                break;
            case 2:
                Integer paramInt = readInteger(serialized);
                parameters.addElement(paramInt);
                break;
            case 7:
                Integer paramVertex = readVertexId(serialized);
                parameters.addElement(paramVertex);
                break;
            case 5:
                Boolean paramBoolean = readBoolean(serialized);
                parameters.addElement(paramBoolean);
                break;
            case 6:
                Float paramFloat = readFloat(serialized);
                parameters.addElement(paramFloat);
                break;
            case 1:
                String param = readString(serialized);
                parameters.addElement(param);
                break;

            case 3:
                Vector<Integer> dim = readIntVector(serialized);
                parameters.addElement(dim);
                break;
            case 8:
                dim = readVertexIdVector(serialized);
                parameters.addElement(dim);
            }

            // The code read from the bytes is kept, so getSerialized re-encodes each value with
            // the same layout; a vertex id keeps code 7 rather than 2.
            types.addElement(new Integer(val));
        }
        this.serialized = serialized;
    }

    public void dump()
    {
        RALNOTORLogger.d("LINK", "Link: " + id);

        if (getParamCount() > 0) {
            for (int i = 0; i < getParamCount(); ++i)
                RALNOTORLogger.d("LINK", "\tparam[" + i + "]=\t" + getParameterAt(i));
        }
    }

    /**
     * Two links are equal when their ids and counts match and each Integer, String or Vector
     * parameter matches the other link's value at the same index. Parameters of other types, such
     * as Boolean, Byte or Float, are skipped and do not affect the result.
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof JumpLink)) {
            return false;
        }
        JumpLink link = (JumpLink)other;
        if ((link.getId() != getId()) || (link.getParamCount() != getParamCount())) {
            return false;
        }
        int size = getParamCount();
        for (int i = 0; i < size; ++i) {
            Object param = getParameterAt(i);
            if ((param instanceof Integer)) {
                Integer param2 = link.getIntegerAt(i);
                if ((param2 == null) || (param2.intValue() != ((Integer)param).intValue())) {
                    return false;
                }
            } else if ((param instanceof String)) {
                String param2 = link.getStringAt(i);
                if ((param2 == null) || (!param2.equals(param)))
                    return false;
            } else {
                if (!(param instanceof Vector))
                    continue;
                Vector<Integer> vect = (Vector<Integer>)param;
                Vector<Integer> vect2 = link.getIntVectorAt(i);
                if ((vect2 == null) || (vect.size() != vect2.size()))
                    return false;
                int vectSize = vect.size();
                for (int j = 0; j < vectSize; ++j) {
                    Integer a = vect.elementAt(j);
                    Integer b = vect2.elementAt(j);
                    if ((a == null) ? (b != null) : !a.equals(b))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Only sets the flag read by isNoSave; nothing else in this class reads it.
     */
    public void setNoSave()
    {
        noSave = true;
    }

    public boolean isNoSave() {
        return noSave;
    }

    public void setLinkURL(String linkURL)
    {
        this.linkURL = linkURL;
    }

    public String getLinkURL() {
        return this.linkURL;
    }

    /**
     * Used only by getTableType, which returns an empty string when this is null.
     */
    private final CGDB database;
    private int id;
    private Vector<Object> parameters;
    private Vector<Integer> types;
    private String tableType;
    /**
     * Shared read position for setSerialized and the read methods; writing does not use it.
     */
    private int cursor;
    private boolean noSave;
    /**
     * Cached byte form; null means getSerialized must rebuild it.
     */
    private byte[] serialized;
    /**
     * Derived from the id by setId, setSerialized and the id constructor, or replaced directly by
     * setLinkURL.
     */
    private String linkURL;

    /**
     * Leaves the id at 0 and the link URL null until setId or setSerialized is called.
     */
    public JumpLink(CGDB database)
    {
        this.tableType = null;

        this.cursor = 0;

        this.noSave = false;

        this.database = database;
    }

    public JumpLink(CGDB database, int id) {
        this.tableType = null;

        this.cursor = 0;

        this.noSave = false;

        this.database = database;
        this.id = id;
        this.linkURL = ("reader://id/" + id);
    }

    /**
     * Parses the given bytes at once and keeps the same array, not a copy, as the cached
     * serialization.
     */
    public JumpLink(CGDB database, byte[] serialized)
    {
        this.tableType = null;

        this.cursor = 0;

        this.noSave = false;

        this.database = database;
        this.serialized = serialized;
        setSerialized(serialized);
    }
}
