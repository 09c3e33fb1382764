/*
 * Drives the running program through its tray menu, the PAUSE key and a Robot, then checks the
 * windows it shows and what it puts on the clipboard. Each test calls start, which launches
 * Hotshots on first use and returns the cached tray icon from then on. After each test, every
 * JFrame is disposed, so overlays, About windows and test windows do not carry over. Because
 * screen, event thread and clipboard work asynchronously, the tests poll through waitFor and shown
 * instead of checking at once.
 */
package shooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs on an X display with a system tray. Hotshots.main runs once in this JVM, as it grabs the
 * PAUSE key.
 */
public class HotshotsTest {

    /**
     * Static, because JUnit builds a new HotshotsTest for each test method and every test must
     * share the one running program; it stays null until the first start.
     */
    private static TrayIcon trayIcon;
    private final Robot robot;

    public HotshotsTest() throws Exception {
        robot = new Robot();
        // Waits 20 ms after each Robot event so the window system handles each press and move
        // before the next.
        robot.setAutoDelay(20);
    }

    /**
     * Synchronized and null-checked, so Hotshots.main runs at most once however many tests call
     * start.
     */
    private static synchronized TrayIcon start() throws Throwable {
        if (trayIcon == null) {
            Hotshots.main(new String[0]);
            // Takes the first tray icon; startShowsTrayIconWithMenu checks that there is exactly
            // one.
            trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
        }
        return trayIcon;
    }

