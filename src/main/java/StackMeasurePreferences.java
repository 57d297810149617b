/**
 * Holds the tunable grouping and measuring settings. Hue flexibility is the largest hue gap, in
 * degrees after wrapping, that SpatialGroup accepts when adding a pixel or merging groups. Pixel
 * and stack distance scale x/y steps and slice steps into physical units for distances and volume.
 * Defaults are 20, 10, 0.1, 0.3 and 10. Each setter throws IllegalArgumentException for a value
 * outside its range and leaves the old value unchanged.
 */
public class StackMeasurePreferences {

  private int minIntensity = 20;
  private int hueFlexibility = 10;
  private double pixelDistance;
  private double stackDistance;
  private int minPixels = 10;
  
  public StackMeasurePreferences(){
    this.pixelDistance = 0.1;
    this.stackDistance = 0.3;
  }
  
  public int minIntensity(){
    return minIntensity;
  }
  public int hueFlexibility(){
    return hueFlexibility;
  }
  public double pixelDistance(){
    return pixelDistance;
  }
  public double stackDistance(){
    return stackDistance;
  }
  public int minPixels(){
    return minPixels;
  }
  
  public void setMinIntensity(int i){
    if ((i<0) || (i>100)){
      throw new IllegalArgumentException("Intensity must be 1-100");
    }
    minIntensity=i;
  }
  public void setHueFlexibility(int i){
    if ((i<0) || (i>100)){
      throw new IllegalArgumentException("Hue flexibility must be 1-100");
    }
    hueFlexibility=i;
  }
  public void setPixelDistance(double d){
    if (d<0){
      throw new IllegalArgumentException("Pixel distance must be positive");
    }
    pixelDistance=d;
  }
  public void setStackDistance(double d){
    if (d<0){
      throw new IllegalArgumentException("Stack distance must be positive");
    }
    stackDistance=d;
  }
  public void setMinPixels(int i){
    if (i<1){
      throw new IllegalArgumentException("Min pixels in group must be more than 1");
    }
    minPixels=i;
  }
  
}
