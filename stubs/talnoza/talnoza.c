/*
 * Stand-in for the tag database's client library (libtalnoza.so), which cannot be had here.
 * It keeps servers, points, current values, history, subscriptions and one registered device per
 * server in this process's memory, with the functions co.talnoza.api.TalnozaAPI declares. The
 * structs follow the Java structures' field orders and types (64-bit Linux). Times are
 * milliseconds since the epoch; a point's id is its slot number plus one.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <fnmatch.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define NSRV 8
#define NPT 256
#define NRS 64
#define TAGLEN 64 /* C_TAGNAME_LEN: one slot of a packed tag array */
#define VALLEN 128

typedef struct { long long timeout, reconnectInterval, threadID; int allowEvents; } Option;
typedef struct { char serverName[16], serverAddr[16], userName[32], password[16]; int isConnected; } ServerInfo;
typedef struct { char deviceName[32]; int isOnline, pointCount; } DeviceInfo;
typedef struct {
    long throghFirewall, savePointtableToFile, reconnectInterval, reconnectMaxTime, socketResendMaxTime,
        saveRawData, maxRawDataCount, maxRawDataSize, sendNotChangedData, sendNotChangedDataInterval,
        dataBufferSize, isDataNeedBuffer, isBufferDataNeedSend;
    char devicePointtablePath[1024], rawDatafilePath[1024];
} DeviceConf;
typedef struct {
    int localID, id; char sourceTag[128]; long long excMin, excMax; float excDev; short type, scan;
    long long timeDate; int state;
    union { float rval; int lval; unsigned char bval; char sval[VALLEN]; } val;
} DevicePoint;
typedef struct {
    long long timeDate; int state; char type; int blobSize;
    union { float rval; int lval; unsigned char bval; char sval[VALLEN]; void *blobData; } val;
} PointValue;
typedef struct {
    char tag[TAGLEN], descriptor[32], engunit[16]; int id; char type, scan; float typicalValue;
    union {
        float rval; int lval; unsigned char bval; char sval[VALLEN];
        struct { short type, key; char name[128]; } eval;
    } val;
    char enumDesc[128]; long long timeDate; int state; char pointSource[32], sourceGroup[32], sourceTag[128];
    float upperLimit, lowerLimit; short pushRef1, ruleRef1; long long excMin, excMax; float excDev;
    short alarmType, alarmState; float alarmHi, alarmLo, alarmHiHi, alarmLoLo;
    short priorityHi, priorityLo, priorityHiHi, priorityLoLo; char archive, compress, step; int hisIdx;
    long long compMin, compMax; float compDev, lastVal; long long lastTimeDate, createDate;
} Point;

typedef struct { int pt; PointValue v; } Hist;
typedef struct {
    ServerInfo info; int refs;
    Point pts[NPT]; char used[NPT], subd[NPT];
    Hist *hist; int nhist;
    char dev[32]; int registered, devStatus;
} Server;
typedef struct { char tag[TAGLEN]; PointValue v; DeviceInfo d; } Row;
typedef struct { int used, n, cur; long long start, end; /* the queried span of a history */ Row *rows; } Recordset;

static int started;
static Option opt;
static Server srv[NSRV];
static Recordset rs[NRS];

static Server *server(const char *name) {
    for (int i = 0; i < NSRV; i++)
        if (srv[i].refs > 0 && !strncmp(srv[i].info.serverName, name, sizeof srv[i].info.serverName)) return &srv[i];
    return NULL;
}

static int point(Server *s, const char *tag) {
    for (int i = 0; s && i < NPT; i++)
        if (s->used[i] && !strncmp(s->pts[i].tag, tag, TAGLEN)) return i;
    return -1;
}

static int byid(Server *s, int id) { return s && id > 0 && id <= NPT && s->used[id - 1] ? id - 1 : -1; }

static long newrs(void) {
    for (int i = 0; i < NRS; i++)
        if (!rs[i].used) { rs[i].used = 1; return i + 1; }
    return 0;
}

static Recordset *getrs(long h) { return h > 0 && h <= NRS && rs[h - 1].used ? &rs[h - 1] : NULL; }

static Row *addrow(Recordset *r, const char *tag) {
    r->rows = realloc(r->rows, (r->n + 1) * sizeof(Row));
    memset(&r->rows[r->n], 0, sizeof(Row));
    if (tag) memcpy(r->rows[r->n].tag, tag, TAGLEN);
    return &r->rows[r->n++];
}

