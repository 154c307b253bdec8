/*
 * Stand-in for the app's native audio engine library (libLehraAudioEngineAndroid), which is not
 * part of this project and can't be had. It does the work that LehraAudioEngineWrapper's calls ask
 * for: it reads the tanpura and the lehra files (headerless signed 16-bit little-endian mono PCM at
 * 44100 Hz), and ProcessAudio mixes the selected lehra, at the set tempo and pitch, over the
 * tanpura. Tempo and pitch are changed apart by overlap-adding short windowed grains, each one
 * started where it best continues the grain before it (as WSOLA does), so that no phase jump between
 * grains moves the pitch.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100.0
#define SLOTS 360
#define MAX_TEMPOS 16
#define MAX_ENGINES 64
#define GRAIN 1024
#define HOP (GRAIN / 2)
#define SEARCH 160
#define MATCH 256

typedef struct {
	short *data;
	long length;
	int numOfBpm;
	int bpms[MAX_TEMPOS];
	float tuningCoeff;
	int beats, cycles;
} Slot;

typedef struct {
	Slot slots[SLOTS];
	short *tanpura;
	long tanpuraLength;
	double tanpuraPos;
	float params[8];
	int current;          /* slot being played, -1 before the first selection */
	double beatPos;       /* position in beats within the slot's cycles */
	double grainAnchor[2];/* source position, in beats, where the newer and the older grain start */
	long grainClock;      /* samples since the newer grain started */
	float level;
	int errorFlag;
} Engine;

