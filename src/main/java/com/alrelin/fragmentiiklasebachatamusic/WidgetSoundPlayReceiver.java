/*
 * Toggles playback from a home-screen widget button: each broadcast starts SvcNotif, then asks it
 * to stop or to play a station, depending on SvcNotif's static flag. The widget layout is then
 * rebuilt with its button wired back to this receiver, given a new image and pushed to the widget.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.imt.romanticlovesongsradio.R;

public class WidgetSoundPlayReceiver extends BroadcastReceiver {
	
	int idStanice = 0;
    Context mContext;
    RemoteViews remoteViews;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		context.startService(new Intent(context, SvcNotif.class));

        // Falls back to 0 when the extra is absent, as it is in the click intent built below.
        idStanice = intent.getIntExtra("BR_ZVUKA", 0);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
        // Request code 0 and no flags, so each rebuild yields an equivalent PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetSoundPlayReceiver.class), 0));

        // With the flag set a stop is requested; otherwise play is requested with the station id.
        if (SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka == true) {
        	
        	Intent br_intent = new Intent();
    		br_intent.setAction(SvcNotif.ACT_STOP_PLAYER);    		
    		mContext.sendBroadcast(br_intent);

            remoteViews.setImageViewResource(R.id.button, R.drawable.stop);
        }
        
        else {
        	
        	Intent br_intent = new Intent();
    		br_intent.setAction(SvcNotif.ACT_PLAY_URL);
    		br_intent.putExtra("idStaniceZaPlay", idStanice);
    		context.sendBroadcast(br_intent);

            remoteViews.setImageViewResource(R.id.button, R.drawable.play_p);
            Log.i("broad2", "ShNOT");
        }
        // both branches push the changed image to the widget
        ComponentName componentName = new ComponentName(context, WidgetSoundPlayReceiver.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
	}

}
