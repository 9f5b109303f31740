/*
 * Registers the Parse subclasses for packing, friends and shopping records, turns on the local
 * datastore, then initializes Parse with the id and key from string resources.
 */
package com.norlavex.calleria;

import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.calleria.shopping.ShopItem;
import com.calleria.shopping.ShopList;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseObject;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(PackItems.class);
        ParseObject.registerSubclass(PackList.class);
        ParseObject.registerSubclass(Friends.class);
        ParseObject.registerSubclass(ShopList.class);
        ParseObject.registerSubclass(ShopItem.class);

        // Parse needs the local datastore enabled before initialize runs.
        Parse.enableLocalDatastore(this);

        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        // New objects get an ACL with no public access, and the true flag adds access for the
        // current user.
        ParseACL.setDefaultACL(new ParseACL(), true);

    }



}
