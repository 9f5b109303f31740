/*
 * Stores tasks with alarms in a local SQLite database and reads them back as TaskItem objects,
 * grouped into TasksLists by their list name. Three tables are kept: live tasks, archived tasks,
 * and the registered list names. Every read converts cursor rows through the populate helpers, and
 * every write converts a TaskItem back through populateContent, so both must agree on how tone,
 * location and repeat days are encoded. Several read methods also move finished tasks last updated
 * before today into the archive table and delete them from the live table.
 */
package com.calleria.tasks.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksLists;
import com.norlavex.calleria.CalleRiaActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the database file is opened lazily on the first getReadableDatabase
 * or getWritableDatabase call. The class implements BaseColumns so that _ID can be used
 * unqualified in every table definition.
 */
public class AlarmDBHelper extends SQLiteOpenHelper implements BaseColumns {
	public static final String DATABASE_NAME = "alarmclock.db";
	/**
	 * Raising this value makes the platform call onUpgrade with the stored version, so any schema
	 * change needs a matching step there.
	 */
	public static final int DATABASE_VERSION = 7;
	public static final String TABLE_NAME = "alarm";
	public static final String TABLE_NAME_ARCHIVE = "alarm_archive";
	public static final String NAMES_TABLE_NAME = "listNames";
	public static final String COLUMN_NAME_ALARM_NAME = "name";
	public static final String COLUMN_NAME_ALARM_MESSAGE = "message";
	public static final String COLUMN_NAME_TASK_LISTNAME = "list_name";
	public static final String COLUMN_NAME_ALARM_TIME_YEAR = "year";
	public static final String COLUMN_NAME_ALARM_TIME_MONTH = "month";
	public static final String COLUMN_NAME_ALARM_TIME_DAY = "day";
	public static final String COLUMN_NAME_ALARM_TIME_HOUR = "hour";
	public static final String COLUMN_NAME_ALARM_TIME_MINUTE = "minute";
	public static final String COLUMN_NAME_ALARM_REPEAT_DAYS = "days";
	public static final String COLUMN_NAME_ALARM_REPEAT_WEEKLY = "weekly";
	public static final String COLUMN_NAME_ALARM_TONE = "tone";
	public static final String COLUMN_NAME_ALARM_ENABLED = "enabled";
	public static final String COLUMN_NAME_ALARM_CONTACT_NAME = "contact_name";
	public static final String COLUMN_NAME_ALARM_CONTACT_PHONE = "contact_phone";
	public static final String COLUMN_NAME_ISFINISHED = "finished";
	public static final String COLUMN_NAME_ALARM_LOCATION = "location";
	public static final String COLUMN_NAME_ALARM_REPEAT_MODE = "repet_mode";
	public static final String COLUMN_NAME_ALARM_LASTUPDATED = "last_updated";

	/**
	 * Live task table. The location and repeat days columns hold comma-joined text written by
	 * populateContent, and the boolean columns receive 1 or 0 from ContentValues booleans.
	 */
	private static final String SQL_CREATE_ALARM = "CREATE TABLE " + TABLE_NAME
			+ " ("
			+ _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_NAME_TASK_LISTNAME
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_NAME
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_MESSAGE
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_TIME_YEAR
			+ " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_MONTH
			+ " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_DAY
			+ " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_HOUR
			+ " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_MINUTE
			+ " INTEGER,"
			+ COLUMN_NAME_ALARM_CONTACT_NAME
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_CONTACT_PHONE
			+ " TEXT,"
			+ COLUMN_NAME_ISFINISHED
			+ " BOOLEAN,"
			+ COLUMN_NAME_ALARM_REPEAT_DAYS
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_LOCATION
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_REPEAT_WEEKLY
			+ " BOOLEAN,"
			+ COLUMN_NAME_ALARM_TONE
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_ENABLED
			+ " BOOLEAN," + COLUMN_NAME_ALARM_LASTUPDATED + " LONG,"+ COLUMN_NAME_ALARM_REPEAT_MODE + " INTEGER )";

