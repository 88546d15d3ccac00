/*
 * Plays internet radio streams in a long-lived, bindable Android service. The service is driven by
 * broadcast intents that it registers for in onCreate. A play request looks up the station's
 * stream URL by id in DatabaseRadioStanica. If a network is up, PlayStart stops the old stream,
 * waits for its sound to end and starts MultiPlayer asynchronously. If offline during an alarm, a
 * system ringtone plays instead. Player callbacks update static status fields and the notification
 * views, and they announce state through "tralalajko" broadcasts carrying a some_msg extra. A
 * phone state listener mutes music during calls and fades the volume back afterwards.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.imt.romanticlovesongsradio.R;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Passes itself to MultiPlayer as the PlayerCallback, so every playerXxx method below runs on the
 * player's own callbacks rather than being called from this class.
 */
public class SvcNotif extends Service implements PlayerCallback {
	private static final String TAG = "MusicService";
	/**
	 * The single notification slot shared by startForeground, mNM.notify and both cancel paths, so
	 * each post replaces whatever is shown there.
	 */
	private static final int ID_NOTIFIKACIJE = 37;
	public static final boolean DEBUG =false;
	public static final String ACT_show_NOTIF = "com.imt.romanticlovesongsradio.showNOTIFICATION";
	public static final String ACT_hide_NOTIF = "com.imt.romanticlovesongsradio.hideNOTIFICATION";
	public static final String ACT_TEXT = "com.imt.romanticlovesongsradio.showTEXT";
	
	public static final String ACT_showALARM_NOTIF = "com.imt.romanticlovesongsradio.showALARMNOTIFICATION";

	public static final String ACT_PLAY_URL= "com.imt.romanticlovesongsradio.ACT_PLAY_URL";
	public static final String ACT_STOP_PLAYER= "com.imt.romanticlovesongsradio.ACT_STOP_PLAYER";
	/**
	 * These four actions are added to the intent filter, but the receiver has no branch for them,
	 * so they reach it and are ignored.
	 */
	public static final String ALARM_NO_STREAM= "com.imt.romanticlovesongsradio.ALARM_NO_STREAM";
	public static final String TEST_STREAM="com.imt.romanticlovesongsradio.TEST_STREAM";
	public static final String PODESI_DUGME="com.imt.romanticlovesongsradio.PODESI_DUGME";
	public static final String setujIndikatorZaAlarm ="com.imt.romanticlovesongsradio.setujIndikatorZaAlarm";
	
