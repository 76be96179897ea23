/* Stand-in for the game's native side (the cocos2d-x game library, outside code that can't be had here):
 * every native method of org.selsarex.java.RescueGirl logs its name and arguments as one line through
 * android.util.Log.i with tag "game". The only state kept is whether a login with a name has ended. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static volatile int s_loginOk = 0;

static void log_line(JNIEnv *env, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *buf = malloc(len + 1);
    if (buf == NULL) return;
    va_start(ap, fmt);
    vsnprintf(buf, len + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "game");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(buf);
}

/* A Java string as modified UTF-8; "null" for a null reference. Release with release_str. */
static const char *get_str(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_str(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_org_selsarex_java_RescueGirl_GetActivityOpenTime(JNIEnv *env, jclass cls, jint msg) {
    log_line(env, "GetActivityOpenTime msg=%d", (int) msg);
    return 0;
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_purgeCachedData(JNIEnv *env, jclass cls) {
    log_line(env, "purgeCachedData");
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SetValueByName(JNIEnv *env, jclass cls, jstring name, jstring value) {
    const char *n = get_str(env, name), *v = get_str(env, value);
    log_line(env, "SetValueByName name=%s value=%s", n, v);
    release_str(env, name, n);
    release_str(env, value, v);
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SetPerformanceLevel(JNIEnv *env, jclass cls, jint level) {
    log_line(env, "SetPerformanceLevel level=%d", (int) level);
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SetNetType(JNIEnv *env, jclass cls, jint type) {
    log_line(env, "SetNetType type=%d", (int) type);
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SDKInitOK(JNIEnv *env, jclass cls) {
    log_line(env, "SDKInitOK");
}

JNIEXPORT jboolean JNICALL Java_org_selsarex_java_RescueGirl_IsGameLoginOK(JNIEnv *env, jclass cls) {
    log_line(env, "IsGameLoginOK -> %s", s_loginOk ? "true" : "false");
    return s_loginOk ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_OnLoginEnd(JNIEnv *env, jclass cls, jstring name, jstring token,
        jstring memberId, jboolean autoLogin) {
    const char *n = get_str(env, name), *t = get_str(env, token), *m = get_str(env, memberId);
    if (name != NULL && n[0] != '\0') s_loginOk = 1;
    log_line(env, "OnLoginEnd name=%s token=%s memberId=%s auto=%s", n, t, m, autoLogin ? "true" : "false");
    release_str(env, name, n);
    release_str(env, token, t);
    release_str(env, memberId, m);
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SetPause(JNIEnv *env, jclass cls, jboolean pause) {
    log_line(env, "SetPause pause=%s", pause ? "true" : "false");
}

JNIEXPORT void JNICALL Java_org_selsarex_java_RescueGirl_SetGameReLogin(JNIEnv *env, jclass cls) {
    log_line(env, "SetGameReLogin");
}
