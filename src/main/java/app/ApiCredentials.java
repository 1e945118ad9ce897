package app;

/**
 * The password of the news API's user, sent with Basic auth.
 */
public class ApiCredentials {

    public static final char[] PASSWORD = "YOUR_API_PASSWORD".toCharArray();
}
