/*
 * Stand-in for the aacdecoder library's MultiPlayer, which no registry serves; written from its
 * callers in SvcNotif. playAsync plays an ADTS AAC stream on a thread of its own: it asks for in-band
 * titles (Icy-MetaData: 1), hands the icy-* headers and the StreamTitle / StreamUrl of each metadata
 * block to playerMetadata, decodes with JAAD (com.tianscar.javasound:javasound-aac) and writes the PCM
 * into an AudioTrack. stop() closes the stream, so that a read that waits on the network ends too.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
	private static final Pattern META = Pattern.compile("(StreamTitle|StreamUrl)='(.*?)';");
	private final PlayerCallback callback;
	private final int audioBufferCapacityMs;
	private final int decodeBufferCapacityMs;
	private volatile Sviranje sviranje;

	/** decodeBufferCapacityMs of sound is decoded before each write into the AudioTrack. */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
		this.decodeBufferCapacityMs = decodeBufferCapacityMs;
	}

	public void playAsync(String url) {
		sviranje = new Sviranje(url);
		Thread nit = new Thread(sviranje, "MultiPlayer");
		nit.setDaemon(true);
		nit.start();
	}

	public void stop() {
		Sviranje s = sviranje;
		if (s != null) s.zaustavi();
	}

	private class Sviranje implements Runnable {
		private final String url;
		private volatile boolean zaustavljeno;
		private volatile InputStream ulaz;

		Sviranje(String url) {
			this.url = url;
		}

		void zaustavi() {
			zaustavljeno = true;
			try {
				if (ulaz != null) ulaz.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			AudioTrack track = null;
			Throwable greska = null;
			long dekodovanjeNs = 0, zvukMs = 0;
			try {
				URLConnection veza = new URL(url).openConnection();
				veza.setRequestProperty("Icy-MetaData", "1");
				ulaz = veza.getInputStream();
				if (zaustavljeno) ulaz.close();
				for (Map.Entry<String, List<String>> e : veza.getHeaderFields().entrySet())
					if (e.getKey() != null && e.getKey().toLowerCase().startsWith("icy-"))
						callback.playerMetadata(e.getKey().toLowerCase(), e.getValue().get(0));
				callback.playerStarted();
				String metaint = veza.getHeaderField("icy-metaint");
				// This stub plays only an ADTS AAC stream, whatever the response's content type;
				// the aacdecoder library can also pick an MP3 decoder from that type.
				ADTSDemultiplexer adts = new ADTSDemultiplexer(metaint == null ? ulaz : new MetaUlaz(ulaz, Integer.parseInt(metaint)));
				Decoder decoder = Decoder.create(adts.getDecoderInfo());
				SampleBuffer uzorci = new SampleBuffer();
				uzorci.setBigEndian(false);
				ByteArrayOutputStream pcm = new ByteArrayOutputStream();
				while (!zaustavljeno) {
					long pocetak = System.nanoTime();
					decoder.decodeFrame(adts.readNextFrame(), uzorci);
					dekodovanjeNs += System.nanoTime() - pocetak;
					pcm.write(uzorci.getData(), 0, uzorci.getData().length);
					int bajtaUSekundi = uzorci.getSampleRate() * uzorci.getChannels() * 2;
					int ms = (int) (pcm.size() * 1000L / bajtaUSekundi);
					if (ms < decodeBufferCapacityMs) continue;
					if (track == null) {
						int kanali = uzorci.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
						int velicina = Math.max(bajtaUSekundi * audioBufferCapacityMs / 1000,
								AudioTrack.getMinBufferSize(uzorci.getSampleRate(), kanali, AudioFormat.ENCODING_PCM_16BIT));
						track = new AudioTrack(AudioManager.STREAM_MUSIC, uzorci.getSampleRate(), kanali,
								AudioFormat.ENCODING_PCM_16BIT, velicina, AudioTrack.MODE_STREAM);
						callback.playerAudioTrackCreated(track);
						track.play();
					}
					track.write(pcm.toByteArray(), 0, pcm.size());
					pcm.reset();
					zvukMs += ms;
					// isPlaying is always true here, and the size is only the chunk just written,
					// capped at the capacity, not what the AudioTrack still holds. The library
					// also calls this while it is still buffering, with isPlaying false and the
					// real fill level.
					callback.playerPCMFeedBuffer(true, Math.min(ms, audioBufferCapacityMs), audioBufferCapacityMs);
				}
			} catch (Throwable t) {
				if (!zaustavljeno) greska = t;
			} finally {
				zaustavi();
				if (track != null) {
					track.stop();
					track.release();
				}
			}
			if (greska != null) callback.playerException(greska);
			else callback.playerStopped(zvukMs == 0 ? 0 : (int) (dekodovanjeNs / 10000 / zvukMs));
		}
	}

	/** Takes the metadata block out of the stream after every metaint bytes of sound. */
	private class MetaUlaz extends FilterInputStream {
		private final int metaint;
		private int doBloka;

		MetaUlaz(InputStream in, int metaint) {
			super(in);
			this.metaint = doBloka = metaint;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (doBloka == 0) {
				byte[] blok = new byte[16 * Math.max(in.read(), 0)];
				new DataInputStream(in).readFully(blok);
				Matcher m = META.matcher(new String(blok, StandardCharsets.UTF_8));
				while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
				doBloka = metaint;
			}
			int n = in.read(b, off, Math.min(len, doBloka));
			if (n > 0) doBloka -= n;
			return n;
		}
	}
}
