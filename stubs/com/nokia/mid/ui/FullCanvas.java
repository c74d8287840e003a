// Stand-in for the Nokia phone's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas
// that takes the whole screen, and nothing else.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
