/*
 * Wraps a Parse object of class "Friends" that holds a display name, an email and a linked Parse
 * user under the three keys below. Constructors and setters write with put and getters read back,
 * and nothing here saves.
 */
package com.norlavex.calleria;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Friends")
public class Friends extends ParseObject {


    public static final String FRIEND_NAME = "name";
    public static final String FRIEND_EMAIL = "email";
    /**
     * Holds a pointer to a Parse user, and FriendsFragment keys its friend map by that user's
     * toString.
     */
    public static final String FRIEND_USER = "user";

    /**
     * Parse builds instances from query results through this no-argument constructor.
     */
    public Friends() {
        super();
    }

    public Friends(String name) {
        super();
        put(FRIEND_NAME, name);
    }

    public Friends(String name, String email) {
        super();
        put(FRIEND_NAME, name);
        put(FRIEND_EMAIL, email);
    }

    public Friends(String name, String email, ParseUser user) {
        super();
        put(FRIEND_NAME, name);
        put(FRIEND_EMAIL, email);
        put(FRIEND_USER, user);
    }


    public String getFriendName() {
        return getString(FRIEND_NAME);
    }

    public void setFriendName(String name) {
        put(FRIEND_NAME, name);
    }

    public String getFriendEmail() {
        return getString(FRIEND_EMAIL);
    }

    public void SetFriendEmail(String mail) {
        put(FRIEND_EMAIL, mail);
    }

    public ParseUser getFriendUser() {
        return getParseUser(FRIEND_USER);
    }

    public void setFriendUser(ParseUser user) {
        put(FRIEND_USER, user);
    }
}
