import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.MemoryImageSource;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Bubble3
{
  /**
   * Static handle that the inner listener classes use to call back into the running instance.
   */
  private static Bubble3 bubble;

  // Settings of the current run
  class Runoptions
  {
    public float            inposx,inposy;            // Initial position where all particles start
    public float            inmomx,inmomy;            // Initial momentum every particle gets
    public float            dedx;                     // Energy loss per step
    public float            b;                        // Magnetic field strength
    public float            dl;                       // Change in distance at each step
    public float            scaled;                   // How many times smaller than the chamber is displayed
    public float            x0,y0;                    // Center of the background picture

    /**
     * Starts true so a new run can be started before any run has happened.
     */
    public boolean          mustrunnew = true;        // new run possible
    public boolean          showgrid = true;
    public boolean          zoombackground = true;    // Enlarge background picture
    public boolean          isbackground = true;      // Show background picture
    public boolean          replay = false;           // Set to true when replay is in progress
    public boolean          hasterminated = true;

    public int              selectedevent;

    public String           bgimage = new String();   // Background image
  }

  class Mouse
  {
    public int              counter;                  // Temp. counter for mouse click
    public int              mode = 0;                 // 0=nothing 1=circle 2=zoom 3=distance 4=find particle
    /**
     * While this is 1 in zoom mode (mode 2), mouse moves keep updating the second zoom corner.
     */
    public int              zoomclick = 0;
  }

  class Distance
  {
    /**
     * The two endpoints picked for the distance measurement, index 0 and 1.
     */
    public int[]            x = new int[2];           // Used for the menu->distance finder
    public int[]            y = new int[2];

    public float            value;
  }

  class Circlefit
  {
    /**
     * The three points picked for the circle fit.
     */
    public float[]          x = new float[3];         // Used for the menu->circlefit
    public float[]          y = new float[3];

    public float[]          o = new float[2];
    public float[]          p = new float[2];
    public float            r;
  }

  class Plist
  {
    public String           name = new String();       // Name of the particle
    public String           candecayinto = new String();
    public float            m;                         // Mass
    public float            decaylength;
    public int              q;                         // Charge
    public boolean          makespath;                 // true=make a dotted dpath
  }

  class P
  {
    public float[]          x = new float[3];          // Current position of particle
    public float[]          p  = new float[3];          // Current momentum of particle
    public float[]          repx = new float[3];
    public float[]          repp  = new float[3];
    public float            m;                          // Mass
    public float            decaylength;
    public float            dtraveled;                  // Total distance traveled
    public int              q;
    public String           type = new String();         // Particle name
    public String           decaysinto = new String();
    public String           collideswith = new String();
    public boolean          isactive;                    // Used for decay
    public boolean          makespath;                   // true=make a dotted dpath
    public boolean          isbackground;                // true=draws dot in background every cycle
    public Farbe            farbe = new Farbe();         // Color of a particles dpath
  }

  class Farbe
  {
    public int              r,g,b;
  }

  class FpfdList
  {
    float                   mass;
    float                   momentumX;
    float                   momentumY;
  }
  
  class Fpfd2List
  {
    float                   mass;
    float                   phi;
    float                   energy;
    float                   eta;
  }

  // Enter in the rest mass fields starts the calculation
  class MyKeys implements KeyListener
  {
    public void keyTyped(KeyEvent e) {}

    public void keyReleased(KeyEvent e) {}

    /**
     * Only Enter is handled; other keys fall through, and the key-typed and key-released events
     * are ignored.
     */
    public void keyPressed(KeyEvent e)
    {
      // Enter in either the rest mass field or the Higgs mass field runs the same handler,
      // fpfdtxtRestmassEnter, so both dialogs share one calculation entry point.
      if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getSource() == fpfdtxtRestmass || e.getSource() == fpfd2txtMass))
      {
        // Goes through the static instance rather than the enclosing one, so this listener relies
        // on bubble being set before any key reaches these fields.
        bubble.fpfdtxtRestmassEnter();
        return;
      }
    }
  }

  private Runoptions  runoptions;
  private Distance    distance;
  private Mouse       mouse;
  private Plist       plist[];
  private P           p[];
  private Farbe[]     colortable = new Farbe[216];
  private int         pcount; // Number of particles that has been created
  private Circlefit   circlefit = new Circlefit();
  /**
   * Fixed room for 20 entries in each decay list; the arrays are sized once and never grown here.
   */
  private FpfdList[]  fpfdList = new FpfdList[20];
  private Fpfd2List[] fpfd2List = new Fpfd2List[20];
 
  class MyZoom
  {
    int x1,y1;
    int x2,y2;
  }
  /**
   * x1,y1 and x2,y2 are the two corners of the zoom rectangle; x2,y2 track the pointer while the
   * zoom is being dragged out.
   */
  private MyZoom zoom = new MyZoom();

  class MyMouseMotionHandler extends MouseMotionAdapter
  {
    /**
     * The zoom's second corner follows the pointer only in zoom mode after the first click; in
     * find-particle mode every move is forwarded as a "move" event.
     */
    public void mouseMoved(MouseEvent e)
    {
      if (mouse.mode == 2 && mouse.zoomclick == 1)
      {
        zoom.x2 = e.getX();
        zoom.y2 = e.getY();
      }
      if (mouse.mode == 4)
      {
        bubble.movefindpart("move",e.getX(),e.getY());
      }
    }
  }

  class EnergyTag extends JLabel
  {
    public EnergyTag()
    {
      setBorder(BorderFactory.createLineBorder(Color.black));
      setOpaque(true);
      setBackground(Color.white);
      addMouseListener(hMouse);
    }
    
    /**
     * Shows the energy in a 40x18 label centred on (x, y) of the canvas, shifted by the canvas
     * insets.
     */
    public void setTag(int x,int y,float energy)
    {
      String str;

      str = Float.toString(energy);
      // Cuts the text to five characters without rounding, e.g. 12.3456 becomes "12.34" and
      // 0.98765 becomes "0.987".
      if (str.length() > 5) str = str.substring(0,5);
      setText(str);
      Insets insets = canvas.getInsets();
      // The label is added to the canvas on each call before its bounds are set, because the
      // bounds are applied relative to that parent.
      canvas.add(this);
      // Offsetting by half the width and height (20, 9) puts the label's centre on the given
      // point.
      setBounds(x-20+insets.left,y-9+insets.top,40,18);
    }
  }
  private int ctrEnergyTag = 0;
  /**
   * Fixed room for 10 energy tags and 10 muon tags, with ctrEnergyTag and ctrMuonTag counting how
   * many are in use.
   */
  private EnergyTag lblEnergyTag[] = new EnergyTag[10];
  private int ctrMuonTag = 0;
  private MuonTag lblMuonTag[] = new MuonTag[10];

  class IdentifyTrackClass extends JPanel
  {
    public JLabel lblFpType;

    /**
     * The panel holds a 50x20 label in its top-left corner, and paintComponent draws an arrow from
     * that label's lower-right corner.
     */
    public IdentifyTrackClass()
    {
      lblFpType = new JLabel("Lambda");

      // With no layout manager, the setBounds calls alone decide where the label and this panel
      // appear.
      setLayout(null);
      lblFpType.setOpaque(false);
      lblFpType.setBorder(BorderFactory.createLineBorder(Color.black));
      add(lblFpType);

      Insets insets = getInsets();
      lblFpType.setBounds(insets.left,insets.top,50,20);
    }

    /**
     * Sets the panel to 61x31 at (x, y) plus the canvas insets, so the arrow tip drawn at (60,30)
     * lands at x+60, y+30.
     */
    public void moveTo(int x,int y)
    {
      Insets insets = canvas.getInsets();
      setBounds(x + insets.left,y + insets.top,61,31);
    }

    public void setText(String str)
    {
      lblFpType.setText(str);
    }

    /**
     * Draws a line from the label's corner (50,20) to (60,30), and two short strokes back from
     * (60,30) form the arrowhead.
     */
    public void paintComponent(Graphics g)
    {
      g.drawLine(50,20,60,30);
      g.drawLine(60,30,57,30);
      g.drawLine(60,30,60,27);
    }
  }
  private IdentifyTrackClass pnlFindParticle = new IdentifyTrackClass();

  private SingleParticleClass pnlSingleParticle;

  private SingleParticleMessage   pnlSingleParticleMessage;
  private JLabel                  spCurrentParticle = new JLabel();
  private JLabel                  lblHiggsDecay = new JLabel();

  // Main window elements:
  private JPanel                  buttons;
  private MyCanvas                canvas;
  private JButton                 bNewRun;
  private JButton                 bRerun;
  private JButton                 bStop;
  private JButton                 bShuffleColors;

  private MemoryImageSource       canvasbuffer;
  private Image                   pixelbuffer;
  private int[]                   pixels;

  // Menu elements:
  private JMenuBar        bar;
  private JMenu           fileMenu;
  private JMenuItem         miProperties;
  private JMenuItem         miSaveImage;
  private JMenuItem         miQuit;
  private JMenu           mouseMenu;
  private JMenuItem         miCirclefit;
  private JMenuItem         miZoom;
  private JMenuItem         miDistance;
  private JMenuItem         miAngle;
  private JMenu           analysisMenu;
  private JMenuItem         miIdentifyTrack;
  private JMenuItem         miFindParticleFromDecay;
  private JMenu           aboutMenu;
  private JMenuItem         miParticleLegend;
  private JMenuItem         miViewSupportedParticles;
  private JMenuItem         miAbout;

  // Constants:
  private final static int  lengthOfParticleList = 50;
  private final static int  maxNumberOfParticles = 1000;
  /**
   * Event kind codes; each must stay distinct because the run type is told apart by these values
   * alone.
   */
  private final static int  LAMBDADECAY = 1;
  private final static int  SINGLEPARTICLE = 0;
  private final static int  HIGGSDECAY = 2;
  private final static int  EXTERNALDATA = 3;
  private boolean           external = false;
  private float[]           ecal = new float[123840];
  private float[]           hcal = new float[14880];
  /**
   * PI kept as a float so angle arithmetic stays in float without casting Math.PI.
   */
  private final static float    PI = (float)3.14159265;

  private static JFrame frame;

  // Threads:
  private boolean   runOrbitThread = false;
  private boolean   runScreenThread = false;

  // Interfaces:
  private ActionListener hNewRun;
  private ActionListener hRerun;
  private ActionListener hStop;
  private ActionListener hButtons;
  private ActionListener hMenubar;
  private MyMouseHandler hMouse = new MyMouseHandler();
  private MyMouseMotionHandler hMouseMotion = new MyMouseMotionHandler();
  private MyKeys hMyKeys = new MyKeys();

  // Properties dialog
  private static JFrame frmProperties;
  private JTabbedPane tabbedPane;
  private JPanel      event;
  private JLabel      selectcollisions;
  private JComboBox   selectcollisionschoices;
  private JLabel      initialpositionx;
  private JTextField  initialpositionxtf;
  private JLabel      initialpositiony;
  private JTextField  initialpositionytf;
  private JLabel      initialmomentumx;
  private JTextField  initialmomentumxtf;
  private JLabel      initialmomentumy;
  private JTextField  initialmomentumytf;
  private JButton     bPpRun;
  private JButton     bPpReset;
  private JPanel      chambersettings;
  private JLabel      magneticfield;
  private JTextField  magneticfieldtf;
  private JLabel      distancestepping;
  private JTextField  distancesteppingtf;
  private JLabel      energyloss;
  private JTextField  energylosstf;
  private JButton     bPpApply;
  private JButton     bPpChamberReset;

  // The supported particles dialog
  private static JFrame frmSupportedParticles;
  private JScrollPane   spScrollPane;
  private JTextArea     spTextArea = new JTextArea();

  // The particle legend dialog
  private static JFrame frmParticleLegend;
  private ParticleLegend pnlParticleLegend = new ParticleLegend();
  private JScrollPane     plTextArea = new JScrollPane(pnlParticleLegend);

  // Find Particle from Decay dialog
  private static JFrame frmFindParticleFromDecay;
  private JLabel              fpfdlbMomentumx;
  private JLabel              fpfdlbMomentumy;
  private JLabel              fpfdlbRestmass;
  private JLabel              fpfdlbDistanceTraveled;
  private JLabel              fpfdlbRadius;
  private JLabel              fpfdlbRestmassAnswer;
  private JLabel              fpfdlbLifetime;
  private JList               fpfdlstParticles;
  private DefaultListModel    fpfdlstModel;
  private JTextField          fpfdtxtMomentumx;
  private JTextField          fpfdtxtMomentumy;
  private JTextField          fpfdtxtRestmass;
  private JTextField          fpfdtxtDistanceTraveled;
  private JTextField          fpfdtxtRadius;
  private JTextField          fpfdtxtRestmassAnswer;
  private JTextField          fpfdtxtLifetime;
  private JButton             fpfdbtnAdd;
  private JButton             fpfdbtnRemove;
  private JButton             fpfdbtnCalculate;
  private JButton             fpfdbtnClear;
  private JComboBox           comMomenta;

  // Find Higgs particle dialog
  private static JFrame frmFindHiggs;
  private JLabel              fpfd2lbAngle;
  private JLabel              fpfd2lbMass;
  private JLabel              fpfd2lbEnergy;
  private JLabel              fpfd2lbHiggsmass;
  private JLabel              fpfd2lblEta;
  private JTextField          fpfd2txtAngle;
  private JTextField          fpfd2txtMass;
  private JTextField          fpfd2txtEnergy;
  private JTextField          fpfd2txtHiggsmass;
  private JTextField          fpfd2txtEta;
  private JList               fpfd2lstParticles;
  private DefaultListModel    fpfd2lstModel;
  private JButton             fpfd2btnAdd;
  private JButton             fpfd2btnRemove;
  private JButton             fpfd2btnClear;
  private JButton             fpfd2btnCalculate;
  private JComboBox           comMomenta2;

  // The analysis->about dialog
  private static JFrame frmAbout;
  private JButton       aboutbtnOk;
  private JLabel        aboutlblPicture;
  private JLabel        aboutlblText;

  CalorimeterWindow frmEcalWindow;
  CalorimeterWindow frmHcalWindow;

}
