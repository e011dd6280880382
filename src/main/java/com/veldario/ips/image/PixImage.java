package com.veldario.ips.image;

import com.veldario.exceptions.NoCropParamsException;
import com.veldario.exceptions.NoTargetException;
import com.veldario.ips.IO.DPNHeader;
import com.veldario.ips.IO.ImageUtils;
import com.veldario.ips.chroma.Chroma;
import com.veldario.ips.geom.CanvasTools;
import com.veldario.ips.geom.Rectangle;
import com.veldario.ips.server.ImagePool;
import com.veldario.ips.server.PooledImage;
import com.veldario.model.APP;
import com.veldario.model.io.Navigate;

import java.io.File;
import java.util.Hashtable;

/**
 * this object contains all crop params of an image and canvas,
 * useable if you have a pxImage object and need to replicate the crop on
 * another one.
 */
public class PixImage {
	
	public PixImage(int student_id,int image_id){
		setStudent_id(student_id);
		setImage_id(image_id);
	}
	
	@SuppressWarnings("unchecked")
	public PixImage(int student_id, int image_id, String strPathIn, String strPathOut, int data_id, float crpZoom, float crpPanX, float crpPanY, boolean omit, boolean proof_a, boolean proof_b, boolean proof_c, boolean proof_d, int srcWidth, int srcHeight, int srcRotate, boolean perpendicularCanvas, int canvasWidth, int canvasHeight, float srcTargetX, float srcTargetY,float crpOffset){
			
		// the values are also kept in a params table, as the table constructor keeps its own,
		// so that applyCrop can rebuild the crop for a smaller canvas
		this.hParams = new Hashtable();
		hParams.put("student_id", Integer.toString(student_id));
		hParams.put("image_id", Integer.toString(image_id));
		hParams.put("data_id", Integer.toString(data_id));
		hParams.put("crpZoom", Float.toString(crpZoom));
		hParams.put("crpPanX", Float.toString(crpPanX));
		hParams.put("crpPanY", Float.toString(crpPanY));
		hParams.put("omit", Boolean.valueOf(omit));
		hParams.put("proof_a", Boolean.valueOf(proof_a));
		hParams.put("proof_b", Boolean.valueOf(proof_b));
		hParams.put("proof_c", Boolean.valueOf(proof_c));
		hParams.put("proof_d", Boolean.valueOf(proof_d));
		hParams.put("srcWidth", Integer.toString(srcWidth));
		hParams.put("srcHeight", Integer.toString(srcHeight));
		hParams.put("srcRotate", Integer.toString(srcRotate));
		hParams.put("perpendicularCanvas", Boolean.toString(perpendicularCanvas));
		hParams.put("canvasWidth", Integer.toString(canvasWidth));
		hParams.put("canvasHeight", Integer.toString(canvasHeight));
		hParams.put("targetX", Float.toString(srcTargetX));
		hParams.put("targetY", Float.toString(srcTargetY));
		hParams.put("crpOffset", Float.toString(crpOffset));
		
		// save incoming values
		setStudent_id(student_id);
		setImage_id(image_id);
		setPathIn(strPathIn);
		setPathOut(strPathOut);
		setData_id(data_id);
		setZoom(crpZoom);
		setPanx(crpPanX);
		setPany(crpPanY);
		setOmit(omit);
		setProof_a(proof_a);
		setProof_b(proof_b);
		setProof_c(proof_c);
		setProof_d(proof_d);
		setWidth(srcWidth);
		setHeight(srcHeight);
		setRotate(srcRotate);
		setTargetX(srcTargetX);
		setTargetY(srcTargetY);
		setPerpendicularCanvas(perpendicularCanvas);
		setCrpOffset(crpOffset);
		
		// calculated values
		determineRotation();
		setCanvas(canvasWidth, canvasHeight);
		setCanvasLimits();
		determineFillinZoom();		
		determinePanLength();
		applyZoom();
		determinePanPosition();
	}	
	
	/*
	 * public constructor
	 * @param hParams use all crop params directely from db
	 */
	public PixImage(Hashtable hParams) throws Exception {
		
		if(hParams == null) throw new NoCropParamsException();
		
		// save params for a backup
		this.hParams = hParams;
			
		// student_id
		try {
			this.student_id = Integer.parseInt((String)hParams.get("student_id"));
		}catch(Exception e){}
		
		// image_id
		try {
			this.image_id = Integer.parseInt((String)hParams.get("image_id"));
		}catch(Exception e){}
			
		// data_id
		try {
			this.data_id = Integer.parseInt((String)hParams.get("data_id"));
		}catch(Exception e){}
			
		// Scan Omitted
		try{
			this.omit = ((Boolean)hParams.get("omit")).booleanValue();
		}catch(Exception e){}			
		
		// proof flags
		try{
			this.proof_a = ((Boolean)hParams.get("proof_a")).booleanValue();
		}catch(Exception e){}
		
		try{
			this.proof_b = ((Boolean)hParams.get("proof_b")).booleanValue();
		}catch(Exception e){}
		
		try{
			this.proof_c = ((Boolean)hParams.get("proof_c")).booleanValue();
		}catch(Exception e){}
		
		try{
			this.proof_d = ((Boolean)hParams.get("proof_d")).booleanValue();
		}catch(Exception e){}
		
		// get paths
		if(hParams.get("strPathIn") != null) this.strPathIn = (String)hParams.get("strPathIn");
		// When both "out" and "strPathOut" are present, "strPathOut" wins because it is read last.
		if(hParams.get("out") != null) this.strPathOut = (String)hParams.get("out");
		if(hParams.get("strPathOut") != null) this.strPathOut = (String)hParams.get("strPathOut");
		
		//src image params
		try {
			this.srcWidth = Integer.parseInt((String)hParams.get("srcWidth"));
		}catch(Exception e){}		
		
		try {
			this.srcHeight = Integer.parseInt((String)hParams.get("srcHeight"));
		}catch(Exception e){}
		
		// store value
		try {
			this.srcRotate = Integer.parseInt((String)hParams.get("srcRotate"));
		}catch(Exception e){}
		
		// src image target params
		try {
			this.srcTargetX = Float.parseFloat((String)hParams.get("targetX"));
		}catch(Exception e){}
		
		try {
			this.srcTargetY = Float.parseFloat((String)hParams.get("targetY"));
		}catch(Exception e){}
		
		try {
			this.srcTargetWidthX = Float.parseFloat((String)hParams.get("targetWidthX"));
		}catch(Exception e){}
		
		try {
			this.srcTargetWidthY = Float.parseFloat((String)hParams.get("targetWidthY"));
		}catch(Exception e){}
		
		
		try {
			// store value
			this.perpendicularCanvas = new Boolean((String)hParams.get("perpendicularCanvas")).booleanValue();
		}catch(Exception e){}
		
		// crop params
		try {
			this.crpZoom = Float.parseFloat((String)hParams.get("crpZoom"));
		}catch(Exception e){}
		try {
			this.crpPanX = Float.parseFloat((String)hParams.get("crpPanX"));
		}catch(Exception e){}
		try {
			this.crpPanY = Float.parseFloat((String)hParams.get("crpPanY"));
		}catch(Exception e){}
		try {
			this.crpOffset = Float.parseFloat((String)hParams.get("crpOffset"));
		}catch(Exception e){}
		if(hParams.get("background_id") != null) this.strBackgroundId = (String)hParams.get("background_id");
		
		// set ratations
		determineRotation();
		
		// catch canvas params
		try {
			setCanvas(Integer.parseInt((String)hParams.get("canvasWidth")),Integer.parseInt((String)hParams.get("canvasHeight")));
			setCanvasLimits();
			
			determineFillinZoom();
			determinePanLength();
			applyZoom();
			determinePanPosition();
		}catch(Exception e){}		
	}
	
