/*
 * Starts the program and checks the built main window: its title, the four run buttons, the four
 * menus in order, and the particle lists filled from particle.lst.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void mainBuildsTheMainWindowFromTheDataFiles() throws Exception {
        Ui.start();
        JFrame frame = (JFrame) Ui.get("frame");
        assertEquals("Bubble Chamber v1.1", frame.getTitle());
        assertTrue(frame.isVisible());
        for (String[] b : new String[][] {{"bNewRun", "New Run"}, {"bRerun", "Rerun"}, {"bStop", "Stop"},
                {"bShuffleColors", "Shuffle Colors"}}) {
            assertEquals(b[1], ((javax.swing.JButton) Ui.get(b[0])).getText());
        }
        JMenuBar bar = frame.getJMenuBar();
        assertEquals(4, bar.getMenuCount());
        String[] menus = {"File", "Mouse", "Analysis", "About"};
        for (int i = 0; i < 4; i++) assertEquals(menus[i], bar.getMenu(i).getText());

        // particle.lst uses six lines per particle.
        long particles = Files.readAllLines(Path.of("particle.lst")).size() / 6;
        String[] rows = ((JTextArea) Ui.get("spTextArea")).getText().split("\n");
        assertEquals(particles + 1, rows.length);
        // Rows are tab-separated, one header row first, then K- as the first particle.
        assertTrue(rows[1].startsWith("K-\t0.493677\t-1\t"));
        JComboBox<?> list = (JComboBox<?>) Ui.get(Ui.get("pnlSingleParticle"), "comParticle");
        // The single-particle list holds one entry per particle, in file order, starting with K-.
        assertEquals(particles, list.getItemCount());
        assertEquals("K-", list.getItemAt(0));
    }
}
