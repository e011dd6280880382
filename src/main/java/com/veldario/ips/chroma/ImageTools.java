package com.veldario.ips.chroma;

import evvazo.pxMath;

import java.util.Arrays;


public class ImageTools {
	
	public static final int ROI_COL        = 0;
	public static final int ROI_ROW        = 1;
	public static final int ROI_WIDTH      = 2;
	public static final int ROI_HEIGHT     = 3;

	// convolve image constants
	public  static final int NOTHING       = 0;                	
	public  static final int SUMTOONE      = 1;				  		   
	public  static final int SUMTOZERO     = 2; 

	
	// morphology modes
	public static final int GRAYMORPH          = 0;
	public static final int BINARYMORPH        = 1;

	/**
	 * Pixel states for the distance transform. A pixel moves from NOT_VISITED to LISTED once
	 * queued, and to PROCESSED once its distance is final.
	 */
	static final int NOT_VISITED = 0;
	static final int LISTED = 128;
	static final int PROCESSED = 255;
	
	/**
	 * Holder for the images of one processing run. Arrays are indexed [row][col], with a third
	 * index for the channel where present.
	 */
	public static class ImageList {
		float[][][] imRGB = null;  //  color image [row][col][RGB]
	    float[][][] imLAB = null;  // image in LAB color space [row][col][LAB]
	    byte[][][] imGreenBgdRgb = null;
	    float[][][] imGreenBgdLab = null; // greenscreen image without foreground object [row][col][LAB]
	    float[][] imGreenBgd = null; // greenscreen image without foreground object
	    
	    byte[][] imBgd = null;          // greenscreen background
	    float [][][] imBgdMaskLab = null; //  greenscreen mask [row][col][LAB]
	    float [][][] imBgdMaskRgb = null; //  greenscreen mask [row][col][RGB]
	    float[][][] imGreenFgdRgb = null;
	    float[][][] imGreenFgdLab = null; // image with only greenscreen foreground object [row][col][LAB]
	    byte[][] imGreenFgd = null; // image with only greenscreen foreground object
	    float[][][] imChromaRgb = null;
	    float[][][] imChromaLab = null;  // image without greenscreen
	    byte[][] imAlphaMask = null;    // greenscreen alpha mask
	    byte[][][] imAlphaMaskRgb = null;    // alpha mask in RGB format
	    float[][][] imAlphaMask4Channels = null; // R,G,B channels have chroma, alpha channel has alpha mask
	    byte[][] imAlphaMaskBin = null; // binary greenscreen alpha mask
	    byte[][] imAlphaMaskThreeValue = null; // three-value greenscreen alpha mask
	    byte[][][] imAlphaMaskIdealRgb = null;
	    byte[][] imAlphaMaskIdealBin = null;
	    byte[][] imAlphaMaskIdealThreeValue =  null;
	    int[][] imAlphaMaskLabels = null;  // labels for regions as ints
	    int[][] imAlphaMaskIdealLabels = null;
	    
	    ImageList() {
	    	
	    }
	}
	    
	    


public static void main() {
		
	}

	   /**
	    * Pixel
	    *  a class that contains column (x) and row (y) fields
	   */
		public static class Pixel { 
		    public int col = 0;                       // pixel column and row
		    public int row = 0;
		 }
		

		/**
		 * Convolves image with mask. If the mask is the product of a column and a row vector,
		 * the image is convolved with the column factor and then with the row factor;
		 * otherwise with the full mask.
		 */
		public static float[][] ConvolveImageSeparableMask (float[][] image, float[][] mask, int normalization) {
			float[][] imageFloat = null;
			// Here the mask's first index runs over kernelWidth, so maskY is a column of
			// mask.length entries and maskX is one mask row. ConvolveImage reads the first index
			// as the kernel row.
			int kernelWidth = mask.length;
			int kernelHeight = mask[0].length;
			Boolean separable = true;
			float rowFactor = 0;
			float[][] maskY = new float[kernelWidth][1];
			float[][] maskX = new float[1][kernelHeight];
			
			int maskZeroedgeX = -1;
			int new_Y_normalization = normalization;
			int new_X_normalization = normalization;
			
			// The copy of each row into maskX happens before the non-zero test, so the loop stops
			// with maskX holding the first row that contains a non-zero value. That row is the
			// reference factor.
			for (int x = 0; maskZeroedgeX < 0 && x < kernelWidth; x++) {
			   for (int y = 0; y < kernelHeight; y++) {
				   maskX[0][y] = mask[x][y];
				   if (mask[x][y] != 0) {
					   maskZeroedgeX = x;
				   }
			   }
		   }	
		   if (maskZeroedgeX >= 0) {
			   Boolean firstfound = false;
			   // For each row, the ratio to the reference row must be the same at every non-zero
			   // reference entry; that ratio is the row's factor. For example, mask {{1,2},{2,4}}
			   // gives maskX {1,2} and maskY {1,2}. A mask of all zeros is treated as not
			   // separable.
			   for (int x = 0; x < kernelWidth; x++) {
				   firstfound = false;
		           for (int y = 0; y < kernelHeight; y++) {
		        	   if (maskX[0][y] == 0) {
    					   // a zero of the reference row leaves the row's factor as it is; the row
    					   // must be zero there too
    					   if (mask[x][y] != 0) {
    						   separable = false;
    					   }
    				   } else {
    					   if (firstfound == false) {
    						   maskY[x][0] = mask[x][y]/maskX[0][y];
    						   rowFactor = maskY[x][0];
    						   firstfound = true;
    					   } else {
    						   maskY[x][0] = mask[x][y] / maskX[0][y];
    					       if (maskY[x][0] != rowFactor) {
    						       separable = false;
    					       }
    					   }
    				   }	   
    		       }
    	       }	   
	   
	       } else {
	           separable = false;
	       }
		   if (separable) {
			   float sumY = 0.0f;
			   float sumX = 0.0f;
			   for (int x = 0; x < kernelWidth; x++) {
				   sumY += maskY[x][0];
			   }
			   for (int x = 0; x < kernelHeight; x++) {
				   sumX += maskX[0][x];
			   }
			   switch (normalization) {
			     case NOTHING:
			         break;
			     case SUMTOONE:
			         for (int x = 0; x < kernelWidth; x++) {
		                 maskY[x][0] /= sumY;
				     } 
		         	 for (int x = 0; x < kernelHeight; x++) {
		             	 maskX[0][x] /= sumX;  
					 } 
					 break; 
			     // The two factors are rescaled in opposite directions, so their product, the full
			     // mask, is unchanged. For example, maskY sums to 2 and maskX to 3: maskY is
			     // divided by 2, maskX multiplied by 2, then maskX divided by 6 and maskY
			     // multiplied by 6. The factor whose sum was moved out is then convolved with
			     // SUMTOONE.
			     case SUMTOZERO:
			    	 // move each factor's sum into the other factor, keeping the product unchanged
			         if (Math.abs(sumY) > 1e-10) {
				         new_Y_normalization = SUMTOONE;
			             for (int x = 0; x < kernelWidth; x++) {
			        	     maskY[x][0] /= sumY;
				         } 
		         	     for (int x = 0; x < kernelHeight; x++) {
		                     maskX[0][x] *= sumY;
		    				 
		    			 } 
			         } ;
			         if (Math.abs(sumX) > 1e-10) {
		            	 new_X_normalization = SUMTOONE;
		                 for (int x = 0; x < kernelHeight; x++) {
		                     maskX[0][x] /= sumX;
		    			 } 
		         	     for (int x = 0; x < kernelWidth; x++) {
		                     maskY[x][0] *= sumX;
		    			 } 
			         };
			         break;
			     default:
			         break;
				} ;			   
			    // The column factor runs first, then the row factor. For a separable mask this
			    // gives the full 2D result with kernelWidth + kernelHeight multiplies per pixel
			    // instead of their product.
			    imageFloat = ConvolveImage(image,maskY, new_Y_normalization);
			    imageFloat = ConvolveImage(imageFloat,maskX,new_X_normalization);
		   } else {
			   imageFloat = ConvolveImage(image,mask,normalization);
		   }
		   return imageFloat;
		}

