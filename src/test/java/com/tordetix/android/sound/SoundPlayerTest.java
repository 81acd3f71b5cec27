/*
 * Exercises SoundPlayer under Robolectric's shadowed MediaPlayer, with a PipActivity whose pause
 * and resume act on every listed sound. setUp makes each data source report 5000 ms with no
 * preparation delay and writes theme.mid into the app's files directory, so a sound can be found
 * by bare name or by full path. tearDown releases all players and clears SanguoMIDlet.started,
 * because that static state outlives a single test.
 */
package com.tordetix.android.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(PortTestRunner.class)
public class SoundPlayerTest {
	private ActivityController<PipActivity> controller;

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				// Duration 5000 ms and preparation delay 0, so prepare completes at once and a
				// sound that does not loop ends after 5000 ms of looper time.
				return new MediaInfo(5000, 0);
			}
		});
		controller = Robolectric.buildActivity(PipActivity.class).create();
		FileOutputStream out = new FileOutputStream(new File(PipActivity.filesDir, "theme.mid"));
		out.write(new byte[] {'M', 'T', 'h', 'd'});
		out.close();
		// the game itself is not built here
		SanguoMIDlet.started = true;
		controller.start().resume();
	}

	@After
	public void tearDown() {
		SoundPlayer.releaseAll();
		SanguoMIDlet.started = false;
	}

	/**
	 * Volume and looping are set before prepare, and start comes last, so each test begins with a
	 * looped sound that keeps playing.
	 */
	private static SoundPlayer play(String name) throws IOException {
		SoundPlayer player = new SoundPlayer(name);
		player.setVolume(80);
		player.setLooping(true);
		player.prepare();
		player.start();
		return player;
	}

	@Test
	public void soundPlaysPausesAndResumes() throws IOException {
		SoundPlayer player = play("theme.mid");
		assertTrue(player.isPrepared());
		assertTrue(player.isPlaying());
		player.pause();
		assertFalse(player.isPlaying());
		player.start();
		assertTrue(player.isPlaying());
	}

	@Test
	public void leavingTheActivityPausesEverySound() throws IOException {
		SoundPlayer player = play("theme.mid");
		controller.pause();
		assertFalse(player.isPlaying());
		// a sound started meanwhile waits too
		SoundPlayer later = play(new File(PipActivity.filesDir, "theme.mid").getPath());
		assertFalse(later.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
		assertTrue(later.isPlaying());
	}

	@Test
	public void finishedAndReplayedSoundsLeaveTheList() throws IOException {
		// a sound played to its end stays over when the activity comes back
		SoundPlayer chime = new SoundPlayer("theme.mid");
		chime.play(false);
		// 6000 ms of looper time passes the 5000 ms duration, so the chime completes and resume
		// does not start it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		controller.pause().resume();
		assertFalse(chime.isPlaying());
		// a sound stopped and played again is listed once, so its release unlists it
		SoundPlayer music = new SoundPlayer("theme.mid");
		music.play(true);
		music.stop();
		music.play(true);
		music.release();
		// Stopping and playing again must not list the player twice; otherwise release would
		// remove one entry and leave the other behind.
		assertFalse(SoundPlayer.players.contains(music));
	}

	@Test
	public void missingSoundFailsToPlayAndReleases() {
		SoundPlayer player = new SoundPlayer("nosuch.ogg");
		try {
			// No file named nosuch.ogg was written, so play must throw IOException before fail is
			// reached. Release must still succeed on a player that never prepared.
			player.play(false);
			fail();
		} catch (IOException expected) {
		}
		player.release();
	}
}
