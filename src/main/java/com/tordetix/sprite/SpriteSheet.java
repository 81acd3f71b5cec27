/*
 * Loads an image sheet from a stream and draws its frames. readHeader picks one of two layouts
 * from the three-byte magic. The compressed layout has a gunzipped frame table and ready-made
 * images. The indexed layout has colour palettes and per-frame pixel indices. For the indexed
 * layout, the constructor renders every palette-and-frame pair into an RGB image, so one frame
 * number selects both. drawFrame anchors a frame and caches transformed copies, and the set*
 * methods rebuild all frames with a colour transform.
 */
package com.tordetix.sprite;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.midp.ui.Graphics;
import javax.midp.ui.Image;

public class SpriteSheet {
	private byte transformMode;
	private int transformArg;
	private int replaceColor;
	 private byte[][] pixelData;
	    private int[][] palettes;
	private Object[] frames;
	private int bytesPerIndex = 1; // 1 = PIP (8-bit), 2 = PJP (16-bit)

	private static final byte[] MAGIC_PIP = { 'P', 'I', 'P' };
	private static final byte[] MAGIC_PIE = { 'P', 'I', 'E' };
	private static final byte[] MAGIC_PIM = { 'P', 'I', 'M' }; // compressed
	private static final byte[] MAGIC_PJP = { 'P', 'J', 'P' }; // 16-bit
	private static final byte[] MAGIC_PJE = { 'P', 'J', 'E' };

	private static final byte[] CHUNK_PLTE= { 'P', 'L', 'T', 'E' };
	private static final byte[] CHUNK_DATA= { 'D', 'A', 'T', 'A' };
	  private static final byte[] CHUNK_DUNZ  = { 'D', 'U', 'N', 'Z' };

	private boolean hasAlpha;
    /**
     * In the indexed layout this holds one packed int per frame. In the compressed layout it holds
     * two ints per frame: the size, then the anchor.
     */
    private int[] frameInfo;
    private boolean compressed;
    private Image[] images;
    
    private static final int[] unpackArgb(int argb) {
		int[] comp = new int[4];
		comp[0] = (argb >> 24) & 0xff;
		comp[1] = (argb >> 16) & 0xff;
		comp[2] = (argb >> 8) & 0xff;
		comp[3] = argb & 0xff;
		return comp;
	}

