/*
 * Keeps a list of drawable elements for one game screen, and draws, animates and hit-tests them.
 * The add methods build SpriteData records with a type code, register them by handle and flag the
 * list for re-sorting. tick advances the frame counter and re-sorts by id when flagged. In stage 3
 * it then steps the timers, the one-at-a-time header and footer slots and the cursor title; in
 * stage 1 it sends command 15010 to the script engine. drawAll passes each record to drawElement,
 * whose switch on the type decides how the record's generic fields are read. Two text panels, a
 * ticker and a stacked list, each hold parallel text, colour and key vectors plus a Registry pool,
 * and several draw cases lift content by the panels' heights.
 */
package com.tordetix.sanguo;

import com.tordetix.core.Registry;
import com.tordetix.core.Timer;
import com.tordetix.map.MapStore;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import java.util.Hashtable;
import java.util.Vector;
import javax.midp.ui.Font;
import javax.midp.ui.Graphics;

public class GameScreen implements MapStore {
	/**
	 * One counter for all instances; it supplies the low half of every panel message key.
	 */
	private static GameUtils idSource = new GameUtils();
	/**
	 * Script engine fetched from the game_panel module by loadPanelAssets; dispatchCommand locks
	 * on it and calls it, so that method must run first.
	 */
	private BeamVm gameCanvas;
	/**
	 * Backing store for the MapStore get, put and remove methods.
	 */
	private Hashtable attributes = new Hashtable();
	public Font font;
	public Font altFont;
	/**
	 * Source of element handles; it also gives the cursor its handle when the cursor field is
	 * initialised.
	 */
	private GameUtils elementIds = new GameUtils();
	private GameUtils groupIds = new GameUtils();
	/**
	 * Maps a group id from createGroup to its NodeGroup of template nodes.
	 */
	private Hashtable groups = new Hashtable();

	/**
	 * Image sets by index. Elements refer to a set through frame or through entries of imageA or
	 * imageC. addImageSet only appends and clearImageSet only empties a slot, so an index, once
	 * handed out, keeps naming the same slot.
	 */
	private Sprite[] imageSets = new Sprite[0];
	/**
	 * Lookup by handle; it holds the same records as elements.
	 */
	private Hashtable elementsByHandle = new Hashtable();
	/**
	 * Draw order: sortElements keeps it ascending by id, and drawElements walks a copy of it.
	 */
	private Vector elements = new Vector();
	/**
	 * Status bars waiting for the header slot; producers and advanceHeaderQueues both lock this
	 * Vector.
	 */
	private Vector addQueue = new Vector();
	/**
	 * Timer bars waiting for the footer slot, locked in the same way.
	 */
	private Vector pendingLabels = new Vector();
	/**
	 * Maps an element handle to the id that Timer.start returned for it.
	 */
	private Hashtable timerHandles = new Hashtable();
	/**
	 * Panel set by addPanel or by appendPanelText; several methods place it directly above
	 * rightPanel.
	 */
	public SpriteData leftPanel;
	/**
	 * Stacked (type 13) panel, set by addStackedPanel or by appendPanelLine.
	 */
	public SpriteData rightPanel;
	/**
	 * Header now on screen. drawAll draws it rather than the element list, and advanceHeaderQueues
	 * clears it once it has slid past the screen edge.
	 */
	private SpriteData pendingHeader;
	/**
	 * Footer now on screen; it is cleared on the 31st tick after it appears.
	 */
	private SpriteData pendingFooter;
	public Font titleFont;
	/**
	 * Pixels the header moves right per tick once it starts leaving.
	 */
	private int scrollStep;
	/**
	 * Touch rectangles that hitTest searches, newest last.
	 */
	private Vector overlays = new Vector();

	/**
	 * tick acts only on 1 and 3, and drawAll draws the element list only in 3; the panels are
	 * drawn in any stage.
	 */
	public byte stage;

	/**
	 * Set when elements are registered or removed; the next tick sorts once, before any stage
	 * work.
	 */
	private boolean sortPending = true;

	/**
	 * Type 17 title text. It is never registered in elements and is drawn last in stage 3;
	 * updateCursor fills its position and colours.
	 */
	private SpriteData cursor = new SpriteData(this.elementIds.nextId(), (byte) 17);

	/**
	 * Handles of the left panel and the stacked panel; draw cases look them up to lift content
	 * above the panels.
	 */
	private int leftPanelId;
	private int rightPanelId;
	/**
	 * y of the stacked panel when it was added; setRightPanelY does not change it.
	 */
	private int panelTop;

	/**
	 * Counts tick calls; every timing field (mapY, the next-step slot of case 8) is compared
	 * against it.
	 */
	private int frameTick;

