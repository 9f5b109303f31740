/*
 * Shows a dialog for editing one packing item's name, quantity, category and base-list flag, and
 * hands the edited item back to the hosting activity. newInstance stores the list and item;
 * onActivityCreated closes the dialog when there is no item, and otherwise binds the activity as a
 * Communicator. It then runs initialize, which finds the views and fills them from the item, and
 * then setDialog, which fills the category spinner and wires the buttons. OK checks the quantity
 * and the name, then writes the values into the item and passes it to responedDialogOK.
 */
package com.calleria.packing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlavex.calleria.Communicator;
import com.norlavex.calleria.R;

import java.util.ArrayList;
import java.util.List;

public class EditItemFragment extends DialogFragment implements
		DialogInterface.OnClickListener, View.OnClickListener {
	Spinner spinner;
	ImageButton add, subtract;
	EditText newName, changeQuantity;
	CheckBox baselist;
	Button ok, cancel;
	/**
	 * The object that OK edits in place and passes to the activity.
	 */
	PackItems item;
	/**
	 * Read only, to list the categories for the spinner and to check names for duplicates.
	 */
	PackList originalList;
	/**
	 * Set from the hosting activity, which must implement Communicator or the cast in
	 * onActivityCreated throws ClassCastException.
	 */
	Communicator comm;
	/**
	 * Caches getDialog() once the activity exists, so the listeners in setDialog can dismiss it.
	 */
	Dialog dialog;

	/**
	 * Fields are set directly, not through arguments, so a fragment recreated by the system after
	 * a configuration change has null list and item; onActivityCreated then closes the dialog.
	 */
	public static EditItemFragment newInstance(PackList list, PackItems item) {
		EditItemFragment fragment = new EditItemFragment();
		fragment.originalList = list;
		fragment.item = item;
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity(), R.style.MyCustomTheme);
		dialog.setContentView(R.layout.properties_item);
		dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the dialog window supplies the layout parameters.
		return inflater.inflate(R.layout.properties_item, null, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (item == null) {
			dismiss();
			return;
		}
		// Changing the window attributes before the dialog is shown makes it open and close with
		// the custom animation style.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		comm = (Communicator) getActivity();
		dialog = this.getDialog();
		// initialize must run first, because setDialog uses the ok, cancel, add, subtract and
		// spinner fields it assigns.
		initialize();
		setDialog();
	}

	private void initialize() {
		changeQuantity = (EditText) dialog.findViewById(R.id.etDialog_ItemQuantity);
		newName = (EditText) dialog.findViewById(R.id.etDialog_itemName);
		baselist = (CheckBox) dialog.findViewById(R.id.cbDialog_BaseList);
		ok = (Button) dialog.findViewById(R.id.bDialog_ok);
		cancel = (Button) dialog.findViewById(R.id.bDialog_cancel);
		add = (ImageButton) dialog.findViewById(R.id.ibDialog_add);
		subtract = (ImageButton) dialog.findViewById(R.id.ibDialog_subtract);
		spinner = (Spinner) dialog.findViewById(R.id.sDialog);
		// setDialog later replaces both of these listeners with its own.
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		int itemQuantity = item.getQuantity();
		changeQuantity.setText(String.valueOf(itemQuantity));
		newName.setText(item.getName());
		boolean inBaseList = item.isInBaseList();
		baselist.setChecked(inBaseList);
	}

	private void setDialog() {
		List<String> spinnerText = new ArrayList<String>(
				originalList.getCategoriesNames());
		int itemPos = spinnerText.indexOf(item.getCategory());
		// adapter for categories spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The starting category is read from the list's item with the same name, not from the
		// dialog's item.
		String startGroupName = originalList.getItem(item.getName())
				.getCategory();
		int groupPos = spinnerText.indexOf(startGroupName);
		spinner.setAdapter(adapter);
		// Passing false selects the category without animating the spinner.
		spinner.setSelection(groupPos, false);
		// The selection is only read when OK is pressed, so nothing happens on change.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field counts as 0.
				int quantity = changeQuantity.getText().length() == 0 ? 0 : Integer.parseInt(changeQuantity.getText()
						.toString());
				quantity++;
				changeQuantity.setText(String.valueOf(quantity));

			}
		});

		subtract.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int quantity = changeQuantity.getText().length() == 0 ? 0 : Integer.parseInt(changeQuantity.getText()
						.toString());
				// Quantity never drops below 1 here: "3" becomes 2, while "1" or an empty field
				// only shows the minimum-quantity toast.
				if (quantity <= 1) {
					Toast.makeText(getActivity().getBaseContext(),
							getString(R.string.toast_min_quantity),
							Toast.LENGTH_SHORT).show();
				} else {
					quantity--;
					changeQuantity.setText(String.valueOf(quantity));
				}

			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean inBaseList = baselist.isChecked();
				// Only an empty field is refused at this point, so a typed "0" passes and is
				// saved.
				if (changeQuantity.getText().length() == 0) {
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_min_quantity), Toast.LENGTH_LONG).show();
					return;
				}
				int quantity = Integer.parseInt(changeQuantity.getText().toString());
				String itemName = newName.getText().toString();
				String categoryName = (String) spinner.getSelectedItem();
				Toast t = null;
				// A name is a duplicate only when it belongs to a different item, so OK with the
				// item's own name unchanged is accepted; changing "socks" to "hat" when "hat" is
				// already in the list shows the toast and keeps the dialog open.
				if (originalList.contains(itemName)
						&& !item.getName().equals(itemName)) {
					t = Toast.makeText(getActivity().getBaseContext(),
							getString(R.string.toast_duplicate_item),
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					// An empty name is refused and the dialog stays open.
					if (itemName.length() == 0) {
						t = Toast.makeText(getActivity().getBaseContext(),
								getString(R.string.toast_no_neme),
								Toast.LENGTH_LONG);
						t.show();
					} else {
						
							// The dialog's item, a copy made by ListShow, is changed in place and
							// handed back; the list's own item changes when the fragment applies it.
							item.setInBaseList(inBaseList);
							item.setName(itemName);
							item.setCategory(categoryName);
							item.setQuantitiy(quantity);
							// The item is handed to the activity before the dialog closes.
							comm.responedDialogOK(item);
							dialog.dismiss();
						
					}
					
				}
			}

		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel closes without touching the item, because fields are only copied into it
				// on OK.
				dialog.dismiss();
			}
		});
		
		dialog.setTitle(R.string.edit_item);
		dialog.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onClick(View v) {
		// setDialog replaces the listeners on ok and cancel, so this handler is only reached if
		// setDialog has not run.
		if (v == ok) {
			
		} else if (v == cancel) {
			this.getDialog().dismiss();
		}

	}

}
