/* Stand-in for the signer's native library sskit-native (not served): a JNI library built by gcc. */
#include <jni.h>
#include <stdio.h>

/*
 * SignerInterceptor.platformCalcSign: the lower-case hex SHA-256 of the parameters in key order,
 * written as a sorted map's text ("{apiKey=k, nonce=n, ...}"). Null when the JVM throws.
 */
JNIEXPORT jstring JNICALL
Java_com_welririx_libnetwork_network_interceptor_SignerInterceptor_platformCalcSign(JNIEnv *env, jobject self, jobject params) {
    jclass treeMapClass = (*env)->FindClass(env, "java/util/TreeMap");
    jobject sorted = (*env)->NewObject(env, treeMapClass,
            (*env)->GetMethodID(env, treeMapClass, "<init>", "(Ljava/util/Map;)V"), params);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject text = (*env)->CallObjectMethod(env, sorted,
            (*env)->GetMethodID(env, treeMapClass, "toString", "()Ljava/lang/String;"));
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobject bytes = (*env)->CallObjectMethod(env, text,
            (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, digestClass,
            (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, digest,
            (*env)->GetMethodID(env, digestClass, "digest", "([B)[B"), bytes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jsize length = (*env)->GetArrayLength(env, hash);
    jbyte *data = (*env)->GetByteArrayElements(env, hash, NULL);
    char hex[2 * 32 + 1] = {0};
    for (jsize i = 0; i < length && i < 32; i++) {
        snprintf(hex + 2 * i, 3, "%02x", (unsigned char) data[i]);
    }
    (*env)->ReleaseByteArrayElements(env, hash, data, JNI_ABORT);
    return (*env)->NewStringUTF(env, hex);
}