		/**
		* Convolves image with a kernel and outputs a FLOAT image result
		*  The kernel height and width must be odd numbers
		*
		* Inside the image the plain kernel response is used. At the image borders only the
		* kernel elements that fall within the image are used, and the normalization mode
		* (NOTHING, SUMTOONE or SUMTOZERO) is applied to those elements.
		*
		* @returns output image	
		*/
		public static  float[][] ConvolveImage (float[][] image, float[][] kernel, 
		                               int normalization) {
		   int imageHeight = image.length;
		   int imageWidth = image[0].length;
		   int kernelHeight = kernel.length;
		   int kernelWidth = kernel[0].length;
		   
		   float[][] imageFloat = new float[imageHeight][imageWidth];

		   int halfKernelNeighborhoodHeight = kernelHeight/2;
		   int halfKernelNeighborhoodWidth = kernelWidth/2;

		   // main body of image
		   for (int y = halfKernelNeighborhoodHeight; y < imageHeight-halfKernelNeighborhoodHeight; y++) {
		      for (int x = halfKernelNeighborhoodWidth; x < imageWidth-halfKernelNeighborhoodWidth; x++) {
   		        float outvalue = 0.0f;
			    float normalizefactor = 0.0f;
			
			    for (int deltay = -halfKernelNeighborhoodHeight; 
			             deltay <=  halfKernelNeighborhoodHeight; deltay++) {
				   for (int deltax = -halfKernelNeighborhoodWidth; 
				              deltax <= halfKernelNeighborhoodWidth; deltax++) {
   				       outvalue += kernel [halfKernelNeighborhoodHeight+deltay][halfKernelNeighborhoodWidth+deltax] * 
				                   image[deltay+ y][deltax+x];	              
				   }
			    }
			    imageFloat[y][x] = outvalue;
		      }
		   }
		   // top and bottom edges of image
		   imageFloat = ConvolveImageContour(image,kernel,normalization,imageFloat,0,
		         halfKernelNeighborhoodHeight,0,imageWidth);
		   imageFloat = ConvolveImageContour(image,kernel,normalization,imageFloat,
		         imageHeight-halfKernelNeighborhoodHeight,
			     imageHeight,0,imageWidth);
		   // left and right of image
		   imageFloat = ConvolveImageContour(image,kernel,normalization,imageFloat,
		             halfKernelNeighborhoodHeight,
			         imageHeight-halfKernelNeighborhoodHeight,0,halfKernelNeighborhoodWidth);
		   imageFloat = ConvolveImageContour(image,kernel,normalization,imageFloat,
		             halfKernelNeighborhoodHeight,
			         imageHeight-halfKernelNeighborhoodHeight,
			         imageWidth-halfKernelNeighborhoodWidth,imageWidth);
		   return imageFloat;

		}

		/**
		* Convolves image with a kernel and outputs a BYTE image result
		*  The kernel height and width must be odd numbers
		*  The output of the convolution is cast to byte
		*
		* Inside the image the plain kernel response is used. At the image borders only the
		* kernel elements that fall within the image are used, and the normalization mode
		* (NOTHING, SUMTOONE or SUMTOZERO) is applied to those elements.
		*
		* @returns output image	
		*/
		public static  byte[][] ConvolveImage (byte[][] image, float[][] kernel, 
		                               int normalization) {
		   int imageHeight = image.length;
		   int imageWidth = image[0].length;
		   int kernelHeight = kernel.length;
		   int kernelWidth = kernel[0].length;
		   
		   byte[][] imageByte = new byte[imageHeight][imageWidth];

		   int halfKernelNeighborhoodHeight = kernelHeight/2;
		   int halfKernelNeighborhoodWidth = kernelWidth/2;

		   // main body of image
		   for (int y = halfKernelNeighborhoodHeight; y < imageHeight-halfKernelNeighborhoodHeight; y++) {
		      for (int x = halfKernelNeighborhoodWidth; x < imageWidth-halfKernelNeighborhoodWidth; x++) {

			      float outvalue = 0.0f;
			      float normalizefactor = 0.0f;
			
			      for (int deltay = -halfKernelNeighborhoodHeight; 
				           deltay <=  halfKernelNeighborhoodHeight; deltay++) {
				     for (int deltax = -halfKernelNeighborhoodWidth; 
					          deltax <= halfKernelNeighborhoodWidth; deltax++) {
				         outvalue += kernel [halfKernelNeighborhoodHeight+deltay][halfKernelNeighborhoodWidth+deltax] * 
					         byteToInt(image[deltay+ y][deltax+x]);
				     }
			      }
			      // The cast to byte keeps the low 8 bits. Results from 128 to 255 are stored as
			      // negative bytes and read back by byteToInt as 128 to 255. Results outside 0 to
			      // 255 wrap around.
			      imageByte[y][x] = (byte) outvalue;
		     }
		   }
		   // top and bottom edges of image
		   imageByte = ConvolveImageContour(image,kernel,normalization,imageByte,0,
		         halfKernelNeighborhoodHeight,0,imageWidth);
		   imageByte = ConvolveImageContour(image,kernel,normalization,imageByte,
		         imageHeight-halfKernelNeighborhoodHeight,
			     imageHeight,0,imageWidth);
		   // left and right of image
		   imageByte = ConvolveImageContour(image,kernel,normalization,imageByte,
		             halfKernelNeighborhoodHeight,
			         imageHeight-halfKernelNeighborhoodHeight,0,halfKernelNeighborhoodWidth);
		   imageByte = ConvolveImageContour(image,kernel,normalization,imageByte,
		             halfKernelNeighborhoodHeight,
			         imageHeight-halfKernelNeighborhoodHeight,
			         imageWidth-halfKernelNeighborhoodWidth,imageWidth);

		   return imageByte;

		}

		private static  float[][] ConvolveImageContour (float[][] image, float[][] kernel,int normalization,
		                               float[][] imageFloat,
									   int startRow, int endRow,
									   int startCol, int endCol)  {
		   int imageHeight = image.length;
		   int imageWidth = image[0].length;
		   int kernelHeight = kernel.length;
		   int kernelWidth = kernel[0].length;
		   int halfKernelNeighborhoodHeight = kernelHeight/2;
		   int halfKernelNeighborhoodWidth  = kernelWidth/2;

		   for (int y = startRow; y < endRow; y++) {
		      for (int x = startCol; x < endCol; x++) {

			     float outvalue=0.0f;
			     float normalizefactor=0.0f;
			     float normbase=0.0f;
			     int neighborhoodcount=0;
			
			     // calculate norming factors before we start convolution
			     for (int deltay = -halfKernelNeighborhoodHeight; 
				          deltay <=  halfKernelNeighborhoodHeight; deltay++) {
				    for (int deltax = -halfKernelNeighborhoodWidth; 
					         deltax <= halfKernelNeighborhoodWidth; deltax++) {
				        if ( ((deltay+y)>=0) && ((deltax+x)>=0) &&
				            ((deltay+y)<imageHeight)&&((deltax+x)<imageWidth)) {
				           // ignore locations outside of image boundaries - assume are zero
				           normbase += kernel[halfKernelNeighborhoodHeight+deltay][halfKernelNeighborhoodWidth+deltax]; 
					       neighborhoodcount++;
				        }
				    }
			     }
			     // calculate convolution of image with kernel
                 for (int deltay = -halfKernelNeighborhoodHeight; 
 			         deltay <=  halfKernelNeighborhoodHeight; deltay++) {
 		             for (int deltax = -halfKernelNeighborhoodWidth; 
 				          deltax <= halfKernelNeighborhoodWidth; deltax++) {
 	                      // ignore locations outside of image boundaries - assume are zero
				          if ( ((deltay+y)>=0) && ((deltax+x)>=0) &&
 				            ((deltay+y)<imageHeight)&&((deltax+x)<imageWidth)) { 
	                          switch (normalization) {
	                             case NOTHING:
							        normalizefactor = kernel[halfKernelNeighborhoodHeight+deltay]
		                                       [halfKernelNeighborhoodWidth+deltax];
							        break;
	                             // SUMTOONE divides each in-image weight by their sum. For
	                             // example, a 3x3 box of 1s at a corner has 4 weights in the
	                             // image, each becoming 0.25. A zero sum divides by zero.
	                             case SUMTOONE:
				                    normalizefactor = kernel[halfKernelNeighborhoodHeight+deltay]
		                                       [halfKernelNeighborhoodWidth+deltax]/normbase;
					                break;
			                     // SUMTOZERO subtracts the mean of the in-image weights, so the
			                     // weights that are used sum to zero.
			                     case SUMTOZERO:
		                            normalizefactor = 
					    		      kernel[halfKernelNeighborhoodHeight+deltay]
                                        [halfKernelNeighborhoodWidth+deltax] -
				                         normbase/neighborhoodcount;
  	                          }
			                  outvalue += normalizefactor * image[deltay+ y][deltax+x];
		                  }
				      }
			     }
			     imageFloat[y][x] =(outvalue);
		      }
		   }
		   return imageFloat;
		}


