/*
 * Derives pixel sizes for cells, icons and text in the list, dock, folder, grid and home layouts
 * from an available area, a column count (and for grid and home a row count) and a largest allowed
 * icon size. Each compute method splits the area into equal cells, takes the icon size as the cell
 * size divided by 1.3, caps the requested icon size at that value, and returns the results in an
 * int array whose slot order differs between methods. saveLayoutPrefs feeds saved preferences
 * through computeHomeSizes and computeGridSizes and writes back sizes that never grow.
 */
package g.app.gl.home;

import android.content.SharedPreferences;

public final class GridSizer {
   public static final GridSizer INSTANCE = new GridSizer();

   private GridSizer() {
   }

   /**
    * Returns cell size, icon size, text size, fitted icon size, text height and unspaced cell
    * width. Example: width 1080, 4 columns, maxCellSize 300, and dpToPx(6) giving 12: the cell is
    * (1080-12)/4 = 267, the icon 267/1.3 = 205 and the text (267-205)/1.5 = 41.
    */
   public static int[] computeListSizes(int width, int columns, int maxCellSize, int maxIconSize) {
      int cellWidth = width / columns;
      int cellSize = (width - HomeActivity.Companion.dpToPx((columns - 1) * 2)) / columns;
      if (cellSize <= maxCellSize) {
         maxCellSize = cellSize;
      }

      double size = maxCellSize;
      int iconSize = (int) (size / 1.3);
      if (iconSize <= maxIconSize) {
         maxIconSize = iconSize;
      }

      int textHeight = maxCellSize - maxIconSize;
      double remaining = maxCellSize - iconSize;
      return new int[]{maxCellSize, iconSize, (int) (remaining / 1.5), maxIconSize, textHeight, cellWidth};
   }

   /**
    * Slots are cell height, icon size, text size, fitted icon size, text height and cell width;
    * the icon terms cancel, so height is cellWidth + textSize. Example: cellWidth 250 gives icon
    * 192, text 64 and height 314.
    */
   public static int[] computeDockSizes(int width, int columns, int maxIconSize) {
      int cellWidth = (width - HomeActivity.Companion.dpToPx((columns + 1) * 2)) / columns;
      double size = cellWidth;
      int iconSize = (int) (size / 1.3);
      int textSize = iconSize / 3;
      int cellHeight = cellWidth - iconSize + textSize + iconSize;
      if (iconSize <= maxIconSize) {
         maxIconSize = iconSize;
      }

      int textHeight = cellHeight - maxIconSize;
      return new int[]{cellHeight, iconSize, textSize, maxIconSize, textHeight, cellWidth};
   }

   /**
    * Always five columns after 8 dp of padding. Unlike the other methods, slot 1 is text size and
    * slot 2 is icon size, and no cell width is returned; height is cellWidth + iconSize/2.
    */
   public static int[] computeFolderSizes(int width, int maxIconSize) {
      int cellWidth = (width - HomeActivity.Companion.dpToPx(8)) / 5;
      double size = cellWidth;
      int iconSize = (int) (size / 1.3);
      int cellHeight = cellWidth - iconSize + iconSize / 2 + iconSize;
      int textSize = iconSize / 3;
      if (iconSize <= maxIconSize) {
         maxIconSize = iconSize;
      }

      int textHeight = cellHeight - maxIconSize;
      return new int[]{cellHeight, textSize, iconSize, maxIconSize, textHeight};
   }

   // Result: cell height, icon size, text size, fitted icon size, text height, cell width.
   public static int[] computeGridSizes(int height, int width, int rows, int columns, int maxIconSize) {
      int cellHeight = height / rows;
      int cellWidth = width / columns;
      double size;
      // The smaller cell side bounds the icon. Example: height 1500, width 1080, 5 rows and 4
      // columns give a 300 by 270 cell, icon 270/1.3 = 207, text (270-207)/1.5 = 42.
      if (cellWidth > cellHeight) {
         size = cellHeight;
      } else {
         size = cellWidth;
      }

      int iconSize = (int) (size / 1.3);
      if (iconSize <= maxIconSize) {
         maxIconSize = iconSize;
      }

      int textHeight = cellHeight - maxIconSize;
      double remaining = (cellWidth > cellHeight ? cellHeight : cellWidth) - iconSize;
      return new int[]{cellHeight, iconSize, (int) (remaining / 1.5), maxIconSize, textHeight, cellWidth};
   }

