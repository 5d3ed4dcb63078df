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
 * (the terminal stand-in in stubs/terminal speaks both). The OSS card entries work as their
 * part at the end of this file tells (the card stand-in in stubs/card answers their frames).
 * The signing entry answers Unavailable.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* BlueReturnCode numbers (src/main/proto/BlueCore.proto) */
enum {
    OK = 0, ERROR = -1, INVALID_ARGUMENTS = -2, INVALID_STATE = -3, NOT_FOUND = -4, ALREADY_EXISTS = -5,
    UNAVAILABLE = -7, TIMEOUT = -8, DISCONNECTED = -9, INVALID_RESPONSE = -11, SP_ERROR_STATUS_CODE = -14
};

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

typedef struct { const uint8_t *p; size_t n; } span;

/* Reads a varint; 0 when it runs past end. */
static size_t get_varint(const uint8_t *p, const uint8_t *end, uint64_t *v) {
    size_t n = 0;
    *v = 0;
    for (int shift = 0; p + n < end && shift < 64; shift += 7) {
        uint8_t b = p[n++];
        *v |= (uint64_t) (b & 0x7f) << shift;
        if (!(b & 0x80)) return n;
    }
    return 0;
}

/* Finds field num of the message: its varint value (wire type 0) or its bytes (wire type 2). */
static int pb_find(span m, uint32_t num, uint64_t *v, span *s) {
    const uint8_t *p = m.p, *end = m.p + m.n;
    while (p < end) {
        uint64_t key, val = 0;
        size_t k = get_varint(p, end, &key);
        if (!k) return 0;
        p += k;
        const uint8_t *at = p;
        switch (key & 7) {
        case 0: if (!(k = get_varint(p, end, &val))) return 0; p += k; break;
        case 1: p += 8; break;
        case 2: if (!(k = get_varint(p, end, &val)) || val > (uint64_t) (end - p - k)) return 0;
                at = p + k; p += k + val; break;
        case 5: p += 4; break;
        default: return 0;
        }
        if (p > end) return 0;
        if ((key >> 3) == num) {
            if (v) *v = val;
            if (s) { s->p = at; s->n = (key & 7) == 2 ? val : 0; }
            return 1;
        }
    }
    return 0;
}

static uint64_t pb_uint(span m, uint32_t num, uint64_t dflt) {
    uint64_t v;
    span s;
    return pb_find(m, num, &v, &s) ? v : dflt;
}

static void pb_put_uint(uint8_t *buf, size_t *n, uint32_t num, uint64_t v) {
    *n += put_varint(buf + *n, num << 3);
    *n += put_varint(buf + *n, v);
}

static void pb_put_bytes(uint8_t *buf, size_t *n, uint32_t num, span s) {
    *n += put_varint(buf + *n, (num << 3) | 2);
    *n += put_varint(buf + *n, s.n);
    memmove(buf + *n, s.p, s.n);
    *n += s.n;
}

