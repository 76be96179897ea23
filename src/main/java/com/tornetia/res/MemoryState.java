/*
 * Holds two memory figures, free and total, which GetMemoryState fills in whole MiB.
 */
package com.tornetia.res;

public class MemoryState {
    private long mLeftMemory;
    private long mTotalMemory;
    /**
     * ToastMemoryState divides by the total, so callers should pass a nonzero value.
     */
    public MemoryState(long leftMemory,long totalMemory)
    {
        mLeftMemory=0;
        mTotalMemory=1;
        setLeftMemory(leftMemory);
        setTotalMemory(totalMemory);

    }
    public  long getLeftMemory() {
        return mLeftMemory;
    }
    public  void setLeftMemory(long mLeftMemory) {
        this.mLeftMemory = mLeftMemory;
    }
    public  long getTotalMemory() {
        return mTotalMemory;
    }
    public  void setTotalMemory(long mTotalMemory) {
        this.mTotalMemory = mTotalMemory;
    }

}
