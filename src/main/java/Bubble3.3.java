import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

public class Bubble3
{
    private static Bubble3 bubble;
    
    private Runoptions runoptions;
    private Plist[] plist;
    private P[] p;
    private int pcount;


    /*!
     * \brief List of four-particles used for invariant mass.
     */
    private Fpfd2List[] fpfd2List= new Fpfd2List[20];



    private int ctrEnergyTag = 0;
    private int ctrMuonTag = 0;

    private float[] ecal = new float[123840];
    private float[] hcal = new float[14880];

    private static JFrame frame;

    private JButton bRerun;
    private SingleParticleClass pnlSingleParticle;
    private EnergyTag[] lblEnergyTag = new EnergyTag[10];
    private MuonTag[] lblMuonTag = new MuonTag[10];
    private SingleParticleMessage pnlSingleParticleMessage;
    private JLabel spCurrentParticle =  new JLabel();
    private JLabel lblHiggsDecay = new JLabel();
    private Image pixelbuffer;

    private JButton bPpRun;
    private JTextField energylosstf;
    private ParticleLegend pnlParticleLegend = new ParticleLegend();

    private JTextField fpfd2txtAngle;
    private JTextField fpfd2txtMass;
    private JTextField fpfd2txtEnergy;
    private JTextField fpfd2txtHiggsmass;
    private JTextField fpfd2txtEta;
    private JList fpfd2lstParticles;
    private DefaultListModel fpfd2lstModel;
    CalorimeterWindow frmEcalWindow;
    CalorimeterWindow frmHcalWindow;
    
    /**
    * Saves the current drawing of the bubblechamber.
    *
    * @param fileName name of the file to save the drawing in(saves in JPEG
    *                 format)
    */
   private void saveImage(String fileName)
   {
       // These are the texts Java produces when null values are joined into a string, so no file
       // is written for them.
       if (!fileName.equals("null") && !fileName.equals("nullnull"))
       {
           System.out.println("Saved Image to " + fileName);
           try
           {
               ImageWriter writer = null;
               Iterator writers = ImageIO.getImageWritersByFormatName("jpg");

               if (writers.hasNext())
               {
                   writer = (ImageWriter) writers.next();
               }

               ImageOutputStream stream = 
                   ImageIO.createImageOutputStream(new File(fileName));

               writer.setOutput(stream);

               ImageWriteParam param =
                   new JPEGImageWriteParam(Locale.getDefault());

               // setCompressionQuality requires explicit mode to be set first. 1.0 is the highest
               // quality.
               param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               param.setCompressionQuality(1.0f);

               // The image is fixed at 800x600, and any part of pixelbuffer beyond that is cut
               // off.
               BufferedImage image = new BufferedImage(800, 600,
                   BufferedImage.TYPE_INT_RGB);

               image.getGraphics().drawImage(pixelbuffer, 0, 0, frame);
               writer.write(null, new IIOImage(image, null, null), param);
               // The stream is flushed before the writer is disposed and the stream closed.
               stream.flush();
               writer.dispose();
               stream.close();
           }
           catch (IOException ex)
           {
           }
       }
   } 
    

    /**
     * Fills the legend.
     */
    void fillParticleLegend()
    {
        String legend = new String();

        // Inclusive bound, so pcount is the index of the last particle.
        for (int i = 0; i <= pcount; i++)
        {
            // A dashed prefix marks particles that draw a path.
            if (p[i].makespath)
            {
                legend = "   --------   ";
            }
            else
            {
                legend = "                 ";
            }

            // Particles with exactly this colour are left out of the legend.
            if (p[i].farbe.r != 192 || p[i].farbe.g != 192 || 
                p[i].farbe.b != 193)
            {
                pnlParticleLegend.addParticle(legend + p[i].type + 
                    " (m = " + Float.toString(p[i].m) + ")",
                    p[i].farbe.r, p[i].farbe.g, p[i].farbe.b);
            }
        }
    }    
    

    /**
     * Clears all Lists and Textboxes and the Single Particle Panel.
     */
    private void clearAllListAndFields()
    {
        bubble.fpfdClear();
        bubble.fpfd2Clear();
        pnlSingleParticle.clear();
        pnlParticleLegend.clearPanel();
    } 


