/*
 * Merges a foreground photo shot in front of green with a background image, driven by the settings
 * in the inner Options object. merge shrinks the source by getScale, builds a ChromaKey map around
 * the scaled target rectangle and may build a foreground mask. It then blends with MergeWithDesat
 * when mergeAlgoVersion is 0 and with pxChromaStar otherwise, and gives every pooled image back at
 * the end. setMergeAlgo(1) loads a green probability cube kept beside the class file and forces
 * chroma key map 3. A static count of live instances lets destroy terminate the shared ChromaStar
 * engine only when the last instance is destroyed.
 */
package com.veldario.ips.chroma;

import evvazo.pxImageIO;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.image.pxImage;

import evvazo.pxChromaStar;
import evvazo.pxImageTools;
import evvazo.pxMalloc;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

public class Chroma {
	/**
	 * Static, so setUseBlueBackground on one instance changes the value for every instance.
	 */
	private static boolean _USE_BLUE_BACKGROUND=false;

	/**
	 * A single Options object is handed whole to MergeWithDesat.merge, pxChromaStar.merge and
	 * pxChromaStar.generateGreenClotheMask, so changing a field here changes what both merge paths
	 * read.
	 */
	public class Options {
		
		int desaturationAlgo			= 1;
		float fAdaptiveFactor         	= 1.0f ;
		boolean useSmoothBgd          	= false ;
		boolean useReduceAlphaOnGrey  	= false ;
		
		int mergeAlgoVersion            = 0;
		byte[][][] greenProbCube                  = null ;
		String  greenCubeFilename                 = "" ;
		int     greenProbCubeSize                 = 0 ;
		int     greenProbCubeSampling             = 0 ;
		/**
		 * Kept in full-image coordinates; merge and getMask scale it by getScale before handing it
		 * to ChromaKey, and setTarget keeps the four probe fields in step with it.
		 */
		Rectangle recTarget                       = new Rectangle(150, 150, 50, 50) ;
		int     probeX                            = 150 ;
		int     probeY                            = 150 ;
		int     probeWidth                        = 50 ;
		int     probeHeight                       = 50 ;
		boolean bShowTarget                       = false ;
		
		int     intChromaKeyMap                   = 2 ;
		int     intForegroundMask                 = 0 ; // 0=no; 1, 4 and 5 always generate a mask;
		                                                   // 2=generate when green clothes are detected; 5 also uses the created mask
		int intRotate                             = 0 ;
		String  strMaskImagePath                  = "" ;
		/**
		 * The mask made by the last merge; getMask() sets greenMaskDelivered, and the next merge
		 * hands an undelivered mask back to the pool before making a new one.
		 */
		pxImage greenClotheMask            = null ;
		boolean greenMaskDelivered         = false ; 
		
		boolean genGreenMaskWithChromaStar        = true;
		
		boolean useCreatedMask                    = false;
		
		int greenMaskCkMapAlgo                    = 6 ;
		
		boolean useSpillCorrection                = true ;
		boolean useSpillInOctreeCreation          = false ;
		
		float   spillCorrAmplitude                = 1.0f  ;
		float   spillGCSlopeCoef2                 = 0.0f  ;
		float   spillGCSlopeCoef1                 = 0.0f  ;
		float   spillGCSlopeCoef0                 = 1.0f  ;
		int     spillGcStartRamp                  = 63    ;
		int     spillGcEndRamp                    = 106   ;
		int     spillStopRampStart                = 90    ;
		float   spillGamma                        = 1.16f ;
		float   spillGreenLightRatio              = 0.25f ;
		float spillGreenLightRatioK255            = 0.0f;
		float[] whiteSource=new float[] {0.57735f,0.57735f,0.57735f};
		float[] bgdWhitePoint=new float[] {0.57735f,0.57735f,0.57735f};
		
		int     transpRampStart0                  = 90  ;
		int     transpRampStart255                = 100 ;
		float   alphaGamma                        = 1.0f;
		boolean useAlphaFilter                    = false;

		int     minimumOverlapSpillBlend          = 8 ;
		int     minimumOverlapBlendNoise          = 0;

		float   spillStyleOctreeDistCkTh          = 50 ;
		float   blendStyleOctreeDistCkMinTh       =  6 ;
		float   blendStyleOctreeDistCkMaxTh       = 80 ;
		int     nonGreenErosionIter               =  2 ;
		int     nonGreenErosionMinBlobSize        = 64 ;
		float   nonGreenRegrowUsingLocalColorIter =  4.5f ;

		int     localOctreeHalfNei                =  3 ;
		int     octreeResolveMultipleSolutionsHalfNei = 3 ;
		int     keepNonGreenBorderAroundSubject   = 30 ;
		int     octreeSampling                    =  2 ;

