/*
 * Collects pixels into spatial groups and derives colour groups from them. Each added pixel is
 * offered to the existing groups in creation order, and it starts a new group when none accepts
 * it. mergeSpatialGroups then joins groups repeatedly until a pass merges nothing. The spatial and
 * colour group views include only groups that meet the minimum pixel count from the shared
 * preferences, whereas both table writers list every stored group. So all addPixel calls should
 * come before merging, and merging should come before reading colour groups.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GroupCollection {
	/**
	 * All spatial groups in creation order, including those below the minimum pixel count; merging
	 * removes absorbed groups from this list.
	 */
	private Vector	groups;
	private StackMeasurePreferences	prefs;
	private FileList	files;
	
	public GroupCollection(StackMeasurePreferences prefs, FileList files) {
		this.prefs = prefs;
		groups = new Vector();
		this.files = files;
		StackMeasureFile.resetColourIndexes();
	}
	
	public FileList getFiles() {
		return files;
	}
	/**
	 * The first group whose addPixel returns true keeps the pixel, so a pixel joins at most one
	 * group even if several could take it.
	 */
	public void addPixel(Pixel p) {
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			SpatialGroup g = (SpatialGroup)e.nextElement();
			if (g.addPixel(p))
				return;
		}
		SpatialGroup g = new SpatialGroup(p, this);
		groups.add(g);
	}
	public void mergeSpatialGroups(StackMeasureProcessorListener[] listeners) {
		boolean mergedSomething = true;
		int passNumber=0;
		// Whole passes repeat because a merge can grow a group enough to reach groups it could not
		// reach before; the loop stops after the first pass with no merge.
		while (mergedSomething) {
			passNumber++;
			// Reports 1 of 1 on every pass, so the bar shows full and only the pass number in the
			// message changes.
			for (int l=0; l<listeners.length; l++)
				listeners[l].progressUpdate(1,1, "Merging Groups (pass " + passNumber + ")");
			Hashtable deletedGroups = new Hashtable();
			mergedSomething = false;
			// Sorted snapshot of the groups at or above the minimum pixel count, so smaller groups
			// are never merged here; absorbed groups stay in this array, which is why
			// deletedGroups marks them to skip for the rest of the pass.
			SpatialGroup[] sg = getSpatialGroups();
			for (int s1 = 0; s1<sg.length; s1++) {
				if (deletedGroups.containsKey(sg[s1]))
					continue;
				for (int s2 = s1+1; s2<sg.length; s2++) {
					if (deletedGroups.containsKey(sg[s2]))
						continue;
					// On success sg[s1] absorbs sg[s2] and goes on trying later groups in the same
					// pass.
					if (sg[s1].mergeWith(sg[s2])) {
						deletedGroups.put(sg[s2], "");
						groups.remove(sg[s2]);
						mergedSomething=true;
					}
				}
			}
			deletedGroups.clear();
		}
	}
	public int getGroupCount() {
		return groups.size();
	}
	public StackMeasurePreferences getPrefs() {
		return prefs;
	}
	public SpatialGroup[] getSpatialGroups() {
		Vector v = new Vector();
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			SpatialGroup s = (SpatialGroup)e.nextElement();
			// Groups below prefs.minPixels() are left out of the result but stay in groups.
			if (s.getPixelCount()>=prefs.minPixels())
				v.add(s);
		}
		SpatialGroup[] cg = (SpatialGroup[])v.toArray(new SpatialGroup[0]);
		Arrays.sort(cg);
		return cg;
	}
	public ColourGroup[] getColourGroups() {
		SpatialGroup[] sg = getSpatialGroups();
		Vector v = new Vector();
		// Greedy grouping: each spatial group, taken in sorted order, joins the first colour group
		// that accepts it or else starts a new one, so the result depends on the sort order.
		mainLoop: for (int i=0; i<sg.length; i++) {
			Enumeration e2 = v.elements();
			while (e2.hasMoreElements()) {
				ColourGroup cg = (ColourGroup)e2.nextElement();
				if (cg.addSpatialGroup(sg[i]))
					continue mainLoop;
			}
			ColourGroup cg = new ColourGroup(sg[i], this);
			v.add(cg);
		}
		return (ColourGroup[])v.toArray(new ColourGroup[0]);
	}
	public void saveSpatialHTMLTable(File file) throws IOException {
		PrintWriter p = new PrintWriter(new FileWriter(file));
		p.println("<html>");
		p.println("<head>");
		p.println("<title>Spatial Groups</title>");
		p.println("<style type=\"text/css\">");
		p.println("td, th {");
		p.println("border-style:solid;");
		p.println("border-width: 1px;");
		p.println("}");
		p.println("</style>");
		p.println("</head>");
		p.println("<body>");
		p.println("<h1>Spatial Groups</h1>");
		p.println("<table>");
		p.println("<tr>");
		String[] headers = {"Colour", "Pixel Count", "Volume", "Start Slice", "End Slice", "Hue"};
		for (int i=0; i<headers.length; i++)
			p.println("<th>" + headers[i] + "</th>");
		p.println("</tr>");
		// Walks the raw list, so groups under the minimum pixel count appear in the table too.
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			SpatialGroup g = (SpatialGroup)e.nextElement();
			p.println("<tr>");
			p.println("<td style=\"background:" + getHexString(g.getBrightestColor()) + "\"><pre>" + g.getFile().name() + "</pre></td>");
			p.println("<td>" + g.getPixelCount() + "</td>");
			p.println("<td>" + g.getVolume() + "</td>");
			p.println("<td>" + g.firstSlice() + "</td>");
			p.println("<td>" + g.lastSlice() + "</td>");
			p.println("<td>" + g.getAverageHue() + "</td>");
			p.println("</tr>");
		}
		p.println("</table></body></html>");
		p.close();
	}
	public void saveSpatialTextTable(File file) throws IOException {
		PrintWriter p = new PrintWriter(new FileWriter(file));
		String[] headers = {"Colour", "Pixel Count", "Volume", "Start Slice", "End Slice", "Hue"};
		for (int i=0; i<headers.length; i++)
			p.print(headers[i]+"\t");
		p.print("\n");
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			SpatialGroup g = (SpatialGroup)e.nextElement();
			p.print(g.getFile().name()+"\t");
			p.print(g.getPixelCount()+"\t");
			p.print(g.getVolume()+"\t");
			p.print(g.firstSlice()+"\t");
			p.print(g.lastSlice()+"\t");
			p.print(g.getAverageHue()+"\t");
			// Each row, like the header, ends with a tab before the newline.
			p.print("\n");
		}
		p.close();
	}
	/**
	 * Builds an HTML colour code with each channel padded to two hex digits, e.g. red 255, green
	 * 10, blue 0 gives #ff0a00.
	 */
	private String getHexString(Color c) {
		StringBuffer b = new StringBuffer("#");
		int i = c.getRed();
		String s = Integer.toHexString(i);
		if (s.length() == 1)
			b.append("0");
		b.append(s);
		i = c.getGreen();
		s = Integer.toHexString(i);
		if (s.length()==1)
			b.append("0");
		b.append(s);
		i = c.getBlue();
		s = Integer.toHexString(i);
		if (s.length()==1)
			b.append("0");
		b.append(s);
		return b.toString();
	}
}
