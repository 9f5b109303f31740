/*
 * Models one shopping-list entry, with name, category, quantity, price, checked status, a detail
 * text and a list name, as a Parse object registered under the class name "ShopItem" that also
 * implements Serializable. Most constructors pass their values through the setters, so each Java
 * field and its Parse field start equal; the copy constructor fills only the Java fields plus the
 * list name. The detail text lives only in its Java field.
 */
package com.calleria.shopping;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

@ParseClassName("ShopItem")
public class ShopItem extends ParseObject implements Serializable {
	/**
	 * A fixed serialVersionUID keeps Java serialization's class check stable when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = -5650963783142672023L;

	/**
	 * The setters keep each property both in a plain Java field, which the list files serialize,
	 * and as a Parse field; the getters read the Parse field when it is there, as it is for an
	 * item fetched from the backend, and the Java field otherwise, as after reading a list file.
	 */
	private boolean status = false;
	private double price = 0.00d;
	private String name;

	private String categoryName;
	private int quantity = 0;

	// 好, 现在定义的是一个item独有的
	
	private String detailing;

	// parse
	public static final String NAME = "item_name";
	public static final String CATEGORY = "category_name";
	public static final String STATUS = "item_status";
	public static final String PRICE = "item_price";
	public static final String QUANTITY = "item_quantity";
	public static final String LISTNAME = "list_name";
	public static final String LANGUAGE = "language";

	/**
	 * Parse subclasses need a public no-argument constructor; it sets no Parse fields, so the
	 * getters return the Java defaults: status false, price 0.0, quantity 0.
	 */
	public ShopItem() {
		this.status = false;
		this.price = 0.00;
		this.quantity = 0;
	}

	// copy
	public ShopItem(ShopItem item) {
		// Only Java fields are copied, so the copy's getters fall back to them; the list name is
		// the one value put into a Parse field, and only when the source has one.
		this.status = item.getStatus();
		this.price = item.getPrice();
		this.name = item.getName();
		this.categoryName = item.getCategoryName();
		this.quantity = item.getQuantity();
		this.detailing = item.detailing;
		if (item.getListName() != null) setListName(item.getListName());
	}

	/** new category */
	public ShopItem(String categoryName) {
		this.categoryName = categoryName;
		this.status = false;
		this.price = 0.00;
		this.quantity = 0;

		// The Java field above starts at 0 but the setter then makes both stores 1, so a new
		// category item has quantity 1, price 0.0 and no name.
		setQuantity(1);
		setPrice(0.00);
		setStatus(false);
		setCategoryName(categoryName);
	}

	/** set category price */
	public ShopItem(String categoryName, double price) {
		this.categoryName = categoryName;
		this.status = false;
		this.price = price;
		this.quantity = 0;
		// Unlike the single-argument constructor, this one leaves the quantity at 0 in both
		// stores.
		setQuantity(quantity);
		setPrice(price);
		setStatus(false);
		setCategoryName(categoryName);
	}

	/** 普通添加一个条目 */
	public ShopItem(String categoryName, String name) {
		this.categoryName = categoryName;
		this.name = name;
		this.status = false;
		this.price = 0.00;
		this.quantity = 0;

		setQuantity(1);
		setPrice(0.00);
		setStatus(false);
		setCategoryName(categoryName);
		setName(name);
	}

	/**
	 * new single item
	 * */
	public ShopItem(String categoryName, String name, int quantity) {
		this.categoryName = categoryName;
		this.name = name;
		this.status = false;
		this.price = 0.00;
		this.quantity = quantity;

		setQuantity(quantity);
		setPrice(0.00);
		setStatus(false);
		setCategoryName(categoryName);
		setName(name);
	}

	/** 这是要给一个条目有了价格 */
	public ShopItem(String categoryName, String name, int quantity, double price) {
		this.categoryName = categoryName;
		this.name = name;
		this.status = false;
		this.price = price;
		this.quantity = quantity;

		setQuantity(quantity);
		setPrice(price);
		setStatus(false);
		setCategoryName(categoryName);
		setName(name);
	}

	/** 设置所有的参数 */
	public ShopItem(String listname, String categoryName, String name, int quantity,
			double price) {
		// The only constructor that also sets the list name; the others leave the LISTNAME key
		// unset.
		this.categoryName = categoryName;
		this.name = name;
		this.status = false;
		this.price = price;
		this.quantity = quantity;

		setQuantity(quantity);
		setPrice(price);
		setStatus(false);
		setCategoryName(categoryName);
		setName(name);
		setListName(listname);
	}

	public String getCategoryName() {
		return containsKey(CATEGORY) ? getString(CATEGORY) : this.categoryName;
	}

	public void setCategoryName(String categoryNameString) {
		this.categoryName = categoryNameString;
		// A null value removes the Parse key, so the getter falls back to the Java field, which is
		// then null too, instead of returning the old value.
		if (categoryNameString != null) put(CATEGORY, categoryNameString); else remove(CATEGORY);
	}

	public String getName() {
		return containsKey(NAME) ? getString(NAME) : this.name;
	}

	public void setName(String itemname) {
		name = itemname;
		if (itemname != null) put(NAME, itemname); else remove(NAME);
	}

	public void setListName(String name) {
		// The list name exists only as a Parse field, with no Java field behind it.
		put(LISTNAME, name);
	}

	public String getListName() {
		return getString(LISTNAME);
	}

	public String getDetailing() {
		// The detail text is never put into a Parse field, so Parse does not store it.
		return this.detailing;
	}

	public void setDetailing(String detailing) {
		this.detailing = detailing;
	}

	public boolean getStatus() {
		return containsKey(STATUS) ? getBoolean(STATUS) : status;
	}

	public void setStatus(boolean status) {
		this.status = status;
		// Primitive values cannot be null, so status, price and quantity are always put into their
		// Parse fields.
		put(STATUS, status);
	}

	public double getPrice() {
		return containsKey(PRICE) ? getDouble(PRICE) : price;
	}

	public void setPrice(double price) {
		this.price = price;
		put(PRICE, price);
	}

	public int getQuantity() {
		return containsKey(QUANTITY) ? getInt(QUANTITY) : quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
		put(QUANTITY, quantity);
	}
}
