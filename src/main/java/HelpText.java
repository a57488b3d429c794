/*
 * Reads the help and about texts from the /bin/q.bin resource. Each text is an int line count
 * followed by that many UTF strings, joined with no separator, and both are echoed to standard
 * output. Any failure is printed and leaves the fields as far as reading got.
 */
import java.io.DataInputStream;

public final class HelpText {
	public static String helpText;
	public static String aboutText;

	public static void loadText() {
		// "/bin/q.bin".getClass() is String.class, so the absolute path resolves from the jar
		// root; a missing resource makes the first read throw, which the catch prints.
		final DataInputStream dataInputStream = new DataInputStream("/bin/q.bin".getClass()
				.getResourceAsStream("/bin/q.bin"));
		try {
			final int helpLines = dataInputStream.readInt();
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < helpLines; ++i) {
				sb.append(dataInputStream.readUTF());
			}
			HelpText.helpText = sb.toString();
			System.out.println(new StringBuffer().append("helps lines =").append(helpLines).toString());
			System.out.println(new StringBuffer().append("HELP:\n").append(HelpText.helpText)
					.toString());
			// The same buffer is emptied and reused for the about text.
			sb.delete(0, sb.length());
			final int aboutLines = dataInputStream.readInt();
			HelpText.aboutText = new String();

			for (int j = 0; j < aboutLines; ++j) {
				sb.append(dataInputStream.readUTF());
			}
			HelpText.aboutText = sb.toString();
			System.out.println(new StringBuffer().append("about lines =").append(aboutLines).toString());
			System.out.println(new StringBuffer().append("ABOUT:\n").append(HelpText.aboutText)
					.toString());
			dataInputStream.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
