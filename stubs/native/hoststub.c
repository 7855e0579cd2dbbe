/*
 * Stand-in for the native host's libraries (NetService, HTTP, RtMonitoring, SMTP, SMTPInterface,
 * jnimisc, opsdb, vlogger, vrawsock, ModSecurity, cryptov, Sam, nteventlog). The native host
 * process is not part of this project: this one library is built and linked under each of those
 * names so that System.loadLibrary finds it, and it gives every native method of the Java code a
 * plain answer: a no-op, a default value (0, false, null, an empty collection, end of stream) or
 * this host's name. Some answers do the work the Java side relies on: work items run on a thread
 * of their own, correlation ids are unique, file extensions map to a few common MIME types,
 * content buffers hold their bytes, the host's event types exist once, outgoing HTTP requests and
 * the real-time metrics are handed to the Java stand-ins com.fenlefen.host.HostHttpClient and
 * HostMetrics (stubs/java), and completed transactions are reported to the metrics monitor.
 * The licence natives report no licence (no licence set, no feature, a restricted process), so
 * every licence check of the Java code stays in force.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/time.h>
#include <unistd.h>

static jlong handles = 0;
static long long started = 0;

static jlong nextHandle(void) {
    return __atomic_add_fetch(&handles, 1, __ATOMIC_SEQ_CST);
}

static jobject newObject(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    if (c == NULL) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static jobject emptyEnumeration(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/util/Collections");
    if (c == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "emptyEnumeration", "()Ljava/util/Enumeration;"));
}

static jstring hostName(JNIEnv *env) {
    char name[256];
    if (gethostname(name, sizeof(name)) != 0) strcpy(name, "localhost");
    name[sizeof(name) - 1] = 0;
    return (*env)->NewStringUTF(env, name);
}

/* The host runs work items on its own threads: here each gets a thread that calls run(). */
struct work { JavaVM *vm; jobject item; };

static void *work(void *arg) {
    struct work *w = arg;
    JNIEnv *env;
    if ((*w->vm)->AttachCurrentThreadAsDaemon(w->vm, (void **) &env, NULL) == JNI_OK) {
        jclass c = (*env)->GetObjectClass(env, w->item);
        (*env)->CallVoidMethod(env, w->item, (*env)->GetMethodID(env, c, "run", "()V"));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteGlobalRef(env, w->item);
        (*w->vm)->DetachCurrentThread(w->vm);
    }
    free(w);
    return NULL;
}

static void runWorkItem(JNIEnv *env, jobject item) {
    pthread_t t;
    struct work *w = malloc(sizeof(struct work));
    if (item == NULL || w == NULL) { free(w); return; }
    (*env)->GetJavaVM(env, &w->vm);
    w->item = (*env)->NewGlobalRef(env, item);
    if (pthread_create(&t, NULL, work, w) == 0) {
        pthread_detach(t);
    } else {
        (*env)->DeleteGlobalRef(env, w->item);
        free(w);
    }
}

static jstring mimeType(JNIEnv *env, jstring extension) {
    static const char *types[][2] = {
        {"xml", "text/xml"}, {"json", "application/json"}, {"txt", "text/plain"},
        {"html", "text/html"}, {"htm", "text/html"}, {"csv", "text/csv"},
        {"zip", "application/zip"}, {"pdf", "application/pdf"}, {"gif", "image/gif"},
        {"jpg", "image/jpeg"}, {"png", "image/png"}, {NULL, NULL}};
    const char *chars, *ext;
    jstring found = NULL;
    int i;
    if (extension == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, extension, NULL);
    if (chars == NULL) return NULL;
    ext = (*chars == '.') ? chars + 1 : chars;
    for (i = 0; types[i][0] != NULL && found == NULL; i++) {
        if (strcasecmp(ext, types[i][0]) == 0) found = (*env)->NewStringUTF(env, types[i][1]);
    }
    (*env)->ReleaseStringUTFChars(env, extension, chars);
    return found;
}

static jlong cookieOf(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cookie", "J");
    if (f == NULL) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetLongField(env, self, f);
}

/* A correlation id: start time of this process in ms, process id, handle. */
static jstring correlationId(JNIEnv *env, jlong handle) {
    char id[64];
    if (started == 0) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        started = (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
    }
    snprintf(id, sizeof(id), "%016lld-%016llx-%lld", started, (unsigned long long) getpid(), (long long) handle);
    return (*env)->NewStringUTF(env, id);
}

