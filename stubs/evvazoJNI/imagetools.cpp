// Stand-in for the maker's native library evvazoJNI, which cannot be had: the evvazo.pxImageTools
// calls that the project makes, through OpenCV's imgproc.
#include "pximage.h"
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>

static int intField(JNIEnv* env, jobject o, const char* name) {
    return env->GetIntField(o, env->GetFieldID(env->GetObjectClass(o), name, "I"));
}

static cv::Rect rect(JNIEnv* env, jobject r) {
    jclass cls = env->GetObjectClass(r);
    int v[4];
    const char* names[] = {"getX", "getY", "getWidth", "getHeight"};
    for (int i = 0; i < 4; i++) v[i] = env->CallIntMethod(r, env->GetMethodID(cls, names[i], "()I"));
    return cv::Rect(v[0], v[1], v[2], v[3]);
}

// a pxColor as channel values B, G, R, A (gray and alpha models fill every channel)
static cv::Scalar color(JNIEnv* env, jobject c, int imageType) {
    jclass cls = env->GetObjectClass(c);
    int model = intField(env, c, "_model");
    if (model == 2) return cv::Scalar::all(intField(env, c, "_gray"));
    jintArray rgbA = (jintArray)env->GetObjectField(c, env->GetFieldID(cls, "_rgb", "[I"));
    jint rgb[4];
    env->GetIntArrayRegion(rgbA, 0, 4, rgb);
    if (model == 5) return cv::Scalar::all(rgb[3]);
    if (model == 3 && imageType == PXT_FLOAT) {
        jfloatArray labA = (jfloatArray)env->GetObjectField(c, env->GetFieldID(cls, "_lab", "[F"));
        jfloat lab[3];
        env->GetFloatArrayRegion(labA, 0, 3, lab);
        return cv::Scalar(lab[0], lab[1], lab[2]);
    }
    return cv::Scalar(rgb[0], rgb[1], rgb[2], model == 4 ? rgb[3] : 255);
}

extern "C" {

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_setImage(JNIEnv* env, jclass, jobject img, jint width,
        jint height, jint origin, jint nChannels, jint type) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return nullptr;
    pxLayout(p, width, height, origin, nChannels, type);
    return img;
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_resize__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_image_pxImage_2FI(
        JNIEnv* env, jclass, jobject src, jobject ret, jfloat ratio, jint interp) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr || ratio <= 0) return nullptr;
        PxImage* d = pxResult(env, ret);
        cv::Mat m;
        cv::resize(pxMat(s), m, cv::Size(std::max(1, (int)(s->width * ratio)), std::max(1, (int)(s->height * ratio))),
                   0, 0, pxInterp(interp));
        pxFromMat(d, m, s->origin);
        return ret;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_ippResize(JNIEnv* env, jclass, jobject src, jobject srcRoi,
        jobject ret, jobject dstRoi, jdouble xf, jdouble yf, jint interp) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        cv::Rect sr = rect(env, srcRoi) & cv::Rect(0, 0, s->width, s->height);
        cv::Rect dr = rect(env, dstRoi);
        if (sr.area() <= 0 || dr.width <= 0 || dr.height <= 0) return nullptr;
        PxImage* d = pxResult(env, ret);
        cv::Mat m;
        cv::resize(pxMat(s)(sr), m, dr.size(), 0, 0, pxInterp(interp));
        pxFromMat(d, m, s->origin);
        return ret;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_crop__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_image_pxImage_2IIII(
        JNIEnv* env, jclass, jobject src, jobject ret, jint x, jint y, jint w, jint h) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        cv::Rect r = cv::Rect(x, y, w, h) & cv::Rect(0, 0, s->width, s->height);
        if (r.area() <= 0) return nullptr;
        PxImage* d = pxResult(env, ret);
        pxFromMat(d, pxMat(s)(r), s->origin);
        return ret;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_paint(JNIEnv* env, jclass, jobject src, jobject ret, jint x, jint y) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        PxImage* d = pxGet(env, ret);
        if (s == nullptr || d == nullptr || s->type != d->type || s->nChannels != d->nChannels) return nullptr;
        cv::Rect r = cv::Rect(x, y, s->width, s->height) & cv::Rect(0, 0, d->width, d->height);
        if (r.area() > 0) pxMat(s)(cv::Rect(r.x - x, r.y - y, r.width, r.height)).copyTo(pxMat(d)(r));
        return ret;
    });
}

