package com.calleria.packing;

import android.util.Log;

import com.norlavex.calleria.CalleRiaActions;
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

/**
 * Parse builds this subclass through the public no-argument constructor, so that constructor must
 * stay, and the class name must match the one given here.
 */
@ParseClassName("PackList")
public class PackList extends ParseObject implements Serializable, Comparable<PackList> {

	private static final long serialVersionUID = 866361466304195721L;
	/**
	 * Scratch reference that many getters and mutators overwrite with the last item they touched.
	 * Read it only right after the call that set it.
	 */
	private PackItems items = new PackItems();
    public static final String LISTNAME = "listName";
    public static final String COMBINEDLIST_TIME = "combinedlistTime";
    public static final String ALARM_ENABLED = "combinedlistEnabled";
    public static final String COMBINEDLIST = "combinedlist";
    public static final String MANAGER = "list_manager";
    public static final String IS_SHARED = "is_shared";
    /**
     * Local creation time, used only for ordering. It is not stored as a Parse field, so it is not
     * kept across a fetch.
     */
    private Date date;
    private Set<String> openedCategories = new HashSet<String>();

    // HashMap of items Name as "Key" and item as "value"
	private HashMap<String, PackItems> listItems = new HashMap<String, PackItems>();
    /**
     * Scratch reference to whichever category map the last call touched. getItemNameAtPlace reads
     * it, so call getCategory, getCategoryItems or getCategorySize for the wanted category first.
     */
    private HashMap<String, PackItems> categorizeditems = new HashMap<String, PackItems>();
    /**
     * Category name to that category's item map. listItems is meant to hold the union of these
     * maps, keyed by item name. setupData rebuilds it from here.
     */
    private HashMap<String ,  HashMap<String , PackItems>>  categories = new HashMap<String ,  HashMap<String , PackItems>>();

	// constructors
	public PackList() {
		super();
		this.date = new Date();
	}

    /**
     * Copies the list name and the items chosen by mode. Mode 0 copies unselected items, 1 copies
     * selected items and 2 copies all of them. Any other mode copies no items. Quantities are not
     * carried over, because items are rebuilt by name, category and base-list flag.
     */
    public PackList(PackList list , int mode) {
        this();
        this.put(LISTNAME, list.getListName());
        List<String> itemsNames;
        itemsNames  = new ArrayList<String>();
        // Keys are copied into a new list so the loops read a snapshot of the source's names.
        itemsNames.addAll(list.listItems.keySet());

        if(mode == 0) {
            // unselected
            for (String name : itemsNames) {
                if (!list.listItems.get(name).getStatus()) {
                    String category = list.listItems.get(name).getCategory();
                    this.addItem(name, category, list.listItems.get(name).isInBaseList());
                }
            }
        }
        else if(mode == 1){
            // selected
            for (String name : itemsNames) {
                if (list.listItems.get(name).getStatus()) {
                    String category = list.listItems.get(name).getCategory();
                    this.addItem(name, category, list.listItems.get(name).isInBaseList());
                }
            }
        }
        else if(mode == 2){
            // all
            for (String name : itemsNames) {
                String category = list.listItems.get(name).getCategory();
                this.addItem(name, category, list.listItems.get(name).isInBaseList());
            }
        }

        // iterate for cateogires and add to new list
        List<String> cNames  = new ArrayList<String>();
        // Categories left empty by the item filter are still added, so the copy keeps every
        // category header of the source.
        cNames.addAll(list.categories.keySet());
        for(String s : cNames){
            if(!containsCategory(s)){
                this.addCategory(s);
            }
        }

    }

    // public method to add new category
    public boolean addCategory(String category){
        boolean done = false;
        // A fresh empty map becomes the new category, so putAll adds nothing to listItems here. It
        // returns false, leaving the existing map untouched, if the category already exists.
        categorizeditems = new HashMap<String, PackItems>();
        if(!categories.containsKey(category)) {
            this.categories.put(category, categorizeditems);
            listItems.putAll(categorizeditems);
            done = true;
        }
        return done;
    }

