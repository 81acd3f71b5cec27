/*
 * Keeps the playback state of one named animation drawn from a SpriteGroup: the current part, a
 * tick counter, a loop mode and a trigger that is sent once to a FrameListener. advance() moves
 * the tick on each update, and draw() renders the current part using per-layer frame ranges
 * (layerData) and extra sprites (sourceFrames). A child made by createChild() shares its parent's
 * resource and draws at the parent's part and tick, and its own advance() does nothing.
 * setResource() must be called before setLayerValue(), setFrame() or drawing, because those read
 * resource and layerData.
 */
package com.tordetix.map;

import java.util.Vector;

import javax.midp.ui.Graphics;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import com.tordetix.util.GameUtils;

public class Animation  
{	
	private static GameUtils sharedRenderer = new GameUtils();
	
	private boolean playing;
	
	private boolean finished;
	
	private int triggerFrame;
	
	private FrameListener frameListener;
	
	private int loopMode;
	
	private String animName;
	
	private int frameTick;
	
	private int currentFrame;

	private SpriteGroup resource;
	
	private int align;
	
	private int drawMode;
	
	private Animation parent;
	
	private boolean mirrored;
	
	private int id;
	
	private int order;
	
	private int[][] layerData;
	
	private Sprite[] sourceFrames;
	
	private int[] tempBuffer = new int[4];

	public Animation(String animationName)
	{
		animName = animationName;		
		parent = null;
		align = 192;
		drawMode = 1;
		// The id comes from sharedRenderer.nextId() and is passed to the trigger
		// listener.
		id = sharedRenderer.nextId();
	}
	
	public Animation copy()
	{
		Animation clone = new Animation(animName);
		clone.frameTick = frameTick;
		// The part is rounded down to a multiple of 4, so 7 becomes 4 and 3 becomes 0. The
		// layerData array is shared, not copied, and the playing and trigger state are not carried
		// over, so the clone starts stopped.
		clone.currentFrame = currentFrame / 4 * 4;
		clone.resource = resource;
		clone.layerData = layerData;
		clone.sourceFrames = sourceFrames;
		return clone;
	}
	
	public void setAlign(int value)
	{
		align = value;
	}
	
	/**
	 * A negative frame clears the layer's table. Otherwise the table is created on first use with
	 * one slot per frame, each filled with -65536. The slot then packs start into the high 16 bits
	 * and end into the low 16 bits; for example start 2 and end 5 give 0x00020005.
	 */
	public void setLayerValue(int layer,int frame,int start,int end)
	{
		if( frame < 0)
		{
			layerData[layer] = null;
		}
		else
		{
			if( layerData[layer] == null )
			{
				layerData[layer] = new int[resource.getFrameCount(layer)];		
				for(int i = 0,maxSize = layerData[layer].length;i<maxSize;i++)
				{
					layerData[layer][i] = -65536;
				}
			}			
			layerData[layer][frame] =start<<16|end&0xFFFF;
		}
	}
	
	
	public void setFrame(int frame,int loopMode,int triggerFrame,FrameListener listener)
	{
		// The part resets only when it changes or a trigger is requested, so asking for the same
		// part with triggerFrame -1 keeps its tick running.
		if( frame != currentFrame || triggerFrame >= 0 )
		{
			// Out-of-range parts wrap around: any negative value goes to the last part, and a
			// value at or past getPartCount() goes to 0.
			if( frame < 0 )
			{
				frame = resource.getPartCount()-1;
			}
			else if( frame >= resource.getPartCount() )
			{
				frame = 0; 
			}			
			currentFrame = frame;
			frameTick = 0;
			finished = false;
		}			
		this.loopMode = loopMode;
		this.triggerFrame = triggerFrame;
		frameListener = listener;
	}
	

	public void notifyFrame(int frame,FrameListener actionListener) 
	{
		actionListener.sendEvent(frame, id);
	}

	public void setResource(SpriteGroup res) 
	{
		resource = res;
		layerData = new int[res.getSpriteCount()][];
	}
	
	public void addSourceFrame(String frameKey)	{
		
		Sprite image = SanguoCanvas.resourceLoader.loadSprite(frameKey,true);
		Vector tmp = new Vector();
		if(sourceFrames != null)
		{
			for(int i = 0;i<sourceFrames.length;i++)
			{
				tmp.addElement(sourceFrames[i]);
			}			
		}
		tmp.addElement(image);
		sourceFrames = new Sprite[tmp.size()];
		tmp.copyInto(sourceFrames);
	}

	public void draw(Graphics graphics,int x,int y)
	{
		if( playing )
		{
			if( parent == null )
				resource.drawSubPartMapped(graphics, currentFrame, frameTick, x, y,layerData,sourceFrames);
			else
				resource.drawSubPartMapped(graphics, parent.currentFrame, parent.frameTick, x, y,layerData,sourceFrames);
		}
	}
		
	public void drawAt(Graphics graphics,int frame,int x,int y)
	{	
		if( playing )
			resource.drawCommandsMapped(graphics,frame,x,y,layerData,sourceFrames);
	}

	public void setMirrored(boolean value) 
	{
		mirrored = value;
	}

	public Animation createChild() 
	{
		Animation copy = this.copy();
		copy.parent = this;
		return copy;
	}

	public void setDrawMode(int drawMode) 
	{
		this.drawMode = drawMode;
	}
	
	public void setPlaying(boolean b)
	{
		playing = b;
	}

	public int getId()
	{
		return id;
	}

	public void setOrder(int order) 
	{
		this.order = order;
	}

	
	public String getName()
	{
		return animName;
	}
	
	public int[] getFrameData(int frame) 
	{
		return frame < 0 ? resource.getBoundsInto(tempBuffer, currentFrame):resource.getBoundsInto(tempBuffer, frame);
	}
	
	public int getAlign()
	{
		return align;
	}

	public boolean equals(Object object)
	{
		if( object instanceof Animation)
		{
			Animation other = (Animation)object;
			return other.animName.equals(animName);
		}
		return super.equals(object);
	}

	public int getDrawMode() 
	{
		return drawMode;
	}

	public boolean isMirrored()
	{
		return mirrored;
	}


	public int getOrder() 
	{
			return order;
	}

	/**
	 * When the tick reaches the part's advance count, mode 0 wraps the tick to 0 while modes 1 and
	 * 2 hold it. For example, with an advance of 3 in mode 1 the ticks run 1, 2, then 3 is cut
	 * back to 2 each time. The trigger is sent only on the first such step, because finished then
	 * stays true until setFrame() clears it; a triggerFrame of 0 is never sent.
	 */
	public void advance() 
	{
		if( parent != null  || !playing)
			return;
		
		frameTick++;
		if( frameTick >= resource.getAdvance(currentFrame) )
		{			
			switch( loopMode )
			{
			case 0:
				frameTick = 0;
				break;
			case 1:
			case 2:
				frameTick--;
				break;
			}
			
			if( triggerFrame > 0 && !finished )
			{
				notifyFrame(triggerFrame, frameListener);
			}
			finished = true;
		}		
	}

	public boolean isAtEnd() 
	{
		return resource.getPartCount() >= SanguoCanvas.minPartCount;
	}

	public int getTotalFrames()
	{
		return resource.getPartCount();
	}

	public boolean hasPendingTrigger()
	{
		return loopMode != 0 && triggerFrame > 0 && !finished && playing;
	}

	public boolean isPlaying() 
	{
		return playing;
	}

	public int[] getCurrentLayers()
	{
		return resource.getBounds(currentFrame);
	}
}
