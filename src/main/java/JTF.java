/*
 * Runs the game as a MIDlet: on the first start it records itself in the static instance, builds
 * one GameScreen, shows it and runs it on a new thread, and on later starts it only shows that
 * same screen again. loadText reads a whole resource as UTF-8 and splits it into lines with any
 * carriage return removed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the single GameScreen, shows it and starts the thread that runs it.
 */
public class JTF extends MIDlet {

    public static JTF instance = null;

    private GameScreen screen = null;

    /** Lines of a UTF-8 text resource, line i = entry i; null when the resource is missing. */
    public static String[] loadText(String path) {
        try {
            InputStream in = JTF.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read returns 0 or -1, gathering the whole resource before decoding it,
            // so multibyte UTF-8 characters are never split.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(stripReturn(text.substring(start, end)));
            }
            // A last line with no trailing newline is still kept; a trailing newline adds no empty
            // entry, and an empty resource gives an empty array.
            if (start < text.length()) {
                lines.addElement(stripReturn(text.substring(start)));
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    private static String stripReturn(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    protected void startApp() {
        if (screen == null) {
            // instance is set before the screen is built, so anything the GameScreen constructor
            // calls can already use JTF.instance.
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
