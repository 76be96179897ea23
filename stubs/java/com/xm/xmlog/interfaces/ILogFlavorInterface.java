// Stand-in for the XM log SDK's flavour interface (outside code that can't be had here).
package com.xm.xmlog.interfaces;

public interface ILogFlavorInterface {
    void init();
}
