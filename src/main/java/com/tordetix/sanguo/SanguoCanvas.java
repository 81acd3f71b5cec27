/*
 * Runs the game's fixed-rate loop and screen: run ticks roughly every 80 ms, and each tick either
 * performs a reset requested through setPhase or calls update, then flushGraphics and repaint,
 * then handles a limited number of queued unit messages. update sends pings, drains network
 * packets into handlePacket, advances the VM, timers, world, animations and overlays, and turns
 * pointer events into game commands. The pointer callbacks pack coordinates into ints, and update
 * decodes them and resets them to Integer.MIN_VALUE. paint draws the world, the VM layers, a
 * flashing border effect, a fill overlay and debug text, centring everything in an area of at most
 * 1280x800. Nearly all state is static and shared across these methods.
 */
package com.tordetix.sanguo;

import java.util.Hashtable;

import com.tordetix.map.Animation;
import com.tordetix.map.ParticleEmitter;
import com.tordetix.map.ResourceCache;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sprite.Sprite;
import com.tordetix.storage.RequestManager;
import com.tordetix.storage.ResourceLoader;
import com.tordetix.core.Timer;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.Hud;
import com.tordetix.widget.Panel;
import javax.midp.ui.Display;
import javax.midp.ui.Font;
import javax.midp.ui.GameCanvas;
import javax.midp.ui.Graphics;

public class SanguoCanvas extends GameCanvas implements Runnable {
    public static int nearRange;
    public static int activeRange;
    public static int hitRange;
    public static int targetRange;
    public static int syncDistance;
    public static int leadDistance;
    public static int steeringStep;
    public static int sendInterval;
    public static int longSendInterval;
    public static int forcedSyncInterval;
    public static int syncTimeout;
    public static int netPlayerTimeout;
    public static int textDelay;
    public static int textLifetime;
    public static int minPartCount;
    public static int outlineMode;
    public static int glyphBaseFrame;
    public static int digitBaseFrame;
    public static int digitStyleFrames;
    public static int counterW;
    public static int counterX;
    public static boolean lowPowerMode;
    public static int screenWidth;
    // Pending pointer events: x in the low 15 bits, y above; a negative value means none pending
    static int pressPos = Integer.MIN_VALUE;
    static int dragPos = Integer.MIN_VALUE;
    static int releasePos = Integer.MIN_VALUE;
    static int cursorX;
    static int cursorY;
    public static boolean touchPressed;
    public static boolean touchDragged;
    public static boolean touchReleased;
    static int releaseX;
    static int releaseY;
    public static boolean flagAA;
    public static int fillRgb;
    public static int fillStart;
    public static int fillTarget;
    public static int fillStep;
    public static int fillMax;
    public static int fillValue;
    public static int fillCount;
    public static int scrollInterval;
    public static int scrollLoops;
    public static int scrollIndex;
    public static int scrollLoop;
    public static GameState world;
    public static int screenHeight;
    private static boolean frameReady;
    public static int deviceWidth;
    public static int deviceHeight;
    public static SanguoCanvas instance;
    public static Display display;
    public static int frameCounter;
    public static long updateTime;
    public static long logicTime;
    public static String lastError;
    public static Animation[] animations;
    public static Animation[] otherAnimations;
    public static Sprite sprite;
    public static boolean letterboxed = false;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int avgFrameTime = 80;
    public static int frameTimeSum = 0;
    /**
     * Ring buffer of the last 1000 accepted frame durations; frameTimeSum is its running total and
     * avgFrameTime is that total divided by 1000, capped at 160.
     */
    public static int[] frameTimes = new int[1000];
    public static int frameTimeIndex = 0;
    /**
     * run clears this at the start of every frame and records the frame's duration at the end only
     * if something set it during that frame.
     */
    public static boolean recordFrames = false;
    public static boolean paused = false;
    /**
     * Set by setPhase and checked by run, so the reset runs at the start of a frame instead of
     * inside the caller.
     */
    private static boolean restartPending = false;
    /**
     * resetAll reads this: in phase 3 it keeps the network connection and only partly clears the
     * VM; in phase 1 it also clears GameUtils values unless the model is AndroidSmall.
     */
    public static int phase = 0;
    public static int tickOffset = 0;
    public static Hashtable cachedNames = new Hashtable<>();
    /**
     * Flashing-border effect read by paint: [0] and [1] are the two colours, [2] the border
     * thickness in pixels, [3] the frames between colour flips, [4] the flip limit, [5] the active
     * flag and [6] the flip counter.
     */
    public static int[] effectData = null;
    /**
     * Message types present as keys go straight to world.handleMessage; any other type goes
     * through GameVm.dispatchAll first.
     */
    public static Hashtable handledTypes = new Hashtable<>();
    public static int idleTickLimit = 100;
    public static int maxShownPlayers = 20;
    public static int countAC = 0;
    public static boolean fillActive = false;
    /**
     * drawFillBuffer reads this with a row length of screenWidth over screenHeight rows, so it
     * needs at least screenWidth * screenHeight entries.
     */
    public static int[] fillPixels = null;
    public static boolean scrolling = false;
    /**
     * Flat list of scroll positions as (x, y) pairs: entry 2k is x and entry 2k + 1 is y.
     */
    public static int[] scrollData = null;
    public static ParticleEmitter emitter = null;
    public static ResourceLoader resourceLoader = new ResourceLoader();
    public static RequestManager requestManager = new RequestManager();
    public static boolean initializing = false;
    public static int slideLimit = 10;
    public static int slideStep = 1;
    public static boolean mapLocked = false;
    public static long lastTimeAK = 0L;
    public static boolean inFrame = false;
    /**
     * When this is 1, run sets initializing at the start of every frame, so packet draining, world
     * updates and world drawing are skipped for as long as it stays 1.
     */
    public static int pendingFrame = 0;
    public static boolean flagAN = false;
    /**
     * builtFrames and drawnFrames are shown by the debug overlay and reset to zero right after
     * each display, so they count events since the previous paint.
     */
    public static int drawnFrames = 0;
    public static int builtFrames = 0;
    public static short[][] tileGrid = (short[][]) null;
    public static final int[] debugKeySequence = {4, 3, 2, 1, 49, 50, 51};
    public static int debugKeyIndex = 0;
    public static boolean showDebug = false;
    /**
     * Long-press state for key code 42: keyPressed starts the count, update adds one per frame,
     * and keyReleased decides between a long and a short press.
     */
    public static boolean keyHeld = false;
    public static int keyHoldTicks = 0;
    public static boolean longPressFired = false;
    private static int lastPressX = -1;
    private static int lastPressY = -1;
    /**
     * Time of the last ping sent, by GameUtils.now(); update sends another ping 15000 ms later,
     * and the ping reply's latency is measured from it.
     */
    public long lastPingTime;
    /**
     * Holds the packet being dispatched while handlePacket runs a non-ping message; the finally
     * block sets it back to null even if handling throws.
     */
    public PacketBuffer currentPacket;

