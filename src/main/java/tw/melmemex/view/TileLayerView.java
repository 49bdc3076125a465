/*
 * Draws the map background as a grid of tile bitmaps loaded through an ImageCache. requestRedraw
 * triggers a debouncer whose onFire picks a power-of-two damping from the zoom, rebuilds the grid
 * when its size or damping changes, and selects on-screen tiles for loading. When a bitmap is
 * ready the view invalidates, and onDraw paints the cached bitmaps of the visible tiles. allTiles
 * is the lock for both tile lists. Optionally the first page of a bundled PDF is rendered as the
 * view background instead.
 */
package tw.melmemex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.utils.BitmapLoader;
import tw.melmemex.utils.Debouncer;
import tw.melmemex.utils.ImageCache;

/**
 * Draws the map background from sliced tile images.
 */
class TileLayerView extends View implements ImageCache.BitmapReadyListener, Debouncer.DebounceCallback {
  /**
   * onFire ignores its tag, so every trigger runs the full zoom, grid and visibility update.
   */
  private Debouncer redrawTask = new Debouncer("TAG_TILE", this, 300L);

  private final List<ViewportBounds> allTiles = new ArrayList<>();
  private final List<ViewportBounds> visibleTiles = new ArrayList<>();
  /**
   * Edge of one tile image in pixels; in map units a tile spans TILE_SIZE divided by the damping.
   */
  final int TILE_SIZE = 256;
  private int rowCount;
  private int colCount;
  private Paint paint;
  private float[] tmpPoint = new float[2];
  private Rect srcRect = new Rect();

  private ImageCache bitmapCache;
  /**
   * isTileVisible recomputes this only for the tile at row 0, column 0, which createTileGrid adds
   * first, so later tiles in the same pass use the fresh value.
   */
  private float visibleMargin;
  private MapTransform mapTransform;
  /**
   * Set to false here, so the constructor never opens a PDF and isPdfEnabled returns false.
   */
  private boolean usePdf = false;
  MapView mapView;
  BitmapLoader tileLoader;

  PdfRenderer.Page currentPage;
  PdfRenderer pdfRenderer;

