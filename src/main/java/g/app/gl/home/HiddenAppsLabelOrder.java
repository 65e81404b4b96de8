/*
 * Stateless and shared through INSTANCE: compares two FolderItem labels with case ignored, so
 * "clock" sorts beside "Clock" and the two compare as equal.
 */
package g.app.gl.home;

import kotlin.text.StringsKt;

import java.util.Comparator;

/**
 * Orders items by label, ignoring case; used for the hidden-apps list.
 */
final class HiddenAppsLabelOrder implements Comparator<FolderItem> {
   public static final HiddenAppsLabelOrder INSTANCE = new HiddenAppsLabelOrder();

   @Override
   public final int compare(FolderItem first, FolderItem second) {
      String firstLabel = first.getLabel();
      String secondLabel = second.getLabel();
      return StringsKt.compareTo(firstLabel, secondLabel, true);
   }
}
