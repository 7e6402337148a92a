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
#define MAX_ITEMS 16
#define TUNNEL_BUF_SIZE 8192
#define TRANSACT_BUF_SIZE 4096
#define TOKEN_VERSION 1

/* The status codes, ids and flags of AgentAPI that the stand-in answers with. */
#define SUCCESS 0
#define YES 1
#define NO 2
#define FAILURE -1
#define INVALID_SESSIONDEF -53
#define CRED_BASIC 0x0001
#define ATTR_USERNAME 210
#define ATTR_SESSIONID 205
#define ATTR_STATUS_MESSAGE 158
#define AFFILIATE_KEY_UPDATE 189
#define CACHE_FLUSH_ALL 194
#define CACHE_FLUSH_ALL_USERS 195
#define CACHE_FLUSH_THIS_REALM 198
#define ACCT_SERVER 2
#define SM_AGENTAPI_RESPATTR_FLAGS_NONE 0x0000
#define SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED 0x0002

/* One line of the policy store: user NAME PASSWORD, allow PREFIX NAME or config SECTION NAME VALUE. */
typedef struct
{
    char kind[8];
    char a[MAX_TEXT], b[MAX_TEXT], c[MAX_TEXT];
} Rule;

/* An attribute, or a session variable under its name. */
typedef struct
{
    int id, flags;
    char name[MAX_TEXT], value[MAX_TEXT];
} Item;

/* A session that login opened; live until logout or a cache flush ends it, which frees its slot. */
typedef struct
{
    int live;
    char id[32], spec[MAX_TEXT], user[MAX_TEXT];
    Item attrs[MAX_ITEMS], vars[MAX_ITEMS];
    int attr_count, var_count;
} Session;

static Rule rules[MAX_RULES];
static int rule_count;
static Session sessions[MAX_SESSIONS];
static int last_session_id;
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
                                     value == NULL ? NULL : (*env)->NewStringUTF(env, value));
    (*env)->CallVoidMethod(env, list,
                           method(env, list, "addAttribute", "(Ltalbevel/siteminder/javaagent/Attribute;)V"),
                           attr);
}

static int attr_count(JNIEnv *env, jobject list)
{
    return (*env)->CallIntMethod(env, list, method(env, list, "getAttributeCount", "()I"));
}

/* Reads the attribute at index of an AttributeList into item. */
static Item *read_attr(JNIEnv *env, jobject list, int index, Item *item)
{
    jobject attr = (*env)->CallObjectMethod(env, list,
                                            method(env, list, "getAttributeAt",
                                                   "(I)Ltalbevel/siteminder/javaagent/Attribute;"),
                                            index);
    item->id = (*env)->GetIntField(env, attr, field(env, attr, "id", "I"));
    item->flags = (*env)->GetIntField(env, attr, field(env, attr, "flags", "I"));
    get_text(env, attr, "name", item->name);
    get_text(env, attr, "value", item->value);
    return item;
}

/* The index among items of the one with item's id or, by_name, its name; -1 when none has. */
static int find_item(const Item *items, int count, const Item *item, int by_name)
{
    for (int i = 0; i < count; i++)
    {
        if (by_name ? strcmp(items[i].name, item->name) == 0 : items[i].id == item->id)
        {
            return i;
        }
    }
    return -1;
}

/* Keeps item among items, in place of the one with its id or, by_name, its name. */
static void keep_item(Item *items, int *count, const Item *item, int by_name)
{
    int i = find_item(items, *count, item, by_name);
    if (i < 0 && *count < MAX_ITEMS)
    {
        i = (*count)++;
    }
    if (i >= 0)
    {
        items[i] = *item;
    }
}

