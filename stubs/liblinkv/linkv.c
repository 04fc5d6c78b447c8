/*
 * Stand-in for liblinkv, the native engine of the LinkV RTC SDK, behind LVJNIBridge's native methods.
 * It answers as the engine does for a client alone in a room, with no network and no codec:
 * auth succeeds, entering a room succeeds and reports the users in the room, publishing and playing
 * report their state, exit reports its end, captured frames are accepted.
 * The users in the room are the ids that the system property "linkv.peers" names, or else the
 * environment variable LINKV_PEERS, comma separated, read at each enter (none by default). While the
 * client plays one of them, each I420 frame that the client captures is handed back as that user's
 * display frame, so the remote path runs on the client's own input.
 * The peers' video can be given instead: the system property "linkv.peerVideo", or else the environment
 * variable LINKV_PEER_VIDEO, read at each enter, as WIDTHxHEIGHT:PATH, PATH a raw I420 file of whole
 * frames. While the client plays a peer, a thread of its own sends the file's frames as that peer's
 * display frames at 15 fps, from half a second after the play starts; after the last frame the peer
 * leaves the room.
 * Other callbacks run on the thread of the call that causes them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_lanvitor_rtc_internal_jnibridge_LVJNIBridge_##name
#define MAX_PEERS 16
#define ID_LEN 128
#define PATH_LEN 1024
#define PEER_FPS 15
/* A peer's first frame comes this long after the play starts (connecting, waiting for a key frame). */
#define FIRST_FRAME_MS 500

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass bridge_class;   /* LVJNIBridge, for the static callbacks */
static jclass frame_class;    /* VideoFrame and JavaI420Buffer, found through the bridge's class loader */
static jclass i420_class;
static jobject weak_bridge;   /* the WeakReference of NCMRtcSetup, first argument of every callback */
static int in_room;
static char room_id[ID_LEN];
static char peers[MAX_PEERS][ID_LEN];
static int playing[MAX_PEERS];
static int peer_count;
static unsigned long sender[MAX_PEERS];  /* the number of the thread that sends a peer's video */
static unsigned long next_sender;
static char video_path[PATH_LEN];         /* the peer-video setting; empty when not given */
static int video_width, video_height;

struct peer_video {
    int index;
    unsigned long number;
    char id[ID_LEN];
    char path[PATH_LEN];
    int width, height;
};

