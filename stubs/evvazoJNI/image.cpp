// Stand-in for the maker's native library evvazoJNI, which cannot be had: the image record
// (evvazo.Image), the image pool (evvazo.pxMalloc) and evvazo.pxMath.
#include "pximage.h"
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <mutex>
#include <vector>

static std::mutex poolLock;
static std::vector<PxImage*> pool;       // released pool records, kept with their buffers
static int nextId = 1;
static const size_t POOL_MAX = 64;

PxImage* pxGet(JNIEnv* env, jobject img) {
    if (img == nullptr) return nullptr;
    jclass cls = env->GetObjectClass(img);
    jbyteArray ptr = (jbyteArray)env->GetObjectField(img, env->GetFieldID(cls, "_jniPtr", "[B"));
    if (ptr == nullptr || env->GetArrayLength(ptr) < (jsize)sizeof(PxImage*)) return nullptr;
    PxImage* p = nullptr;
    env->GetByteArrayRegion(ptr, 0, sizeof(PxImage*), (jbyte*)&p);
    return p;
}

PxImage* pxAlloc(long size, bool fromPool) {
    std::lock_guard<std::mutex> lock(poolLock);
    PxImage* p = nullptr;
    if (fromPool) {
        for (size_t i = 0; i < pool.size(); i++) {
            if (pool[i]->allocated >= size) {
                p = pool[i];
                pool.erase(pool.begin() + i);
                break;
            }
        }
    }
    if (p == nullptr) {
        p = (PxImage*)calloc(1, sizeof(PxImage));
        if (size > 0) {
            p->data = (unsigned char*)calloc(size, 1);
            p->allocated = size;
        }
    }
    unsigned char* data = p->data;
    long allocated = p->allocated;
    memset(p, 0, sizeof(PxImage));
    p->data = data;
    p->allocated = allocated;
    p->fromPool = fromPool;
    p->type = PXT_BYTE;
    p->id = nextId++;
    return p;
}

void pxFree(JNIEnv* env, PxImage* p) {
    if (p == nullptr) return;
    if (p->meta != nullptr) env->DeleteGlobalRef(p->meta);
    p->meta = nullptr;
    std::lock_guard<std::mutex> lock(poolLock);
    if (p->fromPool && pool.size() < POOL_MAX) {
        pool.push_back(p);
        return;
    }
    free(p->data);
    free(p);
}

void pxClearPtr(JNIEnv* env, jobject img) {
    jclass cls = env->GetObjectClass(img);
    jbyteArray ptr = (jbyteArray)env->GetObjectField(img, env->GetFieldID(cls, "_jniPtr", "[B"));
    if (ptr == nullptr) return;
    jbyte zero[sizeof(PxImage*)] = {0};
    env->SetByteArrayRegion(ptr, 0, sizeof(PxImage*), zero);
}

static jbyteArray pxPtrArray(JNIEnv* env, PxImage* p) {
    jbyteArray ptr = env->NewByteArray(sizeof(PxImage*));
    env->SetByteArrayRegion(ptr, 0, sizeof(PxImage*), (jbyte*)&p);
    return ptr;
}

jobject pxWrap(JNIEnv* env, PxImage* p) {
    jclass cls = env->FindClass("com/veldario/ips/image/pxImage");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "([B)V");
    return env->NewObject(cls, ctor, pxPtrArray(env, p));
}

void pxLayout(PxImage* p, int width, int height, int origin, int nChannels, int type) {
    int bytes = pxElemSize(type) * nChannels;
    p->width = width;
    p->height = height;
    p->origin = origin;
    p->nChannels = nChannels;
    p->type = type;
    p->bpp = bytes;
    p->pitch = ((width * bytes - 1) / 4 + 1) * 4;
    long need = (long)p->pitch * height;
    if (need > p->allocated) {
        free(p->data);
        p->data = (unsigned char*)calloc(need, 1);
        p->allocated = need;
    }
}

PxImage* pxResult(JNIEnv* env, jobject& ret) {
    PxImage* p = pxGet(env, ret);
    if (p == nullptr) {
        p = pxAlloc(0, false);
        ret = pxWrap(env, p);
    }
    return p;
}

