/*
 * Reads the current user's "Windows-MY" certificate store through the JDK KeyStore. From the first
 * currently valid certificate whose subject alternative names contain EMAIL_EXTENSION, it takes a
 * nine-character ID from the subject DN and a user name from the SAN text, and returns both with a
 * status in a CertInfo. GetCertificates feeds RetrieveIdFromSmartCard, which uses parseSAN both to
 * pick the certificate and to cut out the name. Separately, javax.smartcardio helpers log each
 * card reader and count the readers holding a card, while JNA interfaces declare bindings to
 * advapi32 and crypt32 exports.
 */
package smart.card;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import smart.card.constant.CertificateConstant;
import smart.card.constant.CommonConstant;
import smart.card.entity.CertInfo;
import smart.card.util.CommonUtil;

public class SmartCard {
    
    static {
        // Runs once when the class initializes, so the property must be set at JVM start (e.g.
        // -DlogSwitch=1); without it the switch is "0".
        CommonUtil.logSwitch = System.getProperty("logSwitch", "0");
    }

    /**
     * JNA binding: each method resolves by name to the advapi32 export of the same name, and Java
     * long parameters are passed as 64-bit values.
     */
    public interface NativeMethods extends Library {

        /**
         * Loaded when the interface is first initialized; Native.load throws if advapi32 cannot be
         * found, as on systems other than Windows.
         */
        static NativeMethods advapi32 = Native.load("advapi32", NativeMethods.class);

        // providers
        long PROV_RSA_FULL = 1l;

        long CRYPT_VERIFYCONTEXT = 0xF0000000;
        
        long PP_USER_CERTSTORE=42L;
                
        boolean CryptAcquireContextA(Pointer phProv, String pszContainer, String pszProvider, long dwProvType, long dwFlags);
        
        boolean CryptGetProvParam(Pointer hProv, long dwParam, byte[] pbData, LongByReference pdwDataLen, long dwFlags);

        boolean CryptGetProvParam(long hProv, long dwParam, StringBuilder pbData, long pdwDataLen, long dwFlags);

        boolean CryptGetProvParam(long hProv, long dwParam, Pointer pbData, LongByReference pdwDataLen, long dwFlags);

        boolean CryptReleaseContext(Pointer hProv, long dwFlags);
    }

    public interface WinCapi extends Library {
        
        /**
         * Same loading rule as advapi32 above, resolving each method to the crypt32 export of the
         * same name.
         */
        static WinCapi crypt32 = Native.load("crypt32", WinCapi.class);
        
        long PKCS_7_ASN_ENCODING = 0x00010000;
        long X509_ASN_ENCODING = 0x00000001;
        
        // (CERT_COMPARE_NAME_STR_W << CERT_COMPARE_SHIFT) | CERT_INFO_SUBJECT_FLAG
        long CERT_FIND_SUBJECT_STR = 524295L;
        long CERT_NAME_SEARCH_ALL_NAMES_FLAG = 2;
        /**
         * 0x00010000 | 0x00000001 gives 0x00010001, so both encodings are accepted together.
         */
        long MY_ENCODING_TYPE = PKCS_7_ASN_ENCODING | X509_ASN_ENCODING;
        
        int CERT_COMPARE_ANY = 0;
        int CERT_COMPARE_SHA1_HASH = 1;
        int CERT_INFO_SUBJECT_FLAG = 7;
        int CERT_COMPARE_NAME_STR_W = 8;
        int CERT_COMPARE_SHIFT = 16;
        /**
         * 1 << 16 gives 65536; CERT_FIND_ANY below is 0 << 16, which is 0.
         */
        int CERT_FIND_SHA1_HASH = (CERT_COMPARE_SHA1_HASH << CERT_COMPARE_SHIFT);
        int CERT_FIND_ANY = (CERT_COMPARE_ANY << CERT_COMPARE_SHIFT);
        
        Pointer CertOpenSystemStore(Pointer hProv, String storeName);
        
        boolean CertCloseStore(Pointer hCertStore, long dwFlags);
        
        long CertFindCertificateInStore(long hCertStore, long dwCertEncodingType, long dwFindFlags, long dwFindType,
                long pvFindPara, long pPrevCertContext);
        
        boolean CertFreeCertificateContext(Pointer pCertContext); 
    }
    
