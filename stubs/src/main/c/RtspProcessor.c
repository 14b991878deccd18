/*
 * Stand-in for the native RTSP client/decoder library "RtspProcessor" behind
 * com.dratetro.streaming.media.content.NativeRtspProcessor. It talks to no server: it synthesizes
 * what the streaming server would send.
 *
 * Every URL is served as a clip as long as its SourceDescriptor says, 25 fps non-drop, 384x288,
 * tracks in the order [one stereo 48 kHz 16-bit audio track, one video track], direct streaming.
 * Stream times are relative to the clip start (SourceDescriptor.getStartTime()): frame n has the
 * time stamp n * 40 ms, and seek positions use the same scale. The time codes run from the start
 * time to start time + duration.
 *
 * Video frame n (int[] pixels 0x00RRGGBB): pixel 0 holds n, pixel 1 holds the absolute frame
 * number (start frame + n); rows 16-31 show the 24 bits of n as white/black 16x16 blocks, most
 * significant bit first; a white 16 pixel wide bar moves 8 pixels to the right per frame over a
 * colour gradient whose blue part changes with n.
 * Audio: one block of 1920 sample frames (16-bit signed little-endian, stereo, 48 kHz) per video
 * frame, with the same time stamp; left is a 440 Hz tone and right a 660 Hz tone, computed from the
 * sample position in the clip. The last frame of the clip carries FLAG_EOM on both buffers.
 *
 * Pacing: delivery starts with seek() (or play()) and follows the wall clock at 1x, with a burst
 * of 25 frames ahead; frames are never skipped. Past the end, getDecodedBuffers returns 0 with
 * empty buffers.
 *
 * A clip still being captured: a URL whose query (after '?') contains "capturing", optionally
 * "capturing=S" with S seconds already captured. It grows with the wall clock from the first open
 * of that URL in this process (up to the SourceDescriptor duration, if that is not 0). open()
 * returns false until 2 s of it exist; isEwcCapable() is true; duration and end time code grow.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FPS 25
#define FRAME_NS 40000000LL
#define WIDTH 384
#define HEIGHT 288
#define RATE 48000
#define CHANNELS 2
#define SAMPLES_PER_FRAME (RATE / FPS)
#define AUDIO_BYTES (SAMPLES_PER_FRAME * CHANNELS * 2)
#define BURST 25
#define EWC_MIN_FRAMES (2 * FPS)
#define FLAG_EOM 1     /* javax.media.Buffer.FLAG_EOM */
#define FLAG_DISCARD 2 /* javax.media.Buffer.FLAG_DISCARD */
#define MAX_CAPTURES 64

typedef struct {
    int open, ewc, delivering;
    long long startFrame, descFrames; /* clip start (absolute frame) and descriptor length */
    long long nextFrame, anchorFrame; /* next frame to hand over; frame at the pacing anchor */
    double anchorTime, captureStart;  /* wall clock (s) of the pacing anchor / capture start */
} Proc;

/* One lock for everything: every call is short (no waiting inside), so it costs nothing, and it
 * keeps a close() on one thread from freeing an instance another thread is using. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_shutdown, g_idsReady;
static jfieldID fidInstance;
static jclass clsBuffer, clsIntArray, clsByteArray;
static jmethodID mGetData, mSetData, mSetOffset, mSetLength, mSetTimeStamp, mSetDuration,
    mSetSequenceNumber, mGetFlags, mSetFlags;

static struct { char url[512]; double start; } g_captures[MAX_CAPTURES];
static int g_captureCount;

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    jclass g = c ? (jclass) (*env)->NewGlobalRef(env, c) : NULL;
    if (c) (*env)->DeleteLocalRef(env, c);
    return g;
}

/* Called with g_lock held. Returns 0 if the JNI ids cannot be found (exception pending). */
static int init_ids(JNIEnv *env, jclass processorClass) {
    if (g_idsReady) return 1;
    fidInstance = (*env)->GetFieldID(env, processorClass, "nativeRtspProcInstance", "J");
    if (!fidInstance) return 0;
    clsBuffer = global_class(env, "javax/media/Buffer");
    clsIntArray = global_class(env, "[I");
    clsByteArray = global_class(env, "[B");
    if (!clsBuffer || !clsIntArray || !clsByteArray) return 0;
    mGetData = (*env)->GetMethodID(env, clsBuffer, "getData", "()Ljava/lang/Object;");
    mSetData = (*env)->GetMethodID(env, clsBuffer, "setData", "(Ljava/lang/Object;)V");
    mSetOffset = (*env)->GetMethodID(env, clsBuffer, "setOffset", "(I)V");
    mSetLength = (*env)->GetMethodID(env, clsBuffer, "setLength", "(I)V");
    mSetTimeStamp = (*env)->GetMethodID(env, clsBuffer, "setTimeStamp", "(J)V");
    mSetDuration = (*env)->GetMethodID(env, clsBuffer, "setDuration", "(J)V");
    mSetSequenceNumber = (*env)->GetMethodID(env, clsBuffer, "setSequenceNumber", "(J)V");
    mGetFlags = (*env)->GetMethodID(env, clsBuffer, "getFlags", "()I");
    mSetFlags = (*env)->GetMethodID(env, clsBuffer, "setFlags", "(I)V");
    if (!mGetData || !mSetData || !mSetOffset || !mSetLength || !mSetTimeStamp || !mSetDuration
        || !mSetSequenceNumber || !mGetFlags || !mSetFlags) return 0;
    g_idsReady = 1;
    return 1;
}