/* The delimited message at offset 0 of a direct input buffer (address and capacity). */
static int in_message(JNIEnv *env, jobject buf, span *m) {
    const uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    uint64_t len;
    size_t k = p ? get_varint(p, p + cap, &len) : 0;
    if (!k || len > (uint64_t) (cap - k)) return 0;
    m->p = p + k;
    m->n = len;
    return 1;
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
    pb_put_uint(msg, &n, 1, d[2]);    /* hardwareType */
    pb_put_uint(msg, &n, 2, version); /* applicationVersion */
    pb_put_uint(msg, &n, 3, d[7]);    /* batteryLevel */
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
    if (timeout == NULL) { (*env)->ExceptionClear(env); return DISCONNECTED; }
    return (*env)->IsInstanceOf(env, e, timeout) ? TIMEOUT : DISCONNECTED;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueSpConnection_initSpConnection(JNIEnv *env, jobject self, jobject delegate) {
    jfieldID ptr = sp_field(env, self);
    if (ptr == NULL || delegate == NULL) return INVALID_ARGUMENTS;
    struct sp_connection *c = malloc(sizeof *c);
    if (c == NULL) return ERROR;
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
    span request;
    if (!in_message(env, token, &request)) return INVALID_ARGUMENTS;

    jclass dc = (*env)->GetObjectClass(env, delegate);
    jmethodID getMaxSize = (*env)->GetMethodID(env, dc, "getMaxSize", "()I");
    jmethodID transmit = (*env)->GetMethodID(env, dc, "transmit", "(Ljava/nio/ByteBuffer;)V");
    jmethodID receive = (*env)->GetMethodID(env, dc, "receive", "()[B");
    if (getMaxSize == NULL || transmit == NULL || receive == NULL) { (*env)->ExceptionClear(env); return INVALID_STATE; }

    jint max = (*env)->CallIntMethod(env, delegate, getMaxSize);
    if ((*env)->ExceptionCheck(env)) return sp_failure(env);
    if (max <= 0) return INVALID_STATE;

    size_t frame_len = 4 + request.n;
    uint8_t *frame = malloc(frame_len);
    if (frame == NULL) return ERROR;
    frame[0] = (uint8_t) (request.n >> 24); frame[1] = (uint8_t) (request.n >> 16);
    frame[2] = (uint8_t) (request.n >> 8); frame[3] = (uint8_t) request.n;
    memcpy(frame + 4, request.p, request.n);
    for (size_t off = 0; off < frame_len; off += (size_t) max) {
        size_t n = frame_len - off < (size_t) max ? frame_len - off : (size_t) max;
        jobject piece = (*env)->NewDirectByteBuffer(env, frame + off, (jlong) n);
        if (piece == NULL) { free(frame); (*env)->ExceptionClear(env); return ERROR; }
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
        if (part == NULL) { free(reply); return DISCONNECTED; }
        jsize n = (*env)->GetArrayLength(env, part);
        uint8_t *grown = realloc(reply, got + (size_t) n + 1);
        if (grown == NULL) { free(reply); return ERROR; }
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
        span data = { reply + 6, want - 6 };
        uint8_t *msg = malloc(data.n + 11);
        if (msg == NULL) { free(reply); return ERROR; }
        size_t n = 0;
        pb_put_bytes(msg, &n, 1, data);
        rc = put_delimited(env, result, msg, n);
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

/* --- OSS SO / SID card calls (BlueOss, BlueOssId) ---
 *
 * The credential lives on the card in an application of its own (the AID of the settings, or a
 * default one) with one file per part, each holding a varint-delimited message:
 *   SO:  1 info (BlueOssSoFileInfo), 2 data (BlueOssSoFileData), 3 events (BlueOssSoFileEvent),
 *        4 blacklist (BlueOssSoFileBlacklist); BlueOssSoConfiguration carries them as fields 1-4.
 *   SID: 1 info (BlueOssSidConfiguration).
 * Card frames go through BlueOssNfc.transceiver in this stand-in's own layout (stubs/card keeps
 * the card side): request = command byte + arguments, reply = data + a two-byte ISO status word.
 *   'S' aid[3] select application (aid 0: the card)   'A' aid[3] create application
 *   'D' aid[3] delete application                       'F' format the card (all applications)
 *   'C' file size[2] create file (selected app)         'L' file -> size[2]
 *   'R' file offset[2] count[1] -> data                 'W' file offset[2] data write
 *   'M' -> free bytes[2]
 *   Status: 9000 ok, 6A82 not found, 6A84 no room / out of bounds, 6A89 already exists, 6D00 bad frame.
 * Numbers are big-endian, aids 24 bits. For a MobileTransponder the "card" is the output buffer
 * given to GetStorageExt: its BlueOssSoMobile / BlueOssSidMobile holds the files as fields.
 * GetStorageExt keeps the transponder type, AID and that buffer in a struct whose address it
 * stores in the object's nativePtr; cleanupNative frees it.
 */
enum { MIFARE_DESFIRE = 0, MOBILE_TRANSPONDER = 1 }; /* BlueTransponderType */
#define SO_DEFAULT_AID 0x0B1E50
#define SID_DEFAULT_AID 0x0B1E51
#define CHUNK 64         /* bytes read or written per frame */
#define FILE_MAX 4096    /* largest file this side handles */
#define SO_INFO_SIZE 96
#define SID_INFO_SIZE 96

typedef struct { int type; uint32_t aid; int sid; jobject out; } oss_state;

static oss_state *get_state(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "nativePtr", "Ljava/lang/Long;");
    jobject boxed = f ? (*env)->GetObjectField(env, self, f) : NULL;
    if (boxed == NULL) return NULL;
    jlong ptr = (*env)->CallLongMethod(env, boxed, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, boxed), "longValue", "()J"));
    return (oss_state *) (intptr_t) ptr;
}

