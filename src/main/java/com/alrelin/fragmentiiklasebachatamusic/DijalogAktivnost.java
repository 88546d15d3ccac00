package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.imt.romanticlovesongsradio.R;

/** Opened when an alarm start has no stream and the alarm tone rings; its button stops the tone. */
public class DijalogAktivnost extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ekran);
		((TextView) findViewById(R.id.tekst)).setText(R.string.alarm_bez_strima);
		Button dugme = findViewById(R.id.dugme);
		dugme.setText(R.string.zaustavi_alarm);
		dugme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SvcNotif.ringtone != null) SvcNotif.ringtone.stop();
				finish();
			}
		});
	}
}
