import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A colour group represents all pixels based on the same colour hue from the
 * original image.  It contains mappings to spatial groups which can contain
 * any number of orthogonally connected pixels which are all of the displayed
 * colour.
 */
public class ColourGroup {

    /**
     * All spatial groups in the entire volume sharing a colour hue
     */
    private Vector spatialGroups = new Vector();

    /**
     * The collection which contains this group
     */
    private GroupCollection collection;

    /**
     * The file which the spatial groups in this colour group are from.
     */
    private StackMeasureFile file;

    /**
     * Create a new group from a group.  Groups contain later groups which
     * belong to the same volume.
     *
     * @param s The spatially connect group which defines the hue of this
     *          group
     */
    public ColourGroup(SpatialGroup s, GroupCollection collection) {
        // The list always holds at least this first group, since nothing removes entries;
        // getAverageColor relies on that to avoid dividing by zero.
        spatialGroups.add(s);
        this.collection = collection;
        this.file = s.getFile();
    }

    /**
     * Return the file which the spatial groups in this group are from.
     */
    public StackMeasureFile getFile() {
        return file;
    }

    /**
     * Try to add this group to this selection set.  It will add the group
     * only if the group is of the correct colour hue (within tollerances),
     * and from the same volume.
     *
     * @param s The spatially connect group which defines the hue of this
     *          group
     * @return true if the group was added to this set, false otherwise
     */
    public boolean addSpatialGroup(SpatialGroup s) {
        Enumeration e = spatialGroups.elements();
        while (e.hasMoreElements()) {
            SpatialGroup group = (SpatialGroup) e.nextElement();
            // A group joins when it is close to any one member, not to all of them, so hues within
            // one colour group can spread further than hueFlexibility.
            if (isCloseEnough(s, group)) {
                spatialGroups.add(s);
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether two single colour groups should be in the same colour
     * group.
     *
     * @return true if the groups should be in the same colour group
     */
    private boolean isCloseEnough(SpatialGroup s1, SpatialGroup s2) {
        // Groups from different files never share a colour group.
        if (s1.getFile() != s2.getFile()) return false;
        // For non-RGB files hue is not compared, so every group from the same file counts as close
        // enough.
        if (s1.getFile().isRGB()) {
            int hueDiff = s1.getAverageHue() - s2.getAverageHue();
            while (hueDiff < -180) hueDiff += 360;
            while (hueDiff > 180) hueDiff -= 360;
            if (hueDiff < 0) hueDiff = 0 - hueDiff;
            if (hueDiff > collection.getPrefs().hueFlexibility()) return false;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Return the number of distinct spatial groups of this colour.
     */
    public int getSpatialGroupCount() {
        return spatialGroups.size();
    }

    /**
     * Return the average colour of all the spatial groups.
     */
    public Color getAverageColor() {
        int r = 0;
        int g = 0;
        int b = 0;
        Enumeration e = spatialGroups.elements();
        int c = 0;
        while (e.hasMoreElements()) {
            Color col = ((SpatialGroup) e.nextElement()).getBrightestColor();
            r += col.getRed();
            g += col.getGreen();
            b += col.getBlue();
            c++;
        }
        // Integer division truncates each channel: reds of 255 and 0 average to 127.
        return new Color(r / c, g / c, b / c);
    }

    /**
     * Returns an array of all the spatial groups of this colour
     */
    public SpatialGroup[] getSpatialGroups() {
        return (SpatialGroup[]) spatialGroups.toArray(new SpatialGroup[0]);
    }

    /**
     * Get the closest distance between two single colour groups.
     */
    public DistanceMeasure getClosestDistance(ColourGroup g2) {
        DistanceMeasure closest = null;
        SpatialGroup[] theseGroups = getSpatialGroups();
        SpatialGroup[] thoseGroups = g2.getSpatialGroups();
        for (int i1 = 0; i1 < theseGroups.length; ++i1) {
            for (int i2 = 0; i2 < thoseGroups.length; ++i2) {
                DistanceMeasure dist = theseGroups[i1].getClosestDistance(thoseGroups[i2]);
                // The first zero-distance pair is returned at once without checking the rest;
                // otherwise ties keep the earliest pair because the comparison is strict.
                if (dist.distance() == 0) return dist;
                if (closest == null || dist.distance() < closest.distance()) closest = dist;
            }
        }
        return closest;
    }

    /**
     * Get the distance between two single colour groups.
     */
    public DistanceMeasure getCentralDistance(ColourGroup g2) {
        // Same search as getClosestDistance, using each pair's central distance instead.
        DistanceMeasure closest = null;
        SpatialGroup[] theseGroups = getSpatialGroups();
        SpatialGroup[] thoseGroups = g2.getSpatialGroups();
        for (int i1 = 0; i1 < theseGroups.length; ++i1) {
            for (int i2 = 0; i2 < thoseGroups.length; ++i2) {
                DistanceMeasure dist = theseGroups[i1].getCentralDistance(thoseGroups[i2]);
                if (dist.distance() == 0) return dist;
                if (closest == null || dist.distance() < closest.distance()) closest = dist;
            }
        }
        return closest;
    }
}