static oss_state *new_state(JNIEnv *env, jobject self) {
    oss_state *st = get_state(env, self);
    if (st) return st;
    if ((st = calloc(1, sizeof *st)) == NULL) return NULL;
    jclass longCls = (*env)->FindClass(env, "java/lang/Long");
    jobject boxed = (*env)->CallStaticObjectMethod(env, longCls,
        (*env)->GetStaticMethodID(env, longCls, "valueOf", "(J)Ljava/lang/Long;"), (jlong) (intptr_t) st);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativePtr", "Ljava/lang/Long;"), boxed);
    return st;
}

static void free_state(JNIEnv *env, jlong ptr) {
    oss_state *st = (oss_state *) (intptr_t) ptr;
    if (st == NULL) return;
    if (st->out) (*env)->DeleteGlobalRef(env, st->out);
    free(st);
}

/* One frame to the card and its reply: the reply's data (before the status word) goes to resp. */
static jint card_frame(JNIEnv *env, jobject self, const uint8_t *req, size_t n, uint8_t *resp, size_t cap, size_t *rlen) {
    jclass cls = (*env)->GetObjectClass(env, self), bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject in = (*env)->NewDirectByteBuffer(env, (void *) req, (jlong) n);
    jmethodID tx = (*env)->GetMethodID(env, cls, "transceiver", "(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;");
    jobject reply = in && tx ? (*env)->CallObjectMethod(env, self, tx, in) : NULL;
    jbyteArray bytes = NULL;
    jint len = 0, rc = INVALID_RESPONSE;
    uint8_t sw[2] = { 0, 0 };
    if ((*env)->ExceptionCheck(env)) {
        /* IOException: the tag has left the field. */
        (*env)->ExceptionClear(env);
        rc = DISCONNECTED;
    } else if (reply != NULL) {
        /* The reply may be a heap buffer: its bytes are taken through ByteBuffer.get(byte[]). */
        len = (*env)->CallIntMethod(env, reply, (*env)->GetMethodID(env, bb, "remaining", "()I"));
        bytes = (*env)->NewByteArray(env, len);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, reply, (*env)->GetMethodID(env, bb, "get", "([B)Ljava/nio/ByteBuffer;"), bytes));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        else if (len >= 2 && (size_t) len - 2 <= cap) {
            (*env)->GetByteArrayRegion(env, bytes, len - 2, 2, (jbyte *) sw);
            if (resp) (*env)->GetByteArrayRegion(env, bytes, 0, len - 2, (jbyte *) resp);
            if (rlen) *rlen = (size_t) len - 2;
        }
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, reply);
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, bb);
    (*env)->DeleteLocalRef(env, cls);
    if (rc == DISCONNECTED) return rc;
    switch (sw[0] << 8 | sw[1]) {
    case 0x9000: return OK;
    case 0x6A82: return NOT_FOUND;
    case 0x6A84: return ERROR;
    case 0x6A89: return ALREADY_EXISTS;
    default: return INVALID_RESPONSE;
    }
}

static jint card_aid_cmd(JNIEnv *env, jobject self, uint8_t cmd, uint32_t aid) {
    uint8_t req[4] = { cmd, (uint8_t) (aid >> 16), (uint8_t) (aid >> 8), (uint8_t) aid };
    return card_frame(env, self, req, 4, NULL, 0, NULL);
}

static jint card_create_file(JNIEnv *env, jobject self, uint8_t file, size_t size) {
    if (size > FILE_MAX) size = FILE_MAX;
    uint8_t req[4] = { 'C', file, (uint8_t) (size >> 8), (uint8_t) size };
    return card_frame(env, self, req, 4, NULL, 0, NULL);
}

