/*
 * Declares the callbacks a host implements to hear of list events: clicks, data changes, a
 * confirmed dialog item, selection counts, item edits, add requests and edit-mode toggles.
 */
package com.norlavex.calleria;

import android.view.View;

import com.calleria.packing.PackItems;

public interface Communicator {

    public void responedLongClick(View v);

    public void responedClickEvent();

    public void responedDetaSetChanged();

    public void responedDialogOK(PackItems item);

    public void responedItemsSelected(int selected);

    public void responedEditItem(PackItems editPI, ListObjects editLO);

    public void responedAddItemEvent(View v);

    public void responedEditMode(boolean editMode);

}
