/*
 * Draws on an Android Canvas, and every draw call shares one Paint whose color comes from setColor
 * and whose typeface and size come from setFont. Anchor bit flags shift text and image positions
 * before drawing. translate moves the canvas and also adds up offsets, which setClip needs because
 * it pops the single canvas state saved at construction and rebuilds translation and clip from
 * scratch. The static transformBitmap turns a transform code into a rotated or mirrored copy of a
 * bitmap, and Image uses it.
 */
package javax.midp.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    public Canvas canvas;
    /**
     * Shared by every draw call, so an alignment or style changed for one call has to be put back
     * afterwards, as drawString and drawRoundRect do.
     */
    private Paint paint;
    private Bitmap bitmap; 
	private Font font;
	private int mode;
    /**
     * Sum of all translate calls, kept so setClip can redo the translation after restoring the
     * canvas.
     */
    private int translateX;
    private int translateY;


    public Graphics (Bitmap bitmap) {
        this(new Canvas(bitmap), bitmap);
    }

    public Graphics (Canvas canvas, Bitmap bitmap) {
        // Runs before canvas is set, which works because setFont touches only paint; paint is null
        // here, so setFont builds it from the default font's Paint.
        setFont(Font.getDefaultFont());
        this.canvas = canvas;
        this.bitmap = bitmap;
        // setClip returns to this saved state, which drops any clip and translation added since.
        this.canvas.save();
    }

   public Font getFont()
   {
           return font;
   }
   
   public void setColor(int col)
   {
      // Only an alpha byte of exactly zero is forced opaque: 0x00FF0000 becomes 0xFFFF0000, while
      // 0x80FF0000 keeps its half alpha.
      if (col>>24==0) col|=0xff000000;
      paint.setColor(col);
   }

   public void translate(int x, int y)
   {
      translateX+=x; translateY+=y;
      canvas.translate(x,y);
   }


   public void clipRect(int x, int y, int w, int h)
   {
      // Intersects with the current clip, so it can only shrink it; setClip is what replaces it.
      canvas.clipRect(x,y,x+w,y+h);
   }

   public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
   {
      canvas.drawRoundRect(new android.graphics.RectF(x,y,x+w,y+h), arcWidth, arcHeight, paint);
   }


	public void drawString(String s, int x, int y, int anchor) {
		// an anchor of 0 stands for top-left
		if (anchor == 0) {
			// TOP moves y by the descent below, and LEFT changes nothing horizontally.
			anchor = TOP | LEFT;
		}

		// 0xd keeps the LEFT, RIGHT and HCENTER bits, and only an exact RIGHT or HCENTER changes
		// alignment, so LEFT or a mixed value such as RIGHT|HCENTER draws left-aligned.
		switch (anchor & 0xd) {
		case RIGHT:
			paint.setTextAlign(Paint.Align.RIGHT);
			break;
		case HCENTER:
			paint.setTextAlign(Paint.Align.CENTER);
			break;
		}

		if (font == null) {
			font = Font.getDefaultFont();
		}
		
		// 0x72 keeps the TOP, BOTTOM, VCENTER and 64 bits, and again only a single bit matches a
		// case. With ascent 12 and descent 3, VCENTER moves y up by (12-3)>>1 = 4 and BOTTOM moves
		// it up by 9.
		switch (anchor & 0x72) {
		case VCENTER:
			y -= (font.getAscent() - font.getDescent()) >> 1;
			break;
		case TOP:
			y += font.getDescent();
			break;
		case BOTTOM:
			y -= font.getAscent() - font.getDescent();
			break;
		case 64:
			y += font.metrics.leading / 2;
			break;
		}

		canvas.drawText(s, x, y, paint);
		// reset
		paint.setTextAlign(Paint.Align.LEFT);
	}

	public void setFont(Font font) {
		Paint fontPaint = font.getPaint();
		// Later calls copy only typeface, size and underline, so the color set by setColor
		// survives a font change.
		if (paint != null) {
			paint.setTypeface(fontPaint.getTypeface());
			paint.setTextSize(fontPaint.getTextSize());
			paint.setUnderlineText(fontPaint.isUnderlineText());
		} else {
			paint = new Paint(fontPaint);
		}
		this.font = font;
	}

    public void drawImage (Image img, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = TOP | LEFT;
        }
        
        // RIGHT wins over HCENTER, and BOTTOM over VCENTER. A 40-pixel-wide image drawn with
        // anchor RIGHT at x=100 starts at x=60.
        if ((anchor & RIGHT) != 0) {
        	x -= img.getWidth();
        } else if ((anchor & HCENTER) != 0) {
        	x -= img.getWidth()/2;
        }
        if ((anchor & BOTTOM) != 0) {
        	y -= img.getHeight();
        } else if ((anchor & VCENTER) != 0) {
        	y -= img.getHeight()/2;
        }
        
        canvas.drawBitmap (img.getBitmap (), x, y, paint);
    }

   public void drawRGB(int[] a, int a_offset, int a_scanlength, int x, int y, int a_width, int a_height, boolean a_processAlpha)
   {
      // A scan length of 0 means the rows are packed, with one row every a_width ints.
      if (a_scanlength==0) a_scanlength=a_width;
      canvas.drawBitmap(a, a_offset, a_scanlength, x, y, a_width, a_height, a_processAlpha, paint);
   }
   
   
   public int getTranslateX()
   {
      return translateX;
   }
   public void setMode(int mode) {
	   this.mode = mode;
   }
   public void setClip(int x, int y, int w, int h) {
	   // restore drops the old clip and the translation together, so the summed translation is
	   // reapplied before clipping, and the clip is given relative to the translated origin; save
	   // right after keeps one saved level for the next call.
	   canvas.restore();
	   canvas.save();
	   canvas.translate(translateX, translateY);
	   canvas.clipRect(x, y, x + w, y + h);
   }
   
   public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
	   RectF rec = new RectF(x, y, x+w, y+h);
	   float size = paint.getStrokeWidth();
	   Paint.Style style = paint.getStyle();
	   // Forces a 1-pixel outline and puts the caller's stroke width and style back afterwards.
	   paint.setStrokeWidth(1);
	   paint.setStyle(Paint.Style.STROKE);
	   
	   this.canvas.drawRoundRect(rec, arcWidth, arcHeight, paint);
	   
	   paint.setStrokeWidth(size);
	   paint.setStyle(style);
   }

   public int getTranslateY()
   {
      return translateY;
   }
   
   public void fillRect (int x, int y, int w, int h) {
        canvas.drawRect (x, y, x + w, y + h, paint);
    }

   public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
   {
      RectF rec = new RectF(x,y,x+width,y+height);
      // Strokes with a copy, as drawRect does, so only the outline is drawn.
      Paint temp = new Paint(paint);
      temp.setStyle(Paint.Style.STROKE);
      canvas.drawArc(rec, startAngle, arcAngle, false, temp);
   }

   public int getClipX() {
	   return canvas.getClipBounds().left;
   }
   
   public void drawLine(int x1, int y1, int x2, int y2) {
	   canvas.drawLine(x1, y1, x2, y2, paint);
   }
   
   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	   Path path = new Path();
	   path.moveTo(x1, y1);
	   path.lineTo(x2, y2);
	   path.lineTo(x3, y3);
	   path.lineTo(x1, y1);
	   canvas.drawPath(path, paint);
   }

   public int getClipY() {
	   return canvas.getClipBounds().top;
   }
   
   public void drawRect(int x, int y, int w, int h) {
	   Paint temp = new Paint(paint);
	   temp.setStyle(Paint.Style.STROKE);
	   canvas.drawRect(x, y, x + w, y + h, temp);
   }

   public int getClipWidth() {
	   return canvas.getClipBounds().width();
   }
   
   public int getClipHeight() {
	   return canvas.getClipBounds().height();
   }

   // Applies one of the eight mirror/rotation transforms (0-7) to the whole bitmap.
   static Bitmap transformBitmap(Bitmap b,int trans)
   {
      Matrix matrix=new Matrix();
   	
      int width=b.getWidth();
      int height=b.getHeight();
      
      switch (trans)
      {
      	 case 0: break;
      	 case 5:
      			matrix.postRotate(90);
      			break;
      	 case 3:
      			matrix.postRotate(180);
      			break;
      	 case 6:
      			matrix.postRotate(270);
      			break;
      	 case 2:
      			matrix.postScale(-1.0f, 1.0f);
      			break;
      	 case 7:
			    matrix.postScale(-1.0f, 1.0f);
			 	matrix.postRotate(90);
    	        break;     			
      	 case 1:
      		 	matrix.postScale(-1.0f, 1.0f);
      		 	matrix.postRotate(180);
                break;
      	 case 4:
      		 	matrix.postScale(-1.0f, 1.0f);
				matrix.postRotate(270);
				break;
      	 default: 
      			throw new IllegalArgumentException("Bad transform");
      }
      // Applies the matrix to the whole bitmap with filtering. A 90 or 270 degree turn swaps the
      // sides, so a 20x10 bitmap with transform 5 comes back 10x20.
      return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
   }
}