/* Locks g_lock and returns the instance (NULL if never opened or closed). On failure to set up
 * the JNI ids, *ok is 0 and the lock is released. */
static Proc *enter(JNIEnv *env, jobject self, int *ok) {
    jclass cls;
    pthread_mutex_lock(&g_lock);
    cls = (*env)->GetObjectClass(env, self);
    *ok = init_ids(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    if (!*ok) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    return (Proc *) (intptr_t) (*env)->GetLongField(env, self, fidInstance);
}

static void leave(void) { pthread_mutex_unlock(&g_lock); }

/* ---- the clip ---- */

static long long grown_frames(const Proc *p) {
    double d = now_s() - p->captureStart;
    return d <= 0 ? 0 : (long long) (d * FPS);
}

static long long total_frames(const Proc *p) {
    long long g;
    if (!p->ewc) return p->descFrames;
    g = grown_frames(p);
    return (p->descFrames > 0 && g > p->descFrames) ? p->descFrames : g;
}

/* True if the clip cannot grow any more, so its last frame is the end of media. */
static int is_final(const Proc *p, long long total) {
    return !p->ewc || (p->descFrames > 0 && total >= p->descFrames);
}

/* "capturing" in the query marks a clip still being captured; "capturing=S" says S seconds exist
 * already at the first open. */
static int is_capturing(const char *url, double *preSeconds) {
    const char *q = strchr(url, '?');
    const char *c = q ? strstr(q, "capturing") : NULL;
    *preSeconds = 0;
    if (!c) return 0;
    if (c[9] == '=') *preSeconds = atof(c + 10);
    return 1;
}

/* Wall clock time at which the capture of url began (first open of it in this process). */
static double capture_start(const char *url, double preSeconds) {
    int i;
    for (i = 0; i < g_captureCount; i++)
        if (strncmp(g_captures[i].url, url, sizeof g_captures[i].url - 1) == 0) return g_captures[i].start;
    i = g_captureCount < MAX_CAPTURES ? g_captureCount++ : MAX_CAPTURES - 1;
    strncpy(g_captures[i].url, url, sizeof g_captures[i].url - 1);
    g_captures[i].url[sizeof g_captures[i].url - 1] = 0;
    g_captures[i].start = now_s() - preSeconds;
    return g_captures[i].start;
}

static void format_tc(char *out, size_t size, long long f) {
    snprintf(out, size, "%02lld:%02lld:%02lld:%02lld", f / (3600LL * FPS), (f / (60 * FPS)) % 60,
             (f / FPS) % 60, f % FPS);
}

static void draw_frame(jint *px, long long n, long long absolute) {
    int x, y, bit;
    int bar = (int) ((n * 8) % WIDTH), blue = (int) ((n * 5) & 255);
    for (y = 0; y < HEIGHT; y++) {
        int g = y * 255 / (HEIGHT - 1);
        jint *row = px + y * WIDTH;
        for (x = 0; x < WIDTH; x++) {
            int r = x * 255 / (WIDTH - 1);
            row[x] = (x >= bar && x < bar + 16) ? 0xFFFFFF : (r << 16) | (g << 8) | blue;
        }
    }
    for (bit = 0; bit < 24; bit++) {
        jint v = ((n >> (23 - bit)) & 1) ? 0xFFFFFF : 0;
        for (y = 16; y < 32; y++)
            for (x = bit * 16; x < bit * 16 + 16; x++) px[y * WIDTH + x] = v;
    }
    px[0] = (jint) (n & 0xFFFFFF);
    px[1] = (jint) (absolute & 0xFFFFFF);
}

static void tone(jbyte *out, long long n) {
    int i;
    for (i = 0; i < SAMPLES_PER_FRAME; i++) {
        long long s = (n * SAMPLES_PER_FRAME + i) % RATE; /* whole-Hz tones repeat every second */
        int l = (int) lrint(8000 * sin(2 * M_PI * 440.0 * s / RATE));
        int r = (int) lrint(8000 * sin(2 * M_PI * 660.0 * s / RATE));
        out[4 * i] = (jbyte) (l & 0xFF);
        out[4 * i + 1] = (jbyte) ((l >> 8) & 0xFF);
        out[4 * i + 2] = (jbyte) (r & 0xFF);
        out[4 * i + 3] = (jbyte) ((r >> 8) & 0xFF);
    }
}

/* ---- filling javax.media.Buffer ---- */

/* Calls a void method and tells whether it returned without an exception. */
#define VCALL(obj, m, ...) ((*env)->CallVoidMethod(env, obj, m, __VA_ARGS__), !(*env)->ExceptionCheck(env))

static void set_meta(JNIEnv *env, jobject buf, int length, long long n, int last) {
    jint flags = (*env)->CallIntMethod(env, buf, mGetFlags);
    if ((*env)->ExceptionCheck(env)) return;
    flags = (flags & ~(FLAG_EOM | FLAG_DISCARD)) | (last ? FLAG_EOM : 0);
    (void) (VCALL(buf, mSetOffset, 0) && VCALL(buf, mSetLength, length)
            && VCALL(buf, mSetTimeStamp, (jlong) (n * FRAME_NS)) && VCALL(buf, mSetDuration, (jlong) FRAME_NS)
            && VCALL(buf, mSetSequenceNumber, (jlong) n) && VCALL(buf, mSetFlags, flags));
}

/* Returns the buffer's data array if it is of the class and large enough, else a new one that is
 * set as the buffer's data. */
static jarray data_array(JNIEnv *env, jobject buf, jclass cls, int length) {
    jobject data = (*env)->CallObjectMethod(env, buf, mGetData);
    jarray arr;
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (data && (*env)->IsInstanceOf(env, data, cls)
        && (*env)->GetArrayLength(env, (jarray) data) >= length) return (jarray) data;
    if (data) (*env)->DeleteLocalRef(env, data);
    arr = cls == clsIntArray ? (jarray) (*env)->NewIntArray(env, length)
                             : (jarray) (*env)->NewByteArray(env, length);
    return (arr && VCALL(buf, mSetData, arr)) ? arr : NULL;
}

/* Fills one buffer with frame n of the video track (int[]) or the audio track (byte[]). */
static void fill(JNIEnv *env, jobject buf, const Proc *p, int video, long long n, int last) {
    int length = video ? WIDTH * HEIGHT : AUDIO_BYTES;
    jarray arr = data_array(env, buf, video ? clsIntArray : clsByteArray, length);
    void *data;
    if (!arr || (*env)->ExceptionCheck(env)) return;
    data = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    if (!data) return;
    if (video) draw_frame((jint *) data, n, p->startFrame + n);
    else tone((jbyte *) data, n);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, data, 0);
    (*env)->DeleteLocalRef(env, arr);
    set_meta(env, buf, length, n, last);
}

