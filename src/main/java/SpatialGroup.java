import java.awt.Color;
import java.util.Vector;

/**
 * A connected blob of similar-hued pixels from one file. For each slice and column it keeps only
 * the topmost and bottommost pixel, so the shape is a stack of vertical spans.
 */
public class SpatialGroup implements Comparable {

  
  
  private StackMeasureFile file;
  
  /**
   * Indexed [slice-1][x][0 = smallest y, 1 = largest y]. Both ends are null for an empty column. A
   * column holding one pixel has it in both ends.
   */
  private Pixel[][][] outerPixels;
  
  private int startingHue;
    
  // We store the array of pixels here in case it is asked for more than
  // once. If it is null we have to recalculate
  private Pixel[] pixels = null;
  
  private int pixelCount =0;
  /**
   * Sum of each added pixel's hue offset from the group's average hue at the time it was added,
   * wrapped to -180..180. getAverageHue adds the mean offset to startingHue.
   */
  private int totalHueDeviation = 0;
  private int totalRed = 0;
  private int totalGreen = 0;
  private int totalBlue = 0;
  
  private Pixel brightestPixel = null;
  
  public SpatialGroup(Pixel p,GroupCollection collection){
    this.file = p.file();
    this.outerPixels = new Pixel[collection.getFiles().getSlices()][collection.getFiles().getWidth()][2];
    this.collection = collection;
    // Pixel slices are 1-based, the array is 0-based.
    outerPixels[p.slice()-1][p.x()][0] = p;
    outerPixels[p.slice()-1][p.x()][1] = p;
    pixelCount++;
    // Masking to the low 8 bits keeps each channel in 0..255 even if it arrives sign-extended.
    totalRed+= p.r() & 0xff;
    totalGreen+= p.g() & 0xff;
    totalBlue+= p.b() & 0xff;
    totalHueDeviation = 0;
    brightestPixel = p;
    
    startingHue = p.h();
    
    
  }

  
  /**
   * Try to add a Pixel to this SpatialGroup. Not all the Pixels that get 
   * passed to this method will actually make it in - it depends on whether
   * they are near other Pixels in the SpatialGroup
   */
  public boolean addPixel(Pixel p){
    
    // Clear the array of stored pixels unless it is still in its initial state
    if (pixels != null){
      pixels = null;
    }
    
    // Pixels from a different file never join, even if they are adjacent.
    if (p.file() != file){
      return false;
    }
    
    int hueDiff = 0;
    
    // Check the hue is within range unless we have a fixed colour
    if (file.isRGB()){
      // Wrap so hues across 0/360 compare correctly. For example, hue 350 against average 10 gives
      // -20, not 340. For grayscale files hueDiff stays 0.
      hueDiff = p.h() - getAverageHue();
      while (hueDiff < -180){
        hueDiff+= 360;
      }
      while (hueDiff > 180){
        hueDiff-= 360;
      }
      if (Math.abs(hueDiff)>collection.getPrefs().hueFlexibility()){
        return false;
      }
    }
     
    
    // examine pixels in the previous slice and in the pixel's own slice
    for (int s=p.slice()-2;s<=p.slice()-1;s++){
      
      // The first slice has no previous slice, so only its own slice is checked.
      if (s < 0){
        continue;
      }
      // A pixel past the last slice of the stack is rejected.
      if (s >= outerPixels.length){
        return false;
      }
      
      // a 5-pixel-wide range of columns around the pixel's x position
      for (int x = p.x()-2;x<=p.x()+2;x++){
        
        if (x < 0 || x >= outerPixels[s].length){
          continue;
        }
        
        // Adjacent means within 2 columns, and within 2 rows of that column's span. Only the
        // span's ends are compared, not the pixels inside it.
        if(outerPixels[s][x][0] != null){
          if (p.y() < outerPixels[s][x][0].y() -2){
            continue;
          }
          if (p.y() > outerPixels[s][x][1].y() +2){
            continue;
          }
          // The pixel is counted once, at the first neighbour found. Nothing detects the same
          // pixel being added twice.
          pixelCount++;
          totalHueDeviation+= hueDiff;
          totalRed+= p.r() & 0xff;
          totalGreen+= p.g() & 0xff;
          totalBlue+= p.b() & 0xff;
          if (p.l() > brightestPixel.l()){
            brightestPixel = p;
          }
          // If we get here it is near an existing pixel!
          if ( outerPixels[p.slice()-1][p.x()][0] == null){
            outerPixels[p.slice()-1][p.x()][0] = p;
            outerPixels[p.slice()-1][p.x()][1] = p;
          } else {
            if (p.y() < outerPixels[p.slice()-1][p.x()][0].y()){
              outerPixels[p.slice()-1][p.x()][0] = p;
            }
            if (p.y() > outerPixels[p.slice()-1][p.x()][1].y()){
              outerPixels[p.slice()-1][p.x()][1] = p;
            }
          }
          return true;
        }
      }
        
    }
    
    
    
    return false;
  }
  
  
  /**
   *  Merge another SpatialGroup into this one if the two overlap in some
   *  column on adjacent slices. Returns true if the merge happened.
   */
  public boolean mergeWith(SpatialGroup s){
    
    // First, check they are within hue range or both grayscale
    if (s.file != file){
      return false;
    }
    
    int hueDiff;
    if (file.isRGB()){
      hueDiff = getAverageHue() - s.getAverageHue();
      while (hueDiff < -180){
        hueDiff+= 360;
      }
      while (hueDiff > 180){
        hueDiff-= 360;
      }
        
      if (Math.abs(hueDiff)>collection.getPrefs().hueFlexibility()){
        return false;
      }    
    }
    
    // Get the top and bottom slices of each
    int ourFirst = firstSlice();
    int ourLast = lastSlice();
    int theirFirst = s.firstSlice();
    int theirLast = s.lastSlice();
    
    int ourComparedSlice = 0;
    int theirComparedSlice = 0;

    // Figure out which if any of the slices to compare
    // for overlap between adjacent slices
    if (ourLast < theirLast && ourLast >= theirFirst - 1){
      ourComparedSlice = ourLast -1;
      theirComparedSlice = ourLast ;
    } else if (theirLast < ourLast && theirLast >= ourFirst - 1){
      theirComparedSlice = theirLast-1;
      ourComparedSlice = theirLast;
    } else {
      return false;
    }
    
    // Merge needs the two y spans to intersect in the same column. Unlike addPixel, there is no ±2
    // tolerance and no neighbouring columns.
    for (int x=0;x<outerPixels[0].length;x++){
      
      if (outerPixels[ourComparedSlice][x][0] == null ){
        continue;
      }
      if (s.outerPixels[theirComparedSlice][x][0] == null){
        continue;
      }

      if (outerPixels[ourComparedSlice][x][0].y() > s.outerPixels[theirComparedSlice][x][1].y()){
        continue;
      }
      if (outerPixels[ourComparedSlice][x][1].y() < s.outerPixels[theirComparedSlice][x][0].y()){
        continue;
      }
      
    
      performSpatialGroupMerge(s);
      return true;
      
    }
    
    return false;
  }
  
