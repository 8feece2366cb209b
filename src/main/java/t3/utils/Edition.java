package t3.utils;

/**
 * The edition this build of the program is. Pro and Enterprise features stay closed unless the
 * build is of that edition; this build is the core edition.
 */
public class Edition {

    private static final String CORE = "core";
    private static final String PRO = "pro";
    private static final String ENTERPRISE = "enterprise";

    /** Fixed when the program is built; there is no way to change it at run time. */
    private static final String BUILD_EDITION = CORE;

    public static boolean isPro() {
        return PRO.equals(BUILD_EDITION);
    }

    public static boolean isEnterprise() {
        return ENTERPRISE.equals(BUILD_EDITION);
    }
}
