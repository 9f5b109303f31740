package com.norlavex.calleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.calleria.shopping.ShopList;
import com.calleria.tasks.DatePickerFragment;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shared storage, server and helper actions. Packing lists are Parse objects pinned under a pin name
 * (their items under the pin name plus "Items") and, for premium users, saved to the server; shopping
 * lists are serialized files in StaticData.cacheDir; task lists live in AlarmDBHelper's database.
 */
public class CalleRiaActions {

	public CalleRiaActions() {
	}

	/*
	 * Packing lists (Parse)
	 */

	public static void pinPacklist(String pin, PackList list, ParseACL acl) {
		store(pin, Arrays.asList(list), acl, null);
	}

	public static void pinPackItem(String pin, PackItems item) {
		store(pin + "Items", Arrays.asList(item), null, null);
	}

	public static void pinAllPackItemsToParse(List<PackItems> items, String pin, ParseACL acl) {
		store(pin + "Items", items, acl, null);
	}

	public static void pinPackListAndItemsToParse(String pin, PackList list, ParseACL acl) {
		pinPacklist(pin, list, acl);
		pinAllPackItemsToParse(new ArrayList<PackItems>(list.getItems().values()), pin, acl);
	}

	public static void savePackItemToParse(String pin, PackItems item, String listName, ParseACL acl) {
		item.setListName(listName);
		savePackItemsToParse(pin, Arrays.asList(item), acl);
	}

	public static void savePackItemsToParse(String pin, List<PackItems> items, ParseACL acl) {
		store(pin + "Items", items, acl, StaticData.UNSAVED_PACK_ITEMS);
	}

	public static void savePackListToParse(String pin, PackList list, ParseACL acl) {
		store(pin, Arrays.asList(list), acl, StaticData.UNSAVED_PACK_LISTS);
	}

	public static void savePackListToParse(String pin, List<PackList> lists, ParseACL acl, String tag) {
		Log.i("PARSE", tag + " saving lists " + lists.size());
		store(pin, lists, acl, StaticData.UNSAVED_PACK_LISTS);
	}

	public static void savePackListAndItemsToParse(String pin, PackList list, ParseACL acl) {
		savePackListToParse(pin, list, acl);
		savePackItemsToParse(pin, new ArrayList<PackItems>(list.getItems().values()), acl);
	}

	/** Uploads every pinned packing list and item, for a user who has just become premium. */
	public static void saveAllPinnedPackItemsToCloud() {
		uploadPinned(PackList.class, StaticData.PACK_LIST, StaticData.UNSAVED_PACK_LISTS);
		uploadPinned(PackItems.class, StaticData.PACK_LIST + "Items", StaticData.UNSAVED_PACK_ITEMS);
	}

	public static void uploadUnsavedLists() {
		uploadPinned(PackList.class, StaticData.UNSAVED_PACK_LISTS, StaticData.UNSAVED_PACK_LISTS);
	}

	public static void uploadUnsavedItems() {
		uploadPinned(PackItems.class, StaticData.UNSAVED_PACK_ITEMS, StaticData.UNSAVED_PACK_ITEMS);
	}

	/** The pinned list of that name with its pinned items, or null when no such list is pinned. */
	public static PackList loadCombinedList(String listName) throws ParseException {
		List<PackList> found = ParseQuery.getQuery(PackList.class).fromPin(StaticData.PACK_LIST)
				.whereEqualTo(PackList.LISTNAME, listName).find();
		if (found.isEmpty())
			return null;
		PackList list = found.get(0);
		for (PackItems item : ParseQuery.getQuery(PackItems.class).fromPin(StaticData.PACK_LIST + "Items")
				.whereEqualTo(PackItems.LISTNAME, listName).find())
			list.addItem(item);
		return list;
	}

	/**
	 * Sets the ACL if given and pins the objects; with an unsaved pin name they are also saved to the
	 * server when the user is premium.
	 */
	private static <T extends ParseObject> void store(String pin, List<T> objects, ParseACL acl, String unsavedPin) {
		if (acl != null)
			for (T o : objects)
				o.setACL(acl);
		ParseObject.pinAllInBackground(pin, objects);
		if (unsavedPin != null && StaticData.isPremium)
			upload(objects, unsavedPin);
	}

