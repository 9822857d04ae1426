/*
 * Draws black squares on a white 200 by 200 picture and checks that LotteryCodeReader finds a code
 * only when both tracks are present. square paints one module, track draws a line of modules, and
 * decode runs the reader on the pixels through a hybrid binarizer. pixels is shared state: each
 * test draws into it before calling decode and resets it to white between cases.
 */
package com.google.zxing.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.Arrays;

public class LotteryCodeReaderTest {

    private static final int SIZE = 200;
    private static final int MODULE = 4;

    private final int[] pixels = new int[SIZE * SIZE];

    {
        Arrays.fill(pixels, 0xffffffff);
    }

    private void square(int x0, int y0) {
        for (int y = y0; y < y0 + MODULE; y++)
            Arrays.fill(pixels, y * SIZE + x0, y * SIZE + x0 + MODULE, 0xff000000);
    }

    /** A track of 19 black modules with white between, up the right edge or leftward along the bottom. */
    private void track(boolean right) {
        // i runs 0, 2, …, 36, so the squares start 0 to 144 px back from 176 with one module of
        // white between them. Both tracks share the square at (176, 176).
        for (int i = 0; i < 37; i += 2)
            square(right ? 176 : 176 - i * MODULE, right ? 176 - i * MODULE : 176);
    }

    private Result decode() throws Exception {
        return new LotteryCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(SIZE, SIZE, pixels))));
    }

    @Test
    public void codeInLowerRightIsFoundAtItsCorner() throws Exception {
        track(true);
        track(false);
        Result result = decode();
        assertEquals("(w:200,h:200)  x:0.895,y:0.895", result.getText());
        // The square at 176 covers pixels 176 to 179, so 179 is the far corner of the shared
        // square.
        assertEquals(179f, result.getResultPoints()[0].getX(), 0f);
        assertEquals(179f, result.getResultPoints()[0].getY(), 0f);
    }

    @Test
    public void pictureMissingEitherTrackIsRefused() throws Exception {
        track(false);
        assertNull(decode());
        // Back to all white, so the second check sees only the right track.
        Arrays.fill(pixels, 0xffffffff);
        track(true);
        assertNull(decode());
    }
}
