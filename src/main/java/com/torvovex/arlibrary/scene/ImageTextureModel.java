/*
 * Shows a single still image as a VideoFrameRenderer frame. loadFrame builds a texture URL once by
 * appending a fixed query suffix to imageUrl, then loads it under textureName. deleteFrames frees
 * both texture names unless productEnded is nonzero.
 */
package com.torvovex.arlibrary.scene;

import com.torvovex.arlibrary.asset.TextureAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.google.gson.annotations.SerializedName;

public class ImageTextureModel extends VideoFrameRenderer {

    @SerializedName("texturename")
    private String textureName;
    @SerializedName("imageurl")
    private String imageUrl;
    private transient String textureUrl;
    @Override
    protected void advanceFrame() {
        // Only a non-persistent instance frees its frames here, and only while notFirstUse is 0;
        // ended is cleared at the same time.
        if (!persistent && notFirstUse == 0) {
            ended = false;
            deleteFrames();
        }
    }

    @Override
    public void deleteFrames() {
        if (productEnded == 0) {
            ResourceManager.freeTexture(textureName);
            if(textureUrl != null) {
                ResourceManager.freeTexture(textureUrl);
            }
        }
    }

    @Override
    public TextureAsset loadFrame() {
        // The URL is built once and cached, so later loads and frees use the same key.
        if(textureUrl == null)
            textureUrl = imageUrl + "&udid=1234";
        return ResourceManager.loadTexture(textureUrl, textureName);
        }
}
