package com.tordetix.sprite;

import com.tordetix.sanguo.SanguoCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.midp.ui.Graphics;
import javax.midp.ui.Image;

/**
 * Holds a sheet's frames either as packed longs (frameInfo) or, for uncompressed sheets, behind
 * the retained reader, to which all frame queries are then delegated.
 */
public class Sprite {

    Image[] images;
    int frameCount;
    // por frame: índice da imagem (2 bits) e x (14 bits), y, largura e altura, 16 bits cada
    long[] frameInfo;
    Hashtable cache;

    public SpriteSheet reader;

    /**
     * Sprite arquivo de loading
     * @param url
     * @throws IOException se os dados não puderem ser lidos.
     */
    public Sprite(String url) throws IOException {
        byte[] bytes = SanguoCanvas.resourceLoader.loadBytes(url);
        // assinatura PNG
        if (bytes[0] == (byte) -119 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
            Image image = Image.createImage(bytes, 0, bytes.length);
            initFromImage(image, image.getWidth(), image.getHeight(), 1, 1);
        } else {
            reader = new SpriteSheet(new ByteArrayInputStream(bytes));
            // Compressed sheets are unpacked into frameInfo and the reader is dropped. Otherwise
            // reader stays non-null and every getter and draw goes through it.
            if (reader.isCompressed()) {
                loadFromReader(reader);
                reader = null;
            }
        }
    }

    /**
     * Construtor para o sprite.
     * @param url nome do sprite
     * @param rows numero de linhas
     * @param cols numero de colunas
     */
    public Sprite(String url, int rows, int cols) {
        byte[] bytes = SanguoCanvas.resourceLoader.loadBytes(url);
        Image image = Image.createImage(bytes, 0, bytes.length);
        // Integer division: leftover pixels at the right or bottom edge belong to no frame.
        initFromImage(image, image.getWidth() / cols, image.getHeight() / rows, rows, cols);
    }

    public Sprite(byte[] bytes) throws IOException {
        if (bytes[0] == (byte) -119 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
            Image image = Image.createImage(bytes, 0, bytes.length);
            initFromImage(image, image.getWidth(), image.getHeight(), 1, 1);
        } else {
            reader = new SpriteSheet(new ByteArrayInputStream(bytes));
            if (reader.isCompressed()) {
                loadFromReader(reader);
                reader = null;
            }
        }
    }

    private void loadFromReader(SpriteSheet reader) {
        images = reader.getImages();
        int[] frames = reader.getFrameInfo();
        // Two ints per frame. The first holds image id and x (high/low 16 bits), the second width
        // and height. For example, ints 0x4005_0010 and 0x0020_0030 give image 1, x 5, y 16,
        // 32x48.
        frameCount = frames.length >> 1;
        frameInfo = new long[frameCount];
        for (int i = 0; i < frameCount; i++) {
            long imageId = frames[i << 1] >> 16 & 0xFFFF;
            long frameStart = frames[i << 1] & 0xFFFF;
            long frameW = frames[(i << 1) + 1] >> 16 & 0xFFFF;
            long frameH = frames[(i << 1) + 1] & 0xFFFF;
            this.frameInfo[i] = imageId << 48 | frameStart << 32 | frameW << 16 | frameH;
        }
    }

    private void initFromImage(Image image, int width, int height, int rows, int columns) {
        images = new Image[]{image};
        frameCount = rows * columns;
        frameInfo = new long[frameCount];
        long w = width;
        long h = height;
        for (int i = 0; i < this.frameCount; i++) {
            // Frames run row by row. With 3 columns, frame 4 is at (1*w, 1*h). x must stay below
            // 16384, or it spills into the 2 image-index bits.
            long x = (long)(i % columns) * w;
            long y = (long)(i / columns) * h;
            frameInfo[i] = x << 48 | y << 32 | w << 16 | h;
        }
    }

    /**
     * pega a largura de um frame baseado no seu número (em pixels)
     * @param frame número do frame
     * @return largura do frame
     */
    public int getWidth(int frame) {
        return reader != null ? reader.getFrameWidth(frame) : (int) (this.frameInfo[frame] >> 16 & 0xFFFF);
    }

