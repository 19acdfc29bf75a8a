/*
 * Checks AbacusCryptoEngine's encrypt and decrypt pairs by round trips on fixed data, under the
 * Robolectric setup of AppTestBase. For the text schemes 2, 4 and 5, it also checks that the
 * encrypted output keeps the length and the visible markup of its input.
 */
package hk.com.torvoria.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The native library: each pair is an exact inverse, and the text schemes keep text as text. */
public class CryptoEngineTest extends AppTestBase {

	/**
	 * The text mixes markup, a spaced pipe, non-ASCII characters and a trailing newline, so the
	 * checks below can show that the text schemes leave these pieces in place.
	 */
	private static final String TEXT = "<book uid=\"B-17\">Grade 3 | Math, 數學</book>\n";

	@Test
	public void textSchemesRoundTripAndStayText() {
		String two = AbacusCryptoEngine.encyptAbacusMessageScheme2(TEXT);
		String four = AbacusCryptoEngine.encryptUniqueMessageScheme4(TEXT, 1234);
		String five = AbacusCryptoEngine.encryptUniqueMessageScheme5(TEXT, 1234);
		for (String encrypted : new String[] {two, four, five}) {
			assertNotEquals(TEXT, encrypted);
			// Equal lengths mean each text scheme maps the text one for one, with no padding or
			// header added.
			assertEquals(TEXT.length(), encrypted.length());
			assertTrue(encrypted.contains("<") && encrypted.contains(" | ") && encrypted.contains("數學"));
		}
		assertEquals(TEXT, AbacusCryptoEngine.decryptAbacusMessageScheme2(two));
		assertEquals(TEXT, AbacusCryptoEngine.decryptUniqueMessageScheme4(four, 1234));
		assertEquals(TEXT, AbacusCryptoEngine.decryptUniqueMessageScheme5(five, 1234));
		// another key does not open them
		assertNotEquals(TEXT, AbacusCryptoEngine.decryptUniqueMessageScheme4(four, 1235));
		assertNotEquals(TEXT, AbacusCryptoEngine.decryptUniqueMessageScheme5(five, 1235));
	}

	@Test
	public void binaryPairRoundTrips() {
		byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = AbacusCryptoEngine.encryptAbacusBinaryMessage(data);
		// The arrays are compared as strings because assertNotEquals on two byte arrays compares
		// object identity and would pass whatever the contents.
		assertNotEquals(new String(data, StandardCharsets.UTF_8), new String(encrypted, StandardCharsets.UTF_8));
		assertArrayEquals(data, AbacusCryptoEngine.decryptAbacusBinaryMessage(encrypted));
	}

	@Test
	public void publicKeyEncryptsInBlocksAndRefusesWhatItCannotRecover() {
		// The test expects each 245-byte input block to come out as 256 bytes, so four blocks (980
		// bytes) give 1024 bytes of output.
		byte[] large = new byte[4 * 245];
		byte[] encrypted = AbacusCryptoEngine.processPublicKeyData(large, AbacusCryptoEngine.ENCRYPT_MODE);
		assertEquals(4 * 256, encrypted.length);
		// only the private key's holder makes data the public key recovers
		assertThrows(IllegalArgumentException.class, () -> AbacusCryptoEngine.processPublicKeyData(encrypted, AbacusCryptoEngine.DECRYPT_MODE));
	}
}
