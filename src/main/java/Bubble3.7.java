import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Bubble3 {
	private static Bubble3 bubble; // shared instance the handlers and threads call into
	private Runoptions runoptions; // stores all run parameters that could be individually set by user at run time
	private Mouse mouse; // current mouse mode and click state
	private Plist[] plist; // known particle types
	private P[] p; // particles of the current run
	private int pcount; // index of the last particle in p
	private static JFrame frame;
	private MyCanvas canvas;
	
	// run controls:
	private JButton bNewRun;
	private JButton bRerun;
	private JButton bStop;
	private JButton bShuffleColors;
	
	// pane identifying particles in chamber:
	private IdentifyTrackClass pnlFindParticle = new IdentifyTrackClass(); // pane identifying particle
	
	// 800x600 pixel buffer the tracks are drawn into:
	private int[] pixels;
	
	// menu:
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
				// The index is stored before changeEvent so it sees the new event type.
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
			} else if (ae.getSource() == comMomenta) {
				// The selected value is copied into the text field and then handled as if it had
				// been typed.
				fpfdtxtRestmass.setText((String) comMomenta.getSelectedItem());
				bubble.fpfdtxtRestmassEnter();
			} else if (ae.getSource() == comMomenta2) {
				fpfd2txtMass.setText((String) comMomenta2.getSelectedItem());
				bubble.fpfdtxtRestmassEnter();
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
				// A FileDialog is modal, so this blocks until the user picks a file or cancels.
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
				Cursor c = new Cursor(Cursor.CROSSHAIR_CURSOR);
				canvas.setCursor(c);
				// Mode numbers follow the list in Mouse: 1 circle fit, 2 zoom, 3 distance, 4
				// identify track, 5 angle.
				mouse.mode = 1;
			}
			if (ae.getSource() == miZoom) {
				// two-point zoom selection with mouse
				bubble.turnOffMouse();
				Cursor c = new Cursor(Cursor.DEFAULT_CURSOR);
				canvas.setCursor(c);
				mouse.mode = 2;
			}
			if (ae.getSource() == miDistance) {
				// ask user for point to point info like x distance or straight line distance
				bubble.turnOffMouse();
				Cursor c = new Cursor(Cursor.CROSSHAIR_CURSOR);
				canvas.setCursor(c);
				mouse.mode = 3;
			}
			if (ae.getSource() == miIdentifyTrack) {
				// ask user for point on track, then open pane to identify particle type
				bubble.turnOffMouse();
				Cursor c = new Cursor(Cursor.DEFAULT_CURSOR);
				canvas.setCursor(c);
				pnlFindParticle.setVisible(true);
				mouse.mode = 4;
			}
			if (ae.getSource() == miAngle) {
				// ask user for 3 points to calculate angle between tracks
				bubble.turnOffMouse();
				Cursor c = new Cursor(Cursor.CROSSHAIR_CURSOR);
				canvas.setCursor(c);
				mouse.mode = 5;
			}
			if (ae.getSource() == miFindParticleFromDecay) {
				// open window for calculating particle mass from decay data
				if (runoptions.selectedevent == 2) {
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
	
	// frame for properties dialog:
	private static JFrame frmProperties;
	private JPanel event;
	private JComboBox selectcollisionschoices;
	private JButton bPpRun;
	private JButton bPpReset;
	private JButton bPpApply;
	private JButton bPpChamberReset;
	private SingleParticleClass pnlSingleParticle;
	
	// frames for various windows:
	private static JFrame frmSupportedParticles;
	private static JFrame frmParticleLegend;
	private static JFrame frmFindParticleFromDecay;
	private JTextField fpfdtxtRestmass;
	private JButton fpfdbtnAdd;
	private JButton fpfdbtnRemove;
	private JButton fpfdbtnCalculate;
	private JButton fpfdbtnClear;
	private JComboBox comMomenta;
	private static JFrame frmFindHiggs;
	private JTextField fpfd2txtMass;
	private JButton fpfd2btnAdd;
	private JButton fpfd2btnRemove;
	private JButton fpfd2btnClear;
	private JButton fpfd2btnCalculate;
	private JComboBox comMomenta2;
	private static JFrame frmAbout;
	private JButton aboutbtnOk;
	
	// calorimeter:
	CalorimeterWindow frmEcalWindow;
	CalorimeterWindow frmHcalWindow;
	
	// threads
	private boolean runOrbitThread = false;
	private boolean runScreenThread = false;
	
	// Particle
	class P {
		public float[] x = new float[3]; // current x, y, z
		public float[] p = new float[3]; // current momentum x, y, z
		public float[] repx = new float[3]; // x position at start, need to be saved for replay
		public float[] repp = new float[3]; // momentum at start, need to be saved for replay
		public float m; // mass
		public float decaylength; // decay length (negative: particle does not decay)
		public float dtraveled; // path we traveled from beginning
		public int q;
		public String type = new String(); // name of particle type
		public String decaysinto = new String(); // decay products
		public String collideswith = new String(); // particle this one collides with
		public boolean isactive; // if not, particle is no longer moved
		public boolean makespath; // whether the particle's track is drawn
		public boolean isbackground; // whether particle is a background particle
		public Farbe farbe = new Farbe(); // particle color
	}
	
	// Particle color
	class Farbe {
		public int r;
		public int g;
		public int b;
	}
	
	// Particles for calculation
	class Plist {
		public String name = new String();
		public String candecayinto = new String();
		public float m;
		public float decaylength;
		public int q;
		public boolean makespath;
	}
	
	// A few data fields to influence performance
	class Runoptions {
		public float inposx; // input x position for new particle
		public float inposy; // input y position for new particle
		public float inmomx; // input x-momentum for new particle
		public float inmomy; // input y-momentum for new particle
		public float dedx; // ionization energy loss per length unit
		public float b; // magnetic field strength in Tesla
		public float dl; // length increment in lenght unit (below) per calculation
		public float scaled; // scale original field values to screen (pixels per lenght unit)
		public float x0; // x offset of the view
		public float y0; // y offset of the view
		public boolean mustrunnew = true; // set true when body of particle need to get rebuilt
		public boolean showgrid = true; // set true to show grid
		public boolean zoombackground = true; // set true of background picture should be zoomed with scale (scaledbackground)
		public boolean isbackground = true; // set true to show background picture (isbackground)
		public boolean replay = false; // whether we replay a previous scenario
		public boolean hasterminated = true; // whether run has properly terminated
		public int selectedevent; // index of the selected event
		public String bgimage = new String(); // name of background image file
	}
	
	// Mouse mode
	class Mouse {
		public int counter; // counts clicks when user has to interact with image
		public int mode; // mouse operation mode: 0: No action; 1: Circle fit; 2: Zoom; 3: Distance; 4: Identify track; 5: Angle
		public int zoomclick; // for zooming we save first click
	}
	
	// Distance helper structure
	class Distance {
		public int[] x = new int[2];
		public int[] y = new int[2];
		public float value;
	}
	
	// Circlefit helper structure
	class Circlefit {
		public float[] x = new float[3];
		public float[] y = new float[3];
		public float[] o = new float[2];
		public float[] p = new float[2];
		public float r;
	}
	
	// Simple message window with an OK button
	class MsgBox {
		public MsgBox(String title, String msg) {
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
			frmMessage.setVisible(true);
			// Packing sizes the window to its content and replaces the 200x100 size set above.
			frmMessage.pack();
		}
	}
	
	class FpfdList {
		float mass;
		float momentumX;
		float momentumY;
	}

	class Fpfd2List {
		float mass;
		float phi;
		float energy;
		float eta;
	}

	// Runs through calculations, and sets thread termination flag only when done
	class Orbit extends Thread {
		int steps;				 // coordinate index
		float[] dp = new float[2];	 // momentum change per step
		float fieldStrength;		 // magnetic field at the current position
		int i1;					 // holds index counter
		float dl;				 // just for convenience
		float pbefore;
		float dedx;
		float energy;
		float pafter;
		float und;				// path length since the last drawn pixel
		boolean display;
		int xpos;				 // screen x position
		int ypos;				 // screen y position
		int und2;

		public void run() {
			// The flag stays false for the whole run. It is set true only when the loop exits
			// after runOrbitThread is cleared.
			runoptions.hasterminated = false;
			
			if (! runoptions.replay) {
			switch (runoptions.selectedevent) {
				case 1: // K- event
					// setup the particle:
					pcount = -1;
					createParticle(findParticleName("K-"),
							runoptions.inmomx,runoptions.inmomy,
							runoptions.inposx,runoptions.inposy);
					p[0].collideswith = "p";
					p[0].decaylength = 0.5f;
					p[0].decaysinto = "pi-,lambda,pi+";
					break;
				case 2: // Higgs event
					Random rnd = new Random();
					// setup the particle:
					pcount = -1;
					int ptypeidx;
					// add black hole?
					if (rnd.nextDouble() < 0.25) {
						ptypeidx = findParticleName("bh");
					} else {
						ptypeidx = findParticleName("Higgs");
					}
					bubble.createParticle(ptypeidx,0,0,0,0);
					// For decay, particle must exist with proper params
					bubble.decayParticle(0);
					bubble.createBackground((float) bubble.getHiggsEnergy());
					// Zero decay length keeps the decay check true if p[0] were ever moved.
					p[0].decaylength = 0;
					break;
				case 0: // create particle from form input:
					pcount = -1;
					i1 = pnlSingleParticle.getListIndex();
					// With nothing selected, the first list entry is used.
					if (i1 < 0) i1 = 0;
					ptypeidx = bubble.findParticleName(pnlSingleParticle.getListItem(i1));
					float tmpPoff = pnlSingleParticle.getP();
					// Momentum must lie in (0.01, 10000]. Otherwise the run is stopped before any
					// particle is created.
					if ((tmpPoff <= .01) || (tmpPoff > 10000)) {
						new MsgBox("Input Error", "<html><body>Specified Initial Momentum must be<br>between 0.01GeV/c and 10000Gev/c</body></html>");
						bubble.Stop();
						return;
					}
					bubble.createParticle(ptypeidx,
							0f,tmpPoff,
							-1f*Math.signum(runoptions.b*plist[ptypeidx].q),-1.5f);	
					p[0].decaylength = -1f;
					break;
			}} else {
				for (i1 = 0; i1 <= pcount; i1++) {
					p[i1].x[0] = p[i1].repx[0];
					p[i1].x[1] = p[i1].repx[1];
					p[i1].p[0] = p[i1].repp[0];
					p[i1].p[1] = p[i1].repp[1];
					// Mass is restored from the particle table by type name before the replay.
					p[i1].m = plist[bubble.findParticleName(p[i1].type)].m;
					p[i1].isactive = true;
					p[i1].dtraveled = 0f;
					// For the Higgs event p[0] already decayed at creation, so only its products
					// are replayed.
					if (runoptions.selectedevent == 2) p[0].isactive = false;
				}
			}
			dedx = runoptions.dedx;
			dl = runoptions.dl;
			fieldStrength = runoptions.b;
			und = 0;
			// The loop exits only through runOrbitThread, which other code clears.
			float scaled = runoptions.scaled;
		
			// Loop for calculations has only one exit point that raises the flag that the loop closed:
			while (runOrbitThread) {
				// und grows once per pass over all particles, so every particle is drawn on the
				// same steps. It is reset below only after the whole pass.
				und = und + dl;
				for (i1 = 0; i1 <= pcount; i1++) {
					// check only active particles:
					if (p[i1].isactive) {
						// check for magnetic field:
						if (runoptions.selectedevent == 0) {
							// field only inside the chamber area
							if ((p[i1].x[0] > -1.25) && (p[i1].x[0] < 1.25) && (p[i1].x[1] > -.75) && (p[i1].x[1] < 0.75)) {
								fieldStrength = runoptions.b;
							} else {
								fieldStrength = 0;
							}
						}
						// momentum before this step:
						pbefore = (float) Math.sqrt(p[i1].p[0]*p[i1].p[0] + p[i1].p[1]*p[i1].p[1] + p[i1].p[2]*p[i1].p[2]);
						// calc x and y for next momentum:
						for (steps = 0; steps <= 1; steps++) {
							// Lorentz-force step in units where 0.3 converts Tesla and GeV/c: for
							// x (steps 0) the change uses p_y with sign +1, for y (steps 1) it
							// uses p_x with sign -1. It is computed from the momentum before this
							// step, while the position below still moves along the old direction.
							// Example: q=1, B=1, p=(0,1,0), dl=0.01 gives dp = (0.003, 0).
							dp[steps] = (p[i1].q*fieldStrength*p[i1].p[1-steps]/pbefore*dl*(1-2*steps))*.3f;
							// update positions with the current momentum direction:
							p[i1].x[steps] = p[i1].x[steps] + p[i1].p[steps]/pbefore*dl;
						}
						// Update Z position in case of calorimeter effects:
						if ((runoptions.selectedevent == 3) || (runoptions.selectedevent == 2)) {
							p[i1].x[2] = p[i1].x[2] + dl*p[i1].p[2]/pbefore;
							// z is tracked only for events 2 and 3. Beyond |z|>3 the particle has
							// left the calorimeters through an endcap.
							if (Math.abs(p[i1].x[2]) > 3) {
								// The particle traveled too far in Z dimension and left the calorimeters
								p[i1].isactive = false;
								bubble.showerEndcaps(i1);
								bubble.checkForActiveParticles();
							}
						}
						// next energy after dedx:
						energy = (float) Math.sqrt(p[i1].m*p[i1].m+pbefore*pbefore);
						// Ionization loss is subtracted from the total energy E = sqrt(m² + p²),
						// not from the momentum. Once E falls below the rest mass, the particle
						// stops.
						energy = energy - dedx * dl;
						if (energy - p[i1].m < 0) {
							p[i1].isactive = false;
							bubble.checkForActiveParticles();
						} else {
							// impulse after dedx:
							pafter = (float) Math.sqrt(energy*energy-p[i1].m*p[i1].m);
						}
						// update momentum data:
						for (steps = 0; steps <= 1; steps++) {
							// Adds the field deflection, then rescales the x/y components by
							// pafter/pbefore so the momentum size follows the energy loss. The z
							// component is left as it is.
							p[i1].p[steps] = (p[i1].p[steps] + dp[steps])*pafter/pbefore;
						}
						p[i1].dtraveled = p[i1].dtraveled + dl;
						// check for decay:
						if ((p[i1].decaylength >= 0) && (p[i1].dtraveled >= p[i1].decaylength)) {
							p[i1].isactive = false;
							// In replay the decay products are already in the list and get reset
							// from their saved start values, so decaying again would add
							// duplicates.
							if (! runoptions.replay) bubble.decayParticle(i1);
						}
						// Pixels are drawn only once the path since the last draw covers at least
						// one screen pixel. Example: scaled=200, dl=0.001 draws every 5th step.
						if (und*scaled >= 1) {
							// calculate screen x,y position:
							xpos = (int) (p[i1].x[0] * runoptions.scaled + runoptions.x0 + 400);
							ypos = (int) (-p[i1].x[1] * runoptions.scaled + runoptions.y0 + 300);
							// If we are still on screen, copy path into image:
							if ((xpos < 799) && (xpos > -1) && (ypos < 599) && (ypos > -1)) {
								if (p[i1].makespath) {
									// Opaque ARGB pixel. r, g and b are expected in 0..255 so the
									// shifted values do not overlap.
									pixels[ypos*800+xpos] =  0xFF000000 | p[i1].farbe.r<<16 | p[i1].farbe.g<<8 | p[i1].farbe.b;
								}
							} else if ((p[i1].x[0] < -2) || (p[i1].x[0] > 2) || (p[i1].x[1] < -1.5) || (p[i1].x[1] > 1.5)) {
								// If outside center x/y bounds, deactivate:
								p[i1].isactive = false;
								bubble.checkForActiveParticles();
							}
							if ((runoptions.selectedevent == 2) || (runoptions.selectedevent == 3)) {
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
				if (und*scaled >= 1) {
					und = 0;
				}
			}
			runoptions.hasterminated = true;
		}
	}
	
	// Repaints the canvas while the screen thread runs
	class RefreshScreenClass extends Thread {
		public void run() {
			try {
				while (runScreenThread) {
					// About 50 repaints per second. An interrupt ends the loop.
					sleep(20);
					canvas.repaint();
				}
			} catch (InterruptedException e){ }
		}
	}
}
