/*
 * Drives the beacon display end to end from JUnit: class setup holds UDP port 2050 while starting
 * DisplayChatBeacon.main, captures the dialog message, then frees the port and finds the main
 * frame and its text area. Each test points DisplayChatBeacon.logFile at a fresh temporary file
 * and then sends datagrams through send or clicks Logging menu items through click, checking the
 * text area and the log. waitFor polls a Callable until it returns non-null, while shown and find
 * search visible windows for a component of a given type. All tests share one running program and
 * its static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DisplayChatBeacon.main under a display and drives it as a user does:
 * datagrams to 127.0.0.1:2050 and clicks on the Logging menu.
 */
public class DisplayChatBeaconTest
{
    private static JFrame frame;
    private static JTextArea text;
    /**
     * Captured once during setup and checked later by portTakenShowsNetworkProblem.
     */
    private static String portTakenMessage;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    @BeforeClass
    public static void startWithPortTaken () throws Exception
    {
        // port 2050 is taken when the program starts, then freed
        DatagramSocket taken = new DatagramSocket (2050);
        // A daemon thread lets the JVM exit after the tests even if main never returns.
        Thread main = new Thread (() -> DisplayChatBeacon.main (new String[0]));
        main.setDaemon (true);
        main.start ();
        // waitFor allows 100 polls 100 ms apart, so the dialog must appear within about 10
        // seconds.
        JOptionPane pane = waitFor (() -> shown (JOptionPane.class));
        portTakenMessage = (String) pane.getMessage ();
        // The port is freed before the dialog is disposed, so the program finds 2050 available
        // once the dialog closes.
        taken.close ();
        SwingUtilities.invokeAndWait (SwingUtilities.getWindowAncestor (pane)::dispose);
        for (Frame f : Frame.getFrames ())
        {
            if (f.getTitle ().equals ("Display Broadcast Beacon"))
            {
                frame = (JFrame) f;
            }
        }
        text = find (frame, JTextArea.class);
        // Gives the program time to bind port 2050 before any test sends to it.
        Thread.sleep (1000);
    }

    @Test
    public void startShowsWindowWithLoggingMenu ()
    {
        assertTrue (frame.isShowing ());
        assertEquals ("Logging", frame.getJMenuBar ().getMenu (0).getText ());
    }

    @Test
    public void messagesAreShownAndLoggedWithArrivalTime () throws Exception
    {
        File log = useNewLog ();
        Thread.sleep (2000);
        // Truncated to the whole second because the logged date has only second precision;
        // 12:00:05.700 becomes 12:00:05.000, so a line stamped 12:00:05 still passes the check
        // below.
        long before = System.currentTimeMillis () / 1000 * 1000;
        send ("first");
        send ("second");
        List<String> lines = Files.readAllLines (log.toPath ());
        assertEquals (2, lines.size ());
        assertTrue (lines.get (0).endsWith (": first"));
        assertTrue (lines.get (1).endsWith (": second"));
        // Both lines must appear back to back in the text area, each ending in a newline.
        assertTrue (text.getText ().contains (lines.get (0) + "\n" + lines.get (1) + "\n"));
        SimpleDateFormat format = new SimpleDateFormat ("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        assertFalse (format.parse (lines.get (0)).getTime () < before);
    }

    @Test
    public void stopAndStartTurnLoggingOffAndOn () throws Exception
    {
        File log = useNewLog ();
        click ("Stop");
        send ("not logged");
        // An empty file shows that Stop kept the message out of the log even though it was
        // displayed.
        assertEquals (0, log.length ());
        click ("Start");
        send ("logged again");
        assertTrue (Files.readString (log.toPath ()).endsWith (": logged again\n"));
    }

    @Test
    public void logFileChosenReceivesLaterMessages () throws Exception
    {
        useNewLog ();
        File chosen = tmp.newFile ();
        click ("Log File...");
        JFileChooser chooser = waitFor (() -> shown (JFileChooser.class));
        // Runs on the event thread; approveSelection closes the chooser with the chosen file as
        // its result.
        SwingUtilities.invokeAndWait (() ->
            {
                chooser.setSelectedFile (chosen);
                chooser.approveSelection ();
            });
        send ("to the chosen file");
        assertTrue (Files.readString (chosen.toPath ()).endsWith (": to the chosen file\n"));
    }

    @Test
    public void clearScreenEmptiesTheTextArea () throws Exception
    {
        send ("to be cleared");
        click ("Clear screen");
        assertEquals ("", text.getText ());
    }

    @Test
    public void portTakenShowsNetworkProblem ()
    {
        assertEquals ("Network problem of some sort", portTakenMessage);
    }

    private File useNewLog () throws Exception
    {
        File log = tmp.newFile ();
        // Setting the static field directly redirects logging without the menu, so each test
        // starts with its own empty file.
        DisplayChatBeacon.logFile = log.getPath ();
        return log;
    }

    // sends a datagram to the program and waits until it is shown
    private static void send (String message) throws Exception
    {
        // the program reopens its socket after each message
        Thread.sleep (300);
        byte[] data = message.getBytes ();
        try (DatagramSocket socket = new DatagramSocket ())
        {
            socket.send (new DatagramPacket (data, data.length,
                InetAddress.getByName ("127.0.0.1"), 2050));
        }
        // Waiting until ": message" plus a newline is displayed ensures the program has handled
        // the datagram before the caller inspects the log.
        waitFor (() -> text.getText ().contains (": " + message + "\n") ? text : null);
    }

    private static void click (String item) throws Exception
    {
        JMenu menu = frame.getJMenuBar ().getMenu (0);
        for (int i = 0; i < menu.getItemCount (); i++)
        {
            if (menu.getItem (i).getText ().equals (item))
            {
                // invokeLater rather than invokeAndWait, because a click that opens a modal dialog
                // would block until that dialog closed.
                SwingUtilities.invokeLater (menu.getItem (i)::doClick);
            }
        }
        // a modal dialog opened by the click still runs this
        SwingUtilities.invokeAndWait (() -> { });
    }

    /**
     * Returns the first non-null result or throws AssertionError after about 10 seconds of
     * polling.
     */
    private static <T> T waitFor (Callable<T> found) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            T t = found.call ();
            if (t != null)
            {
                return t;
            }
            Thread.sleep (100);
        }
        throw new AssertionError ("timed out");
    }

    /**
     * Returns the first component of the type found in any showing window, or null if there is
     * none.
     */
    private static <T> T shown (Class<T> type)
    {
        for (Window w : Window.getWindows ())
        {
            T t = w.isShowing () ? find (w, type) : null;
            if (t != null)
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Depth-first search that checks the component itself before its children and returns the
     * first match.
     */
    private static <T> T find (Component c, Class<T> type)
    {
        if (type.isInstance (c))
        {
            return type.cast (c);
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents ())
            {
                T t = find (child, type);
                if (t != null)
                {
                    return t;
                }
            }
        }
        return null;
    }
}
