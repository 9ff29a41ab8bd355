package app.api;

public class ResponseCodes {
    private static int nextCode = 0;

    /**
     * Values follow declaration order: codeB is 0, codeRefreshToken 5, codeO 13. Inserting or
     * moving a field renumbers every later one.
     */
    public static final int codeB = nextCode++;
    public static final int codeC = nextCode++;
    public static final int codeD = nextCode++;
    public static final int codeE = nextCode++;
    public static final int codeF = nextCode++;
    public static final int codeRefreshToken = nextCode++;
    public static final int codeH = nextCode++;
    public static final int codeI = nextCode++;
    public static final int codeJ = nextCode++;
    public static final int codeK = nextCode++;
    public static final int codeL = nextCode++;
    public static final int codeM = nextCode++;
    public static final int codeN = nextCode++;
    public static final int codeO = nextCode++;
}
