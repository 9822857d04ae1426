/*
 * Plain container returned by LoadUtils.load: a count and three float arrays.
 */
package com.torvovex.jnilibrary;

public class ObjData
{
	public int count;
	public float[] verts;
	public float[] texCoords;
	public float[] normals;
}