// q clockwise quarter turns (CanvasTools.ROTATE_90 = 1, ROTATE_180 = 2, ROTATE_270 = 3)
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_transpose__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_image_pxImage_2I(
        JNIEnv* env, jclass, jobject src, jobject ret, jint q) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        PxImage* d = pxResult(env, ret);
        cv::Mat m;
        q = ((q % 4) + 4) % 4;
        if (q == 0) m = pxMat(s).clone();
        else cv::rotate(pxMat(s), m, q == 1 ? cv::ROTATE_90_CLOCKWISE : q == 2 ? cv::ROTATE_180 : cv::ROTATE_90_COUNTERCLOCKWISE);
        pxFromMat(d, m, s->origin);
        return ret;
    });
}

// positive degrees turn counter-clockwise; the result holds the whole turned image
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_rotate__Lcom_veldario_ips_image_pxImage_2DI(
        JNIEnv* env, jclass, jobject src, jdouble angle, jint interp) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        // about the centre of the pixel grid, onto the rotated sides rounded
        cv::Point2f centre((s->width - 1) / 2.0f, (s->height - 1) / 2.0f);
        cv::Mat rot = cv::getRotationMatrix2D(centre, angle, 1.0);
        double c = std::abs(rot.at<double>(0, 0)), n = std::abs(rot.at<double>(0, 1));
        cv::Size size((int)std::lround(s->width * c + s->height * n), (int)std::lround(s->width * n + s->height * c));
        rot.at<double>(0, 2) += (size.width - 1) / 2.0 - centre.x;
        rot.at<double>(1, 2) += (size.height - 1) / 2.0 - centre.y;
        cv::Mat m;
        cv::warpAffine(pxMat(s), m, rot, size, pxInterp(interp));
        PxImage* d = pxAlloc(0, false);
        pxFromMat(d, m, s->origin);
        return pxWrap(env, d);
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_fill__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_color_pxColor_2(
        JNIEnv* env, jclass, jobject img, jobject c) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* p = pxGet(env, img);
        if (p == nullptr || c == nullptr) return nullptr;
        pxMat(p).setTo(color(env, c, p->type));
        return img;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_fill__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_color_pxColor_2IIII(
        JNIEnv* env, jclass, jobject img, jobject c, jint x, jint y, jint w, jint h) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* p = pxGet(env, img);
        if (p == nullptr || c == nullptr) return nullptr;
        cv::Rect r = cv::Rect(x, y, w, h) & cv::Rect(0, 0, p->width, p->height);
        if (r.area() > 0) pxMat(p)(r).setTo(color(env, c, p->type));
        return img;
    });
}

// per channel v * scale + shift (null arrays: 1 and 0), saturated into the new type
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_convertType(JNIEnv* env, jclass, jobject src, jobject ret,
        jint type, jfloatArray scaleA, jfloatArray shiftA) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        PxImage* d = pxResult(env, ret);
        std::vector<cv::Mat> planes;
        cv::split(pxMat(s), planes);
        for (int c = 0; c < (int)planes.size(); c++) {
            float scale = 1, shift = 0;
            if (scaleA != nullptr && c < env->GetArrayLength(scaleA)) env->GetFloatArrayRegion(scaleA, c, 1, &scale);
            if (shiftA != nullptr && c < env->GetArrayLength(shiftA)) env->GetFloatArrayRegion(shiftA, c, 1, &shift);
            planes[c].convertTo(planes[c], pxCvDepth(type), scale, shift);
        }
        cv::Mat m;
        cv::merge(planes, m);
        pxFromMat(d, m, s->origin);
        d->type = type;
        return ret;
    });
}

// keeps the channels whose flag is false
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_discardChannels(JNIEnv* env, jclass, jobject src, jobject ret,
        jbooleanArray flags) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        std::vector<cv::Mat> planes, kept;
        cv::split(pxMat(s), planes);
        jsize n = env->GetArrayLength(flags);
        for (int c = 0; c < (int)planes.size(); c++) {
            jboolean discard = false;
            if (c < n) env->GetBooleanArrayRegion(flags, c, 1, &discard);
            if (!discard) kept.push_back(planes[c]);
        }
        if (kept.empty()) return nullptr;
        PxImage* d = pxResult(env, ret);
        cv::Mat m;
        cv::merge(kept, m);
        pxFromMat(d, m, s->origin);
        d->type = s->type;
        return ret;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_cloneImage__Lcom_veldario_ips_image_pxImage_2Lcom_veldario_ips_image_pxImage_2(
        JNIEnv* env, jclass, jobject src, jobject ret) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* s = pxGet(env, src);
        if (s == nullptr) return nullptr;
        PxImage* d = pxResult(env, ret);
        pxFromMat(d, pxMat(s), s->origin);
        d->type = s->type;
        return ret;
    });
}

