/*
 * Keeps the ad settings named by AdDataKeys in memory, loading them from the activity's private
 * preferences when constructed and writing them back only when Save is called. Changes made
 * through putString or getStringPutIfEmpty stay in the map until Save commits them.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class AdData
{	

	SharedPreferences data;
	private Map<AdDataKeys, String> values;
	
	
	public AdData(Activity activity) 
	{
		Log.i("ADSystem","AdData Init");
		data = activity.getPreferences(Context.MODE_PRIVATE);
		Map<String, ?> all = data.getAll();
		
		values = new HashMap<AdDataKeys, String>();

		// Only preference entries whose names match an AdDataKeys constant are loaded. Any stored
		// type becomes text through toString.
		for(AdDataKeys dk : AdDataKeys.values()) 
		{ 			
			String key = dk.toString();
			if(data.contains(key))
			{				
				values.put(dk, all.get(key).toString());
				Log.i("ADSystem","AdData Loaded: " + key + " - " + values.get(dk));
			}
		}
	}
	
	public void putString(AdDataKeys key, String value)
	{
		values.put(key, value);
	}
	
	/**
	 * A key already in the map wins, even if it holds null. Otherwise defaultValue is recorded, so
	 * the next Save persists it.
	 */
	public String getStringPutIfEmpty(AdDataKeys key, String defaultValue)
	{
		String val;
		
		if(values.containsKey(key))
		{
			val = values.get(key);
		}
		else
		{
			values.put(key, defaultValue);
			val = defaultValue;
		}
		
		return val;
	}

	/**
	 * A missing key gives an empty string, never null, and is logged as an error.
	 */
	public String getString(AdDataKeys key)
	{
		String val = "";
		if(values.containsKey(key))
		{
			val = values.get(key);
		}
		else
		{
			Log.e("ADSystem", "AdData: NO KEY" + key);
		}
		return val;
	}
	
	public void Save()
	{		
		Log.i("ADSystem", "AdData: Saving defaults");			
		SharedPreferences.Editor editor = data.edit();
		
		// Every cached entry is written back, including ones loaded and never changed.
		for(AdDataKeys key: values.keySet())
		{
			editor.putString(key.toString(),  values.get(key));
			Log.i("ADSystem","AdData Stored: " + key + " - " + values.get(key));
		}
		editor.commit();
	}
	
}
