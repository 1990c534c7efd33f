/*
 * Stand-in for the native library behind SelectActivity.SmallAd() and getCode(), built with gcc
 * for the JVM that runs the app here. The request that callAPI builds from them,
 * SmallAd() + package name + getCode(), goes to the stand-in server of stubs/server: its address
 * is the system property quickblur.server, http://localhost:8765 when unset.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_meltadex_quickblur_SelectActivity_SmallAd(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring server = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "quickblur.server"), (*env)->NewStringUTF(env, "http://localhost:8765"));
    const char *chars = (*env)->GetStringUTFChars(env, server, NULL);
    char url[512];
    snprintf(url, sizeof url, "%s/promo/", chars);
    (*env)->ReleaseStringUTFChars(env, server, chars);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_meltadex_quickblur_SelectActivity_getCode(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ".json");
}
