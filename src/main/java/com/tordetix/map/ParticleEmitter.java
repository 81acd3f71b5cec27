package com.tordetix.map;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;

import java.util.Vector;

import javax.midp.ui.Graphics;

/**
 * Screen-space particle effect. Type 0 draws falling streaks that leave
 * ripples, type 1 draws drifting squares.
 */
public class ParticleEmitter {
	/** Shared random number generator for particle randomization. */
	private static final LcgRandom rng = new LcgRandom(GameUtils.now());

	/** Active ripples of type 0: [x, y, cameraX, cameraY, lifetime, age]. */
	private Vector particles = new Vector();

	/** Effect type: 0 for streaks with ripples, 1 for drifting squares. */
	private int type;
	/** Base falling speed in pixels per frame. */
	private int baseSpeed;
	/** Random speed variance, in percent of the base speed. */
	private int variance;
	/** Horizontal drift applied to particle movement. */
	private int wind;
	/** Color used for rendering particles. */
	private int color;
	/** Streak length (type 0) or square size (type 1). */
	private int spread;
	/** Number of particles in the emitter. */
	private int count;
	/** Maximum number of ripples alive at once. */
	private int maxCount;
	/** Lifetime of each ripple in frames. */
	private int lifetime;
	/**
	 * Time after which the effect removes itself. A value of {@code -1}
	 * means it never expires.
	 */
	private int deadline;
	/**
	 * Per-particle data, one row per attribute: [x, y, end x or size,
	 * end y or drift mode, speed, timer, visible flag or drift].
	 */
	private short[][] data;

	/**
	 * Constructs a particle emitter with the specified parameters.
	 *
	 * @param type effect type
	 * @param spread streak length or square size
	 * @param count initial particle count
	 * @param baseSpeed base particle speed
	 * @param variance speed variance percentage
	 * @param wind horizontal drift
	 * @param color rendering color
	 * @param lifetime ripple lifetime in frames
	 * @param maxCount maximum number of ripples
	 * @param deadline expiry time ({@code -1} = never)
	 */
	public ParticleEmitter(int type, int spread, int count, int baseSpeed,
			int variance, int wind, int color, int lifetime, int maxCount,
			int deadline) {
		this.type = type;
		this.baseSpeed = baseSpeed;
		this.variance = variance;
		this.wind = wind;
		this.color = color;
		this.spread = spread;
		this.count = count;
		this.maxCount = maxCount;
		this.lifetime = lifetime;
		this.deadline = deadline;
		// Rows are attributes and columns are particles, so changing the count has to resize every
		// row (see setCount).
		data = new short[7][count];
		// Must run after data is allocated and count is set, because spawnRange also re-rolls
		// speeds and timers for every particle.
		spawnRange(0, count);
	}

	/** Randomizes particle speeds based on base speed and variance. */
	private void randomizeSpeeds() {
		switch (type) {
			case 0: {
				for (int i = 0; i < count; i++) {
					// Speed is baseSpeed plus 0 to baseSpeed*variance/100, e.g. base 4 and
					// variance 50 give 4 to 6. The +1 keeps the bound at least 1 when base speed
					// or variance is 0.
					data[4][i] = (short) (baseSpeed + rng.nextInt(((baseSpeed * variance) / 100) + 1));
				}
				break;
			}
			case 1: {
				// drifting squares also get a new size and drift
				for (int i = 0; i < count; i++) {
					data[4][i] = (short) (baseSpeed + rng.nextInt(((baseSpeed * variance) / 100) + 1));
					// This overwrites the size, drift mode, timer and drift of every square, not
					// only new ones.
					placeParticle(i);
				}
				break;
			}
		}
		// For type 0 the timers depend on row 3, so this must run after the positions are set.
		refreshTimers();
	}

	/**
	 * Spawns particles within the specified index range.
	 *
	 * @param startIndex starting particle index (inclusive)
	 * @param endIndex ending particle index (exclusive)
	 */
	private void spawnRange(int startIndex, int endIndex) {
		for (int i = startIndex; i < endIndex; i++) {
			initParticle(i);
		}
		randomizeSpeeds();
	}

