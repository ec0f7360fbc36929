/*
 * Captures what GetVersionCode.main prints by swapping System.out, restoring it in finally even if
 * main throws, and expects the trimmed output 0.0.7.
 */
package air.com.binghun;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

	@Test
	public void printsVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0.0.7", printed.toString().trim());
	}
}
