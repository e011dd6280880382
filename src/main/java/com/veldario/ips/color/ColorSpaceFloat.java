/*
 * Converts colours between 8-bit RGB and CIE L*a*b*, with the RGB primaries and white point given
 * as the chromaticity pairs declared below. initialize must run first: it builds the RGB-to-XYZ
 * coefficients that toLAB reads, and until then they are all zero. toLAB and toRGB keep their
 * results in fields, and the getters read them. Each call overwrites these fields, so an instance
 * holds one result at a time.
 */
package com.veldario.ips.color;

import evvazo.pxMath;

public class ColorSpaceFloat {
    float xr =.64f;
    float yr =.33f;
    float xg =.3f;
    float yg =.6f;
    float xb =.15f;
    float yb =.06f;
    float xw =.3127f;
    float yw =.329f;

    /**
     * With gamma 0.5, toLAB raises each normalised channel to 1/gamma = 2, and toRGB raises its
     * result to gamma, which undoes that.
     */
    float gamma =.5f;
    float yy =1f;

    float x_xyz =0, y_xyz =0, z_xyz =0;

    float vaxR =0, vaxG =0, vaxB =0;

    float dd =0;
    float cr =0, cg =0, cb =0;
    float vaX =0, vaY =0, vaZ =0;

    float xaa =0, xbb =0, xcc =0;
    float yaa =0, ybb =0, ycc =0;
    float zaa =0, zbb =0, zcc =0;

    float lLAB =0, aLAB =0, bLAB =0;
    float rRGB =0, gRGB =0, bRGB =0;

    public void ColorSpace() {
    }

    // Begin By calling Initialize

    public void initialize() {
        // This is the determinant of the primaries' chromaticities; collinear primaries make it
        // zero, and the float division then gives infinite or NaN coefficients.
        dd = xr*(yg-yb)+xg*(yb-yr)+xb*(yr-yg);
        dd = yy/(dd*yw);
        // By Cramer's rule, this scales each primary so that the three together add up to the
        // white point at luminance yy.
        cr = xw*(yg-yb)-yw*(xg-xb)+xg*yb-xb*yg;
        cr *= dd;
        cg = xw*(yb-yr)-yw*(xb-xr)-xr*yb+xb*yr;
        cg *= dd;
        cb = xw*(yr-yg)-yw*(xr-xg)+xr*yg-xg*yr;
        cb *= dd;

        // Each row gives one XYZ component, with one column per primary.
        xaa = xr*cr;
        xbb = xg*cg;
        xcc = xb*cb;

        yaa = yr*cr;
        ybb = yg*cg;
        ycc = yb*cb;

        zaa = (1-xr-yr)*cr;
        zbb = (1-xg-yg)*cg;
        zcc = (1-xb-yb)*cb;

    }

    public void toLAB(int r, int g, int b) {
        // For example, 255 gives 1^2 * 100 = 100, and 128 gives about 0.502^2 * 100 ≈ 25.2.
        vaxR = pxMath.powf ( r/255f, 1/gamma)*100;
        vaxG = pxMath.powf ( g/255f, 1/gamma)*100;
        vaxB = pxMath.powf ( b/255f, 1/gamma)*100;

        // The divisors are the reference white, so white maps to about 1 on each axis.
        vaX = (xaa*vaxR + xbb*vaxG + xcc*vaxB) / 95.045F;
        vaY = (yaa*vaxR + ybb*vaxG + ycc*vaxB) / 100.000F;
        vaZ = (zaa*vaxR + zbb*vaxG + zcc*vaxB) / 108.892F;

        if ( vaX > 0.008856F )
            vaX = pxMath.powf ( vaX , ( 1F/3F ) );
        else
            vaX = ( 7.787F * vaX ) + ( 16F / 116F );
        if ( vaY > 0.008856F )
            vaY = pxMath.powf ( vaY , ( 1F/3F ) );
        else
            vaY = ( 7.787F * vaY ) + ( 16F / 116F );
        if ( vaZ > 0.008856F )
            vaZ = pxMath.powf ( vaZ , ( 1F/3F ) );
        else
            vaZ = ( 7.787F * vaZ ) + ( 16F / 116F );

        // Black gives vaY = 16/116, so L is 0.
        lLAB = ( 116F * vaY ) - 16F;
        aLAB = 500F * ( vaX - vaY );
        bLAB = 200F * ( vaY - vaZ );
    }