/* Reads a card file of the selected application: the message it holds goes to msg. */
static jint card_read_file(JNIEnv *env, jobject self, uint8_t file, uint8_t *msg, size_t *len) {
    uint8_t req[5] = { 'L', file }, raw[FILE_MAX], size[2];
    size_t got;
    jint rc = card_frame(env, self, req, 2, size, 2, &got);
    if (rc != OK) return rc;
    if (got != 2) return INVALID_RESPONSE;
    size_t total = (size_t) size[0] << 8 | size[1], done = 0;
    if (total > FILE_MAX) return INVALID_RESPONSE;
    uint64_t mlen = 0;
    size_t k = 0;
    while (done < total) {
        size_t want = total - done < CHUNK ? total - done : CHUNK;
        req[0] = 'R'; req[1] = file; req[2] = (uint8_t) (done >> 8); req[3] = (uint8_t) done; req[4] = (uint8_t) want;
        if ((rc = card_frame(env, self, req, 5, raw + done, want, &got)) != OK) return rc;
        if (got != want) return INVALID_RESPONSE;
        done += want;
        /* Only the delimited message is read, not the whole file. */
        if ((k = get_varint(raw, raw + done, &mlen)) && k + mlen <= done) break;
    }
    if (!k || k + mlen > done) return INVALID_RESPONSE;
    memcpy(msg, raw + k, mlen);
    *len = mlen;
    return OK;
}

static jint card_write_file(JNIEnv *env, jobject self, uint8_t file, span m) {
    uint8_t raw[FILE_MAX + 10], req[4 + CHUNK];
    if (m.n > FILE_MAX) return ERROR;
    size_t total = put_varint(raw, m.n);
    memcpy(raw + total, m.p, m.n);
    total += m.n;
    for (size_t done = 0; done < total;) {
        size_t n = total - done < CHUNK ? total - done : CHUNK;
        req[0] = 'W'; req[1] = file; req[2] = (uint8_t) (done >> 8); req[3] = (uint8_t) done;
        memcpy(req + 4, raw + done, n);
        jint rc = card_frame(env, self, req, 4 + n, NULL, 0, NULL);
        if (rc != OK) return rc;
        done += n;
    }
    return OK;
}

/* The mobile credential's message in its output buffer. */
static span mobile_message(JNIEnv *env, oss_state *st) {
    span m = { NULL, 0 };
    if (!in_message(env, st->out, &m)) m.n = 0;
    return m;
}

/* Reads file `file` of the credential: from the card's selected application or the mobile message. */
static jint oss_read(JNIEnv *env, jobject self, oss_state *st, uint8_t file, uint8_t *msg, size_t *len) {
    if (st->type == MIFARE_DESFIRE) return card_read_file(env, self, file, msg, len);
    span s;
    if (!pb_find(mobile_message(env, st), file, NULL, &s)) return NOT_FOUND;
    memcpy(msg, s.p, s.n);
    *len = s.n;
    return OK;
}

static jint oss_write(JNIEnv *env, jobject self, oss_state *st, uint8_t file, span m) {
    if (st->type == MIFARE_DESFIRE) return card_write_file(env, self, file, m);
    /* A mobile credential holds the info and data files only (SID: info). */
    uint8_t old[FILE_MAX], msg[FILE_MAX];
    size_t n = 0, files = st->sid ? 1 : 2;
    if (file > files) return OK;
    span cur = mobile_message(env, st), s;
    if (cur.n > sizeof old || m.n > FILE_MAX / 2) return ERROR;
    memcpy(old, cur.p, cur.n);
    cur.p = old;
    for (uint32_t f = 1; f <= files; f++) {
        if (f == file) pb_put_bytes(msg, &n, f, m);
        else if (pb_find(cur, f, NULL, &s)) pb_put_bytes(msg, &n, f, s);
    }
    return put_delimited(env, st->out, msg, n);
}

/* Opens the credential: selects its application, or checks the mobile credential has its info. */
static jint oss_open(JNIEnv *env, jobject self, oss_state *st) {
    if (st == NULL) return INVALID_STATE;
    if (st->type == MIFARE_DESFIRE) return card_aid_cmd(env, self, 'S', st->aid);
    span s;
    return pb_find(mobile_message(env, st), 1, NULL, &s) ? OK : NOT_FOUND;
}

