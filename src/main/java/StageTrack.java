import javax.microedition.m3g.Node;

public final class StageTrack extends AnimatedNode {

	public boolean initPending = true;

	public StageTrack (Node m3gObject) {
		super(m3gObject);
		
		// animation frame ranges: start frame, end frame
	    this.sequences = new int[][] {
	    		{0,2000,0,0,0},
	    		{2300,4600,0,0,0},
	    		{4600,4800,0,0,0},
	    		{4800,9100,0,0,0},
	    		{9101,10100,0,0,0},
	    		{10100,10350,0,0,0},
	    		{10351,11380,0,0,0},
	    		{11380,11600,0,0,0},
	    		{11601,13442,0,0,0},
	    		{17501,18501,0,0,0}};
	
	}
        
    /**
     * Writes the translation in entries 3, 7 and 11 and leaves the rotation unchanged.
     */
    public final void setPosition(float x, float y, float z) {
            // writes the translation entries of the transform matrix
            matrix[3] = x;
            matrix[7] = y;
            matrix[11] = z;
    }

    /**
     * Starts the selected sequence only on the first call after initPending is set; handleKeys sets
     * it again to restart.
     */
    public final void applyOnce() {

            if (initPending) {
            	playing=true;

            	this.selectSequence(sequenceIndex);
                    initPending=false;
            }
    }
	
}
