/*
 * MIDlet that builds one GameCanvas on first start and runs it on its own thread, reshows that
 * canvas on later starts, and calls GameCanvas.loadSaveData(true) before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet
{
    public final void startApp()
    {
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        // The null check stops a resume after a pause from building a second canvas and thread.
        if (screen == null)
        {
            screen = new GameCanvas();

            display.setCurrent(screen);
            new Thread(screen).start();
        }
        else
        {
            display.setCurrent(screen);
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if (screen != null)
        {
            GameCanvas.loadSaveData(true);
            // With screen cleared, a repeated destroyApp skips loadSaveData.
            screen = null;
        }
        notifyDestroyed();
    }

    public GloftMBRC()
    {
        System.gc();
        instance = this;
    }

    public static GloftMBRC instance;
    public static GameCanvas screen = null;
    public static Display display = null;
}