	/**
	 * Same layout as the live table except for the weekly column, so rows built by
	 * populateContent, which never sets weekly, insert into either table.
	 */
	private static final String SQL_CREATE_ALARM_ARCHIVE = "CREATE TABLE "
			+ TABLE_NAME_ARCHIVE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NAME_TASK_LISTNAME + " TEXT,"
			+ COLUMN_NAME_ALARM_NAME + " TEXT," + COLUMN_NAME_ALARM_MESSAGE
			+ " TEXT," + COLUMN_NAME_ALARM_TIME_YEAR + " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_MONTH + " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_DAY + " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_HOUR + " INTEGER,"
			+ COLUMN_NAME_ALARM_TIME_MINUTE + " INTEGER,"
			+ COLUMN_NAME_ALARM_CONTACT_NAME + " TEXT,"
			+ COLUMN_NAME_ALARM_CONTACT_PHONE + " TEXT,"
			+ COLUMN_NAME_ISFINISHED + " BOOLEAN,"
			+ COLUMN_NAME_ALARM_REPEAT_DAYS + " TEXT,"
			+ COLUMN_NAME_ALARM_LOCATION
			+ " TEXT,"
			+ COLUMN_NAME_ALARM_TONE
			+ " TEXT," + COLUMN_NAME_ALARM_ENABLED + " BOOLEAN,"
			+ COLUMN_NAME_ALARM_LASTUPDATED + " LONG," + COLUMN_NAME_ALARM_REPEAT_MODE + " INTEGER )";

	private static final String SQL_CREATE_TASKNAMES = "CREATE TABLE "
			+ NAMES_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_NAME_TASK_LISTNAME + " TEXT )";

	/**
	 * The NOT NULL DEFAULT -1 clause fills existing rows, so populateModel reads -1 as the repeat
	 * mode of tasks created before this column existed.
	 */
	private static final String SQL_UPDATE_ALARM = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+ COLUMN_NAME_ALARM_REPEAT_MODE + " INTEGER NOT NULL DEFAULT -1; ";
	
	/**
	 * Existing rows get -1 milliseconds here, which isBeforeToday treats as long past.
	 */
	private static final String SQL_UPDATE_ALARM_2 = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+ COLUMN_NAME_ALARM_LASTUPDATED + " LONG NOT NULL DEFAULT -1; ";
	private static final String SQL_UPDATE_ALARM_ARCHIVE = "ALTER TABLE "+TABLE_NAME_ARCHIVE+" ADD COLUMN "+ COLUMN_NAME_ALARM_LASTUPDATED + " LONG NOT NULL DEFAULT -1; ";

	
	/**
	 * Needed by deleteAlarm to cancel the scheduled system alarm of a task.
	 */
	Context context;

	public AlarmDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only runs for a fresh database, which receives all columns at once, so none of the ALTER
		// statements are run on it.
		db.execSQL(SQL_CREATE_ALARM);
		db.execSQL(SQL_CREATE_TASKNAMES);
		db.execSQL(SQL_CREATE_ALARM_ARCHIVE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("ALARM", "alarm update to version "+ newVersion);
		// Only a version 4 database lacks the repeat mode column. For example, an upgrade from 4
		// to 7 runs all three statements, while an upgrade from 5 or 6 runs only the two
		// last_updated additions.
		if(oldVersion == 4){
			db.execSQL(SQL_UPDATE_ALARM);
		}
		if(oldVersion<7){
			db.execSQL(SQL_UPDATE_ALARM_2);
			db.execSQL(SQL_UPDATE_ALARM_ARCHIVE);	
		}
	}