/* Slot order is [audio, video]; with a single slot it is video. Slots beyond are emptied. With
 * deliver 0 every slot gets length 0. */
static void fill_slots(JNIEnv *env, jobjectArray out, const Proc *p, int deliver, long long n, int last) {
    jsize i, len = (*env)->GetArrayLength(env, out);
    jsize audioSlot = len >= 2 ? 0 : -1, videoSlot = len >= 2 ? 1 : 0;
    for (i = 0; i < len && !(*env)->ExceptionCheck(env); i++) {
        jobject b = (*env)->GetObjectArrayElement(env, out, i);
        if (!b || (*env)->ExceptionCheck(env)) continue;
        if (deliver && (i == videoSlot || i == audioSlot)) fill(env, b, p, i == videoSlot, n, last);
        else (void) VCALL(b, mSetLength, 0);
        (*env)->DeleteLocalRef(env, b);
    }
}

/* Needs no instance state, so it works before open too. */
static void set_media_info(JNIEnv *env, jobject info) {
    static const jint channels[2] = {CHANNELS, 0}, rates[2] = {RATE, 0};
    jclass c = info ? (*env)->GetObjectClass(env, info) : NULL;
    jintArray ch = c ? (*env)->NewIntArray(env, 2) : NULL, sr = ch ? (*env)->NewIntArray(env, 2) : NULL;
    jmethodID m;
    if (!sr) return;
    (*env)->SetIntArrayRegion(env, ch, 0, 2, channels);
    (*env)->SetIntArrayRegion(env, sr, 0, 2, rates);
#define CALL(name, sig, ...) if (!(*env)->ExceptionCheck(env) && (m = (*env)->GetMethodID(env, c, name, sig))) \
        (*env)->CallVoidMethod(env, info, m, __VA_ARGS__)
    CALL("setVideoSize", "(II)V", WIDTH, HEIGHT);
    CALL("setVideoFps", "(I)V", FPS * 1000);
    CALL("setVideoIsDropFrame", "(Z)V", JNI_FALSE);
    CALL("setVideoSampleAspectRatio", "(II)V", 1, 1);
    CALL("setNumChannels", "([I)V", ch);
    CALL("setAudioSampleRates", "([I)V", sr);
#undef CALL
}

