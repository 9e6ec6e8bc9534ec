/*
 * Reads identity data from certificates in the Windows "My" system certificate store through JNA
 * and returns it as a CertInfo with a status code, a message on failure, a UID, a user name and,
 * in one path, validity dates. The static initializer loads the libraries named in
 * CommonUtil.libList and binds Crypt32 and ncrypt before any method runs. Some libLoadCert methods
 * walk the store in Java, calling CertGetNameStringW on each certificate context; others ask the
 * last library in CommonUtil.libList for a first context or a delimited detail string. getUid,
 * getUname, getSAN and getNotB4AndNotAfter cut fields out of that text between key markers. The
 * walking methods free the context they still hold before closing the store they opened.
 */
package smart.card;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Objects;

import smart.card.constant.CertificateConstant;
import smart.card.constant.CommonConstant;
import smart.card.entity.CertInfo;
import smart.card.util.CommonUtil;

@SuppressWarnings("all")
public class SmartCard1 {
    /**
     * loginfo treats only the exact text "0" as off; any other value, such as "1" or "true", turns
     * output on. The static initializer sets it from the logSwitch system property.
     */
    public static String logSwitch = "0";

    /**
     * Only ordinals are used: LOG_OFF's ordinal 0 becomes both the "0" default and the off value,
     * so reordering the constants changes both.
     */
    public enum LOG_SWITCH {LOG_OFF, LOG_ON}

    static {
        // Without -DlogSwitch the value is "0", the ordinal of LOG_OFF as text. CommonUtil keeps
        // its own copy, so a later assignment to one field leaves the other unchanged.
        logSwitch = System.getProperty("logSwitch", LOG_SWITCH.LOG_OFF.ordinal() + "");
        CommonUtil.logSwitch = System.getProperty("logSwitch", LOG_SWITCH.LOG_OFF.ordinal() + "");
        // CommonUtil.loadJarLib runs before the names in CommonUtil.libList are loaded, and both
        // run before the NativeLibrary handles are taken.
        CommonUtil.loadJarLib();
        System.out.println(System.getProperty("java.library.path"));
        loadJVMLib();
        System.out.println("jna lib loaded");
        // The static fields crypt32 and ncrypt are declared further down without initializers, so
        // field initialization does not overwrite these assignments. Methods look up functions on
        // them by name at call time.
        crypt32 = NativeLibrary.getInstance("Crypt32");
        ncrypt = NativeLibrary.getInstance("ncrypt");
    }
    /**
     * Loads each name in CommonUtil.libList with System.loadLibrary, which searches
     * java.library.path. The try wraps the whole loop, so the first failure is printed and the
     * remaining names are skipped. The error is not rethrown, so class initialization continues.
     */
    static void loadJVMLib() {
        try {
            for (String lib : CommonUtil.libList)
                System.loadLibrary(lib);
        } catch (Throwable e) {
            System.out.println("jna jvm loadLibrary err:" + e);
        }
    }

    /**
     * Prints obj, with "Error: " in front when isErr is true, unless logSwitch is exactly "0". The
     * comparison is on text, so "off" or " 0" still prints.
     */
    public static void loginfo(boolean isErr, Object obj) {
        if (String.valueOf(LOG_SWITCH.LOG_OFF.ordinal()).equals(logSwitch)) {
            return;
        }
        if (isErr)
            System.out.println("Error: " + obj);
        else
            System.out.println(obj);
    }

    /**
     * JNA mapping of two ncrypt entry points. Its constant ncrypt is loaded when the interface is
     * first initialized and is separate from the outer class's NativeLibrary field of the same
     * name. The two NCryptGetProperty overloads differ only in how the output buffer is passed.
     */
    public interface NcryptMethods extends Library {
        NcryptMethods ncrypt = Native.load("ncrypt", NcryptMethods.class);

        long NCryptOpenStorageProvider(Pointer phProvider, String pszProviderName, int dwFlags);

        long NCryptGetProperty(Pointer hProvider, String pszProperty, byte[] pbOutput, int cbOutput, IntByReference pcbResult, int dwFlags);

        long NCryptGetProperty(Pointer hProvider, String pszProperty, Pointer pbOutput, int cbOutput, IntByReference pcbResult, int dwFlags);

    }

    /**
     * JNA mapping of CryptoAPI provider calls in advapi32. Handles are Pointer values except in
     * the overload that takes the handle and length as long values and writes into a
     * StringBuilder.
     */
    public interface NativeMethods extends Library {
        NativeMethods advapi32 = Native.load("advapi32", NativeMethods.class);

        long PROV_RSA_FULL = 1; // CAPI: Provider types and provider names
        long CRYPT_VERIFYCONTEXT = 0xF0000000; // No access to private keys
        long PP_USER_CERTSTORE = 42;