    public SanguoCanvas(Display display) {
        super(false);
        setFullScreenMode(true);

        SanguoCanvas.display = display;
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Some reported heights are raised to a standard height for that width, e.g. a 240x260
        // screen is treated as 240x320; deviceHeight below still takes the raw reported height.
        if (screenWidth == 320) {
            if (screenHeight < 200) {
                screenHeight = 240;
            }
        } else if (screenWidth == 240) {
            if (screenHeight < 280) {
                screenHeight = 320;
            }
        } else if (screenWidth == 176) {
            if (screenHeight < 192) {
                screenHeight = 208;
            }
        }

        deviceWidth = getWidth();
        deviceHeight = getHeight();
        // Larger screens are capped and centred. For example, a 1920x1080 device gets a 1280x800
        // area with offsetX (1920 - 1280) / 2 = 320 and offsetY (1080 - 800) / 2 = 140.
        if (screenWidth > 1280) {
            screenWidth = 1280;
            letterboxed = true;
        }
        if (screenHeight > 800) {
            screenHeight = 800;
            letterboxed = true;
        }
        offsetX = letterboxed ? (deviceWidth - screenWidth) / 2 : 0;
        offsetY = letterboxed ? (deviceHeight - screenHeight) / 2 : 0;
        Panel.maxWidth = screenWidth;
        Panel.maxHeight = screenHeight;
        GameUtils.putInt("varDebugModel", 0);
        init();
    }

