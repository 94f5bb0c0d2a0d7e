/*
 * Stand-in for the native ONVIF library behind Onvif.java (libOnvif.so), written for this project:
 * WS-Discovery over UDP and SOAP 1.2 over HTTP with a WS-Security UsernameToken digest, replies
 * read by plain string search. A session (jlong handle) holds the service addresses and the token
 * of the first media profile.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define J (*e)
#define FN(t, n) JNIEXPORT t JNICALL Java_com_elsarel_streamshow_Onvif_onvif##n
#define STR "Ljava/lang/String;"
#define NS "http://docs.oasis-open.org/wss/2004/01/oasis-200401-"

enum { DEV, MEDIA, PTZ };
typedef struct { char url[3][256], user[256], pass[256], prof[256]; } S;

/* the start tag <[prefix:]n ...> in s, or NULL */
static char *tag(char *s, const char *n)
{
    size_t l = strlen(n);
    for (char *p = s; p && (p = strstr(p, n)); p++) {
        char *b = p;
        if (p == s || !p[l] || !strchr(" />", p[l]) || (p[-1] != '<' && p[-1] != ':'))
            continue;
        while (b > s && b[-1] != '<' && !strchr(" >\"/", b[-1]))
            b--;
        if (b > s && b[-1] == '<')
            return b - 1;
    }
    return NULL;
}

/* the text of the first element n in s into out (NULL when there is none) */
static char *val(char *s, const char *n, char *out)
{
    char *p = tag(s, n);
    *out = 0;
    if (!p)
        return NULL;
    p = strchr(p, '>');
    if (p[-1] != '/')
        sscanf(p + 1, "%255[^<]", out);
    for (char *a = out; (a = strstr(a, "&amp;")); a++)
        memmove(a + 1, a + 5, strlen(a + 5) + 1);
    return out;
}

static char *token(char *t, char *out)
{
    char *p = strstr(t, " token=\"");
    *out = 0;
    if (p && p < strchr(t, '>'))
        sscanf(p + 8, "%255[^\"]", out);
    return out;
}

static int count(char *s, const char *n)
{
    int c = 0;
    for (; (s = tag(s, n)); s++)
        c++;
    return c;
}

/* <t>v</t>, or nothing when v is empty */
static char *opt(char *out, const char *t, const char *v)
{
    sprintf(out, *v ? "<%s>%s</%s>" : "", t, v, t);
    return out;
}

static jfieldID fid(JNIEnv *e, jobject o, const char *f, const char *sig)
{
    return J->GetFieldID(e, J->GetObjectClass(e, o), f, sig);
}

static char *jstr(JNIEnv *e, jstring j, char *out)
{
    *out = 0;
    if (j) {
        const char *c = J->GetStringUTFChars(e, j, NULL);
        snprintf(out, 256, "%s", c);
        J->ReleaseStringUTFChars(e, j, c);
    }
    return out;
}

static char *getstr(JNIEnv *e, jobject o, const char *f, char *out)
{
    return jstr(e, J->GetObjectField(e, o, fid(e, o, f, STR)), out);
}

static void setstr(JNIEnv *e, jobject o, const char *f, const char *v)
{
    if (v)
        J->SetObjectField(e, o, fid(e, o, f, STR), J->NewStringUTF(e, v));
}

static jclass cls(JNIEnv *e, const char *n)
{
    char b[64];
    snprintf(b, sizeof b, "com/elsarel/streamshow/%s", n);
    return J->FindClass(e, b);
}

static jobject obj(JNIEnv *e, const char *n)
{
    jclass c = cls(e, n);
    return J->NewObject(e, c, J->GetMethodID(e, c, "<init>", "()V"));
}

static jbyteArray bytes(JNIEnv *e, const void *p, int n)
{
    jbyteArray a = J->NewByteArray(e, n);
    J->SetByteArrayRegion(e, a, 0, n, p);
    return a;
}

