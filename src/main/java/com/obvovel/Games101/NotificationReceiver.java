/*
 * Builds and posts a notification from the intent's extras: iID is its id, strTitleText the
 * ticker, strMissText the title and strPlayText the body. Tapping it opens Hundred with WasActive
 * set to YES, plus Bonus set to YES when the id is 4. FLAG_AUTO_CANCEL removes it once tapped.
 */
package com.obvovel.Games101;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovel.Games101HD.R;

public class NotificationReceiver extends BroadcastReceiver
{
	
    @Override
    public void onReceive(Context context, Intent intent)
    { 
        String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	        
		final int MISS_YOU_ID = intent.getExtras().getInt("iID");
	
		int icon = R.drawable.icon;
		CharSequence tickerText = intent.getExtras().getString("strTitleText");
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		CharSequence contentTitle = intent.getExtras().getString("strMissText");
		CharSequence contentText = intent.getExtras().getString("strPlayText");		
		
		Intent notificationIntent = new Intent(context, Hundred.class);
	    notificationIntent.putExtra("WasActive", "YES");
	    if( MISS_YOU_ID == 4 ) {
	    	notificationIntent.putExtra("Bonus", "YES");
	    }
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// A fixed request code of 6 with FLAG_UPDATE_CURRENT means each new notification updates
		// the pending intent of earlier ones, so older notifications open with the latest extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 6, notificationIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, contentTitle, contentText,
		  contentIntent);
		
		// Posting with an id already shown replaces that notification instead of adding a new one.
		mNotificationManager.notify(MISS_YOU_ID, notification);
		
    }
}
