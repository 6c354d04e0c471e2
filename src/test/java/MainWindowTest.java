/*
 * Checks the main window's controls against the running program. The areas are event selection and
 * its settings, kaon and Higgs runs, Rerun and Stop, colour shuffling, checking and resetting of
 * start values and chamber settings, saving the canvas as JPEG, and the legend and
 * supported-particle list. Values are read back from widgets and also from the runoptions object
 * and particle fields by name, tying each control to the state it changes. Tests that change
 * settings put them back, in finally blocks or by selecting the event again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {
    @AfterEach
    void closeMessages() throws Exception {
        Ui.closeMessages();
    }

    static Object options() throws Exception {
        return Ui.get("runoptions");
    }

    /**
     * Includes index 0, so the parent particle comes first.
     */
    static List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (int i = 0; i <= (Integer) Ui.get("pcount"); i++) types.add((String) Ui.get(Ui.particle(i), "type"));
        return types;
    }

    @Test
    void eachEventSetsItsLabelPictureFieldAndEnergyLoss() throws Exception {
        String[] labels = {"Single Particle In External Magnetic Field",
            "K- + p --> pi- + Lambda + pi+;   Lambda --> pi- + p", "CMS Detector at CERN"};
        String[] pictures = {"backsingle.jpg", "back.jpg", "backcms.jpg"};
        float[] fields = {-2, -2, -4};
        float[] losses = {0, 0.1f, 0.1f};
        // Events are visited in reverse, so each check follows a switch from another event and the
        // window ends on event 0.
        for (int event : new int[] {2, 1, 0}) {
            Ui.selectEvent(event);
            assertEquals(labels[event], ((JLabel) Ui.get("lblEventType")).getText());
            assertEquals(pictures[event], Ui.get(options(), "bgimage"));
            assertEquals(fields[event], (Float) Ui.get(options(), "b"));
            assertEquals(losses[event], (Float) Ui.get(options(), "dedx"));
            // The text field shows the loss as Float.toString prints it, for example "0.1".
            assertEquals(Float.toString(losses[event]), ((JTextField) Ui.get("energylosstf")).getText());
            // The single-particle panel is visible in event 0 only.
            assertEquals(event == 0, ((JPanel) Ui.get("pnlSingleParticle")).isVisible());
        }
    }

    @Test
    void kaonRunCollidesFromTheStartValuesAndTheLambdaDecays() throws Exception {
        Ui.selectEvent(1);
        Ui.newRun();
        List<String> types = types();
        assertEquals(List.of("K-", "pi-", "lambda", "pi+"), types.subList(0, 4));
        // More than four particles means the lambda produced decay products.
        assertTrue(types.size() > 4, "the lambda decays");
        float[] start = (float[]) Ui.get(Ui.particle(0), "repx");
        float[] momentum = (float[]) Ui.get(Ui.particle(0), "repp");
        // The replay start values must equal the start values held in runoptions.
        assertEquals((Float) Ui.get(options(), "inposx"), start[0]);
        assertEquals((Float) Ui.get(options(), "inposy"), start[1]);
        assertEquals((Float) Ui.get(options(), "inmomx"), momentum[0]);
        assertEquals((Float) Ui.get(options(), "inmomy"), momentum[1]);
        assertTrue(((JFrame) Ui.get("frmParticleLegend")).isVisible());
        assertTrue(Ui.texts((JPanel) Ui.get("pnlParticleLegend")).contains("K- (m = 0.493677)"));
    }

    @Test
    void higgsRunDecaysByTheTableAndFillsTheCalorimeters() throws Exception {
        Ui.selectEvent(2);
        double energy = 0;
        // Runs repeat, five at most, until the calorimeters hold any energy.
        for (int run = 0; run < 5 && energy == 0; run++) {
            Ui.newRun();
            Object parent = Ui.particle(0);
            assertTrue(Set.of("Higgs", "bh").contains(Ui.get(parent, "type")));
            String channel = (String) Ui.get(parent, "decaysinto");
            Object entry = ((Object[]) Ui.get("plist"))[(Integer) Ui.call("findParticleName", Ui.get(parent, "type"))];
            // Wrapping the table in semicolons puts a separator on both sides of every entry, and
            // + is escaped for the regex. Channel w+,w- against "74,w+,w-;26,Z0,Z0" tests
            // ".*;[0-9]+,w\+,w-;.*" on ";74,w+,w-;26,Z0,Z0;".
            assertTrue((";" + Ui.get(entry, "candecayinto") + ";").matches(".*;[0-9]+," + channel.replace("+", "\\+") + ";.*"), channel);
            List<String> types = types();
            String[] products = channel.split(",");
            // The products fill indices 1 to n in the channel's order.
            assertEquals(List.of(products), types.subList(1, products.length + 1));
            boolean background = false;
            for (int i = 0; i < types.size(); i++) {
                // At least one particle must be both flagged as background and a charged pion.
                background |= (Boolean) Ui.get(Ui.particle(i), "isbackground") && types.get(i).matches("pi[+-]");
            }
            assertTrue(background, "background pions");
            for (float e : (float[]) Ui.get("ecal")) energy += e;
            for (float e : (float[]) Ui.get("hcal")) energy += e;
        }
        assertTrue(energy > 0, "energy in the calorimeters");
    }

    @Test
    void rerunNeedsANewRunFirst() throws Exception {
        Ui.selectEvent(1);
        // Before any run, Rerun starts nothing and raises an alert.
        Ui.click("bRerun");
        assertFalse(Ui.running());
        assertTrue(Ui.message("Alert").contains("New Run Requried!"));
        Ui.closeMessages();
        Ui.newRun();
        // Applying chamber settings after a run also makes Rerun need a new run.
        Ui.click("bPpApply");
        Ui.click("bRerun");
        assertFalse(Ui.running());
        assertTrue(Ui.message("Alert").contains("New Run Requried!"));
    }

    @Test
    void stopEndsTheRun() throws Exception {
        Ui.selectEvent(1);
        // A step 50 times smaller than 1.0E-4 keeps the run going long enough to still be running
        // after 100 ms.
        Ui.type(null, "distancesteppingtf", "0.000002");
        Ui.click("bPpApply");
        try {
            Ui.click("bNewRun");
            Thread.sleep(100);
            assertTrue(Ui.running());
            Ui.click("bStop");
            Ui.waitRun();
            assertFalse(Ui.running());
            boolean inFlight = false;
            // Some particle must still be active, showing the run was cut short and not finished.
            for (int i = 0; i <= (Integer) Ui.get("pcount"); i++) inFlight |= (Boolean) Ui.get(Ui.particle(i), "isactive");
            assertTrue(inFlight, "stopped with particles still in flight");
        } finally {
            // The default step is restored even when an assertion fails.
            Ui.type(null, "distancesteppingtf", "1.0E-4");
            Ui.click("bPpApply");
        }
    }

    @Test
    void shuffleGivesOtherColoursOfTheTable() throws Exception {
        byte[] table = Files.readAllBytes(Path.of("color.tbl"));
        Set<Integer> colours = new HashSet<>();
        // The table is read as RGB byte triples packed into 0xRRGGBB; a trailing incomplete triple
        // is skipped by the i + 2 bound.
        for (int i = 0; i + 2 < table.length; i += 3) colours.add((table[i] & 0xff) << 16 | (table[i + 1] & 0xff) << 8 | table[i + 2] & 0xff);
        Ui.selectEvent(1);
        Ui.newRun();
        int count = (Integer) Ui.get("pcount");
        int[] before = new int[count + 1];
        for (int i = 0; i <= count; i++) before[i] = colour(i);
        Ui.click("bShuffleColors");
        boolean changed = false;
        for (int i = 0; i <= count; i++) {
            // Every new colour must still come from the table, and at least one particle's colour
            // must differ.
            assertTrue(colours.contains(colour(i)));
            changed |= colour(i) != before[i];
        }
        assertTrue(changed);
    }

    /**
     * Packs the particle's colour into 0xRRGGBB, the same packing used for the table.
     */
    static int colour(int i) throws Exception {
        Object c = Ui.get(Ui.particle(i), "farbe");
        return (Integer) Ui.get(c, "r") << 16 | (Integer) Ui.get(c, "g") << 8 | (Integer) Ui.get(c, "b");
    }

    @Test
    void startValuesRunWhenValidAndAreRestoredOtherwise() throws Exception {
        Ui.selectEvent(1);
        Ui.type(null, "initialpositionxtf", "0.5");
        Ui.type(null, "initialpositionytf", "-1.0");
        Ui.type(null, "initialmomentumxtf", "0.2");
        Ui.type(null, "initialmomentumytf", "1.5");
        Ui.click("bPpRun");
        assertTrue(Ui.running());
        Ui.waitRun();
        assertEquals(0.5f, ((float[]) Ui.get(Ui.particle(0), "repx"))[0]);
        assertEquals(1.5f, ((float[]) Ui.get(Ui.particle(0), "repp"))[1]);

        // An x position of 5 is rejected. No run starts, the dialog names the field, and both the
        // field text and inposx keep the last valid 0.5.
        Ui.type(null, "initialpositionxtf", "5");
        Ui.click("bPpRun");
        assertFalse(Ui.running());
        assertTrue(Ui.message("Input Error").contains("Initial Position(x)"));
        assertEquals("0.5", ((JTextField) Ui.get("initialpositionxtf")).getText());
        assertEquals(0.5f, (Float) Ui.get(options(), "inposx"));

        Ui.type(null, "initialpositionxtf", "1.7");
        // Reset refills the field from the last accepted value, 0.5, not from the typed 1.7.
        Ui.click("bPpReset");
        assertEquals("0.5", ((JTextField) Ui.get("initialpositionxtf")).getText());
    }

    @Test
    void chamberSettingsApplyWhenValidAndKeepTheOldValueOtherwise() throws Exception {
        Ui.selectEvent(1);
        float step = (Float) Ui.get(options(), "dl");
        // Both fields are submitted together. The valid field of 1 is applied, while the step of 1
        // is refused and keeps its old value.
        Ui.type(null, "magneticfieldtf", "1");
        Ui.type(null, "distancesteppingtf", "1");
        Ui.click("bPpApply");
        assertEquals(1f, (Float) Ui.get(options(), "b"));
        assertEquals(step, (Float) Ui.get(options(), "dl"));
        assertTrue(Ui.message("Input Error").contains("Distance Stepping"));
        assertEquals(Float.toString(step), ((JTextField) Ui.get("distancesteppingtf")).getText());

        Ui.type(null, "magneticfieldtf", "3");
        // Reset shows the applied field of 1 again, printed as "1.0".
        Ui.click("bPpChamberReset");
        assertEquals("1.0", ((JTextField) Ui.get("magneticfieldtf")).getText());
        // Selecting the event again puts back its own settings in place of the field of 1 applied
        // above.
        Ui.selectEvent(1);
    }

    @Test
    void saveImageWritesAJpegOfTheCanvas(@TempDir Path dir) throws Exception {
        Ui.start();
        File file = dir.resolve("run.jpg").toFile();
        Ui.call("saveImage", file.getPath());
        java.awt.image.BufferedImage image = ImageIO.read(file);
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // System.out is captured to read the save messages, and the console stream is restored in
        // finally.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            // The folder named missing does not exist, so the save fails.
            Ui.call("saveImage", dir.resolve("missing/run.jpg").toString());
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("Image not saved"), out.toString());
        assertFalse(out.toString().contains("Saved Image"), out.toString());
    }

    @Test
    void legendAndSupportedParticlesListWhatTheyShould() throws Exception {
        Ui.selectEvent(1);
        Ui.newRun();
        Ui.click("miParticleLegend");
        assertTrue(((JFrame) Ui.get("frmParticleLegend")).isVisible());
        String legend = Ui.texts((JPanel) Ui.get("pnlParticleLegend"));
        for (String type : types()) assertTrue(legend.contains(" " + type + " (m = "), type);
        JPanel panel = (JPanel) Ui.get("pnlParticleLegend");
        // Adds 20 more rows through the panel's private addParticle method, called on the event
        // thread.
        java.lang.reflect.Method add = panel.getClass().getDeclaredMethod("addParticle", String.class, int.class, int.class, int.class);
        add.setAccessible(true);
        Ui.edt(() -> { for (int i = 0; i < 20; i++) add.invoke(panel, "pi-", 0, 0, 255); });
        // An empty task on the event thread lets events queued by the additions be handled before
        // the position check.
        Ui.edt(() -> { });
        Ui.edt(() -> {
            java.awt.Component last = panel.getComponent(panel.getComponentCount() - 1);
            assertTrue(last.getY() + last.getHeight() <= panel.getHeight(), "the newest row lies inside the legend");
        });

        Ui.click("miViewSupportedParticles");
        assertTrue(((JFrame) Ui.get("frmSupportedParticles")).isVisible());
        List<String> lines = Files.readAllLines(Path.of("particle.lst"));
        String[] rows = ((JTextArea) Ui.get("spTextArea")).getText().split("\n");
        // particle.lst uses six lines per particle; the text area has one header row plus a row
        // for each particle.
        assertEquals(lines.size() / 6 + 1, rows.length);
        for (int i = 0; i < lines.size(); i += 6) {
            // Each row starts with the first line of its block, quotes removed, followed by a tab.
            assertTrue(rows[i / 6 + 1].startsWith(lines.get(i).replace("\"", "") + "\t"));
        }
    }
}
