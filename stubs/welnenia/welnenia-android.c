/*
 * Stand-in for the RDP core's native library (not the real core, and no RDP on the wire): it
 * keeps the arguments that LibWelneNia parses, and on connect it calls LibWelneNia back by name in
 * the order the real core does, so that a Listener sees every phase of a session without a
 * Windows PC. libwelnenia-client3, libwelnenia3 and libwinpr3 are built empty beside it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) JNICALL Java_com_welnenia_freerdpcore_services_LibWelneNia_welnenia_1##name

typedef struct {
	char *host, *user, *domain, *password;
	int width, height, connected;
	const char *error;
} Instance;

static Instance *instance(jlong handle) { return (Instance *)(intptr_t)handle; }

static void keep(char **field, const char *value) { free(*field); *field = strdup(value); }

static void call(JNIEnv *env, jclass cls, const char *name, jlong handle) {
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "(J)V"), handle);
}

static jobject builder(JNIEnv *env, const char *value) {
	jclass cls = (*env)->FindClass(env, "java/lang/StringBuilder");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
	return (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, value ? value : ""));
}

JNIEXPORT jlong JNI(new)(JNIEnv *env, jclass cls, jobject context) {
	Instance *i = calloc(1, sizeof(Instance));
	i->width = 1024; i->height = 768; i->error = "";
	return (jlong)(intptr_t)i;
}

/* Keeps /v:host /u:user /d:domain /p:password /w:width /h:height; false without /v:. */
JNIEXPORT jboolean JNI(parse_1arguments)(JNIEnv *env, jclass cls, jlong handle, jobjectArray args) {
	Instance *i = instance(handle);
	for (jsize n = 0; n < (*env)->GetArrayLength(env, args); n++) {
		jstring arg = (*env)->GetObjectArrayElement(env, args, n);
		const char *s = (*env)->GetStringUTFChars(env, arg, NULL);
		if (strncmp(s, "/v:", 3) == 0) keep(&i->host, s + 3);
		else if (strncmp(s, "/u:", 3) == 0) keep(&i->user, s + 3);
		else if (strncmp(s, "/d:", 3) == 0) keep(&i->domain, s + 3);
		else if (strncmp(s, "/p:", 3) == 0) keep(&i->password, s + 3);
		else if (strncmp(s, "/w:", 3) == 0) i->width = atoi(s + 3);
		else if (strncmp(s, "/h:", 3) == 0) i->height = atoi(s + 3);
		(*env)->ReleaseStringUTFChars(env, arg, s);
	}
	return i->host != NULL;
}

JNIEXPORT jboolean JNI(connect)(JNIEnv *env, jclass cls, jlong handle) {
	Instance *i = instance(handle);
	call(env, cls, "OnPreConnect", handle);
	jmethodID authenticate = (*env)->GetStaticMethodID(env, cls, "OnAuthenticate",
		"(JLjava/lang/StringBuilder;Ljava/lang/StringBuilder;Ljava/lang/StringBuilder;)Z");
	if (!(*env)->CallStaticBooleanMethod(env, cls, authenticate, handle,
			builder(env, i->user), builder(env, i->domain), builder(env, i->password))) {
		i->error = "Authentication declined";
		call(env, cls, "OnConnectionFailure", handle);
		return JNI_FALSE;
	}
	i->connected = 1; i->error = "";
	call(env, cls, "OnConnectionSuccess", handle);
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "OnSettingsChanged", "(JIII)V"),
		handle, i->width, i->height, 32);
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "OnGraphicsUpdate", "(JIIII)V"),
		handle, 0, 0, i->width, i->height);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNI(disconnect)(JNIEnv *env, jclass cls, jlong handle) {
	call(env, cls, "OnDisconnecting", handle);
	instance(handle)->connected = 0;
	call(env, cls, "OnDisconnected", handle);
	return JNI_TRUE;
}

JNIEXPORT jstring JNI(get_1last_1error_1string)(JNIEnv *env, jclass cls, jlong handle) {
	return (*env)->NewStringUTF(env, instance(handle)->error);
}

JNIEXPORT jstring JNI(get_1version)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "welnenia stand-in 1.0 (no RDP)");
}

/* Input and graphics requests only answer whether the instance is connected. */
JNIEXPORT jboolean JNI(send_1key_1event)(JNIEnv *env, jclass cls, jlong handle, jint code, jboolean down) {
	return instance(handle)->connected;
}

JNIEXPORT jboolean JNI(send_1unicodekey_1event)(JNIEnv *env, jclass cls, jlong handle, jint code, jboolean down) {
	return instance(handle)->connected;
}

JNIEXPORT jboolean JNI(send_1cursor_1event)(JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jint flags) {
	return instance(handle)->connected;
}

JNIEXPORT jboolean JNI(is_1unicode_1input_1supported)(JNIEnv *env, jclass cls, jlong handle) {
	return instance(handle)->connected;
}

JNIEXPORT jboolean JNI(update_1graphics)(JNIEnv *env, jclass cls, jlong handle, jobject bitmap, jint x, jint y, jint width, jint height) {
	return instance(handle)->connected;
}
