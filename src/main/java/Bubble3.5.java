import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Bubble3 {

    static private Bubble3 bubble;
    private Runoptions runoptions;
    private Mouse mouse;
    private Plist[] plist;              // Particle List
    private P[] p;                      // Particles
    private Farbe[] colortable = new Farbe[216];
    private int pcount;                 // particle count
    static private JFrame frame;        // Main Panel

    private MyCanvas canvas;               // Canvas Panel
    private IdentifyTrackClass pnlFindParticle = new IdentifyTrackClass();
    private SingleParticleClass pnlSingleParticle;
    private SingleParticleMessage pnlSingleParticleMessage;

    private JLabel spCurrentParticle = new JLabel();
    
    private boolean runOrbitThread = false;
    private boolean runScreenThread = false;

    /*** Properties Panel ***/
    private JTextField initialpositionxtf;
    private JTextField initialpositionytf;
    private JTextField initialmomentumxtf;
    private JTextField initialmomentumytf;
    private JTextField magneticfieldtf;
    private JTextField distancesteppingtf;
    private JTextField energylosstf;

    /*** Particle Legend Panel ***/
    private static JFrame frmParticleLegend;
    private ParticleLegend pnlParticleLegend = new ParticleLegend();  

    /*** Turn off Mouse ***/
    private void turnOffMouse() {
        mouse.counter = 0;
        mouse.zoomclick = 0;
        pnlFindParticle.setVisible(false);
    }


    // Internal Class: repaints the canvas while the screen thread runs
    class RefreshScreenClass extends Thread{
        public void run() {
            try {
                while (runScreenThread) {
                    this.sleep(20);
                    canvas.repaint();
                }
            } catch (InterruptedException e) {}
        }
    }

    /*** PropertiesPanel - Run Button ***/
    private void ppRun() {
        boolean allowrun = true;
        float val;
        // Float.valueOf throws NumberFormatException on text that is not a number.
        val = Float.valueOf ( initialpositionxtf.getText()).floatValue();
        if (val < -2 || val > 2) {
            new MsgBox("Input Error","<html><body>Initial Position(x) must be<br>between -2.0m and 2.0m</body></html>");
            allowrun = false;
        } else {
            runoptions.inposx = val;
        }
        val = Float.valueOf ( initialpositionytf.getText()).floatValue();
        if (val < -1.5 || val > 1.5) {
            new MsgBox("Input Error","<html><body>Initial Position(y) must be<br>between -1.5m and 1.5m</body></html>");
            allowrun = false;
        } else {
            runoptions.inposy = val;
        }
        float valx, valy;
        valx = Float.valueOf ( initialmomentumxtf.getText()).floatValue();
        valy = Float.valueOf ( initialmomentumytf.getText()).floatValue();
        // The limit is on total momentum: (3, 4) gives 5 GeV/c.
        val = (float)Math.sqrt(valx * valx + valy * valy);
        if (val < 0.001 || val > 1000) {
            new MsgBox("Input Error","<html><body>Total Momentum must be<br>between 0.001GeV/c and 1000GeV/c</body></html>");
            allowrun = false;
        } else {
            runoptions.inmomx = valx;
            runoptions.inmomy = valy;
        }
        // Valid fields are stored even if another field fails. On failure, ppReset writes the
        // stored values back into the fields.
        if (allowrun) {
            bubble.newRun();
        } else {
            bubble.ppReset();
        }
    }
    /*** Chamber Properties panel - Apply Button ***/
    private void ppApply() {
        float val;
        val = Float.valueOf ( magneticfieldtf.getText()).floatValue();
        if (val < -1000 || val > 1000) {
            new MsgBox("Input Error","<html><body>Magnetic Field must be bewtween<br>-1000T and 1000T</body></html>");
        } else {
            runoptions.b = val;
        }
        val = Float.valueOf ( distancesteppingtf.getText()).floatValue();
        if (val < 0.000001 || val > 0.03) {
            new MsgBox("Input Error","<html><body>Distance Stepping must be bewtween<br>1.0E-5m and 0.03m</body></html>");
        } else {
            runoptions.dl = val;
        }
        val = Float.valueOf ( energylosstf.getText()).floatValue();
        if (val < 0 || val > 10) {
            new MsgBox("Input Error","<html><body>Energy Loss must be bewtween<br>0MeV/m and 10MeV/m</body></html>");
        } else {
            runoptions.dedx = val;
        }
        // This is set even when some inputs were rejected. Rewriting the fields afterwards shows
        // the values actually in effect.
        runoptions.mustrunnew = true;
        if (runoptions.selectedevent == 0) { bubble.clearScreen();}
        bubble.ppChamberReset();
    }

    private void ppChamberReset() {
        magneticfieldtf.setText   (Float.toString(runoptions.b));
        distancesteppingtf.setText(Float.toString(runoptions.dl));
        energylosstf.setText(Float.toString(runoptions.dedx));
    }

    /*** Particle Properties - Reset Button ***/
    private void ppReset() {
        initialpositionxtf.setText(Float.toString(runoptions.inposx));
        initialpositionytf.setText(Float.toString(runoptions.inposy));
        initialmomentumxtf.setText(Float.toString(runoptions.inmomx));
        initialmomentumytf.setText(Float.toString(runoptions.inmomy));
    }

    /*** Left-pad a number with zeros to the given width ***/
    private String makeString(int i, int x) {       // E.G. 054
        String tmp = new String();
        tmp = Integer.toString(i).trim();

        // Pads with zeros and never truncates. makeString(54,3) gives "054", and
        // makeString(1234,3) stays "1234".
        if (tmp.length() < x) {
            while (tmp.length() < x) {
                tmp = "0" + tmp;
            }
        }
        return tmp;
    }

    /*** Create Color Table (array of Farbe (R,G,B) with 8-bit 0 to 255 integers) ***/
    private void loadColors() {
        RandomAccessFile cin = null;
        int s = 0;
        String z = new String();
        String y = "";                   // y: 1-215 => x: 1-215 in random order
        for (int i = 1; i < 216; i++) {
            y = y + bubble.makeString (i,3);  // string y length = 215 * 3 = 645
        }

        // Random String sequence y (1:215) ==> x (1:215)
        Random rand = new Random();             // E.g.  054, 112, 165, 097, ...
        String x = "";
        // This is a random permutation. Each pass takes entry s, where s is the rounded value of
        // rand·(n−1) and n is the number of 3-digit entries left, and removes it from y. The loop
        // stops when one entry is left, which is appended afterwards.
        while (y.length() > 3) {
            s = (int) (rand.nextDouble() * (y.length()/3-1) + 0.5);
            x = x + y.substring(s * 3, s * 3 + 3);     // take 3 digits
            if ((s > 0) && (s < y.length()/3-1)) {      // remove the taken entry from y
                y = y.substring(0, s * 3) + y.substring(s * 3 + 3, y.length());
            } else if (s == 0) {
                y = y.substring(3, y.length());
            } else {
                y = y.substring(0, y.length()-3);
            }
        }
        x = x + y;                            // remaining 3 digits

        try {
            cin = new RandomAccessFile("color.tbl", "r");
            // The i-th RGB triple in the file goes to slot x[i]−1, so colours 0..214 land in
            // shuffled positions and colortable[215] is not read from the file.
            for (int i=0; i<215; i++) {
                z = x.substring(i*3,i*3+3);           // 3 digits
                s = Integer.parseInt(z) - 1;          // index 0 to 214
                int red   = (int)cin.readByte() & 0xff;    // 8-bit
                colortable[s].r = red;
                
                int green = (int)cin.readByte() & 0xff;    // 8-bit
                colortable[s].g = green;
                
                int blue  = (int)cin.readByte() & 0xff;    // 8-bit
                colortable[s].b = blue;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cin != null) {
                    cin.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        for (int i=0; i<=pcount; i++) {
            boolean foundspecialcolor = false;
            // In event 2, background particles keep their grey and do not take a table colour.
            if (runoptions.selectedevent == 2) {
                if (p[i].farbe.r == 192 && p[i].farbe.g == 192 && p[i].farbe.b == 193) {
                    foundspecialcolor = true;
                }
            }
            if (!foundspecialcolor) {
                p[i].farbe.r = colortable[i].r;
                p[i].farbe.g = colortable[i].g;
                p[i].farbe.b = colortable[i].b;
            }
            bubble.assignSpecificColorsToParticles(i);
        }
    }

    private void newRun() {
        // Threads are started only when neither is running, which prevents a second orbit or
        // refresh thread.
        if (!(runScreenThread || runOrbitThread)) {
            if (!bubble.runParticle(1)) {return;}
            bubble.clearAllListAndFields();
            if (!frmParticleLegend.isVisible()) {
                frmParticleLegend.setLocation(frame.getX()+frame.getWidth(),frame.getY());
                frmParticleLegend.setVisible(true);
            }
            if (pnlSingleParticleMessage.isDisplayed()) {
                pnlSingleParticleMessage.nextMessage();
            }
            runScreenThread = true;
            new RefreshScreenClass().start();
            runOrbitThread = true;
            new Orbit().start();
        }
    }

    private void rerun() {
        if (!(runScreenThread || runOrbitThread)) {
            if (!bubble.runParticle(0)) {return;}
            bubble.fillParticleLegend();
            runScreenThread = true;
            new RefreshScreenClass().start();
            runOrbitThread = true;
            new Orbit().start();
        }
    }

    private void Stop() {
        // These only clear the flags. Each thread leaves its loop at its next check, which for the
        // refresh thread is within about 20 ms.
        runOrbitThread = false;
        runScreenThread = false;
    }

    /*** Index of a particle in the particle list, -1 if not found ***/
    public int findParticleName(String pname) {
        int j = -1;
        // Only the first 50 plist entries are searched, so plist needs at least 50 non-null
        // entries.
        for(int i = 0; i < 50; i++) {
            if (pname.equals(plist[i].name)) {
                return i;
            }
        }
        return j;
    }

    /*** PARTICLE DECAY ***/
    public void decayParticle(int decayingparticle) {
        int jelement, kelement;
        jelement = 0;
        kelement = 0;

        // a collision partner adds its mass to the decaying particle
        if (p[decayingparticle].collideswith.length() != 0) {
            int x;
            x = findParticleName(p[decayingparticle].collideswith);
            p[decayingparticle].m = p[decayingparticle].m + plist[x].m;
        }
        int particle[] = new int[10];
        String pname = new String();
        String stackParticles = new String();

        int particlecount = 0;

        p[decayingparticle].isactive = false;     // decayed

        // split the comma separated list of decay products
        stackParticles = p[decayingparticle].decaysinto;
        // Each comma moves one product into particle[]. The array has 10 slots, so at most 10
        // products fit. particlecount ends as the index of the last product, not as the count.
        int pos;
        do {
            for (pos = 0; pos < stackParticles.length(); pos++) {
                if (stackParticles.charAt(pos) == ',') {
                    particle[particlecount] = findParticleName(stackParticles.substring(0, pos));
                    particlecount = particlecount + 1;
                    stackParticles = stackParticles.substring(pos + 1);  // advance
                    break;
                }
            }
        } while (pos != stackParticles.length());

        particle[particlecount] = findParticleName(stackParticles);  // index of the last particle

        // This flag stays set during the splits so that createParticle gives the products
        // background colour and leaves them out of the legend. It is cleared at the end.
        if (p[decayingparticle].isbackground) {
            runoptions.isbackground = true;
        }

        // Split up -----------------------
        if (particlecount != 1) {       // N body decay
            double totalmass = 0;
            for (int i = 0; i <= particlecount; i++) {
                totalmass = totalmass + plist[particle[i]].m;
            }

            // The mass excess is shared evenly. For M=10 with products of mass 1, 2 and 3,
            // totalmass is 6 and each share is 4/3 ≈ 1.333.
            float avgmassdifference = (float) ((p[decayingparticle].m - totalmass) / (double) (particlecount + 1));
            float deltamass = 0;
            // Products are peeled off one at a time. In the example, product 0 leaves the parent
            // at 10 − 1.333 − 1 ≈ 7.667, and the last two products are then split from that
            // remaining mass.
            for (int i = 0; i <= particlecount; i++) {
                if (i + 1 == particlecount) {  // last two particles
                    split(decayingparticle, particle[i], particle[i + 1]);
                    break;
                }
                // This reads p[decayingparticle].m after the previous split has replaced it with
                // the leftover mass.
                deltamass = p[decayingparticle].m - avgmassdifference - plist[particle[i]].m;
                split(decayingparticle, particle[i], -deltamass);     // negative: remaining mass of the parent
            }
        } else {    // two body decay
            split(decayingparticle, particle[0], particle[1]);
        }

        runoptions.isbackground = false;
    }


    /** Decay Momentum split up into two particles (decay or collision) ***/
    // correctionFactor is either the index of the second particle (>= 0)
    // or the negated mass left over for the parent particle (< 0)
    public void split(int parentParticle, int decayParticle1, double correctionFactor) {
        
        double[] p1 = new double[5];
        double[] p2 = new double[5];
        double mdecayparticle1, mdecayparticle2, mdecayparticle3;

        mdecayparticle1 = p[parentParticle].m;      // parent mass
        mdecayparticle2 = plist[decayParticle1].m;  // mass of the first decay particle
        if (correctionFactor < 0) {
            mdecayparticle3 = Math.abs(correctionFactor);
        } else {
            mdecayparticle3 = plist[(int) correctionFactor].m;
        }

        // energies of the decay products in the rest frame of the parent
        double E1 = 0.5 / mdecayparticle1
                * (Math.pow(mdecayparticle1, 2) + Math.pow(mdecayparticle2, 2)
                - Math.pow(mdecayparticle3, 2));
        double E2 = 0.5 / mdecayparticle1
                * (Math.pow(mdecayparticle1, 2) + Math.pow(mdecayparticle3, 2)
                - Math.pow(mdecayparticle2, 2));

        // This holds sqrt(m² + px² + py²), so alpha is that quantity over the parent mass and _x,
        // _y, _z are momentum over it.
        double p_total =
                Math.sqrt(Math.pow(p[parentParticle].m, 2) + Math.pow(p[parentParticle].p[0], 2)
                + Math.pow(p[parentParticle].p[1], 2));
        double alpha = p_total / mdecayparticle1;
        double p_t = Math.sqrt(Math.pow(p[parentParticle].p[0], 2) + Math.pow(p[parentParticle].p[1], 2));

        double beta = p_t / p_total;
        double _x = p[parentParticle].p[0] / p_total;
        double _y = p[parentParticle].p[1] / p_total;
        double _z = p[parentParticle].p[2] / p_total;

        Random rand = new Random();

        // cosTheta is uniform in [-1, 1], so emission is isotropic. sqrt never returns a negative
        // value, so the next lines give sinTheta the same sign as cosTheta.
        double cosTheta = 1 - 2 * rand.nextDouble();
        double sinTheta = Math.abs(Math.sqrt(1 - Math.pow(cosTheta, 2)));
        if (cosTheta <= 0) {
            sinTheta = -Math.abs(sinTheta);
        }
        if (cosTheta > 0) {
            sinTheta = Math.abs(sinTheta);
        }

        // Event 1 forces emission at 90 degrees in the rest frame, so p1[3] becomes 0.
        if (runoptions.selectedevent == 1) {
            sinTheta = 1;
            cosTheta = 0;
        }
        // Azimuth is uniform in 0 to 2π.
        double phi = 6.2831854 * rand.nextDouble();   // rand 0 to 1
        // Rest-frame momentum magnitude. With the numbers above, k = sqrt(4.65² − 3²) ≈ 3.55.
        double k = Math.sqrt(Math.pow(E1, 2) - Math.pow(mdecayparticle2, 2));
        p1[4] = E1;
        p1[3] = k * cosTheta;
        p1[2] = k * sinTheta * Math.sin(phi);
        p1[1] = k * sinTheta * Math.cos(phi);


        double p_decay1 = Math.sqrt(Math.pow(p[parentParticle].p[0], 2)
                + Math.pow(p[parentParticle].p[1], 2)
                + Math.pow(p[parentParticle].p[2], 2));

        double theta = Math.acos(p[parentParticle].p[2] / p_decay1);
        phi = 0;
        if (p[parentParticle].p[0] != 0) {
            phi = Math.atan((double) p[parentParticle].p[1] / (double) p[parentParticle].p[0]);
        } else {
            if (p[parentParticle].p[1] > 0) {
                phi = 1.57079635;
            } else {
                phi = 4.71238905;
            }
        }
        if (p[parentParticle].p[0] < 0) {
            phi = phi + 3.1415927;
        }
        if (p[parentParticle].p[0] >= 0 && p[parentParticle].p[1] < 0) {
            phi = 6.2831854 + phi;
        }

        // boost into the lab frame along the parent momentum
        double r = _x * p1[1] + _y * p1[2] + _z * p1[3];
        // The boost uses velocity (_x, _y, _z) and factor alpha; the variable named gamma is the
        // coefficient added along that velocity, not the Lorentz factor.
        double gamma = (alpha - 1) * r / Math.pow(beta, 2) + alpha * E1;
        p1[4] = alpha * (E1 + r);
        p1[3] = gamma * _z + p1[3];
        p1[2] = gamma * _y + p1[2];
        p1[1] = gamma * _x + p1[1];

        // p2 is the parent's four-momentum minus p1, so energy and momentum are conserved between
        // the two products.
        p2[4] = p_total - p1[4];
        p2[3] = p[parentParticle].p[2] - p1[3];
        p2[2] = p[parentParticle].p[1] - p1[2];
        p2[1] = p[parentParticle].p[0] - p1[1];

        bubble.createParticle(
                decayParticle1, (float)p1[1], (float) (p1[2]), (float)p1[3],
                p[parentParticle].x[0], p[parentParticle].x[1], p[parentParticle].x[2]);

        // A non-negative correctionFactor creates a second particle. A negative one keeps the
        // parent alive with the leftover momentum and the mass -correctionFactor.
        if (correctionFactor >= 0) {
            bubble.createParticle(
                    (int)correctionFactor, (float)p2[1], (float) (p2[2]), (float)p2[3],
                    p[parentParticle].x[0], p[parentParticle].x[1], p[parentParticle].x[2]);

        } else {
            p[parentParticle].p[0] = (float) (p2[1]);
            p[parentParticle].p[1] = (float) (p2[2]);
            p[parentParticle].p[2] = (float) (p2[3]);
            p[parentParticle].m    = (float)-correctionFactor;
        }
    }

    /*** Create Particle (two versions) ***/
    public void createParticle(int j, float px, float py, float x, float y) {
        bubble.createParticle(j, px, py, 0, x, y, 0);
    }

    public void createParticle(int j, float px, float py, float pz, float x, float y, float z) {
        int i;
        float deltaAhead = 0.0f;
        String dname = new String();
        String colDecayNames = new String();
        double prob_i = 0;
        double prob = 0;
        Random rand = new Random();

        pcount = pcount + 1;                // Increase Particle Count
        p[pcount].type = plist[j].name;     // name
        p[pcount].isactive = true;          // active
        p[pcount].q = plist[j].q;           // charge
        p[pcount].m = plist[j].m;           // mass
        p[pcount].makespath = plist[j].makespath;

        // special case for Higgs
        if (p[pcount].type.equals("Higgs")) {
            // The Higgs ignores px/py. It gets |p| = sqrt(E² − m²) in a random x-y direction with
            // pz = 0.
            double higgsenergy = bubble.getHiggsEnergy();
            double k = Math.sqrt(higgsenergy * higgsenergy - p[pcount].m * p[pcount].m);
            double phi = rand.nextDouble() * 2 * (float) Math.PI;
            p[pcount].p[0] = (float) (k * Math.cos(phi));
            p[pcount].p[1] = (float) (k * Math.sin(phi));
            p[pcount].p[2] = 0;
        } else if (p[pcount].type.equals("bh")) {
            p[pcount].m = p[pcount].m + (float)bubble.getBlackHoleMassAddition();
            p[pcount].p[0] = 0.01f;
            p[pcount].p[1] = 0.01f;
            p[pcount].p[2] = 0.01f;
        } else {       // Normal
            p[pcount].p[0] = px;
            p[pcount].p[1] = py;
            p[pcount].p[2] = pz;
        }
        p[pcount].x[0] = x;                 // position
        p[pcount].x[1] = y;
        p[pcount].x[2] = z;
        p[pcount].dtraveled = 0;            // distance traveled
        // The starting momentum and position are stored separately so a replay can restart from
        // them.
        p[pcount].repp[0] = p[pcount].p[0]; // replay momentum
        p[pcount].repp[1] = p[pcount].p[1];
        p[pcount].repp[2] = p[pcount].p[2];
        p[pcount].repx[0] = x;              // replay position
        p[pcount].repx[1] = y;
        p[pcount].repx[2] = z;
        p[pcount].collideswith = "";
        if (!(runoptions.isbackground)) {    // Normal Particles
            // Modulo 213 keeps the index in 0..212 however many particles are created.
            // assignSpecificColorsToParticles may then replace the colour.
            p[pcount].farbe.r = colortable[(pcount%213)].r;
            p[pcount].farbe.g = colortable[(pcount%213)].g;
            p[pcount].farbe.b = colortable[(pcount%213)].b;
            bubble.assignSpecificColorsToParticles(pcount); // overwrite the above
        } else {                  // Background Particles (192, 192, 193)
            p[pcount].farbe.r = 192;
            p[pcount].farbe.g = 192;
            p[pcount].farbe.b = 193;
        }
        p[pcount].isbackground = runoptions.isbackground;

        String prefix;
        if (p[pcount].makespath) {
            prefix = "   --------   ";
        } else {
            prefix = "                 ";
        }
        if (!runoptions.isbackground) {
            pnlParticleLegend.addParticle(prefix + p[pcount].type + " (m = " + Float.toString(p[pcount].m)+ ")",
                    p[pcount].farbe.r, p[pcount].farbe.g , p[pcount].farbe.b);
        }

        // pick a decay channel ("prob,products;prob,products;...") until a possible one is found
        do {
            prob_i = rand.nextDouble() * 100;
            colDecayNames = plist[j].candecayinto;
            if (colDecayNames.equals("")) {
                p[pcount].decaysinto = "";  // nothing
                p[pcount].decaylength = -1;
                return;
            }
            do {
                for (i = 0; i < colDecayNames.length(); i++) {
                    if (colDecayNames.charAt(i) == ';') {
                        dname = colDecayNames.substring(0, i);
                        colDecayNames = colDecayNames.substring(i + 1);
                        break;
                    }
                }
                // With no ';' left this is the last channel. prob_i is set to 0 so that channel is
                // taken whenever it is reached.
                if (i == colDecayNames.length()) {
                    prob_i = 0;
                    dname = colDecayNames;
                }
                for (i = 0; i < colDecayNames.length(); i++) {
                    if (colDecayNames.charAt(i) == ',') {
                        prob = Double.valueOf (dname.substring(0, i));
                        dname = dname.substring(i + 1);
                        break;
                    }
                }
                if (prob >= prob_i) {
                    p[pcount].decaysinto = dname;
                    if (bubble.decayIsPossible(pcount, p[pcount].decaysinto)) {
                        // The decay length is exponential: −(E/m)·decaylength·ln(1−u). For m=1 and
                        // p=(0.75,0,0), E/m is 1.25, and u=0.5 gives about 0.866·decaylength.
                        deltaAhead = (float) (-1
                                * (Math.sqrt(Math.pow((double) (p[pcount].m), 2)
                                + Math.pow((double) (px), 2)
                                + Math.pow((double) (py), 2)
                                + Math.pow((double) (pz), 2))
                                / (double) (p[pcount].m))
                                * plist[j].decaylength * Math.log(-1 * rand.nextDouble() + 1));

                        p[pcount].decaylength = deltaAhead;
                        return;
                    }
                    // If the chosen channel is impossible, the whole draw is repeated. This only
                    // ends once some channel passes decayIsPossible.
                    break;              // not possible: draw a new random number
                }
                prob_i = prob_i - prob;
            } while (true);
        } while (true);
    }

    /*** Prepare a replay (0) or a new run (1) ***/
    public boolean runParticle(int r) {
        switch (r) {
            case 0: {     // Replay
                // A replay is refused after chamber settings change, because ppApply sets
                // mustrunnew.
                if (!runoptions.mustrunnew) {
                    bubble.clearScreen();  // particle paths
                    runoptions.replay = true;
                    pnlParticleLegend.clearPanel();
                    return true;
                }

                new MsgBox("Alert","New Run Requried!");
                return false;
            }
            case 1: {     // New run
                // A new run resets the zoom scale to 200 and the origin to 0,0.
                runoptions.mustrunnew = false;
                runoptions.scaled = 200;
                runoptions.replay = false;
                runoptions.x0 = 0;          // default origin
                runoptions.y0 = 0;
                bubble.clearScreen();
                pnlParticleLegend.clearPanel();
                return true;

            }
            default:
                break;
        }
        return true;
    }

    /*** Single Particle marker and stop of the threads when no particle is active ***/
    public void checkForActiveParticles() {
        if (runoptions.selectedevent == 0) {
            int x,y;
            // The marker sits on the side the track bends away from. For b=1, q=+1, scaled=200 and
            // origin 0, this gives x=200, and y=1.4·200+300=580.
            x = (int)(-1.0f * Math.signum(runoptions.b*plist[pnlSingleParticle.getListIndex()].q)*runoptions.scaled+runoptions.x0+400f);
            y = (int)(1.4 * runoptions.scaled + runoptions.y0 + 300);
            bubble.setGraphics("arrow","blue",x,y,0.0f,"",x,y-40);

            Insets insets = canvas.getInsets();

            spCurrentParticle.setText(pnlSingleParticle.getListItem(pnlSingleParticle.getListIndex()));
            spCurrentParticle.setBounds(x+10+insets.left, y-10+insets.top, 100,16);
            spCurrentParticle.setVisible(true);
        }

        // The loop stops at the first active particle. The threads are stopped only when index
        // pcount is reached with every particle inactive.
        for (int  j = 0; j <= pcount; j++) {
            if (p[j].isactive) { break; }  // found something active, break
            if (j == pcount) {          // all particles inactive
                runOrbitThread  = false;
                runScreenThread = false;
            }
        }
    }

}