static void copy_string(JNIEnv *env, jstring s, char *out) {
    out[0] = 0;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    strncpy(out, chars, ID_LEN - 1);
    out[ID_LEN - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Calls a static void callback of LVJNIBridge; an exception thrown by Java is printed and cleared,
 * as on the engine's own threads. */
static void callback(JNIEnv *env, const char *name, const char *sig, ...) {
    if (bridge_class == NULL || weak_bridge == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, bridge_class, name, sig);
    if (method != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, bridge_class, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

/* Reads a setting: the system property, or else the environment variable; "" when neither is given. */
static void read_setting(JNIEnv *env, const char *property, const char *variable, char *out, size_t size) {
    out[0] = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                       "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get_property,
                                                             (*env)->NewStringUTF(env, property));
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(out, chars, size - 1);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    } else if (getenv(variable) != NULL) {
        strncpy(out, getenv(variable), size - 1);
    }
    out[size - 1] = 0;
}

/* Reads the peer setting (the ids other than the client's own) and the peer-video setting. */
static void read_peers(JNIEnv *env, const char *own_id) {
    char setting[MAX_PEERS * ID_LEN];
    char video[PATH_LEN + 32];
    read_setting(env, "linkv.peers", "LINKV_PEERS", setting, sizeof(setting));
    read_setting(env, "linkv.peerVideo", "LINKV_PEER_VIDEO", video, sizeof(video));
    video_path[0] = 0;
    if (sscanf(video, "%dx%d:%1023[^\n]", &video_width, &video_height, video_path) != 3
        || video_width <= 0 || video_height <= 0) {
        video_path[0] = 0;
    }
    peer_count = 0;
    for (char *save, *id = strtok_r(setting, ", ", &save); id != NULL && peer_count < MAX_PEERS;
         id = strtok_r(NULL, ", ", &save)) {
        if (strcmp(id, own_id) == 0) continue;
        strncpy(peers[peer_count], id, ID_LEN - 1);
        peers[peer_count][ID_LEN - 1] = 0;
        playing[peer_count++] = 0;
    }
}

static int find_peer(const char *id) {
    for (int i = 0; i < peer_count; i++) {
        if (strcmp(peers[i], id) == 0) return i;
    }
    return -1;
}

/* Under the lock: whether the thread is still the one that sends this peer's video. */
static int sending(const struct peer_video *video) {
    return in_room && video->index < peer_count && playing[video->index] && sender[video->index] == video->number;
}

/* Sends the file's frames as the peer's display frames, then the peer leaves the room. It stops
 * without leaving when the client stops playing the peer or exits the room. */
static void *send_peer_video(void *arg) {
    struct peer_video *video = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    size_t size_y = (size_t) video->width * video->height, size_c = size_y / 4;
    unsigned char *data = malloc(size_y + 2 * size_c);
    FILE *file = fopen(video->path, "rb");
    jmethodID allocate = (*env)->GetStaticMethodID(env, i420_class, "allocate",
                                                   "(II)Lcom/lanvitor/rtc/internal/src/JavaI420Buffer;");
    const char *plane_names[] = {"getDataY", "getDataU", "getDataV"};
    jmethodID planes[3];
    for (int i = 0; i < 3; i++) {
        planes[i] = (*env)->GetMethodID(env, i420_class, plane_names[i], "()Ljava/nio/ByteBuffer;");
    }
    jmethodID frame_init = (*env)->GetMethodID(env, frame_class, "<init>",
                                               "(Lcom/lanvitor/rtc/internal/src/VideoFrame$Buffer;IJ)V");
    jmethodID display = (*env)->GetStaticMethodID(env, bridge_class, "onDisplayFrameMethodFromNative",
            "(Ljava/lang/Object;Lcom/lanvitor/rtc/internal/src/VideoFrame;Ljava/lang/String;Ljava/lang/String;)J");
    struct timespec period = {0, 1000000000L / PEER_FPS}, first = {0, FIRST_FRAME_MS * 1000000L};
    int ended = 1;
    if (file == NULL) perror(video->path);
    nanosleep(&first, NULL);
    /* Each frame comes a frame period after the one before it. */
    while (file != NULL && fread(data, 1, size_y + 2 * size_c, file) == size_y + 2 * size_c) {
        nanosleep(&period, NULL);
        (*env)->PushLocalFrame(env, 16);
        pthread_mutex_lock(&lock);
        jobject bridge = sending(video) ? (*env)->NewLocalRef(env, weak_bridge) : NULL;
        pthread_mutex_unlock(&lock);
        if (bridge == NULL) {
            (*env)->PopLocalFrame(env, NULL);
            ended = 0;
            break;
        }
        jobject buffer = (*env)->CallStaticObjectMethod(env, i420_class, allocate, video->width, video->height);
        for (int i = 0; i < 3; i++) {
            void *plane = (*env)->GetDirectBufferAddress(env, (*env)->CallObjectMethod(env, buffer, planes[i]));
            memcpy(plane, data + (i == 0 ? 0 : size_y + (i - 1) * size_c), i == 0 ? size_y : size_c);
        }
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        jobject frame = (*env)->NewObject(env, frame_class, frame_init, buffer, 0,
                                          (jlong) now.tv_sec * 1000000000L + now.tv_nsec);
        (*env)->CallStaticLongMethod(env, bridge_class, display, bridge, frame,
                                     (*env)->NewStringUTF(env, video->id), (*env)->NewStringUTF(env, ""));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    if (ended) {
        /* The peer hangs up. */
        pthread_mutex_lock(&lock);
        jobject bridge = sending(video) ? (*env)->NewLocalRef(env, weak_bridge) : NULL;
        if (bridge != NULL) {
            playing[video->index] = 0;
            peers[video->index][0] = 0;
        }
        pthread_mutex_unlock(&lock);
        if (bridge != NULL) {
            callback(env, "onRemoveRemoterMethodNative", "(Ljava/lang/Object;Ljava/lang/String;)V", bridge,
                     (*env)->NewStringUTF(env, video->id));
        }
    }
    if (file != NULL) fclose(file);
    free(data);
    free(video);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL FN(NCMRtcInit)(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &vm);
    bridge_class = (*env)->NewGlobalRef(env, cls);
    frame_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/lanvitor/rtc/internal/src/VideoFrame"));
    i420_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/lanvitor/rtc/internal/src/JavaI420Buffer"));
}

JNIEXPORT jint JNICALL FN(NCMRtcGetSDKVersion)(JNIEnv *env, jclass cls) { return 1; }

JNIEXPORT jstring JNICALL FN(NCMRtcGetVersionName)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0.0-standin");
}

JNIEXPORT jstring JNICALL FN(NCMRtcGetBuildVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, __DATE__);
}

JNIEXPORT void JNICALL FN(NCMRtcUseTestEnv)(JNIEnv *env, jclass cls, jboolean on) {}

JNIEXPORT void JNICALL FN(NCMRtcUseInternationalEnv)(JNIEnv *env, jclass cls, jboolean on) {}

JNIEXPORT void JNICALL FN(NCMRtcSetup)(JNIEnv *env, jobject thiz, jobject weak, jobject context) {
    pthread_mutex_lock(&lock);
    if (weak_bridge != NULL) (*env)->DeleteGlobalRef(env, weak_bridge);
    weak_bridge = (*env)->NewGlobalRef(env, weak);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(NCMRtcFinalize)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (weak_bridge != NULL) (*env)->DeleteGlobalRef(env, weak_bridge);
    weak_bridge = NULL;
    in_room = 0;
    peer_count = 0;
    pthread_mutex_unlock(&lock);
}

/* No server to ask: a lone client is always authorised. */
JNIEXPORT jint JNICALL FN(NCMRtcAuth)(JNIEnv *env, jobject thiz, jstring app_id, jstring app_sign, jstring info) {
    return 0;
}

JNIEXPORT jint JNICALL FN(NCMRtcEnterRoom)(JNIEnv *env, jobject thiz, jstring user_id, jboolean host,
                                           jstring room, jboolean audio_only, jint encoder, jint decoder,
                                           jint signal_timeout, jint media_timeout, jobject audio_config) {
    if (user_id == NULL || room == NULL) return -1;
    char own_id[ID_LEN];
    copy_string(env, user_id, own_id);
    pthread_mutex_lock(&lock);
    copy_string(env, room, room_id);
    in_room = 1;
    read_peers(env, own_id);
    pthread_mutex_unlock(&lock);

    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jobject users = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z");
    jclass user_class = (*env)->FindClass(env, "com/lanvitor/rtc/entity/LVUser");
    jmethodID user_init = (*env)->GetMethodID(env, user_class, "<init>", "()V");
    jfieldID user_id_field = (*env)->GetFieldID(env, user_class, "userId", "Ljava/lang/String;");
    for (int i = 0; i < peer_count; i++) {
        jobject user = (*env)->NewObject(env, user_class, user_init);
        (*env)->SetObjectField(env, user, user_id_field, (*env)->NewStringUTF(env, peers[i]));
        (*env)->CallBooleanMethod(env, users, add, user);
    }
    callback(env, "onEnterRoomCompleteNative", "(Ljava/lang/Object;ILjava/lang/Object;)V", weak_bridge, 0, users);
    return 0;
}

JNIEXPORT jint JNICALL FN(NCMRtcExitRoom)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int was_in_room = in_room;
    in_room = 0;
    peer_count = 0;
    pthread_mutex_unlock(&lock);
    if (was_in_room) callback(env, "onExitRoomCompleteNative", "(Ljava/lang/Object;)V", weak_bridge);
    return 0;
}

