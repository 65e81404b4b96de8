/*
 * Lists the package name of every activity that answers the CREATE_SHORTCUT intent, in the order
 * PackageManager returns them.
 */
package g.app.gl.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutPackages {
   public static final ShortcutPackages INSTANCE = new ShortcutPackages();

   private ShortcutPackages() {
   }

   public static List<String> getShortcutPackages(PackageManager manager) {
      ArrayList<String> packages = new ArrayList<>();
      List<ResolveInfo> activities = manager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);

      for (ResolveInfo info : activities) {
         // A package with several such activities appears once per activity, because duplicates
         // are not removed.
         packages.add(info.activityInfo.packageName);
      }

      return packages;
   }
}