static jint oss_storage(JNIEnv *env, jobject self, jint type, jobject settings, jobject out, int sid) {
    span m;
    uint32_t aid = sid ? SID_DEFAULT_AID : SO_DEFAULT_AID;
    span cfg;
    /* BlueOssSoSettings / BlueOssSidSettings: mifareDesfireConfig (1) { aid (1) } */
    if (settings && in_message(env, settings, &m) && pb_find(m, 1, NULL, &cfg) && pb_uint(cfg, 1, 0))
        aid = (uint32_t) pb_uint(cfg, 1, 0) & 0xFFFFFF;
    if (type == MOBILE_TRANSPONDER) {
        if (out == NULL || put_delimited(env, out, NULL, 0) != OK) return INVALID_ARGUMENTS;
    } else if (type == MIFARE_DESFIRE) {
        jint rc = card_aid_cmd(env, self, 'S', 0);
        if (rc != OK) return rc;
    } else return INVALID_ARGUMENTS;
    oss_state *st = new_state(env, self);
    if (st == NULL) return ERROR;
    if (st->out) (*env)->DeleteGlobalRef(env, st->out);
    st->out = type == MOBILE_TRANSPONDER ? (*env)->NewGlobalRef(env, out) : NULL;
    st->type = type;
    st->aid = aid;
    st->sid = sid;
    return OK;
}

/* File sizes an SO credential gets for a BlueOssSoProvisioningConfiguration (upper bounds of the
 * encoded parts): info, data, events, blacklist. */
static void so_sizes(span cfg, size_t size[4]) {
    uint64_t doors = pb_uint(cfg, 1, 8), schedules = pb_uint(cfg, 2, 0), dayIds = pb_uint(cfg, 3, 0),
        periods = pb_uint(cfg, 4, 0), events = pb_uint(cfg, 5, 20), blacklist = pb_uint(cfg, 6, 10);
    size[0] = SO_INFO_SIZE;
    size[1] = 48 + doors * 20 + schedules * dayIds * periods * 4;
    size[2] = 8 + events * 36;
    size[3] = 8 + blacklist * 24;
    for (int i = 0; i < 4; i++) if (size[i] > FILE_MAX) size[i] = FILE_MAX;
}

/* Both callers (StorageProfileLambda, StorageProfileDecoder) frame the delimited
 * BlueOssSoProvisioningConfiguration once more: the input holds a length, then the delimited message. */
static jint oss_profile(JNIEnv *env, jobject config, jobject out, int sid) {
    span cfg = { NULL, 0 }, outer;
    size_t size[4] = { SID_INFO_SIZE, 0, 0, 0 }, total = 0, n = 0, k = 0;
    uint8_t msg[64];
    uint64_t len = 0;
    if (config && (!in_message(env, config, &outer) || !(k = get_varint(outer.p, outer.p + outer.n, &len))
        || k + len != outer.n)) return INVALID_ARGUMENTS;
    if (config) { cfg.p = outer.p + k; cfg.n = len; }
    if (!sid) so_sizes(cfg, size);
    for (uint32_t f = 0; f < 4; f++) {
        if (size[f]) pb_put_uint(msg, &n, f + 1, size[f]);
        total += size[f];
    }
    pb_put_uint(msg, &n, 5, total);
    return put_delimited(env, out, msg, n);
}

