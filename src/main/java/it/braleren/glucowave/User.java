package it.braleren.glucowave;

/**
 * The sync account's state. The codes are the numbers the server sends; the client uses -1 and
 * -2 for its own error results.
 */
public class User {
	public enum UserStatus {
		NOTREGISTERED(0), BASIC(1), DEMO(2), DEMOEXPIRED(3), PROVERSION(4), PROVERSIONEXPIRED(5);

		private final int statusCode;

		UserStatus(int statusCode) {
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
