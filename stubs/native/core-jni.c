/*
 * Stand-in for libcore-jni, the native proxy core, which can't be had here. It is not a proxy:
 * it implements the JNI functions of Core's external methods with plain work on their input.
 * init remembers the home folder; validateConfig checks that the file is readable and not empty;
 * the tunnel mode is the "mode:" line of home/config.yaml; while the TUN runs, a thread reads the
 * packets that apps write into the TUN fd and counts their bytes as upload (nothing is sent on,
 * so download stays 0). The TUN fd belongs to this library from nativeStartTun on.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CORE(name) Java_com_core_x_1tunnel_core_Core_##name

static char home[4096];
static int tun_fd = -1;
static pthread_t reader;
static atomic_int running, paused;
static atomic_llong up_total, down_total, up_seen, down_seen;

static void *read_packets(void *unused) {
    char packet[65536];
    while (running) {
        ssize_t n = paused ? 0 : read(tun_fd, packet, sizeof packet);
        if (n > 0) up_total += n;
        else usleep(20000);
    }
    return NULL;
}

static void reset_counters(void) {
    up_total = down_total = up_seen = down_seen = 0;
}

static void stop_tun(void) {
    if (!running) return;
    running = 0;
    pthread_join(reader, NULL);
    close(tun_fd);
    tun_fd = -1;
}

static jlongArray pair(JNIEnv *env, jlong up, jlong down) {
    jlong values[2] = {up, down};
    jlongArray array = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, array, 0, 2, values);
    return array;
}

JNIEXPORT void JNICALL CORE(nativeCoreInit)(JNIEnv *env, jobject self, jstring dir, jstring version, jint sdk) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(home, sizeof home, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT void JNICALL CORE(nativeShutdown)(JNIEnv *env, jobject self) {
    stop_tun();
    home[0] = '\0';
}

JNIEXPORT void JNICALL CORE(nativeForceGc)(JNIEnv *env, jobject self) {
    /* Nothing is allocated between calls, so there is nothing to free. */
}

JNIEXPORT jlongArray JNICALL CORE(nativeQueryTotal)(JNIEnv *env, jobject self) {
    return pair(env, up_total, down_total);
}

JNIEXPORT jlongArray JNICALL CORE(nativeQueryNow)(JNIEnv *env, jobject self) {
    long long up = up_total, down = down_total;
    jlongArray now = pair(env, up - up_seen, down - down_seen);
    up_seen = up;
    down_seen = down;
    return now;
}

JNIEXPORT void JNICALL CORE(nativeReset)(JNIEnv *env, jobject self) {
    reset_counters();
}

JNIEXPORT jint JNICALL CORE(nativeStartTun)(JNIEnv *env, jobject self, jint fd, jobject tun,
                                            jstring stack, jstring gateway, jstring dns) {
    if (fd < 0 || fcntl(fd, F_GETFD) < 0) return 1;
    const char *name = (*env)->GetStringUTFChars(env, stack, NULL);
    int known = !strcmp(name, "gvisor") || !strcmp(name, "system") || !strcmp(name, "mixed");
    (*env)->ReleaseStringUTFChars(env, stack, name);
    if (!known || running) {
        close(fd);
        return known ? 3 : 2;
    }
    tun_fd = fd;
    reset_counters();
    paused = 0;
    running = 1;
    if (pthread_create(&reader, NULL, read_packets, NULL) != 0) {
        running = 0;
        close(fd);
        tun_fd = -1;
        return 4;
    }
    return 0;
}

JNIEXPORT void JNICALL CORE(nativeStopTun)(JNIEnv *env, jobject self) {
    stop_tun();
}

JNIEXPORT void JNICALL CORE(nativeSuspend)(JNIEnv *env, jobject self, jboolean suspended) {
    paused = suspended;
}

JNIEXPORT jstring JNICALL CORE(nativeValidateConfig)(JNIEnv *env, jobject self, jstring file) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    char fault[4200] = "";
    struct stat st;
    int fd = open(path, O_RDONLY);
    if (fd < 0) snprintf(fault, sizeof fault, "cannot read %s: %s", path, strerror(errno));
    else if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)) snprintf(fault, sizeof fault, "%s is not a file", path);
    else if (st.st_size == 0) snprintf(fault, sizeof fault, "%s is empty", path);
    if (fd >= 0) close(fd);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return (*env)->NewStringUTF(env, fault);
}

JNIEXPORT jstring JNICALL CORE(nativeQueryTunnelMode)(JNIEnv *env, jobject self) {
    char path[4200], line[1024];
    char *mode = NULL;
    if (!home[0]) return NULL;
    snprintf(path, sizeof path, "%s/config.yaml", home);
    FILE *config = fopen(path, "r");
    if (!config) return NULL;
    while (!mode && fgets(line, sizeof line, config)) {
        if (strncmp(line, "mode:", 5) != 0) continue;
        mode = line + 5 + strspn(line + 5, " \t\"'");
        mode[strcspn(mode, " \t\"'\r\n#")] = '\0';
    }
    fclose(config);
    return mode ? (*env)->NewStringUTF(env, mode) : NULL;
}
