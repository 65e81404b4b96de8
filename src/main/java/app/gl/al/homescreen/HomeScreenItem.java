/*
 * Holds one page tile's state (page id, position, bitmap, main-page and new flags) and drives the
 * three image views it finds in a row view. bind must run before updateButtons, refreshBackground,
 * refreshImage or setMainPageAndRefresh, because those methods use the views it looks up. bind
 * also tags the row and each image with the item, so a listener handed any of these views can get
 * back to its tile.
 */
package app.gl.al.homescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import g.app.gl.home.R;

public final class HomeScreenItem {

    /**
     * Background color for every non-main page, fixed in the constructor.
     */
    private final int pageColor;
    private int pageId;
    private Bitmap bitmap;
    private int position;
    private View itemView;
    private ImageView pageImage;
    private ImageView deleteImage;
    private ImageView newImage;
    private boolean isMainPage;
    private boolean isNew;

    public HomeScreenItem() {
        pageColor = 822083583;
    }

    public final ImageView getDeleteImage() {
        return deleteImage;
    }

    public final ImageView getPageImage() {
        return pageImage;
    }

    public final int getPosition() {
        return position;
    }

    public final int getPageId() {
        return pageId;
    }

    /**
     * Exactly one of the two buttons is shown: the new marker on a new tile, the delete button on
     * any other.
     */
    public final void updateButtons() {
        if (isNew) {
            newImage.setVisibility(View.VISIBLE);
            deleteImage.setVisibility(View.GONE);
            return;
        }
        newImage.setVisibility(View.GONE);
        deleteImage.setVisibility(View.VISIBLE);
    }

    public final boolean isMainPage() {
        return isMainPage;
    }

    public final boolean isNew() {
        return isNew;
    }

    public final void setNew(boolean value) {
        isNew = value;
    }

    /**
     * Use setMainPage() instead when the views are not bound yet.
     */
    public final void setMainPageAndRefresh(boolean value) {
        isMainPage = value;
        refreshBackground();
    }

    public final void refreshBackground() {
        ImageView imageView;
        int visibility;
        // The main page gets the page drawable and never a delete button.
        if (isMainPage) {
            pageImage.setBackgroundResource(R.drawable.home_page_bk);
            imageView = deleteImage;
            visibility = View.GONE;
        } else {
            // Other pages get pageColor as background. For a "new" tile the delete button is
            // left as updateButtons() set it.
            pageImage.setBackgroundColor(pageColor);
            if (isNew) {
                return;
            }
            imageView = deleteImage;
            visibility = View.VISIBLE;
        }
        imageView.setVisibility(visibility);
    }

    /**
     * Only stores the bitmap; refreshImage puts it on screen.
     */
    public final void setBitmap(Bitmap value) {
        bitmap = value;
    }

    /**
     * Touches no view, so it works before bind; call refreshBackground afterwards to show the
     * change.
     */
    public final void setMainPage(boolean value) {
        isMainPage = value;
    }

    /**
     * Can be called again with a recycled row view, which then gets this item's tags and position.
     */
    public final void bind(View view, int position) {
        this.position = position;
        itemView = view;
        pageImage = (ImageView) view.findViewById(R.id.home_screen_item_page);
        deleteImage = (ImageView) itemView.findViewById(R.id.home_screen_item_delete);
        newImage = (ImageView) itemView.findViewById(R.id.home_screen_item_new);
        itemView.setTag(this);
        pageImage.setTag(this);
        deleteImage.setTag(this);
        newImage.setTag(this);
    }

    public final void refreshImage() {
        // A null bitmap clears the image, so a reused row shows no leftover page picture.
        if (bitmap == null) {
            pageImage.setImageDrawable(null);
            return;
        }
        pageImage.setImageBitmap(bitmap);
    }

    public final void setPosition(int value) {
        position = value;
    }

    public final void setPageId(int value) {
        pageId = value;
    }
}