    /**
     * Tears down loaders, caches, VM state, game state and keys so that init can rebuild them. It
     * is called from restart on the game loop's thread.
     */
    public static void resetAll() {
        requestManager.clearAll();
        resourceLoader.flush();
        if (phase != 3) {
            ResourceCache.clearAll();
            GameVm.reset();
        } else {
            ResourceCache.clearAll();
            GameVm.clearOthers("ui_update");
        }
        GameState.reset();
        Hud.update();
        NetworkTask.resetKeys();
        if (phase != 3) {
            NetworkTask.releaseConnection();
        }
        // getModel depends only on screenWidth and screenHeight, so on 240x320 and 320x240 screens
        // the stored values survive a phase 1 reset.
        if (phase == 1 && !getModel().equals("AndroidSmall")) {
            GameUtils.clearValues();
            System.gc();
        }
    }

    /**
     * Only records the phase; the reset itself happens on the game thread at the next frame, where
     * restartPending triggers restart.
     */
    public static void setPhase(int phase) {
        restartPending = true;
        SanguoCanvas.phase = phase;
    }

    public static void setPaused(boolean paused) {
        SanguoCanvas.paused = paused;
    }

    /**
     * Clears the flag before resetting, so run does not repeat the reset on the next frame even if
     * this one throws, because run catches the throwable.
     */
    public static void restart() {
        restartPending = false;
        resetAll();
        init();
    }

