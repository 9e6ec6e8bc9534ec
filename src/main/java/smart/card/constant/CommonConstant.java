/*
 * Status codes as strings; RetrieveIdFromSmartCard stores them in its CertInfo result.
 */
package smart.card.constant;

public class CommonConstant {

    public static final String STATUS_500 = "500";
    public static final String STATUS_400 = "400";
    public static final String STATUS_200 = "200";
    public static final String STATUS_204 = "204";
    
}
