/*
 * Prints the fixed version string "0.0.7" to standard output and exits.
 */
package air.com.binghun;

public class GetVersionCode {
	public static void main(String[] args) {
		System.out.println("0.0.7");
	}
}
