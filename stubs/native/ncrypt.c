/*
 * Stand-in for Windows' ncrypt.dll (see README, "Stand-ins"): only the functions that SmartCard1
 * calls, with Windows' types and SECURITY_STATUS numbers. Built as libncrypt.so.
 */
#include <stdint.h>
#include <string.h>

#define NTE_BAD_PROVIDER ((int32_t) 0x80090013)
#define NTE_INVALID_HANDLE ((int32_t) 0x80090026)
#define NTE_NOT_SUPPORTED ((int32_t) 0x80090029)

/* The smart-card provider, by the name that SmartCard1 passes. */
static const char SMART_CARD_PROVIDER[] = "Microsoft Base Smart Card Crypto Provider";
static int smartCardProvider;

int32_t NCryptOpenStorageProvider(void **phProvider, const char *pszProviderName, uint32_t dwFlags) {
    if (pszProviderName == NULL || strcmp(pszProviderName, SMART_CARD_PROVIDER) != 0) return NTE_BAD_PROVIDER;
    *phProvider = &smartCardProvider;
    return 0;
}

/* The provider stand-in holds no properties. */
int32_t NCryptGetProperty(void *hObject, const char *pszProperty, void *pbOutput, uint32_t cbOutput,
                          uint32_t *pcbResult, uint32_t dwFlags) {
    return hObject == NULL ? NTE_INVALID_HANDLE : NTE_NOT_SUPPORTED;
}
