package com.tordetix.sprite;

/**
 * Colour arithmetic for the styled panels of GameUtils.
 */
public class ColorUtil {

    /**
     * Each channel of 0xRRGGBB halfway between color and tint; for example, 0xFF0000 with
     * 0x0000FF gives 0x7F007F.
     */
    public static int mix(int color, int tint) {
        return ((color & 0xFEFEFE) >> 1) + ((tint & 0xFEFEFE) >> 1);
    }
}
