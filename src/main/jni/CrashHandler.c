/* Native crash capture for com.lk.sdk.exception.CrashHandler: on a fatal signal it calls
 * CrashHandler.onNativeCrashed(), then lets the signal take its usual course. */
#include <jni.h>
#include <signal.h>
#include <string.h>

static JavaVM *g_vm;
static jclass g_crashHandler;
static const int g_signals[] = {SIGILL, SIGABRT, SIGBUS, SIGFPE, SIGSEGV};
#define SIGNAL_COUNT (sizeof(g_signals) / sizeof(g_signals[0]))
static struct sigaction g_oldActions[SIGNAL_COUNT];
static int g_installed;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/lk/sdk/exception/CrashHandler");
    if (cls == NULL) {
        return JNI_ERR;
    }
    g_crashHandler = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_6;
}

static void onSignal(int sig, siginfo_t *info, void *context) {
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) == JNI_OK) {
        jmethodID method = (*env)->GetStaticMethodID(env, g_crashHandler, "onNativeCrashed", "()V");
        if (method != NULL) {
            (*env)->CallStaticVoidMethod(env, g_crashHandler, method);
        }
    }
    for (unsigned i = 0; i < SIGNAL_COUNT; i++) {
        if (g_signals[i] == sig) {
            sigaction(sig, &g_oldActions[i], NULL);
        }
    }
    raise(sig);
}

JNIEXPORT void JNICALL Java_com_lk_sdk_exception_CrashHandler_jniInit(JNIEnv *env, jobject thiz) {
    struct sigaction action;
    if (g_installed) {
        return; /* a second init would keep our own handler as the one to restore */
    }
    g_installed = 1;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = onSignal;
    action.sa_flags = SA_SIGINFO;
    for (unsigned i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(g_signals[i], &action, &g_oldActions[i]);
    }
}
