/*
 * Keeps one shopping list as a Parse-backed object with two in-memory indexes: a flat map from
 * item name to item, and a map from category name to an inner map of that category's items, both
 * holding the same item objects. Add methods refuse a name already present in any category, insert
 * the item into its category's map (creating the map when missing), then copy that whole map into
 * the flat one. Removal and quantity methods always update the flat map and only sometimes the
 * category maps. Only the list name, alarm, manager and sharing values are written to Parse fields
 * with put; items, categories and the date stay in Java fields.
 */
package com.calleria.shopping;

import android.util.Log;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ParseClassName("ShopList")
public class ShopList extends ParseObject implements Serializable, Comparable<ShopList> {
	public static final String IS_SHARED = "is_shared";
	public static final String MANAGER = "list_manager";
	private static final long serialVersionUID = 866361466304195721L;
	public static final String LISTNAME = "listName";
	public static final String ALARM_TIME = "AlarmTime";
	public static final String ALARM_ENABLED = "AlarmEnabled";

	/**
	 * Scratch item reassigned by several lookups and inserts; it carries no state between calls
	 * that any method relies on.
	 */
	private ShopItem items = new ShopItem();
	private Set<String> openedCategories = new HashSet<String>();
	/**
	 * Flat index of every item by name. Item names are unique across the whole list, since every
	 * add method checks this map rather than a single category.
	 */
	private HashMap<String, ShopItem> listItems = new HashMap<String, ShopItem>();
	/**
	 * Scratch reference overwritten by nearly every method; getItemNameAtPlace reads whatever map
	 * the previous call left here.
	 */
	private HashMap<String, ShopItem> categorizeditems = new HashMap<String, ShopItem>();
	/**
	 * Category name to its items. A category can exist with an empty map, created by addCategory
	 * or by the copy constructor.
	 */
	private HashMap<String, HashMap<String, ShopItem>> categories = new HashMap<String, HashMap<String, ShopItem>>();
	private String listName;
	/**
	 * Set when the list is built and used only for ordering in compareTo; it is not stored with
	 * put.
	 */
	private Date date;

	public ShopList() {
		super();
		date = new Date();
	}

	/**
	 * COPY CTOR
	 * completionCode: 0 copies the unchecked items, 1 the checked items, 2 all items. Each copy
	 * keeps its name, category and price; its quantity starts at 0, as the chooser counts picks.
	 */
	public ShopList(ShopList otherList, int completionCode) {
		super();
		// Sets both the Parse field and the local field, so getListName and the stored value agree
		// for the copy.
		put("listName", otherList.getListName());
		this.listName = otherList.listName;
		this.date = new Date();
		List<String> itemsNames = new ArrayList<String>();

		itemsNames.addAll(otherList.listItems.keySet());

		// A completionCode other than 0, 1 or 2 copies no items but still copies every category
		// name.
		if (completionCode == 1) {

			for (String s : itemsNames) {

				if (otherList.listItems.get(s).getStatus()) {

					String category = otherList.listItems.get(s)
							.getCategoryName();
					addItem(s, category, otherList.listItems.get(s).getPrice());

				}

			}
		} else if (completionCode == 0) {

			for (String s : itemsNames) {

				if (otherList.listItems.get(s).getStatus() == false) {

					String category = otherList.listItems.get(s)
							.getCategoryName();
					addItem(s, category, otherList.listItems.get(s).getPrice());
				}

			}

		} else if (completionCode == 2) {

			for (String s : itemsNames) {

				String category = otherList.listItems.get(s).getCategoryName();
				addItem(s, category, otherList.listItems.get(s).getPrice());

			}

		}

		// Carries over category names that received no copied items, so the copy keeps empty
		// categories; e.g. with code 1 and no checked items in a category, that category appears
		// empty.
		List<String> cNames = new ArrayList<String>();

		cNames.addAll(otherList.categories.keySet());

		for (String s : cNames) {

			if (!containsCategory(s)) {

				this.addCategory(s);
			}
		}
	}

