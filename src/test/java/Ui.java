import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Test helper: starts the program once, as Bubble3.main builds it, and drives its handlers. */
final class Ui {
    interface Action { void run() throws Exception; }

    static Bubble3 app;

    static synchronized Bubble3 start() throws Exception {
        if (app == null) {
            Bubble3.main(new String[0]);
            app = (Bubble3) get("bubble");
        }
        return app;
    }

    /** Closes every window and starts the program anew, for a test that needs its start state. */
    static synchronized Bubble3 restart() throws Exception {
        edt(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
        app = null;
        return start();
    }

    /** Picks an event in the Event tab's list, as a user does. */
    static void selectEvent(int event) throws Exception {
        start();
        javax.swing.JComboBox<?> events = (javax.swing.JComboBox<?>) get("selectcollisionschoices");
        edt(() -> events.setSelectedIndex(event));
    }

    /** A field of the program (static or of the running instance). */
    static Object get(String name) throws Exception {
        return get(null, name);
    }

    /** A field of an object of the program; a null object means the program itself. */
    static Object get(Object o, String name) throws Exception {
        Class<?> c = o == null ? Bubble3.class : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : (o == null ? app : o));
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = (o == null ? Bubble3.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o == null ? app : o, value);
    }

    /** Calls a method of the program by name and argument count, on the event thread. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Bubble3.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] result = new Object[1];
                edt(() -> result[0] = m.invoke(app, args));
                return result[0];
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void edt(Action a) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { a.run(); } catch (Exception e) { failure[0] = e; }
        });
        if (failure[0] != null) throw failure[0];
    }

    /** Presses a button or menu item held in the named field. */
    static void click(String field) throws Exception {
        AbstractButton b = (AbstractButton) get(field);
        edt(() -> b.doClick(0));
    }

    /** Sends a mouse event to a component's own listeners. */
    static void mouse(Component c, int id, int x, int y, int button, int clicks) throws Exception {
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, button)));
    }

    /** A left click on the canvas, as the program reads it (on release). */
    static void clickCanvas(int x, int y) throws Exception {
        mouse((Component) get("canvas"), MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, 1);
    }

    static Object particle(int i) throws Exception {
        return ((Object[]) get("p"))[i];
    }

    static String text(Object owner, String field) throws Exception {
        return ((javax.swing.JTextField) get(owner, field)).getText();
    }

    static void type(Object owner, String field, String value) throws Exception {
        javax.swing.JTextField f = (javax.swing.JTextField) get(owner, field);
        edt(() -> f.setText(value));
    }

    /** The canvas pixels drawn in a particle's colour inside the given box. */
    static java.util.List<int[]> track(Object particle, int x0, int y0, int x1, int y1) throws Exception {
        Object c = get(particle, "farbe");
        int argb = 0xff000000 | (Integer) get(c, "r") << 16 | (Integer) get(c, "g") << 8 | (Integer) get(c, "b");
        int[] pixels = (int[]) get("pixels");
        java.util.List<int[]> points = new java.util.ArrayList<>();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) if (pixels[y * 800 + x] == argb) points.add(new int[] {x, y});
        }
        return points;
    }

    static boolean running() throws Exception {
        return (Boolean) get("runOrbitThread") || (Boolean) get("runScreenThread");
    }

    /** Presses New Run and waits until the run has ended. */
    static void newRun() throws Exception {
        click("bNewRun");
        waitRun();
    }

    /** Waits until the run's threads have ended. */
    static void waitRun() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("Bubble3$")) {
                t.join(60000);
                if (t.isAlive()) throw new AssertionError("run did not end");
            }
        }
        edt(() -> { });
    }

    /** The text of the visible window with this title, or null when there is none. */
    static String message(String title) throws Exception {
        JFrame f = window(title);
        return f == null ? null : texts(f.getContentPane());
    }

    /** The texts of all labels in a container. */
    static String texts(java.awt.Container c) {
        StringBuilder s = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JLabel) s.append(((javax.swing.JLabel) child).getText()).append('\n');
            if (child instanceof java.awt.Container) s.append(texts((java.awt.Container) child));
        }
        return s.toString();
    }

    /** The visible window with this title, or null. */
    static JFrame window(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame && title.equals(f.getTitle())) return (JFrame) f;
        }
        return null;
    }

    static final java.util.List<String> MESSAGES = java.util.List.of(
            "Input Error", "Alert", "Error", "Empty List", "Empty Field", "Distance", "Angle", "Circle Fit");

    /** Closes every message window. */
    static void closeMessages() throws Exception {
        edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && MESSAGES.contains(f.getTitle())) f.dispose();
            }
        });
    }
}
