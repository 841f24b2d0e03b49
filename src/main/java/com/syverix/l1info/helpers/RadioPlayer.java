package com.syverix.l1info.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syverix.l1info.R;

import java.io.IOException;

/**
 * Plays the online radio stream named by R.string.radio_url. The player and the status are static,
 * so any instance stops the stream that another one started.
 */
public class RadioPlayer {

	/**
	 * True once the stream really plays, false while buffering or stopped.
	 */
	public static boolean RADIO_IS_ON = false;
	private static MediaPlayer mediaPlayer;

	private final Context context;
	private final RadioPlayerListener radioPlayerListener;

	public RadioPlayer(Context context, RadioPlayerListener radioPlayerListener) {
		this.context = context;
		this.radioPlayerListener = radioPlayerListener;
	}

	/**
	 * Starts buffering the stream; the listener hears of it once it plays. Does nothing while a stream
	 * is already buffering or playing.
	 */
	public void startRadio() {
		final MediaPlayer player;
		synchronized (RadioPlayer.class) {
			if (mediaPlayer != null) return;
			player = mediaPlayer = new MediaPlayer();
		}
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (RadioPlayer.class) {
					if (mp != mediaPlayer) return;
					mp.start();
					RADIO_IS_ON = true;
				}
				radioPlayerListener.onRadioStatusChange(true);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail(mp, new IOException("Radio stream error " + what + "/" + extra));
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mediaPlayer) stopRadio();
			}
		});
		try {
			player.setDataSource(context.getString(R.string.radio_url));
			player.prepareAsync();
		} catch (Exception e) {
			fail(player, e);
		}
	}

	/**
	 * Stops and releases the stream, if any, and reports the radio as off.
	 */
	public void stopRadio() {
		synchronized (RadioPlayer.class) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			RADIO_IS_ON = false;
		}
		radioPlayerListener.onRadioStatusChange(false);
	}

	private void fail(MediaPlayer mp, Exception e) {
		synchronized (RadioPlayer.class) {
			if (mp != mediaPlayer) return;
			mp.release();
			mediaPlayer = null;
			RADIO_IS_ON = false;
		}
		L1Tracker.trackException(context, e);
		radioPlayerListener.onRadioPlayerError(e);
		radioPlayerListener.onRadioStatusChange(false);
	}
}
