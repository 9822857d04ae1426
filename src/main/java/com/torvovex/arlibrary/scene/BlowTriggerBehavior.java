package com.torvovex.arlibrary.scene;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.google.gson.annotations.SerializedName;
import com.vuforia.TrackableResult;

/**
 * Steps frames forward normally and backward while the microphone level is above blowingThreshold.
 */
public class BlowTriggerBehavior extends VideoFrameRenderer {
	
	private transient AudioRecord recorder;
	
	private transient double blowLevel;
	private transient volatile boolean recording;
	
	/**
	 * Minimum buffer for 44.1 kHz 16-bit capture, computed once per class. The read buffer holds
	 * this many shorts.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
	private transient Object lock = new Object();
	
	@SerializedName("blowingthreshold")
	private float blowingThreshold;

	public BlowTriggerBehavior() {
		super();
	}

    @Override
    public Action activate() {
        lock = new Object();
        return super.activate();
    }

	@Override
	public void track(VuforiaManager arContext, TrackableResult result,
			boolean visible) {
		super.track(arContext, result, visible);
		
		// The recording flag keeps track() from opening a new recorder on every frame.
		if(!recording)
			startListening();
	}

	public void startListening(){

		if(recording)
			return;

		recorder =  new AudioRecord(AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// Each thread keeps its own recorder, so one started later never shares it.
		final AudioRecord rec = recorder;
		
		// Set before the thread starts so repeated track() calls see it at once.
		recording = true;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					rec.startRecording();
				}catch(Exception e){
					e.printStackTrace();
					try {
						rec.stop();
						rec.release();
						if (recorder == rec)
							recorder = null;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return;
				}
				
				short[] buffer = new short[bufferSize];
				
				// The loop ends when reset clears recording or a later start replaces the recorder.
				// The thread then stops and releases its own recorder.
				while(recording && recorder == rec){
					int samplesRead = rec.read(buffer, 0, bufferSize);
					// Each square fits in int (at most 32768² = 1073741824). The running sum needs
					// long.
					long energy=0;
					for(int i=0;i<buffer.length;i++){
						energy += buffer[i] * buffer[i];
					}
					// signal energy in dB, shifted down by 30
					blowLevel = Math.log10(energy / (double)samplesRead) * 10. - 30.;
					synchronized (lock) {
						try {
							// Waiting 100 ms paces the level readings to roughly ten per second.
							lock.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					rec.stop();
					rec.release();
					if (recorder == rec)
						recorder = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void reset() {
		super.reset();
		recording = false;
	}

	@Override
	protected void advanceFrame() {
		if(blowLevel > blowingThreshold){
			frame--;
			// At frame -1 a non-looping sequence either stops (stopTouchable 0) or stays on frame 0.
			if(frame < 0){
				if(!loop){
					if(stopTouchable == 0){
						ended = false;
						reset();
					}
					else{
						frame = frame + 1;
					}
				}
				else{
					frame = loopStartIndex;
				}
			}
		}
		else{
			frame++;
			// Past the last frame, stopTouchable other than 0 holds the last frame.
			if(frame >= textureList.frameCount){
				if(!loop){
					if(stopTouchable == 0){
						ended = false;
						reset();
					}
					else{
						frame = frame - 1;
					}
				}
				else{
					frame = loopStartIndex;
				}
			}
		}
	}
}
