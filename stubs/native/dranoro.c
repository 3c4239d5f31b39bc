/*
 * Stand-in for the app's native Qt library, which is not here. It answers every `native` method of
 * the Java classes and reports each call, with its arguments, through android.util.Log under the
 * tag "PT.Native", so that a run or a test sees what reached the native side. Nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *name, const char *args)
{
    char message[2048];
    snprintf(message, sizeof message, "%s(%s)", name, args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "PT.Native"),
                                (*env)->NewStringUTF(env, message));
}

static void reportString(JNIEnv *env, const char *name, jstring value)
{
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    report(env, name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void reportInt(JNIEnv *env, const char *name, jint value)
{
    char args[16];
    snprintf(args, sizeof args, "%d", (int) value);
    report(env, name, args);
}

JNIEXPORT void JNICALL Java_com_calsato_PermissionsManager_nativeNotifyPermissionsResult(
    JNIEnv *env, jobject self, jint requestCode, jobjectArray permissions, jintArray grantResults)
{
    char args[1024];
    size_t used = snprintf(args, sizeof args, "%d", (int) requestCode);
    jsize count = (*env)->GetArrayLength(env, permissions);
    jint *results = (*env)->GetIntArrayElements(env, grantResults, NULL);
    for (jsize i = 0; i < count && used < sizeof args; i++)
    {
        jstring permission = (jstring) (*env)->GetObjectArrayElement(env, permissions, i);
        const char *chars = (*env)->GetStringUTFChars(env, permission, NULL);
        used += snprintf(args + used, sizeof args - used, ", %s=%d", chars, (int) results[i]);
        (*env)->ReleaseStringUTFChars(env, permission, chars);
    }
    (*env)->ReleaseIntArrayElements(env, grantResults, results, JNI_ABORT);
    report(env, "nativeNotifyPermissionsResult", args);
}

/* NetworkManager's notifications: each reports its name and its argument, if it has one. */
#define NOTIFY(name) \
    JNIEXPORT void JNICALL Java_com_melneria_network_NetworkManager_##name(JNIEnv *env, jobject self) \
    { report(env, #name, ""); }
#define NOTIFY_STRING(name) \
    JNIEXPORT void JNICALL Java_com_melneria_network_NetworkManager_##name(JNIEnv *env, jobject self, jstring value) \
    { reportString(env, #name, value); }
#define NOTIFY_INT(name) \
    JNIEXPORT void JNICALL Java_com_melneria_network_NetworkManager_##name(JNIEnv *env, jobject self, jint value) \
    { reportInt(env, #name, value); }

NOTIFY(nativeNotifyWifiLost)
NOTIFY(nativeNotifyInternetLost)
NOTIFY(nativeNotifyInternetConnected)
NOTIFY(nativeNotifyInternetDisconnected)
NOTIFY_STRING(nativeNotifyInternetConnectionFailed)
NOTIFY(nativeNotifyWifiConnected)
NOTIFY(nativeNotifyWifiDisconnected)
NOTIFY_STRING(nativeNotifyWifiConnectionFailed)
NOTIFY(nativeNotifyWifiScanDone)
NOTIFY_INT(nativeNotifyWifiEnabled)
NOTIFY_INT(nativeNotifyBluetoothEnabled)
NOTIFY_INT(nativeNotifyLocationChanged)

/* An empty PIN leaves the pairing to the system. */
JNIEXPORT jstring JNICALL Java_com_melneria_network_NetworkManager_nativeBluetoothPairing(
    JNIEnv *env, jobject self, jstring deviceMac)
{
    reportString(env, "nativeBluetoothPairing", deviceMac);
    return (*env)->NewStringUTF(env, "");
}
