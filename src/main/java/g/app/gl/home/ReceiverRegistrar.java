/*
 * Registers four broadcast receivers held by AppSettings on the Application context, each with its
 * own IntentFilter, and uses a static flag so the whole set is registered at most once per
 * process.
 */
package g.app.gl.home;

import android.app.Application;
import android.content.IntentFilter;

public final class ReceiverRegistrar {
   public static final ReceiverRegistrar INSTANCE = new ReceiverRegistrar();
   /**
    * Static, so it persists across calls and activity restarts in the same process; nothing here
    * sets it back to false.
    */
   private static boolean receiversRegistered;

   private ReceiverRegistrar() {
   }

   private final void registerPackageReceiver(Application application) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
      filter.addAction("android.intent.action.PACKAGE_ADDED");
      filter.addAction("android.intent.action.PACKAGE_CHANGED");
      // Package broadcasts carry the package name as a package: URI, so without this data scheme
      // the filter would match none of them.
      filter.addDataScheme("package");
      application.registerReceiver(AppSettings.INSTANCE.getRefreshReceiver(), filter);
   }

   private final void registerExternalReceiver(Application application) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
      filter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
      // External-application availability broadcasts go to the widget receiver, not the refresh
      // receiver.
      application.registerReceiver(AppSettings.INSTANCE.getWidgetReceiver(), filter);
   }

   private final void registerScreenReceiver(Application application) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.SCREEN_ON");
      application.registerReceiver(AppSettings.INSTANCE.getScreenOnReceiver(), filter);
   }

   private final void registerBadgeReceiver(Application application) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("g.app.gl.al.NOTIFICATION_COUNT");
      filter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
      filter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
      // All three count actions are delivered to the same badge receiver.
      application.registerReceiver(AppSettings.INSTANCE.getBadgeReceiver(), filter);
   }

   /**
    * After a complete pass, further calls do nothing. The flag is set only after all four
    * registrations return, so if one throws, it stays false and a later call starts again from the
    * screen receiver.
    */
   public final void registerAll(Application context) {
      if (!receiversRegistered) {
         this.registerScreenReceiver(context);
         this.registerBadgeReceiver(context);
         this.registerPackageReceiver(context);
         this.registerExternalReceiver(context);
         receiversRegistered = true;
      }

   }
}
