/*
 * Exercises the native OBJ loader with small hand-written models. Two tests track a scene whose
 * box.obj is written into the package's model folder. They keep producing frames until something
 * is drawn, then check either the drawn vertex count or that losing the target drops the cached
 * model. The third test calls LoadUtils.load directly. It checks how polygons are cut into
 * triangle fans and how each face form (v/vt/vn, v//vn, plain v) fills its attribute arrays.
 */
package com.torvovex.arlibrary.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.torvovex.arlibrary.ArPackage;
import com.torvovex.arlibrary.ArSessionTest;
import com.torvovex.arlibrary.GlCallRecorder;
import com.torvovex.arlibrary.asset.ModelAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.jnilibrary.LoadUtils;
import com.torvovex.jnilibrary.ObjData;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 3D models read by the native loader (target/native/libjnilibrary.so). A JVM binds the library to
 * one class loader, so every test that loads it shares ArSessionTest's sandbox.
 */
public class ArModelGroupTest extends ArSessionTest {

    /**
     * Writes obj as UTF-8 to box.obj under dir and returns the file, creating missing parent
     * folders first. The name is fixed because the scenes' objname is box.obj.
     */
    private File model(File dir, String obj) throws Exception {
        File file = new File(dir, "box.obj");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), obj.getBytes("utf-8"));
        return file;
    }

    @Test
    public void modelLoadsInTheBackgroundAndIsDrawnAsTriangles() throws Exception {
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[{\"actionname\":\"play3Dmodels\",\"modellist\":"
                + "[{\"modelname\":\"box\",\"id\":1,\"texture\":\"pic_00000.png\",\"objname\":\"box.obj\",\"center_x\":1}]}]}]}");
        model(new File(pkg.dataDir, ArPackage.ID + "/resource/model"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvn 0 0 1\nf 1/1/1 2/1/1 3/1/1 4/1/1\n");
        // Polls up to 250 frames 20 ms apart, about five seconds, and stops at the first recorded
        // draw, since the model is loaded off the test thread.
        for (int i = 0; i < 250 && GlCallRecorder.draws == 0; i++) {
            frame();
            Thread.sleep(20);
        }
        // The single quad face is cut into two triangles, so one glDrawArrays call of 6 vertices
        // is recorded.
        assertEquals(Arrays.asList(6), GlCallRecorder.drawnCounts);
    }

    @Test
    public void modelOfAPlaylistIsFreedWhenItsTargetIsLost() throws Exception {
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[{\"actionname\":\"playrandom\",\"loop\":true,\"actionrandom\":"
                + "[{\"actionname\":\"play3Dmodels\",\"modellist\":[{\"modelname\":\"box\",\"id\":1,\"texture\":\"pic_00000.png\",\"objname\":\"box.obj\"}]}]}]}]}");
        model(new File(pkg.dataDir, ArPackage.ID + "/resource/model"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nvt 0 0\nvn 0 0 1\nf 1/1/1 2/1/1 3/1/1\n");
        for (int i = 0; i < 250 && GlCallRecorder.draws == 0; i++) {
            frame();
            Thread.sleep(20);
        }
        // Once a draw has happened, the cached asset for "box" must report itself loaded.
        ModelAsset loaded = ResourceManager.getModel("box");
        assertTrue(loaded.isLoaded());

        // Clearing the property loses the target. A different asset from getModel afterwards shows
        // that the playlist's model was freed rather than kept.
        System.clearProperty("vuforia.target");
        frame();
        assertNotSame(loaded, ResourceManager.getModel("box"));
    }

    @Test
    public void facesAreCutIntoFansAndEachFormTakesItsOwnAttributes() throws Exception {
        // After the path come the scale, 2, and the x and y offsets, 10 and 20, as the expected
        // vertices below confirm.
        ObjData data = LoadUtils.load(model(tmp.getRoot(), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 1\nvn 0 0 1\nvn 0 1 0\n"
                + "f 1/1/1 2/2/1 3/1/1 4/2/1\nf 1//2 2//2 3//2\nf 4 3 2\n").getAbsolutePath(), 2, 10, 20);
        // The quad yields two triangles and each triangle face yields one, so four triangles give
        // 12 vertices.
        assertEquals(12, data.count);
        // scale 2, then x + 10 and y + 20; triangles (1 2 3) (1 3 4), (1 2 3), (4 3 2)
        assertArrayEquals(new float[]{10, 20, 0, 12, 20, 0, 12, 22, 0, 10, 20, 0, 12, 22, 0, 10, 22, 0,
                10, 20, 0, 12, 20, 0, 12, 22, 0, 10, 22, 0, 12, 22, 0, 12, 20, 0}, data.verts, 0);
        // Only the first face carries texture indices: (1 2 3) uses vt 1,2,1 and (1 3 4) uses vt
        // 1,1,2, giving 0,0 1,1 0,0 then 0,0 0,0 1,1. The v//vn and plain faces leave their six
        // vertices at zero.
        assertArrayEquals(new float[]{0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, data.texCoords, 0);
        // The first face's six vertices all take vn 1 (0,0,1), the v//vn face's three take vn 2
        // (0,1,0), and the plain face's three stay zero.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1,
                0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, data.normals, 0);
    }
}
