package com.ralnotor.reader.utils.io;

import android.content.res.Resources;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Read-only stream over a database stored in numbered parts (name_0, name_1, ...), either raw
 * resources or files in the update folder, seen as one seekable byte sequence. Parts are read
 * whole into memory when first needed. Callers synchronize on the instance.
 */
public class RandomAccessFile {

	private final Resources res;
	/** Raw resource ids (Integer) or files (File), in part order. */
	private final Object[] parts;
	/** starts[i] is the stream offset of part i; starts[parts.length] is the stream length. */
	private final long[] starts;
	private final byte[][] cache;
	private long pos;

	/**
	 * @param name base name, without part number or suffix
	 * @param fromBundle true for raw resources name_N, false for files update/name_N.pdb
	 * @throws IOException if part 0 does not exist or a part cannot be read
	 */
	public RandomAccessFile(String name, Resources res, boolean fromBundle) throws IOException {
		this.res = res;
		ArrayList<Object> found = new ArrayList<Object>();
		// Parts are numbered from 0 without gaps. The first missing number ends the scan, so parts
		// after a gap are never found.
		for (int i = 0;; i++) {
			if (fromBundle) {
				int id = res.getIdentifier(name + "_" + i, "raw", Reader.PACKAGE_NAME);
				// getIdentifier returns 0 when no such resource exists.
				if (id == 0) {
					break;
				}
				found.add(id);
			} else {
				File f = new File(IOUtil.getDirPath("update/") + name + "_" + i + ".pdb");
				if (!f.exists()) {
					break;
				}
				found.add(f);
			}
		}
		if (found.isEmpty()) {
			throw new FileNotFoundException(name + "_0");
		}
		parts = found.toArray();
		cache = new byte[parts.length][];
		// Example: parts of 10 and 5 bytes give starts {0, 10, 15}, and the stream length is 15.
		starts = new long[parts.length + 1];
		for (int i = 0; i < parts.length; i++) {
			// A raw resource may be stored compressed, so its length is known only by reading it.
			long len = parts[i] instanceof File ? ((File) parts[i]).length() : part(i).length;
			starts[i + 1] = starts[i] + len;
		}
	}

	/**
	 * Positions at or past the end are accepted; reads there return null.
	 */
	public void seek(long pos) throws IOException {
		this.pos = pos;
	}

	/**
	 * Reads up to n bytes into a new array: fewer when the end is near, null at the end, an empty
	 * array for n == 0.
	 */
	public byte[] read(int n) throws IOException {
		if (n <= 0) {
			return new byte[0];
		}
		long left = starts[parts.length] - pos;
		if (left <= 0) {
			return null;
		}
		// The result is capped at the bytes left, so the copy loop never runs past the last part.
		// Example: starts {0, 10, 15}, pos 8 and n 10 give 7 bytes, 2 from part 0 and 5 from part
		// 1.
		byte[] out = new byte[(int) Math.min(n, left)];
		int i = 0;
		// Finds the part holding pos; this stops because pos is below the stream length.
		while (starts[i + 1] <= pos) {
			i++;
		}
		int done = 0;
		while (done < out.length) {
			byte[] data = part(i);
			// off is nonzero only in the first part copied; later parts are read from offset 0.
			int off = (int) (pos - starts[i]);
			int k = Math.min(data.length - off, out.length - done);
			System.arraycopy(data, off, out, done, k);
			done += k;
			pos += k;
			i++;
		}
		return out;
	}

	/**
	 * Skips up to n bytes.
	 * @return the number of bytes skipped, or -1 at the end
	 */
	public int available(int n) throws IOException {
		long left = starts[parts.length] - pos;
		if (left <= 0) {
			return -1;
		}
		// Only moves the position; no part is read.
		int k = (int) Math.min(n, left);
		pos += k;
		return k;
	}

	/**
	 * Reads an unsigned big-endian 16-bit value.
	 */
	public int readUInt() throws IOException {
		byte[] b = read(2);
		if (b == null || b.length < 2) {
			throw new EOFException();
		}
		// Example: bytes 0x01 0x02 give 258.
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	/**
	 * Reads an unsigned big-endian 32-bit value.
	 */
	public long readULong() throws IOException {
		byte[] b = read(4);
		if (b == null || b.length < 4) {
			throw new EOFException();
		}
		// The first byte is widened to long before the shift, so 0xFF 0x00 0x00 0x00 gives
		// 4278190080 and not a negative number.
		return ((long) (b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/**
	 * Drops the cached parts; they are read again when needed.
	 */
	public void releaseMemory() {
		Arrays.fill(cache, null);
	}

	/**
	 * Frees the cached parts. No file stays open between reads, so there is nothing else to close.
	 */
	public void clear() {
		releaseMemory();
	}

	/**
	 * Loads part i whole and keeps it until releaseMemory.
	 */
	private byte[] part(int i) throws IOException {
		byte[] data = cache[i];
		if (data == null) {
			InputStream in = parts[i] instanceof File ? new FileInputStream((File) parts[i])
					: res.openRawResource((Integer) parts[i]);
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int r;
				while ((r = in.read(b)) != -1) {
					buf.write(b, 0, r);
				}
				data = buf.toByteArray();
			} finally {
				// The stream is closed even when reading fails; the cache slot then stays empty.
				in.close();
			}
			cache[i] = data;
		}
		return data;
	}
}