	/*
	 * change canvas size, adjustments are automatice
	 * @param int width of screen
	 * @param int height of screen
	 */
	public void fitCanvas(int canvasWidth, int canvasHeight){
		
		// 1. reset source parameters to new canvas size
		setCanvas(canvasWidth, canvasHeight);
		
		// 2. calculate old canvas' aspect ratio fillin zoom parameters
		determineFillinZoom();
		
		// 3. adjust src size to new canvas size and reset
		if(this.canvasFillinZoom > 0){
			
			// recalculate source parameters to current fillin Value
			// this will allow to start from "Actually seen zoom value"
			this.canvasWidth = Math.round(this.canvasWidth / this.canvasFillinZoom / crpZoom);
			this.canvasHeight = Math.round(this.canvasHeight / this.canvasFillinZoom / crpZoom);			
			this.canvasFillinZoom = 1;
			this.crpZoom = 1;
			// then reset parameters to newly set source values
			setCanvasLimits();
		}
		
		// 4. recalculate pan length, zoomed size and pan position
		determinePanLength();
		applyZoom();
		determinePanPosition();
	}	
	
	private void determineRotation(){
		// Odd values of srcRotate are quarter turns, so width and height trade places. A negative
		// odd value also gives a non-zero remainder here, so it swaps as well.
		if (srcRotate % 2 == 0){
			srcRotatedWidth = srcWidth;
			srcRotatedHeight = srcHeight;
		}else{
			srcRotatedWidth = srcHeight;
			srcRotatedHeight = srcWidth;
		}
	}
	
	/**
	 * @param width of screen
	 * @param height of screen
	 * this method calculates the canvas size according to the image's optionally rotated size
	 * and the extra layout options of perpendicular canvas and perpenticular rotated image.
	 */
	private void setCanvas(int tmpWidth, int tmpHeight){
		
		// 1. paste tmp canvas sizes in width-height order to prevent unwanted behavior
		int canvasWidth;
		int canvasHeight;
		// The incoming sizes are first ordered so that canvasWidth is the shorter side.
		// Orientation is then decided only by the rotated image shape and the perpendicular flag,
		// so passing width and height swapped gives the same canvas.
		if(tmpWidth < tmpHeight){
			canvasWidth = tmpWidth;
			canvasHeight = tmpHeight;
		}else{
			canvasWidth = tmpHeight;
			canvasHeight = tmpWidth;
		}	
		
		// 2. apply canvas size
		if(this.perpendicularCanvas){		
			if(srcRotatedWidth < srcRotatedHeight){
				this.canvasWidth = canvasHeight;
				this.canvasHeight = canvasWidth;
			}else{
				this.canvasWidth = canvasWidth;
				this.canvasHeight = canvasHeight;
			}
		}else{
			if(srcRotatedWidth < srcRotatedHeight){
				this.canvasWidth = canvasWidth;
				this.canvasHeight = canvasHeight;
			}else{
				this.canvasWidth = canvasHeight;
				this.canvasHeight = canvasWidth;
			}
		}
	}	
	
	/**
	 * determine screen area extractable from image zoomed to optimal image screen coverage 
	 * determine canvas isPortrait value needed for getting canvas visual overcut-off in crop tool
	 */
	private void setCanvasLimits(){
		
		// 1. set canvas top left corner 
		// calculate absolute limits according to canvas size
		// to prevent algorithm duplication, canvas is seen from negative side
		// -> first clones all top left corner limit angles, which initiates canvas topleft corner equal to canvas width,height
		// -> then sets limits to -(0.5 x (canvas width,height)) respectively
		if(canvasWidth < canvasHeight){
			canvasPortrait = true;
			// go beyond central line limited by the maximum value important for source canvas edge overcut and centering
			this.canvasTopLeftY = -Math.round(canvasWidth * (0.625F + ((((float)canvasHeight / (float)canvasWidth) -1.25F) * (1 - this.crpOffset))));
		}else{
			canvasPortrait = false;
			// do not go beyond central line
			this.canvasTopLeftY = -Math.round((float)canvasHeight / 2);
		}
		
		// 2. get movable length of canvas (canvas fillin is either Left-Right or Top-Bottom)
		this.canvasTopLeftX = -Math.round((float)canvasWidth / 2);
	}
	
