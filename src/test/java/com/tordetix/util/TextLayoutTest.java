package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sprite.Sprite;
import com.tordetix.vm.ScreenJobs;

import javax.midp.ui.Font;
import javax.midp.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text laid out for the scripts' text natives: plain text wrapped to a width, rich text with
 * sprite icons.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {

    @Test(timeout = 10000)
    public void plainTextKeepsPunctuationWithTheCharacterBeforeIt() {
        // every font is drawn monospaced
        Font font = Font.getFont(0, 0, 0);
        int w = font.charWidth('a');
        assertArrayEquals(new String[] {"ab", "c,d", "e"}, GameUtils.wrapPlainText("abc,de", 3 * w, font));
        // a mark that fits on no line with the character before it starts a line of its own
        assertArrayEquals(new String[] {"a", ","}, GameUtils.wrapPlainText("a,", w, font));
    }

    @Test
    public void iconWithANegativeSecondFrameDrawsOneSprite() throws Exception {
        Font font = Font.getFont(0, 0, 0);
        GameUtils.putValue("t_icon", new Sprite(ScreenJobs.png(null, 4, 4, Color.RED)));
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        try {
            assertEquals(4, GameUtils.drawRichText(new Graphics(bitmap), "{#t_icon,0,t_icon,-1}", 0, 0, 0, 0, false, 20, font));
        } finally {
            GameUtils.removeValue("t_icon");
        }
    }
}
