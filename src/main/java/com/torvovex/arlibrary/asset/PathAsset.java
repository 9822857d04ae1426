package com.torvovex.arlibrary.asset;

import java.io.File;

/**
 * A media file of the AR package, handed to a player by its path.
 */
public class PathAsset {
    private final File file;

    public PathAsset(String fileName, String dir) {
        file = new File(dir, fileName);
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * The player owns what it opened, so nothing is held here.
     */
    public void unload() {
    }
}
