import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class Bubble3
{    
    /**
     * Must be set before any view is drawn, because drawing calls wavelengthToRGB through it.
     */
    private static Bubble3 bubble;
    private MyCanvas canvas;
     
    private JTextField fpfd2txtEnergy;   
    private JTextField fpfd2txtAngle;
    private JTextField fpfd2txtEta;    
        
    class MuonTag
        extends JLabel
        implements MouseListener
    {
        // stored in eta, phi, E representation
        private double eta;
        private double phi;
        private double energy;

        public MuonTag()
        {
            setBorder(BorderFactory.createLineBorder(Color.black));

            setOpaque(true);
            setBackground(Color.white);
            
            addMouseListener(this);
        }
        
        public void setTag(int x, int y, double energy, double eta, double phi)
        {
            // Text is cut to five characters, so 123.456 shows as "123.4".
            String text = Double.toString(energy);
            if(text.length() > 5)
            {
                text = text.substring(0, 5);
            }
            setText(text);
           
            Insets canvasInsets = canvas.getInsets();
            canvas.add(this);
            // A 40 × 18 label centred on (x, y), measured inside the canvas insets.
            setBounds(x - 20 + canvasInsets.left, y - 9 + canvasInsets.top, 40, 18);
          
            this.eta = eta;
            this.phi = phi;
            this.energy = energy;
        }
        
        public void mouseExited(MouseEvent e){}
        public void mouseEntered(MouseEvent e){}
        public void mouseReleased(MouseEvent e){}
        
        /**
         * Copies this tag's stored values into the fpfd2 fields as float strings.
         */
        public void mousePressed(MouseEvent e)
        {
            fpfd2txtEnergy.setText(Float.toString((float)energy));
            fpfd2txtAngle.setText(Float.toString((float)phi));
            fpfd2txtEta.setText(Float.toString((float)eta));
        }
        
        public void mouseClicked(MouseEvent e){}
    }

    class CalorimeterWindow extends JFrame implements ActionListener, MouseMotionListener,
          MouseListener
    {
        private int width;
        private int height;
        private int zoomfactor = 1;
        private int xoffset = 0;
        private int yoffset = 0;
        /**
         * Every index into these buffers assumes the 640 × 480 and 640 × 160 canvas sizes.
         */
        private int[] pixelFlat = new int[640 * 480];
        private int[] pixel3D = new int[640 * 160];

        private int mouseMoveX;
        private int mouseMoveY;

        private int xshift = 0;
        private int yshift = 0;
        /**
         * Holds width·height energies in row-major order, indexed y·width + x.
         */
        private float[] grid;
        private double scale = 1.0;

        private boolean showEnergySelectionGrid = true;
        private int gridSizeX = 2;
        private int gridSizeY = 2;

        private int selectedPixel = 0;

        private int xGridSpacing = 15;
        private int yGridSpacing = 15;
        private int xGridSpacingFlat = 15;
        private int yGridSpacingFlat = 15;

        private int gridColor = 0xff404040; // subtle grey
        private int bgColor = 0xffc0c0c0; // light grey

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

        private JLabel lblSensitivityScale; // sensitivity in visual representation

        private JLabel lblPhiAxisFlat = new JLabel("\u03a6");
        private JLabel lblPhiAxisFlatMin = new JLabel("-\u03c0");
        private JLabel lblPhiAxisFlatMax = new JLabel("\u03c0");

        private JLabel lblEtaAxisFlat = new JLabel("pseudorapidity (\u03b7)");
        private JLabel lblEtaAxisFlatMin = new JLabel("-3");
        private JLabel lblEtaAxisFlatMax = new JLabel("3");

        private Insets pixelFlatCanvasInsets;

        private MyCalorimeterCanvas pixelFlatCanvas;
        private MyCalorimeterCanvas pixel3DCanvas;

        private void drawPixel3D()
        {
            final int canvasWidth = 640;
            final int canvasHeight = 160;

            // clear the background
            for(int i = 0; i < canvasWidth * canvasHeight; i++)
            {
                pixel3D[i] = 0xffffffff;
            }

            // Shows 1000/scale truncated, so scale 8 gives "125 GeV".
            lblSensitivityScale.setText(String.valueOf((int)(1000.0 / scale)) + " GeV");

            // grid rows of the isometric floor
            for(int y = (this.height - this.height / yGridSpacing / 2 * 2 * yGridSpacing) / 2;
                y <= this.height;
                y += yGridSpacing)
            {
                // calculate isometric representation
                int b = 100 + (int)((double)(50 * y) / this.height);
                // Isometric floor: grid row y lands on canvas row b in 100..150, and each row down
                // starts 2 pixels further left. Example: y = height gives b = 150, a = 10. The
                // loop start (h − h/s/2·2·s)/2 centres the lines: height 100 and spacing 15 give
                // rows 5, 20, …, 95.
                int a = 110 - (b - 100) * 2;

                for(int c = 0; c < 520; c++)
                {
                    // With a between 10 and 110, a 520-pixel row stays within the 640-pixel width.
                    pixel3D[canvasWidth * b + a + c] = gridColor;
                }
            }
            // grid columns, slanted by the isometric projection
            for(int x = (this.width - this.width / xGridSpacing / 2 * 2 * xGridSpacing) / 2;
                x <= this.width;
                x += xGridSpacing)
            {
                int a = 110 + (int)((double)(520 * x) / this.width);
                for(int c = 0; c < 50; c++)
                {
                    // Column lines run 50 rows down from row 100, moving 2 pixels left per row to
                    // follow the slant of the floor rows.
                    pixel3D[canvasWidth * (100 + c) + a - c * 2] = gridColor;
                }
            }

            // sensitivity axis with ticks
            drawLine(630, 100, 630, 5, 0x000000, pixel3D);
            // Ticks sit every 30 pixels above floor row 100. Under the bar rule, that step is
            // 300/scale in energy.
            drawLine(625, 70, 630, 70, 0x000000, pixel3D);
            drawLine(625, 40, 630, 40, 0x000000, pixel3D);
            drawLine(625, 10, 630, 10, 0x000000, pixel3D);

            for(int y = 0; y < this.height; y++)
            {
                for(int x = 0; x < this.width; x++)
                {
                    double energy = this.grid[y * this.width + x];
                    // Bar height in pixels is energy·scale/10, truncated. Example: energy 25 at
                    // scale 1 gives 2.
                    int barHeight = (int)(energy / 10.0 * this.scale);

                    int convertedColor;
                    if(energy > 0.0)
                    {
                        // Energy maps to a wavelength starting at 440, so energy 100 at scale 1
                        // gives 462. Adding 0xff000000 supplies the opaque alpha byte.
                        convertedColor =
                                0xff000000 + Bubble3.bubble.wavelengthToRGB(energy * 0.22 * this.scale + 440.0);
                    }
                    else
                    {
                        convertedColor = bgColor;
                    }

                    // calculate isometric representation
                    int b = 100 + (int)((double)(50 * y) / this.height);
                    // Bins are 50/height rows deep and 520/width pixels wide, and +0.99 rounds up
                    // so neighbouring bins touch. Example: height 20 gives 2.5 rows, drawn as 3.
                    int binHeight = (int)((double)(50 * (y + 1)) / this.height
                                          - (double)(50 * y) / this.height + 0.99);
                    int a = 110 - (b - 100) * 2 + (int)((double)(520 * x) / this.width);
                    int binWidth = (int)((double)(520 * (x + 1)) / this.width
                                         - (double)(520 * x) / this.width + 0.99);

                    for(int y1 = 0; y1 < binHeight; y1++)
                    {
                        for(int x1 = 0; x1 < binWidth; x1++)
                        {
                            // Empty bins leave grid pixels untouched so the floor grid stays
                            // visible.
                            if(convertedColor == bgColor
                               && pixel3D[canvasWidth * (b + y1) + a + x1 - y1 * 2] == gridColor)
                            {
                                continue;
                            }

                            // stack the bar upwards according to the energy
                            for(int h = 0; h <= barHeight; h++)
                            {
                                // Bars grow upward from the floor pixel, h = 0 included, so even a
                                // zero-height bin paints one pixel. Reaching the canvas top ends
                                // the bar.
                                int row = b + y1 - h;
                                if(row < 0)
                                {
                                    break;
                                }

                                // Each bin row shifts 2 pixels left per y1, keeping the bar's
                                // footprint on the slant.
                                pixel3D[canvasWidth * row + a + x1 - y1 * 2] = convertedColor;
                            }
                        }
                    }
                }
            }

            pixel3DCanvas.repaint();
        }

        private void drawPixelFlat() // paint the ( eta, phi ) view
        {
            final int canvasWidth = 640;
            final int canvasHeight = 480;

            // clear the background
            for(int i = 0; i < canvasWidth * canvasHeight; i++)
            {
                pixelFlat[i] = 0xffffffff;
            }

            // Axis labels use the same mapping as the cells, so they follow pan and zoom.
            lblPhiAxisFlat.setBounds(325 + xshift + zoomfactor * (this.width / 2 + xoffset)
                                     + pixelFlatCanvasInsets.left,
                                     231 + yshift + zoomfactor * yoffset
                                     + pixelFlatCanvasInsets.right,
                                     50,
                                     20);
            lblPhiAxisFlatMax
                    .setBounds(325 + xshift + zoomfactor * (this.width / 2 + xoffset)
                               + pixelFlatCanvasInsets.left,
                               232 + yshift + zoomfactor * (yoffset - this.height / 2)
                               + pixelFlatCanvasInsets.right,
                               50,
                               20);
            lblPhiAxisFlatMin
                    .setBounds(325 + xshift + zoomfactor * (this.width / 2 + xoffset)
                               + pixelFlatCanvasInsets.left,
                               225 + yshift + zoomfactor * (yoffset + this.height / 2)
                               + pixelFlatCanvasInsets.right,
                               50,
                               20);

            lblEtaAxisFlat
                    .setBounds(225 + 43 + xshift + zoomfactor * (+xoffset) + pixelFlatCanvasInsets.left,
                               237 + yshift + zoomfactor * (yoffset + this.height / 2)
                               + pixelFlatCanvasInsets.right,
                               150, // text width
                               20);
            lblEtaAxisFlatMin.setBounds(313 + xshift + zoomfactor * (xoffset - this.width / 2)
                                        + pixelFlatCanvasInsets.left,
                                        245 - 7 + yshift + zoomfactor * (yoffset + this.height / 2)
                                        + pixelFlatCanvasInsets.right,
                                        50,
                                        20);
            lblEtaAxisFlatMax.setBounds(317 + xshift + zoomfactor * (xoffset + this.width / 2)
                                        + pixelFlatCanvasInsets.left,
                                        245 - 7 + yshift + zoomfactor * (yoffset + this.height / 2)
                                        + pixelFlatCanvasInsets.right,
                                        50,
                                        20);

            for(int i = 0; i < this.height; i++)
            {
                for(int j = 0; j < this.width; j++)
                {
                    double energy = grid[i * this.width + j];
                    int color;
                    if(energy > 0.0)
                    {
                        // calculates the color from the energy value
                        color = Bubble3.bubble.wavelengthToRGB(energy * 0.22 * this.scale + 440.0);
                    }
                    else
                    {
                        color = 0xffc0c0c0; // background
                    }

                    // find position in displayed calorimeter view:
                    // shift, center at x=0 and y=0 at origin
                    // and scale to zoomfactor
                    for(int j1 = 0; j1 < this.zoomfactor; j1++)
                    {
                        for(int j2 = 0; j2 < this.zoomfactor; j2++)
                        {
                            // Cell (j, i) fills zoom × zoom pixels, placed so the grid centre sits
                            // at (320, 240) before panning.
                            int posX =
                                    320 + xshift + this.zoomfactor * (j - this.width / 2 + xoffset)
                                    + j2;
                            if(posX < 0 || posX >= 640)
                            {
                                break;
                            }
                            int posY =
                                    240 + yshift + this.zoomfactor * (i - this.height / 2 + yoffset)
                                    + j1;
                            if(posY < 0 || posY >= 480)
                            {
                                break;
                            }

                            int index = posY * 640 + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + color;
                            }
                        }
                    }
                }
            }
            // Horizontal lines start at the centre row (φ = 0) and step outward. Each is drawn
            // again mirrored about the centre, so the grid is symmetric whatever the spacing.
            for(int i = this.height / 2; i <= this.height; i += yGridSpacingFlat)
            {
                for(int x = 0; x < this.width; x++)
                {
                    for(int z = 0; z < this.zoomfactor; z++)
                    {
                        int posX = 320 + this.xshift + this.zoomfactor * (x - this.width / 2 + this.xoffset) + z;
                        if(posX < 0 || posX >= 640)
                        {
                            break;
                        }

                        int posY = 240 + this.yshift + this.zoomfactor * (i - this.height / 2 + this.yoffset);
                        if(posY >= 0 && posY < 480)
                        {
                            int index = posY * 640 + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + this.gridColor;
                            }
                        }

                        // mirror grid to display whole ( phi, eta )
                        int mirrorY = 240 + this.yshift + this.zoomfactor * (this.height / 2 - i + this.yoffset);
                        if(mirrorY >= 0 && mirrorY < 480)
                        {
                            int index = mirrorY * 640 + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + this.gridColor;
                            }
                        }
                    }
                }
            }
            // The same applies to vertical lines around the centre column (η = 0).
            for(int i = this.width / 2; i <= this.width; i += xGridSpacingFlat)
            {
                for(int y = 0; y < this.height; y++)
                {
                    for(int z = 0; z < this.zoomfactor; z++)
                    {
                        int posY = 240 + this.yshift + this.zoomfactor * (y - this.height / 2 + this.yoffset) + z;
                        if(posY >= 0 && posY < 480)
                        {
                            int posX = 320 + this.xshift + this.zoomfactor * (i - this.width / 2 + this.xoffset);
                            if(posX >= 0 && posX < 640)
                            {
                                int index = posY * 640 + posX;
                                if(index >= 0 && index < canvasWidth * canvasHeight)
                                {
                                    pixelFlat[index] = 0xff000000 + this.gridColor;
                                }
                            }

                            // mirror grid to display whole ( phi, eta )
                            int mirrorX = 320 + this.xshift + this.zoomfactor * (this.width / 2 - i + this.xoffset);
                            if(mirrorX >= 0 && mirrorX < 640)
                            {
                                int index = posY * 640 + mirrorX;
                                if(index >= 0 && index < canvasWidth * canvasHeight)
                                {
                                    pixelFlat[index] = 0xff000000 + this.gridColor;
                                }
                            }
                        }
                    }
                }
            }

            // draw box around the energy selection region
            if(showEnergySelectionGrid)
            {
                // The spinners are read on every redraw, and mousePressed reuses the values stored
                // here.
                gridSizeX = spinModelX.getNumber().intValue();
                gridSizeY = spinModelY.getNumber().intValue();

                // selectedPixel is a row-major index into grid, y·width + x.
                int indexX = selectedPixel % this.width;
                int indexY = selectedPixel / this.width;

                for(int i = 0; i < this.zoomfactor * gridSizeX; i++)
                {
                    int position_x =
                            (int)(320 + this.xshift + this.zoomfactor
                            * (indexX - this.width / 2 + this.xoffset) + i);
                    int position_y =
                            (int)(240 + this.yshift + this.zoomfactor
                            * (indexY - this.height / 2 + this.yoffset));
                    int index = position_y * 640 + position_x;
                    if(position_x >= 0 && position_x < 640 && position_y >= 0 && position_y < 480)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                    // The far edge sits zoom·size − 1 pixels from the near one, so the box
                    // outlines exactly gridSizeX × gridSizeY cells. Example: zoom 2 and size 2
                    // give edges at offsets 0 and 3.
                    position_y = (int)position_y + (int)this.zoomfactor * gridSizeY -1;
                    index = position_y * 640 + position_x;
                    if(position_x >= 0 && position_x < 640 && position_y >= 0 && position_y < 480)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                }
                for(int i = 0; i < this.zoomfactor * gridSizeY; i++)
                {
                    int position_x =
                            (int)(320 + this.xshift + this.zoomfactor * (indexX - this.width / 2 + this.xoffset));
                    int position_y =
                            (int)(240 + this.yshift + this.zoomfactor
                            * (indexY - this.height / 2 + this.yoffset) + i);
                    int index = position_y * 640 + position_x;
                    if(position_x >= 0 && position_x < 640 && position_y >= 0 && position_y < 480)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                    position_x = (int)position_x + (int)this.zoomfactor * gridSizeX -1;
                    index = position_y * 640 + position_x;
                    if(position_x >= 0 && position_x < 640 && position_y >= 0 && position_y < 480)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                }
            }

            pixelFlatCanvas.repaint();
        }


        /**
         * Redraws both calorimeter views.
         */
        public void updateCalorimeter()
        {
            drawPixelFlat();
            drawPixel3D();
        }

        // listener for buttons: copy the selection to the gun, zoom and sensitivity scale
        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource() == btnUpdate)
            {
                fpfd2txtEnergy.setText(txtEnergy.getText());
                fpfd2txtAngle.setText(txtPhi.getText());
                fpfd2txtEta.setText(txtEta.getText());
            }

            if(e.getSource() == btnZoomPlus)
            {
                zoomfactor = zoomfactor * 2;
                // Doubling the shifts with the zoom keeps the point at the canvas centre fixed.
                // Screen x = 320 + xshift + zoom·u, so when xshift + zoom·u is 0, it stays 0 after
                // both double.
                xshift = xshift * 2;
                yshift = yshift * 2;

                drawPixelFlat();
            }
            // The zoomfactor > 1 check keeps it at least 1, which mouseMoved divides by. Halving
            // an odd shift truncates, moving the view by up to one pixel. Only the flat view uses
            // zoom and shift, so the 3D view is not redrawn.
            if(e.getSource() == btnZoomMinus && zoomfactor > 1)
            {
                zoomfactor = zoomfactor / 2;
                xshift = (int)(xshift / 2);
                yshift = (int)(yshift / 2);

                drawPixelFlat();
            }

            if(e.getSource() == btnScalePlus)
            {
                // scale sets both bar heights and colour wavelengths, so both views are redrawn.
                scale *= 2;
                drawPixelFlat();
                drawPixel3D();
            }
            // scale starts at 1 and only doubles or halves here, so it stays a power of two no
            // smaller than 1.
            if(e.getSource() == btnScaleMinus && scale > 1)
            {
                scale /= 2;
                drawPixelFlat();
                drawPixel3D();
            }
        }

        // for energy selection
        public void mouseMoved(MouseEvent e)
        {
            if(showEnergySelectionGrid)
            {
                // Inverse of the cell-to-screen mapping in drawPixelFlat: cell = (screen − 320 −
                // shift) / zoom − offset + size/2. Java integer division truncates toward zero, so
                // points less than one cell left of or above the grid still give index 0.
                int indexX =
                        (e.getX() - 320 - this.xshift - this.zoomfactor
                        * (this.xoffset - this.width / 2))
                        / zoomfactor;
                int indexY =
                        (e.getY() - 240 - this.yshift - this.zoomfactor
                        * (this.yoffset - this.height / 2))
                        / zoomfactor;

                // An unchanged cell skips the full redraw that every mouse move would otherwise
                // cause. Positions outside the grid return below and keep the previous selection.
                if(selectedPixel == indexY * this.width + indexX)
                {
                    return; // don't repaint
                }

                if(indexX >= 0 && indexX < this.width && indexY >= 0 && indexY < this.height)
                {
                    selectedPixel = indexY * this.width + indexX;
                }
                else
                {
                    return;
                }

                drawPixelFlat();
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            if(e.getSource() == pixelFlatCanvas)
            {
                // Pans by the movement since the last event. The anchor is set only by a
                // left-button press on this canvas.
                this.xshift += e.getX() - mouseMoveX;
                this.yshift += e.getY() - mouseMoveY;
                mouseMoveX = e.getX();
                mouseMoveY = e.getY();
                drawPixelFlat();
            }
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
            // A press on any of the three fields copies all three into the fpfd2 fields.
            if(e.getSource() == txtEnergy || e.getSource() == txtPhi || e.getSource() == txtEta)
            {
                fpfd2txtEnergy.setText(txtEnergy.getText());
                fpfd2txtAngle.setText(txtPhi.getText());
                fpfd2txtEta.setText(txtEta.getText());
            }

            if(e.getButton() == MouseEvent.BUTTON1 && e.getSource() == pixelFlatCanvas)
            {
                mouseMoveX = e.getX();
                mouseMoveY = e.getY();
            }
            else
            {
                // Only a left press on the flat canvas goes on to compute the cluster.
                return;
            }

            double mom_eta;
            double mom_phi;
            double mom_energy;

            int indexX = this.selectedPixel % this.width;
            int indexY = this.selectedPixel / this.width;
            double energySum = 0.0;
            double energyInSurroundingClusterWeightedX = 0;
            double energyInSurroundingClusterWeightedY = 0;
            float partialEnergy;
            double pixelPosX;
            double pixelPosY;
            double centerX;
            double centerY;

            // The window starts at the hovered cell and extends right and down; it is not centred
            // on that cell. Cells past the grid edge are skipped. gridSizeX/Y hold the spinner
            // values as last read by drawPixelFlat.
            for(int y = 0; y < this.gridSizeY; y++)
            {
                for(int x = 0; x < this.gridSizeX; x++)
                {
                    if(indexX + x < 0 || indexX + x >= this.width || indexY + y < 0
                       || indexY + y >= this.height)
                    {
                        continue;
                    }

                    partialEnergy = this.grid[(indexY + y) * this.width + indexX + x];
                    energySum += partialEnergy;

                    energyInSurroundingClusterWeightedX += partialEnergy * x;
                    energyInSurroundingClusterWeightedY += partialEnergy * y;
                }
            }

            // find center position in grid for partial energy depositions
            if(energySum == 0)
            {
                centerX = 0.0;
                centerY = 0.0;
            }
            else
            {
                // Energy-weighted centroid within the window, in cells from its top-left corner.
                // Example: 10 at x = 0 and 30 at x = 1 give centerX = 30 / 40 = 0.75.
                centerX = (energyInSurroundingClusterWeightedX / energySum);
                centerY = (energyInSurroundingClusterWeightedY / energySum);
            }

            pixelPosX = indexX + centerX;
            pixelPosY = indexY + centerY;
            // Columns map to η in [−3, 3], and the +0.5 takes the cell centre. Example: width 60
            // and pixelPosX 29.5 give (29.5 + 0.5 − 30) / 60 · 6 = 0.
            mom_eta = (pixelPosX + 0.5 - this.width / 2) / this.width * 6.0;
            // Rows map to φ from +π at the top to −π at the bottom, and the constant is π rounded
            // to float. Example: height 40 and pixelPosY 9.5 give (20 − 10) / 40 · 2π = π/2.
            mom_phi = (this.height / 2 - pixelPosY - 0.5) / this.height * 2.0 * 3.1415927410125732;
            mom_energy = energySum;

            double m_momentum_z;
            double m_momentum_z_squared;
            double m_momentum_r;

            // longitudinal momentum from pseudorapidity: pz = E * tanh(eta)
            m_momentum_z = energySum * (Math.exp(2 * mom_eta) - 1.0) / (Math.exp(2 * mom_eta) + 1.0);

            m_momentum_z_squared = m_momentum_z * m_momentum_z;

            // Since |tanh η| < 1, E² − pz² stays positive, and the transverse momentum equals E /
            // cosh η. An empty window gives 0.
            m_momentum_r = Math.sqrt(mom_energy * mom_energy - m_momentum_z_squared);

            double px = Math.cos(mom_phi) * m_momentum_r;
            double py = Math.sin(mom_phi) * m_momentum_r;

            // The cluster values reach the fpfd2 fields only through btnUpdate or a press on one
            // of these fields.
            txtEta.setText(Float.toString((float)mom_eta));
            txtPhi.setText(Float.toString((float)mom_phi));
            txtEnergy.setText(Float.toString((float)mom_energy));
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        /**
         * Spacings must be positive, because the grid loops step by them and divide by them.
         */
        public void setGridSpacing3D(int x, int y)
        {
            xGridSpacing = x;
            yGridSpacing = y;
            drawPixel3D();
        }

        public void setGridSpacingFlat(int x, int y)
        {
            xGridSpacingFlat = x;
            yGridSpacingFlat = y;
            drawPixelFlat();
        }

        /**
         * zoomfactor must be at least 1, since mouseMoved divides by it. Unlike the zoom buttons,
         * this does not rescale the shifts.
         */
        public void setZoom(int zoomfactor)
        {
            this.zoomfactor = zoomfactor;
            drawPixelFlat();
        }

        /**
         * New sizes take effect at the next drawPixelFlat, since this method does not redraw.
         */
        public void setEnergySelectionGridSize(int x, int y)
        {
            spinModelX.setValue(new Integer(x));
            spinModelY.setValue(new Integer(y));
        }

        // steps along the line in increments of about one pixel
        private void drawLine(int x1, int y1, int x2, int y2, int color, int[] pixels)
        {
            // step ≈ 1/length, so t advances about one pixel per point. Identical endpoints give
            // an infinite step and draw only the start pixel.
            float step = (float)(1.0 / Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0)));
            for(float t = 0.0f; t <= 1.0f; t += step)
            {
                setPixel((int)(x1 + (x2 - x1) * t + 0.5), (int)(y1 + (y2 - y1) * t + 0.5), color, pixels);
            }
        }

        private void setPixel(int x, int y, int color, int[] pixels)
        {
            // There is no bounds check, so points must lie inside a 640-wide buffer. Callers pass
            // colours without alpha bits.
            pixels[y * 640 + x] = 0xff000000 + color;
        }
    }

    class MyCalorimeterCanvas extends JPanel
    {
        private Image pixelBuffer;
        private MemoryImageSource canvasBuffer;

        public MyCalorimeterCanvas(Image buffer, MemoryImageSource canvasBuffer)
        {
            this.pixelBuffer = buffer;
            this.canvasBuffer = canvasBuffer;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            // newPixels() pushes the current array contents to the image. MemoryImageSource does
            // this only when it has been set animated.
            canvasBuffer.newPixels();
            g.drawImage(pixelBuffer, 0, 0, null);
        }
    }
}
