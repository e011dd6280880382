// Stand-in for the maker's native library evvazoJNI, which cannot be had: evvazo.pxImageIO, image
// files through OpenCV's imgcodecs and the buffer calls of the Java conversion helpers.
#include "pximage.h"
#include <opencv2/imgcodecs.hpp>
#include <algorithm>
#include <fstream>
#include <string>

static std::string jstr(JNIEnv* env, jstring s) {
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

// the pixels without row padding: width * height * bpp bytes
static cv::Mat packed(PxImage* p) {
    return pxMat(p).clone();
}

extern "C" {

JNIEXPORT jobject JNICALL Java_evvazo_pxImageIO_decode__Ljava_lang_String_2(JNIEnv* env, jclass, jstring path) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        cv::Mat m = cv::imread(jstr(env, path), cv::IMREAD_UNCHANGED);
        if (m.empty()) return nullptr;
        if (m.depth() != CV_8U) m.convertTo(m, CV_8U, m.depth() == CV_16U ? 1.0 / 257 : 1.0);
        PxImage* p = pxAlloc(0, false);
        pxFromMat(p, m, 1);
        return pxWrap(env, p);
    });
}

JNIEXPORT jboolean JNICALL Java_evvazo_pxImageIO_encode(JNIEnv* env, jclass, jobject img, jstring path,
                                                        jstring format, jint quality) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr || p->width <= 0 || p->height <= 0) return false;
    std::string ext = "." + jstr(env, format);
    std::transform(ext.begin(), ext.end(), ext.begin(), ::tolower);
    cv::Mat m = pxMat(p);
    if (m.depth() != CV_8U) m.convertTo(m, CV_8U);
    std::vector<int> params;
    if (ext == ".jpg" || ext == ".jpeg") params = {cv::IMWRITE_JPEG_QUALITY, quality};
    std::vector<uchar> buf;
    try {
        if (!cv::imencode(ext, m, buf, params)) return false;
    } catch (cv::Exception&) {
        return false;
    }
    std::ofstream out(jstr(env, path), std::ios::binary);
    out.write((const char*)buf.data(), buf.size());
    return (bool)out;
}

JNIEXPORT jbyteArray JNICALL Java_evvazo_pxImageIO_getImageBuffer(JNIEnv* env, jclass, jobject img) {
    return pxGuard<jbyteArray>(env, [&]() -> jbyteArray {
        PxImage* p = pxGet(env, img);
        if (p == nullptr) return nullptr;
        cv::Mat m = packed(p);
        jsize n = (jsize)(m.total() * m.elemSize());
        jbyteArray a = env->NewByteArray(n);
        env->SetByteArrayRegion(a, 0, n, (jbyte*)m.data);
        return a;
    });
}

JNIEXPORT jfloatArray JNICALL Java_evvazo_pxImageIO_getImageBufferAsFloat(JNIEnv* env, jclass, jobject img) {
    return pxGuard<jfloatArray>(env, [&]() -> jfloatArray {
        PxImage* p = pxGet(env, img);
        if (p == nullptr) return nullptr;
        cv::Mat m;
        pxMat(p).convertTo(m, CV_32F);
        jsize n = (jsize)(m.total() * m.channels());
        jfloatArray a = env->NewFloatArray(n);
        env->SetFloatArrayRegion(a, 0, n, (jfloat*)m.data);
        return a;
    });
}

// copies a packed buffer into the image: all channels when channel < 0, else that one channel
static void setBuffer(PxImage* p, const cv::Mat& src, int channel) {
    cv::Mat dst = pxMat(p);
    if (channel < 0 || p->nChannels == 1) {
        src.reshape(p->nChannels, p->height).convertTo(dst, dst.depth());
    } else if (channel < p->nChannels) {
        cv::Mat plane;
        src.reshape(1, p->height).convertTo(plane, dst.depth());
        int pair[] = {0, channel};
        cv::mixChannels(&plane, 1, &dst, 1, pair, 1);
    }
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageIO_setImageBuffer__Lcom_veldario_ips_image_pxImage_2_3BI(
        JNIEnv* env, jclass, jobject img, jbyteArray buffer, jint channel) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return nullptr;
    jbyte* b = env->GetByteArrayElements(buffer, nullptr);
    pxGuard<void>(env, [&] { setBuffer(p, cv::Mat(1, env->GetArrayLength(buffer), CV_8U, b), channel); });
    env->ReleaseByteArrayElements(buffer, b, JNI_ABORT);
    return img;
}

JNIEXPORT jobject JNICALL Java_evvazo_pxImageIO_setImageBuffer__Lcom_veldario_ips_image_pxImage_2_3FI(
        JNIEnv* env, jclass, jobject img, jfloatArray buffer, jint channel) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return nullptr;
    jfloat* f = env->GetFloatArrayElements(buffer, nullptr);
    pxGuard<void>(env, [&] { setBuffer(p, cv::Mat(1, env->GetArrayLength(buffer), CV_32F, f), channel); });
    env->ReleaseFloatArrayElements(buffer, f, JNI_ABORT);
    return img;
}

}
