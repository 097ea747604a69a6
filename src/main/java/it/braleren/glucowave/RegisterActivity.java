package it.braleren.glucowave;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Registers a new sync account on the server. On success the login, the password and the
 * server's user id are stored in the default preferences and the result is RESULT_OK.
 */
public class RegisterActivity extends CustomActivity {
	private EditText mName;
	private EditText mEmail;
	private EditText mPassword;
	private Button mSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);

		mName = (EditText) findViewById(R.id.register_name);
		mEmail = (EditText) findViewById(R.id.register_email);
		mPassword = (EditText) findViewById(R.id.register_password);
		mSave = (Button) findViewById(R.id.register_save);
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkForm())
					new RegisterTask().execute(mEmail.getText().toString(),
							mPassword.getText().toString(), mName.getText().toString());
			}
		});
	}

	/**
	 * The same rules as the profile form: a name, a valid mail and at least 8 password characters.
	 */
	protected boolean checkForm() {
		if (Utils.isEmpty(mName.getText())) {
			Toast.makeText(getApplicationContext(), "Invalid name", Toast.LENGTH_SHORT).show();
		} else if (!Utils.emailValidator(mEmail.getText().toString())) {
			Toast.makeText(getApplicationContext(), "Invalid mail", Toast.LENGTH_SHORT).show();
		} else if (mPassword.getText().toString().length() < 8) {
			Toast.makeText(getApplicationContext(), "Invalid password", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private class RegisterTask extends AsyncTask<String, Void, int[]> {
		private String mail;
		private String password;

		@Override
		protected int[] doInBackground(String... args) {
			mail = args[0];
			password = args[1];
			return new NetworkUtilities().register(mail, password, args[2]);
		}

		@Override
		protected void onPostExecute(int[] res) {
			// The server answers [0, user id] for a new account.
			if (res[0] == 0) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(RegisterActivity.this).edit();
				editor.putString("username", mail);
				editor.putString("password", password);
				editor.putString("user_id", String.valueOf(res[1]));
				editor.putBoolean("registered", true);
				editor.commit();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(RegisterActivity.this, R.string.register_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
