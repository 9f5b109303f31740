/*
 * Queries the contacts provider for every phone entry, sorted by display name, and shows each name
 * and number as a two-line row in a dialog. A tap copies that row's name and number onto the task
 * that the host's TasksListFragment is editing, picked by its editItemMode. An existing task is
 * saved at once, while Cancel only dismisses. The adapter owns the cursor until the view is
 * destroyed.
 */
package com.calleria.tasks;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.norlavex.calleria.R;

/**
 * Lists the device's contacts with a phone number; the one tapped is set on the task that the
 * host's list fragment is editing.
 */
public class ContactSetFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static String TAG = "set contact";

	ListView contacts;
	SimpleCursorAdapter adapter;

	public static ContactSetFragment getInstance() {
		return new ContactSetFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_set, container, false);
		// Phone._ID is queried because CursorAdapter needs an _id column. Each number is its own
		// row, so a contact with two numbers is listed twice.
		Cursor c = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, c,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		contacts = (ListView) view.findViewById(R.id.cs_lvContacts);
		contacts.setEmptyView(view.findViewById(R.id.cs_tvEmpty));
		contacts.setAdapter(adapter);
		contacts.setOnItemClickListener(this);
		view.findViewById(R.id.cs_bCancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(R.string.cs_title);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor moved to this position, so the column reads below
		// come from the tapped row.
		Cursor c = (Cursor) adapter.getItem(position);
		// Same routing as TasksListShow.responedRepeatSet: edit mode 1 edits the new item.
		TasksListFragment tlFragment = ((TasksListShow) getActivity()).tlFragment;
		TaskItem item = tlFragment.editItemMode == 1 ? tlFragment.newItem : tlFragment.mItem;
		item.setContactName(c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));
		item.setPhoneNum(c.getString(c.getColumnIndex(Phone.NUMBER)));
		// A new item (mode 1) is saved later by the add button. Any other mode saves the edited
		// task and refreshes the list now.
		if (tlFragment.editItemMode != 1)
			tlFragment.setTaskTime(item);
		dismiss();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onDestroyView() {
		// changeCursor closes the old cursor, so the query from onCreateView is released with the
		// view.
		adapter.changeCursor(null);
		super.onDestroyView();
	}
}
