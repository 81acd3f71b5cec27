/*
 * Exercises GameVm as it drives script modules. Each test builds a module with ModuleBuilder,
 * gzips it into SanguoCanvas.resourceLoader, loads it by name and reads the script's globals
 * through the BeamVm that engine returns. The tests cover init at load, the frame, packet and
 * paint calls, import linking, exports called from Java, halting with resumeWith, and waiting for
 * a module not yet in the store. The static helpers are shared by the other script tests.
 */
package com.tordetix.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordetix.android.PortTestRunner;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.SanguoCanvas;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The script machine as GameVm drives it: modules come from the resource store as gzipped .etf.
 */
@RunWith(PortTestRunner.class)
public class GameVmTest {

    /**
     * GameVm keeps its modules and wait state in static fields, so each test starts empty, with
     * etfState -1 meaning no missing module is awaited.
     */
    @Before
    public void setUp() {
        GameVm.reset();
        GameVm.etfState = -1;
    }

    /** A module whose functions 0..5 are the given ones, the missing ones returning at once. */
    static ModuleBuilder module(int id, ModuleBuilder.Code... functions) {
        ModuleBuilder module = new ModuleBuilder(id);
        // Pads to at least six functions and keeps any beyond that, so module(2, six nulls,
        // addForty) makes addForty function 6.
        for (int i = 0; i < Math.max(6, functions.length); i++) {
            module.function(i < functions.length && functions[i] != null ? functions[i] : new ModuleBuilder.Code(0).ret());
        }
        return module;
    }

    static void store(String name, ModuleBuilder module) throws IOException {
        SanguoCanvas.resourceLoader.addResource(name + ".etf", 1, module.etf());
    }

    static BeamVm engine(String name) {
        return GameVm.getByName(name).getEngine();
    }

    /** Adds 1 to global index. */
    static ModuleBuilder.Code count(int index) {
        return new ModuleBuilder.Code(0).global(index).push(1).add().setGlobal(index).ret();
    }

    @Test
    public void loadedModuleRunsInitThenFramePacketAndPaintFunctions() throws IOException {
        // Function 0 sets global 0 to 7; functions 1, 2 and 4 count into globals 1, 2 and 3;
        // function 3 only returns.
        store("t_frame", module(1, new ModuleBuilder.Code(0).push(7).setGlobal(0).ret(), count(1), count(2), null, count(3)));

        assertTrue(GameVm.load("t_frame", (byte) 0, true) > 0);
        BeamVm vm = engine("t_frame");
        assertEquals(7, vm.xRegs[0]);

        GameVm.update();
        GameVm.dispatchAll(new PacketBuffer(500));
        GameVm.paintAll(null, 0, 99);
        // One update, one dispatch and one paint leave each counter at 1, so each of those
        // functions ran exactly once.
        assertEquals(1, vm.xRegs[1]);
        assertEquals(1, vm.xRegs[2]);
        assertEquals(1, vm.xRegs[3]);
    }

    @Test
    public void importLinksSecondModuleAndCallsItsFunction() throws IOException {
        ModuleBuilder.Code addForty = new ModuleBuilder.Code(0).local(0).push(40).add().retValue();
        store("t_lib", module(2, null, null, null, null, null, null, addForty));
        // The target puts module index 1 above bit 12 and function 6 below; with t_lib the only
        // import, addForty gets 2 and global 0 becomes 42.
        store("t_main", module(3, new ModuleBuilder.Code(0).push(2).invoke(0x1000 | 6, 1).setGlobal(0).ret())
                .importModule("t_lib"));

        GameVm.load("t_main", (byte) 0, true);

        assertNotNull(GameVm.getByName("t_lib"));
        assertEquals(42, engine("t_main").xRegs[0]);
    }

    @Test
    public void exportsAreCalledFromJava() throws IOException {
        ModuleBuilder.Code twice = new ModuleBuilder.Code(0).local(0).local(0).add().retValue();
        store("t_exp", module(4, null, null, null, null, null, null, twice).export("Twice", 6));
        GameVm.load("t_exp", (byte) 0, true);

        // Both calls land in local 0, whether as raw ints or boxed values: 21 + 21 = 42, 5 + 5 =
        // 10, and an unknown export yields 0.
        assertEquals(42, engine("t_exp").callExport("Twice", new int[] {21}));
        assertEquals(10, GameVm.getByName("t_exp").callScript("Twice", new Object[] {new Integer(5)}));
        assertEquals(0, engine("t_exp").callExport("Missing", null));
    }

