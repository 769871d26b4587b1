package miui.os;

/**
 * Stand-in for the vendor platform's build information, which is not available off the device.
 * This build is taken as a domestic one; a run may set the flag to try the other branch.
 */
public class Build {
    public static boolean IS_INTERNATIONAL_BUILD = false;
}
