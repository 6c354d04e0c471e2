import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.util.Random;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

public class Bubble3 {
    /**
     * Methods call each other through this reference, so it must point at the instance in use.
     */
    private static Bubble3 bubble; // reference on class itself
    private Runoptions runoptions;
    private MyCanvas canvas;

    private Circlefit circlefit = new Circlefit();
    private FpfdList[] fpfdList = new FpfdList[20];
    private IdentifyTrackClass pnlFindParticle = new IdentifyTrackClass();
    private SingleParticleClass pnlSingleParticle;
    private SingleParticleMessage pnlSingleParticleMessage;

    private Plist[] plist;
    private P[] p;

    // pixel buffer of the 800x600 image that all shapes and particle tracks are drawn into
    private int[] pixels;

    private int pcount; // highest index in the particle array

    // momentum of first particle
    private JTextField initialmomentumxtf, initialmomentumytf;

    // list of the particles to combine
    private JList fpfdlstParticles;
    private DefaultListModel fpfdlstModel;

    // text fields for the particle combination
    private JTextField fpfdtxtMomentumx, fpfdtxtMomentumy, fpfdtxtRestmass, fpfdtxtDistanceTraveled, fpfdtxtRadius, fpfdtxtRestmassAnswer, fpfdtxtLifetime;
    private JComboBox comMomenta; // particles dropdown
    private JTextField fpfd2txtMass; // mass textfield used when event 2 is selected
    private JComboBox comMomenta2;  // particles dropdown used when event 2 is selected


    // zoom and pan image
    private void zoomBackgroundImage() {
        int i, j, a, b;
        // The buffer is read and written in the same pass, so every read comes from this copy of
        // the 800*600 pixels.
        int[] pixels2 = new int[480000];
        for (i=0; i< 480000; i++) {
            pixels2[i] = pixels[i];
        }
        // source x of the left edge of the displayed area
        a = 400 - (int) (200 * (400 + runoptions.x0) / runoptions.scaled);
        // source y of the top edge of the displayed area
        b = 300 - (int) (200 * (300 + runoptions.y0) / runoptions.scaled);
        // step in the source image per screen pixel
        float s = (float) 200 / runoptions.scaled;

        // copy back values, source pixel for each destination pixel; outside the source it becomes white
        float srcx = a, srcy = b;
        // With scaled 200 and x0 0 the left edge a is 0 and the step s is 1, which gives an
        // unchanged copy. With scaled 400, a is 200 and s is 0.5, so source x 200..600 fills the
        // 800 columns at double size.
        for (i = 0; i < 600; i++) {
            srcx = a;
            for (j = 0; j < 800; j++) {
                int x = (int) srcx;
                int y = (int) srcy;
                if ((x > -1) && (x < 800) && (y > -1) && (y < 600)) {
                    pixels[i * 800 + j] = pixels2[y * 800 + x];
                } else {
                    pixels[i * 800 + j] = 0xffffffff;
                }
                srcx += s;
            }
            srcy += s;
        }
    }

    private void loadBackgroundImage() {
        Image b = Toolkit.getDefaultToolkit().getImage("pics/" + runoptions.bgimage);

        // grab the image pixels into the pixel buffer
        PixelGrabber pg = new PixelGrabber(b, 0, 0, 800, 600, pixels, 0, 800);
        // PixelGrabber writes straight into pixels with scan width 800, so the buffer needs at
        // least 800*600 entries.
        try { pg.grabPixels(); } catch (InterruptedException e) { }
    }


    private void drawGrid() {
        if (runoptions.showgrid) {
            for (float i = (float) -1.45; i <= (float) 1.5; i += 0.1F) {
                for (float j = (float) -1.95; j <= (float) 2.0; j += 0.1F) {
                    // Grid points are 0.1 units apart, mapped through the same centre, offset and
                    // scale as the rest of the drawing.
                    int i2 = 400 + (int) (runoptions.x0 + runoptions.scaled * j);
                    int j2 = 300 + (int)(runoptions.y0 + runoptions.scaled * i);
                    bubble.setPixel(i2,j2,0,0,1);
                }
            }
        }
    }

