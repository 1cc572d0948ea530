/* Stands in for the native audio library "SuperpoweredExample" that engine/Engine loads: a plain stand-in over JNI with no sound output. */
/*
 * What it does, worked out from Engine's native methods and callbacks:
 * - Players: decks -1 and -2 always exist (addToMain / addToMainRes load into them); addToPool makes
 *   a new player with ids 1, 2, ... Audio is PCM WAV (8 or 16 bit, mono or stereo, any rate), read
 *   from a whole file or from a slice (byte offset, byte length; length 0 means to the end).
 * - Loading is synchronous, on the calling thread: onPlayerLoadProgress 25..100, event 0 (LoadSuccess),
 *   then the analysis: onPlayerDataEventCallback(id, 101, beat-grid start ms, beat count, peak, average)
 *   and event 101, or event 102 when no tempo is found. A file that can't be opened gives
 *   ERRORCODE_UN_OPEN_FILE (-1001); a deck file that opens but is no readable WAV gives event 1.
 * - Time is android.os.SystemClock.uptimeMillis(), read at every call; the elapsed time is played then
 *   (position moves at the tempo rate, loops wrap, the end stops the player with event 4 EOF), and,
 *   while recording, the mix of that time is written out. Events found so are sent, after the call's
 *   work, from the calling thread. Engine posts every callback to its Handler itself.
 * - Mixing (recording only): volume 0..100, the crossfader 0..100 on the two decks, and a three-band
 *   EQ (one-pole splits at 250 Hz and 4 kHz) with gains for bands 1 low, 2 mid, 3 high. FX and pitch
 *   values are kept and have no effect on the sound.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ERR_UN_OPEN_FILE (-1001)   /* Engine.ERRORCODE_UN_OPEN_FILE */
#define WAVE_PPS 150               /* waveform points per second of audio */
#define ENV_RATE 200.0             /* onset envelope rate for the BPM estimate, per second */
#define MIN_BPM 60.0
#define MAX_BPM 200.0
#define MAX_PLAYERS 256
#define MAX_EVENTS 256
#define EV_LOAD_SUCCESS 0
#define EV_LOAD_ERROR 1
#define EV_EOF 4
#define EV_ANALYZED 101
#define EV_ANALYZE_FAILED 102
#define PI 3.14159265358979323846

typedef struct {
    int16_t *pcm;      /* interleaved samples */
    long frames;
    int channels, rate;
} Audio;

typedef struct {
    int used;
    long id;
    Audio a;
    double pos;                    /* position in source frames */
    int playing, repeat, touching;
    double tempo, bpm, grid_ms;
    int beats;
    int loop_on;
    double loop_start, loop_end;   /* source frames */
    int vol, pitch, fx, fx_on, fx_slider, fx_value, ticks_per_turn;
    float eq[3];
    double lp_low[2], lp_high[2];  /* EQ filter states */
} Player;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Player g_players[MAX_PLAYERS];
static long g_next_id = 1;
static int g_rate = 44100, g_crossfader = 50;
static jlong g_last_ms = -1;                 /* the clock reading that has been played up to */
static FILE *g_rec;                          /* raw 16-bit stereo frames while recording */
static char *g_rec_temp, *g_rec_dest;
static long g_rec_frames;
static struct { long id; int code; } g_events[MAX_EVENTS];
static int g_nevents;
static jclass g_clock;
static jmethodID g_uptime;

/* ---------------------------------------------------------------- clock and callbacks */

