/*
 * Stand-in for the native library behind SelectActivity.SmallAd() and getCode(), built with gcc
 * for the JVM that runs the app here. The request that callAPI builds from them,
 * SmallAd() + package name + getCode(), goes to the stand-in server of stubs/server: its address
 * is the QUICKBLUR_SERVER setting (environment), http://localhost:8765 when unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_meltadex_quickblur_SelectActivity_SmallAd(JNIEnv *env, jobject self) {
    const char *server = getenv("QUICKBLUR_SERVER");
    char url[512];
    snprintf(url, sizeof url, "%s/promo/", server != NULL && server[0] != '\0' ? server : "http://localhost:8765");
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_meltadex_quickblur_SelectActivity_getCode(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, ".json");
}
