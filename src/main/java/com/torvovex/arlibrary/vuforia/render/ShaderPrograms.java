/*
 * Builds GL ES 2.0 shader programs and caches their handles and attribute and uniform locations in
 * public static fields for draw code to read. initShaderPrograms links a textured-mesh program and
 * an external-image (OES) program; initParticleShader links one of two particle programs chosen by
 * type, and relinks only when the type changes. The particle programs compute each particle's
 * position, size and fade on the GPU from a time uniform, so draw code only supplies a corner
 * index and particle ID per vertex. All calls need a current GL context, and each location belongs
 * to the program most recently linked into its field.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.opengl.GLES20;

/**
 * Compiled shader programs and their attribute and uniform locations.
 */

public class ShaderPrograms{

    /**
     * A program handle is 0 when linking failed; locations come from glGet*Location, which yields
     * -1 for a name that is not an active variable of the linked program.
     */
    public static int texProgram;
    public static int texPositionLoc;
    public static int texNormalLoc;
    public static int texCoordLoc;
    public static int texMvpLoc;
    public static int texSamplerLoc;
    public static int texOpacityLoc;

    public static int oesProgram;
    public static int oesPositionLoc;
    public static int oesNormalLoc;
    public static int oesTexCoordLoc;
    public static int oesMvpLoc;
    public static int oesSamplerLoc;

    public static int particleProgram;
    /**
     * These particle locations are overwritten each time initParticleShader relinks
     * particleProgram.
     */
    public static int partAttrLoc;
    public static int particleIdLoc;
    public static int particleMvpLoc;
    public static int particleRadiusLoc;
    public static int startPosLoc, endPosLoc;
    public static int startPosVarianceLoc, endPosVarianceLoc;
    public static int secondsPerCycleLoc;
    public static int timeLoc;
    public static int particleColorLoc;
    public static int rotateLoc;

    /**
     * Type the current particleProgram was built for; -1 means none yet, so the first call with
     * any other type always builds.
     */
    private static int particleMode =-1;

    // Compiles the texture and OES shader programs and looks up their locations
    public static void initShaderPrograms()
    {
        //texture shader
        String texVertexShader = " \n"
                + "attribute vec4 vertexPosition; \n"
                + "attribute vec4 vertexNormal; \n"
                + "attribute vec2 vertexTexCoord; \n"
                + "varying vec2 texCoord; \n"
                + "varying vec4 normal; \n"
                + "varying float alpha; \n"
                + "uniform mat4 modelViewProjectionMatrix; \n"
                + "uniform float opacity; \n"
                + "void main() \n"
                + "{ \n"
                + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
                + "   normal = vertexNormal; \n"
                + "   texCoord = vertexTexCoord; \n"
                + "   alpha = opacity;\n"
                + "} \n";

        // The opacity uniform doubles as a mode switch: at exactly 0.0 the fragment shows the
        // texture color, while any other value paints solid white with that value as alpha, so
        // opacity 0.5 gives half-transparent white.
        String texFragmentShader = " \n"
                + "precision mediump float; \n"
                + "varying vec2 texCoord; \n"
                + "varying vec4 normal; \n"
                + "varying float alpha;\n"
                + "uniform sampler2D texSampler2D; \n"
                + "void main() \n"
                + "{ \n"
                + "   if(alpha==0.0){\n"
                + "      gl_FragColor = texture2D(texSampler2D, texCoord); \n"
                + "   }\n"
                + "   else{\n"
                + "      gl_FragColor = vec4(1.0, 1.0, 1.0, alpha);\n"
                + "   }\n"
                + "} \n";

        texProgram = GlUtils.linkProgram(texVertexShader, texFragmentShader);

        // GL assigns locations at link time, so they are queried only after linkProgram.
        texPositionLoc = GLES20.glGetAttribLocation(texProgram, "vertexPosition");
        texNormalLoc = GLES20.glGetAttribLocation(texProgram, "vertexNormal");
        texCoordLoc = GLES20.glGetAttribLocation(texProgram, "vertexTexCoord");
        texMvpLoc = GLES20.glGetUniformLocation(texProgram, "modelViewProjectionMatrix");
        texSamplerLoc = GLES20.glGetUniformLocation(texProgram, "texSampler2D");
        texOpacityLoc = GLES20.glGetUniformLocation(texProgram, "opacity");


        // Same vertex stage as the texture program, without the opacity pass-through.
        String oesVertexShader = " \n"
                + "attribute vec4 vertexPosition; \n"
                + "attribute vec4 vertexNormal; \n"
                + "attribute vec2 vertexTexCoord; \n"
                + "varying vec2 texCoord; \n"
                + "varying vec4 normal; \n"
                + "uniform mat4 modelViewProjectionMatrix; \n"
                + "\n"
                + "void main() \n"
                + "{ \n"
                + "   gl_Position = modelViewProjectionMatrix * vertexPosition; \n"
                + "   normal = vertexNormal; \n"
                + "   texCoord = vertexTexCoord; \n"
                + "} \n";

        // samplerExternalOES is available only under the GL_OES_EGL_image_external extension
        // directive, which has to come before other shader statements; this program samples an
        // external-image texture instead of a regular 2D one.
        String oesFragmentShader =
                " \n"
                        + "#extension GL_OES_EGL_image_external : require \n"
                        + "precision mediump float; \n"
                        + "varying vec2 texCoord; \n"
                        + "uniform samplerExternalOES texSamplerOES; \n"
                        + " \n"
                        + "void main() \n"
                        + "{ \n"
                        + "   gl_FragColor = texture2D(texSamplerOES, texCoord); \n"
                        + "} \n";

        oesProgram = GlUtils.linkProgram(oesVertexShader, oesFragmentShader);


        oesPositionLoc = GLES20.glGetAttribLocation(oesProgram, "vertexPosition");
        oesNormalLoc = GLES20.glGetAttribLocation(oesProgram, "vertexNormal");
        oesTexCoordLoc = GLES20.glGetAttribLocation(oesProgram,"vertexTexCoord");
        oesMvpLoc = GLES20.glGetUniformLocation(oesProgram, "modelViewProjectionMatrix");
        oesSamplerLoc = GLES20.glGetUniformLocation(oesProgram, "texSamplerOES");
    }