static Engine *engines[MAX_ENGINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Engine *find(jlong handle) {
	for (int i = 0; handle != 0 && i < MAX_ENGINES; i++)
		if (engines[i] != NULL && (jlong)(size_t)engines[i] == handle) return engines[i];
	return NULL;
}

static short *readFile(JNIEnv *env, jstring path, long *length) {
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	*length = 0;
	if (f == NULL) return NULL;
	fseek(f, 0, SEEK_END);
	long bytes = ftell(f);
	fseek(f, 0, SEEK_SET);
	short *data = NULL;
	if (bytes >= 2) {
		unsigned char *raw = malloc(bytes);
		*length = (long)fread(raw, 1, bytes, f) / 2;
		data = malloc(*length * sizeof(short));
		for (long i = 0; i < *length; i++) data[i] = (short)(raw[2 * i] | (raw[2 * i + 1] << 8));
		free(raw);
	}
	fclose(f);
	if (*length == 0) { free(data); data = NULL; }
	return data;
}

static int slotIndex(int instrument, int taal, int raag) {
	int index = instrument * 10 * 9 + taal * 9 + raag;
	return (index >= 0 && index < SLOTS) ? index : -1;
}

static void setTempos(Slot *slot, jint *bpms, int numOfBpm) {
	slot->numOfBpm = numOfBpm < MAX_TEMPOS ? numOfBpm : MAX_TEMPOS;
	for (int i = 0; i < slot->numOfBpm; i++) slot->bpms[i] = bpms[i];
}

/* The recorded tempo nearest to bpm; its segment's first sample and length go to start and length. */
static int nearestSegment(Slot *slot, float bpm, long *start, long *length) {
	int best = 0;
	long offset = 0, bestOffset = 0;
	for (int i = 0; i < slot->numOfBpm; i++) {
		if (slot->bpms[i] <= 0) continue;
		if (fabsf(slot->bpms[i] - bpm) < fabsf(slot->bpms[best] - bpm) || slot->bpms[best] <= 0) {
			best = i;
			bestOffset = offset;
		}
		offset += (long)(slot->cycles * slot->beats * 60.0 / slot->bpms[i] * RATE);
	}
	if (slot->numOfBpm == 0 || slot->bpms[best] <= 0) return 0;
	*start = bestOffset;
	*length = (long)(slot->cycles * slot->beats * 60.0 / slot->bpms[best] * RATE);
	if (*start + *length > slot->length) *length = slot->length - *start;
	return *length > 0 ? slot->bpms[best] : 0;
}

/* A lehra sample at a fractional position of its segment, looped. */
static float segmentSample(Slot *slot, long start, long length, double pos) {
	pos = fmod(pos, (double)length);
	if (pos < 0) pos += length;
	long i = (long)pos;
	double frac = pos - i;
	long j = (i + 1) % length;
	return (float)(slot->data[start + i] * (1.0 - frac) + slot->data[start + j] * frac);
}

/* The source position near nominal whose next MATCH samples, read at shift, best continue from natural. */
static double bestStart(Slot *slot, long start, long length, double nominal, double natural, double shift) {
	float continued[MATCH];
	for (int k = 0; k < MATCH; k++) continued[k] = segmentSample(slot, start, length, natural + k * shift);
	double best = nominal, bestScore = 0;
	for (int d = -SEARCH; d <= SEARCH; d++) {
		double score = 0;
		for (int k = 0; k < MATCH; k++) score += continued[k] * segmentSample(slot, start, length, nominal + d + k * shift);
		if (score > bestScore) {
			bestScore = score;
			best = nominal + d;
		}
	}
	return best;
}

static void process(Engine *e, jshort *out, int len) {
	int playing = e->params[0] > 0.5f;
	float pitch = e->params[1] > 0 ? e->params[1] : 1.0f;
	float bpm = e->params[2];
	int slotIdx = slotIndex((int)e->params[5], (int)e->params[4], (int)e->params[3]);
	if (slotIdx != e->current) {
		/* a new selection starts at beat 1 */
		e->current = slotIdx;
		e->beatPos = 0;
		e->grainAnchor[0] = e->grainAnchor[1] = 0;
		e->grainClock = 0;
	}
	Slot *slot = slotIdx >= 0 ? &e->slots[slotIdx] : NULL;
	long start = 0, length = 0;
	int recorded = (slot != NULL && slot->data != NULL) ? nearestSegment(slot, bpm, &start, &length) : 0;
	e->errorFlag = (playing && recorded == 0) ? 1 : 0;
	double beatsTotal = recorded ? (double)slot->cycles * slot->beats : 1;
	double samplesPerBeat = recorded ? 60.0 / recorded * RATE : 1;
	double shift = recorded ? slot->tuningCoeff / pitch : 1;
	double sum = 0;
	for (int n = 0; n < len; n++) {
		float mix = 0;
		if (playing && recorded) {
			if (e->grainClock >= HOP) {
				e->grainClock = 0;
				e->grainAnchor[1] = e->grainAnchor[0];
				e->grainAnchor[0] = bestStart(slot, start, length, e->beatPos * samplesPerBeat,
						e->grainAnchor[1] * samplesPerBeat + HOP * shift, shift) / samplesPerBeat;
			}
			float lehra = 0;
			for (int g = 0; g < 2; g++) {
				long j = e->grainClock + g * HOP;
				double window = 0.5 - 0.5 * cos(2 * M_PI * j / GRAIN);
				lehra += window * segmentSample(slot, start, length, e->grainAnchor[g] * samplesPerBeat + j * shift);
			}
			mix += lehra * e->params[7];
			e->grainClock++;
			e->beatPos = fmod(e->beatPos + bpm / 60.0 / RATE, beatsTotal);
		}
		if (playing && e->tanpura != NULL) {
			long i = (long)e->tanpuraPos;
			double frac = e->tanpuraPos - i;
			float t = e->tanpura[i] * (1 - frac) + e->tanpura[(i + 1) % e->tanpuraLength] * frac;
			mix += t * e->params[6];
			e->tanpuraPos = fmod(e->tanpuraPos + 1.0 / pitch, (double)e->tanpuraLength);
		}
		if (mix > 32767) mix = 32767;
		if (mix < -32768) mix = -32768;
		out[n] = (jshort)mix;
		sum += (mix / 32768.0) * (mix / 32768.0);
	}
	e->level = len > 0 ? (float)(10.0 * log10(1.0 + 200.0 * sqrt(sum / len))) : 0;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_au_com_evrevio_audioengine_audioenginewrapper_LehraAudioEngineWrapper_##name

JNI(jlong, createLehraAudioEngine)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	jlong handle = 0;
	for (int i = 0; i < MAX_ENGINES; i++) {
		if (engines[i] == NULL) {
			engines[i] = calloc(1, sizeof(Engine));
			engines[i]->current = -1;
			engines[i]->params[1] = 1.0f;
			handle = (jlong)(size_t)engines[i];
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNI(void, destroyNativeClasses)(JNIEnv *env, jobject self) {
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "audioEnginePtr", "J");
	jlong handle = (*env)->GetLongField(env, self, field);
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	for (int i = 0; e != NULL && i < MAX_ENGINES; i++) {
		if (engines[i] == e) engines[i] = NULL;
	}
	if (e != NULL) {
		for (int s = 0; s < SLOTS; s++) free(e->slots[s].data);
		free(e->tanpura);
		free(e);
	}
	pthread_mutex_unlock(&lock);
}

JNI(void, initializeNative)(JNIEnv *env, jobject self, jlong handle) {
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	if (e != NULL) e->tanpuraPos = 0;
	pthread_mutex_unlock(&lock);
}

JNI(void, StartAudioEngine)(JNIEnv *env, jobject self, jlong handle) {
	/* the app's own audio thread pulls the samples through ProcessAudio */
}

JNI(void, AddTanpuraFileNative)(JNIEnv *env, jobject self, jlong handle, jstring path) {
	long length;
	short *data = readFile(env, path, &length);
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	if (e != NULL) {
		free(e->tanpura);
		e->tanpura = data;
		e->tanpuraLength = length;
		e->tanpuraPos = 0;
	} else free(data);
	pthread_mutex_unlock(&lock);
}

JNI(void, AddLehraFileNative)(JNIEnv *env, jobject self, jlong handle, jstring path, jint instrument, jint taal,
		jint raag, jintArray bpms, jint numOfBpm, jint beats, jint cycles) {
	long length;
	short *data = readFile(env, path, &length);
	jint *tempos = (*env)->GetIntArrayElements(env, bpms, NULL);
	int count = numOfBpm < (*env)->GetArrayLength(env, bpms) ? numOfBpm : (*env)->GetArrayLength(env, bpms);
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	int index = slotIndex(instrument, taal, raag);
	if (e != NULL && index >= 0) {
		Slot *slot = &e->slots[index];
		free(slot->data);
		slot->data = data;
		slot->length = length;
		slot->beats = beats;
		slot->cycles = cycles;
		if (slot->tuningCoeff == 0) slot->tuningCoeff = 1.0f;
		setTempos(slot, tempos, count);
		data = NULL;
	}
	pthread_mutex_unlock(&lock);
	free(data);
	(*env)->ReleaseIntArrayElements(env, bpms, tempos, JNI_ABORT);
}

JNI(void, SetLehraParamsNative)(JNIEnv *env, jobject self, jlong handle, jint instrument, jint taal, jint raag,
		jfloat tuningCoeff, jint cycles, jint beats, jint numOfBpm, jintArray bpms) {
	jint *tempos = (*env)->GetIntArrayElements(env, bpms, NULL);
	int count = numOfBpm < (*env)->GetArrayLength(env, bpms) ? numOfBpm : (*env)->GetArrayLength(env, bpms);
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	int index = slotIndex(instrument, taal, raag);
	if (e != NULL && index >= 0) {
		Slot *slot = &e->slots[index];
		slot->tuningCoeff = tuningCoeff;
		slot->cycles = cycles;
		slot->beats = beats;
		setTempos(slot, tempos, count);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseIntArrayElements(env, bpms, tempos, JNI_ABORT);
}

static void copyParams(JNIEnv *env, Engine *e, jfloatArray params) {
	int n = (*env)->GetArrayLength(env, params);
	(*env)->GetFloatArrayRegion(env, params, 0, n < 8 ? n : 8, e->params);
}

JNI(void, ProcessAudioNative)(JNIEnv *env, jobject self, jlong handle, jshortArray buffer, jint len, jint start,
		jfloatArray params) {
	if (len <= 0) return;
	jshort *out = calloc(len, sizeof(jshort));
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	if (e != NULL) {
		copyParams(env, e, params);
		process(e, out, len);
	}
	pthread_mutex_unlock(&lock);
	if (e != NULL) (*env)->SetShortArrayRegion(env, buffer, start, len, out);
	free(out);
}

JNI(void, UpdateParamsNative)(JNIEnv *env, jobject self, jlong handle, jfloatArray params) {
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	if (e != NULL) copyParams(env, e, params);
	pthread_mutex_unlock(&lock);
}

JNI(jfloat, GetAudioLevelNative)(JNIEnv *env, jobject self, jlong handle) {
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	jfloat level = e != NULL ? e->level : 0;
	pthread_mutex_unlock(&lock);
	return level;
}

JNI(jint, GetErrorFlagNative)(JNIEnv *env, jobject self, jlong handle) {
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	jint flag = e != NULL ? e->errorFlag : 0;
	pthread_mutex_unlock(&lock);
	return flag;
}

JNI(jfloat, GetBeatCounterNative)(JNIEnv *env, jobject self, jlong handle) {
	pthread_mutex_lock(&lock);
	Engine *e = find(handle);
	jfloat beat = 0;
	if (e != NULL && e->current >= 0 && e->slots[e->current].beats > 0)
		beat = (jfloat)fmod(e->beatPos, e->slots[e->current].beats);
	pthread_mutex_unlock(&lock);
	return beat;
}
