/*
 * Decodes an image file into an Android Bitmap, then repacks its packed ARGB pixel ints into a
 * direct byte buffer of RGBA bytes with the row order reversed, for GL texture code to consume.
 * The public fields are the only state, and textureId is not filled in by either method here.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlTexture
{
    public int[] textureId = new int[1];
    public int width;

    public int height;
    public int channels;

    public ByteBuffer pixelBuffer;

    public boolean uploaded = false;


    //load android bitmap
    public static GlTexture loadFromFile(String filePath, String fileName)
    {
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(new File(filePath, fileName));
            // decodeStream yields null for data it cannot decode; the NullPointerException that
            // follows lands in the catch below, so a missing or unreadable file gives a null
            // return.
            Bitmap bitm = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));

            int[] data = new int[bitm.getWidth() * bitm.getHeight()];

            bitm.getPixels(data, 0, bitm.getWidth(), 0, 0, bitm.getWidth(), bitm.getHeight());
            return fromPixels(data, bitm.getWidth(), bitm.getHeight());

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // converts ARGB pixels to RGBA bytes and stores the rows bottom-up
    public static GlTexture fromPixels(int[] pixels, int width, int height)
    {
        // Assumes pixels holds at least width*height entries in row-major order; each pixel
        // becomes four output bytes.
        int pixelCount = width * height;
        int bytes = pixelCount * 4;
        byte[] buff = new byte[bytes];
        for (int i = 0; i < pixelCount; i++)
        {
            int pixel = pixels[i];
            int idx = i * 4;

            // Example: ARGB 0x80FF2010 becomes the bytes FF, 20, 10, 80, so alpha moves from the
            // top byte to the last slot.
            buff[idx] = (byte) (pixel >>> 16);
            buff[idx + 1] = (byte) (pixel >>> 8);
            buff[idx + 2] = (byte) (pixel);
            buff[idx + 3] = (byte) (pixel >>> 24);
        }

        GlTexture result = new GlTexture();
        result.width = width;
        result.height = height;
        result.channels = 4;
        result.pixelBuffer = ByteBuffer.allocateDirect(buff.length).order(ByteOrder.nativeOrder());

        int lineSize = result.width * result.channels;
        // Output row i copies source row height-1-i; with height 3, source rows 2, 1, 0 are
        // written in that order, flipping the image vertically.
        for (int i = 0; i < result.height; i++)
        {
            result.pixelBuffer.put(buff, lineSize * (result.height - 1 - i), lineSize);
        }
        // The puts left the position at the end; rewinding makes the whole buffer readable from
        // index 0.
        result.pixelBuffer.rewind();

        result.uploaded = true;

        return result;
    }


}
