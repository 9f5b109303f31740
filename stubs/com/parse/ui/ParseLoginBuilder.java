// Stand-in for ParseLoginBuilder of the Parse Login UI library (not the real library): build()
// gives the Intent that opens the stand-in sign-in screen ParseLoginActivity. There is no
// Facebook sign-in, so the permissions are ignored.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class ParseLoginBuilder {

	private final Context context;

	public ParseLoginBuilder(Context context) {
		this.context = context;
	}

	public ParseLoginBuilder setFacebookLoginPermissions(Collection<String> permissions) {
		return this;
	}

	public Intent build() {
		return new Intent(context, ParseLoginActivity.class);
	}
}