JNIEXPORT void JNICALL FN(NCMRtcStartPublishing)(JNIEnv *env, jobject thiz) {
    if (!in_room) return;
    callback(env, "onPublishStateUpdateNative", "(Ljava/lang/Object;Ljava/lang/String;I)V", weak_bridge,
             (*env)->NewStringUTF(env, room_id), 0);
}

JNIEXPORT void JNICALL FN(NCMRtcStopPublishing)(JNIEnv *env, jobject thiz) {}

/* State 0: the user is in the room and plays; 1: no such user in the room. */
JNIEXPORT void JNICALL FN(NCMRtcStartPlayingStream)(JNIEnv *env, jobject thiz, jstring stream_id) {
    char id[ID_LEN];
    copy_string(env, stream_id, id);
    pthread_mutex_lock(&lock);
    int index = find_peer(id);
    struct peer_video *video = NULL;
    if (index >= 0) {
        playing[index] = 1;
        sender[index] = ++next_sender;
        if (video_path[0]) {
            video = malloc(sizeof(struct peer_video));
            video->index = index;
            video->number = sender[index];
            strcpy(video->id, id);
            strcpy(video->path, video_path);
            video->width = video_width;
            video->height = video_height;
        }
    }
    pthread_mutex_unlock(&lock);
    if (video != NULL) {
        pthread_t thread;
        pthread_create(&thread, NULL, send_peer_video, video);
        pthread_detach(thread);
    }
    callback(env, "onPlayStateUpdateNative", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V",
             weak_bridge, stream_id, stream_id, index >= 0 ? 0 : 1);
}

