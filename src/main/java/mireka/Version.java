package mireka;

/**
 * Provides the version identifier of the application
 */
public class Version {
    static private String cachedVersion;

    /**
     * @return the version identifier
     */
    public static String getVersion() {
        // The lock makes the lazy write visible to every thread that calls this. The value is
        // always "3.1".
        synchronized (Version.class) {
            if (cachedVersion == null) {
                try {
                    cachedVersion = "3.1";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return cachedVersion;
        }
    }
}