    /**
     * Replaces any existing category of that name. Items in the old map stay in listItems unless
     * the new map has the same names.
     */
    public void addCategory(String category, HashMap<String, PackItems> categorizeditems){
        this.categorizeditems = categorizeditems;
        this.listItems.putAll(categorizeditems);
        this.categories.put(category, categorizeditems);
    }
    // return a specific category of the list
    public HashMap<String, PackItems> getCategory(String category){
        this.categorizeditems = categories.get(category);
        return this.categorizeditems;
    }
    // return all names belong to one category
    public List<String> getCategoryItems(String category){
        // Throws NullPointerException for an unknown category.
        this.categorizeditems = categories.get(category);
        List<String> allItems = new ArrayList<String>();
        allItems.addAll(categorizeditems.keySet());
        return allItems;
    }
    // get all the categories from the list
    public List<String> getCategoriesNames(){
        List<String> allcategories = new ArrayList<String>();
        allcategories.addAll(categories.keySet());
        return allcategories;
    }

    /**
     * Rebuilds listItems from the category maps, for example after the maps were filled from
     * storage. If two categories hold the same item name, the one iterated last wins.
     */
    public void setupData(){
        // setup the data to work with items
        listItems.clear();
        List<String> cList = new ArrayList<String>();
        cList.addAll(categories.keySet());

        for(String s: cList){
            categorizeditems = categories.get(s);
            listItems.putAll(categorizeditems);
        }
    }

