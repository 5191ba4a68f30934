/*
 * MIDlet entry point that builds one MainCanvas on first start and keeps a static self-reference
 * for getDisplay and destroy.
 */
package Tallalio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    static MainCanvas canvas = null;
    static CatMID instance = null;

    public CatMID() {
        super();
        instance = this;
    }

    public void startApp() {
        // startApp runs again after a pause, so this guard keeps the existing canvas instead of
        // building another.
        if (canvas == null) {
            canvas = new MainCanvas(this);
            canvas.showScreen(canvas);
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
    }

    public static void destroy() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
