// Stand-in for the maker's native library evvazoJNI, which cannot be had: evvazo.pxChromaStar.
// The maker's keying engine is not rebuilt; this plain version keys each source pixel by its RGB
// distance to the key-map colour under it and composites the source over the background.
#include "pximage.h"
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <mutex>

static std::mutex starLock;
static cv::Mat altered;     // the altered green image of the last merge, when asked for
static cv::Mat lastKeyMap;  // the key map of the last merge (float B, G, R)

static float floatOption(JNIEnv* env, jobject o, const char* name) {
    return env->GetFloatField(o, env->GetFieldID(env->GetObjectClass(o), name, "F"));
}

static bool boolOption(JNIEnv* env, jobject o, const char* name) {
    return env->GetBooleanField(o, env->GetFieldID(env->GetObjectClass(o), name, "Z"));
}

static int intOption(JNIEnv* env, jobject o, const char* name) {
    return env->GetIntField(o, env->GetFieldID(env->GetObjectClass(o), name, "I"));
}

// the source as 8-bit B, G, R
static cv::Mat bgrOf(PxImage* p) {
    cv::Mat m = pxMat(p), out;
    if (m.depth() != CV_8U) m.convertTo(m, CV_8U);
    if (m.channels() == 1) cv::cvtColor(m, out, cv::COLOR_GRAY2BGR);
    else if (m.channels() == 4) cv::cvtColor(m, out, cv::COLOR_BGRA2BGR);
    else out = m.clone();
    return out;
}

// RGB distance of each source pixel to the key colour under it (the key map covers the source at a
// smaller scale); with half > 0 the smallest distance over the key map's neighbourhood
static cv::Mat keyDistance(const cv::Mat& src, const cv::Mat& keyMap, int half) {
    cv::Mat dist(src.size(), CV_32F);
    for (int y = 0; y < src.rows; y++) {
        int ky = std::min(keyMap.rows - 1, y * keyMap.rows / src.rows);
        for (int x = 0; x < src.cols; x++) {
            int kx = std::min(keyMap.cols - 1, x * keyMap.cols / src.cols);
            cv::Vec3b s = src.at<cv::Vec3b>(y, x);
            float best = 1e9f;
            for (int j = std::max(0, ky - half); j <= std::min(keyMap.rows - 1, ky + half); j++) {
                for (int i = std::max(0, kx - half); i <= std::min(keyMap.cols - 1, kx + half); i++) {
                    cv::Vec3f k = keyMap.at<cv::Vec3f>(j, i);
                    float d = std::sqrt((s[0] - k[0]) * (s[0] - k[0]) + (s[1] - k[1]) * (s[1] - k[1]) + (s[2] - k[2]) * (s[2] - k[2]));
                    best = std::min(best, d);
                }
            }
            dist.at<float>(y, x) = best;
        }
    }
    return dist;
}