    @Test
    public void haltSuspendsTheRunUntilResumeWith() throws IOException {
        // init: halt (native 8193, result kept), store the result, then store 5.
        store("t_halt", module(5, new ModuleBuilder.Code(0).call(8193, 0, true).setGlobal(0).push(5).setGlobal(1).ret()));
        GameVm.load("t_halt", (byte) 0, true);
        BeamVm vm = engine("t_halt");
        // Init stopped inside the halting call, before storing 5.
        assertTrue(vm.isHalted());
        assertEquals(0, vm.xRegs[1]);

        // The resumed value becomes the kept result, so init goes on to store 42 in global 0 and
        // then 5 in global 1.
        vm.resumeWith(42);
        GameVm.getByName("t_halt").stop();

        assertFalse(vm.isHalted());
        assertEquals(42, vm.xRegs[0]);
        assertEquals(5, vm.xRegs[1]);
    }

    @Test
    public void missingModuleIsWaitedForUntilTheStoreReceivesIt() throws IOException {
        // game_world hears LoadEtfStart (global 0), LoadEtfEnd1 (global 1 = the new handle) and
        // LoadEtfEnd (global 2).
        ModuleBuilder world = module(6, null, null, null, null, null, null,
                new ModuleBuilder.Code(0).push(1).setGlobal(0).ret(),
                new ModuleBuilder.Code(0).local(1).setGlobal(1).ret(),
                new ModuleBuilder.Code(0).push(1).setGlobal(2).ret())
                .export("LoadEtfStart", 6).export("LoadEtfEnd1", 7).export("LoadEtfEnd", 8);
        store("game_world", world);
        GameVm.load("game_world", (byte) 0, true);

        // With t_late absent, load returns 0, sets etfState to 1 and calls LoadEtfStart.
        assertEquals(0, GameVm.load("t_late", (byte) 1, true));
        assertEquals(1, GameVm.etfState);
        assertEquals(1, engine("game_world").xRegs[0]);

        // Adding the resource alone finishes the pending load, with no further GameVm call.
        store("t_late", module(7, new ModuleBuilder.Code(0).push(9).setGlobal(0).ret()));

        assertEquals(-1, GameVm.etfState);
        assertEquals(9, engine("t_late").xRegs[0]);
        // LoadEtfEnd1 received the new module's handle as its second argument.
        assertEquals(GameVm.getByName("t_late"), GameVm.getById(engine("game_world").xRegs[1]));
        assertEquals(1, engine("game_world").xRegs[2]);
    }

    @Test
    public void missingModuleWaitEndsWithoutAGameWorld() throws IOException {
        assertEquals(0, GameVm.load("t_alone", (byte) 1, true));
        assertEquals(1, GameVm.etfState);

        store("t_alone", module(10, new ModuleBuilder.Code(0).push(9).setGlobal(0).ret()));

        assertEquals(-1, GameVm.etfState);
        assertEquals(9, engine("t_alone").xRegs[0]);
    }

    @Test
    public void loadKeepsThePersistenceItIsAskedFor() throws IOException {
        store("t_ui", module(8));
        GameVm.load("t_ui", (byte) 1, false);
        assertFalse(GameVm.getByName("t_ui").isPersistent());

        // Reloading with true makes the module persistent, so the flag of the latest load is the
        // one kept.
        GameVm.load("t_ui", (byte) 1, true);
        assertTrue(GameVm.getByName("t_ui").isPersistent());
    }

    @Test
    public void malformedModulesAreRefused() throws IOException {
        // parseModule takes the raw layout from build, not the gzipped etf form.
        byte[] badMagic = module(9).build();
        badMagic[0] = 'X';
        // The second candidate has an intact header but no functions, because it skips the padding
        // that module adds.
        byte[][] modules = {badMagic, new ModuleBuilder(9).build()};
        for (int i = 0; i < modules.length; i++) {
            try {
                new BeamVm(null).parseModule(modules[i]);
                fail("module " + i);
            } catch (IOException expected) {
            }
        }
    }
}
