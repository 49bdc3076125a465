/*
 * Exposes string getters implemented in native code, loading the iMapNative library when the class
 * is first initialized.
 */
package tw.melmemex.map.data;

class N_String {
  static {
    // Runs in the static initializer, so the library is loaded before any native method here can
    // be called.
    System.loadLibrary("iMapNative");
  }

  public static native String getBeacons();
  public static native String getBuildingsByLang();
  public static native String getExhibitorCategoriesByLang();
  public static native String getExhibitorsByLang();
  public static native String getFacilitiesByLang();
  public static native String getFloorsByLang();
  public static native String getProjectVer();
  public static native String getSupportedDataLanguages();
}
