/*
 * Hands the view pager one of three tab fragments. Each fragment is created once with the adapter
 * and is returned again for its StaticData index.
 */
package com.norlavex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norlavex.calleria.PackingListFragmant;
import com.norlavex.calleria.ShoppingFragmant;
import com.norlavex.calleria.StaticData;
import com.norlavex.calleria.TasksFragmant;

public class TabPagerAdapter extends FragmentPagerAdapter{
	PackingListFragmant plFragmant = new PackingListFragmant();
	ShoppingFragmant sFragmant = new ShoppingFragmant();
	TasksFragmant tFragmant = new TasksFragmant(); 
	
	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int i) {
		Fragment fragmant = null;
		// Any index matching none of the three cases returns null.
		switch(i){
		case StaticData.PACKING_LIST:
			fragmant = plFragmant;
			break;
		case StaticData.SHOPPING_LIST:
			fragmant = sFragmant;
			break;
		case StaticData.TASKS_LIST:
			fragmant = tFragmant;
			break;
		}
		return fragmant;
	}

	@Override
	public int getCount() {
		// The count must match the three cases handled in getItem.
		return 3;
	}

}
