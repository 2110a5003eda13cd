/*
 * STAND-IN for the "edge-jni" accelerator engine and the server behind it, which cannot be had.
 * It implements GoBackend's 14 natives and calls GoBackend's callbacks the way their callers
 * expect, with results computed from the input:
 *   - accounts come from the file named by EDGE_ACCOUNTS (lines: name password valid_days type);
 *   - server messages come line by line from the file named by EDGE_MESSAGES (lines: type text);
 *   - the tunnel is whatever descriptor establishVpnService returns (a tun, or a plain file that
 *     a host writes to); the bytes read from it are reported as traffic. There is no server, so nothing is sent on and nothing comes back.
 * States are ConnectStatus numbers: 1 init, 3 logged in, 4 connected, 5 disconnected, 6 exit.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_TEXT 256
#define MAX_ACCOUNTS 64
#define MAX_KEYS 64
#define FLOW_INTERVAL_MS 500

struct account {
    char name[MAX_TEXT];
    char password[MAX_TEXT];
    int valid_days;
    int user_type;
    int logins;
};

static JavaVM *vm;
static jobject backend;
static FILE *logfile;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int state;
static int country_code;
static char device_id[MAX_TEXT], user_name[MAX_TEXT], user_password[MAX_TEXT];
static struct account accounts[MAX_ACCOUNTS];
static int account_count = -1; /* -1: accounts file not read yet */
static struct account *logged_in;
static int message_line;
static int log_index;
static char log_path[MAX_TEXT];
static char orders[MAX_KEYS][MAX_TEXT];
static int order_count;
static char registered[MAX_KEYS][MAX_TEXT];
static int registered_count;
static pthread_t tunnel_thread;
static int tunnel_running, tunnel_joinable, tunnel_fd = -1;

static void log_line(const char *format, ...) {
    va_list args;
    if (logfile == NULL)
        return;
    va_start(args, format);
    vfprintf(logfile, format, args);
    va_end(args);
    fputc('\n', logfile);
    fflush(logfile);
}

/* The engine writes its log to path.0 and path.1 in turn (GoBackend.getMeldebex_log names them). */
static int open_log(const char *mode) {
    char file[MAX_TEXT + 16];
    if (logfile != NULL)
        fclose(logfile);
    snprintf(file, sizeof file, "%s.%d", log_path, log_index % 2);
    logfile = fopen(file, mode);
    return logfile == NULL ? -1 : 0;
}

/* Copies a Java byte array (may be null) into buf as a C string. */
static void copy_bytes(JNIEnv *env, jbyteArray array, char *buf) {
    jsize len = 0;
    if (array != NULL) {
        len = (*env)->GetArrayLength(env, array);
        if (len > MAX_TEXT - 1)
            len = MAX_TEXT - 1;
        (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) buf);
    }
    buf[len] = '\0';
}

static jbyteArray to_bytes(JNIEnv *env, const char *text) {
    jsize len = (jsize) strlen(text);
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) text);
    return array;
}

/* Calls backend.name(sig) with int result; a Java exception is cleared and gives -1. */
static int call(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, backend);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    int ret;
    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        log_line("no callback %s%s", name, sig);
        return -1;
    }
    va_start(args, sig);
    ret = (*env)->CallIntMethodV(env, backend, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        log_line("callback %s threw", name);
        return -1;
    }
    return ret;
}

static void call_text(JNIEnv *env, const char *name, const char *text) {
    jbyteArray array = to_bytes(env, text);
    call(env, name, "([B)I", array);
    (*env)->DeleteLocalRef(env, array);
}

static unsigned long hash(const char *a, const char *b) {
    unsigned long h = 2166136261UL;
    for (; *a; a++)
        h = (h ^ (unsigned char) *a) * 16777619UL;
    for (; *b; b++)
        h = (h ^ (unsigned char) *b) * 16777619UL;
    return h & 0xffffffffUL;
}

