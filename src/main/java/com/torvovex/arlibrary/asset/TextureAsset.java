package com.torvovex.arlibrary.asset;

import android.opengl.GLES20;

import com.torvovex.arlibrary.vuforia.render.GlTexture;

/**
 * An image file of the AR package. getImage() reads it once and uploads it to a GL texture on the
 * first call from the GL thread; it is null while the file is missing or unreadable.
 */
public class TextureAsset {
    private final String fileName;
    private final String dir;
    private GlTexture image;

    public TextureAsset(String fileName, String dir) {
        this.fileName = fileName;
        this.dir = dir;
    }

    public GlTexture getImage() {
        if (image == null)
            image = GlTexture.loadFromFile(dir, fileName);
        if (image != null && image.textureId[0] == 0) {
            GLES20.glGenTextures(1, image.textureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, image.textureId[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, image.width, image.height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, image.pixelBuffer);
        }
        return image;
    }

    public void unload() {
        if (image != null && image.textureId[0] != 0)
            GLES20.glDeleteTextures(1, image.textureId, 0);
        image = null;
    }
}