		private static  byte[][] ConvolveImageContour (byte[][] image, float[][] kernel,int normalization,
		                               byte[][] imageByte,
									   int startRow, int endRow,
									   int startCol, int endCol)  {
		   int imageHeight = image.length;
		   int imageWidth = image[0].length;
		   int kernelHeight = kernel.length;
		   int kernelWidth = kernel[0].length;
		   int halfKernelNeighborhoodHeight = kernelHeight/2;
		   int halfKernelNeighborhoodWidth  = kernelWidth/2;

		   for (int y = startRow; y < endRow; y++) {
		      for (int x = startCol; x < endCol; x++) {

			      float outvalue=0.0f;
			      float normalizefactor=0.0f;
			      float normbase=0.0f;
			      int neighborhoodcount=0;
			
			      // calculate norming factors before we start convolution
			      for (int deltay = -halfKernelNeighborhoodHeight; 
				       deltay <=  halfKernelNeighborhoodHeight; deltay++) {
				     for (int deltax = -halfKernelNeighborhoodWidth; 
					      deltax <= halfKernelNeighborhoodWidth; deltax++) {
				       if ( ((deltay+y)>=0) && ((deltax+x)>=0) &&
				            ((deltay+y)<imageHeight)&&((deltax+x)<imageWidth)) {
				         // ignore locations outside of image boundaries - assume are zero
				         normbase += kernel[halfKernelNeighborhoodHeight+deltay]
				         		             [halfKernelNeighborhoodWidth+deltax]; 
					     neighborhoodcount++;
				       }
				     }
			      }
			      // calculate convolution of image with kernel
                  for (int deltay = -halfKernelNeighborhoodHeight; 
 			           deltay <=  halfKernelNeighborhoodHeight; deltay++) {
 		            for (int deltax = -halfKernelNeighborhoodWidth; 
 				         deltax <= halfKernelNeighborhoodWidth; deltax++) {
 	                   // ignore locations outside of image boundaries - assume are zero
				       if ( ((deltay+y)>=0) && ((deltax+x)>=0) &&
 				            ((deltay+y)<imageHeight)&&((deltax+x)<imageWidth)) { 
	                       switch (normalization) {
	                          case NOTHING:
							     normalizefactor = kernel[halfKernelNeighborhoodHeight+deltay]
		                                    [halfKernelNeighborhoodWidth+deltax];
							     break;
	                          case SUMTOONE:
				                 normalizefactor = kernel[halfKernelNeighborhoodHeight+deltay]
		                                       [halfKernelNeighborhoodWidth+deltax]/normbase;
					             break;
			                  case SUMTOZERO:
		                         normalizefactor = kernel[halfKernelNeighborhoodHeight+deltay]
                                       [halfKernelNeighborhoodWidth+deltax] -
				                       normbase/neighborhoodcount;
  	                       }
		                   outvalue += normalizefactor * byteToInt(image[deltay+ y][deltax+x]);

		                }
				     }
			      }
				  
			      imageByte[y][x] = (byte) outvalue;
	 	      }
		   }
 		   return imageByte;
		}

        /*
         * histogram takes a float image, number of bins, low and high limits
         *   bins counts between value low and value high of input im
         *   values outside the range between low and high are not counted
         */
		public static boolean Histogram (float[][] image, int bins, float low, float high, float [] extremes, int
		                                 skip, float[] bincount, float[] xIndicesOfBinEdges) {

			boolean OK = true;

			// find min and max pixel values, if not set already
			if ((extremes[0] == 0) && (extremes[1] == 0) ){
				FindImageExtremes(image, skip, extremes);
			}

			// 'low' and 'high' are parameters that represent % values between min and max pixel values, 0 to 1
			//  (min and max are arguments, typically set by the caller to image min and max, but could be limits other than image min and max)
		    float min = (low * (extremes[1] - extremes[0])) + extremes[0];
		    float max = (high * (extremes[1] - extremes[0])) + extremes[0];

			// initialize bincount, and set up indices of bin edges
			for (int i = 0 ; i < bins; i++) {
				bincount[i] = 0;
				// Only the lower edge of each bin is stored. The upper edge of the last bin is
				// max, and a value equal to max maps to index bins and is not counted.
				xIndicesOfBinEdges[i] = ((i / (float)bins) * (max - min)) + min;
			}

			float binarrayweight = bins/(max-min);

			// skip is the sampling step in both directions and must be at least 1. With 2, only
			// every other row and column is counted.
			for (int y = 0; y < image.length; y+= skip) {
				for (int x = 0; x < image[0].length; x+= skip) {
   				   int bin= (int) (((image[y][x] - min) *binarrayweight));
				   if ((bin >= 0) && (bin < bins)) {
					  bincount[bin] ++;
				   }
			   }
			}
			return OK;
		}


		/*
		* histogram takes a byte image, number of bins, low and high limits
		*   bins counts between value low and value high of input im
		*   values outside the range between low and high are not counted
		*/
		public static boolean Histogram (byte[][] image, int bins, float low, float high, float [] extremes, int
		                                 skip, int[] bincount, float[] xIndicesOfBinEdges) {
			boolean OK = true;

			// find min and max pixel values, if not set already
			if ((extremes[0] == 0) && (extremes[1] == 0) ){
				FindImageExtremes(image, skip, extremes);
			}

			// 'low' and 'high' are parameters that represent % values between min and max pixel values, 0 to 1
			//  (min and max are arguments, typically set by the caller to image min and max, but could be limits other than image min and max)
			float min = (low * (extremes[1] - extremes[0])) + extremes[0];
			float max = (high * (extremes[1] - extremes[0])) + extremes[0];

			// initialize bincount, and set up indices of bin edges
			for (int i = 0 ; i < bins; i++) {
			   bincount[i] = 0;
			   xIndicesOfBinEdges[i] = ((i / (float)bins) * (max - min)) + min;
			}
			float binarrayweight = bins/(max-min);
			for (int y = 0; y < image.length; y+= skip) {
				for (int x = 0; x < image[0].length; x+= skip) {
				   int bin= (int) (((byteToInt(image[y][x]) - min) *binarrayweight));
				   if ((bin >= 0) && (bin < bins)) {
				      bincount[bin] ++;
				   }
			    }
			}
			return OK;
		}

		public static boolean FindImageExtremes (float [][] image, int skip, float [] minmax) {
			float min = 1e20f;
			float max = -1e20f;
			boolean OK = true;
			for (int y = 0; y < image.length; y+= skip) {
				for (int x = 0; x< image[0].length; x+= skip) {
					min = Math.min(min,image[y][x]);
					max = Math.max(max,image[y][x]);
				}
			}
		    minmax[0] = min;
		    minmax[1] = max;
			return OK;
		}

		public static boolean FindImageExtremes (byte [][] image, int skip, float[] minmax) {
			// The range starts inverted at 255/0, so the first sampled pixel sets both min and
			// max.
			int min = 255;
			int max = 0;
			boolean OK = true;
			int intpix=0;
			for (int y = 0; y < image.length; y+= skip) {
				for (int x = 0; x< image[0].length; x+= skip) {
					intpix = byteToInt(image[y][x]);
					min = (intpix < min ? intpix : min) ;  // implements "pick the lowest from image pixel and min"
					max = (intpix > max ? intpix : max) ; // implements "pick the highest from image pixel and max"
				}
			}
			minmax[0] = min;
			minmax[1] = max;
			return OK;
		}

		/**  
		 * Apply a nonlinear smoothing filter.
		 * For each color channel the window is sorted, and the median is averaged with
		 * the values closest to it, up to half of the window.
		 */
		public float[][][] NonLinearSmoothing(float [][][] im, int h, int w, int window_size) {

			float [][][] output = new float[h][w][3];
			float []array = new float[window_size * window_size];
			int x,y,dc,dx,dy;
			int count;
			int offset = window_size / 2;
			float avg;
			int l;
			float median;

			for(dc = 0; dc < 3; dc++) {
				for(y = 0; y < h; y++) {
					for(x = 0; x < w; x++) {
						count = 0;
						for(dy = y-offset; dy <= y + offset; dy++) {
							for(dx = x-offset; dx <= x + offset; dx++) {
								if(dy < 0 || dx < 0 || dy >= h || dx >= w) continue;
								array[count++] = im[dy][dx][dc];
							}
						}

						// The median index is count/2 of the in-image values. The average then
						// grows outward from it, each time taking the next sorted value closer to
						// the median.
						l = count / 2;
						Arrays.sort(array, 0, count);
						median = avg = array[l];
						count = 1;
						int a = l, b = l;
						// Here max_count is half the window count, so about half of the values
						// nearest the median are averaged. For example, 9 values average 4.
						int max_count = l;
						// The median is the reference for
						// "closest".
						while (count < max_count) {
							if(a < 1) avg += array[++b];
							else if(b >= window_size*window_size -2) avg += array[--a];
							else if(Math.abs(array[a-1]-median) < Math.abs(array[b+1]-median)) 
								avg += array[--a];
							else avg += array[++b];
							count++;
						}
						output[y][x][dc] = avg / count;
					}
				}
			}
			return output;
		}



		/**  
		 * Apply a nonlinear smoothing filter.
		 *   the window around each pixel is sorted; starting at the median, up to
		 *   max_count values closest to the median are averaged
		 */
		public static byte[][] NonLinearSmoothing(byte[][] im, int window_size, int max_count) {

			byte[][] output = new byte[im.length][im[0].length];
			int h=im.length;
			int w=im[0].length;
			int []val = new int[window_size * window_size];
			int x,y,dx,dy;
			int count;
			int offset = window_size / 2;
			float avg;
			int l;
			float median;

			for(y = 0; y < h; y++) {
				for(x = 0; x < w; x++) {
					count = 0;
					for(dy = y-offset; dy <= y + offset; dy++) {
						for(dx = x-offset; dx <= x + offset; dx++) {
							if(dy < 0 || dx < 0 || dy >= h || dx >= w) continue;
							val[count++] = byteToInt(im[dy][dx]);
						}
					}

					l = count / 2;
					Arrays.sort(val, 0, count);
					int valid = count;
					median = avg = val[l];
					count = 1;
					int a = l, b = l;
					// max_count 1 returns the median alone. Larger values average up to max_count
					// values nearest it, never more than the number of in-image values.
					while (count < max_count && count < valid) {
						if(a < 1) avg += val[++b];
						else if(b >= valid - 1) avg += val[--a];
						else if(Math.abs(val[a-1]-median) < Math.abs(val[b+1]-median)) 
							avg += val[--a];
						else avg += val[++b];
						count++;
					}

					// The average is cast back to byte, so 128 to 255 become negative bytes that
					// byteToInt reads as before.
					output[y][x] = (byte)(avg / count);
				}
			}
			return output;
		}

