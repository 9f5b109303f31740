/*
 * Callbacks a hosting activity implements to hear about clicks, edit mode, selections and item
 * edits; the item edit dialog casts its activity to this type to call responedDialogOK.
 */
package com.calleria.shopping;

import android.view.View;

import com.norlavex.calleria.ListObjects;

public interface ShopCommunicator {
    void responedClickEvent();
    void responedLongClick(View v);
    void responedEditTextFocusChanged(boolean groupIsEmpty);
    void responedEditMode(boolean editMode);
    void responedDataSetChanged();
    void responedItemsSelected(int count);
    void responedEditItem(ShopItem item, ListObjects listObj);
    void responedDialogOK(ShopItem item);
    void responedClickEvent(View item);
}