    //Start Particle Init
    public static void initParticleShader(int particle_type){
        // When the requested type matches the cached one, the existing program and locations are
        // kept and nothing is relinked.
        if (particleMode == particle_type)
            return;

        // Both vertex variants share this timing: particle ID n starts n cycles late (adjustedTime
        // = time - secondsPerCycle*n), t is the 0..1 phase within the cycle, and cycle counts
        // whole cycles and seeds new random offsets each cycle. kAlpha is 0 before the first
        // start, ramps up over the first 0.1 of a cycle and fades over the last 0.4. Example:
        // secondsPerCycle 2, ID 3, time 7 gives adjustedTime 1, t 0.5, kAlpha min(1, 5, 1.25) = 1;
        // at t 0.05 it is 0.5.
        String vertex;
        // Type 1 offsets start and end only in x and z (the y term is 0), and its x term ignores
        // seed, so start and end share one x direction scaled by their own variances. Its quad is
        // 0.8 eye radii wide and 4 tall, is turned by rotate radians about the projected center,
        // and has depth fixed at 0.0. Any other type offsets on all three axes and draws a quad 3
        // radii wide and 2 tall at the projected depth.
        if( particle_type == 1 ) {
            // stretched particles, rotated around their center by the rotate uniform
            vertex = "\n" +
                    "uniform highp float time, rotate;\n" +
                    "uniform mediump float secondsPerCycle;\n" +
                    "uniform mat4 modelViewProjectionMatrix;\n" +
                    "uniform float particleRadius;\n" +
                    "uniform vec4 startPos, endPos;\n" +
                    "uniform float startPosVariance, endPosVariance;\n" +
                    "attribute float vertexPart;\n" +
                    "attribute float particleID;\n" +
                    "varying lowp vec2 faceCoord; // [0..1]\n" +
                    "varying lowp float kAlpha;\n" +
                    "const float brightnessRampUpTime = 0.1;\n" +
                    "const float brightnessFadingTime = 0.4;\n" +

                    "float rand(vec2 co){\n" +
                    "    return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
                    "}\n" +

                    "float nrand(vec2 co){\n" +
                    "    return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453)*2.0 - 1.0;\n" +
                    "}\n" +

                    "vec3 randVec(float cycle, float particleID, float seed) {\n" +
                    "    return vec3(\n" +

                    "                nrand(vec2(particleID+1.0, cycle)),\n" +
                    "                0,\n" +
                    "                nrand(vec2(cycle+seed, particleID))\n" +
                    "                );\n" +
                    "}\n" +

                    "vec4 projectVec(vec4 v) {\n" +
                    "    vec4 projected = modelViewProjectionMatrix * v;\n" +
                    "    projected.xyz /= projected.w;\n" +
                    "    projected.w = 1.0;\n" +
                    "    return projected;\n" +
                    "}\n" +
                    "\n" +

                    "vec2 rotateVec(vec2 point, vec2 center) {\n" +
                    "    float cosa = cos(rotate);\n" +
                    "    float sina = sin(rotate);\n" +
                    "    vec2 delta = point - center;\n" +
                    "    return vec2(\n" +
                    "        delta.x * cosa - delta.y * sina + center.x,\n" +
                    "        delta.x * sina + delta.y * cosa + center.y\n" +
                    "    );\n" +
                    "}\n" +

                    "void main()\n" +
                    "{\n" +
                    "    float adjustedTime = time - secondsPerCycle*particleID;\n" +
                    "    float t = mod(adjustedTime, secondsPerCycle) / secondsPerCycle;\n" +
                    "    float cycle = floor(adjustedTime / secondsPerCycle);\n" +
                    "    if (adjustedTime < 0.0) {\n" +
                    "        kAlpha = 0.0;\n" +
                    "    } else {\n" +
                    "        kAlpha = min(1.0, min(t/brightnessRampUpTime, (1.0-t)/brightnessFadingTime));\n" +
                    "    }\n" +
                    "    vec4 start = startPos;\n" +
                    "    start.xyz += randVec(cycle, particleID, 1.0)*startPosVariance;\n" +
                    "    vec4 end = endPos;\n" +
                    "    end.xyz += randVec(cycle, particleID, 2.0)*endPosVariance;\n" +
                    "    vec4 worldSpacePos = start*(1.0-t) + end*t;\n" +
                    "    vec4 eyePos = projectVec(worldSpacePos);\n" +
                    "    float eyeRadius = distance(eyePos, projectVec(worldSpacePos + vec4(particleRadius, 0.0, 0.0, 0.0)));\n" +
                    "    int part = int(vertexPart);\n" +
                    "    float x = (part==0 || part==1)? 0.0 : 1.0;\n" +
                    "    float y = (part==0 || part==2)? 0.0 : 1.0;\n" +
                    "    vec2 point = vec2(eyePos.x + (x-0.5)*eyeRadius*0.8, eyePos.y + (y-0.5)*eyeRadius*4.0);\n" +

                    "    vec2 center = vec2(eyePos.x, eyePos.y);\n" +
                    "    vec2 point2 = rotateVec(point,center);\n" +

                    "    gl_Position = vec4(\n" +
                    "                       point2.x,\n" +
                    "                       point2.y,\n" +
                    "                       0.0,\n" +
                    "                       1.0\n" +
                    "                       );\n" +
                    "    faceCoord = vec2(x, y);\n" +
                    "}";
        }else{

            // unrotated particles with random offsets on all three axes
            vertex = "\n" +
                    "uniform highp float time;\n" +
                    "uniform mediump float secondsPerCycle;\n" +
                    "uniform mat4 modelViewProjectionMatrix;\n" +
                    "uniform float particleRadius;\n" +
                    "uniform vec4 startPos, endPos;\n" +
                    "uniform float startPosVariance, endPosVariance;\n" +
                    "attribute float vertexPart;\n" +
                    "attribute float particleID;\n" +
                    "varying lowp vec2 faceCoord;\n" +
                    "varying lowp float kAlpha;\n" +
                    "const float brightnessRampUpTime = 0.1;\n" +
                    "const float brightnessFadingTime = 0.4;\n" +

                    "float rand(vec2 co){\n" +
                    "    return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453);\n" +
                    "}\n" +

                    "float nrand(vec2 co){\n" +
                    "    return fract(sin(dot(co.xy ,vec2(12.9898,78.233))) * 43758.5453)*2.0 - 1.0;\n" +
                    "}\n" +

                    "vec3 randVec(float cycle, float particleID, float seed) {\n" +
                    "    return vec3(\n" +
                    "                nrand(vec2(particleID+seed, cycle)),\n" +
                    "                nrand(vec2(particleID, cycle-seed)),\n" +
                    "                nrand(vec2(cycle+seed, particleID))\n" +
                    "                );\n" +
                    "}\n" +

                    "vec4 projectVec(vec4 v) {\n" +
                    "    vec4 projected = modelViewProjectionMatrix * v;\n" +
                    "    projected.xyz /= projected.w;\n" +
                    "    projected.w = 1.0;\n" +
                    "    return projected;\n" +
                    "}\n" +

                    "void main()\n" +
                    "{\n" +
                    "    float adjustedTime = time - secondsPerCycle*particleID;\n" +
                    "    float t = mod(adjustedTime, secondsPerCycle) / secondsPerCycle;\n" +
                    "    float cycle = floor(adjustedTime / secondsPerCycle);\n" +
                    "    if (adjustedTime < 0.0) {\n" +
                    "        kAlpha = 0.0;\n" +
                    "    } else {\n" +
                    "        kAlpha = min(1.0, min(t/brightnessRampUpTime, (1.0-t)/brightnessFadingTime));\n" +
                    "    }\n" +
                    "    vec4 start = startPos;\n" +
                    "    start.xyz += randVec(cycle, particleID, 1.0)*startPosVariance;\n" +
                    "    vec4 end = endPos;\n" +
                    "    end.xyz += randVec(cycle, particleID, 2.0)*endPosVariance;\n" +
                    "    vec4 worldSpacePos = start*(1.0-t) + end*t;\n" +
                    "    vec4 eyePos = projectVec(worldSpacePos);\n" +
                    "    float eyeRadius = distance(eyePos, projectVec(worldSpacePos + vec4(particleRadius, 0.0, 0.0, 0.0)));\n" +
                    "    int part = int(vertexPart);\n" +
                    "    float x = (part==0 || part==1)? 0.0 : 1.0;\n" +
                    "    float y = (part==0 || part==2)? 0.0 : 1.0;\n" +
                    "    gl_Position = vec4(\n" +
                    "                       eyePos.x + (x-0.5)*eyeRadius*3.0,\n" +
                    "                       eyePos.y + (y-0.5)*eyeRadius*2.0,\n" +
                    "                       eyePos.z,\n" +
                    "                       1.0\n" +
                    "                       );\n" +
                    "    faceCoord = vec2(x, y);\n" +
                    "}\n";
        }


        // Fades each quad radially: alpha is 1 at the center, falls linearly to 0 at distance 0.5
        // (the edge midpoints) and stays 0 toward the corners, then is scaled by kAlpha. For
        // example, distance 0.25 with kAlpha 0.8 gives 0.4 times particleColor's alpha, while its
        // RGB passes through unchanged.
        String fragment =
                "\n" +
                        "uniform lowp vec4 particleColor;\n" +
                        "varying lowp vec2 faceCoord;\n" +
                        "varying lowp float kAlpha;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    lowp float dist = distance(vec2(0.5, 0.5), faceCoord);\n" +
                        "    lowp float alpha = max(0.0, 1.0 - dist*2.0) * kAlpha;\n" +
                        "    gl_FragColor = vec4(particleColor.x, particleColor.y, particleColor.z, particleColor.a * alpha);\n" +
                        "}";
        // In both vertex variants vertexPart 0 to 3 selects the quad corner (0,0), (0,1), (1,0) or
        // (1,1). projectVec divides by w, so positions are already normalized device coordinates.
        // eyeRadius is the distance in those coordinates between the projected center and a point
        // particleRadius further along model x, so quads shrink as particles move away.
        particleProgram = GlUtils.linkProgram(vertex, fragment);


        // vertexPart picks the corner, and particleID both delays the particle and seeds its
        // random offsets.
        partAttrLoc = GLES20.glGetAttribLocation(particleProgram, "vertexPart");
        particleIdLoc = GLES20.glGetAttribLocation(particleProgram, "particleID");
        particleMvpLoc = GLES20.glGetUniformLocation(particleProgram, "modelViewProjectionMatrix");
        particleRadiusLoc = GLES20.glGetUniformLocation(particleProgram, "particleRadius");
        startPosLoc = GLES20.glGetUniformLocation(particleProgram, "startPos");
        endPosLoc = GLES20.glGetUniformLocation(particleProgram, "endPos");
        startPosVarianceLoc = GLES20.glGetUniformLocation(particleProgram, "startPosVariance");
        endPosVarianceLoc = GLES20.glGetUniformLocation(particleProgram, "endPosVariance");
        secondsPerCycleLoc = GLES20.glGetUniformLocation(particleProgram, "secondsPerCycle");
        timeLoc = GLES20.glGetUniformLocation(particleProgram, "time");
        particleColorLoc = GLES20.glGetUniformLocation(particleProgram, "particleColor");
        // rotate exists only in the type 1 vertex shader, so for other types this lookup yields
        // -1, and GL silently ignores uniform writes to location -1.
        rotateLoc = GLES20.glGetUniformLocation(particleProgram, "rotate");
        // The cached type changes only after the new program and all its locations are in place.
        particleMode = particle_type;
    }
    //End Particle init
}
