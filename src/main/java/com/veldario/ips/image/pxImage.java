/*
 * Wraps a native image whose pointer is held as raw bytes in _jniPtr, and an all-zero array means
 * nothing is attached. Size, layout, id, data and pixel accessors forward this object to the Image
 * or pxImageTools natives. Constructors allocate or adopt the native image and record the creating
 * call stack. Owners must end with flush(), which returns pool images to the pool, deletes the
 * rest and then zeros the pointer. finalize performs that release with a warning for images that
 * were never flushed, and a second flush only prints a warning.
 */
package com.veldario.ips.image;

import com.veldario.ips.color.pxColor;

import evvazo.Image;
import evvazo.pxImageTools;
import evvazo.pxMalloc;

public class pxImage {
	/**
	 * Keeps the given array by reference, so zeroing it in flush or freeJNImemory also clears it
	 * for any other holder of the same array.
	 */
	public pxImage(byte[] jniPtr) {
		_jniPtr = jniPtr;
		// Constructors that call setImage leave the flush fields unset until the first flush.
		_id = getId();
		_flushFile = "";
		_flushLine = -1;
		createStackStr();
	}
	
	public pxImage() {
		_jniPtr = Image.newPxImage();
		_id = getId();
		_flushFile = "";
		_flushLine = -1;		
		createStackStr();
	}

	public pxImage(int nwidth, int nheight, int nChannels, int origin) {
		_jniPtr = Image.newPxImage();
		// Every element is set up as a byte (PXT_BYTE).
		pxImageTools.setImage(this, nwidth, nheight, origin, nChannels, PXT_BYTE);
		_id = getId();
		createStackStr();
	}
	
	public pxImage(int nwidth, int nheight, int bpp, int depth, int imageDepth) {
		_jniPtr = Image.newPxImage();
		// Passes imageDepth and bpp in the positions where the four-argument constructor passes
		// origin and nChannels.
		pxImageTools.setImage(this, nwidth, nheight, imageDepth, bpp, PXT_BYTE);
		_id = getId();
		createStackStr();
	}

	public pxImage(int nwidth, int nheight, int nChannels, int elemSize, int bitsPerChannel, int origin, int indexBits) {
		_jniPtr = Image.newPxImage();
		// indexBits goes into the slot that other constructors fill with origin, and
		// bitsPerChannel into the element-type slot.
		pxImageTools.setImage(this, nwidth, nheight, indexBits, nChannels, bitsPerChannel);
		_id = getId();
		createStackStr();
	}

	public pxImage(int nwidth, int nheight, int nChannels, int elemSize, int bitsPerChannel, int origin) {
		_jniPtr = Image.newPxImage();
		// bitsPerChannel fills the element-type slot that the other constructors set to PXT_BYTE.
		pxImageTools.setImage(this, nwidth, nheight, origin, nChannels, bitsPerChannel);
		_id = getId();
		createStackStr();
	}
	
