/*
 * Each instance supplies the bitmap for one tile to ImageCache. When the owner is in PDF mode, the
 * instance renders its slice of the first PDF page at the tile's scale; otherwise it loads the
 * bitmap through the owner's tile loader using its path key.
 */
package tw.melmemex.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;

import tw.melmemex.utils.ImageCache;

// tile圖片提供者
class TileRenderer implements ImageCache.BitmapProvider {
    final String path; // key
    final ViewportBounds tile; // 區塊物件
    final TileLayerView owner; // 上層容器

    // 構造器
    TileRenderer(TileLayerView owner, ViewportBounds tile, String path) {
        // set extra value
        this.owner = owner;
        this.tile = tile;
        this.path = path;
    }

    // function for imageCache class call get bitmap
    @Override
    public Bitmap provide() {
        if(owner.isPdfEnabled()) {
            // The first page is opened once and kept on the owner, so all tiles share it.
            if(owner.currentPage == null) {
                owner.currentPage = owner.pdfRenderer.openPage(0);
            }

            // This is the whole page's size at the tile's scale; for example, a 2000x1000 map at
            // scale 0.5 gives 1000x500.
            int width = (int) (owner.mapView.getMapWidth() * tile.scale);
            int height = (int) (owner.mapView.getMapHeight() * tile.scale);

            float scaleX = (float) width / owner.currentPage.getWidth();
            float scaleY = (float) height / owner.currentPage.getHeight();

            // Tiles are TILE_SIZE px; gridPos[0] is the row and gridPos[1] the column.
            int left = tile.gridPos[1] * owner.TILE_SIZE;
            int top = tile.gridPos[0] * owner.TILE_SIZE;

            // Tiles on the right or bottom edge are cut to what remains. If TILE_SIZE were 256, a
            // 1000 px width at column 3 would start at 768 and be 232 wide. A tile starting past
            // the edge gets no bitmap.
            int renderWidth = Math.min(width, left + owner.TILE_SIZE) - left;
            int renderHeight = Math.min(height, top + owner.TILE_SIZE) - top;

            if (renderWidth > 0 && renderHeight > 0) {

                Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);

                Matrix matrix = new Matrix();
                // Scales the page to its full rendered size, then shifts it so that this tile's
                // top-left corner lands at the bitmap origin.
                matrix.postScale(scaleX, scaleY);
                matrix.postTranslate(-left, -top);

                owner.currentPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                return bitmap;
            } else
                return null;
        } else {
            // 從bitmapLoader依key載入圖片
            return owner.tileLoader.loadBitmap(owner.getContext(), this.path);
        }
    }
}