    /**
	 * Desenha um frame específico.
     *
     * @param g Objeto de gráficos
     * @param frame frame a ser desenhado
     * @param x posição para desenhar
     * @param y posição para desenhar
	 */
	public void drawFrame(Graphics g, int frame, int x, int y) { drawFrameAnchored(g, frame, x, y, 0, 20); }

    /**
     *  Desenha um frame específico transformado,
     *
     * @param g Objeto de gráficos
     * @param frame frame a ser desenhado
     * @param x posição para desenhar
     * @param y posição para desenhar
     * @param transform tipo de transformação
     */
	public void drawFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
		drawFrameAnchored(g, frame, x, y, transform, 20);
	}

    /**
     *
     * @param g Objeto de gráficos
     * @param frame frame a ser desenhado
     * @param x posição para desenhar
     * @param y posição para desenhar
     * @param transform tipo de transformação
     * @param anchor Anchor (alinhamento) point for the drawn frame.
     */
	public void drawFrameAnchored(Graphics g, int frame, int x, int y, int transform, int anchor) {
        if (this.reader != null) {
            // Counted here because the reader path never reaches drawFrameRegion.
            SanguoCanvas.drawnFrames++;
            this.reader.drawFrame(g, frame, x, y, transform, anchor);
        } else {
            long info = this.frameInfo[frame];
            // The top 16 bits split into a 2-bit image index and a 14-bit source x.
            short imageId = (short) (info >> 48);
            int index = imageId >> 14 & 0x3;
            int srcX = imageId & 0x3FFF;
            short srcY = (short) (info >> 32);
            short fw = (short) (info >> 16);
            short fh = (short) info;
            // Transforms 4 and above draw the frame with width and height swapped, so anchoring
            // uses the swapped sizes.
            if (transform < 4) {
                // Anchor bit 1 centres and bit 8 right-aligns horizontally. Bit 2 centres and bit
                // 0x20 bottom-aligns vertically. Anchor 20 sets none of these, so x,y is the
                // top-left corner.
                x = (anchor & 1) > 0 ? x - fw / 2 : (anchor & 8) > 0 ? x - fw : x;
                y = (anchor & 2) > 0 ? y - fh / 2 : (anchor & 0x20) > 0 ? y - fh : y;
            } else {
                x = (anchor & 1) > 0 ? x - fh / 2 : (anchor & 8) > 0 ? x - fh : x;
                y = (anchor & 2) > 0 ? y - fw / 2 : (anchor & 0x20) > 0 ? y - fw : y;
            }

            this.drawFrameRegion(g, this.images[index], frame, srcX, srcY, fw, fh, transform, x, y);
        }

    }

    public void drawFrameRegion(Graphics g, Image image, int frame, int fx, int fy, int fw, int fh, int transform, int x, int y) {
        SanguoCanvas.drawnFrames++;
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        // The clip limits drawing to the frame's rectangle. The previous clip is saved first and
        // restored at the end.
        if (transform < 4) {
            g.clipRect(x, y, fw, fh);
        } else {
            g.clipRect(x, y, fh, fw);
        }

        if (transform != 0) {
            if (this.cache == null) {
                this.cache = new Hashtable<>();
            }

            // Key is frame*8 + transform, e.g. frame 5 with transform 2 gives 42. Keys stay
            // distinct only while transform is 0-7.
            Integer key = new Integer(frame << 3 | transform & 7);
            Image newImage = (Image)this.cache.get(key);
            if (newImage == null) {
                newImage = Image.createImage(image, fx, fy, fw, fh, transform);
                this.cache.put(key, newImage);
            }

            g.drawImage(newImage, x, y, 20);
        } else {
            // The whole source image is drawn shifted so the frame's origin lands at x,y. The clip
            // hides the rest.
            g.drawImage(image, x - fx, y - fy, 20);
        }

        g.setClip(sx, sy, sw, sh);
    }

    /**
     * contagem frames do sprite
     * @return número de frames
     */
    public int getFrameCount() {
        return this.reader != null ? this.reader.getFrameCount() : this.frameCount;
    }

    /**
     * pega altura do frame(em pixels)
     * @param frame número do frame
     * @return altura do frame
     */
    public int getHeight(int frame) {
        return this.reader != null ? this.reader.getFrameHeight(frame) : (int) (this.frameInfo[frame] & 0xFFFF);
    }

}