/* The length of the byte[] field data of obj; 0 when obj or data is null. */
static int data_length(JNIEnv *env, jobject obj)
{
    jobject data = obj == NULL ? NULL : (*env)->GetObjectField(env, obj, field(env, obj, "data", "[B"));
    return data == NULL ? 0 : (*env)->GetArrayLength(env, data);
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

/* The live session with the given spec or, when spec is NULL, the given id; NULL when none. */
static Session *live_session(const char *spec, const char *id)
{
    for (int i = 0; i < MAX_SESSIONS; i++)
    {
        if (sessions[i].live && strcmp(spec != NULL ? sessions[i].spec : sessions[i].id, spec != NULL ? spec : id) == 0)
        {
            return &sessions[i];
        }
    }
    return NULL;
}

/* The live session that the spec of a SessionDef names, or NULL. */
static Session *by_spec(JNIEnv *env, jobject session)
{
    char spec[MAX_TEXT];
    return live_session(get_text(env, session, "spec", spec), NULL);
}

/* The live session with the given id, or NULL. */
static Session *by_id(JNIEnv *env, jstring id)
{
    char want[MAX_TEXT];
    return live_session(NULL, text(env, id, want));
}

/* Runs a tunnel service or management command; the cache flushes of all users end every session. */
static jint run_service(JNIEnv *env, int id, jobject resp_attrs)
{
    char message[64];
    int ended = 0;
    if (id < AFFILIATE_KEY_UPDATE || id > CACHE_FLUSH_THIS_REALM)
    {
        return FAILURE;
    }
    for (int i = 0; i < MAX_SESSIONS && (id == CACHE_FLUSH_ALL || id == CACHE_FLUSH_ALL_USERS); i++)
    {
        ended += sessions[i].live;
        sessions[i].live = 0;
    }
    snprintf(message, sizeof message, "%d sessions ended", ended);
    add_attr(env, resp_attrs, ATTR_STATUS_MESSAGE, SM_AGENTAPI_RESPATTR_FLAGS_NONE, "status", message);
    return SUCCESS;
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
    Session *s = sessions;
    while (s < sessions + MAX_SESSIONS && s->live)
    {
        s++;
    }
    get_text(env, user_creds, "name", name);
    get_text(env, user_creds, "password", password);
    for (int i = 0; i < rule_count; i++)
    {
        if (strcmp(rules[i].kind, "user") == 0 && strcmp(rules[i].a, name) == 0
            && strcmp(rules[i].b, password) == 0 && s < sessions + MAX_SESSIONS)
        {
            memset(s, 0, sizeof *s);
            s->live = 1;
            snprintf(s->id, sizeof s->id, "%d", ++last_session_id);
            snprintf(s->user, sizeof s->user, "%s", name);
            snprintf(s->spec, sizeof s->spec, "user=%.200s;id=%d", name, last_session_id);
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

JNIEXPORT jint NATIVE(getAgentConfig)(JNIEnv *env, jobject self, jlong handle, jstring config_section,
                                      jobject config)
{
    char section[MAX_TEXT];
    int found = 0;
    text(env, config_section, section);
    for (int i = 0; i < rule_count && config != NULL; i++)
    {
        if (strcmp(rules[i].kind, "config") == 0 && strcmp(rules[i].a, section) == 0)
        {
            add_attr(env, config, 0, SM_AGENTAPI_RESPATTR_FLAGS_NONE, rules[i].b, rules[i].c);
            found++;
        }
    }
    return found > 0 ? SUCCESS : FAILURE;
}

JNIEXPORT jint NATIVE(updateAttributes)(JNIEnv *env, jobject self, jlong handle, jstring client_ip,
                                        jstring username, jobject context, jobject realm, jobject session,
                                        jobject req_attrs, jobject resp_attrs)
{
    Item item;
    Session *s = by_spec(env, session);
    if (s == NULL)
    {
        return FAILURE;
    }
    for (int i = 0, n = attr_count(env, req_attrs); i < n; i++)
    {
        keep_item(s->attrs, &s->attr_count, read_attr(env, req_attrs, i, &item), 0);
    }
    for (int i = 0; i < s->attr_count; i++)
    {
        add_attr(env, resp_attrs, s->attrs[i].id, s->attrs[i].flags, s->attrs[i].name, s->attrs[i].value);
    }
    return SUCCESS;
}

JNIEXPORT jint NATIVE(setSessionVariables)(JNIEnv *env, jobject self, jstring session_id, jobject context,
                                           jobject session_vars, jobject resp_attrs, jstring client_ip)
{
    Item item;
    Session *s = by_id(env, session_id);
    if (s == NULL)
    {
        return FAILURE;
    }
    for (int i = 0, n = attr_count(env, session_vars); i < n; i++)
    {
        keep_item(s->vars, &s->var_count, read_attr(env, session_vars, i, &item), 1);
        add_attr(env, resp_attrs, item.id, SM_AGENTAPI_RESPATTR_FLAGS_NONE, item.name, item.value);
    }
    return SUCCESS;
}

/* Reports each requested variable with its value, or unresolved when the session has none; remove
   deletes those it finds. */
static jint report_vars(JNIEnv *env, jstring session_id, jobject req_attrs, jobject resp_attrs, int remove)
{
    Item item;
    Session *s = by_id(env, session_id);
    if (s == NULL)
    {
        return FAILURE;
    }
    for (int i = 0, n = attr_count(env, req_attrs); i < n; i++)
    {
        int at = find_item(s->vars, s->var_count, read_attr(env, req_attrs, i, &item), 1);
        if (at < 0)
        {
            add_attr(env, resp_attrs, item.id, SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED, item.name, NULL);
            continue;
        }
        add_attr(env, resp_attrs, item.id, SM_AGENTAPI_RESPATTR_FLAGS_NONE, item.name, s->vars[at].value);
        if (remove)
        {
            s->vars[at] = s->vars[--s->var_count];
        }
    }
    return SUCCESS;
}

JNIEXPORT jint NATIVE(getSessionVariables)(JNIEnv *env, jobject self, jstring session_id, jobject context,
                                           jobject req_attrs, jobject resp_attrs, jstring client_ip)
{
    return report_vars(env, session_id, req_attrs, resp_attrs, 0);
}

JNIEXPORT jint NATIVE(delSessionVariables)(JNIEnv *env, jobject self, jstring session_id, jobject context,
                                           jobject req_attrs, jobject resp_attrs, jstring client_ip)
{
    return report_vars(env, session_id, req_attrs, resp_attrs, 1);
}

JNIEXPORT jint NATIVE(createSSOToken)(JNIEnv *env, jobject self, jobject session, jobject attribute_list,
                                      jobject sso_token)
{
    char token[2 * MAX_TEXT];
    Session *s = by_spec(env, session);
    if (s == NULL)
    {
        return INVALID_SESSIONDEF;
    }
    snprintf(token, sizeof token, "%d:%s:%s", TOKEN_VERSION, s->user, s->id);
    append(env, sso_token, token);
    add_attr(env, attribute_list, ATTR_USERNAME, SM_AGENTAPI_RESPATTR_FLAGS_NONE, "username", s->user);
    return SUCCESS;
}

JNIEXPORT jint NATIVE(decodeSSOToken)(JNIEnv *env, jobject self, jstring sso_token, jobject token_desc,
                                      jobject attr_list, jint verbose, jobject decoded_token)
{
    char token[MAX_TEXT], user[MAX_TEXT], id[32], rest, decoded[2 * MAX_TEXT];
    int version;
    if (sscanf(text(env, sso_token, token), "%d:%255[^:]:%31[0-9]%c", &version, user, id, &rest) != 3
        || version != TOKEN_VERSION)
    {
        return FAILURE;
    }
    if (token_desc != NULL)
    {
        (*env)->SetIntField(env, token_desc, field(env, token_desc, "version", "I"), version);
    }
    add_attr(env, attr_list, ATTR_USERNAME, SM_AGENTAPI_RESPATTR_FLAGS_NONE, "username", user);
    add_attr(env, attr_list, ATTR_SESSIONID, SM_AGENTAPI_RESPATTR_FLAGS_NONE, "sessionid", id);
    if (verbose)
    {
        snprintf(decoded, sizeof decoded, "user=%s version=%d session=%s", user, version, id);
        append(env, decoded_token, decoded);
    }
    else
    {
        append(env, decoded_token, user);
    }
    return SUCCESS;
}

JNIEXPORT jint NATIVE(makeCertificateHash)(JNIEnv *env, jobject self, jobject cert, jobject hash)
{
    if (data_length(env, cert) == 0)
    {
        return FAILURE;
    }
    jclass digests = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject sha1 = (*env)->CallStaticObjectMethod(env, digests,
                                                  (*env)->GetStaticMethodID(env, digests, "getInstance",
                                                                            "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
                                                  (*env)->NewStringUTF(env, "SHA-1"));
    jobject digest = (*env)->CallObjectMethod(env, sha1, method(env, sha1, "digest", "([B)[B"),
                                              (*env)->GetObjectField(env, cert, field(env, cert, "data", "[B")));
    (*env)->SetObjectField(env, hash, field(env, hash, "data", "[B"), digest);
    return SUCCESS;
}

JNIEXPORT jint NATIVE(getMaxTunnelBufSize)(JNIEnv *env, jobject self)
{
    return TUNNEL_BUF_SIZE;
}

JNIEXPORT jint NATIVE(getMaxTransactBufSize)(JNIEnv *env, jobject self)
{
    return TRANSACT_BUF_SIZE;
}

JNIEXPORT jint NATIVE(tunnel)(JNIEnv *env, jobject self, jlong handle, jshort tunnel_service_id,
                              jstring agent_ip, jstring tunnel_http_method, jobject context,
                              jobject tunnel_service_request, jobject resp_attrs)
{
    if (data_length(env, tunnel_service_request) > TUNNEL_BUF_SIZE)
    {
        return FAILURE;
    }
    return run_service(env, tunnel_service_id, resp_attrs);
}

JNIEXPORT jint NATIVE(doManagement)(JNIEnv *env, jobject self, jobject mgmt_ctx, jobject attributes)
{
    return run_service(env, (*env)->GetIntField(env, mgmt_ctx, field(env, mgmt_ctx, "command", "I")), attributes);
}

JNIEXPORT jint NATIVE(transact)(JNIEnv *env, jobject self, jint srv, jobject msg)
{
    return srv >= 0 && srv <= ACCT_SERVER && data_length(env, msg) <= TRANSACT_BUF_SIZE ? SUCCESS : FAILURE;
}
