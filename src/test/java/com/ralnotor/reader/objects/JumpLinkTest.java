/*
 * Checks that a JumpLink's serialized bytes follow changes made after it was already serialized or
 * after it was read from bytes.
 */
package com.ralnotor.reader.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JumpLinkTest {

	@Test
	public void parameterAppendedAfterSerializingIsSerializedToo() {
		JumpLink link = new JumpLink(null, 5);
		// This first serialization matters: the later one must still include the 7 appended
		// afterwards, read back as parameter 0.
		link.getSerialized();
		link.append(7);
		assertEquals(Integer.valueOf(7), new JumpLink(null, link.getSerialized()).getIntegerAt(0));
	}

	@Test
	public void linkReadWithAnEmptyStringSerializesAgainAfterAChange() {
		// length 14, id 5, an empty string, the integer 1
		byte[] bytes = {0, 14, 0, 0, 0, 5, 1, 0, 0, 2, 0, 0, 0, 1};
		JumpLink link = new JumpLink(null, bytes);
		link.setIntegerAt(1, 2);
		// The integer is the last field, so changing parameter 1 from 1 to 2 alters only the final
		// expected byte.
		bytes[13] = 2;
		assertArrayEquals(bytes, link.getSerialized());
	}
}
