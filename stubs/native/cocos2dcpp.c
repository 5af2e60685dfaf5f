/*
 * Stand-in for the native game library libcocos2dcpp.so (the game's C++ side is not rebuilt).
 * It holds every native method of the project's Java code. Each prints one line with its class,
 * method and arguments to stdout, and appends the same line to the file named by the environment
 * variable COCOS2DCPP_CALLS when it is set, so that a run shows what the game would receive.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define S(x) const char *c_##x = x ? (*env)->GetStringUTFChars(env, x, NULL) : "null"
#define R(x) if (x) (*env)->ReleaseStringUTFChars(env, x, c_##x)
#define B(x) ((x) ? "true" : "false")

static void emit(const char *fmt, ...)
{
    char line[65536];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    printf("%s\n", line);
    fflush(stdout);
    const char *path = getenv("COCOS2DCPP_CALLS");
    if (path && *path) {
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
}

/* com.belvatro.MzSdk.SdgMzSdkHelper */
#define MZ(name) JNIEXPORT void JNICALL Java_com_belvatro_MzSdk_SdgMzSdkHelper_##name

MZ(onLoginCallBack)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg)
{ S(msg); emit("SdgMzSdkHelper.onLoginCallBack(%s, %d, %s)", B(ok), code, c_msg); R(msg); }

MZ(onLogoutCallBack)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg)
{ S(msg); emit("SdgMzSdkHelper.onLogoutCallBack(%s, %d, %s)", B(ok), code, c_msg); R(msg); }

MZ(onPayedCallBack)(JNIEnv *env, jobject self, jboolean ok, jint code, jstring msg)
{ S(msg); emit("SdgMzSdkHelper.onPayedCallBack(%s, %d, %s)", B(ok), code, c_msg); R(msg); }

MZ(onInitCallBack)(JNIEnv *env, jobject self)
{ emit("SdgMzSdkHelper.onInitCallBack()"); }

MZ(onCheckUserAgeCallBack)(JNIEnv *env, jobject self, jboolean ok, jint age)
{ emit("SdgMzSdkHelper.onCheckUserAgeCallBack(%s, %d)", B(ok), age); }

MZ(onSwitchAccountCallBack)(JNIEnv *env, jobject self, jstring data)
{ S(data); emit("SdgMzSdkHelper.onSwitchAccountCallBack(%s)", c_data); R(data); }

/* com.belvatro.GHomeHelper */
#define GH(name) JNIEXPORT void JNICALL Java_com_belvatro_GHomeHelper_##name

GH(onInitCallBack)(JNIEnv *env, jobject self, jint code, jstring msg)
{ S(msg); emit("GHomeHelper.onInitCallBack(%d, %s)", code, c_msg); R(msg); }

GH(onGetTicket)(JNIEnv *env, jobject self, jint code, jstring msg, jstring ticket)
{ S(msg); S(ticket); emit("GHomeHelper.onGetTicket(%d, %s, %s)", code, c_msg, c_ticket); R(msg); R(ticket); }

GH(onAccountChange)(JNIEnv *env, jobject self, jint code, jstring msg, jstring ticket, jstring user)
{ S(msg); S(ticket); S(user); emit("GHomeHelper.onAccountChange(%d, %s, %s, %s)", code, c_msg, c_ticket, c_user); R(msg); R(ticket); R(user); }

GH(onLogined)(JNIEnv *env, jobject self, jint code, jstring msg, jstring ticket, jstring user)
{ S(msg); S(ticket); S(user); emit("GHomeHelper.onLogined(%d, %s, %s, %s)", code, c_msg, c_ticket, c_user); R(msg); R(ticket); R(user); }

GH(onLogouted)(JNIEnv *env, jobject self, jint code, jstring msg)
{ S(msg); emit("GHomeHelper.onLogouted(%d, %s)", code, c_msg); R(msg); }

GH(onPayed)(JNIEnv *env, jobject self, jint code, jstring msg, jstring info)
{ S(msg); S(info); emit("GHomeHelper.onPayed(%d, %s, %s)", code, c_msg, c_info); R(msg); R(info); }

GH(forceLogout)(JNIEnv *env, jobject self)
{ emit("GHomeHelper.forceLogout()"); }

/* com.belvatro.nornetia.gameplus.sdgUpgradeCocos2dCallback */
#define UP(name) JNIEXPORT void JNICALL Java_com_belvatro_nornetia_gameplus_sdgUpgradeCocos2dCallback_##name

UP(ntDownloadCancel)(JNIEnv *env, jclass cls)
{ emit("sdgUpgradeCocos2dCallback.ntDownloadCancel()"); }

UP(ntDownloadChange)(JNIEnv *env, jclass cls, jlong progress, jlong total)
{ emit("sdgUpgradeCocos2dCallback.ntDownloadChange(%lld, %lld)", (long long) progress, (long long) total); }

UP(ntDownloadFinish)(JNIEnv *env, jclass cls, jboolean ok, jstring msg)
{ S(msg); emit("sdgUpgradeCocos2dCallback.ntDownloadFinish(%s, %s)", B(ok), c_msg); R(msg); }

UP(ntDownloadStart)(JNIEnv *env, jclass cls)
{ emit("sdgUpgradeCocos2dCallback.ntDownloadStart()"); }

UP(ntError)(JNIEnv *env, jclass cls, jstring msg)
{ S(msg); emit("sdgUpgradeCocos2dCallback.ntError(%s)", c_msg); R(msg); }

UP(ntMD5CheckFinish)(JNIEnv *env, jclass cls, jboolean ok, jstring msg)
{ S(msg); emit("sdgUpgradeCocos2dCallback.ntMD5CheckFinish(%s, %s)", B(ok), c_msg); R(msg); }

UP(ntMD5CheckStart)(JNIEnv *env, jclass cls)
{ emit("sdgUpgradeCocos2dCallback.ntMD5CheckStart()"); }

UP(ntUpgradeInfoResult)(JNIEnv *env, jclass cls, jint result, jstring msg)
{ S(msg); emit("sdgUpgradeCocos2dCallback.ntUpgradeInfoResult(%d, %s)", result, c_msg); R(msg); }

/* hideearth.continental.libappdelegate.LibAppDelegateInvoke */
JNIEXPORT void JNICALL Java_hideearth_continental_libappdelegate_LibAppDelegateInvoke_nativeAppLaunchingWithOptions(
    JNIEnv *env, jclass cls, jstring uri, jstring extras)
{ S(uri); S(extras); emit("LibAppDelegateInvoke.nativeAppLaunchingWithOptions(%s, %s)", c_uri, c_extras); R(uri); R(extras); }

/* hideearth.continental.libplatformmisc.PlatformMiscInvoke */
JNIEXPORT void JNICALL Java_hideearth_continental_libplatformmisc_PlatformMiscInvoke_nativeSetRemoteNotificationRegistrationID(
    JNIEnv *env, jclass cls, jstring id)
{ S(id); emit("PlatformMiscInvoke.nativeSetRemoteNotificationRegistrationID(%s)", c_id); R(id); }
