/*
 * Stand-in for the game's native library (libNativeEventHandler), which the Unity side provides.
 * Each native method of the project prints one line, Name(arg, arg), through Java's System.out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void println(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
        "println", "(Ljava/lang/String;)V"), line);
}

/* argc strings from args are printed as name(a, b); a null string prints as null. */
static void report(JNIEnv *env, const char *name, int argc, jstring *args) {
    const char *texts[2];
    size_t size = strlen(name) + 8;
    for (int i = 0; i < argc; i++) {
        texts[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "null";
        size += strlen(texts[i]) + 2;
    }
    char *line = malloc(size);
    strcpy(line, name);
    strcat(line, "(");
    for (int i = 0; i < argc; i++) {
        if (i > 0) strcat(line, ", ");
        strcat(line, texts[i]);
        if (args[i]) (*env)->ReleaseStringUTFChars(env, args[i], texts[i]);
    }
    strcat(line, ")");
    println(env, line);
    free(line);
}

#define NO_ARG(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jobject self) { report(env, #name, 0, NULL); }
#define ONE_ARG(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jobject self, jstring a) { report(env, #name, 1, &a); }
#define TWO_ARGS(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass cls_, jstring a, jstring b) { \
        jstring args[2] = {a, b}; report(env, #name, 2, args); }

#define MAIN com_evvavio_plotagonactivities_EvvavioMainActivityWrapper
#define EXPAND(macro, cls, name) macro(cls, name)

EXPAND(ONE_ARG, MAIN, UnityStartCallback)
EXPAND(ONE_ARG, MAIN, OnResolvedCallback)
EXPAND(ONE_ARG, MAIN, OnOpenDeepLinkCallback)
EXPAND(NO_ARG, MAIN, BackButtonCallback)
EXPAND(NO_ARG, MAIN, EnteredBackgroundCallback)
EXPAND(NO_ARG, MAIN, EnteredForegroundCallback)
EXPAND(NO_ARG, MAIN, MemoryCallback)
ONE_ARG(com_evvavio_firebasemessaging_EvvavioFirebaseMessagingService, deviceTokenChangedCallback)
ONE_ARG(com_evvavio_googleintegration_sso_GoogleAuth, onLoginCompletedCallback)
TWO_ARGS(com_evvavio_googleintegration_drive_DrivePlugin, onGoogleDriveRequestCallback)
TWO_ARGS(com_evvavio_googleintegration_drive_DrivePlugin, onGoogleDriveDownloadCallback)