	/** Failed saves stay pinned under unsavedPin for a later retry; successful ones leave it. */
	private static <T extends ParseObject> void upload(final List<T> objects, final String unsavedPin) {
		ParseObject.saveAllInBackground(objects, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null)
					ParseObject.pinAllInBackground(unsavedPin, objects);
				else
					ParseObject.unpinAllInBackground(unsavedPin, objects);
			}
		});
	}

	private static <T extends ParseObject> void uploadPinned(Class<T> type, String pin, final String unsavedPin) {
		ParseQuery.getQuery(type).fromPin(pin).findInBackground(new FindCallback<T>() {
			@Override
			public void done(List<T> objects, ParseException e) {
				if (e == null && !objects.isEmpty())
					upload(objects, unsavedPin);
			}
		});
	}

	/*
	 * Shopping lists (files)
	 */

	public static void saveRecords(ShopList list, String listName) {
		write(list, listName);
	}

	public static ShopList loadShoppingCombinedList(String listName) {
		return (ShopList) read(listName);
	}

	public static void saveShoppingListNames() {
		write(StaticData.sLists.keySet().toArray(new String[0]), StaticData.LISTSNAMES);
	}

	/** The names file lists the lists kept as files, which are the shopping lists. */
	public static void saveListNames() {
		saveShoppingListNames();
	}

	/**
	 * Deletes the list's file. Packing and task lists share this call, so the file of a shopping list
	 * that is still in StaticData.sLists under the same name is kept.
	 */
	public static void removeList(String listName) {
		if (!StaticData.sLists.containsKey(listName))
			new File(StaticData.cacheDir, listName).delete();
	}

	/**
	 * Loads the saved shopping lists that are not in StaticData.sLists yet, always including the base
	 * list and the priced list (empty when never saved), and makes the base list the help list.
	 */
	public static void setupApp(File cacheDir, Context context) {
		StaticData.cacheDir = cacheDir;
		String[] saved = (String[]) read(StaticData.LISTSNAMES);
		List<String> names = saved == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(saved));
		String baseList = context.getString(R.string.shop_base_list);
		for (String name : new String[] { baseList, context.getString(R.string.shop_priced_list) })
			if (!names.contains(name))
				names.add(name);
		names.removeAll(StaticData.sLists.keySet());
		StaticData.setShoppingLists(names);
		StaticData.setShopHelpList(StaticData.sLists.get(baseList));
	}

	private static void write(Object object, String fileName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(StaticData.cacheDir, fileName)));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Object read(String fileName) {
		File file = new File(StaticData.cacheDir, fileName);
		if (!file.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Saves the given shopping list to its file in the background; a null list is skipped. */
	public static class SaveShoppingData extends AsyncTask<ShopList, Void, Void> {
		@Override
		protected Void doInBackground(ShopList... lists) {
			for (ShopList list : lists)
				if (list != null)
					saveRecords(list, list.getListName());
			return null;
		}
	}

	/*
	 * Task lists (SQLite)
	 */

	public static List<String> loadTasksNames(Context context) {
		AlarmDBHelper helper = new AlarmDBHelper(context);
		List<String> names = helper.getListsNames();
		helper.close();
		return names;
	}

	public static void setupTaskLists(Context context) {
		StaticData.setTasksLists(context);
	}

	/** Reads the task time from AlarmDBHelper's year, month (0-11), day, hour (0-23) and minute columns. */
	public static Calendar setTimeFromDB(Cursor c) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(c.getInt(c.getColumnIndex(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_YEAR)),
				c.getInt(c.getColumnIndex(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_MONTH)),
				c.getInt(c.getColumnIndex(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_DAY)),
				c.getInt(c.getColumnIndex(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_HOUR)),
				c.getInt(c.getColumnIndex(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_MINUTE)));
		return calendar;
	}

	public static void setTimeFromCalendar(Calendar calendar, ContentValues values) {
		values.put(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_YEAR, calendar.get(Calendar.YEAR));
		values.put(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_MONTH, calendar.get(Calendar.MONTH));
		values.put(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_DAY, calendar.get(Calendar.DAY_OF_MONTH));
		values.put(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
		values.put(AlarmDBHelper.COLUMN_NAME_ALARM_TIME_MINUTE, calendar.get(Calendar.MINUTE));
	}

	/*
	 * Server and premium
	 */

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public interface GetPremiumTextListener {
		void GetPremiumText(boolean requestComplete);
	}

	/** Takes the yearly premium product id from the server config; without a value the old one stays. */
	public static void getYearlyPremiumTextFromParse(final GetPremiumTextListener listener) {
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig config, ParseException e) {
				String text = e == null ? config.getString(StaticData.KEY_YEARLY_PREMIUM_TEXT) : null;
				if (text != null)
					StaticData.YEARLY_PREMIUM_TEXT = text;
				listener.GetPremiumText(text != null);
			}
		});
	}

	public interface ParsePurchaseListener {
		void responedFinishedGettingPurchases();
	}

	public static void getInAppPurchasesFromParse() {
		getInAppPurchasesFromParse(null);
	}

	/**
	 * Fetches the current user's InAppPurchases object. Premium is a Premium flag whose trial date
	 * (PremiumDate) is still ahead, or a yearly or monthly subscription whose PremiumExpiration is
	 * still ahead. A failed fetch changes nothing. The listener is called either way.
	 */
	public static void getInAppPurchasesFromParse(final ParsePurchaseListener listener) {
		ParseUser user = ParseUser.getCurrentUser();
		ParseObject inApp = user == null ? null : user.getParseObject(StaticData.INAPPPURCHASES);
		if (inApp == null) {
			// A user without one gets an empty one, which MyProducts and its free trial read.
			if (user != null) {
				user.put(StaticData.INAPPPURCHASES, new ParseObject(StaticData.INAPPPURCHASES));
				user.saveInBackground();
			}
			if (listener != null)
				listener.responedFinishedGettingPurchases();
			return;
		}
		inApp.fetchInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject purchases, ParseException e) {
				if (e == null) {
					Date now = new Date();
					Date trialEnd = purchases.getDate(StaticData.PARSE_PREMIUM_DATE);
					Date subscriptionEnd = purchases.getDate(StaticData.PARSE_PREMIUM_EXPARITION);
					StaticData.parseInappPurchases = purchases;
					StaticData.isPremium = (purchases.getBoolean(StaticData.PARSE_PREMIUM)
							&& trialEnd != null && trialEnd.after(now))
							|| ((purchases.getBoolean(StaticData.PARSE_PREMIUM_YEARLY)
									|| purchases.getBoolean(StaticData.PARSE_PREMIUM_MONTHLY))
									&& subscriptionEnd != null && subscriptionEnd.after(now));
					StaticData.parseRemoveAds = purchases.getBoolean(StaticData.PARSE_REMOVEADS);
					if (StaticData.parseRemoveAds)
						StaticData.setRemoveAds(true, "Parse in app purchases");
				}
				if (listener != null)
					listener.responedFinishedGettingPurchases();
			}
		});
	}

	public static void noPremiumAccoundAlert(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.actions_premium_feature)
				.setMessage(R.string.actions_premium_needed)
				.setPositiveButton(R.string.actions_go_premium, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, MyProducts.class));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void hasPremiumAccoundAlert(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.actions_premium)
				.setMessage(R.string.actions_has_premium)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/*
	 * Helpers
	 */

	/** Shows the toast just below the anchor, moved by dx and dy; without an anchor it is centred. */
	public static void positionToast(Toast toast, View anchor, Window window, int dx, int dy) {
		if (anchor == null) {
			toast.setGravity(Gravity.CENTER, dx, dy);
			return;
		}
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - frame.left + dx,
				location[1] - frame.top + anchor.getHeight() + dy);
	}

	/** The device's short date format; a fixed day/month/year one when there is no Context yet. */
	public static SimpleDateFormat getDateFormat(Context context) {
		return context == null ? new SimpleDateFormat("dd/MM/yyyy")
				: (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
	}

	/** Date and time, in 24-hour form unless the device uses 12-hour time. */
	public static SimpleDateFormat getFullDateFormat(Context context) {
		boolean is24Hour = context == null || android.text.format.DateFormat.is24HourFormat(context);
		return new SimpleDateFormat(getDateFormat(context).toPattern() + (is24Hour ? " HH:mm" : " h:mm a"));
	}

	public static void sortAlphabetically(List<String> list, boolean reverse) {
		sort(list, String.CASE_INSENSITIVE_ORDER, reverse);
	}

	/** Groups each list's items together; items without a list name sort as "null". */
	public static void sortPackItemsByListName(List<PackItems> items, boolean reverse) {
		sort(items, new Comparator<PackItems>() {
			@Override
			public int compare(PackItems a, PackItems b) {
				return String.valueOf(a.getListName()).compareTo(String.valueOf(b.getListName()));
			}
		}, reverse);
	}

	/** Oldest first, or newest first when reverse is true. */
	public static void sortShoppingByDate(List<ShopList> lists, boolean reverse) {
		sort(lists, null, reverse);
	}

	/** A null comparator means natural order. */
	private static <T> void sort(List<T> list, Comparator<T> comparator, boolean reverse) {
		Collections.sort(list, reverse ? Collections.reverseOrder(comparator) : comparator);
	}

	/** Cancels the reminder alarm and notification that AlarmManagerBroadcast set for the list. */
	public static void cancelStatusBarNotification(Context context, String listName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(listName))
			return;
		new AlarmManagerBroadcast().CancelAlarm(context, listName);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(prefs.getInt(listName, 0));
	}

	/** Makes the date picker reach from the given top to the bottom of the window. */
	public static void resizeFragment(int top, DatePickerFragment fragment) {
		View view = fragment.getView();
		if (view == null)
			return;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = view.getRootView().getHeight() - top;
		view.setLayoutParams(params);
	}
}
