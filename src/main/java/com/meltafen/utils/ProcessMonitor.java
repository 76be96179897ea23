package com.meltafen.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Drives a run of retries: Start fires Continue (the first attempt); then the status is polled
 * once a second on the main looper. Status 1 fires Error and Continue (the next attempt), status 2
 * fires Finish, and when the timeout runs out first Timeout fires with the elapsed milliseconds.
 * After Finish or Timeout the monitor stops. All listeners run on the main thread, in order.
 */
public class ProcessMonitor {
    private static final String TAG = "ProcessMonitor";
    /**
     * 状态检查间隔（毫秒）
     */
    private static final long INTERVAL = 1000;

    /**
     * 0 waiting, 1 failed (try again), 2 finished; written by the worker's callbacks.
     */
    public volatile int handler_Status = 0;
    /**
     * Number of attempts started so far.
     */
    public int handler_RunCount = 0;

    private long mTimeout;
    private long mStartTime;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private OnMonitorError_Event mErrorListener;
    private OnMonitorFinish_Event mFinishListener;
    private OnMonitorContinue_Event mContinueListener;
    private OnMonitorTimeout_Event mTimeoutListener;

    public ProcessMonitor(int timeoutSeconds) {
        // Multiplied as long, so large second counts can't overflow int: 30 gives 30000 ms.
        mTimeout = timeoutSeconds * 1000L;
    }

    public void setMonitorError_EventListener(OnMonitorError_Event listener) {
        mErrorListener = listener;
    }

    public void setMonitorFinish_EventListener(OnMonitorFinish_Event listener) {
        mFinishListener = listener;
    }

    public void setMonitorContinue_EventListener(OnMonitorContinue_Event listener) {
        mContinueListener = listener;
    }

    public void setMonitorTimeout_EventListener(OnMonitorTimeout_Event listener) {
        mTimeoutListener = listener;
    }

    public void Start() {
        // Posted so the start time, the status reset and the first attempt all happen on the main
        // looper, like the checks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uptime rather than wall-clock time, so changing the clock doesn't move the
                // timeout.
                mStartTime = SystemClock.uptimeMillis();
                // Reset so a status left by a previous run can't end this run at the first check.
                handler_Status = 0;
                runContinue();
                mHandler.postDelayed(mCheck, INTERVAL);
            }
        });
    }

    private void runContinue() {
        handler_RunCount++;
        if (mContinueListener != null) mContinueListener.run();
    }

    private Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            // Finish wins over a timeout when both hold at the same check.
            if (handler_Status == 2) {
                Log.i(TAG, "finish, attempts=" + handler_RunCount);
                if (mFinishListener != null) mFinishListener.run();
                return;
            }
            // The timeout counts from Start, not from the latest attempt. The first check comes
            // after 1 s, so a timeout of 0 ends there.
            if (elapsed >= mTimeout) {
                Log.i(TAG, "timeout after " + elapsed + " ms, attempts=" + handler_RunCount);
                if (mTimeoutListener != null) mTimeoutListener.run(elapsed);
                return;
            }
            if (handler_Status == 1) {
                // Reset before the listeners run, so a result the new attempt writes at once isn't
                // wiped out.
                handler_Status = 0;
                if (mErrorListener != null) mErrorListener.run();
                runContinue();
            }
            // Reposted only while neither finished nor timed out. Nothing else stops the loop.
            mHandler.postDelayed(mCheck, INTERVAL);
        }
    };

    public interface OnMonitorError_Event {
        void run();
    }

    public interface OnMonitorFinish_Event {
        void run();
    }

    public interface OnMonitorContinue_Event {
        void run();
    }

    public interface OnMonitorTimeout_Event {
        void run(long elapsed);
    }
}
