/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves. It holds only what this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen, so that the game's layout gets every pixel and the soft
 * keys reach keyPressed as key codes.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands are accepted here; the real FullCanvas throws on addCommand.
        setFullScreenMode(true);
    }
}