static void fill(PointValue *v, const Point *p) {
    memset(v, 0, sizeof *v);
    v->timeDate = p->timeDate; v->state = p->state; v->type = p->type;
    memcpy(&v->val, &p->val, VALLEN);
}

long long Agtm_Time(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* ---- connections ---- */

int Agcn_Startup(const Option *o) {
    if (o) opt = *o;
    started = 1;
    return 0;
}

int Agcn_Connect(const char *name, const char *addr, const char *user, const char *pwd, int migrate) {
    Server *s = NULL;
    if (!started || strlen(name) >= sizeof s->info.serverName) return -1;
    for (int i = 0; i < NSRV && !s; i++) if (!strcmp(srv[i].info.serverName, name)) s = &srv[i];
    for (int i = 0; i < NSRV && !s; i++) if (!srv[i].info.serverName[0]) s = &srv[i];
    if (!s) return -1;
    snprintf(s->info.serverName, sizeof s->info.serverName, "%s", name);
    snprintf(s->info.serverAddr, sizeof s->info.serverAddr, "%s", addr);
    snprintf(s->info.userName, sizeof s->info.userName, "%s", user);
    snprintf(s->info.password, sizeof s->info.password, "%s", pwd);
    s->info.isConnected = 1;
    s->refs++;
    return 0;
}

/* The server keeps its points after the last disconnect; Agcn_Cleanup drops everything. */
int Agcn_Disconnect(const char *name) {
    Server *s = server(name);
    if (!s) return -1;
    if (--s->refs == 0) s->info.isConnected = 0;
    return s->refs;
}

int Agcn_Cleanup(void) {
    for (int i = 0; i < NSRV; i++) free(srv[i].hist);
    for (int i = 0; i < NRS; i++) free(rs[i].rows);
    memset(srv, 0, sizeof srv);
    memset(rs, 0, sizeof rs);
    memset(&opt, 0, sizeof opt);
    started = 0;
    return 0;
}

/* *count holds the room in infos on entry and the number of connections on return. */
int Agcn_ServerInfo(int *count, ServerInfo *infos) {
    int n = 0;
    for (int i = 0; i < NSRV; i++)
        if (srv[i].refs > 0) {
            if (n < *count) infos[n] = srv[i].info;
            n++;
        }
    *count = n;
    return 1;
}

/* ---- points ---- */

/* mode 0 only adds; any other mode adds or updates. */
int Agpt_AddPoint(const char *name, const Point *p, int mode) {
    Server *s = server(name);
    int i = point(s, p->tag);
    if (!s || (i >= 0 && mode == 0)) return -1;
    if (i < 0) for (i = 0; i < NPT && s->used[i]; i++);
    if (i == NPT) return -1;
    long long created = s->used[i] ? s->pts[i].createDate : Agtm_Time();
    s->pts[i] = *p;
    s->pts[i].id = i + 1;
    s->pts[i].createDate = created;
    s->used[i] = 1;
    return 0;
}

/* Removes the points whose state is the given one. */
int Agpt_RemovePoint(const char *name, int state) {
    Server *s = server(name);
    int n = 0;
    for (int i = 0; s && i < NPT; i++)
        if (s->used[i] && s->pts[i].state == state) {
            s->used[i] = s->subd[i] = 0;
            for (int h = 0; h < s->nhist; h++) if (s->hist[h].pt == i) s->hist[h].pt = -1;
            n++;
        }
    return n ? 0 : -1;
}

long Agpt_DeviceInfo(const char *name) {
    Server *s = server(name);
    long h = s ? newrs() : 0;
    for (int i = 0; h && i < NPT; i++) {
        if (!s->used[i]) continue;
        Recordset *r = &rs[h - 1];
        Row *row = NULL;
        for (int j = 0; j < r->n && !row; j++)
            if (!strncmp(r->rows[j].d.deviceName, s->pts[i].pointSource, 32)) row = &r->rows[j];
        if (!row) {
            row = addrow(r, NULL);
            memcpy(row->d.deviceName, s->pts[i].pointSource, 32);
            row->d.isOnline = s->registered && !strncmp(s->dev, s->pts[i].pointSource, 32) ? s->devStatus : 0;
        }
        row->d.pointCount++;
    }
    return h;
}

int Agpt_NextDeviceInfo(long h, int *index, DeviceInfo *d) {
    Recordset *r = getrs(h);
    if (!r || *index < 0 || *index >= r->n) return 0;
    *d = r->rows[(*index)++].d;
    return 1;
}

int Agpt_PointCount(const char *name, const char *dev, int *count) {
    Server *s = server(name);
    *count = 0;
    for (int i = 0; s && i < NPT; i++) *count += s->used[i] && !strncmp(s->pts[i].pointSource, dev, 32);
    return *count ? 0 : -1;
}

static long tags(const char *name, const char *dev, const char *mask) {
    Server *s = server(name);
    long h = s ? newrs() : 0;
    for (int i = 0; h && i < NPT; i++)
        if (s->used[i] && (dev ? !strncmp(s->pts[i].pointSource, dev, 32) : !fnmatch(mask, s->pts[i].tag, 0)))
            addrow(&rs[h - 1], s->pts[i].tag);
    return h;
}

long Agpt_GetPointByDevice(const char *name, const char *dev) { return tags(name, dev, NULL); }

/* The mask takes the shell's wildcards: * and ?. */
long Agpt_GetPointByTagMask(const char *name, const char *mask) { return tags(name, NULL, mask); }

int Agpt_NextPoint(long h, int *index, char *tag) {
    Recordset *r = getrs(h);
    if (!r || *index < 0 || *index >= r->n) return 0;
    memcpy(tag, r->rows[(*index)++].tag, TAGLEN);
    return 1;
}

int Agpt_Point(const char *name, const char *tag, Point *p) {
    Server *s = server(name);
    int i = point(s, tag);
    if (i < 0) return -1;
    *p = s->pts[i];
    return 0;
}

int Agpt_PointExist(const char *name, const char *tag) { return point(server(name), tag) < 0 ? -1 : 0; }

int Agpt_Tag(const char *name, int id, char *tag) {
    Server *s = server(name);
    int i = byid(s, id);
    if (i < 0) return -1;
    memcpy(tag, s->pts[i].tag, TAGLEN);
    return 0;
}

/* ---- values ---- */

/* Whether thread tid blocks sig, from its SigBlk line. */
static int blocks(long long tid, int sig) {
    char path[64], line[256];
    unsigned long long mask = 0;
    snprintf(path, sizeof path, "/proc/self/task/%lld/status", tid);
    FILE *f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f) && sscanf(line, "SigBlk: %llx", &mask) != 1);
    if (f) fclose(f);
    return mask >> (sig - 1) & 1;
}

