/*
 * Shows one sprite from a grid of image resources, with rows as shapes and columns as colors, and
 * lets the user change it by flinging. The view forwards its own touch events to a GestureDetector
 * while touch is enabled; onFling picks the dominant axis, steps the matching index with
 * wrap-around, shows the new image and reports the zero-based indices to the listener.
 * setArrowHide hides the four arrow views and turns gestures off together.
 */
package com.torvovex.candyworld.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvovex.www.R;

public class SpritePickerView extends RelativeLayout implements GestureDetector.OnGestureListener, View.OnTouchListener
{
	public static interface OnSpritePickerListener
	{
		public void onSpritePicked(int shapeIndex, int colorIndex);
	}

	private ImageView pickerImage;
	private View leftArrow;
	private View rightArrow;
	private View upArrow;
	private View downArrow;

	/**
	 * Zero-based into spriteResIds; the getters below add one, while the listener gets the raw
	 * values.
	 */
	private int colorIndex = 0;
	private int shapeIndex = 0;

	private boolean touchEnabled = true;

	private OnSpritePickerListener listener;

	/**
	 * Rows must keep equal length: a shape change keeps colorIndex, which is only wrapped against
	 * the current row on vertical flings.
	 */
	private int[][] spriteResIds = new int[][]
	{
			{ R.mipmap.cw_shape0_0, R.mipmap.cw_shape0_1, R.mipmap.cw_shape0_2, R.mipmap.cw_shape0_3, R.mipmap.cw_shape0_4,
					R.mipmap.cw_shape0_5, R.mipmap.cw_shape0_6 },
			{ R.mipmap.cw_shape1_0, R.mipmap.cw_shape1_1, R.mipmap.cw_shape1_2, R.mipmap.cw_shape1_3, R.mipmap.cw_shape1_4,
					R.mipmap.cw_shape1_5, R.mipmap.cw_shape1_6 }
	};

	private GestureDetector gestureDetector;

	public SpritePickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs)
	{
		LayoutInflater.from(context).inflate(R.layout.spritepickerview, this, true);
		pickerImage = (ImageView) this.findViewById(R.id.pickerview_image);
		leftArrow = this.findViewById(R.id.left_arrow);
		rightArrow = this.findViewById(R.id.right_arrow);
		upArrow = this.findViewById(R.id.up_arrow);
		downArrow = this.findViewById(R.id.down_arrow);

		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
		// onDown returns false, so the detector does not claim ACTION_DOWN; being long-clickable
		// lets the view's onTouchEvent consume it, so later move and up events still arrive and a
		// fling can be seen.
		this.setLongClickable(true);
	}

	public int getColorIndex()
	{
		return colorIndex + 1;
	}

	public int getShapeIndex()
	{
		return shapeIndex + 1;
	}

	// region GestureDetector.OnGestureListener override

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float x1 = e1.getX();
		float x2 = e2.getX();
		float y1 = e1.getY();
		float y2 = e2.getY();

		// The larger displacement picks the axis; a move needs over 50 px along it and a velocity
		// above 2. Example: x going from 300 to 200 with y almost unchanged lowers shapeIndex,
		// wrapping from 0 to the last row.
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2))
		{
			if (x1 - x2 > 50 && Math.abs(velocityX) > 2)
			{
				shapeIndex--;
				if (shapeIndex < 0)
				{
					shapeIndex = spriteResIds.length - 1;
				}
				pickerImage.setImageResource(spriteResIds[shapeIndex][colorIndex]);
				// Without a listener the image still changes, but nothing is reported.
				if(null == listener) return false;
			}
			else if (x2 - x1 > 50 && Math.abs(velocityX) > 2)
			{
				shapeIndex++;
				if (shapeIndex >= spriteResIds.length)
				{
					shapeIndex = 0;
				}
				pickerImage.setImageResource(spriteResIds[shapeIndex][colorIndex]);
				if(null == listener) return false;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Upward flings (y1 > y2) lower colorIndex, wrapping from 0 to the row's last column;
			// downward ones raise it.
			if (y1 - y2 > 50 && Math.abs(velocityY) > 2)
			{
				colorIndex--;
				if (colorIndex < 0)
				{
					colorIndex = spriteResIds[shapeIndex].length - 1;
				}
				pickerImage.setImageResource(spriteResIds[shapeIndex][colorIndex]);
				if(null == listener) return false;

			}
			else if (y2 - y1 > 50 && Math.abs(velocityY) > 2)
			{
				colorIndex++;
				if (colorIndex >= spriteResIds[shapeIndex].length)
				{
					colorIndex = 0;
				}
				pickerImage.setImageResource(spriteResIds[shapeIndex][colorIndex]);
				if(null == listener) return false;
			}
			else
			{
				return false;
			}
		}

		listener.onSpritePicked(shapeIndex, colorIndex);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	// endregion

	// region OnTouchListener override
	@Override
	public boolean onTouch(View view, MotionEvent ev)
	{
		if (touchEnabled)
		{
			return gestureDetector.onTouchEvent(ev);
		}

		return false;
	}
	// endregion

	public void setArrowHide(boolean hide)
	{
		touchEnabled = !hide;

		int visibility = hide ? View.GONE : View.VISIBLE;

		leftArrow.setVisibility(visibility);
		rightArrow.setVisibility(visibility);
		upArrow.setVisibility(visibility);
		downArrow.setVisibility(visibility);
	}

	public void setOnSpritePickerListener(OnSpritePickerListener listener)
	{
		this.listener = listener;
	}
}
