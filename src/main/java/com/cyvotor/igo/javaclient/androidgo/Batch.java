package com.cyvotor.igo.javaclient.androidgo;

/**
 * Counts the calls queued while a batch is open. Once the batch is ended and every started task
 * has completed (the engine completes them from its own thread), onEnded hears once whether all
 * of them succeeded.
 */
public class Batch {
	private AndroidGo.IActionSucceeded mOnEnded;
	private int mStarted = 0;
	private int mCompleted = 0;
	private boolean mAllSucceeded = true;
	private boolean mEnded = false;
	private boolean mReported = false;

	public Batch(AndroidGo.IActionSucceeded onEnded) {
		mOnEnded = onEnded;
	}

	public synchronized void startTask() {
		mStarted++;
	}

	public void taskCompleted(boolean ok) {
		synchronized (this) {
			mCompleted++;
			// Any failed task makes the whole batch report failure.
			mAllSucceeded &= ok;
		}
		// Called outside the lock, so onEnded does not run while holding it.
		reportIfDone();
	}

	public void end() {
		synchronized (this) {
			mEnded = true;
		}
		reportIfDone();
	}

	private void reportIfDone() {
		boolean success;
		synchronized (this) {
			// Reports once, only after end() and once completions reach starts. A batch with no
			// tasks reports success at end().
			if (mReported || !mEnded || mCompleted < mStarted) {
				return;
			}
			mReported = true;
			success = mAllSucceeded;
		}
		if (mOnEnded != null) {
			mOnEnded.actionSucceeded(null, success);
		}
	}
}
