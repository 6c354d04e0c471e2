import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Bubble3 {
	
	private static Bubble3 bubble;
	private Runoptions runoptions;
	private Distance distance;
	private Circlefit circlefit= new Circlefit();
	private MyZoom zoom= new MyZoom();
	private Mouse mouse;

	private P[] p;
	private Plist[] plist;
	private int pcount;
	
	private int ctrEnergyTag=0;
	private int ctrMuonTag=0;
	private boolean external=false;
	
	private MyCanvas canvas;
	private EnergyTag[] lblEnergyTag = new EnergyTag[10];
	private MuonTag[] lblMuonTag = new MuonTag[10];
	
	private MemoryImageSource canvasbuffer;
	private Image pixelbuffer;
	private int[] pixels;
	
	private boolean runOrbitThread=false;
	private boolean runScreenThread=false;//This is to refresh the screen
	
	private JPanel event;


	// Ecal
	private float[] ecal = new float[123840]; 
	// Hcal
	private float[] hcal = new float[14880]; 

	private JTextArea spTextArea = new JTextArea();

	private static JFrame frmFindParticleFromDecay;
	private JTextField fpfdtxtMomentumx;
	private JTextField fpfdtxtMomentumy;
	private JTextField fpfdtxtDistanceTraveled;
	private JTextField fpfdtxtRadius;
    private static JFrame frmFindHiggs;
    private JTextField fpfd2txtAngle;
    private JTextField fpfd2txtEnergy;
    private JLabel aboutlblPicture;

	CalorimeterWindow frmEcalWindow;
	CalorimeterWindow frmHcalWindow;
	
	class RefreshScreenClass extends Thread {
		/**
		 * Repaints about every 20 ms while runScreenThread is true; clearing the flag or
		 * interrupting the thread ends it.
		 */
		public void run() {
			while(true) {
				try{
					if(runScreenThread==true){				
						Thread.sleep(20);
						canvas.repaint();
					}
					else break;
				}
				catch(InterruptedException ie) {
					break;
				}
			}
		}
    }

	public void clearScreen() {  
		// Fills the 800x600 buffer with opaque white.
		for (int i=0;i<800*600;i++)	{
			pixels[i]=0xffffffff;
			canvas.repaint();
		}
		bubble.loadBackgroundImage();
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
		// The background is zoomed only when the scale exceeds the default of 200.
		if (runoptions.zoombackground && runoptions.scaled>200.0f) {
			bubble.zoomBackgroundImage();
		}
		if (runoptions.showgrid) {
			bubble.drawGrid();
		}
	    if (runoptions.selectedevent==0) bubble.setGraphics("drawbfield", "", 0, 0, 0.0f, "");
	    if (runoptions.selectedevent==2) bubble.clearCalorimeter();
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
			runoptions.selectedevent=3;
			bubble.changeEvent();
			in = new BufferedReader(new FileReader("bhdata/data.txt"));
			runoptions.b=-4.0f;
			pcount=0;
			while ((str = in.readLine()) != null) {
				// Fixed-width columns: name 0-20, px 21-35, py 36-50, pz 51-66. A line shorter
				// than 67 characters throws StringIndexOutOfBoundsException and a bad number
				// throws NumberFormatException; neither is caught here.
				name=str.substring(0,21).trim();
				px=Float.valueOf(str.substring(21,36).trim());
				py=Float.valueOf(str.substring(36,51).trim());
				pz=Float.valueOf(str.substring(51,67).trim());
				// Data-file names are mapped to the names used in particle.lst; names still not
				// found are reported and skipped.
				if (name.equals("K_L0")) name="K0";
				if (name.equals("p+")) name="p";
				if (name.equals("mu-")) name="muon-";
				if (name.equals("mu+")) name="muon+";
				i=bubble.findParticleName("" + name);
				j++;
				if (i>=0) {
					// Set before createParticle so it applies to this particle, and reset after
					// the loop.
					if (Math.sqrt(px*px+py*py)<5.0) {
						//Particles with transverse momentum below 5 are treated as background
						runoptions.isbackground=true;
					}
					else {
						runoptions.isbackground=false;
					}
					bubble.createParticle(i,px,py,0.0f,0.0f);
				    p[pcount].p[2]=pz;
				    p[pcount].x[2]=0.0f;
				    p[pcount].decaysinto="";	
				}
				else {
					System.out.println("Particle not found: " + name);
				}
			}
			runoptions.isbackground=false;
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
		spTextArea.append("Name\tMass\tCharge\tDecaylength\tVisible\n");
		// Each record is six lines: name, mass, charge, decay length, decay products, visible
		// flag; quotes are stripped from the text fields. A truncated final record throws on the
		// null line, and more records than plist holds overflow the array.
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
			// Only the exact string "yes" sets makespath.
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
		// Busy-waits with no timeout until both threads are running, then up to 20 s for both to
		// stop; the image is saved and the JVM exits even on timeout.
		while (!(runOrbitThread && runScreenThread)) {
		}
		long t2=System.currentTimeMillis()+20000;
		while (!(!runOrbitThread && !runScreenThread)) {
			if (t2<System.currentTimeMillis()) {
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

		  // Each channel in 0..1 is scaled to 0..255; the -0.01 keeps 1.0 at 255 rather than 256.
		  // At 500 nm, G = 1 and B = 0.5, giving 0x00FF7F. No alpha bits are set, and wavelengths
		  // below 380 return 0.
		  return ((int) (R*256.0-0.01)*256*256)+((int) (G*256.0-0.01)*256)+((int) (B*256.0-0.01));
	}

	
	public void clearCalorimeter(){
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
		if(runoptions.selectedevent!=2) return;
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
		// Inverse transform sampling with rate 0.004: constant = (1 - e^-4)/0.004 ≈ 245.4, so x
		// lies in [0, 245.4) and the result in [0, 1000). For r = 0.5, x ≈ 122.7 and the result is
		// about 169.
		Random randomno = new Random();
		float expo=0.004f;
        float constant=-1.0f/expo*(float)(Math.exp(-expo*1000.0f)-1.0);
     	double r=randomno.nextDouble();
     	float x=(float)(r * constant);
     	return Math.log(-expo*x+1.0f)/(-expo);
	}
	
	public static void main(String[] args) {
		bubble=new Bubble3();	
		bubble.init();
	}

	
	class MyCanvas extends JPanel {
		public MyCanvas() {
		}
		public void paintComponent(Graphics g) {	
			// Pushes the current pixels array into pixelbuffer before drawing it.
			canvasbuffer.newPixels();
			g.drawImage(pixelbuffer,0,0, null);
			// The rubber-band rectangle is drawn only between the two zoom clicks.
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
			    	// Ten right-clicks on the about picture load external data.
			    	if(e.getClickCount() == 10) {
			    		bubble.loadExternalData();
			    	}
			    }
			}
		}
		public void mouseReleased(MouseEvent e) {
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
							if (mouse.counter==0 && runoptions.selectedevent==1) {
								fpfdtxtMomentumx.setText("");
								fpfdtxtMomentumy.setText("");
								fpfdtxtRadius.setText("");
							}
							// Three clicks fill slots 0-2; the third runs the fit and resets the
							// counter.
							circlefit.x[mouse.counter]= e.getX();
							circlefit.y[mouse.counter]= e.getY();
						    bubble.setGraphics("cross","red",e.getX(),e.getY(),0.0f,"");
							if (mouse.counter==2) {
								if (runoptions.selectedevent==1) frmFindParticleFromDecay.setVisible(true);
								mouse.counter=0;
								bubble.doFit();
							}
							else {
								mouse.counter++;
							}
							break;
						case 2:
							if (mouse.zoomclick==0) {
								// Only one refresh thread runs at a time; a press while it runs is
								// ignored.
								if (runScreenThread) {//refresh thread still running
								return;
								}
								zoom.x1=e.getX();
								zoom.y1=e.getY();
								zoom.x2=zoom.x1;
								zoom.y2=zoom.y1;
								mouse.zoomclick=1;
								runScreenThread=true;
								RefreshScreenClass temp2=new RefreshScreenClass();
				                temp2.start();
								
							}
							else {
							    mouse.zoomclick=0;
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
							    // Only w feeds the new scale, so the box is widened to at least
							    // 4/3 of its height; h = 90 gives w = 120 with integer division.
							    if (w<h*4/3) {
							    	w=h*4/3;
							    }
							    else {
							    	h=w*4/3;
							    }
							    // Scale grows by 800/w so the box width fills the 800-pixel
							    // canvas; a 200-pixel box zooms by 4. The offsets move the box
							    // centre (xm, ym) to the canvas centre (400, 300) and are scaled
							    // by the same factor.
							    runoptions.scaled= runoptions.scaled*800.0f/w;
								runoptions.x0= (runoptions.x0-xm+400.0f)*800.0f/w;
								runoptions.y0= (runoptions.y0-ym+300.0f)*800.0f/w;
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
								// Pixel distance divided by scaled; at the default scaled of 200,
								// points 400 pixels apart give 2.0.
								distance.value=(float)Math.sqrt((distance.x[0]-distance.x[1])*(distance.x[0]-distance.x[1])+(distance.y[0]-distance.y[1])*(distance.y[0]-distance.y[1]))/runoptions.scaled;
								mouse.counter=0;
								fpfdtxtDistanceTraveled.setText(Float.toString(distance.value));
								if (runoptions.selectedevent==1) frmFindParticleFromDecay.setVisible(true);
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
								// A zero dx is handled here so the atan branch never divides by
								// zero.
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
									// Screen y grows downward, so the y difference is taken as y0
									// - y to get a counter-clockwise angle. When dx < 0 the signum
									// term adds 180 degrees, so results run from -90 to 90 for dx
									// > 0 and from 90 to 270 for dx < 0.
									distance.value=(float)((Math.atan((((float)distance.y[0]-e.getY())/((float)e.getX()-distance.x[0])))-(Math.signum(e.getX()-distance.x[0])-1.0f)*(float)Math.PI/2.0f)*180.0/(float)Math.PI);
								}
								fpfd2txtAngle.setText(Float.toString(distance.value));
							    if (runoptions.selectedevent==2) frmFindHiggs.setVisible(true);
								mouse.counter=0;
								if (runoptions.selectedevent!=2) new MsgBox("Angle",("Angle = " + Float.toString(distance.value)));
							}
							break;
						}
						break;
					case 2:
						break;
					case 3:
						// Right click restores the default scale and origin.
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
	





}