/* Provisions: creates the application and its files, and writes the info (and SO data) file. */
static jint oss_provision(JNIEnv *env, jobject self, jobject in, int sid) {
    oss_state *st = get_state(env, self);
    span data, cfg = { NULL, 0 }, s;
    uint8_t info[FILE_MAX], file2[16];
    size_t n = 0, n2 = 0, size[4] = { SID_INFO_SIZE, 0, 0, 0 };
    if (st == NULL) return INVALID_STATE;
    if (!in_message(env, in, &data)) return INVALID_ARGUMENTS;
    if (data.n > FILE_MAX / 2) return INVALID_ARGUMENTS;
    pb_find(data, 4, NULL, &cfg);
    if (sid) {
        /* BlueOssSidProvisioningData credentialId (2), siteId (3) -> BlueOssSidConfiguration 1, 2 */
        if (pb_find(data, 2, NULL, &s)) pb_put_bytes(info, &n, 1, s);
        pb_put_uint(info, &n, 2, pb_uint(data, 3, 0));
    } else {
        /* BlueOssSoProvisioningData credentialType (1), credentialId (2) -> BlueOssSoFileInfo 1, 2;
         * siteId (3) -> BlueOssSoFileData siteId (2) */
        if (pb_find(data, 1, NULL, &s)) pb_put_bytes(info, &n, 1, s);
        if (pb_find(data, 2, NULL, &s)) pb_put_bytes(info, &n, 2, s);
        pb_put_uint(file2, &n2, 2, pb_uint(data, 3, 0));
        so_sizes(cfg, size);
    }
    jint rc = oss_open(env, self, st);
    if (rc == OK) return ALREADY_EXISTS;
    if (rc != NOT_FOUND) return rc;
    if (st->type == MIFARE_DESFIRE) {
        if ((rc = card_aid_cmd(env, self, 'S', 0)) != OK || (rc = card_aid_cmd(env, self, 'A', st->aid)) != OK
            || (rc = card_aid_cmd(env, self, 'S', st->aid)) != OK) return rc;
        for (uint8_t f = 0; f < 4 && size[f]; f++)
            if ((rc = card_create_file(env, self, f + 1, size[f])) != OK) return rc;
    }
    span infoSpan = { info, n }, dataSpan = { file2, n2 }, empty = { NULL, 0 };
    if ((rc = oss_write(env, self, st, 1, infoSpan)) != OK || sid) return rc;
    if ((rc = oss_write(env, self, st, 2, dataSpan)) != OK) return rc;
    if ((rc = oss_write(env, self, st, 3, empty)) != OK) return rc;
    return oss_write(env, self, st, 4, empty);
}

static jint oss_unprovision(JNIEnv *env, jobject self) {
    oss_state *st = get_state(env, self);
    jint rc = oss_open(env, self, st);
    if (rc != OK) return rc;
    if (st->type == MOBILE_TRANSPONDER) return put_delimited(env, st->out, NULL, 0);
    if ((rc = card_aid_cmd(env, self, 'S', 0)) != OK) return rc;
    return card_aid_cmd(env, self, 'D', st->aid);
}

/* true: formats the whole card; false: removes this credential's application, if there is one. */
static jint oss_factory_reset(JNIEnv *env, jobject self, jboolean all) {
    oss_state *st = get_state(env, self);
    if (st == NULL) return INVALID_STATE;
    if (st->type == MOBILE_TRANSPONDER) return put_delimited(env, st->out, NULL, 0);
    jint rc = card_aid_cmd(env, self, 'S', 0);
    if (rc != OK) return rc;
    if (all) {
        uint8_t req = 'F';
        return card_frame(env, self, &req, 1, NULL, 0, NULL);
    }
    rc = card_aid_cmd(env, self, 'D', st->aid);
    return rc == NOT_FOUND ? OK : rc;
}

/* --- blueid.access.sdk.core.sp.BlueOss: OSS SO card calls --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoGetStorageExt(JNIEnv *env, jobject self, jint type, jobject settings, jobject out) {
    return oss_storage(env, self, type, settings, out, 0);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoProvisionExt(JNIEnv *env, jobject self, jobject in) {
    return oss_provision(env, self, in, 0);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoGetStorageProfile(JNIEnv *env, jobject self, jobject config, jobject out) {
    return oss_profile(env, config, out, 0);
}

/* Writes each part the configuration carries (info, data, events, blacklist); clearEvents empties
 * the event file. */
JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoUpdateConfigurationExt(JNIEnv *env, jobject self, jobject config, jboolean clearEvents) {
    oss_state *st = get_state(env, self);
    span cfg, part, empty = { NULL, 0 };
    if (!in_message(env, config, &cfg)) return INVALID_ARGUMENTS;
    jint rc = oss_open(env, self, st);
    for (uint8_t f = 1; f <= 4 && rc == OK; f++)
        if (pb_find(cfg, f, NULL, &part)) rc = oss_write(env, self, st, f, part);
    if (rc == OK && clearEvents) rc = oss_write(env, self, st, 3, empty);
    return rc;
}

