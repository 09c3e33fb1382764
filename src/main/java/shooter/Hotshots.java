/*
 * Runs a tray application that, on a global hotkey or the tray menu's Capture item, grabs the
 * screens into one image and shows it in an undecorated, always-on-top frame spanning the
 * monitors. The user drags a rectangle over the frozen capture while a magnifier follows the
 * pointer. On release the marked part is written to a temporary PNG, its path goes to
 * ImageSelection for the clipboard, and a toast reports the result. Marker and Magnifier share the
 * capture through the outer instance and index it with frame coordinates, so the frame, the image
 * label and both overlays must start at the same corner. Each trigger builds a new, independent
 * Hotshots.
 */
package shooter;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jxgrabkey.HotkeyConflictException;
import jxgrabkey.JXGrabKey;

/**
 * Tray application for taking screenshots of a selected screen area.
 */
public class Hotshots {

    /**
     * Capture of the whole screen area, taken once in the constructor; Marker cuts the result from
     * it and Magnifier enlarges parts of it.
     */
    BufferedImage fullscreen;
    
    /**
     * Keeps no state between messages; each show call builds its own window and thread.
     */
    Toast toast = new Toast();

    /**
     * Transparent overlay above the captured image that draws the rectangle being dragged and cuts
     * that part from the capture; the frame's mouse listeners write r directly.
     */
    private class Marker extends JLabel {

        /**
         * x and y hold the anchor set on press, while width and height are signed offsets to the
         * pointer, so they turn negative when dragging up or left. Example: press at (100,80),
         * drag to (40,120) gives (100,80,-60,40), which area() turns into (40,80,60,40).
         */
        public Rectangle r = new Rectangle();

        public Marker() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // XOR with white inverts the pixels under the outline, so it stays visible over both
            // light and dark parts of the capture.
            g.setXORMode(Color.WHITE);
            Rectangle a = area();
            g.drawRect(a.x, a.y, a.width, a.height);
        }

        /**
         * The selection with its corner at the top left, whichever way the drag went.
         */
        private Rectangle area() {
            return new Rectangle(Math.min(r.x, r.x + r.width), Math.min(r.y, r.y + r.height),
                    Math.abs(r.width), Math.abs(r.height));
        }

