/*
 * Integer request codes passed to ApiClient.sendAsync and returned in onResult so listeners can
 * tell responses apart; the fourteen constants get distinct values 0 to 13.
 */
package app.api;

public class ResponseCodes {
    /**
     * Static initializers run in declaration order, so each constant is one more than the constant
     * above it.
     */
    private static int nextCode = 0;

    /**
     * Values follow declaration order: EXAMPLE_LIST_REQUEST is 0, REFRESH_TOKEN 5,
     * UPDATE_USER_INFO 13. Inserting or moving a field renumbers every later one.
     */
    public static final int EXAMPLE_LIST_REQUEST = nextCode++;
    public static final int LOGIN = nextCode++;
    public static final int GET_HISTORY = nextCode++;
    public static final int RATING = nextCode++;
    public static final int RATING_REQUEST = nextCode++;
    public static final int REFRESH_TOKEN = nextCode++;
    public static final int ADD_HISTORY_REQUEST = nextCode++;
    public static final int MINUS_SCORE = nextCode++;
    public static final int FULL_INFO = nextCode++;
    public static final int SEE_ADS = nextCode++;
    public static final int ADD_OR_UPDATE_QUESTION = nextCode++;
    public static final int VALIDATE_LOGIN = nextCode++;
    public static final int REGISTRATION = nextCode++;
    public static final int UPDATE_USER_INFO = nextCode++;
}