/* readWriteFlags: bit 0 info, bit 1 data, bit 2 events, bit 3 blacklist (OssReadScope). */
JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoReadConfiguration(JNIEnv *env, jobject self, jobject out, jint flags) {
    oss_state *st = get_state(env, self);
    uint8_t msg[4 * (FILE_MAX + 8)], part[FILE_MAX];
    size_t n = 0, len;
    jint rc = oss_open(env, self, st);
    for (uint8_t f = 1; f <= 4 && rc == OK; f++) {
        if (!(flags & (1 << (f - 1)))) continue;
        rc = oss_read(env, self, st, f, part, &len);
        if (rc == NOT_FOUND && st->type == MOBILE_TRANSPONDER && f > 1) { rc = OK; continue; }
        span s = { part, len };
        if (rc == OK) pb_put_bytes(msg, &n, f, s);
    }
    return rc == OK ? put_delimited(env, out, msg, n) : rc;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoIsProvisioned(JNIEnv *env, jobject self) {
    return oss_open(env, self, get_state(env, self));
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoUnProvision(JNIEnv *env, jobject self) {
    return oss_unprovision(env, self);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_blueOssSoClearEvents(JNIEnv *env, jobject self) {
    oss_state *st = get_state(env, self);
    span empty = { NULL, 0 };
    jint rc = oss_open(env, self, st);
    return rc == OK ? oss_write(env, self, st, 3, empty) : rc;
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_factoryReset(JNIEnv *env, jobject self, jboolean reset) {
    return oss_factory_reset(env, self, reset);
}

/* Free bytes on the card (a mobile credential: room left in its output buffer). */
JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOss_readRemainingMemory(JNIEnv *env, jobject self) {
    oss_state *st = get_state(env, self);
    if (st == NULL) return INVALID_STATE;
    if (st->type == MOBILE_TRANSPONDER)
        return (jint) ((*env)->GetDirectBufferCapacity(env, st->out) - 3 - (jlong) mobile_message(env, st).n);
    uint8_t req = 'M', free_bytes[2];
    size_t got;
    jint rc = card_aid_cmd(env, self, 'S', 0);
    if (rc == OK) rc = card_frame(env, self, &req, 1, free_bytes, 2, &got);
    if (rc != OK) return rc;
    return got == 2 ? (jint) (free_bytes[0] << 8 | free_bytes[1]) : INVALID_RESPONSE;
}

JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueOss_cleanupNative(JNIEnv *env, jobject self, jlong ptr) {
    free_state(env, ptr);
}

/* --- blueid.access.sdk.core.sp.BlueOssId: OSS SID card calls --- */

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdGetStorageExt(JNIEnv *env, jobject self, jint type, jobject settings, jobject out) {
    return oss_storage(env, self, type, settings, out, 1);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdProvisionExt(JNIEnv *env, jobject self, jobject in) {
    return oss_provision(env, self, in, 1);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdIsProvisioned(JNIEnv *env, jobject self) {
    return oss_open(env, self, get_state(env, self));
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoUnProvision(JNIEnv *env, jobject self) {
    return oss_unprovision(env, self);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoIdGetStorageProfile(JNIEnv *env, jobject self, jobject config, jobject out) {
    return oss_profile(env, config, out, 1);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_factoryReset(JNIEnv *env, jobject self, jboolean reset) {
    return oss_factory_reset(env, self, reset);
}

JNIEXPORT jint JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_blueOssSoReadConfiguration(JNIEnv *env, jobject self, jobject out) {
    oss_state *st = get_state(env, self);
    uint8_t msg[FILE_MAX];
    size_t len;
    jint rc = oss_open(env, self, st);
    if (rc == OK) rc = oss_read(env, self, st, 1, msg, &len);
    return rc == OK ? put_delimited(env, out, msg, len) : rc;
}

JNIEXPORT void JNICALL Java_blueid_access_sdk_core_sp_BlueOssId_cleanupNative(JNIEnv *env, jobject self, jlong ptr) {
    free_state(env, ptr);
}
