/*
 * Static helpers for M3G scenes. Two loaders read a file and return either child 0 of the first
 * World or the active camera of the first root. Two texture helpers copy a node's first
 * appearance, give it a texture loaded from a file and set it back; one also shares it with
 * another mesh and hides a third. worldToScreen projects a point to pixels.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class M3gUtils
{    
//Scene node loader
	protected static Node loadSceneNode(String path)
	{
		Object3D[] obj=null;
		try
		{
			obj=Loader.load(path);
		}
		catch(Exception e)
		{
			System.out.println(" Loading  M3G  problem   "+path+"  "+e);
		}	
	// Scans every loaded root and returns child 0 of the first World, or null when no root is a
	// World.
	for (int i = 0; i < obj.length; ++i)
		if (obj[i] instanceof World)
		{
			return ((World) obj[i]).getChild(0);
		}
		return null;
	}
//active camera loader
	protected static Camera loadActiveCamera(String path)
	{
		Object3D[] obj=null;
		try
		{
			obj=Loader.load(path);
		}
		catch(Exception e)
		{
			System.out.println(" Loading  M3G  problem   "+path+"  "+e);
		}
		if (0 < obj.length)
		{
			return ((World) obj[0]).getActiveCamera();
		}
		return null;
	}
//Texture loader
	protected static void applyTextureToMeshes(Node node, String path,int sharedMeshId, int hiddenMeshId, boolean contain) {	
		Object3D ap = null;
		Mesh mesh=null;
		// A Group stands for its first child, which is taken as the mesh; other node types leave
		// ap null and return.
		if (node instanceof Mesh) {
			mesh = (Mesh) node;
			ap = mesh.getAppearance(0);
			
		} else if (node instanceof Group) {
			mesh = (Mesh) ((Group) node).getChild(0);
			ap = mesh.getAppearance(0);
		}
		if (ap == null)
			return;
		
		try {
			Image2D image = (Image2D) Loader.load(path)[0];

			Texture2D texture = new Texture2D(image);
			texture.setBlending(Texture2D.FUNC_REPLACE);
			// The appearance is duplicated so the new texture affects only meshes given the copy,
			// not others sharing the original.
			Appearance backAp = (Appearance) ap.duplicate();
			backAp.setTexture(0, texture);
			mesh.setAppearance(0, backAp);
			
			//hide the mesh with id hiddenMeshId
			((Mesh) node.find(hiddenMeshId)).setRenderingEnable(false);
			
			//the mesh with id sharedMeshId gets the new appearance too
			((Mesh) node.find(sharedMeshId)).setAppearance(0, backAp);
		} catch (Exception e) {
			System.out.println("Texture Loading\t" + e + " " + path);
			e.printStackTrace();
		}
		
	}
	protected static void applyTexture(Node node, String path) {
		Object3D ap = null;
		Mesh mesh=null;
		if (node instanceof Mesh) {
			mesh = (Mesh) node;
			ap = mesh.getAppearance(0);
			
		} else if (node instanceof Group) {
			mesh = (Mesh) ((Group) node).getChild(0);
			ap = mesh.getAppearance(0);
		}
		if (ap == null)
			return;
		
		try {
			Image2D image = (Image2D) Loader.load(path)[0];
			Texture2D texture = new Texture2D(image);
			texture.setBlending(Texture2D.FUNC_REPLACE);
			Appearance backAp = (Appearance) ap.duplicate();
			backAp.setTexture(0, texture);
			mesh.setAppearance(0, backAp);
		} catch (Exception e) {
			System.out.println("Texture Loading\t" + e + " " + path);
			e.printStackTrace();
		}
		
	}
//world to screen transformation
	protected static int[] worldToScreen(float x,float y,float z)
	{
		float hwidth=Globals.screenWidth>>1, hheight=Globals.screenHeight>>1;
		Transform t=new Transform();
		// The inverted rig transform is the view matrix, so t becomes projection times view and
		// maps the point to clip space; dividing by w then gives -1 to 1.
		Transform temp=new Transform(CameraRig.transform);
		GameLoop.cameraRig.camera.getProjection(t);
		temp.invert();
		t.postMultiply(temp);
		float[] point={x, y, z, 1.0f};
		t.transform(point);
		float perspDiv=1/point[3];
		float xS=point[0]*perspDiv, yS=point[1]*perspDiv;
		int[] results=new int[2];
		// Maps -1..1 to pixels with y flipped. For example, on a 240x320 screen the point (0.5,
		// -0.5) gives x = 0.5*120+120 = 180 and y = 0.5*160+160 = 240.
		results[0]=(int)(xS*hwidth + hwidth);
		results[1]=(int)(-yS*hheight + hheight);
		return results;	
	}
}
