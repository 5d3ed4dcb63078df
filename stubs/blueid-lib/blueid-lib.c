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
 * The terminal link (initSpConnection, sendRequest, cleanup) talks to a terminal through the
 * SDK's BlueSpConnectionDelegate, and blueSPManfDataExt decodes a terminal's manufacturer data
 * (the terminal stand-in in stubs/terminal speaks both).
 * The card and signing entries answer Unavailable.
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

/* --- blueid.access.sdk.core.sp.BlueSpKt: signing (not yet served) and manufacturer data --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpKt_blueSpSignTokenExt(JNIEnv *env, jclass cls, jobject in, jobject out, jobject key) {
    return UNAVAILABLE;
}

#define COMPANY_ID_VALUE 0xFFFF
#define MANUFACTURER_DATA_SIZE 19

/*
 * The 19 manufacturer bytes a stand-in terminal advertises: company id (2 bytes, little-endian,
 * COMPANY_ID_VALUE), hardware type (1), application version (4, little-endian), battery level (1),
 * 11 reserved bytes. Decoded into BlueCore.BlueBleManufacturerInfo.
 */
JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpKt_blueSPManfDataExt(JNIEnv *env, jclass cls, jobject in, jobject out) {
    const uint8_t *d = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
    if (d == NULL || (*env)->GetDirectBufferCapacity(env, in) != MANUFACTURER_DATA_SIZE) return INVALID_ARGUMENTS;
    if ((d[0] | d[1] << 8) != COMPANY_ID_VALUE) return INVALID_ARGUMENTS;
    uint32_t version = d[3] | d[4] << 8 | d[5] << 16 | (uint32_t) d[6] << 24;
    uint8_t msg[32];
    size_t n = 0;
    msg[n++] = 1 << 3; n += put_varint(msg + n, d[2]);    /* hardwareType */
    msg[n++] = 2 << 3; n += put_varint(msg + n, version); /* applicationVersion */
    msg[n++] = 3 << 3; n += put_varint(msg + n, d[7]);    /* batteryLevel */
    return put_delimited(env, out, msg, n);
}

/* --- blueid.access.sdk.core.sp.BlueSpConnection: the terminal link ---
 *
 * initSpConnection keeps a global reference to the BlueSpConnectionDelegate in the connection's
 * nativePtr field. sendRequest frames the varint-delimited request as a 4-byte big-endian length
 * followed by the request bytes, hands the frame to the delegate's transmit in pieces of at most
 * getMaxSize() bytes, and reads notifications through receive() until the terminal's reply
 * frame is complete: a 4-byte big-endian length, then a 2-byte big-endian status (a
 * BlueReturnCode number, 0 = Ok) and the reply data. Ok gives the data as a delimited
 * BlueCore.BlueSPResult; any other status goes to the status buffer (big-endian short) and
 * sendRequest returns SPErrorStatusCode. A delegate call that throws ends the request with
 * Timeout (the transport's TimeoutException) or Disconnected.
 */

#include <stdlib.h>
#include <string.h>

/* More BlueReturnCode numbers the terminal link reports */
enum { SP_ERROR = -1, SP_TIMEOUT = -8, SP_DISCONNECTED = -9, SP_ERROR_STATUS_CODE = -14 };

struct sp_connection { jobject delegate; };

static jfieldID sp_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return cls ? (*env)->GetFieldID(env, cls, "nativePtr", "J") : NULL;
}

