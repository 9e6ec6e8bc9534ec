/*
 * Stand-in for Windows' crypt32.dll (see README, "Stand-ins"): only the functions that SmartCard1
 * calls, with Windows' types, numbers and answers. Built as libCrypt32.so, with libcrypt32.so as a
 * link to it. OpenSSL parses the certificates.
 */
#define _GNU_SOURCE /* strcasestr */
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>
#include "crypt32.h"

#define CERT_FIND_SUBJECT_STR 0x00080007
#define CERT_NAME_ISSUER_FLAG 0x1
#define szOID_NT_PRINCIPAL_NAME "1.3.6.1.4.1.311.20.2.3"

/* The attributes that Windows writes by a short name; any other is written as OID.<dotted>. */
static const struct { int nid; const char *name; } WINDOWS_NAMES[] = {
    {NID_commonName, "CN"}, {NID_surname, "SN"}, {NID_givenName, "G"}, {NID_initials, "I"},
    {NID_serialNumber, "SERIALNUMBER"}, {NID_countryName, "C"}, {NID_localityName, "L"},
    {NID_stateOrProvinceName, "S"}, {NID_streetAddress, "STREET"}, {NID_organizationName, "O"},
    {NID_organizationalUnitName, "OU"}, {NID_title, "T"}, {NID_pkcs9_emailAddress, "E"},
    {NID_domainComponent, "DC"}};

store *CertOpenSystemStoreA(void *hProv, const char *storeName) {
    if (storeName == NULL || strcasecmp(storeName, "MY") != 0) return NULL;
    store *s = calloc(1, sizeof *s);
    s->refs = 1;
    const char *path = getenv("MY_STORE");
    FILE *f = path ? fopen(path, "r") : NULL;
    X509 *cert;
    while (f && (cert = PEM_read_X509(f, NULL, NULL, NULL)) != NULL) {
        s->certs = realloc(s->certs, (s->count + 1) * sizeof *s->certs);
        s->certs[s->count++] = cert;
    }
    if (f) fclose(f);
    ERR_clear_error();
    return s;
}

static void release(store *s) {
    if (--s->refs > 0) return;
    for (int i = 0; i < s->count; i++) X509_free(s->certs[i]);
    free(s->certs);
    free(s);
}

BOOL CertCloseStore(store *hCertStore, DWORD dwFlags) {
    if (hCertStore) release(hCertStore);
    return 1;
}

BOOL CertFreeCertificateContext(context *pCertContext) {
    if (pCertContext) {
        release(pCertContext->owner);
        free(pCertContext);
    }
    return 1;
}

void x500_string(X509_NAME *name, char *out, size_t size) {
    size_t len = 0;
    out[0] = '\0';
    for (int i = X509_NAME_entry_count(name) - 1; i >= 0 && len < size; i--) {
        X509_NAME_ENTRY *entry = X509_NAME_get_entry(name, i);
        ASN1_OBJECT *object = X509_NAME_ENTRY_get_object(entry);
        char key[128] = "OID.";
        OBJ_obj2txt(key + 4, sizeof key - 4, object, 1);
        const char *shortName = key;
        for (size_t n = 0; n < sizeof WINDOWS_NAMES / sizeof *WINDOWS_NAMES; n++)
            if (WINDOWS_NAMES[n].nid == OBJ_obj2nid(object)) shortName = WINDOWS_NAMES[n].name;
        const char *separator = len == 0 ? ""
            : X509_NAME_ENTRY_set(entry) == X509_NAME_ENTRY_set(X509_NAME_get_entry(name, i + 1)) ? " + " : ", ";
        unsigned char *value = NULL;
        ASN1_STRING_to_UTF8(&value, X509_NAME_ENTRY_get_data(entry));
        len += snprintf(out + len, size - len, "%s%s=%s", separator, shortName, value ? (char *) value : "");
        OPENSSL_free(value);
    }
}

void name_attribute(X509_NAME *name, int nid, char *out, size_t size) {
    int i = X509_NAME_get_index_by_NID(name, nid, -1);
    unsigned char *value = NULL;
    out[0] = '\0';
    if (i >= 0 && ASN1_STRING_to_UTF8(&value, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i))) >= 0)
        snprintf(out, size, "%s", value);
    OPENSSL_free(value);
}

/* The first alternative name of that type (GEN_EMAIL, GEN_DNS, GEN_URI, or GEN_OTHERNAME for the
 * UPN) in the subject's or issuer's alternative name extension; "" when there is none. */
