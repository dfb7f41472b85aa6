/**
 * Holds a shared shake scale: worsen adds 2.5 and wakes rock, which waits 500/scale ms, decays it
 * by 1.5% and zeroes it below 1.
 */
class quakeControl {
    private float scale;

    synchronized public float rock() {
	if(scale == 0.0) {
	    try {
		wait();
	    } catch(InterruptedException e) {}
	} else {
	    try {
		wait((long)(500 / scale));
	    } catch(InterruptedException e) {}

	    scale *= 0.985;
	    if(scale < 1)
		scale = 0;
	}

	return scale;
    }

    synchronized public void worsen() {
	scale += 2.5;
	notify();
    }

    synchronized public void reset() {
	scale = 0;
    }
}
