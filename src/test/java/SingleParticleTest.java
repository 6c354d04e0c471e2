/*
 * Restarts the program and checks its starting state and a single-particle run. The program starts
 * in event 0, with its label and its guide message. A chosen proton must bend in the field, be
 * drawn and be named on screen, and the guide text then changes. A momentum of 0 is refused with
 * an input error and leaves no particles.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

class SingleParticleTest {
    @Test
    void startsInTheSingleParticleEventAndRunsTheChosenParticle() throws Exception {
        Ui.restart();
        Object options = Ui.get("runoptions");
        assertEquals(0, Ui.get(options, "selectedevent"));
        assertEquals("Single Particle In External Magnetic Field", ((JLabel) Ui.get("lblEventType")).getText());
        Object guide = Ui.get("pnlSingleParticleMessage");
        JLabel text = (JLabel) Ui.get(guide, "Message");
        assertTrue(((javax.swing.JPanel) guide).isVisible());
        assertTrue(text.getText().startsWith("Click on the new Run button"));

        Object panel = Ui.get("pnlSingleParticle");
        JComboBox<?> particles = (JComboBox<?>) Ui.get(panel, "comParticle");
        // Choosing p in the panel's list sets the particle type used by the next run.
        Ui.edt(() -> particles.setSelectedItem("p"));
        Ui.newRun();
        Object p0 = Ui.particle(0);
        assertEquals("p", Ui.get(p0, "type"));
        float[] momentum = (float[]) Ui.get(p0, "p");
        assertTrue(Math.abs(momentum[0]) > 0.1, "the track bends in the field");
        assertTrue(Ui.track(p0, 0, 0, 800, 600).size() > 100, "the track is drawn");
        JLabel name = (JLabel) Ui.get("spCurrentParticle");
        assertTrue(name.isVisible());
        assertEquals("p", name.getText());
        // After a run the guide message changes to the circle-fit instruction.
        assertTrue(text.getText().contains("Click on three points on the track"));

        Ui.type(panel, "txtSetP", "0");
        Ui.newRun();
        assertNotNull(Ui.window("Input Error"));
        // A pcount of -1 means no particle was created.
        assertEquals(-1, Ui.get("pcount"));
        Ui.closeMessages();
    }
}