	public GameScreen() {
		if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
			// On this UI model headers leave at 6 px per tick; on others, at 3.
			this.scrollStep = 6;
		} else {
			this.scrollStep = 3;
		}
	}

	/**
	 * Adds a timer bar to the footer queue under the queue's lock, then pauses the calling thread
	 * for 5 ms; an interrupt during the pause is swallowed.
	 */
	private void queueLabel(SpriteData element) {
		synchronized (this.pendingLabels) {
			this.pendingLabels.addElement(element);
		}
		try {
			Thread.sleep(5L);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Finds what lies under screen point (x, y). It first checks the active overlays of
	 * GameState.worldState, newest first. Then, if a map view exists, it checks the hero and then
	 * the map objects in world coordinates. It is static because it reads the screen from
	 * GameState rather than from an instance.
	 */
	public static int[] hitTest(int x, int y) {
		if (GameState.worldState != null) {
			GameScreen screen = GameState.worldState;
			// Walking backwards lets an overlay added later win where rectangles overlap.
			for (int index = screen.overlays.size() - 1; index >= 0; --index) {
				Bounds overlay = (Bounds) screen.overlays.elementAt(index);
				if (overlay.active) {
					// Visible overlays follow content that is lifted by panel heights, as case 20
					// draws it. Their top is moved up by the height of each panel that holds text;
					// for example, top 200 with a 30 px ticker holding text tests from 170.
					if (overlay.visible) {
						int top = overlay.top;
						SpriteData leftHeader = (SpriteData) screen.elementsByHandle.get(new Integer(screen.leftPanelId));
						SpriteData rightHeader = (SpriteData) screen.elementsByHandle.get(new Integer(screen.rightPanelId));
						if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
							top -= leftHeader.height;
						}
						if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
							top -= rightHeader.height;
						}
						if (GameUtils.rectContains(overlay.left, top, overlay.width, overlay.height, x, y)) {
							// The result is {slot, overlay id, left, top, width, height,
							// centerY}. A -1 in slot 0 marks an overlay hit. The map branches
							// return the actor's slot with the other slots at 0, and {-1, -1,
							// ...} means nothing was hit.
							return new int[] { -1, overlay.id, overlay.left, top, overlay.width, overlay.height, overlay.centerY };
						}
					} else if (GameUtils.rectContains(overlay.left, overlay.top, overlay.width, overlay.height, x, y)) {
						// Other active overlays are tested at their stored rectangle.
						return new int[] { -1, overlay.id, overlay.left, overlay.top, overlay.width, overlay.height, overlay.centerY };
					}
				}
			}
		}
		// Map targets are tested in world space by adding the camera offset. The hero is tried
		// before any object, so it is returned where they overlap.
		if (GameState.mapView != null) {
			int size = GameState.objects.size();
			int worldX = x + GameState.cameraX;
			int worldY = y + GameState.cameraY;
			if (GameState.hero != null) {
				int[] bounds = GameState.hero.getFrameData();
				if (GameUtils.rectContains(bounds[0], bounds[1], bounds[2], bounds[3], worldX, worldY)) {
					return new int[] { GameState.hero.getSlot(), 0, 0, 0, 0, 0, 0 };
				}
			}
			for (int index = 0; index < size; ++index) {
				Actor actor = (Actor) GameState.objects.elementAt(index);
				// Objects for which the map view's filterTarget returns null cannot be hit.
				if (GameState.mapView.filterTarget(actor) != null) {
					int[] bounds = actor.getFrameData();
					if (GameUtils.rectContains(bounds[0], bounds[1], bounds[2], bounds[3], worldX, worldY)) {
						return new int[] { actor.getSlot(), 0, 0, 0, 0, 0, 0 };
					}
				}
			}
		}
		// Nothing was hit.
		return new int[] { -1, -1, 0, 0, 0, 0, 0 };
	}

	/**
	 * Every registered element sits in both collections; the flag makes the next tick restore id
	 * order.
	 */
	private void registerElement(SpriteData element) {
		this.elementsByHandle.put(new Integer(element.handle), element);
		this.elements.addElement(element);
		this.sortPending = true;
	}

	// Negative template values are indexes into ints/objs: -1 selects element 0.
	private void applyTemplate(SpriteData element, short dx, short dy, int[] ints, Object[] objs) {
		// The template is the element's parent, set by applyGroupTemplate before the first call
		// and reused by reapplyGroupTemplate. Fields that are negative in the template are looked
		// up, and the others are copied.
		SpriteData template = element.parent;
		element.id = template.id;
		// Example: template kind -1 takes ints[0], cast to byte; template width -3 takes ints[2].
		if (template.kind < 0) {
			element.kind = (byte) ints[-1 - template.kind];
		} else {
			element.kind = template.kind;
		}
		if (template.state < 0) {
			element.state = (byte) ints[-1 - template.state];
		} else {
			element.state = template.state;
		}
		// Position is never looked up: it is the template offset plus dx and dy, truncated to
		// short.
		element.x = (short) (template.x + dx);
		element.y = (short) (template.y + dy);
		if (template.width < 0) {
			element.width = (short) ints[-1 - template.width];
		} else {
			element.width = template.width;
		}
		if (template.height < 0) {
			element.height = (short) ints[-1 - template.height];
		} else {
			element.height = template.height;
		}
		if (template.frame < 0) {
			element.frame = ints[-1 - template.frame];
		} else {
			element.frame = template.frame;
		}
		if (template.tick < 0) {
			element.tick = ints[-1 - template.tick];
		} else {
			element.tick = template.tick;
		}
		// Only an Integer imageA counts as an index, so new Integer(-2) takes objs[1]. Any other
		// object, or a non-negative Integer, is copied as it is.
		if ((template.imageA != null) && ((template.imageA instanceof Integer))) {
			int index = ((Integer) template.imageA).intValue();
			if (index < 0) {
				element.imageA = objs[-1 - index];
			} else {
				element.imageA = template.imageA;
			}
		} else {
			element.imageA = template.imageA;
		}
		if ((template.imageB != null) && ((template.imageB instanceof Integer))) {
			int index = ((Integer) template.imageB).intValue();
			if (index < 0) {
				element.imageB = objs[-1 - index];
			} else {
				element.imageB = template.imageB;
			}
		} else {
			element.imageB = template.imageB;
		}
		if (template.mapX < 0) {
			element.mapX = ints[-1 - template.mapX];
		} else {
			element.mapX = template.mapX;
		}
		// mapY is a time base, so the template value counts from the current tick; dirty lets case
		// 9 draw.
		element.mapY = (template.mapY + this.frameTick);
		element.dirty = true;
	}

	private void drawElement(Graphics graphics, SpriteData element, int minId, int maxId) {
		// Skips null. It also skips ids outside minId to maxId, except that panel types 12 and 13
		// pass on every UI model but AndroidSmall.
		if ((element == null) || !(((element.id <= maxId) && (element.id >= minId))
				|| (!SanguoCanvas.getUiModel().equals("AndroidSmall") && ((element.type == 12) || (element.type == 13))))) {
			return;
		}
		switch (element.type) {
		// Avatar icon looked up in GameState.avatars by frame and drawn at the origin.
		case 0:
			((AvatarIcon) GameState.avatars.get(new Integer(element.frame))).draw(graphics, 0, 0);
			break;
		// Avatar centred in the element rectangle; for example, x 10 and width 40 centre it at 30.
		case 1:
			((AvatarIcon) GameState.avatars.get(new Integer(element.frame))).drawAvatar(graphics, element.x + (element.width >> 1), element.y + (element.height >> 1));
			break;
		// frame picks the image set and tick the frame, while kind and state go straight to
		// drawFrameAnchored; out-of-range indexes draw nothing.
		case 2:
			if (element.frame < this.imageSets.length && element.tick < this.imageSets[element.frame].getFrameCount()) {
				this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, element.x, element.y, element.kind, element.state);
			}
			break;
		case 3:
			graphics.setColor(element.frame);
			graphics.drawRect(element.x, element.y, element.width, element.height);
			break;
		case 4:
			graphics.setColor(element.frame);
			graphics.fillRect(element.x, element.y, element.width, element.height);
			break;
		// addLine stores the end point as width and height offsets, which are added back here.
		case 5:
			graphics.setColor(element.frame);
			graphics.drawLine(element.x, element.y, element.x + element.width, element.y + element.height);
			break;
		case 6:
			graphics.setColor(element.frame);
			// tick is a fraction scaled to 10000 (see setElementProgress). For example, width
			// 200 with tick 2500 fills 50 px.
			graphics.fillRect(element.x, element.y, element.width * element.tick / 10000, element.height);
			break;
		// imageA holds the text set by addText or setElementText.
		case 7:
			GameUtils.drawGlyphs(graphics, this.imageSets[element.frame], element.tick, (String) element.imageA, element.x, element.y, element.kind, element.state);
			break;
		// Ping-pong mover from addAnimatedFrame, with imageA holding {axis, step, interval,
		// distance, target, next tick}. Once frameTick reaches the next tick, it schedules the
		// following step and moves by step. On reaching the target it clamps there, reverses step,
		// and shifts the target by distance the other way. Example: x 10, step 1, interval 2,
		// distance 30 gives target 40. x climbs 1 px every 2 ticks to 40; the target then becomes
		// 10 and distance -30, so the next turn sets the target back to 40.
		case 8: {
			this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, element.x, element.y, element.kind, element.state);
			int[] n = (int[]) element.imageA;
			if (this.frameTick >= n[5]) {
				n[5] = (this.frameTick + n[2]);
				// Axis 0 moves x; any other value moves y.
				if (n[0] == 0) {
					element.x = (short) (element.x + n[1]);
					if (((n[1] > 0) && (element.x >= n[4])) || ((n[1] < 0) && (element.x <= n[4]))) {
						element.x = (short) n[4];
						n[1] = (-n[1]);
						n[4] -= n[3];
						n[3] = (-n[3]);
					}
				} else {
					element.y = (short) (element.y + n[1]);
					if (((n[1] > 0) && (element.y >= n[4])) || ((n[1] < 0) && (element.y <= n[4]))) {
						element.y = (short) n[4];
						n[1] = (-n[1]);
						n[4] -= n[3];
						n[3] = (-n[3]);
					}
				}
			}
			break;
		}
		// Frame cycle from addCycleFrames: imageA lists frame numbers and mapX is the position in
		// that list. The position advances once more than tick ticks have passed since mapY,
		// wrapping to 0 after the last entry. A negative entry draws nothing for that step.
		// Example: tick 3 moves on every 4 ticks.
		case 9: {
			int[] n = (int[]) element.imageA;
			if (this.frameTick > element.mapY + element.tick) {
				if (element.mapX < n.length - 1)
					element.mapX += 1;
				else
					element.mapX = 0;
				element.mapY = this.frameTick;
			}
			if ((element.dirty) && (element.frame >= 0) && (n[element.mapX] >= 0)) {
				this.imageSets[element.frame].drawFrameAnchored(graphics, n[element.mapX], element.x, element.y, element.kind, element.state);
			}
			break;
		}
		// Blinking icon from addCycleSprite, with imageA holding {icon set, icon frame, blink set,
		// blink frame, blink offset}. mapX steps every 8 ticks through 0 to 22, then wraps to 0.
		// With frame 0 only the icon is drawn, on steps 12 to 22. Otherwise the icon is drawn
		// below the element, and the blink frame (blink frame plus offset) is drawn on even steps.
		case 10: {
			int[] n = (int[]) element.imageA;
			if (this.frameTick - element.mapY > 7) {
				element.mapY = this.frameTick;
				if (element.mapX > 21) {
					element.mapX = 0;
				} else {
					element.mapX += 1;
				}
			}
			if (element.frame == 0) {
				// Only drawn during the second half of the cycle.
				if (((element.mapX >= 0) && (element.mapX <= 11)) || (n[1] == -1)) {
					break;
				}
				this.imageSets[n[0]].drawFrameAnchored(graphics, n[1], element.x, element.y, element.kind, element.state);
				break;
			}
			int textWidth;
			if (n[1] != -1) {
				this.imageSets[n[0]].drawFrameAnchored(graphics, n[1], element.x, element.y + element.height, element.kind, element.state);
				// The blink frame is shifted left by the icon's width, or not at all when icon
				// frame is -1.
				textWidth = this.imageSets[n[0]].getWidth(n[1]);
			} else {
				textWidth = 0;
			}
			if (element.mapX % 2 == 0) {
				this.imageSets[n[2]].drawFrameAnchored(graphics, n[3] + n[4], element.x - textWidth, element.y + element.height + 1, element.kind, element.state);
			}
			break;
		}
		// Timed sprite from addAnimatedSprite. x and y were already anchor-adjusted there, so it
		// draws with anchor 20. imageA holds {timer handle, phase, shade height, shade colour},
		// and advanceAnimations moves the phase. Phase 1 shades the bottom shade-height pixels.
		// Phase 2 draws outlines by mapX: 0-1 two rectangles inside the edge, 2-3 one ring outside
		// plus the edge, 4-5 the outer ring only, and nothing from 6.
		case 11: {
			this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, element.x, element.y, element.kind, 20);
			int[] n = (int[]) element.imageA;
			switch (n[1]) {
			case 1:
				GameUtils.fillAlphaRect(graphics, n[3], element.x, element.y + element.height - n[2], element.width, n[2]);
				break;
			case 2:
				if (element.mapX < 2) {
					graphics.setColor(16777215);
					graphics.drawRect(element.x, element.y, element.width - 1, element.height - 1);
					graphics.drawRect(element.x + 1, element.y + 1, element.width - 3, element.height - 3);
					break;
				}
				if (element.mapX < 4) {
					graphics.setColor(16777215);
					graphics.drawRect(element.x - 1, element.y - 1, element.width + 1, element.height + 1);
					graphics.drawRect(element.x, element.y, element.width - 1, element.height - 1);
					break;
				}
				if (element.mapX < 6) {
					graphics.setColor(16777215);
					graphics.drawRect(element.x - 1, element.y - 1, element.width + 1, element.height + 1);
				}
				break;
			default:
				break;
			}
			break;
		}
		// Ticker: the first queued line enters at the right edge and moves left 4 px per tick
		// since mapY, vertically centred in the panel. imageA, imageB and imageC hold the text,
		// colour and key of each line, and imageD holds the pool. The caller's clip is saved here
		// and restored below.
		case 12: {
			Vector vText = (Vector) element.imageA;
			Vector vColor = (Vector) element.imageB;
			if (vText.size() > 0) {
				if (this.font != null) {
					graphics.setFont(this.font);
				}
				int tClipX = graphics.getClipX();
				int tClipY = graphics.getClipY();
				int tClipW = graphics.getClipWidth();
				int tClipH = graphics.getClipHeight();

				graphics.setClip(element.x, element.y, element.width, element.height);
				GameUtils.fillAlphaRect(graphics, element.frame, element.x, element.y, element.width, element.height);
				Object first = vText.elementAt(0);
				Vector v;
				// Raw strings are laid out once and replaced by their layout.
				if (first instanceof String) {
					if (this.font != null) {
						v = GameUtils.layoutRichText((String) first, 100000, this.font, true);
					} else {
						v = GameUtils.layoutRichText((String) first, 100000, NetworkTask.font, true);
					}
					vText.setElementAt(v, 0);
				} else {
					v = (Vector) first;
				}
				int iColor = ((Integer) vColor.elementAt(0)).intValue();
				graphics.setClip(element.x, element.y, element.width, element.height);

				int iWidth;
				// drawRichText's result is compared with the scroll distance below to decide when
				// the line is gone.
				if (this.font != null)
					iWidth = GameUtils.drawRichText(graphics, v, element.x + element.width - (this.frameTick - element.mapY) * 4, element.y + (element.height >> 1) - (this.font.getHeight() >> 1), iColor, 0, false, 20, this.font);
				else
					iWidth = GameUtils.drawRichText(graphics, v, element.x + element.width - (this.frameTick - element.mapY) * 4, element.y + (element.height >> 1) - (NetworkTask.font.getHeight() >> 1), iColor, 0, false, 20);

				// The line has scrolled fully out of the panel.
				if ((this.frameTick - element.mapY) * 4 > iWidth + element.width - 20) {
					// The text, its colour and its key are removed together, so the three lists
					// stay index-aligned. For example, in a 200 px panel a 300 px line is dropped
					// once the ticks since mapY exceed 120.
					vText.removeElementAt(0);
					vColor.removeElementAt(0);
					Long lCode = (Long) ((Vector) element.imageC).elementAt(0);
					((Vector) element.imageC).removeElementAt(0);
					((Registry) element.imageD).remove(lCode);
					// Restarting mapY makes the next line enter from the right edge.
					element.mapY = this.frameTick;
				}
				graphics.setClip(tClipX, tClipY, tClipW, tClipH);
				// The font is reset only if this case changed it.
				if (this.font != null) {
					graphics.setFont(NetworkTask.font);
				}
			}
			break;
		}
		// Stacked list. While tick is 0, up to two lines sit still in the upper and lower halves;
		// for example, height 40 with a 16 px font puts them at y+4 and y+24. After more than 20
		// ticks since mapY, tick 1 scrolls the rows up 2 px per tick, with a third row coming in
		// from below. Once the shift exceeds the network font's height, the top line is dropped
		// and tick returns to 0.
		case 13: {
			Vector vText = (Vector) element.imageA;
			Vector vColor = (Vector) element.imageB;
			if (vText.size() > 0) {
				if (this.altFont != null)
					graphics.setFont(this.altFont);
				GameUtils.fillAlphaRect(graphics, element.frame, element.x, element.y, element.width, element.height);
				int tClipX = graphics.getClipX();
				int tClipY = graphics.getClipY();
				int tClipW = graphics.getClipWidth();
				int tClipH = graphics.getClipHeight();

				graphics.setClip(element.x, element.y, element.width, element.height);
				Vector v = (Vector) vText.elementAt(0);
				int iColor = ((Integer) vColor.elementAt(0)).intValue();
				if (element.tick == 0) {
					if (this.altFont != null)
						GameUtils.drawRichText(graphics, v, element.x, element.y + (element.height >> 2)
								- (this.altFont.getHeight() >> 1) + 2, iColor, 0, false, 20, this.altFont);
					else
						GameUtils.drawRichText(graphics, v, element.x, element.y + (element.height >> 2)
								- (NetworkTask.font.getHeight() >> 1) + 2, iColor, 0, false, 20);
					if (vText.size() > 1) {
						Vector vNext = (Vector) vText.elementAt(1);
						int iNextColor = ((Integer) vColor.elementAt(1)).intValue();
						if (this.altFont != null)
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height / 2 + (element.height >> 2) - (this.altFont.getHeight() >> 1) + 2, iNextColor, 0, false, 20, this.altFont);
						else
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height / 2 + (element.height >> 2) - (NetworkTask.font.getHeight() >> 1) + 2, iNextColor, 0, false, 20);
					}
					// The scroll phase starts and its clock restarts here.
					if (this.frameTick - element.mapY > 20) {
						element.tick = 1;
						element.mapY = this.frameTick;
					}
				} else {
					if (this.altFont != null)
						GameUtils.drawRichText(graphics, v, element.x, element.y - (this.frameTick - element.mapY) * 2
								+ (element.height >> 2) - (this.altFont.getHeight() >> 1) + 2, iColor, 0, false, 20, this.altFont);
					else
						GameUtils.drawRichText(graphics, v, element.x, element.y - (this.frameTick - element.mapY) * 2
								+ (element.height >> 2) - (NetworkTask.font.getHeight() >> 1) + 2, iColor, 0, false, 20);
					if (vText.size() > 1) {
						Vector vNext = (Vector) vText.elementAt(1);
						int iNextColor = ((Integer) vColor.elementAt(1)).intValue();
						if (this.altFont != null)
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height / 2 - (this.frameTick - element.mapY) * 2
									+ (element.height >> 2) - (this.altFont.getHeight() >> 1) + 2, iNextColor, 0, false, 20, this.altFont);
						else
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height / 2 - (this.frameTick - element.mapY) * 2
									+ (element.height >> 2) - (NetworkTask.font.getHeight() >> 1) + 2, iNextColor, 0, false, 20);
					}
					if (vText.size() > 2) {
						Vector vNext = (Vector) vText.elementAt(2);
						int iNextColor = ((Integer) vColor.elementAt(2)).intValue();
						if (this.altFont != null)
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height - (this.frameTick - element.mapY) * 2
									+ (element.height >> 2) - (this.altFont.getHeight() >> 1) + 2, iNextColor, 0, false, 20, this.altFont);
						else
							GameUtils.drawRichText(graphics, vNext, element.x, element.y + element.height - (this.frameTick - element.mapY) * 2
									+ (element.height >> 2) - (NetworkTask.font.getHeight() >> 1) + 2, iNextColor, 0, false, 20);
					}
					// The top line has scrolled out; drop it.
					if ((this.frameTick - element.mapY) * 2 > NetworkTask.font.getHeight()) {
						// mapY is not reset, so the next still phase ends once more than 20 ticks
						// have passed since this scroll began. With a 16 px font the drop comes 9
						// ticks into the scroll, because 18 exceeds 16.
						element.tick = 0;
						// Wrapped lines of one message share a key, so the pool entry is removed
						// only when this key differs from the key of registry entry 1.
						// Dropping the last line clears the whole pool.
						if (vText.size() > 1) {
							if (((Registry) element.imageD).size() > 1) {
								Long lCode = (Long) ((Vector) element.imageC).elementAt(0);
								if (!lCode.equals((Long) ((Registry) element.imageD).keyAt(1)))
									((Registry) element.imageD).remove(lCode);
							}
						} else {
							((Registry) element.imageD).clear();
						}

						((Vector) element.imageC).removeElementAt(0);
						vText.removeElementAt(0);
						vColor.removeElementAt(0);
						// When the list empties, the left panel drops back to the bottom of the
						// stacked panel's area.
						if (vText.size() == 0) {
							this.leftPanel.y = ((short) (this.rightPanel.y + this.rightPanel.height - this.leftPanel.height));
						}
					}
				}
				graphics.setClip(tClipX, tClipY, tClipW, tClipH);
				if (this.altFont != null)
					graphics.setFont(NetworkTask.font);
			}
			break;
		}
		// Countdown: shows Timer.getRemaining for the timer handle in imageA, never below 0, with
		// an apostrophe mark after the digits. For example, 42 with 6 px glyphs puts the mark at
		// x+12. When the count reaches 0, the element removes itself and sends command 15060 with
		// imageB, the {command} array from addCounter.
		case 14: {
			int tValue = Timer.getRemaining(((Integer) element.imageA).intValue());
			if (tValue < 0) {
				tValue = 0;
			}
			GameUtils.drawGlyphs(graphics, this.imageSets[element.frame], element.tick, String.valueOf(tValue), element.x, element.y, element.kind, element.state);
			int iStepX = String.valueOf(tValue).length() * this.imageSets[element.frame].getWidth(element.tick);

			GameUtils.drawOutlinedText(graphics, "'", element.x + iStepX, element.y, 16777215, 0, element.state);

			if (tValue == 0) {
				removeElement(element.handle);
				dispatchCommand(15060, element.imageB);
			}
			break;
		}
		// Header, drawn while it is pendingHeader. The reference line iStepY is one element height
		// above the top of the left panel if that holds text. Otherwise it is above the top of the
		// stacked panel if that holds text, and otherwise above the bottom of the stacked panel's
		// area, which is read without a check. From mapX 2 onward it draws the icon and text, plus
		// the counter when present.
		case 15: {
			SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
			SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));
			int iStepY;
			if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
				iStepY = leftHeader.y - element.height;
			} else if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
				iStepY = rightHeader.y - element.height;
			} else {
				iStepY = rightHeader.y + rightHeader.height - element.height;
			}

			if (element.mapX > 1) {
				int tWidth = this.imageSets[element.frame].getWidth(element.tick);
				this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, element.x, iStepY, 0, 36);
				GameUtils.drawOutlinedText(graphics, (String) element.imageA, element.x + tWidth, iStepY, ((Integer) element.imageB).intValue(), 0, 36);

				// The counter needs vmVersion above 3 and an imageC array {set, frame, value}. The
				// digits go at x plus the icon width with anchor 40. A positive value also gets
				// frame base+10, moved left by the digits' width plus its own; for example, value
				// 25 with 6 px digits, an 8 px prefix and a 20 px icon puts the prefix at x.
				if ((BeamVm.vmVersion() > 3) && (element.imageC != null)) {
					int[] iData = (int[]) element.imageC;
					short ix = element.x;
					iStepY++;
					if (iData[2] > 0) {
						this.imageSets[iData[0]].drawFrameAnchored(graphics, iData[1] + 10,
								ix + tWidth - (String.valueOf(iData[2]).length() * this.imageSets[iData[0]].getWidth(iData[1]) + this.imageSets[iData[0]].getWidth(iData[1] + 10)),
								iStepY, 0, 36);
					}
					GameUtils.drawGlyphs(graphics, this.imageSets[iData[0]], iData[1], String.valueOf(iData[2]), tWidth + ix, iStepY, 0, 40);
				}
				break;
			}
			// mapX 0 and 1 draw a filled block above the line as an entry flash; a negative mapX
			// draws nothing.
			if (element.mapX >= 0) {
				graphics.setColor(16777215);
				graphics.fillRect(element.x, iStepY - element.height, element.width, element.height);
			}
			break;
		}
		// Footer, drawn while it is pendingFooter; its numbers are read from pendingFooter rather
		// than from the element passed in. Its line is the top of the first panel holding text, or
		// else the bottom of the stacked panel. After the two flash ticks it draws the icon, then
		// frame base+10 when the value is not negative, then the digits, left to right.
		case 16: {
			SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
			SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));
			int iStepY;
			if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
				iStepY = leftHeader.y;
			} else if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
				iStepY = rightHeader.y;
			} else {
				iStepY = rightHeader.y + rightHeader.height;
			}

			if (element.mapX > 1) {
				int[] iData = (int[]) this.pendingFooter.imageA;
				short startX = element.x;
				this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, startX, iStepY, 0, 36);
				int ix = startX + this.imageSets[element.frame].getWidth(element.tick);
				if (iData[2] >= 0) {
					this.imageSets[iData[0]].drawFrameAnchored(graphics, iData[1] + 10, ix, iStepY, 0, 36);
					ix += this.imageSets[iData[0]].getWidth(iData[1] + 10);
				}
				GameUtils.drawGlyphs(graphics, this.imageSets[iData[0]], iData[1], String.valueOf(iData[2]), ix, iStepY, 0, 36);
				break;
			}
			if (element.mapX >= 0) {
				graphics.setColor(16777215);
				graphics.fillRect(element.x, iStepY - element.height, element.width, element.height);
			}
			break;
		}
		// Cursor title. On AndroidSmall its y follows the panels as in case 15; elsewhere it stays
		// at element.y and uses titleFont when set. frame is the text colour, and tick is the
		// value updateCursor received as outlineColor.
		case 17: {
			int iStepY = element.y;
			if (!SanguoCanvas.getUiModel().equals("AndroidSmall")) {
				if (this.titleFont != null) {
					graphics.setFont(this.titleFont);
				}
			} else {
				SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
				SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));
				if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
					iStepY = leftHeader.y - element.height;
				} else if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
					iStepY = rightHeader.y - element.height;
				} else {
					iStepY = rightHeader.y + rightHeader.height - element.height;
				}
			}

			graphics.setColor(element.frame);
			if (element.imageA != null) {
				GameUtils.drawOutlinedText(graphics, (String) element.imageA, element.x, iStepY, element.frame, element.tick, element.state);
			}
			if ((!SanguoCanvas.getUiModel().equals("AndroidSmall")) && (this.titleFont != null)) {
				graphics.setFont(NetworkTask.font);
			}
			break;
		}
		// Label from addLabel, with imageB holding {style, docked, colour, shadow colour, panel
		// gap}; imageC holds its font when vmVersion is at least 2. Docked labels (value 1) sit
		// above the panels as in case 15, raised further by the panel gap. Style 1 draws outlined
		// text at that y; any other style draws plain text at element.y.
		case 18: {
			if ((BeamVm.vmVersion() >= 2) && (element.imageC != null)) {
				graphics.setFont((Font) element.imageC);
			}
			int iStepY = element.y;
			int[] fontData = (int[]) element.imageB;
			if (fontData[1] == 1) {
				SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
				SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));
				if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
					iStepY = leftHeader.y - element.height - fontData[4];
				} else if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
					iStepY = rightHeader.y - element.height - fontData[4];
				} else {
					iStepY = rightHeader.y + rightHeader.height - element.height - fontData[4];
				}
			}

			if (fontData[0] == 1) {
				GameUtils.drawOutlinedText(graphics, (String) element.imageA, element.x, iStepY, fontData[2], fontData[3], element.state);
			} else {
				graphics.setColor(fontData[2]);
				GameUtils.drawTextLine(graphics, (String) element.imageA, element.x, element.y, element.state);
			}
			if (BeamVm.vmVersion() >= 2) {
				graphics.setFont(NetworkTask.font);
			}
			break;
		}
		// Translucent fill through fillAlphaRect, with frame as the colour value.
		case 19:
			GameUtils.fillAlphaRect(graphics, element.frame, element.x, element.y, element.width, element.height);
			break;
		// Frame from addAnimatedRect, lifted by the height of each panel holding text, matching
		// getElementBounds and the visible-overlay test in hitTest.
		case 20:
			if (element.frame < this.imageSets.length && element.tick < this.imageSets[element.frame].getFrameCount()) {
				int textY = element.y;

				SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
				SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));

				if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
					textY -= leftHeader.height;
				}
				if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0)) {
					textY -= rightHeader.height;
				}
				this.imageSets[element.frame].drawFrameAnchored(graphics, element.tick, element.x, textY, element.kind, element.state);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Queues a status bar for the header slot under the queue's lock, then pauses the calling
	 * thread for 5 ms; an interrupt is swallowed.
	 */
	private void queueAdd(SpriteData element) {
		synchronized (this.addQueue) {
			this.addQueue.addElement(element);
		}
		try {
			Thread.sleep(5L);
		} catch (InterruptedException localInterruptedException) {
		}
	}

	/**
	 * Links an element handle to a Timer. The first call starts one with current and total and
	 * remembers its id; later calls update that timer.
	 */
	private void applyTimerProgress(int handle, int current, int total) {
		Integer key = new Integer(handle);
		if (this.timerHandles.containsKey(key)) {
			Timer.update(((Integer) this.timerHandles.get(key)).intValue(), current, total);
		} else {
			int timerId = Timer.start(current, total);
			this.timerHandles.put(key, new Integer(timerId));
		}
	}

	/**
	 * Adds a message unless vmVersion has reached versionLimit or the text equals a queued string;
	 * the panel with handle id becomes leftPanel. A ticker stores the text whole under a new key.
	 * For any other panel type the text goes to rightPanel, wrapped to its width, with one layout
	 * per line and all lines sharing the key. Finally the left panel is placed on top of the
	 * stacked panel, or at its bottom when the stacked panel is empty.
	 */
	public void appendPanelText(int id, String text, int color, int versionLimit) {
		if (BeamVm.vmVersion() >= versionLimit)
			return;
		this.leftPanel = ((SpriteData) this.elementsByHandle.get(new Integer(id)));
		Vector texts = (Vector) this.leftPanel.imageA;
		int size = texts.size();
		for (int index = 0; index < size; ++index) {
			// Only raw strings match; entries that a ticker has already replaced by a layout do
			// not.
			if (text.equals(texts.elementAt(index))) {
				return;
			}
		}
		// Keys carry the colour in the high 32 bits.
		if (this.leftPanel.type == 12) {
			// Starting the clock on an empty ticker makes the new line enter from the right edge
			// now.
			if (((Vector) this.leftPanel.imageA).size() == 0) {
				this.leftPanel.mapY = this.frameTick;
			}
			// For example, id 5 with colour 3 gives the key (3L << 32) | 5 = 12884901893.
			Long key = new Long(idSource.nextId() | (long) color << 32);
			((Registry) this.leftPanel.imageD).put(key, text);
			((Vector) this.leftPanel.imageC).addElement(key);
			((Vector) this.leftPanel.imageA).addElement(text);
			((Vector) this.leftPanel.imageB).addElement(new Integer(color));
		} else {
			Long key = new Long(idSource.nextId() | (long) color << 32);
			((Registry) this.rightPanel.imageD).put(key, text);
			String[] lines = GameUtils.wrapText(text, this.rightPanel.width, NetworkTask.font);
			Vector[] layouts = new Vector[lines.length];
			for (int index = 0; index < layouts.length; index++) {
				if (this.altFont != null) {
					layouts[index] = GameUtils.layoutRichText(lines[index], 100000, this.altFont, true);
				} else
					layouts[index] = GameUtils.layoutRichText(lines[index], 100000, NetworkTask.font, true);
			}
			for (int index = 0; index < lines.length; ++index) {
				((Vector) this.rightPanel.imageA).addElement(layouts[index]);
				((Vector) this.rightPanel.imageB).addElement(new Integer(color));
				((Vector) this.rightPanel.imageC).addElement(key);
			}

			// Restarting the clock gives the stacked list a full still phase.
			this.rightPanel.mapY = this.frameTick;
		}
		if (((Vector) this.rightPanel.imageA).size() > 0) {
			this.leftPanel.y = ((short) (this.rightPanel.y - this.leftPanel.height));
		} else {
			this.leftPanel.y = ((short) (this.rightPanel.y + this.rightPanel.height - this.leftPanel.height));
		}
	}

	/**
	 * Steps the phase of every type 11 element from its timer; other types are untouched. Phase 0
	 * waits for a timer mapped to imageA[0], moving to 1 while progress is not negative and
	 * cancelling the timer when progress is negative. Phase 1 recomputes the shade height, and a
	 * negative progress or a missing timer starts phase 2 at mapX 0. Phase 2 counts mapX up each
	 * tick and returns to phase 0 after mapX passes 6, leaving mapX at 8, so the flash lasts 8
	 * ticks.
	 */
	private void advanceAnimations() {
		int size = this.elements.size();
		SpriteData element;
		for (int index = 0; index < size; ++index) {
			element = (SpriteData) this.elements.elementAt(index);
			switch (element.type) {
			case 11:
				int[] n = (int[]) element.imageA;
				int timerId;
				switch (n[1]) {
				case 0:
					timerId = getTimerValue(n[0]);
					// continue moves on to the next element while no timer is mapped.
					if (timerId == -1)
						continue;
					if (Timer.getProgress(timerId) >= 0) {
						n[1] = 1;
					} else {
						cancelTimer(n[0]);
					}
					break;
				case 1:
					timerId = getTimerValue(n[0]);
					if (timerId != -1) {
						int progress = Timer.getProgress(timerId);
						if (progress >= 0) {
							// This is the height of the shaded part still covering the sprite. For
							// example, height 40 at progress 25 gives 30 px.
							n[2] = (element.height * (100 - progress) / 100);
						} else {
							element.mapX = 0;
							n[1] = 2;
							cancelTimer(n[0]);
						}
					} else {
						element.mapX = 0;
						n[1] = 2;
					}
					break;
				case 2:
					if (element.mapX > 6) {
						n[1] = 0;
					}
					element.mapX += 1;
				}
			}
		}
	}

	/**
	 * Returns -1 when the handle has no timer.
	 */
	private int getTimerValue(int handle) {
		Integer timerId = (Integer) this.timerHandles.get(new Integer(handle));
		return timerId == null ? -1 : timerId.intValue();
	}

	/**
	 * Shows queued status bars and timer bars one at a time. A free slot takes the head of its
	 * queue under that queue's lock and sizes it; an occupied slot counts mapX up. A header stays
	 * put until mapX passes 30, then slides right by scrollStep each tick until x reaches the
	 * screen width. A footer is simply dropped after mapX passes 30. A freed slot is refilled on
	 * the next call.
	 */
	private void advanceHeaderQueues() {
		if (this.pendingHeader == null) {
			synchronized (this.addQueue) {
				if (this.addQueue.size() > 0) {
					this.pendingHeader = ((SpriteData) this.addQueue.elementAt(0));
					this.addQueue.removeElementAt(0);
				}
			}
			if (this.pendingHeader != null) {
				int textWidth = this.imageSets[this.pendingHeader.frame].getWidth(this.pendingHeader.tick);
				int totalWidth = NetworkTask.font.stringWidth((String) this.pendingHeader.imageA) + textWidth;

				// Example: screen width 240 and total width 60 give x 60 on AndroidNew, 105 on
				// AndroidLargeNew and 180 elsewhere.
				if (SanguoCanvas.getUiModel().equals("AndroidNew"))
					this.pendingHeader.x = ((short) (SanguoCanvas.screenWidth - totalWidth * 3));
				else if (SanguoCanvas.getUiModel().equals("AndroidLargeNew"))
					this.pendingHeader.x = ((short) (SanguoCanvas.screenWidth - totalWidth * 2 - 15));
				else {
					this.pendingHeader.x = ((short) (SanguoCanvas.screenWidth - totalWidth));
				}
				this.pendingHeader.width = ((short) totalWidth);
				// Height is one font line plus 2 px; mapX 0 starts the flash ticks.
				this.pendingHeader.height = ((short) (NetworkTask.fontHeight + 2));
				this.pendingHeader.mapX = 0;
			}
		} else {
			this.pendingHeader.mapX += 1;
			if (this.pendingHeader.mapX > 30) {
				if (this.pendingHeader.x < SanguoCanvas.screenWidth)
					this.pendingHeader.x += this.scrollStep;
				else {
					this.pendingHeader = null;
				}
			}
		}
		if (this.pendingFooter == null) {
			synchronized (this.pendingLabels) {
				if (this.pendingLabels.size() > 0) {
					this.pendingFooter = ((SpriteData) this.pendingLabels.elementAt(0));
					this.pendingLabels.removeElementAt(0);
				}
			}
			if (this.pendingFooter != null) {
				int[] counter = (int[]) this.pendingFooter.imageA;
				// Counter width is the digit width times the number of digits; for example, value
				// 125 with 6 px digits gives 18.
				int counterWidth = this.imageSets[counter[0]].getWidth(counter[1]) * String.valueOf(counter[2]).length();
				int totalWidth = this.imageSets[counter[0]].getWidth(counter[1] + 10) + counterWidth + this.imageSets[this.pendingFooter.frame].getWidth(this.pendingFooter.tick);

				if (SanguoCanvas.getUiModel().equals("AndroidNew"))
					this.pendingFooter.x = ((short) (SanguoCanvas.screenWidth - totalWidth * 3));
				else if (SanguoCanvas.getUiModel().equals("AndroidLargeNew"))
					this.pendingFooter.x = ((short) (SanguoCanvas.screenWidth - totalWidth * 2 - 15));
				else {
					this.pendingFooter.x = ((short) (SanguoCanvas.screenWidth - totalWidth));
				}
				this.pendingFooter.width = ((short) totalWidth);
				this.pendingFooter.height = ((short) (NetworkTask.fontHeight + 2));
				this.pendingFooter.mapX = 0;
			}
		} else {
			this.pendingFooter.mapX += 1;
			if (this.pendingFooter.mapX > 30)
				this.pendingFooter = null;
		}
	}

	// Shell sort by id, so lower ids are drawn first.
	private void sortElements() {
		int size = this.elements.size();
		SpriteData[] sorted = new SpriteData[size];
		this.elements.copyInto(sorted);
		int gapIndex;
		// The first pass uses the first gap from index 7 upward that exceeds size/9, or the gap at
		// index 17. Every pass down to index 0 then follows, so sortGaps needs at least 18
		// entries. Elements with equal ids may change their relative order.
		for (gapIndex = 7; (gapIndex < 17) && (MapRenderer.sortGaps[gapIndex] <= size / 9); ++gapIndex) {
			continue;
		}
		for (; gapIndex >= 0; --gapIndex) {
			int gap = MapRenderer.sortGaps[gapIndex];
			for (int index = gap; index < size; ++index) {
				SpriteData current = sorted[index];
				int earlier = index - gap;
				while ((earlier >= 0) && (sorted[earlier].id > current.id)) {
					sorted[(earlier + gap)] = sorted[earlier];
					earlier -= gap;
				}
				sorted[(earlier + gap)] = current;
			}
		}
		this.elements.removeAllElements();
		for (int index = 0; index < size; ++index)
			this.elements.addElement(sorted[index]);
	}

	/**
	 * Acts only on a mapped handle: it cancels the Timer, forgets the mapping and sends command
	 * 15030 with {handle}. An unmapped handle does nothing.
	 */
	private void cancelTimer(int handle) {
		Integer key = new Integer(handle);
		if (this.timerHandles.containsKey(key)) {
			Timer.cancel(((Integer) this.timerHandles.get(key)).intValue());
			this.timerHandles.remove(key);
			dispatchCommand(15030, new int[] { handle });
		}
	}

	/**
	 * Removes the first record with this handle from both collections; an unknown handle changes
	 * neither.
	 */
	private void removeElement(int handle) {
		this.elementsByHandle.remove(new Integer(handle));
		for (int index = 0; index < this.elements.size(); ++index) {
			if (((SpriteData) this.elements.elementAt(index)).handle == handle) {
				this.elements.removeElementAt(index);
				break;
			}
		}
		this.sortPending = true;
	}

	/**
	 * Called every stage 3 tick, so the title follows the hero's current tile.
	 */
	private void refreshTitle() {
		this.cursor.imageA = getTitleText();
	}

	/**
	 * Type 0 avatar icon; frame is the avatar key. The returned handle is what later calls use to
	 * find the element.
	 */
	public int addClip(int id, int frame) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 0);
		element.id = id;
		element.frame = frame;
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 1 avatar, centred in the given rectangle.
	 */
	public int addPlacedClip(int id, int frame, int x, int y, int width, int height) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 1);
		element.id = id;
		element.frame = frame;
		element.x = ((short) x);
		element.y = ((short) y);
		element.width = ((short) width);
		element.height = ((short) height);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 2 frame of image set frame; kind and state go straight to drawFrameAnchored.
	 */
	public int addImageFrame(int id, int frame, int tick, int x, int y, int kind, int state) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 2);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.kind = ((byte) kind);
		element.state = ((byte) state);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Stores the end point as an offset from the start; all coordinates are truncated to short.
	 */
	public int addLine(int id, int color, int x1, int y1, int x2, int y2) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 5);
		element.id = id;
		element.frame = color;
		element.x = ((short) x1);
		element.y = ((short) y1);
		element.width = ((short) (x2 - x1));
		element.height = ((short) (y2 - y1));
		registerElement(element);
		return element.handle;
	}

	/**
	 * Must run before dispatchCommand, which locks and calls the engine fetched here.
	 */
	public void loadPanelAssets() {
		GameVm.load("game_panel", (byte) 0, true);
		this.gameCanvas = GameVm.getByName("game_panel").getEngine();
	}

	/**
	 * Creates a panel of the given type with empty text, colour and key vectors and a new Registry
	 * pool, and makes it leftPanel. Its handle becomes leftPanelId, through which the draw cases
	 * find it.
	 */
	public int addPanel(int x, int y, int w, int h, int id, int scrollMode, int color, byte type) {
		this.leftPanel = new SpriteData(this.elementIds.nextId(), type);
		this.leftPanel.id = id;
		this.leftPanel.x = ((short) x);
		this.leftPanel.y = ((short) y);
		this.leftPanel.width = ((short) w);
		this.leftPanel.height = ((short) h);
		this.leftPanel.mapX = scrollMode;
		this.leftPanel.frame = color;
		this.leftPanel.imageA = new Vector();
		this.leftPanel.imageB = new Vector();
		this.leftPanel.imageC = new Vector();
		this.leftPanel.imageD = new Registry();
		registerElement(this.leftPanel);
		this.leftPanelId = this.leftPanel.handle;
		return this.leftPanel.handle;
	}

	/**
	 * Type 7: extra is stored as its decimal string, which setElementText can replace later.
	 */
	public int addText(int id, int frame, int tick, int x, int y, int kind, int state, int extra) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 7);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.kind = ((byte) kind);
		element.state = ((byte) state);
		element.imageA = String.valueOf(extra);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 8 mover. distance and duration are divided by GameUtils.gcd of the two, giving a step
	 * and an interval. The target starts at x (axis 0) or y plus distance, and the first step is
	 * due now. If the divisor for distance 30 and duration 60 is 30, it moves 1 px every 2 ticks.
	 */
	public int addAnimatedFrame(int id, int frame, int tick, int x, int y, int kind, int state, int axis, int distance, int duration) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 8);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.kind = ((byte) kind);
		element.state = ((byte) state);
		int divisor = GameUtils.gcd(distance, duration);
		int[] values = new int[6];
		values[0] = axis;
		values[1] = (distance / divisor);
		values[2] = (duration / divisor);
		values[3] = distance;
		if (values[0] == 0) {
			values[4] = (element.x + values[3]);
		} else {
			values[4] = (element.y + values[3]);
		}
		values[5] = this.frameTick;
		element.imageA = values;
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 9: frames is copied, so later changes by the caller do not reach the element; the cycle
	 * clock starts at the current tick.
	 */
	public int addCycleFrames(int id, int frame, int x, int y, int kind, int state, int tick, int[] frames) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 9);
		element.id = id;
		element.frame = frame;
		element.x = ((short) x);
		element.y = ((short) y);
		element.kind = ((byte) kind);
		element.state = ((byte) state);
		element.tick = tick;
		int[] copy = new int[frames.length];
		System.arraycopy(frames, 0, copy, 0, frames.length);
		element.imageA = copy;
		element.dirty = true;
		element.mapY = this.frameTick;
		registerElement(element);
		return element.handle;
	}

	/**
	 * Builds one element per template node in the group, each with the group id as slot and the
	 * node as parent, resolved through applyTemplate with ints and objs. Returns the first new
	 * handle, or -1 for a group with no nodes. reapplyGroupTemplate and removeGroupElements expect
	 * that handle plus the node count to span the group.
	 */
	public int applyGroupTemplate(int groupId, short dx, short dy, int[] ints, Object[] objs) {
		NodeGroup group = (NodeGroup) this.groups.get(new Integer(groupId));
		int length = group.nodes.length;
		int firstId = -1;
		for (int index = 0; index < length; ++index) {
			SpriteData template = group.nodes[index];
			SpriteData element = new SpriteData(this.elementIds.nextId(), template.type);
			element.slot = group.count;
			element.parent = template;
			applyTemplate(element, dx, dy, ints, objs);
			registerElement(element);
			firstId = (firstId == -1 ? element.handle : firstId);
		}
		return firstId;
	}

	/**
	 * Appends a set and returns its index, the value that elements later use as frame.
	 */
	public int addImageSet(Sprite sprite) {
		Sprite[] sets = new Sprite[this.imageSets.length + 1];
		System.arraycopy(this.imageSets, 0, sets, 0, this.imageSets.length);
		sets[this.imageSets.length] = sprite;
		this.imageSets = sets;
		return this.imageSets.length - 1;
	}

	/**
	 * Uses the network font.
	 */
	public int addLabel(String text, int x, int y, int panelGap, int anchor, int style, int docked, int color, int shadowColor, int id) {
		return addLabel(text, x, y, panelGap, anchor, style, docked, color, shadowColor, id, NetworkTask.font);
	}

	/**
	 * Type 18: imageB packs {style, docked, colour, shadow colour, panel gap} in the order case 18
	 * reads them; the font is kept only when vmVersion is at least 2.
	 */
	public int addLabel(String text, int x, int y, int panelGap, int anchor, int style, int docked, int color, int shadowColor, int id, Font labelFont) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 18);
		element.imageA = text;
		element.x = ((short) x);
		element.y = ((short) y);
		element.state = ((byte) anchor);
		element.imageB = new int[] { style, docked, color, shadowColor, panelGap };
		if (BeamVm.vmVersion() >= 2) {
			element.imageC = labelFont;
		}
		element.id = id;
		registerElement(element);
		return element.handle;
	}

	@Override
	public Object get(String key) {
		return this.attributes.get(key);
	}

	public void setStage(int value) {
		this.stage = ((byte) value);
	}

	/**
	 * Appends a template node with handle -1 to the group's array. Negative fields act as indexes
	 * into the ints and objs given when the template is applied. Nodes added after
	 * applyGroupTemplate enlarge the handle range used by the reapply and remove methods.
	 */
	public void addGroupNode(int groupId, byte type, int id, byte kind, byte state, short x, short y, short width, short height,
			int frame, int tick, Object imageA, Object imageB, int mapX, int mapY) {
		NodeGroup group = (NodeGroup) this.groups.get(new Integer(groupId));
		SpriteData node = new SpriteData(-1, type);
		node.id = id;
		node.kind = kind;
		node.state = state;
		node.x = x;
		node.y = y;
		node.width = width;
		node.height = height;
		node.frame = frame;
		node.tick = tick;
		node.imageA = imageA;
		node.imageB = imageB;
		node.mapX = mapX;
		node.mapY = mapY;
		SpriteData[] nodes = new SpriteData[group.nodes.length + 1];
		System.arraycopy(group.nodes, 0, nodes, 0, group.nodes.length);
		nodes[group.nodes.length] = node;
		group.nodes = nodes;
	}

	/**
	 * Stores value/max scaled to 10000 for case 6, computed in long so that value*10000 cannot
	 * overflow int; 3 of 4 gives 7500. Unknown ids, a max not above 0, and a value above max are
	 * ignored.
	 */
	public void setElementProgress(int id, int value, int max) {
		SpriteData element = (SpriteData) this.elementsByHandle.get(new Integer(id));
		if ((element == null) || (max <= 0) || (value > max))
			return;
		element.tick = ((int) (value * 10000L / max));
	}

	/**
	 * Replaces frame and tick, but moves relatively: x and y change by dx and dy.
	 */
	public void moveElement(int id, int frame, int tick, int dx, int dy) {
		SpriteData element = (SpriteData) this.elementsByHandle.get(new Integer(id));
		if (element != null) {
			element.frame = frame;
			element.tick = tick;
			element.x = ((short) (element.x + dx));
			element.y = ((short) (element.y + dy));
		}
	}

	/**
	 * Adds an active touch rectangle. The active argument is kept in centerY, which hitTest
	 * returns as the last result slot. align uses the bits addAnimatedSprite tests: 1 centres and
	 * 8 right-aligns on x; 2 centres and 32 bottom-aligns on y. Example: align 3, x 100, y 50, w
	 * 40, h 20 gives left 80, top 40.
	 */
	public void addOverlay(int id, int x, int y, int w, int h, boolean visible, int active, int align) {
		Bounds overlay = new Bounds();
		overlay.id = id;
		overlay.visible = visible;
		overlay.active = true;
		overlay.centerY = active;
		switch (align) {
		case 1:
			x -= w / 2;
			break;
		case 2:
			y -= h / 2;
			break;
		case 3:
			x -= w / 2;
			y -= h / 2;
			break;
		case 6:
			y -= h / 2;
			break;
		case 8:
			x -= w;
			break;
		case 10:
			x -= w;
			y -= h / 2;
			break;
		case 17:
			x -= w / 2;
			break;
		case 24:
			x -= w;
			break;
		case 32:
			y -= h;
			break;
		case 33:
			x -= w / 2;
			y -= h;
			break;
		case 36:
			y -= h;
			break;
		case 40:
			x -= w;
			y -= h;
			break;
		default:
			break;
		}
		overlay.left = x;
		overlay.top = y;
		overlay.width = w;
		overlay.height = h;
		this.overlays.addElement(overlay);
	}

	/**
	 * A status bar with no counter.
	 */
	public void addStatusLine(int frame, int tick, int color, String text, int id) {
		addStatusBar(frame, tick, color, text, id, -1, -1, -1);
	}

	/**
	 * Type 15 is queued, not registered: advanceHeaderQueues shows it later, and it is drawn only
	 * while it is pendingHeader.
	 */
	public void addStatusBar(int frame, int tick, int color, String text, int id, int counterSet, int counterFrame, int counterValue) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 15);
		element.frame = frame;
		element.tick = tick;
		element.imageB = new Integer(color);
		element.imageA = text;
		element.id = id;
		if (counterSet != -1) {
			// The counter is kept only when counterSet is not -1, and case 15 draws it only when
			// vmVersion is above 3.
			element.imageC = new int[] { counterSet, counterFrame, counterValue };
		}
		queueAdd(element);
	}

	/**
	 * Re-resolves every element whose handle lies from firstHandle up to firstHandle plus the
	 * group's node count, using the new offsets and values. The range matches the group only when
	 * its handles are consecutive.
	 */
	public void reapplyGroupTemplate(int groupId, int firstHandle, short dx, short dy, int[] ints, Object[] objs) {
		int lastHandle = firstHandle + ((NodeGroup) this.groups.get(new Integer(groupId))).nodes.length;
		int size = this.elements.size();
		for (int index = 0; index < size; ++index) {
			SpriteData element = (SpriteData) this.elements.elementAt(index);
			if ((element.handle >= firstHandle) && (element.handle < lastHandle)) {
				applyTemplate(element, dx, dy, ints, objs);
			}
		}
	}

	/**
	 * Calls the engine's GameCommand export with {stored reference to this screen, command, stored
	 * reference to payload}. Locking both this screen and the engine keeps calls from different
	 * threads from interleaving.
	 */
	public synchronized void dispatchCommand(int command, Object payload) {
		synchronized (this.gameCanvas) {
			int[] args = new int[] { this.gameCanvas.storeObject(this),
					command, this.gameCanvas.storeObject(payload) };
			this.gameCanvas.callExport("GameCommand", args);
		}
	}

	/**
	 * The handle must name a registered element, since its fields are written directly.
	 */
	public void setElementPosition(int id, short x, short y) {
		SpriteData element = (SpriteData) this.elementsByHandle.get(new Integer(id));
		element.x = x;
		element.y = y;
	}

	/**
	 * Sets active on every overlay with this id; hitTest skips inactive overlays, but they stay in
	 * the list.
	 */
	public void setOverlayVisible(int id, boolean visible) {
		int size = this.overlays.size();
		for (int index = 0; index < size; ++index) {
			Bounds overlay = (Bounds) this.overlays.elementAt(index);
			if (overlay.id == id) {
				overlay.active = visible;
			}
		}
	}

	/**
	 * Hashtable throws on a null key or value.
	 */
	@Override
	public void put(String key, Object value) {
		this.attributes.put(key, value);
	}

	/**
	 * Stage 3 draws the sorted elements, then the header, footer and cursor over them; the two
	 * panels are drawn last in every stage.
	 */
	public void drawAll(Graphics graphics, int minId, int maxId) {
		switch (this.stage) {
		case 3:
			drawElements(graphics, 0, minId, maxId);
			if (this.pendingHeader != null) {
				drawElement(graphics, this.pendingHeader, minId, maxId);
			}
			if (this.pendingFooter != null) {
				drawElement(graphics, this.pendingFooter, minId, maxId);
			}
			if (this.cursor != null)
				drawElement(graphics, this.cursor, minId, maxId);
			break;
		default:
			break;
		}
		drawPanels(graphics, minId, maxId);
	}

	public void drawElements(Graphics graphics, int unused, int minId, int maxId) {
		if (this.elements != null) {
			int size = this.elements.size();
			// A countdown that runs out removes itself while drawn, so the loop walks a copy.
			Object[] drawn = new Object[size];
			this.elements.copyInto(drawn);
			for (int index = 0; index < size; ++index)
				drawElement(graphics, (SpriteData) drawn[index], minId, maxId);
		}
	}

	public void fillArray(int[] values, int value) {
		for (int index = 0; index < values.length; index++)
			values[index] = value;
	}

	/**
	 * box is {x, y, width, height}.
	 */
	public boolean hitTestBox(int x, int y, int[] box) {
		return GameUtils.rectContains(box[0], box[1], box[2], box[3], x, y);
	}

	public int addRectOutline(int id, int color, int x, int y, int w, int h) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 3);
		element.id = id;
		element.frame = color;
		element.x = ((short) x);
		element.y = ((short) y);
		element.width = ((short) w);
		element.height = ((short) h);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 20: a frame drawn lifted by the panel heights.
	 */
	public int addAnimatedRect(int id, int frame, int tick, int x, int y, int kind, int state) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 20);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.kind = ((byte) kind);
		element.state = ((byte) state);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 10 with anchor 24. Its blink clock starts now, and setCycleTarget can later switch
	 * frame for all such elements.
	 */
	public int addCycleSprite(int frame, int x, int y, int iconSet, int iconFrame, int blinkSet, int blinkFrame, int blinkOffset) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 10);
		element.frame = frame;
		element.x = ((short) x);
		element.y = ((short) y);
		element.imageA = new int[] { iconSet, iconFrame, blinkSet, blinkFrame, blinkOffset };
		element.mapY = this.frameTick;
		element.state = ((byte) 24);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Type 11. Width and height come from the frame, so its image set must be added first. The
	 * anchor bits move the stored corner: 1 centres and 8 right-aligns on x; 2 centres and 0x20
	 * bottom-aligns on y. For example, anchor 3 with a 20 by 10 frame at (100, 50) stores (90,
	 * 45).
	 */
	public int addAnimatedSprite(int id, int frame, int tick, int x, int y, int anchor, int timerHandle, int phase, int shadeHeight, int shadeColor) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 11);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.state = ((byte) anchor);
		element.width = ((short) this.imageSets[element.frame].getWidth(element.tick));
		element.height = ((short) this.imageSets[element.frame].getHeight(element.tick));
		if ((element.state & 0x1) > 0) {
			element.x = ((short) (element.x - element.width / 2));
		} else if ((element.state & 0x8) > 0) {
			element.x = ((short) (element.x - element.width));
		}
		if ((element.state & 0x2) > 0) {
			element.y = ((short) (element.y - element.height / 2));
		} else if ((element.state & 0x20) > 0) {
			element.y = ((short) (element.y - element.height));
		}
		element.imageA = new int[] { timerHandle, phase, shadeHeight, shadeColor };
		registerElement(element);
		return element.handle;
	}

	/**
	 * Clears only the element collections; the panel fields, overlays, groups, queues and timers
	 * stay.
	 */
	public void clearElements() {
		this.elements.removeAllElements();
		this.elementsByHandle.clear();
	}

	/**
	 * The slot stays, so later indexes do not shift.
	 */
	public void clearImageSet(int index) {
		this.imageSets[index] = null;
	}

	/**
	 * For type 7 text; unknown ids are ignored.
	 */
	public void setElementText(int id, int value) {
		SpriteData element = (SpriteData) this.elementsByHandle.get(new Integer(id));
		if (element != null) {
			element.imageA = String.valueOf(value);
		}
	}

	public void setTimerProgress(int handle, int current, int total) {
		applyTimerProgress(handle, current, total);
	}

	/**
	 * Adds text to the stacked panel with handle id, which becomes rightPanel, unless vmVersion
	 * has reached versionLimit. The text is wrapped to the panel width with the network font, and
	 * each line is laid out with altFont if set. All lines share one new key, and the pool maps
	 * that key to the whole text. No duplicate check is made. leftPanel must already be set, since
	 * it is moved above the stacked panel.
	 */
	public void appendPanelLine(int id, String text, int color, int versionLimit) {
		if (BeamVm.vmVersion() >= versionLimit)
			return;
		this.rightPanel = ((SpriteData) this.elementsByHandle.get(new Integer(id)));
		Long key = new Long(idSource.nextId() | (long) color << 32);
		((Registry) this.rightPanel.imageD).put(key, text);

		String[] lines = GameUtils.wrapText(text, this.rightPanel.width, NetworkTask.font);
		Vector[] layouts = new Vector[lines.length];
		for (int index = 0; index < layouts.length; index++) {
			if (this.altFont != null) {
				layouts[index] = GameUtils.layoutRichText(lines[index], 100000, this.altFont, true);
			} else
				layouts[index] = GameUtils.layoutRichText(lines[index],
						100000, NetworkTask.font, true);
		}
		for (int index = 0; index < lines.length; ++index) {
			((Vector) this.rightPanel.imageA)
					.addElement(layouts[index]);
			((Vector) this.rightPanel.imageB).addElement(new Integer(color));
			((Vector) this.rightPanel.imageC).addElement(key);
		}
		this.rightPanel.mapY = this.frameTick;
		this.leftPanel.y = ((short) (this.rightPanel.y - this.leftPanel.height));
	}

	@Override
	public void remove(String key) {
		this.attributes.remove(key);
	}

	/**
	 * These pass the id filter on every model but AndroidSmall (see drawElement).
	 */
	public void drawPanels(Graphics graphics, int minId, int maxId) {
		drawElement(graphics, this.leftPanel, minId, maxId);
		drawElement(graphics, this.rightPanel, minId, maxId);
	}

	public int addRectFill(int id, int color, int x, int y, int w, int h) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 4);
		element.id = id;
		element.frame = color;
		element.x = ((short) x);
		element.y = ((short) y);
		element.width = ((short) w);
		element.height = ((short) h);
		registerElement(element);
		return element.handle;
	}

	/**
	 * Creates a ticker (type 12) as leftPanel.
	 */
	public int addTickerPanel(int x, int y, int w, int h, int id, int scrollMode, int color) {
		return addPanel(x, y, w, h, id, scrollMode, color, (byte) 12);
	}

	/**
	 * Type 14 countdown; command is wrapped as {command} and sent with 15060 when the timer runs
	 * out.
	 */
	public int addCounter(int id, int frame, int tick, int x, int y, int state, int timerHandle, int command) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 14);
		element.id = id;
		element.frame = frame;
		element.tick = tick;
		element.x = ((short) x);
		element.y = ((short) y);
		element.state = ((byte) state);
		element.imageA = new Integer(timerHandle);
		element.imageB = new int[] { command };
		registerElement(element);
		return element.handle;
	}

	/**
	 * Pool of the stacked panel, mapping message keys to whole texts.
	 */
	public Registry getRightPanelPool() {
		return (Registry) this.rightPanel.imageD;
	}

	/**
	 * Returns {x, y, width, height} of the element's frame, lifted as in case 20, or all -1 when
	 * the handle or its frame is unknown.
	 */
	public int[] getElementBounds(int id) {
		SpriteData element = (SpriteData) this.elementsByHandle.get(new Integer(id));
		int[] bounds = { -1, -1, -1, -1 };
		if ((element != null) && (element.frame < this.imageSets.length) && (element.tick < this.imageSets[element.frame].getFrameCount())) {

			bounds[0] = element.x;
			bounds[1] = element.y;
			bounds[2] = this.imageSets[element.frame].getWidth(element.tick);
			bounds[3] = this.imageSets[element.frame].getHeight(element.tick);

			SpriteData leftHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.leftPanelId));
			SpriteData rightHeader = (SpriteData) this.elementsByHandle.get(new Integer(this.rightPanelId));
			if ((leftHeader != null) && (((Vector) leftHeader.imageA).size() > 0)) {
				bounds[1] -= leftHeader.height;
			}
			if ((rightHeader != null) && (((Vector) rightHeader.imageA).size() > 0))
				bounds[1] -= rightHeader.height;
		}
		return bounds;
	}

	/**
	 * Creates the stacked panel as rightPanel and records its starting y in panelTop.
	 */
	public int addStackedPanel(int x, int y, int w, int h, int id, int scrollMode, int color) {
		this.rightPanel = new SpriteData(this.elementIds.nextId(), (byte) 13);
		this.rightPanel.id = id;
		this.rightPanel.x = ((short) x);
		this.rightPanel.y = ((short) y);
		this.rightPanel.width = ((short) w);
		this.rightPanel.height = ((short) h);
		this.rightPanel.mapX = scrollMode;
		this.rightPanel.frame = color;
		this.rightPanel.imageA = new Vector();
		this.rightPanel.imageB = new Vector();
		this.rightPanel.imageC = new Vector();
		this.rightPanel.imageD = new Registry();
		registerElement(this.rightPanel);
		this.rightPanelId = this.rightPanel.handle;
		this.panelTop = this.rightPanel.y;
		return this.rightPanel.handle;
	}

	public Registry getLeftPanelPool() {
		return (Registry) this.leftPanel.imageD;
	}

	public void removeElementById(int id) {
		removeElement(id);
	}

	/**
	 * Walks backwards so removals do not skip entries; the range runs from firstId up to firstId
	 * plus the node count.
	 */
	public void removeGroupElements(int groupId, int firstId) {
		int lastId = firstId + ((NodeGroup) this.groups.get(new Integer(groupId))).nodes.length;
		for (int index = this.elements.size() - 1; index >= 0; --index) {
			SpriteData element = (SpriteData) this.elements.elementAt(index);
			if ((element.handle >= firstId) && (element.handle < lastId)) {
				this.elementsByHandle.remove(new Integer(element.handle));
				this.elements.removeElementAt(index);
			}
		}
		this.sortPending = true;
	}

	/**
	 * Type 6 bar that starts full, at 10000 of 10000.
	 */
	public int addScaledRect(int id, int color, int x, int y, int w, int h) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 6);
		element.id = id;
		element.frame = color;
		element.tick = 10000;
		element.x = ((short) x);
		element.y = ((short) y);
		element.width = ((short) w);
		element.height = ((short) h);
		registerElement(element);
		return element.handle;
	}

	public void clearOverlays() {
		this.overlays.removeAllElements();
	}

	/**
	 * Sets frame on every type 10 element; 0 switches them to icon-only blinking.
	 */
	public void setCycleTarget(int frame) {
		int size = this.elements.size();
		for (int index = 0; index < size; ++index) {
			SpriteData element = (SpriteData) this.elements.elementAt(index);
			if (element.type == 10)
				element.frame = frame;
		}
	}

	/**
	 * count is used as the first handle of the group's elements; the template nodes are then
	 * dropped so the group can be rebuilt.
	 */
	public void resetGroup(int groupId, int count) {
		removeGroupElements(groupId, count);
		NodeGroup group = (NodeGroup) this.groups.get(new Integer(groupId));
		group.nodes = new SpriteData[0];
	}

	/**
	 * Builds the map name up to any '|', followed by the hero's tile: pixels divided by 16 on
	 * AndroidLargeNew, otherwise by 8. Name "Town|2" with the hero at (160, 88) gives
	 * "Town(20,11)". It returns an empty string with no current map; otherwise the hero must be
	 * set.
	 */
	public String getTitleText() {
		String text;
		if (GameState.currentMap == null) {
			text = "";
		} else {
			String name = GameState.currentMap.name;
			int separator = name.indexOf('|');
			if (separator >= 0) {
				name = name.substring(0, separator);
			}
			int column;
			int row;
			if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
				column = GameState.hero.body.getX() / 16;
				row = GameState.hero.body.getY() / 16;
			} else {
				column = GameState.hero.body.getX() / 8;
				row = GameState.hero.body.getY() / 8;
			}
			text = new StringBuffer(name)
					.append("(").append(column).append(",").append(row).append(")").toString();
		}
		return text;
	}

	public void setLeftPanelColor(int color) {
		this.leftPanel.frame = color;
	}

	/**
	 * Type 16 footer, queued rather than registered; it appears when the footer slot is free.
	 */
	public void addTimerBar(int frame, int tick, int counterSet, int counterFrame, int counterValue, int id) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 16);
		element.frame = frame;
		element.tick = tick;
		// The drawing code reads this array as {image set, base frame, value}.
		element.imageA = new int[] { counterSet, counterFrame, counterValue };
		element.id = id;
		queueLabel(element);
	}

	/**
	 * The counter moves first, so every timing check this tick sees the new value, and the sort
	 * runs before stage work reads the elements.
	 */
	public void tick() {
		++this.frameTick;
		if (this.sortPending) {
			sortElements();
			this.sortPending = false;
		}
		switch (this.stage) {
		case 1:
			// Stage 1 sends command 15010 to the engine on every tick.
			dispatchCommand(15010, null);
			break;
		case 3:
			advanceAnimations();
			advanceHeaderQueues();
			refreshTitle();
			break;
		default:
			break;
		}
	}

	public void setRightPanelColor(int color) {
		this.rightPanel.frame = color;
	}

	/**
	 * frame is the text colour, tick the outline colour and state the anchor passed to
	 * drawOutlinedText.
	 */
	public void updateCursor(int x, int y, int color, int outlineColor, int state, int id) {
		this.cursor.x = ((short) x);
		this.cursor.y = ((short) y);
		this.cursor.imageA = getTitleText();
		this.cursor.frame = color;
		this.cursor.tick = outlineColor;
		this.cursor.state = ((byte) state);
		this.cursor.id = id;
	}

	/**
	 * Uses the y from addStackedPanel, not the one set by setRightPanelY.
	 */
	public int getPanelHeightSum() {
		return this.panelTop + this.rightPanel.height;
	}

	public int addAlphaRect(int id, int color, int x, int y, int w, int h) {
		SpriteData element = new SpriteData(this.elementIds.nextId(), (byte) 19);
		element.id = id;
		element.frame = color;
		element.x = ((short) x);
		element.y = ((short) y);
		element.width = ((short) w);
		element.height = ((short) h);
		registerElement(element);
		return element.handle;
	}

	public void releaseTimer(int handle) {
		cancelTimer(handle);
	}

	/**
	 * Group ids come from groupIds; the id is kept in count and becomes the slot of the group's
	 * elements.
	 */
	public int createGroup() {
		NodeGroup group = new NodeGroup();
		group.count = this.groupIds.nextId();
		this.groups.put(new Integer(group.count), group);
		return group.count;
	}

	/**
	 * Replaces the list with a new Vector holding every overlay with a different id.
	 */
	public void removeOverlays(int id) {
		int size = this.overlays.size();
		Vector kept = new Vector();
		for (int index = 0; index < size; ++index) {
			Bounds overlay = (Bounds) this.overlays.elementAt(index);
			if (overlay.id != id) {
				kept.addElement(overlay);
			}
		}
		this.overlays = kept;
	}

	public void setRightPanelY(int y) {
		// y is the stacked panel's bottom edge. For example, y 300 with height 40 puts its top at
		// 260. A left panel with height 30 then sits at 230, or at 270 when the stacked panel is
		// empty.
		this.rightPanel.y = ((short) (y - this.rightPanel.height));
		if (((Vector) this.rightPanel.imageA).size() > 0) {
			this.leftPanel.y = ((short) (this.rightPanel.y - this.leftPanel.height));
		} else {
			this.leftPanel.y = ((short) (this.rightPanel.y + this.rightPanel.height - this.leftPanel.height));
		}
	}

	/**
	 * 0 counts the stacked panel's lines; any other value counts the left panel's entries.
	 */
	public int getPanelCount(int side) {
		if (side == 0) {
			return ((Vector) this.rightPanel.imageA).size();
		}
		return ((Vector) this.leftPanel.imageA).size();
	}
}
