/*
 * Shows the text that SvcNotif keeps in its static vrednostZaPrikaz and lets the user start or
 * stop playback. onCreate starts the SvcNotif service and makes the button send an explicit
 * broadcast to WidgetSoundPlayReceiver. Between onResume and onPause, a receiver reloads the text
 * whenever either of the service's two actions is broadcast.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.imt.romanticlovesongsradio.R;

/** The main screen: what the station plays, and a button that plays or stops it as the widget does. */
public class Glavna extends Activity {
	private TextView tekst;
	/**
	 * Reads the service's static field rather than the intent's extras, so any broadcast with
	 * either action only triggers a refresh.
	 */
	private final BroadcastReceiver prijemnik = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			tekst.setText(SvcNotif.vrednostZaPrikaz);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ekran);
		tekst = findViewById(R.id.tekst);
		Button dugme = findViewById(R.id.dugme);
		dugme.setText(R.string.pusti_zaustavi);
		dugme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An explicit broadcast to the widget's receiver, so a tap here toggles playback
				// just as a tap on the widget does.
				sendBroadcast(new Intent(Glavna.this, WidgetSoundPlayReceiver.class));
			}
		});
		startService(new Intent(this, SvcNotif.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts sent while the screen was paused were missed, so the text is reloaded before
		// listening again.
		tekst.setText(SvcNotif.vrednostZaPrikaz);
		IntentFilter filter = new IntentFilter("tralalajko");
		filter.addAction("informacije_o_streamu");
		registerReceiver(prijemnik, filter);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; the receiver is never left registered while the
		// screen is paused.
		unregisterReceiver(prijemnik);
		super.onPause();
	}
}
