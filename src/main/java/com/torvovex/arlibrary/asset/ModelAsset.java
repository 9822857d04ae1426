package com.torvovex.arlibrary.asset;

import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.jnilibrary.LoadUtils;
import com.torvovex.jnilibrary.ObjData;

import java.io.File;
import java.nio.Buffer;

/**
 * A 3D model of the AR package, read from fileName in dir by the native loader with the three
 * scale values as its arguments.
 */
public class ModelAsset {
    public String fileName;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    private final String dir;
    private volatile boolean loaded;
    private ObjData data;
    private Buffer vertices;
    private Buffer normals;
    private Buffer texCoords;

    public ModelAsset(String fileName, String dir) {
        this.fileName = fileName;
        this.dir = dir;
    }

    /**
     * Runs on a worker thread; isLoaded() turns true once the buffers are ready.
     */
    public void load() {
        data = LoadUtils.load(new File(dir, fileName).getAbsolutePath(), scaleX, scaleY, scaleZ);
        vertices = GlUtils.floatArrayToBuffer(data.verts);
        normals = GlUtils.floatArrayToBuffer(data.normals);
        texCoords = GlUtils.floatArrayToBuffer(data.texCoords);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Buffer getVertices() {
        return vertices;
    }

    public Buffer getNormals() {
        return normals;
    }

    public Buffer getTexCoords() {
        return texCoords;
    }

    public int getVertexCount() {
        return data.count;
    }

    public void unload() {
        loaded = false;
        data = null;
        vertices = null;
        normals = null;
        texCoords = null;
    }
}
