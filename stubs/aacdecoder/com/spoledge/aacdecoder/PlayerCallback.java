/*
 * Stand-in for the aacdecoder library's PlayerCallback, which no registry serves: the calls that
 * MultiPlayer makes to whoever plays through it (here SvcNotif). Written from SvcNotif's overrides.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {
	void playerStarted();

	/** A chunk of PCM went into the AudioTrack; the sizes are milliseconds of sound. */
	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	/** The player ended, by stop() or at the end of the stream; perf is decoding time in percent of the sound's time. */
	void playerStopped(int perf);

	void playerException(Throwable t);

	/** An icy-* response header, or StreamTitle / StreamUrl from the stream's in-band metadata. */
	void playerMetadata(String key, String value);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}
