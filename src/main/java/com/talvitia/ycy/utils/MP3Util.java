/*
 * Plays a bundled sound with a throwaway MediaPlayer that releases itself when playback completes.
 */
package com.talvitia.ycy.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.talvitia.mmx.R;

public class MP3Util {

	/** Plays the change-face sound once. */
	public static void playChangeFaceMusic(Context context) {
		MediaPlayer player = MediaPlayer.create(context, R.raw.changeface);
		// create returns null when the resource cannot be prepared. Nothing plays then.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