    /**
     * Each SAN entry is a two-item list of an Integer type and a value. Only String values such as
     * email or DNS names are appended, and byte-array values are skipped. Values are joined with
     * no separator, so entries "a=b" and "x.y" give "a=bx.y". A certificate without SANs, or any
     * exception (a null cert included), yields an empty string.
     */
    public static String parseSAN(X509Certificate cert) {
        StringBuilder SANStr = new StringBuilder("");
        try {
            Collection<List<?>> SANList = cert.getSubjectAlternativeNames();
            if(null != SANList && !SANList.isEmpty()) {
                for(List<?> subjectAlternativeName : SANList) {
                    Iterator<?> iterator = subjectAlternativeName.iterator();
                    while(iterator.hasNext()) {
                        Object next = iterator.next();
                        if(next instanceof String) {
                            SANStr.append((String)next);
                        }
                    }
                }
            }
        }catch(Exception e) {
            CommonUtil.loginfo(false, "parseSAN err:"+e);
        }
        return SANStr.toString();
    }
    
    
    /**
     * Returns every certificate under the Windows-MY aliases and logs details of each. On any
     * exception, such as a missing store type off Windows or an alias with no certificate (cert is
     * null and the logging throws), enumeration stops and the certificates gathered so far are
     * returned.
     */
    public static List<X509Certificate> GetCertificates() {
        List<X509Certificate> storeList = new LinkedList<X509Certificate>();
        try {
            KeyStore ks = KeyStore.getInstance(CertificateConstant.KEYSTORE_TYPE.Windows_MY.getName());
            // Windows-MY needs no stream or password, but load must run before aliases(), which
            // otherwise throws KeyStoreException.
            ks.load(null, null);
            Enumeration<String> al = ks.aliases();
            while (al.hasMoreElements()) {
                String alias = al.nextElement();
                Provider provider = ks.getProvider();
                Set<Provider.Service> services = provider.getServices();
                CommonUtil.loginfo(false, "Cert provider services :"+services);
                CommonUtil.loginfo(false, "Cert provider :"+provider.getName());
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                
                // The alias comes from aliases(), so this check passes unless the store changed in
                // between; the add below runs either way.
                if(ks.containsAlias(alias)) {
                   CommonUtil.loginfo(false, "Cert Alias :"+alias);
                   CommonUtil.loginfo(false, "Cert Subject:"+cert.getSubjectDN().toString());
                   CommonUtil.loginfo(false, "Cert Type:"+cert.getType() );
                   CommonUtil.loginfo(false, "Cert getNotAfter:"+cert.getNotAfter());
                   CommonUtil.loginfo(false, "Cert getNotBefore:"+cert.getNotBefore() );
                   CommonUtil.loginfo(false, "Cert getNotBefore:"+cert.getNotBefore() );
                   CommonUtil.loginfo(false, "Cert getPublicKey:"+cert.getPublicKey().toString());
                   CommonUtil.loginfo(false, "Cert SubjectAltName next:"+parseSAN(cert));
                }
                storeList.add(cert);
            }
            
        }catch(Exception e) {
            CommonUtil.loginfo(false, "listKeyStore err:"+e);
        }
        
        return storeList;
    }

    
    /**
     * Runs the ID lookup and then logs the card readers; both methods catch their own exceptions.
     */
    public static void main(String[] args) throws Throwable {
        
        CertInfo certInfo = RetrieveIdFromSmartCard();
        CommonUtil.loginfo(false, "certInfo:"+certInfo);
        
        loadTerminalSmartCardIo();
        
    }
    

