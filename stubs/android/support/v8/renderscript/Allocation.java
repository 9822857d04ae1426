package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the RenderScript support library: hands on to the framework's
 * android.renderscript.Allocation.
 */
public class Allocation {
    final android.renderscript.Allocation allocation;

    private Allocation(android.renderscript.Allocation allocation) {
        this.allocation = allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.rs, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        allocation.copyTo(bitmap);
    }
}
