/*
 * Checks the texts given for three property codes, among them BULB and 30" seconds, and a value
 * with no listed text, which comes out as ? and its decimal form (0x1234 = 4660).
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyFormatterTest {
	private static String format(long property, long value) {
		return PropertyFormatter.formatPropertyValue(Long.valueOf(property), Long.valueOf(value));
	}

	@Test
	public void formatsTheValuesThatTheScreenShows() {
		assertEquals("1/125", format(0xD102, 0x70));
		assertEquals("BULB", format(0xD102, 0x0C));
		assertEquals("30\"", format(0xD102, 0x10));
		assertEquals("5.6", format(0xD101, 0x30));
		assertEquals("ISO 100", format(0xD103, 0x48));
		assertEquals("?4660", format(0xD102, 0x1234));
	}
}