   // Same as computeGridSizes, with spacing between cells taken off first.
   public static int[] computeHomeSizes(int height, int width, int rows, int columns, int maxIconSize) {
      // A 2 dp gap is counted at both edges and between cells, so rows + 1 and columns + 1 gaps
      // are removed before dividing.
      int cellHeight = (height - HomeActivity.Companion.dpToPx((rows + 1) * 2)) / rows;
      int cellWidth = (width - HomeActivity.Companion.dpToPx((columns + 1) * 2)) / columns;
      double size;
      if (cellWidth > cellHeight) {
         size = cellHeight;
      } else {
         size = cellWidth;
      }

      int iconSize = (int) (size / 1.3);
      if (iconSize <= maxIconSize) {
         maxIconSize = iconSize;
      }

      int textHeight = cellHeight - maxIconSize;
      double remaining = (cellWidth > cellHeight ? cellHeight : cellWidth) - iconSize;
      return new int[]{cellHeight, iconSize, (int) (remaining / 1.5), maxIconSize, textHeight, cellWidth};
   }

   /**
    * Both passes use the same width: pageHeight drives HEIGHTOFPAGE and the unprefixed keys, and
    * homePageHeight drives the HOME keys. Nothing is written until the commit at the end, which
    * saves synchronously.
    */
   public static void saveLayoutPrefs(int pageHeight, int homePageHeight, int width) {
      AppSettings settings = AppSettings.INSTANCE;
      SharedPreferences.Editor editor = settings.getPrefs().edit();
      editor.putInt("HEIGHTOFPAGE", pageHeight);
      int columns = settings.getPrefs().getInt("COLUMNNO", 4);
      int rows = settings.getPrefs().getInt("ROWNO", 5);
      int iconSize = settings.getPrefs().getInt("IMGHEIGHT", 50);
      settings.getPrefs().getInt("TXTHEIGHT", 20);
      int textSize = settings.getPrefs().getInt("TXTSIZE", 10);
      int[] sizes = computeHomeSizes(pageHeight, width, rows, columns, iconSize);
      int fittedIconSize = sizes[3];
      // The saved icon size can only shrink: it takes the fitted size when that is smaller. Text
      // size likewise takes the computed text size minus 2 only when that is not larger.
      if (fittedIconSize < iconSize) {
         iconSize = fittedIconSize;
      }

      // Text height is what remains of the cell after the final icon size; for example, a 300 px
      // cell with a 50 px icon leaves 250.
      int textHeight = sizes[0] - iconSize;
      int fittedTextSize = sizes[2] - 2;
      if (fittedTextSize <= textSize) {
         textSize = fittedTextSize;
      }

      editor.putInt("IMGHEIGHT", iconSize);
      editor.putInt("TXTHEIGHT", textHeight);
      editor.putInt("TXTSIZE", textSize);
      // The HIDED keys receive the same three values as the main keys.
      editor.putInt("HIDEDIMGHEIGHT", iconSize);
      editor.putInt("HIDEDTXTHEIGHT", textHeight);
      editor.putInt("HIDEDTXTSIZE", textSize);
      int homeColumns = settings.getPrefs().getInt("HOMECOLUMNNO", 4);
      int homeRows = settings.getPrefs().getInt("HOMEROWNO", 5);
      int homeIconSize = settings.getPrefs().getInt("HOMEIMGHEIGHT", 50);
      settings.getPrefs().getInt("HOMETXTHEIGHT", 20);
      int homeTextSize = settings.getPrefs().getInt("HOMETXTSIZE", 10);
      int[] homeSizes = computeGridSizes(homePageHeight, width, homeRows, homeColumns, homeIconSize);
      int fittedHomeIconSize = homeSizes[3];
      if (fittedHomeIconSize < homeIconSize) {
         homeIconSize = fittedHomeIconSize;
      }

      int homeTextHeight = homeSizes[0] - homeIconSize;
      int fittedHomeTextSize = homeSizes[2] - 2;
      int newHomeTextSize = fittedHomeTextSize <= homeTextSize ? fittedHomeTextSize : homeTextSize;
      editor.putInt("HOMEIMGHEIGHT", homeIconSize);
      editor.putInt("HOMETXTHEIGHT", homeTextHeight);
      editor.putInt("HOMETXTSIZE", newHomeTextSize);
      editor.commit();
   }
}
