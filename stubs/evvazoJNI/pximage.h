// Stand-in for the maker's native library evvazoJNI, which cannot be had: the image record behind
// pxImage._jniPtr and the helpers the natives share. Rows are stored top-down, channels B, G, R, A.
#pragma once
#include <jni.h>
#include <opencv2/core.hpp>
#include <cstring>
#include <cstdlib>

enum { PXT_BYTE = 1, PXT_SHORT = 2, PXT_INT = 3, PXT_FLOAT = 4, PXT_USHORT = 5 };

struct PxImage {
    int width, height, pitch, nChannels, origin, bpp, type, id;
    bool fromPool;
    unsigned char* data;
    long allocated;
    jobject meta;     // global reference to a pxMetaData, or null
};

// bytes of one channel value for an image type; unknown codes count as bytes
inline int pxElemSize(int type) {
    switch (type) {
        case PXT_SHORT: case PXT_USHORT: return 2;
        case PXT_INT: case PXT_FLOAT: return 4;
        default: return 1;
    }
}

inline int pxCvDepth(int type) {
    switch (type) {
        case PXT_SHORT: return CV_16S;
        case PXT_USHORT: return CV_16U;
        case PXT_INT: return CV_32S;
        case PXT_FLOAT: return CV_32F;
        default: return CV_8U;
    }
}

inline int pxTypeOfDepth(int depth) {
    switch (depth) {
        case CV_16S: return PXT_SHORT;
        case CV_16U: return PXT_USHORT;
        case CV_32S: return PXT_INT;
        case CV_32F: return PXT_FLOAT;
        default: return PXT_BYTE;
    }
}

// record of a pxImage object (null when the object or its pointer is null)
PxImage* pxGet(JNIEnv* env, jobject img);
// a new record, with a buffer of at least size bytes
PxImage* pxAlloc(long size, bool fromPool);
void pxFree(JNIEnv* env, PxImage* p);
// zero the pointer bytes of a pxImage object
void pxClearPtr(JNIEnv* env, jobject img);
// a new pxImage object around a record, built with its pxImage(byte[]) constructor
jobject pxWrap(JNIEnv* env, PxImage* p);
// set the header of an image and grow its buffer when it is too small
void pxLayout(PxImage* p, int width, int height, int origin, int nChannels, int type);
// record of a result image: the given one, or a new one when it is null
PxImage* pxResult(JNIEnv* env, jobject& ret);
// the pixels as an OpenCV matrix sharing the buffer
inline cv::Mat pxMat(PxImage* p) {
    return cv::Mat(p->height, p->width, CV_MAKETYPE(pxCvDepth(p->type), p->nChannels), p->data, p->pitch);
}
// lay out p like m (origin kept from src) and copy m's pixels into it
void pxFromMat(PxImage* p, const cv::Mat& m, int origin);
int pxInterp(int interp);
// runs the body of a native: an OpenCV error becomes a Java IllegalArgumentException, and the
// native returns R() to the Java code, which then sees the exception
template <typename R, typename F> R pxGuard(JNIEnv* env, F body) {
    try {
        return body();
    } catch (cv::Exception& e) {
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), e.what());
        return R();
    }
}