	/** Resets the particle timers and drops all ripples. */
	private void refreshTimers() {
		switch (type) {
			case 0: {
				// each streak gets a random distance to fall before it splashes
				for (int i = 0; i < count; i++) {
					// If the streak end is at or below the bottom edge, the bound would not be
					// positive. Short.MAX_VALUE keeps the streak from splashing before it wraps.
					if (SanguoCanvas.screenHeight - data[3][i] > 0) {
						data[5][i] = (short) rng.nextInt(SanguoCanvas.screenHeight - data[3][i]);
					} else {
						data[5][i] = Short.MAX_VALUE;
					}
				}
				// Rebuilding the timers also clears visible ripples, so changing speed, variance
				// or lifetime clears them too.
				particles.removeAllElements();
				break;
			}
			case 1: {
				particles.removeAllElements();
				break;
			}
		}
	}

	/**
	 * Initializes a particle at the specified index based on type.
	 *
	 * @param index particle index to initialize
	 */
	private void initParticle(int index) {
		switch (type) {
			case 0: {
				// random start on screen, end point shifted by wind and streak length
				data[0][index] = (short) rng.nextInt(SanguoCanvas.screenWidth);
				data[1][index] = (short) rng.nextInt(SanguoCanvas.screenHeight);
				// End point example: start (10,20) with wind 2 and spread 8 gives an end at
				// (12,28).
				data[2][index] = (short) (data[0][index] + wind);
				data[3][index] = (short) (data[1][index] + spread);
				// Only streaks with flag 1 are drawn.
				data[6][index] = 1;
				break;
			}
			case 1: {
				data[0][index] = (short) rng.nextInt(SanguoCanvas.screenWidth);
				data[1][index] = (short) rng.nextInt(SanguoCanvas.screenHeight);
				// Size and drift for type 1 are set afterwards by placeParticle, through
				// randomizeSpeeds.
				break;
			}
		}
	}

	/** Gives a particle a random size and a new drift. */
	private void placeParticle(int index) {
		// full or half size
		if (rng.nextInt(2) == 0) {
			data[2][index] = (short) spread;
		} else {
			// Integer division, so spread 5 gives size 2.
			data[2][index] = (short) (spread / 2);
		}
		randomizeDirection(index);
	}

	/**
	 * Picks a random drift mode and resets the particle's timer.
	 *
	 * @param index particle index to modify
	 */
	private void randomizeDirection(int index) {
		// Drift mode is 0, 1 or 2.
		data[3][index] = (short) rng.nextInt(3);
		// Restarting the timer keeps this drift for about spread*baseSpeed frames (see update).
		data[5][index] = 0;
		switch ((int) data[3][index]) {
			case 0: // drift with the wind
				data[6][index] = (short) wind;
				break;
			case 1: // stronger drift
				// Stronger means further from zero. With wind 0, mode 1 gives drift 1 and mode 2
				// gives -1.
				data[6][index] = (short) (wind >= 0 ? wind + 1 : wind - 1);
				break;
			case 2: // weaker drift
				data[6][index] = (short) (wind >= 0 ? wind - 1 : wind + 1);
				break;
		}
	}

