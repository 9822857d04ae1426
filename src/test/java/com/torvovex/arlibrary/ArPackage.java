/*
 * Builds an AR package in a temporary folder for tests and points ResourceManager at it. The
 * constructor writes the scan list and a dataset with one image target per name, while texture and
 * media add resource files. datasetPath and parse hand the dataset path and the parsed scan list
 * to the session tests. The constructor also sets ResourceManager's app id and data dir, which are
 * static state that the next package replaces.
 */
package com.torvovex.arlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.resource.ScanListParser;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * Test AR package laid out as the app downloads it: dataDir/id/id.txt (GB2312 scan list),
 * dataDir/id/regcondata/id.xml (dataset) and dataDir/id/resource/{texture,media}/ files.
 */
public class ArPackage {
    /**
     * Used as the app id and as the file and folder name, so every path below repeats it.
     */
    public static final String ID = "42";
    public final File dataDir;

    public ArPackage(File dataDir, String scanList, String... targets) throws Exception {
        this.dataDir = dataDir;
        write(ID + "/" + ID + ".txt", scanList.getBytes("gb2312"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><QCARConfig><Tracking>");
        // Every target gets the same size, and its name is the one the tracker must report.
        for (String target : targets)
            xml.append("<ImageTarget name=\"").append(target).append("\" size=\"200 100\" />");
        write(ID + "/regcondata/" + ID + ".xml", xml.append("</Tracking></QCARConfig>").toString().getBytes("utf-8"));
        ResourceManager.setAppId(ID);
        ResourceManager.setDataDir(dataDir.getAbsolutePath());
    }

    /**
     * Creates missing parent folders first, so a path may name nested folders.
     */
    private File write(String path, byte[] bytes) throws Exception {
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Must match the dataset path the constructor writes.
     */
    public String datasetPath() {
        return new File(dataDir, ID + "/regcondata/" + ID + ".xml").getAbsolutePath();
    }

    public Map<String, Object> parse() {
        return ScanListParser.parseScanFile(new File(dataDir, ID + "/" + ID + ".txt").getAbsolutePath());
    }

    public void texture(String name) throws Exception {
        File file = new File(dataDir, ID + "/resource/texture/" + name);
        file.getParentFile().mkdirs();
        // A 4 by 2 all-red picture. PNG ignores the quality value of 100.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A media file the shadow player can play for durationMs. */
    public String media(String name, int durationMs) throws Exception {
        // The file holds one byte because the shadow player takes the duration from the info
        // registered for this path, not from the file.
        String path = write(ID + "/resource/media/" + name, new byte[1]).getAbsolutePath();
        // The second value is a preparation delay of 0, so no wait is added when preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }
}