	/**
	 * Registers an empty category and returns true; for an existing name it returns false and
	 * leaves that category's map as it was.
	 */
	public boolean addCategory(String categoryName) {

		categorizeditems = new HashMap<String, ShopItem>();
		boolean added;

		if (!categories.containsKey(categoryName)) {

			categories.put(categoryName, categorizeditems);
			listItems.putAll(categorizeditems);
			added = true;
		} else {

			added = false;
		}
		return added;
	}

	/**
	 * Stores the caller's map itself, replacing any category of the same name; items of the
	 * replaced map stay in the flat index.
	 */
	public void addCategory(String name, HashMap<String, ShopItem> items) {

		this.categorizeditems = items;
		listItems.putAll(categorizeditems);
		categories.put(name, categorizeditems);
	}

	public HashMap<String, ShopItem> getCategory(String categoryName) {

		categorizeditems = categories.get(categoryName);

		return categorizeditems;
	}
	/**
	 * Throws NullPointerException for an unknown category, since keySet is called on the null
	 * lookup result.
	 */
	public List<String> getCategoryItems(String categoryName){
		
		categorizeditems = categories.get(categoryName);
		List<String> allItems = new ArrayList<String>();
		allItems.addAll(categorizeditems.keySet());
		
		return allItems;
		
	}

	public List<String> getCategoriesNames() {

		List<String> allcategories = new ArrayList<String>();
		allcategories.addAll(categories.keySet());
		return allcategories;

	}

	/**
	 * Rebuilds the flat index purely from the category maps, so an item placed only through
	 * setItem is dropped here.
	 */
	public void setupData() {
		// put all the items from each category to the base data.
		listItems.clear();
		List<String> cList = new ArrayList<String>();
		cList.addAll(categories.keySet());
		for (String c : cList) {

			categorizeditems = categories.get(c);
			listItems.putAll(categorizeditems);

		}

	}