	/** Updates all particle positions and states based on type. */
	public void update() {
		// the effect removes itself once it has expired
		if (deadline != -1 && NetworkTask.getSyncedTime() > deadline) {
			SanguoCanvas.emitter = null;
			return;
		}
		switch (type) {
			case 0: {
				for (int i = 0; i < count; i++) {
					// shift by velocity.
					data[0][i] += wind;
					// Compound assignment on short narrows silently and wraps past 32767.
					data[1][i] += data[4][i];
					data[2][i] += wind;
					data[3][i] += data[4][i];

					// when the timer runs out, leave a ripple at the streak end.
					data[5][i] -= data[4][i];
					boolean reset = false;
					// While maxCount ripples exist, the timer keeps going negative and the streak
					// falls on without splashing until it wraps.
					if (data[5][i] <= 0 && particles.size() < maxCount) {
						// A splashed streak stays hidden until it wraps; only the wrap branches
						// set the flag back to 1.
						data[6][i] = 0;
						short[] particle = new short[6];
						// ripple position is kept together with the camera position at spawn
						particle[0] = data[2][i];
						particle[1] = data[3][i];
						particle[2] = (short) GameState.cameraX;
						particle[3] = (short) GameState.cameraY;
						particle[4] = (short) lifetime;
						particle[5] = 0;
						particles.addElement(particle);
						reset = true;
					}

					// At most one wrap happens per frame, and the bottom edge is checked first.
					if (data[1][i] > SanguoCanvas.screenHeight) { // past bottom edge
						data[1][i] -= SanguoCanvas.screenHeight; // wrap to top
						data[6][i] = 1;
						reset = true;
					} else if ((wind >= 0) && (data[0][i] > SanguoCanvas.screenWidth)) { // past right edge
						data[0][i] -= SanguoCanvas.screenWidth; // wrap to left edge
						data[6][i] = 1;
						reset = true;
					} else if ((wind < 0) && (data[0][i] < 0)) { // past left edge
						data[0][i] += SanguoCanvas.screenWidth; // wrap to right edge
						data[6][i] = 1;
						reset = true;
					}
					// respawn the streak from its current start point.
					if (reset) {
						// End point and timer are rebuilt from the possibly wrapped start using
						// the current wind and spread.
						data[2][i] = (short) (data[0][i] + wind);
						data[3][i] = (short) (data[1][i] + spread);
						if (SanguoCanvas.screenHeight - data[3][i] > 0) {
							data[5][i] = (short) rng.nextInt(SanguoCanvas.screenHeight - data[3][i]); // timer
						} else {
							data[5][i] = Short.MAX_VALUE;
						}
					}
				}
				break;
			}
			case 1: {
				for (int i = 0; i < count; i++) {
					// change drift after a while
					data[5][i]++;
					// The timer is incremented first, so spread 6 and speed 2 change drift on the
					// 13th frame.
					if (data[5][i] > (spread * baseSpeed)) {
						randomizeDirection(i);
					}

					// shift by velocity
					data[0][i] += data[6][i];
					data[1][i] += data[4][i];

					boolean reset = false;

					if (data[1][i] > SanguoCanvas.screenHeight) { // past bottom edge
						data[1][i] -= SanguoCanvas.screenHeight; // wrap to top
						reset = true;
					} else if ((data[6][i] >= 0) && (data[0][i] > SanguoCanvas.screenWidth)) { // past right edge
						data[0][i] -= SanguoCanvas.screenWidth; // wrap to left edge
						reset = true;
					} else if ((data[6][i] < 0) && (data[0][i] < 0)) { // past left edge
						data[0][i] += SanguoCanvas.screenWidth; // wrap to right edge
						reset = true;
					}

					// wrapped particles get a new size and drift
					if (reset) {
						// A wrapped square keeps its wrapped position but gets a new size and
						// drift.
						placeParticle(i);
					}
				}
				break;
			}
		}
	}

	/**
	 * Sets the particle color.
	 *
	 * @param color color to apply
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Sets a particle system parameter.
	 *
	 * @param type parameter type identifier
	 * @param value parameter value to set
	 */
	public void setParameter(int type, int value) {
		// Unknown parameter ids are ignored.
		switch (type) {
			case 0: {
				setSpread(value);
				break;
			}
			case 1: {
				setCount(value);
				break;
			}
			case 2: {
				setSpeed(value);
				break;
			}
			case 3: {
				setVariance(value);
				break;
			}
			case 4: {
				setWind(value);
				break;
			}
			case 5: {
				setColor(value);
				break;
			}
			case 6: {
				setLifetime(value);
				break;
			}
			case 7: {
				maxCount = value;
				break;
			}
			case 8: {
				setDeadline(value);
				break;
			}
		}
	}