    /**
     * Connects to each terminal with any protocol ("*") only to log it, then disconnects the Card.
     */
    public static void loadTerminalSmartCardIo() {
        
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            CommonUtil.loginfo(false, "loadTerminalSmartCardIo  terminals size: "+terminals.size());
            // connect throws CardException when a reader holds no card; the outer catch then ends
            // the loop, so later readers are not logged.
            for (CardTerminal terminal : terminals) {
                CommonUtil.loginfo(false, "loadTerminalSmartCardIo terminal["+terminal.getName()+"]: "+terminal);
                // Get the ATR
                Card card = terminal.connect("*");
                CommonUtil.loginfo(false, "loadTerminalSmartCardIo card["+card.getProtocol()+"]: "+card);
                // false disconnects without resetting the card.
                card.disconnect(false);
            }
        }catch(Exception ec) {
            CommonUtil.loginfo(true, "loadTerminalSmartCardIo err: "+ec);
        }
        
    }
    
    /**
     * Returns the number of terminals with a card present, and 0 on any error.
     */
    public static int insertedSmartCardSize() {
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            // Only readers reporting CARD_PRESENT are listed; the log lines carry the
            // loadTerminalSmartCardIo label, so they look the same as that method's lines in the
            // log.
            List<CardTerminal> terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
            CommonUtil.loginfo(false, "loadTerminalSmartCardIo  terminals size: "+terminals.size());
            return terminals.size();
        }catch(Exception ec) {
            CommonUtil.loginfo(true, "loadTerminalSmartCardIo err: "+ec);
        }
        return 0;
    }

    /*
     * Takes the ID from the first currently valid certificate whose SAN contains the email extension.
     */
    public static CertInfo RetrieveIdFromSmartCard() {

        CertInfo certInfo = new CertInfo();
        // Status starts at 200 and stays 200 when certificates exist but none match, with msg left
        // unset.
        certInfo.setStatus(CommonConstant.STATUS_200);
        
        try {
            List<X509Certificate> lCert = GetCertificates();
            CommonUtil.loginfo(false, "Certificates found: " + lCert.size());
            
            // With no certificates the status becomes 204 and the loop below does nothing.
            if(0 == lCert.size()) {
                certInfo.setStatus(CommonConstant.STATUS_204);
            }

            Date now = new Date();
            for (X509Certificate cert : lCert) {

                // Strict bounds: the certificate must start before now and end after it, so one
                // whose bound equals the current millisecond is skipped.
                if (cert.getNotBefore().compareTo(now) < 0 && cert.getNotAfter().compareTo(now) > 0) {
                    
                    String[] splitSubject = null;
                    
                    try {

                        String subjectAltNameResult = parseSAN(cert);
                        // The SAN text only has to contain EMAIL_EXTENSION somewhere; this match
                        // alone chooses the certificate and ends the loop, even if no ID is found.
                        if(!CommonUtil.isEmpty(subjectAltNameResult) && subjectAltNameResult.indexOf(CertificateConstant.EMAIL_EXTENSION) > -1) {
                            // Splits on every "=", so element 1 is the text between the first and
                            // second "=". For "CN=X12345678Z, OU=Staff" that is "X12345678Z, OU",
                            // whose first 9 characters "X12345678" become the ID; shorter text
                            // leaves the ID unset.
                            splitSubject = cert.getSubjectDN().getName().split("=");
                            if (splitSubject.length > 1 && splitSubject[1].length() >= 9) {
                                certInfo.setNRIC_FIN_PASSPORT(splitSubject[1].substring(0, 9).toCharArray());
                                certInfo.setIsac_card_valid_from(cert.getNotBefore().toString());
                                certInfo.setIsac_card_valid_to(cert.getNotAfter().toString());
                                certInfo.setStatus(CommonConstant.STATUS_200);
                                certInfo.setMsg("");
                            }    
                            // The name is the text between the first and second "=" of the SAN
                            // text before EMAIL_EXTENSION: "uid=user1@corp-mail.example" gives
                            // "uid=user1", then "user1". Earlier SAN values are concatenated in
                            // front, and with no "=" U_NAME stays unset.
                            String[] arrUname = subjectAltNameResult.substring(0, subjectAltNameResult.indexOf(CertificateConstant.EMAIL_EXTENSION)).split("=");
                            if(arrUname.length > 1) {
                                certInfo.setU_NAME(arrUname[1].toCharArray());
                            }
                            splitSubject = null;
                            break;
                        }
                        
                    } catch (Exception ec) {
                        // A failure on one certificate sets 500 and the loop moves on; a later
                        // certificate that yields an ID resets the status to 200 and clears msg.
                        certInfo.setStatus(CommonConstant.STATUS_500);
                        certInfo.setMsg("Error parsing certificate : " + ec.getMessage());
                        CommonUtil.loginfo(true, "Error parsing certificate : " + ec);
                    } finally {
                        splitSubject = null;
                    }

                }

            }
        } catch (Throwable e) {
            // Catches Throwable, so Errors also become a 500 result instead of propagating to the
            // caller.
            certInfo.setStatus(CommonConstant.STATUS_500);
            certInfo.setMsg("Error parsing certificate : " + e.getMessage());
            CommonUtil.loginfo(true, "Error getting certificate : " + e);
        }
        
        return certInfo;
    }

    
}
