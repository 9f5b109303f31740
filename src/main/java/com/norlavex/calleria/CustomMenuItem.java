package com.norlavex.calleria;

/**
 * One entry of a CustomMenu: a caption, an image and the id the listener switches on.
 */
public class CustomMenuItem {
	private String mCaption;
	private int mImageResourceId;
	private int mId;

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setImageResourceId(int imageResourceId) {
		mImageResourceId = imageResourceId;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
