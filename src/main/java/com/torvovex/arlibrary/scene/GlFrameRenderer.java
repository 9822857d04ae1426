/*
 * Draws the current sequence frame as a textured quad using a fixed matrix instead of the target
 * pose, since drawFrame ignores videoPose. The image therefore sits at a fixed place in view,
 * scaled by scale and moved by xPos, yPos and zPos. track sets a starting aspect ratio from the
 * display before delegating to VideoFrameRenderer. Each draw loads the frame texture by name,
 * enables blending and LEQUAL depth, draws the inherited quad buffers and then restores the GL
 * state it changed.
 */
package com.torvovex.arlibrary.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.torvovex.arlibrary.asset.TextureAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.vuforia.TrackableResult;

public class GlFrameRenderer extends VideoFrameRenderer {

	/**
	 * Static and shared by all instances. track fills it once while it is 0, but every draw
	 * overwrites it with screen width over image width.
	 */
	protected static float aspectRatio;

	public GlFrameRenderer() {
		super();
	}

	@Override
	public void track(VuforiaManager arContext, TrackableResult result,
			boolean visible) {
		if(aspectRatio == 0) {
			DisplayMetrics dm = arContext.activity.getResources().getDisplayMetrics();
			aspectRatio = 1f * dm.widthPixels / (dm.heightPixels * 1f);
		}

		super.track(arContext, result, visible);
	}
	
	@Override
	protected void drawFrame(float[] videoPose){
		// Identity with z negated, which flips depth direction for the quad.
		float[] vm = new float[]{
				1,0, 0,0,
				0,1, 0,0,
				0,0, -1,0,
				0,0, 0,1};

        TextureAsset drawTex = ResourceManager.loadTextureFromDisk(String.format("%s_%05d.%s", textureList.namePrefix, frame, textureList.nameSuffix));
        // A frame whose image failed to load is skipped for this draw.
        if(drawTex.getImage() == null) {
        	return;
        }

		// On a 1080x1920 screen with a 512x512 image, contentRatio is 3.75 and aspectRatio about
		// 2.11, so x is scaled by about 1.78 times scale and y by scale.
		float contentRatio = screenHeight / (float) drawTex.getImage().height;
		aspectRatio = screenWidth / (float) drawTex.getImage().width;
		Matrix.scaleM(vm, 0, scale / aspectRatio * contentRatio, scale, 1.0f);
		// translateM multiplies after the scale, so these offsets are applied in the scaled units.
		Matrix.translateM(vm, 0, xPos, yPos, zPos);

		// LEQUAL lets the quad pass at equal depth; it is set back to GL_LESS after drawing.
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		// Enable blending
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Render the frame using an ES2 shader
		GLES20.glUseProgram(ShaderPrograms.texProgram);
		GLES20.glVertexAttribPointer(ShaderPrograms.texPositionLoc, 3, GLES20.GL_FLOAT, false, 0, quadVertexBuffer);
		GLES20.glVertexAttribPointer(ShaderPrograms.texNormalLoc, 3, GLES20.GL_FLOAT, false, 0, normalBuffer);
		GLES20.glVertexAttribPointer(ShaderPrograms.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(ShaderPrograms.texPositionLoc);
		GLES20.glEnableVertexAttribArray(ShaderPrograms.texNormalLoc);
		GLES20.glEnableVertexAttribArray(ShaderPrograms.texCoordLoc);
		
		// bind the frame texture to texture unit 0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawTex.getImage().textureId[0]);

		// pass the model view matrix to the current shader program
		GLES20.glUniformMatrix4fv(ShaderPrograms.texMvpLoc, 1, false, vm, 0);
		
		// pass the texture sampler (=0) and draw the object
		GLES20.glUniform1i(ShaderPrograms.texSamplerLoc, 0);
		
		// indexCount and the vertex, normal, texture and index buffers come from the inherited
		// renderer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		GLES20.glDisableVertexAttribArray(ShaderPrograms.texPositionLoc);
		GLES20.glDisableVertexAttribArray(ShaderPrograms.texNormalLoc);
		GLES20.glDisableVertexAttribArray(ShaderPrograms.texCoordLoc);

		// The program, attribute arrays, blending and depth function are all reset so the next
		// draw starts from known state.
		GLES20.glUseProgram(0);

		GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDisable(GLES20.GL_BLEND);
        GlUtils.checkGlError("VideoPlayback renderFrame");
	}
}