	 /**
	  * Mirrors the isPlaying flag from the latest PCM buffer callback and is exposed through
	  * vratiPlayStatusAudio.
	  */
	 public static   boolean playStatusAudio = false;
	 private Context mContext ;
	private NotificationManager mNM;
	private SharedPreferences mPreferences = null;
	private Notification mNotification = null;
	/**
	 * Null until the first playerStarted callback, so vratiPlayStatus can return null and
	 * DaLiSvira returns false before any playback.
	 */
	public static  PlayStatus playStatus ;
	/**
	 * Started with 10 in PlayStart for non-alarm plays; stopped when the first audio arrives, when
	 * the player stops or fails, and when an offline play is abandoned.
	 */
	private static timerKlasa tk;
	  private Handler uiHandler;
	/**
	 * True from the first PCM buffer of a stream until a stop, an exception or a new playAsync
	 * clears it; PlayStart waits on it and the call listener reads it to decide whether to mute.
	 */
	public static boolean mojaKontrolnaPromenljivaDaLiImaZvuka = false;
	/* ############################## STREAM PARSING  #######################*/
	public static  String[][] stationInfo;
	/**
	 * Static so that a later alarm fallback can stop the ringtone started by an earlier one.
	 */
	public static Ringtone ringtone=null;
	public static  boolean  showing = false;
	/**
	 * Reset to -1 when playback stops or fails, while prethodnopustena keeps the last requested id
	 * for the station-name lookup in playerPCMFeedBuffer.
	 */
	public static int idTrenutneStaniceIzServisa = -1;
	public static int prethodnopustena = -1;
	/**
	 * "-----" is the placeholder shown whenever nothing is playing; playerMetadata replaces it
	 * with a title, a URL or the untitled string.
	 */
	public static String vrednostZaPrikaz="-----";
	/**
	 * Built once in onCreate with custom RemoteViews; metadata callbacks write into its
	 * contentView, and it is posted with mNM.notify, separately from the startForeground path that
	 * uses mNotification.
	 */
	public static NotificationCompat.Builder mojBuilder ;
	public  Notification notifikacija;
	String ime_stanice;
	public CallStateListener callStateListener;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("Svc-rec IZ SERVISA",action);
			if (action.equals(ACT_show_NOTIF)) {
				// na ovu akciju se nista ne radi
			//sklanjamo notifikaciju
			}else if (action.equals(ACT_hide_NOTIF)) {
				hideNotification();
				
			//apdejtuje informacije u notifikaciji
			}else if  (action.equals(ACT_TEXT)) 
			{
				// TEXT1 becomes the title and TEXT2 the second line; the empty artist keeps
				// updateNotification from appending " - ". Nothing is shown unless
				// showNotification ran since the last hideNotification.
				String musicName = intent.getStringExtra("TEXT1");
				String musicArtist = "";
				String streamName = intent.getStringExtra("TEXT2");
				updateNotification(musicName, musicArtist, streamName);
				
			}
			
			else if (action.equals(ACT_showALARM_NOTIF)){
				intent.getIntExtra("BrZvuka", -1);
			}
			