/* In-memory content: a growable buffer (ContentBuffer, NativeContentSource) and readers over it
 * (dwe.InputStream). A buffer is freed when its last source or reader lets go of it. */
struct buffer { char *data; size_t length, capacity; int refs; };
struct reader { struct buffer *buffer; size_t position; };

static void setCookie(JNIEnv *env, jobject self, jlong value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cookie", "J");
    if (f == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->SetLongField(env, self, f, value);
}

static void release(struct buffer *b) {
    if (b != NULL && __atomic_sub_fetch(&b->refs, 1, __ATOMIC_SEQ_CST) <= 0) {
        free(b->data);
        free(b);
    }
}

static jlong newBuffer(void) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct buffer));
}

static void append(JNIEnv *env, jobject self, jbyteArray bytes, jint start, jint length) {
    struct buffer *b = (struct buffer *) (intptr_t) cookieOf(env, self);
    if (b == NULL || length <= 0) return;
    if (b->length + length > b->capacity) {
        size_t capacity = (b->length + length) * 2;
        char *data = realloc(b->data, capacity);
        if (data == NULL) return;
        b->data = data;
        b->capacity = capacity;
    }
    (*env)->GetByteArrayRegion(env, bytes, start, length, (jbyte *) b->data + b->length);
    if (!(*env)->ExceptionCheck(env)) b->length += length;
}

static jobject asSource(JNIEnv *env, jobject self) {
    struct buffer *b = (struct buffer *) (intptr_t) cookieOf(env, self);
    jclass c = (*env)->FindClass(env, "com/fenlefen/dwe/NativeContentSource");
    if (b == NULL || c == NULL) return NULL;
    __atomic_add_fetch(&b->refs, 1, __ATOMIC_SEQ_CST);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong) (intptr_t) b);
}

static jlong sourceLength(JNIEnv *env, jobject self) {
    struct buffer *b = (struct buffer *) (intptr_t) cookieOf(env, self);
    return b == NULL ? 0 : (jlong) b->length;
}

static void purge(JNIEnv *env, jobject self) {
    release((struct buffer *) (intptr_t) cookieOf(env, self));
    setCookie(env, self, 0);
}

static jlong newReader(JNIEnv *env, jobject self) {
    struct buffer *b = (struct buffer *) (intptr_t) cookieOf(env, self);
    struct reader *r;
    if (b == NULL || (r = calloc(1, sizeof(struct reader))) == NULL) return 0;
    __atomic_add_fetch(&b->refs, 1, __ATOMIC_SEQ_CST);
    r->buffer = b;
    return (jlong) (intptr_t) r;
}

static jint readBytes(JNIEnv *env, jobject self, jbyteArray bytes, jint offset, jint length) {
    struct reader *r = (struct reader *) (intptr_t) cookieOf(env, self);
    size_t left;
    if (r == NULL || r->position >= r->buffer->length) return length == 0 ? 0 : -1;
    left = r->buffer->length - r->position;
    if ((size_t) length > left) length = (jint) left;
    (*env)->SetByteArrayRegion(env, bytes, offset, length, (jbyte *) r->buffer->data + r->position);
    if ((*env)->ExceptionCheck(env)) return -1;
    r->position += length;
    return length;
}

static jint readByte(JNIEnv *env, jobject self) {
    struct reader *r = (struct reader *) (intptr_t) cookieOf(env, self);
    if (r == NULL || r->position >= r->buffer->length) return -1;
    return (unsigned char) r->buffer->data[r->position++];
}

static void closeReader(JNIEnv *env, jobject self) {
    struct reader *r = (struct reader *) (intptr_t) cookieOf(env, self);
    if (r == NULL) return;
    release(r->buffer);
    free(r);
    setCookie(env, self, 0);
}

static void relay(JNIEnv *env, jobject self, jobject out) {
    struct buffer *b = (struct buffer *) (intptr_t) cookieOf(env, self);
    jbyteArray bytes;
    if (b == NULL || out == NULL || (bytes = (*env)->NewByteArray(env, (jsize) b->length)) == NULL) return;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) b->length, (jbyte *) b->data);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "write", "([B)V"), bytes);
}

static jobject newInstance(JNIEnv *env, const char *name, const char *signature, jobject arg) {
    jclass c = (*env)->FindClass(env, name);
    if (c == NULL) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", signature), arg);
}