/* Sets the current value, keeps it in the history and signals the subscribing thread. */
static int setvalue(Server *s, int i, const PointValue *v) {
    if (i < 0) return -1;
    Point *p = &s->pts[i];
    p->timeDate = v->timeDate;
    p->state = v->state;
    memcpy(&p->val, &v->val, VALLEN);
    s->hist = realloc(s->hist, (s->nhist + 1) * sizeof(Hist));
    s->hist[s->nhist].pt = i;
    s->hist[s->nhist++].v = *v;
    /* Only to the thread in Option.threadID (a gettid() value), only if it blocks the signal:
     * one it does not block would be delivered to the JVM's own handlers and end it. */
    if (s->subd[i] && opt.allowEvents && opt.threadID && blocks(opt.threadID, SIGUSR1))
        syscall(SYS_tgkill, getpid(), (pid_t) opt.threadID, SIGUSR1);
    return 0;
}

int Agpt_SetPointValue(const char *name, const char *tag, const PointValue *v, int mode, const char *sourceTag) {
    Server *s = server(name);
    return setvalue(s, point(s, tag), v);
}

int Agar_PutValue(const char *name, const char *tag, const PointValue *v, int flag) {
    Server *s = server(name);
    return setvalue(s, point(s, tag), v);
}

int Agar_PutValueById(const char *name, int id, const PointValue *v) {
    Server *s = server(name);
    return setvalue(s, byid(s, id), v);
}

static int subscribe(const char *name, const char *tags, int num, int on) {
    Server *s = server(name);
    int ok = s != NULL;
    for (int k = 0; s && k < num; k++) {
        int i = point(s, tags + k * TAGLEN);
        if (i < 0) ok = 0;
        else s->subd[i] = on;
    }
    return ok ? 0 : -1;
}

