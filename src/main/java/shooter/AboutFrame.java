/*
 * Builds and shows a read-only window with the text of the about.txt resource, which sits next to
 * this class, in a scrollable monospaced area, with tray.png as its icon. The constructor does all
 * the work and makes the window visible, so creating an instance is enough to show it.
 */
package shooter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the bundled about text.
 */
@SuppressWarnings("serial")
public class AboutFrame extends JFrame {

    public AboutFrame() {
        super("About hotshots");
        setIconImage(Toolkit.getDefaultToolkit().getImage(
                AboutFrame.class.getResource("tray.png")));
        JTextArea txt = new JTextArea();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                AboutFrame.class.getResourceAsStream("about.txt")))) {
            String line;
            StringBuilder b = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Lines are rejoined with \n, whatever line endings the resource uses.
                b.append(line + "\n");
            }
            txt.setText(b.toString());
        } catch (IOException e) {
            e.printStackTrace();
            txt.setText("Sorry, could not read about.txt");
        }
        setLayout(new BorderLayout());
        add(new JScrollPane(txt), BorderLayout.CENTER);
        txt.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        txt.setEditable(false);
        // Puts the caret at the start so the scroll pane opens at the top of the text, not at its
        // end.
        txt.setCaretPosition(0);
        setSize(640, 480);
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
