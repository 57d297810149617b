import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.universe.SimpleUniverse;

import ij.ImageListener;
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A JPanel that can display 3D views of the found groups
 */
public class VolumeDisplay extends JPanel implements MouseWheelListener, ImageListener, SpatialResultsListener, DistanceSelectionListener{
    private final GroupCollection collection;
    // Within the 3D graph, we're scaled so we're always within a unit cube.
    // graphScale is how much we scale by to do that.
    private float graphScale, xOffset, yOffset, zOffset, pixelGraphSize, stackGraphSize;
    /**
     * The scales are worked out on the first getBoxCoordinates call. Until then graphScale and the
     * size and offset fields are zero.
     */
    private boolean scalesCalculated = false;
    private int currentSlice;
    // A currently high-lighted slice
    private TransformGroup sliceGroup;
    // The top-level TransformGroup - all changes to the scene should be
    // applied to this object
    private TransformGroup wholeScene = null;
    // A lookup table to go from SpatialGroup to its Appearence.
    // This allows us to easily highlight the appropriate Group
    private Hashtable spatialGroupAppearences = new Hashtable();
    // A currently selected group
    private SpatialGroup highlightedGroup = null;
    // The subtree for any currently visible distance measurement
    private Node distanceMeasure = null;

    // Colour of any highlight
    private final Color3f highlightColour = new Color3f(Color.YELLOW);
    
    /**
     * This class draws a 3D volume representation of an images stack
     * @param collection The groups to display
     */
    public VolumeDisplay(GroupCollection collection) {
        addMouseWheelListener(this);
        this.collection = collection;
        setMinimumSize(new Dimension(0,0));
        // 0 only until the first wheel move or merged-image update; the wheel keeps it within
        // 1..slices.
        currentSlice = 0;
        ImagePlus.addImageListener(this);
        
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas = new Canvas3D(config);
        // The canvas fills this panel, and Java 3D's own wheel listener on it keeps wheel events
        // from reaching the panel, so listen on the canvas too.
        canvas.addMouseWheelListener(this);
        
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);

        BranchGroup scene = createSceneGraph();
        
