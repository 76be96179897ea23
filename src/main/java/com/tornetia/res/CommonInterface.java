/*
 * One callback asking the app to close by force, with a tip text.
 */
package com.tornetia.res;

public interface CommonInterface {
    void ForceClose(String tips);
}
