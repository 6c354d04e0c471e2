import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class Bubble3 {
    /**
     * Static so the inner handler classes can reach the running instance.
     */
    private static Bubble3 bubble;
    private Mouse mouse;
    private Plist[] plist;
    /**
     * Holds the two corners of the zoom rectangle: x1, y1 and x2, y2.
     */
    private MyZoom zoom = new MyZoom();
    private MyCanvas canvas;
    private MyMouseHandler hMouse = new MyMouseHandler();
    private JPanel event;
    private JTextField fpfdtxtRestmass;
    private JTextField fpfd2txtMass;

    class IdentifyTrackClass extends JPanel {
        public JLabel lblFpType = new JLabel("Lambda");
        public IdentifyTrackClass() {
            setLayout(null);

            lblFpType.setOpaque(false);
            lblFpType.setBorder(BorderFactory.createLineBorder(Color.black));
            add(lblFpType);

            Insets thisInsets = this.getInsets();

            lblFpType.setBounds(thisInsets.left, thisInsets.top, 50, 20);
        }
        /**
         * The arrow tip is drawn at (60, 30) inside this 61 by 31 panel, so it lands at (x + 60, y
         * + 30) in the canvas content area.
         */
        public void moveTo(int x, int y) {
            Insets insets = canvas.getInsets();

            setBounds(x + insets.left, y + insets.top, 61, 31);
        }
        public void setText(String item) {
            lblFpType.setText(item);
        }

        /**
         * The three lines are a shaft from the label corner and a two-stroke head. The panel
         * bounds must stay at least 61 by 31 or the tip is clipped.
         */
        public void paintComponent(Graphics g) {
            g.drawLine(50, 20, 60, 30);
            g.drawLine(60, 30, 57, 30);
            g.drawLine(60, 30, 60, 27);
        }
    }

    class SingleParticleMessage extends JPanel {
        // 0 Click `New Run`
        // 1 Click on the track
        // 2 Change momentum choose new button
        // 3 Change particle choose new button
        private int counter = 0;
        private JLabel Message;
        public SingleParticleMessage() {
            setLayout(null);
            setBackground(Color.white);
            setBorder(BorderFactory.createLineBorder(Color.black));

            Insets insets = this.getInsets();

            Message = new JLabel("Click on the new Run button to watch a particle bend in the magnetic field.");
            add(Message);
            Message.setBounds(5 + insets.left, 5 + insets.top, 500, 48);
        }
        /**
         * Each call shows the text for the current step and advances. After step 3 the counter is
         * 4 and later calls do nothing. After hidePanel the counter is -1, so nothing changes
         * until setCounter is called.
         */
        public void nextMessage() {
            switch (this.counter) {
                case 0:
                    Message.setText("<html><body>Click on three points on the track to fit a circle to the path of the particle. This will measure the momentum of the particle. The Value will be displayed in the Meas. p text box. Each measurement always has an error associated with it</html></body>");
                    this.counter++; break;
                case 1:
                    Message.setText("<html><body>Now change the momentum in the Set p Text field and click the New Run Button</body></html>");
                    this.counter++; break;
                case 2:
                    Message.setText("<html><body>You can see how the momentum affects the curvature since: p = q*b*r. Now change the particle type in the pull down menu to the right and click the New Run button. Here you can investigate the effects of different charges.");
                    this.counter++; break;
                case 3:
                    Message.setText("<html><body>Repeat these steps as often as you like and investigate the outcome.</body></html>");
                    this.counter++; break;
                default: break;
            }
        }
        public void setCounter(int count) {
            this.counter = count;
        }
        /**
         * Only a negative counter, as set by hidePanel, counts as hidden.
         */
        public boolean isDisplayed() {
            if (counter < 0) {
                return false;
            }
            return true;
        }
        public void hidePanel() {
            counter = -1;
            setVisible(false);
        }
    }

    class ParticleLegend extends JPanel {
        int height = 0;
        public ParticleLegend() {
            setLayout(null);
        }
        /**
         * Each label goes one 18 px row below the last. r, g and b must lie in 0 to 255, or Color
         * throws IllegalArgumentException.
         */
        public void addParticle(String name, int r, int g, int b) {

            Insets insets = this.getInsets();

            JLabel label = new JLabel(name);
            label.setForeground(new Color(r, g, b));
            add(label);
            label.setBounds(insets.left, height + insets.top, 200, 18);

            setBounds(0, 0, 200, height);

            height += 18;
        }
        /**
         * Resetting height makes the next particle start again at the top row.
         */
        public void clearPanel() {
            removeAll();
            repaint();
            this.height = 0;
        }
    }

    class SingleParticleClass extends JPanel {
        private JTextField txtSetP;
        private JTextField txtMeasuredP;
        private JTextField txtError;
        private JTextField txtRadius;
        private JComboBox comParticle;
        public SingleParticleClass() {
            setLayout(null);
            setBorder(BorderFactory.createLineBorder(Color.black));
            setBackground(Color.white);

            Insets insets = this.getInsets();

            JLabel label = new JLabel("Particle:");
            add(label);
            label.setBounds(5 + insets.left, 5 + insets.top, 100, 16);
            JLabel label1 = new JLabel("Set p (GeV/c):");
            add(label1);
            label1.setBounds(5 + insets.left, 30 + insets.top, 100, 16);
            JLabel label2 = new JLabel("Meas. p (GeV/c):");
            add(label2);
            label2.setBounds(5 + insets.left, 55 + insets.top, 100, 16);
            JLabel label3 = new JLabel("% error:");
            add(label3);
            label3.setBounds(5 + insets.left, 80 + insets.top, 100, 16);
            JLabel label4 = new JLabel("Radius (m):");
            add(label4);
            label4.setBounds(5 + insets.left, 105 + insets.top, 100, 16);

            txtSetP = new JTextField();
            txtSetP.setText("0.8");
            add(txtSetP);
            txtSetP.setBounds(100 + insets.left, 28 + insets.top, 74, 20);
            txtMeasuredP = new JTextField();
            txtMeasuredP.setEditable(false);
            add(txtMeasuredP);
            txtMeasuredP.setBounds(100 + insets.left, 53 + insets.top, 74, 20);
            txtError = new JTextField();

            txtError.setEditable(false);
            add(txtError);
            txtError.setBounds(100 + insets.left, 78 + insets.top, 74, 20);
            txtRadius = new JTextField();
            txtRadius.setEditable(false);
            add(txtRadius);
            txtRadius.setBounds(100 + insets.left, 103 + insets.top, 74, 20);
            comParticle = new JComboBox();
            comParticle.setBackground(Color.white);
            int i = 0;
            // Reads at most 50 entries of plist, so plist must be filled before this panel is
            // built, with no null entry or name before the first empty name. Setting i to 70
            // pushes it past the bound, so the first empty name ends the list and later entries
            // are skipped.
            for (; i < 50; i++) {
                if (!plist[i].name.equals("")) {
                    comParticle.addItem(plist[i].name);
                } else {
                    // an empty name ends the list
                    i=70;
                }
            }
            add(comParticle);
            comParticle.setBounds(100 + insets.left, 3 + insets.top, 74, 20);
        }
        public int getListIndex() {
            return comParticle.getSelectedIndex();
        }
        public String getListItem(int index) {
            return (String)comParticle.getItemAt(index);
        }
        /**
         * Text that is not a number gives 0.0. Float.valueOf trims spaces and also accepts "NaN"
         * and "Infinity", and those pass through unchanged.
         */
        public float getP() {
            try {
                return Float.valueOf(txtSetP.getText()).floatValue();
            } catch (NumberFormatException ne) {}
            return 0.0f;
        }
        public void setMeasuredP(float p) {
            this.txtMeasuredP.setText(Float.toString(roundMe(p)));
        }
        public void setRadius(float r) {
            this.txtRadius.setText(Float.toString(roundMe(r)));
        }
        public void setError(float r) {
            this.txtError.setText(Float.toString(roundMe(r)));
        }
        public void clear() {
            this.txtError.setText("");
            this.txtRadius.setText("");
            this.txtMeasuredP.setText("");
        }
        /**
         * Rounds to three decimals, for example 1.23456 becomes 1234.56, then 1235, then 1.235.
         * Math.round clamps values beyond the int range, so very large inputs do not keep their
         * magnitude.
         */
        private float roundMe(float num) {
            return (float) (Math.round(num * 1000f) / 1000.);
        }
    }

    class EnergyTag extends JLabel {
        public EnergyTag() {
            setBorder(BorderFactory.createLineBorder(Color.black));
            setOpaque(true);
            setBackground(Color.white);
            addMouseListener(hMouse);
        }
        /**
         * Centres a 40 by 18 label on (x, y) in canvas coordinates, so x = 100 puts its left edge
         * at 80 plus the inset. The text is cut to five characters, not rounded, so 123.456 shows
         * as "123.4".
         */
        public void setTag(int x, int y, float ETag) {

            String s = Float.toString(ETag);
            if (s.length() > 5) {
                s = s.substring(0, 5);
            }
            setText(s);

            Insets insets2 = canvas.getInsets();

            // Swing first removes a component from its old parent, so calling this again moves the
            // tag and does not add a copy.
            canvas.add(this);
            setBounds(x - 20 + insets2.left, y - 9 + insets2.top, 40, 18);
        }
    }

    class MyZoom {
        int x1;
        int y1;
        int x2;
        int y2;

        public MyZoom() {}
    }

    class MyMouseMotionHandler extends MouseMotionAdapter {
        public MyMouseMotionHandler() {}

        /**
         * While mode is 2 and one zoom click has been made, the pointer position becomes the
         * second corner of the zoom rectangle.
         */
        public void mouseMoved(MouseEvent e) {
            if ((mouse.mode == 2) && (mouse.zoomclick == 1)) {
                zoom.x2 = e.getX();
                zoom.y2 = e.getY();
            }
            if (mouse.mode == 4)
                bubble.movefindpart("move", e.getX(), e.getY());
        }
    }

    class MyKeys implements KeyListener {
        public MyKeys() {
        }
        public void keyTyped(KeyEvent e) { }
        public void keyReleased(KeyEvent e) { }
        /**
         * Enter in either mass field runs the same handler. Every other key is ignored.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if ((e.getSource() == fpfdtxtRestmass)
                        || (e.getSource() == fpfd2txtMass)) {
                    bubble.fpfdtxtRestmassEnter();
                    return;
                }
            }
        }
    }

    class MyCalorimeterCanvas extends JPanel {

        private Image pixelBuffer;
        private MemoryImageSource canvasBuffer;

        public MyCalorimeterCanvas(Image pixelBuffer,
                                             MemoryImageSource canvasBuffer) {
            this.pixelBuffer = pixelBuffer;
            this.canvasBuffer = canvasBuffer;
        }

        /**
         * newPixels pushes the current contents of the int array into the image. Without it,
         * changes to the array would not appear on repaint. The image covers the whole panel, so
         * the background is not painted first.
         */
        public void paintComponent(Graphics g) {
            canvasBuffer.newPixels();
            g.drawImage(pixelBuffer, 0, 0, null);
        }
    }

    class CalorimeterWindow extends JFrame implements ActionListener,
            MouseMotionListener, MouseListener {
        private int width;
        private int height;
        private int zoomfactor = 1;

        private int xoffset = 0;
        private int yoffset = 0;
        /**
         * Sized to match the 640 by 480 MemoryImageSource with scan length 640. Changing one size
         * without the other breaks the mapping from array index to pixel.
         */
        private int pixelFlat[] = new int[640 * 480];
        private int pixel3D[] = new int[640 * 160];

        private int mouseMoveX;
        private int mouseMoveY;

        private int xshift = 0;
        private int yshift = 0;

        private float[] grid;
        private double scale = 1;

        private boolean showEnergySelectionGrid = true;

        private int gridSizeX = 2;
        private int gridSizeY = 2;

        private int selectedPixel = 0;

        private int xGridSpacing = 15;
        private int yGridSpacing = 15;

        private int xGridSpacingFlat = 15;
        private int yGridSpacingFlat = 15;

        /**
         * Pixels use the default ARGB model, so the 0xff alpha byte keeps these colours opaque.
         */
        private int gridColor = 0xff404040;
        private int bgColor = 0xffc0c0c0;

        private SpinnerNumberModel spinModelX;
        private SpinnerNumberModel spinModelY;

        private JButton btnUpdate;

        private JButton btnZoomPlus;
        private JButton btnZoomMinus;

        private JButton btnScalePlus;
        private JButton btnScaleMinus;

        private JTextField txtEnergy;
        private JTextField txtEta;
        private JTextField txtPhi;

        private JLabel lblSensitivityScale;

        private JLabel lblPhiAxisFlat = new JLabel("\u03a6");
        private JLabel lblPhiAxisFlatMin = new JLabel("-\u03c0");
        private JLabel lblPhiAxisFlatMax = new JLabel("\u03c0");
        private JLabel lblEtaAxisFlat = new JLabel("pseudorapidity (\u03b7)");
        private JLabel lblEtaAxisFlatMin = new JLabel("-3");
        private JLabel lblEtaAxisFlatMax = new JLabel("3");

        private Insets pixelFlatCanvasInsets;

        private MemoryImageSource pixelFlatCanvasBuffer;
        private MemoryImageSource pixel3DCanvasBuffer;
        // images
        private Image pixelFlatBuffer;
        private Image pixel3DBuffer;

        private MyCalorimeterCanvas pixelFlatCanvas;
        private MyCalorimeterCanvas pixel3DCanvas;

        public CalorimeterWindow(String name, float[] energy, int energyWidth) {

            this.setTitle(name);
            this.setSize(880, 768);
            this.setLayout(null);
            this.setVisible(false);

            grid = energy;
            width = energyWidth;

            // Integer division drops any partial last row. For example, 600 cells with width 40
            // give 15 rows. A width of 0 throws ArithmeticException.
            height = grid.length / width;

            //pixelFlat
            pixelFlatCanvasBuffer =
                    new MemoryImageSource(640, 480, pixelFlat, 0, 640);
            // Animated mode is what lets newPixels in paintComponent refresh the image.
            // Full-buffer updates resend the whole array each time.
            pixelFlatCanvasBuffer.setAnimated(true);
            pixelFlatCanvasBuffer.setFullBufferUpdates(true);
            pixelFlatBuffer = Toolkit.getDefaultToolkit().createImage(
                    pixelFlatCanvasBuffer);

            //pixel3D
            pixel3DCanvasBuffer =
                    new MemoryImageSource(640, 160, pixel3D, 0, 640);
            pixel3DCanvasBuffer.setAnimated(true);
            pixel3DCanvasBuffer.setFullBufferUpdates(true);
            pixel3DBuffer = Toolkit.getDefaultToolkit().createImage(
                    pixel3DCanvasBuffer);

            //pixelFlat

            pixelFlatCanvas = new MyCalorimeterCanvas(pixelFlatBuffer,
                    pixelFlatCanvasBuffer);

            Insets insets = this.getInsets();
            // Both canvases are 640 px wide, the same as their pixel arrays.
            pixelFlatCanvas.setBounds(10 + insets.left, 245 + insets.top, 640, 480);
            pixelFlatCanvas.addMouseMotionListener(this);
            pixelFlatCanvas.addMouseListener(this);

            pixelFlatCanvasInsets = pixelFlatCanvas.getInsets();

            pixelFlatCanvas.setLayout(null);
            add(pixelFlatCanvas);

            //pixel3D
            pixel3DCanvas = new MyCalorimeterCanvas(pixel3DBuffer,
                    pixel3DCanvasBuffer);
            pixel3DCanvas.setBounds(10 + insets.left, 20 + insets.top, 640, 160);
            add(pixel3DCanvas);
            pixel3DCanvas.setLayout(null);

            // labels
            JLabel canvasLabel = new JLabel();
            canvasLabel.setText("Calorimeter Top View:");
            canvasLabel.setBounds(10 + insets.left, 222 + insets.top, 150, 20);
            canvasLabel.setVisible(true);
            add(canvasLabel);


            btnZoomPlus = new JButton("+");
            btnZoomPlus.addActionListener(this);
            btnZoomPlus.setBounds(740 + insets.left, 20 + insets.top, 50, 20);
            add(btnZoomPlus);

            btnZoomMinus = new JButton("-");
            btnZoomMinus.addActionListener(this);
            btnZoomMinus.setBounds(800 + insets.left, 20 + insets.top, 50, 20);
            add(btnZoomMinus);

            btnScalePlus = new JButton("+");
            btnScalePlus.addActionListener(this);
            btnScalePlus.setBounds(740 + insets.left, 50 + insets.top, 50, 20);
            add(btnScalePlus);

            btnScaleMinus = new JButton("-");
            btnScaleMinus.addActionListener(this);
            btnScaleMinus.setBounds(800 + insets.left, 50 + insets.top, 50, 20);
            add(btnScaleMinus);

            // Box size spinners allow 1 to 9 cells and start at 1.
            spinModelX = new SpinnerNumberModel(1, 1, 9, 1);
            JSpinner spinnerX = new JSpinner(spinModelX);
            spinnerX.setBounds(670 + insets.left, 110 + insets.top, 50, 20);
            add(spinnerX);

            spinModelY = new SpinnerNumberModel(1, 1, 9, 1);
            JSpinner spinnerY = new JSpinner(spinModelY);
            spinnerY.setBounds(753 + insets.left, 110 + insets.top, 50, 20);
            add(spinnerY);

            JLabel lblZoom = new JLabel("Zoom:");
            lblZoom.setBounds(670 + insets.left, 20 + insets.top, 100, 20);
            add(lblZoom);

            JLabel lblScale = new JLabel("Sensitivity:");
            lblScale.setBounds(670 + insets.left, 50 + insets.top, 100, 20);
            add(lblScale);

            JLabel lblGrid = new JLabel("Energy Box Size (X x Y):");
            lblGrid.setBounds(670 + insets.left, 80 + insets.top, 150, 20);
            add(lblGrid);

            JLabel lblGridX = new JLabel("x");
            lblGridX.setBounds(734 + insets.left, 110 + insets.top, 20, 20);
            add(lblGridX);

            JLabel lblEta = new JLabel("Eta:");
            lblEta.setBounds(670 + insets.left, 140 + insets.top, 100, 20);
            add(lblEta);

            JLabel lblPhi = new JLabel("Phi (radians):");
            lblPhi.setBounds(670 + insets.left, 170 + insets.top, 100, 20);
            add(lblPhi);

            JLabel lblEnergy = new JLabel("Energy (GeV):");
            lblEnergy.setBounds(670 + insets.left, 200 + insets.top, 100, 20);
            add(lblEnergy);

            txtEta = new JTextField();
            txtEta.setBounds(765 + insets.left, 140 + insets.top, 86, 20);
            txtEta.addMouseListener(this);
            add(txtEta);

            txtPhi = new JTextField();
            txtPhi.setBounds(765 + insets.left, 170 + insets.top, 86, 20);
            txtPhi.addMouseListener(this);
            add(txtPhi);

            txtEnergy = new JTextField();
            txtEnergy.setBounds(765 + insets.left, 200 + insets.top, 86, 20);
            txtEnergy.addMouseListener(this);
            add(txtEnergy);

            btnUpdate = new JButton("Transfere Values");
            btnUpdate.addActionListener(this);
            btnUpdate.setBounds(690 + insets.left, 240 + insets.top, 140, 20);


            Insets canvasInsets = pixel3DCanvas.getInsets();

            lblSensitivityScale = new JLabel("1000 GeV");
            // Right-aligned so the scale text ends at the same x whatever its length.
            lblSensitivityScale.setBounds(547 + canvasInsets.left, canvasInsets.top, 70, 20);
            lblSensitivityScale.setHorizontalAlignment(SwingConstants.RIGHT);
            pixel3DCanvas.add(lblSensitivityScale);

            JLabel lblPhiAxis = new JLabel("\u03a6");
            lblPhiAxis.setBounds(590 + canvasInsets.left, 117 + canvasInsets.top, 50, 20);
            pixel3DCanvas.add(lblPhiAxis);

            JLabel lblPhiAxisMax = new JLabel("\u03c0");
            lblPhiAxisMax.setBounds(630 + canvasInsets.left, 95 + canvasInsets.top, 50, 20);
            pixel3DCanvas.add(lblPhiAxisMax);

            JLabel lblPhiAxisMin = new JLabel("-\u03c0");
            lblPhiAxisMin.setBounds(540 + canvasInsets.left, 138 + canvasInsets.top, 50, 20);
            pixel3DCanvas.add(lblPhiAxisMin);

            JLabel lblEtaAxisMin = new JLabel("3");
            lblEtaAxisMin.setBounds(525 + canvasInsets.left, 145 + canvasInsets.top, 50, 20);
            pixel3DCanvas.add(lblEtaAxisMin);

            JLabel lblEtaAxis = new JLabel("-3");
            lblEtaAxis.setBounds(3 + canvasInsets.left, 145 + canvasInsets.top, 50, 20);
            pixel3DCanvas.add(lblEtaAxis);

            JLabel lblEta1 = new JLabel("pseudorapidity (\u03b7)");
            lblEta1.setBounds(219 + canvasInsets.left, 143 + canvasInsets.top, 150, 20);
            pixel3DCanvas.add(lblEta1);

            pixelFlatCanvas.add(lblPhiAxisFlat);
            pixelFlatCanvas.add(lblPhiAxisFlatMin);
            pixelFlatCanvas.add(lblPhiAxisFlatMax);

            pixelFlatCanvas.add(lblEtaAxisFlat);
            pixelFlatCanvas.add(lblEtaAxisFlatMin);
            pixelFlatCanvas.add(lblEtaAxisFlatMax);

            add(btnUpdate);

            // Called last, once both pixel arrays, buffers and canvases exist.
            drawPixelFlat();
            drawPixel3D();
        }
    }

}