	/**
	 * Clamping each channel to 0..255 makes brighten and darken saturate instead of wrapping.
	 */
	private static final int packArgb(int a, int r, int g, int b) {
		if (a > 255)
			a = 255;
		if (a < 0)
			a = 0;
		if (r > 255)
			r = 255;
		if (r < 0)
			r = 0;
		if (g > 255)
			g = 255;
		if (g < 0)
			g = 0;
		if (b > 255)
			b = 255;
		if (b < 0)
			b = 0;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Adds three times amount to red, green and blue and leaves alpha alone: 0xFF102030 with
	 * amount 10 becomes 0xFF2E3E4E.
	 */
	public static final int brighten(int argb, int amount) {
		int[] comp = unpackArgb(argb);
		comp[1] += amount * 3;
		comp[2] += amount * 3;
		comp[3] += amount * 3;
		return packArgb(comp[0], comp[1], comp[2], comp[3]);
	}
	private void readHeader(DataInputStream in) throws IOException {
		byte[] magic = new byte[3];
		in.readFully(magic);

		// An 'M' as the third magic byte selects the compressed layout. Its frame table is a
		// gzipped block behind a two-byte length.
		if (magic[2] == MAGIC_PIM[2]) {
			compressed = true;
			// Read gzipped section
			int compLen = in.readUnsignedShort();
			byte[] gzData = new byte[compLen];
			in.readFully(gzData);
			ByteArrayInputStream bais = new ByteArrayInputStream(GameUtils.gunzip(gzData));
			DataInputStream din = new DataInputStream(bais);

			// Read frameInfo from gzipped area
			int frameCount = din.readUnsignedByte();
			frameInfo = new int[frameCount * 2];
			for (int i = 0; i < frameCount; i++) {
				int w = din.readUnsignedShort();
				int h = din.readUnsignedShort();
				int anchorX = din.readUnsignedByte();
				int anchorY = din.readUnsignedByte();
				// Each frame takes two slots: width and height packed into the high and low 16
				// bits, then the anchor pair packed the same way.
				frameInfo[i << 1] = (w << 16) | h;
				frameInfo[(i << 1) + 1] = (anchorX << 16) | anchorY;
			}
			din.close();

			// Read encoded images; a shared header is inserted after the first 33 bytes of each
			int imgCount = in.readByte() & 0xFF;
			int headerSize = in.readShort() & 0xFFFF;
			byte[] header = new byte[headerSize];
			in.readFully(header);

			images = new Image[imgCount];
			for (int i = 0; i < imgCount; i++) {
				int size = in.readShort() & 0xFFFF;
				// Example: with size 100 and a 50-byte block, bytes 0-32 are read first, the block
				// fills 33-82, and the remaining 67 bytes fill 83-149.
				byte[] buffer = new byte[header.length + size];
				in.readFully(buffer, 0, 33);
				System.arraycopy(header, 0, buffer, 33, header.length);
				in.readFully(buffer, header.length + 33, size - 33);
				images[i] = Image.createImage(buffer, 0, buffer.length);
			}

			return;
		}
		compressed = false;
		// Parse format flags from the magic
		if (magic[2] == MAGIC_PIE[2]) {
			hasAlpha = true;
		} else {
			hasAlpha = false;
		}

		// A 'J' as the second byte means two bytes per palette index.
		if (magic[1] == MAGIC_PJP[1]) {
			bytesPerIndex = 2;
		} else {
			bytesPerIndex = 1;
		}

		int ncount = in.readByte() & 0xFF; // palette info!
        this.palettes = new int[ncount][];
        for (int i=0;i<ncount;i++) {
            this.palettes[i] = this.readIntArray(in);
        }

        ncount = in.readByte() & 0xFF; //frame count!
        // readFrame fills these three arrays, all indexed by frame number.
        this.frameInfo = new int[ncount];
        this.pixelData = new byte[ncount][];
        frameExtras = new int[ncount];

        for (int i=0;i<ncount;i++) {
            this.readFrame(in, i);
        }
	}
	public int[] getFrameInfo() {
		return frameInfo;
	}
	private int[] applyTransform(int[] data) {
		int[] newData = new int[data.length];

		for (int i = 0; i < newData.length; i++) {
			switch (transformMode) {
			case 1: // brighten
				newData[i] = brighten(data[i], transformArg);
				break;
			case 2: // darken
				newData[i] = darken(data[i], transformArg);
				break;
			case 3: // tint
				// Each set bit of transformArg is ORed into the pixel, so channels can only grow.
				newData[i] = data[i] | transformArg;
				break;
			case 4: // replace color
				// Only pixels that equal transformArg in all 32 bits are replaced.
				if (data[i] == transformArg) {
					newData[i] = replaceColor;
				} else {
					newData[i] = data[i];
				}
				break;
			case 5: // grayscale
				newData[i] = toGrayscale(data[i]);
				break;
			case 0:
			default:
				// no transformation
				break;
			}
		}

		// reset after use
		transformMode = 0;
		return newData;
	}
	public static final int darken(int argb, int amount) {
		int[] comp = unpackArgb(argb);
		comp[1] -= amount * 3;
		comp[2] -= amount * 3;
		comp[3] -= amount * 3;
		return packArgb(comp[0], comp[1], comp[2], comp[3]);
	}
	private int[] frameExtras;
	private Hashtable transformCache;
	public SpriteSheet(InputStream in) throws IOException {
		super();
		readHeader(new DataInputStream(in));
		// Build frames
		if (!compressed) {
			// Frames are stored palette-major: with 3 palettes and 4 frames, entry 6 is palette 1,
			// frame 2.
			frames = new Object[palettes.length * pixelData.length];
			for (int i = 0; i < palettes.length; i++) {
				for (int j = 0; j < pixelData.length; j++) {
					int index = pixelData.length * i + j;
					frames[index] = buildFrame(i, j);
				}
			}

			// Cleanup raw data
			pixelData = null;
			// The colour tables are dropped, but an array of the same length is kept, because
			// getFrameCount multiplies by palettes.length.
			palettes = new int[palettes.length][];

		}
	
	
	}
	private int[] readIntArray(DataInputStream in) throws IOException
	{
		// Reads an int count, skips four bytes, then reads that many ints.
		int[] array = new int[in.readInt()];
		in.skip(4);
		for (int i=0; i<array.length; i++) {
			array[i] = in.readInt();
		}
		return array;
	}
	private void readFrame(DataInputStream in, int fnr) throws IOException {


		// The pixel payload read below is six bytes shorter than the stored length. Six is the
		// size of the two bytes and two shorts read after the type.
		int size = in.readInt() - 6;
		byte[] type = new byte[4];
		in.readFully(type);

		int renderConfig = in.readByte();
		int pinto = in.readByte();
		short width = in.readShort();
		short height = in.readShort();

		int index = 0;
		if (in.readByte() == 1) {
			 index = in.readInt();
		}

		byte[] buf = new byte[size];
		in.readFully(buf);

		// An 'A' as the second type byte marks a gzipped payload.
		if (type[1] == 'A') {
			// decompress
			buf = GameUtils.gunzip(buf);
		}
		// 8 or 16 bits per index
		pixelData[fnr] = buf;
		// pack flags and 10-bit width/height into one int
		frameInfo[fnr] = ((renderConfig & 7) << 28) | ((pinto & 0xFF) << 20) |((width & 1023) << 10) | (height & 1023);
		frameExtras[fnr] = index;
	}

	private Object buildFrame(int palnr, int framenr) {

		SanguoCanvas.builtFrames++;
		int w =( (frameInfo[framenr] >> 10) & 1023) ;
		int h = (frameInfo[framenr] & 1023);
		int[] arr = new int[w * h];

		int[] data = palettes[palnr];
		byte[] pixels = pixelData[framenr];

		if (transformMode != 0) {
			data = applyTransform(data);
		}

		int index = 0;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// With 16-bit indices each pixel takes two big-endian bytes: bytes 0x01, 0x02
				// select palette entry 258.
				if (bytesPerIndex == 1) {
					arr[index] = data[pixels[index] & 0xFF];
					index++;
				} else {
					int idx = ((pixels[index * 2] & 0xFF) << 8) | (pixels[index * 2 + 1] & 0xFF);
					arr[index++] = data[idx];
				}
			}
		}