/* The event types the host knows: one instance of each, made on first use and kept. */
static pthread_mutex_t singletons = PTHREAD_MUTEX_INITIALIZER;

static jobject single(JNIEnv *env, jclass type, jobject *slot) {
    pthread_mutex_lock(&singletons);
    if (*slot == NULL) {
        jobject o = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "(J)V"), nextHandle());
        if (o != NULL) *slot = (*env)->NewGlobalRef(env, o);
    }
    pthread_mutex_unlock(&singletons);
    return *slot;
}

static jobject opEventType, txnEventType, websockEvent;

/* The HTTP client: connections and client transactions are kept by the Java class
 * com.fenlefen.host.HostHttpClient (stubs/java), which makes the requests. */
#define HTTP_CLIENT "com/fenlefen/host/HostHttpClient"

static jmethodID clientMethod(JNIEnv *env, jclass *c, const char *name, const char *signature) {
    *c = (*env)->FindClass(env, HTTP_CLIENT);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, signature);
}

/* An HTTPS connection takes the cache's SSL context (its default identity, the client certificate) and the
 * custom verifier of the peer's certificates, if any. */
static jobject connection(JNIEnv *env, jobject cache, jstring host, jstring port, jobject verifier) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "connect", "(Lcom/fenlefen/security/openssl/SSLContext;Lcom/fenlefen/security/openssl/CertVerifier;Ljava/lang/String;Ljava/lang/String;)J");
    jclass cc = (*env)->FindClass(env, "com/fenlefen/dwe/CachedConnection");
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cache), "context", "Lcom/fenlefen/security/openssl/SSLContext;");
    jlong handle;
    if (m == NULL || cc == NULL || f == NULL) return NULL;
    handle = (*env)->CallStaticLongMethod(env, c, m, (*env)->GetObjectField(env, cache, f), verifier, host, port);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewObject(env, cc, (*env)->GetMethodID(env, cc, "<init>", "(J)V"), handle);
}

static jlong beginExchange(JNIEnv *env, jobject con) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "begin", "(J)J");
    return m == NULL || con == NULL ? 0 : (*env)->CallStaticLongMethod(env, c, m, cookieOf(env, con));
}

static void exchangeHeader(JNIEnv *env, jobject self, jstring name, jstring value, jboolean replace) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "header", "(JLjava/lang/String;Ljava/lang/String;Z)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, cookieOf(env, self), name, value, replace);
}

static void sendRequest(JNIEnv *env, jobject self, jstring verb, jstring url, jobject body) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "send", "(JLjava/lang/String;Ljava/lang/String;Lcom/fenlefen/mime/Body;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, cookieOf(env, self), verb, url, body);
}

static void sendBodyOf(JNIEnv *env, jobject self, jobject body) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "body", "(JLcom/fenlefen/mime/Body;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, cookieOf(env, self), body);
}

static jobject responseOf(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "respond", "(JLcom/fenlefen/dwe/http/ClientTransaction;)Lcom/fenlefen/dwe/http/Response;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, cookieOf(env, self), self);
}

static void endExchange(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = clientMethod(env, &c, "end", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, cookieOf(env, self));
    setCookie(env, self, 0);
}

/* Real-time metrics: the statistics targets and their metric groups are kept by the Java class
 * com.fenlefen.host.HostMetrics (stubs/java). */
#define METRICS "com/fenlefen/host/HostMetrics"

static jmethodID metricsMethod(JNIEnv *env, jclass *c, const char *name, const char *signature) {
    *c = (*env)->FindClass(env, METRICS);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, signature);
}

static jlong createTarget(JNIEnv *env, jstring name, jstring type, jlong parent) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "create", "(Ljava/lang/String;Ljava/lang/String;J)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, c, m, name, type, parent);
}

static void renameTarget(JNIEnv *env, jlong target, jstring name) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "rename", "(JLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, target, name);
}

static void metricValue(JNIEnv *env, jobject self, const char *how, jstring metric, jlong value) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, how, "(JLjava/lang/String;J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, cookieOf(env, self), metric, value);
}

static jstring targetName(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "name", "(J)Ljava/lang/String;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, cookieOf(env, self));
}

static jobject groupTotals(JNIEnv *env, jlong id) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "totals", "(J)Ljava/util/HashMap;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, id);
}

