package org.almenex;

/**
 * Callback interface for events.
 */
public interface PlaybackListener {

	/**
	 * Start event.
	 */
	void onStart();

	/**
	 * Reports progress.
	 * 
	 * @param percent
	 *            progress completed
	 */
	void onProgress(final float percent);

	/**
	 * Unrecoverable error.
	 * 
	 * @param e
	 *            the error
	 */
	void onError(final Exception e);

	/**
	 * Stop event.
	 */
	void onStop();

	/**
	 * Pause event.
	 */
	void onPause();

	/**
	 * Resume event.
	 */
	void onResume();

}
