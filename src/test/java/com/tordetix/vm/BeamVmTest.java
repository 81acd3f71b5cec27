/*
 * Each test assembles a script whose init calls natives of one range, runs it once through GameVm,
 * and reads results back. Results come from the engine's xRegs, where setGlobal(n) is read as
 * xRegs[n], or from the game object the native changed. The shared run helper pads each module to
 * six functions before loading it. Tests that install a GameScreen as GameState.worldState have it
 * cleared in tearDown.
 */
package com.tordetix.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.PortTestRunner;
import com.tordetix.core.Registry;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.GameScreen;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.NetworkTask;
import com.tordetix.widget.Panel;
import com.tordetix.widget.Widget;

import java.io.IOException;
import java.util.Vector;

import javax.midp.app.AppContext;
import javax.midp.ui.Display;
import javax.midp.ui.Form;
import javax.midp.ui.Graphics;
import javax.midp.ui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Natives of each range reach their game class. Each test's script is the init function of a
 * module loaded through GameVm; its globals hold what the test reads back.
 */
@RunWith(PortTestRunner.class)
public class BeamVmTest {

    @Before
    public void setUp() {
        GameVm.reset();
        GameVm.etfState = -1;
    }

    @After
    public void tearDown() {
        // Two tests install a fresh GameScreen; clearing it keeps that screen out of the tests
        // that follow.
        GameState.worldState = null;
    }

    private BeamVm run(String name, ModuleBuilder module, ModuleBuilder.Code init) throws IOException {
        // init becomes function 0, followed by five empty functions.
        module.function(init);
        for (int i = 1; i < 6; i++) {
            module.function(new ModuleBuilder.Code(0).ret());
        }
        GameVmTest.store(name, module);
        GameVm.load(name, (byte) 0, true);
        return GameVmTest.engine(name);
    }

    @Test
    public void stringVectorAndRegistryNatives() throws IOException {
        ModuleBuilder module = new ModuleBuilder(1);
        // 145 makes a Vector (global 0), 34 joins "ab" and "cd" into "abcd" (global 1), and 147
        // appends that string to the vector. 161 makes a Registry, 162 puts "k" mapped to "abcd",
        // and 167 answers 1 for the registry holding that one entry.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .call(145, 0, true).setGlobal(0)
                .push(module.atom("ab")).push(module.atom("cd")).call(34, 2, true).setGlobal(1)
                .global(0).global(1).call(147, 2, false)
                .call(161, 0, true).setGlobal(2)
                .global(2).push(module.atom("k")).global(1).call(162, 3, false)
                .global(2).call(167, 1, true).setGlobal(3).ret();
        BeamVm vm = run("t_data", module, init);

        Vector vector = (Vector) vm.resolveValue(vm.xRegs[0]);
        assertEquals("abcd", vector.elementAt(0));
        assertEquals("abcd", ((Registry) vm.resolveValue(vm.xRegs[2])).get("k"));
        assertEquals(1, vm.xRegs[3]);
    }

    @Test
    public void packetWrittenQueuedAndRead() throws IOException {
        // The queue is emptied first, so lastElement is the packet this script built.
        NetworkTask.pendingRequests.removeAllElements();
        ModuleBuilder module = new ModuleBuilder(2);
        // 113 makes a packet of type 321, 121 writes 1234 and 123 writes "hi". After 139 and 115,
        // 116 and 120 read those values back in the order written, and the packet ends on the
        // pending queue with its type.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .push(321).push(0).call(113, 2, true).setGlobal(0)
                .global(0).push(1234).call(121, 2, false)
                .global(0).push(module.atom("hi")).call(123, 2, false)
                .global(0).call(139, 1, false)
                .global(0).call(115, 1, false)
                .global(0).call(116, 1, true).setGlobal(1)
                .global(0).call(120, 1, true).setGlobal(2).ret();
        BeamVm vm = run("t_packet", module, init);

        assertEquals(1234, vm.xRegs[1]);
        assertEquals("hi", vm.resolveValue(vm.xRegs[2]));
        PacketBuffer sent = (PacketBuffer) NetworkTask.pendingRequests.lastElement();
        assertEquals(321, sent.msgType);
    }

    @Test
    public void formIsBuiltAndShown() throws IOException {
        // The form natives need an activity, a view helper and a Display. The anonymous AppContext
        // only yields the Display, and its lifecycle methods do nothing.
        AppContext.activity = Robolectric.buildActivity(Activity.class).get();
        AppContext.helper = new AppContext.ViewHelper();
        SanguoCanvas.display = Display.getDisplay(new AppContext() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            public void destroyApp(boolean unconditional) {
            }
        });
        ModuleBuilder module = new ModuleBuilder(3);
        // 97 creates a Form titled Login, 98 adds a text field labelled Name holding "Liu Bei",
        // and 100 makes the form the display's current screen.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .push(module.atom("Login")).call(97, 1, true).setGlobal(0)
                .global(0).push(module.atom("Name")).push(module.atom("Liu Bei")).push(20).push(0).call(98, 5, false)
                .global(0).call(100, 1, false).ret();
        BeamVm vm = run("t_form", module, init);

