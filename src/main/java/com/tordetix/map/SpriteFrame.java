package com.tordetix.map;

import javax.midp.ui.Graphics;

import com.tordetix.util.GameUtils;

public class SpriteFrame {
	public byte kind;
	public boolean visible;
	public int flags;
	public String resourceName;
	public int layer;
	public int frameIndex;
	public int anchorX;
	public int anchorY;	
	public int width;
	public int height;
	public int rotation;
	public int opacity;
	public int scale;
	public int offsetX;
	public int delay;
	public int duration;
	public long lastMillis;
	
	/**
	 * Integer.MAX_VALUE forces the digits to be computed on the first draw. After that they are
	 * recomputed only when fill changes.
	 */
	public int cachedKey = Integer.MAX_VALUE;
	public int[] cachedPalette = new int[0]; 
	
	public void draw(Graphics graphics, int x, int y, int fill,int bg,int outline,int boxWidth,int boxHeight) 
	{		
		// Kind 0 draws digits, kinds 1 and 2 draw text differing only in the last flag, and other
		// kinds draw nothing.
		switch( kind )
		{
		case 0:
			if( cachedKey != fill )
			{
				cachedPalette = GameUtils.digitsOf(fill);
				cachedKey = fill;		
			}
			GameUtils.drawFloatingDigits(graphics, x, y, cachedPalette, frameIndex,outline,boxWidth,boxHeight);
			break;
		case 1:			
			GameUtils.drawFloatingText(graphics, x, y, resourceName, frameIndex,outline,boxWidth,boxHeight,false);
			break;
		case 2:
			GameUtils.drawFloatingText(graphics, x, y, resourceName, frameIndex,outline,boxWidth,boxHeight,true);
			break;		
		}		
	}	
	
	public boolean equals(Object object)
	{
		// Throws ClassCastException for other types. Kind 0 frames never compare equal, even to
		// themselves.
		SpriteFrame other = (SpriteFrame)object;
		return	other.kind != 0			
			&& kind == other.kind 
			&& resourceName != null 
			&& resourceName.equals(other.resourceName) 
			&& frameIndex == other.frameIndex;
	}
}
