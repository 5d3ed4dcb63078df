/*
 * Stands in for the native core library "blueid-lib" that Sdk loads with
 * System.loadLibrary("blueid-lib"). Own code, written from the SDK's Kotlin callers.
 * Built by the Maven build (exec-maven-plugin, gcc) into target/native/libblueid-lib.so;
 * the tests find it through -Djava.library.path.
 *
 * Contract of the callers: inputs are read by address and capacity (position ignored),
 * outputs are varint-delimited protobuf written at offset 0 of the direct output buffer
 * (position left as is), 0 is success and a negative BlueReturnCode number an error.
 *
 * The start-up entries work: blueInit/blueRelease keep the initialized state,
 * getVersionInfo reports this stand-in's version, blueSpTransponderService/Release keep the
 * BlueSpTransponder the SDK registers, getServiceData gives the BLE identifiers.
 * The terminal, card, signing and manufacturer-data entries answer Unavailable.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>

/* BlueReturnCode numbers (src/main/proto/BlueCore.proto) */
enum { OK = 0, INVALID_ARGUMENTS = -2, INVALID_STATE = -3, UNAVAILABLE = -7 };

/* This stand-in's version, reported as BlueCore.BlueVersionInfo */
#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_BUILD 1

/* BLE identifiers of the stand-in terminals: company id 0xFFFF is the one kept for testing */
#define COMPANY_ID "0xFFFF"
#define SERVICE_UUID "e3060001-43e4-4a62-986f-49a5c9a09b88"
#define TX_UUID "e3060002-43e4-4a62-986f-49a5c9a09b88"
#define RX_UUID "e3060003-43e4-4a62-986f-49a5c9a09b88"
#define ADVERTISING_UUID "e3060004-43e4-4a62-986f-49a5c9a09b88"
#define BEACON_UUID "7d52b9f8-1608-4562-ab5f-fde9730311f3"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static jobject transponder; /* global ref to the registered BlueSpTransponder */

static size_t put_varint(uint8_t *p, uint64_t v) {
    size_t n = 0;
    while (v >= 0x80) { p[n++] = (uint8_t) (v | 0x80); v >>= 7; }
    p[n++] = (uint8_t) v;
    return n;
}

/* Writes msg as varint length + bytes at offset 0 of the direct buffer out. */
static jint put_delimited(JNIEnv *env, jobject out, const uint8_t *msg, size_t len) {
    uint8_t *p = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
    jlong cap = out ? (*env)->GetDirectBufferCapacity(env, out) : -1;
    if (p == NULL || cap < (jlong) (len + 10)) return INVALID_ARGUMENTS;
    size_t n = put_varint(p, len);
    for (size_t i = 0; i < len; i++) p[n + i] = msg[i];
    return OK;
}

/* --- blueid.access.sdk.core.SetupKt --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_SetupKt_blueInit(JNIEnv *env, jclass cls) {
    /* Sdk.initialize calls it on every init and needs 0 each time; InitCommand guards itself. */
    pthread_mutex_lock(&lock);
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return OK;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_SetupKt_blueRelease(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint rc = initialized ? OK : INVALID_STATE;
    initialized = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_SetupKt_getVersionInfo(JNIEnv *env, jclass cls, jobject buf) {
    uint8_t msg[32];
    size_t n = 0;
    msg[n++] = 1 << 3; n += put_varint(msg + n, VERSION_MAJOR); /* vermaj = 1 */
    msg[n++] = 2 << 3; n += put_varint(msg + n, VERSION_MINOR); /* vermin = 2 */
    msg[n++] = 3 << 3; n += put_varint(msg + n, VERSION_BUILD); /* buildnr = 3 */
    return put_delimited(env, buf, msg, n);
}

/* --- blueid.access.sdk.services.BlueSpTransponder --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_services_BlueSpTransponder_blueSpTransponderService(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint rc = INVALID_STATE;
    if (initialized) {
        if (transponder) (*env)->DeleteGlobalRef(env, transponder);
        transponder = (*env)->NewGlobalRef(env, self);
        rc = OK;
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_services_BlueSpTransponder_blueSpTransponderRelease(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint rc = transponder ? OK : INVALID_STATE;
    if (transponder) (*env)->DeleteGlobalRef(env, transponder);
    transponder = NULL;
    pthread_mutex_unlock(&lock);
    return rc;
}

/* --- blueid.access.sdk.utils.BlueNativeUtilsKt --- */

JNIEXPORT jobject JNICALL Java_blueid_access_sdk_utils_BlueNativeUtilsKt_getServiceData(JNIEnv *env, jclass cls) {
    jclass type = (*env)->FindClass(env, "blueid/access/sdk/data/BlueServiceData");
    if (type == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, type, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (init == NULL) return NULL;
    const char *values[] = { COMPANY_ID, SERVICE_UUID, ADVERTISING_UUID, TX_UUID, RX_UUID, BEACON_UUID };
    jstring s[6];
    for (int i = 0; i < 6; i++)
        if ((s[i] = (*env)->NewStringUTF(env, values[i])) == NULL) return NULL;
    return (*env)->NewObject(env, type, init, s[0], s[1], s[2], s[3], s[4], s[5]);
}

/* --- blueid.access.sdk.core.sp.BlueSpKt: signing and manufacturer data (not yet served) --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpKt_blueSpSignTokenExt(JNIEnv *env, jclass cls, jobject in, jobject out, jobject key) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpKt_blueSPManfDataExt(JNIEnv *env, jclass cls, jobject in, jobject out) {
    return UNAVAILABLE;
}

/* --- blueid.access.sdk.core.sp.BlueSpConnection: the terminal link (not yet served) --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_initSpConnection(JNIEnv *env, jobject self, jobject delegate) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_sendRequest(JNIEnv *env, jobject self, jstring deviceId, jobject token, jobject result, jobject status) {
    return UNAVAILABLE;
}

/* initSpConnection keeps nothing yet, so there is nothing to free. */
JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_cleanup(JNIEnv *env, jobject self) {
}

/* --- blueid.access.sdk.core.sp.BlueOss: OSS SO card calls (not yet served) --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoGetStorageExt(JNIEnv *env, jobject self, jint type, jobject settings, jobject out) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoProvisionExt(JNIEnv *env, jobject self, jobject in) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoGetStorageProfile(JNIEnv *env, jobject self, jobject config, jobject out) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoUpdateConfigurationExt(JNIEnv *env, jobject self, jobject config, jboolean clearEvents) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoReadConfiguration(JNIEnv *env, jobject self, jobject out, jint flags) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoIsProvisioned(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoUnProvision(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoClearEvents(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_factoryReset(JNIEnv *env, jobject self, jboolean reset) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_readRemainingMemory(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

/* The SDK never sets nativePtr, and this stand-in keeps no per-card state. */
JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueOss_cleanupNative(JNIEnv *env, jobject self, jlong ptr) {
}

/* --- blueid.access.sdk.core.sp.BlueOssId: OSS SID card calls (not yet served) --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdGetStorageExt(JNIEnv *env, jobject self, jint type, jobject settings, jobject out) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdProvisionExt(JNIEnv *env, jobject self, jobject in) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdIsProvisioned(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoUnProvision(JNIEnv *env, jobject self) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdGetStorageProfile(JNIEnv *env, jobject self, jobject config, jobject out) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_factoryReset(JNIEnv *env, jobject self, jboolean reset) {
    return UNAVAILABLE;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoReadConfiguration(JNIEnv *env, jobject self, jobject out) {
    return UNAVAILABLE;
}

JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_cleanupNative(JNIEnv *env, jobject self, jlong ptr) {
}
