/*
 * Tests an applet by placing it in a Frame whose peer is created but never shown, with one proxy
 * acting as both its stub and its context, then painting it into 400 by 300 images and checking
 * pixels. A generated 800 by 600 picture, written once to a temporary directory, is what the
 * stub's getImage returns. Tests simulate clicks through mouseDown, sleep, and compare successive
 * paints to detect shaking, collapse and recovery.
 */
import java.applet.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.*;
import static org.junit.Assert.*;

/**
 * Runs the applet as a host does, in a window of its own. The picture's pixel (x, y) has the colour
 * x << 12 | y, so a pixel painted tells which part of the picture lies there.
 */
public class earthquakeTest {
    static URL base;
    /**
     * URLs passed to getImage, in call order, across every applet built by one test instance.
     */
    ArrayList<URL> asked = new ArrayList<URL>();
    /**
     * When false, getImage returns a Toolkit image that loads asynchronously instead.
     */
    boolean loaded = true; // the host hands back a picture that is loaded already, as IcedTea-Web does

    @BeforeClass
    public static void picture() throws Exception {
	File dir = Files.createTempDirectory("quake").toFile();
	BufferedImage b = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
	for(int y = 0 ; y < 600 ; y++)
	    for(int x = 0 ; x < 800 ; x++)
		b.setRGB(x, y, x << 12 | y);
	ImageIO.write(b, "png", new File(dir, "b.png"));
	base = dir.toURI().toURL();
    }

    earthquake applet(String img) throws Exception {
	earthquake a = new earthquake();
	a.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class[] { AppletStub.class, AppletContext.class }, (host, m, args) -> {
		switch(m.getName()) {
		case "getParameter": return args[0].equals("img") ? img : null;
		case "getCodeBase": return base;
		case "getAppletContext": return host;
		case "getImage":
		    asked.add((URL)args[0]);
		    return loaded ? ImageIO.read((URL)args[0]) : Toolkit.getDefaultToolkit().createImage((URL)args[0]);
		}
		return null;
	    }));
	Frame f = new Frame();
	f.setLayout(null);
	f.add(a);
	f.addNotify();
	// Sized before init, matching the 400 by 300 image that shot paints into.
	a.setSize(400, 300);
	a.init();
	return a;
    }

    static BufferedImage shot(earthquake a) {
	BufferedImage s = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
	a.paint(s.getGraphics());
	return s;
    }

    static boolean intact(BufferedImage s) {
	for(int y = 0 ; y < 300 ; y++)
	    for(int x = 0 ; x < 400 ; x++)
		if(s.getRGB(x, y) != s.getRGB(0, 0) + (x << 12 | y))
		    return false;
	return true;
    }

    static boolean moves(earthquake a) throws Exception {
	int first = shot(a).getRGB(0, 0);
	for(int i = 0 ; i < 10 ; i++) {
	    // Up to ten 100 ms waits, so motion must appear within about a second.
	    Thread.sleep(100);
	    if(shot(a).getRGB(0, 0) != first)
		return true;
	}
	return false;
    }

    static void click(earthquake a, int n) {
	for(int i = 0 ; i < n ; i++)
	    a.mouseDown(null, 0, 0);
    }

    @Test
    public void showsTheBuildingCentred() throws Exception {
	for(int i = 0 ; i < 2 ; i++) {
	    loaded = i == 0;
	    earthquake a = applet("b.png");
	    a.start();
	    BufferedImage s = shot(a);
	    // An 800 by 600 picture centred in 400 by 300 puts picture point (200, 150) at the origin;
	    // the mask drops alpha.
	    assertEquals(200 << 12 | 150, s.getRGB(0, 0) & 0xffffff);
	    assertTrue(intact(s));
	}
	applet(null);
	// Index 2 is the third request, the first two coming from the loop; without an img parameter
	// the image is asked for relative to the code base.
	assertEquals(new URL(base, "royce.gif"), asked.get(2));
    }

    @Test
    public void clickShakes() throws Exception {
	earthquake a = applet("b.png");
	a.start();
	assertFalse(moves(a));
	click(a, 1);
	assertTrue(moves(a));
	assertTrue(intact(shot(a)));
    }

    @Test
    public void quakeDiesDownAndWaitsForTheNextClick() throws Exception {
	quakeControl q = new quakeControl();
	q.worsen();
	for(float scale = 2.5f ; scale > 0 ; ) {
	    Thread.currentThread().interrupt(); // rock's wait ends at once
	    float next = scale * 0.985f;
	    scale = q.rock();
	    // Each rock multiplies the scale by 0.985, so 2.5 becomes 2.4625, and once it falls below
	    // 1 it drops to 0.
	    assertEquals(next < 1 ? 0 : next, scale, 1e-4);
	}
	Thread t = new Thread(q::rock);
	t.start();
	t.join(300);
	// With the scale at zero, rock blocks until worsen is called.
	assertTrue(t.isAlive());
	q.worsen();
	t.join(1000);
	assertFalse(t.isAlive());
    }

    @Test
    public void collapsesAndComesBack() throws Exception {
	earthquake a = applet("b.png");
	a.start();
	click(a, 5);
	Thread.sleep(12000); // the fall takes 80 frames of 150 ms, and ignores clicks
	assertFalse(intact(shot(a)));
	// At most 20 clicks, 500 ms apart, to bring the picture back intact.
	for(int i = 0 ; i < 20 && !intact(shot(a)) ; i++) {
	    click(a, 1);
	    Thread.sleep(500);
	}
	assertTrue(intact(shot(a)));
    }

    @Test
    public void leavesAndComesBack() throws Exception {
	earthquake a = applet("b.png");
	a.start();
	click(a, 3);
	a.stop();
	click(a, 1);
	assertFalse(moves(a));
	a.start();
	click(a, 1); // 12.5 would bring it down, had stop() not calmed the quake
	assertTrue(moves(a));
	assertTrue(intact(shot(a)));
    }
}
