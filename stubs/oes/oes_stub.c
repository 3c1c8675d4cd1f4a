/*
 * Stand-in for the native seal device library (OES interface) that com.garsalix.ofd.core.CLibrary
 * loads as "OES". A device is not rebuilt here: this plain library answers each call so that the
 * project's code can run. Built with gcc into target/libOES.so by the project's build.
 *
 * - provider info and seal list are fixed strings;
 * - OES_GetSeal returns the bytes of the file named by the environment variable OES_SEAL_FILE;
 * - OES_GetDigestMethod / OES_GetSignMethod return the SM3 / SM2 OIDs;
 * - OES_Digest (32 bytes) and OES_Sign (64 bytes) return values mixed from their input
 *   (not real SM3 or SM2);
 * - OES_Login accepts the PIN 123456 only;
 * - called with a null output buffer, every call writes the needed length and returns 0.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define OES_OK 0
#define OES_ERR_BUFFER 1
#define OES_ERR_PIN 2
#define OES_ERR_SEAL 3

static int put(const void *src, int len, unsigned char *out, int *outLen)
{
    if (out == NULL) {
        *outLen = len;
        return OES_OK;
    }
    if (*outLen < len) {
        *outLen = len;
        return OES_ERR_BUFFER;
    }
    memcpy(out, src, len);
    *outLen = len;
    return OES_OK;
}

static int putString(const char *s, unsigned char *out, int *outLen)
{
    return put(s, (int) strlen(s), out, outLen);
}

/* Folds each byte of data into the running FNV-1a state h. */
static void mix(unsigned int *h, const unsigned char *data, int len)
{
    int i;
    for (i = 0; i < len; i++) {
        *h = (*h ^ data[i]) * 16777619u;
    }
}

/* Spreads the state h over n bytes. */
static void expand(unsigned int h, unsigned char *value, int n)
{
    int i;
    for (i = 0; i < n; i++) {
        h = (h ^ (unsigned int) i) * 16777619u;
        value[i] = (unsigned char) (h >> 24);
    }
}

int OES_GetProviderInfo(unsigned char *name, int *nameLen, unsigned char *company, int *companyLen,
                        unsigned char *version, int *versionLen, unsigned char *extend, int *extendLen)
{
    return putString("OES Stand-in", name, nameLen) | putString("Security stubs", company, companyLen)
        | putString("1.0", version, versionLen) | putString("stand-in device", extend, extendLen);
}

int OES_GetSealList(unsigned char *list, int *listLen)
{
    return putString("1", list, listLen);
}

int OES_GetSeal(const unsigned char *sealId, int sealIdLen, unsigned char *seal, int *sealLen)
{
    const char *path = getenv("OES_SEAL_FILE");
    FILE *f = path == NULL ? NULL : fopen(path, "rb");
    unsigned char *data;
    long size;
    int ret;
    if (f == NULL) {
        *sealLen = 0;
        return OES_ERR_SEAL;
    }
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = malloc(size > 0 ? size : 1);
    size = (long) fread(data, 1, size, f);
    fclose(f);
    ret = put(data, (int) size, seal, sealLen);
    free(data);
    return ret;
}

int OES_GetDigestMethod(unsigned char *method, int *methodLen)
{
    return putString("1.2.156.10197.1.401", method, methodLen);
}

int OES_GetSignMethod(unsigned char *method, int *methodLen)
{
    return putString("1.2.156.10197.1.501", method, methodLen);
}

int OES_Digest(const unsigned char *data, int dataLen, const unsigned char *method, int methodLen,
               unsigned char *digest, int *digestLen)
{
    unsigned int h = 2166136261u;
    unsigned char value[32];
    mix(&h, method, methodLen);
    mix(&h, data, dataLen);
    expand(h, value, sizeof value);
    return put(value, sizeof value, digest, digestLen);
}

int OES_GetSignDateTime(unsigned char *dateTime, int *dateTimeLen)
{
    char text[32];
    time_t now = time(NULL);
    strftime(text, sizeof text, "%Y%m%d%H%M%SZ", gmtime(&now));
    return putString(text, dateTime, dateTimeLen);
}

int OES_Login(const unsigned char *pin, int pinLen)
{
    return pinLen == 6 && memcmp(pin, "123456", 6) == 0 ? OES_OK : OES_ERR_PIN;
}

int OES_Sign(const unsigned char *sealId, int sealIdLen, const unsigned char *docProperty, int docPropertyLen,
             const unsigned char *digest, int digestLen, const unsigned char *method, int methodLen,
             const unsigned char *dateTime, int dateTimeLen, unsigned char *signValue, int *signValueLen)
{
    unsigned int h = 2166136261u;
    unsigned char value[64];
    mix(&h, sealId, sealIdLen);
    mix(&h, docProperty, docPropertyLen);
    mix(&h, digest, digestLen);
    mix(&h, method, methodLen);
    mix(&h, dateTime, dateTimeLen);
    expand(h, value, sizeof value);
    return put(value, sizeof value, signValue, signValueLen);
}