		int     octreeExtColorBrightness          = 10 ;
		int     octreeExtColorBrightnessStep      = 2;
		int     octreeUncertBubbleRadius          =  6 ;
		int     greenProbCubeTh                   = 85 ;

		boolean srcKoDiffImageGen         = false ;
		public float srcKoDiffImageScale  = 0.5f  ;
		public float srcKoDiffImageMin    =  12.0f ;
		public float srcKoDiffImageMax    =  35.0f ;

		public int greenMaskDistCkTh              =  6  ;
		public int greenMaskStartGreenContentRamp = 90  ;
		public int greenMaskEndGreenContentRamp   = 100 ;
		public int greenMaskMinHoleSize           = 6;
		
		float   greenMaskBorderStart              =  2.0f;
		float   greenMaskBorderEnd                =  10.0f;
		int     greenMaskErodeIter                = 5 ;

		boolean useOctree                         = false ;
		boolean processDarkContours               = false ;
	}
	public Options _options=new Options() ;


	public Chroma() {
	}

	public Chroma(Debug36pix d) {
		debug=d;
	}

	public Chroma(Rectangle r) {
		setTarget(r) ;
	}

	public Chroma(String srcFileName, String bgdFileName, String koFileName) {
		this(srcFileName, bgdFileName,null,koFileName, 0, null, 1);
	}
	public Chroma(String srcFileName, String bgdFileName, String mask, String koFileName) {
		this(srcFileName, bgdFileName,mask,koFileName, 0, null, 1);
	}

	public Chroma(String srcFileName, String bgdFileName, String koFileName, int rotate, Rectangle target) {
		this(srcFileName, bgdFileName,null,koFileName, rotate, target, 1);
	}

	/**
	 * Field initializers run before this body, so _options still holds its defaults here and
	 * mergeAlgoVersion is 0. A null target becomes the rectangle (0,0,50,50).
	 */
	public Chroma(
			String srcFileName, String bgdFileName,String mask, String koFileName, int rotate, Rectangle target,
			int desatAlgo 
	) {

		if (_options.mergeAlgoVersion == 0) {
			if (MergeWithDesat==null) MergeWithDesat=new MergeWithDesat(debug);
			else if(MergeWithOctree==null) MergeWithOctree=new MergeWithOctree(debug);	
		}
		setDesaturationAlgo(desatAlgo) ;
		_options.intRotate = rotate;

		if (target!=null) setTarget(target) ;
		else setTarget(new Rectangle(0,0,50,50)) ;


	}
	private MergeWithDesat MergeWithDesat=null;
	private MergeWithOctree MergeWithOctree=null;
	/**
	 * Replaced by the Debug36pix constructor or setDebug; merge and setMergeAlgo read
	 * debug.Chroma.logLevel and debug.settings from it.
	 */
	private Debug36pix debug=new Debug36pix();

	/**
	 * Delegates to destroy, which the destroyed flag keeps from counting the same instance twice.
	 */
	public void finalize() throws Throwable {
		destroy() ;

	}

	// The ChromaStar engine is shared by every Chroma: only the last one still alive terminates it.
	private static int liveInstances=0;
	private boolean destroyed=false;
	{
		synchronized (Chroma.class) { liveInstances++; }
	}

	/**
	 * Synchronized on the class so the flag and the shared count change together across threads; a
	 * second call returns early and cannot push the count down twice.
	 */
	public void destroy() {
		synchronized (Chroma.class) {
			if (destroyed) return;
			destroyed=true;
			if (--liveInstances==0) pxChromaStar.terminate();
		}
	}

	/**
	 * May return null when the last merge made no mask; once fetched, the mask is no longer
	 * reclaimed by the next merge, so the caller owns it.
	 */
	public pxImage getMask() {
		_options.greenMaskDelivered=true;
		return _options.greenClotheMask;
	}
	
