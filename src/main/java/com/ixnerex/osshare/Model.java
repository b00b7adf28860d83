/*
 * Holds one installed app's info, label, package name, size in bytes and icon, all set at
 * construction. It also holds a selected flag that starts false and is changed through the list's
 * check boxes.
 */
package com.ixnerex.osshare;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class Model {
	private String appname;
	private String packageName;
	private Drawable appIcon;
	private long appSize;
	private boolean selected;
	private ApplicationInfo appInfo;


	public Model(ApplicationInfo info, String appname, String packageName, String filedir, long size, Drawable appIcon)
	{
		this.appInfo=info;
		this.appname=appname;
		this.packageName=packageName;
		this.appSize=size;
		this.appIcon=appIcon;
	}






	public ApplicationInfo getAppInfo()
	{

		return appInfo;
	}


	public String getName()
	{

		return appname;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public long getAppSize()
	{
		return appSize;
	}

	public Drawable getAppIcon()
	{
		return appIcon;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

}
