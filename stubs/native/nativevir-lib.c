/* Stand-in for the app's native library nativevir-lib (JNI behind android.rpl.skillswallet.services.Loader):
   each value comes from a setting; a Java system property of the same name wins over the environment variable. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* The setting's text as a String, or as its bytes; NULL when the setting is unset. */
static jobject setting(JNIEnv *env, const char *name, int asBytes)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring property = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
    const char *text = property != NULL ? (*env)->GetStringUTFChars(env, property, NULL) : getenv(name);
    jobject result = NULL;

    if (text != NULL && asBytes) {
        jsize length = (jsize) strlen(text);
        result = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) text);
    } else if (text != NULL) {
        result = (*env)->NewStringUTF(env, text);
    }
    if (property != NULL) {
        (*env)->ReleaseStringUTFChars(env, property, text);
    }
    return result;
}

JNIEXPORT jstring JNICALL Java_android_rpl_skillswallet_services_Loader_tp323(JNIEnv *env, jclass loader)
{
    return setting(env, "VIRCARDA_DB_PASSPHRASE", 0);
}

JNIEXPORT jbyteArray JNICALL Java_android_rpl_skillswallet_services_Loader_xz77(JNIEnv *env, jclass loader, jint id)
{
    switch (id) {
    case 8: return setting(env, "VIRCARDA_SERVER_URL", 1);
    case 9: return setting(env, "VIRCARDA_API_KEY", 1);
    case 10: return setting(env, "VIRCARDA_CARD_KEY", 1);
    default: return NULL;
    }
}
