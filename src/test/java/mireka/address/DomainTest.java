/*
 * Checks that Domain compares and hashes case-insensitively while keeping its original text, and
 * that toName yields an absolute name or throws unchecked.
 */
package mireka.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DomainTest {

	@Test
	public void equalityIgnoresCaseButTextKeepsIt() {
		Domain mixed = new Domain("Example.COM");
		assertEquals(new Domain("example.com"), mixed);
		assertEquals(new Domain("example.com").hashCode(), mixed.hashCode());
		assertNotEquals(new Domain("example.org"), mixed);
		assertEquals("Example.COM", mixed.smtpText());
		assertEquals("Example.COM", mixed.toString());
	}

	@Test
	public void toNameIsAbsoluteAndBadNamesThrowUnchecked() {
		// A trailing dot is added once; an empty label between two dots throws.
		assertEquals("example.com.", new Domain("example.com").toName().toString());
		assertEquals("example.com.", new Domain("example.com.").toName().toString());
		assertThrows(RuntimeException.class, () -> new Domain("a..b").toName());
	}
}
