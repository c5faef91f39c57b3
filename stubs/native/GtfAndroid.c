/*
 * Stand-in for the native GTF runtime libGtfAndroid.so, a renderer that can't be had here.
 * It implements every native method that the Java side declares; each call only logs one line,
 * the method's name and its arguments, through android.util.Log with the tag "GtfAndroid".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TEXT_SIZE 512

static void logLine(JNIEnv *env, const char *format, ...) {
	char line[4 * TEXT_SIZE];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GtfAndroid"),
			(*env)->NewStringUTF(env, line));
}

/* String.valueOf(value) into buffer: "null" for null */
static const char *text(JNIEnv *env, jobject value, char *buffer) {
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring result = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, value);
	const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
	snprintf(buffer, TEXT_SIZE, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, result, chars);
	return buffer;
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfInitCalls_setClassForNativeCallsAndPaths(
		JNIEnv *env, jclass cls, jstring className, jstring libraryPath, jstring xmlFolderPath) {
	char a[TEXT_SIZE], b[TEXT_SIZE], c[TEXT_SIZE];
	logLine(env, "setClassForNativeCallsAndPaths(%s, %s, %s)", text(env, className, a),
			text(env, libraryPath, b), text(env, xmlFolderPath, c));
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfInputCalls_onKeyEvent(
		JNIEnv *env, jclass cls, jint keyCode, jint unicodeChar, jboolean pressed) {
	logLine(env, "onKeyEvent(%d, %d, %s)", keyCode, unicodeChar, pressed ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfInputCalls_onTouchEvent(
		JNIEnv *env, jclass cls, jint pointerId, jint action, jfloat x, jfloat y) {
	logLine(env, "onTouchEvent(%d, %d, %.1f, %.1f)", pointerId, action, x, y);
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfLifecycleCalls_onSurfaceChanged(
		JNIEnv *env, jclass cls, jobject surface, jint width, jint height) {
	char a[TEXT_SIZE];
	logLine(env, "onSurfaceChanged(%s, %d, %d)", text(env, surface, a), width, height);
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfLifecycleCalls_onSurfaceDestroyed(
		JNIEnv *env, jclass cls) {
	logLine(env, "onSurfaceDestroyed()");
}

JNIEXPORT void JNICALL Java_com_welnovik_gtf_jni_NativeGtfLayoutCalls_onLayoutStatus(
		JNIEnv *env, jclass cls, jint width, jint height, jboolean keyboardVisible) {
	logLine(env, "onLayoutStatus(%d, %d, %s)", width, height, keyboardVisible ? "true" : "false");
}