    public float getLlab() {
        return lLAB;
    }

    public float getAlab() {
        return aLAB;
    }

    public float getBlab() {
        return bLAB;
    }

    public void toRGB(float L, float a, float b) {
        float sL = pxMath.sqrtf(a*a+b*b);

        // For example, L = 100 gives fy = 1, so vaY = 1 and y_xyz = 100.
        float fy = (L+16)/116f;

        if(Math.pow(fy,3) > 0.008856f)
              vaY = pxMath.powf(fy,3);
        else
              vaY = (fy - 16f/116f)/7.787f;

        vaX = a/500f + fy;
        vaZ = fy - b/200f;

        if(pxMath.powf(vaX,3) > 0.008856f)
              vaX = pxMath.powf(vaX,3);
        else
              vaX = (vaX - 16f/116f)/7.787f;
        if(pxMath.powf(vaZ,3) > 0.008856f)
              vaZ = pxMath.powf(vaZ,3);
        else
              vaZ = (vaZ - 16f/116f)/7.787f;

        x_xyz = vaX *  95.045f;
        y_xyz = vaY * 100f;
        z_xyz = vaZ * 108.892f;

        // This overwrites cr, cg and cb; toLAB reads only xaa through zcc, so calling toLAB
        // afterwards is unaffected.
        cr = xw*(yg-yb)-yw*(xg-xb)+xg*yb-xb*yg;
        cr *= yy/yw;
        cg = xw*(yb-yr)-yw*(xb-xr)-xr*yb+xb*yr;
        cg *= yy/yw;
        cb = xw*(yr-yg)-yw*(xr-xg)+xr*yg-xg*yr;
        cb *= yy/yw;

        float rX = (yg - yb - xb*yg + yb*xg)/cr;
            float rY = (xb - xg - xb*yg + yb*xg)/cr;
            float rZ = (xg*yb - xb*yg)/cr;
        float rF = pxMath.powf(((rX*x_xyz + rY*y_xyz + rZ*z_xyz)/100f),gamma );

            float gX = (yb - yr - xr*yb + yr*xb)/cg;
            float gY = (xr - xb - xr*yb + yr*xb)/cg;
            float gZ = (xb*yr - xr*yb)/cg;
        float gF = pxMath.powf(((gX*x_xyz + gY*y_xyz + gZ*z_xyz)/100f),gamma );

            float bX = (yr - yg - xg*yr + yg*xr)/cb;
            float bY = (xg - xr - xg*yr + yg*xr)/cb;
            float bZ = (xr*yg - xg*yr)/cb;
        float bF = pxMath.powf(((bX*x_xyz + bY*y_xyz + bZ*z_xyz)/100f),gamma );

    // Each channel is clamped to 0..1, then rounded to 0..255 and stored as a float.
    if(rF < 0)rF=0;
    if(gF < 0)gF=0;
    if(bF < 0)bF=0;

    if(rF > 1)rF=1;
    if(gF > 1)gF=1;
    if(bF > 1)bF=1;

    rRGB = Math.round(rF * 255);
    gRGB = Math.round(gF * 255);
    bRGB = Math.round(bF * 255);
    }

    /**
     * Before any toRGB call, these getters return 0.
     */
    public float getRrgb() {
        return rRGB;
    }

    public float getGrgb() {
        return gRGB;
    }

    public float getBrgb() {
        return bRGB;
    }
}
