/*
 * Static bitmap helpers that return new images or bytes and leave the inputs untouched. The
 * watermark and frame methods redraw the source on a new ARGB_8888 canvas of the same size and
 * paint decorations over it. blurViewSnapshot downscales a view's drawing cache and blurs it with
 * RenderScript. compressToJpeg scales and encodes to JPEG. A null source gives null, while a null
 * decoration returns the source object itself rather than a copy.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具类
 */
public class BitmapUtils {

    /**
     * 缩放图片
     */
    private static Bitmap scaleBitmap(Bitmap source, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering is on; a 0.3 scale turns a 1000x500 image into 300x150.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * 给图片添加水印（会返回一张新图片）
     * @param srcBitmap     原图
     * @param waterMark     水印
     * @return 返回已添加水印的图片
     */
    public static Bitmap drawWatermark(Bitmap srcBitmap, Bitmap waterMark) {
        if (srcBitmap == null) {
            return null;
        }
        if (waterMark == null) {
            return srcBitmap;
        }

        //原图宽高度
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        //水印宽高度
        int waterMarkWidth = waterMark.getWidth();
        int waterMarkHeight = waterMark.getHeight();
        //创建位图
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //创建画板
        Canvas cv = new Canvas(bitmap);
        //画原图
        cv.drawBitmap(srcBitmap, 0, 0, null);
        //画水印
        cv.drawBitmap(waterMark, width - waterMarkWidth - 20, height - waterMarkHeight - 20, null);
        cv.save();
        cv.restore();

        return bitmap;
    }

    /**
     * 组合图片，加头尾（会返回一张新图片）
     * @param srcBitmap     原图
     * @param header        头
     * @param footer        尾
     */
    public static Bitmap composeFrame(Bitmap srcBitmap, Bitmap header, Bitmap footer) {
        if (srcBitmap == null) {
            return null;
        }
        if (header == null) {
            return srcBitmap;
        }
        if (footer == null) {
            return srcBitmap;
        }

        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        //尾宽高比例
        float footerScale = (footer.getHeight() * 1.0f) / footer.getWidth();
        //尾的放大高度
        int footerScaleHeight = (int) (srcWidth * footerScale);

        int headerWidth = header.getWidth();

        //创建位图
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        //创建画板
        Canvas cv = new Canvas(bitmap);
        //画原图
        cv.drawBitmap(srcBitmap, 0, 0, null);
        //画头
        cv.drawBitmap(header, (srcWidth - headerWidth) / 2.0f, (float)30, null);
        //画尾
        cv.drawBitmap(footer,
                new Rect(0, 0, footer.getWidth(), footer.getHeight()),
                new Rect(0,srcHeight - footerScaleHeight,srcWidth,srcHeight),
                null);
        cv.save();
        cv.restore();

        return bitmap;
    }

    /**
     * 模糊View Bitmap
     */
    public static Bitmap blurViewSnapshot(View view, Context context) {
        //开启绘图缓存
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        //取得Bitmap
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null) {
            //销毁缓存
            view.destroyDrawingCache();
            return null;
        }
        // Blurs a 30% copy to cut work, so the radius of 20 acts on the small image and the blur
        // looks wider at full size. The scale makes a new bitmap, so the drawing cache can be
        // destroyed afterwards.
        Bitmap blurBitmap = scaleBitmap(bitmap, 0.3f);
        Bitmap dstBitmap = null;
        try {
            //渲染脚本
            RenderScript rs = RenderScript.create(context);
            //分配输入内存
            Allocation input = Allocation.createFromBitmap(rs, blurBitmap);
            //创建内置高斯模糊脚本
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            //设置模糊半径
            script.setRadius(20);
            //设置输入
            script.setInput(input);
            //渲染输出
            dstBitmap = Bitmap.createBitmap(blurBitmap.getWidth(), blurBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation output = Allocation.createFromBitmap(rs, dstBitmap);
            script.forEach(output);
            //将结果复制到dstBitmap
            output.copyTo(dstBitmap);
            //销毁
            rs.destroy();
        }
        catch (Exception e) {
            //如果异常，返回缩小后未模糊的Bitmap
            return blurBitmap;
        }
        finally {
            //销毁缓存
             view.destroyDrawingCache();
        }

        return dstBitmap;
    }

    /**
     * 压缩为JPEG格式，并输出字节数组
     * @param bitmap
     * @param quality               质量
     * @param maxSideWidth          目标宽度
     * @param maxSideHeight         目标高度
     */
    public static byte[] compressToJpeg(Bitmap bitmap, int quality, int maxSideWidth, int maxSideHeight) {
        //按比例缩放图片
        float widthScale = maxSideWidth * 1.0f / bitmap.getWidth();
        float heightScale = maxSideHeight * 1.0f / bitmap.getHeight();
        // Takes the larger ratio, so the result covers both target sides rather than fitting
        // inside them, and it can upscale. Example: 2000x1000 toward 800x800 gives ratios 0.4 and
        // 0.8, so 0.8 is used and the result is 1600x800.
        float imageScale = heightScale > widthScale ? heightScale : widthScale;//选择一个较大的缩放比例
        Matrix matrix = new Matrix();
        matrix.postScale(imageScale, imageScale);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        //压缩到JPEG格式
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // quality is passed straight to Bitmap.compress, which takes 0 to 100.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

}