/* ---- JNI ---- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dratetro_streaming_media_content_NativeRtspProcessor_##name

JNI(jboolean, open)(JNIEnv *env, jobject self, jobject sd, jboolean tcp) {
#define OK !(*env)->ExceptionCheck(env)
    jclass c = sd ? (*env)->GetObjectClass(env, sd) : NULL;
    jmethodID mUrl = c ? (*env)->GetMethodID(env, c, "getUrl", "()Ljava/lang/String;") : NULL;
    jmethodID mStart = mUrl ? (*env)->GetMethodID(env, c, "getStartTime", "()J") : NULL;
    jmethodID mDuration = mStart ? (*env)->GetMethodID(env, c, "getDuration", "()J") : NULL;
    jstring jurl = mDuration ? (jstring) (*env)->CallObjectMethod(env, sd, mUrl) : NULL;
    long long start = jurl && OK ? (*env)->CallLongMethod(env, sd, mStart) : 0;
    long long duration = jurl && OK ? (*env)->CallLongMethod(env, sd, mDuration) : 0;
    const char *url = jurl && OK ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
    int ok, ready = 0;
    double pre;
    Proc *p;
#undef OK
    if (!url) { /* must not throw: a descriptor that cannot be read is "not ready" */
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    p = enter(env, self, &ok);
    if (ok && !p && (p = (Proc *) calloc(1, sizeof(Proc))) != NULL)
        (*env)->SetLongField(env, self, fidInstance, (jlong) (intptr_t) p);
    if (ok && p) {
        memset(p, 0, sizeof *p);
        p->startFrame = start < 0 ? 0 : (start + FRAME_NS / 2) / FRAME_NS;
        p->descFrames = duration < 0 ? 0 : (duration + 1000) / FRAME_NS; /* tolerates -1 ns rounding */
        p->ewc = is_capturing(url, &pre);
        if (p->ewc) p->captureStart = capture_start(url, pre);
        ready = !g_shutdown;
        if (ready && p->ewc) {
            long long need = (p->descFrames > 0 && p->descFrames < EWC_MIN_FRAMES) ? p->descFrames : EWC_MIN_FRAMES;
            ready = grown_frames(p) >= need;
        }
        p->open = ready;
    }
    if (ok) leave();
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNI(void, close)(JNIEnv *env, jobject self) {
    int ok;
    Proc *p = enter(env, self, &ok);
    if (!ok) return;
    if (p) {
        free(p);
        (*env)->SetLongField(env, self, fidInstance, (jlong) 0);
    }
    leave();
}

JNI(void, refresh)(JNIEnv *env, jobject self) { (void) env; (void) self; }

JNI(void, keepAlive)(JNIEnv *env, jobject self) { (void) env; (void) self; }

