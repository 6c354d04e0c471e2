import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class Bubble3
{
    /**
     * Assigned in main before init runs; the inner classes and most methods reach the shared state
     * through it, so nothing that uses it can run earlier.
     */
    private static Bubble3 bubble; // reference on class itself

	// A few data fields to influence performance
	class Runoptions {
		/**
		 * One instance, created in init, holds the settings read by the dialogs, the mouse handler
		 * and the Orbit thread; positions are in metres and momenta in GeV/c, as the dialog labels
		 * state.
		 */
		public float inposx; // input x position for new particle
		public float inposy; // input y position for new particle
		public float inmomx; // input x-momentum for new particle
		public float inmomy; // input y-momentum for new particle
		public float dedx; // ionization energy loss per length unit
		public float b; // magnetic field strength in Tesla
		public float dl; // length increment in lenght unit (below) per calculation
		/**
		 * With 200, one metre spans 200 pixels, so a world x of 1 m is drawn at screen x 600 when
		 * x0 is 0; zooming multiplies it, and runParticle(1) and changeEvent set it back to 200.
		 */
		public float scaled; // scale original field values to screen (pixels per lenght unit)
		/**
		 * Pixel shift added after scaling: screen x = 400 + x0 + world x times scaled, and screen
		 * y = 300 + y0 minus world y times scaled, so world y grows upward on the canvas.
		 */
		public float x0; // x offset of the view
		public float y0; // y offset of the view
		/**
		 * Cleared by runParticle(1) and set again by changeEvent and ppApply; while it is true,
		 * rerun refuses with a message because the stored particles no longer match the settings.
		 */
		public boolean mustrunnew = true; // set true when body of particle need to get rebuilt
		public boolean showgrid = true; // set true to show grid
		public boolean zoombackground = true; // set true of background picture should be zoomed with scale (scaledbackground)
		public boolean isbackground = true; // set true to show background picture (isbackground)
		/**
		 * When true, Orbit restores each particle's saved start values instead of creating new
		 * particles, and decays are not repeated because the products already sit in the particle
		 * array.
		 */
		public boolean replay = false; // whether we replay a previous scenario
		public boolean hasterminated = true; // whether run has properly terminated
		/**
		 * Holds one of SINGLEPARTICLE, LAMBDADECAY, HIGGSDECAY or EXTERNALDATA; ButtonsHandler
		 * stores the event combo-box index here directly.
		 */
		public int selectedevent; // index of the selected event
		public String bgimage = new String(); // name of background image file
	}

	// Mouse mode
	class Mouse {
		/**
		 * Counts clicks within one measurement: 0 to 2 for the circle fit, 0 to 1 for distance and
		 * angle; turnOffMouse sets it back to 0 whenever the mode changes.
		 */
		public int counter; // counts clicks when user has to interact with image
		public int mode; // mouse operation mode: 0: No action; 1: Circle fit; 2: Zoom; 3: Distance; 4: Identify track; 5: Angle
		/**
		 * 0 while waiting for the first zoom corner and 1 after it; in that second state the
		 * rectangle follows the mouse and MyCanvas draws it.
		 */
		public int zoomclick; // for zooming we save first click
	}

  /**
   * Also reused by the angle mode, which keeps its first click in x[0], y[0] and its result in
   * value.
   */
  class Distance
  {
    public int[]            x = new int[2];           // Used for the menu->distance finder
    public int[]            y = new int[2];

    /**
     * Metres in distance mode (pixel distance divided by scaled), or degrees in angle mode.
     */
    public float            value;
  }

  /**
   * Holds the three clicked screen points, the fitted centre o, the momentum components p in GeV/c
   * and the radius r; doFit fills everything except the points.
   */
  class Circlefit
  {
    public float[]          x = new float[3];         // Used for the menu->circlefit
    public float[]          y = new float[3];

    public float[]          o = new float[2];
    public float[]          p = new float[2];
    /**
     * Radius in pixels; doFit and the dialogs divide it by scaled to get metres.
     */
    public float            r;
  }

  /**
   * One entry per record of particle.lst; entries past the loaded ones keep an empty name, which
   * the combo-box loops treat as the end of the list.
   */
  class Plist
  {
    public String           name = new String();       // Name of the particle
    /**
     * Decay channels as "prob,products;prob,products", each product list comma-separated;
     * createParticle picks one of them, and an empty string means the particle is stable.
     */
    public String           candecayinto = new String();
    public float            m;                         // Mass
    /**
     * Mean decay length, which createParticle stretches by E/m and then samples from an
     * exponential distribution.
     */
    public float            decaylength;
    public int              q;                         // Charge
    public boolean          makespath;                 // true=make a dotted dpath
  }

	// Particle
	class P {
		public float[] x = new float[3]; // current x, y, z
		public float[] p = new float[3]; // current momentum x, y, z
		public float[] repx = new float[3]; // x position at start, need to be saved for replay
		public float[] repp = new float[3]; // momentum at start, need to be saved for replay
		public float m; // mass
		public float decaylength; // decay length (negative: particle does not decay)
		public float dtraveled; // path we traveled from beginning
		/**
		 * Charge copied from plist; Orbit multiplies it with the field to bend the track, so a
		 * charge of 0 gives a straight line.
		 */
		public int q;
		public String type = new String(); // name of particle type
		public String decaysinto = new String(); // decay products
		/**
		 * Set only for the LAMBDADECAY start particle; decayParticle adds the partner's mass to
		 * this particle's mass before splitting it.
		 */
		public String collideswith = new String(); // particle this one collides with
		public boolean isactive; // if not, particle is no longer moved
		public boolean makespath; // whether the particle's track is drawn
		public boolean isbackground; // whether particle is a background particle
		/**
		 * The triple 192,192,193 marks a background particle; fillParticleLegend and loadColors
		 * test for exactly that value.
		 */
		public Farbe farbe = new Farbe(); // particle color
	}
	
	// Particle color
	class Farbe {
		public int r;
		public int g;
		public int b;
	}

  /**
   * One row of the decay list; the array index equals the row in fpfdlstModel, which fpfdRemove
   * keeps true by shifting rows down.
   */
  class FpfdList
  {
    float                   mass;
    float                   momentumX;
    float                   momentumY;
  }
  
  /**
   * One row of the mass calculator list, in the same index order as fpfd2lstModel; phi goes
   * straight into Math.cos and Math.sin in fpfd2Calculate, so it is taken as radians there.
   */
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

    public void keyPressed(KeyEvent e)
    {
      // Enter in either the rest mass field or the Higgs mass field runs the same handler,
      // fpfdtxtRestmassEnter, so both dialogs share one calculation entry point; it is told which
      // field was used.
      if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getSource() == fpfdtxtRestmass || e.getSource() == fpfd2txtMass))
      {
        bubble.fpfdtxtRestmassEnter(e.getSource() == fpfd2txtMass);
        return;
      }
    }
  }

	private Runoptions runoptions; // stores all run parameters that could be individually set by user at run time
	private Mouse mouse; // current mouse mode and click state
	/**
	 * Fixed at lengthOfParticleList entries; findParticleName searches it, and its indices match
	 * the combo-box item positions because the combos are filled in the same order.
	 */
	private Plist[] plist; // known particle types
	/**
	 * Allocated once in init and reused by every run; entries 0 to pcount are the particles of the
	 * current run.
	 */
	private P[] p; // particles of the current run
  private Distance    distance;
  /**
   * loadColors fills entries 0 to 214 from color.tbl; createParticle reads entry pcount % 213 for
   * each new particle.
   */
  private Farbe[] colortable = new Farbe[216]; 
  /**
   * Index of the last created particle, not a count: Orbit sets it to -1 before building a run,
   * createParticle increments it first, so the first particle is p[0] and loops run while i <=
   * pcount.
   */
  private int         pcount; // Number of particles that has been created
  private Circlefit   circlefit = new Circlefit();
  /**
   * Capacity 20, matching the limit checked in fpfdAdd.
   */
  private FpfdList[]  fpfdList = new FpfdList[20];
    /*!
     * \brief List of four-particles used for invariant mass.
     */
    private Fpfd2List[] fpfd2List= new Fpfd2List[20];
 
  /**
   * Corners of the zoom rectangle in canvas pixels: x1,y1 is the first click, and x2,y2 follows
   * the mouse until the second click.
   */
  class MyZoom
  {
    int x1,y1;
    int x2,y2;
  }
  private MyZoom zoom = new MyZoom();

  class MyMouseMotionHandler extends MouseMotionAdapter
  {
    /**
     * Runs on every mouse move over the canvas; only the zoom and identify-track modes react.
     */
    public void mouseMoved(MouseEvent e)
    {
      // After the first zoom click the second corner follows the pointer; the refresh thread
      // started in mouseReleased keeps repainting, so MyCanvas draws the rubber-band rectangle.
      if (mouse.mode == 2 && mouse.zoomclick == 1)
      {
        zoom.x2 = e.getX();
        zoom.y2 = e.getY();
      }
      if (mouse.mode == 4)
      {
        // Searches outward from the pointer for the nearest track pixel and moves the identify
        // label there.
        bubble.movefindpart("move",e.getX(),e.getY());
      }
    }
  }

  /**
   * Energy label placed on the canvas by checkForCalorimeter; it registers the shared hMouse,
   * whose mouseReleased copies the label text into the mass calculator's energy field.
   */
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
     * Shows at most 5 characters of the energy, so 12.345678 reads 12.34; the canvas has a null
     * layout, so the bounds alone place a 40 by 18 box centred on x, y.
     */
    public void setTag(int x,int y,float energy)
    {
      String str;

      str = Float.toString(energy);
      if (str.length() > 5) str = str.substring(0,5);
      setText(str);
      Insets insets = canvas.getInsets();
      canvas.add(this);
      setBounds(x-20+insets.left,y-9+insets.top,40,18);
    }
  }
  /**
   * Number of energy tags in use; checkForCalorimeter stops at 10, and clearScreen hides the used
   * ones and sets it back to 0.
   */
  private int ctrEnergyTag = 0;
  private EnergyTag lblEnergyTag[] = new EnergyTag[10];
  /**
   * Same role for the muon tags, also capped at 10.
   */
  private int ctrMuonTag = 0;
  private MuonTag lblMuonTag[] = new MuonTag[10];

  /**
   * Small panel that points at a track: the label sits at its top left, and paintComponent draws a
   * pointer from the label's corner to the panel's bottom-right corner.
   */
  class IdentifyTrackClass extends JPanel
  {
    public JLabel lblFpType;

    public IdentifyTrackClass()
    {
      lblFpType = new JLabel("Lambda");

      setLayout(null);
      lblFpType.setOpaque(false);
      lblFpType.setBorder(BorderFactory.createLineBorder(Color.black));
      add(lblFpType);

      Insets insets = getInsets();
      lblFpType.setBounds(insets.left,insets.top,50,20);
    }

    /**
     * checkfortrace passes x - 61 and y - 31, so the 61 by 31 panel ends with its pointer tip on
     * the matching pixel.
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
     * Draws the pointer from the label corner at 50,20 to the tip at 60,30, plus two short strokes
     * that form the arrowhead.
     */
    public void paintComponent(Graphics g)
    {
      g.drawLine(50,20,60,30);
      g.drawLine(60,30,57,30);
      g.drawLine(60,30,60,27);
    }
  }
	// pane identifying particles in chamber:
	private IdentifyTrackClass pnlFindParticle = new IdentifyTrackClass(); // pane identifying particle

  /**
   * Side panel for the single-particle event: particle choice, set momentum and the fitted
   * results.
   */
  private SingleParticleClass pnlSingleParticle;

  /**
   * Tutorial text panel whose message advances after each New Run and each circle fit.
   */
  private SingleParticleMessage   pnlSingleParticleMessage;
  /**
   * Label next to the start arrow that names the current particle; checkForActiveParticles places
   * and shows it.
   */
  private JLabel                  spCurrentParticle = new JLabel();
  private JLabel                  lblEventType = new JLabel();

  // Main window elements:
  private JPanel                  buttons;
    private MyCanvas canvas;               // Canvas Panel
  private JButton                 bNewRun;
  private JButton                 bRerun;
  private JButton                 bStop;
  private JButton                 bShuffleColors;

  /**
   * Wraps pixels; init sets it to animated with full-buffer updates, so each newPixels call in
   * MyCanvas pushes the whole array into pixelbuffer.
   */
  private MemoryImageSource       canvasbuffer;
  /**
   * Image produced from canvasbuffer; MyCanvas paints it, and saveImage copies it into the JPEG.
   */
  private Image                   pixelbuffer;
    // pixel buffer of the 800x600 image that all shapes and particle tracks are drawn into
    private int[] pixels;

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
  /**
   * Size of the p array allocated in init.
   */
  private final static int  maxNumberOfParticles = 1000;
  /**
   * These values equal the event combo-box indices, except EXTERNALDATA, which has no entry and is
   * set only by loadExternalData.
   */
  private final static int  LAMBDADECAY = 1;
  private final static int  SINGLEPARTICLE = 0;
  private final static int  HIGGSDECAY = 2;
  private final static int  EXTERNALDATA = 3;
  /**
   * Set from the command-line argument "external"; the main frame then stays hidden, and main
   * calls remoteExecution after init.
   */
  private boolean           external = false;
	// Ecal
	private float[] ecal = new float[123840]; 
	// Hcal
	private float[] hcal = new float[14880]; 
  /**
   * Float approximation of pi used by the angle, shower and grid code.
   */
  private final static float    PI = (float)3.14159265;

    /**
     * Main window; static so that init, saveImage and the legend placement all reach it.
     */
    static private JFrame frame;        // Main Panel

  // Threads:
  private volatile boolean   runOrbitThread = false;
	/**
	 * Both run flags are volatile because the Swing thread sets and clears them while Orbit and
	 * RefreshScreenClass poll them; newRun and rerun start nothing while either is true, and
	 * checkForActiveParticles clears both once every particle is inactive.
	 */
	private volatile boolean runScreenThread=false;//This is to refresh the screen

  // Interfaces:
  private ActionListener hNewRun;
  private ActionListener hRerun;
  private ActionListener hStop;
  private ActionListener hButtons;
  private ActionListener hMenubar;
  /**
   * Created as field initialisers so they exist before init builds the components that register
   * them; each EnergyTag constructor already needs hMouse.
   */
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
  private JScrollPane     plScrollPane = new JScrollPane(pnlParticleLegend);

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
  private JComboBox           comParticles;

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
  private JComboBox           comParticles2;

  // The analysis->about dialog
  private static JFrame frmAbout;
  private JButton       aboutbtnOk;
  private JLabel        aboutlblPicture;
  private JLabel        aboutlblText;

  CalorimeterWindow frmEcalWindow;
  CalorimeterWindow frmHcalWindow;

  
  /**
   * Builds every window and buffer, then sets defaults. Order matters: loadParticleList must run
   * before SingleParticleClass and the two particle combo boxes read names, and changeEvent comes
   * last because it clears the screen and resets fields built here.
   */
  private void init()
  {
    
    JFrame.setDefaultLookAndFeelDecorated(true);
    frame = new JFrame("Bubble Chamber v1.1");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // FlowLayout places the button row, the 800 by 600 canvas and the event label in sequence,
    // wrapping within this width.
    frame.setSize(850,730);
    frame.setLayout(new FlowLayout());
    
    
    bar = new JMenuBar();
    // Each handler is created before the first component that registers it.
    hMenubar = new MenubarHandler();
    
    
    frame.setJMenuBar(bar);
    
    
    buttons = new JPanel();   
    buttons.setLayout(new FlowLayout());
    hButtons = new ButtonsHandler();
    frame.add(buttons);
    bNewRun = new JButton("New Run");
    bNewRun.addActionListener(hButtons);
    buttons.add(bNewRun);
    bRerun = new JButton("Rerun");
    bRerun.addActionListener(hButtons);
    buttons.add(bRerun);
    bStop = new JButton("Stop");
    bStop.addActionListener(hButtons);
    buttons.add(bStop);
    bShuffleColors = new JButton("Shuffle Colors");
    bShuffleColors.addActionListener(hButtons);
    buttons.add(bShuffleColors);
    
    
    canvas = new MyCanvas();
    // Matches the 800 by 600 pixel buffer, so the FlowLayout gives the canvas exactly that size.
    canvas.setPreferredSize(new Dimension(800,600));
    
    
    canvas.addMouseListener(hMouse);
    canvas.addMouseMotionListener(hMouseMotion);
    
    
    frame.add(canvas);
    
    // start with an all-white 800x600 pixel buffer
    pixels = new int[800*600];
    // 0xFFFFFFFF is opaque white, which is -1 as an int; checkfortrace treats -1 as an empty
    // pixel.
    for(int i=0; i<800*600; i++) pixels[i] = 0xFFFFFFFF;    
    // Scanline width 800 puts pixel (x, y) at index y * 800 + x, the layout every drawing method
    // assumes.
    canvasbuffer = new MemoryImageSource(800,600,pixels,0,800);
    canvasbuffer.setAnimated(true);
    canvasbuffer.setFullBufferUpdates(true);   
    pixelbuffer = Toolkit.getDefaultToolkit().createImage(canvasbuffer);
    // With no layout manager, every overlay on the canvas is placed by setBounds in canvas pixels.
    canvas.setLayout(null);
    
    
    pnlFindParticle.setSize(new Dimension(40,20));
    pnlFindParticle.setOpaque(true);    
    // Hidden until the Identify Track mode is chosen from the menu.
    pnlFindParticle.setVisible(false);    
    canvas.add(pnlFindParticle);
    Insets insets = canvas.getInsets();
    // A starting spot only; moveTo repositions the panel while the identify mode follows the
    // mouse.
    pnlFindParticle.setBounds(100 + insets.left, 70 + insets.top, 61, 31);  

    
    runoptions = new Runoptions();
    distance = new Distance();    
    // Replaces the instance created by the field initialiser.
    circlefit = new Circlefit();   
    mouse = new Mouse();      
    plist = new Plist[lengthOfParticleList];
    // Every slot gets an object with an empty name, so when particle.lst holds fewer than 50
    // records the empty names stop the combo-box loops.
    for (int i = 0; i < lengthOfParticleList; i++) plist[i] = new Plist();
    // Fills plist from particle.lst; the combo boxes and SingleParticleClass below read the names
    // it loads.
    bubble.loadParticleList();    
    
    
    pnlSingleParticle = new SingleParticleClass();    
    
    canvas.add(pnlSingleParticle);   
    // Top right of the canvas; changeEvent shows it only for the single-particle event.
    pnlSingleParticle.setBounds(610 + insets.left, 10 + insets.top, 180, 128);
    
    
    pnlSingleParticleMessage = new SingleParticleMessage();   
    pnlSingleParticleMessage.setBounds(10 + insets.left, 10 + insets.top, 500, 60);
    canvas.add(pnlSingleParticleMessage);  
  
    
    // Shown later by checkForActiveParticles next to the start arrow.
    spCurrentParticle.setVisible(false);
    canvas.add(spCurrentParticle);   
    lblEventType.setForeground(Color.blue);
    lblEventType.setText("Single Particle In External Magnetic Field");   
    frame.add(lblEventType);
    
    
    canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
    
    
    // Ten of each, matching the caps on ctrEnergyTag and ctrMuonTag.
    for (int i = 0; i < 10; i++) 
    {
      lblEnergyTag[i] = new EnergyTag();      
      lblMuonTag[i] = new MuonTag();
    }       
    
    p = new P[maxNumberOfParticles];
    for (int i = 0; i < maxNumberOfParticles; i++) p[i] = new P();
    // 216 colour slots, although loadColors fills only the first 215.
    for (int i = 0; i < 216; i++) colortable[i] = new Farbe();
    for (int i = 0; i < 20; i++) fpfdList[i] = new FpfdList();
    for (int i = 0; i < 20; i++) fpfd2List[i] = new Fpfd2List();
    
    // Defaults for the single-particle event; changeEvent at the end of init sets b, dedx and
    // bgimage again for the selected event.
    runoptions.selectedevent = SINGLEPARTICLE;
    runoptions.inposx = 0.0F;
    runoptions.inposy = -1.4F;
    runoptions.inmomx = 0.0F;
    runoptions.inmomy = 2.0F;
    runoptions.dedx = 0.1F;
    runoptions.dl = 0.0001F;
    runoptions.b = -2.0F;
    runoptions.replay = false;
    runoptions.scaled = 200.0F;
    runoptions.mustrunnew = true;
    runoptions.isbackground = false;
    runoptions.showgrid = true;
    runoptions.zoombackground = true;
    runoptions.bgimage = "backsingle.jpg"; 
    
    // Circle fit is the starting mode, matching the crosshair cursor set above.
    mouse.mode = 1;
    
    
    fileMenu = new JMenu("File");
    miProperties = new JMenuItem("Event Type");
    miProperties.addActionListener(hMenubar);
    fileMenu.add(miProperties);
    miSaveImage = new JMenuItem("Save Image");
    miSaveImage.addActionListener(hMenubar);
    fileMenu.add(miSaveImage);
    miQuit = new JMenuItem("Quit");
    miQuit.addActionListener(hMenubar);
    fileMenu.add(miQuit);
    
    
    mouseMenu = new JMenu("Mouse");
    miCirclefit = new JMenuItem("Circle Fit");
    miCirclefit.addActionListener(hMenubar);
    mouseMenu.add(miCirclefit);
    miZoom = new JMenuItem("Zoom");
    miZoom.addActionListener(hMenubar);
    mouseMenu.add(miZoom);
    miDistance = new JMenuItem("Distance");
    miDistance.addActionListener(hMenubar);
    mouseMenu.add(miDistance);
    miIdentifyTrack = new JMenuItem("Identify Track");
    miIdentifyTrack.addActionListener(hMenubar);
    mouseMenu.add(miIdentifyTrack);
    miAngle = new JMenuItem("Angle");
    miAngle.addActionListener(hMenubar);
    mouseMenu.add(miAngle);
    
    
    analysisMenu = new JMenu("Analysis");
    miFindParticleFromDecay = new JMenuItem("Find particle from decay");   
    miFindParticleFromDecay.addActionListener(hMenubar);
    analysisMenu.add(miFindParticleFromDecay);
    miParticleLegend = new JMenuItem("View particle legend");   
    miParticleLegend.addActionListener(hMenubar);
    analysisMenu.add(miParticleLegend); 
    miViewSupportedParticles = new JMenuItem("View supported particles");   
    miViewSupportedParticles.addActionListener(hMenubar);
    analysisMenu.add(miViewSupportedParticles);
    
    
    aboutMenu = new JMenu("About");
    miAbout = new JMenuItem("About");
    miAbout.addActionListener(hMenubar);
    aboutMenu.add(miAbout); 
    
    
    bar.add(fileMenu);
    bar.add(mouseMenu);
    bar.add(analysisMenu);
    bar.add(aboutMenu);
    
    
    // Properties window: the Event tab sets start position and momentum, and the Chamber tab sets
    // field, step length and energy loss.
    frmProperties = new JFrame("Properties");
    frmProperties.setSize(425,217);
    tabbedPane = new JTabbedPane();
    event = new JPanel();
    event.setLayout(new GridLayout(6,2));
    selectcollisions = new JLabel("Event Type:");
    event.add(selectcollisions);
    // Position i becomes runoptions.selectedevent in ButtonsHandler, so these entries must keep
    // the order SINGLEPARTICLE, LAMBDADECAY, HIGGSDECAY.
    String[] eventTypes = {"Single Particle in B-Field", "K- + p -> pi- + lambda + pi+", "Higgs -> w+ w- or Z Z"};
    // Item indices follow the order of eventTypes.
    selectcollisionschoices = new JComboBox<String>(eventTypes);            
    // Choosing an entry stores its index and calls changeEvent.
    selectcollisionschoices.addActionListener(hButtons);
    event.add(selectcollisionschoices);
    initialpositionx = new JLabel("Initial position x(m):");
    event.add(initialpositionx);
    initialpositionxtf = new JTextField(25);
    // The fields start from runoptions; ppReset writes the same values back after a rejected
    // entry.
    initialpositionxtf.setText(Float.toString(runoptions.inposx));
    event.add(initialpositionxtf);        
    initialpositiony = new JLabel("Initial position y(m):");
    event.add(initialpositiony);
    initialpositionytf = new JTextField(25);
    initialpositionytf.setText(Float.toString(runoptions.inposy));
    event.add(initialpositionytf);
    initialmomentumx = new JLabel("Initial momentum x(GeV/c):");
    event.add(initialmomentumx); 
    initialmomentumxtf = new JTextField(25);
    initialmomentumxtf.setText(Float.toString(runoptions.inmomx));
    event.add(initialmomentumxtf);
    initialmomentumy = new JLabel("Initial momentum y(GeV/c):");
    event.add(initialmomentumy);
    initialmomentumytf = new JTextField(25);
    initialmomentumytf.setText(Float.toString(runoptions.inmomy));
    event.add(initialmomentumytf);
    // Runs ppRun, which validates the four fields before starting a new run.
    bPpRun = new JButton("Update Values / Run");
    bPpRun.addActionListener(hButtons);
    event.add(bPpRun);
    bPpReset = new JButton("Reset");
    bPpReset.addActionListener(hButtons);
    event.add(bPpReset);
    chambersettings = new JPanel();
    chambersettings.setLayout(new GridLayout(4,2));
    magneticfield = new JLabel("Magnetic field (T):"); 
    chambersettings.add(magneticfield);
    magneticfieldtf = new JTextField(25);
    magneticfieldtf.setText(Float.toString(runoptions.b));
    chambersettings.add(magneticfieldtf);
    distancestepping = new JLabel("Distance stepping (m):");
    chambersettings.add(distancestepping);
    distancesteppingtf = new JTextField(25);
    distancesteppingtf.setText(Float.toString(runoptions.dl));
    chambersettings.add(distancesteppingtf);
    energyloss = new JLabel ("Energy loss (MeV/m):");
    chambersettings.add(energyloss);
    energylosstf = new JTextField(25);
    energylosstf.setText(Float.toString(runoptions.dedx));
    chambersettings.add(energylosstf);
    // ppApply stores the valid values, and ppChamberReset then shows what was actually stored.
    bPpApply = new JButton("Apply");
    bPpApply.addActionListener(hButtons);
    chambersettings.add(bPpApply);
    bPpChamberReset = new JButton("Reset");
    bPpChamberReset.addActionListener(hButtons);
    chambersettings.add(bPpChamberReset);
    tabbedPane.addTab("Event",event);
    tabbedPane.addTab("Chamber settings",chambersettings);    
    frmProperties.add(tabbedPane, BorderLayout.CENTER);
    
    
    frmSupportedParticles = new JFrame("Supported particles");
    frmSupportedParticles.setSize(420,200);    
    spScrollPane = new JScrollPane(spTextArea);        
    frmSupportedParticles.add(spScrollPane);
    
    
    frmParticleLegend = new JFrame("Particle Legend");
    frmParticleLegend.setSize(200,200);               
    frmParticleLegend.add(plScrollPane );
    
    
    // Find Particle From Decay dialog: momentum, distance and radius come from the mouse tools,
    // the rest mass is typed or chosen, and Calculate fills in the invariant mass and the decay
    // time.
    frmFindParticleFromDecay = new JFrame("Find Particle From Decay");
    frmFindParticleFromDecay.setSize(400,400);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    frmFindParticleFromDecay.add(panel);
    JPanel panel1 = new JPanel();
    panel.add(panel1);
    panel1.setLayout(new GridLayout(0, 2, 5, 5));
    fpfdlbMomentumx = new JLabel("  Momen. (GeV/c) x:");
    panel1.add(fpfdlbMomentumx);
    fpfdtxtMomentumx = new JTextField(15);
    // Read-only; doFit writes the fitted momentum components here.
    fpfdtxtMomentumx.setEditable(false);
    panel1.add(fpfdtxtMomentumx);
    fpfdlbMomentumy = new JLabel("  Momen. (GeV/c) y:");
    panel1.add(fpfdlbMomentumy);
    fpfdtxtMomentumy = new JTextField(15);
    fpfdtxtMomentumy.setEditable(false);
    panel1.add(fpfdtxtMomentumy);
    fpfdlbRestmass = new JLabel("  Restmass (GeV/c^2):");
    panel1.add(fpfdlbRestmass);
    JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayout(1, 2));
    fpfdtxtRestmass = new JTextField(15);
    // Enter in this field runs fpfdtxtRestmassEnter(false), which turns a particle name into its
    // mass.
    fpfdtxtRestmass.addKeyListener(hMyKeys);
    panel2.add(fpfdtxtRestmass);
    comParticles = new JComboBox();

    // Stops at the first empty name, so item index i equals plist index i.
    for (int i = 0; i < lengthOfParticleList; i++)
    {
      if (plist[i].name.equals("")) break;
      comParticles.addItem(plist[i].name);
    }
    // Choosing a particle puts its name into the mass field, which is then resolved to the mass.
    comParticles.addActionListener(hButtons);
    panel2.add(comParticles); 
    panel1.add(panel2);    
    fpfdlbDistanceTraveled = new JLabel("  Dist. Traveled (m):");
    panel1.add(fpfdlbDistanceTraveled);
    fpfdtxtDistanceTraveled = new JTextField(15);
    // Filled by the distance tool in mouseReleased; fpfdCalculate needs it for the decay time.
    fpfdtxtDistanceTraveled.setEditable(false);
    panel1.add(fpfdtxtDistanceTraveled);
    fpfdlbRadius = new JLabel("  Radius (m):");
    panel1.add(fpfdlbRadius);
    fpfdtxtRadius = new JTextField(15);
    fpfdtxtRadius.setEditable(false);
    panel1.add(fpfdtxtRadius); 
    // Row i of this model describes fpfdList[i].
    fpfdlstModel = new DefaultListModel<Object>();
    fpfdlstParticles = new JList<Object>(fpfdlstModel);
    fpfdlstParticles.setVisibleRowCount(4);
    fpfdlstParticles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    panel.add(new JScrollPane(fpfdlstParticles));
    JPanel panel3 = new JPanel();
    panel.add(panel3); 
    fpfdbtnAdd = new JButton("Add");
    fpfdbtnAdd.addActionListener(hButtons);
    panel3.add(fpfdbtnAdd);
    fpfdbtnRemove = new JButton("Remove");
    fpfdbtnRemove.addActionListener(hButtons);
    panel3.add(fpfdbtnRemove);
    fpfdbtnCalculate = new JButton("Calculate");
    fpfdbtnCalculate.addActionListener(hButtons);
    panel3.add(fpfdbtnCalculate);
    fpfdbtnClear = new JButton("Clear");
    fpfdbtnClear.addActionListener(hButtons);
    panel3.add(fpfdbtnClear);  
    JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayout(0, 2, 5, 5));
    panel.add(panel4);
    fpfdlbRestmassAnswer = new JLabel("  Restmass (Gev/c^2):");
    panel4.add(fpfdlbRestmassAnswer);
    fpfdtxtRestmassAnswer = new JTextField(15);
    fpfdtxtRestmassAnswer.setEditable(false);
    panel4.add(fpfdtxtRestmassAnswer);
    fpfdlbLifetime = new JLabel("  Decaytime T (ns):");
    panel4.add(fpfdlbLifetime);
    fpfdtxtLifetime = new JTextField(15);
    fpfdtxtLifetime.setEditable(false);
    panel4.add(fpfdtxtLifetime);  
    frmFindParticleFromDecay.pack();
    // pack computes the layout first; the explicit size then replaces the packed size.
    frmFindParticleFromDecay.setSize(360,360);
    // Mass calculator for the Higgs event: energy, angle phi, eta and mass per particle, combined
    // into one invariant mass.
    frmFindHiggs = new JFrame("Mass Calculator");  
    frmFindHiggs.setSize(400,400);
    JPanel panel5 = new JPanel();
    panel5.setLayout(new BoxLayout(panel5, BoxLayout.Y_AXIS));
    frmFindHiggs.add(panel5);
    JPanel panel6 = new JPanel();
    panel5.add(panel6);
    panel6.setLayout(new GridLayout(0, 2, 5, 5));
    fpfd2lbAngle = new JLabel("  Angle Phi (deg):");
    panel6.add(fpfd2lbAngle);
    fpfd2txtAngle = new JTextField(15);
    // Read-only; filled by the angle tool, the muon tags or the calorimeter windows.
    fpfd2txtAngle.setEditable(false);
    panel6.add(fpfd2txtAngle);
    fpfd2lblEta = new JLabel("  Eta:");
    panel6.add(fpfd2lblEta);
    fpfd2txtEta = new JTextField(15);
    fpfd2txtEta.setEditable(false);
    panel6.add(fpfd2txtEta);
    fpfd2lbEnergy = new JLabel("  Energy (GeV):");
    panel6.add(fpfd2lbEnergy);
    fpfd2txtEnergy = new JTextField(15);
    // Editable; the energy tags and the calorimeter windows also write here.
    panel6.add(fpfd2txtEnergy);  
    fpfd2lbMass = new JLabel("  Mass (GeV/c^2):");      
    panel6.add(fpfd2lbMass);
    JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayout(1, 2));
    fpfd2txtMass = new JTextField(5);
    // Enter here runs fpfdtxtRestmassEnter(true).
    fpfd2txtMass.addKeyListener(hMyKeys);   
    panel7.add(fpfd2txtMass);
    comParticles2 = new JComboBox();  
    for (int i = 0; i < lengthOfParticleList; i++)
    {
      if(plist[i].name.equals("")) break;
      comParticles2.addItem(plist[i].name);  
    }
    comParticles2.addActionListener(hButtons);
    panel7.add(comParticles2); 
    panel6.add(panel7);
    // Row i of this model describes fpfd2List[i].
    fpfd2lstModel = new DefaultListModel<Object>();
    fpfd2lstParticles = new JList<Object>(fpfd2lstModel);
    fpfd2lstParticles.setVisibleRowCount(4);
    fpfd2lstParticles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    panel5.add(new JScrollPane(fpfd2lstParticles));
    JPanel panel8 = new JPanel();
    panel5.add(panel8);  
    fpfd2btnAdd = new JButton("Add");
    fpfd2btnAdd.addActionListener(hButtons);
    panel8.add(fpfd2btnAdd);
    fpfd2btnRemove = new JButton("Remove");
    fpfd2btnRemove.addActionListener(hButtons);
    panel8.add(fpfd2btnRemove);
    fpfd2btnCalculate = new JButton("Calculate");
    fpfd2btnCalculate.addActionListener(hButtons);
    panel8.add(fpfd2btnCalculate);
    fpfd2btnClear = new JButton("Clear");
    fpfd2btnClear.addActionListener(hButtons);
    panel8.add(fpfd2btnClear);    
    JPanel panel9 = new JPanel();
    panel5.add(panel9);
    panel9.setLayout(new GridLayout(0, 2, 5, 5));
    fpfd2lbHiggsmass = new JLabel("  Higgs Mass (GeV/c^2):");  
    panel9.add(fpfd2lbHiggsmass);
    fpfd2txtHiggsmass = new JTextField(15);
    fpfd2txtHiggsmass.setEditable(false);
    panel9.add(fpfd2txtHiggsmass);   
    frmFindHiggs.pack();
    frmFindHiggs.setSize(360,275);
   
    
    String s = new String(); 
    // About window with a picture and a fixed HTML text.
    frmAbout = new JFrame("About");
    frmAbout.setSize(new Dimension(400, 400));
    JPanel apanel = new JPanel();
    apanel.setLayout(new BoxLayout(apanel, BoxLayout.Y_AXIS));
    apanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    frmAbout.add(apanel);
    JPanel apanel2 = new JPanel();
    apanel2.setLayout(new BoxLayout(apanel2, BoxLayout.X_AXIS));
    ImageIcon icon = new ImageIcon("pics/about.jpg");
    aboutlblPicture = new JLabel(icon);
    // Ten quick right-button presses on the picture load the external event file, as handled in
    // MyMouseHandler.mousePressed.
    aboutlblPicture.addMouseListener(hMouse);
    apanel2.add(aboutlblPicture);
    apanel2.add(Box.createRigidArea(new Dimension(10, 0)));
    s += "<html>Bubble Chamber<br><br>Version 1.1 for Java<br><br>";
    s += "The Bubble Chamber Program is aimed to teach basic<br>";
    s += "principles of particle physics to students by simulating<br>";
    s += "events that occur in bubble chambers.<br><br>";
    s += "This Program was written by Alex Doe and Sam<br>";
    s += "Roe <a href=mailto:sam.roe@physics.example>(sam.roe@physics.example)</a> at the Univerity of<br>";
    s += "Mississippi.<br><br><center>(c) 2007</center></html>";
    aboutlblText = new JLabel(s);
    apanel2.add(aboutlblText);
    apanel.add(apanel2);
    apanel.add(Box.createRigidArea(new Dimension(0, 10)));
    JPanel apanel3 = new JPanel();
    aboutbtnOk = new JButton("OK");
    aboutbtnOk.addActionListener(hButtons);   
    apanel3.add(aboutbtnOk);
    apanel.add(apanel3);
    frmAbout.pack();    
    // The HCAL window views hcal as 120 eta bins by 14880 / 120 = 124 phi rows, the layout
    // showerHcalFill writes.
    frmHcalWindow = new CalorimeterWindow("HCAL",hcal,120);
    frmHcalWindow.setGridSpacing3D(15,15);
    frmHcalWindow.setGridSpacingFlat(15,15);
    frmHcalWindow.setZoom(4);
    frmHcalWindow.setEnergySelectionGridSize(8,8);    
    // The ECAL window views ecal as 344 eta bins by 123840 / 344 = 360 phi rows, matching
    // showerEcalFill.
    frmEcalWindow = new CalorimeterWindow("ECAL",ecal,344);
    frmEcalWindow.setGridSpacing3D(48,48);
    frmEcalWindow.setGridSpacingFlat(48,48);
    frmEcalWindow.setEnergySelectionGridSize(5,5);
    // Colours first, then changeEvent, which applies the event defaults and clears the screen with
    // the background image.
    bubble.loadColors();
    bubble.changeEvent();
    // In external mode the frame is never shown; remoteExecution drives the run instead.
    if (external == false) frame.setVisible(true);
  }  
    
    /**
    * Saves the current drawing of the bubblechamber.
    *
    * @param fileName name of the file to save the drawing in(saves in JPEG
    *                 format)
    */
   private void saveImage(String fileName)
   {
       // Rejects the strings produced when a null directory or file name is joined with +; for
       // example, null + null gives "nullnull".
       if (!fileName.equals("null") && !fileName.equals("nullnull"))
       {
           ImageWriter writer = null;
           ImageOutputStream stream = null;
           try
           {
               // Takes the first writer registered for the jpg format.
               Iterator writers = ImageIO.getImageWritersByFormatName("jpg");

               if (writers.hasNext())
               {
                   writer = (ImageWriter) writers.next();
               }

               stream = 
                   ImageIO.createImageOutputStream(new File(fileName));
               // createImageOutputStream returns null when no stream can be made for the file;
               // throwing here routes that case to the message in the catch block.
               if (stream == null) throw new IOException(fileName + " cannot be written");

               writer.setOutput(stream);

               ImageWriteParam param =
                   new JPEGImageWriteParam(Locale.getDefault());

               param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               // Quality 1.0 is the highest quality ImageWriteParam accepts.
               param.setCompressionQuality(1.0f);

               // TYPE_INT_RGB keeps no alpha channel, so the saved file holds plain RGB pixels.
               BufferedImage image = new BufferedImage(800, 600,
                   BufferedImage.TYPE_INT_RGB);

               image.getGraphics().drawImage(pixelbuffer, 0, 0, frame);
               writer.write(null, new IIOImage(image, null, null), param);
               stream.flush();
               System.out.println("Saved Image to " + fileName);
           }
           catch (IOException ex)
           {
               System.out.println("Image not saved: " + ex.getMessage());
           }
           finally
           {
               writer.dispose();
               try
               {
                   if (stream != null) stream.close();
               }
               catch (IOException ex)
               {
               }
           }
       }
   } 
    

    /**
     * Fills the legend.
     */
    void fillParticleLegend()
    {
        // Rebuilds the legend from p[0] to p[pcount] after rerun cleared it. Each row starts with
        // dashes when the particle draws a path and with blanks otherwise, and background
        // particles, marked by the colour 192,192,193, get no row.
        String legend = new String();

        for (int i = 0; i <= pcount; i++)
        {
            if (p[i].makespath)
            {
                legend = "   --------   ";
            }
            else
            {
                legend = "                 ";
            }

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
        // Empties both calculator lists, the single-particle results and the legend; used when the
        // event changes and at each new run.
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
            // Copies every row except the selected one down to the next free slot, keeping
            // fpfd2List index i equal to list row i; with rows 0, 1, 2 and row 1 selected, row 2
            // moves to slot 1.
            j = 0;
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
            // The row is removed only after the copy, because the loop above still counts the old
            // size.
            fpfd2lstModel.remove(selectedindex);
        }
    } 
    

    /**
     * Calculates the Invariant-Mass of the four particle by adding their
     * four impulses.
     */
    private void fpfd2Calculate()
    {
        // Invariant mass of the listed particles: energies and momentum components are summed, and
        // the result is sqrt(E^2 - px^2 - py^2 - pz^2).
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
                // Transverse momentum from E^2 = pz^2 + pt^2 + m^2.
                pt = (float) Math.sqrt(fpfd2List[i].energy * 
                     fpfd2List[i].energy - pz * pz - fpfd2List[i].mass *
                     fpfd2List[i].mass);
                // Two massless particles with E 10 at eta 0 and phi 0 and pi give a px sum of 0
                // and a mass of 20.
                px += (float) (pt * Math.cos(fpfd2List[i].phi));
                py += (float) (pt * Math.sin(fpfd2List[i].phi));
                pzSum += pz;
                pEges += fpfd2List[i].energy;
            }
 
            // An empty list never reaches this line, so at least one particle has been summed.
            fpfd2txtHiggsmass.setText(Float.toString((float) Math.sqrt(pEges * 
                pEges - px * px - py * py - pzSum * pzSum)));
        }
    } 


    /**
     * Add data to two-particles-list.
     */
    private void fpfd2Add()
    {
        // The model size is also the next free slot in fpfd2List.
        int len = fpfd2lstModel.getSize();
        try
        {
            float tempmass = Float.valueOf(fpfd2txtMass.getText()).floatValue();
            // The mass is parsed and checked first; an unparsable mass jumps straight to the Empty
            // Field message.
            if (tempmass < 0 || tempmass > 500)
            {
                new MsgBox("Input Error",
                    "<html><body>Mass must be between" +
                    "<br>0Gev/c^2 and 500GeV/c^2</body></html>");
            }
            else if (len == fpfd2List.length)
            {
                // Twenty rows fill the array, so further adds are refused.
                new MsgBox("Alert", "The list holds at most 20 particles");
            }
            else
            {
                // If energy, angle or eta fails to parse, the slot is partly written but no row is
                // added; the model size stays the same, so the next successful Add overwrites the
                // slot.
                fpfd2List[len].energy= Float.valueOf(fpfd2txtEnergy.getText()).
                    floatValue();
                fpfd2List[len].phi = Float.valueOf(fpfd2txtAngle.getText()).
                    floatValue();
                fpfd2List[len].eta = Float.valueOf(fpfd2txtEta.getText()).
                    floatValue();
                fpfd2List[len].mass = tempmass;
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
        // setSize(0) empties the list; the fpfd2List objects keep their old values, which is
        // harmless because only indices below the model size are read.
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
        // Tries every start position from 0 to b.length() - s.length(); for b "pi-,p" and s "," it
        // returns 3, and when s is longer than b the loop never runs and -1 results.
        for (int z = 0; z <= b.length() - s.length(); z++)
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
        // Each pass adds the mass of the name before the next comma and drops that part, so
        // "a,b,c" adds a and b here and c after the loop.
        while ((count = bubble.stringContains(names, ",")) > -1)
        {
            summasses += plist[bubble.
                findParticleName(names.substring(0, count))].m;
            names = names.substring(count + 1);
        }

        summasses += plist[bubble.findParticleName(names)].m;
        // Compares the summed product masses with the parent's energy from its mass and x, y
        // momentum; a parent of mass 1 at rest allows products of 0.3 and 0.6 but not 0.6 and 0.6.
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
        // ptotal is the energy sqrt(p^2 + m^2), which is what showerEcalFill deposits.
        double ptotal = Math.sqrt(p[i].p[0] * p[i].p[0] + p[i].p[1] *
            p[i].p[1] + p[i].p[2] * p[i].p[2] + p[i].m * p[i].m);
        double xtotal = Math.
            sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] * p[i].x[1] + p[i].x[2] *
            p[i].x[2]);
        // Polar angle of the hit position from the z axis, turned into pseudorapidity eta = -ln
        // tan(theta/2); a hit at z = 0 has theta pi/2 and eta 0.
        double theta = Math.acos(p[i].x[2] / xtotal);
        double etaal = -Math.log(Math.tan(theta / 2));
        double pt = Math.sqrt(p[i].p[0] * p[i].p[0] + p[i].p[1] * 
            p[i].p[1]);
        double phal = Math.acos(p[i].p[0] / pt);
        if (p[i].p[1] < 0)
        {
            phal = (2 * PI) - phal;
        }

        double ptxy = Math.sqrt(p[i].x[0] * p[i].x[0] + p[i].x[1] * 
            p[i].x[1]);
        // acos gives 0 to pi, so a negative y mirrors it into pi to 2 pi; x 0 and y -1 give pi/2,
        // then 3 pi/2.
        double phit = Math.acos(p[i].x[0] / ptxy);
        if (p[i].x[1] < 0)
        {
            phit = (2 * PI) - phit;
        }

        double phal2 = phal - phit;

        // Only the hit position, through eta and phit, places the shower.
        bubble.showerEcalFill(ptotal, etaal, phit);

        // Redraws both views of the ECAL window from the updated array.
        frmEcalWindow.updateCalorimeter();
    } 


    /**
     * Caculate a Gauss function
     *
     * @param sigma standard deviation sigma
     * @return double-values gauss-function
     */
    private double mcGauss(double sigma)
    {
        // Rejection sampling: x is uniform on 0 to 5 sigma and kept with probability exp(-x^2 / 2
        // sigma^2), so x = sigma survives about 61 percent of the time; a random sign then gives a
        // normal sample cut at plus or minus 5 sigma.
        Random rand = new Random();
        double sigma5 = 5 * sigma;   // 5*sigma as maximum
        if (sigma == 0)
        {
            return 0;    // singularity
        }
        double x = 0;
        double y = 0;
        do
        {
            x = rand.nextDouble() * sigma5;
            y = Math.exp(-x * x / 2 / (sigma * sigma));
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
        // Hits outside eta -3 to 3 lie beyond the calorimeter and deposit nothing.
        if (eta4es > 3 || eta4es < -3)
        {
            return;
        }

        // Moves phi from 0..2pi into -pi..pi, so phi5 below lies in -1..1.
        if (phi4es > PI)
        {
            phi4es = phi4es - 2 * PI;
        }

        // eta5 and phi5 map the hit onto -1..1; phi is negated, so a larger phi gives a smaller
        // phi bin.
        double eta5 = eta4es / 3;
        double phi5 = -phi4es / PI;
        // Smears the energy by 0.25 sqrt(E) times a unit normal sample; a result of 0 or below
        // deposits nothing.
        us = us + 0.25 * Math.sqrt(us) * mcGauss(1);
        if (us <= 0)
        {
            return;
        }

        // The energy goes in as 100 pieces of at least 0.01 each, so E = 0.5 is split into 50
        // pieces of 0.01.
        double le = us / 100;
        if (le < 0.01)
        {
            le = 0.01;
        }

        // When us drops below 0 the last piece is cut to the remainder, so the pieces add up to
        // the smeared energy: 0.025 with pieces of 0.01 deposits 0.01, 0.01 and 0.005.
        while (us > 0)
        {
            us = us - le;
            if (us < 0)
            {
                le = us + le;    // last loop remainder of le
            }
            // Each piece lands in its own jittered bin: eta5 = 0 maps to bin 172 of 0..343, and
            // phi 0 maps to phi bin 180.
            int etaes = (int) (172 * (eta5 + bubble.mcGauss(deleta))) + 172;
            if (eta5 < 0)
            {
                etaes--;    // correct mirrored eta<0
            }
            // Java's % keeps the sign of the left operand, so a negative sum stays negative until
            // the next check adds 360.
            int phies = ((int) (180 * (phi5 + bubble.mcGauss(delphi))) + 180) % 360;
            if (phies < 0)
            {
                phies += 360;    // reversed values (phi<0)
            }

            if (phi5 < 0)
            {
                phies--;    // correct mirrored phi<0
            }

            // Row-major index with 344 eta bins per phi row; eta 0 and phi 0 give 172 + 180 * 344
            // = 62092.
            int ecalpos = (etaes + phies * 344) % ecal.length;
            if (ecalpos < 0)
            {
                ecalpos += ecal.length;    // reversed values (phi<0)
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
        // Same energy and hit-angle derivation as showerEcal, but the energy is shared between
        // both calorimeters.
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
            phit = (2 * PI) - phit;
        }

        bubble.showerEcalFill(ptotal * 0.23, etaal, phit);    // 23% to E-cal
        bubble.showerHcalFill(ptotal * 0.77, etaal, phit);    // 77% to H-cal

        // Both windows are redrawn because both arrays changed.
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
        // Same pipeline as showerEcalFill on the coarser grid of 120 eta by 124 phi bins, with a
        // larger 1.5 sqrt(E) smear and wider jitter.
        if (eta4hs > 3 || eta4hs < -3)
        {
            return;
        }

        if (phi4hs > PI)
        {
            phi4hs = phi4hs - 2 * PI;
        }

        double eta5 = eta4hs / 3;
        double phi5 = -phi4hs / PI;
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

            // eta5 = 0 maps to bin 60 of 0..119.
            etaws = (int) (60 * (eta5 + bubble.mcGauss(deleta))) + 60;
            if (eta5 < 0)
            {
                etaws--;    // correct mirrored eta<0
            }

            // phi 0 maps to bin 62 of 0..123; as in the ECAL, a negative remainder is lifted by
            // 124 below.
            phiws = ((int) (62 * (phi5 + bubble.mcGauss(delphi))) + 62) % 124;
            if (phiws < 0)
            {
                phiws += 124;    // reversed values (phi<0)
            }

            if (phi5 < 0)
            {
                phiws--;    // correct mirrored phi<0
            }

            // eta 0 and phi 0 give 60 + 62 * 120 = 7500.
            hcalpos = (etaws + phiws * 120) % hcal.length;

            if (hcalpos < 0)
            {
                hcalpos += hcal.length;    // reversed values (phi<0)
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
        // Used when a particle leaves through the end caps at |z| > 3; the two type lists share no
        // name, so at most one shower is made.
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
        // Only electrons, positrons and photons shower in the ECAL.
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
        // Hadrons, W bosons and jets shower in the HCAL; any type not listed here or in the ECAL
        // list makes no shower and reaches the muon check in checkForCalorimeter.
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
     * @param x    screen x position
     * @param y    screen y position
     * @param z    index of the particle
     * @return false if the particle is not in a calorimeter, otherwise true
     */
    private boolean checkForCalorimeter(int x, int y, int z)
    {
        // Starts at 0 and becomes 1 when a shower was drawn, which decides whether an energy tag
        // may follow.
        int inCal = 0;
        Random rand = new Random();
        // ECAL types are stopped only in the radial band from 0.93 to 1 m; elsewhere the method
        // returns false and Orbit keeps moving them.
        if (bubble.showersInEcal(z))
        {
            float ptxy = (float)Math.sqrt(p[z].x[0] * p[z].x[0] + p[z].x[1] * 
                p[z].x[1]);

            if (ptxy >= 0.93 && ptxy < 1)
            {
                // The last argument encodes the shower: first character 7 is the stroke count, and
                // the rest, 0.04, is the length in metres, as parsed by setGraphics.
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
                // A random 0, 1 or 2 becomes the first character, so the first hadron shower has 0
                // to 2 strokes of 0.04 m.
                int varianz = (int)(rand.nextDouble() * 2.99);
                float pt = (float) Math.sqrt(p[z].p[0] * p[z].p[0] + p[z].p[1] * 
                    p[z].p[1]);
                bubble.setGraphics("shower", "", x, y, z, Integer.toString(
                    varianz) + "0.04");

                // Draws a 0.07 m extension along the momentum; screen y subtracts because it grows
                // downward.
                bubble.setGraphics("line", "particle", x, y, z, "",
                    (int)(x + 0.07 * runoptions.scaled * p[z].p[0] / pt), 
                    (int)(y - 0.07 * runoptions.scaled * p[z].p[1] / pt));

                // A second, longer shower with 7 strokes of 0.15 m starts at the end of that
                // extension.
                bubble.setGraphics("shower", "", (int)(x + 0.07 *
                    runoptions.scaled * p[z].p[0] / pt), (int)(y - 0.07 *
                    runoptions.scaled * p[z].p[1] / pt), z, "70.15", 
                    (int)(x + 0.07 * runoptions.scaled * p[z].p[0] / pt),
                    (int)(y - 0.07 * runoptions.scaled * p[z].p[1] / pt));

                inCal = 1;
                // Background particles draw their shower but add no energy to the calorimeter
                // arrays.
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
        // Moves the tag 20 pixels back against the momentum, so a particle moving along +x gets
        // its tag 20 px left of the hit.
        x -=  (int)(20 * p[z].p[0] / pt);
        y +=  (int)(20 * p[z].p[1] / pt);

        // Muon-System
        if (p[z].x[0] >= 2 || p[z].x[0] <= -2 || p[z].x[1] >= 1.50
            || p[z].x[1] <= -1.50)
        {
            // Muon chamber region, outside plus or minus 2 m in x or 1.5 m in y: reaching it
            // places a muon tag with the energy, eta and phi of the hit.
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
                phit = (2 * PI) - phit;
            }

            // Smears by 0.1 sqrt(E) and clamps at 0, so a tag never shows a negative energy.
            us = us + 0.1 * Math.sqrt(us) * mcGauss(1);
            if (us < 0)
            {
                us = 0;
            }
            // Tags past the tenth are not shown, but the method still returns true.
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
                // Nothing showered and the particle is not in the muon region, so it keeps moving.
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
        // True tells Orbit to deactivate the particle.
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
        // Inverse-transform sampling of an exponential with rate m cut at 5000: intdouble is the
        // integral of exp(-m x) from 0 to 5000, about 831, z is uniform on it, and -ln(1 - m z)/m
        // maps back, so z = 0 gives 200 and z = intdouble gives 5200.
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
        // The pions are looked up once by name; isbackground makes createParticle colour them
        // 192,192,193 and leave them out of the legend.
        int bpi_min = bubble.findParticleName("pi-");    // Particle List
        int bpi_plus = bubble.findParticleName("pi+");
        runoptions.isbackground = true;

        // Stops when the energy budget is used up or pcount reaches 50; pcount counts every
        // particle of the run, so decay products already use part of that limit.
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
            // Energy is uniform between the pion mass and 5 above it; the last pion may overdraw
            // the budget, so a budget of 12 with energies 3, 4 and 6 makes three pions.
            float e = (float) rand.nextDouble() * 5 + plist[npi].m;
            energy_higgs -= e;
            // Momentum magnitude from E^2 = p^2 + m^2, sent in a random direction in the x, y
            // plane from the origin.
            pr = (float) Math.sqrt(e * e - plist[npi].m * plist[npi].m);
            pphi = (float) (rand.nextDouble() * 2 * PI); // random 0 bis 2PI
            float px = pr * (float) Math.cos(pphi);
            float py = pr * (float) Math.sin(pphi);

            bubble.createParticle(npi, px, py, 0, 0);
        }
        // Reset so particles created later get normal colours.
        runoptions.isbackground = false;
    } 


    /**
     * Change the Event in Combobox.
     */
    private void changeEvent()
    {
        // Applies the defaults of the selected event, then resets the view scale, forces a new run
        // and clears the lists and the screen.
        switch (runoptions.selectedevent)
        {
            case SINGLEPARTICLE:    // Single Particle
                // Single-particle runs always start fresh, so Rerun and the properties Run button
                // are disabled.
                bRerun.setEnabled(false);
                bPpRun.setEnabled(false);
                runoptions.bgimage = "backsingle.jpg";
                pnlSingleParticle.setVisible(true);
                // No energy loss, so the track stays a circle for the fit.
                energylosstf.setText("0");
                runoptions.dedx = 0;
                runoptions.b = -2;
                lblEventType.setText("Single Particle In External " +
                                               "Magnetic Field");
                break;
            case LAMBDADECAY:
            case HIGGSDECAY:
            case EXTERNALDATA:
                bRerun.setEnabled(true);
                bPpRun.setEnabled(true);
                pnlSingleParticle.setVisible(false);
                // The Higgs and external events share the detector background and a field of -4.
                if (runoptions.selectedevent == HIGGSDECAY
                    || runoptions.selectedevent == EXTERNALDATA)
                {
                    runoptions.bgimage = "backcms.jpg";
                    runoptions.b = -4;
                    lblEventType.setText("CMS Detector at CERN");
                }
                else
                {
                    runoptions.bgimage = "back.jpg";
                    runoptions.b = -2;
                    lblEventType.setText("K- + p --> pi- + Lambda + pi+;   "
                        + "Lambda --> pi- + p");
                }

                energylosstf.setText("0.1");
                runoptions.dedx = 0.1F;
                // hidePanel sets the tutorial counter to -1, after which isDisplayed returns false
                // and nextMessage is no longer called.
                pnlSingleParticleMessage.hidePanel();
                break;
        }
        // Shows the event's field, step and energy loss in the chamber tab.
        bubble.ppChamberReset();
        spCurrentParticle.setVisible(false);

        // Resets the scale only; x0 and y0 are reset by runParticle(1) at the next new run.
        runoptions.scaled = 200;
        runoptions.mustrunnew = true;
        bubble.clearAllListAndFields();
        bubble.clearScreen();
    } 

    // zoom and pan image
    private void zoomBackgroundImage() {
        int i, j, srcleft, srctop;
        // Snapshot of the 800 * 600 = 480000 pixels, needed because the loop below reads and
        // writes the same image.
        int[] pixels2 = new int[480000];
        for (i=0; i< 480000; i++) {
            pixels2[i] = pixels[i];
        }
        // source x of the left edge of the displayed area
        srcleft = 400 - (int) (200 * (400 + runoptions.x0) / runoptions.scaled);
        // source y of the top edge of the displayed area
        srctop = 300 - (int) (200 * (300 + runoptions.y0) / runoptions.scaled);
        // step in the source image per screen pixel
        float s = 200 / runoptions.scaled;

        // copy back values, source pixel for each destination pixel; outside the source it becomes white
        float srcx = srcleft, srcy = srctop;
        // With scaled 200 and x0 0 the left edge srcleft is 0 and the step s is 1, which gives an
        // unchanged copy. With scaled 400, srcleft is 200 and s is 0.5, so source x 200..600 fills the
        // 800 columns at double size.
        for (i = 0; i < 600; i++) {
            srcx = srcleft;
            for (j = 0; j < 800; j++) {
                int x = (int) srcx;
                int y = (int) srcy;
                // Source positions outside the image give white.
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
        // Loads pics/<bgimage>; grabPixels blocks until up to 800 by 600 pixels are copied
        // straight into pixels with scanline 800, replacing the white fill from clearScreen.
        Image image = Toolkit.getDefaultToolkit().getImage("pics/" + runoptions.bgimage);

        // grab the image pixels into the pixel buffer
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 800, 600, pixels, 0, 800);
        try { pg.grabPixels(); } catch (InterruptedException e) { }
    }


    private void drawGrid() {
        // Dots every 0.1 m from -1.95 to 2.0 m in x and -1.45 to 1.5 m in y; at scale 200 and x0 0
        // the first column lands at x = 400 - 390 = 10.
        if (runoptions.showgrid) {
            for (float i = -1.45F; i <= 1.5F; i += 0.1F) {
                for (float j = -1.95F; j <= 2.0F; j += 0.1F) {
                    int i2 = 400 + (int) (runoptions.x0 + runoptions.scaled * j);
                    int j2 = 300 + (int)(runoptions.y0 + runoptions.scaled * i);
                    // setPixel clips, so dots moved off screen by zooming are skipped.
                    bubble.setPixel(i2,j2,0,0,1);
                }
            }
        }
    }

    // check if there exists a particle that passes through x,y and setup labels if yes
    private boolean checkfortrace(int x, int y) {
        // Returns false for white pixels (-1) and for pixels whose colour matches no particle,
        // such as grid dots or half-transparent circle pixels.
        int i2, j2;
        if ((y * 800 + x >= 0) && (y * 800 + x < 480000)) {
            if (pixels[y * 800 + x] != -1) {
                // Compares with each particle's opaque colour; if two particles share a colour,
                // the lower index names the track.
                for (i2 = 0; i2 <= pcount; i2++) {
                    // compare pixel with the color of particle i2
                    if (pixels[y * 800 + x] == (0xff000000 | p[i2].farbe.r << 16 | p[i2].farbe.g << 8 | p[i2].farbe.b)) {
                        // Offsets by the panel size so the pointer tip lands on x, y.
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
        // Convenience form with the search centre at 0,0.
        bubble.movefindpart(showorhide, 0, 0);
    }
    private void movefindpart(String showorhide, int xx, int yy) {
        int i=0;

        // Only "move" searches; "show", "hide" and any other word return at once.
        if (!showorhide.equals("hide") && !showorhide.equals("show")) {
            if (showorhide.equals("move")) {
                // Checks the four pixels left, right, above and below at distance i, and grows i
                // until one lies on a track or all four have left the 800 by 600 area; a track
                // pixel 7 px below the cursor stops it at i = 7 with the label moved there.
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

    private void fpfdtxtRestmassEnter(boolean higgs) {
        int index;

        // A number in the field is left as it is; only text that fails to parse is looked up as a
        // particle name.
        try {
            if (higgs) {
                Float.valueOf(fpfd2txtMass.getText()).floatValue();
            } else {
                Float.valueOf(fpfdtxtRestmass.getText()).floatValue();
            }
        } catch (NumberFormatException e) {
            if (higgs) {
                index = bubble.findParticleName(fpfd2txtMass.getText());
            } else {
                index = bubble.findParticleName(fpfdtxtRestmass.getText());
            }

            // A known name is replaced by its mass from particle.lst, and the combo box selects
            // the same entry, whose index equals the plist index.
            if (index != -1) {
                if (higgs) {
                    fpfd2txtMass.setText(Float.toString(plist[index].m));
                    comParticles2.setSelectedIndex(index);
                } else {
                    fpfdtxtRestmass.setText(Float.toString(plist[index].m));
                    comParticles.setSelectedIndex(index);
                }
            } else {
                if (higgs) {
                    // The message replaces the typed text, so a later Add fails to parse it and
                    // shows Empty Field.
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
        // Invariant mass in the x, y plane: a sums each energy sqrt(px^2 + py^2 + m^2), then M =
        // sqrt(a^2 - px^2 - py^2); two particles of mass 0.14 with momenta 0.1 and -0.1 along x
        // give about 0.344.
        float a = 0;
        float px = 0;
        float py = 0;

        for (int i = 0; i < fpfdlstModel.getSize(); i++) {
            a += (float) Math.sqrt(fpfdList[i].momentumX*fpfdList[i].momentumX + fpfdList[i].momentumY*fpfdList[i].momentumY + fpfdList[i].mass*fpfdList[i].mass);
            px += fpfdList[i].momentumX;
            py += fpfdList[i].momentumY;
        }
        a = (float) Math.sqrt(a*a - px*px - py*py);
        fpfdtxtRestmassAnswer.setText(Float.toString(a));

        try {
            // Decay time d M / (p c) in ns, with 0.3 as c in m/ns; d = 0.3 m, M = 1 and p = 1 give
            // 1 ns. An empty distance field throws here and leaves the old decay time in place.
            a = Float.valueOf(fpfdtxtDistanceTraveled.getText()) * a / (float) (Math.sqrt(px*px + py*py) * (0.3));
            fpfdtxtLifetime.setText(Float.toString(a));
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void fpfdRemove() {
        int selectedindex = fpfdlstParticles.getSelectedIndex();
        int j = 0;

        // Same compaction as fpfd2Remove: rows after the selected one shift down one slot, so
        // array index and list row stay equal.
        if (selectedindex > -1) {
            for (int i = 0; i < fpfdlstModel.getSize(); i++) {
                if (i != selectedindex) {
                    fpfdList[j].momentumX= fpfdList[i].momentumX;
                    fpfdList[j].momentumY= fpfdList[i].momentumY;
                    fpfdList[j].mass= fpfdList[i].mass;
                    j++;
                }
            }
            fpfdlstModel.remove(selectedindex);
        }
    }

    private void fpfdClear() {
        // Only the model is emptied; old fpfdList values stay but are never read past the model
        // size.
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
        // The model size is the next free slot in fpfdList.
        int len = fpfdlstModel.getSize();
        float tempmass;

        try {
            // Float.valueOf of an empty or non-numeric field throws and ends in the Empty Field
            // message; the momentum fields are read-only, so only a prior circle fit fills them.
            tempmass = Float.valueOf(fpfdtxtRestmass.getText());
            if ((tempmass < 0) || (tempmass > 500)) {
                new MsgBox("Input Error", "<html><body>Mass must be between<br>0Gev/c^2 and 500GeV/c^2</body></html>");
            } else if (len == fpfdList.length) {
                new MsgBox("Alert", "The list holds at most 20 particles");
            } else {
                fpfdList[len].mass = tempmass;
                // A momentum parse failure after the mass was written adds no row, so the slot is
                // reused by the next Add.
                fpfdList[len].momentumX= Float.valueOf(fpfdtxtMomentumx.getText());
                fpfdList[len].momentumY= Float.valueOf(fpfdtxtMomentumy.getText());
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

        // Equal x values would make a bisector slope divide by zero, so the first point of a
        // vertical pair is moved by 0.1 px.
        if (circlefit.x[0] - circlefit.x[1] == 0) {
            circlefit.x[0] += 0.1F;
        }
        if (circlefit.x[1] - circlefit.x[2] == 0) {
            circlefit.x[1] += 0.1F;
        }

        // bisector of point 1 and 2
        y1 = ( 2*(circlefit.x[0] - circlefit.x[1]) );
        // Points equidistant from P0 and P1 satisfy 2(x0 - x1) X + 2(y0 - y1) Y = x0^2 - x1^2 +
        // y0^2 - y1^2, which after dividing gives X = x10 - m1 Y.
        x10 = (Math.pow(circlefit.x[0],2) - Math.pow(circlefit.x[1],2) + Math.pow(circlefit.y[0],2) - Math.pow(circlefit.y[1],2) ) / y1;
        m1 = ( circlefit.y[0] - circlefit.y[1] ) / ( circlefit.x[0] - circlefit.x[1] );  // slope of line

        // bisector of point 2 and 3
        y2 = ( 2*(circlefit.x[1] - circlefit.x[2]) );
        x12 = (Math.pow(circlefit.x[1],2) - Math.pow(circlefit.x[2],2) + Math.pow(circlefit.y[1],2) - Math.pow(circlefit.y[2],2) ) / y2;
        m2 = ( circlefit.y[1] - circlefit.y[2] ) / ( circlefit.x[1] - circlefit.x[2] );

        // gauss
        circlefit.o[1] = (float) ((x10 - x12) / (m1 - m2));
        // Equating the two bisector forms gives the centre: Y = (x10 - x12) / (m1 - m2) just
        // above, then X from the second bisector.
        circlefit.o[0] = (float) (x12 - (circlefit.o[1] * m2));

      // Radius in pixels, from the centre to the first point.
      circlefit.r = (float) Math.sqrt(Math.pow(circlefit.x[0]-circlefit.o[0],2) + Math.pow(circlefit.y[0]-circlefit.o[1],2));
        // p = 0.3 |B| r with r in metres; B = -2 and r = 200 px at scale 200 (1 m) give 0.6 GeV/c.
        p1 = (Math.abs(runoptions.b) * circlefit.r / runoptions.scaled) * 0.3;

        if (Double.isNaN(p1)) {   // points not on a common circle?
            new MsgBox("Error", "Points are not on a circle");
            return;
        }

        // Marks the centre with a blue cross and draws the fitted circle half transparent.
        bubble.setGraphics("cross","blue",(int) circlefit.o[0], (int) circlefit.o[1], 0, "");
        bubble.setGraphics("circle","red",(int) circlefit.o[0], (int) circlefit.o[1], circlefit.r, "mix");

      // turn around if circle is drawn the wrong way.
      // For determining if p angle and circle must be reverted: sign of cross product
      a = (circlefit.y[0] - circlefit.o[1]) / (circlefit.x[0] -circlefit.o[0]);
        // a is the slope of the radius at the first point in screen coordinates; once screen y is
        // flipped to world y, (a, 1) is perpendicular to that radius, so these two lines give a
        // tangent of length p.
        circlefit.p[1] = (float) (p1 / Math.sqrt(1 + a*a));
        circlefit.p[0] = circlefit.p[1] * (float) a;
      // The sign of the cross product of P1 - P0 and P2 - P0 shows which way the clicks turn; when
      // the tangent's cross product with P1 - P0 has the other sign, both components flip.
      x10 = circlefit.x[1]-circlefit.x[0];
      y1 =  circlefit.y[1]-circlefit.y[0];
      m1 = circlefit.x[2]-circlefit.x[0];
      if ((int)(Math.signum( (int) (x10*(circlefit.y[2]-circlefit.y[0])-m1*y1))) != (int)(Math.signum( (int) (circlefit.p[0]*y1 - x10*(0-circlefit.p[1])) ))) {
        circlefit.p[0] = -circlefit.p[0];
        circlefit.p[1] = -circlefit.p[1];
      }

        // draw arrow
      pinit = Math.sqrt(Math.pow((Float.valueOf(initialmomentumxtf.getText())),2) + Math.pow((Float.valueOf(initialmomentumytf.getText())),2));
      // Arrow of 200 px times p / pinit from the first point; screen y subtracts p[1] because
      // world y points up.
      bubble.setGraphics("arrow","blue", (int) circlefit.x[0], (int) circlefit.y[0], 0, "", (int) (circlefit.x[0]+(circlefit.p[0]/pinit)*200), (int) (circlefit.y[0]-(circlefit.p[1]/pinit)*200));

      measured = (float) p1;
      fpfdtxtMomentumx.setText(Float.toString(circlefit.p[0]));
      fpfdtxtMomentumy.setText(Float.toString(circlefit.p[1]));
      fpfdtxtRadius.setText(Float.toString(circlefit.r / runoptions.scaled));
      pnlSingleParticle.setRadius(circlefit.r / runoptions.scaled);
      pnlSingleParticle.setMeasuredP(measured);
      // Percent error against the set momentum: set 0.8 and measured 0.84 give 5.
      pnlSingleParticle.setError(Math.abs((measured - pnlSingleParticle.getP()) * 100 / pnlSingleParticle.getP()));

      // Only the Higgs and external events show the result in a message; the other two show it in
      // their panel or dialog.
      if ((runoptions.selectedevent != SINGLEPARTICLE) && (runoptions.selectedevent != LAMBDADECAY)) {
          new MsgBox("Circle Fit", "<html>P(x) = " + Float.toString(circlefit.p[0]) + " GeV / c^2"
              + "<br>P(y) = " + Float.toString(circlefit.p[1]) + " GeV / c^2"
              + "<br>Radius = " + Float.toString(circlefit.r / runoptions.scaled) + " m</html>");
      }
      // Advances the tutorial after a fit.
      if (pnlSingleParticleMessage.isDisplayed()) {
          pnlSingleParticleMessage.nextMessage();
      }
    }

    // draw one opaque pixel into the pixel buffer
   private void setPixel(int x, int y, int r, int g, int b){
     // Opaque form, used by most shapes.
     bubble.setPixel(x,y,r,g,b,"");
    }

    // draw pixel with mix color or not, screen coordinates
    private void setPixel(int x, int y, int r, int g, int b, String repaint) {
        // Coordinates outside the 800 by 600 buffer are ignored, which clips every shape.
        if ((x>-1) && (x<800) && (y>-1) && (y<600)) {
           if (repaint.equals("mix")) {
               // Alpha 0x80 instead of 0xFF: with the default ARGB colour model of the
               // MemoryImageSource the circle shows half transparent, and checkfortrace never
               // matches it.
               this.pixels[y*800+x] = 0x80000000 | r<<16 | g<<8 | b;
           } else {
               this.pixels[y*800+x] = 0xFF000000 | r<<16 | g<<8 | b;
           }
       }
    }

    // draw a shape that needs no end point
    private void setGraphics(String what, String color, int x, int y, float a, String repaint) {
        // Short form with no end point, used by cross, circle, bigcross, drawbfield and shower.
        bubble.setGraphics(what, color, x, y, a, repaint, 0, 0);
    }

    // draw a shape directly into the pixel buffer
    // the float parameter means something different according to shape
    private void setGraphics(String what, String color, int x, int y, float a, String repaint, int x2, int y2) {
        // The float a is the radius for circle and the particle index for the colour "particle"
        // and for shower; repaint is "mix" for half-transparent pixels, "norefresh" to skip the
        // repaint, or the shower code.
        int i, i2, j2;
        float r, r2;
        int rr = 0, rg = 0, rb = 0;

        try {
            // A colour that parses as a number skips the name table and stays black; unknown names
            // stay black too.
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
              // Here a must be a particle index.
              i = (int) a;
              rr = p[i].farbe.r;
              rg = p[i].farbe.g;
              rb = p[i].farbe.b;
            }
        }

        if (what.equals("cross")) {
            // Two 7-pixel diagonals through x, y.
            for (i = -3; i < 4; i++) {
                bubble.setPixel(x + i, y + i, rr, rg, rb);
                bubble.setPixel(x + i, y - i, rr, rg, rb);
            }
        }
        if (what.equals("circle")) {
             // An angular step of 1/(2 pi a) turns moves about one pixel along the circumference,
             // so radius 100 gives about 628 points.
             r2 = 1 / (a * 2 * PI);
            for (r = 0; r <= 1; r += r2) {
              bubble.setPixel(x + (int)(a * (float)Math.cos(r * 2 * PI)), y + (int)(a * (float)Math.sin(r * 2 * PI)), rr, rg, rb, repaint);
            }
        }

        if (what.equals("line")) {
            // A step of 1/length places one point per pixel: (0,0) to (30,40) is 50 long and gets
            // 51 points, while a zero-length line gives an infinite step and draws only its start.
            r2 = (float) (1 / (Math.sqrt(Math.pow((x-x2),2) + Math.pow((y-y2),2))));
            for (r = 0; r <= 1; r += r2) {
              bubble.setPixel((int) (x + (x2 - x)* r), (int) (y + (y2-y) * r), rr, rg, rb);
            }
        }

        if (what.equals("arrow")) {
            bubble.setGraphics("line", color, x, y, a, repaint, x2, y2);
            // (r, r2) is a 6-pixel vector from the tip back toward the tail; adding half of it
            // turned sideways, either way, gives the two barb starts, each joined to the tip x2,
            // y2.
            r = (x - x2) / (float) Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2)) * 6;
            r2 = (y - y2) / (float) Math.sqrt(Math.pow((x - x2), 2) + Math.pow((y - y2), 2)) * 6;
            bubble.setGraphics("line", color, (int) (x2 + r + r2 / 2), (int) (y2 + r2 - r / 2), a, repaint, x2, y2);
            bubble.setGraphics("line", color, (int) (x2 + r - r2 / 2), (int) (y2 + r2 + r / 2), a, repaint, x2, y2);
        }

        if (what.equals("bigcross")) {
            // Two 8-pixel diagonals, each drawn as a line.
            bubble.setGraphics("line", color, x - 3, y - 3, a, "norefresh", x + 4, y + 4);
            bubble.setGraphics("line", color, x - 3, y + 4, a, "norefresh", x + 4, y - 3);
        }

        // draw the magnetic field symbols
        if (what.equals("drawbfield")) {
            // Symbols every 0.2 m over -1.1 to 1.2 m in x and -0.6 to 0.7 m in y, moved with the
            // view; circles for b > 0 and crosses otherwise.
            for (r2 = -0.6F; r2 <= 0.7F; r2 += 0.2F) {
                for (r = -1.1F; r <= 1.2F; r += 0.2F) {
                    i2 = (int) (400 + runoptions.x0 + r * runoptions.scaled);
                    j2 = (int) (300 + runoptions.y0 - r2 * runoptions.scaled);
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
            // repaint carries the shower parameters: "70.04" gives nr = 7 and length 0.04 m, and
            // "70.15" gives 7 and 0.15 m.
            int nr = (Integer.valueOf(repaint.substring(0, 1)));
            r2 = Float.valueOf(repaint.substring(1, repaint.length()));
            float angle;
            // Direction of the particle's momentum: pi/2 or 3 pi/2 when px is 0; otherwise atan
            // plus pi for px < 0, since -(pi/2)(signum(px) - 1) is pi there and 0 for px > 0.
            if (p[(int) a].p[0] == 0) {
                if (p[(int) a].p[1] > 0) {
                    angle = (float) (Math.PI / 2);
                } else {
                    angle = (float) ((3*Math.PI) / 2);
                }
            } else {
                angle = (float) (Math.atan(p[(int) a].p[1] / p[(int) a].p[0]) - (float) (Math.PI / 2) * (Math.signum(p[(int) a].p[0]) - 1));
            }

            r2 = r2 * runoptions.scaled;  // m -> pixel conversion
            Random rand = new Random();
            double d1;
            // The number of strokes is nr * length / 0.01 + 1, so "70.04" draws 29 strokes.
            for (r = 0; r <= (r2*nr/runoptions.scaled/0.01); r += 1) {
                // Each stroke starts at a random distance along the direction, shifted sideways by
                // up to a fifth of the length, and runs 0.01 m along the direction.
                float dist = (float) rand.nextDouble() * r2;
                float xx = dist * (float) Math.cos(angle);
                float yy = dist * (float) Math.sin(angle);
                float len = (float) rand.nextDouble() * r2/5;  // affects size of particle shower
                float sign = (float) Math.signum(rand.nextDouble() - 0.5);  // sign is +/- 1 random
                xx = xx - sign * len * (float) Math.sin(angle);
                yy = yy + sign * len * (float) Math.cos(angle);
                // Parallel copies across plus or minus 0.003 m in half-pixel steps thicken the
                // stroke; the extra line after the loop covers the far edge, which float steps can
                // miss.
                for (d1 = -0.003; d1 <= 0.003; d1 += 0.5/runoptions.scaled) {  // m to pixel conversion
                     bubble.setGraphics("line", "particle", (int) (x + xx - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - (float) (Math.cos(angle) * d1) * runoptions.scaled), a, "norefresh",
                                (int) (x + xx + 0.01 * runoptions.scaled * (float) (Math.cos(angle)) - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - 0.01 * runoptions.scaled * (float) (Math.sin(angle)) - (float) (Math.cos(angle) * d1) * runoptions.scaled));
                }
                d1=0.003;
                     bubble.setGraphics("line", "particle", (int) (x + xx - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - (float) (Math.cos(angle) * d1) * runoptions.scaled), a, "norefresh",
                                (int) (x + xx + 0.01 * runoptions.scaled * (float) (Math.cos(angle)) - (float) (Math.sin(angle) * d1) * runoptions.scaled),
                                (int) (y - yy - 0.01 * runoptions.scaled * (float) (Math.sin(angle)) - (float) (Math.cos(angle) * d1) * runoptions.scaled));

            }
        }

        // Every call except with "norefresh" requests a canvas repaint.
        if (!repaint.equals("norefresh")) {
            canvas.repaint();
        }
    }

    /*** Turn off Mouse ***/
    private void turnOffMouse() {
        // Resets the click state when the mouse mode changes, so points from an unfinished fit or
        // zoom are not mixed into the new mode.
        mouse.counter = 0;
        mouse.zoomclick = 0;
        pnlFindParticle.setVisible(false);
    }



    /*** PropertiesPanel - Run Button ***/
    private void ppRun() {
        // Each field is checked separately; valid values are stored even when another is rejected,
        // and any rejection makes ppReset show the stored values again instead of starting a run.
        boolean allowrun = true;
        float val;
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
        // Checks the magnitude, so components 0.3 and 0.4 give 0.5 GeV/c.
        val = (float)Math.sqrt(valx * valx + valy * valy);
        if (val < 0.001 || val > 1000) {
            new MsgBox("Input Error","<html><body>Total Momentum must be<br>between 0.001GeV/c and 1000GeV/c</body></html>");
            allowrun = false;
        } else {
            runoptions.inmomx = valx;
            runoptions.inmomy = valy;
        }
        if (allowrun) {
            bubble.newRun();
        } else {
            bubble.ppReset();
        }
    }
    /*** Chamber Properties panel - Apply Button ***/
    private void ppApply() {
        // Each setting is applied on its own; a rejected one keeps its old value, which
        // ppChamberReset then puts back into the field.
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
        // The stored particles no longer fit the new settings, so rerun is refused until a new
        // run.
        runoptions.mustrunnew = true;
        // The single-particle screen is cleared at once, so the field symbols are redrawn for the
        // new sign of b.
        if (runoptions.selectedevent == SINGLEPARTICLE) { bubble.clearScreen();}
        bubble.ppChamberReset();
    }

    private void ppChamberReset() {
        // Writes the stored chamber values back into the text fields.
        magneticfieldtf.setText   (Float.toString(runoptions.b));
        distancesteppingtf.setText(Float.toString(runoptions.dl));
        energylosstf.setText(Float.toString(runoptions.dedx));
    }

    /*** Particle Properties - Reset Button ***/
    private void ppReset() {
        // Writes the stored start values back into the Event tab fields.
        initialpositionxtf.setText(Float.toString(runoptions.inposx));
        initialpositionytf.setText(Float.toString(runoptions.inposy));
        initialmomentumxtf.setText(Float.toString(runoptions.inmomx));
        initialmomentumytf.setText(Float.toString(runoptions.inmomy));
    }

    /*** Left-pad a number with zeros to the given width ***/
    private String makeString(int i, int x) {       // E.G. 054
        // Pads with leading zeros: 54 with width 3 gives "054"; longer numbers come back
        // unchanged.
        String tmp = Integer.toString(i).trim();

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
        String digits = new String();
        String ordered = "";                   // ordered: 1-215 => shuffled: 1-215 in random order
        for (int i = 1; i < 216; i++) {
            // Each number takes exactly 3 characters, so entry k sits at characters 3k to 3k + 2.
            ordered = ordered + bubble.makeString (i,3);  // string ordered length = 215 * 3 = 645
        }

        // Random String sequence ordered (1:215) ==> shuffled (1:215)
        Random rand = new Random();             // E.g.  054, 112, 165, 097, ...
        String shuffled = "";
        // This is a random permutation. Each pass takes entry s, where s is the rounded value of
        // rand·(n−1) and n is the number of 3-digit entries left, and removes it from ordered. The loop
        // stops when one entry is left, which is appended afterwards.
        while (ordered.length() > 3) {
            // Rounds rand times (n - 1) to an entry index from 0 to n - 1.
            s = (int) (rand.nextDouble() * (ordered.length()/3-1) + 0.5);
            shuffled = shuffled + ordered.substring(s * 3, s * 3 + 3);     // take 3 digits
            // Removes the taken entry from the middle, the front or the end; from "001002003", s =
            // 1 takes "002" and leaves "001003".
            if ((s > 0) && (s < ordered.length()/3-1)) {      // remove the taken entry from ordered
                ordered = ordered.substring(0, s * 3) + ordered.substring(s * 3 + 3, ordered.length());
            } else if (s == 0) {
                ordered = ordered.substring(3, ordered.length());
            } else {
                ordered = ordered.substring(0, ordered.length()-3);
            }
        }
        shuffled = shuffled + ordered;                            // remaining 3 digits

        try {
            cin = new RandomAccessFile("color.tbl", "r");
            // The i-th RGB triple in the file goes to slot shuffled[i]−1, so colours 0..214 land in
            // shuffled positions and colortable[215] is not read from the file.
            for (int i=0; i<215; i++) {
                digits = shuffled.substring(i*3,i*3+3);           // 3 digits
                s = Integer.parseInt(digits) - 1;          // index 0 to 214
                // readByte returns a signed byte; & 0xff turns it into 0 to 255.
                colortable[s].r = cin.readByte() & 0xff;    // 8-bit
                colortable[s].g = cin.readByte() & 0xff;    // 8-bit
                colortable[s].b = cin.readByte() & 0xff;    // 8-bit
            }
        } catch (FileNotFoundException e) {
            // A missing color.tbl, or one that ends early so readByte throws, leaves the unread
            // slots at their previous values, which are 0 on the first call.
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
        // Recolours the particles of the current run by index, so the next rerun draws tracks in
        // the new colours; in the Higgs event the grey background particles keep their marker
        // colour, and the Higgs colour rules are applied last.
        for (int i=0; i<=pcount; i++) {
            boolean foundspecialcolor = false;
            if (runoptions.selectedevent == HIGGSDECAY) {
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
        // Does nothing while either thread runs, so a second click cannot start a second Orbit.
        if (!(runScreenThread || runOrbitThread)) {
            // runParticle(1) always returns true; it resets the view and clears the screen.
            if (!bubble.runParticle(1)) {return;}
            bubble.clearAllListAndFields();
            if (!frmParticleLegend.isVisible()) {
                // Opens the legend just right of the main window the first time.
                frmParticleLegend.setLocation(frame.getX()+frame.getWidth(),frame.getY());
                frmParticleLegend.setVisible(true);
            }
            if (pnlSingleParticleMessage.isDisplayed()) {
                pnlSingleParticleMessage.nextMessage();
            }
            // Each flag is set before its thread starts, because each thread's loop ends as soon
            // as its flag reads false.
            runScreenThread = true;
            new RefreshScreenClass().start();
            runOrbitThread = true;
            new Orbit().start();
        }
    }

    private void rerun() {
        if (!(runScreenThread || runOrbitThread)) {
            // Refused while mustrunnew is true; otherwise it sets replay, so Orbit restarts the
            // stored particles from their saved start values.
            if (!bubble.runParticle(0)) {return;}
            // runParticle(0) cleared the legend, and createParticle is not called in a replay, so
            // the legend is rebuilt from the stored particles.
            bubble.fillParticleLegend();
            runScreenThread = true;
            new RefreshScreenClass().start();
            runOrbitThread = true;
            new Orbit().start();
        }
    }

    private void Stop() {
        // Both threads end at their next loop check; Orbit finishes its current pass over the
        // particles first.
        runOrbitThread = false;
        runScreenThread = false;
    }

    /*** Index of a particle in the particle list, -1 if not found ***/
    public int findParticleName(String pname) {
        // Returns the first match; because unused entries have empty names, an empty pname returns
        // the first unused slot rather than -1.
        for(int i = 0; i < lengthOfParticleList; i++) {
            if (pname.equals(plist[i].name)) {
                return i;
            }
        }
        return -1;
    }

    /*** PARTICLE DECAY ***/
    public void decayParticle(int decayingparticle) {
        int jelement, kelement;
        jelement = 0;
        kelement = 0;

        // a collision partner adds its mass to the decaying particle
        if (p[decayingparticle].collideswith.length() != 0) {
            // For the collision event the partner's mass is added, so the split below works with
            // the combined mass.
            int x;
            x = findParticleName(p[decayingparticle].collideswith);
            p[decayingparticle].m = p[decayingparticle].m + plist[x].m;
        }
        // Up to 10 product indices; particlecount ends as the index of the last product, one less
        // than the number of products.
        int particle[] = new int[10];
        String pname = new String();
        String stackParticles = new String();

        int particlecount = 0;

        // Marked inactive before the products are created; split still reads this particle's
        // record.
        p[decayingparticle].isactive = false;     // decayed

        // split the comma separated list of decay products
        stackParticles = p[decayingparticle].decaysinto;
        int pos;
        do {
            // Each pass finds the first comma, stores the name before it and keeps the rest;
            // "a,b,c" gives a and b here and c after the loop.
            for (pos = 0; pos < stackParticles.length(); pos++) {
                if (stackParticles.charAt(pos) == ',') {
                    particle[particlecount] = findParticleName(stackParticles.substring(0, pos));
                    particlecount = particlecount + 1;
                    stackParticles = stackParticles.substring(pos + 1);  // advance
                    break;
                }
            }
        } while (stackParticles.indexOf(',') >= 0);

        particle[particlecount] = findParticleName(stackParticles);  // index of the last particle

        // Products of a background particle are background too; the flag is cleared again at the
        // end.
        if (p[decayingparticle].isbackground) {
            runoptions.isbackground = true;
        }

        // Split up -----------------------
        if (particlecount != 1) {       // N body decay
            // N-body case: products are split off one at a time, each split leaving the parent
            // record carrying the rest, until the last two are split from each other.
            double totalmass = 0;
            for (int i = 0; i <= particlecount; i++) {
                totalmass = totalmass + plist[particle[i]].m;
            }

            // The spare mass, M minus all product masses, is shared evenly; with M = 1 and
            // products 0.1, 0.2 and 0.3, each step gets 0.4 / 3.
            float avgmassdifference = (float) ((p[decayingparticle].m - totalmass) / (particlecount + 1));
            float deltamass = 0;
            for (int i = 0; i <= particlecount; i++) {
                if (i + 1 == particlecount) {  // last two particles
                    split(decayingparticle, particle[i], particle[i + 1]);
                    break;
                }
                // The parent keeps its current mass minus the share and the emitted product; the
                // first step above gives 1 - 0.1333 - 0.1 = 0.7667, passed negated.
                deltamass = p[decayingparticle].m - avgmassdifference - plist[particle[i]].m;
                split(decayingparticle, particle[i], -deltamass);     // negative: remaining mass of the parent
            }
        } else {    // two body decay
            // Two products: one split creates both.
            split(decayingparticle, particle[0], particle[1]);
        }

        runoptions.isbackground = false;
    }


    /** Decay Momentum split up into two particles (decay or collision) ***/
    // decayParticle2 is either the index of the second particle (>= 0)
    // or the negated mass left over for the parent particle (< 0)
    public void split(int parentParticle, int decayParticle1, double decayParticle2) {
        
        // Two-body decay: energies and a random direction in the parent's rest frame, a Lorentz
        // boost along the parent's velocity, and the second product takes the rest of the parent's
        // energy and momentum.
        double[] p1 = new double[5];
        double[] p2 = new double[5];
        double mparent, mproduct1, mproduct2;

        mparent = p[parentParticle].m;      // parent mass
        mproduct1 = plist[decayParticle1].m;  // mass of the first decay particle
        if (decayParticle2 < 0) {
            mproduct2 = Math.abs(decayParticle2);
        } else {
            mproduct2 = plist[(int) decayParticle2].m;
        }

        // energies of the decay products in the rest frame of the parent
        double E1 = 0.5 / mparent
                * (Math.pow(mparent, 2) + Math.pow(mproduct1, 2)
                - Math.pow(mproduct2, 2));
        // E1 = (M^2 + m1^2 - m2^2) / 2M and E2 likewise; M = 1, m1 = 0.1 and m2 = 0.5 give 0.38
        // and 0.62, which add up to M.
        double E2 = 0.5 / mparent
                * (Math.pow(mparent, 2) + Math.pow(mproduct2, 2)
                - Math.pow(mproduct1, 2));

        // This is the parent's energy from its mass and x, y momentum, so alpha is gamma = E / M.
        double p_total =
                Math.sqrt(Math.pow(p[parentParticle].m, 2) + Math.pow(p[parentParticle].p[0], 2)
                + Math.pow(p[parentParticle].p[1], 2));
        double alpha = p_total / mparent;
        double p_t = Math.sqrt(Math.pow(p[parentParticle].p[0], 2) + Math.pow(p[parentParticle].p[1], 2));

        // beta is the x, y speed p_t / E, and _x, _y, _z are the velocity components p / E.
        double beta = p_t / p_total;
        double _x = p[parentParticle].p[0] / p_total;
        double _y = p[parentParticle].p[1] / p_total;
        double _z = p[parentParticle].p[2] / p_total;

        Random rand = new Random();

        // cos theta is uniform on -1 to 1, which makes the direction isotropic; sin theta then
        // takes the sign of cos theta.
        double cosTheta = 1 - 2 * rand.nextDouble();
        double sinTheta = Math.abs(Math.sqrt(1 - Math.pow(cosTheta, 2)));
        if (cosTheta <= 0) {
            sinTheta = -Math.abs(sinTheta);
        }
        if (cosTheta > 0) {
            sinTheta = Math.abs(sinTheta);
        }

        // In the lambda event theta is fixed at 90 degrees, so the rest-frame momentum lies in the
        // x, y plane.
        if (runoptions.selectedevent == LAMBDADECAY) {
            sinTheta = 1;
            cosTheta = 0;
        }
        double phi = 6.2831854 * rand.nextDouble();   // rand 0 to 1
        // Rest-frame momentum k = sqrt(E1^2 - m1^2); the example masses give sqrt(0.1344), about
        // 0.367. Index 4 holds the energy, and 1 to 3 hold x, y, z.
        double k = Math.sqrt(Math.pow(E1, 2) - Math.pow(mproduct1, 2));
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
        // The boost uses velocity (_x, _y, _z) and factor alpha; boost is the coefficient added
        // along that velocity.
        double boost = (alpha - 1) * r / Math.pow(beta, 2) + alpha * E1;
        // Lab energy gamma (E1 + v . p), and each momentum component gains boost times its
        // velocity component, as in p' = p + ((gamma - 1)(v . p)/v^2 + gamma E1) v.
        p1[4] = alpha * (E1 + r);
        p1[3] = boost * _z + p1[3];
        p1[2] = boost * _y + p1[2];
        p1[1] = boost * _x + p1[1];

        // The second product gets what is left of the parent's energy and momentum, so the pair
        // conserves both.
        p2[4] = p_total - p1[4];
        p2[3] = p[parentParticle].p[2] - p1[3];
        p2[2] = p[parentParticle].p[1] - p1[2];
        p2[1] = p[parentParticle].p[0] - p1[1];

        // Products start at the parent's decay position.
        bubble.createParticle(
                decayParticle1, (float)p1[1], (float) (p1[2]), (float)p1[3],
                p[parentParticle].x[0], p[parentParticle].x[1], p[parentParticle].x[2]);

        // A non-negative decayParticle2 creates a second particle. A negative one keeps the
        // parent alive with the leftover momentum and the mass -decayParticle2.
        if (decayParticle2 >= 0) {
            bubble.createParticle(
                    (int)decayParticle2, (float)p2[1], (float) (p2[2]), (float)p2[3],
                    p[parentParticle].x[0], p[parentParticle].x[1], p[parentParticle].x[2]);

        } else {
            // The parent record then carries the leftover momentum and the reduced mass into
            // decayParticle's next split.
            p[parentParticle].p[0] = (float) (p2[1]);
            p[parentParticle].p[1] = (float) (p2[2]);
            p[parentParticle].p[2] = (float) (p2[3]);
            p[parentParticle].m    = (float)-decayParticle2;
        }
    }

    /*** Create Particle (two versions) ***/
    public void createParticle(int j, float px, float py, float x, float y) {
        // Plane form: no z momentum, and the particle starts at z = 0.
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

        // Incremented first, so the new particle is p[pcount] and callers can read it there right
        // after the call.
        pcount = pcount + 1;                // Increase Particle Count
        p[pcount].type = plist[j].name;     // name
        p[pcount].isactive = true;          // active
        p[pcount].q = plist[j].q;           // charge
        p[pcount].m = plist[j].m;           // mass
        p[pcount].makespath = plist[j].makespath;

        // special case for Higgs
        if (p[pcount].type.equals("Higgs")) {
            double higgsenergy = bubble.getHiggsEnergy();
            // Momentum magnitude sqrt(E^2 - m^2) from a sampled energy, sent in a random x, y
            // direction; the passed momentum is not used.
            double k = Math.sqrt(higgsenergy * higgsenergy - p[pcount].m * p[pcount].m);
            double phi = rand.nextDouble() * 2 * PI;
            p[pcount].p[0] = (float) (k * Math.cos(phi));
            p[pcount].p[1] = (float) (k * Math.sin(phi));
            p[pcount].p[2] = 0;
        } else if (p[pcount].type.equals("bh")) {
            // The mass grows by a sampled amount and the momentum is a small fixed value, so this
            // particle stays almost at rest.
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
        // Start values saved for a replay.
        p[pcount].repp[0] = p[pcount].p[0]; // replay momentum
        p[pcount].repp[1] = p[pcount].p[1];
        p[pcount].repp[2] = p[pcount].p[2];
        p[pcount].repx[0] = x;              // replay position
        p[pcount].repx[1] = y;
        p[pcount].repx[2] = z;
        // Cleared here; Orbit sets it afterwards for the lambda event.
        p[pcount].collideswith = "";
        if (!(runoptions.isbackground)) {    // Normal Particles
            // % 213 keeps the index inside colortable however many particles a run creates.
            p[pcount].farbe.r = colortable[(pcount%213)].r;
            p[pcount].farbe.g = colortable[(pcount%213)].g;
            p[pcount].farbe.b = colortable[(pcount%213)].b;
            bubble.assignSpecificColorsToParticles(pcount); // overwrite the above
        } else {                  // Background Particles (192, 192, 193)
            p[pcount].farbe.r = 192;
            p[pcount].farbe.g = 192;
            p[pcount].farbe.b = 193;
        }
        // Copied from runoptions, so callers set runoptions.isbackground before creating
        // background particles.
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
            // Channels are walked in order, each probability subtracted from prob_i until one
            // covers it: with "60,a,b;40,c" and prob_i 75, the first fails and leaves 15, and the
            // second is chosen.
            prob_i = rand.nextDouble() * 100;
            colDecayNames = plist[j].candecayinto;
            // No channels: the particle is stable, and the negative decay length means Orbit never
            // decays it.
            if (colDecayNames.equals("")) {
                p[pcount].decaysinto = "";  // nothing
                p[pcount].decaylength = -1;
                return;
            }
            do {
                // The last channel is taken unconditionally by setting prob_i to 0.
                if (colDecayNames.indexOf(';') < 0) {
                    prob_i = 0;
                    dname = colDecayNames;
                }
                for (i = 0; i < colDecayNames.length(); i++) {
                    if (colDecayNames.charAt(i) == ';') {
                        dname = colDecayNames.substring(0, i);
                        colDecayNames = colDecayNames.substring(i + 1);
                        break;
                    }
                }
                for (i = 0; i < dname.length(); i++) {
                    if (dname.charAt(i) == ',') {
                        prob = Double.valueOf (dname.substring(0, i));
                        dname = dname.substring(i + 1);
                        break;
                    }
                }
                // A chosen channel that is not kinematically possible breaks out, and the outer
                // loop draws a new prob_i.
                if (prob >= prob_i) {
                    p[pcount].decaysinto = dname;
                    if (bubble.decayIsPossible(pcount, p[pcount].decaysinto)) {
                        // Decay length sampled as -gamma lambda ln(1 - u) with gamma = E / m from
                        // the passed momentum: gamma 2, lambda 0.1 and u 0.5 give about 0.139 m.
                        deltaAhead = (float) (-1
                                * (Math.sqrt(Math.pow(p[pcount].m, 2)
                                + Math.pow(px, 2)
                                + Math.pow(py, 2)
                                + Math.pow(pz, 2))
                                / p[pcount].m)
                                * plist[j].decaylength * Math.log(-1 * rand.nextDouble() + 1));

                        p[pcount].decaylength = deltaAhead;
                        return;
                    }
                    break;              // not possible: draw a new random number
                }
                prob_i = prob_i - prob;
            } while (true);
        } while (true);
    }

    /*** Prepare a replay (0) or a new run (1) ***/
    public boolean runParticle(int r) {
        switch (r) {
            // Replay needs particles from a completed new run; mustrunnew is set whenever the
            // event or the chamber settings change.
            case 0: {     // Replay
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
                // New run: the view is reset to scale 200 and origin 0, 0 before clearScreen
                // redraws the background and grid with it.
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
        // Other values do nothing and report success.
        return true;
    }

    /*** Single Particle marker and stop of the threads when no particle is active ***/
    public void checkForActiveParticles() {
        // Single-particle event: draws a 40 px blue arrow at the start point and names the
        // particle beside it.
        if (runoptions.selectedevent == SINGLEPARTICLE) {
            int x,y;
            // Start x is -signum(b q) metres, the same value Orbit passes to createParticle: b =
            // -2 and q = 1 give +1 m, screen x 600 at scale 200.
            x = (int)(-1.0f * Math.signum(runoptions.b*plist[pnlSingleParticle.getListIndex()].q)*runoptions.scaled+runoptions.x0+400f);
            // World y -1.4 m, 0.1 m above the start height of -1.5 m, so the arrow points up along
            // the initial momentum.
            y = (int)(1.4 * runoptions.scaled + runoptions.y0 + 300);
            bubble.setGraphics("arrow","blue",x,y,0.0f,"",x,y-40);

            Insets insets = canvas.getInsets();

            spCurrentParticle.setText(pnlSingleParticle.getListItem(pnlSingleParticle.getListIndex()));
            spCurrentParticle.setBounds(x+10+insets.left, y-10+insets.top, 100,16);
            spCurrentParticle.setVisible(true);
        }

        // Stops at the first active particle; if the last index is reached with none active, both
        // flags are cleared, which ends Orbit and the refresh thread.
        for (int  j = 0; j <= pcount; j++) {
            if (p[j].isactive) { break; }  // found something active, break
            if (j == pcount) {          // all particles inactive
                runOrbitThread  = false;
                runScreenThread = false;
            }
        }
    }


	public void clearScreen() {  
		// Fills white first, then draws, in order, the background image, the zoomed copy when
		// scaled exceeds 200, the grid and the field symbols for the single-particle event;
		// zooming must follow the image load because it resamples the loaded pixels.
		for (int i=0;i<800*600;i++)	{
			pixels[i]=0xffffffff;
			canvas.repaint();
		}
		bubble.loadBackgroundImage();
	    // Hides the tags used by the last run so their slots are reused from index 0.
	    if (ctrEnergyTag>0){
	    	for (int i=0;i<ctrEnergyTag;i++){
	    	   lblEnergyTag[i].setVisible(false);
	    	}
		ctrEnergyTag=0;
	    }
	    if (ctrMuonTag>0){
	    	for (int i=0;i<ctrMuonTag;i++){
	    	   lblMuonTag[i].setVisible(false);
	    	}
		ctrMuonTag=0;
	    }
		if (runoptions.zoombackground && runoptions.scaled>200.0f) {
			bubble.zoomBackgroundImage();
		}
		if (runoptions.showgrid) {
			bubble.drawGrid();
		}
	    if (runoptions.selectedevent==SINGLEPARTICLE) bubble.setGraphics("drawbfield", "", 0, 0, 0.0f, "");
	    // The calorimeter arrays are cleared only for the Higgs event.
	    if (runoptions.selectedevent==HIGGSDECAY) bubble.clearCalorimeter();
	}
	
	public void loadExternalData() {
		BufferedReader in=null;
		String str= new String();
		String name="";
		float px=0.0f;
		float py=0.0f;
		float pz=0.0f;
		int j=-1;
		int i=0;
		try {
			System.out.println("Loading external data...");
			// Switches to EXTERNALDATA and clears the screen before reading; Orbit has no case for
			// this event, so the particles created here are the ones that run.
			runoptions.selectedevent=EXTERNALDATA;
			bubble.changeEvent();
			in = new BufferedReader(new FileReader("bhdata/data.txt"));
			// Set after changeEvent, which has already chosen -4 for this event.
			runoptions.b=-4.0f;
			// createParticle increments first, so the first particle read becomes p[1].
			pcount=0;
			while ((str = in.readLine()) != null) {
				// Fixed-width columns: name in characters 0 to 20, px in 21 to 35, py in 36 to 50
				// and pz in 51 to 66.
				name=str.substring(0,21).trim();
				px=Float.valueOf(str.substring(21,36).trim());
				py=Float.valueOf(str.substring(36,51).trim());
				pz=Float.valueOf(str.substring(51,67).trim());
				// Maps names from the file to the names this program looks up in plist.
				if (name.equals("K_L0")) name="K0";
				if (name.equals("p+")) name="p";
				if (name.equals("mu-")) name="muon-";
				if (name.equals("mu+")) name="muon+";
				i=bubble.findParticleName("" + name);
				j++;
				if (i>=0) {
					if (Math.sqrt(px*px+py*py)<5.0) {
						//Particles with transverse momentum below 5 are treated as background
						runoptions.isbackground=true;
					}
					else {
						runoptions.isbackground=false;
					}
					bubble.createParticle(i,px,py,0.0f,0.0f);
				    // pz is set afterwards because the plane form of createParticle zeroes it;
				    // clearing decaysinto leaves no decay products.
				    p[pcount].p[2]=pz;
				    p[pcount].x[2]=0.0f;
				    p[pcount].decaysinto="";	
				}
				else {
					System.out.println("Particle not found: " + name);
				}
			}
			runoptions.isbackground=false;
			// Starts the run with the loaded particles.
			bubble.newRun();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in!=null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	

	public void loadParticleList() {
		BufferedReader in=null;
		String str;
		int j=0;
		try {
		in = new BufferedReader(new FileReader("particle.lst"));
		// Header row of the supported particles window; each record adds one row below it.
		spTextArea.append("Name\tMass\tCharge\tDecaylength\tVisible\n");
		// Each record is six lines: name, mass, charge, decay length, decay channels and "yes" for
		// a drawn path; quotes are removed from the text lines.
		while ((str= in.readLine())!=null) {
			str=str.replaceAll("\"", "");
			plist[j].name=str;
			str= in.readLine();
			plist[j].m=Float.valueOf(str);
			str= in.readLine();
			plist[j].q=Integer.valueOf(str);
			str= in.readLine();
			plist[j].decaylength=Float.valueOf(str);
			str= in.readLine();
			str=str.replaceAll("\"", "");
			plist[j].candecayinto=str;
			str= in.readLine();
			str=str.replaceAll("\"", "");
			// Any value other than yes, after quote removal, means no path.
			if (str.equals("yes")) {
				plist[j].makespath=true;
			}
			else{
				plist[j].makespath=false;
			}
			spTextArea.append(plist[j].name + "\t" + Float.toString(plist[j].m) + "\t" + Integer.toString(plist[j].q) + "\t" + Float.toString(plist[j].decaylength) + "\t" + str + "\n");
			j++;
		} 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in!=null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void remoteExecution() {
		System.out.println("Automatic execution of external data started...");
		bubble.loadExternalData();
		// Busy-waits until both threads are running and then until both stop, up to 20 s in all. When
		// no run starts the program ends with status 1; else the image is saved and the JVM exits
		// even on timeout.
		long deadline=System.currentTimeMillis()+20000;
		// Busy-waits on the volatile flags; loadExternalData has already called newRun, which sets
		// both.
		while (!(runOrbitThread && runScreenThread)) {
			if (deadline<System.currentTimeMillis()) {
				System.out.println("No event was started!");
				System.exit(1);
			}
		}
		while (!(!runOrbitThread && !runScreenThread)) {
			if (deadline<System.currentTimeMillis()) {
				System.out.println("Operation timed out!");
				break;
			}
		}
		System.out.println("Event has finished");
		bubble.saveImage("bhdata/event.jpg");
		System.exit(0);
	}
	
	private void setExternalTrue() {
		external=true;
	}
	
	public int wavelengthToRGB(double l) { //l is wavelength
		  double R, G, B;
		  // Piecewise linear spectrum: each band ramps one channel between 0 and 1, and
		  // wavelengths below 380 give 0.
		  if ((l>=380.0) && (l<440.0)) {
		    R = -1.0*(l - 440.0) / (440.0 - 380.0);
		    G = 0.0;
		    B = 1.0;
		  } else if ((l>=440.0) && (l<490.0)) { 
		    R = 0.0;
		    G = (l - 440.0) / (490.0 - 440.0);
		    B = 1.0;
		  } else if ((l>=490.0) && (l<510.0)) { 
		    R = 0.0;
		    G = 1.0;
		    B = -1.0*(l - 510.0) / (510.0 - 490.0);
		  } else if ((l>=510.0) && (l<580.0)) { 
		    R = (l - 510.0) / (580.0 - 510.0);
		    G = 1.0;
		    B = 0.0;
		  } else if ((l>=580.0) && (l<645.0)) {
		    R = 1.0;
		    G = -1.0*(l - 645.0) / (645.0 - 580.0);
		    B = 0.0;
		  } else if ((l>=645.0)) { 
		    R = 1.0;
		    G = 0.0;
		    B = 0.0;
		  } else {
		    return 0;
		  }

		  // Packs each channel as (int)(c * 256 - 0.01), giving 0 to 255; 440 gives pure blue
		  // 0x0000FF, and 645 or more gives pure red.
		  return ((int) (R*256.0-0.01)*256*256)+((int) (G*256.0-0.01)*256)+((int) (B*256.0-0.01));
	}

	
	public void clearCalorimeter(){
		// Zeroes both arrays in place; the calorimeter windows hold the same arrays, so redrawing
		// them shows the empty state.
		for (int j=0;j<ecal.length;j++){
			ecal[j]=0.0f;
		}
		for (int j=0;j<hcal.length;j++){
			hcal[j]=0.0f;
		}
		frmEcalWindow.updateCalorimeter();
		frmHcalWindow.updateCalorimeter();	
	}
	
	public void assignSpecificColorsToParticles(int i){
		// Only the Higgs event uses fixed colours per type, replacing the colour table entry: red
		// electrons, purple muons, blue pions and jets, and violet photons.
		if(runoptions.selectedevent!=HIGGSDECAY) return;
		if(p[i].type.equals("e") || p[i].type.equals("e-") || p[i].type.equals("e+")) {
		    p[i].farbe.r=255;
		    p[i].farbe.g=0;
		    p[i].farbe.b=0;
		}
		if(p[i].type.equals("muon-") || p[i].type.equals("muon+") || p[i].type.equals("mu-") || p[i].type.equals("mu+")) {
		    p[i].farbe.r=128;
		    p[i].farbe.g=0;
		    p[i].farbe.b=128;
		}
		if(p[i].type.equals("pi") || p[i].type.equals("pi-") || p[i].type.equals("pi+") || p[i].type.equals("jet")){
		    p[i].farbe.r=0;
		    p[i].farbe.g=0;
		    p[i].farbe.b=255;
		}
		if(p[i].type.equals("gamma")){
		    p[i].farbe.r=192;
		    p[i].farbe.g=0;
		    p[i].farbe.b=192;
		}
		return;
	}
	
	//Random value from an exponential distribution cut off at 1000 (inverse transform sampling)
	public double getBlackHoleMassAddition(){
		Random randomno = new Random();
		float expo=0.004f;
        // Same inverse transform as getHiggsEnergy with rate 0.004 cut at 1000: constant is about
        // 245, and r = 0 gives 0 while r = 1 gives 1000.
        float constant=-1.0f/expo*(float)(Math.exp(-expo*1000.0f)-1.0);
     	double r=randomno.nextDouble();
     	float x=(float)(r * constant);
     	return Math.log(-expo*x+1.0f)/(-expo);
	}
	
	public static void main(String[] args) {
		// bubble must be set before init, which calls through it.
		bubble=new Bubble3();	
		// Only a single argument "external" switches to the unattended mode.
		if (args.length == 1 && args[0].equals("external")) bubble.setExternalTrue();
		bubble.init();
		if (bubble.external) bubble.remoteExecution();
	}

	
	class MyCanvas extends JPanel {
		public MyCanvas() {
		}
		public void paintComponent(Graphics g) {	
			// Pushes the current pixel array into pixelbuffer before drawing it, so what Orbit has
			// drawn appears on this repaint.
			canvasbuffer.newPixels();
			g.drawImage(pixelbuffer,0,0, null);
			// While the second zoom corner is being picked, the rectangle between the two corners
			// is drawn over the image.
			if(mouse.mode==2 && mouse.zoomclick==1) {
				g.drawLine(zoom.x1,zoom.y1,zoom.x2,zoom.y1);
				g.drawLine(zoom.x2,zoom.y1,zoom.x2,zoom.y2);
				g.drawLine(zoom.x1,zoom.y2,zoom.x2,zoom.y2);
				g.drawLine(zoom.x1,zoom.y1,zoom.x1,zoom.y2);
			}
		}
	}

	
	class MyMouseHandler extends MouseAdapter {
		public MyMouseHandler() {

		}
		public void mousePressed(MouseEvent e) {
			if(e.getSource() == aboutlblPicture) {
			    if(e.getButton() == MouseEvent.BUTTON3) {
			    	// getClickCount counts rapid successive presses, so ten quick right presses
			    	// load the external event.
			    	if(e.getClickCount() == 10) {
			    		bubble.loadExternalData();
			    	}
			    }
			}
		}
		public void mouseReleased(MouseEvent e) {
			// Releasing on an energy tag copies its text into the calculator's energy field and
			// opens the calculator.
			for (int i=0;i<10;i++) {
				if(e.getSource() == lblEnergyTag[i]) {
					fpfd2txtEnergy.setText(lblEnergyTag[i].getText());
					frmFindHiggs.setVisible(true);
					break;
				}
			}
			if (e.getSource() == canvas) {
				switch(e.getButton()) {
					case 1:
						switch(mouse.mode) {
						case 1:
							// A new lambda fit clears the previous momentum and radius first.
							if (mouse.counter==0 && runoptions.selectedevent==LAMBDADECAY) {
								fpfdtxtMomentumx.setText("");
								fpfdtxtMomentumy.setText("");
								fpfdtxtRadius.setText("");
							}
							circlefit.x[mouse.counter]= e.getX();
							circlefit.y[mouse.counter]= e.getY();
						    bubble.setGraphics("cross","red",e.getX(),e.getY(),0.0f,"");
							// The third point starts the fit and resets the counter; the lambda
							// event also opens the decay dialog.
							if (mouse.counter==2) {
								if (runoptions.selectedevent==LAMBDADECAY) frmFindParticleFromDecay.setVisible(true);
								mouse.counter=0;
								bubble.doFit();
							}
							else {
								mouse.counter++;
							}
							break;
						case 2:
							if (mouse.zoomclick==0) {
								// The first corner is refused while a refresh thread runs, for
								// example during a run.
								if (runScreenThread) {//refresh thread still running
								return;
								}
								zoom.x1=e.getX();
								zoom.y1=e.getY();
								zoom.x2=zoom.x1;
								zoom.y2=zoom.y1;
								mouse.zoomclick=1;
								// Starts the refresh thread so the rectangle redraws as the mouse
								// moves.
								runScreenThread=true;
								new RefreshScreenClass().start();
								
							}
							else {
							    mouse.zoomclick=0;
							    // Clearing the flag ends that refresh thread.
							    runScreenThread=false;
							    int w=Math.abs(zoom.x1-zoom.x2);
							    int h=Math.abs(zoom.y1-zoom.y2);
							    int xm, ym;
							    if (zoom.x1<zoom.x2) {
							    	xm=zoom.x1+w/2;
							    }
							    else {
							    	xm=zoom.x2+w/2;
							    }
							    if (zoom.y1<zoom.y2) {
							    	ym=zoom.y1+h/2;
							    }
							    else {
							    	ym=zoom.y2+h/2;
							    }
							    // Widens a narrow box to 4/3 of its height, since the new scale
							    // depends on w alone.
							    if (w<h*4/3) {
							    	w=h*4/3;
							    }
							    else {
							    	h=w*4/3;
							    }
							    if (w==0) {
							    	new MsgBox("Error","Points Fall Together!");
							    	return;
							    }
							    // Scales by 800 / w and shifts so the box centre moves to the
							    // canvas centre: at scale 200, a box from x 300 to 500 has w 200
							    // and xm 400, giving scale 800 and x0 0.
							    runoptions.scaled= runoptions.scaled*800.0f/w;
								runoptions.x0= (runoptions.x0-xm+400.0f)*800.0f/w;
								runoptions.y0= (runoptions.y0-ym+300.0f)*800.0f/w;
								// Replays the stored run in the new view; rerun refuses if a new
								// run is required.
								bubble.rerun();
							}
							break;
						case 3:
							if (mouse.counter==0) {
								distance.x[0]=e.getX();
								distance.y[0]=e.getY();
							    bubble.setGraphics("cross","blue",distance.x[0],distance.y[0],0.0f,"");
								mouse.counter=1;
								fpfdtxtDistanceTraveled.setText("");
							}
							else {
								distance.x[1]=e.getX();
								distance.y[1]=e.getY();
								bubble.setGraphics("cross","blue",distance.x[1],distance.y[1],0.0f,"");
								// Pixel distance divided by scaled gives metres: 100 px at scale
								// 200 is 0.5 m.
								distance.value=(float)Math.sqrt((distance.x[0]-distance.x[1])*(distance.x[0]-distance.x[1])+(distance.y[0]-distance.y[1])*(distance.y[0]-distance.y[1]))/runoptions.scaled;
								mouse.counter=0;
								fpfdtxtDistanceTraveled.setText(Float.toString(distance.value));
								if (runoptions.selectedevent==LAMBDADECAY) frmFindParticleFromDecay.setVisible(true);
								else {
									new MsgBox("Distance",("Distance = " + Float.toString(distance.value) + " m"));
								}
							}
							break;
						case 5:
							if (mouse.counter==0) {
								fpfd2txtAngle.setText("");
								distance.x[0]=e.getX();
								distance.y[0]=e.getY();
							    bubble.setGraphics("cross","blue",e.getX(),e.getY(),0.0f,"");
								mouse.counter=1;
							}
							else {
								bubble.setGraphics("cross","blue",e.getX(),e.getY(),0.0f,"");
								// A vertical pair gives 90 for upward and 270 for downward on
								// screen; identical points are refused.
								if (e.getX()-distance.x[0]==0) {
									if (distance.y[0]-e.getY()>0) {
										distance.value=90.0f;
									}
									else if (distance.y[0]-e.getY()<0) {
										distance.value=270.0f;
									}
									else {
										new MsgBox("Error","Points Fall Together!");
										mouse.counter=0;
										return;
									}
								}
								else {
									// Degrees counterclockwise from +x with screen y flipped: 10
									// px right and 10 px up gives 45, and a point to the left adds
									// 180 to the atan.
									distance.value=(float)((Math.atan((((float)distance.y[0]-e.getY())/((float)e.getX()-distance.x[0])))-(Math.signum(e.getX()-distance.x[0])-1.0f)*PI/2.0f)*180.0/PI);
								}
								fpfd2txtAngle.setText(Float.toString(distance.value));
							    if (runoptions.selectedevent==HIGGSDECAY) frmFindHiggs.setVisible(true);
								mouse.counter=0;
								if (runoptions.selectedevent!=HIGGSDECAY) new MsgBox("Angle",("Angle = " + Float.toString(distance.value)));
							}
							break;
						}
						break;
					case 2:
						break;
					case 3:
						// The right button resets the zoom and replays the run.
						runoptions.scaled=200.0f;
						runoptions.x0=0.0f;
						runoptions.y0=0.0f;
						bubble.rerun();
						break;
					default:
				}
			}
		}
		public void mouseClicked(MouseEvent e) {
			if( e.getSource() == canvas) {
			}
		}
	}
	
	
	class ButtonsHandler implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == bShuffleColors) {
				// shuffle colors:
				bubble.loadColors();
			} else if (ae.getSource() == bNewRun) {
				// get all particle data and start:
				bubble.newRun();
			} else if (ae.getSource() == bRerun) {
				// start with current data:
				bubble.rerun();
			} else if (ae.getSource() == bStop) {
				// stop run or animation
				bubble.Stop();
			} else if (ae.getSource() == bPpReset) {
				// ppReset values in panel
				bubble.ppReset();
			} else if (ae.getSource() == bPpChamberReset) {
				// reset the chamber
				bubble.ppChamberReset();
			} else if (ae.getSource() == bPpApply) {
				// Apply settings from panel
				bubble.ppApply();
			} else if (ae.getSource() == bPpRun) {
				// Apply settings and re-start animation
				bubble.ppRun();
			} else if (ae.getSource() == selectcollisionschoices) {
				// switch to new event type
				runoptions.selectedevent = selectcollisionschoices.getSelectedIndex();
				bubble.changeEvent();
			} else if (ae.getSource() == fpfdbtnAdd) {
				// add particle to "find particle from decay" list:
				bubble.fpfdAdd();
			} else if (ae.getSource() == fpfdbtnRemove) {
				// remove particle from "find particle from decay" list
				bubble.fpfdRemove();
			} else if (ae.getSource() == fpfdbtnClear) {
				// clear "find particle from decay" list
				bubble.fpfdClear();
			} else if (ae.getSource() == fpfdbtnCalculate) {
				// calculate mass from "find particle from decay" list
				bubble.fpfdCalculate();
			} else if (ae.getSource() == fpfd2btnAdd) {
				// add particle to "find particle from decay" list:
				bubble.fpfd2Add();
			} else if (ae.getSource() == fpfd2btnRemove) {
				// remove particle from "find particle from decay" list
				bubble.fpfd2Remove();
			} else if (ae.getSource() == fpfd2btnClear) {
				// clear "find particle from decay" list
				bubble.fpfd2Clear();
			} else if (ae.getSource() == fpfd2btnCalculate) {
				// calculate mass from "find particle from decay" list
				bubble.fpfd2Calculate();
			} else if (ae.getSource() == aboutbtnOk) {
				frmAbout.setVisible(false);
			} else if (ae.getSource() == comParticles) {
				// Puts the chosen name into the field, which fpfdtxtRestmassEnter then replaces by
				// the mass.
				fpfdtxtRestmass.setText((String) comParticles.getSelectedItem());
				bubble.fpfdtxtRestmassEnter(false);
			} else if (ae.getSource() == comParticles2) {
				fpfd2txtMass.setText((String) comParticles2.getSelectedItem());
				bubble.fpfdtxtRestmassEnter(true);
			}
		}
	}
	
	class MenubarHandler implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == miProperties) {
				frmProperties.setVisible(true);
			}
			if (ae.getSource() == miSaveImage) {
				FileDialog fd = new FileDialog(frame, "Save Image As...", FileDialog.SAVE);
				// FileDialog is modal, so show returns only after the user picks a file or
				// cancels.
				fd.show();
				// no file is returned when the dialog was cancelled
				if (fd.getFile() != null) {
					bubble.saveImage(fd.getDirectory() + fd.getFile());
				}
				fd.dispose();
			}
			if (ae.getSource() == miQuit) {
				System.exit(0);
			}
			if (ae.getSource() == miCirclefit) {
				// ask user for 3 points to calculate diameter of particle track
				bubble.turnOffMouse();
				canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				mouse.mode = 1;
			}
			if (ae.getSource() == miZoom) {
				// two-point zoom selection with mouse
				bubble.turnOffMouse();
				canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				mouse.mode = 2;
			}
			if (ae.getSource() == miDistance) {
				// ask user for point to point info like x distance or straight line distance
				bubble.turnOffMouse();
				canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				mouse.mode = 3;
			}
			if (ae.getSource() == miIdentifyTrack) {
				// ask user for point on track, then open pane to identify particle type
				bubble.turnOffMouse();
				canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				pnlFindParticle.setVisible(true);
				mouse.mode = 4;
			}
			if (ae.getSource() == miAngle) {
				// ask user for 3 points to calculate angle between tracks
				bubble.turnOffMouse();
				canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				mouse.mode = 5;
			}
			if (ae.getSource() == miFindParticleFromDecay) {
				// open window for calculating particle mass from decay data
				if (runoptions.selectedevent == HIGGSDECAY) {
					// The Higgs event opens both calorimeter windows together with the mass
					// calculator.
					frmHcalWindow.setVisible(true);
					frmEcalWindow.setVisible(true);
					frmFindHiggs.setVisible(true);
				} else {
					frmFindParticleFromDecay.setVisible(true);
				}
			}
			if (ae.getSource() == miParticleLegend) {
				// open window for particle color legend
				frmParticleLegend.setVisible(true);
			}
			if (ae.getSource() == miViewSupportedParticles) {
				// open window listing the supported particles
				frmSupportedParticles.setVisible(true);
			}
			if (ae.getSource() == miAbout) {
				// open about window
				frmAbout.setVisible(true);
			}
		}
	}
	
	
	// Simple message window with an OK button
	class MsgBox {
		public MsgBox(String title, String msg) {
			// Each message opens its own window, which only its OK button closes.
			JFrame frmMessage = new JFrame(title);
			frmMessage.setSize(new Dimension(200, 100));
			frmMessage.setLayout(new FlowLayout());
			JPanel pnlMsg = new JPanel();
			pnlMsg.setLayout(new BoxLayout(pnlMsg, BoxLayout.Y_AXIS));
			pnlMsg.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			frmMessage.add(pnlMsg);
			
			JPanel pnlM = new JPanel();
			pnlM.setLayout(new BorderLayout());
			pnlM.add(new JLabel(msg),BorderLayout.CENTER );
			pnlMsg.add(pnlM);
			// Add a little space above the button
			pnlMsg.add(Box.createRigidArea(new Dimension(0, 10)));
			JPanel pnlB = new JPanel();
			pnlB.setLayout(new BorderLayout());
			JButton bOK = new JButton("OK");
			bOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					frmMessage.dispose();
				}
			});
			pnlB.add(bOK, BorderLayout.CENTER);
			pnlMsg.add(pnlB);
			// pack after setVisible resizes the shown window to fit the message.
			frmMessage.setVisible(true);
			frmMessage.pack();
		}
	}
	

	// Runs through calculations, and sets thread termination flag only when done
	class Orbit extends Thread {
		/**
		 * These fields belong to one thread; every run starts a new Orbit, so nothing carries over
		 * between runs.
		 */
		int steps;				 // coordinate index
		float[] dp = new float[2];	 // momentum change per step
		float fieldStrength;		 // magnetic field at the current position
		int i1;					 // holds index counter
		float dl;				 // just for convenience
		float pbefore;
		float dedx;
		float energy;
		float pafter;
		float undrawn;				// path length since the last drawn pixel
		boolean display;
		int xpos;				 // screen x position
		int ypos;				 // screen y position
		int und2;

		public void run() {
			// False while the loop runs, and set to true when it exits.
			runoptions.hasterminated = false;
			
			// A new run builds its particles here; a replay restores them in the else branch.
			if (! runoptions.replay) {
			switch (runoptions.selectedevent) {
				case LAMBDADECAY: // K- event
					// setup the particle:
					pcount = -1;
					// The K- starts at the dialog position and momentum, collides with a proton
					// and splits into three after 0.5 m, overriding what createParticle chose.
					createParticle(findParticleName("K-"),
							runoptions.inmomx,runoptions.inmomy,
							runoptions.inposx,runoptions.inposy);
					p[0].collideswith = "p";
					p[0].decaylength = 0.5f;
					p[0].decaysinto = "pi-,lambda,pi+";
					break;
				case HIGGSDECAY: // Higgs event
					Random rnd = new Random();
					// setup the particle:
					pcount = -1;
					int ptypeidx;
					// add black hole?
					if (rnd.nextDouble() < 0.25) {
						// One run in four, when the random value is below 0.25, uses the "bh"
						// entry instead of the Higgs.
						ptypeidx = findParticleName("bh");
					} else {
						ptypeidx = findParticleName("Higgs");
					}
					bubble.createParticle(ptypeidx,0,0,0,0);
					// For decay, particle must exist with proper params
					bubble.decayParticle(0);
					// The background pions get a separately sampled energy budget.
					bubble.createBackground((float) bubble.getHiggsEnergy());
					// The decayed parent stays inactive, so its decay length no longer matters.
					p[0].decaylength = 0;
					break;
				case SINGLEPARTICLE: // create particle from form input:
					pcount = -1;
					i1 = pnlSingleParticle.getListIndex();
					if (i1 < 0) i1 = 0;
					ptypeidx = bubble.findParticleName(pnlSingleParticle.getListItem(i1));
					float momentum = pnlSingleParticle.getP();
					// Momentum from the panel; an unparsable field reads as 0 and is refused here.
					if ((momentum <= .01) || (momentum > 10000)) {
						new MsgBox("Input Error", "<html><body>Specified Initial Momentum must be<br>between 0.01GeV/c and 10000Gev/c</body></html>");
						bubble.Stop();
						return;
					}
					// Starts at x = -signum(b q) m and y = -1.5 m, moving up, so the track bends
					// toward the centre.
					bubble.createParticle(ptypeidx,
							0f,momentum,
							-1f*Math.signum(runoptions.b*plist[ptypeidx].q),-1.5f);	
					p[0].decaylength = -1f;
					break;
			}} else {
				for (i1 = 0; i1 <= pcount; i1++) {
					// Restores the saved positions and x, y momentum; the mass is reloaded because
					// N-body splits changed it.
					p[i1].x[0] = p[i1].repx[0];
					p[i1].x[1] = p[i1].repx[1];
					p[i1].x[2] = p[i1].repx[2];
					p[i1].p[0] = p[i1].repp[0];
					p[i1].p[1] = p[i1].repp[1];
					p[i1].m = plist[bubble.findParticleName(p[i1].type)].m;
					p[i1].isactive = true;
					p[i1].dtraveled = 0f;
					// In the Higgs event the decayed parent p[0] must not move again.
					if (runoptions.selectedevent == HIGGSDECAY) p[0].isactive = false;
				}
			}
			// dedx, dl and the field are read once per run; changing them mid-run takes effect at
			// the next run.
			dedx = runoptions.dedx;
			dl = runoptions.dl;
			fieldStrength = runoptions.b;
			undrawn = 0;
			float scaled = runoptions.scaled;
		
			// Loop for calculations has only one exit point that raises the flag that the loop closed:
			while (runOrbitThread) {
				// undrawn grows once per pass over all particles, so every particle is drawn on the
				// same steps. It is reset below only after the whole pass.
				undrawn = undrawn + dl;
				for (i1 = 0; i1 <= pcount; i1++) {
					// check only active particles:
					if (p[i1].isactive) {
						// check for magnetic field:
						if (runoptions.selectedevent == SINGLEPARTICLE) {
							// field only inside the chamber area
							if ((p[i1].x[0] > -1.25) && (p[i1].x[0] < 1.25) && (p[i1].x[1] > -.75) && (p[i1].x[1] < 0.75)) {
								// In the single-particle event the field acts only inside -1.25 to
								// 1.25 m by -0.75 to 0.75 m, so the track runs straight outside
								// it.
								fieldStrength = runoptions.b;
							} else {
								fieldStrength = 0;
							}
						}
						// momentum before this step:
						pbefore = (float) Math.sqrt(p[i1].p[0]*p[i1].p[0] + p[i1].p[1]*p[i1].p[1] + p[i1].p[2]*p[i1].p[2]);
						// calc x and y for next momentum:
						for (steps = 0; steps <= 1; steps++) {
							// Force step: dp_x = 0.3 q B (p_y / p) dl and dp_y = -0.3 q B (p_x /
							// p) dl, which bends the track on a circle of radius p / (0.3 q B); p
							// 0.6 and |B| 2 give 1 m.
							dp[steps] = (p[i1].q*fieldStrength*p[i1].p[1-steps]/pbefore*dl*(1-2*steps))*.3f;
							// update positions with the current momentum direction:
							p[i1].x[steps] = p[i1].x[steps] + p[i1].p[steps]/pbefore*dl;
						}
						// Update Z position in case of calorimeter effects:
						if ((runoptions.selectedevent == EXTERNALDATA) || (runoptions.selectedevent == HIGGSDECAY)) {
							// z moves only in the calorimeter events; passing |z| > 3 counts as an
							// end-cap hit.
							p[i1].x[2] = p[i1].x[2] + dl*p[i1].p[2]/pbefore;
							if (Math.abs(p[i1].x[2]) > 3) {
								// The particle traveled too far in Z dimension and left the calorimeters
								p[i1].isactive = false;
								bubble.showerEndcaps(i1);
								bubble.checkForActiveParticles();
							}
						}
						// next energy after dedx:
						energy = (float) Math.sqrt(p[i1].m*p[i1].m+pbefore*pbefore);
						// Energy drops by dedx per unit length; a particle whose energy falls
						// below its mass stops.
						energy = energy - dedx * dl;
						if (energy - p[i1].m < 0) {
							p[i1].isactive = false;
							pafter = pbefore;  // not the value left by another particle or step
							bubble.checkForActiveParticles();
						} else {
							// impulse after dedx:
							pafter = (float) Math.sqrt(energy*energy-p[i1].m*p[i1].m);
						}
						// update momentum data:
						for (steps = 0; steps <= 1; steps++) {
							// Adds the force step and rescales the momentum to the new magnitude
							// pafter.
							p[i1].p[steps] = (p[i1].p[steps] + dp[steps])*pafter/pbefore;
						}
						p[i1].dtraveled = p[i1].dtraveled + dl;
						// check for decay:
						if ((p[i1].decaylength >= 0) && (p[i1].dtraveled >= p[i1].decaylength)) {
							p[i1].isactive = false;
							// A replay does not decay again, because the products already exist in
							// the array.
							if (! runoptions.replay) bubble.decayParticle(i1);
						}
						// Draws only once the path since the last drawing spans a pixel: with dl
						// 0.0001 and scale 200, that is every 50th step.
						if (undrawn*scaled >= 1) {
							// calculate screen x,y position:
							xpos = (int) (p[i1].x[0] * runoptions.scaled + runoptions.x0 + 400);
							ypos = (int) (-p[i1].x[1] * runoptions.scaled + runoptions.y0 + 300);
							// If we are still on screen, copy path into image:
							if ((xpos < 799) && (xpos > -1) && (ypos < 599) && (ypos > -1)) {
								if (p[i1].makespath) {
									pixels[ypos*800+xpos] =  0xFF000000 | p[i1].farbe.r<<16 | p[i1].farbe.g<<8 | p[i1].farbe.b;
								}
							} else if ((p[i1].x[0] < -2) || (p[i1].x[0] > 2) || (p[i1].x[1] < -1.5) || (p[i1].x[1] > 1.5)) {
								// If outside center x/y bounds, deactivate:
								p[i1].isactive = false;
								// Leaving the plus or minus 2 m by 1.5 m chamber ends the
								// particle.
								bubble.checkForActiveParticles();
							}
							if ((runoptions.selectedevent == HIGGSDECAY) || (runoptions.selectedevent == EXTERNALDATA)) {
								// Checks calorimeter hits and the muon region at each drawn
								// position.
								if (bubble.checkForCalorimeter(xpos, ypos, i1)) {
									// Calorimeter hit
									p[i1].isactive = false;
									bubble.checkForActiveParticles();
								}
							}
						}
					}
				}
				// restart the path length once a pixel step was drawn:
				if (undrawn*scaled >= 1) {
					undrawn = 0;
				}
			}
			runoptions.hasterminated = true;
		}
	}
	
	// Repaints the canvas while the screen thread runs
	class RefreshScreenClass extends Thread {
		public void run() {
			try {
				// Repaints every 20 ms, about 50 times a second, until runScreenThread is cleared.
				while (runScreenThread) {
					sleep(20);
					canvas.repaint();
				}
			} catch (InterruptedException e){ }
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
        public void nextMessage() {
            // Advances through the four tutorial texts; after the last one the text stays.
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
        public boolean isDisplayed() {
            // hidePanel sets -1, the only value here that makes this return false.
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
        public void addParticle(String name, int r, int g, int b) {

            // Stacks labels 18 px apart; the preferred height grows with each row, so the scroll
            // pane scrolls.
            Insets insets = this.getInsets();

            JLabel label = new JLabel(name);
            label.setForeground(new Color(r, g, b));
            add(label);
            label.setBounds(insets.left, height + insets.top, 200, 18);

            height += 18;

            setBounds(0, 0, 200, height);
            setPreferredSize(new Dimension(0, height));  // the width follows the window
        }
        public void clearPanel() {
            // Removes every row and restarts the stacking at the top.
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
            // Adds names until the first empty one; setting i to 70 ends the loop.
            for (; i < lengthOfParticleList; i++) {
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
        public float getP() {
            try {
                // An unparsable value returns 0, which Orbit rejects as below 0.01.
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
        private float roundMe(float num) {
            // Rounds to three decimals: 0.123456 becomes 0.123.
            return (float) (Math.round(num * 1000f) / 1000.);
        }
    }

        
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
            // Shows at most 5 characters of the energy but keeps the full values for the press.
            String text = Double.toString(energy);
            if(text.length() > 5)
            {
                text = text.substring(0, 5);
            }
            setText(text);
           
            Insets canvasInsets = canvas.getInsets();
            canvas.add(this);
            setBounds(x - 20 + canvasInsets.left, y - 9 + canvasInsets.top, 40, 18);
          
            this.eta = eta;
            this.phi = phi;
            this.energy = energy;
        }
        
        public void mouseExited(MouseEvent e){}
        public void mouseEntered(MouseEvent e){}
        public void mouseReleased(MouseEvent e){}
        
        public void mousePressed(MouseEvent e)
        {
            // Pressing the tag copies the energy, phi in radians and eta into the mass calculator.
            fpfd2txtEnergy.setText(Float.toString((float)energy));
            fpfd2txtAngle.setText(Float.toString((float)phi));
            fpfd2txtEta.setText(Float.toString((float)eta));
        }
        
        public void mouseClicked(MouseEvent e){}
    }


    class MyCalorimeterCanvas extends JPanel {

        private Image pixelBuffer;
        private MemoryImageSource canvasBuffer;

        public MyCalorimeterCanvas(Image pixelBuffer,
                                             MemoryImageSource canvasBuffer) {
            this.pixelBuffer = pixelBuffer;
            this.canvasBuffer = canvasBuffer;
        }

        public void paintComponent(Graphics g) {
            canvasBuffer.newPixels();
            g.drawImage(pixelBuffer, 0, 0, null);
        }
    }

    class CalorimeterWindow extends JFrame implements ActionListener,
            MouseMotionListener, MouseListener {
        /**
         * width is the number of eta bins per row, and height the number of phi rows of grid.
         */
        private int width;
        private int height;
        private int zoomfactor = 1;

        private int xoffset = 0;
        private int yoffset = 0;
        private int pixelFlat[] = new int[640 * 480];
        private int pixel3D[] = new int[640 * 160];

        private int mouseMoveX;
        private int mouseMoveY;

        /**
         * Pan in pixels, changed by dragging and doubled or halved together with the zoom.
         */
        private int xshift = 0;
        private int yshift = 0;

        /**
         * The same array as ecal or hcal, not a copy, so each redraw shows the current deposits.
         */
        private float[] grid;
        /**
         * Sensitivity: multiplies the energy for colour and bar height, and the scale label shows
         * 1000 / scale GeV.
         */
        private double scale = 1;

        private boolean showEnergySelectionGrid = true;

        private int gridSizeX = 2;
        private int gridSizeY = 2;

        /**
         * Flat index of the top-left bin of the selection box.
         */
        private int selectedPixel = 0;

        private int xGridSpacing = 15;
        private int yGridSpacing = 15;

        private int xGridSpacingFlat = 15;
        private int yGridSpacingFlat = 15;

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

            // The window draws from the energy array in place; showers written to it appear at the
            // next updateCalorimeter.
            grid = energy;
            width = energyWidth;

            // ECAL: 123840 / 344 = 360 rows; HCAL: 14880 / 120 = 124.
            height = grid.length / width;

            //pixelFlat
            pixelFlatCanvasBuffer =
                    new MemoryImageSource(640, 480, pixelFlat, 0, 640);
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
            pixelFlatCanvas.setBounds(10 + insets.left, 245 + insets.top, 640, 480);
            // Moving over the flat view moves the selection box, and dragging pans it.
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

            // Selection box size in bins, 1 to 9 each way; drawPixelFlat and mousePressed read it.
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
            // Pressing any of these fields copies all three values to the mass calculator.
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

            // Initial drawing; the setters called from init redraw again.
            drawPixelFlat();
            drawPixel3D();
        }


        private void drawPixel3D()
        {
            final int canvasWidth = 640;
            final int canvasHeight = 160;

            // clear the background
            for(int i = 0; i < canvasWidth * canvasHeight; i++)
            {
                pixel3D[i] = 0xffffffff;
            }

            // Label of the top axis tick: scale 2 shows 500 GeV.
            lblSensitivityScale.setText(String.valueOf((int)(1000.0 / scale)) + " GeV");

            // grid rows of the isometric floor
            for(int y = (this.height - this.height / yGridSpacing / 2 * 2 * yGridSpacing) / 2;
                y <= this.height;
                y += yGridSpacing)
            {
                // calculate isometric representation
                int b = 100 + (int)((double)(50 * y) / this.height);
                // Grid rows start centred: with 360 rows and spacing 48 the first line is at (360
                // - 288) / 2 = 36; row y lies at screen row 100 + 50 y / height and starts 2 px
                // further left per screen row down.
                int a = 110 - (b - 100) * 2;

                // Each grid row is 520 px wide.
                for(int c = 0; c < 520; c++)
                {
                    pixel3D[canvasWidth * b + a + c] = gridColor;
                }
            }
            // grid columns, slanted by the isometric projection
            for(int x = (this.width - this.width / xGridSpacing / 2 * 2 * xGridSpacing) / 2;
                x <= this.width;
                x += xGridSpacing)
            {
                // Column x starts at 110 + 520 x / width and slants 2 px left per screen row over
                // the 50 floor rows.
                int a = 110 + (int)((double)(520 * x) / this.width);
                for(int c = 0; c < 50; c++)
                {
                    pixel3D[canvasWidth * (100 + c) + a - c * 2] = gridColor;
                }
            }

            // sensitivity axis with ticks
            drawLine(630, 100, 630, 5, 0x000000, pixel3D);
            // Tick marks on the sensitivity axis.
            drawLine(625, 70, 630, 70, 0x000000, pixel3D);
            drawLine(625, 40, 630, 40, 0x000000, pixel3D);
            drawLine(625, 10, 630, 10, 0x000000, pixel3D);

            for(int y = 0; y < this.height; y++)
            {
                for(int x = 0; x < this.width; x++)
                {
                    double energy = this.grid[y * this.width + x];
                    // Bars rise energy / 10 times scale pixels: 50 GeV at scale 1 gives 5 px.
                    int barHeight = (int)(energy / 10.0 * this.scale);

                    int convertedColor;
                    if(energy > 0.0)
                    {
                        // Colour from the spectrum at 0.22 nm per energy unit above 440, so a
                        // small energy is blue and 100 GeV at scale 1 gives 462 nm.
                        convertedColor =
                                0xff000000 + Bubble3.bubble.wavelengthToRGB(energy * 0.22 * this.scale + 440.0);
                    }
                    else
                    {
                        convertedColor = bgColor;
                    }

                    // calculate isometric representation
                    int b = 100 + (int)((double)(50 * y) / this.height);
                    // Bin sizes are rounded up so neighbouring bins touch without gaps.
                    int binHeight = (int)((double)(50 * (y + 1)) / this.height
                                          - (double)(50 * y) / this.height + 0.99);
                    int a = 110 - (b - 100) * 2 + (int)((double)(520 * x) / this.width);
                    int binWidth = (int)((double)(520 * (x + 1)) / this.width
                                         - (double)(520 * x) / this.width + 0.99);

                    for(int y1 = 0; y1 < binHeight; y1++)
                    {
                        for(int x1 = 0; x1 < binWidth; x1++)
                        {
                            // Empty bins leave grid pixels untouched, so the floor lines stay
                            // visible.
                            if(convertedColor == bgColor
                               && pixel3D[canvasWidth * (b + y1) + a + x1 - y1 * 2] == gridColor)
                            {
                                continue;
                            }

                            // stack the bar upwards according to the energy
                            for(int h = 0; h <= barHeight; h++)
                            {
                                int row = b + y1 - h;
                                // Bars taller than the space above stop at row 0.
                                if(row < 0)
                                {
                                    break;
                                }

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

            // The axis labels follow pan and zoom, so they stay at the edges and centre of the
            // drawn map.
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
                    // Same energy colouring as the 3D view; the alpha is added when the pixel is
                    // written.
                    double energy = grid[i * this.width + j];
                    int color;
                    if(energy > 0.0)
                    {
                        // calculates the color from the energy value
                        color = Bubble3.bubble.wavelengthToRGB(energy * 0.22 * this.scale + 440.0);
                    }
                    else
                    {
                        color = bgColor; // background
                    }

                    // find position in displayed calorimeter view:
                    // shift, center at x=0 and y=0 at origin
                    // and scale to zoomfactor
                    for(int j1 = 0; j1 < this.zoomfactor; j1++)
                    {
                        for(int j2 = 0; j2 < this.zoomfactor; j2++)
                        {
                            // Bin (j, i) goes to 320 + xshift + zoomfactor (j - width / 2), which
                            // centres the map: with zoom 1 the ECAL bin 0,0 lands at 148, 60.
                            int posX =
                                    320 + xshift + this.zoomfactor * (j - this.width / 2 + xoffset)
                                    + j2;
                            // A block off the left or right edge is skipped; the index test below
                            // is a second guard.
                            if(posX < 0 || posX >= canvasWidth)
                            {
                                break;
                            }
                            int posY =
                                    240 + yshift + this.zoomfactor * (i - this.height / 2 + yoffset)
                                    + j1;
                            if(posY < 0 || posY >= canvasHeight)
                            {
                                break;
                            }

                            int index = posY * canvasWidth + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + color;
                            }
                        }
                    }
                }
            }
            // Horizontal grid lines from the centre row outward every yGridSpacingFlat rows, each
            // mirrored about the centre.
            for(int i = this.height / 2; i <= this.height; i += yGridSpacingFlat)
            {
                for(int x = 0; x < this.width; x++)
                {
                    for(int z = 0; z < this.zoomfactor; z++)
                    {
                        int posX = 320 + this.xshift + this.zoomfactor * (x - this.width / 2 + this.xoffset) + z;
                        if(posX < 0 || posX >= canvasWidth)
                        {
                            break;
                        }

                        int posY = 240 + this.yshift + this.zoomfactor * (i - this.height / 2 + this.yoffset);
                        if(posY >= 0 && posY < canvasHeight)
                        {
                            int index = posY * canvasWidth + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + this.gridColor;
                            }
                        }

                        // mirror grid to display whole ( phi, eta )
                        int mirrorY = 240 + this.yshift + this.zoomfactor * (this.height / 2 - i + this.yoffset);
                        if(mirrorY >= 0 && mirrorY < canvasHeight)
                        {
                            int index = mirrorY * canvasWidth + posX;
                            if(index >= 0 && index < canvasWidth * canvasHeight)
                            {
                                pixelFlat[index] = 0xff000000 + this.gridColor;
                            }
                        }
                    }
                }
            }
            // Vertical grid lines likewise from the centre column outward, mirrored.
            for(int i = this.width / 2; i <= this.width; i += xGridSpacingFlat)
            {
                for(int y = 0; y < this.height; y++)
                {
                    for(int z = 0; z < this.zoomfactor; z++)
                    {
                        int posY = 240 + this.yshift + this.zoomfactor * (y - this.height / 2 + this.yoffset) + z;
                        if(posY >= 0 && posY < canvasHeight)
                        {
                            int posX = 320 + this.xshift + this.zoomfactor * (i - this.width / 2 + this.xoffset);
                            if(posX >= 0 && posX < canvasWidth)
                            {
                                int index = posY * canvasWidth + posX;
                                if(index >= 0 && index < canvasWidth * canvasHeight)
                                {
                                    pixelFlat[index] = 0xff000000 + this.gridColor;
                                }
                            }

                            // mirror grid to display whole ( phi, eta )
                            int mirrorX = 320 + this.xshift + this.zoomfactor * (this.width / 2 - i + this.xoffset);
                            if(mirrorX >= 0 && mirrorX < canvasWidth)
                            {
                                int index = posY * canvasWidth + mirrorX;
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
                // The box size comes from the spinners at each redraw.
                gridSizeX = spinModelX.getNumber().intValue();
                gridSizeY = spinModelY.getNumber().intValue();

                int indexX = selectedPixel % this.width;
                int indexY = selectedPixel / this.width;

                // Top and bottom edges, each zoomfactor * gridSizeX pixels long.
                for(int i = 0; i < this.zoomfactor * gridSizeX; i++)
                {
                    int position_x =
                            (320 + this.xshift + this.zoomfactor
                            * (indexX - this.width / 2 + this.xoffset) + i);
                    int position_y =
                            (240 + this.yshift + this.zoomfactor
                            * (indexY - this.height / 2 + this.yoffset));
                    int index = position_y * canvasWidth + position_x;
                    if(position_x >= 0 && position_x < canvasWidth && position_y >= 0 && position_y < canvasHeight)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                    position_y = position_y + this.zoomfactor * gridSizeY -1;
                    index = position_y * canvasWidth + position_x;
                    if(position_x >= 0 && position_x < canvasWidth && position_y >= 0 && position_y < canvasHeight)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                }
                // Left and right edges, each zoomfactor * gridSizeY pixels long.
                for(int i = 0; i < this.zoomfactor * gridSizeY; i++)
                {
                    int position_x =
                            320 + this.xshift + this.zoomfactor * (indexX - this.width / 2 + this.xoffset);
                    int position_y =
                            (240 + this.yshift + this.zoomfactor
                            * (indexY - this.height / 2 + this.yoffset) + i);
                    int index = position_y * canvasWidth + position_x;
                    if(position_x >= 0 && position_x < canvasWidth && position_y >= 0 && position_y < canvasHeight)
                    {
                        pixelFlat[index] = 0xff000000;
                    }
                    position_x = position_x + this.zoomfactor * gridSizeX -1;
                    index = position_y * canvasWidth + position_x;
                    if(position_x >= 0 && position_x < canvasWidth && position_y >= 0 && position_y < canvasHeight)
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

        // listener for buttons: copy the selection to the Mass Calculator, zoom and sensitivity scale
        public void actionPerformed(ActionEvent e)
        {
            // Copies the last measured cluster to the Higgs mass calculator.
            if(e.getSource() == btnUpdate)
            {
                fpfd2txtEnergy.setText(txtEnergy.getText());
                fpfd2txtAngle.setText(txtPhi.getText());
                fpfd2txtEta.setText(txtEta.getText());
            }

            if(e.getSource() == btnZoomPlus)
            {
                // Zoom doubles the bin size and the pan, so the same part of the map stays in
                // view.
                zoomfactor = zoomfactor * 2;
                xshift = xshift * 2;
                yshift = yshift * 2;

                drawPixelFlat();
            }
            // Zoom never drops below 1.
            if(e.getSource() == btnZoomMinus && zoomfactor > 1)
            {
                zoomfactor = zoomfactor / 2;
                xshift = xshift / 2;
                yshift = yshift / 2;

                drawPixelFlat();
            }

            if(e.getSource() == btnScalePlus)
            {
                // Sensitivity changes both colour and bar height, so both views redraw.
                scale *= 2;
                drawPixelFlat();
                drawPixel3D();
            }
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
                // Inverse of the bin mapping in drawPixelFlat: with zoom 1 the ECAL pixel 148, 60
                // gives bin 0, 0.
                int indexX =
                        (e.getX() - 320 - this.xshift - this.zoomfactor
                        * (this.xoffset - this.width / 2))
                        / zoomfactor;
                int indexY =
                        (e.getY() - 240 - this.yshift - this.zoomfactor
                        * (this.yoffset - this.height / 2))
                        / zoomfactor;

                // Same bin as before, so no redraw.
                if(selectedPixel == indexY * this.width + indexX)
                {
                    return; // don't repaint
                }

                // A pointer outside the map leaves the selection unchanged.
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
                // Pans by the pointer movement since the last press or drag event.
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
            // Pressing a result field copies all three values to the mass calculator.
            if(e.getSource() == txtEnergy || e.getSource() == txtPhi || e.getSource() == txtEta)
            {
                fpfd2txtEnergy.setText(txtEnergy.getText());
                fpfd2txtAngle.setText(txtPhi.getText());
                fpfd2txtEta.setText(txtEta.getText());
            }

            // A left press on the map records the drag start and measures the selected box; other
            // presses end here.
            if(e.getButton() == MouseEvent.BUTTON1 && e.getSource() == pixelFlatCanvas)
            {
                mouseMoveX = e.getX();
                mouseMoveY = e.getY();
            }
            else
            {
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

            // Sums the energy of the box bins inside the map and weights it by offset to find the
            // energy centroid.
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
                // An empty box has no centroid, so its top-left bin is used.
                centerX = 0.0;
                centerY = 0.0;
            }
            else
            {
                centerX = (energyInSurroundingClusterWeightedX / energySum);
                centerY = (energyInSurroundingClusterWeightedY / energySum);
            }

            pixelPosX = indexX + centerX;
            pixelPosY = indexY + centerY;
            // Bin centres map to eta in -3 to 3 and phi in -pi to pi: ECAL column 172 gives (172.5
            // - 172) / 344 * 6, about 0.0087.
            mom_eta = (pixelPosX + 0.5 - this.width / 2) / this.width * 6.0;
            // Row 0 is the top, so phi falls as the row index grows.
            mom_phi = (this.height / 2 - pixelPosY - 0.5) / this.height * 2.0 * PI;
            mom_energy = energySum;

            double m_momentum_z;
            double m_momentum_z_squared;
            double m_momentum_r;

            // longitudinal momentum from pseudorapidity: pz = E * tanh(eta)
            m_momentum_z = energySum * (Math.exp(2 * mom_eta) - 1.0) / (Math.exp(2 * mom_eta) + 1.0);

            m_momentum_z_squared = m_momentum_z * m_momentum_z;

            m_momentum_r = Math.sqrt(mom_energy * mom_energy - m_momentum_z_squared);

            double px = Math.cos(mom_phi) * m_momentum_r;
            double py = Math.sin(mom_phi) * m_momentum_r;

            txtEta.setText(Float.toString((float)mom_eta));
            txtPhi.setText(Float.toString((float)mom_phi));
            txtEnergy.setText(Float.toString((float)mom_energy));
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void setGridSpacing3D(int x, int y)
        {
            // Each setter redraws the view it affects.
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

        public void setZoom(int zoomfactor)
        {
            this.zoomfactor = zoomfactor;
            drawPixelFlat();
        }

        public void setEnergySelectionGridSize(int x, int y)
        {
            // Sets the spinners; the next drawPixelFlat reads them.
            spinModelX.setValue(x);
            spinModelY.setValue(y);
        }

        // steps along the line in increments of about one pixel
        private void drawLine(int x1, int y1, int x2, int y2, int color, int[] pixels)
        {
            // A step of 1/length gives about one point per pixel, and + 0.5 rounds to the nearest
            // pixel.
            float step = (float)(1.0 / Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0)));
            for(float t = 0.0f; t <= 1.0f; t += step)
            {
                setPixel((int)(x1 + (x2 - x1) * t + 0.5), (int)(y1 + (y2 - y1) * t + 0.5), color, pixels);
            }
        }

        private void setPixel(int x, int y, int color, int[] pixels)
        {
            // Writes into a 640-wide buffer, adding full alpha to the colour.
            pixels[y * 640 + x] = 0xff000000 + color;
        }
    }
}
