/*
 * Carries per-target settings under JSON names and turns them, in activate(), into runtime state:
 * 0/1 event flags, a list of Motion effects built from animationlist, and resolved axis orders.
 * activate() must run before applyEffectsOfType() or applyMoveOrder() can use effects and
 * moveOrder. The static geometry describes one square of two triangles, which the constructor
 * copies into per-instance buffers. The Action methods return flags derived in activate() and
 * otherwise do nothing.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.opengl.Matrix;

import com.torvovex.arlibrary.animation.ClockHand;
import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.animation.Spinner;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.vuforia.TrackableResult;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseTargetHandler implements Action {
    /**
     * One shared parser turns animationlist entries of an unrecognized type into Motion objects.
     */
    private static final Gson gson = new Gson();
    /**
     * Corners (-1,-1), (1,-1), (1,1), (-1,1) in the z=0 plane, counterclockwise when seen from +Z.
     */
    private static final double[] cubeVertices = new double[] { -1.0d, -1.0d, 0.0d, 1.0d, -1.0d, 0.0d, 1.0d, 1.0d, 0.0d, -1.0d, 1.0d, 0.0d };
    private static final double[] quadVertices = new double[] { -1.0d, -1.0d, 0.0d, 1.0d, -1.0d, 0.0d, 1.0d, 1.0d, 0.0d, -1.0d, 1.0d, 0.0d };
    /**
     * One UV pair per corner, in the same order as the vertices, so vertex 0 samples (0,0).
     */
    private static final double[] texCoords = new double[] { 0.0d, 0.0d, 1.0d, 0.0d, 1.0d, 1.0d, 0.0d, 1.0d };
    /**
     * Same corners with V mirrored: vertex 0 gets (0,1) and vertex 2 gets (1,0).
     */
    private static final double[] texCoordsFlipped = new double[] { 0.0d, 1.0d, 1.0d, 1.0d, 1.0d, 0.0d, 0.0d, 0.0d };
    /**
     * Four identical +Z normals, one for each vertex.
     */
    private static final double[] normals = new double[] { 0.0d, 0.0d, 1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d, 1.0d, 0.0d, 0.0d, 1.0d };
    /**
     * Triangles 0-1-2 and 0-2-3 share the diagonal 0-2 and together cover the square; indexCount
     * must match these six entries.
     */
    private static final short[] indices = new short[] { 0, 1, 2, 0, 2, 3 };
    /**
     * A JSON "type" that is one of these keys picks the built-in effect in activate(); any other
     * type is parsed as a Motion.
     */
    private static Map<String, Integer> typeIds = new HashMap<>();

    /**
     * Holds a second set of transform values with its own move_order; moveOrderIndices stays unset
     * until resolveMoveOrder() runs, which activate() does whenever to_multi is present.
     */
    public class MultiStage {
        @SerializedName("x_step") public float xStep;
        @SerializedName("y_step") public float yStep;
        @SerializedName("z_step") public float zStep;
        @SerializedName("to_count") public int toCount;
        @SerializedName("interval") public int interval;
        @SerializedName("x_scale") public float xScale;
        @SerializedName("y_scale") public float yScale;
        @SerializedName("z_scale") public float zScale;
        @SerializedName("x_rotate") public float xRotate;
        @SerializedName("y_rotate") public float yRotate;
        @SerializedName("z_rotate") public float zRotate;
        @SerializedName("loop") public boolean loop;
        @SerializedName("move_order") private ArrayList<String> moveOrderNames;
        public ArrayList<Integer> moveOrderIndices;

        /**
         * Maps each name through Motion.getAxisIndex in list order and replaces any earlier index
         * list; with no names, moveOrderIndices keeps its previous value. Returns this so the call
         * can be chained.
         */
        public MultiStage resolveMoveOrder() {
            if (moveOrderNames != null) {
                moveOrderIndices = new ArrayList<>();
                for (String name : moveOrderNames) {
                    Integer index = Motion.getAxisIndex(name);
                    moveOrderIndices.add(index);
                }
            }
            return this;
        }
    }

    /**
     * Holds a frame count plus a name prefix and suffix read from JSON.
     */
    public class TextureSequence {
        @SerializedName("count") public int frameCount;
        @SerializedName("prefix") public String namePrefix;
        @SerializedName("suffix") public String nameSuffix;
    }

    static {
        // Values are the switch cases in activate(): 1 to 3 each build a ClockHand given that
        // number, 4 builds a Spinner.
        typeIds.put("clock_rotate_hour", 1);
        typeIds.put("clock_rotate_minute", 2);
        typeIds.put("clock_rotate_second", 3);
        typeIds.put("budaoweng_animation", 4);
    }

    /**
     * Only the exact value "touchscreen" is checked; it sets beginTouchable.
     */
    @SerializedName("beginevent") private String beginEvent;
    @SerializedName("stopevent") private String stopEvent;
    @SerializedName("animationlist") private JsonArray animationList;
    /**
     * Gson fills this field from "texturelist" or any of the alternate names; if several appear,
     * the last one read wins.
     */
    @SerializedName(alternate = {"musiclist", "movielist", "cardimagelist"}, value = "texturelist")
    protected TextureSequence textureList;
    @SerializedName("scale") protected float scale;
    @SerializedName("x_scale") protected float xScale;
    @SerializedName("y_scale") protected float yScale;
    @SerializedName("z_scale") protected float zScale;
    @SerializedName("x_rotate") protected float rotateX;
    @SerializedName("y_rotate") protected float rotateY;
    @SerializedName("z_rotate") protected float rotateZ;
    @SerializedName("x_pos") protected float xPos;
    @SerializedName("y_pos") protected float yPos;
    @SerializedName("z_pos") protected float zPos;
    @SerializedName("move_order") private ArrayList<String> moveOrderNames;
    @SerializedName("interval") protected int interval;
    @SerializedName("loop") protected boolean loop;
    @SerializedName("loopstartindex") protected int loopStartIndex;
    @SerializedName("touch_offsetx") protected float touchOffsetX;
    @SerializedName("touch_offsety") protected float touchOffsetY;
    @SerializedName("touch_offsetz") protected float touchOffsetZ;
    @SerializedName("touch_areawidth") protected float touchAreaWidth;
    @SerializedName("touch_areaheight") protected float touchAreaHeight;
    @SerializedName("eventtrans") protected boolean eventTrans;
    @SerializedName("touch_areapoints") protected ArrayList<Integer> touchAreaPoints;
    @SerializedName("loadtime") private String loadTime;
    @SerializedName("freetime") private String freeTime;
    @SerializedName("to_multi") protected MultiStage multi;

    /**
     * The int flags below hold 0 or 1 as set by activate().
     */
    protected int frame;
    protected int beginTouchable;
    protected int stopTouchable;
    protected boolean ended;
    protected boolean enabled;
    protected int notFirstUse;
    protected int productEnded;
    /**
     * Gson skips transient fields, so the buffers built in the constructor are neither overwritten
     * by parsing nor written out.
     */
    protected transient boolean persistent;
    protected transient Buffer cubeVertexBuffer;
    protected transient Buffer quadVertexBuffer;
    protected transient Buffer texCoordBuffer;
    protected transient Buffer indexBuffer;
    protected transient Buffer normalBuffer;
    protected transient Buffer texCoordFlippedBuffer;
    /**
     * Stays null until activate() builds it.
     */
    public ArrayList<Motion> effects;
    protected ArrayList<Integer> moveOrder;
    /**
     * Multiplies the three scale axes in applyMoveOrder(); at its initial 1.0 it leaves them
     * unchanged.
     */
    protected float effectScale;
    protected TrackableResult trackableResult;

    protected static int indexCount = 6;

    /**
     * Gson uses a no-arg constructor when one exists, so these 1.0 defaults stand for any scale
     * key the JSON leaves out.
     */
    public BaseTargetHandler() {
        scale = 1.0f;
        xScale = 1.0f;
        yScale = 1.0f;
        zScale = 1.0f;
        effectScale = 1.0f;

        cubeVertexBuffer = GlUtils.doubleArrayToBuffer(cubeVertices);
        quadVertexBuffer = GlUtils.doubleArrayToBuffer(quadVertices);
        texCoordBuffer = GlUtils.doubleArrayToBuffer(texCoords);
        indexBuffer = GlUtils.shortArrayToBuffer(indices);
        normalBuffer = GlUtils.doubleArrayToBuffer(normals);
        texCoordFlippedBuffer = GlUtils.doubleArrayToBuffer(texCoordsFlipped);
    }

    /**
     * Can be called again: effects is rebuilt from scratch, so repeated calls do not duplicate
     * entries.
     */
    public Action activate() {
        beginTouchable = "touchscreen".equals(beginEvent) ? 1 : 0;
        stopTouchable = "touchscreen".equals(stopEvent) ? 1 : 0;
        // A missing loadtime is null and compares unequal, so notFirstUse becomes 1; only
        // "firstuse" yields 0.
        notFirstUse = !"firstuse".equals(loadTime) ? 1 : 0;
        productEnded = "productend".equals(freeTime) ? 1 : 0;
        // Inverts the parsed value, so an absent eventtrans (false) becomes true.
        eventTrans = !eventTrans;

        effects = new ArrayList<>();
        if (animationList != null)
        for (JsonElement animElement : animationList) {
            // Each list element must be a JSON object, or this cast throws ClassCastException.
            JsonObject animObject = (JsonObject) animElement;
            int index = 0;
            JsonElement element = animObject.get("type");
            // Example: type "clock_rotate_minute" maps to 2, so a ClockHand(2) is added.
            if (element != null && typeIds.containsKey(element.getAsString())) {
                // A missing or unknown type leaves index at 0, which takes the Motion branch.
                index = typeIds.get(element.getAsString());
            }
            // Built-in animation types; anything else is parsed as a Motion
            switch (index) {
                case 1:
                case 2:
                case 3:
                    effects.add(new ClockHand(index));
                    break;
                case 4:
                    effects.add(new Spinner());
                    break;
                default:
                    // The whole object, type key included, is parsed; the value returned by
                    // start() is what gets stored.
                    Motion m = gson.fromJson(animObject, Motion.class);
                    effects.add(m.start());
                    break;
            }
        }

        // Same name-to-index mapping as MultiStage.resolveMoveOrder, applied to the top-level
        // move_order.
        if (moveOrderNames != null) {
            moveOrder = new ArrayList<>();
            for (String name : moveOrderNames) {
                Integer index = Motion.getAxisIndex(name);
                moveOrder.add(index);
            }
        }

        if (multi != null) {
            multi.resolveMoveOrder();
        }

        return this;
    }

    @Override
    public void track(VuforiaManager manager, TrackableResult result, boolean start) {
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void reset() {

    }

    /**
     * True only when beginevent was "touchscreen", which also makes the inherited isBusy() return
     * true.
     */
    @Override
    public boolean isActive() {
        return beginTouchable == 1;
    }

    @Override
    public void deleteFrames() {

    }

    /**
     * Reports whether stopevent was "touchscreen", not whether the target is currently tracked.
     */
    @Override
    public boolean isTracked() {
        return stopTouchable == 1;
    }

    @Override
    public boolean isAnyTracked() {
        return ended;
    }

    // Axis codes: 1-3 move, 4-6 scale, 7-9 rotate (x, y, z)
    protected void applyOrderedTransform(float[] matrix, float xStep, float yStep, float zStep, float xScale, float yScale, float zScale, float xRotate, float yRotate, float zRotate, ArrayList<Integer> order) {
        if (order == null)
            return;

        for (Integer axis : order) {
            switch (axis) {
                case 7:
                    Matrix.rotateM(matrix, 0, xRotate, 1, 0, 0);
                    break;
                case 8:
                    Matrix.rotateM(matrix, 0, yRotate, 0, 1, 0);
                    break;
                case 9:
                    Matrix.rotateM(matrix, 0, zRotate, 0, 0, 1);
                    break;
                case 1:
                    Matrix.translateM(matrix, 0, xStep, 0, 0);
                    break;
                case 2:
                    Matrix.translateM(matrix, 0, 0, yStep, 0);
                    break;
                case 3:
                    Matrix.translateM(matrix, 0, 0, 0, zStep);
                    break;
                case 4:
                    Matrix.scaleM(matrix, 0, xScale, 1, 1);
                    break;
                case 5:
                    Matrix.scaleM(matrix, 0, 1, yScale, 1);
                    break;
                case 6:
                    Matrix.scaleM(matrix, 0, 1, 1, zScale);
                    break;
            }
        }
    }

    /**
     * Uses the same codes as applyOrderedTransform(), but reads the instance position, rotation
     * and scale fields, with each scale multiplied by effectScale; for example, xScale 2 with
     * effectScale 0.5 scales X by 1.
     */
    protected void applyMoveOrder(float[] matrix) {
        if (moveOrder == null)
            return;

        for (Integer axis : moveOrder) {
            switch (axis) {
                case 7:
                    Matrix.rotateM(matrix, 0, rotateX, 1, 0, 0);
                    break;
                case 8:
                    Matrix.rotateM(matrix, 0, rotateY, 0, 1, 0);
                    break;
                case 9:
                    Matrix.rotateM(matrix, 0, rotateZ, 0, 0, 1);
                    break;
                case 1:
                    Matrix.translateM(matrix, 0, xPos, 0, 0);
                    break;
                case 2:
                    Matrix.translateM(matrix, 0, 0, yPos, 0);
                    break;
                case 3:
                    Matrix.translateM(matrix, 0, 0, 0, zPos);
                    break;
                case 4:
                    Matrix.scaleM(matrix, 0, xScale * effectScale, 1, 1);
                    break;
                case 5:
                    // Y goes through getScaledHeight() so subclasses can substitute a height; the
                    // base version returns yScale.
                    Matrix.scaleM(matrix, 0, 1, getScaledHeight() * effectScale, 1);
                    break;
                case 6:
                    Matrix.scaleM(matrix, 0, 1, 1, zScale * effectScale);
                    break;
            }
        }
    }

    public float getScaledHeight() {
        return yScale;
    }

    /**
     * Applies, in list order, every effect whose modelId equals type; effects is null until
     * activate() has run.
     */
    protected void applyEffectsOfType(float[] modelViewMatrix, int type) {
        for (Motion m : effects) {
            if (m.modelId == type) {
                m.apply(modelViewMatrix);
            }
        }
    }
}