    /**
     * Removes the four particle from the two-particle-list.
     */
    private void fpfd2Remove()
    {
        int i;
        int j;
        int selectedindex = fpfd2lstParticles.getSelectedIndex();
        if (selectedindex > -1)
        {
            j = 0;
            // Shifts every entry after the selected one down one slot, keeping the array in the
            // same order as the list rows. The model row is removed only after the loop, because
            // the loop bound reads the model size.
            for (i = 0; i < fpfd2lstModel.getSize(); i++)
            {
                if (i != selectedindex)
                {
                    fpfd2List[j].energy = fpfd2List[i].energy;
                    fpfd2List[j].phi = fpfd2List[i].phi;
                    fpfd2List[j].eta = fpfd2List[i].eta;
                    fpfd2List[j].mass = fpfd2List[i].mass;

                    j++;
                }
            }
            fpfd2lstModel.remove(selectedindex);
        }
    } 
    

    /**
     * Calculates the Invariant-Mass of the four particle by adding their
     * four impulses.
     */
    private void fpfd2Calculate()
    {
        float pz = 0;                      // z-Momentum
        float pzSum = 0;                   // summed z-Momentum
        float pt = 0;                      // Tranverse Momentum
        float px = 0;                      // x-Momentum
        float py = 0;                      // y-Momentum
        float pEges = 0;                   // Gesamte Energy 
        int i = 0;

        if (fpfd2lstModel.getSize() == 0)
        {
            new MsgBox("Empty List", "No Data in List");
        }
        else
        {
            for (i = 0; i < fpfd2lstModel.getSize(); i++)
            {
                // z-Momentum is calcultated with: particle energy (e) and
                // pseudo-rapidity (eta):
                // pz= e( exp^(2*eta) -1 ) / (exp^(2*eta) +1)
                pz = fpfd2List[i].energy
                     * (float) ((Math.exp(2 * fpfd2List[i].eta) - 1) /
                     (Math.exp(2 * fpfd2List[i].eta) + 1));
                // Transverse momentum is what is left of E^2 after pz^2 and m^2. If m^2 + pz^2
                // exceeds E^2, the root is NaN.
                pt = (float) Math.sqrt(fpfd2List[i].energy * 
                     fpfd2List[i].energy - pz * pz - fpfd2List[i].mass *
                     fpfd2List[i].mass);
                px += (float) (pt * Math.cos(fpfd2List[i].phi));
                py += (float) (pt * Math.sin(fpfd2List[i].phi));
                pzSum += pz;
                pEges += fpfd2List[i].energy;
            }
 
            // M = sqrt(E^2 - |p|^2) of the summed four-vector. Two massless particles with E = 50,
            // eta = 0 and phi = 0 and pi cancel in momentum and give M = 100.
            fpfd2txtHiggsmass.setText(Float.toString((float) Math.sqrt(pEges * 
                pEges - px * px - py * py - pzSum * pzSum)));
        }
    } 


    /**
     * Add data to two-particles-list.
     */
    private void fpfd2Add()
    {
        int len = fpfd2lstModel.getSize();
        try
        {
            // Float.valueOf throws NumberFormatException for an empty field, which lands in the
            // catch below.
            float tempmass = Float.valueOf(fpfd2txtMass.getText()).floatValue();
            if (tempmass < 0 || tempmass > 500)
            {
                new MsgBox("Input Error",
                    "<html><body>Mass must be between" +
                    "<br>0Gev/c^2 and 500GeV/c^2</body></html>");
            }
            else
            {
                // The slot index is the current row count, so array slot i always matches list row
                // i. The array has 20 slots, and each slot must already hold an object.
                fpfd2List[len].energy= Float.valueOf(fpfd2txtEnergy.getText()).
                    floatValue();
                fpfd2List[len].phi = Float.valueOf(fpfd2txtAngle.getText()).
                    floatValue();
                fpfd2List[len].eta = Float.valueOf(fpfd2txtEta.getText()).
                    floatValue();
                fpfd2List[len].mass = tempmass;
                // The row is added last. If a later field fails to parse, no row is listed, and
                // the partly written slot is overwritten by the next add.
                fpfd2lstModel.addElement("E = " + fpfd2txtEnergy.getText() +
                    "; Mass = " + fpfd2txtMass.getText() +
                    "; Phi = " + fpfd2txtAngle.getText() +
                    "; Eta = " + fpfd2txtEta.getText());
            }
        }
        catch (NumberFormatException e)
        {
            new MsgBox("Empty Field",
                       "Make sure Energy, Angle and mass are given");
        }
    } 