  private void performSpatialGroupMerge(SpatialGroup sg){
    
    // Drop the cached pixel array; the spans below change.
    pixels = null;
    
    pixelCount+= sg.pixelCount;
    totalRed+= sg.totalRed;
    totalGreen+= sg.totalGreen;
    totalBlue+= sg.totalBlue;
    
    if (sg.brightestPixel.l() > brightestPixel.l()){
      brightestPixel = sg.brightestPixel;
    }
    
    // sg's deviations are from its own starting hue, so each of its pixels also carries the
    // offset of that hue from ours, wrapped to -180..180 like the other hue differences.
    int hueDeviation = sg.startingHue - startingHue;
    while (hueDeviation < -180){
      hueDeviation+= 360;
    }
    while (hueDeviation > 180){
      hueDeviation-= 360;
    }
    totalHueDeviation+= sg.totalHueDeviation + hueDeviation * sg.pixelCount;
    
    // Union per column, keeping the outermost ends of both groups. sg itself is left unchanged.
    for (int s =0;s<outerPixels.length;s++){
      for (int x=0;x<outerPixels[s].length;x++){
        if (outerPixels[s][x][0]==null){
          if (sg.outerPixels[s][x][0]!=null){
            outerPixels[s][x][0] = sg.outerPixels[s][x][0];
            outerPixels[s][x][1] = sg.outerPixels[s][x][1];
          }
          
        } else {
          if (sg.outerPixels[s][x][0]!=null){
            if (sg.outerPixels[s][x][0].y() < outerPixels[s][x][0].y()){
              outerPixels[s][x][0] = sg.outerPixels[s][x][0];
            }
            if (sg.outerPixels[s][x][1].y() > outerPixels[s][x][1].y()){
              outerPixels[s][x][1] = sg.outerPixels[s][x][1];
            }
            
          }
        }
        
      }
    }
        
  }
  
  
  public StackMeasureFile getFile(){
    return file;
  }
  
