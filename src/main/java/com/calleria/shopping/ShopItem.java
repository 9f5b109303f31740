package com.calleria.shopping;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

/**
 * Registers this subclass under the Parse class name "ShopItem".
 */
@ParseClassName("ShopItem")
public class ShopItem extends ParseObject implements Serializable {
	private static final long serialVersionUID = -5650963783142672023L;

	/**
	 * Only the list name is stored with put(); every other property lives in plain Java fields, so
	 * it is not saved as a Parse field.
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

	public ShopItem() {
		this.status = false;
		this.price = 0.00;
		this.quantity = 0;
	}

	// copy
	public ShopItem(ShopItem item) {
		this.status = item.status;
		this.price = item.price;
		this.name = item.name;
		this.categoryName = item.categoryName;
		this.quantity = item.quantity;
	}

	/** new category */
	public ShopItem(String categoryName) {
		this.categoryName = categoryName;
		this.status = false;
		this.price = 0.00;
		this.quantity = 0;

		// Calling this constructor with only a category gives quantity 1, while the
		// category-and-price constructor gives quantity 0.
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
		// This passes the field just set to 0, so items made with this constructor start at
		// quantity 0.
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
		return this.categoryName;
	}

	public void setCategoryName(String categoryNameString) {
		this.categoryName = categoryNameString;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String itemname) {
		name = itemname;
	}

	public void setListName(String name) {
		put(LISTNAME, name);
	}

	public String getListName() {
		// Returns whatever Parse holds for LISTNAME, which is unset unless setListName was called.
		return getString(LISTNAME);
	}

	public String getDetailing() {
		return this.detailing;
	}

	public void setDetailing(String detailing) {
		this.detailing = detailing;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