// the channels of a, then those of b
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_merge(JNIEnv* env, jclass, jobject a, jobject b, jobject ret) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* pa = pxGet(env, a);
        PxImage* pb = pxGet(env, b);
        if (pa == nullptr || pb == nullptr || pa->width != pb->width || pa->height != pb->height || pa->type != pb->type)
            return nullptr;
        PxImage* d = pxResult(env, ret);
        cv::Mat m, in[] = {pxMat(pa), pxMat(pb)};
        cv::merge(in, 2, m);
        pxFromMat(d, m, pa->origin);
        d->type = pa->type;
        return ret;
    });
}

// curves red, green, blue, rgb (the three channels together) and intensity
JNIEXPORT jboolean JNICALL Java_evvazo_pxImageTools_buildHistogram(JNIEnv* env, jclass, jobject img, jobject hist,
        jint requested, jint nbBins, jint binSize, jint actions) {
    return pxGuard<jboolean>(env, [&]() -> jboolean {
        PxImage* p = pxGet(env, img);
        if (p == nullptr || hist == nullptr || nbBins < 1 || nbBins > 256) return false;
        cv::Mat m;
        pxMat(p).convertTo(m, CV_8U);
        std::vector<std::vector<long>> bins(5, std::vector<long>(nbBins, 0));
        int nc = m.channels();
        for (int y = 0; y < m.rows; y++) {
            const uchar* row = m.ptr<uchar>(y);
            for (int x = 0; x < m.cols; x++) {
                const uchar* px = row + x * nc;
                int b = px[0], g = nc >= 3 ? px[1] : b, r = nc >= 3 ? px[2] : b;
                bins[0][r * nbBins / 256]++;
                bins[1][g * nbBins / 256]++;
                bins[2][b * nbBins / 256]++;
                bins[3][r * nbBins / 256]++;
                bins[3][g * nbBins / 256]++;
                bins[3][b * nbBins / 256]++;
                bins[4][((r + g + b) / 3) * nbBins / 256]++;
            }
        }
        jobjectArray all = (jobjectArray)env->GetObjectField(hist, env->GetFieldID(env->GetObjectClass(hist), "_bins", "[[I"));
        for (int curve = 0; curve < 5; curve++) {
            std::vector<jint> out(nbBins, 0);
            if (requested & (1 << curve)) {
                long top = *std::max_element(bins[curve].begin(), bins[curve].end());
                for (int i = 0; i < nbBins; i++)
                    out[i] = (jint)(binSize > 0 && top > 0 ? bins[curve][i] * (binSize - 1) / top : bins[curve][i]);
            }
            jintArray row = (jintArray)env->GetObjectArrayElement(all, curve);
            env->SetIntArrayRegion(row, 0, nbBins, out.data());
        }
        return true;
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_getPixel(JNIEnv* env, jclass, jobject img, jint x, jint y, jobject c) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* p = pxGet(env, img);
        if (p == nullptr || c == nullptr || x < 0 || y < 0 || x >= p->width || y >= p->height) return nullptr;
        cv::Mat m;
        pxMat(p)(cv::Rect(x, y, 1, 1)).convertTo(m, CV_32S);
        const int* v = m.ptr<int>(0);
        jclass cls = env->GetObjectClass(c);
        if (p->nChannels == 1) {
            env->SetIntField(c, env->GetFieldID(cls, "_gray", "I"), v[0]);
            env->SetIntField(c, env->GetFieldID(cls, "_model", "I"), 2);
        } else {
            jintArray rgbA = (jintArray)env->GetObjectField(c, env->GetFieldID(cls, "_rgb", "[I"));
            env->SetIntArrayRegion(rgbA, 0, std::min(4, p->nChannels), v);
            env->SetIntField(c, env->GetFieldID(cls, "_model", "I"), p->nChannels == 4 ? 4 : 1);
        }
        return c;
    });
}

static bool setPixel(PxImage* p, int x, int y, cv::Scalar v) {
    if (p == nullptr || x < 0 || y < 0 || x >= p->width || y >= p->height) return false;
    pxMat(p)(cv::Rect(x, y, 1, 1)).setTo(v);
    return true;
}

JNIEXPORT jboolean JNICALL Java_evvazo_pxImageTools_setPixel(JNIEnv* env, jclass, jobject img, jint x, jint y, jobject c) {
    return pxGuard<jboolean>(env, [&]() -> jboolean {
        PxImage* p = pxGet(env, img);
        return c != nullptr && p != nullptr && setPixel(p, x, y, color(env, c, p->type));
    });
}

JNIEXPORT jboolean JNICALL Java_evvazo_pxImageTools_setPixelRGB(JNIEnv* env, jclass, jobject img, jint x, jint y,
        jint r, jint g, jint b) {
    return pxGuard<jboolean>(env, [&]() -> jboolean {
        return setPixel(pxGet(env, img), x, y, cv::Scalar(b, g, r, 255));
    });
}

}
