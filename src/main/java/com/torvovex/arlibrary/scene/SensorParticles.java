/*
 * Draws a particle emitter that listens to the gravity sensor. The first track call gets the
 * SensorManager from the manager's activity, builds a 500-particle ParticleRenderer set up for
 * particleType, and registers it as a gravity listener; each call then draws it. reset()
 * unregisters and drops the emitter, so the next track call builds and registers a new one.
 */
package com.torvovex.arlibrary.scene;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.particle.ParticleRenderer;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.vuforia.TrackableResult;

public class SensorParticles extends BaseTargetHandler {

    private transient int particleType;
    private transient ParticleRenderer particleEmitter;
    private transient SensorManager sensorManager;

    public SensorParticles(int particleType) {
        this.particleType = particleType;
    }

    @Override
    public void track(VuforiaManager vuforiaManager, TrackableResult result, boolean visible) {
        enabled = true;
        ended = true;

        // Fetched once and kept after reset, which drops only the emitter.
        if(sensorManager == null)
            sensorManager = (SensorManager) vuforiaManager.activity.getSystemService(Context.SENSOR_SERVICE);

        if (particleEmitter == null) {

            // Type 1 gives a larger-scale, bluish, 2-second cycle; any other value gives a
            // smaller, white, 15-second cycle.
            if (particleType == 1) {
                particleEmitter = new ParticleRenderer( 500, 1 );
                particleEmitter.particleScale = 0.012f;
                particleEmitter.startPos = new ParticleRenderer.Vector3(0.0f, 1.0f, -1.0f);
                particleEmitter.startPosVariance = new ParticleRenderer.Vector3(0.0f, -1.0f, -1.0f);
                particleEmitter.endPos = new ParticleRenderer.Vector3(1.0f, 0.0f, 0.0f);
                particleEmitter.endPosVariance = new ParticleRenderer.Vector3(1.0f, 0.0f, 0.0f);
                particleEmitter.glowColor = new ParticleRenderer.Color4(0.8f, 0.8f, 1.0f, 0.8f);
                particleEmitter.secondsPerCycle = 2.0f;
            } else {
                particleEmitter = new ParticleRenderer( 500, 0 );
                particleEmitter.particleScale = 0.006f;
                particleEmitter.startPos = new ParticleRenderer.Vector3( 0.0f, 0.5f, 0.0f );
                particleEmitter.startPosVariance = new ParticleRenderer.Vector3( 0.0f, -0.5f, 0.0f );
                particleEmitter.endPos = new ParticleRenderer.Vector3( 1.0f, 0.5f, 0.5f );
                particleEmitter.endPosVariance = new ParticleRenderer.Vector3( 1.0f, 0.5f, 0.5f );
                particleEmitter.glowColor = new ParticleRenderer.Color4( 1.0f, 1.0f, 1.0f, 0.8f );
                particleEmitter.secondsPerCycle = 15.0f;
            }
            // Registration happens only when the emitter is created, so one emitter is never
            // registered twice.
            sensorManager.registerListener( particleEmitter, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }

        particleEmitter.draw();
    }

    @Override
    public void reset() {
        enabled = false;
        ended = false;

        if(particleEmitter != null) {
            // sensorManager is set before any emitter exists, so it is non-null whenever
            // particleEmitter is.
            sensorManager.unregisterListener(particleEmitter);
            particleEmitter = null;
        }
    }
}
