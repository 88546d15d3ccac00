/*
 * Drives SvcNotif end to end under Robolectric. Each test points station 0's stream at a
 * RadioServer on loopback, or at an address that fails, and sends the service's actions as
 * broadcasts. It then checks the status messages, notification, music volume, toasts and started
 * activities that result. Status messages arrive as the some_msg extra of tralalajko broadcasts
 * and are collected in poruke. Playback runs on the player's own thread, so checks wait with
 * cekaj, which keeps running the paused main looper until a condition holds.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.imt.romanticlovesongsradio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps the status messages in order of arrival; pustaStanicuUAudioTrack relies on this order
	 * through poruke.get(0).
	 */
	private final List<String> poruke = new CopyOnWriteArrayList<>();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private ServiceController<SvcNotif> servis;
	private RadioServer radio;

	@Before
	public void pokreni() {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				poruke.add(intent.getStringExtra("some_msg"));
			}
		}, new IntentFilter("tralalajko"));
		// Wi-Fi is connected and mobile is not, so after offline() neither of the two networks is
		// connected.
		mreza(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		mreza(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		// Before each test the service is created and given one start command; zaustavi destroys
		// it afterwards.
		servis = Robolectric.buildService(SvcNotif.class).create().startCommand(0, 1);
	}

	@After
	public void zaustavi() throws IOException {
		servis.destroy();
		if (radio != null) radio.close();
	}

	/**
	 * Rewrites the stream of row 0. The tests that send ACT_PLAY_URL without idStaniceZaPlay
	 * expect that row to be played.
	 */
	private void usmeri(String adresa) {
		DatabaseRadioStanica db = new DatabaseRadioStanica(app);
		// getWritableDatabase creates the table and fills it from the string arrays when it is
		// absent, so row 0 exists before the update.
		db.getWritableDatabase().execSQL("UPDATE stanice SET STREAM = ? WHERE _id = 0", new Object[] { adresa });
		db.close();
	}

	/** Station 0 on a stand-in stream server. */
	private void stanicaNaServeru(boolean saZvukom) throws IOException {
		radio = new RadioServer(saZvukom);
		usmeri(radio.adresa());
	}

	private void pusti(boolean saZvukom) throws IOException {
		stanicaNaServeru(saZvukom);
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL));
	}

	/**
	 * Polls the condition against wall time; the player thread writes and reads real sockets, so
	 * looper time alone cannot make it progress.
	 */
	private void cekaj(BooleanSupplier uslov) throws InterruptedException {
		long kraj = System.currentTimeMillis() + 15000;
		while (!uslov.getAsBoolean()) {
			assertTrue("waited 15 s", System.currentTimeMillis() < kraj);
			// Under Robolectric's paused looper, work posted to the main thread (receivers,
			// Handler timeouts) runs only when the test idles it.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A network as a device reports it, with its type name. */
	private void mreza(int tip, String ime, boolean povezana) {
		// Arguments are the detailed state, type, subtype, available and connected; connected is
		// set only when povezana is true.
		NetworkInfo mreza = ShadowNetworkInfo.newInstance(povezana ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, tip, 0, true, povezana);
		// Gives the NetworkInfo the name that getTypeName reports, WIFI or MOBILE.
		ReflectionHelpers.setField(mreza, "mTypeName", ime);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(tip, mreza);
	}

	private void offline() {
		mreza(ConnectivityManager.TYPE_WIFI, "WIFI", false);
	}

	private static String tekst(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void pustaStanicuUAudioTrack() throws Exception {
		AtomicInteger pcm = new AtomicInteger();
		// Adds up the bytes of every PCM write into a Robolectric AudioTrack; more than 0 shows
		// that decoded sound reached the track.
		ShadowAudioTrack.addAudioDataListener((track, podaci, format) -> pcm.addAndGet(podaci.length));
		pusti(true);
		cekaj(() -> poruke.contains("StanicaAktivna"));
		assertEquals("StanicaStartovana", poruke.get(0));
		assertTrue(pcm.get() > 0);
		// Moves the main looper's clock 10 s ahead, which would fire a timerKlasa timeout still
		// posted there. No StanicaZaustavljena afterwards shows the timeout was cancelled once
		// sound came.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse("the connect timer was stopped", poruke.contains("StanicaZaustavljena"));
	}

	@Test
	public void prikazujeNaslovStrima() throws Exception {
		// Holds the latest informacije_o_streamu intent. The title only comes with the server's
		// first metadata block, after METAINT bytes of sound.
		Intent[] info = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				info[0] = intent;
			}
		}, new IntentFilter("informacije_o_streamu"));
		// Glavna is set up to the resumed state, so its receiver is registered when the title
		// arrives.
		Glavna glavna = Robolectric.buildActivity(Glavna.class).setup().get();
		pusti(true);
		cekaj(() -> info[0] != null && RadioServer.NASLOV.equals(info[0].getStringExtra("stream_title")));
		// The notification with id 37 is inflated through its RemoteViews to read the texts it
		// shows.
		View notifikacija = shadowOf(nm).getNotification(37).contentView.apply(app, null);
		// usmeri changed only the stream, so the name is still entry 0 of imena_stanica.
		assertEquals(app.getResources().getStringArray(R.array.imena_stanica)[0], tekst(notifikacija, R.id.ime_stanice));
		assertEquals(RadioServer.NASLOV, tekst(notifikacija, R.id.info_stanice));
		assertEquals(RadioServer.NASLOV, tekst(glavna.getWindow().getDecorView(), R.id.tekst));
	}

	@Test
	public void zaustavljaStanicu() throws Exception {
		pusti(true);
		cekaj(() -> shadowOf(nm).getNotification(37) != null);
		app.sendBroadcast(new Intent(SvcNotif.ACT_STOP_PLAYER));
		cekaj(() -> poruke.contains("StanicaZaustavljena"));
		assertNull(shadowOf(nm).getNotification(37));
	}

	@Test
	public void bezInternetaJaviIZaustavi() throws Exception {
		offline();
		// Nothing is reached on port 1 here; without a network, the start must not get as far as
		// connecting.
		usmeri("icy://127.0.0.1:1/");
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL));
		shadowOf(getMainLooper()).idle();
		assertEquals(app.getString(R.string.nema_interneta), ShadowToast.getTextOfLatestToast());
		// Right after the toast the stop has not been reported yet; it comes only after 500 ms of
		// looper time.
		assertFalse(poruke.contains("StanicaZaustavljena"));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(poruke.contains("StanicaZaustavljena"));
	}

	@Test
	public void bezZvukaZa10SekundiZaustavlja() throws Exception {
		// The silent server answers with headers but sends no sound, so the player starts but
		// never writes PCM.
		pusti(false);
		cekaj(() -> poruke.contains("StanicaStartovana") && SvcNotif.DaLiSvira());
		// Runs the 10 s connect timeout on the looper clock. The stop then goes through the player
		// thread, so the test waits again for DaLiSvira to turn false.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		cekaj(() -> !SvcNotif.DaLiSvira());
		assertTrue(poruke.contains("StanicaZaustavljena"));
	}

	@Test
	public void nedostupanStrimJavljaGresku() throws Exception {
		int port;
		// A port from a socket that is closed at once. Nothing listens there, so connecting is
		// normally refused and the player reports an exception.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		usmeri("icy://127.0.0.1:" + port + "/");
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL));
		cekaj(() -> poruke.contains("Player exception"));
	}

	private void poziv(int stanje) {
		// The shadow passes the new call state to registered listeners; 1 s of looper time then
		// lets delayed work run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(stanje, "");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void pozivUtisavaPaPojacava() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		poziv(TelephonyManager.CALL_STATE_RINGING);
		poziv(TelephonyManager.CALL_STATE_IDLE);
		// First, a call while nothing plays must leave the volume at 4.
		assertEquals("a call while nothing plays leaves the volume", 4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		pusti(true);
		cekaj(() -> poruke.contains("StanicaAktivna"));
		poziv(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call during playback mutes music to 0.
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		long pocetak = System.nanoTime();
		poziv(TelephonyManager.CALL_STATE_IDLE);
		// Going idle must return within 1 s of wall time, so the volume must rise without blocking
		// the main thread; the test then waits until it is back at 4.
		assertTrue("the volume rises off the main thread", System.nanoTime() - pocetak < 1_000_000_000L);
		cekaj(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
		// a volume that can't rise so far (a headset's limit) ends the rise at the limit
		poziv(TelephonyManager.CALL_STATE_RINGING);
		// Lowering the maximum to 2 while muted makes the rise stop at 2 instead of aiming for 4.
		shadowOf(am).setStreamMaxVolume(2);
		poziv(TelephonyManager.CALL_STATE_IDLE);
		cekaj(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 2);
		// After the rise ends, a volume the user sets must stay; 1.5 s later it is still 1, so no
		// rise is left running.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		Thread.sleep(1500);
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void sakrivaNotifikacijuIOtvaraGlavnu() throws Exception {
		// The service must leave the foreground. Its notifikacija's contentIntent, sent by hand,
		// must open Glavna.
		app.sendBroadcast(new Intent(SvcNotif.ACT_hide_NOTIF));
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(servis.get()).isForegroundStopped());
		servis.get().notifikacija.contentIntent.send();
		assertEquals(Glavna.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pokretanjeOtvaraGlavnuIServis() {
		// Launching as the launcher does opens Glavna, whose onCreate starts SvcNotif.
		Intent pokreni = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Glavna glavna = Robolectric.buildActivity(Glavna.class, pokreni).setup().get();
		assertEquals(app.getString(R.string.pusti_zaustavi), tekst(glavna.getWindow().getDecorView(), R.id.dugme));
		assertEquals(SvcNotif.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The device's alarm tone, and a ring volume above 0. */
	private void zvonoAlarma() {
		// Registers a 5000 ms, no-delay media info for the default alarm URI, so a MediaPlayer on
		// that tone can be prepared under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@Test
	public void alarmBezZvukaZa4SekundeZvoni() throws Exception {
		zvonoAlarma();
		stanicaNaServeru(false);
		// pusten_iz_alarma marks an alarm start. With a silent stream, the tone must be ringing
		// after 4 s of looper time.
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("pusten_iz_alarma", 5));
		cekaj(() -> poruke.contains("StanicaStartovana"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(SvcNotif.ringtone.isPlaying());
	}

	@Test
	public void nepostojecaStanicaSeNePusta() {
		// No row has id 99, so the lookup yields an empty station and nothing may be played or
		// reported.
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", 99));
		shadowOf(getMainLooper()).idle();
		assertTrue(poruke.isEmpty());
	}

	@Test
	public void alarmBezInternetaZvoniIDijalogGaGasi() throws Exception {
		zvonoAlarma();
		offline();
		app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("pusten_iz_alarma", 5));
		shadowOf(getMainLooper()).idle();
		assertTrue(SvcNotif.ringtone.isPlaying());
		// Without a network, an alarm start rings the tone and opens DijalogAktivnost, whose
		// button must stop the tone and finish.
		Intent dijalog = shadowOf(app).getNextStartedActivity();
		assertEquals(DijalogAktivnost.class.getName(), dijalog.getComponent().getClassName());
		DijalogAktivnost d = Robolectric.buildActivity(DijalogAktivnost.class, dijalog).setup().get();
		d.findViewById(R.id.dugme).performClick();
		assertFalse(SvcNotif.ringtone.isPlaying());
		assertTrue(d.isFinishing());
	}

	@Test
	public void widgetPustaPaZaustavlja() throws Exception {
		stanicaNaServeru(true);
		WidgetSoundPlayReceiver widget = new WidgetSoundPlayReceiver();
		// placing the widget sends it APPWIDGET_UPDATE, which plays too
		widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		// Inflating the widget's RemoteViews gives a real ImageView whose click sends the widget's
		// intent, so performClick acts as a tap.
		ImageView dugme = (ImageView) widget.remoteViews.apply(app, null);
		assertEquals(R.drawable.play_p, shadowOf(dugme.getDrawable()).getCreatedFromResId());
		cekaj(() -> poruke.contains("StanicaAktivna"));
		dugme.performClick();
		cekaj(() -> poruke.contains("StanicaZaustavljena"));
		// Cleared so that the next wait only sees a StanicaAktivna from the second tap.
		poruke.clear();
		dugme.performClick();
		cekaj(() -> poruke.contains("StanicaAktivna"));
	}
}
