/*
 * libddww.so: a plain stand-in for AUG's shotfile library, which these machines lack. It has only
 * the few functions the project's JNI bridge (src/main/c/ddwwJNI.c) calls, and reads signals kept
 * in the folder that the environment variable DDWW_DATA names, one text file per signal:
 *
 *   $DDWW_DATA/EXPERIMENT/SHOT/DIAGNOSTIC/EDITION/NAME
 *
 * Edition 0 opens the highest edition present. A signal file holds whitespace-separated words:
 * "dims" and the size of each dimension (time last), then one "axis" and its values per dimension
 * (an "axis" without values: that dimension has none), then "data" and all values, the last index
 * running fastest. Values are read as floats; "#" starts a comment to the end of the line.
 * The Maven build compiles it into target/ (see pom.xml). Every call returns 0 on success, else
 * non-zero with the reason in dderror().
 */
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DD_MAXRANK 8
#define DD_MAXOPEN 16

static char errmsg[1024];
static char *opened[DD_MAXOPEN];

struct sig {
	int rank, dims[DD_MAXRANK], naxis[DD_MAXRANK];
	float *axis[DD_MAXRANK], *data;
	long ndata;
};

static int fail(const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(errmsg, sizeof(errmsg), fmt, ap);
	va_end(ap);
	return 1;
}

const char *dderror(void) { return errmsg; }

/* Opens the diagnostic's shotfile of the given edition; *diaref names it in the other calls. */
int ddopen(int *diaref, const char *exp, const char *diag, int shot, int edition) {
	const char *root = getenv("DDWW_DATA");
	char path[4096];
	struct stat st;
	int ref;
	if (root == NULL || !*root)
		return fail("the environment variable DDWW_DATA names no shotfile folder");
	snprintf(path, sizeof(path), "%s/%s/%d/%s", root, exp, shot, diag);
	if (edition == 0) {
		DIR *dir = opendir(path);
		struct dirent *d;
		while (dir != NULL && (d = readdir(dir)) != NULL)
			if (atoi(d->d_name) > edition)
				edition = atoi(d->d_name);
		if (dir != NULL)
			closedir(dir);
		if (edition == 0)
			return fail("no shotfile in %s", path);
	}
	snprintf(path + strlen(path), sizeof(path) - strlen(path), "/%d", edition);
	if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
		return fail("no shotfile %s", path);
	for (ref = 0; ref < DD_MAXOPEN && opened[ref] != NULL; ref++)
		;
	if (ref == DD_MAXOPEN)
		return fail("too many open shotfiles");
	opened[ref] = strdup(path);
	*diaref = ref;
	return 0;
}

int ddclose(int diaref) {
	if (diaref < 0 || diaref >= DD_MAXOPEN || opened[diaref] == NULL)
		return fail("no open shotfile");
	free(opened[diaref]);
	opened[diaref] = NULL;
	return 0;
}

static void freesig(struct sig *s) {
	int k;
	for (k = 0; k < DD_MAXRANK; k++)
		free(s->axis[k]);
	free(s->data);
}

/* Reads the signal file into s. */
static int load(int diaref, const char *name, struct sig *s) {
	char path[4096], word[256], *end;
	int section = 0, k = -1, c, err = 0; /* section: 1 dims, 2 axis k, 3 data */
	long n = 0;
	FILE *f;
	memset(s, 0, sizeof(*s));
	if (diaref < 0 || diaref >= DD_MAXOPEN || opened[diaref] == NULL)
		return fail("no open shotfile");
	snprintf(path, sizeof(path), "%s/%s", opened[diaref], name);
	if ((f = fopen(path, "r")) == NULL)
		return fail("no signal %s", path);
	while (!err && fscanf(f, "%255s", word) == 1) {
		if (word[0] == '#') {
			while ((c = fgetc(f)) != EOF && c != '\n')
				;
		} else if (!strcmp(word, "dims")) {
			err = (s->rank > 0);
			section = 1;
		} else if (!strcmp(word, "axis")) {
			if (section == 0 || s->rank == 0 || ++k >= s->rank)
				err = 1;
			else if ((s->axis[k] = malloc(sizeof(float) * s->dims[k])) == NULL)
				err = 1;
			section = 2;
		} else if (!strcmp(word, "data")) {
			for (n = 1, c = 0; c < s->rank; c++)
				n *= s->dims[c];
			err = (s->data != NULL || s->rank == 0 || (s->data = malloc(sizeof(float) * n)) == NULL);
			section = 3;
		} else {
			float v = strtof(word, &end);
			if (*end != '\0' || section == 0)
				err = 1;
			else if (section == 1 && s->rank < DD_MAXRANK && (int)v > 0)
				s->dims[s->rank++] = (int)v;
			else if (section == 2 && s->naxis[k] < s->dims[k])
				s->axis[k][s->naxis[k]++] = v;
			else if (section == 3 && s->ndata < n)
				s->data[s->ndata++] = v;
			else
				err = 1;
		}
	}
	fclose(f);
	if (!err && s->data != NULL && s->ndata == n)
		for (k = 0; k < s->rank; k++)
			err |= (s->naxis[k] != 0 && s->naxis[k] != s->dims[k]);
	else
		err = 1;
	if (err) {
		freesig(s);
		return fail("%s is no signal file: dims, an axis per dimension and data of their sizes", path);
	}
	return 0;
}

/* The signal's rank, the size of each dimension and the length of its axis (0: none). */
int ddsinfo(int diaref, const char *name, int *rank, int *dims, int *axlen) {
	struct sig s;
	int k;
	if (load(diaref, name, &s))
		return 1;
	*rank = s.rank;
	for (k = 0; k < s.rank; k++) {
		dims[k] = s.dims[k];
		axlen[k] = s.naxis[k];
	}
	freesig(&s);
	return 0;
}

/* Fills data with the signal's n values. */
int ddsignal(int diaref, const char *name, float *data, long n) {
	struct sig s;
	if (load(diaref, name, &s))
		return 1;
	if (n != s.ndata) {
		freesig(&s);
		return fail("%s has another number of values", name);
	}
	memcpy(data, s.data, sizeof(float) * n);
	freesig(&s);
	return 0;
}

/* Fills axis with the n values of the axis of dimension k. */
int ddaxis(int diaref, const char *name, int k, float *axis, int n) {
	struct sig s;
	if (load(diaref, name, &s))
		return 1;
	if (k < 0 || k >= s.rank || n != s.naxis[k] || n == 0) {
		freesig(&s);
		return fail("%s has no such axis", name);
	}
	memcpy(axis, s.axis[k], sizeof(float) * n);
	freesig(&s);
	return 0;
}