        boolean CryptAcquireContextA(Pointer phProv, String pszContainer, String pszProvider, long dwProvType,
                                     long dwFlags);

        boolean CryptGetProvParam(Pointer hProv, long dwParam, byte[] pbData, LongByReference pcbDataLen,
                                  long dwFlags);

        boolean CryptGetProvParam(long hProv, long dwParam, StringBuilder pbData, long pcbDataLen,
                                  long dwFlags);

        boolean CryptGetProvParam(Pointer hProv, long dwParam, Pointer pbData, LongByReference pcbDataLen,
                                  long dwFlags);

        boolean CryptReleaseContext(Pointer hProv, long dwFlags);

    }

    /**
     * An unqualified crypt32 in this class's methods means this NativeLibrary, used with
     * getFunction for calls looked up by name. WinCapi.crypt32 is a separate typed proxy used to
     * search the store and to free contexts.
     */
    static NativeLibrary crypt32;
    static NativeLibrary ncrypt;

    /**
     * Typed crypt32 mapping. MY_ENCODING_TYPE ORs the two encoding flags, 0x00010000 | 0x00000001
     * = 0x00010001, and is the encoding argument of every certificate search here.
     */
    public interface WinCapi extends Library {
        WinCapi crypt32 = Native.load("crypt32", WinCapi.class);

        long PKCS_7_ASN_ENCODING = 0x00010000;
        long X509_ASN_ENCODING = 0x00000001;
        long CERT_FIND_SUBJECT_STR = 0x00080007;
        long CERT_NAME_SEARCH_ALL_NAMES_FLAG = 0x0002L;
        long MY_ENCODING_TYPE = PKCS_7_ASN_ENCODING | X509_ASN_ENCODING;

        Pointer CertOpenSystemStore(Pointer hProv, String szSubSystemProtocol);

        boolean CertCloseStore(Pointer hCertStore, long dwFlags);

        /**
         * Passing a context as pPrevCertContext continues the search after it, and the API frees
         * that context. Callers therefore overwrite their variable with the result instead of
         * freeing the old value. The call returns null when no further certificate matches.
         */
        Pointer CertFindCertificateInStore(
                Pointer hCertStore,
                long dwCertEncodingType,
                long dwFindFlags,
                long dwFindType,
                String pvFindPara,
                Pointer pPrevCertContext);

        boolean CertFreeCertificateContext(Pointer pCertContext);

    }

    /**
     * Cuts the UID out of a name string. The text after the first uId key is split at "|" plus the
     * uName key, and the piece before that marker is split at "=". The last piece is the UID, kept
     * only if it has at least 9 characters and the piece before it contains "OID" after its first
     * character. Example: "a OID.2=ABCDEFGHI" gives "a OID.2" and "ABCDEFGHI", length 9 with "OID"
     * at index 2, so it is kept; "OID.2=ABCDEFGHI" has "OID" at index 0 and gives "".
     */
    public static String getUid(final String certInfo) {
        if (CommonUtil.isEmpty(certInfo)) return "";
        String curUid = "";
        String[] arrInfo;

        String ls_key = CertificateConstant.LibraryKey.uId.getKey();
        // The uId key goes to split as a regular expression without the "\\|" prefix the other
        // keys get, so it matches anywhere. Only the text between its first and second occurrences
        // goes on.
        arrInfo = certInfo.split(ls_key);
        // split drops trailing empty strings, so a key at the very end leaves one element and the
        // result is "".
        if (arrInfo.length > 1) {
            ls_key = "\\|" + CertificateConstant.LibraryKey.uName.getKey();
            arrInfo = arrInfo[1].split(ls_key);
            if (arrInfo.length > 1 && !CommonUtil.isEmpty(arrInfo[0])) {
                arrInfo = arrInfo[0].split("=");
                if (arrInfo.length > 1 && !CommonUtil.isEmpty(arrInfo[arrInfo.length - 1])) {
                    curUid = arrInfo[arrInfo.length - 1];
                    if (curUid.length() < 9
                            || CommonUtil.isEmpty(arrInfo[arrInfo.length - 2])
                            || arrInfo[arrInfo.length - 2].indexOf("OID") <= 0) {
                        curUid = "";
                    }
                }
            }
        }

        return CommonUtil.deleteWhitespace(curUid);
    }

