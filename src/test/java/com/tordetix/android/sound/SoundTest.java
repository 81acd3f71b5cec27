/*
 * Drives sounds from a script. Each test builds a game_init module whose init calls the sound
 * natives, loads it through GameVm, then runs the main looper under Robolectric's MediaPlayer
 * shadow, so prepare, completion and error events come back to the script's exported handlers.
 * setUp starts PipActivity, writes theme.mid to app storage and resets GameVm; tearDown releases
 * every player. The shared media field lets a test schedule player errors before the script opens
 * any sound.
 */
package com.tordetix.android.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.value;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Sounds a script plays through natives 24592-24605; the player's events reach game_init's
 * exports onPrepared (global 5 counts), OnCompletion (global 6: the player) and OnError
 * (globals 7, 8: what, extra).
 */
@RunWith(PortTestRunner.class)
public class SoundTest {
	/**
	 * Every data source gets this one MediaInfo: 5000 ms long and prepared without delay. A test
	 * can add scheduled errors to it before load.
	 */
	private MediaInfo media = new MediaInfo(5000, 0);

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return media;
			}
		});
		// the game itself is not built here; a screen of no known model takes /AndroidLarge/
		SanguoMIDlet.started = true;
		SanguoCanvas.screenWidth = SanguoCanvas.screenHeight = 0;
		Robolectric.buildActivity(PipActivity.class).create().start().resume();
		FileOutputStream out = new FileOutputStream(new File(PipActivity.filesDir, "theme.mid"));
		out.write(new byte[] {'M', 'T', 'h', 'd'});
		out.close();
		// Drops modules that an earlier test loaded in the shared sandbox, so game_init loads
		// afresh from the resource that load adds.
		GameVm.reset();
		GameVm.etfState = -1;
	}

	@After
	public void tearDown() {
		SoundPlayer.releaseAll();
		SanguoMIDlet.started = false;
	}

	/**
	 * Builds game_init with functions 0 to 5 (init, frame, three empty ones, release) followed by
	 * handlers 6, 7 and 8, exported under the names the sound code calls. An empty function
	 * replaces a missing frame or release. The module is stored as game_init.etf and loaded, which
	 * runs init, and the engine comes back so the test can read the script's globals.
	 */
	private static BeamVm load(ModuleBuilder module, Code init, Code frame, Code release) throws IOException {
		Code none = new Code(0).ret();
		module.function(init).function(frame != null ? frame : none).function(none).function(none).function(none)
				.function(release != null ? release : none)
				.function(new Code(0).global(5).push(1).add().setGlobal(5).ret())
				.function(new Code(0).local(0).setGlobal(6).ret())
				.function(new Code(0).local(1).setGlobal(7).local(2).setGlobal(8).ret())
				.export("onPrepared", 6).export("OnCompletion", 7).export("OnError", 8);
		SanguoCanvas.resourceLoader.addResource("game_init.etf", 1, module.etf());
		GameVm.load("game_init", (byte) 0, true);
		return GameVm.getByName("game_init").getEngine();
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void scriptPlaysLoopedMusicAndASoundUntilItEnds() throws IOException {
		ModuleBuilder module = new ModuleBuilder(1);
		// music from app storage: volume 60, looped; a sound from the classpath; the sound option
		// turned off and both options read back; a frame seeks the music to 1500
		Code init = new Code(0)
				.push(module.atom("theme.mid")).call(24592, 1, true).setGlobal(0)
				.global(0).push(0).push(60).push(1).call(24593, 4, true).setGlobal(2)
				.global(0).call(24595, 1, false).global(0).call(24596, 1, true).setGlobal(3)
				.push(module.atom("chime.ogg")).call(24592, 1, true).setGlobal(1)
				.global(1).call(24595, 1, false).global(1).call(24596, 1, false)
				.global(0).call(24603, 1, true).setGlobal(4)
				.push(1).push(0).call(22308, 2, false)
				.call(22311, 0, true).setGlobal(9).push(0).call(22309, 1, true).setGlobal(10).ret();
		Code release = new Code(0).global(0).call(24598, 1, false).global(1).call(24598, 1, false).ret();
		BeamVm vm = load(module, init, new Code(0).global(0).push(1500).call(24602, 2, false).ret(), release);
		SoundPlayer music = (SoundPlayer) value(vm, 0);
		SoundPlayer chime = (SoundPlayer) value(vm, 1);
		// A zero-length idle runs the callbacks already posted, such as the prepared events,
		// without moving the clock. GameVm.update then runs the frame function, which seeks the
		// music to 1500.
		idleFor(0);
		GameVm.update();
		idleFor(0);

		// Both results that the script kept from its calls on the music are 1.
		assertEquals(1, global(vm, 2));
		assertEquals(1, global(vm, 3));
		assertTrue(music.isPlaying() && music.isLooping() && chime.isPlaying());
		// The value 60 on the script's scale reaches the player as 0.6.
		assertEquals(0.6f, shadowOf(music.player).getLeftVolume(), 0.001f);
		assertEquals(1500, music.getPosition());
		// Native 24603 returned 5000, the duration that every data source reports. Global 5 is 2
		// because onPrepared ran once for each sound.
		assertEquals(5000, global(vm, 4));
		assertEquals(2, global(vm, 5));
		// With the sound option turned off through 22308, the script reads 0 back from 22311 and 1
		// from 22309.
		assertEquals(0, global(vm, 9));
		assertEquals(1, global(vm, 10));

		// 6000 ms passes the 5000 ms duration. The chime, which does not loop, completes and
		// OnCompletion stores it in global 6, while the looped music plays on.
		idleFor(6000);
		assertSame(chime, value(vm, 6));
		assertFalse(chime.isPlaying());
		assertTrue(music.isPlaying());

		// Shutdown runs function 5, whose two 24598 calls release both players, so the list
		// empties and the shadow player reaches END.
		GameVm.shutdown("game_init");
		assertTrue(SoundPlayer.players.isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music.player).getState());
	}

	@Test
	public void unknownSoundAndPlayerErrorsReachTheScriptAsFailures() throws IOException {
		// Every source shares this MediaInfo, so the error applies to any sound that plays for
		// 1000 ms. Only chime.ogg gets that far.
		media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ModuleBuilder module = new ModuleBuilder(2);
		// an unknown sound answers 0 to prepare and start, and its release leaves the script
		// running; a known one plays until the player fails
		Code init = new Code(0)
				.push(module.atom("nosuch.ogg")).call(24592, 1, true).setGlobal(0)
				.global(0).call(24595, 1, true).setGlobal(1).global(0).call(24596, 1, true).setGlobal(2)
				.global(0).call(24598, 1, false).push(7).setGlobal(3)
				.push(module.atom("chime.ogg")).call(24592, 1, true).setGlobal(4)
				.global(4).call(24595, 1, false).global(4).call(24596, 1, false).ret();
		// load runs init at once, so the results checked below exist before any idle.
		BeamVm vm = load(module, init, null, null);

		assertEquals(0, global(vm, 1));
		assertEquals(0, global(vm, 2));
		// The 7 in global 3 shows that init went on running after the unknown sound was released.
		assertEquals(7, global(vm, 3));
		// Only the chime is still listed. 2000 ms of looper time then passes the 1000 ms error
		// point, and OnError receives what and extra in globals 7 and 8.
		assertEquals(1, SoundPlayer.players.size());
		idleFor(2000);
		assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, global(vm, 7));
		assertEquals(MediaPlayer.MEDIA_ERROR_IO, global(vm, 8));
	}
}
