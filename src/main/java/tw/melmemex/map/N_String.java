/*
 * Exposes strings that come from the native library loaded in the static block. PerfectMap uses
 * several of them as String.format patterns for file paths and for the version URL.
 */
package tw.melmemex.map;

class N_String {

    public native static String getProjectVer();


    // Directory
    public native static String getRootDir();


    // JsonUrl
    public native static String getJasonUrl();


    public native static String getMapXML();
    public native static String getMapSQL();


    public native static String getRootSQL();


    public native static String getFloorById();
    public native static String getBuildingURLById();
    public native static String getSupportedMapLanguages();


    static {
        System.loadLibrary("iMapNative");
    }
}
