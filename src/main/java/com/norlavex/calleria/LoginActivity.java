/*
 * Decides where the app starts. If a Parse user is already signed in, it runs the contact match in
 * the background and opens MainActivity with first_setup false. Otherwise it shows a profile
 * screen whose button opens the Parse login UI; once onStart sees a signed-in user, the same
 * button saves the email, runs the match and opens MainActivity with first_setup true. Each create
 * loads the yearly premium text from "main_data" into StaticData and saves a refreshed value when
 * the Parse fetch completes. FindEmails turns pinned friends and device contact addresses into
 * Friends objects, links those whose address belongs to a registered user, and pins them locally.
 */
package com.norlavex.calleria;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The profile activity lets logged out users log in and starts the main
 * activity for logged in users.
 */
public class LoginActivity extends Activity {
  /**
   * Request code used when launching the Parse login screen.
   */
  private static final int LOGIN_REQUEST = 0;

  private TextView titleTextView;
  private TextView emailTextView;
  private TextView nameTextView;
  private TextView userNameTV;
  private Button loginOrLogoutButton;
  /**
   * Read again in onCreate and onStart; the button listener uses it to choose between starting the
   * app and logging in.
   */
  private ParseUser currentUser;
  SharedPreferences myData;
  String premiumKey;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentUser = ParseUser.getCurrentUser();
    myData=getSharedPreferences("main_data", MODE_PRIVATE);
    // Falls back to "yearly_gopro" until a fetched value has been stored.
    premiumKey=myData.getString("yearly_premium_text", "yearly_gopro");
    StaticData.YEARLY_PREMIUM_TEXT=premiumKey;
    
    Log.w("TESTING", "user when start "+currentUser+" StaticData.YEARLY_PREMIUM_TEXT "+StaticData.YEARLY_PREMIUM_TEXT);
    
