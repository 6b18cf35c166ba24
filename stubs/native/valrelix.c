/*
 * Stand-in for the native MQ client library behind com.valrelix.jni.ValreLix (the vendor's
 * library can't be had here): a TCP client of the relay server in
 * stubs/java/com/valrelix/relay/RelayServer.java, reporting through ValreLix's static methods
 * from its own reader thread.
 *
 * Wire format: lines of space-separated fields; a message body of <len> bytes follows its line.
 *   to the relay:   LOGIN <uid> <token> | TOKEN <token> | MSG <recver> <type> <seq> <offline 0|1> <len>
 *   from the relay: LOGIN OK | LOGIN ERR <code> | OK <type> <seq> <recver> | ERR <type> <seq> <recver>
 *                   | DELIVER <sender> <recver> <type> <seq> <timestamp> <len>
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *vm;
static jclass cls;
static int sock = -1, stopping, running, logging;
static pthread_t reader;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char host[256], port[16], login[512];

#define LOG(...) do { if (logging) { fprintf(stderr, "valrelix: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static int send_all(const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(sock, p, len, MSG_NOSIGNAL);
        if (n <= 0) return 0;
        p += n;
        len -= n;
    }
    return 1;
}

static int send_line(const char *line, const void *body, size_t len) {
    pthread_mutex_lock(&lock);
    int ok = sock >= 0 && send_all(line, strlen(line)) && send_all(body, len);
    pthread_mutex_unlock(&lock);
    LOG("> %.*s%s", (int) strcspn(line, "\n"), line, ok ? "" : " (not sent)");
    return ok;
}

static void report(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); /* prints and clears it */
}

static void handle(JNIEnv *env, const char *line, FILE *in) {
    char a[128], b[128];
    int n;
    long long seq, ts;
    size_t len;
    if (sscanf(line, "LOGIN ERR %d", &n) == 1) {
        report(env, "onMqLoginErr", "(I)V", n);
    } else if (strncmp(line, "LOGIN OK", 8) == 0) {
        report(env, "onMqConnectState", "(Z)V", JNI_TRUE);
    } else if (sscanf(line, "OK %d %lld %127s", &n, &seq, a) == 3) {
        report(env, "onMqMessageSendOk", "(IJLjava/lang/String;)V", n, (jlong) seq, (*env)->NewStringUTF(env, a));
    } else if (sscanf(line, "ERR %d %lld %127s", &n, &seq, a) == 3) {
        report(env, "onMqMessageErr", "(IJLjava/lang/String;)V", n, (jlong) seq, (*env)->NewStringUTF(env, a));
    } else if (sscanf(line, "DELIVER %127s %127s %d %lld %lld %zu", a, b, &n, &seq, &ts, &len) == 6) {
        char *body = malloc(len + 1);
        if (body && fread(body, 1, len, in) == len) {
            jbyteArray msg = (*env)->NewByteArray(env, (jsize) len);
            (*env)->SetByteArrayRegion(env, msg, 0, (jsize) len, (const jbyte *) body);
            report(env, "onMqMessage", "(IJJLjava/lang/String;Ljava/lang/String;[B)V", n, (jlong) seq, (jlong) ts,
                   (*env)->NewStringUTF(env, a), (*env)->NewStringUTF(env, b), msg);
        }
        free(body);
    }
}

static void *run(void *arg) {
    JNIEnv *env;
    struct addrinfo hints = {0}, *ai;
    char line[512];
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) == 0) {
        int s = socket(ai->ai_family, SOCK_STREAM, 0);
        int ok = s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen) == 0;
        freeaddrinfo(ai);
        pthread_mutex_lock(&lock);
        if (ok && !stopping) sock = s;
        else if (s >= 0) close(s);
        pthread_mutex_unlock(&lock);
    }
    LOG("connect %s:%s %s", host, port, sock >= 0 ? "ok" : "failed");
    if (send_line(login, NULL, 0)) {
        FILE *in = fdopen(dup(sock), "r");
        while (in && fgets(line, sizeof line, in)) {
            LOG("< %.*s", (int) strcspn(line, "\n"), line);
            (*env)->PushLocalFrame(env, 8);
            handle(env, line, in);
            (*env)->PopLocalFrame(env, NULL);
        }
        if (in) fclose(in);
    }
    report(env, "onMqConnectState", "(Z)V", JNI_FALSE);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stopping = 1;
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    if (running && !pthread_equal(reader, pthread_self())) pthread_join(reader, NULL);
    running = 0;
    pthread_mutex_lock(&lock);
    if (sock >= 0) close(sock);
    sock = -1;
    pthread_mutex_unlock(&lock);
    LOG("stopped");
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_start(JNIEnv *env, jobject self, jstring mqHost, jint mqPort,
                                                            jstring user, jstring token) {
    Java_com_valrelix_jni_ValreLix_stop(env, self);
    const char *h = (*env)->GetStringUTFChars(env, mqHost, NULL);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    snprintf(host, sizeof host, "%s", h);
    snprintf(port, sizeof port, "%d", (int) mqPort);
    snprintf(login, sizeof login, "LOGIN %s %s\n", u, t);
    (*env)->ReleaseStringUTFChars(env, mqHost, h);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, token, t);
    (*env)->GetJavaVM(env, &vm);
    if (cls) (*env)->DeleteGlobalRef(env, cls);
    cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    stopping = 0;
    running = pthread_create(&reader, NULL, run, NULL) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_valrelix_jni_ValreLix_sendMessage(JNIEnv *env, jobject self, jstring recver,
                                                                      jint msgType, jlong seq, jboolean offline,
                                                                      jbyteArray msg, jint msgLen) {
    char line[256];
    const char *r = (*env)->GetStringUTFChars(env, recver, NULL);
    snprintf(line, sizeof line, "MSG %s %d %lld %d %d\n", r, (int) msgType, (long long) seq, offline ? 1 : 0, (int) msgLen);
    (*env)->ReleaseStringUTFChars(env, recver, r);
    jbyte *body = (*env)->GetByteArrayElements(env, msg, NULL);
    int ok = send_line(line, body, msgLen);
    (*env)->ReleaseByteArrayElements(env, msg, body, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_updateToken(JNIEnv *env, jobject self, jstring token) {
    char line[512];
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    snprintf(line, sizeof line, "TOKEN %s\n", t);
    (*env)->ReleaseStringUTFChars(env, token, t);
    send_line(line, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_enableLogConsole(JNIEnv *env, jobject self) {
    logging = 1;
}