    /**
     * Empty the entire four-particle-list.
     */
    private void fpfd2Clear()
    {
        // Only the model size is reset. The array slots keep old values, but they are read only up
        // to the model size.
        fpfd2lstModel.setSize(0);
        fpfd2txtAngle.setText("");
        fpfd2txtEnergy.setText("");
        fpfd2txtMass.setText("");
        fpfd2txtHiggsmass.setText("");
        fpfd2txtEta.setText("");
    } 

    
    /**
     * finds first occurance of a substring in a string
     * @param b  the string in which the substring will be searched
     * @param s  the substring that will be searched in the string
     * @return position of first occurence(-1= no occurence in string)
     */
    private int stringContains(String b, String s)
    {
        for (int z = 0; z < b.length() - s.length(); z++)
        {
            if (b.substring(z, s.length() + z).equals(s))
            {
                // if substring found, return the position
                return z;
            }
        }
        return -1;
    } 


    /**
     * Test if the decay of one particle into its possible decay
     * particles is even possible by comparing its mass to it's
     * possible decay partice masses
     * @param z     index of the decaying particle
     * @param names comma-separated names of the decay particles
     * @return true if the decay particles' masses fit into the energy
     */
    private boolean decayIsPossible(int z, String names)
    {
        float summasses = 0;
        int count = 0;
        // Splits names at each comma and sums the masses of all the named particles.
        while ((count = bubble.stringContains(names, ",")) > -1)
        {
            summasses += plist[bubble.
                findParticleName(names.substring(0, count))].m;
            names = names.substring(count + 1);
        }

        summasses += plist[bubble.findParticleName(names)].m;
        // Available energy is taken from the mass and the first two momentum components only. The
        // third component is not included.
        if (summasses <= (float)Math.sqrt(p[z].m * p[z].m + p[z].p[0] *
            p[z].p[0] + p[z].p[1] * p[z].p[1]))
        {
            return true;
        }

        return false;
    } 


