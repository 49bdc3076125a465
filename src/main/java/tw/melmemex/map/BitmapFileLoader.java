/*
 * Loads a bitmap from a file path made by joining a fixed base path to a relative path, using one
 * shared set of decode options for every load.
 */
package tw.melmemex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import tw.melmemex.utils.BitmapLoader;

class BitmapFileLoader implements BitmapLoader {

    /**
     * RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves memory, but it
     * drops alpha.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options() ;
    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565 ;
    }

    private String basePath = "";

    /**
     * Instantiates a BitmapFileLoader data source with a base path of {@code basePath}.
     * @param basePath Base path of files
     */
    public BitmapFileLoader(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public Bitmap loadBitmap(Context context, String filePath) {
        try {
            // The two parts are joined with no separator between them: base "/maps/" with "f.png"
            // gives "/maps/f.png", but base "/maps" gives "/mapsf.png". Any failure, out-of-memory
            // included, returns null.
            return BitmapFactory.decodeFile((new File(this.basePath + filePath)).getAbsolutePath(),
                    decodeOptions);
        }
        catch (OutOfMemoryError | Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


}