	/**
	 * determine best fit zoom to cover whole the canvas when at max zoom
	 */
	private void determineFillinZoom(){		
		// The larger of the two ratios is used so the scaled image covers the whole canvas in both
		// directions. A 2000x1000 image on an 800x1200 canvas gives max(0.4, 1.2) = 1.2. A zero
		// rotated size gives an infinite or NaN zoom.
		canvasFillinZoom = Math.max((float)getCanvasWidth() / (float)srcRotatedWidth, (float)getCanvasHeight() / (float)srcRotatedHeight);		
	}
	
	/**
	 * determine possible pan length that can be applied on the canvas
	 */
	private void determinePanLength(){
		// calculate limit according to the panning plane, by comparing its aspect ratio to max zoom canvas aspect ratio
		this.canvasPanLength = (((float)canvasWidth / (float)srcRotatedWidth) > ((float)canvasHeight / (float)srcRotatedHeight))? canvasWidth : canvasHeight;
	}
	
	/**
	 * determine zoomed sizes of image and its top-left corner position
	 */
	private void applyZoom(){
		
		// 1. zoomed image size
		this.imgWidth = Math.round(this.srcRotatedWidth * this.canvasFillinZoom * this.crpZoom);
		this.imgHeight = Math.round(this.srcRotatedHeight * this.canvasFillinZoom * this.crpZoom);
		
		// 2. center zoomed image on remote coordinates origin (that should be canvas origin)
		this.imgTopLeftX = Math.round(imgWidth * -0.5F);
		this.imgTopLeftY = Math.round(imgHeight * -0.5F);    
	}
	
	/**
	 * apply panning according to pan percentages happened against canvas' pan plane length
	 */
	private void determinePanPosition(){
		// 1. position zoomed image according to pan methods
		this.imgTopLeftX = imgTopLeftX + Math.round(crpPanX * canvasPanLength);
		this.imgTopLeftY = imgTopLeftY + Math.round(crpPanY * canvasPanLength);    
	}
	
	/**
	 * get X coordinate of the top left corner, relative to zoomed image's 0,0 corner
	 * @see getImgTopLeftY()
	 */
	public int getCanvasTopLeftX(){
		return this.canvasTopLeftX;
	}
	
	/**
	 * get Y coordinate of the top left corner, relative to zoomed image's 0,0 corner
	 * @see getImgTopLeftX()
	 */
	public int getCanvasTopLeftY(){
		return this.canvasTopLeftY;
	}
	
	/**
	 * get height of canvas
	 */
	public int getCanvasHeight(){
		return this.canvasHeight;		
	}
	
	/**
	 * get width of canvas
	 */
	public int getCanvasWidth(){
		return this.canvasWidth;
	}
	
	/**
	 * get X coordinate of the top left corner, relative to the remote coordinates 0,0 corner (not the canvas 0,0)
	 * @see getImgTopLeftY()
	 */
	public int getImgTopLeftX(){
		return this.imgTopLeftX;
	}
	
	/**
	 * get Y coordinate of the top left corner, relative to the remote coordinates 0,0 corner (not the canvas 0,0)
	 * @see getImgTopLeftX()
	 */
	public int getImgTopLeftY(){
		return this.imgTopLeftY;
	}
	
	/**
	 * approximate height of scaled and cropped image
	 */
	public int getImgHeight(){
		return this.imgHeight;
	}
	
	/**
	 * approximate width of scaled and  cropped image
	 */	
	public int getImgWidth(){
		return this.imgWidth;
	}
	
	/**
	 * approximate relative position of the target on the scaled image x
	 */	
	public float getSrcTargetX(){
		return this.srcTargetX;
	}
	
	/**
	 * approximate relative position of the target on the scaled image y
	 */	
	public float getSrcTargetY(){
		return this.srcTargetY;
	}	
	
	/**
	 * get data_id that is available for creating new entries in img_data table
	 */
	public int getData_id(){
		return this.data_id;
	}
	
	/**
	 * get calculated zoom value for 100% screen occupation of this canvas
	 */
	public float getFillinZoom(){	
		return this.canvasFillinZoom;
	}
	
	/**
	 * get height of original image
	 */
	public int getHeight(){
		return this.srcHeight;
	}
	
	/**
	 * get image_is that is available for creating new entries in img_data table
	 * @see getImage_id()
	 */
	public int getImageId(){
		return this.image_id;
	}
	
	/**
	 * get image_is that is available for creating new entries in img_data table
	 */
	public int getImage_id(){
		return this.image_id;
	}
	
	/**
	 * is image omitted by photo operator
	 */
	public boolean isOmit(){
		return this.omit;
	}
	
	/**
	 * get absolute allowed pan length
	 * getPanLength * getPanx = slide shift from coordinate center
	 */
	public int getPanLength(){
		return this.canvasPanLength;
	}
	
	/**
	 * get percental panx movement only valid if getZoom > 100
	 */
	public float getPanx(){
		return this.crpPanX;
	}
	
	/**
	 * get percental pany movement only valid if getZoom > 100
	 */
	public float getPany(){
		return this.crpPanY;
	}
	
	/**
	 * get path of source image
	 */
	public String getPathIn(){
		return this.strPathIn;
	}

	/**
	 * get path of output image
	 */
	public String getPathOut(){
		return this.strPathOut;
	}	
	
	/**
	 * set string image background id
	 */
	public void setBackgroundId(String strBackgroundId){
		if(strBackgroundId != null)this.strBackgroundId = strBackgroundId;
	}
	
	/**
	 * get string image background id
	 */
	public String getBackgroundId(){
		return this.strBackgroundId;
	}