		return Image.createRGBImage(arr, w, h, true);
	}

	private Object getFrame(int data) {
		
		return frames[data];
	}


	
	private static final int toGrayscale(int argb) {
		int[] comp = unpackArgb(argb);
		// Integer luma weights per thousand: pure red 255 gives 255*299/1000 = 76 in each channel.
		int gray = comp[1] * 299 / 1000 + comp[2] * 587 / 1000 + comp[3] * 114
				/ 1000;
		comp[1] = gray;
		comp[2] = gray;
		comp[3] = gray;
		return packArgb(comp[0], comp[1], comp[2], comp[3]);
	}

	public int getFrameWidth(int frame) {
		
		// Reduces a palette-and-frame number to its frame slot.
		frame = frame % frameInfo.length;

		return (frameInfo[frame] >> 10) & 1023;
	}

	public void drawFrame(Graphics g, int frame, int x, int y,
			int transform, int anchor) {
		
		int w, h; // width + heigth
		//get image frame...
		Object img = getFrame(frame);
		int slot = frame % frameInfo.length;
		w = ((frameInfo[slot] >> 10) & 1023);//width
		h = (frameInfo[slot] & 1023);//heigth!
		//calc x+y
		if (transform < 4) {//no rotation!!
			if ((anchor & Graphics.HCENTER)>0) {
				x = x - (w / 2);
			} else if ((anchor & Graphics.RIGHT)>0) {
				x = x - w;
			}
			if ((anchor & Graphics.VCENTER)>0) {
				y = y - (h / 2);
			} else if ((anchor & Graphics.BOTTOM)>0) {
				y = y - h;
			}
		} else {//rotation!
			if ((anchor & Graphics.HCENTER)>0) {
				x = x - (h / 2);
			} else if ((anchor & Graphics.RIGHT)>0) {
				x = x - h;
			}
			if ((anchor & Graphics.VCENTER)>0) {
				y = y - (w / 2);
			} else if ((anchor & Graphics.BOTTOM)>0) {
				y = y - w;
			}
		} 
		if (transform==0) {//no rotation!
			g.drawImage(((Image)img), x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
        if (this.transformCache==null) {
			 this.transformCache = new Hashtable();
        }
		// The transform sits above bit 24 and the frame below it, so keys stay unique while frame
		// numbers are below 2^24.
		Integer key = new Integer(transform << 24 | frame);
		Image transformed = (Image) this.transformCache.get(key);
		if (transformed==null) {
			transformed = Image.createImage(((Image) img), 0, 0, w, h, transform);//apply transform
			this.transformCache.put(key,transformed);//store in cache...
		}

		g.drawImage(transformed, x, y, Graphics.LEFT | Graphics.TOP);

		

	}
	public boolean isCompressed (){
		return this.compressed;
	}
public int getFrameHeight(int frame){

	frame = frame % frameInfo.length;

	return frameInfo[frame] & 1023;
}
public Image[] getImages() {
	return images;
}

/**
 * Each setter rebuilds all frames from their current pixels, so repeated transforms stack.
 */
public void setBrighten(int data) {
	transformMode = 1;
	transformArg = data;
	transformFrames();
}

public int getFrameCount() {
	// Counts every palette-and-frame image, matching the length of frames.
	return frameInfo.length * palettes.length;
}
public void setDarken(int data) {
	transformMode = 2;
	transformArg = data;
	transformFrames();
}

public void setGrayscale() {
	transformMode = 5;
	transformFrames();
}

public void setTint(int data) {
	transformMode = 3;
	transformArg = data;
	transformFrames();
}

/**
 * The constructor has built the frames already, so a transform set afterwards is applied to their
 * pixels here. Compressed sheets have no frames.
 */
private void transformFrames() {
	byte mode = transformMode;
	for (int i = 0; frames != null && i < frames.length; i++) {
		Image frame = (Image) frames[i];
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] argb = new int[w * h];
		frame.getRGB(argb, 0, w, 0, 0, w, h);
		// applyTransform resets the mode after each use
		transformMode = mode;
		frames[i] = Image.createRGBImage(applyTransform(argb), w, h, true);
	}
	// Cached transformed copies came from the old frames, so they are discarded.
	transformCache = null;
}
}
