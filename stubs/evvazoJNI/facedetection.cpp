// Stand-in for the maker's native library evvazoJNI, which cannot be had: the face-detection calls of
// evvazo.pxImageTools, through OpenCV's CascadeClassifier. One classifier and one set of settings are
// shared by all callers. Face boxes are in stored rows (top-down), in pixels of the image.
#include "pximage.h"
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <algorithm>
#include <mutex>
#include <string>
#include <vector>

static std::mutex faceLock;
static cv::CascadeClassifier classifier;
// minSize and maxSize are fractions of the image's smaller side (0 = no bound)
static double scaleFactor = 1.1, minSize = 0, maxSize = 0;
static int minNeighbors = 3;

static void throwJava(JNIEnv* env, const char* cls, const std::string& msg) {
    env->ThrowNew(env->FindClass(cls), msg.c_str());
}

// the faces of an image, with their neighbour counts; false when the image cannot be searched
static bool detect(JNIEnv* env, jobject img, bool preprocess, std::vector<cv::Rect>& faces, std::vector<int>& counts) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr || p->width <= 0 || p->height <= 0 || p->type != PXT_BYTE) return false;
    cv::Mat grey;
    if (p->nChannels == 1) grey = preprocess ? pxMat(p).clone() : pxMat(p);   // preprocessing equalises a copy
    else if (p->nChannels == 3) cv::cvtColor(pxMat(p), grey, cv::COLOR_BGR2GRAY);
    else if (p->nChannels == 4) cv::cvtColor(pxMat(p), grey, cv::COLOR_BGRA2GRAY);
    else return false;
    if (preprocess) cv::equalizeHist(grey, grey);
    std::lock_guard<std::mutex> lock(faceLock);
    if (classifier.empty()) {
        throwJava(env, "java/lang/IllegalStateException", "no face classifier loaded (faceDetectionInit)");
        return false;
    }
    int side = std::min(p->width, p->height);
    cv::Size smallest((int)(minSize * side), (int)(minSize * side));
    cv::Size largest((int)(maxSize * side), (int)(maxSize * side));
    classifier.detectMultiScale(grey, faces, counts, scaleFactor, minNeighbors, 0, smallest, largest);
    return true;
}

// a new com.veldario.ips.geom.Face with its private fields written
static jobject newFace(JNIEnv* env, const cv::Rect& r, int count) {
    jclass cls = env->FindClass("com/veldario/ips/geom/Face");
    jobject f = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    env->SetFloatField(f, env->GetFieldID(cls, "_x", "F"), (jfloat)r.x);
    env->SetFloatField(f, env->GetFieldID(cls, "_y", "F"), (jfloat)r.y);
    env->SetFloatField(f, env->GetFieldID(cls, "_width", "F"), (jfloat)r.width);
    env->SetFloatField(f, env->GetFieldID(cls, "_height", "F"), (jfloat)r.height);
    env->SetIntField(f, env->GetFieldID(cls, "_detectionCount", "I"), count);
    return f;
}

extern "C" {

JNIEXPORT void JNICALL Java_evvazo_pxImageTools_faceDetectionInit(JNIEnv* env, jclass, jstring path) {
    pxGuard<void>(env, [&] {
        const char* c = env->GetStringUTFChars(path, nullptr);
        std::string file(c);
        env->ReleaseStringUTFChars(path, c);
        std::lock_guard<std::mutex> lock(faceLock);
        if (!classifier.load(file)) throwJava(env, "java/lang/IllegalArgumentException", "cannot load face classifier " + file);
    });
}

// minScale and maxScale are taken and left unused: the searched face sizes are bounded by minSize and maxSize
JNIEXPORT void JNICALL Java_evvazo_pxImageTools_faceDetectionSettings(JNIEnv* env, jclass, jfloat scale, jfloat minScale,
        jfloat maxScale, jint neighbors, jfloat minFraction, jfloat maxFraction) {
    if (scale <= 1 || neighbors < 0 || minFraction < 0 || maxFraction < 0) {
        throwJava(env, "java/lang/IllegalArgumentException", "face detection settings out of range");
        return;
    }
    std::lock_guard<std::mutex> lock(faceLock);
    scaleFactor = scale;
    minNeighbors = neighbors;
    minSize = minFraction;
    maxSize = maxFraction;
}

JNIEXPORT jobjectArray JNICALL Java_evvazo_pxImageTools_faceDetection__Lcom_veldario_ips_image_pxImage_2Z(
        JNIEnv* env, jclass, jobject img, jboolean preprocess) {
    return pxGuard<jobjectArray>(env, [&]() -> jobjectArray {
        std::vector<cv::Rect> faces;
        std::vector<int> counts;
        if (!detect(env, img, preprocess, faces, counts)) return nullptr;
        jobjectArray a = env->NewObjectArray((jsize)faces.size(), env->FindClass("com/veldario/ips/geom/Face"), nullptr);
        for (size_t i = 0; i < faces.size(); i++) env->SetObjectArrayElement(a, (jsize)i, newFace(env, faces[i], counts[i]));
        return a;
    });
}

JNIEXPORT jobjectArray JNICALL Java_evvazo_pxImageTools_faceDetection__Lcom_veldario_ips_image_pxImage_2(
        JNIEnv* env, jclass cls, jobject img) {
    return Java_evvazo_pxImageTools_faceDetection__Lcom_veldario_ips_image_pxImage_2Z(env, cls, img, false);
}

// the face with the most neighbours (the larger one on ties), or null
JNIEXPORT jobject JNICALL Java_evvazo_pxImageTools_faceDetectionSingleFace(JNIEnv* env, jclass, jobject img) {
    return pxGuard<jobject>(env, [&]() -> jobject {
        std::vector<cv::Rect> faces;
        std::vector<int> counts;
        if (!detect(env, img, false, faces, counts) || faces.empty()) return nullptr;
        size_t best = 0;
        for (size_t i = 1; i < faces.size(); i++)
            if (counts[i] > counts[best] || (counts[i] == counts[best] && faces[i].area() > faces[best].area())) best = i;
        return newFace(env, faces[best], counts[best]);
    });
}

}