	/**
	 * get wether canvas size is perpedicular to image size
	 */
	public boolean isPerpendicularCanvas(){
		return this.perpendicularCanvas;
	}
	
	/**
	 * check whether canvas is in portrait or landscape mode, considering geometrical aspect ratio only
	 * @return boolean canvas orientation
	 */
	public boolean isCanvasPortrait(){
		return this.canvasPortrait;
	}
	
	/**
	 * @return boolean proof_a refers to main status
	 */
	public boolean isProof_a(){
		return this.proof_a;
	}
	
	/**
	 * @return boolean proof_b refers to edit lock
	 */
	public boolean isProof_b(){
		return this.proof_b;
	}
	
	/**
	 * @return boolean proof_c, has been proofed by photo operator
	 */
	public boolean isProof_c(){
		return this.proof_c;
	}
	
	/**
	 * @return boolean proof_d, is valid to be delivered
	 */
	public boolean isProof_d(){
		return this.proof_d;
	}
	
	/**
	 * @return how many clockwise 90 degrees ration are applied to image
	 * 0: no rotation
	 * 1: 90 deg Rotation applied
	 * 2: 180 deg Rotation applied
	 * 3: 270 deg Rotation applied
	 */
	public int getRotate(){
		return this.srcRotate;
	}
	
	/**
	 * @return height of image rotated for assisting in canvas placing
	 */
	public int getSrcRotatedHeight(){
		return this.srcRotatedHeight;
	}
	
	/**
	 * @return width of image rotated for assisting in canvas placing
	 */
	public int getSrcRotatedWidth(){
		return this.srcRotatedWidth;
	}
	
	/**
	 * get student_id
	 */
	public int getStudent_id(){
		return this.student_id;
	}
	
	/**
	 * get width of original image
	 */
	public int getWidth(){
		return this.srcWidth;
	}		
	
	/**
	 * get percental zoom value only valid if getZoom > 100
	 */
	public float getZoom(){
		return this.crpZoom;
	}		
	
	/**
	 * get total image scaling: userzoom * fillinZoom
	 */
	public float getImgScale(){
		return this.crpZoom * this.canvasFillinZoom;
	}

	/**
	 * get crop's offset value
	 */
	public float getOffset(){
		return this.crpOffset;
	}		
	
	/**
	 * return hashparams of this crop, if available
	 */
	public Hashtable getHashParams(){
		return this.hParams;
	}
	
	/**
	 * returns coordinates of target on the canvas 
	 * @return int[] targetcoods [x, y]
	 */
	public int[] getImageTargetCoods(){
		
		
		int x = 0;
		int y = 0;
		
		// get target coodinates
		switch(getRotate()){
			case 0:
				x = (int)(this.srcTargetX * this.imgWidth);
				y = (int)(this.srcTargetY * this.imgHeight);
				break;
				
			case 1:
				x = (int)((1 - this.srcTargetY) * this.imgWidth);
				y = (int)(this.srcTargetX * this.imgHeight);
				break;
				
			case 2:
				x = (int)((1 - this.srcTargetX) * this.imgWidth);
				y = (int)((1 - this.srcTargetY) * this.imgHeight);
				break;
				
			case 3:
				x = (int)(this.srcTargetY * this.imgWidth);
				y = (int)((1 - this.srcTargetX) * this.imgHeight);
				break;
		}
		
		// add image top left corner position which is according to pan offset
		x += this.imgTopLeftX;
		y += this.imgTopLeftY;
		
		return new int[]{x,y};
	}

	/**
	 * translate crop arguments into a simple target rectangle according to image size
	 */
	public Rectangle getImgTarget(){
		float targetX = this.srcTargetX;
		float targetY = this.srcTargetY;
		float targetWidthX = this.srcTargetWidthX;
		float targetWidthY = this.srcTargetWidthY;
		
		switch(this.srcRotate % 4){
			case 1:
				targetX = 1 - this.srcTargetY;
				targetY = this.srcTargetX;
				targetWidthY = this.srcTargetWidthX;
				targetWidthX = this.srcTargetWidthY;
				break;
			case 2:
				targetX = 1 - this.srcTargetX;
				targetY = 1 - this.srcTargetY;
				break;
			case 3:
				targetX = this.srcTargetY;
				targetY = 1 - this.srcTargetX;
				targetWidthY = this.srcTargetWidthX;
				targetWidthX = this.srcTargetWidthY;
				break;					
		}
		
		// 1. determine rectangle in pixels
		int targetTopCornerX = (int)Math.floor(targetX * this.imgWidth);
		int targetTopCornerY = (int)Math.floor(targetY * this.imgHeight);
		
		// source target length is given according to a perfect square scaled image
		int sqSide = (this.imgWidth < this.imgHeight)? this.imgWidth : this.imgHeight;
		int targetWidth = (int)Math.floor(targetWidthX * sqSide);
		int targetHeight = (int)Math.floor(targetWidthY * sqSide);
		
		// return target rectangle
		return new Rectangle(targetTopCornerX, targetTopCornerY, targetWidth, targetHeight);
	}

	/**
	 * get target rectangle corrected to current canvas position and size
	 */
	public Rectangle getCanvasTarget(){
		Rectangle rectImgTarget = getImgTarget();
		// This converts the target into canvas coordinates by removing the clip origin. It then
		// clamps the corner to the canvas; only the corner moves, never the size.
		int targetTopCornerX = rectImgTarget.getX() - getClipTopLeftX();
		int targetTopCornerY = rectImgTarget.getY() - getClipTopLeftY();
		
		if(targetTopCornerX < 0) targetTopCornerX = 0;
		if(targetTopCornerY < 0) targetTopCornerY = 0;
		if(targetTopCornerX >= this.canvasWidth) targetTopCornerX = this.canvasWidth - 1;
		if(targetTopCornerY >= this.canvasHeight) targetTopCornerY = this.canvasHeight - 1;
		
		return new Rectangle(targetTopCornerX, targetTopCornerY, rectImgTarget.getWidth(), rectImgTarget.getHeight());		
	}
	