static jobject namedGroupTotals(JNIEnv *env, jstring type, jstring name) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "totals", "(Ljava/lang/String;Ljava/lang/String;)Ljava/util/HashMap;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, type, name);
}

static jobject metricsList(JNIEnv *env, const char *how, jstring type) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, how, strcmp(how, "all") == 0 ? "()Ljava/util/ArrayList;" : "(Ljava/lang/String;)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, type);
}

/* Completed transactions are reported to the metrics monitor (GlobalMetricsMonitorWrapper) that
 * initialised the native side. */
static jobject monitor;

static void setMonitor(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&singletons);
    if (monitor != NULL) (*env)->DeleteGlobalRef(env, monitor);
    monitor = self == NULL ? NULL : (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&singletons);
}

static void transactionComplete(JNIEnv *env, jobject correlation) {
    jobject m = monitor;
    jstring id;
    if (m == NULL) return;
    id = correlationId(env, cookieOf(env, correlation));
    (*env)->CallVoidMethod(env, m, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m), "recordMetricsEvent", "(ILjava/lang/String;)V"), 0, id);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jobject groupWindows(JNIEnv *env, jlong id, jint window) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "windows", "(JI)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, id, window);
}

static jobject namedGroupWindows(JNIEnv *env, jstring type, jstring name, jint window) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "windows", "(Ljava/lang/String;Ljava/lang/String;I)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, type, name, window);
}

