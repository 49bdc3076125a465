package tw.melmemex.map;

import androidx.annotation.NonNull;

/**
 * Receives the result of map setup as a non-null Response.
 */
interface P_Listener$SetupMapCallBack {

    void setupMapCallBack(@NonNull Response response);
}