	/**
	 * @return clipped rect top left corner's x value 
	 */	
	public int getClipTopLeftX(){
		
		// 1. get absolute difference between two left hand points on the two coordinate systems (canvas and image coodinates)
		int clipTopLeftX = this.canvasTopLeftX - this.imgTopLeftX;
		
		if(clipTopLeftX > 0 && clipTopLeftX < this.imgWidth){
			
			// 2. manage edge conditions (if the canvas right hand margin is beyond image right hand margin)
			if(this.canvasWidth + clipTopLeftX > this.imgWidth){
				clipTopLeftX = this.imgWidth - this.canvasWidth;
			}		
			
			// 3. return final value
			return clipTopLeftX;
		}
		
		return 0;
	}
	
	/**
	 * @return clipped rect top left corner's y value 
	 */		
	public int getClipTopLeftY(){
		
		// 1. get absolute difference between two top points on the two coordinate systems (canvas and image coodinates)
		int clipTopLeftY = this.canvasTopLeftY - this.imgTopLeftY;
		
		if(clipTopLeftY > 0 && clipTopLeftY < this.imgHeight){
			
			// 2. manage edge conditions (if the canvas bottom margin is beyond image bottom margin)
			if(this.canvasHeight + clipTopLeftY > this.imgHeight){
				clipTopLeftY = this.imgHeight - this.canvasHeight;
			}		
			
			// 3. return final value
			return clipTopLeftY;
		}
		
		return 0;
		
	}
	
	public int getClipBottomRightX(){
		// The right edge is the clip start plus the canvas width, capped at the image width.
		return (getClipTopLeftX() + this.canvasWidth <= this.imgWidth)? getClipTopLeftX() + this.canvasWidth : this.imgWidth;
	}
	
	public int getClipBottomRightY(){
		return (getClipTopLeftY() + this.canvasHeight <= this.imgHeight)? getClipTopLeftY() + this.canvasHeight : this.imgHeight;
	}	
		
	private void setData_id(int data_id) {
		this.data_id = data_id;
	}
	
	private void setHeight(int srcHeight) {
		this.srcHeight = srcHeight;
	}
	
	private void setImage_id(int image_id) {
		this.image_id = image_id;
	}
	
	private void setOmit(boolean omit){
		this.omit = omit;
	}
	
	private void setPanx(float crpPanX) {
		this.crpPanX = crpPanX;
	}
	
	private void setPany(float crpPanY) {
		this.crpPanY = crpPanY;
	}
	
	private void setCrpOffset(float crpOffset) {
		this.crpOffset = crpOffset;
	}
	
	/**
	 * The path is also written into the backing table, when there is one, so a PixImage rebuilt
	 * from that table keeps it. Null is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void setPathIn(String strPathIn) {
		if(strPathIn != null){
			if(this.hParams != null) this.hParams.put("strPathIn",strPathIn);
			this.strPathIn = strPathIn;
		}
	}

	@SuppressWarnings("unchecked")
	public void setPathOut(String strPathOut) {
		if(strPathOut != null){
			if(this.hParams != null) this.hParams.put("strPathOut",strPathOut);
			this.strPathOut = strPathOut;
		}
	}
	
	private void setPerpendicularCanvas(boolean perpendicularCanvas){
		this.perpendicularCanvas = perpendicularCanvas;
	}
	
	private void setProof_a(boolean proof_a) {
		this.proof_a = proof_a;
	}

	private void setProof_b(boolean proof_b) {
		this.proof_b = proof_b;
	}

	private void setProof_c(boolean proof_c) {
		this.proof_c = proof_c;
	}

	private void setProof_d(boolean proof_d) {
		this.proof_d = proof_d;
	}

	private void setRotate(int srcRotate) {
		this.srcRotate = srcRotate;
	}
	
	private void setTargetX(float srcTargetX) {
		this.srcTargetX = srcTargetX;
	}

	private void setTargetY(float srcTargetY) {
		this.srcTargetY = srcTargetY;
	}

	private void setStudent_id(int student_id) {
		this.student_id = student_id;
	}

	private void setWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	private void setZoom(float crpZoom){
		this.crpZoom = crpZoom;
	}
	
	private void setCanvasHeight(int canvasHeight){
		this.canvasHeight = canvasHeight;		
	}	
	
	private void setCanvasWidth(int canvasWidth){
		this.canvasWidth = canvasWidth;		
	}
	
	private void setFillinZoom(float fillinZoom){
		this.canvasFillinZoom = fillinZoom;
	}
	
	private void setPanLength(int panLength){
		this.canvasPanLength = panLength;
	}

	private void setSrcTargetX(float srcTargetX){
		this.srcTargetX = srcTargetX;
	}	
	
	private void setSrcTargetY(float srcTargetY){
		this.srcTargetY = srcTargetY;
	}
	
	/**
	 * determine canvas position when calculating entrance for source image in
	 * pixel buffer
	 * @return int: 1 = portrait, 0 = landscape
	 */
	public int getCanvasOrientation(){
		
		// if the below function must change, note to adapt static function getCanvasOrientation(PixImage).
		
		int canvasOrientation = 0;
		if(isPerpendicularCanvas()){		
			if(getSrcRotatedWidth() < getSrcRotatedHeight()){
				canvasOrientation = 1;
			}
		}else{
			if(getSrcRotatedHeight() < getSrcRotatedWidth()){
				canvasOrientation = 1;
			}
		}
		return canvasOrientation;
	}
	
	public static int getCanvasOrientation(PixImage pixImage){
		
		// if the below function must change, note to adapt dynamic function getCanvasOrientation().
		
		int canvasOrientation = 0;
		if(pixImage.isPerpendicularCanvas()){		
			if(pixImage.getSrcRotatedWidth() < pixImage.getSrcRotatedHeight()){
				canvasOrientation = 1;
			}
		}else{
			if(pixImage.getSrcRotatedHeight() < pixImage.getSrcRotatedWidth()){
				canvasOrientation = 1;
			}
		}
		return canvasOrientation;
	}	
	