void pxFromMat(PxImage* p, const cv::Mat& m, int origin) {
    cv::Mat copy = m;
    if (p->data != nullptr && m.data >= p->data && m.data < p->data + p->allocated) copy = m.clone();
    pxLayout(p, copy.cols, copy.rows, origin, copy.channels(), pxTypeOfDepth(copy.depth()));
    copy.copyTo(pxMat(p));
}

int pxInterp(int interp) {
    switch (interp) {
        case 0: return cv::INTER_NEAREST;
        case 2: return cv::INTER_CUBIC;
        case 3: return cv::INTER_AREA;
        case 4: return cv::INTER_LANCZOS4;
        default: return cv::INTER_LINEAR;
    }
}

extern "C" {

JNIEXPORT jbyteArray JNICALL Java_evvazo_Image_newPxImage(JNIEnv* env, jclass) {
    return pxPtrArray(env, pxAlloc(0, false));
}

JNIEXPORT void JNICALL Java_evvazo_Image_deletePxImage(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return;
    pxClearPtr(env, img);
    pxFree(env, p);
}

#define PX_FIELD(Name, field) \
JNIEXPORT jint JNICALL Java_evvazo_Image_get##Name(JNIEnv* env, jclass, jobject img) { \
    PxImage* p = pxGet(env, img); return p ? p->field : 0; } \
JNIEXPORT void JNICALL Java_evvazo_Image_set##Name(JNIEnv* env, jclass, jobject img, jint v) { \
    PxImage* p = pxGet(env, img); if (p) p->field = v; }

PX_FIELD(Height, height)
PX_FIELD(Width, width)
PX_FIELD(Pitch, pitch)
PX_FIELD(NChannels, nChannels)
PX_FIELD(Origin, origin)
PX_FIELD(Bpp, bpp)
PX_FIELD(ImageType, type)
PX_FIELD(Id, id)

JNIEXPORT jboolean JNICALL Java_evvazo_Image_getIsFromPool(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    return p != nullptr && p->fromPool;
}

JNIEXPORT jbyteArray JNICALL Java_evvazo_Image_getData(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return nullptr;
    jsize n = (jsize)((long)p->pitch * p->height);
    jbyteArray a = env->NewByteArray(n);
    env->SetByteArrayRegion(a, 0, n, (jbyte*)p->data);
    return a;
}

JNIEXPORT jint JNICALL Java_evvazo_Image_getAllocatedSize(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    return p ? (jint)p->allocated : 0;
}

JNIEXPORT jobject JNICALL Java_evvazo_Image_getMetaData(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    return p ? p->meta : nullptr;
}

JNIEXPORT void JNICALL Java_evvazo_Image_setMetaData(JNIEnv* env, jclass, jobject img, jobject meta) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return;
    if (p->meta != nullptr) env->DeleteGlobalRef(p->meta);
    p->meta = meta ? env->NewGlobalRef(meta) : nullptr;
}

JNIEXPORT jint JNICALL Java_evvazo_pxMalloc_sizeofPtr(JNIEnv*, jclass) {
    return sizeof(PxImage*);
}

JNIEXPORT jobject JNICALL Java_evvazo_pxMalloc_getImageFromPool(JNIEnv* env, jclass, jint size) {
    return pxWrap(env, pxAlloc(size, true));
}

JNIEXPORT jboolean JNICALL Java_evvazo_pxMalloc_releaseImageToPool(JNIEnv* env, jclass, jobject img) {
    PxImage* p = pxGet(env, img);
    if (p == nullptr) return false;
    pxClearPtr(env, img);
    pxFree(env, p);
    return true;
}

JNIEXPORT jfloat JNICALL Java_evvazo_pxMath_powf(JNIEnv*, jclass, jfloat x, jfloat y) {
    return std::pow(x, y);
}

JNIEXPORT jfloat JNICALL Java_evvazo_pxMath_sqrtf(JNIEnv*, jclass, jfloat x) {
    return std::sqrt(x);
}

}
