/*
 * Stand-in for the proxy engine (a native library, not available here), built into libgojni.
 * It holds the fields of the bridge objects (ProxyGroupItem, TunnelGeneral) natively with the
 * reference counts go.Seq keeps, and reads mode, ports and proxy groups from the config file it is
 * started with (the YAML the panel serves). It forwards no traffic.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OBJECTS 4096
#define MAX_GROUPS 32
#define MAX_PROXIES 64
#define NAME_SIZE 128

typedef struct {
    int used, refs, group; /* group: index of a loaded group, or -1 */
    char *name, *type, *current, *mode;
    jlong delay, http, socks, redirect;
} Object;

typedef struct {
    char name[NAME_SIZE], type[NAME_SIZE];
    char proxies[MAX_PROXIES][NAME_SIZE];
    int count;
} Group;

typedef struct {
    char mode[NAME_SIZE];
    jlong http, socks, redirect;
    Group groups[MAX_GROUPS];
    int count;
} Config;

static Object objects[MAX_OBJECTS];
static Config engine = { "direct" };
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* refnum n is objects[n - 1]; a new object has no references until a wrapper tracks it */
static int new_object(void) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < MAX_OBJECTS && objects[i].used) i++;
    if (i < MAX_OBJECTS) {
        memset(&objects[i], 0, sizeof(Object));
        objects[i].used = 1;
        objects[i].group = -1;
    }
    pthread_mutex_unlock(&lock);
    return i < MAX_OBJECTS ? i + 1 : 0;
}

JNIEXPORT void JNICALL Java_go_Seq_incRef(JNIEnv *env, jclass cls, jint refnum) {
    pthread_mutex_lock(&lock);
    objects[refnum - 1].refs++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_go_Seq_decRef(JNIEnv *env, jclass cls, jint refnum) {
    pthread_mutex_lock(&lock);
    Object *o = &objects[refnum - 1];
    if (--o->refs == 0) {
        free(o->name); free(o->type); free(o->current); free(o->mode);
        o->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

static Object *object_of(JNIEnv *env, jobject self) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    return &objects[(*env)->GetIntField(env, self, field) - 1];
}

static void set_string(JNIEnv *env, char **field, jstring value) {
    free(*field);
    *field = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        *field = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static jstring get_string(JNIEnv *env, const char *field) {
    return field == NULL ? NULL : (*env)->NewStringUTF(env, field);
}

#define STRING_FIELD(CLASS, NAME, FIELD) \
    JNIEXPORT void JNICALL Java_bridge_##CLASS##_set##NAME(JNIEnv *env, jobject self, jstring v) { \
        set_string(env, &object_of(env, self)->FIELD, v); } \
    JNIEXPORT jstring JNICALL Java_bridge_##CLASS##_get##NAME(JNIEnv *env, jobject self) { \
        return get_string(env, object_of(env, self)->FIELD); }

#define LONG_FIELD(CLASS, NAME, FIELD) \
    JNIEXPORT void JNICALL Java_bridge_##CLASS##_set##NAME(JNIEnv *env, jobject self, jlong v) { \
        object_of(env, self)->FIELD = v; } \
    JNIEXPORT jlong JNICALL Java_bridge_##CLASS##_get##NAME(JNIEnv *env, jobject self) { \
        return object_of(env, self)->FIELD; }

JNIEXPORT jint JNICALL Java_bridge_ProxyGroupItem__1_1New(JNIEnv *env, jclass cls) { return new_object(); }
STRING_FIELD(ProxyGroupItem, Name, name)
STRING_FIELD(ProxyGroupItem, Type, type)
STRING_FIELD(ProxyGroupItem, Current, current)
LONG_FIELD(ProxyGroupItem, Delay, delay)

JNIEXPORT jint JNICALL Java_bridge_TunnelGeneral__1_1New(JNIEnv *env, jclass cls) { return new_object(); }
STRING_FIELD(TunnelGeneral, Mode, mode)
LONG_FIELD(TunnelGeneral, HTTPPort, http)
LONG_FIELD(TunnelGeneral, SocksPort, socks)
LONG_FIELD(TunnelGeneral, RedirectPort, redirect)

/* ProxyCollection.add(name); false once it has thrown */
static int add_name(JNIEnv *env, jobject collection, const char *name) {
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, collection), "add", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, collection, add, (*env)->NewStringUTF(env, name));
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_bridge_ProxyGroupItem_queryAllProxies(JNIEnv *env, jobject self, jobject collection) {
    int group = object_of(env, self)->group;
    for (int i = 0; group >= 0 && group < engine.count && i < engine.groups[group].count; i++)
        if (!add_name(env, collection, engine.groups[group].proxies[i])) return;
}

