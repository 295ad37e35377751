package main;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences, the same store the screens also use
 * directly through PreferenceManager, so a key written one way can be read the other way.
 */
public class PrefHelper
{
	public static final String KEY_TOKEN = "token";
	public static final String KEY_CUSTOMER_ID = "customer_id";
	public static final String KEY_COMPANY_NAME = "company_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_API = "company_api";

	private static SharedPreferences getPrefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(Global.getInstance());
	}

	public static String getString(String key, String defValue)
	{
		return getPrefs().getString(key, defValue);
	}

	public static void setString(String key, String value)
	{
		getPrefs().edit().putString(key, value).apply();
	}

	public static int getInt(String key, int defValue)
	{
		return getPrefs().getInt(key, defValue);
	}

	public static void setInt(String key, int value)
	{
		getPrefs().edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defValue)
	{
		return getPrefs().getBoolean(key, defValue);
	}

	public static void deletePreference(String key)
	{
		getPrefs().edit().remove(key).apply();
	}
}
