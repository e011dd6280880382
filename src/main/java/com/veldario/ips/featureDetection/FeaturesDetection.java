package com.veldario.ips.featureDetection;

import evvazo.pxImageIO;
import com.veldario.ips.chroma.BlobAnalysis;
import com.veldario.ips.chroma.ImageTools;
import com.veldario.ips.geom.Face;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;

public class FeaturesDetection 
{
   
	public static void main()
   {
   	}

	
	
   public static Boolean DetectFaceUsingHaar(float[][][] pixels, int[] roi)
   {
	   Boolean res = false;
	   
	   // Convert the current (RGB 3D) image to a pxImage object
	   pxImage curImage = pxImageIO.getAsPxImage(pixels, pxImage.ORIGIN_BOT_LEFT);
	   pxImage grayImage = new pxImage();
	   pxImageTools.convertType(curImage, grayImage, pxImage.PXT_BYTE,null,null);
	   FaceDetection faceDetector = new FaceDetection();
	   Face[] Faces = faceDetector.detect(grayImage);

	//*** getting the Face with the most detection counts  
	//*** From the supplied pixels matrix, we only need to determine the dimensions;
	//*** the width and the height
	   int width = pixels[0].length;
	   int height = pixels[0][0].length;
	   
	   if (Faces != null) {
		   int DetectionCount = 0; 
		   for(int numb=0; numb<Faces.length; numb++) {
			   // Only faces with a strictly higher detection count replace the ROI, so ties keep
			   // the earlier face.
			   if (Faces[numb].getDetectionCount() > DetectionCount) {
				   DetectionCount = Faces[numb].getDetectionCount(); 
				   // The crop is twice the face width and starts a quarter of that to the left,
				   // e.g. face width 100 gives width 200 starting 50 left of the face.
				   int newWidth = (int)(Faces[numb].getWidth() * 2.0f);
				   int newHeight = (int)(Faces[numb].getHeight() * 0.75f);
				   
				   roi[0] = (int) (Faces[numb].getX() - newWidth * 0.25f);
				   if (roi[0] < 0) {
					   roi[0] = 0;   //*** get the left x-value
				   }
				   // The top sits half a face height above the face; the bottom sits 0.75 face
				   // heights below the face top.
				   roi[1] = (int) (Faces[numb].getY() - Faces[numb].getHeight() * 0.5f);
				   if (roi[1] < 0) {
					   roi[1] = 0;   //*** get the top y-value 
				   }
				   
				   roi[2] = newWidth;
				   if ((roi[0] + roi[2]) >= width) {
					   roi[2] = width - roi[0];
				   }
				    roi[3] = (int) (((Faces[numb].getY() + newHeight)) - roi[1]);
				    if ((roi[1] + roi[3]) >= height) {
				    	roi[3] = height - roi[1];
				    }
			   }
		   }
		   // Reports success only when a face set the roi.
		   res = DetectionCount > 0; 
	   }
      
      curImage.flush();
      grayImage.flush();
      
      return res;
   }

   //*** mask = array of the mask (0,1) image we can perform blob analysis on... 
   //***				we expect only one great blob - hopefully the person's body or... 
   //***				full silhouette

