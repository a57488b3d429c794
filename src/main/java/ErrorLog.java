/**
 * Prints a message to standard output prefixed with "ERROR >> ".
 */
public final class ErrorLog {
	public static void log(final String s) {
		System.out.println(new StringBuffer().append("ERROR >> ").append(s).toString());
	}
}