	/**
	 * Renders all particles to the given graphics context.
	 *
	 * @param g graphics context for drawing
	 */
	public void draw(Graphics g) {
		switch (type) {
			case 0: {
				g.setColor(color);
				for (int i = 0; i < count; i++) {
					// Streaks with flag 0 have splashed and are hidden.
					if (data[6][i] == 1) {
						g.drawLine(data[0][i], data[1][i], data[2][i], data[3][i]);
					}
				}
				int psize = particles.size();
				// Drawing also ages the ripples, so ripple lifetime counts draw calls. Expired
				// ripples are left out of the rebuilt list.
				Vector nparticles = new Vector();
				for (int i = 0; i < psize; i++) {
					short[] p = (short[]) particles.elementAt(i);
					p[5]++; // age
					// expired ripples are dropped
					if (p[5] < p[4]) {
						nparticles.addElement(p);
						// Ripples younger than 2 are not drawn. The width equals the age and the
						// height is half of it, e.g. age 6 gives a 6x3 ellipse.
						if (p[5] >= 2) {
							// Adding spawn camera minus current camera keeps the ripple fixed in
							// the world: spawned at x 100 with camera 50, it draws at 90 once the
							// camera is at 60.
							g.drawArc(p[0] + p[2] - GameState.cameraX, p[1] + p[3] - GameState.cameraY, p[5], p[5] / 2, 0, 360);
						}
					}
				}
				particles = nparticles;
				break;
			}
			case 1: {
				g.setColor(color);
				for (int i = 0; i < count; i++) {
					// Row 2 is used as both width and height, so squares stay square.
					g.drawRect(data[0][i], data[1][i], data[2][i], data[2][i]);
				}
				break;
			}
		}
	}

	/**
	 * Sets the time after which the effect removes itself.
	 *
	 * @param deadline expiry time, or {@code -1} for never
	 */
	public void setDeadline(int deadline) {
		this.deadline = deadline;
	}

	/**
	 * Sets the ripple lifetime and resets timers.
	 *
	 * @param lifetime lifetime value in frames
	 */
	public void setLifetime(int lifetime) {
		if (lifetime < 0) {
			// With lifetime 0, ripples are dropped on their first draw because age 1 is not below
			// 0.
			lifetime = 0;
		}
		this.lifetime = lifetime;
		// This also re-rolls all streak timers and clears ripples.
		refreshTimers();
	}

	/**
	 * Sets the streak length or square size.
	 *
	 * @param spread streak length or square size
	 */
	public void setSpread(int spread) {
		if (spread < 0) {
			spread = 0;
		}
		// The new spread applies only when a streak respawns or a square gets a new size.
		this.spread = spread;
	}

	/**
	 * Sets the base particle speed.
	 *
	 * @param speed speed value in pixels per frame
	 */
	public void setSpeed(int speed) {
		if (speed < 0) {
			speed = 0;
		}
		baseSpeed = speed;
		// Re-rolls the speeds of all particles; for type 1 it also re-rolls sizes and drifts.
		randomizeSpeeds();
	}

	/**
	 * Sets the speed variance percentage.
	 *
	 * @param variance variance percentage
	 */
	public void setVariance(int variance) {
		if (variance < 0) {
			variance = 0;
		}
		this.variance = variance;
		randomizeSpeeds();
	}

	/**
	 * Updates the particle count, expanding or shrinking the data array as needed.
	 *
	 * @param count target particle count
	 */
	public void setCount(int count) {
		if (count < 0) {
			count = 0;
		}
		// An equal count takes the shrink branch and reallocates rows of the same size.
		if (count > this.count) {
			// grow every row and spawn the new particles
			for (int i = 0; i < data.length; i++) {
				short[] narray = new short[count];
				// The new tail stays zero until spawnRange fills it.
				System.arraycopy(data[i], 0, narray, 0, data[i].length);
				data[i] = narray;
			}
			// The old count is the first new index.
			int delta = this.count;
			this.count = count;
			// spawnRange re-rolls speeds and timers of all particles, not just the new ones, and
			// clears ripples.
			spawnRange(delta, count);
		} else {
			// shrink every row
			for (int i = 0; i < data.length; i++) {
				short[] narray = new short[count];
				// Keeps the first count particles and drops the rest.
				System.arraycopy(data[i], 0, narray, 0, count);
				data[i] = narray;
			}
			this.count = count;
		}
	}

	/**
	 * Sets the horizontal drift applied to particle movement.
	 *
	 * @param wind horizontal drift
	 */
	public void setWind(int wind) {
		// Existing streak end points and square drifts keep the old wind until they respawn or
		// change drift.
		this.wind = wind;
	}
}
