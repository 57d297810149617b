import ij.ImageStack;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Processes a number of image stacks and pixels into spatial groups.  This
 * is arranged to be run as a seperate thread - the instantiater should call
 * startProcessing() with the files to search.
 */
public class StackMeasureProcessor implements Runnable{
    // Source image files we will search for bright areas in
    private FileList fileList;
    // Notifications of progress etc, via the Listener interface
    private Vector listeners;
    // Collection that we will convert into SpatialGroups
    private GroupCollection collection;
    
    
    /**
     * Rejecting null here means run() and the process methods can use collection without checking
     * it.
     */
    public StackMeasureProcessor(GroupCollection collection){
        if (collection == null) throw new NullPointerException("Collection can't be null");
        this.collection = collection;
        listeners = new Vector();
    }
    
    public void addSparkMeasureProcessorListener(StackMeasureProcessorListener l){
        if (!listeners.contains(l)) listeners.add(l);
    }
    
    public void removeSparkMeasureProcessorListener(StackMeasureProcessorListener l){
        if (listeners.contains(l)) listeners.remove(l);
    }
    
    /**
     * Start the process.  This method will return immediately after starting
     * a new thread.  Methods are called on the listeners added to this object
     * via the StackMeasureProcessorListener interface to provide feedback on
     * progress.
     */
    public void startProcessing(FileList fileList){
        // The new thread reads this field in run(), so it must be assigned before t.start().
        this.fileList = fileList;
        // Kick off a new thread - we get run() a little later
        Thread t = new Thread(this);
        t.start();
    }
    
    public void run(){
        try{
            System.err.println("Starting processing");
            StackMeasureFile [] files = fileList.getFiles();
            for (int f=0; f<files.length; f++){
                // Each file is routed by its own isRGB() flag, so one list can mix RGB and
                // single-plane stacks.
                if (files[f].isRGB()) processRGBFile(files[f]);
                else processBWFile(files[f]);
            }
            // Merge any groups which span z, y and x
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).progressUpdate(10,10,"Merging groups");
            // Gives the progress display a moment to repaint before the merge takes the CPU; an
            // interrupt only cuts the pause short.
            try{ Thread.sleep(50); }catch(InterruptedException ex){}
            
            // The merge gets its own array copy of the listeners so it can report progress itself.
            collection.mergeSpatialGroups((StackMeasureProcessorListener[])listeners.toArray(new StackMeasureProcessorListener[0]));
            
            e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).progressUpdate(10,10,"Creating Composite Image");
            
            // Inform listeners we're done
            e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).processingComplete();
            
            // After completion the listeners are dropped, so a later run on this object would
            // notify no one.
            listeners.clear();
            
        }catch(Exception ex){
            // Any Exception from reading, thresholding or merging goes to the listeners instead of
            // ending the thread silently; Errors are not caught here.
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).exceptionReceived(ex);
            listeners.clear();

        }
    }
    
    /**
     * Potentially add an RGB image file's image data to the collection.
     * @param file The StackMeasureFile that represents the image
     */
    private void processRGBFile(StackMeasureFile file){
        ImageStack stack = file.getImagePlus().getImageStack();
        int width = stack.getWidth();
        int height = stack.getHeight();
        
        for (int s=1; s<=stack.getSize(); s++){
            // Progress events
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).progressUpdate(s,stack.getSize(),"Processing slice " + s + " of " + stack.getSize() + " in " + file.name());
                    
            // Give the interface a chance to redraw - it's unreliable as a
            // result of other CPU intensive things going on around here.
            try{ Thread.sleep(50); }catch(InterruptedException ex){}
            
            // RGB stacks hold one packed int per pixel, so the slice casts straight to int[].
            int pixelData[] = (int[])stack.getPixels(s);
            
            // Pixels are stored row by row, so (w, h) is at w + h * width; with width 512, (3, 2)
            // is index 1027. Scanning runs column by column.
            for (int w=0; w<width; w++){
                for (int h=0; h<height; h++){
                    byte [] rgb = Pixel.intToByteArray(pixelData[w + h * width]);
                    Pixel p = new Pixel(file,rgb[0],rgb[1],rgb[2],s,w,h);
                    // Only pixels whose l() is at least minIntensity are added.
                    if (p.l() >= collection.getPrefs().minIntensity()) collection.addPixel(p);
                }

            }
        }   
    }
    
    /**
     * Potentially add a black & white (or at least single plane) image file's
     * image data to the collection.
     * @param file The StackMeasureFile that represents the image
     */
    private void processBWFile(StackMeasureFile file){
        ImageStack stack = file.getImagePlus().getImageStack();
        int width = stack.getWidth();
        int height = stack.getHeight();
        
        for (int s=1; s<=stack.getSize(); s++){
            // Progress events
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) ((StackMeasureProcessorListener)e.nextElement()).progressUpdate(s,stack.getSize(),"Processing slice " + s + " of " + stack.getSize() + " in " + file.name());
                    
            // Give the interface a chance to redraw - it's unreliable as a
            // result of other CPU intensive things going on around here.
            try{ Thread.sleep(50); }catch(InterruptedException ex){}
            
            Object o = stack.getPixels(s);
            
            int [] pixelData;
            int intensityCutoff;
            
            // Any slice type other than byte[] or short[] prints a message and ends this file at
            // once; its later slices are skipped and run() moves on to the next file.
            if (!(o instanceof byte[])){
                if (!(o instanceof short[])){
                    System.err.println("Unknown greyscale file type which produces " + o.getClass());
                    return;
                }
                // 16 bit file.  Need to convert to an int so we can compare
                // with possitive quantities higher than the 16 bit signed limit.
                short [] a = (short[])o;
                // 655.36 is 65536 / 100, so minIntensity acts as a percentage of the 16 bit range;
                // 50 gives a cutoff of 32768.
                intensityCutoff = (int)(collection.getPrefs().minIntensity() * 655.36);
                pixelData = new int[a.length];
                // Masking turns Java's signed short into 0..65535; (short)-1 becomes 65535.
                for (int i=0; i<a.length; i++) pixelData[i] = a[i] & 0xffff;
                
            }else{
                // 8 bit file.  Need to convert to an int so we can compare
                // with possitive quantities higher than the 8 bit signed limit.
                byte [] a = (byte[])o;
                // 2.56 is 256 / 100; a minIntensity of 50 gives a cutoff of 128.
                intensityCutoff = (int)(collection.getPrefs().minIntensity() * 2.56);
                pixelData = new int[a.length];
                // Masking turns the signed byte into 0..255; (byte)-1 becomes 255.
                for (int i=0; i<a.length; i++) pixelData[i] = a[i] & 255;
            }
            
            for (int w=0; w<width; w++){
                for (int h=0; h<height; h++){
                    int intensity = pixelData[w + h * width];
                    if (intensity >= intensityCutoff){
                        // Single-plane pixels are added without colour values.
                        collection.addPixel(new Pixel(file,s,w,h));
                    }
                }

            }
        }   
        
    }
}