    // A signed-in user skips the profile UI.
    if (currentUser != null) {
		new FindEmails().execute();
    	// finish() only schedules closing, so the intent below is still started.
    	finish();
		Intent i=new Intent(LoginActivity.this,MainActivity.class);
		i.putExtra("first_setup", false);
		startActivity(i);
    }else{
        // Only this path inflates the layout and assigns the view fields.
        setContentView(R.layout.activity_profile);

        titleTextView = (TextView) findViewById(R.id.profile_title);
        userNameTV = (TextView) findViewById(R.id.tvUserName);
        emailTextView = (TextView) findViewById(R.id.profile_email);
        nameTextView = (TextView) findViewById(R.id.profile_name);
        loginOrLogoutButton = (Button) findViewById(R.id.login_or_logout_button);
        titleTextView.setText(R.string.profile_title_logged_in);

        loginOrLogoutButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Set after a login by onStart, so a tap after logging in copies the account email
            // into the StaticData.EMAIL field and continues into the app.
            if (currentUser != null) {
              currentUser.put(StaticData.EMAIL, currentUser.getEmail());
              currentUser.saveInBackground();
          		new FindEmails().execute();
    			Intent i=new Intent(LoginActivity.this,MainActivity.class);
    			i.putExtra("first_setup", true);
    			startActivity(i);
    			finish();
            } else {
              ParseLoginBuilder builder = new ParseLoginBuilder(
                  LoginActivity.this);
              List<String> permissions=Arrays.asList("public_profile", "user_birthday", "email");
              builder.setFacebookLoginPermissions(permissions);
              startActivityForResult(builder.build(), LOGIN_REQUEST);
            }
          }
        });
        
        // When the fetch reports completion, the current StaticData value is persisted so the next
        // onCreate starts with it.
        CalleRiaActions.getYearlyPremiumTextFromParse(new CalleRiaActions.GetPremiumTextListener() {
			
			@Override
			public void GetPremiumText(boolean requestComplete) {
				if (requestComplete){
					SharedPreferences.Editor edit = myData.edit();
					edit.putString("yearly_premium_text", StaticData.YEARLY_PREMIUM_TEXT);
					// commit() writes synchronously before returning.
					edit.commit();
				}
				
			}
		});
	}
    
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Read again because returning from the login screen may have signed a user in.
    currentUser=ParseUser.getCurrentUser();
    if (currentUser != null) {
    	currentUser.pinInBackground();
      String titleText = getString(R.string.profile_title_logged_in);
      titleTextView.setText(titleText);
      titleTextView.setTextSize(28);
      
      String name = currentUser.getString("name");
      if (name != null) {
    	  userNameTV.setText(name + "");
      }
      
      
      // The button now starts the app instead of opening the login screen.
      loginOrLogoutButton.setText(R.string.start_app);
    } else {
      showProfileLoggedOut();
    }
  }

  private void showProfileLoggedOut() {
    titleTextView.setText(R.string.profile_title_logged_out);
    emailTextView.setText("");
    nameTextView.setText("");
    loginOrLogoutButton.setText(R.string.profile_login_button_label);
  }

  // Matches the e-mails of the device contacts against registered users and adds them as friends.
  private class FindEmails extends AsyncTask<Void, Void, Void>{
		/**
		 * Friends linked to a server user; only this list gets pinned.
		 */
		List<Friends> friendsList=new ArrayList<Friends>();
		List<ParseUser> users=new ArrayList<ParseUser>();
		/**
		 * Keyed by email address, so a contact address that matches a pinned friend reuses that
		 * friend's object.
		 */
		HashMap<String, Friends> usersFriends=new HashMap<String, Friends>();
		@Override
		protected Void doInBackground(Void... params) {
			// Reads only the local datastore; on failure the list stays empty and matching uses
			// contacts alone.
			ParseQuery<Friends> pinnedFriendsQuery=ParseQuery.getQuery("Friends");
			pinnedFriendsQuery.fromLocalDatastore();
			List<Friends> foundFriends=new ArrayList<Friends>();
			try {
				foundFriends=pinnedFriendsQuery.find();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			for (Friends f: foundFriends) {
				users.add(f.getFriendUser());
				usersFriends.put(f.getFriendEmail(), f);
			}

			List<String> emailsList=new ArrayList<String>();
	    	// Returns one row per email address, so a contact with two addresses yields two
	    	// entries.
	    	Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,null, null, null); 
	    	while (emails.moveToNext()) {
	    	    String emailAdd=emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	    	    emailsList.add(emailAdd);
				String displayName=emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				if (displayName==null){
					displayName=emailAdd;
				}
				Friends friend=null;
				if (usersFriends.containsKey(emailAdd)) {
					friend=usersFriends.get(emailAdd);
				}else{
					friend=new Friends(displayName, emailAdd);
				}
				// Duplicate addresses across contacts resolve to the same Friends object.
				usersFriends.put(emailAdd, friend);
	    	}
	    	ParseQuery<ParseUser> query=ParseUser.getQuery();
	    	try {
				// Matches users whose "emailName" equals any contact address.
				query.whereContainedIn("emailName", emailsList);
				// Not sent without addresses (the server matches an empty list with every user lacking
				// "emailName"); if it fails, users still holds the users of the locally pinned friends.
				if (!emailsList.isEmpty()) users=query.find();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    	for (ParseUser user : users) {
	    		try {
	    			String userEmail=(String) user.get("emailName");
		    		// The user's emailName must be a key gathered above for the lookup to find a
		    		// friend.
		    		Friends friend=usersFriends.get(userEmail);
		    		friend.setFriendUser(user);
			    	friendsList.add(friend);
				}catch (IllegalStateException e) {
					// Stops the whole loop rather than skipping one user; friends collected so far
					// are still pinned.
					break;
				}
			}
			
			// Pins under the "friends" label; the callback runs whether or not pinning failed,
			// since e is not checked.
			Friends.pinAllInBackground("friends", friendsList, new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					// Friends are kept locally only; adding these unsaved ones to the user's "Friends"
					// relation left the user unsaveable, and with it every PackItems save (its author).
					currentUser.pinInBackground();
				}
			});
			
			// Closed only after the cursor's rows have all been read and pinning started.
			emails.close();
			return null;
		}

	}
}
