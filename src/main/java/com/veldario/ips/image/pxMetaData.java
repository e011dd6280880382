package com.veldario.ips.image;

/**
 * Meta data held by a native image (see pxImage.getMetaData / setMetaData).
 */
public class pxMetaData {
}