        /**
         * Uses the marker's frame coordinates directly as pixel offsets into the capture. Returns
         * null when the selection is empty, as after a click without a drag.
         */
        public BufferedImage getShot() {
            Rectangle a = area();
            return a.isEmpty() ? null : fullscreen.getSubimage(a.x, a.y, a.width, a.height);
        }
    }

    /**
     * Shows a short message centred on the screen in a borderless window that fades in, stays
     * about three seconds and fades out on its own thread, so show returns at once.
     */
    private class Toast {
        public void show(String s) {
            final Window w = new Window(null);
            w.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            w.setLayout(new BorderLayout());

            // Paints a vertical gradient from a lighter to a darker grey behind the text.
            JLabel label = new JLabel(s) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = (Graphics2D) g;
                    int w = getWidth();
                    int h = getHeight();

                    Color color1 = new Color(179, 168, 170).darker();
                    Color color2 = new Color(143, 131, 134).darker().darker().darker();

                    GradientPaint gp = new GradientPaint(0, 0, color1, 0, h, color2);
                    g2d.setPaint(gp);
                    g2d.fillRect(0, 0, w, h);

                    // Non-opaque only during the superclass paint, so the text is drawn without
                    // the background being filled over the gradient, then opaque again to match
                    // the setting made below.
                    setOpaque(false);
                    super.paintComponent(g);
                    setOpaque(true);
                }
            };
            // Loads the bundled TrueType font at 25 points; any failure falls back to the label's
            // default font at 20 points.
            try {
                Font f = Font.createFont(Font.TRUETYPE_FONT, Hotshots.class
                        .getResourceAsStream("annifont.ttf"));
                f = f.deriveFont(25f);
                label.setFont(f);
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
                System.out.println("using default font");
                label.setFont(label.getFont().deriveFont(20f));
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setOpaque(true);
            label.setBackground(Color.GRAY);
            label.setForeground(Color.WHITE);
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                    BorderFactory.createEmptyBorder(0, 20, 0, 20)));
            w.add(label, BorderLayout.CENTER);

            w.setAlwaysOnTop(true);
            w.pack();
            w.setLocationRelativeTo(null);

            // The window gets opacity 0 and corners with 15 px arcs before it becomes visible, so
            // it does not show at full opacity before the fade thread starts.
            AWTUtilitiesWrapper.setWindowOpacity(w, 0.0f);
            AWTUtilitiesWrapper.setWindowShape(w,
                    new RoundRectangle2D.Float(0.0f, 0.0f, w.getWidth(), w.getHeight(), 15.0f, 15.0f));
            w.setVisible(true);

            // Runs the animation off the event thread so the sleeps do not block painting; the
            // sequence lasts about 3.6 s (six 50 ms steps in, a 3000 ms hold, six 50 ms steps out)
            // before the window is disposed.
            new Thread(new Runnable() {

                // An interrupt only cuts the current pause short; the animation goes on.
                private void sleep(long ms) {
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                    }
                }

                // Each step is {opacity percent, pause in ms}. The opacity change runs on the
                // event thread through invokeAndWait before the pause, and a failing step is
                // ignored so the fade carries on.
                private void fade(final Window w, int[][] anim) {
                    for (final int[] step : anim) {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    AWTUtilitiesWrapper.setWindowOpacity(w, step[0] / 100.0f);
                                }
                            });
                        } catch (Exception ex) {
                        }
                        sleep(step[1]);
                    }
                }

                @Override
                public void run() {
                    fade(w, new int[][]{
                                {10, 50},
                                {30, 50},
                                {50, 50},
                                {60, 50},
                                {70, 50},
                                {80, 50}
                            });
                    // Holds the window at 85% opacity through the pause, a little above the last
                    // fade-in step.
                    AWTUtilitiesWrapper.setWindowOpacity(w, 0.85f);
                    sleep(3000);
                    fade(w, new int[][]{
                                {80, 50},
                                {60, 50},
                                {40, 50},
                                {30, 50},
                                {20, 50},
                                {10, 50}
                            });
                    w.dispose();
                }
            }, "Toast-Thread").start();
        }
    }

    /**
     * Shows an enlarged view of the capture around the pointer, painted above the marker.
     */
    private class Magnifier extends JLabel {

        /**
         * Pointer position in frame coordinates, which are also pixel positions in the capture.
         */
        private int x, y;
        private final Marker marker;

        public Magnifier(Marker marker) {
            this.marker = marker;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            // Takes a 50x50 px block centred on the pointer and draws it scaled by 4, which gives
            // a 200x200 px view.
            int size = 50;
            int hsize = size / 2;
            // Near the left and top edges the block's corner is clamped to 0, so there the block
            // is no longer centred on the pointer.
            int x1 = Math.max(0, x - hsize);
            int y1 = Math.max(0, y - hsize);

            BufferedImage img = fullscreen.getSubimage(x1, y1, size, size);
            int dx = 4;
            int dy = 4;
            AffineTransform at = AffineTransform.getScaleInstance(dx, dy);
            g2.drawRenderedImage(img, at);
            g2.setXORMode(Color.WHITE);
            // The cross is centred at (100,100) in the enlarged view. The vertical bar spans y 60
            // to 140 and the horizontal bar x 60 to 140, each one source pixel (4 px) thick, drawn
            // in XOR so they show on any colour.
            int crossx = hsize * dx;
            int crossy = hsize * dy;
            g2.fillRect(crossx, crossy - 10 * dx, dx, 20 * dx);
            g2.fillRect(crossx - 10 * dx, crossy, 20 * dx, dy);
            g2.drawRect(0, 0, size * dx, size * dx);
        }

        /**
         * Takes frame coordinates. The view is placed 25px right of and below the pointer so it
         * does not sit under the cursor.
         */
        public void update(int x, int y) {
            this.x = x;
            this.y = y;
            final int gap = 25;
            setLocation(x + gap, y + gap);
            repaint();
        }

    }

    /**
     * Takes one screenshot and opens the selection frame over it; all later work happens in the
     * listeners added here. If no Robot can be created, only an error balloon appears and no frame
     * opens.
     */
    public Hotshots(final TrayIcon trayIcon) {
        Robot r = null;
        try {
            r = new Robot();
        } catch (AWTException e) {
            e.printStackTrace();
            balloonError(trayIcon, "Sorry, initialization failed. Taking screenshots isnt possible. Root cause: "
                    + e.getMessage());
            return;
        }
        // Both unions start at 0, so they always include the origin. Example: a 1920x1080 primary
        // screen plus a 1280x1024 screen at x -1280 gives boundRec (-1280,0,3200,1080).
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // shot* collect the area handed to the Robot and bound* the area the frame covers; they
        // differ only where the x axis is inverted below.
        int shotX1 = 0, shotY1 = 0, shotX2 = 0, shotY2 = 0;
        int boundX1 = 0, boundY1 = 0, boundX2 = 0, boundY2 = 0;
        for (int i = 0; i < devices.length; i++) {
            Rectangle drec = devices[i].getDefaultConfiguration().getBounds();
            boundX1 = Math.min(boundX1, drec.x);
            boundY1 = Math.min(boundY1, drec.y);
            boundX2 = Math.max(boundX2, drec.x + drec.width);
            boundY2 = Math.max(boundY2, drec.y + drec.height);
            if (System.getProperty("os.name").startsWith("Linux")) {
                // On Linux the capture area and the screen device layout
                // seem to be mirrored, so the x axis is inverted
                drec.x = -drec.x;
            }
            shotX1 = Math.min(shotX1, drec.x);
            shotY1 = Math.min(shotY1, drec.y);
            shotX2 = Math.max(shotX2, drec.x + drec.width);
            shotY2 = Math.max(shotY2, drec.y + drec.height);
        }
        Rectangle shotRec = new Rectangle(shotX1, shotY1, shotX2 - shotX1, shotY2 - shotY1);
        Rectangle boundRec = new Rectangle(boundX1, boundY1, boundX2 - boundX1, boundY2 - boundY1);
        // Taken before the frame is created, so the capture shows the desktop without it.
        fullscreen = r.createScreenCapture(shotRec);
        ImageIcon icon = new ImageIcon(fullscreen);
        JLabel label = new JLabel(icon);
        label.setFocusable(false);
        label.setOpaque(false);
        final JFrame frame = new JFrame();
        frame.setUndecorated(true);
        JPanel panel = new JPanel(null);
        final Marker marker = new Marker();
        marker.setFocusable(false);
        final Magnifier magnifier = new Magnifier(marker);
        magnifier.setFocusable(false);
        panel.setFocusable(false);

        // In a null-layout panel the first child added is painted last, so the magnifier lies over
        // the marker and both lie over the captured image.
        panel.add(magnifier);
        panel.add(marker);
        panel.add(label);
        // The children start at the frame's corner, so frame coordinates index the capture.
        Rectangle inFrame = new Rectangle(boundRec.getSize());
        label.setBounds(inFrame);
        marker.setBounds(inFrame);
        magnifier.setBounds(inFrame);

        frame.add(panel);
        // Places the frame at the union's corner, left of or above the primary screen when a
        // monitor lies there.
        frame.setBounds(boundRec);
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        frame.setFocusable(true);
        // The screen position is shifted by the frame's corner so the magnifier is placed at the
        // pointer before any mouse event arrives.
        Point mousePos = MouseInfo.getPointerInfo().getLocation();
        magnifier.update(mousePos.x - boundRec.x, mousePos.y - boundRec.y);

        frame.addMouseMotionListener(new MouseMotionListener() {

            // Dragging moves only the far corner; the anchor set on press stays put.
            public void mouseDragged(MouseEvent me) {
                marker.r.width = me.getX() - marker.r.x;
                marker.r.height = me.getY() - marker.r.y;
                marker.repaint();
                magnifier.update(me.getX(), me.getY());
            }

            public void mouseMoved(MouseEvent me) {
                magnifier.update(me.getX(), me.getY());
            }
        });
        frame.addMouseListener(new MouseAdapter() {

            // The marker starts at zero size and the frame closes on the first release, so each
            // frame handles a single selection.
            @Override
            public void mousePressed(MouseEvent me) {
                marker.r.x = me.getX();
                marker.r.y = me.getY();
                marker.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                // Cut before the frame is disposed. Each release over a selection produces a new
                // temp file.
                BufferedImage bi = marker.getShot();
                frame.dispose();
                // Nothing selected: the release only closes the frame, as Escape does.
                if (bi == null) {
                    return;
                }
                try {
                    // The clipboard entry reads the image from this file when it is pasted, so the
                    // file has to stay on disk.
                    File f = File.createTempFile("img", ".png");
                    ImageIO.write(bi, "png", f);
                    ImageSelection.copyImageToClipboard(f.getAbsolutePath());
                    toast.show("Image saved. Press CTRL+V to paste.");
                } catch (IOException e) {
                    e.printStackTrace();
                    toast.show("Sorry, couldn't store file: " + e.getMessage());
                }
            }
        });
        KeyListener keyListener = new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent ke) {
                // The key characters for Enter and Escape equal the VK_ENTER and VK_ESCAPE codes,
                // so comparing getKeyChar with them works. Enter only logs; Escape closes the
                // frame without copying anything.
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    System.out.println("ENTER");
                } else if (ke.getKeyChar() == KeyEvent.VK_ESCAPE) {
                    frame.dispose();
                }
            }
        };
        frame.addKeyListener(keyListener);
        // Stops focus traversal so Tab reaches the key listener instead of moving focus.
        frame.setFocusTraversalKeysEnabled(false);
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        frame.setFocusable(true);
        // The frame needs focus for the Escape handling above to get key events.
        frame.requestFocus();
    }

    /**
     * Shows an error balloon on the tray icon under a fixed title, for failures that leave no
     * window to report in.
     */
    public static void balloonError(TrayIcon trayIcon, String msg) {
        trayIcon.displayMessage("Error occured", msg, MessageType.ERROR);
    }

    /**
     * Same as balloonError, but as a warning balloon.
     */
    public static void balloonWarn(TrayIcon trayIcon, String msg) {
        trayIcon.displayMessage("Warning", msg, MessageType.WARNING);
    }

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Throwable {
        Image trayImage = Toolkit.getDefaultToolkit().getImage(
                Hotshots.class.getResource("tray.png"));
        PopupMenu popup = new PopupMenu();
        final TrayIcon trayIcon = new TrayIcon(trayImage, "Press PRINT for Screenshot", popup);
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);

        // Cleared only for operating systems other than Windows and Linux, which disables Capture;
        // on Windows and Linux Capture stays enabled even when no hotkey could be registered.
        boolean supportedPlatform = true;
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            // On Windows the global hotkey is registered through JIntellitype
            JIntellitype intellitype = JIntellitype.getInstance();
            // When JIntellitype is unsupported, only a warning balloon appears and capturing is
            // left to the tray menu.
            if (JIntellitype.isJIntellitypeSupported()) {
                // hotkey id 91, no modifier, Win32 key code 44 (PRINT SCREEN)
                intellitype.registerHotKey(91, 0, 44);
                intellitype.addHotKeyListener(new HotkeyListener() {

                    public void onHotKey(int key) {
                        new Hotshots(trayIcon);
                    }
                });
            } else {
                balloonWarn(trayIcon, "Sorry, keyboard shortcuts are only possible with " +
                        "32 Bit Windows. Start capturing by right clicking on this icon.");
            }
        } else if (os.startsWith("Linux")) {
            try {
                // A missing native library raises UnsatisfiedLinkError, caught below, which skips
                // the hotkey setup but still lets the menu be built.
                System.loadLibrary("JXGrabKey");
                JXGrabKey.setDebugOutput(false);
                final int MY_HOTKEY_INDEX = 1;

                try {
                    // Pause with no modifiers, registered under index 1.
                    JXGrabKey.getInstance().registerAwtHotkey(MY_HOTKEY_INDEX, 0, KeyEvent.VK_PAUSE);
                } catch (HotkeyConflictException e) {
                    e.printStackTrace();
                    balloonError(trayIcon,
                            "Sorry, couldn't register hotkey, please configure one in the menu.");
                    // Releases only the failed hotkey: cleanUp() never returns once a hotkey was
                    // tried, and the menu below would not be built.
                    JXGrabKey.getInstance().unregisterHotKey(MY_HOTKEY_INDEX);
                }
                jxgrabkey.HotkeyListener hotkeyListener = new jxgrabkey.HotkeyListener() {

                    public void onHotkey(int hotkeyIndex) {
                        // Events for other indices are ignored, so only the Pause hotkey starts a
                        // capture.
                        if (hotkeyIndex != MY_HOTKEY_INDEX) {
                            return;
                        }
                        new Hotshots(trayIcon);
                    }
                };
                JXGrabKey.getInstance().addHotkeyListener(hotkeyListener);
            } catch (UnsatisfiedLinkError e) {
                balloonError(trayIcon,
                        "Sorry, couldn't register hotkey, please configure one in the menu.");
            }
        } else {
            balloonError(trayIcon,
                    "Sorry, only Windows and Linux operating systems are supported at the moment.");
            supportedPlatform = false;
        }
        // Built after the hotkey setup on every platform, so the tray always offers Capture, About
        // and Exit.
        MenuItem miShoot = new MenuItem("Capture", new MenuShortcut(KeyEvent.VK_S));
        miShoot.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                new Hotshots(trayIcon);
            }
        });
        miShoot.setEnabled(supportedPlatform);
        popup.add(miShoot);

        MenuItem miAbout = new MenuItem("About", new MenuShortcut(KeyEvent.VK_A));
        miAbout.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                new AboutFrame();
            }
        });
        popup.add(miAbout);

        MenuItem miExit = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_X));
        miExit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                // Ends the whole process, including the hotkey listeners and the tray icon.
                System.exit(0);
            }
        });
        popup.add(miExit);
    }
}
