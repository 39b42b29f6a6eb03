/*
 * Stand-in for the native library "native-lib" (libnative-lib.so), which ships only as a binary.
 * Exports getVal, the JNI function of com.code.app.view.main.utils.AppAssetsManager that the
 * app calls (nothing calls its getAll): a small key store. It holds no secret of the product:
 * every value below is a fixed PLACEHOLDER, given only where the code needs a value to run (the
 * billing "license" read with !!, the reward file keys "rwp"/"rws"). Any other key is absent (null).
 */
#include <jni.h>
#include <string.h>

static const char *const KEYS[][2] = {
    { "license", "PLACEHOLDER-LICENSE-KEY" },  /* PLACEHOLDER: not the product's licence key */
    { "rwp", "placeholder-reward-pass" },     /* PLACEHOLDER: pass key of the reward file */
    { "rws", "placeholder-reward-salt" },     /* PLACEHOLDER: salt of the reward file */
};
#define KEY_COUNT (sizeof(KEYS) / sizeof(KEYS[0]))

static const char *lookup(const char *key)
{
    for (size_t i = 0; i < KEY_COUNT; i++) {
        if (strcmp(KEYS[i][0], key) == 0) return KEYS[i][1];
    }
    return NULL;
}

/* private external fun getVal(store: String, key: String, pretty: Boolean): String? */
JNIEXPORT jstring JNICALL
Java_com_code_app_view_main_utils_AppAssetsManager_getVal(JNIEnv *env, jobject thiz,
        jstring store, jstring key, jboolean pretty)
{
    (void) thiz; (void) store; (void) pretty;
    if (key == NULL) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    if (k == NULL) return NULL;
    const char *value = lookup(k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}