int Agda_Subscribe(const char *name, const char *tags, int num) { return subscribe(name, tags, num, 1); }

int Agda_Unsubscribe(const char *name, const char *tags, int num) { return subscribe(name, tags, num, 0); }

int Agda_UnsubscribeAll(const char *name) {
    Server *s = server(name);
    if (!s) return -1;
    memset(s->subd, 0, NPT);
    return 0;
}

int Agda_GetSubscribeValue(const char *name, const char *tag, PointValue *v) {
    Server *s = server(name);
    int i = point(s, tag);
    if (i < 0 || !s->subd[i]) return 0;
    fill(v, &s->pts[i]);
    return 1;
}

long Agda_Snapshot(const char *name, const char *tags, int num) {
    Server *s = server(name);
    long h = s ? newrs() : 0;
    for (int k = 0; h && k < num; k++) {
        int i = point(s, tags + k * TAGLEN);
        if (i >= 0) fill(&addrow(&rs[h - 1], s->pts[i].tag)->v, &s->pts[i]);
    }
    return h;
}

/* History rows of each tag in turn, in the order written, date1 <= time <= date2. */
static long history(const char *name, const char *tags, int num, long long date1, long long date2) {
    Server *s = server(name);
    long h = s ? newrs() : 0;
    if (h) rs[h - 1].start = date1, rs[h - 1].end = date2;
    for (int k = 0; h && k < num; k++) {
        int i = point(s, tags + k * TAGLEN);
        for (int j = 0; i >= 0 && j < s->nhist; j++)
            if (s->hist[j].pt == i && s->hist[j].v.timeDate >= date1 && s->hist[j].v.timeDate <= date2)
                addrow(&rs[h - 1], s->pts[i].tag)->v = s->hist[j].v;
    }
    return h;
}

long Agda_TimedValue(const char *name, const char *tag, long long date1, long long date2, long long mode) {
    return history(name, tag, 1, date1, date2);
}

long Agda_TimedValues(const char *name, const char *tags, int num, long long date1, long long date2, long long mode) {
    return history(name, tags, num, date1, date2);
}

/* Steps the record set's own cursor and writes the row's tag out. */
int Agda_NextValue(long h, char *tag, PointValue *v, int mode) {
    Recordset *r = getrs(h);
    if (!r || r->cur >= r->n) return 0;
    memcpy(tag, r->rows[r->cur].tag, TAGLEN);
    *v = r->rows[r->cur++].v;
    return 1;
}

static double num(const PointValue *v) {
    switch (toupper(v->type)) {
        case 'R': return v->val.rval;
        case 'L': return v->val.lval;
        case 'B': return v->val.bval;
    }
    return 0;
}

int Agda_CloseRecordset(long h) {
    Recordset *r = getrs(h);
    if (!r) return 0;
    free(r->rows);
    memset(r, 0, sizeof *r);
    return 1;
}

