/*
 * Stand-in for the native library "sa" (libsa.so), which ships only as a binary.
 * Exports the JNI function that com.code.data.utils.EncryptUtils declares.
 * It holds no secret of the product: the key below is a fixed PLACEHOLDER, so the
 * app's own files round-trip and the encrypted blobs shipped in the code stay undecoded.
 */
#include <jni.h>

/* PLACEHOLDER: not the product's key. */
#define SA_PLACEHOLDER_ENC_KEY "placeholder-enc-key"

JNIEXPORT jstring JNICALL
Java_com_code_data_utils_EncryptUtils_getEncK(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, SA_PLACEHOLDER_ENC_KEY);
}