	/**
	 * Builds a complete TaskItem, including its list name, from the row the cursor currently
	 * points at.
	 */
	private TaskItem populateModel(Cursor c) {
		TaskItem model = new TaskItem();
		model.id = c.getLong(c.getColumnIndex(_ID));
		model.listName = c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME));
		model.taskName = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_NAME));
		model.taskDescription = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_MESSAGE));
		model.repeatMode = c.getInt(c.getColumnIndex(COLUMN_NAME_ALARM_REPEAT_MODE));
		// An empty tone string is how populateContent stores a missing tone, so it maps back to a
		// null Uri instead of an empty one.
		model.alarmTone = !"".equals(c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_TONE)))? Uri.parse(c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_TONE))) : null;
		model.timerOn = c.getInt(c.getColumnIndex(COLUMN_NAME_ALARM_ENABLED)) != 0;
		model.contactName = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_CONTACT_NAME));
		model.phoneNum = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_CONTACT_PHONE));
		// A task counts as having a contact when either the name or the phone column holds a
		// value.
		model.hasContact = model.contactName!=null || model.phoneNum != null;

		model.taskTime = CalleRiaActions.setTimeFromDB(c);
		
		model.lastUpdated.setTimeInMillis(c.getLong(c.getColumnIndex(COLUMN_NAME_ALARM_LASTUPDATED)));
		model.setFinished(c.getInt(c.getColumnIndex(COLUMN_NAME_ISFINISHED)) != 0);
		
		String getLocation= c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_LOCATION));
		if(getLocation != null && getLocation.length() > 0){
			// Stored values end with a comma, for example "a,b,", and String.split drops the
			// trailing empty entry, giving two elements.
			String[] location = getLocation.split(",");
			model.setLocation(location);
		}
		// Repeat days are stored as seven "true"/"false" words each followed by a comma, so the
		// split yields indexes 0 to 6. Any word other than "false" counts as set. A null column
		// would throw here.
		String[] repeatingDays = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_REPEAT_DAYS)).split(",");
		for(int i=0; i < repeatingDays.length; i++){
			model.setRepeatingDay(i,!repeatingDays[i].equals("false"));
		}

		return model;
	}

	/**
	 * Same decoding as populateModel but leaves listName unset. Callers that group tasks read the
	 * list name from the cursor themselves.
	 */
	private TaskItem populateListItem(Cursor c) {
		TaskItem model = new TaskItem();
		model.id = c.getLong(c.getColumnIndex(_ID));
		model.taskName = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_NAME));
		model.taskDescription = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_MESSAGE));
		model.repeatMode = c.getInt(c.getColumnIndex(COLUMN_NAME_ALARM_REPEAT_MODE));
		model.alarmTone = !"".equals(c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_TONE)))? Uri.parse(c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_TONE))) : null;
		model.timerOn = c.getInt(c.getColumnIndex(COLUMN_NAME_ALARM_ENABLED)) != 0;
		model.contactName = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_CONTACT_NAME));
		model.phoneNum = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_CONTACT_PHONE));
		model.hasContact = model.contactName != null || model.phoneNum != null;
		model.taskTime = CalleRiaActions.setTimeFromDB(c);
		model.setFinished(c.getInt(c.getColumnIndex(COLUMN_NAME_ISFINISHED)) != 0);
		model.lastUpdated.setTimeInMillis(c.getLong(c.getColumnIndex(COLUMN_NAME_ALARM_LASTUPDATED)));
		
		String getLocation= c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_LOCATION));
		if(getLocation != null && getLocation.length() > 0){
			String[] location = getLocation.split(",");
			model.setLocation(location);
		}
		String[] repeatingDays = c.getString(c.getColumnIndex(COLUMN_NAME_ALARM_REPEAT_DAYS)).split(",");
		for(int i=0; i < repeatingDays.length; i++){
			model.setRepeatingDay(i,!repeatingDays[i].equals("false"));
		}

		return model;
	}

	/**
	 * Encodes a task for updates. The list name column is not included, so an update keeps the
	 * row's current list.
	 */
	private ContentValues populateContent(TaskItem model) {
		ContentValues values = new ContentValues();
		Log.d("ALARM", "repeatMode when populate 1 "+model.repeatMode);
		values.put(COLUMN_NAME_ALARM_NAME, model.taskName);
		values.put(COLUMN_NAME_ALARM_MESSAGE, model.taskDescription);
		values.put(COLUMN_NAME_ALARM_REPEAT_MODE, model.repeatMode);
		// A null tone is written as an empty string, which the readers decode back to null.
		values.put(COLUMN_NAME_ALARM_TONE, model.alarmTone != null ? model.alarmTone.toString() : "");
		// Booleans are stored as 1 or 0, which the readers turn back into booleans by comparing
		// getInt with zero.
		values.put(COLUMN_NAME_ALARM_ENABLED, model.isTimerOn());
		values.put(COLUMN_NAME_ALARM_CONTACT_NAME, model.contactName);
		values.put(COLUMN_NAME_ALARM_CONTACT_PHONE, model.phoneNum);
		values.put(COLUMN_NAME_ISFINISHED, model.isFinished());
		values.put(COLUMN_NAME_ALARM_LASTUPDATED, model.lastUpdated.getTimeInMillis());
		CalleRiaActions.setTimeFromCalendar(model.taskTime, values);

		String location ="";
		if(model.getLocation() != null){
			for (String s : model.getLocation()) {
				// Each part is followed by a comma, so {"a","b"} becomes "a,b,".
				location = location + s+",";
			}
			values.put(COLUMN_NAME_ALARM_LOCATION, location);
		}
		else
			values.put(COLUMN_NAME_ALARM_LOCATION, "");
		String repeatingDays ="";
		// Always writes exactly seven entries, for example
		// "true,false,false,false,false,false,true,".
		for(int i=0; i<7; i++){
			repeatingDays = repeatingDays + model.getRepeatingDay(i)+",";
		}
		values.put(COLUMN_NAME_ALARM_REPEAT_DAYS, repeatingDays);
		return values;
	}

	/**
	 * Encodes a task for inserts into either the live or the archive table, setting the list name
	 * explicitly. _ID is never included, so each table assigns its own key.
	 */
	private ContentValues populateContent(TaskItem model, String listName) {
		ContentValues values = new ContentValues();
		Log.d("ALARM", "repeatMode when populate 2 "+model.repeatMode);
		values.put(COLUMN_NAME_ALARM_NAME, model.taskName);
		values.put(COLUMN_NAME_ALARM_MESSAGE, model.taskDescription);
		values.put(COLUMN_NAME_TASK_LISTNAME, listName);
		values.put(COLUMN_NAME_ALARM_REPEAT_MODE, model.repeatMode);
		values.put(COLUMN_NAME_ALARM_TONE, model.alarmTone != null ? model.alarmTone.toString() : "");
		values.put(COLUMN_NAME_ALARM_ENABLED, model.isTimerOn());
		values.put(COLUMN_NAME_ALARM_CONTACT_NAME, model.contactName);
		values.put(COLUMN_NAME_ALARM_CONTACT_PHONE, model.phoneNum);
		values.put(COLUMN_NAME_ISFINISHED, model.isFinished());
		values.put(COLUMN_NAME_ALARM_LASTUPDATED, model.lastUpdated.getTimeInMillis());
		CalleRiaActions.setTimeFromCalendar(model.taskTime, values);

		String location ="";
		// Unlike the one-argument version, a null location leaves the column out of the values, so
		// an inserted row gets NULL there, which the readers skip.
		if(model.getLocation() != null){
			for (String s : model.getLocation()) {
				location = location + s+",";
			}
			values.put(COLUMN_NAME_ALARM_LOCATION, location);
		}
		String repeatingDays ="";
		for(int i=0; i<7; i++){
			repeatingDays = repeatingDays + model.getRepeatingDay(i)+",";
		}
		values.put(COLUMN_NAME_ALARM_REPEAT_DAYS, repeatingDays);

		return values;
	}

	public long createAlarm(TaskItem model, String listName) {
		ContentValues values = populateContent(model, listName);
		// Insert the new row, returning the primary key value of the new row
		return getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Matches the row by the model's id and returns the number of rows changed, 0 when no row has
	 * that id.
	 */
	public long updateAlarm(TaskItem model) {
		ContentValues values = populateContent(model);
		return getWritableDatabase().update(TABLE_NAME, values, _ID + " = ?",
				new String[] { String.valueOf(model.id) });
	}

	/**
	 * Returns null when no row has this id.
	 */
	public TaskItem getAlarm(long id) {
		SQLiteDatabase db = getReadableDatabase();
		String select = "SELECT * FROM " + TABLE_NAME + " WHERE " + _ID
				+ " = " + id;
		Cursor c = db.rawQuery(select, null);
		if (c.moveToNext()) {
			return populateModel(c);
		}
		return null;
	}

	/**
	 * Returns null both when the row is missing and when its list name is NULL.
	 */
	public String getAlarmListName(long id) {
		SQLiteDatabase db = getReadableDatabase();
		String select = "SELECT * FROM " + TABLE_NAME + " WHERE " + _ID
				+ " = " + id;
		Cursor c = db.rawQuery(select, null);
		if (c.moveToNext()) {
			return c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME));
		}
		return null;
	}

	/**
	 * Returns every live task, including finished ones, sorted by list name in descending order.
	 */
	public List<TaskItem> getAlarms() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null,COLUMN_NAME_TASK_LISTNAME + " DESC");

		List<TaskItem> alarmList = new ArrayList<TaskItem>();
		while (c.moveToNext()) {
			alarmList.add(populateModel(c));
		}
		return alarmList;
	}

    /**
     * Groups live tasks into a map keyed by list name, archiving old finished tasks while reading.
     * The grouping depends on the descending sort, which keeps all rows of one list next to each
     * other, so each group can be closed when the name changes. An empty table yields a single
     * entry with key "" and an empty TasksLists.
     */
    public HashMap<String, TasksLists> getHashAlarms() { 
        SQLiteDatabase db = getReadableDatabase(); 
        HashMap <String,TasksLists> taskslists=new HashMap<String,TasksLists>(); 
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null,COLUMN_NAME_TASK_LISTNAME + " DESC"); 
        TasksLists lists = new TasksLists(); 
                String listName = "";
        		String prevName = null;
                while (c.moveToNext()) { 
                    TaskItem model = populateListItem(c);
                    listName = c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME));
                    if(prevName == null){
                    	prevName = listName;
                    }
                    if(model.taskName==null ) model.taskName = "";
                    boolean isOldTask = false;
                    // Only finished tasks can be old. An unfinished task stays in its list however
                    // long ago it was updated.
                    if(model.isFinished())
                    	isOldTask= isBeforeToday(model.lastUpdated);
                    if(!isOldTask){
	                    // A name change means the previous list is complete. That list is stored
	                    // under its own name, and the current task starts a new group.
	                    if(!listName.equals(prevName)){
	                    	taskslists.put(prevName, lists);	
	                    	prevName = listName;
	                    	lists = new TasksLists();
	                    	lists.addTask(model);
                    }
                    else
                    	lists.addTask(model);
                    }
                    else {
                    	// The task is copied to the archive before it is deleted, and deleteAlarm
                    	// also cancels its scheduled alarm.
                    	createArchiveAlarm(model, listName);
                    	deleteAlarm(model.id); 
                    }
         
                } 
                // Stores the last group, which no later name change closes.
                taskslists.put(listName, lists);
                return taskslists;
    }

    
	/**
	 * Returns the tasks of one list, leaving out finished tasks last updated before today, without
	 * archiving them.
	 */
	public TasksLists getTasksList(String listName) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null,COLUMN_NAME_TASK_LISTNAME + " DESC");
		TasksLists list = new TasksLists(listName);

		while (c.moveToNext()) {
			TaskItem model = populateListItem(c);
			// A NULL list name in any row scanned before the match is found would throw here.
			if(c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME)).equals(listName)){
				boolean isOldTask = isBeforeToday(model.lastUpdated);
            	if(isOldTask && model.isFinished()){
            		// finished tasks last updated before today are left out
            	}
            	else list.addTask(model);
			}else{
				// Because of the descending sort, once matching rows have been collected, the
				// first row with a different name ends the list, so the scan stops there.
				if(list.size() >0)
					break;
			}
		}
 
		return list;
	}

	/**
	 * Returns true when the given time is earlier than the current day with its hour and minute
	 * set to 0, for example yesterday 23:59 is before and today 00:05 is not.
	 */
	private boolean isBeforeToday(Calendar taskTime){
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		// Calendar.compareTo returns -1, 0 or 1, so -1 means strictly earlier.
		return taskTime.compareTo(startOfToday) ==-1;
	}
	
	/**
	 * Collects, across all lists, the tasks due no later than the start of tomorrow, including
	 * overdue ones. Old finished tasks are archived instead of returned.
	 */
	public TasksLists getTodayAlarms() {
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null,COLUMN_NAME_TASK_LISTNAME + " DESC");
		TasksLists lists = new TasksLists();
		Calendar startOfTomorrow = Calendar.getInstance();
		// Tomorrow with hour and minute cleared. A task at 23:30 today compares as -1 and is kept,
		// and one at 09:00 tomorrow compares as 1 and is skipped.
		startOfTomorrow.add(Calendar.DATE, 1);
		startOfTomorrow.set(Calendar.HOUR_OF_DAY, 0);
		startOfTomorrow.set(Calendar.MINUTE, 0);

		while (c.moveToNext()) {

			TaskItem model = populateListItem(c);
            if(model.taskName==null ) model.taskName = "";
            
            if(isBeforeToday(model.lastUpdated) && model.isFinished()){
            		String listName = c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME));
            		createArchiveAlarm(model, listName);
            		deleteAlarm(model.id); 
            }
            else if (model.taskTime.compareTo(startOfTomorrow)!=1)
					lists.addTask(model);

		}
		return lists;
	}

	public int deleteAlarm(long id) {

		// Cancels the scheduled alarm first, so no alarm stays set for a row that no longer
		// exists. Returns the number of rows deleted.
		AlarmManagerHelper.cancelAlarm(context, id);

		return getWritableDatabase().delete(TABLE_NAME, _ID + " = ?",
				new String[] { String.valueOf(id) });

	}

	/**
	 * Deletes each task of the list by id, cancelling its alarm, then the list's entry in the names
	 * table.
	 */
	public void deleteListsAlarm(TasksLists list) {

		for (long id : list.getTasksItemsIds())
			deleteAlarm(id);

		// Removes every names-table row with this list name, including duplicates added by
		// addList.
		getWritableDatabase().delete(NAMES_TABLE_NAME,
				COLUMN_NAME_TASK_LISTNAME + " = ?",
				new String[] { list.getTaskListName() });

	}

	/**
	 * Inserts without checking for an existing entry, so the same name can appear more than once.
	 */
	public void addList(String listName) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_TASK_LISTNAME, listName);
		getReadableDatabase().insert(NAMES_TABLE_NAME, null, values);
	}

	/**
	 * Counts all live rows, finished or not.
	 */
	public int getTasksSize() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		return c.getCount();
	}

	/**
	 * Counts names-table rows, so duplicate names are each counted.
	 */
	public int getTasksListsSize() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db
				.query(NAMES_TABLE_NAME, null, null, null, null, null, null);
		return c.getCount();
	}

	public List<String> getListsNames() {
		SQLiteDatabase db = getReadableDatabase();
		String select = "SELECT * FROM " + NAMES_TABLE_NAME;
		Cursor c = db.rawQuery(select, null);

		List<String> listsNames = new ArrayList<String>();

		while (c.moveToNext()) {
			listsNames
					.add(c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME)));
		}

		if (!listsNames.isEmpty()) {

		}

		return listsNames;
	}

	/*
	 * Archive table
	 */

	public TasksLists getArchiveAlarms(String listName) {
		// Scans the whole archive and keeps only rows whose list name equals the given one. There
		// is no early exit, unlike getTasksList.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME_ARCHIVE, null, null, null, null, null,COLUMN_NAME_TASK_LISTNAME + " DESC");
		TasksLists lists = new TasksLists();

		while (c.moveToNext()) {
			TaskItem model = populateListItem(c);
			String getListName = c.getString(c.getColumnIndex(COLUMN_NAME_TASK_LISTNAME));
			if(getListName.equals(listName)) lists.addTask(model);

		}

		return lists;
	}

	/**
	 * The archived row gets a new key from the archive table, so the task's live id is not kept.
	 */
	public long createArchiveAlarm(TaskItem model, String listName) {
		ContentValues values = populateContent(model, listName);
		// Insert the new row, returning the primary key value of the new row
		return getWritableDatabase().insert(TABLE_NAME_ARCHIVE, null, values);
	}

	/**
	 * Only removes the archive row. No alarm is cancelled, because archived tasks are no longer
	 * scheduled.
	 */
	public int deleteArchiveAlarm(long id) {

		return getWritableDatabase().delete(TABLE_NAME_ARCHIVE, _ID + " = ?",
				new String[] { String.valueOf(id) });

	}

	/**
	 * Moves every live task from the old name to the new one, then replaces the name entry. The
	 * new name is added before the old entry is removed.
	 */
	public void changeListName(String oldListName, String newListName){
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_TASK_LISTNAME, newListName);
		int items = getWritableDatabase().update(TABLE_NAME, values, COLUMN_NAME_TASK_LISTNAME + " = ?",
				new String[] { oldListName });
		Log.d("ALARM", "updated "+items);
		addList(newListName);
		getWritableDatabase().delete(NAMES_TABLE_NAME, COLUMN_NAME_TASK_LISTNAME + " = ?",
				new String[] { oldListName });
	}
	
}
