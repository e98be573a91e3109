/*
 * Reads a tree of vertices, plus string and binary blobs, from up to three record files opened
 * through RandomAccessFile: a data file, a strings file and an optional binaries file, all named
 * from Defines.DATABASE_NAME. The constructor and reset both run init, which reads the headers and
 * checks that the files carry the same major, minor and build numbers. It then derives the bit
 * widths and offsets of each packed table and loads vertex types, value types and bookmarks into
 * memory by resolving their string numbers. Later calls such as getVertex, getSuccessors,
 * getString and getBinary seek into the files using those derived fields, mostly holding a lock on
 * the file object around each seek-and-read pair. Tables are stored as bit-packed big-endian
 * entries in ublobs of 65000 bytes, and getNumber extracts each field.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.NumberArrays;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.io.RandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

public class CGDB {
	
	final static int MAX_VAL = 2147483647;
	private final static String TAG = "CGDB";
	/**
	 * Holds the most recently constructed instance; getInstance returns null until the constructor
	 * has run once.
	 */
	private static CGDB instance = null;
	
	private final Vector<String> bookmarks = new Vector<String> ();
	private final Hashtable<String, Integer> bookmarks_nums = new Hashtable<String, Integer> ();
	private final Vector<String> value_types = new Vector<String> ();
	private final Hashtable<String, Integer> value_type_nums = new Hashtable<String, Integer> ();
	private final Vector<String> vertex_types = new Vector<String> ();
	private final Hashtable<String, Integer> vertex_type_nums = new Hashtable<String, Integer> ();
	private Header header;
		
	/**
	 * Maps a vertex type name to its index in vertex_types as filled by readVertexTypes, or -1
	 * when the name is unknown; with duplicate names the later index wins because put overwrites
	 * the earlier one.
	 */
	int getVertexTypeNum(String vertex_tname)
	{
		Integer typeNum = vertex_type_nums.get(vertex_tname);
		return typeNum != null ? typeNum : -1;
	}
	
	String getVertexType (int vertex_type)
	{
		return vertex_types.elementAt(vertex_type);
	}
	
	/**
	 * Forwards to each file that is open; files left null by a failed or skipped open are passed
	 * over.
	 */
	public void releaseMemory() {
		if (dat_pdb != null) {
			dat_pdb.releaseMemory();
		}
		if (bin_pdb != null) {
			bin_pdb.releaseMemory();
		}
		if (str_pdb != null) {
			str_pdb.releaseMemory();
		}
	}

	String getValueType (int value_type)
	{
		return value_types.elementAt(value_type);
	}
	
	private final String prefix;
	
	/**
	 * Sets instance first, then init opens the files by name from the app resources; a failed open
	 * only logs, leaving the layout fields at zero.
	 */
	public CGDB(Context context) {
		instance = this;
		prefix = Defines.DATABASE_NAME;
		this.context = context;
		resources = this.context.getResources();
		init();
	}
	
	public static CGDB getInstance() {
		return instance;
	}
	
	/**
	 * Rebuilds everything: the context is fetched again from Manager, open files are cleared and
	 * dropped, the layout counters and type lists are emptied, and init runs again.
	 */
	public void reset() {
		context = Manager.getInstance().getContext();
		resources = context.getResources();
		//release pdb files
		if (dat_pdb!=null){
			dat_pdb.clear();
			dat_pdb = null;
		}
		if (str_pdb!=null){
			str_pdb.clear();
			str_pdb = null;
		}
		if (bin_pdb!=null){
			bin_pdb.clear();
			bin_pdb = null;
		}
		
		//reset all fields
		first_binrecord_addr = bin_offset = slt_offset = binary_record_count = str_record_count = 
			first_strrecord_addr = data_header_offset = htStart= htp = cprn = htLen= blp = blpr = mxbl= 
			brn= bin_record_size = slt_record_size = vatt_record_size = vett_record_size=
			bookmarks_record_size = vertices_record_size  = vertices_offset = vap_offset =
			vep_offset = bop = bopr= born= vtpr = slpr = vapr = vepr = 
			mxsl = sub = mxsu = mxuid = srn = vrn = blb = vtb = slp = 
			varn = slb = vap = vep = uidb = sb = vb = vab = veb = vern = 0;
		maj = min = 0;
		//empty all Vectors and Hashtables
		bookmarks.removeAllElements();
		bookmarks_nums.clear();
		value_types.removeAllElements();
		value_type_nums.clear();
		vertex_types.removeAllElements();
		vertex_type_nums.clear();
		init();

	}
	
	/**
	 * Builds the layout in a fixed order: data header, strings header, version check, derived
	 * widths and offsets, type and bookmark lists (which need the string layout), then the
	 * binaries file. An early return leaves the later fields at zero.
	 */
	private void init() {
		int offset = 0;
		byte tab[] = null;
		String dataFile = prefix;
		String stringFile = prefix + "_strings";
		String binaryFile = prefix + "_binaries";
		// Decides whether the three files come from packaged raw resources; the same choice is
		// passed to each RandomAccessFile.
		boolean fromBundle = readFromBundle();
		try {
			dat_pdb = new RandomAccessFile(dataFile, resources, fromBundle);
			synchronized (dat_pdb) {
				dat_pdb.seek(0);
				readHeader(dat_pdb);
				// The 2-byte count at byte 76 gives the number of 8-byte entries after a 78-byte
				// header; skipping them lands on the 32-byte data header. For example, a count of
				// 3 gives offset 78 + 24 = 102 and data_header_offset 134.
				dat_pdb.seek(76);
				offset = NumberArrays.arrayToUInt(dat_pdb.read(2));
				offset = 78 + 8*offset;
				data_header_offset = offset + 32;
				dat_pdb.seek (offset);
				tab = dat_pdb.read(32);
			}
		} catch (Throwable t) {
			RALNOTORLogger.e(TAG, "Unable to find data file!", t);
		}
		// The first 4 bytes of the data header must hold 4; otherwise init stops with no layout
		// and empty lists.
		if (NumberArrays.arrayToULong(tab, 0, 4) != 4) {
			return;
		}
		// The version triple sits at bytes 4 to 11, followed by counts and maxima at 12 to 31;
		// vern, varn and vrn later bound the vertex type list, the value type list and the vertex
		// ids.
		maj = NumberArrays.arrayToInt(tab, 4, 2);
		min = NumberArrays.arrayToInt(tab, 6, 2);
		bld = NumberArrays.arrayToUInt(tab, 8, 4);
		vern = NumberArrays.arrayToInt(tab, 12, 2);
		varn = NumberArrays.arrayToInt(tab, 14, 2);
		born = NumberArrays.arrayToInt(tab, 16, 4);
		vrn = NumberArrays.arrayToUInt(tab, 20, 4);
		mxuid = NumberArrays.arrayToInt(tab, 24, 4);
		mxsu = NumberArrays.arrayToInt(tab, 28, 4);
		try {
			str_pdb = new RandomAccessFile(stringFile, resources, fromBundle);
			synchronized (str_pdb) {
				str_pdb.seek(76);
				offset = NumberArrays.arrayToUInt(str_pdb.read(2));
			}
		} catch (Throwable t) {
			RALNOTORLogger.e(TAG, "Unable to find strings file!", t);
		}
		str_record_count = offset;
		offset = 78 + 8*offset;
		try {
			str_pdb.seek(offset);
			tab = str_pdb.read(4);
			str_tag = NumberArrays.arrayToUInt(tab, 0, 4);
			// Tag 2 means a 16-byte string header with the location table right after it (4 + 16 =
			// 20 bytes). Tag 6 adds 8 bytes holding htLen and cprn, so the table starts 28 bytes
			// in. htp rounds htLen up to whole 65000-byte records; for example, htLen 130001 gives
			// 3.
			if (str_tag == 2) {
				tab = str_pdb.read(16);
				slt_offset = offset + 20;
			} else {
				if (str_tag == 6) {
					tab = str_pdb.read(24);
					htLen = NumberArrays.arrayToInt(tab, 16, 4);
					cprn = NumberArrays.arrayToInt(tab, 20, 4);
					htp = (htLen + 64999)/65000;
					slt_offset = offset + 28;
				}
			}
		} catch (Throwable t) {
			RALNOTORLogger.e(TAG, "String file damaged!", t);
		}
		// The strings file must match the data file's version triple, or init stops before any
		// layout is derived.
		int maj2 = NumberArrays.arrayToInt(tab, 0, 2);
		int min2 = NumberArrays.arrayToInt(tab, 2, 2);
		long bld2 = NumberArrays.arrayToUInt(tab, 4, 4);
		srn = NumberArrays.arrayToInt(tab, 8, 4);
		mxsl = NumberArrays.arrayToInt(tab, 12, 4);
		if (maj2 != maj || min2 != min || bld2 != bld) {
			return;
		}

		/* Retrieve control information */
		veb = vern > 0 ? num_to_bits (vern-1) : 0;
		vab = varn > 0 ? num_to_bits (varn-1) : 0;
		vb = vrn > 0 ? num_to_bits (vrn-1) : 0;
		sb = srn > 0 ? num_to_bits (srn-1) : 0;
		sub = mxsu > 0 ? num_to_bits (mxsu) : 0;
		uidb = num_to_bits (mxuid);
		// 520000 bits is one 65000-byte ublob, so records per ublob is how many fixed-width
		// entries fit in one; the readers locate an entry by ublob index and position inside it,
		// so entries never straddle ublobs.
		vepr = 520000 / sb;                            // number of records per ublob
		vep = (vern + vepr - 1)/vepr;                  // number of edges ublobs
		vapr = 520000 / sb;                            // number of records per ublob
		vap = (varn + vapr - 1)/vapr;                  // number of value types ublobs
		slb = num_to_bits (mxsl);
		// A zero width (mxsl of 0) would divide by zero, so the location table is then treated as
		// empty.
		if (slb > 0)
		{
			slpr = 520000 / slb;                        // number of records per ublob
			slp = (srn + slpr - 1)/slpr;                // number of string locations ublobs
		}
		else
		{
			slpr = 1;
			slp = 0;
		}
		// Bits per vertex entry, in getVertex's field order: uidb, vb, veb, sub, vab, a 32-bit
		// value, then vb again for ixuid. With vtb 100, vtpr is 5200 and vertices_record_size is
		// (100*5200 + 7)/8 = 65000 bytes.
		vtb = uidb + vb + veb + vab + 32 + vb + sub;   // number of bits per record
		vtpr = 520000 / vtb;                           // number of records per ublob
		bopr = 520000 / (sb + vb);                     // number of records per ublob
		bop = (born + bopr - 1)/bopr;                  // number of bookmarks ublobs
			
		// These are full ublob sizes rounded up to whole bytes; the offsets below add full ublobs
		// for all but the last ublob of a table, plus the bytes of the partial last one.
		vertices_record_size = (vtb * vtpr + 7)/8;     // number of bytes per one ublob
		vett_record_size = (veb * vepr + 7)/8;         // number of bytes per one ublob
		vatt_record_size = (vab * vapr + 7)/8;         // number of bytes per one ublob

		slt_record_size = (slb * slpr + 7)/8;          // number of bytes per one ublob

		bookmarks_record_size = ((sb + vb) * bopr + 7)/8;

		// After data_header_offset the data area holds, in order, the vertex type table, the value
		// type table, the bookmark table and the vertices. Each offset sums the tables before it,
		// and the readers seek to data_header_offset plus these values.
		vep_offset = (vep - 1) * vett_record_size + ((vern % vepr) * sb + 7)/8;

		vap_offset = (vap - 1) * vatt_record_size + ((varn % vapr) * sb + 7)/8;
		
		vertices_offset = (bop > 0 ? bop - 1 : 0) * bookmarks_record_size + vep_offset + vap_offset
			+ ((born % bopr) * (sb + vb) + 7)/8;

		// Strings follow the location table and, for tag 6, htLen more bytes starting at htStart;
		// string locations are relative to first_strrecord_addr.
		first_strrecord_addr = slt_offset + (slp - 1) * slt_record_size + ((srn % slpr) * slb + 7)/8;

		htStart = first_strrecord_addr;
		first_strrecord_addr += htLen;
		
		// read the lists of vertex and value types
		readVertexTypes();
		readValueTypes();
		readBookmarks();

		if (cprn != 0) {
			try {
				str_pdb.seek(htStart);
			} catch (Exception exc) {}
			
		}

		// The binaries file is optional: an IOException here ends init with the binary fields at
		// zero, and a version mismatch below clears bin_pdb so isImageDatabaseInstalled reports
		// false.
		try {
			bin_pdb = new RandomAccessFile(binaryFile, resources, fromBundle);
			synchronized (bin_pdb) {
				bin_pdb.seek(76);
				offset = NumberArrays.arrayToUInt(bin_pdb.read(2));
			}
		} catch (IOException e) {
			return;
		} catch (Throwable t) {
			RALNOTORLogger.e(TAG, "Binary file damaged!", t);
		}
		binary_record_count = offset;
		offset = 78 + 8*offset;
		try {
			bin_pdb.seek(offset);
			tab = bin_pdb.read(20);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		// Unlike in the strings header, the version triple here follows 4 leading bytes, and the
		// location table starts 20 bytes after offset.
		maj2 = NumberArrays.arrayToInt(tab, 4, 2);
		min2 = NumberArrays.arrayToInt(tab, 6, 2);
		bld2 = NumberArrays.arrayToUInt(tab, 8, 4);
		brn = NumberArrays.arrayToInt(tab, 12, 4);
		mxbl = NumberArrays.arrayToInt(tab, 16, 4);
		if (maj2 == maj && min2 == min && bld2 == bld) {
			if (mxbl > 0)
			{
				blb = num_to_bits (mxbl);
				if (blb > 0) {
					blpr = 520000 / blb;
					blp = (brn + blpr - 1)/blpr;
				}
				else
				{
					blpr = 1;
					blp = 0;
				}
			}
			bin_offset = offset + 20;

			bin_record_size = (blb * blpr + 7)/8;					
			// With no binaries (mxbl of 0) the location table is empty, and data starts right at
			// bin_offset.
			if (mxbl > 0) {
				first_binrecord_addr = bin_offset + (blp - 1) * bin_record_size + ((brn % blpr) * blb + 7)/8;
			} else {
				first_binrecord_addr = bin_offset;
			}
		} else {
			bin_pdb.clear();
			bin_pdb = null;
		}
	}

	/**
	 * Returns true to read from packaged raw resources. That requires a raw resource named
	 * prefix_0. The bundle is then kept unless the settings table holds a newer server time for
	 * resources.json and the downloaded data and strings update files both exist.
	 */
	private boolean readFromBundle() {
		boolean result = false;

		int resId = resources.getIdentifier(prefix + "_0", "raw", Reader.PACKAGE_NAME);
		if (resId > 0) { // resource zero version exists
			result = true;
			// check if bundle is the latest version
			long bundleTime = 0;
			resId = resources.getIdentifier("if_modified_since", "raw", Reader.PACKAGE_NAME);
			if (resId > 0) {
				try {
					InputStream inputStream = resources.openRawResource(resId);
					int size = inputStream.available();
					byte[] buffer = new byte[size];
					inputStream.read(buffer, 0, buffer.length);
					String str = new String(buffer);
					JSONObject mObject = new JSONObject(str);
					// The bundled time is in seconds; multiplying by 1000 matches getTime
					// milliseconds below. If the file is absent or unreadable, bundleTime stays 0,
					// so any stored server time counts as newer.
					bundleTime = mObject.getLong("resources.json") * 1000;
					inputStream.close();
				} catch (Exception e) {
					RALNOTORLogger.d(TAG, "Problem with reading if_modified_since file from resource " + e);
				}
			}

			//check if LUD of bundle is older then LUD of resources.json
			CDSSettingsOpenHelper settingsHelper = new CDSSettingsOpenHelper();
			SQLiteDatabase db = settingsHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * FROM CDS_SETTINGS_TABLE", null);
				if ((cursor != null) && cursor.moveToFirst()) {
					do {
						String str = cursor.getString(0);
						if (str.contains("resources.json")) {
							String strServerTime = cursor.getString(1);
							if (strServerTime != null) {
								// Parses the stored HTTP-style date in GMT with English day and
								// month names, regardless of the device locale.
								SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
								sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
								long serverTime = sdf.parse(strServerTime).getTime();
								if (serverTime > bundleTime) {
									result = false;
								}
							}
							// Only the first row whose key contains resources.json is used.
							break;
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				RALNOTORLogger.d(TAG, "Parser exception: " + e);
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ignore) {
					}
				}
				if (db != null) {
					try {
						db.close();
					} catch (Exception ignore) {
					}
				}
				settingsHelper.close();
			}
			// Falls back to the bundle when either downloaded file is missing, so a newer server
			// time alone does not switch away from it.
			if (!result) {
				//let's check that downloaded update is actually available
				String dir = IOUtil.getDirPath("update/");
				String fileZero = dir + prefix + "_0.pdb";
				String stringsFileZero = dir + prefix + "_strings_0.pdb";
				try {
					File checkFileZero = new File(fileZero);
					File checkStringsFileZero = new File(stringsFileZero);

					if (!checkFileZero.exists() || !checkStringsFileZero.exists()) {
						result = true;
					}
		
				} catch (Exception e) {
					RALNOTORLogger.d (TAG, "readFromBundle " + e);
				}
			}
		}

		return result;
	}

	/**
	 * Reads the bits from start_bit (inclusive) to end_bit (exclusive) of tab as an unsigned big-endian number.
	 */
	private int getNumber (byte[] tab, int start_bit, int end_bit) {
		return getNumber(tab, 0, start_bit, end_bit);
	}
	
	/**
	 * offset shifts the byte index into tab, so callers can parse an entry inside a larger buffer.
	 * Bytes are walked from last to first: the last is shifted right to drop bits at or past
	 * end_bit, and the first is masked to drop bits before start_bit. For example, tab {0xAB,
	 * 0xCD} with bits 4 to 12 gives 0xCD >> 4 = 0x0C, then 0xAB & 0x0F = 0x0B shifted left 4, so
	 * the result is 0xBC. An empty range returns 0.
	 */
	private int getNumber (byte[] tab, int offset, int start_bit, int end_bit) {
		int s;
		int result = 0;
		if (end_bit > start_bit)
		{
			int last_shift = 7 - ((end_bit-1) & 7);
			int first_mask = 255 >> (start_bit & 7);
			int first_index = (start_bit >> 3);
			int last_index = ((end_bit-1) >> 3);
			s=0;
			for (int seeker_index = last_index; seeker_index>=first_index; seeker_index--)
			{
				int byt = NumberArrays.fromByte(tab[offset+seeker_index]);
				if (seeker_index == first_index)
				{
					byt &= first_mask;
				}
				if (seeker_index == last_index)
				{
					byt >>= last_shift;
				}
				result |= (byt << s);
				if (seeker_index == last_index)
				{
					s = 8-last_shift;
				}
				else
				{
					s += 8;
				}
			}
		}
		return result;
	}

	/**
	 * Returns false and leaves vertex untouched for ids at or past vrn. Otherwise it reads just
	 * enough bytes to cover the entry from its starting bit. For example, id 3 with vtb 100 and
	 * vtpr 5200 starts at bit 300, which is byte 37 with shift 4, and needs (100 + 4 + 7)/8 = 13
	 * bytes.
	 */
	boolean getVertex (CGVertex vertex, int id) {
		if (id < vrn) {
			int record = (id / vtpr);
			int start_bit = (id % vtpr) * vtb;
			int start_shift = (start_bit & 7);
			int start_byte = start_bit >> 3;
			int vertex_bytes = (vtb + start_shift + 7)/8;
			byte[] tab = null;
			try {
				synchronized (dat_pdb) {
					dat_pdb.seek(data_header_offset + vertices_offset + (vertices_record_size*record) + start_byte);
					tab = dat_pdb.read(vertex_bytes);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Fields are parsed in the same order as the vtb sum in init. stringValue is reset
			// because callers such as getFirstChildId reuse one vertex object.
			vertex.id = id;
			int start_parse = start_shift;
			vertex.unique_id = getNumber(tab, start_parse, start_parse + uidb); start_parse += uidb;
			vertex.parent_id = getNumber(tab, start_parse, start_parse + vb); start_parse += vb;
			vertex.vertex_type = getNumber(tab, start_parse, start_parse + veb); start_parse += veb;
			vertex.successors_left = getNumber(tab, start_parse, start_parse + sub); start_parse += sub;
			vertex.value_type = getNumber(tab, start_parse, start_parse + vab); start_parse += vab;
			vertex.value = getNumber(tab, start_parse, start_parse + 32); start_parse += 32;
			vertex.ixuid = getNumber(tab, start_parse, start_parse + vb); start_parse += vb;
			vertex.database = this;
			vertex.stringValue = null;
			return true;
		} else
			return false;
	}
	
	/**
	 * Locations pack a 65000-byte record index in the high 16 bits and an offset within that
	 * record in the low 16 bits.
	 */
	private int LOWORD(int i) {
		return (0xffff & i);
	}
	
	private int HIWORD(int i) {
		return i >> 16;
	}
	
	/**
	 * Length is the distance from this location to the next one; for example, (2, 100) to (3, 50)
	 * gives (3-2)*65000 + 50 - 100 = 64950. The last binary has no successor, so its end is found
	 * by reading the final record to its end in 512-byte chunks. Numbers at or past brn give 0.
	 */
	private int getBinaryLen(int binary_num) {
		int bl1 = getBinaryLocation(binary_num);
		int result = 0;
		if (binary_num < brn)
		{
			if (binary_num < (brn - 1))
			{
				int bl2 = getBinaryLocation(binary_num+1);
				result = ((HIWORD(bl2) - HIWORD(bl1)) * 65000) + LOWORD(bl2) - LOWORD(bl1);
			}
			else
			{
				int last_record = binary_record_count - 1 - blp - 1;
				int first_record = HIWORD(bl1);
				int num_records = last_record - first_record;
				int last_rec_size = 0;
				try
				{
					synchronized(bin_pdb)
					{
						bin_pdb.seek(first_binrecord_addr + (65000 * last_record));
						byte[] data;
						while ((data = bin_pdb.read(512)) != null)
						{
							last_rec_size += data.length;
						}
					}
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
				int first_rec_offset = LOWORD(bl1);
				result = (65000 * num_records) + last_rec_size - first_rec_offset;
			}
		}
		return result;
	}

	/**
	 * Uses the same scheme as getBinaryLen, but measures the final record with available. The
	 * location of string_num is saved in stringLocation for the two-argument getString that
	 * follows.
	 */
	private int getPhysicalStringLen(int string_num) {
		int sl1 = getStringLocation(string_num);
		stringLocation = sl1;
		int result = 0;
		if (string_num < srn) {
			if (string_num < (srn - 1)) {
				int sl2 = getStringLocation(string_num + 1);
				result = ((HIWORD(sl2) - HIWORD(sl1)) * 65000) + LOWORD(sl2) - LOWORD(sl1);
			} else {
				int last_record = str_record_count - 1 - slp - htp - 1;
				int first_record = HIWORD(sl1);
				int num_records = last_record - first_record;
				int last_rec_size = 0;
				try {
					synchronized (str_pdb) {
						str_pdb.seek(first_strrecord_addr + (65000 * last_record));
						int read_bytes = 0;
						while ((read_bytes = str_pdb.available(512)) != -1) {
							last_rec_size += read_bytes;
						}
					}
				} catch (IOException exc) {
					exc.printStackTrace();
				}
				int first_rec_offset = LOWORD(sl1);
				result = (65000 * num_records) + last_rec_size - first_rec_offset;
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 when there is no location table (blpr of 0), so the binary starts at the first
	 * binary record.
	 */
	private int getBinaryLocation(int binary_num) {
		if (blpr == 0) {
			return 0;
		}
		int record = (binary_num / blpr);
		int start_bit = (binary_num % blpr) * blb;
		int start_shift = (start_bit % 8);
		int start_byte = (start_bit / 8);
		int sl_bytes = (blb + start_shift + 7)/8;
		byte[] tab = null;
		try {
			synchronized(bin_pdb) {
				bin_pdb.seek(bin_offset + (bin_record_size*record) + start_byte);
				tab = bin_pdb.read(sl_bytes);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}             
		return getNumber(tab, start_shift, start_shift + blb);
	}
	
	/**
	 * Entries are slb bits wide and packed slpr to a ublob. For example, string 7 with slb 20
	 * starts at bit 140, which is byte 17 with shift 4, and reads (20 + 4 + 7)/8 = 3 bytes.
	 */
	private int getStringLocation(int string_num) {
		int record = (string_num / slpr);
		int start_bit = (string_num % slpr) * slb;
		int start_shift = (start_bit % 8);
		int start_byte = (start_bit / 8);
		int sl_bytes = (slb + start_shift + 7)/8;
		byte[] tab = null;
		try {
			synchronized(str_pdb) {
				str_pdb.seek(slt_offset + (slt_record_size*record) + start_byte);
				tab = str_pdb.read(sl_bytes);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}             
		return getNumber(tab, start_shift, start_shift + slb);
	}
	
	/**
	 * Reads length bytes starting start_offset bytes into the binary; returns null for numbers at
	 * or past brn or when the read throws.
	 */
	private byte[] getBinary(int binary_num, int start_offset, int length) {
		if (binary_num < brn) {
			int sl1 = getBinaryLocation(binary_num);
			int first_record = HIWORD(sl1);
			int first_offset = LOWORD(sl1);
			try {
				synchronized(bin_pdb) {
					bin_pdb.seek(first_binrecord_addr + (65000 * first_record) + first_offset + start_offset);
					return bin_pdb.read(length);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * With a single binary the location is taken as 0, so that binary starts at
	 * first_binrecord_addr.
	 */
	private byte[] getBinary(int binary_num, int binary_len) {
		if (binary_num < brn) {
			int sl1 = brn > 1 ? getBinaryLocation(binary_num) : 0;
			int first_record = HIWORD(sl1);
			int first_offset = LOWORD(sl1);
			try {
				synchronized(bin_pdb) {
					bin_pdb.seek(first_binrecord_addr + (65000 * first_record) + first_offset);
					return bin_pdb.read(binary_len);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * string_num only guards the range; the position comes from stringLocation, so this call must
	 * follow getPhysicalStringLen for the same number. Bytes are decoded as UTF-8.
	 */
	private String getString(int string_num, int string_len) {
		if (string_num < srn) {
			int sl1 = stringLocation;
			int first_record = HIWORD(sl1);
			int first_offset = LOWORD(sl1);
			try {
				synchronized(str_pdb) {
					str_pdb.seek(first_strrecord_addr + (65000 * first_record) + first_offset);
					byte[] tab = str_pdb.read(string_len);
					return new String(tab, "UTF-8");
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Computes the full length first so the requested end can be checked against it; returns null
	 * when end exceeds the length or the binary is empty.
	 */
	byte[] getBinaryPart(int binary_num, int start, int end) {
		byte[] bs = null;
		if (binary_num < brn) {
			int bin_len = getBinaryLen(binary_num);
			if ((end <= bin_len) && (bin_len > 0)) {
				bs = getBinary(binary_num, start, end-start);
			}
		}
		return bs;
	}

	/**
	 * Returns null for numbers at or past brn and for zero-length binaries.
	 */
	byte[] getBinary(int binary_num) {
		if (binary_num < brn) {
			int bin_len = getBinaryLen(binary_num);
			
			if(bin_len>0)
				return getBinary(binary_num, bin_len);
		}
		return null;
	}

	/**
	 * getPhysicalStringLen runs first because it sets stringLocation, which the two-argument
	 * getString reads; out-of-range or zero-length strings give null.
	 */
	String getString(int string_num) {
		if (string_num < srn)
		{
			int str_len = getPhysicalStringLen(string_num);
			if(str_len > 0)
				return getString(string_num, str_len);
		}
		return null;
	}
      
	/**
	 * Reads the whole vertex type table in one read from data_header_offset and resolves each
	 * sb-bit entry to a name with getString. The list index becomes the type number that
	 * getVertexTypeNum returns and getFirstChildId compares with vertex_type.
	 */
	private void readVertexTypes() {
		int ublob_num, rec_num;
		int ublobs_left = vern;
		int v_t = 0;
		// Bytes in the last, partial ublob; for example, 10 entries with vepr 100 and sb 12 give
		// 120 bits, which is 15 bytes.
		int last_record_size = (vern % vepr)*sb; last_record_size = (last_record_size+7)/8;
		byte[] tab= null;
		try {
			synchronized(dat_pdb) {
				dat_pdb.seek(data_header_offset);
				tab = dat_pdb.read((vep-1)*vett_record_size + last_record_size);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		int ptr = 0;
		for (rec_num = 1; rec_num<(vep+1); rec_num++) {
			int ublobs;
			if (ublobs_left<vepr) {
				ublobs = ublobs_left;
			} else {
				ublobs = vern;
			}
			ublobs_left-= ublobs;
			for (ublob_num=0; ublob_num<ublobs; ublob_num++) {
				int str = getNumber(tab, ptr, sb*ublob_num, (ublob_num+1)*sb);
				String name = getString(str);
				vertex_types.addElement(name);
				vertex_type_nums.put(name, v_t++);
			}
			// Each further ublob begins 65000 bytes later in tab.
			ptr += 65000;
		}
		vertex_types.trimToSize();
	}
	
	/**
	 * Works like readVertexTypes, but on the value type table, which starts vep_offset bytes after
	 * the data header.
	 */
	private void readValueTypes() {
		int ublob_num, rec_num;
		int ublobs_left = varn;
		int v_t = 0;
		int last_record_size = (varn % vapr)*sb; last_record_size = (last_record_size+7)/8;
		byte[] tab=null;
		try {
			synchronized(dat_pdb) {
				dat_pdb.seek(data_header_offset + vep_offset);
				tab = dat_pdb.read((vap-1)*vatt_record_size + last_record_size);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		int ptr = 0;
		for (rec_num = vep+1; rec_num<(vep+1+vap); rec_num++) {
			int ublobs;
			if (ublobs_left<vapr) {
				ublobs = ublobs_left;
			} else {
				ublobs = varn;
			}
			ublobs_left-= ublobs;
			for (ublob_num=0; ublob_num<ublobs; ublob_num++) {
				int str = getNumber(tab, ptr, sb*ublob_num, (ublob_num+1)*sb);
				String name = getString(str);
				value_types.addElement(name);
				value_type_nums.put(name, v_t++);
			}
			ptr += 65000;
		}
		value_types.trimToSize();
	}

	/**
	 * Each entry is sb bits of string number followed by vb bits of vertex id, and the resolved
	 * name maps to that id in bookmarks_nums. With no bookmark ublobs (bop of 0), nothing is read.
	 */
	private void readBookmarks() {
		int ublob_num, rec_num;

		int ublobs_left = born;

		int last_record_size = (born % bopr)*(sb+vb);
		last_record_size = (last_record_size+7)/8;
		byte[] tab=null;
		if(bop != 0)
		{
			try {
				synchronized(dat_pdb) {
					dat_pdb.seek(data_header_offset + vep_offset + vap_offset);
					tab = dat_pdb.read((bop-1)*bookmarks_record_size + last_record_size);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			int ptr = 0;
			for (rec_num = vep+1+vap; rec_num<(vep+1+vap+bop); rec_num++) {
				int ublobs;
				if (ublobs_left<bopr) {
					ublobs = ublobs_left;
				} else {
					ublobs = born;
				}
				ublobs_left-= ublobs;
				for (ublob_num=0; ublob_num<ublobs; ublob_num++) {
					int str = getNumber(tab, ptr, (sb+vb)*ublob_num, (sb+vb)*ublob_num + sb);
					int id = getNumber(tab, ptr, (sb+vb)*ublob_num+sb, (ublob_num+1)*(sb+vb));
					String name = getString(str);
					bookmarks.addElement(name);
					bookmarks_nums.put(name, id);
				}
				ptr += 65000;
			}
			bookmarks.trimToSize();
		}
	}
	
	public int getVertexCount() {
		return vrn;
	}
	
	/**
	 * Returns -1 for names not loaded by readBookmarks.
	 */
	public int getBookmark(String str) {
		return bookmarks_nums.containsKey(str) ? bookmarks_nums.get(str) : -1;
	}
	
	public boolean containsBookmark(String str) {
		return bookmarks_nums.containsKey(str);
	}
			
	/**
	 * Finds the first vertex under id whose type is vertex_type, adds it, then appends up to
	 * count-1 of the vertices that follow it through getSuccessors. A child id of 0 means none was
	 * found, and nothing is added.
	 */
	void getVertices (int id, Vector<CGVertex> vertices, String vertex_type, int count)
	{
		CGVertex child = new CGVertex();
		int childId = getFirstChildId (id, getVertexTypeNum (vertex_type));
		if(childId > 0)
		{
			child = new CGVertex(this, childId);
			vertices.addElement(child);
			getSuccessors (child.id, vertices, count-1);
		}
	}	
		
	/**
	 * ArrayList counterpart of the method above, with the same search and count rule.
	 */
	void getVertices (int id, ArrayList<CGVertex> vertices, String vertex_type, int count)
	{
		CGVertex child = new CGVertex();
		int childId = getFirstChildId (id, getVertexTypeNum (vertex_type));
		if(childId > 0)
		{
			child = new CGVertex(this, childId);
			vertices.add(child);
			getSuccessors (child.id, vertices, count-1);
		}
	}

	/**
	 * Reads the vertex at id and takes the next min(count, successors_left) ids after it, fetching
	 * all their bytes with one read. For example, count 3 with successors_left 10 gives ids id+1
	 * to id+3. Nothing is added when id is out of range or successors_left is 0.
	 */
	private void getSuccessors (int id, ArrayList<CGVertex> successors, int count)
	{
		CGVertex s_vertex = new CGVertex();
		if(getVertex (s_vertex, id))
		{
			int ss_left = s_vertex.successors_left;

			if(ss_left>0)
			{
				int 
					first_vertex = id + 1,
					last_vertex = (count > ss_left) ? (ss_left + first_vertex - 1) : (first_vertex + count - 1),
					first_record = (first_vertex / vtpr),
					first_start_bit = (first_vertex % vtpr)*vtb,
					first_start_byte = first_start_bit>>3,
					last_record = (last_vertex / vtpr),
					last_start_bit = (last_vertex % vtpr)*vtb,
					last_start_shift = last_start_bit & 7,
					last_start_byte = last_start_bit>>3;
				
				int last_vertex_bytes = (vtb + last_start_shift + 7)/8;

				int blob_size;
				// When the range crosses ublobs, the size counts the rest of the first ublob, any
				// whole ublobs in between, and the bytes up to the end of the last entry.
				if (first_record != last_record)
				{
						blob_size = ((last_record - first_record-1) * 65000) + (65000 - first_start_byte) + last_start_byte + 
							last_vertex_bytes;
				} 
				else 
				{
					blob_size = last_start_byte + last_vertex_bytes - first_start_byte;
				}
				
				blob_size+=10; //safe
				
				byte[] tab=null;
				try {
					synchronized(dat_pdb) {
						dat_pdb.seek(data_header_offset + vertices_offset + (vertices_record_size * first_record) + first_start_byte);
						tab = dat_pdb.read(blob_size-1);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				// Each entry's byte position is made relative to the start of tab:
				// first_start_byte is subtracted, and vertices_record_size is added for each ublob
				// passed after the first.
				for (int current_id = first_vertex; current_id<=last_vertex; current_id++) {
					int record = current_id / vtpr - first_record;
					int start_bit = (current_id % vtpr)*vtb;
					int start_shift = (start_bit & 7);
					int start_byte = start_bit >> 3;
					CGVertex vertex = new CGVertex();
					start_byte = record == 0 ? start_byte - first_start_byte : vertices_record_size*record + start_byte - first_start_byte;
					vertex.database = this;
					vertex.id = current_id;
					int start_parse = start_shift;
					vertex.unique_id = getNumber(tab, start_byte, start_parse, start_parse + uidb); start_parse += uidb;
					vertex.parent_id = getNumber(tab, start_byte, start_parse, start_parse + vb); start_parse += vb;
					vertex.vertex_type = getNumber(tab, start_byte, start_parse, start_parse + veb); start_parse += veb;
					vertex.successors_left = getNumber(tab, start_byte, start_parse, start_parse + sub); start_parse += sub;
					vertex.value_type = getNumber(tab, start_byte, start_parse, start_parse + vab); start_parse += vab;
					vertex.value = getNumber(tab, start_byte, start_parse, start_parse + 32); start_parse += 32;
					vertex.ixuid = getNumber(tab, start_byte, start_parse, start_parse + vb); start_parse += vb;
					successors.add(vertex);
				}
			}
		}	
	}

	/**
	 * Vector counterpart of the ArrayList getSuccessors, with the same range rule, single read and
	 * field parsing.
	 */
	void getSuccessors (int id, Vector<CGVertex> successors, int count)
	{
		CGVertex s_vertex = new CGVertex();
		
		if(getVertex (s_vertex, id))
		{
			int ss_left = s_vertex.successors_left;
			if(ss_left>0)
			{
				int
					first_vertex = id + 1,
					last_vertex = (count > ss_left) ? (ss_left + first_vertex - 1) : (first_vertex + count - 1),
					first_record = first_vertex / vtpr,
					first_start_bit = (first_vertex % vtpr)*vtb,
					first_start_byte = first_start_bit>>3,
					last_record = last_vertex / vtpr,
					last_start_bit = (last_vertex % vtpr)*vtb,
					last_start_shift = last_start_bit & 7,
					last_start_byte = last_start_bit>>3;
				
				int last_vertex_bytes = (vtb + last_start_shift + 7)/8;

				int blob_size;
				if (first_record != last_record)
				{
						blob_size = ((last_record - first_record-1) * 65000) +
							(65000 - first_start_byte) + last_start_byte + last_vertex_bytes;
				}
				else
				{
					blob_size = last_start_byte + last_vertex_bytes - first_start_byte;
				}

				byte[] tab=null;
				blob_size+=10; //safe
				try {
					synchronized(dat_pdb) {
						dat_pdb.seek (data_header_offset + vertices_offset + (vertices_record_size*first_record) + first_start_byte);
						tab = dat_pdb.read(blob_size-1);											
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				for (int current_id = first_vertex; current_id<=last_vertex; current_id++) {
					int vertex_start=0;
					int rec_offset=0;
					int
						record = current_id / vtpr - first_record,
						start_bit = (current_id % vtpr)*vtb,
						start_shift = (start_bit & 7),
						start_byte = start_bit >> 3;
					CGVertex vertex = new CGVertex();
					
					vertex_start = (record == 0) ? (0) : vertices_record_size*record;
					rec_offset = first_start_byte;
					start_byte = vertex_start + start_byte - rec_offset;
					vertex.database = this;
					vertex.id = current_id;
					int start_parse = start_shift;
					vertex.unique_id = getNumber(tab, start_byte, start_parse, start_parse + uidb); start_parse += uidb;
					vertex.parent_id = getNumber(tab, start_byte, start_parse, start_parse + vb); start_parse += vb;
					vertex.vertex_type = getNumber(tab, start_byte, start_parse, start_parse + veb); start_parse += veb;
					vertex.successors_left = getNumber(tab, start_byte, start_parse, start_parse + sub); start_parse += sub;
					vertex.value_type = getNumber(tab, start_byte, start_parse, start_parse + vab); start_parse += vab;
					vertex.value = getNumber(tab, start_byte, start_parse, start_parse + 32); start_parse += 32;
					vertex.ixuid = getNumber(tab, start_byte, start_parse, start_parse + vb); start_parse += vb;
					successors.addElement(vertex);
				}
			}
		}
	}

	//b - bits
	private int num_to_bits (int num) 
	{
		// Counts bits up to the highest set bit: 5 becomes 2, 1, 0 in three shifts, giving 3; 0
		// gives 0.
		int result = 0;
		while(num > 0)
		{
			num >>= 1;
			result++;
		}
		return result;
	}

	/**
	 * Binary search over the ids after id for the first vertex whose parent_id is id and whose
	 * vertex_type matches. When mid sorts before the target, first jumps past mid and its
	 * successors_left following vertices; otherwise last moves down. Returns 0 when no match is
	 * found.
	 */
	int getFirstChildId (int id, int vertex_type)
	{
		int result = 0;
		int first = id + 1;
		int last = getVertexCount()-1;
		CGVertex tmp = new CGVertex();
		while (first < last) 
		{
			int mid = first + (last-first)/2;
			getVertex (tmp, mid);
			if(tmp.parent_id < id) first = tmp.successors_left+mid + 1;
			else if(tmp.parent_id > id) {if(mid > 0) last = mid-1; else break;}
			else if(tmp.vertex_type < vertex_type) first = tmp.successors_left+mid + 1;
			else if(tmp.vertex_type > vertex_type) {if(mid > 0) last = mid-1; else break;}
			else last = mid;
		}

		// The loop ends with first at or past last, so only the vertex at last is checked.
		getVertex (tmp, last);
		if(tmp.parent_id == id && tmp.vertex_type == vertex_type) result = tmp.id;
		return result;
	}

	private CGVertex getVertex(int id)
	{
		return new CGVertex(this, id);
	}
	
	private void readHeader(RandomAccessFile _stream) throws IOException {
		header = new Header();
		_stream.seek(0);
		header.read(_stream);
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * Binary search over positions 0 to vrn-1, each mapped through its ixuid to the vertex whose
	 * unique_id is compared, so it relies on unique_id rising along that order. Once the loop
	 * stops it checks mid, then mid+1, and returns the matching vertex id, or uid itself when
	 * neither matches.
	 */
	public int convertUidToId(int uid) {
		CGVertex vertex = null;
		int
			first = 0,
			last = this.getVertexCount() - 1,
			mid = 0;
		while (first <= last) {
			mid = (first + last) / 2;
			vertex = this.getVertex (mid);
			vertex = this.getVertex (vertex.ixuid);
			if (vertex.unique_id < uid) {
				first = mid + 1;
			}
			else {
				if (vertex.unique_id > uid) {
					if (mid > 0) {
						last = mid-1;
					}
					else {
						break;
					}
				}
				else {
					break;
				}
			}
		}
		boolean found = false;
		vertex = this.getVertex (mid);
		vertex = this.getVertex (vertex.ixuid);
		if (vertex.unique_id != uid) {
			if (mid < this.getVertexCount() - 1) {
				mid++;
				vertex = this.getVertex (this.getVertex (mid).ixuid);
				if (vertex.unique_id == uid) {
					found = true;
				}
			}
		}
		else {
			found = true;
		}
		if (found) {
			return vertex.id;
		}
		else {
			return uid;
		}
	}
	
	private Context context;
	private Resources resources;
	private RandomAccessFile str_pdb;
	private RandomAccessFile dat_pdb;
	private RandomAccessFile bin_pdb;
	
	/**
	 * Layout counters and offsets derived by init, most of them zeroed by reset. stringLocation
	 * holds the last location found by getPhysicalStringLen.
	 */
	private int maj, min, vern, varn, born, vrn, mxuid, mxsu, vb, veb, vab, sub, blb, blp, blpr, mxbl, mxsl,
	brn, slt_offset, sb, bin_record_size, slt_record_size, vep_offset, vatt_record_size, vett_record_size,
	vap_offset, bookmarks_record_size, vertices_record_size, vertices_offset, slb, slp, slpr, bop, bopr,
	vapr, vap, vep, vepr, vtb, vtpr, uidb, data_header_offset, htStart,
	bin_offset, first_binrecord_addr, first_strrecord_addr, srn, binary_record_count, str_record_count,
	cprn, htLen, htp, stringLocation;
	private long bld, str_tag;

	/**
	 * False when the binaries file was not opened or its version did not match the data file's.
	 */
	public boolean isImageDatabaseInstalled(){
		return bin_pdb!=null ? true : false;
	}	

	public int getMajorVersion(){
		return this.maj;
	}

	public int getMinorVersion(){
		return this.min;
	}

	/**
	 * bld is read as an unsigned 4-byte value, so build numbers above Integer.MAX_VALUE come back
	 * negative after the cast.
	 */
	public int getBuildVersion(){
		return (int)this.bld;
	}
}
