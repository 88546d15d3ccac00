package com.alrelin.fragmentiiklasebachatamusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.imt.romanticlovesongsradio.R;

/**
 * The radio stations. The table is filled, ids from 0, from the string arrays imena_stanica and
 * strimovi_stanica when the database is first created.
 */
public class DatabaseRadioStanica extends SQLiteOpenHelper {
	private static final String TABELA = "stanice";
	private final Context mContext;

	public static class Stanica {
		public String IME = "";
		public String STREAM = "";
	}

	public DatabaseRadioStanica(Context context) {
		super(context, "radio_stanice.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABELA + " (_id INTEGER PRIMARY KEY, IME TEXT, STREAM TEXT)");
		String[] imena = mContext.getResources().getStringArray(R.array.imena_stanica);
		String[] strimovi = mContext.getResources().getStringArray(R.array.strimovi_stanica);
		for (int i = 0; i < imena.length; i++) {
			ContentValues red = new ContentValues();
			red.put("_id", i);
			red.put("IME", imena[i]);
			red.put("STREAM", strimovi[i]);
			db.insert(TABELA, null, red);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int staraVerzija, int novaVerzija) {
		db.execSQL("DROP TABLE IF EXISTS " + TABELA);
		onCreate(db);
	}

	/** The station with this id; without one, a station whose name and stream are empty. */
	public Stanica vratiStanicuSaId_ijem(int id) {
		Stanica stanica = new Stanica();
		Cursor c = getReadableDatabase().query(TABELA, new String[] { "IME", "STREAM" }, "_id = ?",
				new String[] { Integer.toString(id) }, null, null, null);
		if (c.moveToFirst()) {
			stanica.IME = c.getString(0);
			stanica.STREAM = c.getString(1);
		}
		c.close();
		return stanica;
	}
}