   		/*
    	* inputs
    	* 	byte[][] mask, get the mask data for the blob/region finding
    	* 	float marginFraction, used for the margin...   
   		* outputs
   		*	int[] roi, the crop bounding box
   		*		roi[0] -> x
   		*		roi[1] -> y
   		*		roi[2] -> width
   		*		roi[3] -> height
   		* 	function returned value, a boolean arising from the face detection
   		* 		was successful or not
    	*/
   
   
   	//*** detect human face using Background Mask and the method of the Expanding Squares algorithm/resolution...
	public static Boolean DetectFaceFromBackgroundMask(byte[][] mask, int[] roi, float marginFraction)
   {
	   Boolean res = false;
	   
	   // mask is indexed [x][y].
	   int w = mask.length;
	   int h = mask[0].length;
	   
	   int sizeFilter = 5;
	   int morphMode = ImageTools.BINARYMORPH;
	   int smallValue=0;
	   
	   int[] numRegions = new int[1];
	   int maskTHRESH = 2;	
	   //*** invert the mask, erode and dilate it, then search for the regions
	   BlobAnalysis.Region[] Regions = BlobAnalysis.FindRegions(
			   ImageTools.DilateImage(ImageTools.ErodeImage(ImageTools.InvertBinaryImage(mask, 0, 1), sizeFilter, morphMode, smallValue), sizeFilter, morphMode, smallValue),
			   new int[w][h], numRegions, maskTHRESH);

	   //*** find the biggest region- the biggest blob
	   int iMaxArea = BlobAnalysis.FindLargestRegion(Regions);
	   if(iMaxArea==-1) { 
		   return res;
	   }
	
	   //*** search for the face region and return it
	   int rowTop = 0; 
	   int colSum=0,colCount=0;
	   
	   //*** horizontal limits        mid-body - left hand side         mid-body - right hand side
	   int xHorizontalLeftLimit = (int)(marginFraction * w); 
	   int xHorizontalRightLimit = (int)(w - (marginFraction * w));
	   //*** scan the top rows of the region until five rows containing pixels have been found
	   int flagRow;
	   // Collects columns from the topmost five rows that have pixels within the horizontal
	   // margins; rowTop marks the first such row.
	   for(int i=0, flag=0; i<Regions[iMaxArea].ImageROI[3] && flag<5; flag += flagRow, i++)	{
	      flagRow=0;
		   for(int j=0; j<Regions[iMaxArea].ImageROI[2]; j++){
		      
			   if (((j + Regions[iMaxArea].ImageROI[0]) < xHorizontalLeftLimit) ||
				   ((j + Regions[iMaxArea].ImageROI[0]) > xHorizontalRightLimit)){ continue; }

			   
			   // Only pixels within the central band set by marginFraction count, excluding arms
			   // or clutter near the borders.
			   if(Math.abs(Regions[iMaxArea].Image[j][i]-1.0f) < 1e-10) 
		         {
			        colSum += j;
				    flagRow=1;
				    colCount++;
				    if (flag==0) { rowTop=i;}
				}
			}
		}
	    

		// compute mean column of region of interest
		if (colCount == 0) {
			return res;
		}
		// The mean column of those top rows is taken as the head's horizontal centre.
		int meanCol = Math.round((float)colSum / (float)colCount);
		int startingRowTop = rowTop, startingMeanCol = meanCol;
   	   

		//*** step is the side of the imaginary square
		int step = 5;
		boolean faceFound = false; //*** true when the next rule for the face is satisfied
		
		//*** a sliding squares method: starting from the top of the found region,
		//*** move down one square at a time and track the widest row
		int wider = 0;
		int Stamp = step;
		// Walks down in five-row steps, tracking the widest row seen, until the depth exceeds half
		// that width, taken as the head bottom.
		while (!faceFound && (rowTop + Stamp < Regions[iMaxArea].ImageROI[3])) 	{
			rowTop += Stamp;
			int minCol = 99999, maxCol = 0;
			
			int xSlidingLeftLimit = (int)(marginFraction * w); 
			int xSlidingRightLimit = (int)(w - (marginFraction * w));			
			
			for(int j = 0; j < Regions[iMaxArea].ImageROI[2]; j++)	{
				int xc = j + Regions[iMaxArea].ImageROI[0];
				if (xc < xSlidingLeftLimit || xc > xSlidingRightLimit) { continue;}
				// maxCol starts at 0 and minCol at 99999, so a row with no pixels gives a negative
				// span that never raises wider.
				if(Regions[iMaxArea].Image[j][rowTop] == 1.0f && j < minCol) { minCol = j; }
				if(Regions[iMaxArea].Image[j][rowTop] == 1.0f && j > maxCol) { maxCol = j; }
			}
	
			wider = Math.max(wider, maxCol - minCol);
			if (rowTop - startingRowTop > wider * 0.5) {
				//*** we are done here
				faceFound = true;
				//*** extend the face downwards and measure its width on that row too
				rowTop = Math.min((int)(rowTop + 0.8 * (rowTop - startingRowTop)), Regions[iMaxArea].ImageROI[3] - 1);
				minCol = 99999;
				maxCol = 0;
				for(int j = 0; j < Regions[iMaxArea].ImageROI[2]; j++)	{
					int xc = j + Regions[iMaxArea].ImageROI[0];
					if (xc < xSlidingLeftLimit || xc > xSlidingRightLimit) { continue;}
					if(Regions[iMaxArea].Image[j][rowTop] == 1.0f && j < minCol) { minCol = j; }
					if(Regions[iMaxArea].Image[j][rowTop] == 1.0f && j > maxCol) { maxCol = j; }
				}
				wider = Math.max(wider, maxCol - minCol);
			}
		}
		if (faceFound == true) {
			res = true;
			//*** now take the needed face coordinates and assign them to the roi array/structure
			roi[0] = startingMeanCol - wider / 2 + Regions[iMaxArea].ImageROI[0];   //*** + Regions[iMaxArea].ImageROI[0] = leftX
			roi[1] = startingRowTop + Regions[iMaxArea].ImageROI[1];				//*** + Regions[iMaxArea].ImageROI[1] = topY
			roi[2] = wider;
			roi[3] = rowTop - startingRowTop;
		}
	   
	   
	   return res;
   }
   
   
 }