			else if (action.equals(ACT_PLAY_URL)) {
				
				// A missing id extra falls back to station 0.
				int id= intent.getIntExtra("idStaniceZaPlay", 0);
				 prekoAlarma = false;
				int pusten_iz_alarma = intent.getIntExtra("pusten_iz_alarma", 0);
				// Only the value 5 marks an alarm start; a missing extra reads as 0 and counts as
				// a normal start.
				if (pusten_iz_alarma==5) { // onda iz alarma
				prekoAlarma =true;
				Log.i("testiranje", "----------> Pozvan preko alarma play");
				}
				// The database is opened just for this lookup and closed as soon as the STREAM
				// field has been read.
				DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
				String tUrl = dbrs.vratiStanicuSaId_ijem(id).STREAM;
				dbrs.close();
				// Both ids are set before the URL check, so a station with an empty URL still
				// becomes the current one.
				prethodnopustena = id;
				idTrenutneStaniceIzServisa = id;
				Log.i("provera_servisa", "----------------------->pozvao servis");
				// An empty URL plays nothing and sends no broadcast.
				if (!"".equals(tUrl)) {	
				    try {
				    	// Three outcomes: online starts the stream, offline with an alarm falls
				    	// back to the local ringtone, and offline otherwise shows a toast, stops
				    	// the player and announces the stop half a second later.
				    	if (isOnline()) {
						PlayStart(tUrl);
                    	}else if (prekoAlarma==true) {
                    		PlayALarmLocal();
                    		prekoAlarma = false;
                    	}
                    	else {
                    		
                    		Handler hn = new Handler();

                    		   hn.postDelayed(
                    		    new Runnable() {
                    		     @Override
                    		     public void run() {
                    		    	 posaljiBroadcast();
                    		     }
                    		   }, 500);
                    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.nema_interneta), Toast.LENGTH_SHORT).show();
                    		zaustaviPlayer();
						}
				    	// Recorded for every non-empty URL, whichever branch ran, unless an
				    	// exception escaped first.
				    	lastUrl= tUrl;
					} catch (Exception e) {
							e.printStackTrace();
					}
					
				}
				
			} else if (action.equals(ACT_STOP_PLAYER) ) {
				zaustaviPlayer();
			}
		}
	};
	/**
	 * Set per play request; it suppresses the timer in PlayStart, arms the 4-second audio check
	 * there, and is cleared once the ringtone fallback has run.
	 */
	public boolean prekoAlarma = false;
	private final IBinder mBinder = new LocalBinder();
	private AudioManager AudioMojManager ; /* level nivo zvuka i maksimum maksimalna jacina */
	 /**
	  * Target level for the fade-in after a call: read at onCreate, re-read when a call starts
	  * ringing, and raised to curVolume_OFFHOOK if that is higher.
	  */
	 public int curVolume ;
	 public int maksimalnaJacina;
	 SvcNotif servis;
	/**
	 * Music volume captured when a call goes off hook; for an incoming call it reads 0 because
	 * RINGING has already muted it.
	 */
	public static int curVolume_OFFHOOK =0;
 /* ##################### da li je pozvan dok je svirao a posle sviradata pa pozvan #######################*/
	public TelephonyManager tm;
	/**
	 * Set on OFFHOOK and on RINGING when sound was playing; either one makes the IDLE state start
	 * the fade-in.
	 */
	public static boolean svirao_offhook =false;
	public static boolean svirao_pa_pozvan =false;
	
    @Override
    public void onCreate() 
    {
    	
        AudioMojManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		 // Captured at creation so a fade-in has a target even if no call has rung yet.
		 curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		 maksimalnaJacina = AudioMojManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		 Log.i("poziv","Maksimalna jacina zvuka-->"+Integer.toString(maksimalnaJacina));
		// Kept so timerKlasa and PlayStart can reach this instance.
		servis = this;
		
		ime_stanice = getResources().getString(R.string.app_name);
		tk = new timerKlasa(servis);
		
		mNM = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		 mojBuilder = new NotificationCompat.Builder(this)
	        .setContentTitle("")
	        .setContentText("")
	        .setSmallIcon(R.drawable.ic_notif);
		notifikacija =  mojBuilder.build();
		// SINGLE_TOP with CLEAR_TOP brings an existing Glavna to the front instead of stacking a
		// new one; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0.
		final Intent notificationIntent = new Intent(getApplicationContext(),Glavna.class);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		 notifikacija.contentIntent = contentIntent;
		 // The notifikacija_za_radio layout supplies the ime_stanice and info_stanice text views
		 // that the metadata and PCM callbacks fill in.
		 RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notifikacija_za_radio);
		 notifikacija.contentView = contentView;
		 mojaKontrolnaPromenljivaDaLiImaZvuka = false;
		
