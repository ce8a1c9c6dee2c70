/*
 * h264rtp: the H.264 RTP depacketizer behind H264VideoRenderer (RFC 6184: single NAL unit, STAP-A, FU-A).
 * NativeInput takes one interleaved frame ('$', channel, 16-bit length, RTP packet) or a bare RTP packet and
 * collects its NAL units, each behind an Annex-B start code, into the access unit of its RTP timestamp. An access
 * unit is complete on its marker bit, or when a packet of another timestamp arrives. NativeOutputSize and
 * NativeOutput hand out complete access units in order, with their timestamps in microseconds (90 kHz clock).
 * A fragmented NAL unit that loses a packet (a gap in the sequence numbers) is dropped whole.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STREAMS 8
#define MAX_QUEUED 32

typedef struct {
    unsigned char *data;
    int size, capacity;
    long long timestamp;
} Unit;

typedef struct {
    jweak owner;
    Unit current;        /* the access unit being collected */
    Unit fragment;       /* an FU-A NAL unit being collected */
    int in_fragment;
    int have_seq;
    unsigned short last_seq;
    Unit queue[MAX_QUEUED];
    int head, count;
} Stream;

static Stream streams[MAX_STREAMS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const unsigned char start_code[4] = {0, 0, 0, 1};

static void append(Unit *u, const unsigned char *data, int size) {
    if (u->size + size > u->capacity) {
        u->capacity = (u->size + size) * 2;
        u->data = realloc(u->data, u->capacity);
    }
    memcpy(u->data + u->size, data, size);
    u->size += size;
}

static void append_nal(Unit *u, const unsigned char *nal, int size) {
    append(u, start_code, 4);
    append(u, nal, size);
}

/* Moves the current access unit, if any, to the end of the queue (the oldest is dropped when it is full). */
static void finish_unit(Stream *s) {
    if (s->current.size == 0) {
        return;
    }
    if (s->count == MAX_QUEUED) {
        s->queue[s->head].size = 0;
        s->head = (s->head + 1) % MAX_QUEUED;
        s->count--;
    }
    Unit *slot = &s->queue[(s->head + s->count) % MAX_QUEUED];
    Unit spare = *slot;
    *slot = s->current;
    s->current = spare;
    s->current.size = 0;
    s->count++;
}

static void free_stream(Stream *s, JNIEnv *env) {
    free(s->current.data);
    free(s->fragment.data);
    for (int i = 0; i < MAX_QUEUED; i++) {
        free(s->queue[i].data);
    }
    if (s->owner != NULL) {
        (*env)->DeleteWeakGlobalRef(env, s->owner);
    }
    memset(s, 0, sizeof(*s));
}

/* The stream of this renderer; with create, a new one in a free slot. Call with the lock held. */
static Stream *find_stream(JNIEnv *env, jobject self, int create) {
    for (int i = 0; i < MAX_STREAMS; i++) {
        if (streams[i].owner != NULL && (*env)->IsSameObject(env, streams[i].owner, self)) {
            return &streams[i];
        }
    }
    for (int i = 0; create && i < MAX_STREAMS; i++) {
        if (streams[i].owner == NULL || (*env)->IsSameObject(env, streams[i].owner, NULL)) {
            free_stream(&streams[i], env);
            streams[i].owner = (*env)->NewWeakGlobalRef(env, self);
            return &streams[i];
        }
    }
    return NULL;
}

static void depacketize(Stream *s, const unsigned char *p, int size) {
    if (size >= 4 && p[0] == '$') {
        int length = (p[2] << 8) | p[3];
        p += 4;
        size = length < size - 4 ? length : size - 4;
    }
    if (size < 12 || (p[0] >> 6) != 2) {
        return;
    }
    int marker = p[1] & 0x80;
    unsigned short seq = (unsigned short) ((p[2] << 8) | p[3]);
    long long timestamp = ((unsigned long) p[4] << 24 | p[5] << 16 | p[6] << 8 | p[7]) * 100LL / 9;
    int offset = 12 + 4 * (p[0] & 0x0f);
    if ((p[0] & 0x10) && offset + 4 <= size) {
        offset += 4 + 4 * ((p[offset + 2] << 8) | p[offset + 3]);
    }
    if ((p[0] & 0x20) && size > offset) {
        size -= p[size - 1];
    }
    int lost = s->have_seq && seq != (unsigned short) (s->last_seq + 1);
    s->have_seq = 1;
    s->last_seq = seq;
    if (offset >= size) {
        return;
    }
    if (s->current.size > 0 && s->current.timestamp != timestamp) {
        finish_unit(s);
    }
    s->current.timestamp = timestamp;

    const unsigned char *payload = p + offset;
    int length = size - offset;
    int type = payload[0] & 0x1f;
    if (type >= 1 && type <= 23) {
        append_nal(&s->current, payload, length);
    } else if (type == 24) {
        for (int i = 1; i + 2 <= length; ) {
            int nal = (payload[i] << 8) | payload[i + 1];
            i += 2;
            if (nal == 0 || i + nal > length) {
                break;
            }
            append_nal(&s->current, payload + i, nal);
            i += nal;
        }
    } else if (type == 28 && length > 2) {
        int start = payload[1] & 0x80, end = payload[1] & 0x40;
        if (start) {
            unsigned char header = (payload[0] & 0xe0) | (payload[1] & 0x1f);
            s->fragment.size = 0;
            append(&s->fragment, &header, 1);
            s->in_fragment = 1;
        } else if (lost) {
            s->in_fragment = 0;
        }
        if (s->in_fragment) {
            append(&s->fragment, payload + 2, length - 2);
            if (end) {
                append_nal(&s->current, s->fragment.data, s->fragment.size);
                s->in_fragment = 0;
            }
        }
    }
    if (marker) {
        finish_unit(s);
    }
}

#define RENDERER(name) Java_com_elnotra_module_vpm_mediaplayer_video_h264_H264VideoRenderer_##name

JNIEXPORT void JNICALL RENDERER(NativeOpen)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(env, self, 1);
    if (s != NULL) {
        jweak owner = s->owner;
        s->owner = NULL;
        free_stream(s, env);
        s->owner = owner;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL RENDERER(NativeInput)(JNIEnv *env, jobject self, jbyteArray in, jint size) {
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(env, self, 1);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    if (s != NULL && bytes != NULL) {
        depacketize(s, (const unsigned char *) bytes, size);
    }
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL RENDERER(NativeOutputSize)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(env, self, 0);
    jint size = s != NULL && s->count > 0 ? s->queue[s->head].size : 0;
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jlong JNICALL RENDERER(NativeOutput)(JNIEnv *env, jobject self, jbyteArray out) {
    jlong timestamp = 0;
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(env, self, 0);
    if (s != NULL && s->count > 0) {
        Unit *u = &s->queue[s->head];
        jsize room = (*env)->GetArrayLength(env, out);
        (*env)->SetByteArrayRegion(env, out, 0, u->size < room ? u->size : room, (const jbyte *) u->data);
        timestamp = u->timestamp;
        u->size = 0;
        s->head = (s->head + 1) % MAX_QUEUED;
        s->count--;
    }
    pthread_mutex_unlock(&lock);
    return timestamp;
}

JNIEXPORT void JNICALL RENDERER(NativeClose)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Stream *s = find_stream(env, self, 0);
    if (s != NULL) {
        free_stream(s, env);
    }
    pthread_mutex_unlock(&lock);
}