    /**
     * Returns the text between "|" plus the uName key and "|" plus the san key. Both markers are
     * needed: without the san marker the second split leaves one element and the result is "".
     */
    public static String getUname(final String certInfo) {
        if (CommonUtil.isEmpty(certInfo)) return "";
        String curUname = "";
        String[] arrInfo;

        String ls_key = "\\|" + CertificateConstant.LibraryKey.uName.getKey();
        arrInfo = certInfo.split(ls_key);
        if (arrInfo.length > 1) {
            ls_key = "\\|" + CertificateConstant.LibraryKey.san.getKey();
            arrInfo = arrInfo[1].split(ls_key);
            if (arrInfo.length > 1 && !CommonUtil.isEmpty(arrInfo[0])) {
                curUname = arrInfo[0];
            }
        }

        return CommonUtil.deleteWhitespace(curUname);
    }

    /**
     * Same cut as getUname one field later. It returns the text after "|" plus the san key up to
     * "|" plus the notB4AndNotAfter key, or "" when either marker is missing or nothing lies
     * between them.
     */
    public static String getSAN(final String certInfo) {
        if (CommonUtil.isEmpty(certInfo)) return "";
        String curSAN = "";
        String[] arrInfo;

        String ls_key = "\\|" + CertificateConstant.LibraryKey.san.getKey();
        arrInfo = certInfo.split(ls_key);
        if (arrInfo.length > 1) {
            ls_key = "\\|" + CertificateConstant.LibraryKey.notB4AndNotAfter.getKey();
            arrInfo = arrInfo[1].split(ls_key);
            if (arrInfo.length > 1 && !CommonUtil.isEmpty(arrInfo[0])) {
                curSAN = arrInfo[0];
            }
        }

        return CommonUtil.deleteWhitespace(curSAN);
    }

    /**
     * Returns everything after "|" plus the notB4AndNotAfter key with no closing marker, so this
     * field has to come last. If the key appears again, only the text up to that repeat is
     * returned. libLoadCertDetailInStr splits the result at "|" into two dates.
     */
    public static String getNotB4AndNotAfter(final String certInfo) {
        if (CommonUtil.isEmpty(certInfo)) return "";
        String curInfo = "";
        String[] arrInfo;

        String ls_key = "\\|" + CertificateConstant.LibraryKey.notB4AndNotAfter.getKey();
        arrInfo = certInfo.split(ls_key);
        if (arrInfo.length > 1 && !CommonUtil.isEmpty(arrInfo[1])) {
            curInfo = arrInfo[1];
        }

        return CommonUtil.deleteWhitespace(curInfo);
    }

    /**
     * Logs every name CertGetNameStringW yields for one context, pairing each
     * CertGetNameStringWDwType with each CertGetNameStringWDwFlag, so the native call count is the
     * product of the two enum sizes. The calls run even when logging is off. Exceptions are logged
     * and swallowed, and the context is left as it is, so callers carry on with it.
     */
    static void iterateCertCtx(Pointer hCertCntxt) {
        try {
            if (Pointer.NULL != hCertCntxt) {
                for (CertificateConstant.CertGetNameStringWDwType dwType : CertificateConstant.CertGetNameStringWDwType.values()) {
                    for (CertificateConstant.CertGetNameStringWDwFlag flag : CertificateConstant.CertGetNameStringWDwFlag.values()) {
                        String fName = "CertGetNameStringW";
                        Function f = crypt32.getFunction(fName);
                        // The buffer holds 256 chars, and 256 is passed as its length in
                        // characters; JNA passes a char[] as a wide-character array. Unused
                        // elements stay '\0', and trim strips them from the end.
                        char[] charArray = new char[256];
                        // The ordinal is sent as the native type number, so reordering or
                        // inserting constants in CertGetNameStringWDwType changes which name is
                        // requested. The 0 fills the type parameter argument.
                        f.invoke(new Object[]{hCertCntxt, dwType.ordinal(), flag.getFlag(), 0, charArray, 256});
                        String info = CommonUtil.deleteWhitespace(new String(charArray)).trim();
                        if (!CommonUtil.isEmpty(info)) {
                            loginfo(false, "iterateCertCtx " + dwType.name() + " | " + flag.name() + ": " + info);
                        }
                    }
                }
            }
        } catch (Exception ec) {
            loginfo(true, "iterateCertCtx err:" + ec);
        }
    }