    // check if there exists a particle that passes through x,y and setup labels if yes
    private boolean checkfortrace(int x, int y) {
        int i2, j2;
        if ((y * 800 + x >= 0) && (y * 800 + x < 480000)) {
            // -1 is opaque white, the empty background, and skips the particle scan.
            if (pixels[y * 800 + x] != -1) {
                // pcount is the highest index, hence <=. Only opaque pixels can match, because
                // "mix" pixels carry alpha 0x80.
                for (i2 = 0; i2 <= pcount; i2++) {
                    // compare pixel with the color of particle i2
                    if (pixels[y * 800 + x] == (0xff000000 | p[i2].farbe.r << 16 | p[i2].farbe.g << 8 | p[i2].farbe.b)) {
                        pnlFindParticle.moveTo(x - 61, y - 31);
                        pnlFindParticle.setText(p[i2].type);
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    // search outward from xx,yy for the nearest particle track and move the particle label there
    private void movefindpart(String showorhide) {
        bubble.movefindpart(showorhide, 0, 0);
    }
    private void movefindpart(String showorhide, int xx, int yy) {
        int i=0;

        // Only "move" searches; "show" and "hide" do nothing here.
        if (!showorhide.equals("hide") && !showorhide.equals("show")) {
            if (showorhide.equals("move")) {
                // checkfortrace moves the label as a side effect, so the first hit wins. The order
                // is left, right, up, down at distance i. The last term ends the search once i
                // passes every image edge.
                while (!((xx-i  > 0   &&  xx-i   < 801  &&  yy       > 0  && yy < 601)  &&  bubble.checkfortrace((xx-i),  yy))  &&
                        !((xx+i  < 801 &&  yy > 0  &&  yy < 601) &&  bubble.checkfortrace((xx+i),  yy))  &&
                        !((xx    > 0   &&  xx   < 801  &&  yy-i > 0  && yy-i  < 601)  &&  bubble.checkfortrace(xx,     (yy-i)))  &&
                        !((xx    > 0   &&  xx   < 801  &&  yy+i < 601)                &&  bubble.checkfortrace(xx,     (yy+i)))  &&
                        ((xx+i  <= 800 ||  xx-i >= 1 ) || (yy+i  <= 600  ||  yy-i >= 1))) {
                    i++;
                }
            }
        }
    }

    private void fpfdtxtRestmassEnter() {
        int a;

        try {
            if (runoptions.selectedevent == 2) {
                Float.valueOf(fpfd2txtMass.getText()).floatValue();
            } else {
                Float.valueOf(fpfdtxtRestmass.getText()).floatValue();
            }
        } catch (NumberFormatException e) {
            if (runoptions.selectedevent == 2) {
                // Text that does not parse as a number is taken as a particle name and replaced by
                // that particle's mass. The same index selects the dropdown entry, so the dropdown
                // order must follow plist.
                a = bubble.findParticleName(fpfd2txtMass.getText());
            } else {
                a = bubble.findParticleName(fpfdtxtRestmass.getText());
            }

            if (a != -1) {
                if (runoptions.selectedevent == 2) {
                    fpfd2txtMass.setText(Float.toString(plist[a].m));
                    comMomenta2.setSelectedIndex(a);
                } else {
                    fpfdtxtRestmass.setText(Float.toString(plist[a].m));
                    comMomenta.setSelectedIndex(a);
                }
            } else {
                if (runoptions.selectedevent == 2) {
                    fpfd2txtMass.setText("Part. not Found");
                } else {
                    fpfdtxtRestmass.setText("Part. not Found");
                }
            }
        }
    }

    private void fpfdCalculate() {
        if (fpfdlstModel.getSize() == 0) {
            new MsgBox("Empty List", "No Data in List");
            return;
        }
        float a = 0;
        float b = 0;
        float c = 0;

        for (int i = 0; i < fpfdlstModel.getSize(); i++) {
            // Entries of fpfdList line up with rows of the list model, so only the first getSize()
            // entries are summed.
            a += (float) Math.sqrt(fpfdList[i].momentumX*fpfdList[i].momentumX + fpfdList[i].momentumY*fpfdList[i].momentumY + fpfdList[i].mass*fpfdList[i].mass);
            b += fpfdList[i].momentumX;
            c += fpfdList[i].momentumY;
        }
        // Invariant mass is the total energy squared minus the total momentum squared. Two
        // massless particles with P(x) +1 and -1 give E = 2 and P = 0, so the mass is 2.
        a = (float) Math.sqrt(a*a - b*b - c*c);
        fpfdtxtRestmassAnswer.setText(Float.toString(a));

        try {
            // A total momentum of zero makes the lifetime infinite. A distance that does not parse
            // leaves the previous lifetime text in place.
            a = Float.valueOf(fpfdtxtDistanceTraveled.getText()) * a / (float) (Math.sqrt(b*b + c*c) * (0.3));
            fpfdtxtLifetime.setText(Float.toString(a));
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void fpfdRemove() {
        int a = fpfdlstParticles.getSelectedIndex();
        int j = 0;

        if (a > -1) {
            // Later entries move one slot down so fpfdList stays aligned with the list rows. Field
            // values are copied because the slot objects are reused.
            for (int i = 0; i < fpfdlstModel.getSize(); i++) {
                if (i != a) {
                    fpfdList[j].momentumX= fpfdList[i].momentumX;
                    fpfdList[j].momentumY= fpfdList[i].momentumY;
                    fpfdList[j].mass= fpfdList[i].mass;
                    j++;
                }
            }
            fpfdlstModel.remove(a);
        }
    }

    private void fpfdClear() {
        fpfdlstModel.setSize(0);
        fpfdtxtMomentumx.setText("");
        fpfdtxtMomentumy.setText("");
        fpfdtxtRestmass.setText("");
        fpfdtxtDistanceTraveled.setText("");
        fpfdtxtRadius.setText("");
        fpfdtxtRestmassAnswer.setText("");
        fpfdtxtLifetime.setText("");
    }

    private void fpfdAdd() {
        // New data goes into the slot after the last row, one of the 20 entries of fpfdList.
        int a = fpfdlstModel.getSize();
        float b;

        try {
            b = Float.valueOf(fpfdtxtRestmass.getText());
            if ((b < 0) || (b > 500)) {
                new MsgBox("Input Error", "<html><body>Mass must be between<br>0Gev/c^2 and 500GeV/c^2</body></html>");
            } else {
                // Mass is stored before the momenta are parsed. If parsing fails, no row is added
                // and the slot stays beyond the list size.
                fpfdList[a].mass = b;
                fpfdList[a].momentumX= Float.valueOf(fpfdtxtMomentumx.getText());
                fpfdList[a].momentumY= Float.valueOf(fpfdtxtMomentumy.getText());
                fpfdlstModel.addElement("P(x) = " + fpfdtxtMomentumx.getText() + "; P(y) = " + fpfdtxtMomentumy.getText() + "; Mass = " + fpfdtxtRestmass.getText());
            }
        } catch (NumberFormatException e) {
            new MsgBox("Empty Field", "Make sure momentum and mass are given");
        }
    }


    // fit a circle through three points and derive the momentum from its radius
    private void doFit() {
        double x10, x12, a; // temp variables where linear equation with bisecting line has intersection with circle
        double m1, y1, m2, y2; // temp variables the linear equation to sovle
        double p1;
        double pinit; // magnitude of the initial momentum
        float measured;

        // Equal x values would divide by zero in y1, y2, m1 and m2, so the point is moved by 0.1
        // pixel first.
        if (circlefit.x[0] - circlefit.x[1] == 0) {
            circlefit.x[0] += 0.1F;
        }
        if (circlefit.x[1] - circlefit.x[2] == 0) {
            circlefit.x[1] += 0.1F;
        }

        // bisector of point 1 and 2
        y1 = ( 2*(circlefit.x[0] - circlefit.x[1]) );
        // Equal distance from both points gives 2(x0-x1)X + 2(y0-y1)Y = x0²-x1²+y0²-y1². Dividing
        // by y1 leaves X = x10 - m1*Y.
        x10 = (Math.pow(circlefit.x[0],2) - Math.pow(circlefit.x[1],2) + Math.pow(circlefit.y[0],2) - Math.pow(circlefit.y[1],2) ) / y1;
        m1 = ( circlefit.y[0] - circlefit.y[1] ) / ( circlefit.x[0] - circlefit.x[1] );  // slope of line

        // bisector of point 2 and 3
        y2 = ( 2*(circlefit.x[1] - circlefit.x[2]) );
        x12 = (Math.pow(circlefit.x[1],2) - Math.pow(circlefit.x[2],2) + Math.pow(circlefit.y[1],2) - Math.pow(circlefit.y[2],2) ) / y2;
        m2 = ( circlefit.y[1] - circlefit.y[2] ) / ( circlefit.x[1] - circlefit.x[2] );

        // gauss
        circlefit.o[1] = (float) ((x10 - x12) / (m1 - m2));
        // Each bisector has the form X = x1k - mk*Y. Setting the two equal gives the centre's Y,
        // and putting Y back into the second gives X. Collinear points make m1 equal m2, so the
        // division has a zero denominator.
        circlefit.o[0] = (float) (x12 - (circlefit.o[1] * m2));

      circlefit.r = (float) Math.sqrt(Math.pow(circlefit.x[0]-circlefit.o[0],2) + Math.pow(circlefit.y[0]-circlefit.o[1],2));
        // p = 0.3·|B|·r, with the radius converted from pixels by scaled. For example B = 1 and r
        // = 2 give 0.6.
        p1 = (Math.abs(runoptions.b) * circlefit.r / runoptions.scaled) * 0.3;

        if (Double.isNaN(p1)) {   // points not on a common circle?
            new MsgBox("Error", "Points are not on a circle");
            return;
        }

        bubble.setGraphics("cross","blue",(int) circlefit.o[0], (int) circlefit.o[1], (float) 0, "");
        bubble.setGraphics("circle","red",(int) circlefit.o[0], (int) circlefit.o[1], circlefit.r, "mix");

      // turn around if circle is drawn the wrong way.
      // For determining if p angle and circle must be reverted: sign of cross product
      a = (circlefit.y[0] - circlefit.o[1]) / (circlefit.x[0] -circlefit.o[0]);
        // The momentum is perpendicular to the radius through the first point. On screen that
        // radius has slope a, so with y pointing up it runs along (1, -a). (a, 1) scaled to length
        // p1 is at right angles to it.
        circlefit.p[1] = (float) (p1 / Math.sqrt(1 + a*a));
        circlefit.p[0] = circlefit.p[1] * (float) a;
      x10 = circlefit.x[1]-circlefit.x[0];
      y1 =  circlefit.y[1]-circlefit.y[0];
      m1 = circlefit.x[2]-circlefit.x[0];
      // The sign of (P1-P0)x(P2-P0) gives the turning sense of the three points. If the momentum
      // crossed with the first chord turns the other way, the vector is reversed. Both products
      // are truncated to int first, so magnitudes below 1 count as zero.
      if ((int)(Math.signum( (int) (x10*(circlefit.y[2]-circlefit.y[0])-m1*y1))) != (int)(Math.signum( (int) (circlefit.p[0]*y1 - x10*(0-circlefit.p[1])) ))) {
        circlefit.p[0] = -circlefit.p[0];
        circlefit.p[1] = -circlefit.p[1];
      }

        // draw arrow
      pinit = Math.sqrt(Math.pow((Float.valueOf(initialmomentumxtf.getText())),2) + Math.pow((Float.valueOf(initialmomentumytf.getText())),2));
      // The arrow is 200 pixels long when the momentum equals the initial momentum and scales with
      // that ratio. y is subtracted because screen y grows downward.
      bubble.setGraphics("arrow","blue", (int) circlefit.x[0], (int) circlefit.y[0], (float) 0, "", (int) (circlefit.x[0]+(circlefit.p[0]/pinit)*200), (int) (circlefit.y[0]-(circlefit.p[1]/pinit)*200));

      measured = (float) p1;
      fpfdtxtMomentumx.setText(Float.toString(circlefit.p[0]));
      fpfdtxtMomentumy.setText(Float.toString(circlefit.p[1]));
      fpfdtxtRadius.setText(Float.toString(circlefit.r / runoptions.scaled));
      pnlSingleParticle.setRadius(circlefit.r / runoptions.scaled);
      pnlSingleParticle.setMeasuredP(measured);
      // Relative error in percent: a measured 0.33 against 0.3 gives 10.
      pnlSingleParticle.setError(Math.abs((measured - pnlSingleParticle.getP()) * 100 / pnlSingleParticle.getP()));

      if ((runoptions.selectedevent != 0) && (runoptions.selectedevent != 1)) {
          new MsgBox("Circle Fit", "<html>P(x) = " + Float.toString(circlefit.p[0]) + " GeV / c^2"
              + "<br>P(y) = " + Float.toString(circlefit.p[1]) + " GeV / c^2"
              + "<br>Radius = " + Float.toString(circlefit.r / runoptions.scaled) + " m</html>");
      }
      if (pnlSingleParticleMessage.isDisplayed()) {
          pnlSingleParticleMessage.nextMessage();
      }
    }

    // draw one opaque pixel into the pixel buffer
   private void setPixel(int x, int y, int r, int g, int b){
     bubble.setPixel(x,y,r,g,b,"");
    }

    // draw pixel with mix color or not, screen coordinates
    private void setPixel(int x, int y, int r, int g, int b, String refreshoff) {
        // Points outside the 800x600 buffer are dropped silently.
        if ((x>-1) && (x<800) && (y>-1) && (y<600)) {
           if (refreshoff.equals("mix")) {
               // Colour components are expected in 0..255. Larger values spill into the
               // neighbouring channel.
               this.pixels[y*800+x] = 0x80000000 | r<<16 | g<<8 | b;
           } else {
               this.pixels[y*800+x] = 0xFF000000 | r<<16 | g<<8 | b;
           }
       }
    }

    // draw a shape that needs no end point
    private void setGraphics(String what, String color, int x, int y, float a, String repaint) {
        bubble.setGraphics(what, color, x, y, a, repaint, 0, 0);
    }

    // draw a shape directly into the pixel buffer
    // the float parameter means something different according to shape
    private void setGraphics(String what, String color, int x, int y, float a, String repaint, int x2, int y2) {
        int i, i2, j2;
        float r, r2;
        int rr = 0, rg = 0, rb = 0;

        try {
            // A colour that parses as a number leaves rr, rg and rb at 0, which is black.
            Float.valueOf(color).floatValue();
        } catch (NumberFormatException e) {
            if (color.equals("red")) {
              rr = 254;
              rg = 0;
              rb = 0;
            }
            if (color.equals("blue")) {
              rr = 0;
              rg = 0;
              rb = 254;
            }
            if (color.equals("gray")) {
              rr = 128;
              rg = 128;
              rb = 128;
            }
            if (color.equals("yellow")) {
              rr = 255;
              rg = 254;
              rb = 0;
            }
            // dark gray
            if (color.equals("darkgray")) {
              rr = 64;
              rg = 64;
              rb = 64;
            }
            if (color.equals("lightgray")) {
              rr = 192;
              rg = 192;
              rb = 192;
            }
            if (color.equals("black")) {
              rr = 0;
              rg = 0;
              rb = 0;
            }
            if (color.equals("particle")) {
              // For "particle", the float argument is the particle index.
              i = (int) a;
              rr = p[i].farbe.r;
              rg = p[i].farbe.g;
              rb = p[i].farbe.b;
            }
        }

        if (what.equals("cross")) {
            for (i = -3; i < 4; i++) {
                bubble.setPixel(x + i, y + i, rr, rg, rb);
                bubble.setPixel(x + i, y - i, rr, rg, rb);
            }
        }
        if (what.equals("circle")) {
             // A step of 1/(2πa) gives about one sample per pixel of circumference; radius 10
             // gives about 63 samples.
             r2 = (float) 1 / (a * 2 * (float) Math.PI);
            for (r = 0; r <= 1; r += r2) {
              bubble.setPixel(x + (int)(a * (float)Math.cos(r * 2 * (float) Math.PI)), y + (int)(a * (float)Math.sin(r * 2 * (float) Math.PI)), rr, rg, rb, repaint);
            }
        }

        if (what.equals("line")) {
            // One sample per pixel of length. A zero-length line makes the step infinite, so only
            // the start point is drawn.
            r2 = (float) (1 / (Math.sqrt(Math.pow((x-x2),2) + Math.pow((y-y2),2))));
            for (r = 0; r <= 1; r += r2) {
              bubble.setPixel((int) (x + (x2 - x)* r), (int) (y + (y2-y) * r), rr, rg, rb);
            }
        }

        if (what.equals("arrow")) {
            bubble.setGraphics("line", color, x, y, a, repaint, x2, y2);
            // (r, r2) points 6 pixels back from the tip along the line. Adding or subtracting half
            // of its perpendicular gives the two barbs. For (0,0) to (100,0) the barbs start at
            // (94,3) and (94,-3).
            r = (float) (x - x2) / (float) (Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2))) * (float) 6;
            r2 = (float) (y - y2) / (float) (Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2))) * (float) 6;
            bubble.setGraphics("line", color, (int) (x2 + r + r2 / 2), (int) (y2 + r2 - r / 2), a, repaint, x2, y2);
            bubble.setGraphics("line", color, (int) (x2 + r - r2 / 2), (int) (y2 + r2 + r / 2), a, repaint, x2, y2);
        }

        if (what.equals("bigcross")) {
            bubble.setGraphics("line", color, x - 3, y - 3, a, "norefresh", x + 4, y + 4);
            bubble.setGraphics("line", color, x - 3, y + 4, a, "norefresh", x + 4, y - 3);
        }

        // draw the magnetic field symbols
        if (what.equals("drawbfield")) {
            for (r2 = (float) -0.6; r2 <= (float) 0.7; r2 += 0.2F) {
                for (r = (float) -1.1; r <= (float) 1.2; r += 0.2F) {
                    i2 = (int) (400 + runoptions.x0 + r * runoptions.scaled);
                    j2 = (int) (300 + runoptions.y0 - r2 * runoptions.scaled);
                    // The sign of b picks circles or crosses.
                    if (runoptions.b>0) {
                        bubble.setGraphics("circle", "black", i2 + 1, j2 + 1, 2, "norefresh");
                    } else {
                        bubble.setGraphics("bigcross", "black", i2, j2, 0, "norefresh");
                    }
                }
            }
        }

        // method for showers drawing small particle paths
        if (what.equals("shower")) {
            // The repaint string carries the shower parameters. Its first character is a one-digit
            // count factor and the rest is the length in metres, so "30.5" gives nr 3 and 0.5 m.
            int nr = (Integer.valueOf(repaint.substring(0, 1)));
            r2 = Float.valueOf(repaint.substring(1, repaint.length()));
            float angle;
            if (p[(int) a].p[0] == 0) {
                if (p[(int) a].p[1] > 0) {
                    angle = (float) (Math.PI / (float) 2);
                } else {
                    angle = (float) ((3*Math.PI) / (float) 2);
                }
            } else {
                // atan covers only -π/2..π/2. When p[0] is negative the signum term adds π, so p =
                // (-1, 0) gives 0 + π = π.
                angle = (float) (Math.atan(p[(int) a].p[1] / p[(int) a].p[0]) - (float) (Math.PI / (float) 2) * (Math.signum(p[(int) a].p[0]) - 1));
            }

            r2 = r2 * runoptions.scaled;  // m -> pixel conversion
            // A new Random is made on every call, so each redraw gives a different shower.
            Random rand = new Random();
            double d1;
            // r2 is back in metres after dividing by scaled, so the loop runs about length/0.01
            // times nr. For 0.5 m and nr 3 that is about 150 strokes.
            for (r = 0; r <= (r2*nr/runoptions.scaled/0.01); r += 1) {
                float dist = (float) rand.nextDouble() * r2;
                float xx = dist * (float) Math.cos(angle);
                float yy = dist * (float) Math.sin(angle);
                float len = (float) rand.nextDouble() * r2/(float)5;  // affects size of particle shower
                float sign = (float) Math.signum(rand.nextDouble() - 0.5);  // sign is +/- 1 random
                // Shift the stroke sideways, perpendicular to the direction, by up to a fifth of
                // the shower length on a random side.
                xx = xx - sign * len * (float) Math.sin(angle);
                yy = yy + sign * len * (float) Math.cos(angle);
                // Each stroke is 0.01 m long. It is filled with parallel lines across ±0.003 m,
                // placed half a pixel apart.
                for (d1 = -0.003; d1 <= 0.003; d1 += 0.5/runoptions.scaled) {  // m to pixel conversion
                     bubble.setGraphics("line", "particle", (int) (x + xx - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - (float) (Math.cos(angle) * d1) * runoptions.scaled), a, "norefresh",
                                (int) (x + xx + 0.01 * runoptions.scaled * (float) (Math.cos(angle)) - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - 0.01 * runoptions.scaled * (float) (Math.sin(angle)) - (float) (Math.cos(angle) * d1) * runoptions.scaled));
                }
                // The float steps may stop short of 0.003, so the far edge line is drawn once
                // more.
                d1=0.003;
                     bubble.setGraphics("line", "particle", (int) (x + xx - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - (float) (Math.cos(angle) * d1) * runoptions.scaled), a, "norefresh",
                                (int) (x + xx + 0.01 * runoptions.scaled * (float) (Math.cos(angle)) - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - 0.01 * runoptions.scaled * (float) (Math.sin(angle)) - (float) (Math.cos(angle) * d1) * runoptions.scaled));

            }
        }

        // Any value other than "norefresh", including "" and "mix", repaints the canvas.
        if (!repaint.equals("norefresh")) {
            canvas.repaint();
        }
    }
}
