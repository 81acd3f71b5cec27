package com.tordetix.sprite;

import static com.tordetix.vm.ScreenJobs.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;
import com.tordetix.vm.ScreenJobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * A script loads sprites from a PNG and from the two sheet formats SpriteSheet reads (natives 66,
 * 68, 22307), builds a sprite group and an animation over it (49, 4867-4869), draws them in its
 * paint function (69, 4902) while the canvas advances the animation frame by frame; an animation's
 * trigger frame reaches the script of the actor it plays on (4884-4886, 20516); rain falls
 * (4916, 4917).
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteJobTest {

	@Before
	public void setUp() throws Exception {
		ScreenJobs.showCanvas();
		ScreenJobs.world();
		ScreenJobs.recorder("game_npc", 1);
		GameVm.load("game_npc", (byte) 0, true);
		ScreenJobs.png("fx.png", 8, 8, Color.RED, Color.GREEN);
		SanguoCanvas.resourceLoader.addResource("fx.pip", 1, pip());
		SanguoCanvas.resourceLoader.addResource("fx.pim", 1, pim(ScreenJobs.png(null, 8, 8, Color.BLUE, Color.WHITE)));
		SanguoCanvas.resourceLoader.addResource("fx.grp", 1, group());
	}

	@After
	public void tearDown() {
		ScreenJobs.leaveWorld();
		SanguoCanvas.animations = null;
		SanguoCanvas.emitter = null;
	}

	/** An uncompressed sheet: one palette (clear, yellow), one 4x4 frame, yellow but for a clear corner. */
	private static byte[] pip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("PIP");
		out.writeByte(1);
		out.writeInt(2);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(Color.YELLOW);
		out.writeByte(1);
		out.writeInt(16 + 6);
		out.writeBytes("DUNZ");
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(4);
		out.writeShort(4);
		out.writeByte(0);
		for (int i = 0; i < 16; i++) {
			out.writeByte(i == 0 ? 0 : 1);
		}
		return bytes.toByteArray();
	}

	/** A compressed sheet: two 8x8 frames cut side by side from one PNG. */
	private static byte[] pim(byte[] png) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		DataOutputStream info = new DataOutputStream(new GZIPOutputStream(frames));
		info.writeByte(2);
		for (int i = 0; i < 2; i++) {
			info.writeShort(i * 8); // image 0, x
			info.writeShort(0); // y
			info.writeByte(8);
			info.writeByte(8);
		}
		info.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("PIM");
		out.writeShort(frames.size());
		out.write(frames.toByteArray());
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(png.length);
		out.write(png);
		return bytes.toByteArray();
	}

	/** Command lists: frame 0, frame 1 of sprite 0; one part that shows them one step each. */
	private static byte[] group() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeByte(1);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(1 << 21);
		out.writeByte(1);
		out.writeByte(2);
		out.writeInt(1);
		out.writeInt(1 << 24 | 1);
		out.writeByte(1);
		out.writeUTF("fx");
		return bytes.toByteArray();
	}


	/** Globals: 0 the PNG sprite, 1 and 2 the sheets, 3 the sprites of the group, 4 the group, 5 the animation. */
	private static ModuleBuilder.Code load(ModuleBuilder module) {
		return new Code(0)
				.push(module.atom("fx.png")).push(1).push(2).call(66, 3, true).setGlobal(0)
				.push(module.atom("fx.pip")).call(22307, 1, true).call(68, 1, true).setGlobal(1)
				.push(module.atom("fx.pim")).call(22307, 1, true).call(68, 1, true).setGlobal(2)
				.push(1).newArray(12).setGlobal(3).global(0).global(3).push(0).setElement()
				.global(3).push(module.atom("fx.grp")).call(49, 2, true).setGlobal(4)
				.push(module.atom("walk")).global(4).call(4867, 2, true).setGlobal(5);
	}

	@Test
	public void spritesAndAnimationAreDrawnFrameByFrame() throws Exception {
		ModuleBuilder module = new ModuleBuilder(4);
		Code init = load(module)
				.global(5).push(0).call(4868, 2, false)
				.push(1).newArray(12).setGlobal(6).global(5).global(6).push(0).setElement()
				.global(6).call(4869, 1, false).ret();
		Code paint = new Code(0)
				.global(5).call(25, 0, true).push(10).push(10).call(4902, 4, false)
				.global(1).call(25, 0, true).push(0).push(30).push(10).push(20).call(69, 6, false)
				.global(2).call(25, 0, true).push(1).push(50).push(10).push(20).call(69, 6, false).ret();
		ScreenJobs.run("game_fx", 0, module, init, null, null, null, paint);

		Bitmap screen = ScreenJobs.paint();
		assertEquals(Color.RED, screen.getPixel(14, 14));
		assertEquals(Color.YELLOW, screen.getPixel(32, 12));
		assertEquals(Color.BLACK, screen.getPixel(30, 10));
		assertEquals(Color.WHITE, screen.getPixel(54, 14));

		SanguoCanvas.instance.update();
		assertEquals(Color.GREEN, ScreenJobs.paint().getPixel(14, 14));
		SanguoCanvas.instance.update();
		assertEquals(Color.RED, ScreenJobs.paint().getPixel(14, 14));
	}

	@Test
	public void sheetIsReadInShortReadsAndTintedAfterLoading() throws Exception {
		// a stream that hands out at most five bytes a read
		byte[] pim = pim(ScreenJobs.png(null, 8, 8, Color.BLUE, Color.WHITE));
		SpriteSheet sheet = new SpriteSheet(new FilterInputStream(new ByteArrayInputStream(pim)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 5));
			}
		});
		assertEquals(16, sheet.getImages()[0].getWidth());

		// native 75 tints the loaded yellow sheet with blue: white, the clear corner stays clear
		ModuleBuilder module = new ModuleBuilder(7);
		Code init = load(module).global(1).push(0xff).call(75, 2, false).ret();
		Code paint = new Code(0).global(1).call(25, 0, true).push(0).push(30).push(10).push(20).call(69, 6, false).ret();
		ScreenJobs.run("game_fx", 0, module, init, null, null, null, paint);

		Bitmap screen = ScreenJobs.paint();
		assertEquals(Color.WHITE, screen.getPixel(32, 12));
		assertEquals(Color.BLACK, screen.getPixel(30, 10));
	}

	@Test
	public void triggerFrameReachesTheActorsScript() throws Exception {
		ModuleBuilder module = new ModuleBuilder(5);
		// an NPC with the animation (trigger 7 at the end of the part) playing on it
		Code init = load(module)
				.push(1).call(4884, 1, false)
				.push(0).global(5).call(4885, 2, false)
				.push(5).push(100).push(7).push(3).push(module.atom("Guan Yu")).call(24677, 5, true).setGlobal(6)
				.push(0).push(0).push(1).push(7).global(6).call(4886, 5, true).setGlobal(7)
				.global(6).global(7).push(192).push(1).call(20516, 4, false).ret();
		BeamVm vm = ScreenJobs.run("game_fx", 0, module, init);
		BeamVm npcScript = GameVm.getByName("game_npc").getEngine();
		// the world places the NPC (in the game a packet does)
		GameState.addObject((Actor) vm.resolveValue(global(vm, 6)));
		SanguoCanvas.initializing = false;

		SanguoCanvas.instance.update();
		assertEquals(10005, global(npcScript, 0));
		SanguoCanvas.instance.update();
		assertEquals(10050, global(npcScript, 0));
		assertEquals(7, ((int[]) npcScript.resolveValue(global(npcScript, 1)))[0]);
	}

	@Test
	public void rainFallsUntilStopped() throws Exception {
		int magenta = Color.MAGENTA;
		ModuleBuilder module = new ModuleBuilder(6).export("Stop", 6);
		Code init = new Code(0).push(1).push(4).push(30).push(2).push(0).push(0).push(magenta & 0xffffff)
				.push(0).push(0).push(-1).call(4916, 10, false).ret();
		ScreenJobs.run("game_rain", 0, module, init, null, null, null, null, null, new Code(0).call(4917, 0, false).ret());

		assertTrue(count(ScreenJobs.paint(), magenta) > 0);
		GameVm.getByName("game_rain").getEngine().callExport("Stop", null);
		assertEquals(0, count(ScreenJobs.paint(), magenta));
	}

	private static int count(Bitmap screen, int color) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int n = 0;
		for (int pixel : pixels) {
			// lines are drawn anti-aliased: any shade of the colour counts
			n += Color.red(pixel) * Color.blue(color) == Color.blue(pixel) * Color.red(color) && Color.red(pixel) > 0
					&& Color.green(pixel) == Color.green(color) ? 1 : 0;
		}
		return n;
	}
}