static void read_accounts(void) {
    const char *path = getenv("EDGE_ACCOUNTS");
    char line[3 * MAX_TEXT];
    FILE *file = path ? fopen(path, "r") : NULL;
    account_count = 0;
    if (file == NULL) {
        log_line("no accounts file (EDGE_ACCOUNTS=%s)", path ? path : "");
        return;
    }
    while (account_count < MAX_ACCOUNTS && fgets(line, sizeof line, file) != NULL) {
        struct account *a = &accounts[account_count];
        if (line[0] == '#')
            continue;
        if (sscanf(line, "%255s %255s %d %d", a->name, a->password, &a->valid_days, &a->user_type) == 4)
            account_count++;
    }
    fclose(file);
}

/* The next line of the EDGE_MESSAGES file, as "type text"; 0 when there is none. */
static int next_message(char *text) {
    const char *path = getenv("EDGE_MESSAGES");
    char line[2 * MAX_TEXT];
    int type = 0, n = 0;
    FILE *file = path ? fopen(path, "r") : NULL;
    text[0] = '\0';
    if (file == NULL)
        return 0;
    while (fgets(line, sizeof line, file) != NULL) {
        if (n++ == message_line) {
            line[strcspn(line, "\r\n")] = '\0';
            if (sscanf(line, "%d %255[^\n]", &type, text) < 1)
                type = 0;
            message_line++;
            break;
        }
    }
    fclose(file);
    return type;
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

/* Passes the bytes read from the tun since the last report to GoBackend. */
static void report_flow(JNIEnv *env, long long total, long long upload, long interval_ms) {
    char text[64], down[32], up[32];
    double seconds = interval_ms > 0 ? interval_ms / 1000.0 : 1.0;
    jbyteArray d, u;
    snprintf(text, sizeof text, "%lld", total);
    call_text(env, "flowChangedCallback", text);
    snprintf(down, sizeof down, "%.3f", 0.0);
    snprintf(up, sizeof up, "%.3f", upload * 8 / 1e6 / seconds);
    d = to_bytes(env, down);
    u = to_bytes(env, up);
    call(env, "flowUpDownChangedCallback", "([B[B)I", d, u);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, u);
}