        SimpleUniverse simpleU = new SimpleUniverse(canvas);
        simpleU.getViewingPlatform().setNominalViewingTransform();
        simpleU.addBranchGraph(scene);
    }
    
    protected void highlightGroup(SpatialGroup g){
        removeHighlight();
        removeDistanceMeasure();
        // A group with no stored appearance is ignored, but the old highlight and distance line
        // are still cleared.
        if (spatialGroupAppearences.containsKey(g)){
            Appearance a = (Appearance)spatialGroupAppearences.get(g);
            // Changing the colour of a live node depends on the read and write capabilities set in
            // createGroupGraph.
            a.getColoringAttributes().setColor(highlightColour);
            highlightedGroup = g;
        }
    }
    
    protected void removeHighlight(){
        if (highlightedGroup != null){
            Appearance a = (Appearance)spatialGroupAppearences.get(highlightedGroup);
            // Restores the group's own brightest colour.
            a.getColoringAttributes().setColor(new Color3f(highlightedGroup.getBrightestColor()));
            highlightedGroup = null;
        }
    }
    
    protected void removeDistanceMeasure(){
        if (distanceMeasure != null){
            // Detaching needs ALLOW_CHILDREN_WRITE on wholeScene and ALLOW_DETACH on the removed
            // group.
            wholeScene.removeChild(distanceMeasure);
            distanceMeasure = null;
        }
    }
    
    protected void showDistanceMeasure(DistanceMeasure d){
        removeDistanceMeasure();
        removeHighlight();

        // wholeScene is null until createSceneGraph has run.
        if (wholeScene == null) return;
        
        // Node is a branch group just to allow us to easily remove it.
        BranchGroup b = new BranchGroup();
        // A live BranchGroup can only be removed if it allows detaching.
        b.setCapability(BranchGroup.ALLOW_DETACH);
        
        Point3f [] p = new Point3f[2];
        p[0] = new Point3f(getBoxCoordinates(d.firstPixel()));
        p[1] = new Point3f(getBoxCoordinates(d.secondPixel()));
        
        // Two vertices make a single line segment between the two measured pixels.
        LineArray la = new LineArray(2, GeometryArray.COORDINATES);
        la.setCoordinates(0, p);
        Shape3D line = new Shape3D(la, new Appearance());
        
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(highlightColour);
        line.getAppearance().setColoringAttributes(ca);
        
        b.addChild(line);
        wholeScene.addChild(b);
        distanceMeasure = b;
    }
    
    protected void setHighlightedSlice(){
        if (sliceGroup == null) return;
        Transform3D t = new Transform3D();
        float [] f = getBoxCoordinates(0, 0, currentSlice);
        // Only z moves, using the same offset as the slab's initial placement in createSceneGraph.
        t.set(new Vector3f(0, 0, f[2] - stackGraphSize/2.0f));
        sliceGroup.setTransform(t);
    }
    
    protected BranchGroup createSceneGraph() {
        BranchGroup root = new BranchGroup();
 
        wholeScene = new TransformGroup();
	// Transform write lets MouseRotate turn the whole scene. The children capabilities allow the
	// distance line to be added and removed after the scene is live.
	wholeScene.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE);
        wholeScene.setCapability( TransformGroup.ALLOW_TRANSFORM_READ);
        // To build appearance graph if neccesary
        wholeScene.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        wholeScene.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        wholeScene.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);


        root.addChild(wholeScene);
        SpatialGroup [] groups = collection.getSpatialGroups();
        for (int i=0; i < groups.length; i++) {
            createGroupGraph(groups[i], wholeScene);
        }
        
        MouseRotate myMouseRotate = new MouseRotate();
        myMouseRotate.setTransformGroup(wholeScene);
        // The default BoundingSphere is centred on the origin with radius 1, so it covers the unit
        // cube the scene is scaled into.
        myMouseRotate.setSchedulingBounds(new BoundingSphere());
        root.addChild(myMouseRotate);
        
        // Add a highlighted slice
        Appearance a = new Appearance();
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(Color.WHITE));
        a.setColoringAttributes(ca);
        
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparencyMode(TransparencyAttributes.BLENDED);
        ta.setTransparency(0.8f);
        a.setTransparencyAttributes(ta);
        
        Transform3D t = new Transform3D();
        // This call also sets up the scales when no group drew a point, so it must come before the
        // Box sizes below.
        float [] f = getBoxCoordinates(0, 0, currentSlice);
        t.set(new Vector3f(0, 0, f[2] - stackGraphSize/2.0f));
        

        
        sliceGroup = new TransformGroup(t);
        sliceGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        sliceGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
        // Box takes half-extents, and the size fields are already halved. The slab therefore spans
        // the full image in x and y and is one slice thick.
        Box b = new Box(pixelGraphSize * collection.getFiles().getWidth(), pixelGraphSize * collection.getFiles().getHeight(), stackGraphSize, a);
        sliceGroup.addChild(b);
        wholeScene.addChild(sliceGroup);
        
        addBoundingBox(wholeScene);
            
        return root;
    }
    
    protected void addBoundingBox(TransformGroup parent){
		// A box to show the whole of the file
        Appearance a = new Appearance();
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparencyMode(TransparencyAttributes.BLENDED);
        ta.setTransparency(0.9f);
        a.setTransparencyAttributes(ta);
        
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(Color.WHITE));
        a.setColoringAttributes(ca);
		
		Transform3D t = new Transform3D();
        t.set(new Vector3f(0,0,0));
        TransformGroup boundingGroup = new TransformGroup(t);
        
        // Centred on the origin, like the coordinates from getBoxCoordinates, with a depth of all
        // slices.
        Box b = new Box(pixelGraphSize * collection.getFiles().getWidth(), pixelGraphSize * collection.getFiles().getHeight(), stackGraphSize * collection.getFiles().getSlices(), a);
        
        boundingGroup.addChild(b);
        parent.addChild(boundingGroup);
	}
    
    protected void createGroupGraph(SpatialGroup g, TransformGroup parent){
        Appearance a = new Appearance();
        // So we can change the colour during selection
        a.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ );
        a.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
        ColoringAttributes ca = new ColoringAttributes();
        // To select and deselect a colour
        ca.setColor(new Color3f(g.getBrightestColor()));
        a.setColoringAttributes(ca);
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        // Remember it so we can high-light the group easily later
        spatialGroupAppearences.put(g, a);

        // To speed up, draw a smaller number of points.
        Pixel [] pixels = g.getPixels();
        // Integer division caps the drawn points near 200. 1000 pixels gives 5, so every 5th is
        // drawn (200); 450 gives 2 (225 drawn); fewer than 400 gives 1, so every pixel is drawn.
        int skipValue = pixels.length / 200;
        if (skipValue < 1) skipValue = 1;
        for (int p=0; p < pixels.length; p++){
            if ((p % skipValue) == 0){
                Transform3D t = new Transform3D();
                t.set(new Vector3f(getBoxCoordinates(pixels[p])));
				TransformGroup tg = new TransformGroup(t);
                // Each point box is 1.5 times one voxel in every direction.
                Box b = new Box(pixelGraphSize * 1.5f, pixelGraphSize * 1.5f , stackGraphSize * 1.5f, a);
				tg.addChild(b);
                parent.addChild(tg);
            }
        }   
    }
    
    /**
     * Calculates a set of floating point values that can be applied to a
     * javax.media.j3d.Box or javax.media.j3d.TransformGroup to actually
     * represent that pixel.  The returned values will always be within a unit
     * cube, and will have a negated Y co-ordinate - a mirrored copy in order
     * to give a sensible view of the whole stack.
     */
    protected float [] getBoxCoordinates(Pixel p){        
        return getBoxCoordinates(p.x(), p.y(), p.slice());
    }
    
    /**
     * Example: 100x50 pixels, 20 slices, pixelDistance 0.5, stackDistance 2. Then xLen 50, yLen
     * 25, zLen 40, and graphScale 50. The offsets are -0.5, -0.25 and -0.4, and the half-sizes are
     * 0.005 and 0.02. x = 100 maps to 0.5.
     */
    protected float [] getBoxCoordinates(int x, int y, int slice){
        float[] xyz = new float[3];
        if (!scalesCalculated){
            float xLen = collection.getFiles().getWidth() * (float)collection.getPrefs().pixelDistance();
            float yLen = collection.getFiles().getHeight() * (float)collection.getPrefs().pixelDistance();
            float zLen = collection.getFiles().getSlices() * (float)collection.getPrefs().stackDistance();
            // The dimension with the greatest... erm... 'length' will be scaled between -0.5 -> 0.5.
            // The other dimensions will therefore range over a smaller interval
            graphScale = xLen;
            if (yLen > graphScale) graphScale = yLen;
            if (zLen > graphScale) graphScale = zLen;
            xOffset = (xLen / graphScale) * -0.5f;
            yOffset = (yLen / graphScale) * -0.5f;
            zOffset = (zLen / graphScale) * -0.5f;
            
            pixelGraphSize = (float)collection.getPrefs().pixelDistance() / graphScale;
            stackGraphSize = (float)collection.getPrefs().stackDistance() / graphScale;
            // Our boxes are rendered from the centre - we want each edge to be
            // scaled / 2.0;, since the box's edges extend in each direction
            pixelGraphSize = pixelGraphSize / 2.0f;
            stackGraphSize = stackGraphSize / 2.0f;
            scalesCalculated = true;
        }
        
        // When viewing these later we want to view from the top/bottom, not top/feet
        xyz[0] = xOffset + (x * ((float)collection.getPrefs().pixelDistance() / graphScale));
        // Negating y puts image row 0 at the top of the view.
        xyz[1] = 0 - (yOffset + (y * ((float)collection.getPrefs().pixelDistance() / graphScale)));
        xyz[2] = zOffset + (slice * ((float)collection.getPrefs().stackDistance() / graphScale));
        
        return xyz;
    }

    public void mouseWheelMoved(MouseWheelEvent e){
        int w = e.getWheelRotation();
        int f = currentSlice + w;
        // Clamped to 1..slices because ImagePlus slice numbers start at 1.
        if (f < 1) f = 1;
        if (f > collection.getFiles().getSlices()) f = collection.getFiles().getSlices();
        currentSlice = f;
        // Move the merged image to this slice
        collection.getFiles().getMergedImage().setSlice(currentSlice);
    }

    /* ****************** SpatialResultsListener Methods ******************* */
    public void clearSelections(){
        removeHighlight();
        removeDistanceMeasure();
    }

    public void spatialGroupSelected(SpatialGroup g){
        // Usually remove the current highlight, then add a new one
        highlightGroup(g);
    }

    public void distanceSelected(DistanceMeasure d){
        // Unhighlight a current highglighted group and then load the distance
        // measurement
        showDistanceMeasure(d);
    }
    
    public void imageClosed(ImagePlus imp){} // Don't care
    
    public void imageOpened(ImagePlus imp){} // Don't care
    
    public void imageUpdated(ImagePlus ip){
        // Only the merged image drives the slab; updates to other images are ignored.
        if (ip == collection.getFiles().getMergedImage()){
            // Taken from the image so the slab follows slice changes made in the ImageJ window as
            // well as the wheel.
            currentSlice = ip.getCurrentSlice();
            setHighlightedSlice();
        }
    }
}
