package authentication;

public class Constants {

    public static final String USER = "auth.USER";

    /**
     * Atribut relace sloužící k uložení jména přesměrovaného dotazu
     */
    public static String REDIRECT = "auth.REDIRECT";

    /**
     * Atribut kontextu aplikace, sloužící k udržení instance správce uživatelů
     */
    public static String USERMANAGER = "auth.USERMANAGER";

    public static String LOGINFORM = "auth.LOGINFORM";

    public static String ERRORPAGE = "auth.ERRORPAGE";

    // atribut pro login method
    public static String AUTHMETHOD = "auth.AUTHMETHOD";
}