	/**
	 * Records where the image was built so later leak and double-flush warnings can name it; frame
	 * 4 skips the stack-trace call, this method, the constructor and one caller level, or is the
	 * last frame of a shallower stack, e.g. an image built in a program's main.
	 */
	private void createStackStr() {
		int nFrame = 4;
		String osName = System.getProperty("os.name");
		if( osName.indexOf("Linux") >= 0)
			nFrame = 4;	
		// Clamps to the last valid index, e.g. a stack of length 4 yields frame 3.
		nFrame = Math.min(nFrame, Thread.currentThread().getStackTrace().length - 1);
		_createdLine = Thread.currentThread().getStackTrace()[nFrame].getLineNumber();
		_createdFile = Thread.currentThread().getStackTrace()[nFrame].getFileName();
		_createdStr = "";
		// Lists at most five frames starting at nFrame, e.g. a 20-frame stack gives frames 4 to 8
		// and a 6-frame stack gives frames 4 and 5.
		int len = Thread.currentThread().getStackTrace().length;
		if( nFrame+5 < len)
			len = nFrame+5;
		for( int i = nFrame; i < len; i++) {		
			_createdStr = _createdStr + String.format("%s(%d) ", 
					Thread.currentThread().getStackTrace()[i].getFileName(), 
					Thread.currentThread().getStackTrace()[i].getLineNumber());
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Works only while _jniPtr still has a nonzero byte, because flush and freeJNImemory both
		// zero it first.
		int size = pxMalloc.sizeofPtr();
		boolean isNull = true;
		for( int i = 0; i < size; i++) {
			if( _jniPtr[i] != 0)
				isNull = false;
		} 
		
		if( isNull == false && Image.getIsFromPool(this)) {
			System.out.printf("\nWARNING : releasing a pool image via a pxImage destruction (garbage collector).\n");
			System.out.printf("          Image ID is %d. Created at %s(%d) (Stack:%s)\n", 
					Image.getId(this), _createdFile, _createdLine, _createdStr);
			System.out.printf("          This should never happen. Please make sure to release this image manually.\n\n");
			pxMalloc.releaseImageToPool(this);
			// Marks the pointer as handled so the following branch does not also delete the pool
			// image.
			isNull = true;
		} 
		
		if( isNull == false &&  Image.getIsFromPool(this) == false) {
			System.out.printf("\nWARNING : releasing a pool image via a pxImage destruction (garbage collector).\n");
			System.out.printf("          Image ID is %d. Created at %s(%d) (Stack:%s)\n", 
					Image.getId(this), _createdFile, _createdLine, _createdStr);
			System.out.printf("          This should never happen. Please make sure to release this image manually.\n\n");
			// Deletes the native image, and freeJNImemory then zeros the pointer bytes.
			freeJNImemory();
		} 
		super.finalize();
	}
	
	public static int ORIGIN_TOP_LEFT = 1;
	public static int ORIGIN_BOT_LEFT = 2;
	
	/**
	 * computes the number of bytes required to store a row.
	 * 
	 */
	public int ComputePitch( int nwidth, int bytes ) {
		// Rows are padded to a multiple of 4 bytes
		return (( (nwidth*bytes-1) / 4) +1) * 4;
	}
	
	/**
	 * computes the number of bytes required to store an image.
	 * 
	 */
	public int ComputeSize( int nwidth, int nheight, int nChannels, int elemSize) {
		// Unknown element codes keep 1 byte, and PXT_FLOAT falls through to PXT_INT's 4 bytes.
		int bytes = 1;
		switch(elemSize)
		{
			case PXT_BYTE:  bytes = 1; break;
			case PXT_SHORT: bytes = 2; break;
			case PXT_USHORT: bytes = 2; break;
			case PXT_FLOAT:
			case PXT_INT: bytes = 4; break;
		}
		// Example: width 10, 3 channels, PXT_BYTE gives 30 bytes, padded to a pitch of 32, so
		// height 5 needs 160 bytes; width 0 still yields a pitch of 4, because -1/4 truncates to
		// 0.
		return nheight * ComputePitch( nwidth, bytes * nChannels );
	}

	public static final int PXT_BYTE = 1;
	public static final int PXT_SHORT = 2;
	public static final int PXT_INT = 3;
	public static final int PXT_FLOAT = 4;
	public static final int PXT_USHORT = 5;
	
	public static final int	PXT_BINARY		=100;
	public static final int	PXT_JPEG		=101;
	public static final int	PXT_BMP			=102;
	public static final int	PXT_PNG			=103;
	public static final int	PXT_TIFF		=104;
	public static final int	PXT_KO			=105;
	
	public static final int PXT_BINARY_MAX = PXT_KO;

	public static int PX_INTERP_NN = 0;
	public static int PX_INTERP_LIN = 1;
	public static int PX_INTERP_CUBIC = 2;
	public static int PX_INTERP_SUPER = 3;
	public static int PX_INTERP_LANCZOS = 4;
	public static int PX_INTERP_SMOOTH_EDGE = 5;
  
	public static int FI_FILTER_BOX = 0;
	public static int FI_FILTER_BICUBIC = 1;
	public static int FI_FILTER_BILINEAR = 2;
	public static int FI_FILTER_BSPLINE = 3;
	public static int FI_FILTER_CATMULLROM = 4;
	public static int FI_FILTER_LANCZOS3 = 5;
	
	
	public int getHeight() {
		return Image.getHeight(this);
	}
	
	public void setHeight(int height) {
		Image.setHeight(this, height);
	}
	
	public int getWidth() {
		return Image.getWidth(this);
	}
	
	public void setWidth(int width) {
		Image.setWidth(this, width);
	}

	public int getPitch() {
		return Image.getPitch(this);
	}
	
	public void setPitch(int pitch) {
		Image.setPitch(this, pitch);
	}
	
	
	public int getNChannels() {
		return Image.getNChannels(this);
	}

	public void setNChannels(int nChannels) {
		Image.setNChannels(this, nChannels);
	}
	
	public int getOrigin() {
		return Image.getOrigin(this);
	}
	
	public void setOrigin(int origin) {
		Image.setOrigin(this, origin);
	}
	
	public int getBpp() {
		return Image.getBpp(this);
	}

	public void setBpp(int bpp) {
		Image.setBpp(this, bpp);
	}
	

	public int getImageType() {
		return Image.getImageType(this);
	}

	public void setImageType(int type) {
		Image.setImageType(this, type);
	}
	
	public int getId() {
		return Image.getId(this);
	}
	
	public void setId(int id) {
		Image.setId(this, id);
	}
	
	public boolean isFromPool() {
		return Image.getIsFromPool(this);
	}
	
		
	public byte[] getData() {
		return Image.getData(this);
	}
	
	public int getSize() {
		// Multiplies the three values with no row padding, so it can differ from ComputeSize,
		// which pads each row to 4 bytes.
		return Image.getWidth(this)*Image.getHeight(this)*Image.getBpp(this);
	}
	
	public int getAllocatedSize() {
		return Image.getAllocatedSize(this);
	}
	
	public pxMetaData getMetaData() {
		return Image.getMetaData(this);
	}
	
	public void setMetaData(pxMetaData metaData) {
		Image.setMetaData(this, metaData);
	}
	
	
	public boolean setPixel(int x, int y, pxColor c) {
		return pxImageTools.setPixel(this, x, y, c);
	}
	
	
	public boolean setPixelRGB(int x, int y, int red, int green, int blue) {
		return pxImageTools.setPixelRGB(this, x, y, red, green, blue);
	}
	
	public pxColor getPixel(int x, int y, pxColor c) {
		return pxImageTools.getPixel(this, x, y, c);
	}

	/**
	 * The pointer on the underlying JNI image
	 */
	public byte[] _jniPtr;
	private int _id;
	/**
	 * File and line of the call to the first flush that found the pointer set; both are printed
	 * when a later flush finds it already zeroed.
	 */
	private String _flushFile;
	private int _flushLine;
	private String _createdFile;
	private int _createdLine;
	private String _createdStr;

	
	/**
	 * A pool image is never deleted here, yet its pointer is still zeroed, so callers must hand
	 * pool images back first, as flush does.
	 */
	public void freeJNImemory() {
		int size = pxMalloc.sizeofPtr();
		boolean isNull = true;
		// Reads only the first sizeofPtr() bytes to decide whether a native image is attached.
		for( int i = 0; i < size; i++) {
			if( _jniPtr[i] != 0)
				isNull = false;
		} 
		if( isNull == false && Image.getIsFromPool(this) == true)
			// Pool images are not deleted here
			isNull = true;

		if( isNull == false) {
			Image.deletePxImage(this);
		}
		
		for( int i = 0; i < size; i++) 
			_jniPtr[i] = 0;
	}
	
	public void flush() {
		int size = pxMalloc.sizeofPtr();
		boolean isNull = true;
		for( int i = 0; i < size; i++) {
			if( _jniPtr[i] != 0)
				isNull = false;
		} 
		
		// Frame 2 is the caller, after the stack-trace call and this method, on every platform.
		int nFrame = 2;
		String osName = System.getProperty("os.name");
		if( osName.indexOf("Linux") >= 0)
			nFrame = 2;	

		// Zeros mean an earlier flush or freeJNImemory already ran; after a direct freeJNImemory
		// the saved flush location still shows an empty name and -1.
		if( isNull) {
			int line = Thread.currentThread().getStackTrace()[nFrame].getLineNumber();
			String file = Thread.currentThread().getStackTrace()[nFrame].getFileName();
			System.out.printf("\nWARNING : multiple flush() of a pxImage.\n");
			System.out.printf("          Image ID is %d. Image created at %s(%d)\n", _id, _createdFile, _createdLine);
			System.out.printf("          The image was originally flushed at %s(%d)\n", _flushFile, _flushLine);
			System.out.printf("          The extra flush happened at %s(%d)\n\n", file, line);
		} else {
			_flushLine = Thread.currentThread().getStackTrace()[nFrame].getLineNumber();
			_flushFile = Thread.currentThread().getStackTrace()[nFrame].getFileName();
		}
		
		// Pool images are released and their pointer zeroed here, so the freeJNImemory call below
		// deletes nothing; for every other image that call performs the delete.
		if( isNull == false && Image.getIsFromPool(this)) {
			pxMalloc.releaseImageToPool(this);
			for( int i = 0; i < size; i++) 
				_jniPtr[i] = 0;
		} 

		freeJNImemory();
	}
}
