/*
 * Holds one segment of a motion read from JSON and turns it into per-frame matrix operations.
 * prepare copies the authored targets into working bases, maps move_order names to axis ids
 * through Motion, and uses the step setters to mark axes smooth and derive one shared period.
 * Before each forward run randomizeScope picks new targets within each scope and rederives the
 * steps. applyMotion then advances a tick and applies the moves in move_order order, while
 * applyConstant replays the end pose for segments Motion has already passed.
 */
package com.torvovex.arlibrary.animation;

import android.opengl.Matrix;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MotionPosition {
    @SerializedName("x")
    protected float posX;

    @SerializedName("y")
    protected float posY;

    @SerializedName("z")
    protected float posZ;

    /**
     * Upper bound of the random amount randomizeScope adds to posX before each forward run.
     */
    @SerializedName("x_scope")
    protected float scopeX;

    @SerializedName("y_scope")
    protected float scopeY;

    @SerializedName("z_scope")
    protected float scopeZ;

    /**
     * A non-zero authored step marks the axis smooth and counts toward period through posX /
     * stepX; randomizeScope later replaces it with startX / period.
     */
    @SerializedName("x_step")
    protected float stepX;

    @SerializedName("y_step")
    protected float stepY;

    @SerializedName("z_step")
    protected float stepZ;

    @SerializedName("x_smooth")
    protected boolean smoothX;

    @SerializedName("y_smooth")
    protected boolean smoothY;

    @SerializedName("z_smooth")
    protected boolean smoothZ;

    /**
     * Mapped by Motion.getSizeMode: "full" to 1, "half" to 2, anything else or missing to 0.
     */
    @SerializedName("cycletype")
    private String cycleTypeName;

    /**
     * Axis names such as "x", "y_scale" or "z_rotate"; their order is the order of the matrix
     * operations, and a name may repeat.
     */
    @SerializedName("move_order")
    private ArrayList<String> moveOrder;

    @SerializedName("x_rotate")
    protected float rotateX;

    @SerializedName("y_rotate")
    protected float rotateY;

    @SerializedName("z_rotate")
    protected float rotateZ;

    @SerializedName("x_rotate_scope")
    protected float rotateScopeX;

    @SerializedName("y_rotate_scope")
    protected float rotateScopeY;

    @SerializedName("z_rotate_scope")
    protected float rotateScopeZ;

    @SerializedName("x_rotate_step")
    protected float rotateStepX;

    @SerializedName("y_rotate_step")
    protected float rotateStepY;

    @SerializedName("z_rotate_step")
    protected float rotateStepZ;

    @SerializedName("x_rotate_smooth")
    protected boolean rotateSmoothX;

    @SerializedName("y_rotate_smooth")
    protected boolean rotateSmoothY;

    @SerializedName("z_rotate_smooth")
    protected boolean rotateSmoothZ;

    @SerializedName("x_scale_scope")
    protected float scaleScopeX;

    @SerializedName("y_scale_scope")
    protected float scaleScopeY;

    @SerializedName("z_scale_scope")
    protected float scaleScopeZ;

    @SerializedName("x_scale_step")
    protected float scaleStepX;

    @SerializedName("y_scale_step")
    protected float scaleStepY;

    @SerializedName("z_scale_step")
    protected float scaleStepZ;

    @SerializedName("x_scale_smooth")
    protected boolean scaleSmoothX;

    @SerializedName("y_scale_smooth")
    protected boolean scaleSmoothY;

    @SerializedName("z_scale_smooth")
    protected boolean scaleSmoothZ;

    /**
     * Added to the moving or resting translation; while moving, a non-smooth axis gets only this
     * value.
     */
    @SerializedName("x_const")
    protected float constX;

    @SerializedName("y_const")
    protected float constY;

    @SerializedName("z_const")
    protected float constZ;

    @SerializedName("x_rotate_const")
    protected float rotateConstX;

    @SerializedName("y_rotate_const")
    protected float rotateConstY;

    @SerializedName("z_rotate_const")
    protected float rotateConstZ;

    @SerializedName("x_scale")
    protected float scaleX = 1.0f;

    @SerializedName("y_scale")
    protected float scaleY = 1.0f;

    @SerializedName("z_scale")
    protected float scaleZ = 1.0f;

    /**
     * Set by applyMotion when the segment ends or its tick drops below zero; Motion reads and
     * clears it to choose the next segment.
     */
    protected boolean finished;
    /**
     * Size mode 0 ends after one period, 2 after two periods and 1 after four.
     */
    protected int cycleType;
    /**
     * Ticks per cycle: the largest truncated |target / step| over all axes with a non-zero step.
     * It only grows and stays 0 if no step is set.
     */
    protected int period;
    protected ArrayList<Integer> moveOrderIds;
    private int offset;
    /**
     * Advanced by +1 forward, or by -1 when Motion plays segments back.
     */
    private int tick;
    private float baseRotateX;
    private float baseRotateY;
    private float baseRotateZ;
    private float baseScaleX = 1.0f;
    private float baseScaleY = 1.0f;
    private float baseScaleZ = 1.0f;
    /**
     * Randomized translation targets; applyConstant adds the constants to them for the resting
     * pose.
     */
    private float startX;
    private float startY;
    private float startZ;

    /**
     * Math.random is in [0, 1), so the result lies in [0, scope) for a positive scope and is 0 for
     * scope 0.
     */
    private float randomOffset(float scope) {
        return (float) Math.random() * scope;
    }

    /**
     * Must run before randomizeScope, applyMotion or applyConstant, since it builds moveOrderIds
     * and the period. The setter calls reuse the authored steps only for the smooth flags and
     * period; e.g. posX 1.0 with x_step 0.3 gives (int) 3.33 = 3 ticks unless another axis needs
     * more.
     */
    public MotionPosition prepare() {
        startX = posX;
        startY = posY;
        startZ = posZ;
        baseScaleX = scaleX;
        baseScaleY = scaleY;
        baseScaleZ = scaleZ;
        baseRotateX = rotateX;
        baseRotateY = rotateY;
        baseRotateZ = rotateZ;

        if (moveOrder != null) {
            moveOrderIds = new ArrayList<>();
            for (String axis : moveOrder) {
                // getAxisIndex unboxes the map value, so an axis name it does not know throws
                // NullPointerException; the _pos and _step spellings map to the same ids as the
                // plain letters.
                moveOrderIds.add(Motion.getAxisIndex(axis));
            }
        }
        cycleType = Motion.getSizeMode(cycleTypeName);
        setRotateStepX(rotateStepX);
        setRotateStepY(rotateStepY);
        setRotateStepZ(rotateStepZ);
        setScaleStepX(scaleStepX);
        setScaleStepY(scaleStepY);
        setScaleStepZ(scaleStepZ);
        setStepX(stepX);
        setStepY(stepY);
        setStepZ(stepZ);

        return this;
    }

    /**
     * A zero step leaves smoothX and period untouched. Otherwise period becomes the larger of its
     * current value and the truncated |posX / step|, e.g. posX -0.5 with step 0.1 gives 5.
     */
    public void setStepX(float newStepX) {
        stepX = newStepX;
        if (newStepX != 0) {
            smoothX = true;
            period = Math.max((int)Math.abs(posX / newStepX), period);
        }
    }

    public void setStepY(float newStepY) {
        stepY = newStepY;
        if (newStepY != 0) {
            smoothY = true;
            period = Math.max((int)Math.abs(posY / newStepY), period);
        }
    }

    public void setStepZ(float newStepZ) {
        stepZ = newStepZ;
        if (newStepZ != 0) {
            smoothZ = true;
            period = Math.max((int)Math.abs(posZ / newStepZ), period);
        }
    }

    /**
     * Same rule in degrees: rotateX 90 with step 10 needs 9 ticks.
     */
    public void setRotateStepX(float newRotateStepX) {
        rotateStepX = newRotateStepX;
        if (newRotateStepX != 0) {
            rotateSmoothX = true;
            period = Math.max((int)Math.abs(rotateX / newRotateStepX), period);
        }
    }

    public void setRotateStepY(float newRotateStepY) {
        rotateStepY = newRotateStepY;
        if (newRotateStepY != 0) {
            rotateSmoothY = true;
            period = Math.max((int)Math.abs(rotateY / newRotateStepY), period);
        }
    }

    public void setRotateStepZ(float newRotateStepZ) {
        rotateStepZ = newRotateStepZ;
        if (newRotateStepZ != 0) {
            rotateSmoothZ = true;
            period = Math.max((int)Math.abs(rotateZ / newRotateStepZ), period);
        }
    }

    public void setScaleStepX(float newScaleStepX) {
        scaleStepX = newScaleStepX;
        if (newScaleStepX != 0) {
            scaleSmoothX = true;
            period = Math.max((int)Math.abs(scaleX / newScaleStepX), period);
        }
    }

    public void setScaleStepY(float newScaleStepY) {
        scaleStepY = newScaleStepY;
        if (newScaleStepY != 0) {
            scaleSmoothY = true;
            period = Math.max((int)Math.abs(scaleY / newScaleStepY), period);
        }
    }

    public void setScaleStepZ(float newScaleStepZ) {
        scaleStepZ = newScaleStepZ;
        if (newScaleStepZ != 0) {
            scaleSmoothZ = true;
            period = Math.max((int)Math.abs(scaleZ / newScaleStepZ), period);
        }
    }

    /**
     * Segments with a size mode other than 0 return without changing the matrix. Each Matrix call
     * post-multiplies, so the operations act in move_order order in the model's own frame.
     * Requires moveOrderIds, which prepare builds only when move_order is present.
     */
    public void applyConstant(float[] matrix) {
        if (this.cycleType != 0) {
            return;
        }
        for (Integer moveAction : this.moveOrderIds) {
            switch (moveAction) {
                case 1:
                    // startX + constX is the value offset * stepX + constX would have at offset =
                    // period, since stepX = startX / period.
                    Matrix.translateM(matrix, 0, this.startX + this.constX, 0.0f, 0.0f);
                    break;
                case 2:
                    Matrix.translateM(matrix, 0, 0.0f, this.startY + this.constY, 0.0f);
                    break;
                case 3:
                    Matrix.translateM(matrix, 0, 0.0f, 0.0f, this.startZ + this.constZ);
                    break;
                case 4:
                    Matrix.scaleM(matrix, 0, this.baseScaleX, 1.0f, 1.0f);
                    break;
                case 5:
                    Matrix.scaleM(matrix, 0, 1.0f, this.baseScaleY, 1.0f);
                    break;
                case 6:
                    Matrix.scaleM(matrix, 0, 1.0f, 1.0f, this.baseScaleZ);
                    break;
                case 7:
                    Matrix.rotateM(matrix, 0, this.rotateConstX + this.baseRotateX, 1.0f, 0.0f, 0.0f);
                    break;
                case 8:
                    Matrix.rotateM(matrix, 0, this.rotateConstY + this.baseRotateY, 0.0f, 1.0f, 0.0f);
                    break;
                case 9:
                    Matrix.rotateM(matrix, 0, this.rotateConstZ + this.baseRotateZ, 0.0f, 0.0f, 1.0f);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called each frame with step 1 forward, or -1 when Motion plays segments back. Requires
     * period > 0, since it divides by it. Played back, Motion skips randomizeScope, so tick counts
     * down from where the forward run stopped; the first call after it drops below zero marks the
     * segment finished.
     */
    public void applyMotion(float[] matrix, int step) {
        if (this.tick < 0) {
            this.finished = true;
        }
        if (this.finished) {
            return;
        }
        this.tick += step;
        // Java division truncates toward zero, so cycle is 0 for ticks 0 to period - 1 and also
        // for small negative ticks.
        int cycle = this.tick / this.period;
        // The end is checked only on exact multiples of period: size mode 0 ends at tick = period,
        // 2 at 2 * period and 1 at 4 * period. A finishing call still applies the motion once more
        // below.
        if (this.tick % this.period == 0) {
            boolean shouldFinish = false;
            switch (this.cycleType) {
                case 0: {
                    shouldFinish = cycle > 0;
                    break;
                }
                case 1: {
                    shouldFinish = cycle > 3;
                    break;
                }
                case 2: {
                    shouldFinish = cycle > 1;
                    break;
                }
            }
            if (shouldFinish) {
                this.finished = true;
            }
        }

        // Offset rises in cycles 0 and 3 and falls in 1 and 2. With period 10 and step 1 it
        // reaches 9 at tick 9, -11 at tick 29 and -1 at tick 39; tick 40 is cycle 4, which has no
        // case. With step -1 every branch moves the other way.
        switch (cycle) {
            case 0:
            case 3:
                this.offset += step;
                break;
            case 1:
            case 2:
                this.offset -= step;
                break;
        }

        // Non-smooth axes only apply their constant when it is non-zero.
        for (Integer moveAction : this.moveOrderIds) {
            switch (moveAction) {
                case 1:
                    // E.g. startX 0.5 over period 10 gives stepX 0.05, so offset 9 moves 0.45 +
                    // constX.
                    if (this.smoothX) {
                        Matrix.translateM(matrix, 0, (this.offset * this.stepX) + this.constX, 0.0f, 0.0f);
                    } else if (this.constX != 0.0f) {
                        Matrix.translateM(matrix, 0, this.constX, 0.0f, 0.0f);
                    }
                    break;

                case 2:
                    if (this.smoothY) {
                        Matrix.translateM(matrix, 0, 0.0f, (this.offset * this.stepY) + this.constY, 0.0f);
                    } else if (this.constY != 0.0f) {
                        Matrix.translateM(matrix, 0, 0.0f, this.constY, 0.0f);
                    }
                    break;

                case 3:
                    if (this.smoothZ) {
                        Matrix.translateM(matrix, 0, 0.0f, 0.0f, (this.offset * this.stepZ) + this.constZ);
                    } else if (this.constZ != 0.0f) {
                        Matrix.translateM(matrix, 0, 0.0f, 0.0f, this.constZ);
                    }
                    break;

                case 4:
                    // Smooth scale is offset * scaleStepX alone, with no constant or base added; a
                    // non-smooth scale axis applies nothing.
                    if (this.scaleSmoothX) {
                        Matrix.scaleM(matrix, 0, this.offset * this.scaleStepX, 1.0f, 1.0f);
                    }
                    break;

                case 5:
                    if (this.scaleSmoothY) {
                        Matrix.scaleM(matrix, 0, 1.0f, this.offset * this.scaleStepY, 1.0f);
                    }
                    break;

                case 6:
                    if (this.scaleSmoothZ) {
                        Matrix.scaleM(matrix, 0, 1.0f, 1.0f, this.offset * this.scaleStepZ);
                    }
                    break;

                case 7:
                    if (this.rotateSmoothX) {
                        Matrix.rotateM(matrix, 0, this.rotateConstX + (this.offset * this.rotateStepX), 1.0f, 0.0f, 0.0f);
                    } else if (this.rotateConstX != 0.0f) {
                        Matrix.rotateM(matrix, 0, this.rotateConstX, 1.0f, 0.0f, 0.0f);
                    }
                    break;

                case 8:
                    if (this.rotateSmoothY) {
                        Matrix.rotateM(matrix, 0, this.rotateConstY + (this.offset * this.rotateStepY), 0.0f, 1.0f, 0.0f);
                    } else if (this.rotateConstY != 0.0f) {
                        Matrix.rotateM(matrix, 0, this.rotateConstY, 0.0f, 1.0f, 0.0f);
                    }
                    break;

                case 9:
                    if (this.rotateSmoothZ) {
                        Matrix.rotateM(matrix, 0, this.rotateConstZ + (this.offset * this.rotateStepZ), 0.0f, 0.0f, 1.0f);
                    } else if (this.rotateConstZ != 0.0f) {
                        Matrix.rotateM(matrix, 0, this.rotateConstZ, 0.0f, 0.0f, 1.0f);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Motion calls this only when a segment starts forward. Each smooth axis gets a new target,
     * its base plus randomOffset of its scope, and a step that reaches it in period ticks: posX
     * 0.4, scopeX 0.2 and a draw of 0.5 give startX 0.5 and, with period 10, stepX 0.05. With
     * period 0 the steps become infinite or NaN.
     */
    public void randomizeScope() {
        if (this.smoothX) {
            this.startX = this.posX + randomOffset(this.scopeX);
            this.stepX = this.startX / this.period;
        }
        if (this.smoothY) {
            this.startY = this.posY + randomOffset(this.scopeY);
            this.stepY = this.startY / this.period;
        }
        if (this.smoothZ) {
            this.startZ = this.posZ + randomOffset(this.scopeZ);
            this.stepZ = this.startZ / this.period;
        }
        if (this.rotateSmoothX) {
            this.baseRotateX = this.rotateX + randomOffset(this.rotateScopeX);
            this.rotateStepX = this.baseRotateX / this.period;
        }
        if (this.rotateSmoothY) {
            this.baseRotateY = this.rotateY + randomOffset(this.rotateScopeY);
            this.rotateStepY = this.baseRotateY / this.period;
        }
        if (this.rotateSmoothZ) {
            this.baseRotateZ = this.rotateZ + randomOffset(this.rotateScopeZ);
            this.rotateStepZ = this.baseRotateZ / this.period;
        }
        if (this.scaleSmoothX) {
            this.baseScaleX = this.scaleX + randomOffset(this.scaleScopeX);
            this.scaleStepX = this.baseScaleX / this.period;
        }
        if (this.scaleSmoothY) {
            this.baseScaleY = this.scaleY + randomOffset(this.scaleScopeY);
            this.scaleStepY = this.baseScaleY / this.period;
        }
        if (this.scaleSmoothZ) {
            this.baseScaleZ = this.scaleZ + randomOffset(this.scaleScopeZ);
            this.scaleStepZ = this.baseScaleZ / this.period;
        }
        // Restarts the wave at tick 0 with no offset and clears finished so applyMotion runs
        // again.
        this.offset = (this.tick = 0);
        this.finished = false;
    }

}