	/**
	 * This records the input path in the caller's table before building the PixImage from it.
	 */
	public static pxImage applyCrop(Rectangle canvas, Hashtable hParams, Chroma chroma, pxImage sourceImage, String strPathIn) throws Exception{
		
		// get path In
		hParams.put("strPathIn",strPathIn);
		
		// call proper method
		return applyCrop(canvas, new PixImage(hParams), chroma, sourceImage);
	}
	
	public static pxImage applyCrop(Rectangle canvas, Hashtable hParams, Chroma chroma, pxImage sourceImage)throws Exception{
	
		// call proper method
		return applyCrop(canvas, new PixImage(hParams), chroma, sourceImage);
	}	

	/**
	 * @param canvas
	 * @param imgCanvas
	 * @param chroma
	 * @param sourceImage
	 * @return result
	 */
	public static pxImage applyCrop(Rectangle canvas, PixImage imgCanvas, Chroma chroma, pxImage sourceImage)throws Exception{

		// get background
		PooledImage poolImage = null;
		// A background id of "0", the field default, means no background is loaded, and the crop
		// then goes down the plain path unless a target is forced.
		if(!"0".equals(imgCanvas.getBackgroundId())) poolImage = ImagePool.getBackground(imgCanvas.getBackgroundId(), imgCanvas.getCanvasOrientation());
		
		// call proper method
		return applyCrop(canvas, imgCanvas, poolImage, chroma, sourceImage);
	}
	
	public static pxImage applyCrop(Rectangle canvas, PixImage imgCanvas, PooledImage background, Chroma chroma, pxImage sourceImage)throws Exception{
		
		// call proper method without forcing target presence
		return applyCrop(canvas, imgCanvas, background, chroma, sourceImage, true, false);
	}
	
	/**
	 * @param canvas       : custom canvas size (not imgCanvas size is used), use (new Rectangle(0,0,imgCanvas.getCanvasWidth(),imgCanvas.getCanvasHeight()) to use default imgCanvas size
	 * @param imgCanvas    : pixImg holding canvas size
	 * @param chroma       : the background keying object
	 * @param sourceImage  : the source for background removal
	 * @return result sourceImage cropped, with background keying if available background
	 */
	public static pxImage applyCrop(Rectangle canvas, PixImage imgCanvas, PooledImage background, Chroma chroma, pxImage sourceImage, boolean bFilterChroma)throws Exception{
		
		// call proper method without forcing target presence
		return applyCrop(canvas, imgCanvas, background, chroma, sourceImage, bFilterChroma, false);
	}	
	
