package com.solvefen.lib.propeller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer that runs one task, once or repeatedly, and can be started again after it is stopped.
 * Delays and periods are in milliseconds; the task runs on the timer's thread.
 */
class PropellerSDKTimer extends Timer {

	private final Runnable mTask;
	private final long mDelay;
	private final long mPeriod;
	private final boolean mRepeat;
	private TimerTask mTimerTask;

	PropellerSDKTimer(Runnable task, long delay) {
		this(task, delay, 0, false);
	}

	PropellerSDKTimer(Runnable task, long delay, long period, boolean repeat) {
		super(true);
		mTask = task;
		mDelay = delay;
		mPeriod = period;
		mRepeat = repeat;
	}

	synchronized void start() {
		stop();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mTask.run();
			}
		};
		if (mRepeat) schedule(mTimerTask, mDelay, mPeriod);
		else schedule(mTimerTask, mDelay);
	}

	synchronized void stop() {
		if (mTimerTask != null) mTimerTask.cancel();
		mTimerTask = null;
	}
}
