/*
 * String and enum constants for certificate lookup: the SAN marker text, keystore type and
 * provider names, certificate store names, name-string types and flags, error codes and labelled
 * field keys. SmartCard uses EMAIL_EXTENSION to choose a certificate and split its SAN, and
 * KEYSTORE_TYPE.Windows_MY to open the keystore.
 */
package smart.card.constant;

public class CertificateConstant {
    
    public static final String CONSTANT_SAN = "Subject Alternative Name";

    /**
     * Matched as a plain substring of the concatenated SAN values and used as the end of the user
     * name, so the leading "@" is part of the match.
     */
    public static final String EMAIL_EXTENSION = "@corp-mail.example";
    
    public static final String _providerName = "Microsoft Base Smart Card Crypto Provider";
    public static final String _ncryptCertificateProperty = "SmartCardUserCertStore";
    public static final char LibraryKeySeparator = '|';

    /**
     * Codes are kept as long; the setter changes the shared constant for the whole JVM, since each
     * enum constant exists once.
     */
    public enum ErrorCode {

        Success(0),
        BadSignature(-2146893818),
        NotFound(-2146893807),
        KeyDoesNotExist(-2146893802),
        BufferTooSmall(-2146893784),
        NoMoreItems(-2146893782);
        
        long code;
        
        ErrorCode(long code){
            this.code = code;
        }
        public long getCode() {
            return code;
        }
        public void setCode(long code) {
            this.code = code;
        }
    }
    
    
    public enum KEYSTORE_PROVIDER {
        
        SMART_CARD("Microsoft Base Smart Card Crypto Provider");
        
        String name;
        
        KEYSTORE_PROVIDER(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
        
    }

    /**
     * getName supplies the type string for KeyStore.getInstance, so renaming a constant keeps the
     * same store, while changing its string opens a different store or none.
     */
    public enum KEYSTORE_TYPE {

        PKCS11("PKCS11"),
        BKS("BKS"),
        Windows_MY("Windows-MY"),
        KeychainStore("KeychainStore"),
        Windows_ROOT("Windows-ROOT");

        String name;
        
        KEYSTORE_TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Like the other setters here, this mutates the single shared enum instance for every
         * caller.
         */
        public void setName(String name) {
            this.name = name;
        }

    }
    
    public enum CertStoreType {
        CA("CA", "Certification authority certificates"),
        MY("MY", "A certificate store that holds certificates with associated private keys"),
        ROOT("ROOT", "Root certificates"),
        SPC("SPC", "Software Publisher Certificate.");

        String name;
        String description;

        CertStoreType(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Only ordinal position tells these apart: NONE takes 0 and CERT_NAME_EMAIL_TYPE 1, so
     * inserting or reordering shifts every later ordinal.
     */
    public enum CertGetNameStringWDwType {
        NONE, CERT_NAME_EMAIL_TYPE, CERT_NAME_RDN_TYPE, CERT_NAME_ATTR_TYPE, CERT_NAME_SIMPLE_DISPLAY_TYPE,
        CERT_NAME_FRIENDLY_DISPLAY_TYPE, CERT_NAME_DNS_TYPE, CERT_NAME_URL_TYPE, CERT_NAME_UPN_TYPE;
    }

    /**
     * Flag values can be OR-ed together through getFlag, e.g. ISSUER (1) | SEARCH_ALL_NAMES (2)
     * gives 3.
     */
    public enum CertGetNameStringWDwFlag {

        CERT_NAME_ISSUER_FLAG(1), CERT_NAME_DISABLE_IE4_UTF8_FLAG(0x00010000),
        CERT_NAME_SEARCH_ALL_NAMES_FLAG(2), CERT_NAME_STR_ENABLE_PUNYCODE_FLAG(0x00200000);

        int flag;

        CertGetNameStringWDwFlag(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

    /**
     * Each key is its name followed by "->", e.g. uId gives "uId->"; description states which
     * field that key marks.
     */
    public enum LibraryKey {

        uId("uId", "uId->", "The field which contains uid like NRIC"),
        uName("uName", "uName->", "The field which contains user name"),
        san("san", "san->", "The field which contains Subject Alternative Name"),
        notB4AndNotAfter("notB4AndNotAfter", "notB4AndNotAfter->",
                "The field which contains NotBefore & NotAfter date string");
        
        private String name;
        private String key;
        private String description;

        LibraryKey(String name, String key, String description) {
            this.name = name;
            this.key = key;
            this.description = description;
        }
        
        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }
    }
}
