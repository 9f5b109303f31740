/*
 * Shows a dialog for editing one shopping item's name, quantity, price and category, and writes
 * accepted values back into that item. newInstance hands over the item and its list;
 * onActivityCreated then takes the host as a ShopCommunicator, fills the views from the item in
 * initialize and wires the spinner and buttons in setDialog. The spinner lists the list's category
 * names with the item's current category preselected. OK checks the input, updates the item,
 * reports it through responedDialogOK and closes the dialog; cancel only closes it.
 */
package com.calleria.shopping;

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

import com.norlavex.calleria.R;

import java.util.ArrayList;
import java.util.List;

/** 修改条目对话框 */
public class ShopEditItemFragment extends DialogFragment implements
		DialogInterface.OnClickListener, View.OnClickListener {
	// static
	public static ShopEditItemFragment newInstance(
			ShopList listOld, ShopItem item) {
		// The item and list are stored in fields, not in arguments, so they are lost if the system
		// recreates the fragment; onActivityCreated then closes the dialog.
		ShopEditItemFragment dialog = new ShopEditItemFragment();
		dialog.originalList = listOld;
		dialog.item = item;
		return dialog;
	}

	// member
	Dialog dialog;
	ShopCommunicator comm;
	ShopItem item;
	ShopList originalList;
	EditText priceSet, newName;
	EditText changeQuantity;
	CheckBox baselist;

	Spinner spinner;
	ImageButton add, subtract;
	Button ok, cancel;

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
		// The layout is inflated with no parent; DialogFragment places the returned view into its
		// dialog as content, which is why initialize can find the controls through the dialog.
		return inflater.inflate(R.layout.properties_item, null, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (item == null) {
			dismiss();
			return;
		}
		// 动画的设定
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		// The cast throws ClassCastException if the hosting activity does not implement
		// ShopCommunicator.
		comm = (ShopCommunicator) getActivity();
		// The dialog field has to be set before initialize and setDialog run, since both look up
		// and configure views through it; initialize in turn must fill the view fields before
		// setDialog attaches listeners to them.
		dialog = getDialog();
		initialize();
		setDialog();
	}

	private void initialize() {
		priceSet = (EditText) dialog.findViewById(R.id.etPriceSet);
		changeQuantity = (EditText) dialog.findViewById(R.id.etDialog_ItemQuantity);
		newName = (EditText) dialog.findViewById(R.id.etDialog_itemName);
		baselist = (CheckBox) dialog.findViewById(R.id.cbDialog_BaseList);
		ok = (Button) dialog.findViewById(R.id.bDialog_ok);
		cancel = (Button) dialog.findViewById(R.id.bDialog_cancel);
		add = (ImageButton) dialog.findViewById(R.id.ibDialog_add);
		subtract = (ImageButton) dialog.findViewById(R.id.ibDialog_subtract);
		spinner = (Spinner) dialog.findViewById(R.id.sDialog);

		// setDialog later gives ok and cancel their own listeners, which replace these two.
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// In this dialog the price row is shown and the base-list checkbox hidden.
		dialog.findViewById(R.id.lLEditPrice).setVisibility(View.VISIBLE);
		baselist.setVisibility(View.GONE);

		/** 完成数据初始化 */
		int itemQuantity = item.getQuantity();
		changeQuantity.setText(String.valueOf(itemQuantity));
		newName.setText(item.getName());
		double price = item.getPrice();
		// The price is shown as Java's default double text, e.g. 2.5 becomes "2.5" and 0 becomes
		// "0.0".
		priceSet.setText("" + price);
	}

	private void setDialog() {
		List<String> spinnerText;
		spinnerText = new ArrayList<String>(originalList.getCategoriesNames());
		spinnerText.indexOf(item.getCategoryName());

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, spinnerText);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 思路: 要从那个旧的列表中判断
		String startGroupName = originalList.getItem(item.getName()).getCategoryName();

		// Position of the current category among the names given to the adapter, found through the
		// list's entry with the item's name and used to preselect it.
		int groupPos = spinnerText.indexOf(startGroupName);
		spinner.setAdapter(spinnerArrayAdapter);

		// 显示那个条目 postion
		spinner.setSelection(groupPos, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 加号
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field counts as 0.
				int quantity = changeQuantity.getText().length() == 0 ? 0 : Integer.parseInt(changeQuantity.getText().toString());
				// Example: "3" becomes "4" and an empty field becomes "1"; text that is not a
				// whole number makes parseInt throw NumberFormatException.
				quantity++;
				changeQuantity.setText(String.valueOf(quantity));
			}
		});

		// 减号
		subtract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int quantity = changeQuantity.getText().length() == 0 ? 0 : Integer.parseInt(changeQuantity.getText().toString());
				// The minus button never takes the quantity below 1; an empty field stays empty.
				if (quantity <= 1) {
					Toast.makeText(getActivity().getBaseContext(),
							getString(R.string.toast_min_quantity), Toast.LENGTH_SHORT)
							.show();
				} else {
					quantity--;
					changeQuantity.setText(String.valueOf(quantity));
				}
			}
		});

		// ok
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty quantity is refused here; any number the field holds, including 0,
				// is saved as typed.
				if (changeQuantity.getText().length() == 0) {
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_min_quantity), Toast.LENGTH_LONG).show();
					return;
				}
				int quantity = Integer.parseInt(changeQuantity.getText().toString());
				// An empty price field means no price.
				double price = priceSet.getText().length() == 0 ? 0 : Double.parseDouble(priceSet.getText().toString());
				String itemName = newName.getText().toString();
				String categoryName = (String) spinner.getSelectedItem();

				// A name already in the list is refused unless it is the item's own current name,
				// so keeping the name passes while renaming to another existing entry shows the
				// duplicate toast; this check runs before the empty-name check.
				if (originalList.contains(itemName)
						&& !item.getName().equals(itemName)) {
					Toast t = Toast.makeText(getActivity().getBaseContext(),
							getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					if (itemName.length() == 0) {
						Toast t = Toast.makeText(getActivity().getBaseContext(),
								getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
						t.show();
					} else {
						// update item properties
						item.setPrice(price);
						item.setName(itemName);
						item.setCategoryName(categoryName);
						item.setQuantity(quantity);

						// 一口气更新所有的数据
						comm.responedDialogOK(item);
						// Only this branch closes the dialog; each refused input leaves it open
						// with a toast so the values can be corrected.
						dialog.dismiss();
					}
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setTitle(R.string.edit_item);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// 如果是按下了 OK 的时候
		if (v == ok) {
		} else if (v == cancel) {
			getDialog().dismiss();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
