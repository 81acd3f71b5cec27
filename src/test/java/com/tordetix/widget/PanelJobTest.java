/*
 * Tests the widget natives as a script uses them, and the widget classes built directly. load
 * builds a module whose init creates a panel holding a list of three coloured rows and a scroll
 * bar, and whose Touch, OnClick and Scroll exports record results in globals; the test checks
 * pixels, the scroll offset and the clicked row. The other tests build widgets against a script
 * context with empty functions and check copying, scrolling, layout and removal.
 */
package com.tordetix.widget;

import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.PortTestRunner;
import com.tordetix.net.PacketBuffer;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;
import com.tordetix.vm.ScreenJobs;

import javax.midp.ui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * A script builds a panel with a scrolling list of three rows (natives 4656-4829), draws it in
 * its paint function, scrolls it and hears which row the player touched through its click event.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelJobTest {
	/**
	 * Each row paints solid in its colour, so one pixel shows which row lies at a height.
	 */
	private static final int[] ROWS = {Color.RED, Color.GREEN, Color.BLUE};

	private BeamVm vm;

	/** Globals: 0 panel, 1 list, 2-4 rows, 5 scroll bar; the exports keep what they hear in 10-14. */
	private BeamVm load() throws Exception {
		ScreenJobs.showCanvas();
		ModuleBuilder module = new ModuleBuilder(1);
		// Every widget gets a fresh 40-int state array, the same size the directly built widgets
		// below use.
		Code init = new Code(0)
				.newInts(40).push(1).push(module.atom("bag")).call(4656, 3, true).setGlobal(0)
				.global(0).push(0).push(0).push(120).push(200).call(4665, 5, false)
				.newInts(40).push(module.atom("list")).call(4659, 2, true).setGlobal(1)
				.newInts(40).push(module.atom("bar")).call(4694, 2, true).setGlobal(5)
				.global(1).global(5).call(4692, 2, false)
				.global(1).push(0).push(0).call(4790, 3, false)
				// the list shows two rows: its height limit (state 15) is twice the font height
				.call(28, 0, true).call(28, 0, true).add().global(1).push(15).setElement();
		// Global 8 is scratch: each pass puts a one-element array holding the row colour there
		// before handing it to the row, and the rows get click ids 1, 2 and 3.
		for (int i = 0; i < ROWS.length; i++) {
			init.newInts(40).push(module.atom("row")).call(4675, 2, true).setGlobal(2 + i)
					.global(2 + i).push(module.atom("Row " + i)).push(0).push(ROWS[i]).push(0).push(0).call(4676, 6, false)
					.newInts(1).setGlobal(8).push(ROWS[i]).global(8).push(0).setElement()
					.global(2 + i).global(8).call(4799, 2, false)
					// hit-testable (state 27), click id i + 1 (state 19)
					.push(1).global(2 + i).push(27).setElement()
					.push(i + 1).global(2 + i).push(19).setElement()
					.global(1).global(2 + i).call(4660, 2, false);
		}
		// After the rows, the list joins the panel, and the OnClick atom names the click export,
		// function 7, for the panel.
		init.global(0).global(1).call(4660, 2, false)
				.global(1).call(4668, 1, false)
				.global(1).push(1).call(4712, 2, false)
				.global(0).push(module.atom("OnClick")).call(4629, 2, false)
				.global(0).call(4658, 1, false).ret();
		Code paint = new Code(0).global(1).call(4782, 1, true).call(4672, 1, false).ret();
		Code touch = new Code(0)
				.local(0).local(1).call(4787, 2, true).setGlobal(10)
				.global(10).local(0).local(1).call(4729, 3, true).setGlobal(11)
				.global(10).global(11).call(4683, 2, false).ret();
		Code click = new Code(0).local(3).setGlobal(12).local(4).setGlobal(13).ret();
		// Scrolls by -100, far past the end; the bar's value read back lands in global 14.
		Code scroll = new Code(0).global(1).push(0).push(-100).call(4716, 3, false)
				.global(5).call(4696, 1, true).setGlobal(14).ret();
		// Indices 6, 7 and 8 match the order of touch, click and scroll in the run call.
		module.export("Touch", 6).export("OnClick", 7).export("Scroll", 8);
		return ScreenJobs.run("ui_bag", 1, module, init, null, null, null, paint, null, touch, click, scroll);
	}

	@Test
	public void listIsLaidOutDrawnScrolledAndTouched() throws Exception {
		vm = load();
		// Two rows fit a height limit of twice the font height, so each row is one font height
		// tall.
		int row = NetworkTask.fontHeight;

		Bitmap screen = ScreenJobs.paint();
		// Before scrolling, rows 0 and 1 fill the first two bands and the third band stays black,
		// because the list is cut at two rows.
		assertEquals(Color.RED, screen.getPixel(2, row / 2));
		assertEquals(Color.GREEN, screen.getPixel(2, row + row / 2));
		assertEquals(Color.BLACK, screen.getPixel(2, 2 * row + row / 2));

		vm.callExport("Scroll", null);
		// Three rows in a two-row view leave exactly one row of scroll, so the -100 request stops
		// at row.
		assertEquals(row, global(vm, 14));
		screen = ScreenJobs.paint();
		assertEquals(Color.GREEN, screen.getPixel(2, row / 2));
		assertEquals(Color.BLUE, screen.getPixel(2, row + row / 2));
		assertEquals(Color.BLACK, screen.getPixel(2, 2 * row + row / 2));

		// x 2 and y 1.5 rows hit the second visible row, now the blue one with click id 3, which
		// arrives as the first element of the array in global 12.
		vm.callExport("Touch", new int[] {2, row + row / 2});
		GameVm.update();
		assertEquals(1, global(vm, 13));
		assertEquals(3, ((int[]) value(vm, 12))[0]);
	}

	@Test
	public void disabledPanelHearsPacketsButNotFrames() throws Exception {
		ScreenJobs.showCanvas();
		ModuleBuilder module = new ModuleBuilder(2);
		Code init = new Code(0)
				.newInts(40).push(0).push(module.atom("hud")).call(4656, 3, true).setGlobal(0)
				.global(0).push(module.atom("OnFrame")).call(4627, 2, false)
				.global(0).push(module.atom("OnPacket")).call(4628, 2, false)
				.global(0).call(4658, 1, false).ret();
		// each event counts in its global and keeps the panel it came from
		Code frame = new Code(0).global(1).push(1).add().setGlobal(1).local(0).setGlobal(3).ret();
		Code packet = new Code(0).global(2).push(1).add().setGlobal(2).ret();
		Code disable = new Code(0).global(0).call(4662, 1, false).ret();
		module.export("OnFrame", 6).export("OnPacket", 7).export("Disable", 8);
		vm = ScreenJobs.run("ui_hud", 1, module, init, null, null, null, null, null, frame, packet, disable);

		GameVm.update();
		GameVm.dispatchAll(new PacketBuffer(500));
		// One frame and one dispatch reach the enabled panel once each, and the frame handler's
		// first argument is the panel handle held in global 0.
		assertEquals(1, global(vm, 1));
		assertEquals(1, global(vm, 2));
		assertEquals(global(vm, 0), global(vm, 3));

		vm.callExport("Disable", null);
		GameVm.update();
		GameVm.dispatchAll(new PacketBuffer(500));
		// Once disabled, the frame count stays 1 while packets still raise global 2 to 2.
		assertEquals(1, global(vm, 1));
		assertEquals(2, global(vm, 2));
	}

	/** A screen's context with no script of its own, for widgets built directly. */
	private static GameVm context() throws Exception {
		ScreenJobs.showCanvas();
		ScreenJobs.run("ui_box", 1, new ModuleBuilder(3));
		return GameVm.getByName("ui_box");
	}

	/** A plain child at x, y of size w x h, content width w. */
	private static Widget child(GameVm vm, LayoutPanel panel, int x, int y, int w, int h) {
		Widget child = new Widget(vm, 0, new int[40], "");
		child.state[14] = w;
		panel.addChild(child);
		child.setBounds(x, y, w, h);
		return child;
	}

	@Test
	public void copiesKeepMaxAndFontAndTextlessWidgetsTakeAFont() throws Exception {
		GameVm vm = context();
		Font font = Font.getFont(0, 0, Font.SIZE_LARGE);
		Counter bar = new Counter(vm, 0, new int[40], "bar");
		bar.setMax(30);
		bar.setFont(font);
		Counter copy = (Counter) bar.copy(vm);
		assertEquals(30, copy.getMax());
		assertSame(font, copy.getFont());

		ScrollingTextWidget text = new ScrollingTextWidget(vm, 0, new int[40], "t");
		text.setFont(font);
		text.setTextStyle(null, true, 0, 0, 0);
		assertSame(font, text.getFont());
	}

	@Test
	public void scrollingKeepsTheLastChildInRangeAndRelayoutShowsTheGridAgain() throws Exception {
		GameVm vm = context();
		LayoutPanel list = new LayoutPanel(vm, 0, new int[40], "list");
		// A 25-high view over three 10-high children at 0, 10 and 20 holds 30 of content.
		list.setSize(100, 25);
		for (int i = 0; i < 3; i++) {
			child(vm, list, 0, 10 * i, 100, 10);
		}
		// Shifting by -10 puts child 1 at the top and child 2 below it, so the visible range is 1
		// to 2.
		list.scrollBy(0, -10);
		assertEquals(1, list.firstVisible);
		assertEquals(2, list.lastVisible);
		// scrollToNext leaves child 1 at state[4] 0, where scrollBy put it, because the last child
		// already lies inside the 25-high view.
		list.scrollToNext();
		assertEquals(0, ((Widget) list.getChild(1)).state[4]);

		LayoutPanel grid = new LayoutPanel(vm, 0, new int[40], "grid");
		grid.setSize(100, 20);
		grid.setCellLayout(1, 2);
		for (int i = 0; i < 4; i++) {
			child(vm, grid, 0, 0, 10, 10);
		}
		grid.layout();
		// scrollBy alone leaves child 2 hidden; only the second layout recomputes visibility,
		// hiding children 0 and 1 and showing 2 and 3.
		grid.scrollBy(0, -20);
		assertFalse(((Widget) grid.getChild(2)).isVisible());
		grid.layout();
		for (int i = 0; i < 4; i++) {
			assertEquals(i >= 2, ((Widget) grid.getChild(i)).isVisible());
		}
	}

	@Test
	public void slotsKeepPaddingAndStretchCentersQuietChildren() throws Exception {
		GameVm vm = context();
		LayoutPanel slots = new LayoutPanel(vm, 0, new int[40], "slots");
		slots.setSize(100, 50);
		// A state[9] of 5 is the padding that the left slot starts at.
		slots.state[9] = 5;
		slots.setSlotLayout(0, 0, 0, 0);
		Widget left = new Widget(vm, 0, new int[40], "");
		left.state[14] = 20;
		slots.addChildWithId(left, 2);
		Widget center = new Widget(vm, 0, new int[40], "");
		slots.addChildWithId(center, 4);
		slots.layout();
		assertEquals(5, left.state[3]);
		// The centre slot starts at 25, the padding 5 plus the left child's content width 20, and
		// its state[5] reads 75.
		assertEquals(25, center.state[3]);
		assertEquals(75, center.state[5]);

		LayoutPanel row = new LayoutPanel(vm, 0, new int[40], "row");
		row.setSize(100, 10);
		row.setHorizontalLayout(0, 256);
		Widget quiet = child(vm, row, 0, 0, 10, 10);
		quiet.setReportsEvents(false);
		Widget stretched = child(vm, row, 10, 0, 10, 10);
		// Only the child that reports events is stretched, to 50 at state[3] and state[5]; the
		// quiet one keeps 10 in state[5] and moves to 20 in state[3].
		row.applyAlignment();
		assertEquals(20, quiet.state[3]);
		assertEquals(10, quiet.state[5]);
		assertEquals(50, stretched.state[3]);
		assertEquals(50, stretched.state[5]);
	}

	@Test
	public void removingANestedPanelReleasesItsScrollBar() throws Exception {
		GameVm vm = context();
		Panel screen = new Panel(vm, 0, new int[40], false, "screen");
		LayoutPanel nested = new LayoutPanel(vm, 0, new int[40], "nested");
		screen.addChild(nested);
		Counter bar = new Counter(vm, 0, new int[40], "bar");
		nested.setScrollBar(bar);
		// The nested panel's scroll bar is the screen's active child, so the removal is seen to
		// clear it.
		screen.activeChild = bar;
		screen.removeChild(nested);
		assertNull(screen.activeChild);
		// The bar's id in state[29] no longer resolves after the removal.
		assertNull(GameVm.getObjectById(bar.state[29]));
	}
}
