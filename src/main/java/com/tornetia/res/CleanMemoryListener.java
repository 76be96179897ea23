/*
 * Receives a memory check's result code and the clean's start and end.
 */
package com.tornetia.res;

public interface CleanMemoryListener {
    void onCheckCleanResult(int result);

    void onEndClean();

    void onStartClean();
}
