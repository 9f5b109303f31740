/*
 * Callbacks for edit-mode changes, pack-list alert times and pack-list sharing.
 */
package com.norlavex.calleria;

import com.calleria.packing.PackList;

import java.util.Calendar;

public interface MainCommunicator {
	public void responedEditMode(boolean b);
	public void responedGetAlertTime(Calendar cal, PackList packList);
	public void SharePackList(PackList pl);
}
