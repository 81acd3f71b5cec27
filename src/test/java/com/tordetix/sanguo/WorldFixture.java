package com.tordetix.sanguo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.android.PipActivity;
import com.tordetix.map.Animation;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.midp.app.AppContext;
import javax.midp.ui.Display;
import javax.midp.ui.Graphics;

import org.robolectric.Robolectric;

import stubs.game.GameServer;

/**
 * Shared set-up of the world job tests. The game canvas shows on a 480x320 screen (the AndroidNew
 * model); the world scripts are modules that record what they are told (see recorder) and may
 * react; the set-up script builds the world through requests 4 to 7 from
 * a map package made here; then the game thread runs, connected by the shipped game_init to the
 * game server's stand-in.
 *
 * Map 0 is 40x30 tiles of 16 pixels. Column 20 is wall (blocked) but for rows 14 and 15; a rock
 * (first table, masked 16x16) stands at 100,200, a two-step torch (second table) at 60,60; exit
 * entry 7 sits at 290,230. Map 1 (version 4) is 20x20 grass. The hero (id 77, "Hero") starts at
 * 290,200 on map 0.
 */
final class WorldFixture {
    static final int GRASS = 0xff00ff00, ROCK = 0xffffff00, HERO = 0xff0000ff;
    static final int HERO_ID = 77, MAP0 = 3, MAP1 = 4;

    static final List<String> RECORDERS = Arrays.asList("game_world", "game_panel", "game_role", "game_exit",
            "game_netplayer", "game_npc");

    static SanguoCanvas canvas;
    static GameServer server;
    /** Per script, what its GameCommand does after recording (given its module and the code so far). */
    static Map<String, BiFunction<ModuleBuilder, Code, Code>> reactions = new HashMap<>();
    private static Thread worker, game;
    private static int runs;

    private WorldFixture() {
    }

