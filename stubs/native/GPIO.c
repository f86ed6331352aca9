/*
 * Stand-in for the unit's USB GPIO board (native library "GPIO"): the natives of
 * dalmetix.GPIO.GPIOMediator. The board keeps one value per feature code (byte 5 of a frame): a
 * Set Feature frame (byte 4 = 0x04) stores byte 6, a Get Feature frame (byte 4 = 0x03) is answered
 * with the stored value in byte 6. The reply is the last written frame with byte 6 filled in.
 * The power features (0x00 source, 0x09 target) start at 1 (on), the others (buttons 0x04,
 * unit ready 0x0E, ...) at 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define FRAME 64
#define GET_FEATURE 0x03
#define SET_FEATURE 0x04

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready;
static uint8_t feature[256];
static uint8_t last[FRAME];
static int last_size;

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_Initialize(JNIEnv *e, jobject o, jint product, jint vendor)
{
    pthread_mutex_lock(&lock);
    if (!ready) {
        memset(feature, 0, sizeof feature);
        feature[0x00] = feature[0x09] = 1;
        ready = 1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_dalmetix_GPIO_GPIOMediator_Close(JNIEnv *e, jobject o, jint product)
{
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkWrite(JNIEnv *e, jobject o, jint product, jint endPoint,
                                                                jbyteArray bytes, jint size, jint timeout)
{
    if (!bytes) return -1;
    int n = (*e)->GetArrayLength(e, bytes);
    if (size < n) n = size;
    if (n < 0) n = 0;
    if (n > FRAME) n = FRAME;
    pthread_mutex_lock(&lock);
    (*e)->GetByteArrayRegion(e, bytes, 0, n, (jbyte *)last);
    last_size = n;
    if (n > 6 && last[0] == 'G' && last[1] == 'C' && last[4] == SET_FEATURE) feature[last[5]] = last[6];
    pthread_mutex_unlock(&lock);
    return n;
}

/* Answers: 4-byte little-endian length, the reply frame, 4-byte little-endian status (= length). */
JNIEXPORT jbyteArray JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkRead(JNIEnv *e, jobject o, jint product, jint endPoint,
                                                                     jbyteArray bytes, jint size, jint timeout)
{
    uint8_t out[4 + FRAME + 4];
    pthread_mutex_lock(&lock);
    int n = last_size < size ? last_size : size;
    if (n < 0) n = 0;
    memcpy(out + 4, last, n);
    if (n > 6 && last[0] == 'G' && last[1] == 'C' && (last[4] == GET_FEATURE || last[4] == SET_FEATURE))
        out[4 + 6] = feature[last[5]];
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 4; i++) out[i] = out[4 + n + i] = (uint8_t)(n >> (8 * i));
    jbyteArray r = (*e)->NewByteArray(e, 4 + n + 4);
    if (r) (*e)->SetByteArrayRegion(e, r, 0, 4 + n + 4, (jbyte *)out);
    return r;
}
