/*
 * Draws its image as a bitmap scaled to cover the whole view, clipped to a rounded rectangle, with
 * an optional border. The source bitmap comes from the XML drawable or from later setImageDrawable
 * or setImageURI calls. onDraw fills the background colour and draws the bitmap. It then draws a
 * rounded mask with DST_IN so only pixels under the mask remain, and finally strokes the border.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvovex.torvovex.Attrs;

public class CornerImageView extends ImageView {
    private Paint borderPaint = null;
    private Paint bitmapPaint = null;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap = null;
    private float cornerRadius = 0;
    private int borderColor = 0;
    private int borderWidth = 0;
    private int backgroundColor = 0;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    /**
     * DST_IN keeps what is already drawn only where the mask is opaque, so everything outside the
     * rounded rectangle becomes transparent.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * An opaque black rounded rectangle the size of the view; only its alpha matters to DST_IN.
     */
    private Bitmap createRoundMask(int width, int height, float cirleCornerRadius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(bitmap);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setColor(Color.BLACK);
        cvs.drawRoundRect(new RectF(0, 0, width, height), cirleCornerRadius, cirleCornerRadius, pt);
        return bitmap;
    }

    /**
     * BitmapDrawable's own bitmap is returned as is. Other drawables are rendered at their
     * intrinsic size, or at 1x1 when they have none, such as a colour.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Any drawable set from XML, bitmap or not, becomes the source bitmap.
        Drawable bd = getDrawable();
        if (bd != null) {
            sourceBitmap = drawableToBitmap(bd);
        }
        TypedArray array = context.obtainStyledAttributes(attrs,
                Attrs.Styleable.CornerImageView);
        // Indices 0 to 3 are border colour, border width, corner radius and background colour.
        // They must match the order in Attrs.Styleable.
        borderColor = array.getColor(0, Color.WHITE);
        borderWidth = array.getDimensionPixelOffset(1, 0);
        backgroundColor = array.getColor(3, 0);
        cornerRadius = array.getDimension(2, 0);
        array.recycle();
        // borderPaint exists only when borderWidth is positive, and onDraw uses it only under the
        // same test.
        if (borderWidth > 0) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setAntiAlias(true);
        }
        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sourceBitmap == null) {
            return;
        }
        int borderWidth = this.borderWidth;
        int width = getWidth();
        int height = getHeight();
        // scale the bitmap so it covers the whole view, centred
        int bitmapWidth = sourceBitmap.getWidth();
        int bitmapHeight = sourceBitmap.getHeight();
        // Taking the larger scale covers the view and crops the overflow. For a 200x100 view and a
        // 100x100 bitmap the scales are 2 and 1, so the bitmap draws at 200x200 with top -50,
        // showing its middle half.
        float scaleW = 1.0f*width/bitmapWidth;
        float scaleH = 1.0f*height/bitmapHeight;
        float scale = Math.max(scaleW,scaleH);
        int dstWidth = (int)(bitmapWidth * scale);
        int dstHeight = (int)(bitmapHeight * scale);
        int left = (width - dstWidth)/2;
        int top = (height - dstHeight)/2;
        // srcRect is the destination on the canvas; the null source means the whole bitmap. The
        // extra pixel on the right and bottom covers what the int casts cut off.
        srcRect.set(left,top,left + dstWidth+1,top+dstHeight+1);
        if (maskBitmap == null) {
            // Mask and layer are made once, on the first draw, at that draw's size; a later size
            // change keeps the old mask.
            maskBitmap = createRoundMask(width, height, cornerRadius);
            // The hardware layer gives the view its own offscreen buffer, so the DST_IN pass cuts
            // only this view's pixels and not what lies beneath it.
            setLayerType(LAYER_TYPE_HARDWARE, bitmapPaint);
        }
        // The background colour is drawn inside the layer too, so the mask rounds its corners as
        // well.
        canvas.drawColor(backgroundColor);
        canvas.save();
        canvas.drawBitmap(sourceBitmap,null,srcRect,bitmapPaint);

        // The xfermode is cleared right after the mask, so the next frame's bitmap draw blends
        // normally.
        bitmapPaint.setXfermode(xfermode);
        canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
        bitmapPaint.setXfermode(null);
        if (this.borderWidth > 0) {
            // Inset by half the stroke so the whole border lies inside the view.
            dstRect.set(borderWidth / 2.0f, borderWidth / 2.0f, width - borderWidth / 2.0f, height
                    - borderWidth / 2.0f);
            canvas.drawRoundRect(dstRect, cornerRadius, cornerRadius, borderPaint);
        }
        canvas.restore();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // A null drawable keeps the previous sourceBitmap, so onDraw goes on drawing it.
        if (drawable == null) {
            return;
        }
        sourceBitmap = drawableToBitmap(drawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Passing the drawable loaded from the URI back through setImageDrawable refreshes
        // sourceBitmap.
        setImageDrawable(getDrawable());
    }
}