    /** The canvas shown, the scripts and the map stored, the world built and the game running. */
    static void start() throws Exception {
        server = GameServer.start(null);
        AppContext.settings().setProperty("Game-Server", server.address());
        Robolectric.buildActivity(PipActivity.class).create();
        PipActivity.screenWidth = 480;
        PipActivity.screenHeight = 320;
        GameUtils.clearValues();
        NetworkTask.pendingRequests.removeAllElements();
        GameState.pendingObjects.removeAllElements();
        GameState.deferredObjects.removeAllElements();
        GameState.rawPackets.removeAllElements();
        MapRenderer.tileCacheStale = true;
        MapRenderer.animations.clear();
        SanguoCanvas.showDebug = false;
        canvas = new SanguoCanvas(Display.getDisplay(SanguoMIDlet.instance));
        SanguoCanvas.display.setCurrent(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        // game_init, the first script, connects to the stand-in and holds the world's update
        waitFor("the connection", () -> NetworkTask.activeConnection != null);
        GameVm.reset();
        GameVm.etfState = -1;
        GameState.reset();
        SanguoCanvas.requestManager.clearAll();
        SanguoMIDlet.started = true;
        worker = new Thread(SanguoCanvas.requestManager);
        worker.start();

        // the panel script puts the world in play (stage 3) once a map is in (15010)
        BiFunction<ModuleBuilder, Code, Code> panel = reactions.get("game_panel");
        reactions.put("game_panel", (module, code) -> {
            code.local(1).push(15010).equal().when(new Code(0).push(3).call(21817, 1, false));
            return panel == null ? code : panel.apply(module, code);
        });
        for (int i = 0; i < RECORDERS.size(); i++) {
            store(RECORDERS.get(i), recorder(i + 1, reactions.remove(RECORDERS.get(i))));
        }
        for (int i = 2; i < RECORDERS.size(); i++) {
            GameVm.load(RECORDERS.get(i), (byte) 0, true);
        }
        SanguoCanvas.resourceLoader.addResource("t_map", 1, mapPackage());
        GameUtils.putValue("t_names", new Object[0]);
        GameUtils.putValue("t_types", new int[0]);
        // near 100, active 80, hit 40, target 150, sync 16, lead 0, step 0, send every 200 ms
        // (long range 1000), forced sync 5 s, timeout 3 s, players kept 60 s, text delay 1 and life
        // 1 s, minimum parts 1
        GameUtils.putValue("t_metrics", new int[] {100, 80, 40, 150, 16, 0, 0, 200, 1000, 5000, 3000, 60000, 1, 1000, 1, 0, 0, 0, 0, 0, 0, 0});
        PacketBuffer role = new PacketBuffer(1);
        role.writeInt(HERO_ID);
        role.writeString("Hero");
        role.writeByte((byte) 0);
        role.writeInt(1);
        role.writeInt(2);
        role.writeInt(-1);
        role.writeInt(0);
        GameUtils.putValue("t_role", role);
        PacketBuffer colors = new PacketBuffer(1);
        int[] table = new int[32];
        table[1] = 0x00ff00;
        table[2] = 0xff0000;
        colors.writeIntArray(table);
        // base colour (pixels drawn as they are), colour step every 5 frames over 2 colours, dots
        // of 3, borders, 50 percent, the minimap's right edge 470 and top 10, a bar of 2
        colors.writeIntArray(new int[] {0xff000000, 5, 2, 3, 0xffffff, 0x808080, 0, 50, 0, 0, 0, 0, 470, 10, 0, 2, 0x00ffff, 0x00ffff});
        GameUtils.putValue("t_color", colors);

        ModuleBuilder setup = new ModuleBuilder(9);
        Code init = new Code(0).push(0).push(setup.atom("t_names")).call(4101, 1, true).push(0)
                .push(setup.atom("t_types")).call(4101, 1, true).push(setup.atom("t_metrics")).call(4101, 1, true)
                .call(4865, 5, false).push(setup.atom("t_r4")).push(4).push(0).call(4870, 2, true).call(4097, 2, false).ret();
        Code enter = new Code(0).call(4610, 0, true).push(setup.atom("game_role_create"))
                .push(setup.atom("t_role")).call(4101, 1, true).call(4614, 3, false)
                .push(setup.atom("t_color")).call(4101, 1, true).call(21766, 1, false)
                .push(0).push(0).push(290).push(200).call(21776, 4, false).push(0).call(12291, 1, false)
                .call(161, 0, true).call(4919, 1, false)
                .push(5).push(0).call(4870, 2, false).push(6).push(setup.atom("t_map")).call(4870, 2, false)
                .push(setup.atom("t_r7")).push(7).push(0).call(4870, 2, true).call(4097, 2, false).ret();
        BeamVm vm = run("t_setup", setup, init, enter);
        requestDone(GameUtils.getInt("t_r4"));
        vm.callExport("Enter", null);
        requestDone(GameUtils.getInt("t_r7"));

        PlayerRole hero = GameState.hero;
        hero.addAnimation(look(HERO), 0, 1);
        hero.setPathing(true);
        hero.setActive(true);
        hero.setVisible(true);
        hero.setSavedPosition(new int[] {HERO, HERO});
        game = new Thread(canvas);
        game.start();
    }

    /** Stops the game thread and the request worker, then lets the stand-in go. */
    static void stop() throws Exception {
        SanguoMIDlet.started = false;
        if (game != null) {
            stopGame();
        }
        if (worker != null) {
            worker.join(3000);
        }
        game = null;
        worker = null;
        NetworkTask.releaseConnection();
        server.close();
        // later tests in this sandbox start without this world
        GameState.reset();
        GameState.worldState = null;
        SanguoCanvas.world = null;
        SanguoCanvas.showDebug = false;
        MapRenderer.showMinimap = false;
    }

    /** Loads a module of init, five empty functions and, if given, the export Enter. */
    static BeamVm run(String name, ModuleBuilder module, Code init, Code enter) throws IOException {
        module.function(init);
        for (int i = 1; i < 6; i++) {
            module.function(new Code(0).ret());
        }
        if (enter != null) {
            module.function(enter).export("Enter", 6);
        }
        store(name, module);
        GameVm.load(name, (byte) 0, true);
        return GameVm.getByName(name).getEngine();
    }

    /** Runs code once, as the init of a new script module; build gets the module for atoms. */
    static BeamVm script(Function<ModuleBuilder, Code> build) throws IOException {
        ModuleBuilder module = new ModuleBuilder(20 + runs % 50);
        return run("t_run" + runs++, module, build.apply(module).ret(), null);
    }

    private static void store(String name, ModuleBuilder module) throws IOException {
        SanguoCanvas.resourceLoader.addResource(name + ".etf", 1, module.etf());
    }

    /**
     * A world script that records each GameCommand (command, argument, the object told) and each
     * RefreshTeamPanel (unit id, the unit, the packet) in a Vector, then runs its reaction if any.
     */
    private static ModuleBuilder recorder(int id, BiFunction<ModuleBuilder, Code, Code> reaction) {
        ModuleBuilder module = new ModuleBuilder(id);
        Code command = record(1, 2, 0);
        if (reaction != null) {
            command = reaction.apply(module, command);
        }
        module.function(new Code(0).call(145, 0, true).setGlobal(0)
                .push(module.atom("t_rec" + id)).global(0).call(4102, 2, false).ret());
        for (int i = 1; i < 6; i++) {
            module.function(new Code(0).ret());
        }
        module.function(command.ret()).export("GameCommand", 6);
        module.function(record(2, 1, 0).ret()).export("RefreshTeamPanel", 7);
        return module;
    }

    /** Appends the int argument boxed, then the objects of the two references. */
    private static Code record(int number, int object, int other) {
        return new Code(0).global(0).local(number).call(179, 1, true).call(147, 2, false)
                .global(0).local(object).call(147, 2, false).global(0).local(other).call(147, 2, false);
    }

    /** What the script recorded, as triples. */
    private static Vector recorded(String script) {
        return (Vector) GameUtils.getValue("t_rec" + (RECORDERS.indexOf(script) + 1));
    }

    /**
     * The last recording of command by the script: {argument, object told}, or null when there was
     * none.
     */
    static Object[] last(String script, int command) {
        Vector triples = recorded(script);
        synchronized (triples) {
            for (int i = triples.size() - 3; i >= 0; i -= 3) {
                if (new Integer(command).equals(triples.elementAt(i))) {
                    return new Object[] {triples.elementAt(i + 1), triples.elementAt(i + 2)};
                }
            }
        }
        return null;
    }

    /** A unit of kind at x,y on map 0, as the stand-in announces it (114, then 194's position). */
    static Actor unit(int kind, int id, int x, int y) throws Exception {
        server.send(kind == 1 ? GameServer.packet(114, (byte) 1, id, id)
                : GameServer.packet(114, (byte) kind, id, id, (short) 0));
        server.send(GameServer.packet(194, (byte) (0x80 | kind), id, (short) MAP0, (short) x, (short) y));
        waitFor("unit " + id, () -> GameState.getObjectById(id) != null && GameState.getObjectById(id).body.getX() == x);
        frames(2);
        return GameState.getObjectById(id);
    }

    /** Waits until the game thread has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int until = SanguoCanvas.frameCounter + n;
        waitFor(n + " frames", () -> SanguoCanvas.frameCounter >= until);
    }

    static void requestDone(int id) throws InterruptedException {
        waitFor("request " + id, () -> SanguoCanvas.requestManager.isDone(id));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses (down true) or releases an Android key on the game surface. */
    static void key(int keyCode, boolean down) {
        surface().dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
    }

    static void touch(int action, int x, int y) {
        surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static View surface() {
        return canvas.getView().findViewById(10000);
    }

    /**
     * Stops the game thread after the frame it is in, so that what it rebuilds each frame (such as
     * the map's render list) can be read whole. Each frame starts by setting the flag again, so it
     * is cleared until the thread is gone.
     */
    static void stopGame() throws InterruptedException {
        waitFor("the game thread to stop", () -> {
            SanguoMIDlet.started = false;
            return !game.isAlive();
        });
    }

    /** What the canvas paints, on a 480x320 bitmap, with the game thread stopped first. */
    static Bitmap paint() throws Exception {
        stopGame();
        Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        canvas.paint(new Graphics(screen));
        return screen;
    }

    /** A body of one colour, a 12x12 square whose bottom centre is the actor's position. */
    static Animation look(int color) throws IOException {
        Animation look = new Animation("look");
        look.setResource(new SpriteGroup(new Sprite[] {new Sprite(png(12, 12, color))},
                group(new int[] {command(-6, -12)}, new int[] {1}, "unit")));
        return look;
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** A command of format 0: sprite 0, frame 0, at x,y. */
    private static int command(int x, int y) {
        return (x & 511) << 9 | y & 511;
    }

    /** A SpriteGroup of one command list; parts[i] is the part entries' count (list 0, step x 4). */
    static byte[] group(int[] commands, int[] parts, String sprite) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(commands.length);
        for (int i = 0; i < commands.length; i++) {
            out.writeInt(commands[i]);
        }
        out.writeByte(parts.length);
        for (int i = 0; i < parts.length; i++) {
            out.writeByte(parts[i]);
            for (int j = 0; j < parts[i]; j++) {
                out.writeInt((j * 4 & 1023) << 14 | 1);
            }
        }
        out.writeByte(1);
        out.writeUTF(sprite);
        return bytes.toByteArray();
    }

    /** The map package, in the layout map.ResourceLoader reads. */
    static byte[] mapPackage() throws IOException {
        byte[][] cells = new byte[30][40];
        for (int row = 0; row < 30; row++) {
            cells[row][20] = (byte) (row == 14 || row == 15 ? 0 : 1);
        }
        byte[] lookup = new byte[512];
        lookup[256] = 1 << 1;
        lookup[257] = 1 | 2 << 1;
        ByteArrayOutputStream masks = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(masks);
        out.writeShort(2);
        out.writeShort(2);
        out.writeInt(0);
        out.writeInt(16 << 16 | 16);
        out.writeShort(0);
        return archive("header", new byte[] {0, 16, 0, 16, 0, 16, 0, 16},
                "map0", map(MAP0, "Town|east", cells, new int[] {7, 290, 230}, new int[] {0, 100, 200}, new int[] {1, 60, 60}),
                "map1", map(MAP1, "Field", new byte[20][20], new int[0], new int[0], new int[0]),
                "tiles", png(16, 16, GRASS), "lookup", lookup,
                "scenery", group(new int[] {command(0, 0)}, new int[] {1, 2}, "rock"), "rock", png(16, 16, ROCK),
                "masks", masks.toByteArray());
    }

    /** MapData.load's layout; entries and the first two tables as triples. */
    private static byte[] map(int version, String name, byte[][] cells, int[] exits, int[] first, int[] second)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(version);
        out.writeUTF(name);
        out.writeShort(cells[0].length * 16);
        out.writeShort(cells.length * 16);
        out.writeByte(exits.length / 3);
        for (int i = 0; i < exits.length; i += 3) {
            out.writeShort(exits[i]);
            out.writeShort(exits[i + 1]);
            out.writeShort(exits[i + 2]);
            out.writeInt(0);
            out.writeUTF("gate");
            out.writeShort(16);
            out.writeShort(16);
        }
        out.writeByte(4);
        out.writeByte(0);
        for (int row = 0; row < cells.length; row++) {
            out.write(cells[row]);
        }
        int[][] tables = {first, second, {}};
        for (int t = 0; t < 3; t++) {
            out.writeByte(2);
            out.writeByte(0);
            out.writeShort(tables[t].length / 3);
            for (int i = 0; i < tables[t].length; i++) {
                out.writeShort(tables[t][i]);
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] archive(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("t_map");
        out.writeInt(1);
        out.writeShort(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeUTF((String) entries[i]);
        }
        for (int i = 1; i < entries.length; i += 2) {
            out.writeInt(((byte[]) entries[i]).length);
            out.write((byte[]) entries[i]);
        }
        return bytes.toByteArray();
    }
}