static int cmpd(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

/* Over the rows of tag, in the record set's order: AF_MINIMUM, AF_MAXIMUM, AF_FIRST and AF_LAST
 * (1, 2, 8, 9) give that row's value, time and state. The others give an 'R' value ('L' for
 * AF_COUNT) with the last row's time and state: AF_SUMMARY the sum of the values, AF_AVERAGE their
 * mean, AF_COUNT their number, AF_SUMMARY_FOR_CONTINOUS the sum of each value times the milliseconds
 * it holds (until the next row's time, the last one until the end of the queried span),
 * AF_AVERAGE_FOR_CONTINOUS that sum over the span's milliseconds, AF_MID the median of the values
 * (the mean of the middle two when their number is even). */
int Agda_TimedValueAggregate(long h, const char *tag, PointValue *v, int mode, int functype) {
    Recordset *r = getrs(h);
    const PointValue *pick = NULL, *last = NULL;
    double sum = 0, held = 0, *vals = r ? malloc((r->n + 1) * sizeof(double)) : NULL;
    int n = 0;
    for (int j = 0; r && j < r->n; j++) {
        const PointValue *x = &r->rows[j].v;
        if (strncmp(r->rows[j].tag, tag, TAGLEN)) continue;
        if (!pick || (functype == 1 && num(x) < num(pick)) || (functype == 2 && num(x) > num(pick))) pick = x;
        if (last) held += num(last) * (x->timeDate - last->timeDate);
        last = x;
        sum += num(x);
        vals[n++] = num(x);
    }
    if (!n) {
        free(vals);
        return -1;
    }
    held += num(last) * (r->end - last->timeDate);
    qsort(vals, n, sizeof *vals, cmpd);
    double mid = (vals[(n - 1) / 2] + vals[n / 2]) / 2;
    free(vals);
    switch (functype) {
        case 1: case 2: case 8: *v = *pick; return 0;
        case 9: *v = *last; return 0;
        case 0: case 3: case 4: case 5: case 6: case 7:
            *v = *last;
            memset(&v->val, 0, sizeof v->val);
            v->type = functype == 4 ? 'L' : 'R';
            if (functype == 4) v->val.lval = n;
            else v->val.rval = (float) (double[]) {sum, 0, 0, sum / n, 0, held, held / (r->end - r->start),
                                                   mid}[functype];
            return 0;
    }
    return -1;
}

/* The average of the tag's values over the first range_t milliseconds from startTime (the whole
 * span when range_t is 0 or longer). */
int Agda_TimedValueStatistic(const char *name, const char *tag, long long startTime, long long endTime, int range_t,
                             PointValue *value) {
    long long end = range_t > 0 && startTime + range_t < endTime ? startTime + range_t : endTime;
    long h = Agda_TimedValue(name, tag, startTime, end, 0);
    int rc = Agda_TimedValueAggregate(h, tag, value, 0, 3);
    Agda_CloseRecordset(h);
    return rc;
}

/* ---- the registered device: the points whose pointSource is its name ---- */

int Agar_Register(const char *name, const char *dev, int pointCount, const DeviceConf *conf) {
    Server *s = server(name);
    if (!s || s->registered) return -1;
    snprintf(s->dev, sizeof s->dev, "%s", dev);
    s->registered = 1;
    s->devStatus = 0;
    return 0;
}

int Agar_Unregister(const char *name, const char *dev) {
    Server *s = server(name);
    if (!s || !s->registered || strncmp(s->dev, dev, sizeof s->dev)) return -1;
    s->registered = 0;
    return 0;
}

int Agar_SetDeviceStatus(const char *name, int status) {
    Server *s = server(name);
    if (!s || !s->registered) return -1;
    s->devStatus = status;
    return 0;
}

/* The device's n-th point (from 0); callers set its local id, n + 1. */
static int devpoint(Server *s, int n, DevicePoint *d) {
    for (int i = 0; s && s->registered && n >= 0 && i < NPT; i++) {
        Point *p = &s->pts[i];
        if (!s->used[i] || strncmp(p->pointSource, s->dev, sizeof s->dev) || n--) continue;
        memset(d, 0, sizeof *d);
        d->id = p->id;
        memcpy(d->sourceTag, p->sourceTag, sizeof d->sourceTag);
        d->excMin = p->excMin; d->excMax = p->excMax; d->excDev = p->excDev;
        d->type = p->type; d->scan = p->scan;
        d->timeDate = p->timeDate; d->state = p->state;
        memcpy(&d->val, &p->val, VALLEN);
        return 0;
    }
    return -1;
}

int Agar_NextDevicePoint(const char *name, int *index, DevicePoint *d) {
    if (devpoint(server(name), *index, d)) return -1;
    d->localID = ++*index;
    return 0;
}

int Agar_GetDevicePoint(const char *name, const char *localID, DevicePoint *d) {
    int n = atoi(localID);
    if (devpoint(server(name), n - 1, d)) return -1;
    d->localID = n;
    return 0;
}

/* ---- time, in local time ---- */

int Agtm_ServerTime(const char *name, long long *result) {
    if (!server(name)) return -1;
    *result = Agtm_Time();
    return 0;
}

long long Agtm_Time2Long(int year, int month, int day, int hour, int minute, int second, int ms) {
    struct tm t = {.tm_year = year - 1900, .tm_mon = month - 1, .tm_mday = day,
                   .tm_hour = hour, .tm_min = minute, .tm_sec = second, .tm_isdst = -1};
    return mktime(&t) * 1000LL + ms;
}

/* Writes yyyymmdd hh:mm:ss (18 bytes with the ending zero). */
void Agtm_Long2String(long long timeStamp, char *out) {
    time_t t = timeStamp / 1000;
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, 18, "%Y%m%d %H:%M:%S", &tm);
}
