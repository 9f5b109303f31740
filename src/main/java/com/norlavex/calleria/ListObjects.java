/*
 * Holds the position and display state of one row in an expandable list: name and group name,
 * group and item positions, child and last-child flags, the expanded flag, a quantity, and
 * references to its view, text view, edit text and parent. It has no logic beyond its constructors
 * and accessors.
 */
package com.norlavex.calleria;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class ListObjects {

    private String name;
    private String groupName;
    private int groupPos;
    private int itemPos;
    /**
     * No constructor sets the quantity, so it starts at 0 until setQuantity is called.
     */
    private int quantity;
    private boolean isChild = false;
    private boolean isLastChild = false;
    private boolean isExpanded = false;
    private View view;
    private TextView textView = null;
    private EditText editText;
    private ViewGroup parent;

    /**
     * Builds a row known only by its position and child flags, so name and group name stay null
     * and the item position stays 0.
     */
    public ListObjects(int groupPos, boolean isChild, boolean isLastChild) {
        this.groupPos = groupPos;
        this.isChild = isChild;
        this.isLastChild = isLastChild;
    }

    /**
     * Copies the name, group name, positions and child flags only. Quantity, the expanded flag and
     * every view reference keep their defaults of 0, false and null, so a copy never points at the
     * source's views.
     */
    public ListObjects(ListObjects editLO) {
        this.name = editLO.name;
        this.groupName = editLO.groupName;
        this.groupPos = editLO.groupPos;
        this.itemPos = editLO.itemPos;
        this.isChild = editLO.isChild;
        this.isLastChild = editLO.isLastChild;
    }

    /**
     * This is the only constructor that sets the group name equal to the name.
     */
    public ListObjects(String name, int groupPos, int itemPos,
                       boolean isChild, boolean isLastChild) {
        this.name = name;
        this.groupName = name;
        this.groupPos = groupPos;
        this.itemPos = itemPos;
        this.isChild = isChild;
        this.isLastChild = isLastChild;
    }

    /**
     * Leaves the group name null, and the next constructor is the one that takes a separate group
     * name.
     */
    public ListObjects(String name, int groupPos, int itemPos,
                       boolean isChild, boolean isLastChild, View view) {
        this.name = name;
        this.groupPos = groupPos;
        this.itemPos = itemPos;
        this.isChild = isChild;
        this.isLastChild = isLastChild;
        this.view = view;
    }

    public ListObjects(String name, String groupName, int groupPos, int itemPos,
                       boolean isChild, boolean isLastChild, View view) {
        this.name = name;
        this.groupName = groupName;
        this.groupPos = groupPos;
        this.itemPos = itemPos;
        this.isChild = isChild;
        this.isLastChild = isLastChild;
        this.view = view;
    }


    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ViewGroup getParent() {
        return parent;
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean isLastChild() {
        return isLastChild;
    }

    public void setLastChild(boolean isLastChild) {
        this.isLastChild = isLastChild;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupPos() {
        return groupPos;
    }

    public void setGroupPos(int groupPos) {
        this.groupPos = groupPos;
    }

    public int getItemPos() {
        return itemPos;
    }

    public void setItemPos(int itemPos) {
        this.itemPos = itemPos;
    }

    public boolean isChild() {
        return isChild;
    }

    public void setChild(boolean isChild) {
        this.isChild = isChild;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
