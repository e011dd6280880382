/*
 * Builds a chroma-key background map from an RGB image: the image is optionally cropped and
 * scaled, each pixel is converted to LAB, and a reference key colour is averaged over a sample
 * rectangle. map() then runs one of several segmentation paths chosen by an integer option
 * (scanline, local limits, first region, robust fitting, hybrid, or one constant colour), filling
 * the shared _imageList with a LAB background mask, an interpolated chroma image, a
 * green-foreground image and their binary forms, where INVALID_BGD marks pixels that are not
 * background. getMap() must run first because it sets the flag that getSubSrc(), getBgdMap() and
 * hasGreenClothes() check; getAlphaMask() reuses those images or recomputes them when its own
 * algorithm option differs. Logging and debug-image output read a static Debug36pix shared by
 * every instance, and the debug-taking constructors replace it. Static helpers convert between
 * RGB, LAB and binary masks and fit lightness against colour.
 */
package com.veldario.ips.chroma;

import evvazo.pxImageIO;
import com.veldario.ips.color.ColorSpaceFloat;
import com.veldario.ips.geom.GaussianFilter;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.image.pxImage;
import com.veldario.model.APP;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

public class ChromaKey
{
	/**
	 * Sentinel written into all three LAB channels of a mask pixel to mark it as not background;
	 * every test in this class compares against it with a tolerance of 1e-10, and most tests look
	 * only at channel 0.
	 */
	public static int INVALID_BGD = 1000;

    /**
     * Expects a directory path as the first argument; without one it logs an error and exits with
     * status 0. All processing happens inside the ChromaKey(String) constructor, so the created
     * object is not used afterwards.
     */
    public static void main(String [] args) 
    {
        if( args.length == 0 )
        {	
        	Log.LogScreen( String.format("Please specify directory name.\n") , Log.LOG_ERROR , debug.ChromaKey.logLevel);
        	System.exit(0);
        }

        ChromaKey chromaKey = new ChromaKey(args[0]);
    }
    
    
	/**
	 * Runs no reset, so _imageList and _alphaMaskOptions keep their null initialisers; map() and
	 * getMap() write into _imageList and therefore need an instance built by one of the other
	 * constructors.
	 */
	public ChromaKey(){}
    /**
     * Full-resolution source image that getMap() and getAlphaMask() pass to map().
     */
    RenderedImage _rendImFullSizeRgb = null;
	/**
	 * -1 means no scale has been supplied; the constructors that take a scale overwrite it.
	 */
	float _scale = (float)-1.;
	/**
	 * Algorithm option used by getMap(); getAlphaMask() compares it with _segmOptionsForAlphaMask
	 * to decide whether the stored images can be reused.
	 */
	int _segmOptions = -1;
	/**
	 * Starts equal to _segmOptions in every image-taking constructor, so getAlphaMask() reuses the
	 * getMap() result unless setSegmAlgoForAlphaMask() changes it.
	 */
	int _segmOptionsForAlphaMask = -1;
	Rectangle _recTarget = null;
	/**
	 * Holds every intermediate and result image; each map() call overwrites its fields, so getters
	 * return whatever the most recent map() produced.
	 */
	ImageTools.ImageList _imageList = null;
	AlphaMask.AlphaMaskOptions _alphaMaskOptions = null;
	/**
	 * Set to true only by getMap(); a map() call made from getAlphaMask() or the directory
	 * constructor leaves it unchanged.
	 */
	Boolean _segmentationDone = false;
	float _robustFitSigmaFac = (float)1.5; // only used for robust fitting algo.
	/**
	 * Static, so debug flags, output paths and log level are shared by all instances and by the
	 * static helpers.
	 */
	static Debug36pix debug = new Debug36pix();

	
    /***
     * 
     * @param rendImFullSizeRgb
     * @param scale 			if not 1. the image is cropped/scaled first 
     * @param segmOption
     * @param recTarget
     */
	public ChromaKey(
			RenderedImage rendImFullSizeRgb, 
			float scale, 
			int 		  segmOption,
			Rectangle 	  recTarget)
	{
		// Reset runs first because it also rebuilds the default alpha-mask options; the
		// assignments that follow then overwrite the reset fields.
		ResetStateVariables();
		this._rendImFullSizeRgb = rendImFullSizeRgb;
		this._scale 			= scale;
		this._segmOptions 		= segmOption;
		this._segmOptionsForAlphaMask = segmOption;
		this._recTarget    = recTarget;
		this._imageList    = new ImageTools.ImageList();
	}
	
	
    /***
     * 
     * @param pxImFullSizeRgb
     * @param scale 			if not 1. the image is cropped/scaled first 
     * @param segmOption
     * @param recTarget
     */
	public ChromaKey(
			pxImage pxImFullSizeRgb, 
			float scale, 
			int 		  segmOption,
			Rectangle 	  recTarget)
	{
		ResetStateVariables();
		// The pxImage is converted to a BufferedImage once, at construction; later changes to the
		// pxImage are not seen by map().
		this._rendImFullSizeRgb = pxImageIO.getAsBufferedImage(pxImFullSizeRgb);
		this._scale 			= scale;
		this._segmOptions 		= segmOption;
		this._segmOptionsForAlphaMask = segmOption;
		this._recTarget    = recTarget;
		this._imageList    = new ImageTools.ImageList();
	}
	
    /***
     * 
     * @param rendImFullSizeRgb
     * @param scale 			if not 1. the image is cropped/scaled first 
     * @param segmOption
     * @param recTarget
     * @param debug
     * 
     * Note This call is to used to specify debug object
     */
	public ChromaKey(
			RenderedImage rendImFullSizeRgb, 
			float scale, 
			int 		  segmOption,
			Rectangle 	  recTarget,
			Debug36pix    debug)
	{
		ResetStateVariables();
		this._rendImFullSizeRgb = rendImFullSizeRgb;
		this._scale 			= scale;
		this._segmOptions 		= segmOption;
		this._segmOptionsForAlphaMask = segmOption;
		this._recTarget    = recTarget;
		this._imageList    = new ImageTools.ImageList();
		// Assigning the static field changes the debug settings for every ChromaKey instance,
		// including ones built earlier.
		ChromaKey.debug = debug;
	}
    /***
     * 
     * @param pxImFullSizeRgb
     * @param scale 			if not 1. the image is cropped/scaled first 
     * @param segmOption
     * @param recTarget
     * @param debug
     * 
     * * Note This call is to used to specify debug object
     */
	public ChromaKey(
			pxImage pxImFullSizeRgb, 
			float scale, 
			int 		  segmOption,
			Rectangle 	  recTarget,
			Debug36pix    debug)
	{
		ResetStateVariables();
		this._rendImFullSizeRgb = pxImageIO.getAsBufferedImage(pxImFullSizeRgb);
		this._scale 			= scale;
		this._segmOptions 		= segmOption;
		this._segmOptionsForAlphaMask = segmOption;
		this._recTarget    = recTarget;
		this._imageList    = new ImageTools.ImageList();
		ChromaKey.debug = debug;
	}

	
	/**
	 * Puts every per-run field back to its unset value and clears the segmentation flag, so no
	 * result from an earlier configuration can be returned by the getters.
	 */
	private void ResetStateVariables()
	{
		this._rendImFullSizeRgb = null;
		this._scale				= (float)-1.;
		this._segmOptions 		= -1;
		this._segmOptionsForAlphaMask = -1;
		this._recTarget    = null;
		this._imageList    = null;
		this._segmentationDone = false;
		
		// Rebuilds default alpha-mask options; any options passed earlier through
		// setAlphaMaskOptions() are replaced, which is why that setter has to be called after
		// construction.
		SetAlphaMaskOptions();
	}
	
