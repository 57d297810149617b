/*
 * Wraps one image opened through ImageJ and records whether it is 24-bit RGB. An image that is not
 * RGB gets a single display colour taken from a palette of seven colours, shared by all instances
 * and used in turn. SpatialGroup checks isRGB to choose between per-pixel hue and colour values
 * and this fixed colour.
 */
import ij.IJ;
import ij.ImagePlus;

import java.awt.Color;
import java.io.File;

public class StackMeasureFile {

  private static final Color[] defaultColours = {Color.RED,Color.GREEN,Color.BLUE,Color.ORANGE,Color.MAGENTA,Color.CYAN,Color.PINK};
  /**
   * Shared by every instance; resetColourIndexes sets it back to the first colour.
   */
  private static int nextColourIndex = 0;
  
  
  private boolean isRGB;
  private File file;
  private Color colour;
  private ImagePlus ip;
  
  public StackMeasureFile(File file){
    if (file == null){
      throw new IllegalArgumentException("File can't be null");
    }
    // The checks run in order (null, then missing or unreadable, then not an image), each with its
    // own message.
    if ((!file.exists()) || (!file.canRead())){
      throw new IllegalArgumentException("File doesn't exist, or couldn't be read");
    }
    
    this.file = file;
    this.ip = IJ.openImage(file.getAbsolutePath());
    
    if (ip == null){
      throw new IllegalArgumentException("File was not a valid image file");
    }
    
    if (ip.getBitDepth()==24){
        isRGB = true;
    } else {
      isRGB = false;
      colour = defaultColours[nextColourIndex];
      nextColourIndex++;
      // Wraps around: after the seventh file takes PINK the index returns to 0, so the eighth file
      // gets RED.
      if (nextColourIndex >= defaultColours.length){
        nextColourIndex = 0;
      }
    }
    
  }

  /**
   * Unlike the File-only constructor this checks nothing; a null ip fails at getBitDepth.
   */
  public StackMeasureFile(File file,ImagePlus ip){
    this.file = file;
    this.ip = ip;

    if (ip.getBitDepth()==24){
        isRGB = true;
    } else {
      isRGB = false;
      colour = defaultColours[nextColourIndex];
      nextColourIndex++;
      if (nextColourIndex >= defaultColours.length){
        nextColourIndex = 0;
      }
    }
  }
  
  public static void resetColourIndexes(){
    nextColourIndex = 0;
  }
  
  public String name(){
    return file.getName();
  }
  
  public void setColour(Color c){
    if (isRGB){
      throw new IllegalArgumentException("Can't set a fixed colour for an RGB image");
    }
    if (c == null){
      throw new IllegalArgumentException("Colour can't be null");
    }
    colour = c;
  }
  
  public String toString(){
    return name();
  }
  
  /**
   * Returns null for RGB images, whose colours come from their pixels instead.
   */
  public Color getColour(){
    if (isRGB){
      return null;
    }
    return colour;
  }
  
  public boolean isRGB(){
    return isRGB;
  }
  
  public ImagePlus getImagePlus(){
    return ip;
  }
  


}
