package com.torvovex.arlibrary;

import com.torvovex.arlibrary.vuforia.VuforiaException;
import com.torvovex.arlibrary.vuforia.target.ImageTargets;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host of the AR session, set up as the app's AR screen does: the dataset path comes before
 * initialisation, and the callbacks are recorded.
 */
public class ArTestActivity extends ImageTargets {
    public VuforiaException initResult;
    public boolean initDone;
    public final List<String> detected = new ArrayList<>();

    @Override
    protected void onConfigure() {
        setDatasetPath(getIntent().getStringExtra("dataset"));
    }

    @Override
    public void onInitDone(VuforiaException e) {
        super.onInitDone(e);
        initDone = true;
        initResult = e;
    }

    @Override
    public void onTargetDetected(String name) {
        detected.add(name);
    }

    public TrackingRenderer renderer() throws Exception {
        java.lang.reflect.Field field = ImageTargets.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (TrackingRenderer) field.get(this);
    }
}