		/**  
		 * Apply an averaging filter.
		 *   
		 *   isotropic averaging window, uniform weighting for all elements in window
		 * 
		 */
		public static  float[][] AverageImage (float [][] image, int window) {
			int h = image.length;
			int w = image[0].length;

			// The box filter runs as a column pass then a row pass. Each weight is 1/window, so
			// the interior sums to 1, and SUMTOONE rescales the clipped kernel at the borders.
			float[][] kernelcolumn = new float[window][1];
			float[][] kernelrow = new float[1][window];
			float normalizeweight = 1.0f/window;
			for (int i = 0; i < window; i++) {
				kernelcolumn[i][0] = normalizeweight;
				kernelrow[0][i] = normalizeweight;   // row and col sum of kernal is normalized to 1

			}

			float[][] outimage = ConvolveImage(image, kernelcolumn, ImageTools.SUMTOONE);
			outimage = ConvolveImage(outimage,kernelrow, ImageTools.SUMTOONE);
			return outimage;

		}

		/**
		 * Apply an averaging filter.
		 *   
		 *   isotropic averaging window, uniform weighting for all elements in window
		 * 
		 */
		public static  byte[][] AverageImage (byte [][] image, int window) {
			int h = image.length;
			int w = image[0].length;

			float[][] kernelcolumn = new float[window][1];
			float[][] kernelrow = new float[1][window];
			float normalizeweight = 1.0f/window;
			for (int i = 0; i < window; i++) {
				kernelcolumn[i][0] = normalizeweight;
				kernelrow[0][i] = normalizeweight;

			}

			byte[][] outimage = ConvolveImage(image, kernelcolumn, ImageTools.SUMTOONE);
			outimage = ConvolveImage(outimage,kernelrow, ImageTools.SUMTOONE);
			return outimage;

		}

		/**
		 * Nearest-neighbour resampling: the output image has the input size multiplied
		 * by SubSampleFactor, each output pixel is copied from the corresponding input pixel.
		 */
		public static byte [][] SubSampleImage (byte [][] image, float SubSampleFactor) {
			int h = image.length;
			int w = image[0].length;
			// Output size is the input size times the factor, truncated. For example, 5 rows at
			// 0.5 give 2 rows, taken from input rows 0 and 2.
			int new_h = (int) (h * SubSampleFactor);
			int new_w = (int) (w * SubSampleFactor);

			byte [][] SubSampledImage = new byte[new_h][new_w];

			for (int x = 0; x < new_h; x++) {
				for (int y = 0; y < new_w; y++) {
					int mapped_x = (int)(x/SubSampleFactor);
					int mapped_y = (int)(y/SubSampleFactor);
					// For factors above 1, the mapped index can reach the input size, so it is
					// clamped to the last row or column.
					if (mapped_x > h-1) {mapped_x= h-1;}
					if (mapped_y > w-1) {mapped_y= w-1;}

					SubSampledImage[x][y]=image[mapped_x][mapped_y];
				}
			}
			return SubSampledImage;
		}


		public static float [][] ScaleImage (float [][] image, float ScaleFactor) {
			int h = image.length;
			int w = image[0].length;

			float [][] ScaledImage = new float[h][w];

			for (int x = 0; x < h; x++) {
				for (int y = 0; y < w; y++) {
					ScaledImage[x][y]=image[x][y]*ScaleFactor;
				}
			}
			return ScaledImage;
		}

