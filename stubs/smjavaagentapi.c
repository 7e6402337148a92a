/*
 * A stand-in for the agent's native libraries (smcommonutil, smerrlog and smjavaagentapi) and
 * for the policy server behind them; not part of the library. It implements AgentAPI's native
 * methods through JNI on a policy store read from the text file that the environment variable
 * POLICY_STORE names (see README.md), and keeps its sessions in this process's memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) JNICALL Java_talbevel_siteminder_javaagent_AgentAPI_javaagent_1api_1##name

#define MAX_TEXT 256
#define MAX_RULES 128
#define MAX_SESSIONS 128

/* The status codes, ids and flags of AgentAPI that the stand-in answers with. */
#define SUCCESS 0
#define YES 1
#define NO 2
#define FAILURE -1
#define INVALID_SESSIONDEF -53
#define CRED_BASIC 0x0001
#define ATTR_USERNAME 210

/* One line of the policy store: user NAME PASSWORD, allow PREFIX NAME or config SECTION NAME VALUE. */
typedef struct
{
    char kind[8];
    char a[MAX_TEXT], b[MAX_TEXT], c[MAX_TEXT];
} Rule;

/* A session that login opened; live until logout or a cache flush ends it. */
typedef struct
{
    int live;
    char id[32], spec[MAX_TEXT], user[MAX_TEXT];
} Session;

static Rule rules[MAX_RULES];
static int rule_count;
static Session sessions[MAX_SESSIONS];
static int session_count;
static jlong connections;

