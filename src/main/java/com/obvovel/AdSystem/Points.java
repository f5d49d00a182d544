/*
 * Turns the "rewards" array of a communicator response into listener calls. Each entry's name,
 * count and type go to IPoints.OnPointsReceived. If any entry is accepted, one statistics request
 * reports whether ordinary points, "fb"/"fbi" rewards, or both were spent. The constructor
 * registers this object with the communicator, and Release clears that registration by passing
 * null.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Points implements Communicator.ICommunicatorModule
{
	public static final int POINTS_DEFAULT = 0;
	public static final int POINTS_PREMIUM = 1;
	
	public interface IPoints
	{
		public boolean OnPointsReceived(String name, int count, int type);
	}

	private final IPoints iPoints;
	private final Communicator communicator;

	public Points(Communicator new_communicator, IPoints new_iPoints)
	{
		iPoints = new_iPoints;
		communicator = new_communicator;
		communicator.SetPoints(this);
	}


	public void Release()
	{
		communicator.SetPoints(null);
	}

	@Override
	public HashMap<String, HashMap<String, String>> GetParameters()
	{
		// Adds no request parameters, returning null rather than an empty map.
		return null;
	}

	@Override
	public void Refresh(JSONObject response)
	{
		JSONArray rewards = response.optJSONArray("rewards");
		if(rewards == null)
			return;
		boolean reward_consumed = false;
		boolean reward_consumed_points = false;
		boolean reward_consumed_fb = false;
		for(int i = 0; i < rewards.length(); i++)
		{
			JSONObject reward = rewards.optJSONObject(i);
			String name = reward.optString("name");
			int count = reward.optInt("count");
			int type = reward.optInt("type");
			// A false return only logs a warning, and that reward sets no spend flag.
			if(iPoints.OnPointsReceived(name, count, type))
			{
				reward_consumed = true;
				// Case is ignored, so "FB" or "Fbi" also count as fb rewards.
				if(name.compareToIgnoreCase("fb") == 0 || name.compareToIgnoreCase("fbi") == 0)
				{
					reward_consumed_fb = true;
				}
				else
				{
					reward_consumed_points = true;
				}
			}
			else
				Log.w("AdSystem: Points", "Points wasn't consumed!");
		}
		// One request per response, not per reward: for example, one accepted "fb" and one
		// accepted "gold" give spend=1 and spendfb=1.
		if(reward_consumed == true)
		{
			HashMap<String, String> statistics_data = new HashMap<String, String>();
			statistics_data.put("spend", reward_consumed_points ? "1" : "0");
			statistics_data.put("spendfb", reward_consumed_fb ? "1" : "0");
			communicator.SendRequest(statistics_data, true);
		}

	}
}
