// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a MIDP 2.0 Canvas
// in full-screen mode. MicroEmulator hands the soft keys to keyPressed as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
