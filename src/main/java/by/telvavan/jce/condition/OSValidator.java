/*
 * Classifies the running operating system by substrings of the lower-cased os.name property, which
 * is read once when the class loads.
 */
package by.telvavan.jce.condition;

public class OSValidator {

	private static final String OS = System.getProperty("os.name").toLowerCase();

	private OSValidator() {
	}

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isMac() {
		return OS.contains("mac");
	}

	public static boolean isUnix() {
		return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
	}
}
