/*
 * Stand-in for the_game_lib, the game's native engine, which is not rebuilt here.
 * It implements every native method of com.prirorel.pirates.NativeEngine and only logs
 * each call, with its arguments, through android.util.Log under the tag "the_game_lib",
 * so that a run shows what reached the engine. step() returns 1 (keep running) and
 * GetLocalizedString returns the key it was given.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENGINE(ret, name) JNIEXPORT ret JNICALL Java_com_prirorel_pirates_NativeEngine_##name

static void engine_log(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "the_game_lib");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs a call whose arguments are strings; a null string is logged as null. */
static void engine_log_strings(JNIEnv *env, const char *name, jstring first, jstring second, int count)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    if (count == 1)
        engine_log(env, "%s(%s)", name, a ? a : "null");
    else
        engine_log(env, "%s(%s, %s)", name, a ? a : "null", b ? b : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

#define NO_ARGS(name) ENGINE(void, name)(JNIEnv *env, jclass cls) { engine_log(env, #name "()"); }
#define BOOL_ARG(name) ENGINE(void, name)(JNIEnv *env, jclass cls, jboolean value) \
    { engine_log(env, #name "(%s)", value ? "true" : "false"); }
#define STRING_ARG(name) ENGINE(void, name)(JNIEnv *env, jclass cls, jstring value) \
    { engine_log_strings(env, #name, value, NULL, 1); }

ENGINE(void, init)(JNIEnv *env, jclass cls, jint width, jint height)
{
    engine_log(env, "init(%d, %d)", width, height);
}

ENGINE(jint, step)(JNIEnv *env, jclass cls)
{
    engine_log(env, "step()");
    return 1;
}

ENGINE(void, onTouch)(JNIEnv *env, jclass cls, jint event, jint x, jint y)
{
    engine_log(env, "onTouch(%d, %d, %d)", event, x, y);
}

ENGINE(void, onZoomPinch)(JNIEnv *env, jclass cls, jint event, jfloat scale, jint touches,
                          jfloat x0, jfloat y0, jfloat x1, jfloat y1)
{
    engine_log(env, "onZoomPinch(%d, %g, %d, %g, %g, %g, %g)", event, scale, touches, x0, y0, x1, y1);
}

ENGINE(void, onCharKeyReceive)(JNIEnv *env, jclass cls, jint unicode)
{
    engine_log(env, "onCharKeyReceive(%d)", unicode);
}

ENGINE(void, UpdateInappPrice)(JNIEnv *env, jclass cls, jstring sku, jstring price)
{
    engine_log_strings(env, "UpdateInappPrice", sku, price, 2);
}

ENGINE(jstring, GetLocalizedString)(JNIEnv *env, jclass cls, jstring key)
{
    engine_log_strings(env, "GetLocalizedString", key, NULL, 1);
    return key;
}

NO_ARGS(onBackPressed)
NO_ARGS(onShow)
NO_ARGS(onHide)
NO_ARGS(onPause)
NO_ARGS(onResume)
NO_ARGS(onDeviceLost)
NO_ARGS(onLowMemory)
NO_ARGS(NotifyStoragePermissionsGranted)
NO_ARGS(NotifyStoragePermissionsDenied)
NO_ARGS(hideCustomInterstitials)
BOOL_ARG(onPurchaseFail)
BOOL_ARG(onRestoreFail)
BOOL_ARG(onSentMail)
STRING_ARG(onPurchaseComplete)
STRING_ARG(onRestoreComplete)
STRING_ARG(onGetRestoredInapp)
