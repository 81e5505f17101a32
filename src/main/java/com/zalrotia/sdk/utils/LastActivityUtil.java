package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.singletons.CommonSingleton;

public class LastActivityUtil
{
	/**
	 * Stores the fully qualified class name so it can be resolved again by Class.forName.
	 */
	public static void setLastActivity(Class myActivity)
	{
		CommonSingleton.getInstance().getAppSetting().setLastActivityName(myActivity.getName());
		getLastActivity();
	}

	/**
	 * Returns null if no name is stored yet or the stored name no longer resolves to a class.
	 */
	public static Class getLastActivity()
	{
		Class mClass = null;
		try
		{
			String name = CommonSingleton.getInstance().getAppSetting().getLastActivityName(null);
			if (name != null)
				mClass = Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return mClass;
	}
	
}
