import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class Bubble3
{
  /**
   * Static so that static code and init can reach the one running instance.
   */
  private static Bubble3 bubble;
  
  
  private Runoptions runoptions;
  
  private Distance distance;
 
  private Mouse mouse;
  private Plist[] plist;
  private P[] p;
  /**
   * The slots stay null until init fills all 216 of them.
   */
  private Farbe[] colortable = new Farbe[216]; 
  private Circlefit circlefit = new Circlefit();
  /**
   * Twenty slots each, filled with objects in init.
   */
  private FpfdList[] fpfdList = new FpfdList[20];
  private Fpfd2List[] fpfd2List = new Fpfd2List[20];
  private boolean external = false;
  
  
  private float[] ecal = new float[123840];
  private float[] hcal = new float[14880];
  
  
  private static JFrame frame;
  private JPanel buttons;
  private MyCanvas canvas;
  private JButton bNewRun;
  private JButton bRerun;
  private JButton bStop;
  private JButton bShuffleColors;
  /**
   * Added to the canvas in init and hidden until it is needed.
   */
  private IdentifyTrackClass pnlFindParticle  = new IdentifyTrackClass();
  private SingleParticleClass pnlSingleParticle;
  private EnergyTag[] lblEnergyTag = new EnergyTag[10];
  private MuonTag[] lblMuonTag = new MuonTag[10];
  private SingleParticleMessage pnlSingleParticleMessage;
  private JLabel spCurrentParticle = new JLabel();
  private JLabel lblHiggsDecay = new JLabel();
  
  private MemoryImageSource canvasbuffer;
  private Image pixelbuffer;
  private int[] pixels;
  
  private JMenuBar bar;
  private JMenu fileMenu;
  private JMenu mouseMenu;
  private JMenu analysisMenu;
  private JMenu aboutMenu;
  private JMenuItem miProperties;
  private JMenuItem miSaveImage;
  private JMenuItem miQuit;
  private JMenuItem miCirclefit;
  private JMenuItem miZoom;
  private JMenuItem miDistance;
  private JMenuItem miAngle;
  private JMenuItem miIdentifyTrack;
  private JMenuItem miFindParticleFromDecay;
  private JMenuItem miParticleLegend;
  private JMenuItem miViewSupportedParticles;
  private JMenuItem miAbout;
  
  
  private ActionListener hButtons;
  private ActionListener hMenubar;
  private MyMouseHandler hMouse = new MyMouseHandler();
  private MyMouseMotionHandler hMouseMotion = new MyMouseMotionHandler();
  private MyKeys hMyKeys = new MyKeys();
    
  
  private static JFrame frmProperties;
  private JTabbedPane tabbedPane;
  private JPanel event;
  private JLabel selectcollisions;
  private JComboBox selectcollisionschoices;
  private JLabel initialpositionx;
  private JTextField initialpositionxtf;
  private JLabel initialpositiony;
  private JTextField initialpositionytf;
  private JLabel initialmomentumx;
  private JTextField initialmomentumxtf;
  private JLabel initialmomentumy;
  private JTextField initialmomentumytf;
  private JButton bPpRun;
  private JButton bPpReset;
  private JPanel  chambersettings;
  private JLabel magneticfield;
  private JTextField magneticfieldtf;
  private JLabel distancestepping;
  private JTextField distancesteppingtf;
  private JLabel energyloss;
  private JTextField energylosstf;
  private JButton bPpApply;
  private JButton bPpChamberReset;
  
  
  private static JFrame frmSupportedParticles;
  private JScrollPane spScrollPane;
  private JTextArea spTextArea = new JTextArea();	
  
  
  private static JFrame frmParticleLegend;
  private JScrollPane plTextArea = new JScrollPane (pnlParticleLegend);
  
  
  private static JFrame frmFindParticleFromDecay;
  private JLabel fpfdlbMomentumx;
  private JLabel fpfdlbMomentumy;
  private JLabel fpfdlbRestmass;
  private JLabel fpfdlbDistanceTraveled;
  private JLabel fpfdlbRadius;
  private JLabel fpfdlbRestmassAnswer;
  private JLabel fpfdlbLifetime;
  private JList fpfdlstParticles;
  private DefaultListModel fpfdlstModel;
  private JTextField fpfdtxtMomentumx;
  private JTextField fpfdtxtMomentumy;
  private JTextField fpfdtxtRestmass;
  private JTextField fpfdtxtDistanceTraveled;
  private JTextField fpfdtxtRadius;
  private JTextField fpfdtxtRestmassAnswer;
  private JTextField fpfdtxtLifetime;
  private JButton fpfdbtnAdd;
  private JButton fpfdbtnRemove;
  private JButton fpfdbtnCalculate;
  private JButton fpfdbtnClear;
  private JComboBox comMomenta;

  
  private static JFrame frmFindHiggs;
  private JLabel fpfd2lbAngle;
  private JLabel fpfd2lbMass;
  private JLabel fpfd2lbEnergy;
  private JLabel fpfd2lbHiggsmass;
  private JLabel fpfd2lblEta;
  private JTextField fpfd2txtAngle;
  private JTextField fpfd2txtMass;
  private JTextField fpfd2txtEnergy;
  private JTextField fpfd2txtHiggsmass;
  private JTextField fpfd2txtEta;
  private JList fpfd2lstParticles;
  private DefaultListModel fpfd2lstModel;
  private JButton fpfd2btnAdd;

  
  private void init()
  {
    
    // This only affects frames created after this call, so it must come before the first JFrame.
    JFrame.setDefaultLookAndFeelDecorated(true);
    frame = new JFrame("Bubble Chamber v1.1");
    // Closing the main window ends the whole program. The other frames keep the JFrame default of
    // hiding on close, so they can be shown again.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(850,730);
    // FlowLayout places components in the order they are added: the button row, then the canvas,
    // then the event label.
    frame.setLayout(new FlowLayout());
    
    
    bar = new JMenuBar();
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
    // FlowLayout honours the preferred size, which matches the 800x600 pixel buffer.
    canvas.setPreferredSize(new Dimension(800,600));
    
    
    canvas.addMouseListener(hMouse);
    canvas.addMouseMotionListener(hMouseMotion);
    
    
    frame.add(canvas);
    
    // start with an all-white 800x600 pixel buffer
    pixels = new int[800*600];
    // Each int is one ARGB pixel in the default colour model of MemoryImageSource. 0xFFFFFFFF is
    // opaque white, so the canvas starts blank rather than transparent.
    for(int i=0; i<800*600; i++) pixels[i] = 0xFFFFFFFF;    
    // The scan width of 800 equals the row width, so pixel (x, y) sits at index y*800 + x. For
    // example, (10, 2) is index 1610. Any change to the 800x600 size must change the array, this
    // scan width and the preferred size of the canvas together.
    canvasbuffer = new MemoryImageSource(800,600,pixels,0,800);
    // setAnimated and setFullBufferUpdates must be called before createImage uses this source.
    // Without animation, later newPixels calls do not reach the image already created.
    canvasbuffer.setAnimated(true);
    canvasbuffer.setFullBufferUpdates(true);   
    pixelbuffer = Toolkit.getDefaultToolkit().createImage(canvasbuffer);
    // With a null layout the overlay panels keep the bounds set below. A layout manager would move
    // and resize them.
    canvas.setLayout(null);
    
    
    pnlFindParticle.setSize(new Dimension(40,20));
    pnlFindParticle.setOpaque(true);    
    pnlFindParticle.setVisible(false);    
    canvas.add(pnlFindParticle);
    // The offsets are shifted by the canvas border insets so the overlays line up with the drawing
    // area.
    Insets insets = canvas.getInsets();
    // setBounds replaces the 40x20 size set above, so the panel ends up 61x31.
    pnlFindParticle.setBounds(100 + insets.left, 70 + insets.top, 61, 31);  

    
    runoptions = new Runoptions();
    distance = new Distance();    
    circlefit = new Circlefit();   
    mouse = new Mouse();      
    plist = new Plist[50];
    for (int i = 0; i < 50; i++) plist[i] = new Plist();
    // This goes through the static bubble, so that field must already hold this instance before
    // init runs. It must also run after plist is filled with objects and before the two combo
    // boxes below read plist names.
    bubble.loadParticleList();    
    
    
    pnlSingleParticle = new SingleParticleClass();    
    
    canvas.add(pnlSingleParticle);   
    pnlSingleParticle.setBounds(610 + insets.left, 10 + insets.top, 180, 128);
    
    
    pnlSingleParticleMessage = new SingleParticleMessage();   
    pnlSingleParticleMessage.setBounds(10 + insets.left, 10 + insets.top, 500, 60);
    canvas.add(pnlSingleParticleMessage);  
  
    
    // Hidden until a particle is selected.
    spCurrentParticle.setVisible(false);
    canvas.add(spCurrentParticle);   
    lblHiggsDecay.setForeground(Color.blue);
    lblHiggsDecay.setText("Single Particle In External Magnetic Field");   
    frame.add(lblHiggsDecay);
    
    
    // A crosshair makes it easier to pick single points on the tracks.
    Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    canvas.setCursor(cursor);
    
    
    // Both tag arrays are filled in the same loop, so they always have the same length of 10.
    for (int i = 0; i < 10; i++) 
    {
      lblEnergyTag[i] = new EnergyTag();      
      lblMuonTag[i] = new MuonTag();
    }       
    
    // These arrays have a fixed size and are filled in full here, so later code can use any slot
    // without a null check. The counts cannot grow at run time.
    p = new P[1000];
    for (int i = 0; i < 1000; i++) p[i] = new P();
    for (int i = 0; i < 216; i++) colortable[i] = new Farbe();
    for (int i = 0; i < 20; i++) fpfdList[i] = new FpfdList();
    for (int i = 0; i < 20; i++) fpfd2List[i] = new Fpfd2List();
    
    // These defaults must be set before the property text fields below, because those fields copy
    // them with Float.toString only once, at creation.
    runoptions.selectedevent = 2;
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
    
    
    frmProperties = new JFrame("Properties");
    frmProperties.setSize(425,217);
    tabbedPane = new JTabbedPane();
    event = new JPanel();
    event.setLayout(new GridLayout(6,2));
    selectcollisions = new JLabel("Event Type:");
    event.add(selectcollisions);
    String[] ss = {"Single Particle in B-Field", "K- + p -> pi- + lambda + pi+", "Higgs -> w+ w- or Z Z"};
    // Item indices follow the order of ss.
    selectcollisionschoices = new JComboBox<String>(ss);            
    // The combo box shares the button handler, so that handler has to tell its sources apart.
    selectcollisionschoices.addActionListener(hButtons);
    event.add(selectcollisionschoices);
    initialpositionx = new JLabel("Initial position x(m):");
    event.add(initialpositionx);
    initialpositionxtf = new JTextField(25);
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
    bPpRun = new JButton("Update Values / Run");
    bPpRun.addActionListener(hButtons);
    event.add(bPpRun);
    bPpReset = new JButton("Reset");
    bPpReset.addActionListener(hButtons);
    event.add(bPpReset);
    chambersettings = new JPanel();
    // Exactly eight cells: three label/field pairs followed by the two buttons.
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
    frmParticleLegend.add(plTextArea );
    
    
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
    // These fields are read-only. Only the rest mass field takes typed input, through hMyKeys.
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
    // The same key handler serves this field and the mass field of the mass calculator.
    fpfdtxtRestmass.addKeyListener(hMyKeys);
    panel2.add(fpfdtxtRestmass);
    comMomenta = new JComboBox();

    // The list ends at the first entry with an empty name, or after all 50 slots. A null name here
    // would throw.
    for (int i = 0; i < 50; i++)
    {
      if (plist[i].name.equals("")) break;
      comMomenta.addItem(plist[i].name);
    }
    comMomenta.addActionListener(hButtons);
    panel2.add(comMomenta); 
    panel1.add(panel2);    
    fpfdlbDistanceTraveled = new JLabel("  Dist. Traveled (m):");
    panel1.add(fpfdlbDistanceTraveled);
    fpfdtxtDistanceTraveled = new JTextField(15);
    fpfdtxtDistanceTraveled.setEditable(false);
    panel1.add(fpfdtxtDistanceTraveled);
    fpfdlbRadius = new JLabel("  Radius (m):");
    panel1.add(fpfdlbRadius);
    fpfdtxtRadius = new JTextField(15);
    fpfdtxtRadius.setEditable(false);
    panel1.add(fpfdtxtRadius); 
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
    // pack builds the layout first, and setSize then overrides the packed size. Swapping the two
    // calls would leave the packed size in place.
    frmFindParticleFromDecay.pack();
    frmFindParticleFromDecay.setSize(360,360);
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
    panel6.add(fpfd2txtEnergy);  
    fpfd2lbMass = new JLabel("  Mass (GeV/c^2):");      
    panel6.add(fpfd2lbMass);
    JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayout(1, 2));
    fpfd2txtMass = new JTextField(5);
    fpfd2txtMass.addKeyListener(hMyKeys);   
    panel7.add(fpfd2txtMass);
    comMomenta2 = new JComboBox();  
    for (int i = 0; i < 50; i++)
    {
      if(plist[i].name.equals("")) break;
      comMomenta2.addItem(plist[i].name);  
    }
    comMomenta2.addActionListener(hButtons);
    panel7.add(comMomenta2); 
    panel6.add(panel7);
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
    // As above: pack first, then a fixed size.
    frmFindHiggs.pack();
    frmFindHiggs.setSize(360,275);
   
    
    // The text starts with <html>, so the JLabel renders the tags in it instead of showing them
    // literally.
    String s = new String(); 
    frmAbout = new JFrame("About");
    frmAbout.setSize(new Dimension(400, 400));
    JPanel apanel = new JPanel();
    apanel.setLayout(new BoxLayout(apanel, BoxLayout.Y_AXIS));
    apanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    frmAbout.add(apanel);
    JPanel apanel2 = new JPanel();
    apanel2.setLayout(new BoxLayout(apanel2, BoxLayout.X_AXIS));
    // The path is relative to the working directory.
    ImageIcon icon = new ImageIcon("pics/about.jpg");
    aboutlblPicture = new JLabel(icon);
    // The picture shares the canvas mouse handler, so that handler has to tell its sources apart.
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
    // The HCAL window is given the hcal array and 120. The ECAL window below is given ecal and
    // 344.
    frmHcalWindow = new CalorimeterWindow("HCAL",hcal,120);
    frmHcalWindow.setGridSpacing3D(15,15);
    frmHcalWindow.setGridSpacingFlat(15,15);
    frmHcalWindow.setZoom(4);
    frmHcalWindow.setEnergySelectionGridSize(8,8);    
    frmEcalWindow = new CalorimeterWindow("ECAL",ecal,344);
    frmEcalWindow.setGridSpacing3D(48,48);
    frmEcalWindow.setGridSpacingFlat(48,48);
    frmEcalWindow.setEnergySelectionGridSize(5,5);
    // Colours are loaded before changeEvent sets up the selected event.
    bubble.loadColors();
    bubble.changeEvent();
    // The window is shown only after every component exists. When external is true it stays
    // hidden.
    if (external == false) frame.setVisible(true);
  }  
}
