// Stand-in for the JSR-184 (M3G) renderer: keeps scene state and does the matrix math, draws no 3D.
package javax.microedition.m3g;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public class Loader {
    /** Number of placeholder meshes in a loaded scene's first group; mesh i has user ID i + 1. */
    private static final int PLACEHOLDER_MESHES = 18;

    private Loader() {
    }

    /**
     * A .png resource loads as one RGBA Image2D. An .m3g name gives a fresh placeholder scene
     * (no scene file is parsed): a World whose child 0 is a Group of meshes with user IDs
     * 1..18, each with one Appearance, and whose last child is the active Camera.
     */
    public static Object3D[] load(String name) throws IOException {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return new Object3D[] {new Image2D(Image2D.RGBA, Image.createImage(name))};
        }
        if (lower.endsWith(".m3g")) {
            return new Object3D[] {placeholderWorld()};
        }
        throw new IOException("unsupported file type: " + name);
    }

    private static World placeholderWorld() {
        Group group = new Group();
        for (int i = 0; i < PLACEHOLDER_MESHES; i++) {
            Mesh mesh = new Mesh(1);
            mesh.setUserID(i + 1);
            mesh.setAppearance(0, new Appearance());
            group.addChild(mesh);
        }
        Camera camera = new Camera();
        camera.setPerspective(60, 1.33f, 0.1f, 1000);
        World world = new World();
        world.addChild(group);
        world.addChild(camera);
        world.setActiveCamera(camera);
        return world;
    }
}
