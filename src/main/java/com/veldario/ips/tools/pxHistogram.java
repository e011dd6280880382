package com.veldario.ips.tools;

import com.veldario.ips.color.pxColor;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * @brief Class encapsulating a histogram
 *
 * Number of bins and bin values are allowed to be modified
 * Maximum number of bins: 256
 * Number of bins default value is 256
 *
 */
public class pxHistogram {
	// Available Histogram
	public static int HIST_RED_NDX   = 0;
	public static int HIST_GREEN_NDX = 1;
	public static int HIST_BLUE_NDX  = 2;
	public static int HIST_RGB_NDX   = 3;
	public static int HIST_INTENSITY_NDX = 4;


	// Histogram requirement
	public static int HIST_RED_REQ       = 0x01;
	public static int HIST_GREEN_REQ     = 0x02;
	public static int HIST_BLUE_REQ      = 0x04;
	public static int HIST_RGB_REQ       = 0x08;
	public static int HIST_INTENSITY_REQ = 0x10;
	public static int HIST_ALL_REQ       = 0xFF;


	// Number of curves
	public static int HIST_NB_CURVES = 5;

   /** Histogram values */
	int _bins[][] = new int[HIST_NB_CURVES][256]; 

   /** Nb bins */
   int _nbBins;
   
   int _binSize = 256;

   /**
    * Clears only the first _nbBins entries of each of the five curves.
    */
   void init(){
      for(int i = 0; i < _nbBins; i++) {
         _bins[0][i] = 0;
         _bins[1][i] = 0;
         _bins[2][i] = 0;
         _bins[3][i] = 0;
         _bins[4][i] = 0;
      }
   }

   /**
   * Instantiates a 256 bins histogram.
   *
   *
   */
   public pxHistogram(){
      _nbBins = 256;
      init();
   }

   /**
   * Instantiates a nbins bins histogram; outside 1..256 it keeps 256 bins, as setNbBins does.
   *
   * @param nbins Number of bins
   */
   public pxHistogram(int nbins){_nbBins = 256; setNbBins(nbins);}

   /**
   * Returns the number of bins
   * @return Number of bins in histogram
   */
   public int getNbBins(){return _nbBins;}

   /**
   * Sets the number of bins
   * @param nbins Desired nb of bins
   * @return True if succeeded.
   */
   public boolean setNbBins(int nbins) {
      if(nbins >= 1 && nbins <= 256) {
         _nbBins = nbins;
         init();
         return(true);
      }
     else
       return(false);
   }

   /**
   * Returns one bin value
   * @param reqCurve Requested curve index
   * @param binNdx Bin number requested
   * @return Bin value, or -1 if out of range
   */
   public int getBinVal(int reqCurve ,int binNdx)
   {
	   // Out-of-range curve or bin yields -1, which callers must not mistake for a count.
	   if((reqCurve>=0) && (reqCurve<HIST_NB_CURVES) && (binNdx>=0) && (binNdx<_nbBins))
	   {
		   return(_bins[reqCurve][binNdx]);
	   } else {
		   return(-1);
	   }
   }


   /**
   * Sets one bin value
   * @param val New bin value
   * @param reqCurve Requested curve index
   * @param binNdx Bin index (0 based)
   * @return True if succeeded.
   */
   boolean setBinVal(int val, int reqCurve, int binNdx) {
      if((reqCurve>=0) && (reqCurve<HIST_NB_CURVES) && (binNdx>=0) && (binNdx<_nbBins)) {
         _bins[reqCurve][binNdx] = val;
         return(true);
      } else
         return(false);
   }


   /**
   * Computes histogram from image.
   * @param image_  Source image
   * @param requested requested histograms
   * @param nbBins_ nb of bins in the histogram
   * @param binSize_ bin size
   * @param actions actions
   *
   * @return True if succeeded.
   */
   public boolean build(pxImage image_, int requested, int nbBins_, int binSize_, int actions){
      // Requires 1 to 256 bins, at least one action and a non-negative bin size; on rejection the
      // stored bin count and size are left unchanged.
      if((nbBins_ >= 1 && nbBins_ <= 256) && (actions >= 1))
      {
		  if(binSize_ < 0)
			  return(false);
		  else
		  {
			  _nbBins=nbBins_;
			  _binSize = binSize_;
			  return pxImageTools.buildHistogram(image_, this, requested, nbBins_, binSize_, actions);
		  }
	  }
     else
       return(false);
   }


