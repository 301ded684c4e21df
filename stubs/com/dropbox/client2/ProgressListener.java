// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2;

/**
 * Told of an upload's progress: at most once per progressInterval() milliseconds, and at its end.
 */
public interface ProgressListener {
	long progressInterval();

	void onProgress(long bytes, long total);
}