        Form form = (Form) vm.resolveValue(vm.xRegs[0]);
        assertSame(form, SanguoCanvas.display.getCurrent());
        assertEquals("Liu Bei", ((TextField) form.get(0)).getText());
    }

    @Test
    public void actorIsCreatedMovedAndNamed() throws IOException {
        // createNpc binds the NPC to game_npc and reports its slot there with GameCommand.
        ModuleBuilder npcScript = GameVmTest.module(4, null, null, null, null, null, null,
                new ModuleBuilder.Code(0).local(1).setGlobal(0).local(2).call(195, 1, true).setGlobal(1).ret());
        GameVmTest.store("game_npc", npcScript.export("GameCommand", 6));
        GameVm.load("game_npc", (byte) 0, true);
        ModuleBuilder module = new ModuleBuilder(5);
        // 24677 makes an NPC named Guan Yu from 5, 100, 7 and 3, and the 7 reappears in game_npc's
        // global 1. 20531 moves its body to (40, 60), and 20488 returns its name.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .push(5).push(100).push(7).push(3).push(module.atom("Guan Yu")).call(24677, 5, true).setGlobal(0)
                .global(0).push(40).push(60).call(20531, 3, false)
                .global(0).call(20488, 1, true).setGlobal(1).ret();
        BeamVm vm = run("t_actor", module, init);

        Actor npc = (Actor) vm.resolveValue(vm.xRegs[0]);
        assertEquals(40, npc.body.getX());
        assertEquals(60, npc.body.getY());
        assertEquals("Guan Yu", npc.getName());
        assertEquals("Guan Yu", vm.resolveValue(vm.xRegs[1]));
        assertEquals(10005, GameVmTest.engine("game_npc").xRegs[0]);
        assertEquals(7, GameVmTest.engine("game_npc").xRegs[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenEffectIsAddedAndDrawn() throws IOException {
        GameState.worldState = new GameScreen();
        ModuleBuilder module = new ModuleBuilder(6);
        // A red filled rectangle, id 5, at (10, 20) sized 30 x 40, then stage 3 (elements shown).
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .push(5).push(0xff0000).push(10).push(20).push(30).push(40).call(22032, 6, true).setGlobal(0)
                .push(3).call(21817, 1, false).ret();
        BeamVm vm = run("t_effect", module, init);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        GameState.worldState.drawAll(new Graphics(bitmap), 1, 999);

        assertTrue(vm.xRegs[0] > 0);
        assertEquals(Color.RED, bitmap.getPixel(25, 40));
        assertEquals(0, bitmap.getPixel(5, 5));
    }

    @Test
    public void widgetPanelIsBuilt() throws IOException {
        ModuleBuilder module = new ModuleBuilder(7);
        // Each widget gets a fresh int array of 40. 4656 builds the panel, 4663 the label, and
        // 4660 adds the label as the panel's child. After 4658 the panel is the active piece.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .newInts(40).push(1).push(module.atom("panel")).call(4656, 3, true).setGlobal(0)
                .newInts(40).push(module.atom("label")).call(4663, 2, true).setGlobal(1)
                .global(0).global(1).call(4660, 2, false)
                .global(0).call(4658, 1, false).ret();
        run("t_panel", module, init);

        // The same panel is both GameVm's active piece and the first piece the script owns.
        Panel panel = GameVm.getActivePiece();
        Widget label = (Widget) panel.children.elementAt(0);
        assertEquals("label", label.label);
        assertSame(panel, label.parent);
        assertSame(panel, GameVm.getByName("t_panel").getPieces().valueAt(0));
    }

    @Test
    public void failedReceiptAnswersZeroWithoutTouchingTheScreen() throws IOException {
        GameState.worldState = new GameScreen();
        ModuleBuilder module = new ModuleBuilder(8);
        // With eight zero arguments the native answers 0, and the fresh screen's leftPanel stays
        // null.
        ModuleBuilder.Code init = new ModuleBuilder.Code(0)
                .push(0).push(0).push(0).push(0).push(0).push(0).push(0).push(0).call(24713, 8, true).setGlobal(0).ret();
        BeamVm vm = run("t_receipt", module, init);

        assertEquals(0, vm.xRegs[0]);
        assertNull(GameState.worldState.leftPanel);
    }
}