	/**
	 * Batch mode: processes every JPG file in the directory immediately, using a scale from
	 * getScale() and a fixed sample rectangle.
	 */
	public ChromaKey( String path )
	{
		// map() scales this rectangle and treats its x and y as a centre and its width and height
		// as half-extents; with scale 0.2 it becomes centre (30,30), half-size 10, so a 20 by 20
		// pixel area is sampled.
		Rectangle sampleCloseUpRectangle = new Rectangle(150, 150, 50 , 50);
		ResetStateVariables();
		this._imageList = new ImageTools.ImageList();
		// File.list() returns null when the path is not a readable directory, in which case no
		// image is processed.
		String fileList[] = new File(path).list();
		RenderedOp src = null;
        
		if( fileList != null )
		{
			for(int i=0; i<fileList.length; i++)
			{ 
	            // Upper-casing the name makes the extension match case-insensitive, so both
	            // "a.jpg" and "a.JPG" are processed.
	            if (fileList[i].toUpperCase().endsWith(".JPG")) 
	            {
	            	Log.LogScreen(String.format("------------------------------------------------\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
	            	Log.LogScreen(String.format("Doing image '%s'\n", fileList[i] ) , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);

	            	// JAI's "fileload" operation reads the image from the given path.
	            	src = JAI.create( "fileload" , path+File.separator+fileList[i] );    		
	        		String outFileName =  (debug.debugDir+File.separator+"ChromaKey"+File.separator+debug.srcImageName.toUpperCase()).replace(".JPG", "_SRC.BMP");

	        		String OUT_FILE_NAME = path+File.separator+"map"+File.separator+fileList[i].replace(".jpg",".JPG");

	      
	        		// This map() overload runs the hybrid option 4; the returned chroma map is
	        		// discarded and each file overwrites _imageList, so only the last file's
	        		// images remain on the object.
	        		map(src , getScale(src), false, sampleCloseUpRectangle, OUT_FILE_NAME);
	            }
			}
		}
	}
	
	
	/**
	 * Runs map() with the options given to the constructor and returns the LAB chroma image
	 * indexed [channel][x][y].
	 */
	public float[][][]  getMap()
	{
		map( _rendImFullSizeRgb , _scale , _segmOptions, _recTarget);
		// The flag is set only after map() has filled _imageList, so the getters that check it
		// never see a half-built result.
		_segmentationDone = true;
		return _imageList.imChromaLab;
	}

	
	/**
	 * Returns the RGB pixels of the cropped and scaled image used for segmentation, or null if
	 * getMap() has not run.
	 */
	public float[][][] getSubSrc()
	{
		if( _segmentationDone)
			return _imageList.imRGB;
		else
			return null;
	}
	
	/**
	 * Returns the binary background mask from the last map() run (1 where the pixel is background,
	 * 0 elsewhere), or null before getMap().
	 */
	public byte[][] getBgdMap()
	{
		if( _segmentationDone)
			return _imageList.imBgd;
		else
			return null;
	}

	/**
	 * Builds the alpha mask from the images stored by map(); it calls map() itself when getMap()
	 * has not run or the alpha-mask algorithm differs from the map algorithm.
	 */
	public float[][][] getAlphaMask()
	{
		Log.LogScreen( String.format("Generate Alpha mask with %s algo\n", APP.CHROMA_KEY_MAP[_segmOptionsForAlphaMask]), Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
		// A recomputation here overwrites every _imageList image, so after it getSubSrc() and
		// getBgdMap() return the alpha-mask algorithm's results, while _segmentationDone stays as
		// it was.
		if( !_segmentationDone || _segmOptionsForAlphaMask != _segmOptions)	
			map(  this._rendImFullSizeRgb , this._scale , this._segmOptionsForAlphaMask , this._recTarget );
		// Reads the LAB and RGB images, background and green-foreground masks and chroma image
		// together, so all of them must come from the same map() run.
		_imageList.imAlphaMask = AlphaMask.BuildAlphaMask(_imageList.imLAB, _imageList.imRGB, _imageList.imBgd, _imageList.imGreenFgd, _imageList.imChromaLab, _alphaMaskOptions);
		
		// Combines the alpha mask with the RGB image into the four-channel result that this method
		// returns.
		_imageList.imAlphaMask4Channels = AlphaMask.Generate4ChannelsImage(_imageList.imAlphaMask, _imageList.imRGB);
		// RGB alpha-mask image and four-channel BMP are written only when both debug flags are on;
		// the returned value is the same either way.
		if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_alphamask)
		{
			_imageList.imAlphaMaskRgb = AlphaMask.ConvertToRGBAlphaMask(_imageList.imAlphaMask,_imageList.imRGB);
			String fileName = debug.ChromaKey.path + "_ALPHA.BMP";
			Log.LogScreen( String.format("  Saving alpha mask (%s)...\n" , fileName ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
			Image_IO.saveArrayToImage( _imageList.imAlphaMaskRgb , fileName, "bmp" );
			
			String fileName4 = debug.ChromaKey.path + ".BMP";
			Log.LogScreen( String.format("  Saving alpha mask 4 channels (%s)...\n" , fileName4 ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
			Image_IO.saveArrayToBmp( _imageList.imAlphaMask4Channels , fileName4 );
		}
		return _imageList.imAlphaMask4Channels;
		
	}
	/***
	 * Selects the segmentation algorithm used when the alpha mask is built.
	 * If it differs from the map algorithm, the map is recomputed in getAlphaMask().
	 * 
	 * @param segmOption
	 */
	public void setSegmAlgoForAlphaMask(int segmOption)
	{
		// Takes effect on the next getAlphaMask() call; getMap() keeps using the option given to
		// the constructor.
		_segmOptionsForAlphaMask = segmOption;
	}
	
	/***
	 * This should be called BEFORE the map routine. It will have no effect if called after. 
	 * @param robustfitSigmaFac
	 */
	public void setRobustFitSigmaFac(float robustfitSigmaFac)
	{
		// Read only by the robust-fitting (3) and hybrid (4) branches of map().
		_robustFitSigmaFac = robustfitSigmaFac;
	}

	public void setAlphaMaskOptions(AlphaMask.AlphaMaskOptions alphaMaskOptions)
	{
		// Constructors reset these options, so a value set here persists until the object is
		// rebuilt; map() passes them to the green-foreground step and getAlphaMask() to
		// BuildAlphaMask.
		_alphaMaskOptions = alphaMaskOptions;
	}
	
	public Boolean setDebugLevel( int logLevel )
	{
		// Returns whatever Log.setLogLevel reports; the level set there is not stored on this
		// object.
		return Log.setLogLevel(logLevel);
	}
	/******************************************************************
	 *******************************************************************
	 ** Main map Interface 
	 *******************************************************************
	 ******************************************************************/
	public float[][][] map(RenderedImage rendImFullSizeRgb , float scale, boolean flag, Rectangle recTarget)
	{
		// Passes a null output name to the five-argument overload.
		return map(rendImFullSizeRgb , scale, flag, recTarget, null);
	}
	/******************************************************************
	 *******************************************************************
	 ** Main map Interface 
	 *******************************************************************
	 ***
	 * 
	 * @param rendImFullSizeRgb Input full resolution image
	 * @param scale scale < 1 to do operation at a lower resolution
	 * @param flag
	 * @param recTarget
	 * @param OUT_FILE_NAME
	 * @return
	 */
	public float[][][] map(RenderedImage rendImFullSizeRgb , float scale, boolean flag, Rectangle recTarget, String OUT_FILE_NAME)
	{
		// The flag and output name do not change the result: this overload always runs the hybrid
		// option 4 at the given scale and target.
		return map(rendImFullSizeRgb , scale, 4, recTarget);
	}
	/******************************************************************
	 *******************************************************************
	 ** Main map Interface  		ALTERNATIVE INTERFACE 
	 *******************************************************************
	 ***
	 * 
	 * @param rendImFullSizeRgb Input full resolution image
	 * @param scale scale < 1 to do operation at a lower resolution
	 * @param segmOption Specifies algorithme to use for segmentation
	 * @param recTarget
	 * @return
	 */
	public float[][][] map(RenderedImage rendImFullSizeRgb , float scale, int segmOption, Rectangle recTarget)
	{
		// Start time for the total duration logged just before the method returns.
		long start = System.currentTimeMillis();
		
		// Target size at the requested scale, rounded down before the adjustment below.
		int w = (int) Math.floor(rendImFullSizeRgb.getWidth() * scale);
		int h = (int) Math.floor(rendImFullSizeRgb.getHeight() * scale);
		// If image is big enough (and scale < 1.0) round up dimensions to avoid to smaller images in processing stage.			
		// This is required especially if scale is not exactly 1/(2^k).
		// ex :  if image dim = 400 and scale = 0.333  then w = floor(133.33) = 133 
		//  after crop  x,y,searchIncrement = 1/0.333 = 133.33  
		// This way no information at the edge is lost...
		if(( w/scale ) < rendImFullSizeRgb.getWidth() )
			w++;
		if(( h/scale ) < rendImFullSizeRgb.getHeight() )
			h++;
		// generate new image for chroma key map.
		RenderedImage rendImScaledRgb = rendImFullSizeRgb;

		if( scale != 1.0f )
		{	
			// The crop helper receives the rounded size; the processing arrays below are sized
			// from the image it returns, not from w and h.
			rendImScaledRgb = Canvas.cropForChromaKey( rendImFullSizeRgb, scale, w, h, 0.5f);
		}	
	
		// extract pixel valeus 
		w = rendImScaledRgb.getWidth();
		// Width and height are re-read so every array matches the scaled image exactly, whatever
		// size the crop produced.
		h = rendImScaledRgb.getHeight();
		// All images in _imageList use the layout [channel][x][y], so the first index is the
		// channel and the second the column.
		_imageList.imLAB 	= new float[ 3 ][ w ][ h ]; 
		_imageList.imRGB 	= new float[ 3 ][ w ][ h ];
		float[][][] imChromaRgb = null;
		float pixel[]  = null;
		// Reads bands 0, 1 and 2 of the scaled image as red, green and blue; the image must have
		// at least three bands.
		RandomIter iterator = RandomIterFactory.create( rendImScaledRgb , null );

		BufferedImage imgMap = null;
		WritableRaster raster = null;
		pixel = null;
			
		// Only the scanline branch writes into this raster, which is later blurred.
		imgMap = new BufferedImage( w , h , BufferedImage.TYPE_INT_RGB );
		raster = imgMap.getRaster();
	
		// use pixel ordering [L A B][index]
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();		
		// A separate converter is used for LAB-to-RGB so its stored result does not share state
		// with the LAB conversions made through cs.
		ColorSpaceFloat csRGB = new ColorSpaceFloat();
		csRGB.initialize();		

		for (int y = 0; y < h; y++) 
		{
			for (int x = 0; x < w; x++) 
			{

				// The converter keeps its result internally, so the getLlab/getAlab/getBlab reads
				// below must follow this call for the same pixel.
				cs.toLAB( iterator.getSample( x , y , 0 )  ,
                          iterator.getSample( x , y , 1 )  ,
                          iterator.getSample( x , y , 2 )  );	
				_imageList.imRGB[0][x][y] = iterator.getSample( x , y , 0 ) ;
				_imageList.imRGB[1][x][y] = iterator.getSample( x , y , 1 ) ;
				_imageList.imRGB[2][x][y] = iterator.getSample( x , y , 2 ) ;
				_imageList.imLAB[0][x][y] = cs.getLlab();
				_imageList.imLAB[1][x][y] = cs.getAlab();
				_imageList.imLAB[2][x][y] = cs.getBlab();
			}
		}
		// Writes the scaled RGB source as a BMP only when the debug flags allow it.
		if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_src)
		{
			String srcFileName = debug.ChromaKey.path + "_SRC.BMP";
			Image_IO.saveArrayToImage( _imageList.imRGB , srcFileName, "bmp" );
		}
		
		int count = 0;
		float sampleLlab = 0;
		float sampleAlab = 0;
		float sampleBlab = 0;
		float angle = 0;

        // A copy of the target is taken; recTarget must not be null, even for the scanline option.
        Rectangle rectTarget = new Rectangle(
        		recTarget.getX(),
        		recTarget.getY(),
        		recTarget.getWidth(),
        		recTarget.getHeight());

        Rectangle rectSample = null;
        // The scanline option samples around the top-left corner instead of the target.
        if( segmOption == 1 )
        {
        	// With no usable target size, the half-size is 100 pixels at full resolution scaled
        	// down; with scale 0.2 that is 20, so the in-image sample covers pixels 0 to 19 in
        	// both directions.
        	if( rectTarget.getWidth() > 0  &&  rectTarget.getHeight() > 0 )
        		rectSample = new Rectangle( 0 , 0 , rectTarget.getWidth() , rectTarget.getHeight());
        	else
            	rectSample = new Rectangle( 0 , 0 , (int)(100*scale) , (int)(100*scale));
        		
        }
        else
        {
        	// Other options move and resize the target into scaled-image coordinates;
        	// (150,150,50,50) at scale 0.2 becomes (30,30,10,10).
        	rectSample = new Rectangle( 
        			(int)(rectTarget.getX()*scale) , 
        			(int)(rectTarget.getY()*scale) , 
        			(int)(rectTarget.getWidth()*scale) , 
        			(int)(rectTarget.getHeight()*scale) );
        }
        Log.LogScreen( String.format("Sample area : %d, %d -> %d, %d, %d, %d \n",
        		rectSample.getX(), 
        		rectSample.getY(), 
        		rectSample.getX() - rectSample.getWidth(),
        		rectSample.getY() - rectSample.getHeight(),
        		rectSample.getX() + rectSample.getWidth(),
        		rectSample.getY() + rectSample.getHeight()) , Log.LOG_DEBUG , debug.ChromaKey.logLevel );

        // The sample spans from centre minus half-size up to, but not including, centre plus
        // half-size on each axis; with centre 30 and half-size 10 that is columns and rows 20 to
        // 39, 400 pixels in total.
        for (int y = rectSample.getY() - rectSample.getHeight(); y < (rectSample.getY() + rectSample.getHeight() ); y++) 
        {        
        	for (int x = rectSample.getX() - rectSample.getWidth(); x < (rectSample.getX() + rectSample.getWidth()); x++) 
        	{
        		// Sample pixels outside the image are skipped, so a target near an edge averages
        		// fewer pixels.
        		if( y >= 0 & x >= 0 & y < h & x < w)
        		{
        			count++;
        			sampleLlab += _imageList.imLAB[0][x][y];
        			sampleAlab += _imageList.imLAB[1][x][y];
        			sampleBlab += _imageList.imLAB[2][x][y];
        			angle += Math.atan2( _imageList.imLAB[1][x][y]  ,  _imageList.imLAB[2][x][y] );
        		}
        	}
        }
        // If no sample pixel falls inside the image, count stays 0 and these float divisions give
        // NaN.
        sampleLlab = sampleLlab / count;
        sampleAlab = sampleAlab / count;
        sampleBlab = sampleBlab / count;
        angle = angle / count;

        Log.LogScreen( String.format("Sample value : L= %f, A= %f, B= %f\n", sampleLlab , sampleAlab, sampleBlab ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);

        int startY = 0;
        int endY = 1;
        int dirY = 0;

        // Scanline algorithm: walks the image row by row, keeps a running estimate of the key
        // colour, and replaces pixels that do not look like background with that estimate.
        if( segmOption == 1 )
        {
        	Log.LogScreen( String.format("Generate ChromaKey Map using SCANLINE\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
    		// Marks the first row, which is always scanned left to right starting at column 0.
    		boolean skipFirstSample = true;
    		float tempThisSample[] = {0,0,0};
    		// Background mask starts as zeros and every pixel is written during the scan, either
    		// with source LAB or with INVALID_BGD.
    		_imageList.imBgdMaskLab = new float[3][w][h];
    		_imageList.imChromaLab = new float[3][w][h];

    		// copy original for temporary data
    		for (int y = 0; y < h; y++) 
    		{
    			for (int x = 0; x < w; x++) 
    			{
    		        // A working copy is needed because the scan reads neighbours from imChromaLab
    		        // while overwriting it, so neighbours already visited are seen with their
    		        // replaced values.
    		        _imageList.imChromaLab[0][x][y] = _imageList.imLAB[0][x][y];
    		        _imageList.imChromaLab[1][x][y] = _imageList.imLAB[1][x][y];
    		        _imageList.imChromaLab[2][x][y] = _imageList.imLAB[2][x][y];
    			}
    		}

    		for (int y = 0; y < h; y++) 
    		{
    			// alternate scan direction on every row
    			int dirX;
    			// Odd rows run right to left, making the scan a continuous zigzag so the running
    			// estimate is carried from the end of one row into the start of the next.
    			if( y % 2 == 1)
    				dirX = -1;
    			else
    				dirX = 1;
    			int startX;
    			int endX;

    			// On the first row y is 0, so dirX is 1 and endX becomes w, covering the whole
    			// row.
    			if( skipFirstSample )
    			{
    				startX = 0;
    				if( dirX > 0 )
    					endX = w - startX;
    				else
    					endX = startX;
  					
    				skipFirstSample = false;
    			}
    			else
    			{
    				if( dirX > 0 )
    					startX = 0;
    				else
    					startX = w-1;
    				// endX is a count of steps, so it is w in both directions; only the start
    				// column changes.
    				endX = w;
    			}
    			
    				
    			for (int xCntr = 0; xCntr < endX; xCntr++) 
    			{
    				// For a right-to-left row of width 100, startX is 99, so xCntr 0 to 99 gives x
    				// from 99 down to 0.
    				int x = startX + (xCntr*dirX);

    				int nbIndpDataPoints = 0;
    				int decayFactor = 0;
    				tempThisSample[0] = 0;
    				tempThisSample[1] = 0;
    				tempThisSample[2] = 0;
    				// A window of -1 to +1 in each direction gives a 3 by 3 neighbourhood of at
    				// most 9 pixels.
    				decayFactor = 1;

    				float pixelTotalWeight = 0;
    				for (int i = -decayFactor; i < decayFactor+1 ; i++) 
    				{
    					for (int j = -decayFactor; j < decayFactor+1; j++) 
	    				{
	    					// Neighbours outside the image are skipped, so edge and corner pixels
	    					// have 6 or 4 candidates.
	    					if( x+i > -1 && x+i < w && y+j > -1 && y+j < h )
	    					{
	    						float dLlab = sampleLlab - _imageList.imChromaLab[0][x+i][y+j];
	    						float dAlab = sampleAlab - _imageList.imChromaLab[1][x+i][y+j];
	    						float dBlab = sampleBlab - _imageList.imChromaLab[2][x+i][y+j];
	    						float deltaE2 = dLlab*dLlab + dAlab*dAlab + dBlab*dBlab;
	    						// Only neighbours within a squared LAB distance of 8 from the
	    						// current estimate count; exact matches below 0.000001 are left
	    						// out, which also keeps the weight below from being a division by
	    						// almost zero.
	    						if( deltaE2 < 8 && deltaE2 > 0.000001)
	    						{
	    							// The weight is the inverse squared distance raised to the
	    							// fourth power, so close colours dominate: distance² 1 gives
	    							// weight 1, distance² 2 gives 1/16.
	    							float pixelWeight = ( (float)Math.pow( 1/deltaE2 , 4 ) );
	    							for (int k = 0; k < 3; k++ )
	    								tempThisSample[k] += pixelWeight*_imageList.imChromaLab[k][x+i][y+j];
	    							pixelTotalWeight += pixelWeight;
        							nbIndpDataPoints++;
	    						}
	    					}
	    				}
    				}
    				// The weighted mean of the accepted neighbours becomes the new estimate and is
    				// carried on to the next pixel in scan order.
    				if( pixelTotalWeight > 0 )
    				{
	    				sampleLlab = tempThisSample[0] / pixelTotalWeight;
	    				sampleAlab = tempThisSample[1] / pixelTotalWeight;
	    				sampleBlab = tempThisSample[2] / pixelTotalWeight;
    				}
    				else
    				{
    					// no close neighbour: average the rows above
    					int fillSamples = 0;
    					// With no matching neighbour, the estimate is taken from the three rows
    					// above, seven columns wide, i.e. up to 21 pixels that have already been
    					// scanned.
    					decayFactor = 3;
    					float fillSampleToUse[] = {0,0,0};
    					for (int i = -decayFactor; i < decayFactor+1 ; i++) 
        				{
        					for (int j = -decayFactor; j < 0; j++) 
    	    				{
    	    					// Only rows above the current one and columns inside the image are
    	    					// used; on row 0 nothing qualifies.
    	    					if( y+j >= 0 & x+i >= 0 & x+i < w)
    	    					{
    	    						fillSamples++;
    								for (int k = 0; k < 3; k++ )
    									fillSampleToUse[k] += _imageList.imChromaLab[k][x+i][y+j];
    	    					}
    	    				}
        				}
    					// When no pixel qualifies, the estimate from the previous pixel stays
    					// unchanged.
    					if( fillSamples > 0 )
    					{
    						sampleLlab = fillSampleToUse[0] / fillSamples;
    						sampleAlab = fillSampleToUse[1] / fillSamples;
    						sampleBlab = fillSampleToUse[2] / fillSamples;
    					}
    				}
    				
        			// A pixel counts as background only when at least 8 of its at most 9
        			// neighbours matched; otherwise its chroma is the current estimate and it is
        			// flagged INVALID_BGD. Edge pixels, with at most 6 neighbours, always fall
        			// into this branch.
        			if( nbIndpDataPoints < 8 )
        			{
        			    _imageList.imChromaLab[0][x][y] = sampleLlab;
        			    _imageList.imChromaLab[1][x][y] = sampleAlab;
        			    _imageList.imChromaLab[2][x][y] = sampleBlab;

        			    // Generate background mask image (in LAB space); invalid pixels get INVALID_BGD
        			    _imageList.imBgdMaskLab[0][x][y] = INVALID_BGD;
        			    _imageList.imBgdMaskLab[1][x][y] = INVALID_BGD;
        			    _imageList.imBgdMaskLab[2][x][y] = INVALID_BGD;
        			}
        			else
        			{
        			    // Background pixels keep their source LAB values in the mask.
        			    _imageList.imBgdMaskLab[0][x][y] = _imageList.imLAB[0][x][y];
            		    _imageList.imBgdMaskLab[1][x][y] = _imageList.imLAB[1][x][y];
            		    _imageList.imBgdMaskLab[2][x][y] = _imageList.imLAB[2][x][y];
        			}

    	    	    // convert to rgb
    	    	    csRGB.toRGB( _imageList.imChromaLab[0][x][y], _imageList.imChromaLab[1][x][y] , _imageList.imChromaLab[2][x][y] );
    	            // The chroma map is also written as 8-bit RGB into imgMap so that it can be
    	            // blurred with a ConvolveOp. The values round-trip through RGB, so the LAB read
    	            // back below is quantised.
    	            raster.setSample(x, y, 0, csRGB.getRrgb() );
    	            raster.setSample(x, y, 1, csRGB.getGrgb() );
    	            raster.setSample(x, y, 2, csRGB.getBrgb() );
    			}
    		}
        
                
            System.out.println("Smoothing background mask.");
            int windowSize = 4;  
            // The blur works on the 8-bit RGB copy of the chroma map, since ConvolveOp operates on
            // BufferedImage data.
            Kernel gaussian = GaussianFilter.makeKernel( windowSize );
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // EDGE_NO_OP copies source pixels unchanged where the kernel would extend past the
            // image border, so a thin frame of the chroma map is not smoothed.
            ConvolveOp blur = new ConvolveOp( gaussian, ConvolveOp.EDGE_NO_OP, hints );
            BufferedImage chromaMapRgb = blur.createCompatibleDestImage( imgMap, imgMap.getColorModel() );
            blur.filter(imgMap, chromaMapRgb);   
         
            // The smoothed RGB image is read back and converted to LAB, replacing the unsmoothed
            // chroma values.
            RandomIter iteratorResult = RandomIterFactory.create( chromaMapRgb , null );

    		// Extract lab data
    		for (int y = 0; y < h; y++) 
    		{
    			for (int x = 0; x < w; x++) 
    			{
    				double Rsample = iteratorResult.getSample(x, y, 0);
    				double Gsample = iteratorResult.getSample(x, y, 1);
    				double Bsample = iteratorResult.getSample(x, y, 2);
    				
    				// Unsmoothed values are not kept: imChromaLab is rebuilt entirely from the
    				// blurred image.
    				cs.toLAB( iteratorResult.getSample( x , y , 0 )  ,
    						  iteratorResult.getSample( x , y , 1 )  ,
    						  iteratorResult.getSample( x , y , 2 )  );	
    				_imageList.imChromaLab[0][x][y] = cs.getLlab();
    				_imageList.imChromaLab[1][x][y] = cs.getAlab();
    				_imageList.imChromaLab[2][x][y] = cs.getBlab();
    				
    			}
    		}
    		
    		// For small invalid bgd holes, copy original LAB values 
    		_imageList.imBgdMaskLab = FillSmallBackgroundHoles( _imageList.imBgdMaskLab, _imageList.imChromaLab, _imageList.imLAB );
    		// The green-foreground image is built from the hole-filled mask, so filled holes are
    		// already background when it runs.
    		_imageList.imGreenFgdLab = AlphaMask.GenerateAlphaGreenFgdImage(_imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab, 5, _alphaMaskOptions);
    		// Binary images must follow hole filling, so background holes that were filled count
    		// as background (1) in imBgd.
    		_imageList.imBgd = GenerateBinaryImage(_imageList.imBgdMaskLab);
    		_imageList.imGreenFgd = GenerateBinaryImage(_imageList.imGreenFgdLab);
    		
			// All saves below only write debug files and leave the returned chroma image
			// unchanged.
			if( debug.ChromaKey.saveDebugImages )
			{
        		Log.LogScreen( String.format("  Saving debug images...\n" ) ,
        				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
				if( _imageList.imBgdMaskLab != null && debug.ChromaKey.save_mask )
				{	
    	    		_imageList.imBgdMaskRgb = ConvertLABtoRGB(_imageList.imBgdMaskLab);
    				String fileName = debug.ChromaKey.path + "_BGDMASK" + debug.settings + "." + debug.format;
        			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
				}
				if( _imageList.imChromaLab != null && debug.ChromaKey.save_chroma )
				{	
	        		_imageList.imChromaRgb = ConvertLABtoRGB(_imageList.imChromaLab);
					String fileName = debug.ChromaKey.path + "_CHROMA" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imChromaRgb , fileName, "BMP" );
				}
				if( debug.ChromaKey.save_green_fgd )
				{
    				// When green-foreground saving is enabled, imGreenFgdLab is replaced with
    				// GenerateGreenFgdImage's output after imGreenFgd has already been derived
    				// from the AlphaMask version.
    				_imageList.imGreenFgdLab = GenerateGreenFgdImage(_imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab, _imageList.imChromaLab);
    				_imageList.imGreenFgdRgb = ConvertLABtoRGB(_imageList.imGreenFgdLab);
					String fileName = debug.ChromaKey.path + "_GREEN_FGD" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage(_imageList.imGreenFgdRgb , fileName , "bmp");
				}

        		Log.LogScreen( "  Debug images saved\n" , 
       				Log.LOG_DEBUG , debug.ChromaKey.logLevel );
    		}
        }
        else if( segmOption == 2 || segmOption == 6 /*FIRST REGION*/ )
        {
         	// Options 2 and 6 share one path; option 6 sets the first-region flag for the
         	// segmentation call and adds an erosion of the mask.
         	long segTimeStart = System.currentTimeMillis();
         	boolean firstRegion = ( segmOption == 6 );
         	if( firstRegion )
         		Log.LogScreen( String.format("Generate ChromaKey Map using LOCAL LIMITS (First Region)\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
         	else
         		Log.LogScreen( String.format("Generate ChromaKey Map using LOCAL LIMITS\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);

       		// Returns a LAB background mask in which non-background pixels hold INVALID_BGD;
       		// rectSample supplies the key-colour sample area.
       		_imageList.imBgdMaskLab = ChromaKeyMapLocalLimits.SegmentBackgroundWithLocalCriteria( _imageList.imLAB, rectSample, 1.0f, 10, 0, firstRegion, debug);
       		if( firstRegion)
       		{
       			// Each channel is eroded separately with INVALID_BGD as the morphology value, so
       			// all three channels are changed the same way and stay consistent.
       			_imageList.imBgdMaskLab[0] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[0], 3, ImageTools.BINARYMORPH, INVALID_BGD);
       			_imageList.imBgdMaskLab[1] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[1], 3, ImageTools.BINARYMORPH, INVALID_BGD);
       			_imageList.imBgdMaskLab[2] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[2], 3, ImageTools.BINARYMORPH, INVALID_BGD);
       		}
			if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_maskbefore)
			{
	    		_imageList.imBgdMaskRgb = ConvertLABtoRGB( _imageList.imBgdMaskLab);
				String fileName = debug.ChromaKey.path + "_MASKBEFORE" + debug.settings + "." + debug.format;
    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
			}

       		long segTimeEnd = System.currentTimeMillis();
 
       		Log.LogScreen( String.format("  Background/Foreground Segmentation : %d msec\n", segTimeEnd - segTimeStart ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
       		
       		/***
       		 *  Fill holes with interpolation !!!
       		 */
			_imageList.imChromaLab = null;
			// The chroma image is rebuilt from the mask and source LAB; the hole filling below
			// needs it, because it writes source values into it.
			_imageList.imChromaLab = ChromaKeyMapLocalLimits.FillHolesWithInterpolation( _imageList.imBgdMaskLab, _imageList.imLAB, 5, debug);
       		// Runs after interpolation so that filled holes get their source LAB values in both
       		// the mask and the chroma image.
       		_imageList.imBgdMaskLab = FillSmallBackgroundHoles( _imageList.imBgdMaskLab, _imageList.imChromaLab, _imageList.imLAB );
       		// Reads the hole-filled mask, so the green-foreground test excludes holes already
       		// reclassified as background.
       		_imageList.imGreenFgdLab = AlphaMask.GenerateAlphaGreenFgdImage( _imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab , 3, _alphaMaskOptions);
       		_imageList.imBgd = GenerateBinaryImage(_imageList.imBgdMaskLab);
       		_imageList.imGreenFgd = GenerateBinaryImage(_imageList.imGreenFgdLab);
       		
        	// Save the images Debug purpose 
 			if( debug.ChromaKey.saveDebugImages)
			{
				if( _imageList.imBgdMaskLab != null && debug.ChromaKey.save_mask )
				{	
	        		_imageList.imBgdMaskRgb = ConvertLABtoRGB(_imageList.imBgdMaskLab);
					String fileName = debug.ChromaKey.path + "_BGMASK" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
				}
				if( _imageList.imChromaLab != null && debug.ChromaKey.save_chroma )
				{	
	        		_imageList.imChromaRgb = ConvertLABtoRGB(_imageList.imChromaLab);
					String fileName = debug.ChromaKey.path + "_CHROMA" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imChromaRgb , fileName, "BMP" );
				}
				if( debug.ChromaKey.save_green_fgd )
				{
    				_imageList.imGreenFgdLab = GenerateGreenFgdImage(_imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab, _imageList.imChromaLab);
    				_imageList.imGreenFgdRgb = ConvertLABtoRGB(_imageList.imGreenFgdLab);
					String fileName = debug.ChromaKey.path + "_GREEN_FGD" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage(_imageList.imGreenFgdRgb , fileName , "bmp");
				}
			}
        }
        else if( segmOption == 3 )
        {
        	Log.LogScreen( String.format("Generate ChromaKey Map using ROBUST FITTING\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
        	// Smaller images get a smaller odd window, kept between 7 and 15; with min(w,h) = 150:
        	// floor(0.0333·150 + 0.333) = 5, so 2·5+1 = 11.
        	int predictionWindowSize = 15;
        	if( Math.min(w,h) < 200 )
        		predictionWindowSize = Math.max( Math.min( (2*(int)Math.floor( 0.0333f * Math.min(w,h) + 0.333f )+1) , 15 ), 7);
        	// Single-element array through which the fitting call can report an iteration count.
        	int[] nbIter = new int[1];
        	long segTimeStart = System.currentTimeMillis();

			_imageList.imRGB = new float[3][w][h];

			for (int y = 0; y < h; y++) 
			{
				for (int x = 0; x < w; x++) 
				{
		            	_imageList.imRGB[0][x][y] = iterator.getSample( x , y , 0 ) ;
		            	_imageList.imRGB[1][x][y] = iterator.getSample( x , y , 1 ) ;
		            	_imageList.imRGB[2][x][y] = iterator.getSample( x , y , 2 ) ;
				}
			}
			Log.LogScreen( String.format("Using robust fitting with sigma factor = %.2f\n", _robustFitSigmaFac ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
			// Without a seed mask or chroma image (the null arguments), the fit starts only from
			// the sample rectangle and the sigma factor.
			float[][] bgdEstimate = ChromaKeyMapRobustFit.GreenBackgroundSegmentation( 
    																  _imageList.imRGB, 
    																  _imageList.imLAB, 
    																  null, 
    																  null, 
    																  predictionWindowSize, 
    																  null,
    																  null, 
    																  nbIter,
    																  rectSample, 
    																  _robustFitSigmaFac,
        														      debug);
			
        	if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_robust_bgd)
             		Image_IO.saveArrayToImage(  bgdEstimate , debug.ChromaKey.path + "_ROBUST_BGD" + debug.settings + "." + debug.format , "BMP");
			
        	//----------------------------------
        	// TODO - change return for a mask ?
        	// only handles LAB mask atm
        	//----------------------------------
        	_imageList.imBgdMaskLab = ChromaKeyMapRobustFit.RobustBgdToBgdMask(bgdEstimate, _imageList.imLAB);
    		if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_maskbefore)
    		{
    			_imageList.imBgdMaskRgb = ConvertLABtoRGB( _imageList.imBgdMaskLab );
				String fileName = debug.ChromaKey.path + "_MASKBEFORE" + debug.settings + "." + debug.format;
    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
    		}
	       	long segTimeEnd = System.currentTimeMillis();           	
        	Log.LogScreen( String.format("  Background/Foreground Segmentation : %d msec\n", segTimeEnd - segTimeStart ) , 
           				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
        					
    		_imageList.imChromaLab = null;
    		// Chroma is interpolated from the mask produced by robust fitting, before small holes
    		// are filled.
    		_imageList.imChromaLab = ChromaKeyMapLocalLimits.FillHolesWithInterpolation( _imageList.imBgdMaskLab, _imageList.imLAB, 0, debug);
       		_imageList.imBgdMaskLab = FillSmallBackgroundHoles( _imageList.imBgdMaskLab, _imageList.imChromaLab, _imageList.imLAB );
       		_imageList.imGreenFgdLab = AlphaMask.GenerateAlphaGreenFgdImage( _imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab , 3, _alphaMaskOptions);
       		_imageList.imBgd = GenerateBinaryImage(_imageList.imBgdMaskLab);
       		_imageList.imGreenFgd = GenerateBinaryImage(_imageList.imGreenFgdLab);
       		
			// Save the images Debug purpose 
			if( debug.ChromaKey.saveDebugImages)
			{
				if( debug.ChromaKey.save_bgd_fgd )
				{	
					// This branch writes background and foreground images under the debug
					// directory's ChromaKey folder with an upper-cased source name.
					Image_IO.saveBackgroundForegroundImages( _imageList.imLAB, _imageList.imBgdMaskLab, debug.debugDir+File.separator+"ChromaKey"+File.separator , debug.srcImageName.toUpperCase() );
				}
				if( _imageList.imBgdMaskLab != null && debug.ChromaKey.save_mask )
				{	
	        		_imageList.imBgdMaskRgb = ConvertLABtoRGB(_imageList.imBgdMaskLab);
					String fileName = debug.ChromaKey.path + "_BGD_MASK" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
				}
				if( _imageList.imChromaLab != null && debug.ChromaKey.save_chroma )
				{	
	        		_imageList.imChromaRgb = ConvertLABtoRGB(_imageList.imChromaLab);
					String fileName = debug.ChromaKey.path + "_CHROMA" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imChromaRgb , fileName, "BMP" );
				}
				if( debug.ChromaKey.save_green_fgd )
				{
    				_imageList.imGreenFgdLab = GenerateGreenFgdImage(_imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab, _imageList.imChromaLab);
    				_imageList.imGreenFgdRgb = ConvertLABtoRGB(_imageList.imGreenFgdLab);
					String fileName = debug.ChromaKey.path + "_GREEN_FGD" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage(_imageList.imGreenFgdRgb , fileName , "bmp");
				}
			}
        }
        
        else if( segmOption == 4 )
        {
        	// Hybrid algorithm: a first-region segmentation seeds robust fitting, and the refined
        	// mask is then interpolated into the final chroma image.
        	Log.LogScreen( String.format("Generate ChromaKey Map using HYBRID algo.\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel);
        	int predictionWindowSize = 15;
        	if( Math.min(w,h) < 200 )
        		predictionWindowSize = Math.max( Math.min( (2*(int)Math.floor( 0.0333f * Math.min(w,h) + 0.333f )+1) , 15 ), 7);
        	int[] nbIter = new int[1];
        	long segTimeStart = System.currentTimeMillis();

			_imageList.imRGB = new float[3][w][h];
			for (int y = 0; y < h; y++) 
			{
				for (int x = 0; x < w; x++) 
				{
		            	_imageList.imRGB[0][x][y] = iterator.getSample( x , y , 0 ) ;
		            	_imageList.imRGB[1][x][y] = iterator.getSample( x , y , 1 ) ;
		            	_imageList.imRGB[2][x][y] = iterator.getSample( x , y , 2 ) ;
				}
			}
        		
			
    		// First-region segmentation with its own sample tolerances; its mask is only a seed
    		// for the fit below.
    		_imageList.imBgdMaskLab = ChromaKeyMapLocalLimits.SegmentBackgroundWithLocalCriteria(_imageList.imLAB, rectSample, 1.5f, 5, 2, true, debug);
    		// No chroma image exists yet, so null is passed and only the mask's small holes are
    		// filled.
    		_imageList.imBgdMaskLab = FillSmallBackgroundHoles( _imageList.imBgdMaskLab, null, _imageList.imLAB );
			// Erosion applies after hole filling, so the seed mask shrinks away from region
			// borders.
			_imageList.imBgdMaskLab[0] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[0], 3, ImageTools.BINARYMORPH, INVALID_BGD);
			_imageList.imBgdMaskLab[1] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[1], 3, ImageTools.BINARYMORPH, INVALID_BGD);
			_imageList.imBgdMaskLab[2] = ImageTools.ErodeImage( _imageList.imBgdMaskLab[2], 3, ImageTools.BINARYMORPH, INVALID_BGD);
			
			if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_firstregion)
			{
	    		_imageList.imBgdMaskRgb = ConvertLABtoRGB( _imageList.imBgdMaskLab);
				String fileName = debug.ChromaKey.path + "_FIRSTREGION" + debug.settings + "." + debug.format;
    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, debug.format );
			}

			// FIRST REGION DONE. Now refine green image using robust fitting
    		_imageList.imChromaLab = null;
			// This interpolated chroma image is the starting point passed to the robust fit.
			_imageList.imChromaLab = ChromaKeyMapLocalLimits.FillHolesWithInterpolation( _imageList.imBgdMaskLab, _imageList.imLAB, 0, debug);

    		// The robust fit takes the seed mask as bytes, converted from the LAB mask.
    		byte[][]   robustBgdMask = ChromaKeyMapRobustFit.BgdMaskToRobustBgd(_imageList.imBgdMaskLab);
			Log.LogScreen( String.format("Using robust fitting with sigma factor = %.2f\n",_robustFitSigmaFac ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
			// Unlike option 3, this call receives the seed mask and the interpolated chroma.
			float[][] bgdEstimate = ChromaKeyMapRobustFit.GreenBackgroundSegmentation( 
														    _imageList.imRGB, 
														    _imageList.imLAB, 
														    robustBgdMask, 
														    _imageList.imChromaLab, 
														    predictionWindowSize, 
														    null,
														    null,
														    nbIter,
														    rectSample, 
														    _robustFitSigmaFac,
														    debug);
			
        	if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_robust_bgd)
             		Image_IO.saveArrayToImage(  bgdEstimate , debug.ChromaKey.path + "_ROBUST_BGD" + debug.settings + "." + debug.format , "BMP");
			
        	//----------------------------------
        	// TODO - change return for a mask ?
        	// only handles LAB image atm
        	//----------------------------------
        	_imageList.imBgdMaskLab = ChromaKeyMapRobustFit.RobustBgdToBgdMask(bgdEstimate, _imageList.imLAB);
    		if( debug.ChromaKey.saveDebugImages && debug.ChromaKey.save_maskbefore)
    		{
    			_imageList.imBgdMaskRgb = ConvertLABtoRGB( _imageList.imBgdMaskLab );
				String fileName = debug.ChromaKey.path + "_MASKBEFORE" + debug.settings + "." + debug.format;
    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
    		}
	       	long segTimeEnd = System.currentTimeMillis();           	
        	Log.LogScreen( String.format("  Background/Foreground Segmentation : %d msec\n", segTimeEnd - segTimeStart ) , 
           				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
        	
        	_imageList.imGreenFgdLab = null;
			// Chroma is interpolated a second time, now from the refined mask, replacing the seed
			// chroma.
			_imageList.imChromaLab = ChromaKeyMapLocalLimits.FillHolesWithInterpolation( _imageList.imBgdMaskLab, _imageList.imLAB, 0, debug);
       		// Small holes are filled after the second interpolation so their source values reach
       		// the final chroma image.
       		_imageList.imBgdMaskLab = FillSmallBackgroundHoles( _imageList.imBgdMaskLab, _imageList.imChromaLab, _imageList.imLAB );
       		_imageList.imGreenFgdLab = AlphaMask.GenerateAlphaGreenFgdImage( _imageList.imLAB, _imageList.imRGB, _imageList.imBgdMaskLab , 3, _alphaMaskOptions);
       		_imageList.imBgd = GenerateBinaryImage(_imageList.imBgdMaskLab);
       		_imageList.imGreenFgd = GenerateBinaryImage(_imageList.imGreenFgdLab);
       		
			
			// Save the images Debug purpose 
			if( debug.ChromaKey.saveDebugImages)
			{
        		Log.LogScreen( String.format("  Saving debug images...\n" ) ,
        				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
				if( debug.ChromaKey.save_bgd_fgd )
				{
             		Log.LogScreen( String.format("  Saving background and foreground images...\n" ) ,
                				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
					// Here the background and foreground images go straight to the debug directory
					// with the name unchanged.
					Image_IO.saveBackgroundForegroundImages( _imageList.imLAB, _imageList.imBgdMaskLab, debug.debugDir, debug.srcImageName  );
				}
				if( _imageList.imBgdMaskLab != null && debug.ChromaKey.save_mask )
				{	
             		Log.LogScreen( String.format("  Saving background mask...\n" ) ,
                				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
	        		_imageList.imBgdMaskRgb = ConvertLABtoRGB(_imageList.imBgdMaskLab);
					String fileName = debug.ChromaKey.path + "_BGDMASK" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imBgdMaskRgb , fileName, "bmp" );
				}
				if( _imageList.imChromaLab != null && debug.ChromaKey.save_chroma )
				{	
             		Log.LogScreen( String.format("  Saving chromakey map...\n" ) ,
               				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
	        		_imageList.imChromaRgb = ConvertLABtoRGB(_imageList.imChromaLab);
					String fileName = debug.ChromaKey.path + "_CHROMA" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage( _imageList.imChromaRgb , fileName, "BMP" );
				}
				if( debug.ChromaKey.save_green_fgd )
				{
             		Log.LogScreen( String.format("  Saving green foreground...\n" ) ,
               				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
    				// Unlike the other branches, the saved green-foreground image is the AlphaMask
    				// version used for imGreenFgd.
    				_imageList.imGreenFgdRgb = ConvertLABtoRGB(_imageList.imGreenFgdLab);
					String fileName = debug.ChromaKey.path + "_GREEN_FGD" + debug.settings + "." + debug.format;
	    			Image_IO.saveArrayToImage(_imageList.imGreenFgdRgb , fileName , debug.format);
				}
        		Log.LogScreen( "  Debug images saved\n" , 
           				Log.LOG_DEBUG , debug.ChromaKey.logLevel);
			}
			 
        }
        else
        {
        	// Any other option uses one constant chroma colour, the mean LAB of the sample area.
        	Log.LogScreen( String.format("Generate ChromaKey Map using 'average constant background.\n") , Log.LOG_DEFAULT , debug.ChromaKey.logLevel );
			// This branch sets only imChromaLab; the mask and green-foreground images keep
			// whatever an earlier call left, or stay null.
			_imageList.imChromaLab = new float[3][w][h];
        	for (int y = 0; y < h; y++)
        	{
        		for (int x = 0; x < w; x++) 
        		{
        	        _imageList.imChromaLab[0][x][y] = sampleLlab;
        	        _imageList.imChromaLab[1][x][y] = sampleAlab;
        	        _imageList.imChromaLab[2][x][y] = sampleBlab;
        		}
        	}
        }
        Log.LogScreen( String.format("Produced ChromaKey in : %d ms\n", System.currentTimeMillis() - start ) , Log.LOG_DEBUG , debug.ChromaKey.logLevel);
        // The same array stays stored in _imageList, so callers that modify it change the stored
        // chroma image.
        return _imageList.imChromaLab;
	}
	

	/***
	 * @return AlphaMaskOptions
	 ***/
	private AlphaMask.AlphaMaskOptions SetAlphaMaskOptions()
	{
		// A new options object is built on every call and stored in the field as well as returned,
		// so each reset fully discards the previous options.
		_alphaMaskOptions = new AlphaMask.AlphaMaskOptions();
		_alphaMaskOptions.UseBgdData = false;
		_alphaMaskOptions.UseNeighborData = false;
		_alphaMaskOptions.UseClotheModel = true;
		_alphaMaskOptions.UseLocalLABMinMax = false;
		_alphaMaskOptions.UseBgdDist         = true;
		_alphaMaskOptions.DataRelToChromakey = false;
		_alphaMaskOptions.UseLocalLinearData = false;
		_alphaMaskOptions.PostProcMinFillRegion = 10;
		_alphaMaskOptions.LocalLinearFitWinSize = 7;
		_alphaMaskOptions.PostProcTrimDist = (float)5.0;
		_alphaMaskOptions.PostProcCloseIter = 0;
		_alphaMaskOptions.PostProcOpenIter = 0;
		_alphaMaskOptions.GreenFgdAlphaTh =  (float)0.7;
		_alphaMaskOptions.UseHairImage = false;

		_alphaMaskOptions.UseLLF_stdA = true;
		_alphaMaskOptions.UseLLF_stdB = true;
		
		_alphaMaskOptions.UseLLF_slopeA = true;
		_alphaMaskOptions.UseLLF_slopeB = true;
		_alphaMaskOptions.UseLLF_offsetA= true;
		_alphaMaskOptions.UseLLF_offsetB = true;
		
		_alphaMaskOptions.UseLLF_chromaKeyErrA = true;
		_alphaMaskOptions.UseLLF_chromaKeyErrB = true;
		
		_alphaMaskOptions.UseLLF_diffMaxLtoChromaL = true;
		_alphaMaskOptions.UseLLF_comHistLpercent = true;
		return _alphaMaskOptions;		
	}
	
	
	/**
	 * Holes whose labelled region has fewer pixels than this are reclassified as background.
	 */
	private int MAX_HOLE_SIZE = 500;

	
	/**
	 * Fills invalid background holes smaller than MAX_HOLE_SIZE with the source LAB values
	 * (also in the chroma image if given).
	 * 
	 * @param bgdMask LAB background mask, invalid pixels set to INVALID_BGD
	 * @param imChroma chroma image, may be null
	 * @param imSrcLab source LAB image
	 * @return the updated background mask
	 */
    private float[][][] FillSmallBackgroundHoles( 
			   							float[][][] bgdMask, 
			   							float[][][] imChroma,
			   							float[][][] imSrcLab)
    {

		// N is the width (x) and M the height (y), following the [channel][x][y] layout.
		int N = bgdMask[0].length;
		int M = bgdMask[0][0].length;
		
    	// get all holes and fill all below a threshold size with LAB values 
		byte[][] invalidBackground = new byte[N][M];
    	for( int i = 0; i < N; i++)
   		{
   			for( int j = 0; j < M; j++)
   			{
   				// Only channel 0 is tested to spot INVALID_BGD pixels.
   				if( Math.abs(bgdMask[0][i][j] - INVALID_BGD ) < 1e-10)
    				invalidBackground[i][j] = 1;
   				else
   					invalidBackground[i][j] = 0;
   			}
   	   	}

    	// Dilate first to group regions together.
 		byte[][] dilRegions;
 		// Labelling runs on the dilated image, so a hole's size includes the dilated margin and
 		// nearby holes merge into one region.
 		dilRegions = ImageTools.DilateImage(invalidBackground, 5, ImageTools.BINARYMORPH ,0);
 		int[][]   regionLabels  = new int[N][M];
		int[]     nbRegionFound = new int[1];
  		// regionLabels receives each pixel's label, which indexes into the returned regions array.
  		BlobAnalysis.Region[] regions = BlobAnalysis.FindRegions( dilRegions , regionLabels , nbRegionFound , 0);
    	for( int i = 0; i < N; i++)
   		{
   			for( int j = 0; j < M; j++)
   			{
   				// Both conditions are needed: a pixel must itself be INVALID_BGD, and its dilated
   				// region must be small; a 10 by 10 hole that grows into a 400-pixel region is
   				// filled, a region of 600 pixels is not.
   				if( Math.abs(bgdMask[0][i][j]  - INVALID_BGD ) < 1e-10
   						&& regions[regionLabels[i][j]].size < MAX_HOLE_SIZE)
   				{
  					bgdMask[0][i][j] = imSrcLab[0][i][j];
    				bgdMask[1][i][j] = imSrcLab[1][i][j];
    				bgdMask[2][i][j] = imSrcLab[2][i][j];
    				if( imChroma != null)
        			{
        				imChroma[0][i][j] = imSrcLab[0][i][j];
        				imChroma[1][i][j] = imSrcLab[1][i][j];
        				imChroma[2][i][j] = imSrcLab[2][i][j];
        			}   					
   				}
   			}
   		}
    	// The mask is updated in place and also returned; callers reassign it to the same field.
    	return bgdMask;
    }
    
    
    /***
     * 
     * @param imChromaLab
     * @param alphaMask
     */
    float[][][] ApplyAlphaMask( float[][][] imChromaLab, float[][] alphaMask )
    {
    	// M is the width and N the height here, in [channel][x][y] layout.
    	int M = imChromaLab[0].length;
    	int N = imChromaLab[0][0].length;
    	float alphaMultFac = 1;
    	float[][][] imChromaAlphaMaskRgb = new float[3][M][N];
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();
		
        for( int i = 0; i < M; i++)
        {
            for( int j = 0; j < N; j++)
            {
            	alphaMultFac = 1;
            	// Pixels with alpha below 51 become black; 50 is blacked out, 51 keeps its colour.
            	if( alphaMask[i][j] < 51  /*softshadow (frontiere bgd/chair) */) 
            		alphaMultFac = 0;
            	cs.toRGB(imChromaLab[0][i][j] , imChromaLab[1][i][j] , imChromaLab[2][i][j] );
            	// The int cast truncates the RGB value before storing it in the float array, so
            	// 127.9 becomes 127.
            	imChromaAlphaMaskRgb[0][i][j] = (int) (alphaMultFac * cs.getRrgb());
            	imChromaAlphaMaskRgb[1][i][j] = (int) (alphaMultFac * cs.getGrgb());
            	imChromaAlphaMaskRgb[2][i][j] = (int) (alphaMultFac * cs.getBrgb());
            }
        }
		return imChromaAlphaMaskRgb;
    }


	/**
	 * Width of one lightness histogram bin in LAB L units.
	 */
	static float LIGHT_HIST_STEP = 3;
	/**
	 * Number of bins available: round(100 / 3) = 33.
	 */
	static int LIGHT_HIST_SIZE = Math.round( 100/LIGHT_HIST_STEP );
	/**
	 * A bin must hold more than this many points to give a fit point.
	 */
	static float LIGHT_MIN_NBPTS_HIST = 500; 
	
	
    /**
     * Fits a line through the per-bin means of an L-lab histogram.
     * 
     * @return the fit, or null if the slope is zero
     */
    public static float[] FitLightVersusColor(float[] L, float[] X, int M)
    {
    	float[] slopeAndOffset = new float[2];
    	// minL and maxL are taken over the first M entries only, so L and X must have at least M
    	// elements.
    	float minL = L[0];
    	float maxL = L[0];

    	for (int i=0; i < M ; i++)
    	{
			minL = Math.min( minL, L[i] );
			maxL = Math.max( maxL, L[i] );
    	}
    	
		// The L range is split into a whole number of bins close to 3 units wide; L from 20 to 80
		// gives round(60/3) = 20 bins of width 3, L from 20 to 30 gives round(3.33) = 3 bins of
		// width 3.33.
		float deltaL = (maxL - minL) / Math.round( (maxL - minL) / LIGHT_HIST_STEP );
		float[] llfX   = new float[LIGHT_HIST_SIZE];
		float[] llfY   = new float[LIGHT_HIST_SIZE];
		int[] nbPtsLab = new int[LIGHT_HIST_SIZE];

		// For all points in this neighborhood compute L-lab histogram.
		for (int i=0; i < M ; i++)
		{
			// Bin index from the distance above minL; in the 20–80 example L = 50 goes to bin
			// floor(30/3) = 10, and the maximum L lands on index 20.
			int binNum = (int)Math.floor( (L[i] - minL) / deltaL );
			llfX[binNum] += L[i];
			llfY[binNum] += X[i];
			nbPtsLab[binNum]++;
    	}			

		int fitDataSize = 0;
		float[] xHistFit = new float[LIGHT_HIST_SIZE];
		float[] yHistFit = new float[LIGHT_HIST_SIZE];
		for (int i=0; i < LIGHT_HIST_SIZE ; i++)
		{
			// Sparse bins are dropped and the kept bins' mean L and mean X become consecutive fit
			// points.
			if( nbPtsLab[i] > LIGHT_MIN_NBPTS_HIST)
			{
				xHistFit[fitDataSize] = llfX[i] / nbPtsLab[i]; 
				yHistFit[fitDataSize] = llfY[i] / nbPtsLab[i];
				fitDataSize++;
			}
		}
    	// Element 0 of the returned array is treated as the slope by the check that follows.
    	float[] slopeAndOffsetTmp = LinearAlgebra.Fit2DLine(xHistFit, yHistFit, fitDataSize, null);
    	// Null is returned for a slope of practically zero, so callers must handle a missing fit.
    	if( Math.abs( slopeAndOffsetTmp[0]) < 0.0000000001 && Math.abs( slopeAndOffsetTmp[0]) < 0.0000000001 )
    			return null;
    	else
    		return slopeAndOffsetTmp;
    }


    /**
     * Lightness level to which ConvertLABusingMapping projects each pixel's a and b.
     */
    private static float CONVERT_TARGET_L = (float)50.0;
    /**
     * Shifts a and b along the fitted slopes as if each pixel had L = 50: with L = 70, a = -40 and
     * slope 0.2, the new a is -40 + (50-70)·0.2 = -44. L itself is unchanged.
     */
    public static void ConvertLABusingMapping( float[][][] imChromaLab ,  float[] slopeA , float[] slopeB , String fileName)
    {
	 	int w = imChromaLab[0].length;
	 	int h = imChromaLab[0][0].length;
	 	float[][][] imCorrectedChromaLab = new float[3][w][h];

	 	for (int x=0; x < w; x++) 
		{
			for (int y=0; y < h; y++) 
			{
				// y = mx + offset.
				float aNewLab = imChromaLab[1][x][y] + ( CONVERT_TARGET_L - imChromaLab[0][x][y])*slopeA[0];
				float bNewLab = imChromaLab[2][x][y] + ( CONVERT_TARGET_L - imChromaLab[0][x][y])*slopeB[0];

				imCorrectedChromaLab[0][x][y] = imChromaLab[0][x][y];
				imCorrectedChromaLab[1][x][y] = aNewLab;
				imCorrectedChromaLab[2][x][y] = bNewLab;
			} 
		} 
		// The corrected image is only written to the given BMP file; nothing is returned and the
		// input array is not modified.
		Image_IO.saveArrayToImage( ConvertLABtoRGB(imCorrectedChromaLab) , fileName, "bmp" );
    }

    /**
     * 
     * @param bgdLAB
     * @return 0 where all three channels are INVALID_BGD, 1 elsewhere
     */
    public static byte[][] ConvertLABmaskToBinaryMask( float[][][] bgdLAB)
    {
    	// N is the width and M the height of the mask.
    	int N = bgdLAB[0].length;
    	int M = bgdLAB[0][0].length;
    	byte[][] binaryMask = new byte[N][M];
 
    	for (int i = 0; i < N; i++)
         	for (int j = 0; j < M; j++)
         	{
         		// A pixel becomes 0 only when all three channels are INVALID_BGD;
         		// GenerateBinaryImage tests channel 0 alone.
         		if( Math.abs(bgdLAB[0][i][j] - INVALID_BGD ) < 1e-10
          				&& Math.abs(bgdLAB[1][i][j] - INVALID_BGD ) < 1e-10
          				&& Math.abs(bgdLAB[2][i][j] - INVALID_BGD ) < 1e-10)
         			binaryMask[i][j] = 0;
         		else 
         			binaryMask[i][j] = 1;
         	}
    	return binaryMask;
    }
    

    /**
     * 
     * @param bgdRGB
     * @return 0 where the pixel is black (or fully transparent), 1 elsewhere
     */
    public static byte[][] ConvertRGBmaskToBinaryMask( byte[][][] bgdRGB)
    {
    	int N = bgdRGB[0].length;
    	int M = bgdRGB[0][0].length;
    	int C = bgdRGB.length;
    	byte[][] binaryMask = new byte[N][M];
 
    	for (int i=0; i < N; i++)
         	for (int j=0; j < M; j++)
         	{
         		// With three channels, only pure black (0,0,0) counts as invalid.
         		if( C == 3)
         		{
         			if( bgdRGB[0][i][j] == 0 & bgdRGB[1][i][j] == 0 & bgdRGB[2][i][j] == 0 )
         				binaryMask[i][j] = 0;
         			else
         				binaryMask[i][j] = 1;
         		}
         		else
         		{
         			// With more than three channels, channel 3 is read as alpha and a zero alpha
         			// also gives 0, whatever the colour.
         			if(( bgdRGB[0][i][j] == 0 & bgdRGB[1][i][j] == 0 & bgdRGB[2][i][j] == 0 ) | bgdRGB[3][i][j] == 0)
         				binaryMask[i][j] = 0;
         			else
         				binaryMask[i][j] = 1;
         		}
         	}
    	return binaryMask;
    }
    
    
    
    /**
	 * Converts a RGB data to LAB colorspace (same number of channels 3 or 4).  
	 * Channels order should be - alpha (4), red (1,3), green (2,3), blue (3,3).
	 * 
	 * @param rgbData rgb data
	 * @param convertInvalidRgb if true, black (0 0 0) pixels are set to INVALID_BGD
	 * 
	 * @return LAB data same number of channels as input
	 */
    public static float[][][] ConvertRGBtoLAB( float[][][] rgbData, Boolean convertInvalidRgb)
    {
    	// Output keeps the input's channel count and [channel][x][y] layout.
    	int M = rgbData[0].length;
    	int N = rgbData[0][0].length;
    	int C = rgbData.length;
    	float[][][] labData = new float[C][M][N];
    	double epsilon = 1.0e-10;
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();
  	for (int i=0; i < M; i++)
         	for (int j=0; j < N; j++)
         	{
         		// Channel 3, when present, is copied without conversion.
         		if (C == 4)
         			labData[3][i][j] = rgbData[3][i][j];
         			
         		// Black is detected with a tolerance of 1e-10 on each channel; with the flag
         		// false, black is converted like any other colour.
         		if ( convertInvalidRgb && Math.abs( rgbData[0][i][j] ) < epsilon
         				&& Math.abs( rgbData[1][i][j] ) < epsilon
         				&& Math.abs( rgbData[2][i][j] ) < epsilon)
         		{
         			labData[0][i][j] = INVALID_BGD;
         			labData[1][i][j] = INVALID_BGD;
         			labData[2][i][j] = INVALID_BGD;
         		}
         		else
         		{
         			// RGB values are truncated to int before conversion, so 12.9 is converted as
         			// 12.
         			cs.toLAB( (int)rgbData[0][i][j], (int)rgbData[1][i][j] , (int)rgbData[2][i][j] );
         			labData[0][i][j] = cs.getLlab();
       			    labData[1][i][j] = cs.getAlab();
       			    labData[2][i][j] = cs.getBlab();
         		}
         	}
         return labData;
    }

    
    /**
	 * Converts a RGB data to LAB colorspace (same number of channels 3 or 4).  
	 * Channels order should be - alpha (4), red (1,3), green (2,3), blue (3,3).
	 * 
	 * @param rgbData rgb data
	 * @param convertInvalidRgb if true, black (0 0 0) pixels are set to INVALID_BGD
	 * 
	 * @return LAB data same number of channels as input
	 */
    public static float[][][] ConvertRGBtoLAB( byte[][][] rgbData, Boolean convertInvalidRgb)
    {
    	int M = rgbData[0].length;
    	int N = rgbData[0][0].length;
    	int C = rgbData.length;
    	float[][][] labData = new float[C][M][N];
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();
  	for (int i=0; i < M; i++)
         	for (int j=0; j < N; j++)
         	{
         		if (C == 4)
         			labData[3][i][j] = rgbData[3][i][j];
         			
         		// Byte input is compared with exact zero, since bytes hold only whole values.
         		if ( convertInvalidRgb && rgbData[0][i][j] ==0
         				&& rgbData[1][i][j] == 0
         				&& rgbData[2][i][j] == 0)
         		{
         			labData[0][i][j] = INVALID_BGD;
         			labData[1][i][j] = INVALID_BGD;
         			labData[2][i][j] = INVALID_BGD;
         		}
         		else
         		{
         			cs.toLAB( (int)rgbData[0][i][j], (int)rgbData[1][i][j] , (int)rgbData[2][i][j] );
         			labData[0][i][j] = cs.getLlab();
       			    labData[1][i][j] = cs.getAlab();
       			    labData[2][i][j] = cs.getBlab();
         		}
         	}
         return labData;
    }

    /**
	 * Converts a LAB data to RGB colorspace (same number of channels 3 or 4).  
	 * Channels order should be - alpha (4), red (1,3), green (2,3), blue (3,3).
	 * 
	 * @param labData lab data
	 * 
	 * @return RGB data same number of channels as input
	 */
    public static float[][][] ConvertLABtoRGB(float[][][] labData)
    {
    	// Same shape as the input; channel 3, when present, is copied unchanged.
    	int M = labData[0].length;
    	int N = labData[0][0].length;
    	int C = labData.length;
    	float[][][] rgbData = new float[C][M][N];
		ColorSpaceFloat cs = new ColorSpaceFloat();
		cs.initialize();
  	for (int i=0; i < M; i++)
         	for (int j=0; j < N; j++)
         	{
       		if (C == 4)
       		{
     		   rgbData[3][i][j] = labData[3][i][j];
       		}			     		
       		// Only channel 0 decides: pixels whose L is INVALID_BGD become black, which
       		// ConvertRGBtoLAB with its flag set turns back into INVALID_BGD.
       		if( Math.abs( labData[0][i][j] - INVALID_BGD) > 1e-10)
       		{
         			cs.toRGB( labData[0][i][j], labData[1][i][j] , labData[2][i][j] );
             		rgbData[0][i][j] = cs.getRrgb();
             		rgbData[1][i][j] = cs.getGrgb();
             		rgbData[2][i][j] = cs.getBrgb();
         		}
         		else
         		{
         			rgbData[0][i][j] = 0;
         			rgbData[1][i][j] = 0;
         			rgbData[2][i][j] = 0;
         		}
         	}
         return rgbData;
    }

	/**
	 * Picks a processing scale that keeps the scaled short side at least 90 and the long side at
	 * least 134 pixels, never enlarging.
	 */
	private float getScale( RenderedImage imReference )
	{
		float scale = (float)0.2;
		int min = 0;
		int max = 0;
		if( imReference.getWidth() < imReference.getHeight() )
		{
			min = imReference.getWidth();
			max = imReference.getHeight();
		}
		else
		{
			min = imReference.getHeight();
			max = imReference.getWidth();
		}
		// Images with short side at least 450 and long side at least 670 use 0.2, giving at least
		// 90 by 134. A 300 by 400 image gets max(90/300, 134/400) = max(0.3, 0.335) = 0.335; an 80
		// by 100 image would get 1.34, capped to 1.
		if( min < 450 | max < 670 )
		{
			float scaleX = (90f/min);
			float scaleY = (134f/max);
			if( scaleX > scaleY)
				scale = scaleX;
			else
				scale = scaleY;
			
			if( scale > 1.0f )
				scale = 1.0f;
		}
		return scale;
		
	}
	
	
    /**
     * Regions of the kept pixels smaller than this are candidates for removal.
     */
    private static int BGD_REGIONS_MIN_SIZE = 6;
    
    /**
     * Valid pixels of regions smaller than BGD_REGIONS_MIN_SIZE whose A/B values are
     * close to the chroma key are marked as INVALID_BGD.
     * 
     * @param srcLAB
     * @param imChromaLab
     * @param imNoiseLab
     * @return
     */
    public static float[][][] RemoveSmallGreenForegroundRegions( float[][][] srcLAB, float[][][] imChromaLab, float[][][] imNoiseLab)
    {
    	// M is the width and N the height of srcLAB.
    	int M = srcLAB[0].length;
    	int N = srcLAB[0][0].length;
    	 
    	byte[][] greenFgd = new byte[M][N];
      	// Pixels not marked INVALID_BGD become 1 and are grouped into connected regions.
      	for (int i = 0; i < M; i++)
         for (int j = 0; j < N; j++)
         	if( Math.abs( srcLAB[0][i][j] - INVALID_BGD ) > 1e-10)
         	{
         		greenFgd[i][j] = 1;
         	}          		
         	else
         	{	
         		greenFgd[i][j] = 0;
         	}

    	int[][] regionLabels  = new int[M][N];
		int[]   nbRegionFound = new int[1];
		BlobAnalysis.Region[] regions = BlobAnalysis.FindRegions( greenFgd , regionLabels , nbRegionFound , 0);
    	for (int i = 0; i < M; i++)
         	for (int j = 0; j < N; j++)
         	{
         		// Only valid pixels in regions of fewer than 6 pixels are tested.
         		if( Math.abs( srcLAB[0][i][j] - INVALID_BGD ) > 1e-10
         				&& regions[ regionLabels[i][j] ].size < BGD_REGIONS_MIN_SIZE)
         		{	
         			float da = srcLAB[1][i][j] - imChromaLab[1][i][j];
         			float db = srcLAB[2][i][j] - imChromaLab[2][i][j];
         			float dabMagnitude = (float)Math.sqrt( da*da + db*db );
         			// Pixels whose a/b distance to the chroma colour is below 5 are removed; (3,4)
         			// away gives distance 5 and is kept.
         			if( dabMagnitude < 5 )
					{
         				srcLAB[0][i][j] = INVALID_BGD;
         				srcLAB[1][i][j] = INVALID_BGD;
         				srcLAB[2][i][j] = INVALID_BGD;
         			}
         		}
         	}    	
    	// srcLAB is modified in place and returned.
    	return srcLAB;
    }

 
    /**
     * Keeps the LAB values of pixels outside the background whose A/B values are
     * close to the chroma key, that are green dominant in RGB and not too dark.
     * All other pixels are set to INVALID_BGD.
     */
   public static float[][][] GenerateGreenFgdImage( float[][][] imLab, 
    	 								 float[][][] imRgb, 
    	 								 float[][][] bgdMask,
    	 								 float[][][] imChroma
    	 								)
    {

    	 // N is the width and M the height, with every input in [channel][x][y] layout and the
    	 // same size.
    	 int N = imLab[0].length;
    	 int M = imLab[0][0].length;
    	 float[][][]   greenFgd = new float[3][N][M];
    	 float[][] weightsL	   = new float[N][M];
    	 float[][] weightsA	   = new float[N][M];
    	 float[][] weightsB	   = new float[N][M];
    	 float[][] isFgdMask    = new float[N][M];

		// The mask as returned by segmentaion is not normalized so all non zero are considered inside.
		for (int i = 0; i < N; i++)
		{
    		for (int j = 0; j < M; j++)
    		{
    			// isFgdMask is 1 where the background mask holds INVALID_BGD, so only
    			// non-background pixels can become green foreground.
    			if( Math.abs( bgdMask[0][i][j] - INVALID_BGD ) < 1e-10)
    				isFgdMask[i][j] = 1;
    			else
    				isFgdMask[i][j] = 0;
    		}
    	}

    	float toleranceL = (float)0.25;
    	float toleranceA = (float)0.25;
    	float toleranceB = (float)0.25;
        float  multL = (float)15.; 
		float  multA = (float)35.;
		float  multB = (float)35.;
		float offsetA = -30;
		float offsetB = 26;
		float  maxD = (float)40.;

         for (int i=0; i < N ; i++)
         {
         	for (int j=0; j < M ; j++)
         	{
         		float alphaL = 0;
         		float alphaA = 0;
         		float alphaB = 0;
         		float bgdL	= imChroma[0][i][j];
         		float bgdA	= imChroma[1][i][j];
         		float bgdB	= imChroma[2][i][j];
         		float fgdL	= imLab[0][i][j];
         		float fgdA	= imLab[1][i][j];
         		float fgdB	= imLab[2][i][j];
         		float distToBgd = 1;
         		float distDenom = 1;
         		// isFgdMask is 1 where the background mask holds INVALID_BGD, so only pixels that
         		// are not background are examined. All others become INVALID_BGD.
         		if( isFgdMask[i][j] > 0.5 )
         		{
         			// Attenuate A and B values depending on the distance to the background
             		float ratioA0 = offsetA / bgdA;
        			float ratioB0 = offsetB / bgdB;

             		//--- Compute distance to bgd
             		float deltaL = fgdL - bgdL;
             		float deltaA = fgdA - bgdA;
             		float deltaB = fgdB - bgdB;
             	    distToBgd = (float)Math.sqrt( deltaL*deltaL + deltaA*deltaA + deltaB*deltaB);
             	    float ratioA;
             	    float ratioB;
             		if( distToBgd < maxD)
             		{
             			float distRatio = distToBgd / maxD;
             			ratioA = ratioA0 + (1 - ratioA0)*distRatio;
             			ratioB = ratioB0 + (1 - ratioB0)*distRatio;
             		}
         		    else
         		    {
             			ratioA = 1;
             			ratioB = 1;
         		    }	
        			fgdA *= ratioA;
        			fgdB *= ratioB; 

        			if( Math.abs( fgdL - bgdL) < multL  ||  fgdL < bgdL )
        			{
        				if( !(Math.abs( fgdL - bgdL) < toleranceL) && !(fgdL < bgdL) )
        					alphaL = 1 - Math.abs( fgdL - bgdL - toleranceA ) / (multL - toleranceL);
        				else
        					alphaL = 1;
        			}
        			if( Math.abs( fgdA - bgdA) < multA )
        			{
        				if( Math.abs( fgdA - bgdA) < toleranceA )
        					alphaA = 1;
        				else
        				{
        					float t = (fgdA - bgdA - toleranceA) / (multA - toleranceA);
        					alphaA = 1 - t*t;
        				}
        			}
        			if( Math.abs( fgdB - bgdB) < multB )
        			{
        				if( Math.abs( fgdB - bgdB) < toleranceB )
        					alphaB = 1;
        				else
        				{
        					float t = (fgdB - bgdB - toleranceB) / (multB - toleranceB);
        					alphaB = 1 - t*t;
        				}
        			}

        			// Keep only pixels near the key colour, green dominant and not too dark.
        			if( (float)Math.sqrt( Math.pow(imLab[1][i][j]-imChroma[1][i][j],2) + Math.pow(imLab[2][i][j]-imChroma[2][i][j],2) ) < 30
     						&& imRgb[1][i][j] > imRgb[0][i][j]
							&& imRgb[1][i][j] > imRgb[2][i][j]
							&& imLab[0][i][j] > 18 )
					{
        				// A pixel is kept with its source LAB when its a/b distance to the chroma
        				// colour is below 30, green exceeds red and blue, and L is above 18;
        				// chroma (-50,40) and pixel (-35,30) give a distance of about 18, which
        				// passes.
        				greenFgd[0][i][j] = imLab[0][i][j];
        				greenFgd[1][i][j] = imLab[1][i][j];
        				greenFgd[2][i][j] = imLab[2][i][j];
					}
       				else
       				{
       					greenFgd[0][i][j] = INVALID_BGD;
       					greenFgd[1][i][j] = INVALID_BGD;
       					greenFgd[2][i][j] = INVALID_BGD;
       				}
         		}	
     			else
     			{
   					greenFgd[0][i][j] = INVALID_BGD;
   					greenFgd[1][i][j] = INVALID_BGD;
   					greenFgd[2][i][j] = INVALID_BGD;
     			}

     			weightsL[i][j] = Math.min( (alphaL*255) , 255);
           		weightsA[i][j] = Math.min( (alphaA*255) , 255);
        		weightsB[i][j] = Math.min( (alphaB*255) , 255);
         	}
         }

      // Pixels not selected, including all background pixels, are INVALID_BGD in the result.
      return greenFgd; 
    }

    
 	/**
 	 * Converts a LAB mask to a binary mask (1 where the pixel is not INVALID_BGD). 
 	 * 
 	 * @param fgdLab
 	 * @return
 	 */
 	public static byte[][] GenerateBinaryImage( float[][][] fgdLab)
    {
    	 // N is the width and M the height of the LAB mask.
    	 int N = fgdLab[0].length;
    	 int M = fgdLab[0][0].length;
    	 byte[][] fgdMask = new byte[N][M];
    	 for (int i = 0; i < N; i++)
    	 {
    	 	for (int j = 0; j < M; j++)
    	 	{
         		// Only channel 0 is tested: a pixel is 1 unless its L holds INVALID_BGD.
         		if( Math.abs(fgdLab[0][i][j] - INVALID_BGD ) > 1e-10 )
           		{
    	 			fgdMask[i][j] = 1;
    	 		}
    	 		else 
    	 			fgdMask[i][j] = 0;
    	 	}
    	 }
    	 return fgdMask;
    }
 	
 	
	/**
	 * Decides whether enough green-looking foreground exists, using the masks stored by the last
	 * map() run.
	 */
	public Boolean hasGreenClothes()
	{
    	float maskData[][] = null;	
		try
		{
			// Only valid after getMap(); otherwise it logs an error, sleeps ten seconds and
			// returns false.
			if( _segmentationDone == false  )
			{
				Log.LogScreen( String.format("\n*** ERROR!!! The 'hasGreenClothes() routine should only be called after the segmentation has been done (getMap()).***\n\n") , Log.LOG_ERROR );
				Thread.sleep(10000);
				return false;
			}
		}
        catch (Exception e) 
        {  
            System.out.println("IO exception = " + e);
            return false;       
        } 
		Boolean bRet = true;
		
    	int N = _imageList.imGreenFgd.length;
    	int M = _imageList.imGreenFgd[0].length;
    	int nonBgdPixels = 0;
    	int greenFgdPixels = 0;
    	// The eroded green-foreground mask is counted, so isolated specks and thin edges do not
    	// count as green.
    	byte[][] imGreenFgdEroded = ImageTools.ErodeImage( _imageList.imGreenFgd, 3, ImageTools.BINARYMORPH ,0);
		
    	for (int i = 0; i < N; i++)
			for (int j = 0; j < M; j++)
			{
				if( imGreenFgdEroded[i][j] > 0.5 )
					greenFgdPixels++;
				
				// Non-background pixels are those with 0 in the binary background mask.
				if( _imageList.imBgd[i][j] < 0.5 )
					nonBgdPixels ++;
			}
    		
		final double GREEN_EXIST_CRITERIA = 1.0 / 20;
		// Returns false when green pixels are under 1/20 of non-background pixels: 400 green among
		// 10000 non-background gives 0.04, so false. With no non-background pixels the float
		// division gives Infinity or NaN, neither below the threshold, so the result is true.
		if( ((float)greenFgdPixels/nonBgdPixels) < GREEN_EXIST_CRITERIA )
			bRet = false;
        
        return bRet;
	}
 	

	private static void SpeedTest()
	{
		
		int N = 2000;
		int M = 2000;
		double[][] D1 = new double[N][M];
		double[][] D2 = new double[N][M];
		double[][] D3 = new double[N][M];

		double[][] R = new double[N][M];
		float[][] F1 = new float[N][M];
		float[][] F2 = new float[N][M];
		float[][] F3 = new float[N][M];

		float[][] F = new float[N][M];
		int[][] I1 = new int[N][M];
		int[][] I2 = new int[N][M];
		int[][] I3 = new int[N][M];
		int[][] I = new int[N][M];
		long start;
		
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		for( int k = 0; k < 100; k++)
		for( int i = 0; i < N; i++)
			for( int j = 0; j < M; j++)
				R[i][j] =  D1[i][j]*D2[i][j] + D3[i][j];

		System.out.println( "  Doubles Images : " +  (System.currentTimeMillis() - start)  + " ms" );
		
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		for( int k = 0; k < 100; k++)
		for( int i = 0; i < N; i++)
			for( int j = 0; j < M; j++)
				F[i][j] =  F1[i][j]*F2[i][j] + F3[i][j];

		System.out.println( "  Floats Images: " +  (System.currentTimeMillis() - start)  + " ms" );
		
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		for( int k = 0; k < 100; k++)
		for( int i = 0; i < N; i++)
			for( int j = 0; j < M; j++)
				I[i][j] =  I1[i][j]*I2[i][j] + I3[i][j];

		System.out.println( "  Int Images: " +  (System.currentTimeMillis() - start)  + " ms" );
		
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		double D1n =1, D2n=2, D3n=3,D4n=4;
		for( int k = 0; k < 100; k++)
			for( int i = 0; i < N; i++)
				for( int j = 0; j < M; j++)
				{
					double R1 =  D1n*D2n + D3n;
				}

		System.out.println( "  Doubles Variables: " +  (System.currentTimeMillis() - start)  + " ms" );
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		float F1n =1, F2n=2, F3n=3,F4n=4;
		for( int k = 0; k < 100; k++)
			for( int i = 0; i < N; i++)
				for( int j = 0; j < M; j++)
				{
					float R1 =  F1n*F2n + F3n;
				}

		System.out.println( "  Floats Variables: " +  (System.currentTimeMillis() - start)  + " ms" );
		System.out.printf("Speed test:");
		start = System.currentTimeMillis();
		int In1 =1, In2=2, In3=3, In4=4;
		for( int k = 0; k < 100; k++)
			for( int i = 0; i < N; i++)
				for( int j = 0; j < M; j++)
				{
					int R1 =  In1*In2 + In3;
				}

		System.out.println( "  Ints Variables: " +  (System.currentTimeMillis() - start)  + " ms" );

		System.exit(1);		
	}


}
