package t3.utils;

/**
 * Program-wide facts about the application.
 */
public class MongoChef {

    /**
     * The application's name as shown to the user, e.g. in the window title and messages. It is
     * the name of this class.
     */
    public static String getAppName() {
        return MongoChef.class.getSimpleName();
    }
}
