// Stand-in for ParseLoginActivity of the Parse Login UI library (not the real library): a plain
// sign-in screen built in code. "Log in" logs in with e-mail and password, "Sign up" makes a new
// ParseUser (username and email = the e-mail, plus password and "name"), both through the Parse
// SDK. On success it returns RESULT_OK and closes; on failure it shows the error and stays.
// The views carry the tags "email", "password", "name", "login", "signup" and "error".
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class ParseLoginActivity extends Activity {

	private EditText email, password, name;
	private TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		email = addField(layout, 1, "email", "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		password = addField(layout, 2, "password", "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		name = addField(layout, 3, "name", "Name (for signing up)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

		Button login = addButton(layout, 4, "login", "Log in");
		Button signUp = addButton(layout, 5, "signup", "Sign up");

		error = new TextView(this);
		error.setId(6);
		error.setTag("error");
		layout.addView(error);

		setContentView(layout);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEmpty(email) || isEmpty(password)) {
					error.setText("Enter your e-mail and password.");
					return;
				}
				ParseUser.logInInBackground(text(email), text(password), new LogInCallback() {
					@Override
					public void done(ParseUser user, ParseException e) {
						finishOrShow(e);
					}
				});
			}
		});

		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEmpty(email) || isEmpty(password) || isEmpty(name)) {
					error.setText("Enter your e-mail, password and name.");
					return;
				}
				ParseUser user = new ParseUser();
				user.setUsername(text(email));
				user.setEmail(text(email));
				user.setPassword(text(password));
				user.put("name", text(name));
				user.signUpInBackground(new SignUpCallback() {
					@Override
					public void done(ParseException e) {
						finishOrShow(e);
					}
				});
			}
		});
	}

	private EditText addField(LinearLayout layout, int id, String tag, String hint, int inputType) {
		EditText field = new EditText(this);
		field.setId(id);
		field.setTag(tag);
		field.setHint(hint);
		field.setInputType(inputType);
		layout.addView(field);
		return field;
	}

	private Button addButton(LinearLayout layout, int id, String tag, String label) {
		Button button = new Button(this);
		button.setId(id);
		button.setTag(tag);
		button.setText(label);
		layout.addView(button);
		return button;
	}

	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	private static boolean isEmpty(EditText field) {
		return text(field).isEmpty();
	}

	private void finishOrShow(ParseException e) {
		if (e == null) {
			setResult(RESULT_OK);
			finish();
		} else {
			error.setText(e.getMessage());
		}
	}
}