static void *tunnel_main(void *unused) {
    JNIEnv *env;
    char address[32], gateway[32], subnet[32], text[64];
    unsigned long h = hash(device_id, user_name);
    int fd, ok;
    (void) unused;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
        return NULL;
    /* The tunnel subnet 10.a.b.0/24 is derived from the device id and user name. */
    snprintf(address, sizeof address, "10.%lu.%lu.%lu", (h >> 16) & 0xff, (h >> 8) & 0xff, 2 + (h & 0xff) % 253);
    snprintf(gateway, sizeof gateway, "10.%lu.%lu.1", (h >> 16) & 0xff, (h >> 8) & 0xff);
    snprintf(subnet, sizeof subnet, "10.%lu.%lu.0", (h >> 16) & 0xff, (h >> 8) & 0xff);
    {
        jbyteArray a = to_bytes(env, address), g = to_bytes(env, gateway), s = to_bytes(env, subnet);
        jbyteArray net = to_bytes(env, "0.0.0.0");
        ok = call(env, "addAddressVpnService", "([BI)I", a, 24) == 0
             && call(env, "addDnsVpnService", "([B)I", g) == 0
             && call(env, "addRouteVpnService", "([BII)I", s, 24, 0) == 0
             && call(env, "addRouteVpnService", "([BII)I", net, 0, 1) == 0;
    }
    fd = ok ? call(env, "establishVpnService", "(II)I", -1, -1) : -1;
    log_line("connect address=%s fd=%d", address, fd);
    if (fd < 0) {
        call(env, "connectFailedCallback", "(I)I", 5);
    } else {
        long long total = 0, reported = 0;
        long last = now_ms();
        char buf[65536];
        pthread_mutex_lock(&lock);
        tunnel_fd = fd;
        state = 4;
        pthread_mutex_unlock(&lock);
        call_text(env, "connectSuccessCallback", gateway);
        snprintf(text, sizeof text, "%lld", total);
        {
            jbyteArray t = to_bytes(env, text);
            call(env, "stateChangedCallback", "(I[B)I", 4, t);
            (*env)->DeleteLocalRef(env, t);
        }
        while (tunnel_running) {
            struct pollfd p = {fd, POLLIN, 0};
            long now;
            if (poll(&p, 1, 100) > 0) {
                ssize_t n = read(fd, buf, sizeof buf);
                if (n < 0)
                    break;
                if (n == 0) /* a plain file as tun: wait for more to be written */
                    usleep(100 * 1000);
                total += n;
            }
            now = now_ms();
            if (total != reported && now - last >= FLOW_INTERVAL_MS) {
                report_flow(env, total, total - reported, now - last);
                reported = total;
                last = now;
            }
        }
        if (total != reported)
            report_flow(env, total, total - reported, now_ms() - last);
        log_line("tunnel closed after %lld bytes", total);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Stops and joins the tunnel thread; gives the descriptor it held, or -1. */
static int stop_tunnel(void) {
    int fd;
    tunnel_running = 0;
    if (tunnel_joinable && !pthread_equal(tunnel_thread, pthread_self())) {
        pthread_join(tunnel_thread, NULL);
        tunnel_joinable = 0;
    }
    fd = tunnel_fd;
    if (fd >= 0)
        close(fd);
    tunnel_fd = -1;
    return fd;
}

#define NATIVE(name) JNICALL Java_com_meldebex_android_backend_GoBackend_##name

JNIEXPORT jint NATIVE(initMeldebex)(JNIEnv *env, jclass cls, jobject owner, jbyteArray path) {
    (void) cls;
    copy_bytes(env, path, log_path);
    if (logfile == NULL && open_log("a") != 0)
        return -1;
    (*env)->GetJavaVM(env, &vm);
    if (backend != NULL)
        (*env)->DeleteGlobalRef(env, backend);
    backend = (*env)->NewGlobalRef(env, owner);
    state = 1;
    log_line("init");
    return 0;
}

JNIEXPORT jint NATIVE(setVersionMeldebex)(JNIEnv *env, jclass cls, jbyteArray version) {
    char text[MAX_TEXT];
    (void) cls;
    copy_bytes(env, version, text);
    log_line("version %s", text);
    return 0;
}

JNIEXPORT jint NATIVE(configMeldebex)(JNIEnv *env, jclass cls, jint code, jbyteArray id, jbyteArray name, jbyteArray pass) {
    (void) cls;
    pthread_mutex_lock(&lock);
    country_code = code;
    copy_bytes(env, id, device_id);
    copy_bytes(env, name, user_name);
    copy_bytes(env, pass, user_password);
    pthread_mutex_unlock(&lock);
    log_line("config country=%d id=%s name=%s", code, device_id, user_name);
    return user_name[0] == '\0' ? 1 : 0;
}

JNIEXPORT jint NATIVE(loginMeldebex)(JNIEnv *env, jclass cls) {
    struct account *match = NULL;
    char vip[32], message[MAX_TEXT];
    int i, type;
    jbyteArray array;
    (void) cls;
    pthread_mutex_lock(&lock);
    if (account_count < 0)
        read_accounts();
    for (i = 0; i < account_count; i++)
        if (strcmp(accounts[i].name, user_name) == 0 && strcmp(accounts[i].password, user_password) == 0)
            match = &accounts[i];
    if (match != NULL) {
        logged_in = match;
        match->logins++;
        state = 3;
    }
    pthread_mutex_unlock(&lock);
    log_line("login %s %s", user_name, match ? "ok" : "refused");
    if (match == NULL) {
        call(env, "loginFailedCallback", "(I)I", 6);
        return 6;
    }
    snprintf(vip, sizeof vip, "VIP%08lX", hash(match->name, device_id));
    array = to_bytes(env, vip);
    call(env, "loginSuccessCallback", "([BIIII)I", array, match->valid_days, match->logins, country_code, match->user_type);
    (*env)->DeleteLocalRef(env, array);
    type = next_message(message);
    array = to_bytes(env, message);
    call(env, "recvMessageCallback", "(II[B)I", type, (int) strlen(message), array);
    (*env)->DeleteLocalRef(env, array);
    return 0;
}

JNIEXPORT jint NATIVE(connectMeldebex)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    if (tunnel_running)
        return 1;
    stop_tunnel();
    tunnel_running = 1;
    if (pthread_create(&tunnel_thread, NULL, tunnel_main, NULL) != 0) {
        tunnel_running = 0;
        return -1;
    }
    tunnel_joinable = 1;
    return 0;
}

JNIEXPORT jint NATIVE(disconnectMeldebex)(JNIEnv *env, jclass cls) {
    int fd = stop_tunnel();
    (void) cls;
    log_line("disconnect log=%d fd=%d", log_index, fd);
    call(env, "reportLogIndexID", "(II)I", log_index, fd);
    log_index++;
    open_log("w");
    state = 5;
    return 0;
}

JNIEXPORT jint NATIVE(exitMeldebex)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    stop_tunnel();
    logged_in = NULL;
    state = 6;
    log_line("exit");
    return 0;
}