    /**
     * Opens the "My" store, takes a first context from getCertCtx in the last library of
     * CommonUtil.libList, and searches on until a certificate gives both a UID and a user name. It
     * returns STATUS_204 with null fields when the helper gives no context, STATUS_500 with the
     * exception message on any Throwable, and STATUS_200 otherwise.
     */
    public static CertInfo libLoadCertNcryptBK() {
        String curUid = "";
        StringBuilder uNameSb = new StringBuilder("");
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);
        System.out.println("libLoadCertNcrypt started");
        Pointer h = Pointer.NULL;
        Pointer hCertCntxt = Pointer.NULL;
        try {
            h = (Pointer) crypt32.getFunction("CertOpenSystemStoreA").invoke(Pointer.class, new Object[]{0, "My"});
            loginfo(false, "loadNative_  CertOpenSystemStoreA : h" + h);
            // getInstance is given the last name in CommonUtil.libList, so the library exporting
            // getCertCtx has to stay last in that list.
            NativeLibrary uChange = NativeLibrary.getInstance(CommonUtil.libList.get(CommonUtil.libList.size() - 1));
            Function getCertCtxFn = uChange.getFunction("getCertCtx");
            hCertCntxt = (Pointer) getCertCtxFn.invoke(Pointer.class, new Object[]{h});
            loginfo(false, "loadNative_ certCtx :" + hCertCntxt);
            if (Pointer.NULL == hCertCntxt) {
                certInfo.setNRIC_FIN_PASSPORT(null);
                certInfo.setU_NAME(null);
                certInfo.setStatus(CommonConstant.STATUS_204);
                loginfo(false, "currentCertContext is null");
                return certInfo;
            }
            String fName_ = "CertGetNameStringW";
            Function f_ = crypt32.getFunction(fName_);
            char[] charArray_ = new char[256];
            f_.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                    CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray_, 256});
            loginfo(false, "Selected certificate 0 dll is " + CommonUtil.deleteWhitespace(new String(charArray_)));
            uNameSb.setLength(0);
            while (hCertCntxt != Pointer.NULL) {
                iterateCertCtx(hCertCntxt);

                String fName = "CertGetNameStringW";
                Function f = crypt32.getFunction(fName);
                char[] charArray = new char[256];
                f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.setLength(0);
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                // The UID comes from the issuer's friendly display name. When no valid UID is
                // found, getUid returns "" and the field becomes a zero-length array, not null, so
                // the length test below never meets null.
                curUid = getUid(uNameSb.toString());
                certInfo.setNRIC_FIN_PASSPORT(curUid.toCharArray());

                uNameSb.setLength(0);
                charArray = new char[256];
                // The user name is read first as the DNS type with the search-all-names flag. The
                // issuer flag is tried only when that result is empty.
                f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.name() + ": " + uNameSb.toString());
                if (CommonUtil.isEmpty(uNameSb.toString())) {
                    uNameSb.setLength(0);
                    charArray = new char[256];
                    f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                            CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                    uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                    loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                }
                certInfo.setU_NAME(uNameSb.toString().toCharArray());

                // Stops at the first certificate with both arrays non-empty. hCertCntxt then still
                // holds that context, and finally frees it.
                if (certInfo.getU_NAME().length > 0 && certInfo.getNRIC_FIN_PASSPORT().length > 0) {
                    certInfo.setStatus(CommonConstant.STATUS_200);
                    break;
                }

                // Once the store is exhausted this returns null, and the loop ends with no context
                // left to free.
                hCertCntxt = WinCapi.crypt32.CertFindCertificateInStore(h, WinCapi.MY_ENCODING_TYPE, 0,
                        WinCapi.CERT_FIND_SUBJECT_STR, "", hCertCntxt);
                loginfo(false, "hCertCntxt :" + hCertCntxt);
            }
        } catch (Throwable ec) {
            // Any Throwable, JNA lookup errors included, ends as STATUS_500 with its message.
            // Fields set before the failure stay in certInfo.
            loginfo(false, "libLoadCertNcrypt err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            // The held context is freed before h is closed, because it belongs to that store.
            // CertCloseStore is looked up by name and called with flags 0.
            System.out.println("libLoadCertNcrypt ended");
            try {
                if (Pointer.NULL != hCertCntxt) {
                    WinCapi.crypt32.CertFreeCertificateContext(hCertCntxt);
                }
                String fName = "CertCloseStore";
                Function f = crypt32.getFunction(fName);
                f.invoke(new Object[]{h, 0});
            } finally {
                System.out.println("libLoadCertNcrypt clean up resources");
            }
        }

        return certInfo;
    }

    /**
     * Returns the first certificate that yields both a UID and a user name, starting from the
     * context the native helper supplies. The steps run in a fixed order: open the store, take the
     * helper's context, read names, search on, and then free the context and close the store. h is
     * local, so each call opens and closes its own store.
     */
    public static CertInfo libLoadCertNcrypt() {
        String curUid = "";
        StringBuilder uNameSb = new StringBuilder("");
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);
        System.out.println("libLoadCertNcrypt started");
        Pointer h = Pointer.NULL;
        Pointer hCertCntxt = Pointer.NULL;
        try {
            h = (Pointer) crypt32.getFunction("CertOpenSystemStoreA").invoke(Pointer.class, new Object[]{0, "My"});
            loginfo(false, "loadNative_  CertOpenSystemStoreA : h" + h);
            NativeLibrary uChange = NativeLibrary.getInstance(CommonUtil.libList.get(CommonUtil.libList.size() - 1));
            Function getCertCtxFn = uChange.getFunction("getCertCtx");
            // The helper takes its context from h, so the search below goes on in the same store.
            hCertCntxt = (Pointer) getCertCtxFn.invoke(Pointer.class, new Object[]{h});
            loginfo(false, "loadNative_ certCtx :" + hCertCntxt);
            // A null context means no certificate was returned. Both fields are cleared and the
            // method returns "204" early. The finally block still runs and closes the store.
            if (Pointer.NULL == hCertCntxt) {
                certInfo.setNRIC_FIN_PASSPORT(null);
                certInfo.setU_NAME(null);
                certInfo.setStatus(CommonConstant.STATUS_204);
                loginfo(false, "currentCertContext is null");
                return certInfo;
            }
            String fName_ = "CertGetNameStringW";
            Function f_ = crypt32.getFunction(fName_);
            char[] charArray_ = new char[256];
            f_.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                    CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray_, 256});
            loginfo(false, "Selected certificate 0 dll is " + CommonUtil.deleteWhitespace(new String(charArray_)));
            uNameSb.setLength(0);
            // Both fields are rewritten on every pass. When no certificate qualifies, CertInfo
            // ends with the last certificate's values and the STATUS_200 set at the start.
            while (hCertCntxt != Pointer.NULL) {
                iterateCertCtx(hCertCntxt);

                String fName = "CertGetNameStringW";
                Function f = crypt32.getFunction(fName);
                char[] charArray = new char[256];
                f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.setLength(0);
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                // Example: a friendly name without the uId key gives "" from getUid, so NRIC
                // becomes a zero-length array. The stop test then fails, and the search moves on
                // to the next certificate.
                curUid = getUid(uNameSb.toString());
                certInfo.setNRIC_FIN_PASSPORT(curUid.toCharArray());

                uNameSb.setLength(0);
                charArray = new char[256];
                f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.name() + ": " + uNameSb.toString());
                if (CommonUtil.isEmpty(uNameSb.toString())) {
                    uNameSb.setLength(0);
                    charArray = new char[256];
                    f.invoke(new Object[]{hCertCntxt, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                            CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                    uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                    loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                }
                certInfo.setU_NAME(uNameSb.toString().toCharArray());

                if (certInfo.getU_NAME().length > 0 && certInfo.getNRIC_FIN_PASSPORT().length > 0) {
                    certInfo.setStatus(CommonConstant.STATUS_200);
                    break;
                }

                hCertCntxt = WinCapi.crypt32.CertFindCertificateInStore(h, WinCapi.MY_ENCODING_TYPE, 0,
                        WinCapi.CERT_FIND_SUBJECT_STR, "", hCertCntxt);
                loginfo(false, "hCertCntxt :" + hCertCntxt);
            }
        } catch (Throwable ec) {
            loginfo(false, "libLoadCertNcrypt err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            System.out.println("libLoadCertNcrypt ended");
            try {
                // After a match this is the matched context. After an exhausted search it is null,
                // and only the store is closed.
                if (Pointer.NULL != hCertCntxt) {
                    WinCapi.crypt32.CertFreeCertificateContext(hCertCntxt);
                }
                String fName = "CertCloseStore";
                Function f = crypt32.getFunction(fName);
                f.invoke(new Object[]{h, 0});
            } finally {
                System.out.println("libLoadCertNcrypt clean up resources");
            }
        }

        return certInfo;
    }

    /**
     * Takes one delimited detail string from the helper's getCertDetailStr and fills the UID, the
     * user name and the validity dates from it without walking the store in Java. Each field is
     * set only when its parsed value is non-empty. The final status is STATUS_204 whenever no UID
     * was set, even after a failure, where it replaces STATUS_500.
     */
    public static CertInfo libLoadCertDetailInStr() {
        String curUid = "", curUname = "", curSAN = "", curInfo = "";
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);

        Pointer h = Pointer.NULL;
        String curCertInfo = "";
        try {
            NativeLibrary uChange = NativeLibrary.getInstance(CommonUtil.libList.get(CommonUtil.libList.size() - 1));
            Function getCertDetailStrFn = uChange.getFunction("getCertDetailStr");
            // h is still Pointer.NULL, so the helper receives a null argument. JNA converts the
            // native string it returns into a Java String.
            curCertInfo = (String) getCertDetailStrFn.invoke(String.class, new Object[]{h});
            loginfo(false, "libLoadCertDetailInStr certCtx :" + curCertInfo);

            curUid = getUid(curCertInfo);
            if (!CommonUtil.isEmpty(curUid))
                certInfo.setNRIC_FIN_PASSPORT(curUid.toCharArray());

            curUname = getUname(curCertInfo);
            // The SAN fallback runs only when no uName was found.
            if (!CommonUtil.isEmpty(curUname)) {
                certInfo.setU_NAME(curUname.toCharArray());
            } else {
                curSAN = getSAN(curCertInfo);
                // A SAN without the mail domain gives no user name.
                int mailAt = curSAN.indexOf("@mail.example");
                String[] arrUname = curSAN.substring(0, Math.max(mailAt, 0)).split("=");
                if (arrUname.length > 1) {
                    certInfo.setU_NAME(arrUname[1].toCharArray());
                }
            }

            curInfo = getNotB4AndNotAfter(curCertInfo);

            // Example: "D1|D2" gives "D1" as valid-from and "D2" as valid-to. Text without "|"
            // yields one element and leaves both dates unset.
            String[] splitDate = curInfo.split("\\|");
            if (null != splitDate && splitDate.length > 1) {
                String notBefore = splitDate[0];
                String notAfter = splitDate[1];
                if (!CommonUtil.isEmpty(notBefore))
                    certInfo.setIsac_card_valid_from(notBefore);
                if (!CommonUtil.isEmpty(notAfter))
                    certInfo.setIsac_card_valid_to(notAfter);
            }
        } catch (Throwable ec) {
            loginfo(false, "libLoadCertNcrypt err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            System.out.println("libLoadCertNcrypt ended");
            try {
                // Both null and zero length are checked, because the setter above is skipped when
                // getUid returns "".
                if (Objects.isNull(certInfo.getNRIC_FIN_PASSPORT()) || certInfo.getNRIC_FIN_PASSPORT().length < 1) {
                    certInfo.setStatus(CommonConstant.STATUS_204);
                }

                if (null != h) {
                    String fName = "CertCloseStore";
                    Function f = crypt32.getFunction(fName);
                    f.invoke(new Object[]{h, 0});
                }
            } finally {
                System.out.println("libLoadCertNcrypt clean up resources");
            }
        }

        return certInfo;
    }

    /**
     * Calls testCallDll_ in the last library of CommonUtil.libList with a null argument and only
     * logs the string it returns. No identity fields are filled, so the CertInfo carries just
     * STATUS_200, or STATUS_500 with the message.
     */
    public static CertInfo libLoadCertInfoStr() {
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);
        System.out.println("libLoadCertInfoStr started");
        Pointer h = Pointer.NULL;
        String curCertInfo = "";
        try {
            NativeLibrary uChange = NativeLibrary.getInstance(CommonUtil.libList.get(CommonUtil.libList.size() - 1));
            Function testCallDll_Fn = uChange.getFunction("testCallDll_");
            curCertInfo = (String) testCallDll_Fn.invoke(String.class, new Object[]{h});
            loginfo(false, "libLoadCertInfoStr certCtx :" + curCertInfo);
        } catch (Throwable ec) {
            loginfo(false, "libLoadCertNcrypt err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            System.out.println("libLoadCertNcrypt ended");
            try {
                    String fName = "CertCloseStore";
                    Function f = crypt32.getFunction(fName);
                    f.invoke(new Object[]{h, 0});
            } finally {
                System.out.println("libLoadCertNcrypt clean up resources");
            }
        }

        return certInfo;
    }

    /**
     * Opens the NCrypt storage provider named by CertificateConstant._providerName and opens the
     * "My" store. It queries the provider's certificate property twice, then walks the store with
     * CertFindCertificateInStore using the same name rules as the other walkers. A non-zero result
     * from the provider open throws and ends as STATUS_500.
     */
    public static CertInfo libLoadCertJNcrypt() {
        String curUid = "";
        StringBuilder uNameSb = new StringBuilder("");
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);
        System.out.println("libLoadCertJNcrypt started");
        try {
            Pointer phProvider = Pointer.NULL;
            PointerByReference np = new PointerByReference();
            String fName = "NCryptOpenStorageProvider";
            Function f = ncrypt.getFunction(fName);
            // np.getPointer() is the address the provider handle is written to, and the flags
            // argument is passed as null. The result comes back as an Integer, with 0 meaning
            // success.
            int openProviderRes = (int) f.invoke(Integer.class, new Object[]{np.getPointer(), CertificateConstant._providerName, null});
            if (0 != openProviderRes) {
                throw new RuntimeException("Win32Exception");
            }
            phProvider = np.getValue();
            Pointer hCERT = Pointer.NULL;
            fName = "CertOpenSystemStoreA";
            f = crypt32.getFunction(fName);
            hCERT = (Pointer) f.invoke(Pointer.class, new Object[]{0, "My"});
            IntByReference pcbResult = new IntByReference(0);
            Function f_NCryptGetProperty = ncrypt.getFunction("NCryptGetProperty");
            // The first call passes a null buffer and size 0 so that pcbResult receives the
            // required size. Each call returns 0 on success, and only then does the code go on.
            int CertStoreGetPropsRes1 = (int) f_NCryptGetProperty.invoke(Integer.class, new Object[]{phProvider, CertificateConstant._ncryptCertificateProperty, null, 0, pcbResult, 0});
            if (0 == CertStoreGetPropsRes1) {
                int CertStoreGetPropsRes2 = (int) f_NCryptGetProperty.invoke(Integer.class, new Object[]{phProvider, CertificateConstant._ncryptCertificateProperty, hCERT, pcbResult, pcbResult, 0});
                if (0 == CertStoreGetPropsRes2) {
                    // Declared outside the try so that its finally can free whatever context the
                    // walk still holds.
                    Pointer currentCertContext = Pointer.NULL;
                    try {
                        // The outer loop stops when the store is exhausted. A break from the
                        // labelled inner loop lets the outer loop search again from the matched
                        // context.
                        while (true) {
                            currentCertContext = WinCapi.crypt32.CertFindCertificateInStore(hCERT, WinCapi.MY_ENCODING_TYPE, 0,
                                    WinCapi.CERT_FIND_SUBJECT_STR, "", currentCertContext);
                            if (currentCertContext == Pointer.NULL) {
                                break;
                            }
                            uNameSb = new StringBuilder("");
                            iterateCertCtx:
                            while (currentCertContext != Pointer.NULL) {

                                fName = "CertGetNameStringW";
                                f = crypt32.getFunction(fName);
                                char[] charArray = new char[256];
                                f.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                                uNameSb.setLength(0);
                                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                                curUid = getUid(uNameSb.toString());
                                certInfo.setNRIC_FIN_PASSPORT(curUid.toCharArray());

                                uNameSb.setLength(0);
                                charArray = new char[256];
                                f.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.getFlag(), 0, charArray, 256});
                                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.name() + ": " + uNameSb.toString());
                                if (CommonUtil.isEmpty(uNameSb.toString())) {
                                    uNameSb.setLength(0);
                                    charArray = new char[256];
                                    f.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                                            CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                                    uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                                    loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                                }
                                certInfo.setU_NAME(uNameSb.toString().toCharArray());

                                if (certInfo.getU_NAME().length > 0 && certInfo.getNRIC_FIN_PASSPORT().length > 0) {
                                    certInfo.setStatus(CommonConstant.STATUS_200);
                                    break iterateCertCtx;
                                }

                                currentCertContext = WinCapi.crypt32.CertFindCertificateInStore(hCERT, WinCapi.MY_ENCODING_TYPE, 0,
                                        WinCapi.CERT_FIND_SUBJECT_STR, "", currentCertContext);
                                loginfo(false, "hCertCntxt :" + currentCertContext);
                            }
                            // Ends the outer loop once the inner search runs out. After a match
                            // the context is non-null, so this test does not stop it.
                            if (currentCertContext == Pointer.NULL) {
                                break;
                            }
                        }
                    } finally {
                        try {
                            // Runs on every exit from the walk, including an exception. A null
                            // context means the API has already released the last one.
                            if (currentCertContext != Pointer.NULL) {
                                WinCapi.crypt32.CertFreeCertificateContext(currentCertContext);
                            }
                        } finally {
                            loginfo(false, "libLoadCert CertFreeCertificateContext");
                        }
                    }
                }
            }
            // Reached only when nothing was thrown earlier. This try has a finally but no catch,
            // so an exception from CertCloseStore is caught below as STATUS_500.
            try {
                fName = "CertCloseStore";
                f = crypt32.getFunction(fName);
                f.invoke(new Object[]{hCERT, 0});
            } finally {
                loginfo(false, "libLoadCert CertCloseStore");
            }
        } catch (Throwable ec) {
            loginfo(false, "libLoadCertJNcrypt err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            System.out.println("libLoadCertJNcrypt ended");
            // The inserted-card count is read after every outcome. A count of 0 clears both fields
            // and sets STATUS_204, replacing either a match or STATUS_500.
            int sizeSC = SmartCard.insertedSmartCardSize();
            if (0 == sizeSC) {
                certInfo.setNRIC_FIN_PASSPORT(null);
                certInfo.setU_NAME(null);
                certInfo.setStatus(CommonConstant.STATUS_204);
            }
        }

        return certInfo;
    }

    /**
     * Walks the store named by CertStoreType.MY with CertEnumCertificatesInStore and stops at the
     * first certificate that yields both a UID and a user name. For each certificate it also asks
     * the helper's getCertInfoTime for a validity string, which is only logged. As in
     * libLoadCertJNcrypt, finally clears both fields and sets STATUS_204 when no smart card is
     * reported inserted.
     */
    public static CertInfo libLoadCert() {
        String curUid = "";
        StringBuilder uNameSb = new StringBuilder("");
        CertInfo certInfo = new CertInfo();
        certInfo.setStatus(CommonConstant.STATUS_200);
        System.out.println("libLoadCert started");
        try {
            String fName = "CertOpenSystemStoreA";
            Function f = crypt32.getFunction(fName);
            // The enum constant's name is the store name passed to the API, so renaming MY changes
            // which store opens.
            Pointer hCERT = (Pointer) f.invoke(Pointer.class, new Object[]{0, CertificateConstant.CertStoreType.MY.name()});
            Pointer currentCertContext = Pointer.NULL;
            fName = "CertEnumCertificatesInStore";
            Function certEnumCertificatesInStore = crypt32.getFunction(fName);
            // Enumeration starts from a null previous context and returns null for an empty store,
            // which skips the loop.
            currentCertContext = (Pointer) certEnumCertificatesInStore.invoke(Pointer.class, new Object[]{hCERT, currentCertContext});
            while (currentCertContext != Pointer.NULL) {

                fName = "CertGetNameStringW";
                Function CertGetNameStringW = crypt32.getFunction(fName);
                char[] charArray = new char[256];
                CertGetNameStringW.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.setLength(0);
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_FRIENDLY_DISPLAY_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                curUid = getUid(uNameSb.toString());
                certInfo.setNRIC_FIN_PASSPORT(curUid.toCharArray());

                uNameSb.setLength(0);
                charArray = new char[256];
                CertGetNameStringW.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                        CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.getFlag(), 0, charArray, 256});
                uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_SEARCH_ALL_NAMES_FLAG.name() + ": " + uNameSb.toString());
                if (CommonUtil.isEmpty(uNameSb.toString())) {
                    uNameSb.setLength(0);
                    charArray = new char[256];
                    CertGetNameStringW.invoke(new Object[]{currentCertContext, CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.ordinal(),
                            CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.getFlag(), 0, charArray, 256});
                    uNameSb.append(CommonUtil.deleteWhitespace(new String(charArray)).trim());
                    loginfo(false, "certinfo " + CertificateConstant.CertGetNameStringWDwType.CERT_NAME_DNS_TYPE.name() + " | " + CertificateConstant.CertGetNameStringWDwFlag.CERT_NAME_ISSUER_FLAG.name() + ": " + uNameSb.toString());
                }
                certInfo.setU_NAME(uNameSb.toString().toCharArray());

                NativeLibrary uChange = NativeLibrary.getInstance(CommonUtil.libList.get(CommonUtil.libList.size() - 1));
                Function getCertInfoTimeFn = uChange.getFunction("getCertInfoTime");
                String timeNotBeforeNotAfter = (String) getCertInfoTimeFn.invoke(String.class, new Object[]{currentCertContext});
                loginfo(false, "loadNative_ timeNotBeforeNotAfter :" + timeNotBeforeNotAfter);

                // The next context is fetched before the stop check. Enumeration frees the
                // previous context, so the break leaves the following context, or null, in hand,
                // which is freed before the store is closed.
                currentCertContext = (Pointer) certEnumCertificatesInStore.invoke(Pointer.class, new Object[]{hCERT, currentCertContext});

                if (certInfo.getU_NAME().length > 0 && certInfo.getNRIC_FIN_PASSPORT().length > 0) {
                    certInfo.setStatus(CommonConstant.STATUS_200);
                    break;
                }
            }
            // After a full walk the context is null and nothing is freed. After a match it is the
            // next context, or null if the match was the last certificate.
            if (currentCertContext != Pointer.NULL) {
                WinCapi.crypt32.CertFreeCertificateContext(currentCertContext);
            }
            fName = "CertCloseStore";
            f = crypt32.getFunction(fName);
            f.invoke(new Object[]{hCERT, 0});

        } catch (Throwable ec) {
            loginfo(false, "libLoadCert err:" + ec);
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Err: " + ec.getMessage());
        } finally {
            System.out.println("libLoadCert ended");
            int sizeSC = SmartCard.insertedSmartCardSize();
            if (0 == sizeSC) {
                certInfo.setNRIC_FIN_PASSPORT(null);
                certInfo.setU_NAME(null);
                certInfo.setStatus(CommonConstant.STATUS_204);
            }
        }

        return certInfo;
    }

    /**
     * Runs three lookups one after another and ignores their results. Output comes only from the
     * prints and, when logSwitch is not "0", from loginfo.
     */
    public static void main(String[] args) throws Throwable {
        SmartCard1.libLoadCertInfoStr();
        SmartCard1.libLoadCert();
        SmartCard1.libLoadCertNcrypt();
    }
}