	/**
	 * The foreground mask of an image as merge computes it (at getScale of the image), brought to
	 * the image's width and height: four channels whose alpha marks the subject; the caller
	 * flushes it.
	 */
	public pxImage getMask(pxImage src) {
		float scaleFactor=getScale(src);
		pxImage small=pxMalloc.getImageFromPool(0);
		// Nearest-neighbour below half scale and linear above, the same choice merge makes.
		pxImageTools.resize(src, small, scaleFactor, scaleFactor<.5 ? pxImage.PX_INTERP_NN : pxImage.PX_INTERP_LIN);
		// Example: with a factor of 0.25 the default target (150,150,50,50) becomes (37,37,12,12),
		// because each product is truncated.
		Rectangle rectTarget=new Rectangle(
				(int)(_options.recTarget.getX()*scaleFactor),
				(int)(_options.recTarget.getY()*scaleFactor),
				(int)(_options.recTarget.getWidth()*scaleFactor),
				(int)(_options.recTarget.getHeight()*scaleFactor));
		ChromaKey pxk=new ChromaKey(pxImageIO.getAsBufferedImage(small),1.0f,_options.intChromaKeyMap, rectTarget,debug);
		small.flush();
		if (_options.mergeAlgoVersion==1) pxk.setRobustFitSigmaFac(1.1f);
		// Segmentation algorithm 3 for merge algorithm 1 and 4 otherwise, matching what merge uses
		// for its mask.
		pxk.setSegmAlgoForAlphaMask(_options.mergeAlgoVersion==1 ? 3 : 4);
		pxImage alphaImg=pxImageIO.getAsPxImage(pxk.getAlphaMask(),pxMalloc.getImageFromPool(0),src.getOrigin());
		pxImage m=pxImageTools.convertType(alphaImg, pxMalloc.getImageFromPool(0), pxImage.PXT_BYTE, null, null);
		alphaImg.flush();
		// The resize factors are the full-size over small-size ratios per axis, so the result
		// matches src exactly in width and height.
		pxImage full=pxImageTools.ippResize(m, new Rectangle(0,0,m.getWidth(),m.getHeight()), pxMalloc.getImageFromPool(0),
				new Rectangle(0,0,src.getWidth(),src.getHeight()), (double)src.getWidth()/m.getWidth(),
				(double)src.getHeight()/m.getHeight(), pxImage.PX_INTERP_LIN);
		m.flush();
		return full;
	}

	/**
	 * Drops the green probability cube, so that merge algorithm 1 reads it again.
	 */
	public void invalidateCache() {
		_options.greenProbCube=null;
	}

	public void setUseOctree(boolean b) {
		_options.useOctree=b;
	}

	public void setProcessDarkContours(boolean b) {
		_options.processDarkContours=b;
	}

	public void setGenerateMask(int intForegroundMask) {
		_options.intForegroundMask=intForegroundMask;
	}
	
	public void setUseCreatedMask(boolean usedCreatedMask) {
		_options.useCreatedMask=usedCreatedMask;
	}

	public pxImage getAlteredGreenImage() {
		return pxChromaStar.getAlteredGreenImage();
	}
	
	public void setCreateAlteredImage(boolean b) {
		_options.srcKoDiffImageGen=b ;
	}

	public void setGenGreenMaskWithChromaStar(boolean b) {
		_options.genGreenMaskWithChromaStar=b ;
	}

	public void setGreenMaskCkAlgo(int algo) {
		_options.greenMaskCkMapAlgo=algo ;
	}

	/**
	 * Returns whatever Log.setLogLevel reports.
	 */
	public Boolean setDebugLevel(int level) {
		return Log.setLogLevel(level) ;

	}


	/**
	 * Implemented in native code; calling either method before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native void jniSetenv(float ratio,
			float spillGreenLightRatioK255,
			float in_224,
			boolean use_byte);

	public native int jniMergePixel(
			int bg_rgb_int,	
			int s_r,int s_g,int s_b,
			float merge_blend1,float merge_blend2,float key);

	public void setShowTarget(boolean b) {
		_options.bShowTarget=b;
	}

	/**
	 * Keeps the rectangle object itself in recTarget, while the probe fields take copies of its
	 * four values at this moment.
	 */
	public void setTarget(Rectangle r) {
		_options.recTarget=r;
		_options.probeX=r.getX();
		_options.probeY=r.getY();
		_options.probeWidth=r.getWidth();
		_options.probeHeight=r.getHeight();

	}

	/**
	 * A null or non-numeric string makes parseInt throw, and the catch leaves the mode as it was.
	 */
	public void setForegroundMask(String intForegroundMask){    
		try{
			
			setForegroundMask(Integer.parseInt(intForegroundMask)) ;
		}
		catch(Exception e){}
	}

	/**
	 * Only mode 5 turns useCreatedMask on; other values leave it at whatever it was before.
	 */
	public void setForegroundMask(int intForegroundMask){    
		_options.intForegroundMask=intForegroundMask;
		if (_options.intForegroundMask==5) { 
			setUseCreatedMask(_options.intForegroundMask==5); 
		}
		
	}

	public int getForegroundMask(){    
		return _options.intForegroundMask;
	}

	public void setChromaKeyMap(String chromaKeyMap){    
		// A null or non-numeric string is ignored and the previous map is kept.
		try{_options.intChromaKeyMap=Integer.parseInt(chromaKeyMap);}
		catch(Exception e){}
	}

