// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** No keyframe animation is held, so nothing changes. */
    public final int animate(int time) {
        return 0;
    }

    /** This object if its user ID matches, else the first match below it (depth-first), else null. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** Copies this object; Node subclasses copy their whole subtree. */
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
        copy.afterCopy();
        return copy;
    }

    /** Called on a fresh shallow copy to replace state that must not be shared with the original. */
    void afterCopy() {
    }
}