  public TileLayerView(Context context, MapView mapView) {
    super(context);
    this.mapView = mapView;
    this.mapTransform = mapView.getMapTransform();
    this.bitmapCache = new ImageCache(ImageCache.maxMemoryKb() / 5);
    this.bitmapCache.setListener(this);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setFilterBitmap(true);
    paint.setDither(true);

    if (usePdf && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final File file = new File(context.getFilesDir(), "pdf_floor.pdf");
      if (!file.exists()) {
        try {
          // pdf will only be copied when it doesn't exist
          copyToFile(context.getAssets().open("pdf_floor.pdf"), file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      try {
        pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  final boolean isPdfEnabled() {
    // Needs both API level 21, where PdfRenderer exists, and a renderer that opened successfully.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pdfRenderer != null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Holding allTiles keeps drawing from iterating visibleTiles while updateVisibleTiles refills
    // it under the same lock.
    synchronized (allTiles) {
      for (ViewportBounds tile : visibleTiles) {
        String fileName = tileFileName(tile.scale, tile.gridPos[0], tile.gridPos[1]);
        // An uncached tile is skipped; onBitmapReady invalidates once the cache reports the bitmap
        // ready.
        Bitmap bitmap = bitmapCache.get(fileName);
        if (bitmap != null) {
          // The whole bitmap is stretched into the tile's bounds, so tile images of any pixel size
          // fill their cell.
          srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
          canvas.drawBitmap(bitmap, srcRect, tile.computeBounds(), paint);
        }
      }
    }
  }

  private void createTileGrid() {
    synchronized (allTiles) {
      // Example: offsetY 1000 at damping 0.5 gives ceil(500 / 256) = 2 rows; the min clamp below
      // trims the last row.
      int newRowCount = (int) Math.ceil(mapTransform.getOffsetY() * mapTransform.getDamping() / TILE_SIZE);
      int newColCount = (int) Math.ceil(mapTransform.getOffsetX() * mapTransform.getDamping() / TILE_SIZE);

      // The grid is rebuilt when the row or column count or the damping changes. Otherwise the
      // existing tiles are kept.
      if (this.rowCount != newRowCount || this.colCount != newColCount
          || (!allTiles.isEmpty() && allTiles.get(0).scale != mapTransform.getDamping())) {
        this.rowCount = newRowCount;
        this.colCount = newColCount;
        allTiles.clear();

        for (int row = 0; row < rowCount; row++) {
          for (int col = 0; col < colCount; col++) {
            ViewportBounds tile = new ViewportBounds(mapTransform.getDamping());
            // gridPos[0] is the row and gridPos[1] is the column.
            tile.gridPos[0] = row;
            tile.gridPos[1] = col;

            // Start corner in map units: column 3 at damping 0.5 starts at 3 * 256 / 0.5 = 1536.
            tile.startPoint[0] = col * TILE_SIZE / mapTransform.getDamping();
            tile.startPoint[1] = row * TILE_SIZE / mapTransform.getDamping();

            // Clamping to offsetX and offsetY makes edge tiles end at the map boundary rather than
            // a full tile beyond it.
            tile.endPoint[0] = Math.min(mapTransform.getOffsetX(), tile.startPoint[0] + TILE_SIZE / mapTransform.getDamping());
            tile.endPoint[1] = Math.min(mapTransform.getOffsetY(), tile.startPoint[1] + TILE_SIZE / mapTransform.getDamping());

            allTiles.add(tile);
          }
        }
      }
    }
  }

  private void updateVisibleTiles() {
    synchronized (allTiles) {
      visibleTiles.clear();
      for (ViewportBounds tile : allTiles) {
        if (isTileVisible(tile)) {
          visibleTiles.add(tile);
          String fileName = tileFileName(tile.scale, tile.gridPos[0], tile.gridPos[1]);
          // The file name is the cache key that onDraw looks up for this tile.
          tile.visible = true;
          bitmapCache.load(fileName, new TileRenderer(this, tile, fileName));
        } else {
          tile.visible = false;
        }
      }
    }
  }

  private void updateZoomScale() {
    // Halving the density makes density 2 the baseline: density 2 and zoom 1 give a zoom
    // percentage of 100.
    float dpi = (getResources().getDisplayMetrics().density) / 2.0f;
    int zoom = (int) (mapTransform.getZoom() * 100.0f / dpi);

    // Power stays 0 for percentages from 75 to 150, rises by one per doubling above 150 and falls
    // by one per halving below 75. Example: 400 passes 150 and 300 before stopping at 600, giving
    // power 2 and scale 4; 30 gives power -2 and scale 0.25.
    int power = 0;
    if (zoom > 150) {
      float index = 150.0f;
      while (zoom > index) {
        index *= 2.0f;
        power++;
      }
    } else if (zoom < 75) {
      float index = 75.0f;
      while (zoom < index) {
        index /= 2.0f;
        power--;
      }
    }

    float scale = (float) Math.pow(2.0f, power);

    if (!isPdfEnabled()) {
      // Without a PDF the damping is clamped to 0.25 through 1, so a scale of 4 becomes 1 and tile
      // names use only the prefixes 250, 500 and 1000.
      scale = Math.max(0.25f, Math.min(1.0f, scale));
    }

    mapTransform.setDamping(scale);
  }

  protected void requestRedraw() {
    redrawTask.trigger();
  }

  @Override
  public void onBitmapReady(String fileName, Bitmap bitmap) {
    if (bitmap != null) {
      postInvalidate();
    }
  }

  @Override
  public void onFire(String tag) {
    // Order matters: the grid is built from the damping just set, and visibility is tested against
    // that new grid.
    updateZoomScale();
    createTileGrid();
    updateVisibleTiles();
  }


  private String tileFileName(float scale, int row, int col) {
    // Column comes before row in the name: damping 0.5, row 1, column 3 gives 500_3_1.png.
    return String.format(Locale.US, "%d_%d_%d.png", (int) (1000 * scale), col, row);
  }

  private boolean isTileVisible(ViewportBounds tile) {
    boolean visible = false;
    MapView holder = (MapView) getParent();

    // Tiles built for a different damping count as invisible.
    if (tile.scale == mapTransform.getDamping()) {
      tmpPoint[0] = tile.computeBounds().centerX();
      tmpPoint[1] = tile.computeBounds().centerY();
      holder.toScreenPoints(tmpPoint);

      float tileX = tmpPoint[0];
      float tileY = tmpPoint[1];

      // compute visibleMargin for top left tile
      if (tile.gridPos[0] == 0 && tile.gridPos[1] == 0) {
        tmpPoint[0] = tile.computeBounds().left;
        tmpPoint[1] = tile.computeBounds().top;
        holder.toScreenPoints(tmpPoint);

        float distance = (float) Math.hypot(tileX - tmpPoint[0], tileY - tmpPoint[1]);
        // Twice the half-diagonal is one whole tile diagonal on screen, so tiles whose centre lies
        // just off-screen but whose area overlaps it are still loaded.
        visibleMargin = distance * 2.0f;
      }

      visible = tileX >= -visibleMargin && tileX <= holder.getWidth() + visibleMargin &&
              tileY >= -visibleMargin && tileY <= holder.getHeight() + visibleMargin;
    }
    return visible;
  }

  private void copyToFile(InputStream fromStream, File toFile) throws IOException {
    FileOutputStream output = null;
    try {
      byte[] buffer = new byte[2048];
      int read;

      output = new FileOutputStream(toFile);
      // read returns -1 at end of stream; copy errors are printed and swallowed, and only close
      // can throw to the caller.
      while ((read = fromStream.read(buffer)) > -1) {
        output.write(buffer, 0, read);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (output != null) {
        output.close();
      }
    }
  }

  protected void applyBackground(Drawable background) {
    if (isPdfEnabled()) {
      if (currentPage == null) {
        // The first page is opened once and reused on later calls.
        currentPage = pdfRenderer.openPage(0);
      }

      // Each call renders the page at its own size into a new ARGB_4444 bitmap and replaces the
      // background drawable.
      Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_4444);

      currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      setBackground(new BitmapDrawable(PerfectMap.getInstance().getContext().getResources(), bitmap));
    } else {
      setBackground(background);
    }
  }

  protected void setTileLoader(BitmapLoader tileLoader) {
    this.tileLoader = tileLoader;
  }

  protected void clearBitmapCache(){
    bitmapCache.clear();
  }
}
