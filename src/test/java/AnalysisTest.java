/*
 * Drives the running program's Swing interface through the Ui helper to check the tools of the
 * Mouse and Analysis menus: circle fit, zoom, distance, angle, track identification, both decay
 * mass calculators, the calorimeter window, the energy and muon tags and the About window. Each
 * test selects an event or starts the program, arms a tool by clicking its menu item, then sends
 * built mouse and key events at fixed canvas coordinates. It then reads the resulting text fields,
 * labels or message dialogs. Components and fields are looked up by name through Ui, so a renamed
 * field in the application breaks these tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AnalysisTest {
    /**
     * Runs after every test, so a dialog that a test raised and left open does not carry into the
     * next test.
     */
    @AfterEach
    void closeMessages() throws Exception {
        Ui.closeMessages();
    }

    /**
     * Event indices follow the labels checked in MainWindowTest: 0 is the single particle, 1 the
     * kaon collision and 2 the CMS detector.
     */
    static void run(int event) throws Exception {
        Ui.selectEvent(event);
        Ui.newRun();
    }

    /**
     * The drawing surface that the Mouse-menu tools listen on; the built mouse events are aimed at
     * it.
     */
    static Component canvas() throws Exception {
        return (Component) Ui.get("canvas");
    }

    @Test
    void circleFitMeasuresTheMomentumOfTheTrack() throws Exception {
        Ui.start();
        Object panel = Ui.get("pnlSingleParticle");
        // A known momentum of 0.8 is set before the run, so the fitted values have fixed
        // expectations.
        Ui.type(panel, "txtSetP", "0.8");
        run(0);
        Ui.click("miCirclefit");
        List<int[]> points = Ui.track(Ui.particle(0), 160, 160, 640, 440);
        // More than 100 points keeps the first, middle and last points far enough apart to define
        // a circle.
        assertTrue(points.size() > 100);
        for (int i : new int[] {0, points.size() / 2, points.size() - 1}) Ui.clickCanvas(points.get(i)[0], points.get(i)[1]);
        float measured = Float.parseFloat(Ui.text(panel, "txtMeasuredP"));
        // The fitted momentum must lie within 10 percent, that is 0.08, of the 0.8 that was set.
        assertEquals(0.8f, measured, 0.08f);
        // The error field holds the percentage deviation; a measured 0.84 gives |0.84 - 0.8| * 100
        // / 0.8 = 5.
        assertEquals(Math.abs(measured - 0.8f) * 100 / 0.8f, Float.parseFloat(Ui.text(panel, "txtError")), 0.1f);
        // The radius follows p / (0.3 * |B|) with event 0's field of magnitude 2: 0.8 / 0.3 / 2 =
        // 1.333.
        assertEquals(measured / 0.3f / 2, Float.parseFloat(Ui.text(panel, "txtRadius")), 0.01f);

        // Three points on the line y = 300 are collinear, so no circle passes through them and an
        // error dialog replaces the result.
        for (int x : new int[] {100, 200, 300}) Ui.clickCanvas(x, 300);
        assertTrue(Ui.message("Error").contains("Points are not on a circle"));
    }

    @Test
    void zoomBoxFillsTheCanvasAndRightClickReturns() throws Exception {
        run(1);
        Object options = Ui.get("runoptions");
        Ui.click("miZoom");
        // The first click fixes one corner, the pointer move follows the box and the second click
        // at (550, 550) closes a 200-pixel square.
        Ui.clickCanvas(350, 450);
        Ui.mouse(canvas(), MouseEvent.MOUSE_MOVED, 550, 550, MouseEvent.NOBUTTON, 0);
        Ui.clickCanvas(550, 550);
        // The default scale of 200 (restored below) grows by 800 / 200 = 4 when the box fills the
        // 800-pixel canvas, giving 800.
        assertEquals(800f, (Float) Ui.get(options, "scaled"));
        assertTrue((Boolean) Ui.get(options, "replay"));
        Ui.waitRun();
        assertTrue(Ui.track(Ui.particle(0), 0, 0, 800, 600).size() > 300, "the kaon's track is replayed at four times the size");

        // A right-button release undoes the zoom: scale back to 200 and origin back to (0, 0).
        Ui.mouse(canvas(), MouseEvent.MOUSE_RELEASED, 400, 300, MouseEvent.BUTTON3, 1);
        assertEquals(200f, (Float) Ui.get(options, "scaled"));
        assertEquals(0f, (Float) Ui.get(options, "x0"));
        assertEquals(0f, (Float) Ui.get(options, "y0"));
        Ui.waitRun();

        // Two clicks on one spot make an empty box, so the scale stays at 200 and an error dialog
        // appears.
        Ui.clickCanvas(300, 300);
        Ui.clickCanvas(300, 300);
        assertEquals(200f, (Float) Ui.get(options, "scaled"));
        assertTrue(Ui.message("Error").contains("Points Fall Together!"));
    }

    @Test
    void distanceIsShownInMetres() throws Exception {
        // No run is started; the distance tool works on the canvas alone.
        Ui.selectEvent(0);
        Ui.click("miDistance");
        Ui.clickCanvas(200, 300);
        // The points are 400 pixels apart; at a scale of 200 pixels per metre that is 2.0 m.
        Ui.clickCanvas(600, 300);
        assertTrue(Ui.message("Distance").contains("Distance = 2.0 m"));

        // The distance tool stays armed across the event change. In the kaon event the measured
        // distance goes into the decay window's distance field, and that window is shown.
        Ui.selectEvent(1);
        Ui.clickCanvas(200, 100);
        Ui.clickCanvas(200, 500);
        assertEquals("2.0", Ui.text(null, "fpfdtxtDistanceTraveled"));
        assertTrue(((JFrame) Ui.get("frmFindParticleFromDecay")).isVisible());
    }

    @Test
    void identifyTrackNamesTheParticleUnderThePointer() throws Exception {
        run(1);
        Ui.click("miIdentifyTrack");
        int[] point = Ui.track(Ui.particle(0), 0, 0, 800, 600).get(0);
        // Only a pointer move is sent, with no click, since hovering over the track is enough to
        // name it.
        Ui.mouse(canvas(), MouseEvent.MOUSE_MOVED, point[0], point[1], MouseEvent.NOBUTTON, 0);
        Object label = Ui.get("pnlFindParticle");
        assertTrue(((Component) label).isVisible());
        assertEquals("K-", ((JLabel) Ui.get(label, "lblFpType")).getText());
    }

    @Test
    void angleIsShownInDegrees() throws Exception {
        Ui.selectEvent(0);
        Ui.click("miAngle");
        // From (100, 100) to (200, 0) both steps are 100 pixels, and screen y grows downwards, so
        // the line rises at 45 degrees.
        Ui.clickCanvas(100, 100);
        Ui.clickCanvas(200, 0);
        assertTrue(Ui.message("Angle").contains("Angle = 45.0"));
        // Identical points give no direction, so an error dialog replaces the angle.
        Ui.clickCanvas(100, 100);
        Ui.clickCanvas(100, 100);
        assertTrue(Ui.message("Error").contains("Points Fall Together!"));
    }

    static void enter(JTextField field) throws Exception {
        // Posts the Enter key press on the event dispatch thread as a user typing would, which
        // makes the field act on its text.
        Ui.edt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
    }

    /**
     * Every particle added here moves along x only, because its y momentum is always 0.
     */
    static void add(String px, String mass) throws Exception {
        Ui.type(null, "fpfdtxtMomentumx", px);
        Ui.type(null, "fpfdtxtMomentumy", "0");
        Ui.type(null, "fpfdtxtRestmass", mass);
        Ui.click("fpfdbtnAdd");
    }

    @Test
    void findParticleFromDecayCalculatesTheInvariantMass() throws Exception {
        Ui.selectEvent(1);
        Ui.click("miFindParticleFromDecay");
        assertTrue(((JFrame) Ui.get("frmFindParticleFromDecay")).isVisible());
        // A particle name followed by Enter is replaced by that particle's mass, here the pi- mass
        // 0.13957.
        Ui.type(null, "fpfdtxtRestmass", "pi-");
        enter((JTextField) Ui.get("fpfdtxtRestmass"));
        assertEquals("0.13957", Ui.text(null, "fpfdtxtRestmass"));
        JComboBox<?> names = (JComboBox<?>) Ui.get("comParticles");
        Ui.edt(() -> names.setSelectedItem("p"));
        assertEquals("0.938272", Ui.text(null, "fpfdtxtRestmass"));

        DefaultListModel<?> list = (DefaultListModel<?>) Ui.get("fpfdlstModel");
        // After adding three rows, removing index 1 drops the 5 GeV row of mass 1. This leaves two
        // massless particles of x momentum +0.3 and -0.3.
        add("0.3", "0");
        add("5", "1");
        add("-0.3", "0");
        Ui.edt(() -> ((JList<?>) Ui.get("fpfdlstParticles")).setSelectedIndex(1));
        Ui.click("fpfdbtnRemove");
        assertEquals(2, list.getSize());
        Ui.click("fpfdbtnCalculate");
        // The energies add to 0.3 + 0.3 = 0.6 while the momenta cancel, so the invariant mass is
        // 0.6.
        assertEquals("0.6", Ui.text(null, "fpfdtxtRestmassAnswer"));
        // A third massless particle of 0.2 brings the totals to E = 0.8 and p = 0.2.
        add("0.2", "0");
        Ui.type(null, "fpfdtxtDistanceTraveled", "0.3");
        Ui.click("fpfdbtnCalculate");
        // m = sqrt(0.8^2 - 0.2^2); decay time = distance * m / (p * 0.3 m/ns)
        assertEquals(0.7746f, Float.parseFloat(Ui.text(null, "fpfdtxtRestmassAnswer")), 0.0001f);
        // Traced with the numbers above: 0.3 * 0.7746 / (0.2 * 0.3) = 3.873.
        assertEquals(3.873f, Float.parseFloat(Ui.text(null, "fpfdtxtLifetime")), 0.001f);

        Ui.click("fpfdbtnClear");
        assertEquals(0, list.getSize());
        assertEquals("", Ui.text(null, "fpfdtxtRestmassAnswer"));
        Ui.click("fpfdbtnCalculate");
        // Calculating with an empty list raises a dialog instead of a result.
        assertTrue(Ui.message("Empty List") != null);
        // A rest mass of 600 lies outside the accepted range, so the row is refused with an input
        // error.
        add("0.3", "600");
        assertTrue(Ui.message("Input Error").contains("Mass must be between"));
        // An empty momentum field is refused, and the list stays empty.
        add("", "1");
        assertTrue(Ui.message("Empty Field") != null);
        assertEquals(0, list.getSize());
        // The 21st addition is refused with an alert, so the list stops at 20 rows.
        for (int i = 0; i < 21; i++) add("0.1", "0");
        assertEquals(20, list.getSize());
        assertTrue(Ui.message("Alert").contains("at most 20"));
    }

    /**
     * Fills one row of the second calculator: energy and azimuth are given, while pseudorapidity
     * and mass are 0.
     */
    static void add2(String energy, String phi) throws Exception {
        Ui.type(null, "fpfd2txtEnergy", energy);
        Ui.type(null, "fpfd2txtAngle", phi);
        Ui.type(null, "fpfd2txtEta", "0");
        Ui.type(null, "fpfd2txtMass", "0");
        Ui.click("fpfd2btnAdd");
    }

    @Test
    void massCalculatorAddsFourMomenta() throws Exception {
        Ui.selectEvent(2);
        Ui.click("miFindParticleFromDecay");
        // In the CMS event the menu item opens the ECAL, HCAL and Higgs calculator windows
        // together.
        for (String f : new String[] {"frmEcalWindow", "frmHcalWindow", "frmFindHiggs"}) assertTrue(((JFrame) Ui.get(f)).isVisible(), f);
        DefaultListModel<?> list = (DefaultListModel<?>) Ui.get("fpfd2lstModel");
        add2("50", "0");
        add2("7", "1");
        // A second 50 GeV particle at phi = pi runs opposite the first at phi = 0. After the 7 GeV
        // row is removed, the transverse momenta cancel.
        add2("50", "3.1415927");
        Ui.edt(() -> ((JList<?>) Ui.get("fpfd2lstParticles")).setSelectedIndex(1));
        Ui.click("fpfd2btnRemove");
        assertEquals(2, list.getSize());
        Ui.click("fpfd2btnCalculate");
        // With momenta cancelling, the mass equals the summed energy: 50 + 50 = 100.
        assertEquals(100f, Float.parseFloat(Ui.text(null, "fpfd2txtHiggsmass")), 0.01f);

        Ui.click("fpfd2btnClear");
        assertEquals(0, list.getSize());
        assertEquals("", Ui.text(null, "fpfd2txtHiggsmass"));
        add2("", "0");
        assertTrue(Ui.message("Empty Field") != null);
        assertEquals(0, list.getSize());
    }

    @Test
    void calorimeterWindowSelectsACellAndTransfersItsValues() throws Exception {
        // The array is fetched once and read again after each run, so the test relies on every run
        // filling this same array.
        float[] ecal = (float[]) Ui.get("ecal");
        int cell = -1;
        // Up to five Higgs runs are tried until any ECAL cell holds energy.
        for (int run = 0; run < 5 && cell < 0; run++) {
            run(2);
            for (int i = 0; i < ecal.length && cell < 0; i++) if (ecal[i] > 0) cell = i;
        }
        assertTrue(cell >= 0, "energy in the ECAL");
        Object window = Ui.get("frmEcalWindow");
        Component flat = (Component) Ui.get(window, "pixelFlatCanvas");
        // Cell indices run row by row, 344 cells per row. Cell 345, for example, is column 1 and
        // row 1, giving x = 320 + 1 - 172 = 149 and y = 240 + 1 - 180 = 61.
        int x = 320 + cell % 344 - 172, y = 240 + cell / 344 - 180;
        Ui.mouse(flat, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
        // Hovering alone selects the cell under the pointer.
        assertEquals(cell, Ui.get(window, "selectedPixel"));
        // Pressing copies the selected cell's values into the window's text fields.
        Ui.mouse(flat, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, 1);
        assertTrue(Float.parseFloat(Ui.text(window, "txtEnergy")) >= ecal[cell] * 0.999f);
        // The 344 columns span eta from -3 to 3 at their centres. Column 172 gives (172 + 0.5 -
        // 172) / 344 * 6 = 0.0087, and the tolerance is five columns wide.
        assertEquals((cell % 344 + 0.5 - 172) / 344 * 6, Float.parseFloat(Ui.text(window, "txtEta")), 6.0 * 5 / 344);
        assertTrue(Math.abs(Float.parseFloat(Ui.text(window, "txtPhi"))) <= Math.PI);

        ((JButton) Ui.get(window, "btnUpdate")).doClick(0);
        assertEquals(Ui.text(window, "txtEnergy"), Ui.text(null, "fpfd2txtEnergy"));
        assertEquals(Ui.text(window, "txtPhi"), Ui.text(null, "fpfd2txtAngle"));
        assertEquals(Ui.text(window, "txtEta"), Ui.text(null, "fpfd2txtEta"));

        Ui.edt(() -> ((JButton) Ui.get(window, "btnZoomPlus")).doClick(0));
        Ui.edt(() -> ((JButton) Ui.get(window, "btnScalePlus")).doClick(0));
        // One zoom step and one scale step give a zoom factor of 2, a scale of 2.0 and a
        // sensitivity label of 500 GeV.
        assertEquals(2, Ui.get(window, "zoomfactor"));
        assertEquals(2.0, Ui.get(window, "scale"));
        assertEquals("500 GeV", ((JLabel) Ui.get(window, "lblSensitivityScale")).getText());
        // Both settings step back down by one.
        Ui.edt(() -> ((JButton) Ui.get(window, "btnZoomMinus")).doClick(0));
        Ui.edt(() -> ((JButton) Ui.get(window, "btnScaleMinus")).doClick(0));
    }

    /** Ten right presses on the About picture load bhdata/data.txt. */
    static void loadExternalEvent() throws Exception {
        Ui.start();
        Ui.click("miAbout");
        // One press event carrying a click count of 10 stands for the ten presses.
        Ui.mouse((Component) Ui.get("aboutlblPicture"), MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON3, 10);
        // Loading the file starts a run, which has to finish before its tags and particles are
        // read.
        Ui.waitRun();
    }

    @Test
    void tagsPutTheirValuesIntoTheMassCalculator() throws Exception {
        loadExternalEvent();
        assertTrue((Integer) Ui.get("ctrEnergyTag") > 0);
        assertTrue((Integer) Ui.get("ctrMuonTag") > 0);
        JLabel energyTag = ((JLabel[]) Ui.get("lblEnergyTag"))[0];
        // Releasing the first energy tag copies its text into the energy field and shows the Higgs
        // calculator.
        Ui.mouse(energyTag, MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1, 1);
        assertEquals(energyTag.getText(), Ui.text(null, "fpfd2txtEnergy"));
        assertTrue(((JFrame) Ui.get("frmFindHiggs")).isVisible());

        JLabel muonTag = ((JLabel[]) Ui.get("lblMuonTag"))[0];
        // Muon tags react to a press rather than a release.
        Ui.mouse(muonTag, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, 1);
        assertTrue(Ui.text(null, "fpfd2txtEnergy").startsWith(muonTag.getText()));
        // The tag's phi is a double, and the field holds its float form, so the expectation
        // narrows it and prints it with Float.toString.
        assertEquals(Float.toString((float) (double) (Double) Ui.get(muonTag, "phi")), Ui.text(null, "fpfd2txtAngle"));
        assertEquals(Float.toString((float) (double) (Double) Ui.get(muonTag, "eta")), Ui.text(null, "fpfd2txtEta"));
        JComboBox<?> names = (JComboBox<?>) Ui.get("comParticles2");
        Ui.edt(() -> names.setSelectedItem("p"));
        assertEquals("0.938272", Ui.text(null, "fpfd2txtMass"));
    }

    @Test
    void aboutClosesWithOkAndLoadsTheExternalEvent() throws Exception {
        Ui.start();
        Ui.click("miAbout");
        assertTrue(((JFrame) Ui.get("frmAbout")).isVisible());
        Ui.click("aboutbtnOk");
        assertFalse(((JFrame) Ui.get("frmAbout")).isVisible());

        loadExternalEvent();
        // The event loaded from file runs as event index 3.
        assertEquals(3, Ui.get(Ui.get("runoptions"), "selectedevent"));
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= (Integer) Ui.get("pcount"); i++) types.add((String) Ui.get(Ui.particle(i), "type"));
        // Index 0 is left out; the first eight particles from index 1 must come in this order.
        assertEquals(List.of("muon-", "muon+", "e-", "gamma", "pi-", "pi+", "p", "K0"), types.subList(0, 8));
    }
}