  public int getPixelCount(){
    return pixelCount;
  }
  
  /**
   * Return the Color of the brightest part of the group
   */
  public Color getBrightestColor(){
    if (file.isRGB()){
      return new Color((brightestPixel.r() & 0xff),(brightestPixel.g() & 0xff), (brightestPixel.b() & 0xff));
    }
    return file.getColour();
  }
  
  
  /**
   * slice is 1-based. Returns {minx, miny, maxx, maxy}, or null when the group has no pixel on
   * that slice.
   */
  public int[] getExtentForSlice(int slice){

    int maxx = 0;
    int maxy = 0;
    int minx = 0;
    int miny = 0;
    
    boolean started = false;
    
    for (int x=0;x<outerPixels[slice-1].length;x++){
      
      if (outerPixels[slice-1][x][0] == null ){
        continue;
      }
      
      if (!started){
        maxx = x;
        maxy = outerPixels[slice-1][x][1].y();
        minx = x;
        miny = outerPixels[slice-1][x][0].y();
        started = true;
        continue;
      }
      
      
      if (x> maxx){
        maxx = x;
      }
      if (outerPixels[slice-1][x][1].y() > maxy){
        maxy = outerPixels[slice-1][x][1].y();
      }
      if (x<minx){
        minx = x;
      }
      if (outerPixels[slice-1][x][0].y() < miny){
        miny = outerPixels[slice-1][x][0].y();
      }
      
      
    }
    
    if (started){
      return new int[]{minx, miny, maxx, maxy};
    }
    return null;
    
  }
  
  /**
   * Integer means of 0..255 channel sums. pixelCount is at least 1 from the constructor.
   */
  public Color getAverageColor(){
    if (file.isRGB()){
      return new Color(totalRed/pixelCount,totalGreen/pixelCount,totalBlue/pixelCount);
    }
    return file.getColour();
  }
  
  public int getAverageHue(){
    if (file.isRGB()){
      // For example, start 350 with deviations totalling 60 over 3 pixels gives 370, wrapped to
      // 10. The division truncates toward zero. The result lies in 0..360.
      int averageHue = startingHue + totalHueDeviation / pixelCount;
      while (averageHue <0){
        averageHue+=360;
      }
      while (averageHue>360){
        averageHue-=360;
      }
      return averageHue;
    }
    return startingHue;
  }
  
  /**
   * 1-based slice number, or -1 when no column is occupied.
   */
  public int firstSlice(){
    for (int s =0;s<outerPixels.length;s++){
        for (int x=0;x<outerPixels[s].length;x++){
          if (outerPixels[s][x][0] != null){
            return s+1;
          }
        }
    }
    return -1;
  }
  
  public int lastSlice(){
    for (int s =outerPixels.length-1;s>=0;s--){
      for (int x=0;x<outerPixels[s].length;x++){
          if (outerPixels[s][x][0] != null){
              return s+1;
          }
      }
    }
    return -1;
  }
  
  public int middleSlice(){
    // For example, slices 3..8 give 3 + 5/2 = 5.
    return firstSlice() + ((lastSlice()-firstSlice()) /2);
  }
  
