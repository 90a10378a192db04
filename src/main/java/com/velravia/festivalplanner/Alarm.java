/*
 * Handles a scheduled broadcast for one lineup entry. It first removes that entry's key from the
 * private "Lineup" preferences, then posts a notification saying the artist starts in 10 minutes.
 * Tapping the notification opens FestivalPlannerActivity.
 */
package com.velravia.festivalplanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class Alarm extends BroadcastReceiver {
     
	@Override 
	public void onReceive(Context context, Intent intent) { 
		
		//clean shared prefs
				NotificationManager nm = (NotificationManager)
	            context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				SharedPreferences pref = context.getSharedPreferences("Lineup", Context.MODE_PRIVATE);
				 // The "lineupid" extra serves two purposes: it is the preference key here, and,
				 // parsed as an int, it is the notification id below. Repeated alarms for the same
				 // entry therefore replace one notification instead of stacking.
				 if (pref.contains(intent.getStringExtra("lineupid"))) {
					 
			         SharedPreferences.Editor editor = pref.edit();
			         editor.remove(intent.getStringExtra("lineupid"));
			         // commit() writes synchronously, so the entry is gone before the notification
			         // appears.
			         editor.commit();
					 
			     }
				
		Log.d("Alarm","Alarm fired");
		
			 CharSequence from = "Stagetime";
		      CharSequence message = intent.getStringExtra("artist") + " is starting in 10 minutes!"; // Message
		      Intent tempintent = new Intent(context, FestivalPlannerActivity.class); 
		      PendingIntent contentIntent = PendingIntent.getActivity(context, 
		         0, tempintent, 0);
		      Notification notif = new Notification(R.drawable.icon, intent.getStringExtra("artist") + " is starting in 10 minutes!",
		         System.currentTimeMillis());
		      
		      notif.setLatestEventInfo(context, from, message, contentIntent);
		      notif.defaults = Notification.DEFAULT_ALL;
		      // If lineupid is not a decimal integer, parseInt throws here, after the preference
		      // has already been removed.
		      nm.notify(Integer.parseInt(intent.getStringExtra("lineupid")), notif);
		   }
		}
