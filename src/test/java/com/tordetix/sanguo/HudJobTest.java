/*
 * Checks the HUD natives by running small script modules as screen jobs, painting the canvas and
 * reading pixels; the last two tests call GameScreen directly instead. ScreenJobs.world() makes
 * GameState.worldState the screen the elements land on, and GameState.instance.update() must run
 * before a paint for timed elements such as the run-out counter to be handled. setUp shows the
 * canvas; tearDown leaves the world and drops SanguoCanvas.effectData, so that a frame flash from
 * one test cannot be painted in the next.
 */
package com.tordetix.sanguo;

import static com.tordetix.vm.ScreenJobs.global;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.PortTestRunner;
import com.tordetix.core.Timer;
import com.tordetix.sprite.Sprite;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;
import com.tordetix.vm.ScreenJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * A screen script puts HUD elements on the world's GameScreen (natives 22017-22097) and they are
 * drawn in the canvas's HUD layer (ids 100-999); the frame flash (4865, 4920) borders the screen
 * while a screen script is up.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudJobTest {
	/**
	 * Full alpha, so they compare equal to getPixel results for the opaque panels drawn in these
	 * colours.
	 */
	private static final int NAVY = 0xff000080, DARK_GREEN = 0xff008000;

	@Before
	public void setUp() throws Exception {
		ScreenJobs.showCanvas();
	}

	@After
	public void tearDown() {
		ScreenJobs.leaveWorld();
		SanguoCanvas.effectData = null;
	}

	@Test
	public void elementsTickerAndChatStackAreDrawnInTheHudLayer() throws Exception {
		ScreenJobs.world();
		BeamVm panel = GameVm.getByName("game_panel").getEngine();
		ScreenJobs.png("hud.png", 8, 8, Color.WHITE, Color.BLUE);
		ModuleBuilder module = new ModuleBuilder(3);
		// Builds rectangles with ids 200, 300 and 50, a bar (id 400, kept in global 0) set to 1 of
		// 4, an image from hud.png, a stacked panel and a ticker (globals 2 and 3) with a line of
		// text each, and a counter (id 700) whose timer started at 0.
		Code init = new Code(0).push(3).call(21817, 1, false)
				.push(200).push(0xff0000).push(10).push(10).push(20).push(20).call(22032, 6, false)
				.push(300).push(0x00ff00).push(40).push(10).push(20).push(20).call(22025, 6, false)
				.push(50).push(0xff0000).push(70).push(10).push(20).push(20).call(22032, 6, false)
				.push(400).push(0xffff00).push(10).push(40).push(100).push(10).call(22033, 6, true).setGlobal(0)
				.global(0).push(1).push(4).call(22034, 3, false)
				.push(module.atom("hud.png")).push(1).push(2).call(66, 3, true).call(22018, 1, true).setGlobal(1)
				.push(210).global(1).push(1).push(10).push(60).push(0).push(20).call(22022, 7, false)
				.push(0).push(200).push(200).push(40).push(600).push(0).push(NAVY).call(22081, 7, true).setGlobal(2)
				.push(0).push(150).push(200).push(20).push(610).push(0).push(DARK_GREEN).call(22056, 7, true).setGlobal(3)
				.global(3).push(module.atom("Welcome")).push(0xffffff).push(99).call(22064, 4, false)
				.global(2).push(module.atom("Liu Bei: hi")).push(0xffffff).push(99).call(22065, 4, false)
				// a counter whose timer has run out
				.push(0).call(12384, 1, true).setGlobal(4)
				.push(700).global(1).push(0).push(100).push(100).push(20).global(4).push(7).call(22051, 8, false).ret();
		ScreenJobs.run("ui_hud", 1, module, init);
		// One update lets the run-out counter remove itself before anything is painted.
		GameState.instance.update();

		Bitmap screen = ScreenJobs.paint();
		assertEquals(Color.RED, screen.getPixel(20, 20));
		assertEquals(0, Color.red(screen.getPixel(40, 20)));
		assertTrue(Color.green(screen.getPixel(40, 20)) > 0);
		assertEquals(Color.BLACK, screen.getPixel(50, 20));
		// id 50 belongs to the map layer
		assertEquals(Color.BLACK, screen.getPixel(80, 20));
		// a quarter of the bar
		assertEquals(Color.YELLOW, screen.getPixel(30, 45));
		// The bar starts at x 10 and is 100 wide, so a quarter of it fills x 10 to 34: x 30 is
		// yellow and x 40 is not.
		assertEquals(Color.BLACK, screen.getPixel(40, 45));
		assertEquals(Color.BLUE, screen.getPixel(14, 64));
		// while a screen script is up the chat stack sits at the bottom, the ticker on top of it
		assertEquals(NAVY, screen.getPixel(195, SanguoCanvas.screenHeight - 5));
		// The stacked panel is 40 tall and fills the bottom rows. The ticker is 20 tall and sits
		// directly above it, from height-60 to height-41, so height-45 falls inside the ticker.
		assertEquals(DARK_GREEN, screen.getPixel(195, SanguoCanvas.screenHeight - 45));
		// the run-out counter took itself off and told game_panel
		assertEquals(15060, global(panel, 0));
		// The 7 given as the counter's last argument is what reaches game_panel.
		assertArrayEquals(new int[] {7}, (int[]) panel.resolveValue(global(panel, 1)));
	}

	@Test
	public void frameFlashAlternatesItsColoursWhileAScreenScriptIsUpThenEnds() throws Exception {
		// effect data: colours red and blue, 2 px thick, a step every frame, ends after step 1
		int[] effect = {0xff0000, 0x0000ff, 2, 1, 1};
		// Seven ints: the five effect values go in slots 0 to 4, and slots 5 and 6 stay 0.
		Code init = new Code(0).newInts(7).setGlobal(0);
		for (int i = 0; i < effect.length; i++) {
			init.push(effect[i]).global(0).push(i).setElement();
		}
		init.push(0).push(0).newArray(12).global(0).newInts(0).newInts(22).call(4865, 5, false)
				.call(4920, 0, false).ret();
		ScreenJobs.run("ui_flash", 1, new ModuleBuilder(4), init);
		int middle = SanguoCanvas.screenHeight / 2;

		// x 1 lies inside the 2 px border, and mid height keeps the sample away from the corners;
		// each paint advances the flash by one step.
		int first = ScreenJobs.paint().getPixel(1, middle);
		int second = ScreenJobs.paint().getPixel(1, middle);
		assertTrue(Color.red(first) > 0 && Color.blue(first) == 0);
		assertTrue(Color.blue(second) > 0 && Color.red(second) == 0);
		// The flash ends after step 1, so the third paint shows no border.
		assertEquals(Color.BLACK, ScreenJobs.paint().getPixel(1, middle));
	}

	@Test
	public void aCounterRunningOutBeforeOtherElementsLeavesThemDrawn() throws Exception {
		ScreenJobs.world();
		GameScreen hud = GameState.worldState;
		hud.setStage(3);
		int set = hud.addImageSet(new Sprite(ScreenJobs.png(null, 8, 8, Color.BLUE)));
		// The counter's timer has already run out and it is added before the image frame, so the
		// update removes it first.
		hud.addCounter(110, set, 0, 10, 10, 0, Timer.start(0), 7);
		hud.addImageFrame(120, set, 0, 50, 10, 0, 20);
		GameState.instance.update();

		// The frame at 50,10 covers x 50 to 57, so 54,14 shows that removing the counter left the
		// next element drawn.
		assertEquals(Color.BLUE, ScreenJobs.paint().getPixel(54, 14));
	}

	@Test
	public void tickerTextKeysGoToTheTickersPool() throws Exception {
		ScreenJobs.world();
		GameScreen hud = GameState.worldState;
		hud.addStackedPanel(0, 200, 200, 40, 600, 0, 0);
		int ticker = hud.addTickerPanel(0, 150, 200, 20, 610, 0, 0);
		hud.appendPanelText(ticker, "Welcome", 0xffffff, 99);

		// Text appended to a ticker lands in the left pool only.
		assertEquals(1, hud.getLeftPanelPool().size());
		assertEquals(0, hud.getRightPanelPool().size());
	}
}