	/**
	 * @param canvas         : custom canvas size (not imgCanvas size is used), use (new Rectangle(0,0,imgCanvas.getCanvasWidth(),imgCanvas.getCanvasHeight()) to use default imgCanvas size
	 * @param imgCanvas      : pixImg holding canvas size
	 * @param chroma         : the background keying object
	 * @param result         : the source for background removal
	 * @param bForceTarget   : when true, refuses process without target image to keep
	 * @return result sourceImage cropped, with background keying if available background
	 */
	public static pxImage applyCrop(Rectangle canvas, PixImage imgCanvas, PooledImage background, Chroma chroma, pxImage result, boolean bFilterChroma, boolean bForceTarget)throws Exception{
		
		// compare object sizes
		if((result.getHeight() != imgCanvas.getHeight()) || (result.getWidth() != imgCanvas.getWidth())){
			throw new Exception("Source image size does not match database.");
		}
		
		// adapt image to screen size
		imgCanvas.fitCanvas(canvas.getWidth(), canvas.getHeight());
		
		// exit if no crop parameters were available -> there's no crop operation
		if(imgCanvas.getImgWidth() == 0 || imgCanvas.getImgHeight() == 0) throw new NoCropParamsException();
		
		// rotate source image if necessary and abort if there's an error
		result = CanvasTools.transpose(result, imgCanvas.getRotate(), bFilterChroma);
		pxImage srcMask = null;
		
		// correct new image sizes due to rotate potential
		float fImageScale = Chroma.getScale(result);
		
		System.out.println("image size "+result.getWidth()+", "+result.getHeight());
		System.out.println("apply cropping values "+imgCanvas.getClipTopLeftX()+", "+imgCanvas.getClipTopLeftY()+", "+imgCanvas.getClipBottomRightX()+", "+imgCanvas.getClipBottomRightY()+", zoom : " + imgCanvas.getZoom() +", rotate : " +imgCanvas.getRotate());
		
		// if canvas rectangle is smaller than fillin size, create new pixImage
		Hashtable<String, String> hParams = imgCanvas.getHashParams();
		// Both bounds must shrink, since the single & on two booleans still evaluates both sides.
		// When resizing, the shared params table is changed in place and a new PixImage is built
		// from it, so later readers of that table see the smaller canvas.
		boolean bResizeSource = (canvas.getWidth() < imgCanvas.getCanvasWidth()) & (canvas.getHeight() < imgCanvas.getCanvasHeight());
		if(bResizeSource){
			
			// adjust canvas to candidate size
			hParams.put("canvasWidth", Integer.toString(canvas.getWidth()));
			hParams.put("canvasHeight", Integer.toString(canvas.getHeight()));
			imgCanvas = new PixImage(hParams);
			
			System.out.println("pixImage.getZoom() "+imgCanvas.getZoom()+" pixImage.getFillinZoom() "+imgCanvas.getFillinZoom());
			System.out.println("canvas is smaller than source, resize source "+(imgCanvas.getZoom() * imgCanvas.getFillinZoom())+" "+canvas.getWidth()+"x"+canvas.getHeight());
		}		
		
		int iHeight = imgCanvas.getClipBottomRightY() - imgCanvas.getClipTopLeftY();
		int iWidth = imgCanvas.getClipBottomRightX() - imgCanvas.getClipTopLeftX();
		System.out.println("cropped image size : "+iWidth+"x"+iHeight);
		
		// apply crop, although it might be the raw source when no background must be keyed
		if((background == null) && (!bForceTarget)){			
			// exec crop, apply crop offset to source image
			result = CanvasTools.scrop(result, imgCanvas.getZoom() * imgCanvas.getFillinZoom(), imgCanvas.getClipTopLeftX(), imgCanvas.getClipTopLeftY(), imgCanvas.getClipBottomRightX(), imgCanvas.getClipBottomRightY());		
		}else{
			
			// create default target if no hashparams is available
			Rectangle rTarget = new Rectangle(0,0,100,100);
			
			// get target Rectangle
			if(hParams != null){
				try{
					Rectangle rImgTarget = imgCanvas.getImgTarget();
					rTarget = imgCanvas.getCanvasTarget();
					System.out.println("target "+rImgTarget.getX() +" "+ rImgTarget.getY()+" "+ rImgTarget.getWidth()+" "+ rImgTarget.getHeight());	
					System.out.println("canvas target "+rTarget.getX() +" "+ rTarget.getY()+" "+ rTarget.getWidth()+" "+ rTarget.getHeight());
				}catch(Exception e){}
			}
			
			// set target Rectangle
			chroma.setTarget(rTarget);
			
			// set chroma params			
			setParameters(chroma, hParams);			
			
			// check object sizes
			if((imgCanvas.getImgTarget().getX() > 0 & imgCanvas.getImgTarget().getY() > 0) == false){
				
				if(srcMask != null) srcMask.flush();
				if(result != null) result.flush();
				
				// alert buffer locking and exit
				throw new NoTargetException();
			}
			
			// get background image
			pxImage tmpBackground = null;
			if(background != null){
				// The background is scaled to fill the canvas and then cropped to exactly the
				// canvas size.
				tmpBackground = background.getScaledImage(background.getFillInScale(imgCanvas.getCanvasWidth(), imgCanvas.getCanvasHeight()));
				tmpBackground = CanvasTools.crop(tmpBackground, imgCanvas.getCanvasWidth(), imgCanvas.getCanvasHeight(), false);
			}
			
			// create filenames		
			Navigate navSource = new Navigate(imgCanvas.getPathIn(),ImagePool.WRONG_FILE_SEPARATOR);
			Navigate navResult = new Navigate(imgCanvas.getPathOut(),ImagePool.WRONG_FILE_SEPARATOR);
			
			// get src mask
			if((chroma.getForegroundMask() == 4) || (chroma.getForegroundMask() == 5)){
				 
				// get mask
				srcMask = chroma.getMask(result);
				if(imgCanvas.getRotate() != 0){
					pxImage immaskCopy = CanvasTools.transpose(srcMask, -imgCanvas.getRotate(), false);
					ImageUtils.encode(APP.getMaskPath(navSource.getAbsolutePath()), immaskCopy, "PNG", DPNHeader.getMaskHeader(navSource.getFile(), imgCanvas.getRotate()));
					immaskCopy.flush();
				}else{
					ImageUtils.encode(APP.getMaskPath(navSource.getAbsolutePath()), srcMask, "PNG", DPNHeader.getMaskHeader(navSource.getFile(), imgCanvas.getRotate()));
				}
								
				
			}else if((chroma.getForegroundMask() == 1) || (chroma.getForegroundMask() == 3)){
			
				// get an existing mask if available
				try{
					// attempt to open existing mask
					String strMaskPath = APP.getExistingMaskPath(navSource.getAbsolutePath());								
					if(strMaskPath != null){
						
						// open mask file
						srcMask = ImageUtils.decode(strMaskPath);
						
						// rotate if it is source oriented
						if(strMaskPath.toUpperCase().endsWith(".PNG") && (imgCanvas.getRotate() != 0)){
							srcMask = CanvasTools.transpose(srcMask, imgCanvas.getRotate());
							
							// srcMask is already in scaled orientation, no need to resize it
							fImageScale = 1;
						}
						System.out.println("found mask "+srcMask.getWidth()+"x"+srcMask.getHeight()+" "+strMaskPath);
					}
				}catch(Exception e){}
			}
			
			// deduce crop coodinates and resize mask if needed
			if(srcMask != null){
				
				// resize mask if needed (scale crop values)
				if((srcMask.getWidth() != result.getWidth()) || (srcMask.getHeight() != result.getHeight())){
					
					// scale crop
					int x1 = Math.round(fImageScale * imgCanvas.getClipTopLeftX() / imgCanvas.getFillinZoom() / imgCanvas.getZoom());
					int x2 = Math.round(fImageScale * imgCanvas.getClipBottomRightX() / imgCanvas.getFillinZoom() / imgCanvas.getZoom());
					int y1 = Math.round(fImageScale * imgCanvas.getClipTopLeftY() / imgCanvas.getFillinZoom() / imgCanvas.getZoom());
					int y2 = Math.round(fImageScale * imgCanvas.getClipBottomRightY() / imgCanvas.getFillinZoom() / imgCanvas.getZoom());
					
					System.out.println("Crop mask.");
					srcMask = CanvasTools.crop(srcMask, x1, y1, x2, y2);
					
				}else{
					srcMask = CanvasTools.scrop(srcMask, imgCanvas.getZoom() * imgCanvas.getFillinZoom(), imgCanvas.getClipTopLeftX(), imgCanvas.getClipTopLeftY(), imgCanvas.getClipBottomRightX(), imgCanvas.getClipBottomRightY());
				}
			}
			
			System.out.println("Crop source.");
			pxImage tmpImage = CanvasTools.scrop(result, imgCanvas.getZoom() * imgCanvas.getFillinZoom(), imgCanvas.getClipTopLeftX(), imgCanvas.getClipTopLeftY(), imgCanvas.getClipBottomRightX(), imgCanvas.getClipBottomRightY());
			
			try{
				// merge images and mask
				result = chroma.merge(tmpImage, tmpBackground, srcMask);
			}catch(Exception e){
				if(tmpImage != null) tmpImage.flush();				
				if(result != null) result.flush();				
				if(tmpBackground != null) tmpBackground.flush();				
				if(srcMask != null) srcMask.flush();	
				// The intermediate buffers are released before the error is rethrown. Only the
				// message survives the rethrow.
				throw new Exception(e.getMessage());
			}
			
			// flush memory
			tmpImage.flush();
			
			// create green altered image
			pxImage mImage = chroma.getAlteredGreenImage();
			if(mImage != null){
				try{	
					// The result path must contain a '.', otherwise substring throws, and that
					// error is caught and printed below.
					String strMPath = navResult.getAbsolutePath().substring(0, navResult.getAbsolutePath().lastIndexOf("."))+"altered.jpg";
					// An existing altered file is never overwritten. Failures here are only
					// printed and do not stop the crop.
					if(!(new File(strMPath).isFile()))ImageUtils.encode(strMPath, mImage,"JPG",95);
				}catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			
			// flush memory
			if(tmpBackground != null) tmpBackground.flush();
			if(srcMask  != null) srcMask.flush();
			if(mImage  != null) mImage.flush();
		}
		
		// return valid object
		return result;
	}	
	
	/**
	 * @param chroma the chroma chroma object
	 * @param hashParams the params hastable from client call or previous pixImage.getHashParams()
	 */
	public static void setParameters(Chroma chroma, Hashtable hashParams){
		
		chroma.invalidateCache();
		
		// options
		try{chroma.setForegroundMask(Integer.parseInt((String)hashParams.get("foreground_mask")));
		}catch(Exception e){}	
		
		// backward comp
		chroma.setUseCreatedMask((chroma.getForegroundMask() == 5)? true : false);
		
		try{chroma.setGreenMaskCkAlgo(Integer.parseInt((String)hashParams.get("mask_algo")));
		}catch(Exception e){}
		
		// Flag options count as enabled when the key is present, whatever its value.
		chroma.setShowTarget((hashParams.get("show_target") == null)? false : true);
		
		// system: new GCK or obsolete (deprecated) CK
		try{chroma.setMergeAlgo(Integer.parseInt((String)hashParams.get("gs_engine")));
		}catch(Exception e){}			
	
		// Engine 1 reads star-chroma options. Any other value reads the single-chroma set, with
		// adaptive_factor given as a percentage.
		if(chroma.getMergeAlgo() == 1){
			
			// segmentation chroma algo
			chroma.setGenGreenMaskWithChromaStar(true); // deriving mask from star chroma			
			try{chroma.setChromaKeyMap(Integer.parseInt((String)hashParams.get("segmentation_chroma_star")));
			}catch(Exception e){}
			chroma.setCreateAlteredImage((hashParams.get("altered_green_image") == null)? false : true);
			chroma.setUseOctree((hashParams.get("_octree_enabled") == null)? false : true);
			chroma.setProcessDarkContours((hashParams.get("_contour_correction") == null)? false : true);
			
		}else{
			
			// segmentation chroma algo
			chroma.setGenGreenMaskWithChromaStar(false);  // deriving mask from single chroma
			try{chroma.setChromaKeyMap(Integer.parseInt((String)hashParams.get("segmentation_chroma_one")));
			}catch(Exception e){}
			try{chroma.setAdaptiveFactor(Integer.parseInt((String)hashParams.get("adaptive_factor"))/100f);
			}catch(Exception e){System.out.println(e);}
			try{chroma.setDesaturationAlgo(Integer.parseInt((String)hashParams.get("desaturate")));
			}catch(Exception e){System.out.println(e);}
			chroma.setSmoothBackground((hashParams.get("smooth_background") == null)? false : true);	
			chroma.setReduceAlphaOnGrey((hashParams.get("reduce_transparency_on_grey") == null)? false : true);
		}
	}
	
	private String strPathIn = "";
	private String strPathOut = "";
	private String strBackgroundId = "0";
	private int data_id; 			// a new data_id to be stored on an existing image id
	private boolean omit;
	private boolean proof_a;
	private boolean proof_b;
	private boolean proof_c;
	private boolean proof_d;
	private boolean perpendicularCanvas;
	private int srcRotate;			// number of clockwise 90 degree turns
	private int srcWidth;			// source image dimensions
	private int srcHeight;			// source image dimensions
	private float srcTargetX = 0;	// source image target coordinates related to scaled image
	private float srcTargetY = 0;	// source image target coordinates related to scaled image
	private float srcTargetWidthX = 0.05f;   // source image width of the target, in relation to pixel buffer reference image
	private float srcTargetWidthY = 0.05f;   // source image height of the target, in relation to pixel buffer reference image
	private int srcRotatedWidth;    // Rotated dimensions
	private int srcRotatedHeight;
	private float crpZoom = 1;
	private float crpPanX = 0;
	private float crpPanY = 0;
	private float crpOffset = 0.5f;

	private int imgWidth;
	private int imgHeight;
	private int imgTopLeftX; // coodinates are related to canvas' absolute reference origin
	private int imgTopLeftY;
	private int imgTargetX; // coodinates are related to ImageTopLeft() coodinates (related to absolute canvas points)
	private int imgTargetY;

	private int canvasWidth;
	private int canvasHeight;
	private int canvasTopLeftX;
	private int canvasTopLeftY;
	private int canvasPanLength; // canvas side used as pan reference
	private float canvasFillinZoom; // is also percental zoom that leads to 100% screen occupation
	private Hashtable hParams = null;
	
	// values stored for easy reference to data in db
	private int image_id;
	private int student_id;
	boolean canvasPortrait; // canvas aspect ratio geometrically defined (no altered size matters)
}