/* Copies a Java string into buf; null gives the empty string. */
static char *text(JNIEnv *env, jstring s, char *buf)
{
    buf[0] = '\0';
    if (s != NULL)
    {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, MAX_TEXT, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* Copies the String field name of obj into buf; a null obj or field gives the empty string. */
static char *get_text(JNIEnv *env, jobject obj, const char *name, char *buf)
{
    buf[0] = '\0';
    if (obj == NULL)
    {
        return buf;
    }
    return text(env, (*env)->GetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;")), buf);
}

static void set_text(JNIEnv *env, jobject obj, const char *name, const char *value)
{
    (*env)->SetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, value));
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void call_with_text(JNIEnv *env, jobject obj, const char *name, const char *value)
{
    (*env)->CallVoidMethod(env, obj, method(env, obj, name, "(Ljava/lang/String;)V"),
                           (*env)->NewStringUTF(env, value));
}

/* Appends value to a StringBuffer, when one is given. */
static void append(JNIEnv *env, jobject buffer, const char *value)
{
    if (buffer != NULL)
    {
        (*env)->CallObjectMethod(env, buffer,
                                 method(env, buffer, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"),
                                 (*env)->NewStringUTF(env, value));
    }
}

/* Adds an Attribute to an AttributeList. */
static void add_attr(JNIEnv *env, jobject list, int id, int flags, const char *name, const char *value)
{
    jclass cls = (*env)->FindClass(env, "talbevel/siteminder/javaagent/Attribute");
    jmethodID make = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
    jobject attr = (*env)->NewObject(env, cls, make, id, flags, (*env)->NewStringUTF(env, name),
                                     (*env)->NewStringUTF(env, value));
    (*env)->CallVoidMethod(env, list,
                           method(env, list, "addAttribute", "(Ltalbevel/siteminder/javaagent/Attribute;)V"),
                           attr);
}

/* The first allow rule whose prefix starts resource, for user or, when user is NULL, for anyone. */
static const Rule *allowing(const char *resource, const char *user)
{
    for (int i = 0; i < rule_count; i++)
    {
        const Rule *r = &rules[i];
        if (strcmp(r->kind, "allow") == 0 && strncmp(resource, r->a, strlen(r->a)) == 0
            && (user == NULL || strcmp(r->b, user) == 0))
        {
            return r;
        }
    }
    return NULL;
}

/* The live session that the spec of a SessionDef names, or NULL. */
static Session *by_spec(JNIEnv *env, jobject session)
{
    char spec[MAX_TEXT];
    get_text(env, session, "spec", spec);
    for (int i = 0; i < session_count; i++)
    {
        if (sessions[i].live && strcmp(sessions[i].spec, spec) == 0)
        {
            return &sessions[i];
        }
    }
    return NULL;
}

/* Strips the line end and trailing blanks. */
static char *chomp(char *line)
{
    size_t n = strlen(line);
    while (n > 0 && strchr(" \t\r\n", line[n - 1]) != NULL)
    {
        line[--n] = '\0';
    }
    return line;
}

JNIEXPORT void JNICALL Java_talbevel_siteminder_javaagent_AgentAPI_initialize(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint NATIVE(getConfig)(JNIEnv *env, jobject self, jobject init, jstring section, jstring key)
{
    char want[MAX_TEXT], path[MAX_TEXT], line[1024], ip[MAX_TEXT];
    int n[7];
    FILE *file = fopen(text(env, key, path), "r");
    if (file == NULL)
    {
        return FAILURE;
    }
    text(env, section, want);
    int inside = want[0] == '\0';
    int found = inside;
    while (fgets(line, sizeof line, file) != NULL)
    {
        chomp(line);
        if (line[0] == '[')
        {
            char *end = strchr(line, ']');
            if (end != NULL)
            {
                *end = '\0';
            }
            inside = want[0] != '\0' && strcmp(line + 1, want) == 0;
            found |= inside;
            continue;
        }
        char *value = strchr(line, '=');
        if (!inside || value == NULL)
        {
            continue;
        }
        *value++ = '\0';
        if (strcmp(line, "hostname") == 0)
        {
            call_with_text(env, init, "setHostName", value);
        }
        else if (strcmp(line, "sharedsecret") == 0)
        {
            call_with_text(env, init, "setSharedSecret", value);
        }
        else if (strcmp(line, "failover") == 0)
        {
            (*env)->CallVoidMethod(env, init, method(env, init, "setFailOver", "(Z)V"),
                                   (jboolean) (strcmp(value, "yes") == 0));
        }
        else if (strcmp(line, "failoverthreshold") == 0)
        {
            (*env)->CallVoidMethod(env, init, method(env, init, "setFailOverThreshold", "(I)V"), atoi(value));
        }
        else if (strcmp(line, "server") == 0
                 && sscanf(value, "%255[^,],%d,%d,%d,%d,%d,%d,%d", ip, &n[0], &n[1], &n[2], &n[3], &n[4],
                           &n[5], &n[6]) == 8)
        {
            (*env)->CallVoidMethod(env, init, method(env, init, "addServerDef", "(Ljava/lang/String;IIIIIII)V"),
                                   (*env)->NewStringUTF(env, ip), n[0], n[1], n[2], n[3], n[4], n[5], n[6]);
        }
    }
    fclose(file);
    if (!found)
    {
        return FAILURE;
    }
    call_with_text(env, init, "setConfigFileName", path);
    return SUCCESS;
}

JNIEXPORT jint NATIVE(init)(JNIEnv *env, jobject self, jobject init)
{
    char line[1024];
    const char *path = getenv("POLICY_STORE");
    FILE *file;
    if ((*env)->CallIntMethod(env, init, method(env, init, "getServerCount", "()I")) == 0
        || path == NULL || (file = fopen(path, "r")) == NULL)
    {
        return FAILURE;
    }
    rule_count = 0;
    while (rule_count < MAX_RULES && fgets(line, sizeof line, file) != NULL)
    {
        Rule *r = &rules[rule_count];
        if (line[0] != '#'
            && sscanf(line, "%7s %255s %255s %255s", r->kind, r->a, r->b, r->c) >= 3)
        {
            rule_count++;
        }
    }
    fclose(file);
    (*env)->SetLongField(env, self, field(env, self, "handle", "J"), ++connections);
    return SUCCESS;
}

JNIEXPORT jint NATIVE(unInit)(JNIEnv *env, jobject self)
{
    return SUCCESS;
}

JNIEXPORT jint NATIVE(isProtected)(JNIEnv *env, jobject self, jstring agent_name, jobject context,
                                   jobject realm, jstring agent_ip)
{
    char resource[MAX_TEXT];
    const Rule *rule = allowing(get_text(env, context, "resource", resource), NULL);
    if (rule == NULL)
    {
        return NO;
    }
    set_text(env, realm, "name", rule->a);
    (*env)->SetIntField(env, realm, field(env, realm, "credentials", "I"), CRED_BASIC);
    return YES;
}

JNIEXPORT jint NATIVE(login)(JNIEnv *env, jobject self, jstring agent_name, jobject context, jobject realm,
                             jobject user_creds, jobject session, jobject attributes, jstring agent_ip)
{
    char name[MAX_TEXT], password[MAX_TEXT];
    get_text(env, user_creds, "name", name);
    get_text(env, user_creds, "password", password);
    for (int i = 0; i < rule_count; i++)
    {
        if (strcmp(rules[i].kind, "user") == 0 && strcmp(rules[i].a, name) == 0
            && strcmp(rules[i].b, password) == 0 && session_count < MAX_SESSIONS)
        {
            Session *s = &sessions[session_count++];
            memset(s, 0, sizeof *s);
            s->live = 1;
            snprintf(s->id, sizeof s->id, "%d", session_count);
            snprintf(s->user, sizeof s->user, "%s", name);
            snprintf(s->spec, sizeof s->spec, "user=%.200s;id=%d", name, session_count);
            set_text(env, session, "id", s->id);
            set_text(env, session, "spec", s->spec);
            add_attr(env, attributes, ATTR_USERNAME, 0, "username", name);
            return SUCCESS;
        }
    }
    return FAILURE;
}

JNIEXPORT jint NATIVE(validate)(JNIEnv *env, jobject self, jstring agent_name, jobject context, jobject realm,
                                jobject user_creds, jobject session, jobject attributes, jstring agent_ip)
{
    Session *s = by_spec(env, session);
    if (s == NULL)
    {
        set_text(env, session, "reason", "no live session has this spec");
        return INVALID_SESSIONDEF;
    }
    if (attributes != NULL)
    {
        add_attr(env, attributes, ATTR_USERNAME, 0, "username", s->user);
    }
    return SUCCESS;
}

JNIEXPORT jint NATIVE(authorizeEx)(JNIEnv *env, jobject self, jstring agent_name, jstring action,
                                   jobject context, jobject realm, jobject session, jobject attributes,
                                   jobject reason_string, jobject info_string, jobject log_success)
{
    char resource[MAX_TEXT];
    Session *s = by_spec(env, session);
    get_text(env, context, "resource", resource);
    if (s != NULL && allowing(resource, s->user) != NULL)
    {
        return SUCCESS;
    }
    append(env, reason_string, s == NULL ? "the session is not live" : "no rule allows this user the resource");
    return NO;
}

JNIEXPORT jint NATIVE(logout)(JNIEnv *env, jobject self, jlong handle, jstring agent_name, jobject session,
                              jstring client_ip)
{
    Session *s = by_spec(env, session);
    if (s == NULL)
    {
        return FAILURE;
    }
    s->live = 0;
    return SUCCESS;
}

JNIEXPORT jint NATIVE(audit)(JNIEnv *env, jobject self, jlong handle, jstring client_ip, jstring action,
                             jobject context, jobject realm, jobject session)
{
    char ip[MAX_TEXT], act[MAX_TEXT], resource[MAX_TEXT], line[4 * MAX_TEXT + 16];
    Session *s = by_spec(env, session);
    if (s == NULL)
    {
        return FAILURE;
    }
    snprintf(line, sizeof line, "audit: %s %s %s %s", s->user, text(env, action, act),
             get_text(env, context, "resource", resource), text(env, client_ip, ip));
    call_with_text(env, self, "dumpString", line);
    return SUCCESS;
}
