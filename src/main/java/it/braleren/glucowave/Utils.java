package it.braleren.glucowave;

import java.util.regex.Pattern;

public class Utils {
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/** Two digits at least: 5 gives "05", 12 gives "12". */
	public static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.toString().trim().length() == 0;
	}

	public static boolean emailValidator(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
