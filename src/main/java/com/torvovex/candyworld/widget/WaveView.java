/*
 * Draws an animated, rounded progress bar: background color, two sine-wave fills raised by
 * progress, a percentage or custom label, then a rounded-rectangle mask. onSizeChanged precomputes
 * one sine period across the width and resets the mask and offsets; each onDraw rotates that wave
 * by two offsets, draws it column by column, advances the offsets and schedules the next frame, so
 * the view redraws itself about every 30 ms.
 */
package com.torvovex.candyworld.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torvovex.torvovex.app.DensityUtils;

public class WaveView extends View
{

	private Bitmap mask = null;
	private DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * DST_IN keeps the drawn pixels only where the mask is opaque, which clears the corners
	 * outside the rounded rectangle.
	 */
	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private Paint wavePaint;
	private Paint maskPaint;
	private Paint textPaint;

	private int width;
	private int height;
	private int backgroundColor;

	/**
	 * Column shifts into baseWave; after each frame offset1 stays below width and offset2 at most
	 * width, which updateWaves needs for non-negative copy lengths.
	 */
	private int offset1;
	private int speed1;
	private int offset2;
	private int speed2;

	private float progress = 0;
	/**
	 * Zero means height / 3; it is applied only in onSizeChanged, so a later setTextSize waits for
	 * the next size change.
	 */
	private float textSizeOverride;
	private float[] baseWave;
	private float[] shiftedWave;
	private float[] frontWave;
	private float angleStep;

	private String text = null;

	public WaveView(Context context)
	{
		super(context);
		initPaints(context, null);
	}

	private Bitmap createMask(int width, int height, float radius)
	{
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);

		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		return mask;
	}

	private void updateWaves()
	{
		// Rotates baseWave left: shiftedWave[i] = baseWave[(i + offset1) % width]. With width 200
		// and offset 30, entries 30..199 go first, then 0..29.
		System.arraycopy(baseWave, offset1, shiftedWave, 0, baseWave.length - offset1);
		System.arraycopy(baseWave, 0, shiftedWave, baseWave.length - offset1, offset1);

		System.arraycopy(baseWave, offset2, frontWave, 0, baseWave.length - offset2);
		System.arraycopy(baseWave, 0, frontWave, baseWave.length - offset2, offset2);
	}

	private void initPaints(Context context, AttributeSet attrs)
	{
		speed1 = DensityUtils.dpToPx(context, 2.0f);

		speed2 = DensityUtils.dpToPx(context, 3.0f);

		wavePaint = new Paint();
		wavePaint.setAntiAlias(true);
		wavePaint.setStyle(Paint.Style.FILL);
		wavePaint.setColor(0xaa4ec3a5);

		maskPaint = new Paint();
		maskPaint.setStyle(Paint.Style.STROKE);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mask == null)
		{
			// Built on the first draw after each size change because width and height are set only in
			// onSizeChanged. A radius of half the height fully rounds the ends.
			mask = createMask(width, height, height / 2f);
			// A hardware layer gives the view its own buffer, so DST_IN masks only this view's
			// drawing and not what lies beneath.
			setLayerType(View.LAYER_TYPE_HARDWARE, maskPaint);
		}

		canvas.save();

		// 抗锯齿
		canvas.setDrawFilter(drawFilter);

		// 绘制背景
		canvas.drawColor(backgroundColor);
		updateWaves();
		// Example: height 100 and progress 0.5 give 50, and with wave values within ±10 the column
		// tops fall between 40 and 60.
		float waterLevel = height * progress;
		float waveBottom = 0;
		for (int i = 0; i < width; i++)
		{
			waveBottom = height - shiftedWave[i] - waterLevel;
			canvas.drawLine(i, waveBottom, i, height, wavePaint);
			waveBottom = height - frontWave[i] - waterLevel;
			canvas.drawLine(i, waveBottom, i, height, wavePaint);
		}

		// 绘制进度文本
		canvas.drawText(text == null ? String.format("%.0f%%", 100 * progress) : text, width / 2.0f,
				(height + textPaint.getTextSize()) / 2.0f, textPaint);

		canvas.restore();

		// 遮罩
		maskPaint.setXfermode(xfermode);
		canvas.drawBitmap(mask, 0, 0, maskPaint);
		maskPaint.setXfermode(null);

		offset1 += speed1;
		offset2 += speed2;
		if (offset1 >= width)
		{
			offset1 = 0;
		}
		if (offset2 > width)
		{
			offset2 = 0;
		}

		// 自动刷新界面
		postInvalidateDelayed(30);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(w, h, oldWidth, oldHeight);

		width = w;
		height = h;
		// The mask is rebuilt for the new size, and the offsets start again within the new width.
		mask = null;
		offset1 = 0;
		offset2 = 0;

		baseWave = new float[width];
		shiftedWave = new float[width];
		frontWave = new float[width];
		angleStep = (float) (Math.PI * 2 / width);

		textPaint.setTextSize(textSizeOverride > 0 ? textSizeOverride : height / 3f);

		float amplitude = 10.0f;
		float offset = 0.0f;
		for (int i = 0; i < width; i++)
		{
			baseWave[i] = offset + (float) (amplitude * Math.sin(angleStep * i));
		}
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		// Only stores the color for drawColor; View's own background is not set, and the next
		// animation frame shows the change.
		this.backgroundColor = backgroundColor;
	}

	// 0-1 0%-100%

	/**
	 * 设置进度百分比
	 *
	 * @param progress float类型，取值在0-1之间
	 */
	public void setProgress(float progress)
	{
		this.progress = progress;
	}

	public void setText(CharSequence text)
	{
		if (text != null)
		{
			// A null text is ignored, so once set the label cannot return to the percentage.
			this.text = text.toString();
		}
	}

	public void setTextColor(int color)
	{
		if (null != textPaint)
		{
			textPaint.setColor(color);
		}
	}

	public void setTextSize(float size)
	{
		this.textSizeOverride = size;
	}

	public void setWaveColor(int color)
	{
		if (null != wavePaint)
		{
			wavePaint.setColor(color);
		}
	}
}
