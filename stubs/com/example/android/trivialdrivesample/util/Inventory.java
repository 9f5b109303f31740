// Stand-in for Inventory of the TrivialDrive billing sample (not the real library): an inventory
// that holds no purchase.
package com.example.android.trivialdrivesample.util;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