JNIEXPORT void JNICALL FN(NCMRtcStopPlayingStream)(JNIEnv *env, jobject thiz, jstring stream_id) {
    char id[ID_LEN];
    copy_string(env, stream_id, id);
    pthread_mutex_lock(&lock);
    int index = find_peer(id);
    if (index >= 0) playing[index] = 0;
    pthread_mutex_unlock(&lock);
}

/* Accepts the frame and, without the peer-video setting, hands it back as the display frame of every
 * user being played. */
JNIEXPORT jint JNICALL FN(NCMRtcOnI420FrameCaptured)(JNIEnv *env, jobject thiz, jint rotation, jlong ts,
                                                     jobject buffer, jstring side_info) {
    char targets[MAX_PEERS][ID_LEN];
    int count = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; in_room && !video_path[0] && i < peer_count; i++) {
        if (playing[i]) strcpy(targets[count++], peers[i]);
    }
    pthread_mutex_unlock(&lock);
    if (count == 0 || buffer == NULL) return 0;
    jclass buffer_class = (*env)->GetObjectClass(env, buffer);
    jmethodID retain = (*env)->GetMethodID(env, buffer_class, "retain", "()V");
    jmethodID frame_init = (*env)->GetMethodID(env, frame_class, "<init>",
                                               "(Lcom/lanvitor/rtc/internal/src/VideoFrame$Buffer;IJ)V");
    jmethodID display = (*env)->GetStaticMethodID(env, bridge_class, "onDisplayFrameMethodFromNative",
            "(Ljava/lang/Object;Lcom/lanvitor/rtc/internal/src/VideoFrame;Ljava/lang/String;Ljava/lang/String;)J");
    for (int i = 0; i < count; i++) {
        /* The frame holds a reference of its own, released by the display callback. */
        (*env)->CallVoidMethod(env, buffer, retain);
        jobject frame = (*env)->NewObject(env, frame_class, frame_init, buffer, rotation, ts);
        (*env)->CallStaticLongMethod(env, bridge_class, display, weak_bridge, frame,
                                     (*env)->NewStringUTF(env, targets[i]), side_info);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, frame);
    }
    return 0;
}

