package com.veldario.ips.chroma;

import com.veldario.ips.color.ColorSpaceFloat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Single-chroma keying merge (merge algorithm 0). For each source pixel the LAB distance d to the
 * key-map colour at (x*scale, y*scale) is put on a 0..255 scale (LAB distance 100 = 255); the alpha
 * ramps from 0 at transpRampStart0 to 1 at transpRampStart255 on that scale, shaped by alphaGamma.
 * fAdaptiveFactor (0..1) lowers the weight of lightness differences down to one half, so shaded
 * parts of the screen still key out. Key-map cells with L above 100 (INVALID_BGD) count as no key.
 * The kept pixels lose their green spill by desaturationAlgo, but for those that the mask keeps
 * whole (255), which keep their colour; then src is composited over bgd.
 */
public class MergeWithDesat {
	/** Chroma (a, b length) below which useReduceAlphaOnGrey starts to make a pixel opaque. */
	private static final float GREY_CHROMA=15.0f;

	private Debug36pix debug;

	public MergeWithDesat(Debug36pix debug) {
		this.debug=debug;
	}

	/**
	 * mask: null or [x][y] 0..255, at src size or any other size (sampled scaled); where it is high
	 * the subject is kept. bgd is sampled scaled when its size differs from src. Returns a new
	 * TYPE_INT_RGB image of the src size.
	 */
	public BufferedImage merge(BufferedImage src, BufferedImage bgd, float[][] mask, float[][][] keyMapLab,
			float scale, Chroma.Options options) {
		long starttime=System.currentTimeMillis();
		int w=src.getWidth(), h=src.getHeight();
		int bw=bgd.getWidth(), bh=bgd.getHeight();
		float[][][] key=keyMapLab;
		int kw=key[0].length, kh=key[0][0].length;
		if (options.useSmoothBgd) {
			// Box-average the key map, kernel as in Chroma.smoothBackground (odd, 3..13).
			int k=Math.min(Math.max((int)(Math.round(Math.max(kw,kh)*.2/2.0)*2+1),3),13);
			key=new float[][][] {ImageTools.AverageImage(key[0],k),ImageTools.AverageImage(key[1],k),
					ImageTools.AverageImage(key[2],k)};
		}

		int[] sp=src.getRGB(0,0,w,h,null,0,w);
		int[] bp=new int[w*h];
		// A different-sized background is sampled nearest-neighbour, pixel (x*bw/w, y*bh/h).
		if (bw==w && bh==h) bgd.getRGB(0,0,w,h,bp,0,w);
		else for (int y=0;y<h;y++) for (int x=0;x<w;x++) bp[y*w+x]=bgd.getRGB(x*bw/w,y*bh/h);

		// 2.55 ramp units make one LAB unit, so a ramp start of 51 is LAB distance 20. dRange is
		// floored at 1e-3, so an end at or below the start becomes a near step instead of a
		// division by zero.
		float d0=options.transpRampStart0/2.55f;
		float dRange=Math.max(options.transpRampStart255/2.55f-d0,1e-3f);
		// fAdaptiveFactor 1 gives wL 0.5; 0 weighs lightness fully.
		float wL=1.0f-0.5f*options.fAdaptiveFactor;
		ColorSpaceFloat cs=new ColorSpaceFloat();
		cs.initialize();

		for (int y=0;y<h;y++) {
			// scale maps source pixels to key-map cells; the last cell covers any overshoot.
			int ky=Math.min((int)(y*scale),kh-1);
			for (int x=0;x<w;x++) {
				int i=y*w+x;
				int c=sp[i];
				float r=(c>>16)&0xff, g=(c>>8)&0xff, b=c&0xff;
				int kx=Math.min((int)(x*scale),kw-1);
				float alpha=1;
				cs.toLAB((int)r,(int)g,(int)b);
				float pa=cs.getAlab(), pb=cs.getBlab();
				// Cells with L above 100 are treated as no key, so alpha stays 1.
				if (key[0][kx][ky]<=100) {
					float dL=(cs.getLlab()-key[0][kx][ky])*wL, da=pa-key[1][kx][ky], db=pb-key[2][kx][ky];
					float t=((float)Math.sqrt(dL*dL+da*da+db*db)-d0)/dRange;
					// Example: t = 0.5 with alphaGamma 2 gives alpha 0.25.
					alpha=t<=0 ? 0 : t>=1 ? 1 : (float)Math.pow(t,options.alphaGamma);
				}
				if (options.useReduceAlphaOnGrey)
					alpha=Math.max(alpha,1.0f-(float)Math.sqrt(pa*pa+pb*pb)/GREY_CHROMA);
				// The mask is sampled nearest-neighbour at whatever size it has.
				float kept=mask==null ? 0 : mask[x*mask.length/w][y*mask[0].length/h];
				alpha=Math.max(alpha,kept/255.0f);
				// Fully keyed pixels take the background as it is and skip spill removal.
				if (alpha<=0) {
					sp[i]=bp[i];
					continue;
				}

				// Mask 255 forces case 0, which matches no case, so the colour is kept. Unlisted
				// algorithm numbers also leave it unchanged.
				switch (kept>=255 ? 0 : options.desaturationAlgo) {
				case 1: // green clamped to the larger of red and blue
					g=Math.min(g,Math.max(r,b));
					break;
				case 2: // green clamped to the average of red and blue (stronger, also on yellows and cyans)
					g=Math.min(g,(r+b)/2);
					break;
				case 3: // pull towards grey at equal luminance, by spillCorrAmplitude*(excess/spillGcEndRamp)^spillGamma
					float e=g-Math.max(r,b);
					if (e>0) {
						// s is capped at 1, where the pixel becomes fully grey.
						float s=Math.min(options.spillCorrAmplitude
								*(float)Math.pow(Math.min(e/options.spillGcEndRamp,1.0f),options.spillGamma),1.0f);
						float lum=0.299f*r+0.587f*g+0.114f*b;
						r+=(lum-r)*s;
						g+=(lum-g)*s;
						b+=(lum-b)*s;
					}
					break;
				}

				int bc=bp[i];
				int or=Math.round(alpha*r+(1-alpha)*((bc>>16)&0xff));
				int og=Math.round(alpha*g+(1-alpha)*((bc>>8)&0xff));
				int ob=Math.round(alpha*b+(1-alpha)*(bc&0xff));
				// Each channel is clamped because case 3 with s near 1 can push values past 0..255
				// before compositing.
				sp[i]=(Math.min(Math.max(or,0),255)<<16)|(Math.min(Math.max(og,0),255)<<8)|Math.min(Math.max(ob,0),255);
			}
		}

		BufferedImage out=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		out.setRGB(0,0,w,h,sp,0,w);
		if (options.bShowTarget) {
			Graphics2D g2=out.createGraphics();
			g2.setColor(Color.RED);
			// drawRect covers width + 1 pixels, hence the -1.
			g2.drawRect(options.recTarget.getX(),options.recTarget.getY(),
					options.recTarget.getWidth()-1,options.recTarget.getHeight()-1);
			g2.dispose();
		}
		Log.LogScreen(String.format(
				"MergeWithDesat: %dx%d, desaturation %d (%d msec)\n",
				w,h,options.desaturationAlgo,System.currentTimeMillis()-starttime
				),Log.LOG_DEBUG, debug.Chroma.logLevel);
		return out;
	}
}