static void find_clock(JNIEnv *env) {
    /* FindClass during a native call uses Engine's class loader, so under Robolectric this is the
       sandbox's SystemClock and the test's clock drives playback. */
    jclass c = (*env)->FindClass(env, "android/os/SystemClock");
    if (c) {
        jmethodID m = (*env)->GetStaticMethodID(env, c, "uptimeMillis", "()J");
        if (m) {
            g_uptime = m;
            g_clock = (*env)->NewGlobalRef(env, c);
        }
        (*env)->DeleteLocalRef(env, c);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jlong now_ms(JNIEnv *env) {
    if (!g_clock) find_clock(env);
    if (g_clock) {
        jlong t = (*env)->CallStaticLongMethod(env, g_clock, g_uptime);
        if (!(*env)->ExceptionCheck(env)) return t;
        (*env)->ExceptionClear(env);
    }
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Each call returns 0 when a Java exception is pending, so no further callback is made and the
   exception reaches the Java caller. */
static int call_java(JNIEnv *env, jobject thiz, const char *name, const char *sig, jvalue *args) {
    if ((*env)->ExceptionCheck(env)) return 0;
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (m) (*env)->CallVoidMethodA(env, thiz, m, args);
    return !(*env)->ExceptionCheck(env);
}

static int send_event(JNIEnv *env, jobject thiz, long id, int code) {
    jvalue v[2];
    v[0].j = id;
    v[1].i = code;
    return call_java(env, thiz, "onPlayerEventCallback", "(JI)V", v);
}

static int send_progress(JNIEnv *env, jobject thiz, long id, int progress) {
    jvalue v[2];
    v[0].j = id;
    v[1].i = progress;
    return call_java(env, thiz, "onPlayerLoadProgress", "(JI)V", v);
}

static void push_event(long id, int code) {   /* called with g_lock held */
    if (g_nevents < MAX_EVENTS) {
        g_events[g_nevents].id = id;
        g_events[g_nevents].code = code;
        g_nevents++;
    }
}

static void flush_events(JNIEnv *env, jobject thiz) {
    int n, i;
    long ids[MAX_EVENTS];
    int codes[MAX_EVENTS];
    pthread_mutex_lock(&g_lock);
    n = g_nevents;
    for (i = 0; i < n; i++) { ids[i] = g_events[i].id; codes[i] = g_events[i].code; }
    g_nevents = 0;
    pthread_mutex_unlock(&g_lock);
    for (i = 0; i < n; i++)
        if (!send_event(env, thiz, ids[i], codes[i])) break;
}

/* ---------------------------------------------------------------- players */

static void reset_transport(Player *p) {
    p->pos = 0;
    p->playing = p->touching = p->loop_on = 0;
    p->tempo = 1.0;
    p->bpm = p->grid_ms = 0;
    p->beats = 0;
    memset(p->lp_low, 0, sizeof p->lp_low);
    memset(p->lp_high, 0, sizeof p->lp_high);
}

static void unload(Player *p) {
    free(p->a.pcm);
    memset(&p->a, 0, sizeof p->a);
    reset_transport(p);
}

static Player *find(long id, int create) {   /* called with g_lock held */
    Player *spare = NULL;
    int i;
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (g_players[i].used && g_players[i].id == id) return &g_players[i];
        if (!g_players[i].used && !spare) spare = &g_players[i];
    }
    if (!create || !spare) return NULL;
    memset(spare, 0, sizeof *spare);
    spare->used = 1;
    spare->id = id;
    spare->vol = 100;
    spare->eq[0] = spare->eq[1] = spare->eq[2] = 1.0f;
    spare->ticks_per_turn = 3600;
    reset_transport(spare);
    return spare;
}

/* Setters create the deck players on demand, so mixer values set before a load are kept. */
static Player *setter_target(long id) {
    return find(id, id == -1 || id == -2);
}

static void free_all(void) {
    int i;
    for (i = 0; i < MAX_PLAYERS; i++) {
        if (g_players[i].used) unload(&g_players[i]);
        g_players[i].used = 0;
    }
    g_nevents = 0;
}

static double ms_to_frames(const Player *p, double ms) { return ms * p->a.rate / 1000.0; }
static double frames_to_ms(const Player *p, double f) { return p->a.rate ? f * 1000.0 / p->a.rate : 0; }

/* Moves a playing player d source frames on: a loop wraps (when the position is before its end), a
   repeating player starts again, otherwise the end stops the player at 0 and queues EOF. */
static void advance(Player *p, double d) {
    while (p->playing && d > 0) {
        int in_loop = p->loop_on && p->pos < p->loop_end;
        double end = in_loop && p->loop_end < p->a.frames ? p->loop_end : p->a.frames;
        if (p->pos + d < end) { p->pos += d; return; }
        d -= end - p->pos;
        if (in_loop) {
            double len = end - p->loop_start;
            p->pos = p->loop_start;
            d = len > 0 ? fmod(d, len) : 0;
        } else if (p->repeat) {
            p->pos = 0;
            d = fmod(d, p->a.frames);
        } else {
            p->pos = 0;
            p->playing = 0;
            push_event(p->id, EV_EOF);
        }
    }
}

static double crossfader_gain(long id) {
    if (id == -1) return g_crossfader <= 50 ? 1.0 : (100 - g_crossfader) / 50.0;
    if (id == -2) return g_crossfader >= 50 ? 1.0 : g_crossfader / 50.0;
    return 1.0;
}

/* Plays one output frame of every playing player and writes their mix to the recording. */
static void render_frame(void) {
    double mix[2] = {0, 0};
    double a_low = 1 - exp(-2 * PI * 250.0 / g_rate), a_high = 1 - exp(-2 * PI * 4000.0 / g_rate);
    int i, c;
    for (i = 0; i < MAX_PLAYERS; i++) {
        Player *p = &g_players[i];
        if (!p->used || !p->playing || p->touching) continue;
        long f0 = p->pos < p->a.frames - 1 ? (long)p->pos : p->a.frames - 1;
        long f1 = f0 + 1 < p->a.frames ? f0 + 1 : f0;
        double frac = p->pos - f0, gain = p->vol / 100.0 * crossfader_gain(p->id);
        for (c = 0; c < 2; c++) {
            int ch = p->a.channels == 2 ? c : 0;
            double x = p->a.pcm[f0 * p->a.channels + ch] * (1 - frac)
                       + p->a.pcm[f1 * p->a.channels + ch] * frac;
            p->lp_low[c] += a_low * (x - p->lp_low[c]);
            p->lp_high[c] += a_high * (x - p->lp_high[c]);
            double y = p->eq[0] * p->lp_low[c] + p->eq[1] * (p->lp_high[c] - p->lp_low[c])
                       + p->eq[2] * (x - p->lp_high[c]);
            mix[c] += y * gain;
        }
        advance(p, (double)p->a.rate * p->tempo / g_rate);
    }
    unsigned char b[4];
    for (c = 0; c < 2; c++) {
        long s = lrint(mix[c]);
        int16_t v = (int16_t)(s > 32767 ? 32767 : s < -32768 ? -32768 : s);
        b[2 * c] = (unsigned char)(v & 0xff);
        b[2 * c + 1] = (unsigned char)((v >> 8) & 0xff);
    }
    fwrite(b, 1, 4, g_rec);
    g_rec_frames++;
}

/* Plays the time from the last reading up to now (called with g_lock held). */
static void tick(jlong now) {
    int i;
    if (g_last_ms < 0 || now <= g_last_ms) {
        if (g_last_ms < 0 || now < g_last_ms) g_last_ms = now;
        return;
    }
    if (g_rec) {
        int64_t n = (int64_t)now * g_rate / 1000 - (int64_t)g_last_ms * g_rate / 1000;
        while (n-- > 0) render_frame();
    } else {
        for (i = 0; i < MAX_PLAYERS; i++) {
            Player *p = &g_players[i];
            if (p->used && p->playing && !p->touching)
                advance(p, (now - g_last_ms) * p->a.rate / 1000.0 * p->tempo);
        }
    }
    g_last_ms = now;
}

#define ENTER jlong now_ = now_ms(env); pthread_mutex_lock(&g_lock); tick(now_)
#define LEAVE pthread_mutex_unlock(&g_lock); flush_events(env, thiz)

/* ---------------------------------------------------------------- WAV reading */

static unsigned le16(const unsigned char *b) { return b[0] | (b[1] << 8); }
static unsigned long le32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | ((unsigned long)b[2] << 16) | ((unsigned long)b[3] << 24);
}

enum { WAV_OK = 0, WAV_UNOPENED = -1, WAV_BAD = -2 };

/* Reads a PCM WAV from path, or from the slice [offset, offset+length) of it when length > 0.
   With env set, reports progress 25, 50, 75, 100 for id. */
static int read_wav(JNIEnv *env, jobject thiz, long id, const char *path, long offset, long length,
                    Audio *out) {
    unsigned char h[40];
    long size, end, pos, data = -1, data_len = 0;
    int fmt_ok = 0, channels = 0, bits = 0, rate = 0, k;
    FILE *f = fopen(path, "rb");
    memset(out, 0, sizeof *out);
    if (!f) return WAV_UNOPENED;
    if (fseek(f, 0, SEEK_END) || (size = ftell(f)) < 0 || offset < 0 || offset > size) {
        fclose(f);
        return WAV_UNOPENED;
    }
    end = length > 0 && length < size - offset ? offset + length : size;
    if (end - offset < 12 || fseek(f, offset, SEEK_SET) || fread(h, 1, 12, f) != 12
        || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        fclose(f);
        return WAV_BAD;
    }
    for (pos = offset + 12; pos + 8 <= end; ) {
        unsigned long sz;
        if (fseek(f, pos, SEEK_SET) || fread(h, 1, 8, f) != 8) break;
        sz = le32(h + 4);
        if (!memcmp(h, "fmt ", 4) && sz >= 16) {
            size_t n = sz < sizeof h ? sz : sizeof h;
            unsigned tag;
            if (fread(h, 1, n, f) != n) break;
            tag = le16(h);
            if (tag == 0xFFFE && n >= 26) tag = le16(h + 24);   /* WAVE_FORMAT_EXTENSIBLE */
            channels = le16(h + 2);
            rate = (int)le32(h + 4);
            bits = le16(h + 14);
            fmt_ok = tag == 1 && (channels == 1 || channels == 2) && (bits == 8 || bits == 16) && rate > 0;
        } else if (!memcmp(h, "data", 4)) {
            data = pos + 8;
            data_len = (long)(sz < (unsigned long)(end - data) ? sz : (unsigned long)(end - data));
            break;
        }
        if (sz > (unsigned long)(end - pos)) break;
        pos += 8 + (long)sz + (long)(sz & 1);
    }
    int bytes = bits / 8;
    long frames = fmt_ok && data >= 0 ? data_len / (bytes * channels) : 0;
    if (frames <= 0 || !(out->pcm = malloc(sizeof(int16_t) * frames * channels))) {
        fclose(f);
        return WAV_BAD;
    }
    out->frames = frames;
    out->channels = channels;
    out->rate = rate;
    unsigned char *buf = malloc((size_t)((frames + 3) / 4) * bytes * channels);
    fseek(f, data, SEEK_SET);
    for (k = 0; k < 4 && buf; k++) {
        long from = frames * k / 4, to = frames * (k + 1) / 4, n = (to - from) * channels, i;
        if (fread(buf, (size_t)bytes, (size_t)n, f) != (size_t)n) break;
        for (i = 0; i < n; i++)
            out->pcm[from * channels + i] = bytes == 1 ? (int16_t)((buf[i] - 128) * 256)
                                                       : (int16_t)le16(buf + 2 * i);
        if (env && !send_progress(env, thiz, id, 25 * (k + 1))) break;
    }
    free(buf);
    fclose(f);
    if (k < 4) {
        free(out->pcm);
        memset(out, 0, sizeof *out);
        return WAV_BAD;
    }
    return WAV_OK;
}

/* ---------------------------------------------------------------- analysis */

static double mono_at(const Audio *a, long i) {
    return a->channels == 2 ? (a->pcm[2 * i] + a->pcm[2 * i + 1]) / 2.0 : a->pcm[i];
}

static double interp(const double *v, long n, double x) {
    long i = (long)x;
    double f = x - i;
    if (i + 1 >= n) return i < n ? v[i] : 0;
    return v[i] * (1 - f) + v[i + 1] * f;
}

/* Estimates the tempo from an onset envelope (rises of the short-time level, ENV_RATE per second):
   autocorrelation picks the tempo between MIN_BPM and MAX_BPM, then a comb over the whole track
   refines the period and finds the phase of the first beat. Returns 0 when there is no tempo. */
static int analyse(const Audio *a, double *bpm, double *grid_ms, int *beats) {
    int hop = (int)(a->rate / ENV_RATE + 0.5);
    if (hop < 1) hop = 1;
    double er = (double)a->rate / hop, prev = 0, mean = 0, peak = 0, best, p0, best_p = 0, best_ph = 0;
    long n = a->frames / hop, i, j, lag, maxlag;
    int ok = 0, k, kmax;
    if (n < 2 * er) return 0;
    double *o = calloc(n, sizeof *o), *s = calloc(n, sizeof *s);
    maxlag = (long)(4 * er * 60.0 / MIN_BPM) + 2;
    if (maxlag > n - 1) maxlag = n - 1;
    double *ac = calloc(maxlag + 1, sizeof *ac);
    if (!o || !s || !ac) goto done;
    for (i = 0; i < n; i++) {
        double e = 0;
        for (j = i * hop; j < (i + 1) * hop; j++) { double m = mono_at(a, j); e += m * m; }
        e = sqrt(e / hop) / 32768.0;
        o[i] = e > prev ? e - prev : 0;
        prev = e;
    }
    for (i = 0; i < n; i++) {
        s[i] = 0.5 * o[i] + 0.25 * (i > 0 ? o[i - 1] : 0) + 0.25 * (i + 1 < n ? o[i + 1] : 0);
        mean += s[i] / n;
        if (s[i] > peak) peak = s[i];
    }
    if (peak <= 0) goto done;
    for (i = 0; i < n; i++) s[i] -= mean;
    for (lag = 1; lag <= maxlag; lag++)
        for (i = 0; i + lag < n; i++) ac[lag] += s[i] * s[i + lag];
    /* Coarse: sum of the autocorrelation at 1..kmax beat lengths, in 0.1 BPM steps. */
    kmax = (int)((maxlag - 1) / (er * 60.0 / MIN_BPM));
    if (kmax > 4) kmax = 4;
    if (kmax < 1) goto done;
    best = -1e300;
    p0 = 0;
    for (j = 0; j <= (long)((MAX_BPM - MIN_BPM) * 10); j++) {
        double b = MIN_BPM + j / 10.0, len = 60.0 * er / b, sc = 0;
        for (k = 1; k <= kmax; k++) sc += interp(ac, maxlag + 1, k * len);
        if (sc > best) { best = sc; p0 = len; }
    }
    /* Fine: the period within +-2% (0.05% steps) and phase whose beats hold the most onset. */
    best = -1e300;
    for (j = -40; j <= 40; j++) {
        double period = p0 * (1 + j * 0.0005), ph;
        for (ph = 0; ph < period; ph += 1) {
            double sum = 0, x;
            long cnt = 0;
            for (x = ph; x < n - 1; x += period) { sum += interp(s, n, x); cnt++; }
            if (cnt && sum / cnt > best) { best = sum / cnt; best_p = period; best_ph = ph; }
        }
    }
    /* Last: a weighted straight-line fit through the strongest onset near each beat of that grid. */
    {
        double sw = 0, sn = 0, sx = 0, snn = 0, snx = 0, det;
        long b, m;
        for (b = 0; best_ph + b * best_p < n - 1; b++) {
            long c = lrint(best_ph + b * best_p), r = (long)(best_p / 8);
            for (m = -1, i = c - r < 0 ? 0 : c - r; i <= c + r && i < n; i++)
                if (m < 0 || s[i] > s[m]) m = i;
            if (m < 0 || s[m] <= 0) continue;
            double x = m, w = s[m], d = m > 0 && m + 1 < n ? s[m - 1] - 2 * s[m] + s[m + 1] : 0;
            if (d < 0) x += 0.5 * (s[m - 1] - s[m + 1]) / d;
            sw += w; sn += w * b; sx += w * x; snn += w * b * b; snx += w * b * x;
        }
        det = sw * snn - sn * sn;
        if (det > 0) {
            double period = (sw * snx - sn * sx) / det, ph = (sx - period * sn) / sw;
            if (fabs(period / best_p - 1) < 0.005) {
                best_p = period;
                best_ph = fmod(ph, period);
                if (best_ph < 0) best_ph = best_ph > -1 ? 0 : best_ph + period;   /* a beat at 0 */
            }
        }
    }
    *bpm = 60.0 * er / best_p;
    *grid_ms = best_ph * 1000.0 / er;
    *beats = (int)((a->frames * 1000.0 / a->rate - *grid_ms) / (60000.0 / *bpm) - 0.01) + 1;
    ok = 1;
done:
    free(o);
    free(s);
    free(ac);
    return ok;
}

/* One value 0..255 per point, WAVE_PPS points a second: the peak and the average of |sample|. */
static long waveform(const Audio *a, jchar **peak, jchar **avg) {
    long n = (long)(((int64_t)a->frames * WAVE_PPS + a->rate - 1) / a->rate), k, i;
    *peak = malloc(sizeof(jchar) * (n ? n : 1));
    *avg = malloc(sizeof(jchar) * (n ? n : 1));
    if (!*peak || !*avg) return 0;
    for (k = 0; k < n; k++) {
        long from = (long)((int64_t)a->frames * k / n), to = (long)((int64_t)a->frames * (k + 1) / n);
        double mx = 0, sum = 0;
        for (i = from; i < to; i++) {
            double v = fabs(mono_at(a, i));
            if (v > mx) mx = v;
            sum += v;
        }
        (*peak)[k] = (jchar)(mx * 255.0 / 32768.0 + 0.5);
        (*avg)[k] = (jchar)(to > from ? sum / (to - from) * 255.0 / 32768.0 + 0.5 : 0);
    }
    return n;
}

/* ---------------------------------------------------------------- loading */

static jlong load(JNIEnv *env, jobject thiz, long id, int pool, jstring jpath, jint offset, jint length,
                  jboolean allow_loop) {
    Audio a;
    Player *p;
    double bpm = 0, grid = 0;
    int beats = 0, r, analysed;
    jlong now = now_ms(env);
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    if (!path) return ERR_UN_OPEN_FILE;

    pthread_mutex_lock(&g_lock);
    tick(now);
    if (pool) {
        while (find(g_next_id, 0)) g_next_id++;
        id = g_next_id++;
    }
    p = find(id, 1);
    if (p) unload(p);
    pthread_mutex_unlock(&g_lock);
    flush_events(env, thiz);
    if (!p) {
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        return ERR_UN_OPEN_FILE;
    }

    r = read_wav(env, thiz, id, path, offset, length, &a);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (r != WAV_OK && (pool || r == WAV_UNOPENED)) {
        pthread_mutex_lock(&g_lock);
        if (pool && (p = find(id, 0))) p->used = 0;
        pthread_mutex_unlock(&g_lock);
        return ERR_UN_OPEN_FILE;
    }
    if (r != WAV_OK) {
        send_event(env, thiz, id, EV_LOAD_ERROR);
        return id;
    }

    pthread_mutex_lock(&g_lock);
    p = find(id, 1);
    if (p) {
        unload(p);
        p->a = a;
        p->repeat = allow_loop == JNI_TRUE;
    } else {
        free(a.pcm);
    }
    pthread_mutex_unlock(&g_lock);
    if (!p || !send_event(env, thiz, id, EV_LOAD_SUCCESS)) return p ? id : ERR_UN_OPEN_FILE;

    /* The samples stay valid here unless another thread reloads or releases this player meanwhile;
       Engine's callers load and release decks on one thread. */
    analysed = analyse(&a, &bpm, &grid, &beats);
    pthread_mutex_lock(&g_lock);
    if ((p = find(id, 0)) && p->a.pcm == a.pcm) {
        p->bpm = bpm;
        p->grid_ms = grid;
        p->beats = beats;
    }
    pthread_mutex_unlock(&g_lock);
    if (!analysed) {
        send_event(env, thiz, id, EV_ANALYZE_FAILED);
        return id;
    }
    jchar *peak, *avg;
    long n = waveform(&a, &peak, &avg);
    jcharArray jpeak = (*env)->NewCharArray(env, n), javg = jpeak ? (*env)->NewCharArray(env, n) : NULL;
    if (javg) {
        jvalue v[6];
        (*env)->SetCharArrayRegion(env, jpeak, 0, n, peak);
        (*env)->SetCharArrayRegion(env, javg, 0, n, avg);
        v[0].j = id;
        v[1].i = EV_ANALYZED;
        v[2].f = (jfloat)grid;
        v[3].i = beats;
        v[4].l = jpeak;
        v[5].l = javg;
        if (call_java(env, thiz, "onPlayerDataEventCallback", "(JIFI[C[C)V", v))
            send_event(env, thiz, id, EV_ANALYZED);
    }
    if (jpeak) (*env)->DeleteLocalRef(env, jpeak);
    if (javg) (*env)->DeleteLocalRef(env, javg);
    free(peak);
    free(avg);
    return id;
}

/* ---------------------------------------------------------------- recording */

static void put32(unsigned char *b, unsigned long v) {
    b[0] = v & 0xff; b[1] = (v >> 8) & 0xff; b[2] = (v >> 16) & 0xff; b[3] = (v >> 24) & 0xff;
}

/* Ends a recording: destination + ".wav" gets a 16-bit stereo PCM WAV header and the frames. */
static void finish_record(void) {
    unsigned char h[44], buf[8192];
    unsigned long bytes = (unsigned long)g_rec_frames * 4;
    size_t n;
    FILE *out;
    if (!g_rec) return;
    out = fopen(g_rec_dest, "wb");
    if (out) {
        memcpy(h, "RIFF", 4); put32(h + 4, 36 + bytes); memcpy(h + 8, "WAVEfmt ", 8);
        put32(h + 16, 16); h[20] = 1; h[21] = 0; h[22] = 2; h[23] = 0;
        put32(h + 24, (unsigned long)g_rate); put32(h + 28, (unsigned long)g_rate * 4);
        h[32] = 4; h[33] = 0; h[34] = 16; h[35] = 0;
        memcpy(h + 36, "data", 4); put32(h + 40, bytes);
        fwrite(h, 1, 44, out);
        fflush(g_rec);
        rewind(g_rec);
        while ((n = fread(buf, 1, sizeof buf, g_rec)) > 0) fwrite(buf, 1, n, out);
        fclose(out);
    }
    fclose(g_rec);
    if (g_rec_temp) remove(g_rec_temp);
    free(g_rec_temp);
    free(g_rec_dest);
    g_rec = NULL;
    g_rec_temp = g_rec_dest = NULL;
}

/* ---------------------------------------------------------------- JNI entry points */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lordavia_audiofitplus_engine_Engine_##name

JNI(void, SuperpoweredExample)(JNIEnv *env, jobject thiz, jint samplerate, jint buffersize) {
    (void)buffersize;
    if (g_clock) (*env)->DeleteGlobalRef(env, g_clock);
    g_clock = NULL;
    jlong now = now_ms(env);
    pthread_mutex_lock(&g_lock);
    finish_record();
    free_all();
    g_rate = samplerate > 0 ? samplerate : 44100;
    g_crossfader = 50;
    g_next_id = 1;
    g_last_ms = now;
    find(-1, 1);
    find(-2, 1);
    pthread_mutex_unlock(&g_lock);
    (void)thiz;
}

JNI(jlong, addToPool)(JNIEnv *env, jobject thiz, jstring path, jint offset, jint length, jboolean allowLoop) {
    return load(env, thiz, 0, 1, path, offset, length, allowLoop);
}

JNI(jlong, addToMain)(JNIEnv *env, jobject thiz, jlong id, jstring path) {
    return load(env, thiz, (long)id, 0, path, 0, 0, JNI_FALSE);
}

JNI(jlong, addToMainRes)(JNIEnv *env, jobject thiz, jlong id, jstring path, jint offset, jint length) {
    return load(env, thiz, (long)id, 0, path, offset, length, JNI_FALSE);
}

/* A byte offset and length (0, 0 for a whole file). */
JNI(jfloatArray, analyzerBpm)(JNIEnv *env, jobject thiz, jstring jpath, jint offset, jint length) {
    Audio a;
    double bpm, grid;
    int beats, ok;
    jfloatArray out = NULL;
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    (void)thiz;
    if (!path) return NULL;
    ok = read_wav(NULL, NULL, 0, path, offset, length, &a) == WAV_OK && analyse(&a, &bpm, &grid, &beats);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    free(a.pcm);
    if (ok && (out = (*env)->NewFloatArray(env, 3))) {
        jfloat v[3] = {(jfloat)bpm, (jfloat)grid, (jfloat)beats};
        (*env)->SetFloatArrayRegion(env, out, 0, 3, v);
    }
    return out;
}

/* Turns playing on from the end again (the allowLoop of addToPool) on or off; returns the position. */
JNI(jdouble, setLoop)(JNIEnv *env, jobject thiz, jlong id, jboolean on) {
    double r = 0;
    ENTER;
    Player *p = find(id, 0);
    if (p) { p->repeat = on == JNI_TRUE; r = frames_to_ms(p, p->pos); }
    LEAVE;
    return r;
}

/* Getters: 0 (false) for an id with no player. */
#define GETTER(type, name, value)                                      \
    JNI(type, name)(JNIEnv *env, jobject thiz, jlong id) {             \
        type r = 0;                                                    \
        ENTER;                                                         \
        Player *p = find(id, 0);                                       \
        if (p) r = (type)(value);                                      \
        LEAVE;                                                         \
        return r;                                                      \
    }
GETTER(jdouble, getCurrentPosition, frames_to_ms(p, p->pos))
GETTER(jdouble, getBpm, p->bpm)
GETTER(jdouble, getCurrentBpm, p->bpm * p->tempo)
GETTER(jboolean, isPlaying, p->playing ? JNI_TRUE : JNI_FALSE)
GETTER(jlong, getDurationMs, p->a.rate ? (int64_t)p->a.frames * 1000 / p->a.rate : 0)

JNI(void, onTempo)(JNIEnv *env, jobject thiz, jlong id, jdouble tempo, jboolean loopin, jboolean sync) {
    (void)loopin; (void)sync;
    ENTER;
    Player *p = find(id, 0);
    if (p && tempo > 0 && isfinite(tempo)) p->tempo = tempo;
    LEAVE;
}

static void set_loop(Player *p, double start_ms, double end_ms, int jump_in) {
    double s = ms_to_frames(p, start_ms), e = ms_to_frames(p, end_ms);
    if (!p->a.frames || !isfinite(s) || !isfinite(e) || s < 0 || s >= p->a.frames || e - s < 1) return;
    p->loop_on = 1;
    p->loop_start = s;
    p->loop_end = e;
    if (jump_in && (p->pos < s || p->pos >= e)) p->pos = s;
}

JNI(void, loopBetween)(JNIEnv *env, jobject thiz, jlong id, jdouble startMs, jdouble endMs, jboolean loopin,
                       jboolean sync) {
    (void)sync;
    ENTER;
    Player *p = find(id, 0);
    if (p) set_loop(p, startMs, endMs, loopin == JNI_TRUE);
    LEAVE;
}

JNI(void, loop)(JNIEnv *env, jobject thiz, jlong id, jdouble startMs, jdouble timeMs, jboolean loopin,
                jboolean sync) {
    (void)sync;
    ENTER;
    Player *p = find(id, 0);
    if (p) set_loop(p, startMs, startMs + timeMs, loopin == JNI_TRUE);
    LEAVE;
}

JNI(void, exitLoop)(JNIEnv *env, jobject thiz, jlong id, jboolean sync) {
    (void)sync;
    ENTER;
    Player *p = find(id, 0);
    if (p) p->loop_on = 0;
    LEAVE;
}

JNI(void, onFxSelect)(JNIEnv *env, jobject thiz, jlong id, jint fx) {
    ENTER;
    Player *p = setter_target(id);
    if (p) { p->fx = fx; p->fx_on = 1; }
    LEAVE;
}

JNI(void, onFxValue)(JNIEnv *env, jobject thiz, jlong id, jint slider, jint value) {
    ENTER;
    Player *p = setter_target(id);
    if (p) { p->fx_slider = slider; p->fx_value = value; }
    LEAVE;
}

JNI(void, onFxOff)(JNIEnv *env, jobject thiz, jlong id) {
    ENTER;
    Player *p = setter_target(id);
    if (p) p->fx_on = 0;
    LEAVE;
}

JNI(void, onCrossfader)(JNIEnv *env, jobject thiz, jint value) {
    ENTER;
    g_crossfader = value < 0 ? 0 : value > 100 ? 100 : value;
    LEAVE;
}

JNI(void, onPlayPause)(JNIEnv *env, jobject thiz, jlong id, jboolean play, jboolean sync) {
    (void)sync;
    ENTER;
    Player *p = find(id, 0);
    if (p) p->playing = play == JNI_TRUE && p->a.frames > 0;
    LEAVE;
}

JNI(void, release)(JNIEnv *env, jobject thiz) {
    ENTER;
    finish_record();
    free_all();
    LEAVE;
}

JNI(void, onEQBand)(JNIEnv *env, jobject thiz, jlong id, jint band, jfloat gain) {
    ENTER;
    Player *p = setter_target(id);
    if (p && band >= 1 && band <= 3 && gain >= 0 && isfinite(gain)) p->eq[band - 1] = gain;
    LEAVE;
}

JNI(void, onVol)(JNIEnv *env, jobject thiz, jlong id, jint vol) {
    ENTER;
    Player *p = setter_target(id);
    if (p) p->vol = vol < 0 ? 0 : vol;
    LEAVE;
}

JNI(void, onPitch)(JNIEnv *env, jobject thiz, jlong id, jint pitch) {
    ENTER;
    Player *p = setter_target(id);
    if (p) p->pitch = pitch;
    LEAVE;
}

/* A deck keeps its mixer values (Engine's callers set them between release and the next load); a
   pool player is gone. */
JNI(void, releasePlayer)(JNIEnv *env, jobject thiz, jlong id) {
    ENTER;
    Player *p = find(id, 0);
    if (p) {
        unload(p);
        p->repeat = 0;
        if (id != -1 && id != -2) p->used = 0;
    }
    LEAVE;
}

/* Callers pass (temp file, destination without extension); the result is destination + ".wav". */
JNI(jboolean, startRecord)(JNIEnv *env, jobject thiz, jstring jtemp, jstring jdest) {
    int ok = 0;
    const char *temp = jtemp ? (*env)->GetStringUTFChars(env, jtemp, NULL) : NULL;
    const char *dest = jdest ? (*env)->GetStringUTFChars(env, jdest, NULL) : NULL;
    ENTER;
    if (!g_rec && dest && (g_rec_dest = malloc(strlen(dest) + 5))) {
        sprintf(g_rec_dest, "%s.wav", dest);
        g_rec = temp ? fopen(temp, "w+b") : NULL;
        if (g_rec) g_rec_temp = strdup(temp);
        else g_rec = tmpfile();
        g_rec_frames = 0;
        ok = g_rec != NULL;
        if (!ok) { free(g_rec_dest); g_rec_dest = NULL; }
    }
    LEAVE;
    if (temp) (*env)->ReleaseStringUTFChars(env, jtemp, temp);
    if (dest) (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, stopRecord)(JNIEnv *env, jobject thiz) {
    ENTER;
    finish_record();
    LEAVE;
}

/* Callers pass milliseconds, whatever the parameter's name says. */
JNI(void, seek)(JNIEnv *env, jobject thiz, jlong id, jdouble ms) {
    ENTER;
    Player *p = find(id, 0);
    if (p && p->a.frames && !isnan(ms)) {
        double f = ms_to_frames(p, ms);
        p->pos = f < 0 ? 0 : f > p->a.frames ? p->a.frames : f;
    }
    LEAVE;
}

/* While touched the platter holds the deck still; each tick moves it 3600 / ticksPerTurn ms (one turn
   is 3.6 s: MainActivity's platter is 10 ms a degree and passes 3600 ticks a turn). */
JNI(void, jogTouchBegin)(JNIEnv *env, jobject thiz, jlong id, jint ticksPerTurn, jint mode, jint scratch) {
    (void)mode; (void)scratch;
    ENTER;
    Player *p = find(id, 0);
    if (p) {
        p->touching = 1;
        if (ticksPerTurn > 0) p->ticks_per_turn = ticksPerTurn;
    }
    LEAVE;
}

JNI(void, jogTick)(JNIEnv *env, jobject thiz, jlong id, jint count, jboolean fromTouch, jfloat sound,
                   jint sampleRate, jboolean playing) {
    (void)fromTouch; (void)sound; (void)sampleRate; (void)playing;
    ENTER;
    Player *p = find(id, 0);
    if (p && p->a.frames) {
        double f = p->pos + ms_to_frames(p, count * 3600.0 / p->ticks_per_turn);
        p->pos = f < 0 ? 0 : f > p->a.frames ? p->a.frames : f;
    }
    LEAVE;
}

JNI(void, jogTouchEnd)(JNIEnv *env, jobject thiz, jlong id, jfloat sound, jboolean playing) {
    (void)sound; (void)playing;
    ENTER;
    Player *p = find(id, 0);
    if (p) p->touching = 0;
    LEAVE;
}