	/**
	 * Files the item under categoryName, not under the item's own category name; removeItem later
	 * looks up the category by the item's own name, so the two should match. Returns false and
	 * changes nothing when the name is already listed.
	 */
	public boolean addItem(ShopItem item, String categoryName) {

		categorizeditems = new HashMap<String, ShopItem>();
		String itemName = item.getName();
		boolean added;
		if (!listItems.containsKey(itemName)) {

			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(itemName, item);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, item);

			}
			listItems.putAll(categorizeditems);
			added = true;

		} else {

			added = false;

		}

		return added;
	}

	/**
	 * Same insert as above, with the category taken from the item itself.
	 */
	public boolean addItem(ShopItem item) {

		categorizeditems = new HashMap<String, ShopItem>();
		String categoryName = item.getCategoryName();
		String itemName = item.getName();

		boolean added;
		if (!listItems.containsKey(itemName)) {

			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(itemName, item);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, item);

			}
			listItems.putAll(categorizeditems);
			added = true;

		} else {

			added = false;

		}

		return added;

	}

	/**
	 * Builds a new item from category and name; a duplicate name returns false without touching
	 * the existing item.
	 */
	public boolean addItem(String itemName, String categoryName) {
		categorizeditems = new HashMap<String, ShopItem>();

		boolean added;
		if (!listItems.containsKey(itemName)) {

			items = new ShopItem(categoryName, itemName);
			if (!categories.containsKey(categoryName)) {



					categorizeditems.put(itemName, items);
					categories.put(categoryName, categorizeditems);

				
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, items);

			}
			listItems.putAll(categorizeditems);

			added = true;

		} else {

			added = false;

		}

		return added;

	}
	public boolean addItem(String itemName, String categoryName,
			int quntity) {
		categorizeditems = new HashMap<String, ShopItem>();

		boolean added;
		if (!listItems.containsKey(itemName)) {

			items = new ShopItem(categoryName, itemName, quntity);
			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(itemName, items);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, items);

			}
			listItems.putAll(categorizeditems);

			added = true;

		} else {

			added = false;

		}

		return added;

	}

	/**
	 * Variant that sets both quantity and price on the new item.
	 */
	public boolean addItem(String name, String categoryName,
			int quantity, double price) {

		categorizeditems = new HashMap<String, ShopItem>();

		boolean added;
		if (!listItems.containsKey(name)) {

			ShopItem item = new ShopItem(categoryName, name, quantity, price);

			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(name, item);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(name, item);

			}
			listItems.putAll(categorizeditems);

			added = true;

		} else {

			added = false;

		}

		return added;

	}

	/**
	 * Inserts a prepared item; used by addItemQuantity(String, String) after it sets the quantity.
	 */
	private boolean addItem(String itemName, String categoryName,
			ShopItem item) {

		categorizeditems = new HashMap<String, ShopItem>();
		boolean added;
		if (!listItems.containsKey(itemName)) {
			this.items = item;
			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(itemName, item);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, item);

			}

			listItems.putAll(categorizeditems);

			added = true;

		} else {

			added = false;

		}

		return added;

	}

	public boolean addItem(String itemName, String categoryName,
			double price) {
		categorizeditems = new HashMap<String, ShopItem>();

		boolean added;
		if (!listItems.containsKey(itemName)) {

			// The item starts at quantity 0; the chooser shows a copied list's counts from 0.
			ShopItem items = new ShopItem(categoryName, price);
			items.setName(itemName);

			if (!categories.containsKey(categoryName)) {

				categorizeditems.put(itemName, items);
				categories.put(categoryName, categorizeditems);
			} else {
				categorizeditems = categories.get(categoryName);
				categorizeditems.put(itemName, items);

			}
			listItems.putAll(categorizeditems);

			added = true;

		} else {

			added = false;

		}

		return added;

	}

	/**
	 * Finds the category through the item's own category name; if no such category exists, the
	 * lookup is null and the containsKey call throws. The category stays in place even when this
	 * empties it.
	 */
	public boolean removeItem(String name) {

		categorizeditems = new HashMap<String, ShopItem>();

		boolean removed;
		if (listItems.containsKey(name)) {
			ShopItem item = listItems.get(name);

			categorizeditems = categories.get(item.getCategoryName());

			boolean contained = categorizeditems.containsKey(name);

			listItems.remove(name);
			if (contained)
				categorizeditems.remove(name);

			removed = true;
		} else {

			removed = false;
		}
		return removed;
	}

	/**
	 * Writes only to the flat index and replaces any item of the same name, so the category map
	 * can still hold the older object.
	 */
	public void setItem(ShopItem item) {

		listItems.put(item.getName(), item);

	}

	/**
	 * Returns the live flat map; changes made through it bypass the category maps.
	 */
	public HashMap<String, ShopItem> getItems() {

		return listItems;

	}

	public ShopItem getItem(String itemName) {

		items = listItems.get(itemName);

		return items;

	}

	public List<String> getItemsNames() {

		List<String> allItems = new ArrayList<String>();
		allItems.addAll(listItems.keySet());
		return allItems;
	}

	/**
	 * Indexes into the key order of the last map left in categorizeditems, so call getCategory for
	 * the wanted category first; a position outside the map throws IndexOutOfBoundsException.
	 */
	public String getItemNameAtPlace(int position) {

		List<String> allItems = new ArrayList<String>();
		allItems.addAll(categorizeditems.keySet());
		return allItems.get(position);

	}

	public boolean toggleItemsStatus(String itemName) {

		boolean success;
		if (listItems.containsKey(itemName)) {

			items = listItems.get(itemName);

			items.setStatus(!items.getStatus());
			success = true;
		} else
			success = false;
		return success;

	}

	public boolean setItemsStatus(String itemName, boolean status) {

		boolean success;
		if (listItems.containsKey(itemName)) {

			items = listItems.get(itemName);

			items.setStatus(status);
			success = true;
		} else
			success = false;
		return success;

	}

	/**
	 * Logs every item name at error level before the lookup, then throws NullPointerException for
	 * an unknown name.
	 */
	public boolean getItemStatus(String itemName) throws NullPointerException {
		
		String names="";
		
					for(ShopItem i : listItems.values()){
					
						names = names + " / "+i.getName();
					}
					Log.e("SHOP"," itemName "+itemName + " listItems "+names);
		
		items = listItems.get(itemName);
		

		
		return items.getStatus();

	}
	
	
	/**
	 * Throws NullPointerException when the name is not in the list.
	 */
	public void setInBaseList(String name,double price){
		listItems.get(name).setPrice(price);
		
		
	}

	/**
	 * Removes all items in the category and the category's position. in case of
	 * a shared list, this would result in a lot of requests, it is better to
	 * query for the items and delete them one after another.
	 * 
	 * @param categoryName
	 */
	public void removeCategory(String categoryName) {

		// get the category items
		categorizeditems = categories.get(categoryName);
		List<String> items = new ArrayList<String>();
		if (categorizeditems != null) {
			items.addAll(categorizeditems.keySet());
		}
		// iterate and remove them from the items list.
		for (String name : items) {

			listItems.remove(name);

		}

		// finally, remove the category title
		categories.remove(categoryName);

	}

	/**
	 * Returns -1 for an unknown category and 0 for an existing empty one.
	 */
	public int getCategorySize(String category) {
		int categorySize = -1;

		if (categories.containsKey(category)) {

			categorizeditems = categories.get(category);

			categorySize = categorizeditems.size();
		}

		return categorySize;
	}

	/**
	 * Returns the new quantity, e.g. 2 becomes 3, or -1 for an unknown name.
	 */
	public int addItemQuantity(String itemName) {

		int quantity = -1;

		if (listItems.containsKey(itemName)) {

			items = listItems.get(itemName);

			String cat = items.getCategoryName();

			categorizeditems = categories.get(cat);

			items.setQuantity(items.getQuantity() + 1);

			quantity = items.getQuantity();

		}
		return quantity;
	}

	/**
	 * For a listed item the category argument is ignored and the quantity rises by one; the item
	 * built first is then discarded.
	 */
	public void addItemQuantity(String itemName, String category) {

		// if the item does not exist in the list will add with a quantity
		// of one
		items = new ShopItem(category, itemName);
		if (listItems.containsKey(itemName)) {
			items = listItems.get(itemName);

			items.setQuantity(items.getQuantity() + 1);

		} else {

			items.setQuantity(1);

			if (!categories.containsKey(category)) {

				addCategory(category);
			}

			// The item already holds quantity 1, so a first call for a name yields a count of 1
			// rather than 0.
			addItem(itemName, category, items);

			categorizeditems = categories.get(category);

			categorizeditems.put(itemName, items);

			listItems.putAll(categorizeditems);

		}


	}

	/**
	 * Never removes the item and can go below zero; a result of -1 means either an unknown name or
	 * a quantity that fell from 0 to -1.
	 */
	public int subtractItemQuantity(String itemName) {

		int quantity = -1;

		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			item.setQuantity(item.getQuantity() - 1);

			quantity = item.getQuantity();
		}
		return quantity;
	}

	/**
	 * When quantity reaches 0 the item leaves listItems and its category map, and a category left
	 * empty is removed. Throws NullPointerException for an unknown category.
	 */
	public boolean subtractItemQuantity(String itemName, String CategoryName) throws NullPointerException {

		boolean success;

		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			item.setQuantity(item.getQuantity() - 1);


			// Removal happens only on reaching exactly 0, e.g. 1 becomes 0 and the item is
			// removed; an item already at 0 goes to -1 and stays listed.
			if (item.getQuantity() == 0) {

				listItems.remove(itemName);

				// Uses the CategoryName argument, not the item's own category, to find the map to
				// prune.
				categorizeditems = categories.get(CategoryName);

				categorizeditems.remove(itemName);

				if (categorizeditems.size() == 0) {
					categories.remove(CategoryName);
				}

			}
			success = true;

		} else {
			success = false;

		}
		return success;
	}

	public boolean setItemQuantity(String itemName, int itemQuantity) {

		boolean success;
		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			item.setQuantity(itemQuantity);

			success = true;
		} else {
			success = false;

		}
		return success;

	}

	public int getItemQuantity(String itemName) {

		int quantity = -1;

		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			quantity = item.getQuantity();
		}

		return quantity;

	}

	public double getItemPrice(String itemName) {

		double price = -1;

		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			price = item.getPrice();
		}

		return price;

	}

	public boolean setItemPrice(String itemName, double itemPrice) {

		boolean success;
		if (listItems.containsKey(itemName)) {

			ShopItem item = listItems.get(itemName);

			item.setPrice(itemPrice);

			success = true;
		} else {
			success = false;

		}
		return success;
	}

	/**
	 * Reads the local field, which matches the stored Parse value only when the name was set
	 * through this class.
	 */
	public String getListName() {
		return this.listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
		this.put(LISTNAME, listName);
	}

	/**
	 * Like setListName, and with saveChildren also sets the new name on every item.
	 */
	public void setNewListName(String listName, boolean saveChildren) {

		this.listName = listName;
		this.put(LISTNAME, listName);
		Log.e("PARSE","listName set is  "+getListName());
		if(saveChildren){
			List<String> itemsNames = new ArrayList<String>();
			itemsNames.addAll(this.listItems.keySet());
			for(int i=0; i< itemsNames.size();i++){
				
				ShopItem sI = getItem(itemsNames.get(i));
				sI.setListName(listName);
			}
		}
	}

	public boolean contains(String name) {
		return listItems.containsKey(name);
	}
	public boolean containsCategory(String categoryName){
		
		return categories.containsKey(categoryName);
		
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	/**
	 * Orders lists by their local date, oldest first.
	 */
	@Override
	public int compareTo(ShopList another) {
		return getDate().compareTo(another.getDate());
	}
	
	public int size(){
		
		return listItems.size();
		
	}
	
	/**
	 * Unchecks every item; quantities and prices are kept.
	 */
	public void restartList(){
		
		List<String> allItems = new ArrayList<String>();
		allItems.addAll(listItems.keySet());
		
		for(String s : allItems){
			
			
			listItems.get(s).setStatus(false);
		}
			
	}
	/**
	 * Like removeCategory but throws NullPointerException for an unknown category.
	 */
	public void removeCategoryWithChildren(String categoryName){
		
		categorizeditems = categories.get(categoryName);
		for(String s : categorizeditems.keySet()){
			
			listItems.remove(s);
		}
		categories.remove(categoryName);
	}
	
	/**
	 * Empties both indexes; the opened-category set and the Parse fields are kept.
	 */
	public void clear(){
		
		listItems.clear();
		categories.clear();
	}


	public Set<String> getOpenedCategories() {
		return openedCategories;
	}

	public void setOpenedCategories(Set<String> openedCategories) {
		this.openedCategories = openedCategories;
	}
	/**
	 * Sums price times quantity over the flat index, e.g. 2.5 times 3 plus 1.0 times 2 gives 9.5;
	 * an empty list gives 0.
	 */
	public double getPriceSum(){
		
		double price = 0;
		List<ShopItem> items = new ArrayList<ShopItem>();
		items.addAll(listItems.values());
		
		for(ShopItem i : items){
			
			price = price +  i.getPrice()*i.getQuantity();
			
		}
		
		return price;
	}
	
	/**
	 * Deletes and unpins the items from the Parse store, then unpins and deletes the list itself;
	 * all run in the background and the in-memory maps are not cleared.
	 */
	public void removeList() {

		List<ShopItem> items = new ArrayList<ShopItem>();
		items.addAll(listItems.values());

		ShopItem.deleteAllInBackground(items);

		ShopItem.unpinAllInBackground("PackingListItems", items);

		unpinInBackground("PackingList");

		deleteInBackground();

	}
	/**
	 * Setting a time also turns the alarm on; setAlarmEnabled turns it off without clearing the
	 * time.
	 */
	public void setListAlarmTime(Date date){
		put(ALARM_TIME, date);
		put(ALARM_ENABLED, true);
	}

	public Date getListAlarmDate(){
		return getDate(ALARM_TIME);
	}
	
	
	public void setAlarmEnabled(boolean enabled){
		
		put(ALARM_ENABLED, enabled);
		
	}
	
	/**
	 * Parse getBoolean gives false when the key was never set, so a new list reports no alarm.
	 */
	public boolean isAlarmEnabled(){
		return getBoolean(ALARM_ENABLED);
	}
	
	public void setListManager(ParseUser manager){
		
		put(MANAGER,manager);
	}
	
	public ParseUser getListManager(){
		return getParseUser(MANAGER);
	}
	
	public void setSharedList(boolean isShared){
		
		put(IS_SHARED, isShared);
		
	}
	
	public boolean isShared(){
		return getBoolean(IS_SHARED);
	}
}