//#################################################################################################
        if(uniPlayer==null) uniPlayer = new MultiPlayer(this, 1000, 500);
            	
        Log.i(TAG, "++OnCreate++");
       
        mContext =getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		 
		stationInfo = new String[2][30];
		IntentFilter filter = new IntentFilter();
		filter.addAction(SvcNotif.ACT_hide_NOTIF);
		filter.addAction(SvcNotif.ACT_show_NOTIF);
		filter.addAction(SvcNotif.ACT_TEXT);
		
		filter.addAction(SvcNotif.ACT_showALARM_NOTIF);
		filter.addAction(SvcNotif.ACT_PLAY_URL);
		filter.addAction(SvcNotif.ACT_STOP_PLAYER);
		filter.addAction(SvcNotif.ALARM_NO_STREAM);
		filter.addAction(SvcNotif.TEST_STREAM);
		filter.addAction(SvcNotif.PODESI_DUGME);
		filter.addAction(SvcNotif.setujIndikatorZaAlarm);
		
		// The receiver stays registered until onDestroy unregisters it.
		registerReceiver(receiver, filter);
		//INFORMACIJE O TELEFON POZIVU
		
		 callStateListener = new CallStateListener();
			tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Paired with the LISTEN_NONE call in onDestroy, which stops the callbacks.
			tm.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
			
		//STREAM SLUSA
		try {
			
            // Java allows this factory to be set only once per process, and a second call throws
            // an Error, so the Throwable catch covers a service recreated in the same process.
            // Returning null for other protocols keeps the default handlers.
            URL.setURLStreamHandlerFactory(
                new URLStreamHandlerFactory() {
                    @Override
                    public URLStreamHandler createURLStreamHandler( String protocol ) {
                        Log.d("oncreate","Asking for stream handler for protocol: '" + protocol + "'");
                        if ("icy".equals(protocol)) return new IcyURLStreamHandler();
                        return null;
                    }
                }
            );
        }
        catch (Throwable t) {
            Log.w( "oncreate","Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }
		

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
		showing = false;
		// Removes the notification, detaches both listeners, and only then stops the player, so no
		// late broadcast or call event reaches a destroyed service.
		mNM.cancel(ID_NOTIFIKACIJE);
		unregisterReceiver(receiver);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		zaustaviPlayer();
    }

    /**
     * Show a notification while this service is running.
     */
    public void showNotification(String musicName, String musicArtist, String streamUrl) 
    {
    	// Creates mNotification only so that updateNotification, which returns at once while it is
    	// null, goes on to build and post the real foreground notification with the default texts.
    	Log.i("svcNOTIF","SowNotif");
    	CharSequence text = getText(ID_NOTIFIKACIJE);
    	Log.i("svcNOTIFALARM","SowNotif");
        // Set the icon, scrolling text and timestamp
    	mNotification = new Notification(R.drawable.ic_notif, text,System.currentTimeMillis());
        
        // Set the info for the views that show in the notification panel.
    	updateNotification();
    }
    
  //NOTIF
    public void hideNotification() {
    	// Clearing mNotification turns later updateNotification calls into no-ops until
    	// showNotification runs again.
    	showing =false;
    	stopForeground(true);
		mNotification = null;
		Log.i("Svc-rec","Mnotif=null");
	}
    public void updateNotification() {
        updateNotification(getResources().getString(R.string.app_name), "", "Ready..");
    }

    public void updateNotification(String musicName, String musicArtist, String streamUrl) {
    	if (mNotification!=null) {
	    	NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    	
	    	PendingIntent pi;
	    	// A notification made by showNotification has no content intent, so normally a new
	    	// PendingIntent to Glavna is built here.
	    	if (mNotification.contentIntent==null) {
	    		pi = PendingIntent.getActivity(mContext, 0,
	                                    new Intent(mContext, Glavna.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
	                                    PendingIntent.FLAG_UPDATE_CURRENT); 
	    	} else pi = mNotification.contentIntent;
	
	    	CharSequence contentTitle = musicName;
	    	// With streamUrl "Radio X" and artist "" the text is "Radio X"; with artist "Y" it
	    	// becomes "Radio X - Y".
	    	CharSequence contentText = streamUrl + (musicArtist.length()>0 ? " - "+musicArtist : "");
	    	
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    	builder.setContentIntent(pi);
	    	builder.setSmallIcon(R.drawable.ic_launcher);
	    	builder.setContentTitle(contentTitle);
	    	builder.setTicker(musicName);
	    	builder.setPriority(Notification.PRIORITY_HIGH);
	    	builder.setWhen(System.currentTimeMillis());
	    	
	    	builder.setAutoCancel(false);
	    	// The Stop button broadcasts ACT_STOP_PLAYER, which this service's own receiver turns
	    	// into zaustaviPlayer.
	    	builder.addAction(R.drawable.stop, "Stop", PendingIntent.getBroadcast(mContext, 0, new Intent(ACT_STOP_PLAYER), 0));
	    	builder.setContentText(contentText);
	    	
	    	Notification n = builder.build();
	    	
	        // Posting through startForeground keeps the service in the foreground for as long as
	        // this notification is shown.
	        startForeground(ID_NOTIFIKACIJE, n);
	    	showing = true;
	    	Log.e("notif","" + musicName + streamUrl);
    	}
    	
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
  
    /* ############ STREAM FUNKCIJE #################  */
    private MultiPlayer uniPlayer;
 
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client that bound through onBind call the service's public methods directly.
         */
        SvcNotif getService() {
            return SvcNotif.this;
        }
    }
    private void PlayALarmLocal()
	{
		// Falls back from the alarm sound to the notification sound and then to the ringtone when
		// no default URI is set.
		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM); // uzima alarm napred
		if (alert == null) //ako je nul onda redom menjaj 
		{
			// nema alarma, uzima zvuk notifikacije
			alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) {
				// nema ni notifikacije, uzima melodiju zvona
				alert = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		if (ringtone != null) 
			ringtone.stop(); //ako nesto vec sviramo stopiraj
		ringtone = RingtoneManager.getRingtone(getApplicationContext(),
				alert);
		
		// If no Ringtone can be made, nothing plays and the dialog is not opened.
		if (ringtone != null) { //pocinjemo play
            ringtone.play();
			Intent cilj = new Intent(getApplicationContext(), DijalogAktivnost.class);
				// A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
				cilj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(cilj);    //pozivam dijalog aktivnost
			
		
		}
	}
    
    /**
     * Sleeps at least one second, and longer while the old stream's sound flag stays set; that
     * flag is cleared by the player's playerStopped callback. An interrupt returns without
     * starting playback.
     */
    private void PlayStart(String url) {
    	timerStop = false;
    	zaustaviPlayer();
    	// ceka bar jednom, pa dok god jos ima zvuka
    	do
    	{
    		try {
    			
				Thread.sleep(1000);
				
			} catch (InterruptedException e) {
				e.printStackTrace(); 
				return;
			}
    		Log.i("poruka", "--------------------------->zaglavljuje");
    	} while(mojaKontrolnaPromenljivaDaLiImaZvuka==true);
		 if(uniPlayer==null) uniPlayer = new MultiPlayer(this, 1000, 500);
			uniPlayer.playAsync(url);
			// Cleared right after playAsync so the new stream's first PCM buffer is treated as the
			// start of sound and sends "StanicaAktivna".
			mojaKontrolnaPromenljivaDaLiImaZvuka = false;
			Intent poruka = new Intent("tralalajko")
			.putExtra("some_msg", "StanicaStartovana");
			Log.i("poruka", "Iz servisa------------->stanica je startovana");
			try
			{
				  // Alarm starts skip the timer and rely on the 4-second check below instead.
				  if (prekoAlarma ==false)
				  {tk.pokreniTimer(10); }
				// Any exception from the timer or the broadcast is swallowed, so playback
				// continues regardless.
				servis.sendBroadcast(poruka);
			} catch(Exception e)
			
			{
			}
			
			// If no PCM buffer has arrived 4000 ms after an alarm start, for example because the
			// stream never connects, the ringtone fallback plays.
			if (prekoAlarma==true) {
				
	    		Handler hn = new Handler();

	    		   hn.postDelayed(
	    		    new Runnable() {
	    		     @Override
	    		     public void run() {
	    		    	 if (mojaKontrolnaPromenljivaDaLiImaZvuka==false)
	    		    	 {
	 					Log.i("testiranje","---------->Poziva play alarm local"); 
	 					PlayALarmLocal();
	    		    	 prekoAlarma =false;
	    		    	 }
	    		     }
	    		   }, 4000);
			}
		
	}

    
    /**
     * Undoes all playing state: clears the display value, current id and sound flag, stops the
     * timer, drops pending metadata and removes the notification, after broadcasting "Player
     * exception".
     */
    @Override public void playerException(Throwable throwable) { 
    	
    	vrednostZaPrikaz = "-----";
    	Intent poruka = new Intent("tralalajko")
		.putExtra("some_msg", "Player exception");
		sendBroadcast(poruka);
    	idTrenutneStaniceIzServisa = -1;
		mojaKontrolnaPromenljivaDaLiImaZvuka=false;
		
		tk.ugasiTimer();
		trebaPrikazati = false;
		skloniNotifikaciju();
		Log.i("poruka", "poruka je poslata da je player bacio izuzetak");
    }
    /******** izvlacenje informacija o stanici *********/
    String stream_title ="";
    String stream_url = "";
    String stream_zanr="";
	public String lastUrl = "";
	private boolean timerStop = false;
	/**
	 * StreamTitle, icy-name and icy-description all write the same title field, so the last one
	 * received wins. The display value then prefers title over URL over the untitled string. The
	 * views are only changed here; trebaPrikazati defers posting to the next PCM buffer.
	 */
	@Override public void playerMetadata( String key, String value ) {
    	
    	 if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
    		 stream_title = value;
    	 }
    	 else if ("StreamUrl".equals(key) || "icy-url".equals(key)) {
    		 stream_url =value;
    	 }
    	 else if ("icy-genre".equals(key))
    	 {
    		 stream_zanr = value;
    	 }
    	 
    	 else Log.i("informacije","nema informacija");
    	 if (stream_title.equals("")==false){	
    		 vrednostZaPrikaz = stream_title;
    	}else  if(stream_url.equals("")==false) {
    		vrednostZaPrikaz = stream_url;
    	} else vrednostZaPrikaz  = getResources().getString(R.string.untitled);
    	 notifikacija.contentView.setTextViewText(R.id.info_stanice,vrednostZaPrikaz);
    	 notifikacija.contentView.setTextViewText(R.id.ime_stanice,ime_stanice);
      	trebaPrikazati = true;
    	
    }
    
    /**
     * One-shot flag set by metadata and consumed by the next PCM buffer; stops, exceptions and
     * abandoned plays clear it.
     */
    public boolean trebaPrikazati = false;
    
    /**
     * Runs for each decoded buffer. The first call after the sound flag was cleared stops the
     * timer and broadcasts "StanicaAktivna", and later calls only handle pending metadata.
     */
    @Override public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
            									int audioBufferCapacityMs) {
		playStatusAudio =isPlaying;
		Log.i("provera","playerPCMFeedBuffer");
    	
    	if ( mojaKontrolnaPromenljivaDaLiImaZvuka == false) {
    		Log.i("poruka", "poruka je poslata da je player pusten");
    		Intent poruka = new Intent("tralalajko")
    		.putExtra("some_msg", "StanicaAktivna");
    		
    		tk.ugasiTimer();
    		sendBroadcast(poruka);   
    	}
    	mojaKontrolnaPromenljivaDaLiImaZvuka = true;
    	 if (trebaPrikazati==true)
    	    	{

    	    		  trebaPrikazati = false;
    	    		  

    	    		  // The station name is looked up again for each pending metadata update,
    	    		  // using the last requested id.
    	    		  DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
    		 		 ime_stanice = dbrs.vratiStanicuSaId_ijem(prethodnopustena).IME;
    		 		 dbrs.close();
    		 		notifikacija.tickerText = getResources().getString(R.string.app_name);
    		 		notifikacija.contentView.setTextViewText(R.id.ime_stanice,ime_stanice);
    		 	Log.i("testiranje","updateuje tekst");
    		 			mNM.notify(ID_NOTIFIKACIJE, notifikacija);
    		 			Intent br_intent = new Intent();
    		 			br_intent.putExtra("stream_title", stream_title);
    		 			br_intent.putExtra("stream_url", stream_url);
    		 			br_intent.putExtra("stream_zanr", stream_zanr);
    		 			
    		 			// Listeners of "informacije_o_streamu" receive the raw title, URL and
    		 			// genre, which may be empty strings if those keys never arrived.
    		 			br_intent.setAction("informacije_o_streamu");
    			
    		 		mContext.sendBroadcast(br_intent);
    		 			Log.i("testiranje","prosao je ovde---------> zove prikaziNotifikaciju");
    	    	}
    }
    
    @Override public void playerStarted() {
        Log.e("PLAYER", "started");
        playStatus=PlayStatus.PLAY; 
    }
    @Override 
    public void playerStopped(int perf) {
    	tk.ugasiTimer();
    	trebaPrikazati = false;
    	skloniNotifikaciju();
    	Log.i("testiranje","prosao je ovde---------> zove ugasiNotifikaciju");
		Log.i("poruka", "iz callback-a salje da je zaustavljen");
        Log.e("PLAYER", "stopped");
        playStatus=PlayStatus.STOP; 
        	idTrenutneStaniceIzServisa = -1;
    		mojaKontrolnaPromenljivaDaLiImaZvuka =false;
    		vrednostZaPrikaz="-----";
    		Intent poruka = new Intent("tralalajko")
    		.putExtra("some_msg", "StanicaZaustavljena");
    		sendBroadcast(poruka);
    		Log.i("poruka", "poruka je poslata da je player zaustavljen");
    }

    
    /**
     * Only PLAY counts; null, STOP and every other value give false.
     */
    public  static boolean DaLiSvira()
    {
    	 if (playStatus==PlayStatus.PLAY) return true;
    	
    	    return false;
    }
    
    public static PlayStatus vratiPlayStatus()
    {
    	
    	    return playStatus;
    }
    public static boolean vratiPlayStatusAudio()
    {
    	
    	    return playStatusAudio;
    }
   
    
    /**
     * Clears the stored metadata before stopping, so the next stream starts with no stale title;
     * any exception from stop is swallowed. The stopped state itself arrives later through
     * playerStopped.
     */
    public void zaustaviPlayer()
    {
    		vrednostZaPrikaz = "-----";
    		stream_title ="";
		stream_url = "";
		stream_zanr ="";
    		try
    		{
    		uniPlayer.stop();
    		
    		Log.i("rekurzija", "rekurzija");
    		}catch (Exception e) {
			}
    		Log.i("poruka", "iz callback-a salje da je zaustavljen");
    	
    }