	public void setChromaKeyMap(int chromaKeyMap){    
		_options.intChromaKeyMap=chromaKeyMap;
	}


	public int getChromaKeyMap(){    
		return _options.intChromaKeyMap;
	}

	/**
	 * Values are read as Strings; flag options are true whenever their key is present, whatever
	 * the value. A missing or bad adaptive_factor falls back to 1. merge_algo is applied after
	 * chroma_key_map, so merge_algo 1 overrides the requested map with 3. The second setMergeAlgo
	 * call finds the cube already loaded and only sets map 3 again.
	 */
	public void setParameters(Hashtable h) {
		float adaptiveFactor=1;
		try {    
			adaptiveFactor=Float.parseFloat((String)h.get("adaptive_factor"));
		} catch (Exception e)    {System.out.println(e);}
		setAdaptiveFactor(adaptiveFactor);
		try {    
			setDesaturationAlgo(Integer.parseInt((String)h.get("desaturate")));
		} catch (Exception e) {System.out.println(e);}

		setChromaKeyMap((String)h.get("chroma_key_map")) ;
		setShowTarget(h.get("show_target")!=null);
		try {    
			setMergeAlgo(Integer.parseInt((String)h.get("merge_algo")));
		} catch (Exception e)    {System.out.println("merge_algo "+e);}
		setSmoothBackground(h.get("smooth_background")!=null);
		setReduceAlphaOnGrey(h.get("reduce_transparency_on_grey")!=null);
		try {
			setMergeAlgo(Integer.parseInt((String)h.get("merge_algo")));
		} catch (Exception e) { System.out.println("merge_algo "+e);}
		setForegroundMask((String)h.get("foreground_mask"));
		setCreateAlteredImage(h.get("altered_green_image") !=null) ;
	}

	public boolean setSmoothBackground(boolean b) {
		_options.useSmoothBgd=b;
		return true;
	}
	

	public int getMergeAlgo() {
		return _options.mergeAlgoVersion;
	}