JNI(void, getTimeCodes)(JNIEnv *env, jobject self, jobjectArray starts, jobjectArray ends) {
    char s[32], e[32];
    jobjectArray arrays[2];
    int ok, k;
    jsize i;
    Proc *p = enter(env, self, &ok);
    if (!ok) return;
    format_tc(s, sizeof s, p && p->open ? p->startFrame : 0);
    format_tc(e, sizeof e, p && p->open ? p->startFrame + total_frames(p) : 0);
    arrays[0] = starts;
    arrays[1] = ends;
    for (k = 0; k < 2; k++) {
        jsize len = arrays[k] ? (*env)->GetArrayLength(env, arrays[k]) : 0;
        for (i = 0; i < len && !(*env)->ExceptionCheck(env); i++) {
            jstring str = (*env)->NewStringUTF(env, k == 0 ? s : e);
            if (!str) break;
            (*env)->SetObjectArrayElement(env, arrays[k], i, str);
            (*env)->DeleteLocalRef(env, str);
        }
    }
    leave();
}

JNI(jlong, getDurationInNanoseconds)(JNIEnv *env, jobject self) {
    int ok;
    jlong d;
    Proc *p = enter(env, self, &ok);
    if (!ok) return -1;
    d = (p && p->open) ? (jlong) (total_frames(p) * FRAME_NS) : -1;
    leave();
    return d;
}

JNI(void, readMediaInfo)(JNIEnv *env, jobject self, jobject info) { (void) self; set_media_info(env, info); }

JNI(void, getStreamMetadata)(JNIEnv *env, jobject self, jobject info) { (void) self; set_media_info(env, info); }

JNI(void, seek)(JNIEnv *env, jobject self, jlong t) {
    int ok;
    Proc *p = enter(env, self, &ok);
    if (!ok) return;
    if (p) {
        p->nextFrame = p->anchorFrame = t <= 0 ? 0 : (t + 1000) / FRAME_NS;
        p->anchorTime = now_s();
        p->delivering = 1;
    }
    leave();
}

JNI(void, play)(JNIEnv *env, jobject self) {
    int ok;
    Proc *p = enter(env, self, &ok);
    if (!ok) return;
    if (p && !p->delivering) {
        p->anchorFrame = p->nextFrame;
        p->anchorTime = now_s();
        p->delivering = 1;
    }
    leave();
}

JNI(void, pause)(JNIEnv *env, jobject self) {
    int ok;
    Proc *p = enter(env, self, &ok);
    if (!ok) return;
    if (p) p->delivering = 0;
    leave();
}

JNI(jint, getVideoTrackCount)(JNIEnv *env, jobject self) { (void) env; (void) self; return 1; }

JNI(jint, getAudioTrackCount)(JNIEnv *env, jobject self) { (void) env; (void) self; return 1; }

JNI(jint, getDecodedBuffers)(JNIEnv *env, jobject self, jobjectArray out, jint ignored) {
    int ok, deliver = 0, last = 0;
    jint rc = 0;
    long long n = 0;
    Proc *p = enter(env, self, &ok);
    (void) ignored;
    if (!ok) return 1;
    if (!out) {
        leave();
        return 1;
    }
    if (!p || !p->open || g_shutdown) {
        rc = 1; /* nothing, retry */
    } else if (p->delivering) {
        long long total = total_frames(p);
        long long due = BURST + (long long) ((now_s() - p->anchorTime) * FPS);
        if (p->nextFrame < total && p->nextFrame - p->anchorFrame < due) {
            deliver = 1;
            n = p->nextFrame++;
            last = n == total - 1 && is_final(p, total);
        }
    }
    fill_slots(env, out, p, deliver, n, last);
    leave();
    return rc;
}

JNI(jboolean, isDirectStreaming)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }

JNI(jboolean, isEwcCapable)(JNIEnv *env, jobject self) {
    int ok;
    jboolean r;
    Proc *p = enter(env, self, &ok);
    if (!ok) return JNI_FALSE;
    r = (p && p->ewc) ? JNI_TRUE : JNI_FALSE;
    leave();
    return r;
}

JNI(void, createNativeLogger)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }

JNI(void, destroyNativeLogger)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }

JNI(void, shutdownAllInstances)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    g_shutdown = 1;
    pthread_mutex_unlock(&g_lock);
}
