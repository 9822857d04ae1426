/*
 * Native entry points in the jnilibrary library, which the static block loads when the class is
 * initialized.
 */
package com.torvovex.jnilibrary;

import android.content.Context;

public class LoadUtils
{
	static
	{
		System.loadLibrary("jnilibrary");
	}

	public native static boolean checkSign(Context context);

	public native static ObjData load(String fileName, float scale, float offsetX, float offsetY);
}
