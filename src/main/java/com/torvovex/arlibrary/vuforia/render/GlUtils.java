/*
 * Static GL ES 2.0 and Vuforia helpers with no shared state: shader compiling and program linking
 * with log-based error reporting, column-major 4x4 matrix math, projecting a tracked target's
 * origin onto a scaled and cropped camera view, an MD5 hex digest of a file, and packing Java
 * arrays into little-endian direct buffers. linkProgram builds on compileShader and checkGlError,
 * and every GL call needs a current GL context on the calling thread.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.vuforia.CameraCalibration;
import com.vuforia.CameraDevice;
import com.vuforia.Matrix34F;
import com.vuforia.Matrix44F;
import com.vuforia.Tool;
import com.vuforia.Vec2F;
import com.vuforia.Vec3F;
import com.vuforia.VideoMode;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

public class GlUtils {
    /**
     * Returns the shader handle, or 0 when GL cannot create the shader or compilation fails; on
     * failure the info log is written to the error log and the shader is deleted, so callers never
     * get a handle to a broken shader.
     */
    static int compileShader(int shaderType, String shaderSource)
    {
        // create a shader object
        int shaderHandle = GLES20.glCreateShader(shaderType);

        if (shaderHandle != 0)
        {
            // pass in the shader source
            GLES20.glShaderSource(shaderHandle, shaderSource);

            // compile the shader
            GLES20.glCompileShader(shaderHandle);

            // retrieve the compile status
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0)
            {
                Log.e("Vuforia_Applications", "Could NOT compile shader " + shaderType + " : " + GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        return shaderHandle;
    }


    public static int linkProgram(String vertexShaderSrc, String fragmentShaderSrc)
    {
        int vertShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);

        // If either shader failed, no program is created and 0 is returned.
        if (vertShader != 0 && fragShader != 0)
        {
            int program = GLES20.glCreateProgram();
            if (program != 0)
            {
                // attach the vertex shader

                GLES20.glAttachShader(program, vertShader);
                GlUtils.checkGlError("glAttchShader(vert)");

                // attach the fragment shader

                GLES20.glAttachShader(program, fragShader);
                GlUtils.checkGlError("glAttchShader(frag)");


                //link the shaders
                GLES20.glLinkProgram(program);
                int[] status = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);

                // A failed link logs the program info log, deletes the program and returns 0, so 0
                // is the single failure value callers have to test.
                if (status[0] == 0)
                {
                    Log.e("Vuforia_Applications", "Could NOT link program : " + GLES20.glGetProgramInfoLog(program)
                    );
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }

            }

            return program;
        }

        else
            return 0;
    }



    public static void checkGlError(String op)
    {
        // glGetError reports one pending error flag per call, so the loop keeps calling until
        // GL_NO_ERROR to drain and log every flag in hex.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError())
            Log.e("Vuforia_Applications", "After operation " + op + " got glError 0x" + Integer.toHexString(error));
    }

    //start Matrix Operation
    public static void multiplyMatrices(float[] srcLeft, float[] srcRight, float[] dst)
    {
        // Computes dst = srcLeft * srcRight with element (row i, column j) at index j*4+i; sums go
        // to a temporary first, so dst may be the same array as either source.
        float[] mTmp = new float[16];

        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                mTmp[j * 4 + i] = 0.0f;

                for (int k = 0; k < 4; k++)
                    mTmp[j * 4 + i] += srcLeft[k * 4 + i]
                            * srcRight[j * 4 + k];
            }
        }
        for (int i = 0; i < 16; i++)
            dst[i] = mTmp[i];
    }
    //end Matrix Operation

    private static PointF projectToScreen(PointF p, CameraCalibration camCal,
                                          Matrix34F pose, PointF vOffset, float vRatio)
    {
        // Projects a point on the target plane (z = 0) through the pose into camera-image pixels,
        // then scales by vRatio and subtracts the crop offset to land on the projected view.
        PointF res = new PointF();

        Vec3F vec = new Vec3F(p.x,p.y,0);
        Vec2F sc = Tool.projectPoint(camCal, pose, vec);

        res.x =  sc.getData()[0]*vRatio - vOffset.x;
        res.y =  sc.getData()[1]*vRatio - vOffset.y;

        return res;
    }


    public static PointF computeVideoOffset(Matrix34F pose, float projHeight, float projWidth)
    {
        // computing the video position on the projScreen
        CameraDevice cameraDevice = CameraDevice.getInstance();
        CameraCalibration camCal = cameraDevice.getCameraCalibration();
        VideoMode vm = cameraDevice.getVideoMode(-1);

        float vmWidth = (float)vm.getWidth();
        float vmHeight = (float)vm.getHeight();

        // Chooses the scale that makes the video cover the whole view: fit to width, and fit to
        // height instead if width-fit leaves the height short. Example: video 1280x720 on a
        // 1000x1000 view gives 0.78125, 562.5 is below 1000, so vRatio becomes 1000/720, about
        // 1.389.
        float vRatio = projWidth / vmWidth;
        if (vRatio * vmHeight < projHeight)
            vRatio = projHeight / vmHeight;

        float scWidth = vmWidth * vRatio;
        float scHeight = vmHeight * vRatio;

        // compute the video offset on the projScreen
        PointF vOffset = new PointF((scWidth - projWidth)/2,(scHeight - projHeight)/2);
        PointF p = new PointF(0,0);
        PointF sc = GlUtils.projectToScreen(p, camCal, pose, vOffset, vRatio);
        PointF v = new PointF(sc.x, sc.y);

        // The result swaps axes: x is projHeight minus the projected y, and y is the projected x.
        v.x = -sc.y+projHeight;
        v.y = sc.x;

        return v;
    }


    public static void  translateMatrix(Matrix44F matrix, float x, float y, float z)
    {
        float[] v = matrix.getData();
        // Adds M*(x,y,z,0) to column 3, which is the same as post-multiplying the column-major
        // matrix by a translation, so the shift follows the matrix's own local axes.
        v[12] += v[0]*x + v[4]*y + v[8]*z;
        v[13] += v[1]*x + v[5]*y + v[9]*z;
        v[14] += v[2]*x + v[6]*y + v[10]*z;
        v[15] += v[3]*x + v[7]*y + v[11]*z;
        matrix.setData(v);
    }

    public static Matrix34F translatePose(Matrix34F pose, float tx, float ty, float tz)
    {
        Matrix44F p = Tool.convertPose2GLMatrix(pose);
        GlUtils.translateMatrix(p, tx, ty, tz);
        float[] pm = p.getData();
        Matrix34F tempMat = new Matrix34F();
        // Reads the top three rows of the column-major 4x4 row by row (pm[0], pm[4], pm[8], pm[12]
        // is row 0), dropping the bottom row to rebuild a 3x4 pose.
        tempMat.setData(new float[]{pm[0], pm[4], pm[8], pm[12], pm[1], pm[5], pm[9], pm[13], pm[2], pm[6], pm[10], pm[14] });
        return tempMat;
    }

    //start get file MD5
    public static String computeFileMd5(File file)
    {
        // Returns null for anything that is not an existing regular file, and also for any read or
        // digest error caught below.
        if (!file.isFile())
        {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in=null;
        byte buffer[] = new byte[1024];
        int len;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1)
            {
                digest.update(buffer, 0, len);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if(in!= null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Signum 1 treats the digest bytes as an unsigned magnitude, so the hex string never
        // carries a minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }
    //end get file MD5

    //start Conversions of Various Types
    public static Buffer doubleArrayToBuffer(double values[])
    {
        // Four bytes per value because each double is narrowed to a float before being stored.
        ByteBuffer result = ByteBuffer.allocateDirect(values.length * 4);
        result.order(ByteOrder.LITTLE_ENDIAN); // little-endian byte order
        for (double value : values)
        {
            result.putFloat((float) value);
        }
        // rewind sets the position back to 0 so readers start at the first value; the two methods
        // below do the same.
        result.rewind();
        return result;
    }

    public static Buffer floatArrayToBuffer(float values[])
    {
        ByteBuffer result = ByteBuffer.allocateDirect(values.length * 4);
        result.order(ByteOrder.LITTLE_ENDIAN); // little-endian byte order
        for (float value : values)
        {
            result.putFloat(value);
        }
        result.rewind();
        return result;
    }

    public static Buffer shortArrayToBuffer(short values[])
    {
        ByteBuffer result = ByteBuffer.allocateDirect(values.length*2);
        result.order(ByteOrder.LITTLE_ENDIAN); // little-endian byte order
        for (short value : values) {
            result.putShort(value);
        }
        result.rewind();
        return result;
    }

    //end Conversions of Various Types

}
