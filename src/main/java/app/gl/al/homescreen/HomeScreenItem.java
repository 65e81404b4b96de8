package app.gl.al.homescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import g.app.gl.home.R;

/**
 * One page tile in the picker. bind() must run before any method that touches its views, or those
 * methods throw.
 */
public final class HomeScreenItem {

    private final int emptyColor;
    private int pageId;
    private Bitmap bitmap;
    private int position;
    private View itemView;
    private ImageView pageImage;
    private ImageView deleteImage;
    private ImageView newImage;
    private boolean isEmpty;
    private boolean isNew;

    public HomeScreenItem() {
        emptyColor = 822083583;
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
     * A "new" tile shows only the new marker; every other tile shows only the delete marker.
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

    public final boolean isEmpty() {
        return isEmpty;
    }

    public final boolean isNew() {
        return isNew;
    }

    public final void setNew(boolean value) {
        isNew = value;
    }

    /**
     * Use setEmpty() instead when the views are not bound yet.
     */
    public final void setEmptyAndRefresh(boolean value) {
        isEmpty = value;
        refreshBackground();
    }

    public final void refreshBackground() {
        ImageView imageView;
        int visibility;
        // Empty pages get the page drawable and never a delete button.
        if (isEmpty) {
            pageImage.setBackgroundResource(R.drawable.home_page_bk);
            imageView = deleteImage;
            visibility = View.GONE;
        } else {
            // Non-empty pages get emptyColor as background. For a "new" tile the delete button is
            // left as updateButtons() set it.
            pageImage.setBackgroundColor(emptyColor);
            if (isNew) {
                return;
            }
            imageView = deleteImage;
            visibility = View.VISIBLE;
        }
        imageView.setVisibility(visibility);
    }

    public final void setBitmap(Bitmap value) {
        bitmap = value;
    }

    public final void setEmpty(boolean value) {
        isEmpty = value;
    }

    /**
     * Every view carries this item as its tag, so click handlers can get back to the tile.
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
        // A null bitmap clears any image left from a recycled view.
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
