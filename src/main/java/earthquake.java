/*
 * Loads a building image, cuts it into an 8x8 grid of crops, and shows a window onto a copy of it
 * that shakes while the shared quakeControl scale stays below 10. Mouse clicks raise that scale,
 * and rock() blocks the animation thread until a click, then paces its frames. At 10 or more, the
 * pieces fall across the canvas for 80 frames, then the grid and scale are reset, and the next
 * pass redraws the whole building. init must run before start, which waits for loading before it
 * launches the thread.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

public class earthquake extends Applet implements Runnable {
    private MediaTracker tracker;
    private quakeControl quake;

    private Image building, canvas, pieces[];
    private Graphics canvasGC;
    private Thread shaker;
    private float scale;
    private int iw, ih, xdiff, ydiff, xoff, yoff, xpieces[], ypieces[];
    private int piece_width, piece_height;
    private boolean up, collapsed, collapsing;

    public void init() {
	tracker = new MediaTracker(this);
	quake = new quakeControl();

	String img = getParameter("img");
	if(img == null)
	    img = "royce.gif";

	building = getImage(getCodeBase(), img);
	tracker.addImage(building, 0);
	// Width and height arrive through imageUpdate, or in start() once the building is loaded.
	building.getWidth(this);
	building.getHeight(this);
	xpieces = new int[64];
	ypieces = new int[64];
	pieces = new Image[64];
	collapsed = false;
	collapsing = false;
    }

    public boolean imageUpdate(Image img, int flags, int x,
			       int y, int w, int h) {

	if(img == building) {
	    // Get width and height of image if they're available.
	    if((flags & WIDTH) != 0) {
		iw = w;
	    }
	    if((flags & HEIGHT) != 0) {
		ih = h;
	    }

	    // Acts only when the image overhangs the applet on both sides. For example, a 400x300
	    // image in a 200x100 applet gives 50x37 pieces, xdiff and ydiff of 200, and offsets of
	    // -100,-100 that centre the view.
	    if((((flags & WIDTH) != 0) || ((flags & HEIGHT) != 0))
	       && iw > 0 && ih > 0 && ih > size().height && iw > size().width) {

		piece_width  = iw / 8;
		piece_height = ih / 8;
		// Both width and height are now available.
		for(int y2 = 0 ; y2 < 8 ; y2++)
		    for(int x2 = 0 ; x2 < 8 ; x2++) {
			xpieces[y2 * 8 + x2] = iw * x2 / 8;
			ypieces[y2 * 8 + x2] = ih * y2 / 8;
		    }

		xdiff = iw - size().width;
		ydiff = ih - size().height;
		xoff = -(xdiff / 2);
		yoff = -(ydiff / 2);
		up = false;
	    }
	}
	return super.imageUpdate(img, flags, x, y, w, h);
    }

    public void start() {
	try {
	    showStatus("earthquake: loading and chopping image ...");

	    if(canvas == null) {
		tracker.waitForID(0);
		// A host may hand over the building loaded, so that imageUpdate never gets its size.
		imageUpdate(building, WIDTH | HEIGHT, 0, 0,
			    building.getWidth(this), building.getHeight(this));
		canvas = createImage(building.getWidth(this),
				     building.getHeight(this));
		tracker.addImage(canvas, 2);
		canvasGC = canvas.getGraphics();
	    }

	    // Each start repaints the intact building, which erases any fallen pieces.
	    canvasGC.drawImage(building, 0, 0, this);

	    if(pieces[0] == null) {
		tracker.waitForID(0);
		for(int n = 0 ; n < 64 ; n++) {
		    CropImageFilter croppy = new
			CropImageFilter(xpieces[n], ypieces[n],
					piece_width, piece_height);
		    pieces[n] =
			createImage(new FilteredImageSource(building.
							      getSource(),
							      croppy));
		    tracker.addImage(pieces[n], 1);
		}
		// Blocks until all 64 crops are produced, so run never draws an unloaded piece.
		tracker.waitForID(1);
		showStatus("");
	    }
	} catch (InterruptedException e) {
	}
	if(shaker == null) {
	    scale = 0F;

	    shaker = new Thread(this);
	    shaker.start();
	}
    }

    public void stop() {
	if(shaker != null) {
	    shaker.stop();
	    shaker = null;
	}
	quake.reset();
    }

    public void run() {
	// The thread ends unless the image overhangs the applet on both sides.
	while(iw == -1 || ih == -1 || (xdiff > 0 && ydiff > 0)) {
	    // Blocks until a click, then sleeps longer as the scale weakens.
	    scale = quake.rock();

	    if(collapsed) {
		canvasGC.drawImage(building, 0, 0, this);
		collapsed = false;
	    }

	    if(scale < 10) {
		if(xdiff > 0 && ydiff > 0) {
		    if(up) {
			// Up frames mirror yoff within [-ydiff, 0]: with ydiff 200, a yoff of -30 becomes
			// -170.
			yoff = -(ydiff + yoff);
		    } else {
			// Drifts by a random step from -2 to under 3, truncated toward zero, then clamped to
			// [-xdiff, 0].
			xoff = (int)(xoff + (-2 + Math.random() * 5));
			if(xoff > 0) xoff = 0;
			if(xoff < -xdiff) xoff = -xdiff;
			// Stays in [-ydiff/2, 0]. With scale 2.5, r 0.5 and ydiff 200: 0.5^2.5 is about 0.18,
			// giving 82 - 100 = -18.
			yoff = (int)((1 - Math.pow(Math.random(), scale))
				     * (ydiff / 2)) - ydiff / 2;
		    }
		    up = !up;
		}

		repaint();
		continue;
	    }

	    // Makes mouseDown ignore clicks until the fall finishes.
	    collapsing = true;
	    xoff = -(xdiff / 2);
	    yoff = -(ydiff / 2);
	    for(int frame = 0 ; frame < 80 ; frame++) {
		for(int n = 0 ; n < 64 ; n++) {
		    xpieces[n] += -1 + Math.random() * 3;
		    // Steps shrink toward the bottom: the factor is (ih+50)/ih at the top and 50/ih at ih.
		    // The compound assignment truncates to int.
		    ypieces[n] += (Math.random() * 6.0) *
			(ih - ypieces[n] + 50) / ih;
		    // Draws without clearing, so the pieces leave trails until the canvas is redrawn.
		    canvasGC.drawImage(pieces[n], xpieces[n], ypieces[n], this);
		}

		repaint();
		try {
		    Thread.sleep(150);
		} catch (InterruptedException e) {}
	    }

	    // Restores the grid origins so the next collapse starts from the intact layout.
	    for(int y2 = 0 ; y2 < 8 ; y2++)
		for(int x2 = 0 ; x2 < 8 ; x2++) {
		    xpieces[y2 * 8 + x2] = iw * x2 / 8;
		    ypieces[y2 * 8 + x2] = ih * y2 / 8;
		}

	    quake.reset();
	    // Makes the next pass repaint the whole building first.
	    collapsed = true;
	    collapsing = false;
	}
    }

    public void paint(Graphics g) {
	if(canvas != null)
	    g.drawImage(canvas, xoff, yoff, this);
    }

    /**
     * Skips the default background clear, so each frame is drawn straight over the last.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public boolean mouseDown(Event e, int x, int y) {
	if(collapsing) return true;

	quake.worsen();
	return true;
    }
};
