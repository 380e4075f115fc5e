// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    /**
     * This stub takes any node, including null or one that already has a parent, whereas M3G
     * throws for these.
     */
    public void addChild(Node child) {
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D hit = super.find(userID);
        for (int i = 0; hit == null && i < children.size(); i++) {
            hit = getChild(i).find(userID);
        }
        return hit;
    }

    void afterCopy() {
        super.afterCopy();
        Vector<Node> originals = children;
        children = new Vector<Node>();
        for (int i = 0; i < originals.size(); i++) {
            addChild((Node) originals.elementAt(i).duplicate());
        }
    }
}
