/*
 * Stand-in for the program's own helper library (uChange, last in CommonUtil.libList), which the
 * repository does not hold (see README, "Stand-ins"). The selected certificate is the first of the
 * store passed, or of MY when it is NULL. Strings are returned from static buffers.
 */
#include <stdio.h>
#include <time.h>
#include <openssl/x509v3.h>
#include "crypt32.h"

static char timeText[64], detailText[4096], subjectText[1024];

static context *selected(store *hCertStore) {
    store *s = hCertStore ? hCertStore : CertOpenSystemStoreA(NULL, "MY");
    context *first = CertEnumCertificatesInStore(s, NULL);
    if (hCertStore == NULL) CertCloseStore(s, 0);
    return first;
}

context *getCertCtx(store *hCertStore) {
    return selected(hCertStore);
}

static void utc_time(const ASN1_TIME *time, char *out, size_t size) {
    struct tm tm;
    ASN1_TIME_to_tm(time, &tm);
    strftime(out, size, "%Y-%m-%dT%H:%M:%SZ", &tm);
}

/* notBefore|notAfter */
const char *getCertInfoTime(context *pCertContext) {
    char notBefore[32], notAfter[32];
    timeText[0] = '\0';
    if (pCertContext) {
        utc_time(X509_get0_notBefore(pCertContext->cert), notBefore, sizeof notBefore);
        utc_time(X509_get0_notAfter(pCertContext->cert), notAfter, sizeof notAfter);
        snprintf(timeText, sizeof timeText, "%s|%s", notBefore, notAfter);
    }
    return timeText;
}

/* The subject alternative names in Windows' display form, joined by ", ". */
static void san_string(X509 *cert, char *out, size_t size) {
    GENERAL_NAMES *names = X509_get_ext_d2i(cert, NID_subject_alt_name, NULL, NULL);
    size_t len = 0;
    out[0] = '\0';
    for (int i = 0; i < sk_GENERAL_NAME_num(names) && len < size; i++) {
        GENERAL_NAME *name = sk_GENERAL_NAME_value(names, i);
        const char *label = name->type == GEN_EMAIL ? "RFC822 Name" : name->type == GEN_DNS ? "DNS Name"
                          : name->type == GEN_URI ? "URL" : NULL;
        if (label)
            len += snprintf(out + len, size - len, "%s%s=%.*s", len ? ", " : "", label,
                            ASN1_STRING_length(name->d.ia5), ASN1_STRING_get0_data(name->d.ia5));
    }
    GENERAL_NAMES_free(names);
}

/* uId-><subject>|uName-><CN>|san-><SAN>|notB4AndNotAfter-><notBefore>|<notAfter>, "" when none. */
const char *getCertDetailStr(store *hCertStore) {
    context *c = selected(hCertStore);
    detailText[0] = '\0';
    if (c) {
        char subject[1024], commonName[256], san[1024];
        X509_NAME *name = X509_get_subject_name(c->cert);
        name_attribute(name, NID_commonName, commonName, sizeof commonName);
        x500_string(name, subject, sizeof subject);
        san_string(c->cert, san, sizeof san);
        snprintf(detailText, sizeof detailText, "uId->%s|uName->%s|san->%s|notB4AndNotAfter->%s",
                 subject, commonName, san, getCertInfoTime(c));
        CertFreeCertificateContext(c);
    }
    return detailText;
}

/* The selected certificate's subject in Windows' X.500 form, "" when none. */
const char *testCallDll_(store *hCertStore) {
    context *c = selected(hCertStore);
    subjectText[0] = '\0';
    if (c) x500_string(X509_get_subject_name(c->cert), subjectText, sizeof subjectText);
    CertFreeCertificateContext(c);
    return subjectText;
}
