/*
 * Holds a named collection of TaskItem objects in a HashMap keyed by each item's id, together with
 * an image resource value and a date. Items are found either by id, through direct map lookups, or
 * by name, through a linear search that returns the first match in the map's unspecified iteration
 * order. The add methods differ in whether an existing entry with the same id is kept or replaced,
 * and setItemId moves an item to a new key so that each key stays equal to its item's id.
 */
package com.calleria.tasks;

import android.annotation.SuppressLint;

import com.calleria.packing.PackList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A named list of {@link TaskItem TaskItems}, keyed by their ids.
 */
public class TasksLists implements Comparable<PackList> {
	/**
	 * Every key must equal the id field of its value; setItemId re-keys an item when its id
	 * changes, so lookups by id keep finding it.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, TaskItem> tasksLists = new HashMap<Long, TaskItem>();
	private String taskListName;
	private int imageResorce;
	private Date date;

	public TasksLists() {

	}

	/**
	 * The new list shares the same TaskItem objects as the original, not copies, so a change to an
	 * item shows in both lists; only the map is new, and the date is set to the moment of copying.
	 */
	public TasksLists(TasksLists originalList) {
		taskListName = originalList.taskListName;
		imageResorce = originalList.imageResorce;
		date = new Date();
		for (long id : originalList.tasksLists.keySet())
			tasksLists.put(id, originalList.tasksLists.get(id));
	}

	public TasksLists(String taskListName) {
		this.taskListName = taskListName;
	}	

	public boolean addTime(String taskName, Calendar calendar) {
		if (contains(taskName)) {
			TaskItem taskItem = findTask(taskName);
			taskItem.setTaskTime(calendar);
			return true;
		}
		return false;
	}