   /**
   * Generates an equivalent image from histogram
   *
   * @return new image
   */
   public pxImage getImage(int scalingMethod_){

	  // Each channel plot is _nbBins wide and _binSize tall, bottom-left origin so bars grow
	  // upward.
	  pxImage image_b1 = new pxImage(_nbBins, _binSize, 1, pxImage.ORIGIN_BOT_LEFT);
      pxImage image_g1 = new pxImage(_nbBins, _binSize, 1, pxImage.ORIGIN_BOT_LEFT);
      pxImage image_r1 = new pxImage(_nbBins, _binSize, 1, pxImage.ORIGIN_BOT_LEFT);
	  pxColor pxC1 = new pxColor((byte)0);
	  pxImageTools.fill(image_b1, pxC1);
	  pxImageTools.fill(image_g1, pxC1);
	  pxImageTools.fill(image_r1, pxC1);

	  pxColor pxC = new pxColor((byte)0xFF);

	  // Bars are filled from row y_plus - value - 1 up to the top row, e.g. size 256 and value 10
	  // fills rows 244 to 255 of column i.
	  int y_plus = _binSize-1;

	  for(int i =0; i<_nbBins; i++){

		  if(getBinVal(pxHistogram.HIST_BLUE_NDX,i)>0){
			  pxImageTools.fill(image_b1, pxC, i, y_plus-getBinVal(pxHistogram.HIST_BLUE_NDX,i)-1, 1, getBinVal(pxHistogram.HIST_BLUE_NDX,i)+2);
		  }

		  if(getBinVal(pxHistogram.HIST_GREEN_NDX,i)>0){
			  pxImageTools.fill(image_g1, pxC, i, y_plus-getBinVal(pxHistogram.HIST_GREEN_NDX,i)-1, 1, getBinVal(pxHistogram.HIST_GREEN_NDX,i)+2);
		  }

		  if(getBinVal(pxHistogram.HIST_RED_NDX,i)>0){
			  pxImageTools.fill(image_r1, pxC, i, y_plus-getBinVal(pxHistogram.HIST_RED_NDX,i)-1, 1, getBinVal(pxHistogram.HIST_RED_NDX,i)+2);
		  }
	  }

	  // Merges blue, green and red planes in that order; intermediates are flushed and the caller
	  // owns and must flush the result.
	  pxImage temp = new pxImage();
	  pxImage result = new pxImage();
	  pxImageTools.merge(image_b1,image_g1,temp);
	  pxImageTools.merge(temp,image_r1,result);

	  image_b1.flush();
	  image_g1.flush();
	  image_r1.flush();
	  temp.flush();

      return result;
   }

   /**
   * Saves histogram into file named filename_
   * @param filename_ Internal file name
   * @return True if succeeded.
   */
   public boolean save(String filename_){
      int i;
      BufferedWriter wrFile;

      try{
         wrFile = new BufferedWriter(new FileWriter(filename_));
      } catch(Exception e){
         System.err.println("Error writing histogram to file.");
         return(false);
      }


      // One line per used bin: red, green, blue, rgb and intensity, each padded to 4 characters.
      for(i=0; i<_nbBins; i++) {
         String buff = String.format("%4d %4d %4d %4d %4d %s",_bins[HIST_RED_NDX][i], _bins[HIST_GREEN_NDX][i], 
        		 						_bins[HIST_BLUE_NDX][i], _bins[HIST_RGB_NDX][i], _bins[HIST_INTENSITY_NDX][i], 
        		 						System.getProperty("line.separator"));
         
         try {
            wrFile.write(buff,0,buff.length());
         } catch(Exception e) {
            System.err.println("Error writing histogram to file");
            try { wrFile.close(); } catch(Exception e2) {}
            return(false);
         }
      }

      try {
         wrFile.close();
      } catch(Exception e) {
         System.err.println("Error writing histogram to file");
         return(false);
      }

      return(true);
   }

}
