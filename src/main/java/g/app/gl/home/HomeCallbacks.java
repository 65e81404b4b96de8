package g.app.gl.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import app.gl.drag.ItemInfo;

/**
 * Home-screen lifecycle and UI events. Implementers must provide every method, since none has a
 * default.
 */
public interface HomeCallbacks {
   void onBackPressed();

   void setDragEnabled(boolean enabled);

   void addAppShortcut(String id, String label, Drawable icon, String owner, boolean persist);

   void onCancel();

   void onClearAll();

   void onDestroy();

   void onIntentReceived(Intent intent);

   void onFinish();

   void onPermissionsResult(String[] permissions);

   void onIconLoaded(int position, byte[] iconBytes, String id, boolean persist);

   void onHide();

   void onLoad();

   void onPause();

   void onResume();

   void onDragStart(ItemInfo item);

   void setEditMode(boolean enabled);

   void onNewIntent(Intent intent);

   void setSearchMode(boolean enabled);

   void onShow();

   void setVisible(boolean visible);

   void onUpdate();
}
