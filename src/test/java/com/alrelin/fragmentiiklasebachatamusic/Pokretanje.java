package com.alrelin.fragmentiiklasebachatamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.imt.romanticlovesongsradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test): Robolectric is the app's host here. It launches Glavna as the launcher
 * would, creates the service that Glavna starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Pokretanje {
	@Test
	public void pokreni() {
		Application app = RuntimeEnvironment.getApplication();
		Intent pokreni = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Glavna glavna = Robolectric.buildActivity(Glavna.class, pokreni).setup().get();
		Robolectric.buildService(SvcNotif.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println(glavna.getTitle() + "\n  " + ((TextView) glavna.findViewById(R.id.tekst)).getText()
				+ "\n  [" + ((TextView) glavna.findViewById(R.id.dugme)).getText() + "]");
	}
}
