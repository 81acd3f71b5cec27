package com.tordetix.widget;

/**
 * Implementations may ignore tick, as Counter does, and count only advance calls.
 */
public interface Stepper {

	public abstract void tick(int time);
	public abstract void advance();
	public abstract void setRunning(boolean running);
	public abstract boolean isRunning();
}