/* A texture cannot be read without its GL context, so it is accepted and not handed back. */
JNIEXPORT jint JNICALL FN(NCMRtcOnTextureFrameCaptured)(JNIEnv *env, jobject thiz, jint rotation, jlong ts,
                                                        jobject buffer, jstring side_info) {
    return 0;
}

JNIEXPORT void JNICALL FN(NCMRtcMixStream)(JNIEnv *env, jobject thiz, jobject config) {
    callback(env, "onMixerResultMethodNative", "(Ljava/lang/Object;Z)V", weak_bridge, (jboolean) in_room);
}

JNIEXPORT void JNICALL FN(NCMStopMixStream)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jint JNICALL FN(NCMRtcPushExternalAudioBuffer)(JNIEnv *env, jobject thiz, jbyteArray data) { return 0; }

JNIEXPORT void JNICALL FN(NCMRtcSetAudioVolumeCallback)(JNIEnv *env, jobject thiz, jboolean on, jint cycle) {}

JNIEXPORT void JNICALL FN(NCMRtcSetAudioOutPutMute)(JNIEnv *env, jobject thiz, jboolean mute) {}

JNIEXPORT void JNICALL FN(NCMRtcSetAVConfig)(JNIEnv *env, jobject thiz, jobject config) {}

JNIEXPORT void JNICALL FN(NCMRtcSetPublishQualityMonitorCycle)(JNIEnv *env, jobject thiz, jint cycle) {}

JNIEXPORT void JNICALL FN(NCMRtcSetPlayQualityMonitorCycle)(JNIEnv *env, jobject thiz, jint cycle) {}

JNIEXPORT void JNICALL FN(NCMSetPlayVolume)(JNIEnv *env, jobject thiz, jstring stream_id, jint volume) {}

JNIEXPORT void JNICALL FN(NCMRtcSetIpInfo)(JNIEnv *env, jobject thiz, jstring json) {}

JNIEXPORT void JNICALL FN(NCMAuthCostMs)(JNIEnv *env, jobject thiz, jint ms) {}

JNIEXPORT void JNICALL FN(NCMNetTypeChanged)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL FN(NCMRtcSetNetStateUpdate)(JNIEnv *env, jobject thiz, jboolean state) {}

JNIEXPORT void JNICALL FN(NCMRtcSetCMRtcLogLevel)(JNIEnv *env, jobject thiz, jint level, jstring dir) {}

JNIEXPORT void JNICALL FN(NCMEnableSoftwareAec)(JNIEnv *env, jobject thiz, jboolean on) {}

JNIEXPORT void JNICALL FN(NCMEnableSoftwareNS)(JNIEnv *env, jobject thiz, jboolean on) {}

JNIEXPORT void JNICALL FN(NCMSetAudioModel)(JNIEnv *env, jobject thiz, jint model) {}

JNIEXPORT void JNICALL FN(NCMRtcLinkRoom)(JNIEnv *env, jobject thiz, jstring room) {}

JNIEXPORT void JNICALL FN(NCMRtcUnLinkRoom)(JNIEnv *env, jobject thiz, jstring room) {}

JNIEXPORT void JNICALL FN(NCMRtcSetAudioRecordEnable)(JNIEnv *env, jobject thiz, jint flags) {}

JNIEXPORT jint JNICALL FN(NCMRtcInitAudioMixingCache)(JNIEnv *env, jobject thiz, jobject decoder, jint channels,
                                                      jint sample_rate, jboolean replace) { return 0; }

JNIEXPORT void JNICALL FN(NCMRtcCacheAudioMixingData)(JNIEnv *env, jobject thiz, jobject data, jint volume) {}

JNIEXPORT void JNICALL FN(NCMRtcStopAudioMixing)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jint JNICALL FN(NCMRtcGetSoundLevelByUserId)(JNIEnv *env, jobject thiz, jstring user_id) { return 0; }