    /** Fires a tray menu item on the event thread, as a click on it does. */
    static void fire(final TrayIcon icon, final String label) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PopupMenu popup = icon.getPopupMenu();
            // Every item with the label fires, each of its listeners getting one event; if no
            // label matches, nothing happens and no error is raised.
            for (int i = 0; i < popup.getItemCount(); i++) {
                MenuItem item = popup.getItem(i);
                if (item.getLabel().equals(label)) {
                    for (ActionListener l : item.getActionListeners()) {
                        l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                    }
                }
            }
        });
    }

    private static <T> T waitFor(Callable<T> found) throws Exception {
        // Polls up to 100 times with a 50 ms sleep, about five seconds in all, and returns null on
        // timeout so the caller's assertNotNull fails.
        for (int i = 0; i < 100; i++) {
            T t = found.call();
            // A Boolean result counts only when TRUE, so a condition such as
            // !overlay.isDisplayable() can be waited on; any other non-null result is returned at
            // once.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits for a showing window that matches. */
    private static Window shown(Predicate<Window> matches) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && matches.test(w)) {
                    return w;
                }
            }
            return null;
        });
    }

    /** The capture overlay: a visible undecorated frame as large as the screen. */
    private static JFrame overlay() throws Exception {
        // The cast holds because the predicate checks instanceof JFrame; the result is null if no
        // such frame shows within the wait.
        return (JFrame) shown(w -> w instanceof JFrame && ((JFrame) w).isUndecorated()
                && w.getSize().equals(Toolkit.getDefaultToolkit().getScreenSize()));
    }

    private void type(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    /** Drags with the left button, by way of the midpoint, and waits for the events to run. */
    private void drag(int fromX, int fromY, int toX, int toY) {
        robot.mouseMove(fromX, fromY);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // The midpoint move gives a drag event between press and release; for (350,250) to
        // (450,330) the pointer passes (400,290).
        robot.mouseMove((fromX + toX) / 2, (fromY + toY) / 2);
        robot.mouseMove(toX, toY);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits until the events are handled, so checks after drag see the effect of the release.
        robot.waitForIdle();
    }

    @After
    public void closeWindows() {
        // Frames that are not JFrames are left alone.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame) {
                f.dispose();
            }
        }
    }

    @Test(timeout = 30000)
    public void startShowsTrayIconWithMenu() throws Throwable {
        start();
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        PopupMenu popup = icons[0].getPopupMenu();
        // Checks the item order: Capture, About, then Exit.
        assertEquals(3, popup.getItemCount());
        assertEquals("Capture", popup.getItem(0).getLabel());
        assertTrue(popup.getItem(0).isEnabled());
        assertEquals("About", popup.getItem(1).getLabel());
        assertEquals("Exit", popup.getItem(2).getLabel());
    }

    @Test(timeout = 30000)
    public void aboutShowsAboutText() throws Throwable {
        fire(start(), "About");
        JFrame about = (JFrame) shown(w -> w instanceof Frame && "About hotshots".equals(((Frame) w).getTitle()));
        assertNotNull(about);
        JScrollPane scroll = (JScrollPane) about.getContentPane().getComponent(0);
        // With "\\A", the start of input, as delimiter, next() returns the whole resource as one
        // token.
        String expected = new Scanner(Hotshots.class.getResourceAsStream("about.txt"), "UTF-8")
                .useDelimiter("\\A").next();
        assertEquals(expected, ((JTextArea) scroll.getViewport().getView()).getText());
    }

    @Test(timeout = 30000)
    public void pauseKeyOpensOverlay() throws Throwable {
        start();
        type(KeyEvent.VK_PAUSE);
        assertNotNull(overlay());
    }

    @Test(timeout = 30000)
    public void escapeCancelsCapture() throws Throwable {
        fire(start(), "Capture");
        final JFrame overlay = overlay();
        assertNotNull(overlay);
        type(KeyEvent.VK_ESCAPE);
        assertNotNull(waitFor(() -> !overlay.isDisplayable()));
    }

    @Test(timeout = 30000)
    public void dragPutsAreaOnClipboardAndShowsToast() throws Throwable {
        final Color color = new Color(200, 40, 90);
        JFrame window = new JFrame();
        window.setUndecorated(true);
        window.getContentPane().setBackground(color);
        window.setBounds(300, 200, 300, 200);
        window.setVisible(true);
        // The window spans x 300 to 600 and y 200 to 400; waiting for its colour at the centre
        // (450,300) makes sure it is painted before capture.
        assertNotNull(waitFor(() -> color.equals(robot.getPixelColor(450, 300))));

        fire(start(), "Capture");
        assertNotNull(overlay());
        // The drag area, 350 to 450 by 250 to 330, lies inside the window, so the capture is 100
        // by 80 pixels, all in the window's colour.
        drag(350, 250, 450, 330);

        assertNotNull(shown(w -> Arrays.stream(w.getComponents()).anyMatch(c -> c instanceof JLabel
                && "Image saved. Press CTRL+V to paste.".equals(((JLabel) c).getText()))));
        // One clipboard entry serves three flavours: the image, the saved file's path as a string,
        // and a file list holding that same file.
        Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        BufferedImage image = (BufferedImage) contents.getTransferData(DataFlavor.imageFlavor);
        assertEquals(100, image.getWidth());
        assertEquals(80, image.getHeight());
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 80; y++) {
                assertEquals(color.getRGB(), image.getRGB(x, y));
            }
        }
        String path = (String) contents.getTransferData(DataFlavor.stringFlavor);
        assertTrue(path.endsWith(".png"));
        assertTrue(new File(path).isFile());
        assertEquals(Collections.singletonList(new File(path)),
                contents.getTransferData(DataFlavor.javaFileListFlavor));
    }

    @Test(timeout = 30000)
    public void dragUpLeftIsCapturedAndClickAloneCloses() throws Throwable {
        fire(start(), "Capture");
        assertNotNull(overlay());
        // Dragging up and to the left from (450,330) to (380,290) still gives a 70 by 40 capture,
        // the absolute differences.
        drag(450, 330, 380, 290);
        Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        BufferedImage image = (BufferedImage) contents.getTransferData(DataFlavor.imageFlavor);
        assertEquals(70, image.getWidth());
        assertEquals(40, image.getHeight());

        fire(start(), "Capture");
        final JFrame overlay = overlay();
        assertNotNull(overlay);
        drag(500, 400, 500, 400); // a click, with no drag
        // Press and release at the same point select no area, yet the overlay still closes.
        assertNotNull(waitFor(() -> !overlay.isDisplayable()));
        // The clipboard path is unchanged, so the plain click stored no new image.
        assertEquals(contents.getTransferData(DataFlavor.stringFlavor), Toolkit.getDefaultToolkit()
                .getSystemClipboard().getContents(null).getTransferData(DataFlavor.stringFlavor));
    }
}