static cv::Mat keyMapOf(PxImage* p) {
    cv::Mat m;
    pxMat(p).convertTo(m, CV_32F);
    if (m.channels() != 3) cv::cvtColor(m, m, m.channels() == 4 ? cv::COLOR_BGRA2BGR : cv::COLOR_GRAY2BGR);
    return m;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_evvazo_pxChromaStar_init(JNIEnv*, jclass, jobject) {
    return true;
}

JNIEXPORT jboolean JNICALL Java_evvazo_pxChromaStar_terminate(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> lock(starLock);
    altered.release();
    lastKeyMap.release();
    return true;
}

// alpha ramps from 0 at the options' spill threshold to 1 at the blend threshold; the mask keeps
// the subject; useOctree compares with the key map's neighbourhood; processDarkContours keeps dark
// pixels; kept pixels lose their green spill, but for those that the mask keeps whole
JNIEXPORT jobject JNICALL Java_evvazo_pxChromaStar_merge(JNIEnv* env, jclass, jobject src, jobject bgd,
        jobject mask, jobject keyMap, jobject, jobject, jfloat, jobject options) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* ps = pxGet(env, src);
        PxImage* pk = pxGet(env, keyMap);
        if (ps == nullptr || pk == nullptr || options == nullptr) return nullptr;
        cv::Mat s = bgrOf(ps), key = keyMapOf(pk), b, m;
        PxImage* pb = pxGet(env, bgd);
        if (pb != nullptr) cv::resize(bgrOf(pb), b, s.size());
        else b = cv::Mat::zeros(s.size(), CV_8UC3);
        PxImage* pm = pxGet(env, mask);
        if (pm != nullptr) {
            pxMat(pm).convertTo(m, CV_8U);
            if (m.channels() == 4) cv::extractChannel(m, m, 3);
            else if (m.channels() != 1) cv::extractChannel(m, m, 0);
            cv::resize(m, m, s.size(), 0, 0, cv::INTER_NEAREST);
        }
        float lo = floatOption(env, options, "spillStyleOctreeDistCkTh");
        float hi = floatOption(env, options, "blendStyleOctreeDistCkMaxTh");
        bool spill = boolOption(env, options, "useSpillCorrection");
        bool dark = boolOption(env, options, "processDarkContours");
        int half = boolOption(env, options, "useOctree") ? intOption(env, options, "localOctreeHalfNei") : 0;
        cv::Mat dist = keyDistance(s, key, half);

        cv::Mat out(s.size(), CV_8UC3);
        for (int y = 0; y < s.rows; y++) {
            for (int x = 0; x < s.cols; x++) {
                cv::Vec3b c = s.at<cv::Vec3b>(y, x);
                float a = std::min(1.0f, std::max(0.0f, (dist.at<float>(y, x) - lo) / std::max(1.0f, hi - lo)));
                if (dark && std::max(c[0], std::max(c[1], c[2])) < 60) a = 1;
                int kept = m.empty() ? 0 : m.at<uchar>(y, x);
                a = std::max(a, kept / 255.0f);
                if (spill && kept < 255) c[1] = std::min(c[1], std::max(c[0], c[2]));
                cv::Vec3b g = b.at<cv::Vec3b>(y, x);
                for (int i = 0; i < 3; i++) out.at<cv::Vec3b>(y, x)[i] = cv::saturate_cast<uchar>(a * c[i] + (1 - a) * g[i]);
            }
        }

        std::lock_guard<std::mutex> lock(starLock);
        lastKeyMap = key;
        altered.release();
        if (boolOption(env, options, "srcKoDiffImageGen")) {
            // the distance to the key, from srcKoDiffImageMin (black) to srcKoDiffImageMax (white)
            float dmin = floatOption(env, options, "srcKoDiffImageMin");
            float dmax = floatOption(env, options, "srcKoDiffImageMax");
            float scale = floatOption(env, options, "srcKoDiffImageScale");
            cv::Mat d;
            dist.convertTo(d, CV_8U, 255.0 / std::max(1.0f, dmax - dmin), -dmin * 255.0 / std::max(1.0f, dmax - dmin));
            cv::resize(d, altered, cv::Size(std::max(1, (int)(s.cols * scale)), std::max(1, (int)(s.rows * scale))));
        }
        PxImage* r = pxAlloc(0, false);
        pxFromMat(r, out, ps->origin);
        return pxWrap(env, r);
    });
}

JNIEXPORT jobject JNICALL Java_evvazo_pxChromaStar_getAlteredGreenImage(JNIEnv* env, jclass) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        std::lock_guard<std::mutex> lock(starLock);
        if (altered.empty()) return nullptr;
        PxImage* r = pxAlloc(0, false);
        pxFromMat(r, altered, 1);
        return pxWrap(env, r);
    });
}

// 255 on the key-coloured pixels that the background around the picture does not reach, that is
// green inside the subject; the key map is the given one or, when null, the last merge's
JNIEXPORT jobject JNICALL Java_evvazo_pxChromaStar_generateGreenClotheMask(JNIEnv* env, jclass, jobject src,
        jobject keyMap, jobject options) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        PxImage* ps = pxGet(env, src);
        PxImage* pk = pxGet(env, keyMap);
        cv::Mat key;
        if (pk != nullptr) key = keyMapOf(pk);
        else {
            std::lock_guard<std::mutex> lock(starLock);
            key = lastKeyMap;
        }
        if (ps == nullptr || key.empty() || options == nullptr) return nullptr;
        cv::Mat s = bgrOf(ps);
        cv::Mat dist = keyDistance(s, key, 0);
        cv::Mat green = dist < floatOption(env, options, "spillStyleOctreeDistCkTh");   // 255 where keyed

        // background = keyed pixels connected to the border
        cv::Mat reached = cv::Mat::zeros(s.rows + 4, s.cols + 4, CV_8U);
        cv::Mat padded;
        cv::copyMakeBorder(green, padded, 1, 1, 1, 1, cv::BORDER_CONSTANT, 255);
        cv::floodFill(padded, reached, cv::Point(0, 0), 0, nullptr, 0, 0, 4 | cv::FLOODFILL_MASK_ONLY | (255 << 8));
        cv::Mat background = reached(cv::Rect(2, 2, s.cols, s.rows));
        cv::Mat out = green & ~background;
        PxImage* r = pxAlloc(0, false);
        pxFromMat(r, out, ps->origin);
        return pxWrap(env, r);
    });
}

}