    public static void drawFillBuffer(Graphics g) {
        // The final true argument makes drawRGB use each pixel's alpha byte, so the overlay blends
        // with what was painted beneath it.
        g.drawRGB(fillPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
    }

    public static void setTouchPressed(boolean flag) { touchPressed = flag; }
    public static void setTouchDragged(boolean flag) { touchDragged = flag; }
    public static void setCursorX(int x) { cursorX = x; }
    public static void setCursorY(int y) { cursorY = y; }
    public static void setReleaseX(int x) { releaseX = x; }
    public static void setReleaseY(int y) { releaseY = y; }
    public static void setTouchReleased(boolean flag) { touchReleased = flag; }
    public static int getCursorX() { return cursorX; }
    public static int getCursorY() { return cursorY; }
    public static int getReleaseX() { return releaseX; }
    public static int getReleaseY() { return releaseY; }
    public static boolean isTouchPressed() { return touchPressed; }
    public static boolean isTouchReleased() { return touchReleased; }

    /**
     * Matches exact sizes only: for example, 480x320 gives "Android", while 800x480, or any size
     * not listed, gives "AndroidLarge".
     */
    public static String getModel() {
        if ((screenWidth == 240 && screenHeight == 320)
                || (screenWidth == 320 && screenHeight == 240)) {
            return "AndroidSmall";
        }
        if ((screenWidth == 480 && screenHeight == 320)
                || (screenWidth == 320 && screenHeight == 480)) {
            return "Android";
        }
        return "AndroidLarge";
    }

    public static String getJvmCode() {
        String platform = System.getProperty("microedition.platform");
        // Falls back to the size-based model name when the platform property is absent.
        return platform == null ? getModel() : platform;
    }

    /**
     * Strips at most one leading and one trailing double quote, so "\"abc\"" becomes abc. A lone
     * "\"" loses its only character to the first strip, and the second check then finds nothing to
     * remove, giving "".
     */
    public static String getChannelCode() {
        String code = System.getProperty("ChannelCode");
        if (code == null) {
            return "";
        }
        if (code.startsWith("\"")) {
            code = code.substring(1);
        }
        if (code.endsWith("\"") && code.length() > 0) {
            code = code.substring(0, code.length() - 1);
        }
        return code;
    }

    /**
     * Classifies by size ranges in either orientation. 240x320 gives AndroidSmall; 480x320 gives
     * AndroidNew, since 480 is in [450, 1000) and 320 is in [320, 480); 800x480 fails both tests
     * because the height is not below 480, so it gives AndroidLargeNew.
     */
    public static String getUiModel() {
        if ((screenWidth >= 240 && screenWidth < 320 && screenHeight >= 320 && screenHeight < 450)
                || (screenWidth >= 320 && screenWidth < 450 && screenHeight >= 240 && screenHeight < 320)) {
            return "AndroidSmall";
        }
        if ((screenWidth >= 450 && screenWidth < 1000 && screenHeight >= 320 && screenHeight < 480)
                || (screenWidth >= 320 && screenWidth < 480 && screenHeight >= 450 && screenHeight < 1000)) {
            return "AndroidNew";
        }
        return "AndroidLargeNew";
    }

    public static String getVersion() {
        String version = SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
        // Falls back to a fixed version string when the MIDlet-Version property is missing.
        return version == null ? "3.3.4" : version;
    }

    public static void init() {
        try {
            // While this is true, update skips packet draining and world updates, and paint skips
            // drawing the world. run clears it at the end of the frame.
            initializing = true;
            GameUtils.putValue("varModel", getModel());
            GameUtils.putValue("varVersion", getVersion());
            GameUtils.putValue("varUIModel", getUiModel());
            GameUtils.putValue("varJVMCode", getJvmCode());
            GameUtils.putValue("varChannelCode", getChannelCode());
            GameUtils.putValue("varMenuConfig", "");
            GameUtils.putValue("varVersionShow", "3.3.4");
            // Large UIs scale their font sizes by width. 1280 wide gives 24/25/26, while 960x540
            // is not above 960 but is above 854 with a height under 640, so it gives 20/21/22.
            // Only the smaller UIs set Config.defaultLimit.
            if (getUiModel().equals("AndroidLargeNew")) {
                if (screenWidth > 960) {
                    Font.SIZE_SMALL = 24;
                    Font.SIZE_MEDIUM = 25;
                    Font.SIZE_LARGE = 26;
                } else if (screenWidth > 854) {
                    if (screenHeight < 640) {
                        Font.SIZE_SMALL = 20;
                        Font.SIZE_MEDIUM = 21;
                        Font.SIZE_LARGE = 22;
                    } else {
                        Font.SIZE_SMALL = 22;
                        Font.SIZE_MEDIUM = 23;
                        Font.SIZE_LARGE = 24;
                    }
                } else {
                    Font.SIZE_SMALL = 20;
                    Font.SIZE_MEDIUM = 22;
                    Font.SIZE_LARGE = 24;
                }
            } else {
                Font.SIZE_SMALL = 12;
                Font.SIZE_MEDIUM = 14;
                Font.SIZE_LARGE = 16;
                Config.defaultLimit = 45;
            }
            GameUtils.putValue("varRevision", "PiP");
            GameUtils.putInt("varRestrictIP", 0);
            // Refilling every slot with 80 makes frameTimeSum 80000, matching the initial 80 ms
            // average; frameTimeIndex keeps its old position.
            frameTimeSum = 0;
            frameCounter = 0;
            for (int i = 0; i < frameTimes.length; i++) {
                frameTimes[i] = 80;
                frameTimeSum += 80;
            }
            // The loader is started, "game_init" is loaded and "ui_update" is brought to the top
            // last. Any exception is only printed, and initializing stays true until run's finally
            // clears it.
            resourceLoader.start();
            GameVm.load("game_init", (byte) 1, true);
            GameVm.moveToTop("ui_update");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void pointerPressed(int pointerX, int pointerY) {
        // Stores coordinates relative to the letterboxed area, x in bits 0-14 and y from bit 15.
        // For example, (100, 200) packs to 100 | 200 << 15 = 6553700, which update decodes back to
        // x 100 and y 200.
        pressPos = pointerX - offsetX;
        pressPos |= (pointerY - offsetY) << 15;
    }

    @Override
    protected void pointerDragged(int pointerX, int pointerY) {
        dragPos = pointerX - offsetX;
        dragPos |= (pointerY - offsetY) << 15;
    }

    @Override
    protected void pointerReleased(int pointerX, int pointerY) {
        releasePos = pointerX - offsetX;
        releasePos |= (pointerY - offsetY) << 15;
    }

    /**
     * Key 42 only starts the long-press timer here; every other key is forwarded at once, and on
     * the two newer UI models the "InsideDirRectKey" value is reset to 0.
     */
    @Override
    protected void keyPressed(int keyCode) {
        if (keyCode == 42) {
            if (!keyHeld) {
                keyHoldTicks = 0;
                keyHeld = true;
            }
        } else {
            NetworkTask.pressKey(keyCode);
            if (getUiModel().equals("AndroidNew") || getUiModel().equals("AndroidLargeNew")) {
                GameUtils.putInt("InsideDirRectKey", 0);
            }
        }
    }

    /**
     * A release of key 42 before the long press fired is sent as a short press followed by a
     * key-bit clear. After a long press it only resets the flag. The clear after the if runs for
     * every key.
     */
    @Override
    protected void keyReleased(int keyCode) {
        if (keyCode == 42) {
            keyHeld = false;
            if (longPressFired) {
                longPressFired = false;
            } else {
                NetworkTask.pressKey(keyCode);
                NetworkTask.clearKeyBit(keyCode);
            }
        }
        NetworkTask.clearKeyBit(keyCode);
    }

    /**
     * Ignores samples outside 80 to 240 ms. Each accepted sample is added to the total, and the
     * entry at the next index, the one the next sample will overwrite, is subtracted. Starting
     * from all 80s, a 100 ms sample at index 0 gives 80000 + 100 - 80 = 80020, an average of 80.
     */
    private static void recordFrameTime(int ms) {
        if (ms <= 240 && ms >= 80) {
            frameTimes[frameTimeIndex] = ms;
            frameTimeSum += frameTimes[frameTimeIndex];
            frameTimeIndex++;
            if (frameTimeIndex >= 1000) {
                frameTimeIndex = 0;
            }
            frameTimeSum -= frameTimes[frameTimeIndex];
            avgFrameTime = frameTimeSum / 1000;
            if (avgFrameTime > 160) {
                avgFrameTime = 160;
            }
        }
    }

    // Fills the overlay with one colour whose alpha moves from fillStart toward fillTarget, repeated fillMax times
    public static void updateFill() {
        int length = fillPixels.length;
        int rgb = fillRgb;
        // The alpha goes in the top byte. The pixels are written before the step, so a run from 0
        // to 255 in steps of 51 shows 0, 51, 102, 153, 204 and 255, and the next value, 306, ends
        // the pass.
        int argb = fillValue << 24 | rgb;
        for (int i = 0; i < length; i++) {
            fillPixels[i] = argb;
        }
        boolean rising = true;
        // Equal start and target count as rising, so the value only grows.
        if (fillStart > fillTarget) {
            rising = false;
        }
        if (rising) {
            fillValue += fillStep;
        } else {
            fillValue -= fillStep;
        }
        if (rising && fillValue > fillTarget || !rising && fillValue < fillTarget) {
            fillCount++;
            // After fillMax passes the overlay is turned off and the buffer dropped, and paint
            // stops drawing it because it checks fillActive. Otherwise the alpha restarts from
            // fillStart.
            if (fillCount >= fillMax) {
                fillActive = false;
                fillPixels = null;
            } else {
                fillValue = fillStart;
            }
        }
    }

    // Steps the map view through the (x, y) pairs in scrollData, repeated scrollLoops times
    public static void updateScroll() {
        // Advances one pair every scrollInterval frames. With scrollData {0, 0, 16, 0} the view
        // goes to (0, 0), then (16, 0), and then the loop count grows. The view position is still
        // updated only when a map view exists.
        if (frameCounter % scrollInterval == 0) {
            int count = scrollData.length >> 1;
            if (GameState.mapView != null) {
                GameState.mapView.scrollX = scrollData[scrollIndex << 1];
                GameState.mapView.scrollY = scrollData[(scrollIndex << 1) + 1];
            }
            scrollIndex++;
            if (scrollIndex >= count) {
                scrollLoop++;
                if (scrollLoop >= scrollLoops) {
                    scrolling = false;
                    scrollData = null;
                } else {
                    scrollIndex = 0;
                }
            }
        }
    }

    public void handlePacket(PacketBuffer packet) {
        // Type 102 is the ping reply: its first int is skipped and its second syncs the clock. A
        // latency of 1500 ms, for example, falls in the under-2000 band and gives level 1.
        if (packet.msgType == 102) {
            packet.readInt();
            NetworkTask.syncClock(packet.readInt());
            long latency = GameUtils.now() - lastPingTime;
            if (latency < 1000L) {
                Stats.latencyLevel = 0;
            } else if (latency < 2000L) {
                Stats.latencyLevel = 1;
            } else if (latency < 4000L) {
                Stats.latencyLevel = 2;
            } else {
                Stats.latencyLevel = 3;
            }
        } else {
            currentPacket = packet;
            try {
                if (handledTypes.containsKey(new Integer(packet.msgType))) {
                    world.handleMessage();
                } else {
                    // After the VM has seen the packet, a packet left without hasTag is rewound
                    // and also given to the world, so the world reads it from the start.
                    GameVm.dispatchAll(packet);
                    if (!packet.hasTag) {
                        packet.rewind();
                        world.handleMessage();
                    }
                }
            } finally {
                currentPacket = null;
            }
        }
    }

    public void update() {
        try {
            long now = GameUtils.now();
            // A ping goes out only while a connection exists and at most once every 15000 ms;
            // handlePacket times the 102 reply against lastPingTime.
            if (NetworkTask.activeConnection != null && now > lastPingTime + 15000L) {
                PacketBuffer ping = new PacketBuffer(101);
                ping.writeInt(NetworkTask.getSyncedTime());
                NetworkTask.sendRequest(ping);
                lastPingTime = now;
            }
            resourceLoader.poll();
            // During initialization incoming packets stay queued in pendingRequests until the
            // first frame that is not initializing.
            if (!initializing) {
                drainPackets();
            }
            GameVm.update();
            Timer.tick();
            // The VM and timers keep ticking while paused or initializing; only the world, camera
            // clamping and queued cache dispatch stop.
            if (!paused && !initializing) {
                world.update();
                GameState.clampCamera();
                ResourceCache.dispatchQueued();
            }
            if (animations != null) {
                for (int i = 0; i < animations.length; i++) {
                    animations[i].advance();
                }
            }
            if (fillActive) {
                updateFill();
            }
            if (scrolling) {
                updateScroll();
            }
            if (emitter != null) {
                emitter.update();
            }
            if (keyHeld) {
                keyHoldTicks++;
                // keyHoldTicks reaches 7 on the seventh frame after the press, about 560 ms at 80
                // ms frames. restoreTarget fires only once per hold, and only in stage 3 with a
                // hero present.
                if (keyHoldTicks > 6 && !longPressFired) {
                    longPressFired = true;
                    if (GameState.worldState != null
                            && GameState.worldState.stage == 3
                            && GameState.hero != null) {
                        GameState.hero.restoreTarget();
                    }
                }
            }
            int sx;
            int sy;
            int[] cell;
            // A pending event is any non-negative value. The mask 0x3fffffff before the shift
            // keeps y to bits 15-29. Presses, releases and drags are handled in that order within
            // a frame, so a release is sent before a drag that arrived in the same frame.
            if ((pressPos >> 31) == 0) {
                sx = pressPos & 0x7fff;
                sy = (pressPos & 0x3fffffff) >> 15;
                // Each command carries the screen point, the camera position and the first seven
                // values returned by hitTest, so hitTest must return at least seven entries.
                cell = GameScreen.hitTest(sx, sy);
                if (GameState.instance != null && GameState.instance.vm != null) {
                    GameState.instance.sendGameCommand(14042, new int[] { sx, sy,
                            GameState.cameraX, GameState.cameraY,
                            cell[0], cell[1], cell[2], cell[3], cell[4], cell[5], cell[6] });
                }
                lastPressX = sx;
                lastPressY = sy;
                if (getUiModel().equals("AndroidNew") || getUiModel().equals("AndroidLargeNew")) {
                    setTouchPressed(true);
                    setTouchReleased(false);
                }
                // Marks the press as consumed; if several presses arrive between two frames, only
                // the last one stored by pointerPressed is seen.
                pressPos = Integer.MIN_VALUE;  // 0x80000000
                if (getUiModel().equals("AndroidNew") || getUiModel().equals("AndroidLargeNew")) {
                    setCursorX(sx);
                    setCursorY(sy);
                }
            }
            if ((releasePos >> 31) == 0) {
                sx = releasePos & 0x7fff;
                sy = (releasePos & 0x3fffffff) >> 15;
                cell = GameScreen.hitTest(sx, sy);
                if (GameState.instance != null && GameState.instance.vm != null) {
                    GameState.instance.sendGameCommand(14044, new int[] { sx, sy,
                            GameState.cameraX, GameState.cameraY,
                            cell[0], cell[1], cell[2], cell[3], cell[4], cell[5], cell[6] });
                }
                releasePos = Integer.MIN_VALUE;
                if (getUiModel().equals("AndroidNew") || getUiModel().equals("AndroidLargeNew")) {
                    setTouchReleased(true);
                    setReleaseX(sx);
                    setReleaseY(sy);
                }
            }
            if ((dragPos >> 31) == 0) {
                sx = dragPos & 0x7fff;
                sy = (dragPos & 0x3fffffff) >> 15;
                cell = GameScreen.hitTest(sx, sy);
                if (GameState.instance != null && GameState.instance.vm != null) {
                    GameState.instance.sendGameCommand(14043, new int[] { sx, sy,
                            GameState.cameraX, GameState.cameraY,
                            cell[0], cell[1], cell[2], cell[3], cell[4], cell[5], cell[6] });
                }
                dragPos = Integer.MIN_VALUE;
                if (getUiModel().equals("AndroidNew") || getUiModel().equals("AndroidLargeNew")) {
                    setTouchDragged(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void paint(Graphics g) {
        NetworkTask.graphics = g;
        g.setFont(NetworkTask.font);
        // On a letterboxed screen the whole device is cleared to black, then drawing is clipped
        // and translated so that (0, 0) is the corner of the centred area.
        if (letterboxed) {
            g.setColor(0);
            g.fillRect(0, 0, deviceWidth, deviceHeight);
            g.setClip(offsetX, offsetY, screenWidth, screenHeight);
            g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
        }
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            boolean frameReady;
            // This local frameReady is separate from the static field. Smaller UIs treat the frame
            // as ready only when Panel.fullScreen is set, while the other UIs ask the VM whether
            // everything is ready.
            if (!getUiModel().equals("AndroidSmall")) {
                frameReady = GameVm.allReady(false);
            } else {
                frameReady = Panel.fullScreen ? true : false;
            }
            // When mapLocked is set, the map view is restored before the world is drawn and
            // released on frames where the world is skipped.
            if (frameReady && !initializing) {
                if (mapLocked && GameState.mapView != null) {
                    GameState.mapView.restore();
                }
                world.draw(g, 0, 99);
            } else {
                if (mapLocked && GameState.mapView != null) {
                    GameState.mapView.release();
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (emitter != null) {
                emitter.draw(g);
            }
            // Layers are drawn in order: world layers 0-99, the emitter, VM layers 0-99, then
            // world-state layers 100-999, so higher ranges cover lower ones.
            GameVm.paintAll(g, 0, 99);
            if (GameState.worldState != null) {
                GameState.worldState.drawAll(g, 100, 999);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (effectData != null) {
                // The border flashes only while the frame is not ready; a ready frame cancels it.
                // With thickness 3, a flip every 2 frames and a limit of 5, a three-pixel border
                // alternates colours until the sixth flip.
                if (frameReady || effectData[5] == 0) {
                    effectData[5] = 0;
                    effectData[6] = 0;
                } else {
                    g.setColor(effectData[effectData[6] % 2]);
                    for (int i = 0; i < effectData[2]; i++) {
                        g.drawRect(i, i, screenWidth - i * 2 - 1, screenHeight - i * 2 - 1);
                    }
                    if (frameCounter % effectData[3] == 0) {
                        effectData[6]++;
                        if (effectData[6] > effectData[4]) {
                            effectData[5] = 0;
                        }
                    }
                }
            }
            if (fillActive) {
                drawFillBuffer(g);
            }
        } catch (Throwable err) {
            // Errors while painting are kept in lastError for the debug overlay instead of being
            // thrown. Without the overlay, lastError is cleared on every paint.
            lastError = err.toString();
        } finally {
            try {
                if (showDebug) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (lastError != null) {
                        GameUtils.drawOutlinedText(g, lastError, 10, screenHeight - NetworkTask.fontHeight * 10, 16777215, 0, 20);
                    }
                    GameUtils.drawOutlinedText(g, " K: " + builtFrames, 10, screenHeight - NetworkTask.fontHeight * 9, 16777215, 0, 20);
                    builtFrames = 0;
                    GameUtils.drawOutlinedText(g, " D: " + drawnFrames, 10, screenHeight - NetworkTask.fontHeight * 8, 16777215, 0, 20);
                    drawnFrames = 0;
                    // the latency level the last ping reply gave
                    GameUtils.drawOutlinedText(g, " L: " + Stats.latencyLevel, 10, screenHeight - NetworkTask.fontHeight * 7, 16777215, 0, 20);
                    GameUtils.drawOutlinedText(g, " N: " + GameState.objects.size(), 10, screenHeight - NetworkTask.fontHeight * 5, 16777215, 0, 20);
                    GameUtils.drawOutlinedText(g, " P: " + logicTime, 10, screenHeight - NetworkTask.fontHeight * 4, 16777215, 0, 20);
                    GameUtils.drawOutlinedText(g, " C: " + updateTime, 10, screenHeight - NetworkTask.fontHeight * 3, 16777215, 0, 20);
                    GameUtils.drawOutlinedText(g, " M: " + Runtime.getRuntime().freeMemory() / 1024L + "K", 10, screenHeight - NetworkTask.fontHeight * 2, 16777215, 0, 20);
                } else {
                    lastError = null;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Takes a snapshot of the pending packets and empties the list while holding its lock, then
     * handles them outside the lock. Packets queued during handling wait for the next frame, and a
     * packet that throws does not stop the ones after it.
     */
    public void drainPackets() {
        PacketBuffer[] packets;
        synchronized (NetworkTask.pendingRequests) {
            packets = new PacketBuffer[NetworkTask.pendingRequests.size()];
            NetworkTask.pendingRequests.copyInto(packets);
            NetworkTask.pendingRequests.removeAllElements();
        }
        for (int i = 0; i < packets.length; i++) {
            PacketBuffer packet = packets[i];
            packets[i] = null;
            try {
                handlePacket(packet);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        long frameStart = GameUtils.now();
        // started becomes false once NetworkTask.disabled is set, so the current frame still
        // finishes before the loop exits and destroyGame runs.
        while (SanguoMIDlet.started) {
            long startMs = NetworkTask.getClockMillis();
            if (pendingFrame == 1) {
                initializing = true;
            }
            SanguoMIDlet.started = !NetworkTask.disabled;
            try {
                recordFrames = false;
                // heldKeys receives the full key bits, then the mask keeps only the odd-numbered
                // bits (1, 3, 5 and so on) of pressedKeys, clearing the even ones every frame.
                NetworkTask.heldKeys = NetworkTask.pressedKeys;
                NetworkTask.pressedKeys &= 0xaaaaaaaaaaaaaaaaL;
                frameStart = GameUtils.now();
                frameReady = true;
                frameCounter++;
                if (restartPending) {
                    restart();
                } else {
                    update();
                    updateTime = GameUtils.now() - frameStart;
                    long logicStart = GameUtils.now();
                    if (isShown() && frameReady) {
                        flushGraphics();
                        repaint();
                    }
                    logicTime = GameUtils.now() - logicStart;
                    // The cast applies before the division, so it is whole milliseconds left in
                    // the 80 ms frame divided by 10. For example, 30 ms of update and 20 ms of
                    // painting give 3 messages, and an overrun still allows 1.
                    int msgBudget = (int) (80L - logicTime - updateTime) / 10;
                    if (msgBudget < 1) msgBudget = 1;
                    for (int i = 0; i < msgBudget; i++) {
                        if (GameState.rawPackets.size() <= 0) break;
                        PacketBuffer msg = (PacketBuffer) GameState.rawPackets.elementAt(0);
                        GameState.rawPackets.removeElementAt(0);
                        // Messages of other types are removed from rawPackets without being
                        // handled.
                        switch (msg.msgType) {
                            case 193: GameUtils.handleUnitEvent(msg); break;
                            case 194: GameUtils.handleUnitState(msg); break;
                            case 195: GameUtils.handleUnitMoveTo(msg); break;
                        }
                    }
                }
            } catch (Throwable err) {
                lastError = err.toString();
            } finally {
                // This runs every frame, so the initializing flag set by init lasts until the end
                // of the first frame after it.
                initializing = false;
                long elapsed = NetworkTask.getClockMillis() - startMs;
                // If the clock went backwards, the frame is measured again from now, so the wait
                // cannot go negative or grow very large.
                if (elapsed < 0L) {
                    elapsed = 0L;
                    startMs = NetworkTask.getClockMillis();
                }
                long sleep = elapsed < 80L ? 80L - elapsed : 1L;
                // Keeps sleeping until 80 ms have passed since startMs, even after a short or
                // interrupted sleep. For example, a 30 ms frame sleeps 50 ms, and if it wakes at
                // 45 ms it sleeps 5 ms more; a 100 ms frame sleeps 1 ms and then leaves the loop.
                while (true) {
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception ignored) {
                    }
                    sleep = 80L - (NetworkTask.getClockMillis() - startMs);
                    if (sleep <= 0L) {
                        break;
                    }
                }
                if (recordFrames) {
                    // The duration is measured from frameStart and includes the sleep, so normal
                    // frames record about 80 ms or more.
                    recordFrameTime((int) (GameUtils.now() - frameStart));
                }
            }
        }
        SanguoMIDlet.destroyGame();
    }
}
