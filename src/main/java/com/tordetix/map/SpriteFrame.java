/*
 * Holds the data for one floating display item, either a number or a text string, and draws it
 * through GameUtils. kind chooses the form: 0 draws the digits of value, while 1 and 2 draw
 * resourceName with the last drawFloatingText flag set to false or true. Most of the other public
 * fields are not read here.
 */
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
	 * recomputed only when value changes.
	 */
	public int cachedValue = Integer.MAX_VALUE;
	public int[] cachedDigits = new int[0]; 
	
	/**
	 * Any other kind draws nothing, and value is read only for kind 0.
	 */
	public void draw(Graphics graphics, int x, int y, int value,int bg,int rise,int percent,int unused) 
	{		
		switch( kind )
		{
		case 0:
			if( cachedValue != value )
			{
				cachedDigits = GameUtils.digitsOf(value);
				cachedValue = value;		
			}
			GameUtils.drawFloatingDigits(graphics, x, y, cachedDigits, frameIndex,rise,percent,unused);
			break;
		case 1:			
			GameUtils.drawFloatingText(graphics, x, y, resourceName, frameIndex,rise,percent,unused,false);
			break;
		case 2:
			GameUtils.drawFloatingText(graphics, x, y, resourceName, frameIndex,rise,percent,unused,true);
			break;		
		}		
	}	
	
	/**
	 * Kind 0 never counts as equal, so numeric items never match each other; text items match on
	 * kind, resourceName and frameIndex.
	 */
	public boolean equals(Object object)
	{
		SpriteFrame other = (SpriteFrame)object;
		return	other.kind != 0			
			&& kind == other.kind 
			&& resourceName != null 
			&& resourceName.equals(other.resourceName) 
			&& frameIndex == other.frameIndex;
	}
}