    /*
     * List operations
     */
	public boolean addItem(PackItems item) {
        categorizeditems = new HashMap<String, PackItems>();
		boolean done = false;
		String itemName = item.getName();

        String categoryName = item.getCategory();

		// A null category would create a null key in categories, so it is rejected before anything
		// changes.
		if (categoryName == null) {
			throw new NullPointerException(
					"can't add item with no category in the item problem in item "
							+ item.getName());
		}

		// add only if the list doesn't have the item yet
		if (!listItems.containsKey(itemName)) {

			// add the item to its category
			if (!categories.containsKey(categoryName)) {
				categorizeditems.put(itemName, item);
                categories.put(categoryName, categorizeditems);
			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, item);
            }
            // add the new item to general list
            this.listItems.putAll(categorizeditems);
			done = true;
		}
		return done;
	}

	public boolean addItem(String itemName, String categoryName) {

        categorizeditems = new HashMap<String, PackItems>();
		boolean done = false;
		// if item not there, add with default settings
		if (!listItems.containsKey(itemName)) {
			this.items = new PackItems(categoryName, itemName);

			// add the item to its category
			if (!categories.containsKey(categoryName)) {
				categorizeditems.put(itemName, this.items);
                categories.put(categoryName, categorizeditems);
				
			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, this.items);
            }
            // add the new item to general list
            this.listItems.putAll(categorizeditems);

			done = true;
		}
		return done;
	}

	public boolean addItem(String itemName, String categoryName, String listName,
			int quantity) { 

        categorizeditems = new HashMap<String, PackItems>();
		boolean done = false;
		// if item not there, add with default settings
		if (!listItems.containsKey(itemName)) {
			this.items = new PackItems(listName, categoryName, itemName, quantity);
			// add the item to its category
			if (!categories.containsKey(categoryName)) {
				categorizeditems.put(itemName, this.items);
                categories.put(categoryName, categorizeditems);
				
			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, this.items);
            }

            this.listItems.putAll(categorizeditems);

			done = true;
		}
		return done;
	}

	public boolean addItem(String itemName, String categoryName, int quantity) {

        categorizeditems = new HashMap<String, PackItems>();

		boolean done = false;
		// if item not there, add with default settings
		if (!listItems.containsKey(itemName)) {
			this.items = new PackItems(categoryName, itemName, quantity);
			
			// add the item to its category
			if (!categories.containsKey(categoryName)) {
				categorizeditems.put(itemName,this.items);
                categories.put(categoryName, categorizeditems);
				
			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, this.items);
            }

            this.listItems.putAll(categorizeditems);
			done = true;
		}
		return done;
	}

	public boolean addItem(String itemName, String categoryName, int quantity,
			boolean inBaseList) {

        categorizeditems = new HashMap<String, PackItems>();

		boolean done = false;
		// if item not there, add with default settings
		if (!listItems.containsKey(itemName)) {
			this.items = new PackItems(categoryName, itemName, quantity, inBaseList);
			
			// add the item to its category
			if (!categories.containsKey(categoryName)) {
                categorizeditems.put(itemName, this.items);
				categories.put(categoryName, categorizeditems);

			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, this.items);
            }

            this.listItems.putAll(categorizeditems);
			done = true;
		}
		return done;
	}

	private boolean addItem(String itemName, String categoryName, PackItems items) {

        categorizeditems = new HashMap<String, PackItems>();

		boolean done = false;
		// add only if the list doesn't have the item yet
		if (!listItems.containsKey(itemName)) {
			this.items = items;
		
			// add the item to its category
			if (!categories.containsKey(categoryName)) {
                categorizeditems.put(itemName, items);
				categories.put(categoryName, categorizeditems);
			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, items);
            }
            this.listItems.putAll(categorizeditems);
			done = true;
		}
		return done;
	}

	public boolean addItem(String itemName, String categoryName, boolean inBaseList) {

        categorizeditems = new HashMap<String, PackItems>();

		boolean done = false;
		// if item not there, add with default settings
		if (!listItems.containsKey(itemName)) {
			// This constructor is not given itemName, so the name is set after it.
			this.items = new PackItems(categoryName, inBaseList);
			this.items.setName(itemName);

			// add the item to its category
			if (!categories.containsKey(categoryName)) {
                categorizeditems.put(itemName, items);
                categories.put(categoryName, categorizeditems);

			} else {
                categorizeditems = categories.get(categoryName);
                categorizeditems.put(itemName, items);
            }

            this.listItems.putAll(categorizeditems);
			done = true;
		}
		return done;
	}

	
	/**
	 * Looks up the category through the item's own category field. Throws NullPointerException if
	 * that category has no map.
	 */
	public boolean removeItem(String itemName) {

        categorizeditems = new HashMap<String, PackItems>();
		boolean done = false;
		if (this.listItems.containsKey(itemName)) {

            PackItems item = listItems.get(itemName);
            categorizeditems = categories.get(item.getCategory());
			boolean isSubtracted = categorizeditems.containsKey(itemName);
				
			listItems.remove(itemName);
			if(isSubtracted) {
                categorizeditems.remove(itemName);
			}
			done = true;
		}
		return done;
	}
	
	/**
	 * The caller names the category. If the item is not in it, the item is still removed from
	 * listItems but stays in its real category map.
	 */
	public boolean removeItem(String itemName, String groupName) {

        categorizeditems = new HashMap<String, PackItems>();
		boolean done = false;
		if (listItems.containsKey(itemName)) {

            categorizeditems = categories.get(groupName);
			boolean isSubtracted = categorizeditems.containsKey(itemName);
				
			listItems.remove(itemName);
			if(isSubtracted) {
                categorizeditems.remove(itemName);
			}
			done = true;
		}
		return done;
	}
	// sets an items using other items
	// List parameters methods
	public void setItem(PackItems item) {
		listItems.put(item.getName(), item);
	}
	public HashMap<String, PackItems> getItems() {
		return this.listItems;
	}
	public PackItems getItem(String itemName) {
		this.items = listItems.get(itemName);
		return items;
	}
	// method that returns items name as a list
	public List<String> getItemsNames(){
		List<String> allItems = new ArrayList<String>();
		allItems.addAll(listItems.keySet());
		return allItems;
	}
    // name of the item at the given place in the current category
    public String getItemNameAtPlace(int place){
        List<String> allItems = new ArrayList<String>();
        allItems.addAll(categorizeditems.keySet());
        return allItems.get(place);
    }
	
	// method to mark the item as selected
	public boolean toggleItemsStatus(String itemName) {
		boolean done = false;
		if (listItems.containsKey(itemName)) {
			items = listItems.get(itemName);
			items.setStatus(!items.getStatus());
			done = true;
		}
		return done;
	}
	
	public boolean setItemsStatus(String itemName, boolean status){
		boolean done = false;
		if (listItems.containsKey(itemName)) {
			items = listItems.get(itemName);
			items.setStatus(status);
			done = true;
		}
		return done;
	}

	// method to check if item selected in
	public boolean getItemStatus(String itemName) throws NullPointerException {
		items = listItems.get(itemName);
		return items.getStatus();
	}
	
	public void setInBaseList(String itemName, boolean status){
		listItems.get(itemName).setInBaseList(status);
	}
	
	// take off the header , then find where header located and iterate
	// for each item inside and take off from the list
	public void removeCategory(String category) {
        categorizeditems = categories.get(category);
		List<String> itemNames = new ArrayList<String>();
		if (categorizeditems != null) {
			itemNames.addAll(categorizeditems.keySet());
		}
		for(String s : itemNames){
			listItems.remove(s);
		}
		categories.remove(category);
	}
	
	// ----------- In Base List Methods -------------


	public boolean toggleInBaseList(String itemName) throws NullPointerException {
		items = listItems.get(itemName);
		items.setInBaseList(!items.isInBaseList());
		return items.isInBaseList();
	}
	
	public boolean getinBaseList(String itemName) throws NullPointerException {
		items = listItems.get(itemName);
		return items.isInBaseList();
	}
	
	// return the number of items in the category
	public int getCategorySize(String category) {
		int categorySize = -1;
		if(categories.containsKey(category)) {
            categorizeditems = categories.get(category);
			categorySize = categorizeditems.size();	
		}
		return categorySize;
	}

	/**
	 * Returns -1 when the item is missing. The item is not created.
	 */
	public int addItemQuantity(String itemName) {
        int newQuantity = -1;
		if (listItems.containsKey(itemName)) 
		{	
			items = listItems.get(itemName);
			String cat = items.getCategory(); 
            categorizeditems = categories.get(cat);
			newQuantity = items.getQuantity()+ 1;
			items.setQuantitiy(newQuantity);
		}
		return newQuantity;
	}
	// increases the items quantity and add the item and category of not existed
	public void addItemQuantity(String itemName, String categoryName) {
		/*
		 * increase the quantity while editing before saving to backand
		 */
		this.items = new PackItems(this.getListName(), categoryName, itemName); // item with no quantity
		if (listItems.containsKey(itemName)) {
			this.items = listItems.get(itemName);
			int quantity = items.getQuantity();
			items.setQuantitiy(quantity +1 );
		}else {
			this.items.setQuantitiy(1);
			// The category is created first, so addItem always finds an existing map to add to.
			if (!categories.containsKey(categoryName)) {
				// add category
				addCategory(categoryName);
			}
			addItem(itemName, categoryName, this.items);
            categorizeditems = categories.get(categoryName);
            categorizeditems.put(itemName, this.items);
            listItems.putAll(categorizeditems);
		}
	}

	/**
	 * There is no lower bound. An item at 0 goes to -1 and stays in the list.
	 */
	public int subtractItemQuantity(String itemName) {
        int newQuantity = -1;
		if (listItems.containsKey(itemName)) {	
			items = listItems.get(itemName);
			newQuantity = items.getQuantity()- 1;
			items.setQuantitiy(newQuantity);
		}
		return newQuantity;
	}
	// Exception "NullPointerException" because of the nullityem
	public boolean subtractItemQuantity(String itemName, String CategoryName) throws NullPointerException {
        boolean done = false;
		if (listItems.containsKey(itemName)) {	
			items = listItems.get(itemName);
			int quantity = items.getQuantity();
			quantity--;
			items.setQuantitiy(quantity);
			if(quantity == 0){
				// first we need to remove the deleted item from the list and its category
				// then we will check if there is any other thing that belong to the same category
				// if there is nothing , then we need to delete the category
				listItems.remove(itemName);
                categorizeditems = categories.get(CategoryName);
				categorizeditems.remove(itemName);
				if(categorizeditems.size() == 0){
					categories.remove(CategoryName);
				}
			}
			done = true;
		}
		return done;
	}
	
	/**
	 * Any value is accepted, including 0 or negative values. Nothing is removed here.
	 */
	public boolean setItemQuantity(String itemName, int itemQuantity) {
		boolean done = false;
		if (listItems.containsKey(itemName)) {	
			items = listItems.get(itemName);
			items.setQuantitiy(itemQuantity);
			done = true;
		}
		return done;
	}
	
	/**
	 * Returns -1 for a missing item, so callers can tell it apart from a real quantity of 0.
	 */
	public int getItemQuantity(String itemName) {
		int quantity = -1;
		if (listItems.containsKey(itemName)) 
		{	
			items = listItems.get(itemName);
			quantity = items.getQuantity(); 
		}
		return quantity;
	}

	// set and get list names
	public String getListName()
	{
		return this.getString(LISTNAME);
	}
	public void setListName(String listName)
	{
        put(LISTNAME, listName);
	}

    /**
     * With alsoName true, every item's list name is rewritten and the list is saved. With false,
     * only the list field changes and nothing is saved.
     */
    public void setNewListName(String listName, boolean alsoName){
        put(LISTNAME, listName);
        Log.e("PARSE", "listName set is  " + getListName());
        if(alsoName){
            List<String> itemsNames  = new ArrayList<String>();
            itemsNames.addAll(this.listItems.keySet());
            for(int i=0; i < itemsNames.size(); i++) {
                PackItems item = getItem(itemsNames.get(i));
                item.setListName(listName);
            }
            CalleRiaActions.savePackListToParse("PackingList", this, null);
		}
    }
	
	public boolean contains(String itemName){
		return listItems.containsKey(itemName);
	}

	public boolean containsCategory(String category){
		return categories.containsKey(category);
	}
	
	// getting and set date
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Orders by local creation date. Throws NullPointerException if either date was set to null.
	 */
	public int compareTo(PackList another) {
		return this.getDate().compareTo(another.getDate());
	}

	// return the size of the list
	public int size() { 
			return listItems.size(); 
	}
	
	// remove the items that are not in the base list and unselect the rest,
	// then delete and unpin the list and the removed items
	public void restartList(){ 
        List<PackItems> itemsToDelete = new ArrayList<PackItems>();
        List<String> allItems = new ArrayList<String>();
        allItems.addAll(listItems.keySet());
        for (String s : allItems) {
            PackItems item = listItems.get(s);
            if (!item.isInBaseList())
            {
                listItems.remove(s);
                // Throws NullPointerException if an item's category has no map.
                categorizeditems = categories.get(item.getCategory());
                categorizeditems.remove(s);
                itemsToDelete.add(item);
            }else {
                item.setStatus(false);
            }
        }
        // The list itself is deleted and unpinned too, so after a restart the kept items live only
        // in memory until saved again.
        ParseObject.deleteAllInBackground(itemsToDelete);
        this.deleteInBackground();
        this.unpinInBackground("PackingList");
        ParseObject.unpinAllInBackground("PackingListItems", itemsToDelete);
    }

    /**
     * Items and the list are deleted and unpinned in background calls that are not awaited. The
     * local maps are left as they are.
     */
    public void deleteWithItems(){ // remove the list with its children
        List<PackItems> itemsToDelete = new ArrayList<PackItems>(listItems.values());
        ParseObject.unpinAllInBackground("PackingListItems", itemsToDelete);
        ParseObject.deleteAllInBackground(itemsToDelete);
        this.deleteInBackground();
        this.unpinInBackground("PackingList");
    }

	// empty the category
	public void removeCategoryWithChildren(String categoryName){

		categorizeditems = categories.get(categoryName);
		// iterate over the category items to remove it from the general list
		for (String s : categorizeditems.keySet()) { // iterate over the category items
			listItems.remove(s); // remove item by item
		}
		categories.remove(categoryName);
	}

	public void clear() {
		listItems.clear();
		categories.clear();
	}

    public Set<String> getOpenedCategories() {
        return openedCategories;
    }

    public void setOpenedCategories(Set<String> openedCategories) {
        this.openedCategories = openedCategories;
    }

    public void removeList() {
        List<PackItems> items = new ArrayList<PackItems>();
        items.addAll(listItems.values());
        PackItems.deleteAllInBackground(items);
        PackItems.unpinAllInBackground("PackingListItems", items);
        unpinInBackground("PackingList");
        deleteInBackground();
    }

    /**
     * Setting a time always turns the alarm on. setAlarmEnabled(false) turns it off again.
     */
    public void setListAlarmTime(long time) {
        this.put(COMBINEDLIST_TIME, time);
        this.put(ALARM_ENABLED, true);
    }

    /**
     * Parse getLong returns 0 when the field was never set.
     */
    public long getListAlarmTime() {
        return this.getLong(COMBINEDLIST_TIME);
    }

    public void setAlarmEnabled(boolean enabled) {
        this.put(ALARM_ENABLED, enabled);
    }

    public boolean isAlarmEnabled() {
        return this.getBoolean(ALARM_ENABLED);
    }

    public void setListManager(ParseUser manager) {
        this.put(MANAGER, manager);
    }

    public ParseUser getListManager() {
        return this.getParseUser(MANAGER);
    }

    public void setSharedList(boolean shared) {
        this.put(IS_SHARED, shared);
    }

    public boolean isShared() {
        return this.getBoolean(IS_SHARED);
    }

}