/* "  key: 'value'  " -> value, unquoted */
static void value_of(const char *line, char *out) {
    const char *v = strchr(line, ':');
    v = v == NULL ? line : v + 1;
    while (*v == ' ') v++;
    size_t n = strlen(v);
    while (n > 0 && (v[n - 1] == ' ' || v[n - 1] == '\n' || v[n - 1] == '\r')) n--;
    if (n >= 2 && (v[0] == '"' || v[0] == '\'') && v[n - 1] == v[0]) { v++; n -= 2; }
    if (n >= NAME_SIZE) n = NAME_SIZE - 1;
    memcpy(out, v, n);
    out[n] = 0;
}

static int starts(const char *s, const char *prefix) { return strncmp(s, prefix, strlen(prefix)) == 0; }

/* Reads the block-style YAML subset of a profile; returns an error message or NULL. */
static const char *parse(const char *path, Config *config, char *error) {
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        snprintf(error, 512, "cannot read the config %s", path);
        return error;
    }
    char line[1024], value[NAME_SIZE], section[NAME_SIZE] = "";
    int in_proxies = 0;
    memset(config, 0, sizeof(Config));
    while (fgets(line, sizeof line, file) != NULL) {
        const char *text = line;
        while (*text == ' ') text++;
        if (*text == '#' || *text == '\n' || *text == 0) continue;
        value_of(text, value);
        if (text == line) {
            snprintf(section, sizeof section, "%.*s", (int) strcspn(line, ":"), line);
            if (strcmp(section, "mode") == 0) snprintf(config->mode, NAME_SIZE, "%s", value);
            else if (strcmp(section, "port") == 0) config->http = atol(value);
            else if (strcmp(section, "socks-port") == 0) config->socks = atol(value);
            else if (strcmp(section, "redir-port") == 0) config->redirect = atol(value);
        } else if (strcmp(section, "proxy-groups") == 0) {
            Group *group = config->count > 0 ? &config->groups[config->count - 1] : NULL;
            if (starts(text, "- name:") && config->count < MAX_GROUPS) {
                group = &config->groups[config->count++];
                snprintf(group->name, NAME_SIZE, "%s", value);
                in_proxies = 0;
            } else if (group != NULL && starts(text, "type:")) {
                snprintf(group->type, NAME_SIZE, "%s", value);
            } else if (group != NULL && starts(text, "proxies:")) {
                in_proxies = 1;
            } else if (group != NULL && in_proxies && starts(text, "- ") && group->count < MAX_PROXIES) {
                value_of(text + 1, group->proxies[group->count++]);
            }
        }
    }
    fclose(file);
    if (strcmp(config->mode, "direct") && strcmp(config->mode, "global") && strcmp(config->mode, "rule")) {
        snprintf(error, 512, "unknown mode '%s' in %s", config->mode, path);
        return error;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_bridge_Bridge_start(JNIEnv *env, jclass cls, jstring path) {
    static Config config;
    char error[512];
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    const char *failure = parse(chars, &config, error);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (failure != NULL)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), failure);
    else
        engine = config;
}

JNIEXPORT void JNICALL Java_bridge_Bridge_stop(JNIEnv *env, jclass cls) {
    memset(&engine, 0, sizeof engine);
    strcpy(engine.mode, "direct");
}

JNIEXPORT jlong JNICALL Java_bridge_Bridge_queryBandwidth(JNIEnv *env, jclass cls) { return 0; }

static jobject wrap(JNIEnv *env, const char *class_name, int refnum) {
    jclass cls = (*env)->FindClass(env, class_name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), refnum);
}

JNIEXPORT jobject JNICALL Java_bridge_Bridge_queryGeneral(JNIEnv *env, jclass cls) {
    int refnum = new_object();
    Object *o = &objects[refnum - 1];
    o->mode = strdup(engine.mode);
    o->http = engine.http;
    o->socks = engine.socks;
    o->redirect = engine.redirect;
    return wrap(env, "bridge/TunnelGeneral", refnum);
}

JNIEXPORT void JNICALL Java_bridge_Bridge_queryProxyGroupNames(JNIEnv *env, jclass cls, jobject collection) {
    for (int g = 0; g < engine.count; g++)
        if (!add_name(env, collection, engine.groups[g].name)) return;
}

JNIEXPORT jobject JNICALL Java_bridge_Bridge_queryProxyGroup(JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int g = 0;
    while (g < engine.count && strcmp(engine.groups[g].name, chars) != 0) g++;
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (g == engine.count) return NULL;
    int refnum = new_object();
    Object *o = &objects[refnum - 1];
    o->group = g;
    o->name = strdup(engine.groups[g].name);
    o->type = strdup(engine.groups[g].type);
    o->current = strdup(engine.groups[g].count > 0 ? engine.groups[g].proxies[0] : "");
    return wrap(env, "bridge/ProxyGroupItem", refnum);
}
