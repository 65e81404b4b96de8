/*
 * Declares the events the home screen passes to an implementer: lifecycle steps, back presses and
 * intents, look or size changes of the drawer, dock, folders and gesture list, edits to drawer or
 * home items, placed items, badge and notification updates, and visibility.
 */
package g.app.gl.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import app.gl.drag.ItemInfo;

public interface HomeCallbacks {
   void onBackPressed();

   void onDockChanged(boolean sizesChanged);

   void onDrawerAppEdited(String packageName, String className, Drawable icon, String label, boolean iconChanged);

   void onCancel();

   void onDrawerLookChanged();

   void onDestroy();

   void onIntentReceived(Intent intent);

   void onFinish();

   void onNotificationEvent(String[] sources);

   void onHomeItemEdited(int itemId, byte[] iconBytes, String label, boolean iconChanged);

   void onUserImageChanged();

   void onFolderLookChanged();

   void onPause();

   void onResume();

   void onItemPlaced(ItemInfo item);

   void onPagesPanelClosed(boolean modified);

   void onNewIntent(Intent intent);

   void onGestureListLookChanged(boolean sizesChanged);

   void onShow();

   void setVisible(boolean visible);

   void refreshBadges();
}
