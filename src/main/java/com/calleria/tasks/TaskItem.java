package com.calleria.tasks;

import android.annotation.SuppressLint;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

/**
 * TaskItem
 *  
 * The class that holds the data of each alarm item.
 * 
 *
 */
public class TaskItem {
	
	public String taskName, taskDescription;
	public long id = -1L;
	public Calendar taskTime;
	public boolean timerOn = false;
	public int alertMode = 0;
	private boolean isFinished;
	static final int ALERT_ONTIME = 0;
	static final int ALERT_15MIN = 1;
	static final int ALERT_30MIN = 2;
	static final int ALERT_45MIN = 3;
	static final int ALERT_1HOURS = 4;
	static final int ALERT_2HOURS = 5;
	static final int ALERT_3HOURS = 6;
	static final int ALERT_6HOURS = 7;
	static final int ALERT_12HOURS = 8;
	static final int ALERT_1DAY = 9;
	static final int ALERT_2DAYS = 10;
	static final int ALERT_1WEEK = 11;
	static final int ALERT_CUSTOM = 12;
	
	public static final int REPEAT_WEEKLY = 1;
	public static final int REPEAT_MONTHLY = 2;
	public static final int REPEAT_YEARLY = 3;
	public static final int REPEAT_DEFAULT = -1;
	
	/**
	 * Indexed 0 to 6 by the caller; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] repeatingDays = new boolean[7];
	
	public int repeatMode = REPEAT_DEFAULT;

	/**
	 * Every new item starts with the system notification tone.
	 */
	public Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	
	public String phoneNum;
	public String contactName;
	public boolean hasContact;
	
	public String listName;
	
	public Calendar lastUpdated;
	
	private String[] location;
	
	@SuppressLint("UseSparseArrays")
	public TaskItem(TaskItem origianlItem) {
		this.taskName = origianlItem.taskName;
		this.taskTime = origianlItem.taskTime;
		this.id = origianlItem.id;
		this.taskDescription = origianlItem.taskDescription;
	}

	/**
	 * Only this constructor sets lastUpdated; the others leave it null.
	 */
	public TaskItem(){
		this.taskTime = Calendar.getInstance();
		this.lastUpdated= Calendar.getInstance();
	}
	
	/**
	 * Creating a task item with the task id and name;
	 * @param id - the task's id.
	 * @param taskName - the task's name.
	 */
	public TaskItem(long id, String taskName){
		this.id=id;
		this.taskName=taskName;
		this.taskTime=Calendar.getInstance();
	}


	/**
	 * Create a task items with all the arguments.
	 * @param id - the task's id.
	 * @param taskName - the task's name.
	 * @param taskDescription - the task's text description.
	 * @param timers - the task's time.

	 */
	public TaskItem(long id, String taskName, String taskDescription, Calendar timers){
		this.id=id;
		this.taskName=taskName;
		this.taskTime=timers;
		this.taskDescription=taskDescription;
	}

	public TaskItem(long id, String taskName, boolean timerOn){
		this.id=id;
		this.taskName=taskName;
		this.timerOn=timerOn;
		this.taskTime=Calendar.getInstance();
	}
	
	public TaskItem(long id, String taskName, Calendar timers) {
		
		this.id=id;
		this.taskName=taskName;
		this.taskTime=timers;
	}

	/**
	 * The taskAlert argument is not stored.
	 */
	public TaskItem(long id, String taskName, Calendar taskTime, Calendar taskAlert, boolean timerOn){
		this.id=id;
		this.taskName=taskName;
		this.taskTime=taskTime;
		this.timerOn=timerOn;
	}

	/**
	 * Create a task items with all the arguments.
	 * @param id - the task's id.
	 * @param taskName - the task's name.
	 * @param timeCurrent - the task's time.
	 * @param timerOn - indicates if the task's timer is on or off.
	 */
	public TaskItem(long id, String taskName, Calendar timeCurrent, boolean timerOn){
		this.id=id;
		this.taskName=taskName;
		this.taskTime=timeCurrent;
		this.timerOn=timerOn;
	}
	
	public TaskItem(long itemID){
		this.id=itemID;
		this.taskTime=Calendar.getInstance();
	}
	
	
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskDescription() {
		return taskDescription;
	}

	public void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}


	public boolean isTimerOn() {
		return timerOn;
	}

	public void setTimerOn(boolean timerOn) {
		this.timerOn = timerOn;
	}

	public int getAlertMode() {
		return alertMode;
	}

	public void setAlertMode(int alertMode) {
		this.alertMode = alertMode;
	}

	public Calendar getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(Calendar taskTime) {
		this.taskTime = taskTime;
	}



	public String getPhoneNum() {
		return phoneNum;
	}

	/**
	 * Setting a phone number or contact name marks the item as having a contact, even when the
	 * value is null.
	 */
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		setHasContact(true);
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
		setHasContact(true);
	}
	
	public boolean hasContact() {
		return hasContact;
	}

	public void setHasContact(boolean hasContact) {
		this.hasContact = hasContact;
	}

	/**
	 * Just deletes the contact information; 
	 */
	public void removeContact() {
		this.hasContact = false;
		this.contactName = null;
		this.phoneNum = null;
	}
	
	
	/**
	 * Keeps the caller's array rather than a copy, so later writes by either side are shared.
	 */
	public void setRepeatingDay(boolean[] repeatingDays) {
		this.repeatingDays = repeatingDays;
	}
	
	public void setRepeatingDay(int dayOfWeek, boolean value) {
		repeatingDays[dayOfWeek] = value;
	}
	
	public boolean getRepeatingDay(int dayOfWeek) {
		return repeatingDays[dayOfWeek];
	}
	
	public boolean[] getRepeatingDays() {
		return repeatingDays;
	}
	
	/********** location set/get **********/
	public String[] getLocation() {
		return location;
	}
	
	/**
	 * Setup the location of the item 
	 * @param locationLat : location Latitude coordinate
	 * @param locatoinLng : location Longitude coordinate
	 * @param locationName :the location name
	 */
	public void setLocation(String locationLat, String locatoinLng, String locationName) {
		// The first call creates the array; later calls overwrite it in place, so an array handed
		// to setLocation(String[]) is changed too.
		if (location == null) {
			location = new String[] {locationLat, locatoinLng , locationName};
		} else { 
			location[0] = locationLat;
			location[1] = locatoinLng;
			location[2] = locationName;
		}
	}
	
	public void setLocation(String[] location) {
        if (location == null) {
            this.location = null;
        } else if (location.length > 3) {
            throw new IndexOutOfBoundsException("location must get an array with the length of 3");
        } else {
            if (this.location == null) {
                this.location = new String[3];
            }

            // The array made just above is replaced at once, so the caller's array itself is kept.
            this.location = location;
        }
    }
	
	public String getLocationName() {
		// Index 2 holds the name, after latitude and longitude.
		return location != null ? location[2] : null;
	}
	
	public void remveLocation() {
		location= null;
	}
	/********** end of location **********/
	
    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }
}
