/*
 * Holds the identity fields and validity window of a card certificate, plus a message and a status
 * string, in a mutable bean filled through the all-args constructor or the setters. The two
 * identity fields are char arrays that are stored and returned by reference, so a caller that
 * changes or clears such an array changes this object too.
 */
package smart.card.entity;

import java.util.Arrays;

public class CertInfo {
    private char[] NRIC_FIN_PASSPORT; // NRIC/FIN/Passport
    private char[] U_NAME; // Name of card user
    /**
     * The validity bounds are kept as plain strings; nothing here parses them or checks their
     * format.
     */
    private String Isac_card_valid_from;
    private String Isac_card_valid_to;
    private String msg;
    private String status;

    @Override
    public String toString() {
        // Arrays.toString prints each character of the two arrays as a bracketed, comma-separated
        // list, or null when an array is unset; string fields are wrapped in quotes.
        return "CertInfo{" +
                "NRIC_FIN_PASSPORT=" + Arrays.toString(NRIC_FIN_PASSPORT) +
                ", U_NAME=" + Arrays.toString(U_NAME) +
                ", Isac_card_valid_from='" + Isac_card_valid_from + '\'' +
                ", Isac_card_valid_to='" + Isac_card_valid_to + '\'' +
                ", msg='" + msg + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Leaves every field null until the setters run.
     */
    public CertInfo() {
    }

    public CertInfo(char[] NRIC_FIN_PASSPORT, char[] u_NAME, String isac_card_valid_from, String isac_card_valid_to, String msg, String status) {
        this.NRIC_FIN_PASSPORT = NRIC_FIN_PASSPORT;
        U_NAME = u_NAME;
        Isac_card_valid_from = isac_card_valid_from;
        Isac_card_valid_to = isac_card_valid_to;
        this.msg = msg;
        this.status = status;
    }

    public char[] getNRIC_FIN_PASSPORT() {
        return NRIC_FIN_PASSPORT;
    }

    public void setNRIC_FIN_PASSPORT(char[] NRIC_FIN_PASSPORT) {
        this.NRIC_FIN_PASSPORT = NRIC_FIN_PASSPORT;
    }

    public char[] getU_NAME() {
        return U_NAME;
    }

    public void setU_NAME(char[] u_NAME) {
        U_NAME = u_NAME;
    }

    public String getIsac_card_valid_from() {
        return Isac_card_valid_from;
    }

    public void setIsac_card_valid_from(String isac_card_valid_from) {
        Isac_card_valid_from = isac_card_valid_from;
    }

    public String getIsac_card_valid_to() {
        return Isac_card_valid_to;
    }

    public void setIsac_card_valid_to(String isac_card_valid_to) {
        Isac_card_valid_to = isac_card_valid_to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
