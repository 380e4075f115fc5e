/*
 * Keeps an M3G scene node together with its 4x4 row-major placement matrix and plays keyframe
 * sequences on it. Each row of sequences holds a start and end frame, so selectSequence needs that
 * array filled before it is called; updateAnimation then advances frame within the chosen range.
 * The single Transform is scratch space: each matrix operation loads matrix into it, applies the
 * change and copies the result back, and rendering passes it to GameLoop.graphics3D.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class AnimatedNode
{
    /**
     * Reused for every matrix operation and render rather than allocated per call.
     */
    private Transform transform = new Transform();
    protected float[] matrix = new float[16];   // 4x4 row-major transform matrix
    
    protected Node node = null;
    
    protected int frame = 0;          // current frame, 0 based
    
    private int startFrame;           // min frame
    private int endFrame;             // max frame
    protected boolean playing;          // true if animating toward endFrame
    private boolean looping;          // true if animation should loop
    
    protected int[][] sequences;        // each row contains start frame and end frame
    protected int sequenceIndex;        // index of current sequence
    
    protected AnimatedNode(Node node)
    {
        // The array starts all zero, so setting the four diagonal entries yields the identity
        // matrix.
        this.node = node;
        matrix[0] = 1; // init matrix
        matrix[5] = 1;
        matrix[10] = 1;
        matrix[15] = 1;
    }
    
    //-----------------------------------------------------
    // ResetMatrix
    //-----------------------------------------------------
    
    protected final void resetMatrix()
    {
        // Restores only the upper 3x3 rotation block to identity; the translation entries 3, 7 and
        // 11 and the bottom row are kept.
        matrix[0] = 1.0f; // init matrix
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[4] = 0.0f;
        matrix[6] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
    }
    
    //-----------------------------------------------------
    // SetTranslation
    //-----------------------------------------------------
    
    protected final void setTranslation(float x, float y, float z)
    {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }
    
    //-----------------------------------------------------
    // UpdateAnimation
    //-----------------------------------------------------
    
    protected final void updateAnimation(float delta)
    {
        if (playing)
        {
            // Truncates to whole frames, e.g. frame 10 with delta 2.5 becomes 12.
            frame = (int)(frame + delta);
            // With endFrame 11, frame 12 stops at 11 and clears playing.
            if (frame > endFrame)
            {
                if (looping)
                {
                    // simple wrap; the node is not animated on this update
                    frame = startFrame;
                    return;
                }
                else
                {
                    // stop at end
                    frame = endFrame;
                    playing = false;
                }
            }
        }
        
        // Runs even when not playing, so a stopped node stays posed at its last frame.
        node.animate(frame);
    }
    
    //-----------------------------------------------------
    // SelectSequence
    //-----------------------------------------------------
    
    protected final void selectSequence(int sequence)
    {
        // Also restarts playback from the sequence's start, without looping.
        sequenceIndex = sequence;
        
        startFrame = sequences[sequenceIndex][0];
        endFrame = sequences[sequenceIndex][1];
        frame = startFrame;
        
        playing = true;
        looping = false;
    }
    
    // rotates about the Y axis; the axisX, axisY, axisZ arguments are ignored
    protected final void rotateY(float amount, float axisX, float axisY, float axisZ)
    {
        transform.set( matrix );
        transform.postRotate( amount, 0, 1, 0 );        
        transform.get( matrix );
    }

    protected final void translateXY(float tx, float ty, float tz)
    {
        // Post-multiplying applies the move along the node's own rotated axes; only tx and ty are
        // used.
        transform.set( matrix );
        transform.postTranslate( tx, ty, 0 );
        transform.get( matrix );
    }

    protected final void setOffset(float x, float y, float z)
    {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }
    
    protected final void render()
    {
        try
        {
            // Any exception is printed and swallowed, so a failed draw never reaches the caller.
            transform.set( matrix );
            GameLoop.graphics3D.render( node, transform );
        }
        catch (Exception ex)
        {
            System.out.println( "Render Exception " + ex );
        }
    }
    
    protected final void animateAndRender()
    {
        try
        {
            transform.set( matrix );
            // Poses the node at the current frame without advancing it.
            node.animate( frame );
            GameLoop.graphics3D.render( node, transform );
        }
        catch (Exception ex)
        {
            System.out.println( "Render Exception " + ex );
        }
    }
}
