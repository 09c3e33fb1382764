/*
 * Checks that the tray menu's Exit item ends the program with status 0, running the program in a
 * separate JVM so that its exit cannot end the test run. The child JVM runs ExitTest.main, which
 * starts Hotshots and fires Exit. If firing Exit returns, main exits with 2, so only an exit from
 * inside the Exit action gives 0. The second test first holds PAUSE in this JVM and then starts
 * the child.
 */
package shooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jxgrabkey.JXGrabKey;

public class ExitTest {

    /** Starts the program and fires its Exit item; exits with 2 if that returns. */
    public static void main(String[] args) throws Throwable {
        Hotshots.main(args);
        HotshotsTest.fire(SystemTray.getSystemTray().getTrayIcons()[0], "Exit");
        System.exit(2);
    }

    private static int runMain() throws Exception {
        // Starts the java binary of the running JRE with the same classpath, so the child sees the
        // same classes and native library path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ExitTest.class.getName()).inheritIO().start();
        try {
            // Fails if the child has not ended within 50 seconds; finally then kills it, so a hung
            // child cannot outlive the test.
            assertTrue(p.waitFor(50, TimeUnit.SECONDS));
            return p.exitValue();
        } finally {
            p.destroyForcibly();
        }
    }

    @Test(timeout = 60000)
    public void exitItemEndsProgram() throws Exception {
        assertEquals(0, runMain());
    }

    /** PAUSE is held by another program: the menu is still built, so Exit still works. */
    @Test(timeout = 60000)
    public void exitItemWorksWhenHotkeyIsTaken() throws Exception {
        System.loadLibrary("JXGrabKey");
        // Grabs PAUSE with id 1 and no modifiers in this JVM, so the child's own grab of PAUSE
        // finds the key taken.
        JXGrabKey.getInstance().registerAwtHotkey(1, 0, KeyEvent.VK_PAUSE);
        try {
            assertEquals(0, runMain());
        } finally {
            JXGrabKey.getInstance().unregisterHotKey(1);
        }
    }
}