/* Clears a pending exception thrown by a delegate call and maps it to a return code. */
static jint sp_failure(JNIEnv *env) {
    jthrowable e = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    jclass timeout = (*env)->FindClass(env, "blueid/access/sdk/utils/TimeoutException");
    if (timeout == NULL) { (*env)->ExceptionClear(env); return SP_DISCONNECTED; }
    return (*env)->IsInstanceOf(env, e, timeout) ? SP_TIMEOUT : SP_DISCONNECTED;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_initSpConnection(JNIEnv *env, jobject self, jobject delegate) {
    jfieldID ptr = sp_field(env, self);
    if (ptr == NULL || delegate == NULL) return INVALID_ARGUMENTS;
    struct sp_connection *c = malloc(sizeof *c);
    if (c == NULL) return SP_ERROR;
    c->delegate = (*env)->NewGlobalRef(env, delegate);
    pthread_mutex_lock(&lock);
    (*env)->SetLongField(env, self, ptr, (jlong) (intptr_t) c);
    pthread_mutex_unlock(&lock);
    return OK;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_sendRequest(JNIEnv *env, jobject self, jstring deviceId, jobject token, jobject result, jobject status) {
    jfieldID ptr = sp_field(env, self);
    if (ptr == NULL) return INVALID_STATE;
    pthread_mutex_lock(&lock);
    struct sp_connection *c = (struct sp_connection *) (intptr_t) (*env)->GetLongField(env, self, ptr);
    jobject delegate = c ? (*env)->NewLocalRef(env, c->delegate) : NULL;
    pthread_mutex_unlock(&lock);
    if (delegate == NULL) return INVALID_STATE;

    /* The request: varint length + bytes, read by address and capacity */
    const uint8_t *in = token ? (*env)->GetDirectBufferAddress(env, token) : NULL;
    jlong cap = token ? (*env)->GetDirectBufferCapacity(env, token) : -1;
    uint64_t len = 0;
    size_t hdr = 0;
    if (in == NULL) return INVALID_ARGUMENTS;
    for (int shift = 0; hdr < (size_t) cap && shift < 35; shift += 7) {
        uint8_t b = in[hdr++];
        len |= (uint64_t) (b & 0x7F) << shift;
        if (!(b & 0x80)) break;
    }
    if (hdr == 0 || len > (uint64_t) cap - hdr) return INVALID_ARGUMENTS;

    jclass dc = (*env)->GetObjectClass(env, delegate);
    jmethodID getMaxSize = (*env)->GetMethodID(env, dc, "getMaxSize", "()I");
    jmethodID transmit = (*env)->GetMethodID(env, dc, "transmit", "(Ljava/nio/ByteBuffer;)V");
    jmethodID receive = (*env)->GetMethodID(env, dc, "receive", "()[B");
    if (getMaxSize == NULL || transmit == NULL || receive == NULL) { (*env)->ExceptionClear(env); return INVALID_STATE; }

    jint max = (*env)->CallIntMethod(env, delegate, getMaxSize);
    if ((*env)->ExceptionCheck(env)) return sp_failure(env);
    if (max <= 0) return INVALID_STATE;

    size_t frame_len = 4 + (size_t) len;
    uint8_t *frame = malloc(frame_len);
    if (frame == NULL) return SP_ERROR;
    frame[0] = (uint8_t) (len >> 24); frame[1] = (uint8_t) (len >> 16);
    frame[2] = (uint8_t) (len >> 8); frame[3] = (uint8_t) len;
    memcpy(frame + 4, in + hdr, (size_t) len);
    for (size_t off = 0; off < frame_len; off += (size_t) max) {
        size_t n = frame_len - off < (size_t) max ? frame_len - off : (size_t) max;
        jobject piece = (*env)->NewDirectByteBuffer(env, frame + off, (jlong) n);
        if (piece == NULL) { free(frame); (*env)->ExceptionClear(env); return SP_ERROR; }
        (*env)->CallVoidMethod(env, delegate, transmit, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) { free(frame); return sp_failure(env); }
    }
    free(frame);

    /* The reply: notifications until 4 + length bytes have come */
    uint8_t *reply = NULL;
    size_t got = 0, want = 4;
    while (got < want) {
        jbyteArray part = (*env)->CallObjectMethod(env, delegate, receive);
        if ((*env)->ExceptionCheck(env)) { free(reply); return sp_failure(env); }
        if (part == NULL) { free(reply); return SP_DISCONNECTED; }
        jsize n = (*env)->GetArrayLength(env, part);
        uint8_t *grown = realloc(reply, got + (size_t) n + 1);
        if (grown == NULL) { free(reply); return SP_ERROR; }
        reply = grown;
        (*env)->GetByteArrayRegion(env, part, 0, n, (jbyte *) (reply + got));
        (*env)->DeleteLocalRef(env, part);
        got += (size_t) n;
        if (got >= 4) want = 4 + ((size_t) reply[0] << 24 | (size_t) reply[1] << 16 | (size_t) reply[2] << 8 | reply[3]);
    }
    if (want < 6 || got != want) { free(reply); return INVALID_ARGUMENTS; }
    int16_t code = (int16_t) (reply[4] << 8 | reply[5]);
    jint rc;
    if (code == OK) {
        /* BlueSPResult { bytes data = 1 } */
        size_t data_len = want - 6;
        uint8_t *msg = malloc(data_len + 11);
        if (msg == NULL) { free(reply); return SP_ERROR; }
        size_t n = 0;
        msg[n++] = (1 << 3) | 2;
        n += put_varint(msg + n, data_len);
        memcpy(msg + n, reply + 6, data_len);
        rc = put_delimited(env, result, msg, n + data_len);
        free(msg);
    } else {
        uint8_t *st = status ? (*env)->GetDirectBufferAddress(env, status) : NULL;
        if (st == NULL || (*env)->GetDirectBufferCapacity(env, status) < 2) rc = INVALID_ARGUMENTS;
        else { st[0] = reply[4]; st[1] = reply[5]; rc = SP_ERROR_STATUS_CODE; }
    }
    free(reply);
    return rc;
}

/* Releases the delegate kept by initSpConnection; a second call finds nothing to free. */
JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_cleanup(JNIEnv *env, jobject self) {
    jfieldID ptr = sp_field(env, self);
    if (ptr == NULL) return;
    pthread_mutex_lock(&lock);
    struct sp_connection *c = (struct sp_connection *) (intptr_t) (*env)->GetLongField(env, self, ptr);
    (*env)->SetLongField(env, self, ptr, 0);
    pthread_mutex_unlock(&lock);
    if (c == NULL) return;
    (*env)->DeleteGlobalRef(env, c->delegate);
    free(c);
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
