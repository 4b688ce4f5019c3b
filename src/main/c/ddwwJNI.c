/*
 * ddwwJNI.so: the native side of aug.ddww.AugDDWW.read. It reads the signal that the AugDDWW
 * object names (experiment, shot, diagnostic, signalName, edition) through AUG's shotfile library
 * libddww.so and fills the object's data (a float array of the signal's rank, time last), coords
 * (one float[] axis per dimension, null where there is none) and dims. It returns non-zero on
 * failure, with the reason on stderr and in lastErrorString. The Maven build compiles it into
 * target/, linked against libddww.so (stubs/ddww stands in for it; see pom.xml). AugDDWW loads
 * libddww.so first, and this library's need of it is met by that loaded copy.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* libddww.so: each returns 0 on success, else non-zero with the reason in dderror() */
int ddopen(int *diaref, const char *exp, const char *diag, int shot, int edition);
int ddsinfo(int diaref, const char *name, int *rank, int *dims, int *axlen);
int ddsignal(int diaref, const char *name, float *data, long n);
int ddaxis(int diaref, const char *name, int k, float *axis, int n);
int ddclose(int diaref);
const char *dderror(void);

#define DD_MAXRANK 8

/* A Java float array of the given rank and dims holding data, the last index running fastest. */
static jobject floatArray(JNIEnv *env, const int *dims, int rank, const float *data) {
	if (rank == 1) {
		jfloatArray a = (*env)->NewFloatArray(env, dims[0]);
		if (a != NULL)
			(*env)->SetFloatArrayRegion(env, a, 0, dims[0], data);
		return a;
	}
	char name[DD_MAXRANK + 1];
	long stride = 1;
	int i;
	for (i = 1; i < rank; i++)
		stride *= dims[i];
	memset(name, '[', rank - 1);
	name[rank - 1] = 'F';
	name[rank] = '\0';
	jclass cls = (*env)->FindClass(env, name);
	jobjectArray a = (*env)->NewObjectArray(env, dims[0], cls, NULL);
	for (i = 0; a != NULL && i < dims[0]; i++) {
		jobject sub = floatArray(env, dims + 1, rank - 1, data + i * stride);
		if (sub == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, a, i, sub);
		(*env)->DeleteLocalRef(env, sub);
	}
	(*env)->DeleteLocalRef(env, cls);
	return a;
}

static const char *getString(JNIEnv *env, jclass cls, jobject e, const char *field, jstring *s) {
	*s = (jstring)(*env)->GetObjectField(env, e, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"));
	return (*s == NULL) ? NULL : (*env)->GetStringUTFChars(env, *s, NULL);
}

/* Reads the named signal of the open shotfile ref into e's data, coords and dims. */
static int readSignal(JNIEnv *env, jclass cls, jobject e, int ref, const char *name) {
	int rank, dims[DD_MAXRANK], axlen[DD_MAXRANK], k, err;
	long n = 1;
	float *buf = NULL;
	if ((err = ddsinfo(ref, name, &rank, dims, axlen)) != 0)
		return err;
	for (k = 0; k < rank; k++)
		n *= dims[k];
	if ((buf = malloc(sizeof(float) * n)) == NULL || (err = ddsignal(ref, name, buf, n)) != 0) {
		free(buf);
		return 1;
	}
	jobject data = floatArray(env, dims, rank, buf);
	free(buf);
	jobjectArray coords = (*env)->NewObjectArray(env, rank, (*env)->FindClass(env, "java/lang/Object"), NULL);
	for (k = 0; k < rank; k++) {
		if (axlen[k] == 0)
			continue;
		float *axis = malloc(sizeof(float) * axlen[k]);
		if (axis == NULL || ddaxis(ref, name, k, axis, axlen[k]) != 0) {
			free(axis);
			return 1;
		}
		jobject a = floatArray(env, axlen + k, 1, axis);
		(*env)->SetObjectArrayElement(env, coords, k, a);
		(*env)->DeleteLocalRef(env, a);
		free(axis);
	}
	jintArray jdims = (*env)->NewIntArray(env, rank);
	(*env)->SetIntArrayRegion(env, jdims, 0, rank, (jint *)dims);
	(*env)->SetObjectField(env, e, (*env)->GetFieldID(env, cls, "data", "Ljava/lang/Object;"), data);
	(*env)->SetObjectField(env, e, (*env)->GetFieldID(env, cls, "coords", "[Ljava/lang/Object;"), coords);
	(*env)->SetObjectField(env, e, (*env)->GetFieldID(env, cls, "dims", "[I"), jdims);
	return 0;
}

JNIEXPORT jint JNICALL Java_aug_ddww_AugDDWW_read(JNIEnv *env, jclass cls, jobject e) {
	jstring jexp, jdiag, jname;
	const char *exp = getString(env, cls, e, "experiment", &jexp), *diag = getString(env, cls, e, "diagnostic", &jdiag);
	const char *name = getString(env, cls, e, "signalName", &jname);
	jint shot = (*env)->GetIntField(env, e, (*env)->GetFieldID(env, cls, "shot", "I"));
	jint edition = (*env)->GetIntField(env, e, (*env)->GetFieldID(env, cls, "edition", "I"));
	int ref, err = 1;
	char msg[1200];

	if (exp == NULL || diag == NULL || name == NULL) {
		snprintf(msg, sizeof(msg), "ddwwJNI: experiment, diagnostic and signal name must be given");
	} else {
		if ((err = ddopen(&ref, exp, diag, shot, edition)) == 0) {
			err = readSignal(env, cls, e, ref, name);
			ddclose(ref);
		}
		snprintf(msg, sizeof(msg), "ddwwJNI: %s %d %s %s#%d: %s", exp, shot, diag, name, edition, dderror());
	}
	if (err) {
		fprintf(stderr, "%s\n", msg);
		(*env)->SetObjectField(env, e, (*env)->GetFieldID(env, cls, "lastErrorString", "Ljava/lang/String;"),
				(*env)->NewStringUTF(env, msg));
	}
	if (exp != NULL)
		(*env)->ReleaseStringUTFChars(env, jexp, exp);
	if (diag != NULL)
		(*env)->ReleaseStringUTFChars(env, jdiag, diag);
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, jname, name);
	return err;
}
