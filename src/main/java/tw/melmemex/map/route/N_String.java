/*
 * Loads native library iMapNative on first use and exposes five static native methods returning
 * strings.
 */
package tw.melmemex.map.route;

class N_String {

    static {
        System.loadLibrary("iMapNative");
    }

    public static native String getMaxRowCol();

    public static native String getRoad();

    public static native String getExits();

    public static native String getElevators();

    public static native String getEscalators();

}
