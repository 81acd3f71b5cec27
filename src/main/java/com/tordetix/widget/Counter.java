/*
 * Holds the numbers index, steps, max and step, plus a running flag for the Stepper interface,
 * with no behaviour of its own. tick does nothing and advance only increments steps. reset zeroes
 * index, steps and max. copy carries every field over to a clone that has a fresh state array.
 */
package com.tordetix.widget;

import com.tordetix.vm.GameVm;

public class Counter extends Widget implements Stepper {

	public Counter(final GameVm context, int layer, int[] state, String label) {
		super(context, layer, state, label);
	}

	@Override
	public Widget copy(final GameVm context) {
		final Counter counter = new Counter(context, 0, cloneState(), label);
		copyTo(counter);
		counter.index = index;
		counter.steps = steps;
		counter.max = max;
		counter.running = running;
		counter.step = step;
		return counter;
	}

	/**
	 * A reset leaves step and running unchanged.
	 */
	public void reset() {
		index = 0;
		steps = 0;
		max = 0;
	}

	/**
	 * Elapsed time is ignored; steps change only through advance.
	 */
	@Override
	public void tick(int elapsed) {}

	public int getMax() {
		return max;
	}

	public void setStep(int delta) {
		step = delta;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public void advance() {
		// steps is not compared with max here, so callers enforce any limit.
		steps = steps + 1;
	}

	public void setIndex(int idx) {
		index = idx;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	public int getIndex() {
		return index;
	}

	public int getSteps() {
		return steps;
	}

	int index;
	int steps;
	int max;
	int step;
	boolean running;
}
