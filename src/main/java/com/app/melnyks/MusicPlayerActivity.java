/*
 * Plays one audio file from external storage as soon as the screen opens and shows the title
 * passed in the starting intent. A single image button toggles pause and play, and its icon
 * follows the player state. The player is created in onCreate and released in onDestroy.
 */
package com.app.melnyks;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

// Plays the downloaded lesson that EpisodeActivity saved under its file name, EpisodeActivity.last
public class MusicPlayerActivity extends Activity {

	MediaPlayer mp;
	ImageButton btnplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		TextView tvlessonname = (TextView) findViewById(R.id.player_tv_lessonname);
		tvlessonname.setText(getIntent().getStringExtra("Title"));
		btnplay = (ImageButton) findViewById(R.id.player_imbtn_play);

		mp = new MediaPlayer();
		try {
			// The path comes from the static EpisodeActivity.last rather than the intent, so it is
			// whatever file name was set there most recently. prepare blocks until the file is
			// ready to play.
			mp.setDataSource(Environment.getExternalStorageDirectory() + "/System/Has/data/" + EpisodeActivity.last);
			mp.prepare();
			mp.start();
			btnplay.setImageResource(R.drawable.btnpause);
		} catch (IOException e) {
			e.printStackTrace();
		}

		btnplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mp.isPlaying()) {
					mp.pause();
					btnplay.setImageResource(R.drawable.btnplay);
				} else {
					mp.start();
					btnplay.setImageResource(R.drawable.btnpause);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		mp.release();
		super.onDestroy();
	}
}