	/**
	 * Looks the task up by name twice, once here and once in setItemId, which then moves it to
	 * newId; a task already stored under newId is replaced.
	 */
	public boolean addTime(String taskName, Calendar calendar, long newId) {
		if (contains(taskName)) {
			TaskItem taskItem = findTask(taskName);
			taskItem.setTaskTime(calendar);
			setItemId(taskName, newId);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param taskId
	 *            id of the task to set the time on
	 * @param time
	 *            the new time of the task
	 * @return whether a task with that id exists
	 */
	public boolean setTimers(long taskId, Calendar time) {
		if (tasksLists.containsKey(taskId)) {
			TaskItem taskItem = tasksLists.get(taskId);
			taskItem.setTaskTime(time);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return the {@link HashMap} of this list. The values are the
	 *         associated {@link TaskItem TaskItems} and the keys are their ids.
	 */
	public HashMap<Long, TaskItem> getTasks() {
		return tasksLists;
	}

	/**
	 * 
	 * @return a {@link List} of {@link TaskItem}
	 */
	public List<TaskItem> getTasksLists() {
		List<TaskItem> allItems = new ArrayList<TaskItem>();
		allItems.addAll(tasksLists.values());
		return allItems;
	}

	/**
	 * 
	 * @return a List of String representing the taskItem Names
	 */
	public List<String> getTasksItemsNames() {
		List<Long> allItems = new ArrayList<Long>();
		List<String> tasksNames = new ArrayList<String>();
		allItems.addAll(tasksLists.keySet());
		for (long id : allItems)
			tasksNames.add(tasksLists.get(id).getTaskName());
		return tasksNames;
	}

	public List<Long> getTasksItemsIds() {
		List<Long> allItems = new ArrayList<Long>();
		allItems.addAll(tasksLists.keySet());
		return allItems;

	}
	
	public TaskItem getTask(long id) {
		return tasksLists.get(id);
	}

	/**
	 * Keeps an existing entry: when the id is already present, nothing changes and false is
	 * returned, unlike setTask(TaskItem), which overwrites.
	 */
	public boolean addTask(TaskItem taskItem) {
		long taskId = taskItem.id;
		if (!tasksLists.containsKey(taskId)) {
			tasksLists.put(taskId, taskItem);
			return true;
		}
		return false;
	}

	public void setTask(TaskItem taskItem) {
		long taskId = taskItem.id;
		tasksLists.put(taskId, taskItem);
	}

	public void addTask(long taskId, String taskName, Calendar calendar,
			boolean timerOn) {
		TaskItem item = new TaskItem(taskId, taskName, calendar, timerOn);
		tasksLists.put(taskId, item);

	}

	public void addTask(long taskId, String taskName, Calendar taskTime,
			Calendar taskAlarm, boolean timerOn) {
		TaskItem item = new TaskItem(taskId, taskName, taskTime, taskAlarm,
				timerOn);
		tasksLists.put(taskId, item);

	}

	/**
	 * The new item is created even when the id is taken, and is then dropped.
	 */
	public boolean addTask(long taskId) {
		TaskItem taskItem = new TaskItem(taskId);
		if (!tasksLists.containsKey(taskId)) {
			tasksLists.put(taskId, taskItem);
			return true;
		}
		return false;
	}

	/**
	 * Like addTask(TaskItem), this leaves an existing entry under taskId untouched, but nothing
	 * reports whether the add happened.
	 */
	public void addTimer(String taskName, Calendar taskTime, long taskId,
			boolean timerOn) {
		TaskItem taskItem = new TaskItem(taskId, taskName, taskTime, timerOn);
		if (!tasksLists.containsKey(taskId))
			tasksLists.put(taskId, taskItem);
	}

	public boolean setTask(String taskListName, TaskItem taskItem) {

		if (!tasksLists.containsKey(taskItem.id)) {
			tasksLists.put(taskItem.id, taskItem);
			return true;
		}
		return false;
	}

	public void modifyTaskName(TaskItem taskItem, String newName) {
		taskItem.setTaskName(newName);
	}

	/**
	 * 
	 * @param id
	 * @return Boolean: true if removed, false if no task with that id exists
	 */
	public boolean removeTask(long id) {
		if (tasksLists.containsKey(id)) {
			tasksLists.remove(id);
			return true;
		}
		return false;
	}

	public List<TaskItem> removeFinishedTask() {
		List<TaskItem> finishedList = new ArrayList<TaskItem>();
		// Loops over a copy from getTasksLists, so removing from the map inside the loop does not
		// disturb the iteration; the removed items are returned to the caller.
		for (TaskItem item : getTasksLists())
			if (item.isFinished()) {
				finishedList.add(item);
				tasksLists.remove(item.id);
			}
		return finishedList;
	}

	public String getTaskListName() {
		return taskListName;
	}

	public void setTaskListName(String taskListName) {
		this.taskListName = taskListName;
	}

	public int getImageResorce() {
		return imageResorce;
	}

	public void setImageResorce(int imageResorce) {
		this.imageResorce = imageResorce;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int compareTo(PackList another) {
		return 0;
	}

	public boolean contains(String taskName) {
		return findTask(taskName) != null;
	}

	/**
	 * The first task with this name, or null when none has it.
	 */
	private TaskItem findTask(String taskName) {
		// Throws NullPointerException for a null name when the list is not empty, since equals is
		// called on taskName; with duplicate names, which item is found depends on HashMap order.
		for (TaskItem item : tasksLists.values())
			if (taskName.equals(item.getTaskName()))
				return item;
		return null;
	}

	public void setItemsStatus(long id, boolean isFinished) {
		tasksLists.get(id).setTimerOn(isFinished);
	}

	public boolean getItemStatus(long id) {
		// An id with no task reports true.
		return tasksLists.containsKey(id) ? tasksLists.get(id).isTimerOn() : true;
	}

	public long getItemId(String taskName) {
		// Throws NullPointerException when no task has this name.
		return findTask(taskName).id;
	}

	public void setItemId(String taskName, long taskId) {
		TaskItem taskItem = findTask(taskName);
		// The old key is removed before the id changes, because afterwards it can no longer be
		// read from the item; for example, an item with id 5 moved to 9 is removed from key 5,
		// given id 9 and stored at key 9.
		tasksLists.remove(taskItem.id);
		taskItem.id = taskId;
		tasksLists.put(taskId, taskItem);
	}

	public int size() {
		return tasksLists.size();
	}
}