JNIEXPORT jint NATIVE(getstateMeldebex)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    return state;
}

/* The state in the low 4 bits, the logged-in user's type above them. */
JNIEXPORT jint NATIVE(checkstateMeldebex)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    return (state & 0xF) | ((logged_in ? logged_in->user_type : 0) << 4);
}

JNIEXPORT jint NATIVE(getutypeMeldebex)(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    return logged_in ? logged_in->user_type : 0;
}

JNIEXPORT jint NATIVE(createOrderMeldebex)(JNIEnv *env, jclass cls, jint amount, jint days, jint area, jint count) {
    char id[MAX_TEXT] = "";
    jbyteArray array;
    int code = amount > 0 && count > 0 && order_count < MAX_KEYS ? 0 : 1;
    (void) cls;
    if (code == 0) {
        snprintf(id, sizeof id, "%ld%03d%d%d%02d", now_ms() / 1000, order_count, amount, days, area * 100 + count);
        strcpy(orders[order_count++], id);
    }
    log_line("order %s code=%d", id, code);
    array = to_bytes(env, id);
    call(env, "createOrderCallback", "(II[B)I", code, (int) strlen(id), array);
    (*env)->DeleteLocalRef(env, array);
    return code;
}

JNIEXPORT jint NATIVE(updateOrderMeldebex)(JNIEnv *env, jclass cls, jbyteArray order) {
    char id[MAX_TEXT];
    int i, code = 1;
    (void) cls;
    copy_bytes(env, order, id);
    for (i = 0; i < order_count; i++)
        if (strcmp(orders[i], id) == 0)
            code = 0;
    log_line("update order %s code=%d", id, code);
    call(env, "updateOrderCallback", "(I)I", code);
    return code;
}

JNIEXPORT jint NATIVE(registerMeldebex)(JNIEnv *env, jclass cls, jint all, jint type, jint pay,
                                        jbyteArray email, jbyteArray pass, jbyteArray repass) {
    char key[MAX_TEXT];
    int i, code = 0;
    (void) cls, (void) all, (void) type, (void) pay, (void) repass;
    /* Type 0 sends no email: the password then stands for the registration. */
    copy_bytes(env, email != NULL ? email : pass, key);
    for (i = 0; i < registered_count; i++)
        if (strcmp(registered[i], key) == 0)
            code = 1;
    if (code == 0 && registered_count < MAX_KEYS)
        strcpy(registered[registered_count++], key);
    log_line("register %s code=%d", key, code);
    call(env, "registerCallback", "(I)I", code);
    return code;
}

JNIEXPORT jint NATIVE(changepassMeldebex)(JNIEnv *env, jclass cls, jint type, jint pay, jbyteArray pass, jbyteArray old) {
    int code = 1;
    (void) cls, (void) type, (void) pay, (void) old;
    pthread_mutex_lock(&lock);
    if (logged_in != NULL) {
        copy_bytes(env, pass, logged_in->password);
        code = 0;
    }
    pthread_mutex_unlock(&lock);
    log_line("change password code=%d", code);
    call(env, "changePassCallback", "(I)I", code);
    return code;
}
