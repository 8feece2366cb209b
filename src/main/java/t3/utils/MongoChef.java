package t3.utils;

/**
 * Program-wide facts about the application.
 */
public class MongoChef {

    /**
     * The application's name as shown to the user, e.g. in the window title and messages.
     */
    public static String getAppName() {
        return "Data Manager";
    }
}
