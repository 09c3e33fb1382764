package shooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExitTest {

    /** Starts the program and fires its Exit item; exits with 2 if that returns. */
    public static void main(String[] args) throws Throwable {
        Hotshots.main(args);
        HotshotsTest.fire(SystemTray.getSystemTray().getTrayIcons()[0], "Exit");
        System.exit(2);
    }

    @Test(timeout = 60000)
    public void exitItemEndsProgram() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ExitTest.class.getName()).inheritIO().start();
        assertTrue(p.waitFor(50, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
