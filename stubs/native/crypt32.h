/*
 * Stand-in for Windows' crypt32 (see README, "Stand-ins"): the types that the crypt32 and helper
 * library stand-ins share. The MY store is the PEM file named by the environment variable MY_STORE.
 */
#include <stdint.h>
#include <openssl/x509.h>

typedef uint32_t DWORD;
typedef int BOOL;

/* HCERTSTORE: the certificates read when the store was opened; freed with its last reference. */
typedef struct store {
    int refs;
    int count;
    X509 **certs;
} store;

/* PCCERT_CONTEXT: one certificate of a store, which it keeps open. */
typedef struct context {
    store *owner;
    int index;
    X509 *cert;
} context;

store *CertOpenSystemStoreA(void *hProv, const char *storeName);
context *CertEnumCertificatesInStore(store *hCertStore, context *pPrevCertContext);
BOOL CertFreeCertificateContext(context *pCertContext);
BOOL CertCloseStore(store *hCertStore, DWORD dwFlags);

/* Not Windows' own: a name in Windows' X.500 form, most specific RDN first. */
void x500_string(X509_NAME *name, char *out, size_t size);
/* Not Windows' own: the first attribute of that kind in the name, as UTF-8; "" when there is none. */
void name_attribute(X509_NAME *name, int nid, char *out, size_t size);