    /**
     * Caculate the shower in the e-cal.
     *
     * @param i index of particle in particle array P[]
     */
    private void showerEcal(int i)
    {
        // Energy from momentum and mass, sqrt(p^2 + m^2), used as the deposited amount.
        double ptotal = Math.sqrt(p[i].p[0] * p[i].p[0] + p[i].p[1] *
            p[i].p[1] + p[i].p[2] * p[i].p[2] + p[i].m * p[i].m);
        double xtotal = Math.
            sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] * p[i].x[1] + p[i].x[2] *
            p[i].x[2]);
        // Polar angle of the hit position from the z axis. eta = -ln(tan(theta/2)), so theta = 90
        // degrees gives eta = 0.
        double theta = Math.acos(p[i].x[2] / xtotal);
        double etaal = -Math.log(Math.tan(theta / 2));
        double pt = Math.sqrt(p[i].p[0] * p[i].p[0] + p[i].p[1] * 
            p[i].p[1]);
        double phal = Math.acos(p[i].p[0] / pt);
        if (p[i].p[1] < 0)
        {
            phal = (2 * (float) Math.PI) - phal;
        }

        double ptxy = Math.sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] * 
            p[i].x[1]);
        // acos returns [0, pi]. Reflecting when y < 0 gives the azimuth in [0, 2pi).
        double phit = Math.acos(p[i].x[0] / ptxy);
        if (p[i].x[1] < 0)
        {
            phit = (2 * (float) Math.PI) - phit;
        }

        double phal2 = phal - phit;

        bubble.showerEcalFill(ptotal, etaal, phit);

        frmEcalWindow.updateCalorimeter();
    } 


    /**
     * Caculate a Gauss function
     *
     * @param czal_sigma standard deviation sigma
     * @return double-values gauss-function
     */
    private double mcGauss(double czal_sigma)
    {
        Random rand = new Random();
        double sigma5 = 5 * czal_sigma;   // 5*sigma as maximum
        // Returns before the loop, which would otherwise divide by zero.
        if (czal_sigma == 0)
        {
            return 0;    // singularity
        }
        double x = 0;
        double y = 0;
        // Acceptance-rejection sampling of the half-normal on [0, 5 sigma]. The random sign below
        // mirrors it into the full bell.
        do
        {
            x = rand.nextDouble() * sigma5;
            y = Math.exp(-x * x / 2 / (czal_sigma * czal_sigma));
        }
        while (!(y >= rand.nextDouble()));    // Akzeptanz-Zurückweisungs
        return Math.signum(rand.nextDouble() - 0.5) * x;    // linke oder
                                                            // rechte Hälfte
                                                            // der Glocke
    } 


    /**
     * Add the values for the e-cal.
     *
     * @param us     energy to deposit
     * @param eta4es pseudo-rapidity of the hit
     * @param phi4es azimuthal angle of the hit
     */
    private void showerEcalFill(double us, double eta4es, double phi4es)
    {
        double deleta = 0.002;    // slope of shower
        double delphi = 0.002;
        // Hits with |eta| > 3 lie outside the calorimeter and are dropped.
        if (eta4es > 3 || eta4es < -3)
        {
            return;
        }

        // Moves phi from [0, 2pi) into (-pi, pi] so that phi5 below stays within [-1, 1].
        if (phi4es > (float) Math.PI)
        {
            phi4es = phi4es - 2 * (float) Math.PI;
        }

        // Both angles are scaled to [-1, 1]. Phi is negated, so it is mirrored before it is
        // binned.
        double eta5 = eta4es / 3;
        double phi5 = -phi4es / (float) Math.PI;
        // Smears the energy with a spread of 0.25 * sqrt(us). A negative result deposits nothing.
        us = us + 0.25 * Math.sqrt(us) * mcGauss(1);
        if (us <= 0)
        {
            return;
        }

        // Each deposit is 1% of the energy, but at least 0.01, so small energies take fewer,
        // larger steps. For example, us = 0.5 gives 50 steps of 0.01.
        double le = us / 100;
        if (le < 0.01)
        {
            le = 0.01;
        }

        while (us > 0)
        {
            // Energy is laid down in steps of le. When us drops below zero, the last step is
            // shrunk to the remainder, so the steps add up to exactly the smeared energy. For
            // example, us = 250 gives le = 2.5 and 100 deposits.
            us = us - le;
            if (us < 0)
            {
                le = us + le;    // last loop remainder of le
            }
            int etaes = (int) (172 * (eta5 + bubble.mcGauss(deleta))) + 172;
            if (eta5 < 0)
            {
                etaes--;    // correct mirrored eta<0
            }
            // Phi bins run 0 to 359 for 360 bins, so with 344 eta bins the grid has 344 * 360 =
            // 123840 cells, the length of ecal. The modulo and the fix-up below keep the column in
            // range when the Gaussian spread crosses the phi = -pi/+pi seam.
            int phies = ((int) (180 * (phi5 + bubble.mcGauss(delphi))) + 180) % 360;
            if (phies < 0)
            {
                phies += 360;    // reversed values (phi<0)
            }

            if (phi5 < 0)
            {
                phies--;    // correct mirrored phi<0
            }

            // Cells are stored row by phi: index = etaBin + phiBin * 344. Without spread, eta5 =
            // 0.5 and phi5 = 0 give etaes = 258 and phies = 180, so the index is 258 + 180 * 344 =
            // 62178.
            int ecalpos = (etaes + phies * 344) % 123840;
            if (ecalpos < 0)
            {
                ecalpos += 123840;    // reversed values (phi<0)
            }

            // only eta bins inside the calorimeter get energy
            if (etaes >= 0 && etaes < 344)
            {
                ecal[ecalpos] += le;    // Calc Energy
            }
        }
    } 


    /**
     * Calculate shower in the h-cal.
     *
     * @param i index of particle in particle array P[]
     */
    private void showerHcal(int i)
    {
        double ptotal = Math.sqrt(p[i].p[0] * p[i].p[0] + p[i].p[1] *
            p[i].p[1] + p[i].p[2] * p[i].p[2] + p[i].m * p[i].m);
        double xtotal = Math.
            sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] * p[i].x[1] + p[i].x[2] *
            p[i].x[2]);
        double theta = Math.acos(p[i].x[2] / xtotal);
        double etaal = -Math.log(Math.tan(theta / 2));
        double ptxy = Math.sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] *
            p[i].x[1]);
        double phit = Math.acos(p[i].x[0] / ptxy);
        if (p[i].x[1] < 0)
        {
            phit = (2 * (float) Math.PI) - phit;
        }

        // Hadrons split their energy 23% to the ecal and 77% to the hcal, so both windows are
        // refreshed.
        bubble.showerEcalFill(ptotal * 0.23, etaal, phit);    // 23% to E-cal
        bubble.showerHcalFill(ptotal * 0.77, etaal, phit);    // 77% to H-cal

        frmHcalWindow.updateCalorimeter();
        frmEcalWindow.updateCalorimeter();
    } 


    /**
     * Add the values for the h-cal.
     *
     * @param us     energy to deposit
     * @param eta4hs pseudo-rapidity of the hit
     * @param phi4hs azimuthal angle of the hit
     */
    private void showerHcalFill(double us, double eta4hs, double phi4hs)
    {
        double deleta = 0.008;    // slope broader than e-cal
        double delphi = 0.008;
        int etaws;
        int phiws;
        int hcalpos;
        if (eta4hs > 3 || eta4hs < -3)
        {
            return;
        }

        if (phi4hs > (float) Math.PI)
        {
            phi4hs = phi4hs - 2 * (float) Math.PI;
        }

        double eta5 = eta4hs / 3;
        double phi5 = -phi4hs / (float) Math.PI;
        us = us + 1.5 * Math.sqrt(us) * mcGauss(1);    // deeper as e-cal
        if (us <= 0)
        {
            return;
        }

        double le = us / 100;
        if (le < 0.01)
        {
            le = 0.01;
        }

        while (us > 0)
        {
            us = us - le;
            if (us < 0)
            {
                le = us + le;    // last loop remainder of le
            }

            etaws = (int) (60 * (eta5 + bubble.mcGauss(deleta))) + 60;
            if (eta5 < 0)
            {
                etaws--;    // correct mirrored eta<0
            }

            // Hcal grid is 120 eta bins by 124 phi bins, so 120 * 124 = 14880 cells, the length of
            // hcal. Index = etaBin + phiBin * 120.
            phiws = ((int) (62 * (phi5 + bubble.mcGauss(delphi))) + 62) % 124;
            if (phiws < 0)
            {
                phiws += 124;    // reversed values (phi<0)
            }

            if (phi5 < 0)
            {
                phiws--;    // correct mirrored phi<0
            }

            hcalpos = (etaws + phiws * 120) % 14880;

            if (hcalpos < 0)
            {
                hcalpos += 14880;    // reversed values (phi<0)
            }

            // only eta bins inside the calorimeter get energy
            if (etaws >= 0 && etaws < 120)
            {
                hcal[hcalpos] += le;    // Calc Energy
            }

        }
    } 


    /**
     * Calculate shower in end-caps
     * @param i index
     */
    private void showerEndcaps(int i)
    {
        if (bubble.showersInEcal(i))
        {
            bubble.showerEcal(i);
        }
        if (bubble.showersInHcal(i))
        {
            bubble.showerHcal(i);
        }
    } 


    /**
     * Test if particle-decay in e-cal is possible.
     *
     * @param z index
     * @return if shower is possible in e-cal - True / False
     */
    private boolean showersInEcal(int z)
    {
        if (!(p[z].type.equals("e-") || p[z].type.equals("e+") || 
              p[z].type.equals("gamma")))
        {
            return false;
        }
        return true;
    } 


    /**
     * Test if particle-decay in h-cal is possible.
     *
     * @param z index
     * @return if shower is possible in h-cal - True / False
     */
    private boolean showersInHcal(int z)
    {
        if (!(p[z].type.equals("w-") || p[z].type.equals("w+") ||
        p[z].type.equals("pi-") || p[z].type.equals("pi+") || 
        p[z].type.equals("pi0") || p[z].type.equals("K+") ||
        p[z].type.equals("K-") || p[z].type.equals("K0") ||
        p[z].type.equals("p") || p[z].type.equals("pbar-" ) || 
        p[z].type.equals("n0") || p[z].type.equals("nbar0") ||
        p[z].type.equals("jet") || p[z].type.equals("pi")))
        {
            return false;
        }

        return true;
    } 


    /**
     * Test if a particle hits the e-, h- or muon-cal and mark it on chamber.
     * @param xval screen x position
     * @param yval screen y position
     * @param z    index of the particle
     * @return false if the particle is not in a calorimeter, otherwise true
     */
    private boolean checkForCalorimeter(int xval, int yval, int z)
    {
        int x, y;
        x = xval;
        y = yval;
        int inCal = 0;
        Random rand = new Random();
        if (bubble.showersInEcal(z))
        {
            float ptxy = (float)Math.sqrt(p[z].x[0] * p[z].x[0] + p[z].x[1] * 
                p[z].x[1]);

            // The hit counts only when the transverse distance lies in [0.93, 1). Otherwise the
            // method returns false before any tag is placed.
            if (ptxy >= 0.93 && ptxy < 1)
            {
                bubble.setGraphics("shower", "", x, y, z, "70.04");
                bubble.showerEcal(z);
                inCal = 1;
            }
            else
            {
                return false;
            }
        }

        if (bubble.showersInHcal(z))
        {
            float ptxy = (float)Math.sqrt(p[z].x[0] * p[z].x[0] + p[z].x[1] * 
                p[z].x[1]);
            if (ptxy >= 0.93 && ptxy < 1)
            {
                // varianz is 0, 1 or 2 and is put in front of "0.04".
                int varianz = (int)(rand.nextDouble() * 2.99);
                float pt = (float) Math.sqrt(p[z].p[0] * p[z].p[0] + p[z].p[1] * 
                    p[z].p[1]);
                bubble.setGraphics("shower", "", x, y, z, Integer.toString(
                    varianz) + "0.04");

                bubble.setGraphics("line", "particle", x, y, z, "",
                    (int)(x + 0.07 * runoptions.scaled * p[z].p[0] / pt), 
                    (int)(y - 0.07 * runoptions.scaled * p[z].p[1] / pt));

                bubble.setGraphics("shower", "", (int)(x + 0.07 *
                    runoptions.scaled * p[z].p[0] / pt), (int)(y - 0.07 *
                    runoptions.scaled * p[z].p[1] / pt), z, "70.15", 
                    (int)(x + 0.07 * runoptions.scaled * p[z].p[0] / pt),
                    (int)(y - 0.07 * runoptions.scaled * p[z].p[1] / pt));

                inCal = 1;
                // The hcal is filled only for non-background particles, while the ecal branch
                // above fills it for every particle.
                if (p[z].isbackground == false)
                {
                    bubble.showerHcal(z);
                }

            }
            else
            {
                return false;
            }
        }

        // Calculate the Grid and place the tags to show the energy level
        // for e-, h-cal or m-chamber
        float pt = (float) Math.sqrt(p[z].p[0] * p[z].p[0] + p[z].p[1] *
            p[z].p[1]);
        // Moves the tag 20 pixels back along the transverse momentum. Screen y grows downward, so
        // the y sign is flipped.
        x -=  (int)(20 * p[z].p[0] / pt);
        y +=  (int)(20 * p[z].p[1] / pt);

        // Muon-System
        if (p[z].x[0] >= 2 || p[z].x[0] <= -2 || p[z].x[1] >= 1.50
            || p[z].x[1] <= -1.50)
        {
            double us = Math.sqrt(p[z].p[0] * p[z].p[0] + p[z].p[1] * p[z].p[1]
                + p[z].p[2] * p[z].p[2] + p[z].m * p[z].m);
            double xtotal = Math.sqrt(p[z].x[0] * p[z].x[0] + p[z].x[1] *
                p[z].x[1] + p[z].x[2] * p[z].x[2]);
            double theta = Math.acos(p[z].x[2] / xtotal);
            double etaal = -Math.log(Math.tan(theta / 2));
            double ptxy = Math.sqrt(p[z].x[0] * p[z].x[0] + p[z].x[1] * 
                p[z].x[1]);
            double phit = Math.acos(p[z].x[0] / ptxy);
            if (p[z].x[1] < 0)
            {
                phit = (2 * (float) Math.PI) - phit;
            }

            us = us + 0.1 * Math.sqrt(us) * mcGauss(1);
            if (us < 0)
            {
                us = 0;
            }
            // At most 10 tags of each kind, matching the 10 labels in each array.
            if (ctrMuonTag < 10)
            {
                lblMuonTag[ctrMuonTag].setTag(x, y, us, etaal, phit);
                lblMuonTag[ctrMuonTag].setVisible(true);
                ctrMuonTag++;
            }
        }
        else
        {
            // Energy Tag
            if (inCal == 0)
            {
                return false;
            }
            // Only non-background particles get an energy tag
            if (p[z].isbackground == false && ctrEnergyTag < 10)
            {
                lblEnergyTag[ctrEnergyTag].setTag(x, y,
                    (float) Math.sqrt(p[z].p[0] * p[z].p[0] + p[z].p[1] *
                    p[z].p[1] + p[z].p[2] * p[z].p[2] + p[z].m * p[z].m));

                lblEnergyTag[ctrEnergyTag].setVisible(true);
                ctrEnergyTag++;
            }
        }
        return true;
    }

    /**
     * Random Higgs energy from an exponential distribution starting at 200.
     *
     * @return return value of function
     */
    private double getHiggsEnergy()
    {
        Random rand = new Random();
        float m = 0.0012f;                    // multiplier
        // Inverse-transform sampling of an exponential with rate m, cut off 5000 above the start.
        // intdouble = (1 - e^-6) / m, about 831.3. z is uniform in [0, intdouble), so the energy
        // falls in [200, 5200).
        float intdouble = -1 / m * (float)(Math.exp(-m * 5000) - 1);
        float z = (float) (rand.nextDouble() * intdouble);
        double energy = (Math.log(-m * z + 1) / -m) + 200;

        return energy;
    } 


    /**
     * Create pi-/pi+ Background Particles
     *
     * @param energy_higgs energy available for the background particles
     */
    private void createBackground(float energy_higgs)
    {
        int bpi_min = bubble.findParticleName("pi-");    // Particle List
        int bpi_plus = bubble.findParticleName("pi+");
        // The flag is true only while this loop creates particles, and it is reset afterwards.
        runoptions.isbackground = true;

        // Stops when the energy budget is used up or 50 particles exist. The last particle may
        // take the budget below zero.
        while (energy_higgs > 0 && pcount < 50)    // Max 50 Particles
        {
            float pphi, pr;
            int npi;
            Random rand = new Random();
            if (rand.nextDouble() <= 0.5)    // pi+ or pi- (randomly)
            {
                npi = bpi_plus;
            }
            else
            {
                npi = bpi_min;
            }
            // Energy is the pion mass plus a uniform 0 to 5. pr = sqrt(e^2 - m^2) is then its
            // momentum, all of it transverse since pz is passed as 0.
            float e = (float) rand.nextDouble() * 5 + plist[npi].m;
            energy_higgs -= e;
            pr = (float) Math.sqrt(e * e - plist[npi].m * plist[npi].m);
            pphi = (float) (rand.nextDouble() * 2 * (float) Math.PI); // random 0 bis 2PI
            float px = pr * (float) Math.cos(pphi);
            float py = pr * (float) Math.sin(pphi);

            bubble.createParticle(npi, px, py, 0, 0);
        }
        runoptions.isbackground = false;
    } 


    /**
     * Change the Event in Combobox.
     */
    private void changeEvent()
    {
        // Event 0 is a single particle with no energy loss. Events 1 to 3 enable reruns and use
        // dE/dx 0.1, and events 2 and 3 use field -4 instead of -2.
        switch (runoptions.selectedevent)
        {
            case 0:    // Single Particle
                bRerun.setEnabled(false);
                bPpRun.setEnabled(false);
                runoptions.bgimage = "backsingle.jpg";
                pnlSingleParticle.setVisible(true);
                energylosstf.setText("0");
                runoptions.dedx = 0;
                runoptions.b = -2;
                lblHiggsDecay.setText("Single Particle In External " +
                                               "Magnetic Field");
                break;
            case 1:
            case 2:
            case 3:
                bRerun.setEnabled(true);
                bPpRun.setEnabled(true);
                pnlSingleParticle.setVisible(false);
                if (runoptions.selectedevent == 2
                    || runoptions.selectedevent == 3)
                {
                    runoptions.bgimage = "backcms.jpg";
                    runoptions.b = -4;
                    lblHiggsDecay.setText("CMS Detector at CERN");
                }
                else
                {
                    runoptions.bgimage = "back.jpg";
                    runoptions.b = -2;
                    lblHiggsDecay.setText("K- + p --> pi- + Lambda + pi+;   "
                        + "Lambda --> pi- + p");
                }

                energylosstf.setText("0.1");
                runoptions.dedx = (float) 0.1;
                pnlSingleParticleMessage.hidePanel();
                break;
        }
        // Runs for every event value, including ones that match no case.
        bubble.ppChamberReset();
        spCurrentParticle.setVisible(false);

        runoptions.scaled = (float)200;
        runoptions.mustrunnew = true;
        bubble.clearAllListAndFields();
        bubble.clearScreen();
    } 
}
