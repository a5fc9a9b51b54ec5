/*
 * Stand-in for the native renderer libgl2jni (not in these sources): one function for each
 * native method of com.sydator.fireworksbase.JNILib. It draws nothing; it keeps the screen size,
 * the firework text and a frame count for each handle that init answers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width;
    int height;
    long frames;
    char text[64];
} Renderer;

#define RENDERER(lptr) ((Renderer *)(intptr_t)(lptr))

JNIEXPORT jlong JNICALL Java_com_sydator_fireworksbase_JNILib_init(JNIEnv *env, jobject self, jobject params) {
    return (jlong)(intptr_t)calloc(1, sizeof(Renderer));
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_render(JNIEnv *env, jobject self, jlong lptr,
        jfloat dt, jobject params, jint detailsLevel) {
    RENDERER(lptr)->frames++;
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_cleanup(JNIEnv *env, jobject self, jlong lptr,
        jboolean freetoo) {
    free(RENDERER(lptr));
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_onSurfaceCreated(JNIEnv *env, jobject self,
        jlong lptr, jobject params, jobject appContext) {
    RENDERER(lptr)->frames = 0;
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_onSurfaceChanged(JNIEnv *env, jobject self,
        jlong lptr, jobject params, jobject appContext) {
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_setScreenSize(JNIEnv *env, jobject self, jlong lptr,
        jint width, jint height) {
    RENDERER(lptr)->width = width;
    RENDERER(lptr)->height = height;
}

JNIEXPORT void JNICALL Java_com_sydator_fireworksbase_JNILib_setFireworkText(JNIEnv *env, jobject self,
        jlong lptr, jstring word) {
    const char *text = (*env)->GetStringUTFChars(env, word, NULL);
    strncpy(RENDERER(lptr)->text, text, sizeof(RENDERER(lptr)->text) - 1);
    (*env)->ReleaseStringUTFChars(env, word, text);
}
