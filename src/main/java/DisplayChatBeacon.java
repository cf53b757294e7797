/*
 * Shows UDP datagrams received on port 2050 in a Swing text area, prefixing each with the local
 * time and, while logging is on, appending it to a log file. main builds the window, then loops:
 * it opens a socket, blocks until one packet arrives, writes the packet to the file and the text
 * area, and closes the socket, repeating while the running flag holds. The menu listeners run on
 * the Swing event thread and share the logging flag and the log file name with that loop. The
 * flags go through synchronized static accessors, while logFile is a plain static field.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Program for use with the Broadcast Chat program.
 * Displays incoming messages.
 */
public class DisplayChatBeacon 
{
    private final static boolean debug = false;
    //filename to append to
    static String logFile = "log.txt";
    /**
     * Read by the condition at the end of main's loop, after each packet; while true, another
     * packet is awaited.
     */
    private static boolean isRunning = true;
    /**
     * Toggled by the Start and Stop menu items and checked once per packet before writing, so a
     * change applies from the next message on.
     */
    private static boolean isLogging = true;
    JFrame frame = new JFrame ("Display Broadcast Beacon");
    JTextArea displayMessages = new JTextArea (10, 50);

    /**
     * Start, Stop and Clear each get their own FilePumper, which tells them apart by action
     * command, while the log file item gets ChangeLogFile.
     */
    public DisplayChatBeacon ()
    {
        JMenuBar bar = new JMenuBar ();
        JMenu menu = new JMenu ("Logging");
        JMenuItem clear = new JMenuItem ("Clear screen");
        JMenuItem changeLogFileName = new JMenuItem ("Log File...");
        JMenuItem start = new JMenuItem ("Start");
        JMenuItem stop = new JMenuItem ("Stop");
        JScrollPane scrollPane = new JScrollPane (displayMessages);    
        try 
        {
            // If this fails, the error is printed and Swing keeps its current look and feel.
            UIManager.setLookAndFeel 
                (UIManager.getCrossPlatformLookAndFeelClassName ());
        }
        catch (Exception exc) 
        {
            System.out.println ("Oops");
            exc.printStackTrace ();
        }
        BorderLayout layout = new BorderLayout ();
        JPanel content = new JPanel (layout);

        scrollPane.setHorizontalScrollBarPolicy 
            (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy 
            (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // With horizontal scrolling disabled, long messages wrap at word boundaries instead of
        // running off the right edge.
        displayMessages.setLineWrap (true);
        displayMessages.setWrapStyleWord (true);
        start.setActionCommand ("start");
        start.addActionListener (new FilePumper ());
        stop.setActionCommand ("stop");
        stop.addActionListener (new FilePumper ());
        changeLogFileName.addActionListener (new ChangeLogFile ());
        clear.setActionCommand ("clear");
        clear.addActionListener (new FilePumper ());
        content.add (scrollPane);
        bar.add (menu);
        menu.add (changeLogFileName);
        menu.add (start);
        menu.add (stop);
        menu.add (clear);
        content.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
        frame.setJMenuBar (bar);
        frame.getContentPane ().add (content);
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        // The frame and text area were built as fields before the look and feel was set, so this
        // reapplies it to them.
        SwingUtilities.updateComponentTreeUI (frame);
        frame.pack ();
        frame.setVisible (true);
    }

    /**
     * Synchronizing on the class makes a flag written on the event thread visible to the receive
     * loop in main.
     */
    public synchronized static void setRunning (boolean running)
    {
        isRunning = running;
    }

    public synchronized static boolean checkRunning ()
    {
        return isRunning;
    }

    public synchronized static void setLogging (boolean logging)
    {
        isLogging = logging;
    }

    public synchronized static boolean getLogging ()
    {
        return isLogging;
    }
    /**
     * Receives datagrams on port 2050, shows them and appends them to the log file.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) 
    {
        DisplayChatBeacon dcb = new DisplayChatBeacon ();

        PrintWriter pw;
        DatagramSocket dgs;
        DatagramPacket dgp;
        Calendar calendar;
        
        // The do-while runs the body once before checking the flag.
        do
        {
            try
            {
                //be careful with this port number
                dgs = new DatagramSocket (2050);
                // A datagram longer than 2048 bytes is cut to the buffer size on receipt.
                byte[] data = new byte[2048];
                dgp = new DatagramPacket (data, data.length);
                dgs.receive (dgp);
                calendar = Calendar.getInstance ();
                // getLength counts only the bytes received, so a 5-byte packet "hello" yields the
                // time, ": " and "hello", decoded with the platform charset.
                String received = calendar.getTime () + ": "
                    + (new String (dgp.getData (), 0, dgp.getLength ()));
                if (getLogging ())
                {
                    try
                    {
                        // Passing true opens in append mode; reopening per message means a new
                        // logFile takes effect on the next packet.
                        FileOutputStream fos = new FileOutputStream
                            ((new File (logFile)), true);
                        pw = new PrintWriter (fos);
                        pw.println (received);
                        pw.close ();
                        fos.close ();
                    }
                    catch (FileNotFoundException fe) { }
                }
                dcb.displayMessages.append (received + "\n");
                dgs.close ();
            }
            catch (SocketException sexc)
            {
                // A SocketException, such as port 2050 already being bound, shows a modal dialog
                // that holds the loop until dismissed; the loop then retries. Other exceptions are
                // ignored.
                dcb.popUp ("Network problem of some sort");
            }
            catch (Exception e) { }
        } while (checkRunning ());
    }

    /**
     * The dialog is centred on the frame and blocks the caller until closed.
     */
    public void popUp (String mess)
    {
        JOptionPane.showMessageDialog 
            (frame, mess, "Network", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Handles the three menu items, matching the command string; any other command does nothing.
     */
    public class FilePumper implements ActionListener
    {
        public void actionPerformed (ActionEvent event)
        {
            if (event.getActionCommand ().equals ("clear"))
            {
                displayMessages.setText ("");
            }
            if (event.getActionCommand ().equals ("start"))
            {
               DisplayChatBeacon.setLogging (true);
            }
            if (event.getActionCommand ().equals ("stop"))
            {
               DisplayChatBeacon.setLogging (false);
            }
        }
    }
    public class ChangeLogFile implements ActionListener
    {
        public void actionPerformed (ActionEvent event)
        {
            // Only a non-null selection replaces logFile; storing the absolute path keeps later
            // writes independent of the working directory.
            JFileChooser fsThing = new JFileChooser ();

            fsThing.showOpenDialog (frame);
            if (fsThing.getSelectedFile () != null)
            {
                DisplayChatBeacon.logFile = 
                    fsThing.getSelectedFile ().getAbsolutePath ();
            }
        }
    }
}
