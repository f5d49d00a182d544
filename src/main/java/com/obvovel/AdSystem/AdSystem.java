/*
 * Holds one process-wide instance that stores the host activity, the layouts that banner views are
 * placed in, and a set of listeners, and passes each activity lifecycle callback on to those
 * listeners. The host builds it with CreateAdSystemInstance before other classes call GetInstance;
 * Banners, for example, registers itself in its constructor and reads the banners layout from
 * here. OnDestroy clears the instance, so a later create builds a new one.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Iterator;

import junit.framework.Assert;

public class AdSystem
{

	private static AdSystem		instance			= null;
	private final Activity		activity;
	private LinearLayout		bannersLayout		= null;
	private RelativeLayout		rootView			= null;
	/**
	 * A set, so adding the same listener twice registers it once; iteration order is not defined,
	 * so listeners are not called in any fixed order.
	 */
	private HashSet<IAdSystemNotification>	listeners	= new HashSet<IAdSystemNotification>();


	private AdSystem(Activity activity, int market)
	{
		this.activity = activity;
		instance = this;
		// Device.Init receives the activity and market here, so it runs once per instance built.
		Device.Init(activity, market);
	}

	public static AdSystem CreateAdSystemInstance(Activity activity, int market)
	{
		// A second call while an instance exists ignores its arguments and returns the first
		// instance.
		if (instance == null) instance = new AdSystem(activity, market);
		return instance;
	}

	public void OnCreate()
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnCreate();
	}

	public void OnStart()
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnStart();
	}

	public void OnResume()
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnResume();
	}

	public void OnStop()
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnStop();
	}

	public void OnPause()
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnPause();
	}

	public void OnDestroy()
	{
		// Listeners remove themselves while being destroyed, so the iterator is recreated after each call
		for (Iterator<IAdSystemNotification> it = listeners.iterator(); it.hasNext(); it = listeners.iterator())
			it.next().OnDestroy();
		// Cleared so that GetInstance fails until CreateAdSystemInstance is called again.
		instance = null;
	}

	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (IAdSystemNotification listener : listeners)
			listener.OnActivityResult(requestCode, resultCode, data);
	}

	public void AddListener(IAdSystemNotification listener)
	{
		listeners.add(listener);
	}

	public void RemoveListener(IAdSystemNotification listener)
	{
		listeners.remove(listener);
	}

	public void SetBannersLayout(LinearLayout bannersLayout)
	{
		this.bannersLayout = bannersLayout;
	}

	public void SetRootView(RelativeLayout rootView)
	{
		this.rootView = rootView;
	}

	public static AdSystem GetInstance()
	{
		// The junit assertion throws an AssertionFailedError when no instance exists, rather than
		// returning null.
		Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.",instance);
		return instance;
	}

	public Activity GetActivity()
	{
		return activity;
	}

	public LinearLayout GetBannersLayout()
	{
		return bannersLayout;
	}

	public RelativeLayout GetRootView()
	{
		return rootView;
	}

	public interface IAdSystemNotification
	{
		public void OnCreate();

		public void OnStart();

		public void OnResume();

		public void OnStop();

		public void OnPause();

		public void OnDestroy();

		public void OnActivityResult(int requestCode, int resultCode, Intent data);
	}

}
