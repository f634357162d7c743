/*
 * Prints the fixed version string 1.0.21 to standard output when run as a program.
 */
package air.com.android.games.pnfs;

public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println("1.0.21");
	}

}