  /**
   * Compares only the outer pixels from getPixels, pair by pair. It returns null if either group
   * yields no pixels.
   */
  public DistanceMeasure getClosestDistance(SpatialGroup g2){
    
    DistanceMeasure closest = null;
    
    Pixel[] pixels1 = getPixels();
    Pixel[] pixels2 = g2.getPixels();
    
    for (int p1=0;p1<pixels1.length;p1++){
      for (int p2=0;p2<pixels2.length;p2++){
        
        // The same Pixel object in both groups means they touch, so the search stops at zero.
        if (pixels1[p1] == pixels2[p2]){
          return new DistanceMeasure(pixels1[p1], pixels2[p2],0);
        }
        
        // x and y are scaled by pixelDistance, and slices by stackDistance.
        double dist = (Math.sqrt(
            Math.pow((pixels1[p1].x() - pixels2[p2].x()) * collection.getPrefs().pixelDistance(), 2) +
            Math.pow((pixels1[p1].y() - pixels2[p2].y()) * collection.getPrefs().pixelDistance(), 2) +
            Math.pow((pixels1[p1].slice() - pixels2[p2].slice()) * collection.getPrefs().stackDistance(), 2)));
        
        if (closest == null || dist < closest.distance()){
          closest = new DistanceMeasure(pixels1[p1], pixels2[p2],dist);
        }
        
      }
    }
    
    return closest;
  }
  
  /**
   * Calculate the distance between the center of this blob and the center of
   * another one.
   * Usually this should not be used as it could fail to identify distances
   * between irregularly-shaped groups when the center does not lie on a pixel
   * in the group.
   */
  public DistanceMeasure getCentralDistance(SpatialGroup g2){
        
    Pixel p1 = getCentralPixel();
    Pixel p2 = g2.getCentralPixel();
        
    double dist = (Math.sqrt(
        Math.pow((p1.x() - p2.x()) * collection.getPrefs().pixelDistance(), 2) +
        Math.pow((p1.y() - p2.y()) * collection.getPrefs().pixelDistance(), 2) +
        Math.pow((p1.slice() - p2.slice()) * collection.getPrefs().stackDistance(), 2)));
    
    
    return new DistanceMeasure(p1, p2,dist);
    
  }
  
  
  
  /**
   * Integer mean of the outer pixels, truncated. Single-pixel columns appear twice and so weigh
   * double. The result has a null file.
   */
  protected Pixel getCentralPixel(){
    
    int x = 0;
    int y = 0;
    int slice = 0;
    
    Pixel[] p = getPixels();
    for (int i=0;i<p.length;i++){
      x+= p[i].x();
      y+= p[i].y();
      slice+= p[i].slice();
    }
    
    x = x/p.length;
    y = y/p.length;
    slice = slice/p.length;
    
    return new Pixel(null,slice, x,y);
    
  }
  
  
  /**
   * Get the outer Pixels (top and bottom of each occupied column) of this
   * SpatialGroup
   */
  public Pixel[] getPixels(){
    
    // The cache is cleared by every addPixel call, even a rejected one, and by merges.
    if (pixels != null){
      return pixels;
    }
    
    Vector v = new Vector();
    
    for (int s =0;s<outerPixels.length;s++){
      for (int x=0;x<outerPixels[s].length;x++){
        
        if (outerPixels[s][x][0] == null){
          continue;
        }
        
        // Adds both ends of the column, even when they are the same pixel.
        for (int y=0;y<outerPixels[s][x].length;y++){
          v.add(outerPixels[s][x][y]);
        }        
      }
    }
    
    pixels = (Pixel[])v.toArray(new Pixel[0]);
    return pixels;
  }
  
  
  public double getVolume(){
    // For example, the defaults 0.1² × 0.3 × 100 pixels give 0.3.
    return Math.pow(collection.getPrefs().pixelDistance(),2)  * collection.getPrefs().stackDistance()  * getPixelCount();
  }
  
  
  private GroupCollection collection;
  
  
  /**
   * Orders by hue difference wrapped to -180..180. Negative means this hue lies below g2's.
   */
  public int compareTo(Object g2){
    
    int hDiff = getAverageHue() - ((SpatialGroup)g2).getAverageHue();
    while (hDiff > 180){
      hDiff-= 360;
    }
    while (hDiff < -180){
      hDiff+= 360;
    }
    
    // here, more negative means this colour (a) is less than g2 (b)
    return hDiff;

  }
  
  
  
  
  
}