	/**
	 * Any version other than 1 is stored as given and returns true. For version 1 the cube is
	 * loaded only while greenProbCube is null.
	 */
	public boolean setMergeAlgo(int version) {
		_options.mergeAlgoVersion=version;
		if (version==1) {
			if (_options.greenProbCube==null) {

				URL url = this.getClass().getResource("Chroma.class");
				// a class read from an archive has no folder: the cube is copied out of it first
				if (!url.getProtocol().equals("file")) url = Image_IO.copyOut(getClass(), "greenProbability.cube");
				String path=URI.create(url.toString()).getPath(); // with %20 and the like decoded
				// On Windows the URI path of a file looks like "/C:/...", so the leading slash has
				// to go before it is a usable file path.
				if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
					path= path.substring(1,path.length()); // remove first /
				}
				// Keeps everything up to and including the last slash, the folder that holds the
				// class or the copied cube.
				path=path.substring(0,path.lastIndexOf("/")+1); // delete after last /
				String file=path+"greenProbability.cube";
				_options.greenCubeFilename=file;
				byte[][][] greenProbCube=NonGreen.LoadCube(_options.greenCubeFilename);
				if (greenProbCube!=null) setGreenProbCube(greenProbCube);
				else {
					try {
						Log.LogScreen(String.format(
								"\n---------------------------------------------------------------------------\n"
								),Log.LOG_ERROR, debug.Chroma.logLevel);
						Log.LogScreen(String.format(
								"WARNING: Cannot load the non-green RGB cube ('%s')\n",
								file
								),Log.LOG_ERROR, debug.Chroma.logLevel);
						Log.LogScreen(String.format(
								"         Reverting to 'MERGE WITH DESAT' also'.\n",
								file
								),Log.LOG_ERROR, debug.Chroma.logLevel);
						Log.LogScreen(String.format(
								"---------------------------------------------------------------------------\n\n"
								),Log.LOG_ERROR, debug.Chroma.logLevel);
						_options.mergeAlgoVersion=0;
						Thread.sleep(5000);
					} catch (Exception ie) {
						System.out.println("IO exception = "+ie);
						return false;
					}
				}
			}
			// Map 3 is forced only when the cube is available and the version is still 1.
			if (_options.mergeAlgoVersion==1) {
				setChromaKeyMap(3);
			}
			
		}
		return true;
	}

	public static float getScale(pxImage src) {
		return getScale(src.getWidth(),src.getHeight());
	}

	public static float getScale(RenderedImage src) {
		return getScale(src.getWidth(),src.getHeight());
	}

	/**
	 * Takes the shorter side and scales it by 0.2 unless that gives fewer than 300 pixels. In that
	 * case it uses 300 over the short side, capped at 1. Examples: 4000x3000 gives 600 pixels, so
	 * 0.2. 1000x800 gives 160, so 300/800 = 0.375. 200x250 gives 300/200 = 1.5, capped to 1. A
	 * zero side gives float infinity, which is also capped to 1.
	 */
	public static float getScale(int w,int h) {
		
		float scalefactor=0.2f;
		int width;
		int height;
		int minpixel=300;
			
		if (w<h) {width=w;height=h; }
		else {width=h;height=w;}
		
		if (width*scalefactor<minpixel) {
			scalefactor=(float)minpixel/width;
			
			if (scalefactor>1) scalefactor=1;
		}
		
		return scalefactor ;
	}

	/**
	 * Rebuilds each pixel as red, then blue, then green, and drops alpha. For example 0x112233
	 * becomes 0x113322.
	 */
	public BufferedImage SwapGreenAndBlue(BufferedImage b) {
		int w=b.getWidth();
		int h=b.getHeight();
		BufferedImage out=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		for(int x=0;x<w;x++) {
			for(int y=0;y<h;y++) {
				int c=b.getRGB(x, y);
				out.setRGB(x, y, ((c & 0xff0000)>>16)*65536+ (c & 0xff)*256+ ((c & 0xff00)>>8));
			}
		}
		return out;
	}

	public boolean setDebug(Debug36pix d) {
		debug=d;
		return true;
	}

	public Debug36pix getDebug() {
		return debug;
	}
	

	public int jobCnt=0;


	/*
	 * The real work
	 */
	public pxImage merge(pxImage src, pxImage bgd, pxImage mask) {
		// Set only at the very end of the labelled block, so any break merging or exception makes
		// merge return null.
		pxImage returnedMix=null;

		pxImage img1=null;
		pxImage img2=null;

		pxImage greenMask=mask;
		float [][][] tab=null;

		pxImage imgMask=null;
		// Cleared when imgMask is the caller's own single-channel mask, so cleanup never hands a
		// caller image to the pool.
		int needToFreeMask=1;
		pxImage fmask=null;
		pxImage labImageMap=null;
		pxImage img=null;
		pxImage floatImage=null;
		
		boolean greenMaskCreatedLocaly=false;


		try {
			// failures below leave this block and still release the pooled images
			merging: {
			float scaleFactor=getScale(src);
			
			long starttime=System.currentTimeMillis();

			// Allocate
			img1   = pxMalloc.getImageFromPool(src.getAllocatedSize() );
			if (img1==null) return null ;
			// Sized for three byte channels at the scaled dimensions, the downscaled copy from
			// which both ChromaKey maps are built.
			img2  = pxMalloc.getImageFromPool(src.ComputeSize(
					(int)(src.getWidth()*scaleFactor),
					(int)(src.getHeight()*scaleFactor),
					3,pxImage.PXT_BYTE));
			if (img2==null) break merging ;

			if (scaleFactor<.5)  {
				if (pxImageTools.resize(src, img2, scaleFactor, pxImage.PX_INTERP_NN)==null) {
					break merging ;
				}
			}
			else {
				if (pxImageTools.resize(src,img2,scaleFactor,pxImage.PX_INTERP_LIN)==null) {
					break merging ;
				}
			}
			
			// The same truncating scale as in getMask, so the probe lands on the same downscaled
			// pixels.
			Rectangle rectTarget=new Rectangle(
					(int)(_options.recTarget.getX()*scaleFactor),
					(int)(_options.recTarget.getY()*scaleFactor),
					(int)(_options.recTarget.getWidth()*scaleFactor),
					(int)(_options.recTarget.getHeight()*scaleFactor));

			// Kept so that a second ChromaKey for the green mask can reuse the same downscaled
			// source further on.
			BufferedImage rnSrc=pxImageIO.getAsBufferedImage(img2);
			
			starttime=System.currentTimeMillis();
			ChromaKey pxk=new ChromaKey(rnSrc,1.0f,_options.intChromaKeyMap, rectTarget,debug);
			if (_options.mergeAlgoVersion==1) pxk.setRobustFitSigmaFac(1.1f);
			
			starttime=System.currentTimeMillis();
			tab=pxk.getMap();
			// A mask from the previous call that nobody fetched with getMask goes back to the pool
			// before a new one can replace it.
			if (_options.greenClotheMask!=null && _options.greenMaskDelivered==false) {
				pxMalloc.releaseImageToPool(_options.greenClotheMask);
				_options.greenClotheMask=null;
			}
			
			_options.greenMaskDelivered=false;
			
			boolean genGreenMask= _options.intForegroundMask==1 
				|| _options.intForegroundMask==4
			    || _options.intForegroundMask==5;
				
			// Mode 2 consults hasGreenClothes only when the caller supplied no mask; with a caller
			// mask, mode 2 creates nothing.
			if (mask==null && !genGreenMask) {
				if (_options.intForegroundMask==2) {
					genGreenMask=pxk.hasGreenClothes();
				}
			}
			 
			System.out.println("Create foreground mask : "+genGreenMask);
			float[][][] ntab=null;
			if (genGreenMask) {
			  if (_options.mergeAlgoVersion==1) pxk.setSegmAlgoForAlphaMask(3);
			  else pxk.setSegmAlgoForAlphaMask(4);

			  // With merge algorithm 1 and ChromaStar generation on, the mask is instead produced
			  // after the merge at the end of the ChromaStar branch.
			  if (!_options.genGreenMaskWithChromaStar || _options.mergeAlgoVersion!=1) {
			    int maskSize = src.ComputeSize(
						(int)(src.getWidth()*scaleFactor),
						(int)(src.getHeight()*scaleFactor),
						4,pxImage.PXT_BYTE);
			    greenMaskCreatedLocaly=true;
			    _options.greenClotheMask=pxMalloc.getImageFromPool(maskSize);
				ntab=pxk.getAlphaMask();
				// ntab is indexed [channel][width][height], so width times height times 4 sizes
				// the pooled image, and setImage gives the mask ntab.length channels.
				pxImage alphaImg=pxMalloc.getImageFromPool(ntab[0].length*ntab[0][0].length*4);
				pxImageIO.getAsPxImage(ntab,alphaImg,src.getOrigin());
				pxImageTools.setImage(_options.greenClotheMask, ntab[0].length, ntab[0][0].length, src.getOrigin(),ntab.length, pxImage.PXT_BYTE);
				
				pxImageTools.convertType(alphaImg, _options.greenClotheMask, pxImage.PXT_BYTE, null, null);
				_options.greenMaskDelivered = false; // used for a temp mask which can be deallocated if not used
				pxMalloc.releaseImageToPool(alphaImg);
			  }
			}

			long startupdate=System.currentTimeMillis();
			pxImage mix=null;
			// The desaturation path works on BufferedImage copies of the full-size source and
			// background together with the key map tab.
			if (_options.mergeAlgoVersion==0) {
				if(MergeWithDesat==null) MergeWithDesat=new MergeWithDesat(debug);
				BufferedImage img1BI=pxImageIO.getAsBufferedImage(src);
				BufferedImage img2BI=pxImageIO.getAsBufferedImage(bgd);
				float[][] imf=null;

				// A caller mask wins over a created one: its fourth channel is dropped, the rest
				// converted to float and read as a single-channel array.
				if (mask!=null) {
					imgMask=pxMalloc.getImageFromPool(mask.getWidth()*mask.getHeight());
					pxImageTools.discardChannels(mask,imgMask,new boolean[] {true,true,true,false});

					fmask=pxMalloc.getImageFromPool(mask.getWidth()*mask.getHeight()*4);
					pxImageTools.convertType(imgMask, fmask,pxImage.PXT_FLOAT,null,null);
					imf=pxImageIO.getAsSingleChannelFloatArrayImage(fmask);
				}

				else if (ntab!=null && _options.useCreatedMask) {
					// Uses the fourth plane of the created alpha mask, and only when
					// useCreatedMask is set.
					imf=ntab[3];
				}

				System.out.println("Perform merge with chroma one.");
				BufferedImage bi=MergeWithDesat.merge( img1BI,img2BI,imf,tab,scaleFactor,_options);
				if (bi==null) break merging;

				// The result is pooled at full source size with three channels and the source's
				// own pixel type.
				mix=pxMalloc.getImageFromPool(
						src.ComputeSize(
								src.getWidth(),
								src.getHeight(),
								3,
								src.getImageType()
								));
				
				if (mix==null) break merging;
				pxImageIO.getAsPxImage(bi,mix,pxImage.ORIGIN_BOT_LEFT);

			} else {
				
				
				// Taken for every merge algorithm other than 0. The map is converted from LAB to
				// RGB before being packed into a pooled three-channel image.
				tab=ChromaKey.ConvertLABtoRGB(tab);
				labImageMap=pxMalloc.getImageFromPool(
						tab[0].length*tab[0][0].length*3);
				pxImageIO.getAsPxImage(tab, labImageMap, pxImage.ORIGIN_BOT_LEFT) ;
				pxImage m=null;
				// The ChromaStar mask is not made until after this merge, so only a caller mask or
				// one made locally above can take part here.
				if (mask!=null) m=mask;
				else if (greenMaskCreatedLocaly && _options.useCreatedMask) m=_options.greenClotheMask;
				if (m!=null) {
					// A four-channel mask is reduced to its first three channels in a pooled copy;
					// any other mask is used as is and left to its owner.
					if (m.getNChannels()==4) {
						imgMask=pxMalloc.getImageFromPool(m.getWidth()*m.getHeight());
						pxImageTools.discardChannels(m,imgMask,new boolean[] {true,true,true,false});
					}
					else {
						imgMask=m;
						needToFreeMask=0;
					}
				}

				// The engine is initialised before every merge; one shared engine serves all
				// instances, as destroy shows.
				pxChromaStar.init(debug);
				mix=pxChromaStar.merge(src,bgd,imgMask,labImageMap,floatImage,img,scaleFactor,_options);
				if (mix==null) break merging;

				if (_options.genGreenMaskWithChromaStar && genGreenMask) {
					long stime=System.currentTimeMillis();
					
					Log.LogScreen(String.format(
							"Compute green clothe mask..." 
							),Log.LOG_DEBUG, debug.Chroma.logLevel);
					pxImage ckMapGSForMask=null;
					// When the mask's key map algorithm differs from the main one, a second map is
					// built from the same downscaled source. debug.settings carries a "_greenMask"
					// prefix only while that map is built. Otherwise null is passed and the engine
					// gets no separate map.
					if (_options.greenMaskCkMapAlgo!=_options.intChromaKeyMap) {
						
						String oldSettings=debug.settings;
						debug.settings="_greenMask"+oldSettings;
						ChromaKey pck=new ChromaKey(rnSrc,1.0f,_options.greenMaskCkMapAlgo,rectTarget,debug);
						float[][][] mapForMask=pck.getMap();
						mapForMask=ChromaKey.ConvertLABtoRGB(mapForMask);
						ckMapGSForMask=pxMalloc.getImageFromPool(
							mapForMask[0].length*mapForMask[0][0].length*3);
						pxImageIO.getAsPxImage(mapForMask, ckMapGSForMask, pxImage.ORIGIN_BOT_LEFT) ;
						debug.settings=oldSettings;
					}
					// Replaces greenClotheMask without giving back any mask made locally earlier
					// in this call; it stays undelivered, so the next merge reclaims it unless
					// getMask fetches it first.
					_options.greenClotheMask=pxChromaStar.generateGreenClotheMask(src,ckMapGSForMask, _options );
					if (ckMapGSForMask!=null) {ckMapGSForMask.flush();ckMapGSForMask=null; }
					_options.greenMaskDelivered=false; // used for a temp mask which can be deallocated if not used
					genGreenMask=true;
					Log.LogScreen(String.format(
							"done (%d msec)\n",
							System.currentTimeMillis() - stime
							),Log.LOG_DEBUG, debug.Chroma.logLevel);

				}
			}
			System.out.println("Completed merge "+(System.currentTimeMillis()-startupdate)+" ms");
			returnedMix=mix;
			}
		} catch (Throwable e) {
			System.out.println(e);
		}
		// Cleanup runs on every path that reaches here, including break merging and caught
		// exceptions; only a missing img1 returns early, with nothing to release.
		if (img1!=null)   pxMalloc.releaseImageToPool(img1);
		if (img2!=null)   pxMalloc.releaseImageToPool(img2);
		if (imgMask!=null && needToFreeMask!=0) pxMalloc.releaseImageToPool(imgMask);
		if (fmask!=null)   pxMalloc.releaseImageToPool(fmask);
		if (labImageMap!=null)   pxMalloc.releaseImageToPool(labImageMap);
		if (floatImage!=null)   pxMalloc.releaseImageToPool(floatImage);
		// Flushed directly instead of going back to the pool like the others.
		if (img!=null)   img.flush();
		
		return returnedMix;
	}

	/**
	 * The side length is the first dimension, and the sampling step is round(255/size). For
	 * example, 32 gives 8 and 64 gives 4. An empty cube gives round of infinity, which is
	 * Integer.MAX_VALUE.
	 */
	public void setGreenProbCube(byte[][][] cube) {
		_options.greenProbCube=cube;
		_options.greenProbCubeSize=cube.length;
		_options.greenProbCubeSampling=Math.round(255.0f/cube.length);
	}

	/**
	 * Values outside 0..3 are rejected with false and leave the current algorithm unchanged.
	 */
	public boolean setDesaturationAlgo(int i) {
		if (i==0 || i==1 || i==2 || i==3) {
			_options.desaturationAlgo=i;
			return true;
		}
		return false;
	}

	public void setUseBlueBackground(boolean b) {
		_USE_BLUE_BACKGROUND=b;
	}

	public boolean setReduceAlphaOnGrey(boolean b) {
		_options.useReduceAlphaOnGrey=b;
		return true;
	}

	/**
	 * Clamped to the range 0..1; NaN fails both comparisons and is stored unchanged.
	 */
	public void setAdaptiveFactor(float f) {
		_options.fAdaptiveFactor=f;
		if (_options.fAdaptiveFactor>1) _options.fAdaptiveFactor=1.0f;
		if (_options.fAdaptiveFactor<0) _options.fAdaptiveFactor=0.0f;
	}

	/**
	 * Downsamples by scale with nearest sampling, averages each of the first three bands, and
	 * returns the result converted to LAB.
	 */
	public static float[][][] smoothBackground(RenderedImage bgd,float scale) {
		int heightSample=(int)(bgd.getHeight()*scale);
		int widthSample=(int)(bgd.getWidth()*scale);
		RandomIter rand=RandomIterFactory.create(bgd,null);

		float[][][] tab=new float[3][widthSample][heightSample];

		int k,x,y;
		for(x=0;x<widthSample;x++) {
			for (y=0;y<heightSample;y++) {
				// Each output pixel reads source column x/scale, truncated and clamped to the last
				// column (rows likewise), so rounding at the border cannot read past the image.
				k=(int)(x/scale);
				int j=(int)(y/scale);
				if (k>bgd.getWidth()-1) k=bgd.getWidth()-1 ;
				if (j>bgd.getHeight()-1) j=bgd.getHeight()-1 ;
				tab[0][x][y]=rand.getSample(k,j,0);
				tab[1][x][y]=rand.getSample(k,j,1);
				tab[2][x][y]=rand.getSample(k,j,2);
			}
		}

		// odd averaging kernel size, clamped to 3..13
		k=Math.max(heightSample,widthSample);
		// Example: a longest scaled side of 20 gives round(2.0)*2+1 = 5. Sides of 10 or less end
		// at 3, and large images clamp to 13.
		k=(int)(Math.round(k*.2/2.0)*2+1);
		k=Math.min(Math.max(k,3),13);
		tab[0]=ImageTools.AverageImage(tab[0],k);
		tab[1]=ImageTools.AverageImage(tab[1],k);
		tab[2]=ImageTools.AverageImage(tab[2],k);

		return ChromaKey.ConvertRGBtoLAB(tab,false);

	}

	/**
	 * Same sampling as smoothBackground, but the result stays RGB and averaging is optional; a
	 * null doaverage throws on unboxing.
	 */
	public static float[][][] subsampleRendered(RenderedImage bgd,float scale,Boolean doaverage) {
		int h=(int)(bgd.getHeight()*scale);
		int w=(int)(bgd.getWidth()*scale);
		RandomIter rand=RandomIterFactory.create(bgd,null);

		float[][][] tab=new float[3][w][h];

		int k,x,y;
		for(x=0;x<w;x++) {
			for (y=0;y<h;y++) {
				k=(int)(x/scale);
				int j=(int)(y/scale);
				if (k>bgd.getWidth()-1) k=bgd.getWidth()-1 ;
				if (j>bgd.getHeight()-1) j=bgd.getHeight()-1 ;
				tab[0][x][y]=rand.getSample(k,j,0);
				tab[1][x][y]=rand.getSample(k,j,1);
				tab[2][x][y]=rand.getSample(k,j,2);
			}
		}
		if (doaverage) {
			k=Math.max(h,w);
			k=(int)(Math.round(k*.2/2.0)*2+1);
			k=Math.min(Math.max(k,3),13);
			tab[0]=ImageTools.AverageImage(tab[0],k);
			tab[1]=ImageTools.AverageImage(tab[1],k);
			tab[2]=ImageTools.AverageImage(tab[2],k);
		}
		return tab;

	}

	public BufferedImage convertRenderedImage(RenderedImage src) {
		// A BufferedImage comes back as the same object, not a copy.
		if (src instanceof BufferedImage) return (BufferedImage)src;

		ColorModel cm = src.getColorModel();
		// The raster comes from the source's colour model, so copyData can fill it with the same
		// sample layout; properties are copied, and an image without property names gets an empty
		// table.
		WritableRaster raster =
			cm.createCompatibleWritableRaster(src.getWidth(), src.getHeight());

		boolean isAlphaMultiplied = cm.isAlphaPremultiplied();
		Hashtable properties = new Hashtable();
		String[] keys = src.getPropertyNames();
		if (keys!=null) {
			for (int i = 0; i < keys.length; i++) {
				properties.put(keys[i], src.getProperty(keys[i]));
			}
		}
		BufferedImage ret = new BufferedImage(cm, raster, isAlphaMultiplied, properties);
		src.copyData(raster);
		return ret;
	}


}
