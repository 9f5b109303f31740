/*
 * Holds one packing item as a Parse object, with every field stored as a keyed value under the
 * string keys declared below rather than in Java fields. The constructors each fill a different
 * set of keys; most write false for status and base list, and all but the copy constructor stamp
 * the current Parse user as author when one is logged in. Getters read back by key, and Parse's
 * getInt and getBoolean return 0 and false for a key never written. The getters and setters are
 * the only way other code reads or changes an item.
 */
package com.calleria.packing;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Locale;

//parse data class
@ParseClassName("PackItems")
public class PackItems extends ParseObject implements Serializable{
	
	/**
	 * Version id for Java serialization of this class.
	 */
	private static final long serialVersionUID = -38553133698936749L;
	
	/**
	 * Parse needs a public no-argument constructor to build instances of this subclass when
	 * loading data.
	 */
	public PackItems(){}
	
	/**
	 * Copies only quantity, name and category; status, base list, list name, author and language
	 * stay unset, so the copy reports false for status and base list.
	 */
	public PackItems(PackItems item){
		this.setQuantitiy(item.getQuantity());
		this.setName(item.getName());
		this.setCategory(item.getCategory());
	}
	
	/**
	 * Takes the category before the name and sets no list name.
	 */
	public PackItems(String itemCategory, String itemName ) {
		setName(itemName);
		setCategory(itemCategory);
		setStatus(false);
		setInBaseList(false);
		// Writing the key directly has the same effect as setQuantitiy(0).
		put(QUANTITY, 0);
		setAuthor(ParseUser.getCurrentUser());
	}
	
	/**
	 * Creates an unnamed item in the given category with the given base-list flag.
	 */
	public PackItems(String categoryName, boolean inBaseList) {
		setName("");
		setCategory(categoryName);
		setStatus(false);
		setInBaseList(inBaseList);
		put(QUANTITY, 0);
		setAuthor(ParseUser.getCurrentUser());
	}
	
	public PackItems (String categoryName)
	{
		setName("");
		setCategory(categoryName);
		setStatus(false);
		setInBaseList(false);
		// Writes the same keys again with the same values as the setters above, so the result is
		// unchanged.
		put(CATEGORY, categoryName);
		put(QUANTITY, 0);
		put(BASELIST, false);
		put(STATUS,false);
		setAuthor(ParseUser.getCurrentUser());
	}

	public PackItems(String listName, String categoryName, String itemName) {
		setName(itemName);
		setCategory(categoryName);
		setStatus(false);
		setInBaseList(false);
		put(QUANTITY, 0);
		put(LISTNAME,listName);
		setAuthor(ParseUser.getCurrentUser());		
	}

	/**
	 * Sets the given quantity but no list name.
	 */
	public PackItems(String itemCategory, String itemName, int itemQuantity, boolean isInBaseList) {
		setName(itemName);
		setCategory(itemCategory);
		setQuantitiy(itemQuantity);
		setStatus(false);
		setInBaseList(isInBaseList);
		setAuthor(ParseUser.getCurrentUser());
		
	}
	
	public PackItems(String itemCategory, String itemName, int itemQuantity) {
		setName(itemName);
		setCategory(itemCategory);
		this.setQuantitiy(itemQuantity);
		setStatus(false);
		setInBaseList(false);
		setAuthor(ParseUser.getCurrentUser());
	}

	/**
	 * Overloads with four arguments differ by the last type: an int sets the quantity, a boolean
	 * sets the base-list flag with quantity 0.
	 */
	public PackItems(String listName, String itemCategory, String itemName,
			int itemQuantity, boolean isInBaseList) {
		put(QUANTITY, itemQuantity);
		setStatus(false);
		setInBaseList(isInBaseList);
		put(LISTNAME,listName);		
		setName(itemName);
		setCategory(itemCategory);
		setAuthor(ParseUser.getCurrentUser());
	}
	
	public PackItems(String listName, String itemCategory, String itemName,
			boolean isInBaseList) {
		put(CATEGORY, itemCategory);
		put(QUANTITY, 0);
		setStatus(false);
		setInBaseList(isInBaseList);
		put(LISTNAME,listName);
		put(NAME,itemName);
		setName(itemName);
		setCategory(itemCategory);
		setAuthor(ParseUser.getCurrentUser());
	}
	
	/**
	 * Quantity is given and the base-list flag is always false.
	 */
	public PackItems(String listName, String itemCategory, String itemName,
			int itemQuantity) {
		setQuantitiy(itemQuantity);
		setStatus(false);
		setInBaseList(false);
		put(LISTNAME,listName);
		setName(itemName);
		setCategory(itemCategory);
		setAuthor(ParseUser.getCurrentUser());
	}
	
	
	// keys
	public  static final String LISTNAME		=	"list_name";
	public  static final String	CATEGORY		=	"category_name";
	public  static final String	NAME			=	"item_name";
	public  static final String	BASELIST 		=	"base_list";
	public  static final String	STATUS			=	"item_status";
	public  static final String	QUANTITY		= 	"item_quantity";
	public  static final String	LANGUAGE		= 	"language";
	
	

	
	public String getName()
	{
		return getString(NAME);
	}
	
	public void setName(String itemName)
	{
		put(NAME, itemName);
	}
	
	public String getCategory()
	{
		return getString(CATEGORY);
	}
	
	public void setCategory(String categoryName)
	{
		put(CATEGORY, categoryName);
	}
	
	public String getListName()
	{
		return getString(LISTNAME);
	}
	
	public void setListName(String listName)
	{
		put(LISTNAME, listName);
	}
	
	public ParseUser getAuthor()
	{
		// Author is kept under the literal "author" key, which has no constant.
		return getParseUser("author");
	}
	
	public void setAuthor(ParseUser author)
	{
		// With no logged-in user the key stays unset and getAuthor returns null.
		if(author != null)
			put("author", author);
		
	}
	
	public boolean isInBaseList()
	{
		return getBoolean(BASELIST);
	}
	
	public void setInBaseList(boolean isInList)
	{
		put(BASELIST, isInList);
	}
	
	public boolean getStatus()
	{
		return getBoolean(STATUS);
	}
	
	public void setStatus(boolean status)
	{
		put(STATUS, status );
	}
	
	public int getQuantity()
	{
		return getInt(QUANTITY);
	}
	
	public void setQuantitiy(int quantity)
	{
		put(QUANTITY, quantity);
	}
	public String getLanguage(){
		return getString(LANGUAGE);
	}
	
	public void setLanguage(String language){
		put(LANGUAGE, language);
	}

	/**
	 * Stores the device's default language code, such as "en" when the default locale is English,
	 * in place of any earlier value.
	 */
	public void setLanguageAsLocal() 
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();	
		put(LANGUAGE, language);
	}
}
