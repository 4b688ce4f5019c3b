/*
 * libqHullJNI.so: the native side of syroLin.QHullDelaunay.qHullTriangulate, a Delaunay
 * triangulation by qhull (Debian's libqhull-dev, reentrant libqhull_r). The Maven build compiles
 * it into target/ (see pom.xml).
 */
#include <jni.h>
#include <stdlib.h>
#include <libqhull_r/qhull_ra.h>

static jobjectArray fail(JNIEnv *env, const char *msg) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
	return NULL;
}

/* vectorCoords[i] holds the coordinates of point i. Returns one row per simplex (a triangle for
 * 2D points) of the indices of its points; 2D triangles run counterclockwise if
 * oppositeOrientation, else clockwise. */
JNIEXPORT jobjectArray JNICALL Java_syroLin_QHullDelaunay_qHullTriangulate(JNIEnv *env, jclass cls,
		jobjectArray vectorCoords, jboolean oppositeOrientation) {
	int n = (*env)->GetArrayLength(env, vectorCoords), dim = 0, i, k, nTri = 0, exitcode;
	coordT *points = NULL;
	if (n == 0)
		return fail(env, "qHullTriangulate: no points");
	for (i = 0; i < n; i++) {
		jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, vectorCoords, i);
		if (i == 0) {
			dim = (*env)->GetArrayLength(env, row);
			points = (coordT *)malloc(sizeof(coordT) * n * dim);
		}
		if ((*env)->GetArrayLength(env, row) != dim) {
			free(points);
			return fail(env, "qHullTriangulate: points differ in dimension");
		}
		(*env)->GetDoubleArrayRegion(env, row, 0, dim, points + i * dim);
		(*env)->DeleteLocalRef(env, row);
	}

	qhT qh_qh, *qh = &qh_qh;
	facetT *facet;
	vertexT *vertex, **vertexp;
	qh_zero(qh, stderr);
	/* d: Delaunay, Qt: triangulated output, Qbb: scale the last coordinate, Qc: keep coplanar
	 * points, Qz: add a point at infinity for cospherical points (as qdelaunay does) */
	exitcode = qh_new_qhull(qh, dim, n, points, False, "qhull d Qt Qbb Qc Qz", NULL, stderr);
	jobjectArray result = NULL;
	if (exitcode == 0) {
		FORALLfacets
			if (!facet->upperdelaunay)
				nTri++;
		result = (*env)->NewObjectArray(env, nTri, (*env)->FindClass(env, "[I"), NULL);
		jint idx[dim + 1]; /* Qt: every facet a simplex */
		i = 0;
		FORALLfacets {
			if (facet->upperdelaunay)
				continue;
			k = 0;
			FOREACHvertex_(facet->vertices)
				idx[k++] = qh_pointid(qh, vertex->point);
			if (dim == 2) {
				double *a = points + 2 * idx[0], *b = points + 2 * idx[1], *c = points + 2 * idx[2];
				double area = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
				if ((area < 0) == (oppositeOrientation != JNI_FALSE)) {
					jint t = idx[1];
					idx[1] = idx[2];
					idx[2] = t;
				}
			}
			jintArray tri = (*env)->NewIntArray(env, k);
			(*env)->SetIntArrayRegion(env, tri, 0, k, idx);
			(*env)->SetObjectArrayElement(env, result, i++, tri);
			(*env)->DeleteLocalRef(env, tri);
		}
	}
	int curlong, totlong;
	qh_freeqhull(qh, !qh_ALL);
	qh_memfreeshort(qh, &curlong, &totlong);
	free(points);
	if (exitcode != 0)
		return fail(env, "qHullTriangulate: qhull failed (its message is on stderr)");
	return result;
}
