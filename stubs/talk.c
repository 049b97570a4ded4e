/*
 * Stand-in for libtalk, the panel's native intercom engine (a device, not rebuilt here).
 * It only records what the app asks of it: each talk.to(uri, data) request is appended as one
 * line "<uri> <data>" to the file named by TALK_LOG, or printed on stderr when that is unset.
 * It gives no answers of its own; device events reach the app through talk.event(uri, bytes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_init(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_ixdavo_v700_talk_exit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_atx(JNIEnv *env, jclass cls, jshortArray data, jint samples)
{
	return samples;
}

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_arx(JNIEnv *env, jclass cls, jshortArray data, jint samples)
{
	return 0;
}

static void put_bytes(FILE *f, JNIEnv *env, jbyteArray a)
{
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	fwrite(b, 1, n, f);
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

JNIEXPORT jstring JNICALL Java_com_ixdavo_v700_talk_to(JNIEnv *env, jclass cls, jbyteArray uri, jbyteArray data)
{
	const char *name = getenv("TALK_LOG");
	FILE *f = name ? fopen(name, "a") : stderr;

	if (f) {
		put_bytes(f, env, uri);
		fputc(' ', f);
		put_bytes(f, env, data);
		fputc('\n', f);
		if (f != stderr)
			fclose(f);
		else
			fflush(f);
	}
	return NULL;
}