static jobject groupSummary(JNIEnv *env, jint window, jstring type, jstring filter) {
    jclass c;
    jmethodID m = metricsMethod(env, &c, "summary", "(ILjava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, window, type, filter);
}

JNIEXPORT void JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_deregisterEventSource(JNIEnv *env, jclass self, jint a0) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_registerEventSource(JNIEnv *env, jclass self, jstring a0, jstring a1) { return 0; }
JNIEXPORT void JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_reportEvent(JNIEnv *env, jclass self, jint a0, jobjectArray a1, jint a2, jint a3, jint a4) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_alert_opsec_AlertOPSECProcessor_samblock(JNIEnv *env, jclass self, jstring a0, jstring a1) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_api_domain_controller_FipsController_runningFipsMode(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_coreapireg_runtime_Method_getDelegateN(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_AttributeEnumerator_hasMoreElements(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_AttributeEnumerator_nextElement(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_AttributeValueEnumerator_hasMoreElements(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_AttributeValueEnumerator_nextElement(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CachedConnection_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionCache_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_ConnectionCache_getConnection(JNIEnv *env, jobject self, jstring a0, jstring a1, jobject a2, jboolean a3, jobject a4) { return connection(env, self, a0, a1, NULL); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_ConnectionCache_getConnectionWithCustomVerifier(JNIEnv *env, jobject self, jstring a0, jstring a1, jobject a2, jboolean a3, jobject a4) { return connection(env, self, a0, a1, a4); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_ConnectionCache_nativeConstruct(JNIEnv *env, jclass self, jobject a0, jobject a1, jstring a2) { return 1; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionCache_releaseConnection(JNIEnv *env, jobject self, jobject a0, jboolean a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionInputStream_close(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionInputStream_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_ConnectionInputStream_read(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { return -1; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionOutputStream_close(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionOutputStream_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ConnectionOutputStream_write(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_ContentBuffer_asSource(JNIEnv *env, jobject self) { return asSource(env, self); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_ContentBuffer_initN(JNIEnv *env, jclass self) { return newBuffer(); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ContentBuffer_write(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { append(env, self, a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_active(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_closeLeg(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_disposeN(JNIEnv *env, jobject self) { transactionComplete(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_eventLog(JNIEnv *env, jobject self, jint a0, jstring a1, jbyteArray a2, jint a3, jint a4) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_CorrelationID_getAuditSettings(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_getBaseID(JNIEnv *env, jobject self) { return correlationId(env, cookieOf(env, self)); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_holdAudit(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_inactive(JNIEnv *env, jobject self) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_CorrelationID_nativeConstruct0(JNIEnv *env, jclass self) { return nextHandle(); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_CorrelationID_nativeConstruct1(JNIEnv *env, jclass self, jobject a0) { return nextHandle(); }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_newID(JNIEnv *env, jobject self) { return correlationId(env, nextHandle()); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_CorrelationID_newLegN(JNIEnv *env, jobject self, jobject a0, jboolean a1) { return newInstance(env, "com/fenlefen/vary/VariantObject", "(Lcom/fenlefen/vary/VariantType;)V", a0); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_resumeAudit(JNIEnv *env, jobject self) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_toString(JNIEnv *env, jobject self) { return correlationId(env, cookieOf(env, self)); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_InputStream_close(JNIEnv *env, jobject self) { closeReader(env, self); }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_InputStream_read___3BII(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { return readBytes(env, self, a0, a1, a2); }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_InputStream_read__(JNIEnv *env, jobject self) { return readByte(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_buffer(JNIEnv *env, jobject self) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeContentSource_getInputStreamN(JNIEnv *env, jobject self) { return newReader(env, self); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeContentSource_getLength(JNIEnv *env, jobject self) { return sourceLength(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_purgeN(JNIEnv *env, jobject self) { purge(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_relayN(JNIEnv *env, jobject self, jobject a0, jboolean a1) { relay(env, self, a0); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_configure(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeModule_defaultCookie(JNIEnv *env, jobject self) { return nextHandle(); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_destroy(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_loadN(JNIEnv *env, jobject self, jobject a0, jstring a1) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_NegotiableSSLInterface_getSSLContext(JNIEnv *env, jobject self) { return newInstance(env, "com/fenlefen/security/openssl/SSLContext", "([Ljava/lang/String;)V", NULL); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NegotiableSSLInterface_running(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_OPEventType_instance(JNIEnv *env, jclass self) { return single(env, self, &opEventType); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_close(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_flush(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__Z(JNIEnv *env, jobject self, jboolean a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__C(JNIEnv *env, jobject self, jchar a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__D(JNIEnv *env, jobject self, jdouble a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__F(JNIEnv *env, jobject self, jfloat a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__J(JNIEnv *env, jobject self, jlong a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_print__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__Z(JNIEnv *env, jobject self, jboolean a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__C(JNIEnv *env, jobject self, jchar a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__D(JNIEnv *env, jobject self, jdouble a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__F(JNIEnv *env, jobject self, jfloat a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__J(JNIEnv *env, jobject self, jlong a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_println__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_write___3B(JNIEnv *env, jobject self, jbyteArray a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_write___3BII(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_write__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_OutputStream_write__Lcom_fenlefen_jaxprovider_Document_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jstring a1) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_Protocol_getLoopbackConnection(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_Protocol_shouldMonitor(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_active(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_addWorkItem(JNIEnv *env, jobject self, jobject a0) { runWorkItem(env, a0); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_Service_defaultCookie(JNIEnv *env, jclass self) { return nextHandle(); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_endReconfig(JNIEnv *env, jobject self) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_Service_fileExtensionToMimeType(JNIEnv *env, jobject self, jstring a0) { return mimeType(env, a0); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_Service_getLicenseSetN(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_Service_getLocalHostName(JNIEnv *env, jobject self) { return hostName(env); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_Service_getLoopbackConnection(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_inactive(JNIEnv *env, jobject self) { }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_Service_isRestricted(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_removeRemoteHost(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_setDomainCert(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_setNativePassphrase(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_startReconfig(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_updateRemoteHost__Ljava_util_Map_2Ljava_util_Map_2Ljava_util_List_2Ljava_util_Map_2Ljava_util_List_2(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jobject a3, jobject a4) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_Service_updateRemoteHost__Ljava_util_Map_2Ljava_util_Map_2(JNIEnv *env, jobject self, jobject a0, jobject a1) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_TXNEventType_instance(JNIEnv *env, jclass self) { return single(env, self, &txnEventType); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_close(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_flush(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__Z(JNIEnv *env, jobject self, jboolean a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__C(JNIEnv *env, jobject self, jchar a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__D(JNIEnv *env, jobject self, jdouble a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__F(JNIEnv *env, jobject self, jfloat a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__J(JNIEnv *env, jobject self, jlong a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_print__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__Z(JNIEnv *env, jobject self, jboolean a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__C(JNIEnv *env, jobject self, jchar a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__D(JNIEnv *env, jobject self, jdouble a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__F(JNIEnv *env, jobject self, jfloat a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__J(JNIEnv *env, jobject self, jlong a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_println__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_write___3B(JNIEnv *env, jobject self, jbyteArray a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_write___3BII(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_write__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_TransactionOutputStream_write__Lcom_fenlefen_jaxprovider_Document_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_addHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { exchangeHeader(env, self, a0, a1, JNI_FALSE); }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_basicAuthString(JNIEnv *env, jclass self, jstring a0, jstring a1) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_canExpectContinue(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_closeHeaders(JNIEnv *env, jobject self) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_digestAuthString(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_dispose(JNIEnv *env, jobject self) { endExchange(env, self); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_getConnection(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_isUpgrade(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_nativeConstruct(JNIEnv *env, jclass self, jobject a0, jobject a1) { return beginExchange(env, a0); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_readResponse(JNIEnv *env, jobject self) { return responseOf(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_sendBody(JNIEnv *env, jobject self, jobject a0, jint a1) { sendBodyOf(env, self, a0); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_sendHeaders(JNIEnv *env, jobject self, jstring a0, jstring a1, jobject a2, jboolean a3) { sendRequest(env, self, a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_sendOnlyHeaders(JNIEnv *env, jobject self, jstring a0, jstring a1, jobject a2, jboolean a3) { sendRequest(env, self, a0, a1, a2); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_setHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { exchangeHeader(env, self, a0, a1, JNI_TRUE); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_setResponseCode(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ClientTransaction_startBody(JNIEnv *env, jobject self) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getAuthType(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getCharacterEncoding(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getContentLength(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getContentType(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getContextPath(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobjectArray JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getCookies(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getDateHeader(JNIEnv *env, jobject self, jstring a0) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getHeader(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getHeaderNames(JNIEnv *env, jobject self) { return emptyEnumeration(env); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getHeaders(JNIEnv *env, jobject self, jstring a0) { return emptyEnumeration(env); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getInputStream(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getMethod(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getParameter(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getParameterMap(JNIEnv *env, jobject self) { return newObject(env, "java/util/HashMap"); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getParameterNames(JNIEnv *env, jobject self) { return emptyEnumeration(env); }
JNIEXPORT jobjectArray JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getParameterValues(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getPathInfo(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getPathTranslated(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getProtocol(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getQueryString(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getReader(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRealPath(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRemoteAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRemoteHost(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRemoteUser(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRequestDispatcher(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRequestURI(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getRequestedSessionId(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getScheme(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getServerName(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getServerPort(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getServletPath(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getSession(JNIEnv *env, jobject self, jboolean a0) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_getUserPrincipal(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isRequestedSessionIdFromCookie(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isRequestedSessionIdFromURL(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isRequestedSessionIdFromUrl(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isRequestedSessionIdValid(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isSecure(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_isUserInRole(JNIEnv *env, jobject self, jstring a0) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_removeAttribute(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletRequest_setCharacterEncoding(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_addHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_addIntHeader(JNIEnv *env, jobject self, jstring a0, jint a1) { }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_containsHeader(JNIEnv *env, jobject self, jstring a0) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_encodeRedirectURL(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_encodeRedirectUrl(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_encodeURL(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_encodeUrl(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_flushBuffer(JNIEnv *env, jobject self) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_getBufferSize(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_getCharacterEncoding(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_getContentType(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_getLocale(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_getOutputStream(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_isCommitted(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_reset(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_resetBuffer(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_sendError(JNIEnv *env, jobject self, jint a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_sendRedirect(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setBufferSize(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setCharacterEncoding(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setContentLength(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setContentType(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setIntHeader(JNIEnv *env, jobject self, jstring a0, jint a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setLocale(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setStatus__ILjava_lang_String_2(JNIEnv *env, jobject self, jint a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWEHttpServletResponse_setStatus__I(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEServletConfig_getInitParameterHashtable(JNIEnv *env, jobject self) { return newObject(env, "java/util/Hashtable"); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWEServletConfig_getServletContext(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_DWEServletConfig_getServletName(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWESession_finalize(JNIEnv *env, jobject self) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_DWESession_getCreationTime(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_DWESession_getLastAccessedTime(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_DWESession_getMaxInactiveInterval(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWESession_getServletContext(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_DWESession_getSessionContext(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWESession_invalidateN(JNIEnv *env, jobject self) { }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_DWESession_isNewN(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_DWESession_setMaxInactiveInterval(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_HTTPPlugin_getResponseText(JNIEnv *env, jclass self, jint a0) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_HTTPProtocol_nativeConstruct(JNIEnv *env, jclass self) { return 0; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_HTTPProtocol_tunnel__Lcom_fenlefen_dwe_CachedConnection_2Lcom_fenlefen_security_ssl_SSLContext_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jobject a1, jstring a2, jstring a3) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_HTTPProtocol_tunnel__Lcom_fenlefen_dwe_CachedConnection_2Lcom_fenlefen_security_openssl_SSLContext_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jobject a1, jstring a2, jstring a3) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_HTTPProtocol_tunnel__Lcom_fenlefen_dwe_CachedConnection_2Lcom_fenlefen_security_ssl_SSLContext_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jobject a0, jobject a1, jstring a2, jstring a3, jstring a4) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_HTTPTransaction_getHeaders(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_HTTPTransaction_setHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_doCORS(JNIEnv *env, jobject self, jstring a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_endClientTransaction(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getCgiArgument(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getClientTransaction(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getCookie(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getHost(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getOutputHeaders(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getRequestURI(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getSNI(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getSeenPeerVersion(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getURI(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getVerb(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_getVersion(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_resetCookie__Ljava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2ZZ(JNIEnv *env, jobject self, jstring a0, jstring a1, jlong a2, jstring a3, jboolean a4, jboolean a5) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_resetCookie__Ljava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2Z(JNIEnv *env, jobject self, jstring a0, jstring a1, jlong a2, jstring a3, jboolean a4) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_sendContinue(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_sendResponse(JNIEnv *env, jobject self, jint a0, jstring a1, jobject a2, jobject a3, jint a4) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_sendResponseN(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jobject a2, jobject a3, jint a4) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_setCookie__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2ZZ(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jlong a3, jstring a4, jboolean a5, jboolean a6) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_ServerTransaction_setCookie__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2Z(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jlong a3, jstring a4, jboolean a5) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_Transaction_getBytesReceived(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_Transaction_getBytesSent(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_Transaction_getCipherName(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getLocalAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getOPEvent(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getOutputStream(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getRemoteAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getRemoteCert(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_Transaction_getSource(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_http_Transaction_getTime(JNIEnv *env, jobject self, jint a0) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_http_Transaction_isWritable(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_Transaction_via(JNIEnv *env, jobject self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_WebServicePlugin_addServiceResolver(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_WebsockEvent_instance(JNIEnv *env, jclass self) { return single(env, self, &websockEvent); }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_WebsocketConnectionOutputStream_close(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_WebsocketConnectionOutputStream_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_http_WebsocketConnectionOutputStream_write(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getLength(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getLocalAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getMask(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getOpcode(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getPath(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getPeerLocalAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getPeerRemoteAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_http_WebsocketTransaction_getRemoteAddr(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_dispose(JNIEnv *env, jobject self) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_getURI(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_getVerb(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_nativeConstruct(JNIEnv *env, jclass self, jobject a0, jobject a1) { return 0; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_readResponse(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_sendRequest(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobject a4) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_setMessageHeader(JNIEnv *env, jobject self, jstring a0, jstring a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_icap_ICAPClientTransaction_setOptions(JNIEnv *env, jobject self) { }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getAuthPassword(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getAuthUsername(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getDomain(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getMailData(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getMailFrom(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getRecipients(JNIEnv *env, jobject self) { return newObject(env, "java/util/ArrayList"); }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getSMTPInboundPort(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_getSMTPInboundProtocolType(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_setDomain(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_setGreeting(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_setMailFrom(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_smtp_SMTPDialog_setRecipient(JNIEnv *env, jobject self, jstring a0) { }
JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_smtp_SMTPInputStream_read(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2) { return -1; }
JNIEXPORT void JNICALL Java_com_fenlefen_dwe_smtp_SMTPInterface_attach(JNIEnv *env, jclass self) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_smtp_SMTPProtocol_nativeConstruct(JNIEnv *env, jclass self) { return 0; }
JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_smtp_SMTPTransaction_getOriginator(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_smtp_SMTPTransaction_getRecipients(JNIEnv *env, jobject self) { return newObject(env, "java/util/ArrayList"); }
JNIEXPORT void JNICALL Java_com_fenlefen_opentraffic_OpenTrafficLogger_logToStdout(JNIEnv *env, jclass self, jstring a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_metricsmanagement_MetricsManager__1setMetricsStoreError(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_metricsmanagement_MetricsManager__1setMetricsStoreFatalError(JNIEnv *env, jobject self, jint a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_metricsmanagement_MetricsManager_configureNative(JNIEnv *env, jobject self, jboolean a0, jint a1) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_metricsmanagement_MetricsManager_initNative(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_metricsmanagement_MetricsManager_releaseNative(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_configureNative__ZZLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jstring a2, jstring a3, jstring a4, jstring a5) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_configureNative__ZZILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2, jstring a3, jstring a4, jstring a5, jstring a6) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_configureNative__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass self, jstring a0, jstring a1, jstring a2, jstring a3) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_initNative(JNIEnv *env, jobject self) { setMonitor(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_releaseNative(JNIEnv *env, jobject self) { setMonitor(env, NULL); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_GlobalMetricsMonitorWrapper_setNativeMonitoringEnabled(JNIEnv *env, jclass self, jboolean a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_MetricsMetadata_register(JNIEnv *env, jclass self, jobject a0) { }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_MonitoringLogger_log(JNIEnv *env, jclass self, jint a0, jint a1, jlong a2, jstring a3, jstring a4, jstring a5) { }
JNIEXPORT jlong JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_createStatTarget(JNIEnv *env, jclass self, jstring a0, jstring a1, jlong a2) { return createTarget(env, a0, a1, a2); }
JNIEXPORT jint JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_getId(JNIEnv *env, jobject self) { return (jint) cookieOf(env, self); }
JNIEXPORT jstring JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_getName(JNIEnv *env, jobject self) { return targetName(env, self); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_incrementMetric__Ljava_lang_String_2I(JNIEnv *env, jobject self, jstring a0, jint a1) { metricValue(env, self, "add", a0, (jlong) a1); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_incrementMetric__Ljava_lang_String_2J(JNIEnv *env, jobject self, jstring a0, jlong a1) { metricValue(env, self, "add", a0, (jlong) a1); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_makeNativeProxy(JNIEnv *env, jclass self, jstring a0, jobject a1, jlong a2) { return 0; }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_renameStatTarget(JNIEnv *env, jclass self, jlong a0, jstring a1, jstring a2) { renameTarget(env, a0, a2); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_setMetricValue__Ljava_lang_String_2I(JNIEnv *env, jobject self, jstring a0, jint a1) { metricValue(env, self, "set", a0, (jlong) a1); }
JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_StatTarget_setMetricValue__Ljava_lang_String_2J(JNIEnv *env, jobject self, jstring a0, jlong a1) { metricValue(env, self, "set", a0, (jlong) a1); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getAllMetricGroupTotals(JNIEnv *env, jclass self) { return metricsList(env, "all", NULL); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getEvents(JNIEnv *env, jclass self, jstring a0) { return newObject(env, "java/util/ArrayList"); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getGroupTotalsN(JNIEnv *env, jclass self, jint a0, jstring a1, jstring a2) { return groupSummary(env, a0, a1, a2); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getMetricGroupTimeWindows__Ljava_lang_String_2Ljava_lang_String_2I(JNIEnv *env, jclass self, jstring a0, jstring a1, jint a2) { return namedGroupWindows(env, a0, a1, a2); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getMetricGroupTimeWindows__JI(JNIEnv *env, jclass self, jlong a0, jint a1) { return groupWindows(env, a0, a1); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getMetricGroupTotals__I(JNIEnv *env, jclass self, jint a0) { return groupTotals(env, a0); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_getMetricGroupTotals__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass self, jstring a0, jstring a1) { return namedGroupTotals(env, a0, a1); }
JNIEXPORT jobject JNICALL Java_com_fenlefen_reporting_rtm_api_Metrics_listGroupsN(JNIEnv *env, jclass self, jstring a0) { return metricsList(env, "names", a0); }
JNIEXPORT jlong JNICALL Java_com_fenlefen_security_bless_LicenseSet_createLicenseSet(JNIEnv *env, jclass self, jstring a0) { return 0; }
JNIEXPORT void JNICALL Java_com_fenlefen_security_bless_LicenseSet_destroyLicenseSet(JNIEnv *env, jobject self) { }
JNIEXPORT jobject JNICALL Java_com_fenlefen_security_bless_LicenseSet_getFeature(JNIEnv *env, jobject self, jstring a0) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_fenlefen_security_bless_LicenseSet_getHostIds(JNIEnv *env, jclass self) { return NULL; }
