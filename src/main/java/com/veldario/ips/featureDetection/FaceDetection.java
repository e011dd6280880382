package com.veldario.ips.featureDetection;

import java.net.URI;
import java.net.URL;

import com.veldario.ips.chroma.Image_IO;
import com.veldario.ips.geom.Face;
import com.veldario.ips.image.pxImage;

import evvazo.pxImageTools;

public class FaceDetection  {

	public FaceDetection() {

		// load the classifier file that lies next to this class; a class read from an archive has
		// no folder, so the classifier is copied out of it first
		URL url = this.getClass().getResource("FaceDetection.class");
		if (!url.getProtocol().equals("file")) url = Image_IO.copyOut(getClass(), "haarCascadeFaceDetection.txt");
		String PathOfFile=URI.create(url.toString()).getPath(); // with %20 and the like decoded
	    String	OS=	System.getProperty( "os.name" ).toLowerCase();
	    

	    // On Windows the resource path starts with a slash before the drive letter, which is
	    // removed here.
	    if (OS.indexOf("win") >= 0) PathOfFile= PathOfFile.substring( 1, PathOfFile.length()) ;
    
	    // Keeps the directory part including the trailing slash.
	    PathOfFile = PathOfFile.substring(0, PathOfFile.lastIndexOf("/") + 1); 	    
	    String fntClassifierPath = PathOfFile + "haarCascadeFaceDetection.txt";
		// Failures from either setup call are swallowed, so a missing classifier file only shows
		// up when detect is called.
		try {
			pxImageTools.faceDetectionInit(fntClassifierPath);
		} catch (Exception e) {}
		try {
			pxImageTools.faceDetectionSettings(1.05f,0.5f,1.5f, 3, 0.2f,  0.8f);
		} catch (Exception e) {}

	}
	
	@Override
	protected void finalize()  throws Throwable {
	}
	
	
	public void settings(float scaleFactor, float minScale, float maxScale, int minNeighbors, float minSize, float maxSize) {
		pxImageTools.faceDetectionSettings(scaleFactor, minScale, maxScale, minNeighbors, minSize, maxSize);
	}

	
	public Face[] detect(pxImage srcImg) {
		Face[] faces = null;
		try {
		 faces = pxImageTools.faceDetection(srcImg);
		} catch (Exception e) {
			 // re-initialise the detector and try once more
			 new FaceDetection();
			 faces = pxImageTools.faceDetection(srcImg);
		}
		return faces;
	}
	
	public Face[] detect(pxImage srcImg, boolean preprocess) {
		return pxImageTools.faceDetection(srcImg, preprocess);
	}
	
	public Face detectSingleFace(pxImage srcImg) {
		return pxImageTools.faceDetectionSingleFace(srcImg);
	}
	
}