/* ############ STREAM FUNKCIJE #################  */
    public boolean isOnline() {
    	boolean konektovan =false;

        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(cm!=null) {
        	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
            	if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected() && ni.isAvailable())
                    	konektovan =true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE") )
                    if (ni.isConnected() && ni.isAvailable())
                    	konektovan =true;
                        
            }
        } else return false;
        return konektovan;
    }

	
    
    /**
     * Announces a stop for the offline path, where no player ran and so no playerStopped callback
     * will come.
     */
    public void posaljiBroadcast()
    {

    	vrednostZaPrikaz = "-----";
		Intent poruka = new Intent("tralalajko")
		.putExtra("some_msg", "StanicaZaustavljena");
		sendBroadcast(poruka);
		trebaPrikazati = false;
		Log.i("poruka", "poruka je poslata da je player zaustavljen");
    	tk.ugasiTimer();
    }
    public void PosaljiPocetniBroadcast()
    {
    }
    /**
     * Only cancels the posted notification; it neither leaves the foreground state nor clears
     * mNotification, so updateNotification can still post again.
     */
    public void skloniNotifikaciju()
    {
    	try
    	{
    		mNM.cancel(ID_NOTIFIKACIJE);
    	}
    	catch(Exception e) {}
    }
    /**
     * Runs on a background thread and sleeps 500 ms per step. From 3 to a target of 7 it sets 4,
     * 5, 6 and 7, taking about two seconds. The loop ends early if the actual volume no longer
     * matches the last value set, and on any exception it jumps straight to the target.
     */
    public void postepenoPojacavaj()
    {
	    
	    		 int trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		 Log.e("trenutnaVrednostZvuka", "" +trenutnaVrednostZvuka);
	    		 Log.e("curVolume", "" +curVolume);			
	    
	    		 // For an outgoing call curVolume may still hold an older, lower level, so the
	    		 // level seen at off hook wins when it is higher.
	    		 if (curVolume_OFFHOOK > curVolume) {
					 curVolume = curVolume_OFFHOOK;  // ako je bio vise kad je pozvao
				 }
	    		 // staje i kad zvuk ne prati (ne moze vise, ili ga je neko drugi promenio)
	    		 while (trenutnaVrednostZvuka < curVolume && AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC) == trenutnaVrednostZvuka) {
	    			 try {
	    				 AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, trenutnaVrednostZvuka+1, 0);
	    				
	    				 trenutnaVrednostZvuka++;
	    				 Thread.sleep(500);
	    				 Log.i("poziv", "pojacava zvuk na: " + Integer.toString(trenutnaVrednostZvuka));
	    			 }
	    			 catch ( Exception e)
	    			 {
	    				  AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
	    				  break;
	    				
	    			 }
	    			 
	    		 }
	    	
    		
    } 
    
    @Override public void playerAudioTrackCreated(AudioTrack atrack) {
    }
    
    /**
     * The shown code assigns only PLAY and STOP.
     */
    enum PlayStatus {
        PLAY, STOP, PAUSE, PREPARING
    }
    
    private class CallStateListener extends PhoneStateListener {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	      switch(state)
	      {
	        // Waits one second after the call ends, then fades in on a new thread, because
	        // postepenoPojacavaj sleeps between steps.
	        case TelephonyManager.CALL_STATE_IDLE:
	        	  Log.e("MPR", "Its Idle, da li je svirao poziv:offhook:"+svirao_offhook+":" + svirao_offhook);
	          if (svirao_pa_pozvan || svirao_offhook)
	          {
			        Log.e("POJACAVAJ!!!!!!!!!", "idStanice"+prethodnopustena);
			        
		    		   Handler hn = new Handler();

			    		   hn.postDelayed(
			    		    new Runnable() {
			    		     @Override
			    		     public void run() {
			    		    	 new Thread(new Runnable() {
			    		    		 @Override
			    		    		 public void run() {
			    		    			 postepenoPojacavaj(); // van glavne niti, jer spava izmedju koraka
			    		    		 }
			    		    	 }).start();
			    		     }
			    		   }, 1000);
		    	
			        Log.i("poziv","un_mutira");
	          }
	          
	          break;
	        // Outgoing calls reach this state without RINGING, so it mutes them here. For an
	        // incoming call at volume 7, RINGING stores 7 and mutes, this stores 0, and IDLE fades
	        // back to 7.
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	  Log.e("MPR","Its OffHook");
	        	  Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
	        	  	if (mojaKontrolnaPromenljivaDaLiImaZvuka)  svirao_offhook =true; 
	        	  	else svirao_offhook = false;
	        	  	try
	        	  	{
	        	  	
	        	 	 curVolume_OFFHOOK = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        	  	  if (svirao_offhook) AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0 ,0 );
	        	  	  Log.i("poziv", "mutira");
	        	  	} catch (Exception e) {
					}
	        	  break;
	        // Stores the current volume as the fade-in target before muting, and mutes only if a
	        // stream was producing sound.
	        case TelephonyManager.CALL_STATE_RINGING:
	        	Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
	        	//da li je svirao pre poziva?
	        	if (mojaKontrolnaPromenljivaDaLiImaZvuka)  svirao_pa_pozvan =true; 
	        	else svirao_pa_pozvan = false;
	          
	          try
	    	  	{
	        	 	 curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    	  	  if (svirao_pa_pozvan) AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0 ,0 );
	    	  	  Log.i("poziv", "mutira");
	    	  	} catch (Exception e) {
				}
	    	  break;
	        }
	      }
	    }
}