static void alt_name(X509 *cert, int extension, int type, char *out, size_t size) {
    GENERAL_NAMES *names = X509_get_ext_d2i(cert, extension, NULL, NULL);
    out[0] = '\0';
    for (int i = 0; i < sk_GENERAL_NAME_num(names) && !out[0]; i++) {
        GENERAL_NAME *name = sk_GENERAL_NAME_value(names, i);
        ASN1_STRING *value = NULL;
        char oid[64] = "";
        if (name->type != type) continue;
        if (type != GEN_OTHERNAME) value = name->d.ia5;
        else if (OBJ_obj2txt(oid, sizeof oid, name->d.otherName->type_id, 1) > 0 && strcmp(oid, szOID_NT_PRINCIPAL_NAME) == 0
                 && name->d.otherName->value->type == V_ASN1_UTF8STRING)
            value = name->d.otherName->value->value.utf8string;
        if (value) snprintf(out, size, "%.*s", ASN1_STRING_length(value), ASN1_STRING_get0_data(value));
    }
    GENERAL_NAMES_free(names);
}

static context *next_context(store *hCertStore, context *pPrevCertContext, const char *subject) {
    context *found = NULL;
    for (int i = pPrevCertContext ? pPrevCertContext->index + 1 : 0; hCertStore && i < hCertStore->count && !found; i++) {
        char name[1024];
        x500_string(X509_get_subject_name(hCertStore->certs[i]), name, sizeof name);
        if (subject == NULL || strcasestr(name, subject)) {
            found = malloc(sizeof *found);
            found->owner = hCertStore;
            found->index = i;
            found->cert = hCertStore->certs[i];
            hCertStore->refs++;
        }
    }
    CertFreeCertificateContext(pPrevCertContext);
    return found;
}

context *CertEnumCertificatesInStore(store *hCertStore, context *pPrevCertContext) {
    return next_context(hCertStore, pPrevCertContext, NULL);
}

/* Only CERT_FIND_SUBJECT_STR: the subject contains pvFindPara, in any case; "" matches all. */
context *CertFindCertificateInStore(store *hCertStore, DWORD dwCertEncodingType, DWORD dwFindFlags,
                                    DWORD dwFindType, const char *pvFindPara, context *pPrevCertContext) {
    if (dwFindType != CERT_FIND_SUBJECT_STR) hCertStore = NULL;
    return next_context(hCertStore, pPrevCertContext, pvFindPara ? pvFindPara : "");
}

/* Writes the name as 16-bit WCHARs and returns the chars written with the terminator, or the chars
 * needed when pszNameString is NULL or cchNameString is 0. */
DWORD CertGetNameStringW(context *pCertContext, DWORD dwType, DWORD dwFlags, void *pvTypePara,
                         uint16_t *pszNameString, DWORD cchNameString) {
    char text[1024] = "";
    if (pCertContext) {
        X509 *cert = pCertContext->cert;
        int issuer = dwFlags & CERT_NAME_ISSUER_FLAG;
        X509_NAME *name = issuer ? X509_get_issuer_name(cert) : X509_get_subject_name(cert);
        int altNames = issuer ? NID_issuer_alt_name : NID_subject_alt_name;
        static const int DISPLAY_NIDS[] = {NID_commonName, NID_organizationalUnitName, NID_organizationName, NID_pkcs9_emailAddress};
        switch (dwType) {
        case 1: /* CERT_NAME_EMAIL_TYPE */
            alt_name(cert, altNames, GEN_EMAIL, text, sizeof text);
            if (!text[0]) name_attribute(name, NID_pkcs9_emailAddress, text, sizeof text);
            break;
        case 2: /* CERT_NAME_RDN_TYPE */
            x500_string(name, text, sizeof text);
            break;
        case 4: /* CERT_NAME_SIMPLE_DISPLAY_TYPE */
        case 5: /* CERT_NAME_FRIENDLY_DISPLAY_TYPE: the store holds no friendly names */
            for (int i = 0; i < 4 && !text[0]; i++) name_attribute(name, DISPLAY_NIDS[i], text, sizeof text);
            break;
        case 6: /* CERT_NAME_DNS_TYPE */
            alt_name(cert, altNames, GEN_DNS, text, sizeof text);
            if (!text[0]) name_attribute(name, NID_commonName, text, sizeof text);
            break;
        case 7: /* CERT_NAME_URL_TYPE */
            alt_name(cert, altNames, GEN_URI, text, sizeof text);
            break;
        case 8: /* CERT_NAME_UPN_TYPE */
            alt_name(cert, altNames, GEN_OTHERNAME, text, sizeof text);
            break;
        }
    }
    uint16_t wide[1024];
    char *in = text, *out = (char *) wide;
    size_t inLeft = strlen(text), outLeft = sizeof wide - sizeof *wide;
    iconv_t utf16 = iconv_open("UTF-16LE", "UTF-8");
    iconv(utf16, &in, &inLeft, &out, &outLeft);
    iconv_close(utf16);
    DWORD chars = (DWORD) ((uint16_t *) out - wide);
    if (pszNameString == NULL || cchNameString == 0) return chars + 1;
    if (chars > cchNameString - 1) chars = cchNameString - 1;
    memcpy(pszNameString, wide, chars * sizeof *wide);
    pszNameString[chars] = 0;
    return chars + 1;
}