		/**
		 * erode version for float image
		 * binary mode: a pixel becomes SMALLVALUE if it or any neighbor within radius/2 is SMALLVALUE
		 * grayscale mode: a pixel takes the minimum of its neighborhood
		 * @param image
		 * @param radius
		 * @param mode      GRAYMORPH or BINARYMORPH
		 * @param SMALLVALUE
		 * @return eroded image
		 */
		public static float [][] ErodeImage (float [][] image, int radius, int mode,
		                                      int SMALLVALUE) {
			int h = image.length;
			int w = image[0].length;
			// The window half-size is radius/2, truncated. For example, radius 5 or 4 both give a
			// 5x5 window.
			int r = (int)(radius/2.0);
			float [][] imageResult = new float[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					float touchvalue =  image[y][x];
					for (int yy = y-r; yy <= y+r; yy++) {
						for (int xx = x-r; xx <= x+r; xx++) {
							if (yy >= 0 && yy < h && xx >= 0 && xx < w) {  // ignore beyond image boundaries
							    if (mode == ImageTools.BINARYMORPH) {  // binary
								    // In binary mode, once touchvalue equals SMALLVALUE it stays
								    // so. Any SMALLVALUE pixel in the window makes the result
								    // SMALLVALUE; otherwise the pixel keeps its value.
								    if (touchvalue == SMALLVALUE || (image[yy][xx] < SMALLVALUE + 1e-10 && image[yy][xx] > SMALLVALUE - 1e-10)) {
								        touchvalue = SMALLVALUE;
								    } else {touchvalue = image[y][x];
								    }
							    } else  {  //float grayscale
								    touchvalue = (image[yy][xx]<touchvalue)?image[yy][xx]:touchvalue;
				   			    }
					    	}
					    }
			    	}
					imageResult[y][x] = touchvalue;
		    	 }
		    }
		    return imageResult;
		}

		/**
		 * erode version for byte image
		 * binary mode: a pixel becomes SMALLVALUE if it or any neighbor within radius/2 is SMALLVALUE
		 * grayscale mode: a pixel takes the minimum of its neighborhood
		 * @param image
		 * @param radius
		 * @param mode      GRAYMORPH or BINARYMORPH
		 * @param SMALLVALUE
		 * @return eroded image
		 */
		 public static byte [][] ErodeImage (byte [][] image, int radius, int mode,
		                                      int SMALLVALUE) {
			int h = image.length;
			int w = image[0].length;
			int r = (int)(radius/2.0);
			byte [][] imageResult = new byte[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					byte touchvalue =  image[y][x];
					for (int yy = y-r; yy <= y+r; yy++) {
						for (int xx = x-r; xx <= x+r; xx++) {
							if (yy >= 0 && yy < h && xx >= 0 && xx < w) {  // ignore beyond image boundaries
							    if (mode == ImageTools.BINARYMORPH) {  // binary
								    if (touchvalue == SMALLVALUE || (image[yy][xx] <= SMALLVALUE && image[yy][xx] >= SMALLVALUE)) {
								        touchvalue = (byte)SMALLVALUE;
								    } else {touchvalue = image[y][x];
								    }
							    } else {  // grayscale
								    touchvalue = (byteToInt(image[yy][xx])<byteToInt(touchvalue))?image[yy][xx]:touchvalue;
				   			    }
					    	}
					    }
			    	}
					imageResult[y][x] = touchvalue;
		    	 }
		    }
		    return imageResult;
		}


		 /**
		  * dilate for float image
		  * binary mode: while a pixel is SMALLVALUE it takes the value of the next neighbor
		  *   within radius/2
		  * grayscale mode: a pixel takes the maximum of its neighborhood
		  */
		 public static float [][] DilateImage (float [][] image, int radius, int mode,
		                                        int SMALLVALUE) {
			 float[][] imageResult;
			 int h = image.length;
			 int w = image[0].length;
			 int r = (int)(radius/2.0);
			 imageResult = new float[h][w];
			 for (int y = 0; y < h; y++) {
				 for (int x = 0; x < w; x++) {
					 float touchvalue = image[y][x];
					 for (int yy = y-r; yy <= y+r; yy++) {
						 for (int xx = x-r; xx <= x+r; xx++) {
							 if (yy >= 0 && yy < h && xx >= 0 && xx < w) {  // ignore beyond image boundaries
								 if (mode == ImageTools.BINARYMORPH) {  // binary
									 // In binary mode, a SMALLVALUE pixel takes the first neighbor
									 // value met in row-major scan order. Once that value is not
									 // SMALLVALUE, it is kept.
									 if (touchvalue < SMALLVALUE + 1e-10 && touchvalue > SMALLVALUE - 1e-10) {
										 touchvalue = image[yy][xx];
									 }
								 } else {touchvalue = (image[yy][xx]>touchvalue)?image[yy][xx]:touchvalue;  //float grayscale
								 }
							 }
						 }
					 }
					 imageResult[y][x] = touchvalue;
				 }
			 }
			 return imageResult;
		 }

		 /**
		  * dilate for byte image
		  * binary mode: while a pixel is SMALLVALUE it takes the value of the next neighbor
		  *   within radius/2
		  * grayscale mode: a pixel takes the maximum of its neighborhood
		  */
		 public static byte [][] DilateImage (byte [][] image, int radius, int mode,
	                                        int SMALLVALUE) {
			byte[][] imageResult;
			int h = image.length;
			int w = image[0].length;
			int r = (int)(radius/2.0);
			imageResult = new byte[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					byte touchvalue = image[y][x];
					for (int yy = y-r; yy <= y+r; yy++) {
						for (int xx = x-r; xx <= x+r; xx++) {
							if (yy >= 0 && yy < h && xx >= 0 && xx < w) {  // ignore beyond image boundaries
								if (mode == ImageTools.BINARYMORPH) {  // binary
									if (touchvalue <= SMALLVALUE && touchvalue >= SMALLVALUE) {
										touchvalue = image[yy][xx];
									}
								} else {touchvalue = (byteToInt(image[yy][xx])>byteToInt(touchvalue))?image[yy][xx]:touchvalue;  // grayscale
								}
							}
						}
					}
					imageResult[y][x] = touchvalue;
				}
			}
			return imageResult;
		}



		/**
		  * Integral image (summed-area table).
		  *
		  * Each output pixel holds the sum of all source pixels, scaled by normalization,
		  * in the rectangle from (0,0) to that pixel.
		  */
		public static float[][] IntegralImage(byte[][] image, float normalization) {
			// Here w is the row count and h the column count. Columns are summed first, then each
			// row of those column sums, so every entry holds the sum of its top-left rectangle.
			// For example, {{1,2},{3,4}} gives {{1,3},{4,10}} with normalization 1.
			int w = image.length;
			int h = image[0].length;
			float[][] intImage = new float[w][h];
			for (int x = 0; x < h; x++) {
				intImage[0][x] =  byteToInt(image[0][x]) * normalization;
				for (int y = 1; y < w; y++) {
					// sum each column
					intImage[y][x] =  intImage[y-1][x] +  (byteToInt(image[y][x]) * normalization);
				}
			}
			for (int y = 0; y < w; y++) {
				for (int x = 1; x < h; x++) {
					// sum each row of above
					intImage[y][x] = intImage[y][x-1] + intImage[y][x];
				}
			}
			return intImage;
		}
		

		public static byte[][] InvertBinaryImage(byte[][] image, int value1, int value2) {
			int h = image.length;
			int w = image[0].length;
			byte[][] outImage = new byte[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Every pixel not equal to value1 becomes value1, so the output holds only the
					// two given values.
					if (image[y][x] == value1) {
						outImage[y][x] = (byte) value2;
					} else {
						outImage[y][x] = (byte) value1;
					}
				}
			}
			return outImage;
		}
		


		/**
		 * Distance transform of a binary image: for each background pixel the Euclidean
		 * distance to the closest foreground pixel (value > 0.5). The distance front is
		 * propagated layer by layer from the pixels bordering the foreground.
		 *
		 * @param  image         image with foreground data
		 * @param  rowmap        output: the row of the closest foreground pixel for each
		 *                       pixel. Closest row for foreground pixels is the pixel
		 *                       itself. May be null.
		 * @param  colmap        output: the column of the closest foreground pixel for
		 *                       each pixel. Closest col for foreground pixels is the
		 *                       pixel itself. May be null.
		 * @param  maxiter       maximum number of propagation layers; 0 or less for
		 *                       unlimited.
		 * @return               a float image where the distance values of
		 *                       each background pixel to the nearest foreground
		 *                       pixel is stored.
		 */
		public static float[][] BWdist (byte [][] image,
		                                         short [][] rowmap,
		                                         short [][] colmap,
		                                         int maxiter)
		{
			int w = image.length;
			int h = image[0].length;
			float[][] EuclideanDistanceImage = new float[w][h];
			float [][] distX = new float [w][h];
			float [][] distY = new float [w][h];
			int [][] status = new int [w][h];

			int [] col = new int [w*h];
			int [] row = new int [w*h];
			int collength = 0;
			// A maxiter of 0 or less means the layer count is effectively unbounded. The loop then
			// ends only when no pixel is listed.
			int depth = maxiter > 0 ? maxiter : 2000000000;
			int [] pcol = new int [w*h];
			int [] prow = new int [w*h];
			int plength = 0;

			// initialize
			for (int y = 0; y < w; y++) {
				for (int x = 0; x < h; x++) {
					status[y][x] = NOT_VISITED;
					// Foreground pixels have a distance of 0 and point to themselves in rowmap and
					// colmap. The short cast limits the map coordinates to 32767.
					if (image[y][x] > 0.5) {
						status[y][x] = PROCESSED;
						if (rowmap != null) {
							rowmap[y][x] = (short)y;
						}
						if (colmap != null) {
							colmap[y][x] = (short)x;
						}
						distX[y][x] = 0f;
						distY[y][x] = 0f;
					}
					else {
						// Background pixels start with a very large offset, so any real neighbor
						// offset replaces it. Pixels the front never reaches within maxiter layers
						// keep this value.
						distX[y][x] = 2000000000;
						distY[y][x] = 2000000000;
						Boolean isBorder = false;
						// A background pixel that touches foreground in its 8-neighborhood seeds
						// the first layer and is marked LISTED so it is not queued twice.
						for (int yy = y-1; yy <= y+1 && (!isBorder); yy++) {
							for (int xx = x-1; xx <= x+1 && (!isBorder); xx++) {
								if ((yy >= 0) && (yy <= w-1) && (xx >= 0) && (xx <= h-1)) {
									if (image[yy][xx] > 0.5) {
										isBorder = true;
									}
								}
							}
						}
						if (isBorder) {
							col[collength] = x;
							row[collength] = y;
							collength++;
							status[y][x] = LISTED;
						}
					}
				}
			}

			// update list layerwise
			for (int layer = 0; collength > 0 && layer <= depth; layer++) {
				for (int i = 0; i < collength; i++) {
					int i_col = col[i];
					int i_row = row[i];
					float current_x = 0f;
					float current_y = 0f;
					// distX and distY hold the row and column offsets from this pixel to its
					// nearest foreground pixel. Only their squared sum is compared, so the
					// smallest found over the 5x5 window wins.
					float value = 1e20f; // smallest squared distance so far
		 
					// check 5x5 neighborhood
					for (int yy = i_row-2; yy <= i_row+2; yy++) {
						for (int xx = i_col-2; xx <= i_col+2; xx++) {
							if (yy >= 0 && yy <= w-1 && xx >= 0 && xx <= h-1) {
								// list unvisited direct neighbors for the next layer
								if (status[yy][xx] == NOT_VISITED) {
									// Only direct 3x3 neighbors join the next layer, so the front
									// grows one ring per layer. The wider 5x5 window is used only
									// to look up distances from pixels already processed.
									if (yy - i_row < 2 && yy - i_row > -2 &&
											xx - i_col < 2 && xx - i_col > -2) {
										pcol[plength] = xx;
										prow[plength] = yy;
										plength++;
										status[yy][xx] = LISTED;
									}
								}
								if (status[yy][xx] == PROCESSED) {
									// The stored offset of a processed neighbor plus the step from
									// that neighbor to this pixel gives this pixel's offset. For
									// example, a neighbor one row up with offset (1,0) gives
									// (2,0).
									float dx = distX[yy][xx] + i_row - yy;
									float dy = distY[yy][xx] + i_col - xx;
									float new_value = dx*dx + dy*dy;
		 
									if (new_value < value) {
										value = new_value;
										current_x = dx;
										current_y = dy;
		 
										if (rowmap != null) {
											rowmap[i_row][i_col] = rowmap[yy][xx];
										}
										if (colmap != null) {
											colmap[i_row][i_col] = colmap[yy][xx];
										}
									}
								}
							}
						}
					}
		 
					// store new distance components
					distX[i_row][i_col] = current_x;
					distY[i_row][i_col] = current_y;
				}
		 
		  		// Pixels of this layer are marked PROCESSED only after the whole layer is done.
		  		// Pixels in the same layer therefore never use each other's half-finished offsets.
		  		for (int i = 0; i < collength; i++) {
					int i_col = col[i];
					int i_row = row[i];
					status[i_row][i_col] = PROCESSED;
				}
		 
				// swap arrays
				int [] tmp = col;
				col = pcol;
				pcol = tmp;
				tmp = row;
				row = prow;
				prow = tmp;
		 
				// swap sizes
				int itmp = collength;
				collength = plength;
				plength = itmp;
		 
				plength = 0;
			}

			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					EuclideanDistanceImage[i][j] = pxMath.sqrtf(distX[i][j]*distX[i][j] +
					                		                     distY[i][j]*distY[i][j]);
				}
			}
			return EuclideanDistanceImage;
		}

		/**
		 * convert an RGB image stored in the [plane][row][col] format
		 *   into a [row][col][plane] format
		 * @return converted image, or null if the image does not have three planes
		 */
		public static float[][][] convertPlaneFirstToPlaneLast(float im[][][]) {
			// Only three-plane input is converted; anything else returns null.
			int planes = im.length;
			if (planes != 3){
				return null;
			}
			int rows = im[0].length;
			int cols = im[0][0].length;

			float [][][]im2= new float[rows][cols][planes];

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					im2[row][col][0] = im[0][row][col];
					im2[row][col][1] = im[1][row][col];
					im2[row][col][2] = im[2][row][col];
				}
			}
			return im2;
		}

		/**
		 * convert an RGB image stored in the [row][col][plane] format
		 *   into a [plane][row][col] format
		 * @param im
		 * @return converted image, or null if the image does not have three planes
		 */
		public static float[][][] convertPlaneLastToPlaneFirst(float im[][][]) {

			// An empty image returns null before its dimensions are read.
			if (im.length == 0 || im[0].length == 0) {
				return null;
			}
			int rows = im.length;
			int cols = im[0].length;
			int planes = im[0][0].length;
			if (planes != 3){
				return null;
			}

			float [][][]im2= new float[planes][rows][cols];

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					im2[0][row][col] = im[row][col][0];
					im2[1][row][col] = im[row][col][1];
					im2[2][row][col] = im[row][col][2];
				}
			}
			return im2;
		}

		public static float[][] ThresholdImage (float[][] image, float threshold) {
			int w = image.length;
			int h = image[0].length;
			float[][] outimage= new float[w][h];

			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					// Values below threshold become 0 and all others become 1. The threshold value
					// itself maps to 1.
					if (image[i][j] < threshold) {
						outimage[i][j] = 0;
					} else {
						outimage[i][j] = 1;
					}
				}
			}
			return outimage;
		}


		public static byte[][] ThresholdImage (byte[][] image, int threshold) {
			int w = image.length;
			int h = image[0].length;
			byte[][] outimage= new byte[w][h];

			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					// Bytes are read as 0 to 255.
					if (byteToInt(image[i][j]) < threshold) 
					{outimage[i][j] = 0;
					} else {
						outimage[i][j] = 1;
					}
				}
			}
		    return outimage;
		}

		/**
		 * 0.564 is about 1/sqrt(pi), so a disc of this radius has an area of 1, the same as one
		 * pixel.
		 */
		private static float PIXEL_RADIUS = 0.564f;  // radius of a circle with the area of one pixel

		/**
		 * Sub-pixel antialiasing of edges. Edge positions between differing neighbors are marked
		 * on a grid of double resolution; for each edge pixel a line is fitted through the marked
		 * positions within gaussianNeighborhood, and the pixel gets the intensity of the part of
		 * the pixel disc on the foreground side of that line.
		 */
		public static float[][] Antialiasing(float[][] image, int gaussianNeighborhood, float maxIntensity) {

			int w = image.length;
			int h = image[0].length;
			float aThreshold = maxIntensity / 2;
			int radius = gaussianNeighborhood / 2;

			int tempImageHEIGHT = 2 * w + 1;
			int tempImageWIDTH = 2 * h + 1;

			float[][] outImage = new float[w][h];
			byte[][] tempImage 	= new byte[tempImageHEIGHT][tempImageWIDTH];  // edge positions, double resolution
			byte[][] valenceImage = new byte[w][h];
			// step from each edge position towards the side taken as foreground
			byte[][][] edgeDirection = new byte[tempImageHEIGHT][tempImageWIDTH][2];

			for (int y = 0; y < w; y++) {
				for (int x = 0; x < h; x++) {
					int count1 = 0;
					for (int tempY = y - 1; tempY <= (y + 1); tempY++) {
						for (int tempX = x - 1; tempX <= (x + 1); tempX++) {
							// Only the pixel itself and its 4-neighbors are tested. The pixel
							// itself never differs from itself, so count1 is the number of
							// differing 4-neighbors, from 0 to 4.
							if ((tempY >= 0) && (tempY < w) && (tempX >= 0) 
									&& (tempX < h) && (tempY == y || tempX == x)) {
								float difference = image[y][x] - image[tempY][tempX];
								if (!(Math.abs(difference) < 1e-10)) {
									// Edge positions are stored on a grid with double resolution
									// plus one. Pixel (y,x) sits at (2y+1, 2x+1), and the edge
									// between two pixels sits midway. For example, pixels (3,4)
									// and (3,5) give the edge (7,10), between (7,9) and (7,11).
									int edgeY = y + tempY + 1;
									int edgeX = x + tempX + 1;
									tempImage[edgeY][edgeX] = 1;
									count1++;
									// edgeDirection is one step from the edge toward the pixel
									// above aThreshold. Whichever of the two pixels writes it, it
									// points to the bright side.
									if (image[y][x] > aThreshold) {
										edgeDirection[edgeY][edgeX][0] = (byte) (y - tempY);
										edgeDirection[edgeY][edgeX][1] = (byte) (x - tempX);
									} else {
										edgeDirection[edgeY][edgeX][0] = (byte) (tempY - y);
										edgeDirection[edgeY][edgeX][1] = (byte) (tempX - x);
									}
								}
							}
						}
					}
					valenceImage[y][x] = (byte) count1;
				}
			}

			// This holds every grid position in a (2*gaussianNeighborhood+1) square window, the
			// most that can be marked in one search.
			float[][] edgePoints = new float[(2 * gaussianNeighborhood + 1) * (2 * gaussianNeighborhood + 1)][2];
			for (int y = 0; y < w; y++) {
				for (int x = 0; x < h; x++) {
					if (valenceImage[y][x] == 0) {
						outImage[y][x] = image[y][x];
					} else {
						int centerY = 2 * y + 1;
						int centerX = 2 * x + 1;
						int count = 0;
						float sumY = 0f;
						float sumX = 0f;
						for (int ty = centerY - gaussianNeighborhood; ty <= centerY + gaussianNeighborhood; ty++) {
							for (int tx = centerX - gaussianNeighborhood; tx <= centerX + gaussianNeighborhood; tx++) {
								if (ty >= 0 && ty < tempImageHEIGHT && tx >= 0 && tx < tempImageWIDTH && tempImage[ty][tx] == 1) {
									// Edge positions are converted back to pixel units relative to
									// (y,x). For example, grid (7,10) around pixel (3,4) becomes
									// (0, 0.5).
									edgePoints[count][0] = (ty - 1.0f) / 2.0f - y;
									edgePoints[count][1] = (tx - 1.0f) / 2.0f - x;
									count++;
									// Each point is moved half a pixel toward the bright side
									// before averaging. The centroid (cenY,cenX) therefore lies on
									// the foreground side of the fitted line.
									sumY += (ty + edgeDirection[ty][tx][0] - 1.0f) / 2.0f - y;
									sumX += (tx + edgeDirection[ty][tx][1] - 1.0f) / 2.0f - x;
								}
							}
						}
						float cenY = sumY / count;
						float cenX = sumX / count;
						// At least 3 edge points are needed for a line fit. With fewer, the pixel
						// keeps its value. When count is 0 the centroid is NaN, but it is not
						// used.
						if (count >= 3) {
							float[] line2d = LinearAlgebra.Fit2DLineImplicit(edgePoints, count);  // implicit line parameters
							float parallelDistance = line2d[0] * cenY + line2d[1] * cenX + line2d[2];
							// line2d[2] is used as the line's distance from the pixel center. The
							// circular segment cut off at that distance has area r*r*(angle -
							// sin(angle))/2, where angle is the central angle of the chord.
							if (Math.abs(line2d[2]) < PIXEL_RADIUS) { // the line cuts the pixel disc
								float angle = 2.0f * (float) Math.acos(Math.abs(line2d[2]) / PIXEL_RADIUS);
								float cutArea = PIXEL_RADIUS * PIXEL_RADIUS * (angle - (float) Math.sin(angle)) / 2.0f;
								// If the centroid and the pixel center are on the same side of the
								// line, the pixel is mostly foreground and keeps 1 - cutArea.
								// Otherwise it keeps only the cut-off segment.
								if (parallelDistance * line2d[2] > 0f) {
									outImage[y][x] = maxIntensity * (1.0f - cutArea);
								} else {
									outImage[y][x] = maxIntensity * cutArea;
								}
							} else if (parallelDistance * line2d[2] > 0f) {
								outImage[y][x] = maxIntensity;
							} else {
								outImage[y][x] = 0f;
							}
						} else {
							outImage[y][x] = image[y][x];
						}
					}
				}
			}
			return outImage;
		}

		/**
		 * Byte version of Antialiasing; also saves the input mask to a BMP file.
		 */
		public static byte[][] Antialiasing(byte[][] image, int gaussianNeighborhood, float maxIntensity) {

			int w = image.length;
			int h = image[0].length;
			float aThreshold = maxIntensity / 2;
			int radius = gaussianNeighborhood / 2;

			int tempImageHEIGHT = 2 * w + 1;
			int tempImageWIDTH = 2 * h + 1;

			// The input mask is written to an image file before processing, on every call.
			Image_IO.saveArrayToImage(image, "c:\\tmp\\maskRaw.bmp", "BMP");

			byte[][] outImage = new byte[w][h];
			byte[][] tempImage 	= new byte[tempImageHEIGHT][tempImageWIDTH];  // edge positions, double resolution
			byte[][] valenceImage = new byte[w][h];
			// step from each edge position towards the side taken as foreground
			int[][][] edgeDirection = new int[tempImageHEIGHT][tempImageWIDTH][2];

			for (int y = 0; y < w; y++) {
				for (int x = 0; x < h; x++) {
					if (y == 253 && x == 322) {
						int xx = 1;
						int debugValue = byteToInt(image[y][x]);
					}
					int count1 = 0;
					for (int tempY = y - 1; tempY <= (y + 1); tempY++) {
						for (int tempX = x - 1; tempX <= (x + 1); tempX++) {
							if ((tempY >= 0) && (tempY < w) && (tempX >= 0) 
									&& (tempX < h) && (tempY == y || tempX == x)) {
								int difference = byteToInt(image[y][x]) - byteToInt(image[tempY][tempX]);
								int centerValue = byteToInt(image[y][x]);
								int neighborValue = byteToInt(image[tempY][tempX]);
								if (Math.abs(difference) != 0) {
									int edgeY = y + tempY + 1;
									int edgeX = x + tempX + 1;
									tempImage[edgeY][edgeX] = 1;
									count1++;
									if (byteToInt(image[y][x]) > aThreshold) {
										edgeDirection[edgeY][edgeX][0] = y - tempY;
										edgeDirection[edgeY][edgeX][1] = x - tempX;
									} else {
										edgeDirection[edgeY][edgeX][0] = tempY - y;
										edgeDirection[edgeY][edgeX][1] = tempX - x;
									}
								}
							}
						}
					}
					valenceImage[y][x] = (byte) count1;
				}
			}

			float[][] edgePoints = new float[(2 * gaussianNeighborhood + 1) * (2 * gaussianNeighborhood + 1)][2];
			for (int y = 0; y < w; y++) {
				for (int x = 0; x < h; x++) {
					if (y == 253 && x == 322) {
						int xx = 1;
					}
					if (valenceImage[y][x] == 0) {
						outImage[y][x] = image[y][x];
					} else {
						int centerY = 2 * y + 1;
						int centerX = 2 * x + 1;
						int count = 0;
						float sumY = 0f;
						float sumX = 0f;
						for (int ty = centerY - gaussianNeighborhood; ty <= centerY + gaussianNeighborhood; ty++) {
							for (int tx = centerX - gaussianNeighborhood; tx <= centerX + gaussianNeighborhood; tx++) {
								if (ty >= 0 && ty < tempImageHEIGHT && tx >= 0 && tx < tempImageWIDTH && tempImage[ty][tx] == 1) {
									edgePoints[count][0] = (ty - 1.0f) / 2.0f - y;
									edgePoints[count][1] = (tx - 1.0f) / 2.0f - x;
									count++;
									sumY += (ty + edgeDirection[ty][tx][0] - 1.0f) / 2.0f - y;
									sumX += (tx + edgeDirection[ty][tx][1] - 1.0f) / 2.0f - x;
								}
							}
						}
						float cenY = sumY / count;
						float cenX = sumX / count;
						if (count >= 3) {
							float[] line2d = LinearAlgebra.Fit2DLineImplicit(edgePoints, count);  // implicit line parameters
							float parallelDistance = line2d[0] * cenY + line2d[1] * cenX + line2d[2];
							if (Math.abs(line2d[2]) < PIXEL_RADIUS) { // the line cuts the pixel disc
								float angle = 2.0f * (float) Math.acos(Math.abs(line2d[2]) / PIXEL_RADIUS);
								float cutArea = PIXEL_RADIUS * PIXEL_RADIUS * (angle - (float) Math.sin(angle)) / 2.0f;
								if (parallelDistance * line2d[2] > 0f) {
									outImage[y][x] = (byte) (maxIntensity * (1.0f - cutArea));
								} else {
									outImage[y][x] = (byte) (maxIntensity * cutArea);
								}
							} else if (parallelDistance * line2d[2] > 0f) {
								outImage[y][x] = (byte) maxIntensity;
							} else {
								outImage[y][x] = 0;
							}
						} else {
							outImage[y][x] = image[y][x];
						}
					}
				}
			}
			return outImage;
		}

		/*
		 *  Edge-preserving smoothing: each pixel becomes a weighted average of its wind x wind
		 *  neighborhood. Neighbors whose value differs from the center by less than
		 *  deltaLow get weight 1, by more than deltaHigh weight 0, with a linear
		 *  rolloff in between. If the total weight is below cleanupPixels, the weights are
		 *  recomputed from the neighbors closest in value to the center.
		 *  Pixels near the image border are left 0.
		 * 
		 * @param image
		 * @param wind
		 * @param deltaLow
		 * @param deltaHigh
		 * @param cleanupPixels
		 * @return smoothed image
		 */
		public static byte[][] DeltaSigmaSmooth(byte [][] image,
		                                         int wind,
		                                         int deltaLow,
		                                         int deltaHigh,
		                                         int cleanupPixels)
		{
			int h = image.length;
			int w = image[0].length;
			int centerXY = (int)Math.floor(wind/2);
			int centerPIX = centerXY * wind + centerXY;
			byte[][] outputImage = new byte[h][w];
			float[] windowArray = new float[wind*wind];
			int[] absDistance = new int[wind*wind];
			int[] absDistanceSorted = new int[wind*wind];
			// The cleanup support threshold is clamped to the range 1 to wind*wind-1, the last index
			// of the sorted distances.
			int adjustedCleanup = Math.min(Math.max(1,cleanupPixels),wind*wind-1);
			// Loops stop one row and column earlier than the window needs, so the last centerXY+1
			// rows and columns keep the value 0 from the array initialization.
			for (int y = centerXY; y < h - centerXY-1; y++) {
				for (int x = centerXY; x < w - centerXY-1; x++) {
					int centerVAL = byteToInt(image[y][x]);
					float sumweights = 0;
					float sumvalue = 0;
					int idx = 0;
					// weight each neighbor by how close its value is to the center value
					for (int rows = y - centerXY; rows <= (y + centerXY); rows += 1) {
						for (int cols = x - centerXY; cols <= (x + centerXY); cols += 1) {
							absDistance[idx] = centerVAL - byteToInt(image[rows][cols]);
							absDistance[idx] = absDistance[idx] > 0 ? absDistance[idx] : -absDistance[idx];
							// Weights fall off linearly with the difference from the center value.
							// For example, with Low 10 and High 30, a difference of 20 gets weight
							// (30-20)/20 = 0.5. Differences below Low get 1, differences above
							// High get 0.
							if (absDistance[idx] < deltaLow)
							{windowArray [idx] = 1;
							} else
							   if ((absDistance[idx] > deltaHigh))
								{windowArray [idx] = 0;
								} else {
									windowArray [idx] = (float)(deltaHigh - absDistance[idx])/(float)(deltaHigh-deltaLow) ;
								}

							sumweights += windowArray[idx];
							sumvalue += ( windowArray [idx] * byteToInt(image[rows][cols]) );

							idx++;
		                 }
                    }
					// too little support: weight by the closest neighbors instead
					if(sumweights < adjustedCleanup) {
						// sort the distances to get the cutoff value
						for (int iter = 0; iter < wind*wind ;iter++) {
						   absDistanceSorted[iter] = absDistance[iter];
						}
					    java.util.Arrays.sort(absDistanceSorted);

					    int idx2 = 0;
					    sumweights = 0;
					    sumvalue = 0;
					    for (int rows = y - centerXY; rows <= (y + centerXY); rows += 1) {
					   	    for (int cols = x - centerXY; cols <= (x + centerXY); cols += 1) {
					   	    	absDistance[idx2] = centerVAL - byteToInt( image[rows][cols]);
					   	    	absDistance[idx2] = absDistance[idx2] > 0 ? absDistance[idx2] : -absDistance[idx2];
							    // In the fallback, the sorted distance at index adjustedCleanup is
							    // the cutoff. Neighbors beyond it get no weight. Those within it
							    // get (cutoff + Low - d) / cutoff, which is above 1 for the
							    // closest values.
							    if (absDistance[idx2] > absDistanceSorted[adjustedCleanup]){
								    idx2++;
							    } else {
								    windowArray[idx2] = (float) (absDistanceSorted[adjustedCleanup]+deltaLow-absDistance[idx2] ) / absDistanceSorted[adjustedCleanup];
								    sumweights += windowArray[idx2];
								    sumvalue += windowArray[idx2] * byteToInt( image[rows][cols]);
								    idx2++;
					   	        }
					        }
					    }
						
					}
					// The center pixel always has distance 0. Its weight is at least 1 when Low is
					// positive, so sumweights is non-zero in the main path.
					outputImage[y][x] = (byte)(sumvalue/sumweights);
				}
			}
			return outputImage;
		}

		/*
		 *  DeltaSigmaSmooth restricted to pixels whose value lies within priorTolerance of
		 *  priorValue; other pixels are copied unchanged. A negative priorValue compares
		 *  against a median-smoothed copy of the image instead.
		 *  Pixels that differ from the prior but lie in a 5x5 region of more than minRegionSize
		 *  differing pixels get a plain 3x3 average instead.
		 *
		 * @param image
		 * @param wind
		 * @param deltaLow
		 * @param deltaHigh
		 * @param cleanupPixels
		 * @param priorValue
		 * @param priorTolerance
		 * @param minRegionSize
		 * @param verbosity
		 * @return smoothed image
		 */
		public static byte[][] DeltaSigmaSmoothWithPrior(byte [][] image,
		                                         int wind,
		                                         int deltaLow,
		                                         int deltaHigh,
		                                         int cleanupPixels,
		                                         int priorValue,
		                                         int priorTolerance,
		                                         int minRegionSize,
		                                         int verbosity)
		{
			int h = image.length;
			int w = image[0].length;
			int centerXY = (int)Math.floor(wind/2);
			int centerPIX = centerXY * wind + centerXY;
			byte[][] outputImage = new byte[h][w];
			float[] windowArray = new float[wind*wind];
			int[] absDistance = new int[wind*wind];
			int[] absDistanceSorted = new int[wind*wind];
			int adjustedCleanup = Math.min(Math.max(1,cleanupPixels),wind*wind-1);
			byte[][] priorImage = null;
			// A negative priorValue switches the prior to a per-pixel median. NonLinearSmoothing
			// with max_count 1 returns the plain 5x5 median.
			if (priorValue < 0) {
				priorImage = NonLinearSmoothing(image, 5, 1);
			}
			// The outlier threshold is the midpoint of the two weight limits. For example, 10 and
			// 30 give 20.
			float outlierThreshold = (deltaLow + deltaHigh) / 2.0f;
			byte[][] outlierMask = new byte[5][5];
			int[][] regionLabels = new int[5][5];
			int[] regionCount = new int[1];
			int processed = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int priorDistance = byteToInt(image[y][x]) - (priorImage == null ? priorValue : byteToInt(priorImage[y][x]));
					if (priorDistance < 0) {
						priorDistance = -priorDistance;
					}
					// Only interior pixels within priorTolerance of the prior are smoothed. All
					// other pixels are copied unchanged.
					if (y >= centerXY && y < h - centerXY && x >= centerXY && x < w - centerXY && priorDistance <= priorTolerance) {
						processed++;
						int centerVAL = byteToInt(image[y][x]);
						float sumweights = 0;
						float sumvalue = 0;
						int centerDistance;
						if (priorImage == null) {
							centerDistance = centerVAL - priorValue;
						} else {
							centerDistance = centerVAL - byteToInt(priorImage[y][x]);
						}
						if ((centerDistance > 0 ? centerDistance : -centerDistance) < outlierThreshold) {
							// mark 5x5 neighbors that differ from the prior
							int top = y - 2;
							if (top < 0) {
								top = 0;
							}
							int left = x - 2;
							if (left < 0) {
								left = 0;
							}
							int bottom = y + 2;
							if (bottom >= h) {
								bottom = h - 1;
							}
							int right = x + 2;
							if (right >= w) {
								right = w - 1;
							}
							int outliers = 0;
							// cells clipped off at the image border count as not differing
							for (byte[] maskRow : outlierMask) {
								java.util.Arrays.fill(maskRow, (byte) 0);
							}
							for (int rows = top; rows <= bottom; rows++) {
								for (int cols = left; cols <= right; cols++) {
									int maskRow = rows - y + 2;
									int maskCol = cols - x + 2;
									int distance;
									if (priorImage == null) {
										distance = byteToInt(image[rows][cols]) - priorValue;
									} else {
										distance = byteToInt(image[rows][cols]) - byteToInt(priorImage[rows][cols]);
									}
									if ((distance > 0 ? distance : -distance) > outlierThreshold) {
										outlierMask[maskRow][maskCol] = 1;
										outliers++;
									} else {
										outlierMask[maskRow][maskCol] = 0;
									}
								}
							}
							int size;
							if (outliers >= minRegionSize) {
								// The center is forced into the outlier mask, so its label from
								// FindRegions names the connected outlier region that contains it.
								outlierMask[2][2] = 1;
								size = BlobAnalysis.FindRegions(outlierMask, regionLabels, regionCount, 0)[regionLabels[2][2]].size;
							} else {
								size = 1;
							}
							// A connected outlier region larger than minRegionSize around the
							// pixel switches to a plain 3x3 average, clipped at the image border.
							if (size > minRegionSize) {
								// plain 3x3 average
								int top3 = y - 1;
								if (top3 < 0) {
									top3 = 0;
								}
								int left3 = x - 1;
								if (left3 < 0) {
									left3 = 0;
								}
								int bottom3 = y + 1;
								if (bottom3 >= h) {
									bottom3 = h - 1;
								}
								int right3 = x + 1;
								if (right3 >= w) {
									right3 = w - 1;
								}
								for (int rows = top3; rows <= bottom3; rows++) {
									for (int cols = left3; cols <= right3; cols++) {
										sumweights += 1.0f;
										sumvalue += byteToInt(image[rows][cols]);
									}
								}
								outputImage[y][x] = (byte)(sumvalue/sumweights);
								continue;
							}
						}
						int idx = 0;
						// weight each neighbor by how close its value is to the center value
						for (int rows = y - centerXY; rows <= (y + centerXY); rows += 1) {
							for (int cols = x - centerXY; cols <= (x + centerXY); cols += 1) {
								absDistance[idx] = centerVAL - byteToInt(image[rows][cols]);
								absDistance[idx] = absDistance[idx] > 0 ? absDistance[idx] : -absDistance[idx];
								if (absDistance[idx] < deltaLow) {
									windowArray[idx] = 1;
								} else if (absDistance[idx] > deltaHigh) {
									windowArray[idx] = 0;
								} else {
									windowArray[idx] = (float)(deltaHigh - absDistance[idx])/(float)(deltaHigh-deltaLow);
								}
								sumweights += windowArray[idx];
								sumvalue += windowArray[idx] * byteToInt(image[rows][cols]);
								idx++;
							}
						}
						// too little support: weight by the closest neighbors instead
						if (sumweights < adjustedCleanup) {
							for (int iter = 0; iter < wind*wind; iter++) {
								absDistanceSorted[iter] = absDistance[iter];
							}
							java.util.Arrays.sort(absDistanceSorted);

							int idx2 = 0;
							sumweights = 0;
							sumvalue = 0;
							for (int rows = y - centerXY; rows <= (y + centerXY); rows += 1) {
								for (int cols = x - centerXY; cols <= (x + centerXY); cols += 1) {
									absDistance[idx2] = centerVAL - byteToInt(image[rows][cols]);
									absDistance[idx2] = absDistance[idx2] > 0 ? absDistance[idx2] : -absDistance[idx2];
									if (absDistance[idx2] > absDistanceSorted[adjustedCleanup]) {
										idx2++;
									} else {
										windowArray[idx2] = (float) (absDistanceSorted[adjustedCleanup]+deltaLow-absDistance[idx2]) / absDistanceSorted[adjustedCleanup];
										sumweights += windowArray[idx2];
										sumvalue += windowArray[idx2] * byteToInt(image[rows][cols]);
										idx2++;
									}
								}
							}
						}
						outputImage[y][x] = (byte)(sumvalue/sumweights);
					} else {
						outputImage[y][x] = image[y][x];
					}
				}
			}
			// Reports the share of pixels that went through smoothing. For example, 500 of 1000
			// pixels is reported as 50.00 percent.
			Log.LogScreen(String.format(" (processed %d / %d pixels, %.2f percent) ", processed,
					h * w, processed * 100.0f / w / h), Log.LOG_DEBUG, verbosity);
			return outputImage;
		}

		public static byte[][][] RotateImage(byte[][][] image0, int deg) {
			// Each plane is rotated on its own with the same angle. An unsupported angle gives
			// null planes.
			byte[][][] Image1 = new byte[image0.length][][];
			for (int i = 0; i < Image1.length; i++) {
				Image1[i] = RotateImage(image0[i], deg);
			}
			return Image1;
		}

		/**
		 * Rotates an image counterclockwise by 0, 90, 180 or 270 degrees.
		 * 
		 * @param image0 image to rotate
		 * @param deg    degrees of rotation; other values return null
		 */
		public static byte[][] RotateImage(byte[][] image0, int deg)
		{
			byte[][] image = null;
			int w = image0.length;
			int h = image0[0].length;

			switch(deg)
			{
			case 0:
				{
					// A rotation of 0 returns the same array, not a copy. Other rotations allocate
					// a new one.
					image = image0;
					break;
				}
			case 90:
				{
					// For 90 degrees the image becomes h rows by w columns. Source (y,x) moves to
					// row h-x-1, column y, so the last column becomes the top row.
					image = new byte[h][w];
					for (int y = 0; y < w; y++)
						for (int x = 0; x < h; x++)
							image[h-x-1][y] = image0[y][x];
					break;
				}
			case 180:
				{
					image = new byte[w][h]; 
					for (int y = 0; y < w; y++) 
						for (int x = 0; x < h; x++) 
							image[w-y-1][h-x-1] = image0[y][x];
					break;
				}
			case 270:
				{
					image = new byte[h][w]; 
					for (int y = 0; y < w; y++) 
						for (int x = 0; x < h; x++) 
							image[x][w-y-1] = image0[y][x];
				
					break;
				}
			// An unsupported angle leaves image as null.
			default: break;
			}
			return image;
		}
		
		/**
		 * Maps a signed byte to 0 to 255. For example, -1 gives 255 and -128 gives 128.
		 */
		public static int byteToInt (byte inByte) {
			if (inByte >= 0) {
				return inByte;
			} else
				return(inByte + 256);
		}
		
}