static char *b64(JNIEnv *e, jbyteArray a, char *out)
{
    jclass c = J->FindClass(e, "java/util/Base64");
    jobject enc = J->CallStaticObjectMethod(e, c, J->GetStaticMethodID(e, c, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    return jstr(e, J->CallObjectMethod(e, enc, J->GetMethodID(e, J->GetObjectClass(e, enc), "encodeToString", "([B)" STR), a), out);
}

/* POSTs body to url; the whole HTTP reply (malloc'd) when its status is 200, else NULL */
static char *post(const char *url, const char *body)
{
    char host[256], port[8] = "80", *b = NULL;
    const char *p = url + 7, *path;
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
    struct timeval tv = { 5, 0 };
    size_t n = 0, cap = 0;
    ssize_t r;
    int s;
    if (sscanf(url, "http://%255[^:/]", host) != 1)
        return NULL;
    p += strlen(host);
    if (*p == ':')
        sscanf(p + 1, "%7[0-9]", port);
    path = strchr(p, '/') ? strchr(p, '/') : "/";
    if (getaddrinfo(host, port, &hints, &ai))
        return NULL;
    s = socket(ai->ai_family, SOCK_STREAM, 0);
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    r = connect(s, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (!r) {
        dprintf(s, "POST %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: application/soap+xml; charset=utf-8\r\n"
                "Content-Length: %zu\r\nConnection: close\r\n\r\n%s", path, host, port, strlen(body), body);
        do {
            if (cap - n < 4096)
                b = realloc(b, cap += 65536);
            r = recv(s, b + n, cap - n - 1, 0);
            n += r > 0 ? r : 0;
        } while (r > 0);
        b[n] = 0;
    }
    close(s);
    if (b && (n < 12 || strncmp(b + 9, "200", 3))) {
        free(b);
        b = NULL;
    }
    return b;
}

/* sends the SOAP body (printf format) to service svc of session s with a UsernameToken digest */
static char *soap(JNIEnv *e, S *s, int svc, const char *fmt, ...)
{
    char nonce[16], created[32], dig[256], nb[256], d[300], *b, *m, *r;
    va_list a;
    int n;
    time_t t = time(NULL);
    if (!s)
        return NULL;
    for (int i = 0; i < 16; i++)
        nonce[i] = rand();
    strftime(created, sizeof created, "%Y-%m-%dT%H:%M:%SZ", gmtime(&t));
    memcpy(d, nonce, 16);
    n = snprintf(d + 16, sizeof d - 16, "%s%s", created, s->pass) + 16;
    jclass c = J->FindClass(e, "java/security/MessageDigest");
    jobject md = J->CallStaticObjectMethod(e, c, J->GetStaticMethodID(e, c, "getInstance", "(" STR ")Ljava/security/MessageDigest;"), J->NewStringUTF(e, "SHA-1"));
    b64(e, J->CallObjectMethod(e, md, J->GetMethodID(e, c, "digest", "([B)[B"), bytes(e, d, n)), dig);
    b64(e, bytes(e, nonce, 16), nb);
    va_start(a, fmt);
    n = vsnprintf(NULL, 0, fmt, a);
    va_end(a);
    b = malloc(n + 1);
    va_start(a, fmt);
    vsnprintf(b, n + 1, fmt, a);
    va_end(a);
    m = malloc(n + 2048);
    sprintf(m, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Header>"
            "<Security s:mustUnderstand=\"1\" xmlns=\"" NS "wss-wssecurity-secext-1.0.xsd\"><UsernameToken><Username>%s</Username>"
            "<Password Type=\"" NS "wss-username-token-profile-1.0#PasswordDigest\">%s</Password>"
            "<Nonce EncodingType=\"" NS "soap-message-security-1.0#Base64Binary\">%s</Nonce>"
            "<Created xmlns=\"" NS "wss-wssecurity-utility-1.0.xsd\">%s</Created></UsernameToken></Security></s:Header>"
            "<s:Body>%s</s:Body></s:Envelope>", s->user, dig, nb, created, b);
    r = post(s->url[svc], m);
    free(b);
    free(m);
    return r;
}

/* a PTZ operation on the session's profile, with more elements after the ProfileToken */
static char *call(JNIEnv *e, jlong h, const char *op, const char *more)
{
    S *s = (S *)(intptr_t)h;
    return soap(e, s, PTZ, "<tptz:%s><tptz:ProfileToken>%s</tptz:ProfileToken>%s</tptz:%s>", op, s ? s->prof : "", more, op);
}

static jboolean ok(char *r)
{
    free(r);
    return r != NULL;
}

/* op with <tptz:el> holding the token field of o */
static jboolean tokop(JNIEnv *e, jlong h, const char *op, const char *el, jobject o)
{
    char t[256], m[400];
    return ok(call(e, h, op, opt(m, el, getstr(e, o, "token", t))));
}

static void range(JNIEnv *e, jobject cam, char *p, const char *axis, const char *fmin, const char *fmax)
{
    char v[256];
    if (p && (p = tag(p, axis))) {
        J->SetFloatField(e, cam, fid(e, cam, fmin, "F"), atof(val(p, "Min", v) ? v : "0"));
        J->SetFloatField(e, cam, fid(e, cam, fmax, "F"), atof(val(p, "Max", v) ? v : "0"));
    }
}

static void minmax(JNIEnv *e, jobject o, char *p, const char *fmin, const char *fmax)
{
    char v[256];
    if (p) {
        setstr(e, o, fmin, val(p, "Min", v));
        setstr(e, o, fmax, val(p, "Max", v));
    }
}

FN(jobjectArray, Discovery)(JNIEnv *e, jobject o)
{
    char addr[256], b[8192], xs[32][256], nm[32][256], *p;
    jclass sys = J->FindClass(e, "java/lang/System");
    jstring a = J->CallStaticObjectMethod(e, sys, J->GetStaticMethodID(e, sys, "getProperty", "(" STR STR ")" STR),
            J->NewStringUTF(e, "streamshow.discovery.address"), J->NewStringUTF(e, "239.255.255.250"));
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(3702) };
    struct timeval tv = { 2, 0 };
    int s = socket(AF_INET, SOCK_DGRAM, 0), n = 0, r;
    jobjectArray list;
    inet_pton(AF_INET, jstr(e, a, addr), &sa.sin_addr);
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    snprintf(b, sizeof b, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
             " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
             " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header><a:MessageID>uuid:%08x-0000-4000-8000-%012lx</a:MessageID>"
             "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>"
             "</s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>",
             rand(), (long)time(NULL));
    if (sendto(s, b, strlen(b), 0, (struct sockaddr *)&sa, sizeof sa) < 0)
        n = -1;
    while (n >= 0 && n < 32 && (r = recv(s, b, sizeof b - 1, 0)) > 0) {
        b[r] = 0;
        if (!tag(b, "ProbeMatch") || !val(b, "XAddrs", xs[n]))
            continue;
        xs[n][strcspn(xs[n], " ")] = 0;
        *nm[n] = 0;
        if ((p = strstr(b, "onvif://www.onvif.org/name/")))
            sscanf(p + 27, "%255[^ <]", nm[n]);
        n++;
    }
    close(s);
    if (n < 0)
        return NULL;
    jclass c = cls(e, "Camera");
    list = J->NewObjectArray(e, n, c, NULL);
    for (int i = 0; i < n; i++)
        J->SetObjectArrayElement(e, list, i, J->NewObject(e, c, J->GetMethodID(e, c, "<init>", "(" STR STR ")V"),
                J->NewStringUTF(e, nm[i]), J->NewStringUTF(e, xs[i])));
    return list;
}

/* forced sends every request to the device address instead of the service addresses it reports */
FN(jlong, ParseProfile)(JNIEnv *e, jobject o, jobject cam, jboolean forced)
{
    S *s = calloc(1, sizeof *s);
    char v[256], tok[2][256], *r, *p, *q;
    int n = 0, w[2], hg[2], ptz = 0;
    getstr(e, cam, "xaddrs", s->url[DEV]);
    getstr(e, cam, "username", s->user);
    getstr(e, cam, "password", s->pass);
    if (!(r = soap(e, s, DEV, "<tds:GetCapabilities><tds:Category>All</tds:Category></tds:GetCapabilities>"))) {
        free(s);
        return 0;
    }
    for (int i = MEDIA; i <= PTZ; i++)
        if (forced || !val(tag(r, i == MEDIA ? "Media" : "PTZ"), "XAddr", s->url[i]))
            strcpy(s->url[i], s->url[DEV]);
    free(r);
    r = soap(e, s, MEDIA, "<trt:GetProfiles/>");
    for (p = tag(r, "Profiles"); p && n < 2; p = q, n++) {
        if ((q = tag(p + 1, "Profiles")))
            *q = 0;
        token(p, tok[n]);
        w[n] = atoi(val(p, "Width", v) ? v : "0");
        hg[n] = atoi(val(p, "Height", v) ? v : "0");
        ptz |= !n && tag(p, "PTZConfiguration");
        if (q)
            *q = '<';
    }
    free(r);
    for (int k = 0; k < 2 && n; k++) {
        int i = k < n ? k : 0;
        r = soap(e, s, MEDIA, "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport>"
                 "<tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup><trt:ProfileToken>%s</trt:ProfileToken>"
                 "</trt:GetStreamUri>", tok[i]);
        setstr(e, cam, k ? "lowUrl" : "highUrl", r && val(r, "Uri", v) ? v : "");
        free(r);
        J->SetIntField(e, cam, fid(e, cam, k ? "lowWidth" : "highWidth", "I"), w[i]);
        J->SetIntField(e, cam, fid(e, cam, k ? "lowHeight" : "highHeight", "I"), hg[i]);
    }
    strcpy(s->prof, n ? tok[0] : "");
    r = ptz ? soap(e, s, PTZ, "<tptz:GetNodes/>") : NULL;
    if (r) {
        J->SetBooleanField(e, cam, fid(e, cam, "hasPtz", "Z"), 1);
        J->SetBooleanField(e, cam, fid(e, cam, "hasHome", "Z"), val(r, "HomeSupported", v) && !strcmp(v, "true"));
        J->SetIntField(e, cam, fid(e, cam, "maxPresets", "I"), atoi(val(r, "MaximumNumberOfPresets", v) ? v : "0"));
        J->SetIntField(e, cam, fid(e, cam, "maxTours", "I"), atoi(val(r, "MaximumNumberOfPresetTours", v) ? v : "0"));
        p = tag(r, "ContinuousPanTiltVelocitySpace");
        range(e, cam, p, "XRange", "speedXMin", "speedXMax");
        range(e, cam, p, "YRange", "speedYMin", "speedYMax");
        range(e, cam, tag(r, "ContinuousZoomVelocitySpace"), "XRange", "speedZMin", "speedZMax");
        free(r);
    }
    return (jlong)(intptr_t)s;
}

FN(jboolean, Release)(JNIEnv *e, jobject o, jlong h)
{
    free((S *)(intptr_t)h);
    return 1;
}

FN(jboolean, ContinuousMove)(JNIEnv *e, jobject o, jlong h, jfloat x, jfloat y, jfloat z)
{
    char m[256];
    snprintf(m, sizeof m, "<tptz:Velocity><tt:PanTilt x=\"%g\" y=\"%g\"/><tt:Zoom x=\"%g\"/></tptz:Velocity>", x, y, z);
    return ok(call(e, h, "ContinuousMove", m));
}

FN(jboolean, MoveStop)(JNIEnv *e, jobject o, jlong h)
{
    return ok(call(e, h, "Stop", "<tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>true</tptz:Zoom>"));
}

FN(jboolean, GoHome)(JNIEnv *e, jobject o, jlong h)
{
    return ok(call(e, h, "GotoHomePosition", ""));
}

FN(jboolean, SetHome)(JNIEnv *e, jobject o, jlong h)
{
    return ok(call(e, h, "SetHomePosition", ""));
}

FN(jstring, Reboot)(JNIEnv *e, jobject o, jlong h)
{
    char v[256], *r = soap(e, (S *)(intptr_t)h, DEV, "<tds:SystemReboot/>");
    jstring m = r ? J->NewStringUTF(e, val(r, "Message", v) ? v : "") : NULL;
    free(r);
    return m;
}

FN(jstring, GetSnapshotUri)(JNIEnv *e, jobject o, jlong h)
{
    S *s = (S *)(intptr_t)h;
    char v[256], *r = soap(e, s, MEDIA, "<trt:GetSnapshotUri><trt:ProfileToken>%s</trt:ProfileToken></trt:GetSnapshotUri>", s ? s->prof : "");
    jstring u = r && val(r, "Uri", v) ? J->NewStringUTF(e, v) : NULL;
    free(r);
    return u;
}

FN(jobjectArray, GetPresets)(JNIEnv *e, jobject o, jlong h, jobject cam)
{
    char v[256], *r = call(e, h, "GetPresets", ""), *p;
    jobjectArray a = r ? J->NewObjectArray(e, count(r, "Preset"), cls(e, "CameraPreset"), NULL) : NULL;
    int i = 0;
    for (p = tag(r, "Preset"); p; p = tag(p + 1, "Preset")) {
        jobject cp = obj(e, "CameraPreset");
        setstr(e, cp, "token", token(p, v));
        setstr(e, cp, "name", val(p, "Name", v) ? v : "");
        J->SetObjectArrayElement(e, a, i++, cp);
    }
    free(r);
    return a;
}

FN(jboolean, SetPreset)(JNIEnv *e, jobject o, jlong h, jobject cp)
{
    char t[256], nm[256], m[800], v[400], *r;
    snprintf(m, sizeof m, "<tptz:PresetName>%s</tptz:PresetName>%s", getstr(e, cp, "name", nm),
             opt(v, "tptz:PresetToken", getstr(e, cp, "token", t)));
    r = call(e, h, "SetPreset", m);
    if (r && val(r, "PresetToken", t))
        setstr(e, cp, "token", t);
    return ok(r);
}

FN(jboolean, GotoPreset)(JNIEnv *e, jobject o, jlong h, jobject cp)
{
    return tokop(e, h, "GotoPreset", "tptz:PresetToken", cp);
}

FN(jboolean, RemovePreset)(JNIEnv *e, jobject o, jlong h, jobject cp)
{
    return tokop(e, h, "RemovePreset", "tptz:PresetToken", cp);
}

FN(jobjectArray, GetPresetTours)(JNIEnv *e, jobject o, jlong h, jobject cam)
{
    char v[256], *r = call(e, h, "GetPresetTours", ""), *p, *q, *x;
    jobjectArray a = r ? J->NewObjectArray(e, count(r, "PresetTour"), cls(e, "CameraTour"), NULL) : NULL;
    int i = 0, j;
    for (p = tag(r, "PresetTour"); p; p = q) {
        jobject t = obj(e, "CameraTour");
        jobjectArray spots;
        if ((q = tag(p + 1, "PresetTour")))
            *q = 0;
        setstr(e, t, "token", token(p, v));
        setstr(e, t, "name", val(p, "Name", v));
        for (val(p, "State", v), x = v; *x; x++)
            *x = tolower(*x);
        setstr(e, t, "state", v);
        setstr(e, t, "autostart", val(p, "AutoStart", v));
        setstr(e, t, "repeatTimes", val(p, "RecurringTime", v));
        setstr(e, t, "repeatDuration", val(p, "RecurringDuration", v));
        setstr(e, t, "backward", val(p, "Direction", v));
        spots = J->NewObjectArray(e, count(p, "TourSpot"), cls(e, "CameraTourSpot"), NULL);
        for (j = 0, x = tag(p, "TourSpot"); x; x = tag(x + 1, "TourSpot")) {
            jobject sp = obj(e, "CameraTourSpot");
            setstr(e, sp, "token", val(x, "PresetToken", v));
            setstr(e, sp, "stayTime", val(x, "StayTime", v));
            J->SetObjectArrayElement(e, spots, j++, sp);
        }
        J->SetObjectField(e, t, fid(e, t, "spotArray", "[Lcom/elsarel/streamshow/CameraTourSpot;"), spots);
        J->SetObjectArrayElement(e, a, i++, t);
        if (q)
            *q = '<';
    }
    free(r);
    return a;
}

FN(jobject, GetPresetTourOptions)(JNIEnv *e, jobject o, jlong h)
{
    char v[256], *r = call(e, h, "GetPresetTourOptions", ""), *p;
    jobject t = r ? obj(e, "CameraTourOptions") : NULL;
    if (r) {
        setstr(e, t, "autostart", val(r, "AutoStart", v));
        minmax(e, t, tag(r, "RecurringTime"), "recurringTimeMin", "recurringTimeMax");
        minmax(e, t, tag(r, "RecurringDuration"), "recurringDurationMin", "recurringDurationMax");
        minmax(e, t, tag(r, "StayTime"), "stayTimeMin", "stayTimeMax");
        for (p = r; (p = tag(p, "Direction")); p++)
            setstr(e, t, strcmp(val(p, "Direction", v), "Backward") ? "forwardDirection" : "backwardDirection", v);
    }
    free(r);
    return t;
}

FN(jboolean, CreatePresetTour)(JNIEnv *e, jobject o, jlong h)
{
    return ok(call(e, h, "CreatePresetTour", ""));
}

FN(jboolean, ModifyPresetTour)(JNIEnv *e, jobject o, jlong h, jobject tour, jobjectArray spots)
{
    int n = spots ? J->GetArrayLength(e, spots) : 0;
    char f[6][256], x[5][400], *b = malloc(2048 + n * 1024), *p = b;
    p += sprintf(p, "<tptz:PresetTour token=\"%s\">%s<tt:Status><tt:State>Idle</tt:State></tt:Status><tt:AutoStart>%s</tt:AutoStart>"
                 "<tt:StartingCondition>%s%s%s</tt:StartingCondition>", getstr(e, tour, "token", f[0]),
                 opt(x[0], "tt:Name", getstr(e, tour, "name", f[1])),
                 *getstr(e, tour, "autostart", f[2]) ? f[2] : "false",
                 opt(x[1], "tt:RecurringTime", getstr(e, tour, "repeatTimes", f[3])),
                 opt(x[2], "tt:RecurringDuration", getstr(e, tour, "repeatDuration", f[4])),
                 opt(x[3], "tt:Direction", getstr(e, tour, "backward", f[5])));
    for (int i = 0; i < n; i++) {
        jobject sp = J->GetObjectArrayElement(e, spots, i);
        p += sprintf(p, "<tt:TourSpot><tt:PresetDetail><tt:PresetToken>%s</tt:PresetToken></tt:PresetDetail>%s</tt:TourSpot>",
                     getstr(e, sp, "token", f[0]), opt(x[4], "tt:StayTime", getstr(e, sp, "stayTime", f[1])));
    }
    strcpy(p, "</tptz:PresetTour>");
    jboolean r = ok(call(e, h, "ModifyPresetTour", b));
    free(b);
    return r;
}

FN(jboolean, OperatePresetTour)(JNIEnv *e, jobject o, jlong h, jstring tok, jstring op)
{
    char t[256], v[256], m[600];
    snprintf(m, sizeof m, "<tptz:PresetTourToken>%s</tptz:PresetTourToken><tptz:Operation>%s</tptz:Operation>", jstr(e, tok, t), jstr(e, op, v));
    return ok(call(e, h, "OperatePresetTour", m));
}

FN(jboolean, RemovePresetTour)(JNIEnv *e, jobject o, jlong h, jobject tour)
{
    return tokop(e, h, "RemovePresetTour", "tptz:PresetTourToken", tour);
}
