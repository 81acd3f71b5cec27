package com.tordetix.vm;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Add-on script modules found by id (resource "hud" + id + ".etf"). Each runs its own small BeamVm
 * (heap 10, ring 8), whose global writes BeamVm mirrors into savedRegisters; flush stores them and
 * the next load puts them back. The statics are the bridge that hands small payloads to every
 * loaded module by channel: function 2 of a module runs with {channel, values..., data reference}
 * as its arguments. Function 0 runs once on load and function 1 once a frame.
 */
public class Hud {
	/** Channels of the fixed-size payloads; script channels are 0 and up. */
	public static final int PAIR = -1, TRIPLE = -2, TRIPLE_ALT = -3, QUAD = -4, EVENT = -5;
	private static final Hashtable huds = new Hashtable();
	private static final Hashtable texts = new Hashtable();
	private static BeamVm host;
	private static int progress;
	public byte[] savedRegisters;
	private final int id;
	private final BeamVm engine;
	private int flags;
	private int value;

	private Hud(int id, byte[] module) throws IOException {
		this.id = id;
		this.engine = new BeamVm(this);
		this.engine.load(module);
		this.engine.linkModules();
		// A register write stores 4 bytes at the register's index, so the last index needs 3 more.
		this.savedRegisters = new byte[this.engine.xRegs.length + 3];
		byte[] saved = GameUtils.readTaggedRecord("hud" + id, (byte) 0);
		if (saved != null) {
			System.arraycopy(saved, 0, this.savedRegisters, 0, Math.min(saved.length, this.savedRegisters.length));
			for (int reg = 0; reg < this.engine.xRegs.length; reg++) {
				this.engine.xRegs[reg] = GameUtils.readInt(this.savedRegisters, reg);
			}
		}
		this.engine.callFunction(0);
	}

	/**
	 * The module with this id, loaded first when create is set. null when it is not loaded and
	 * cannot be.
	 */
	public static Hud getHandle(int id, boolean create) {
		Integer key = new Integer(id);
		Hud hud = (Hud) huds.get(key);
		if (hud == null && create) {
			try {
				hud = new Hud(id, GameUtils.gunzip(SanguoCanvas.resourceLoader.loadBytes("hud" + id + ".etf")));
				huds.put(key, hud);
			} catch (Exception e) {
				hud = null;
			}
		}
		return hud;
	}

	/** The engine whose GameCommand export hears from the modules (native 16390). */
	public static void attach(BeamVm vm) {
		host = vm;
	}

	/**
	 * Runs every module's function 1. Once the attached engine is no longer game_world's (after a
	 * reset), the modules are stored and dropped instead.
	 */
	public static void update() {
		GameVm world = GameVm.getByName("game_world");
		if (host != null && (world == null || world.getEngine() != host)) {
			flush();
			huds.clear();
			host = null;
		}
		Enumeration all = huds.elements();
		while (all.hasMoreElements()) {
			BeamVm vm = ((Hud) all.nextElement()).engine;
			synchronized (vm) {
				vm.callFunction(1);
			}
		}
	}

	/** Stores the saved registers of every module. */
	public static void flush() {
		Enumeration all = huds.elements();
		while (all.hasMoreElements()) {
			((Hud) all.nextElement()).store();
		}
	}

	public static void setProgress(int percent) {
		progress = percent;
	}

	/** The text a module registered for id (native 16389), else defaultText. */
	public static String lookupString(int id, String defaultText) {
		String text = (String) texts.get(new Integer(id));
		return text != null ? text : defaultText;
	}

	public static void sendRaw(int channel, int first, int second, int third, byte[] data) {
		broadcast(new int[]{channel, first, second, third, 0}, data);
	}

	public static void sendRaw(int channel, byte[] data) {
		broadcast(new int[]{channel, 0}, data);
	}

	public static void sendPair(int first, int second) {
		broadcast(new int[]{PAIR, first, second}, null);
	}

	public static void sendTriple(int first, int second, int third) {
		broadcast(new int[]{TRIPLE, first, second, third}, null);
	}

	public static void sendTripleAlt(int first, int second, int third) {
		broadcast(new int[]{TRIPLE_ALT, first, second, third}, null);
	}

	public static void sendQuad(int first, int second, int third, int fourth) {
		broadcast(new int[]{QUAD, first, second, third, fourth}, null);
	}

	public static void notifyEvent(int event) {
		broadcast(new int[]{EVENT, event}, null);
	}

	/** With data, the payload's last slot becomes its reference in each module's heap. */
	private static void broadcast(int[] payload, Object data) {
		Enumeration all = huds.elements();
		while (all.hasMoreElements()) {
			Hud hud = (Hud) all.nextElement();
			int[] values = new int[payload.length];
			System.arraycopy(payload, 0, values, 0, payload.length);
			if (data != null) {
				values[values.length - 1] = hud.engine.storeObject(data);
			}
			hud.send(values);
		}
	}

	/** Runs function 2 with the values as its arguments. */
	public void send(int[] values) {
		synchronized (this.engine) {
			this.engine.execute(2, values);
		}
	}

	public void setFlag(byte flag) {
		this.flags |= 1 << flag;
	}

	public boolean hasFlag(int flag) {
		return (this.flags & 1 << flag) != 0;
	}

	public int getValue() {
		return this.value;
	}

	private void store() {
		GameUtils.writeTaggedRecord("hud" + this.id, this.savedRegisters, (byte) 0);
	}

	/**
	 * Natives 16384..20479 of this module's engine: 16384 its id, 16385 sets and 16386 tests a
	 * flag, 16387 sets the value getValue reports, 16388 the last progress, 16389 registers the text
	 * lookupString gives for an id, 16390 passes a command and an object to the attached engine's
	 * GameCommand export, 16391 stores the saved registers now.
	 */
	int dispatchHudOp(short op, int[] args) {
		switch (op) {
			case 16384:
				return this.id;
			case 16385:
				setFlag((byte) args[0]);
				return 0;
			case 16386:
				return hasFlag(args[0]) ? 1 : 0;
			case 16387:
				this.value = args[0];
				return 0;
			case 16388:
				return progress;
			case 16389:
				texts.put(new Integer(args[0]), this.engine.resolveValue(args[1]));
				return 0;
			case 16390:
				if (host != null) {
					synchronized (host) {
						return host.callExport("GameCommand", new int[]{host.storeObject(this), args[0], host.storeObject(this.engine.resolveValue(args[1]))});
					}
				}
				return 0;
			case 16391:
				store();
				return 0;
			default:
				return 0;
		}
	}
}
