/*
 * Shows a pages panel over the home screen. The constructor does all the setup: it inflates a list
 * layout into host, fills a RecyclerView from the shared items list, and fades the main view out
 * while the panel fades in. dismiss undoes this: it fades the main view back in, saves the page
 * count as the view mode, and tells the home screen whether the adapter changed anything. dismiss
 * then drops the items and the adapter, so each panel is set up once, by its constructor.
 */
package app.gl.al.homescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import g.app.gl.home.AppSettings;
import g.app.gl.home.R;
import app.gl.drag.DragDropStore;

import java.util.List;

public final class HomeScreenPanel {

    private final Context context;
    private final View mainHost;
    private final RelativeLayout host;
    private final Animation enterAnimation;
    private final Animation exitAnimation;

    private List<HomeScreenItem> items;

    private View inflatedView;
    private HomeScreenAdapter adapter;

    private RecyclerView recyclerView;

    private int itemWidth;
    private int itemHeight;

    public HomeScreenPanel(Context context, View mainHost, RelativeLayout host, List<HomeScreenItem> items, Animation enterAnimation, Animation exitAnimation) {
        this.context = context;
        this.mainHost = mainHost;
        this.host = host;
        this.items = items;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;

        setUpView();
    }

    /**
     * Appends one blank tile marked new while the list is below the row limit; with a limit of 5
     * and 3 pages, the list grows to 4 items.
     */
    private void addNewItemIfNeeded() {
        if (items.size() < AppSettings.INSTANCE.getMaxRows()) {
            HomeScreenItem item = new HomeScreenItem();
            item.setNew(true);
            item.setBitmap(null);
            items.add(item);
        }
    }

    public final void clearViews() {
        host.removeAllViews();
    }

    /**
     * The adapter's modified flag is read before the adapter reference is cleared.
     */
    public final void dismiss() {
        items = null;
        AppSettings.INSTANCE.setViewMode(DragDropStore.INSTANCE.getPageCount());
        mainHost.setVisibility(View.VISIBLE);
        mainHost.startAnimation(enterAnimation);
        inflatedView.startAnimation(exitAnimation);
        host.removeAllViews();
        AppSettings.INSTANCE.getHomeScreen().onPagesPanelClosed(this.adapter.isModified());
        adapter = null;
    }

    private void setUp() {
        addNewItemIfNeeded();

        setUpRecyclerView();
    }

    private void setUpRecyclerView() {

        recyclerView.setHasFixedSize(false);

        adapter = new HomeScreenAdapter(items, itemWidth, itemHeight);

        HomeScreenTouchCallback callback = new HomeScreenTouchCallback(adapter);
        androidx.recyclerview.widget.ItemTouchHelper touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(null);
        touchHelper.attachToRecyclerView(recyclerView);
        // The callback turns off long-press drag, so drags can only start through this helper,
        // which the adapter keeps.
        adapter.setItemTouchHelper(touchHelper);

        recyclerView.setAdapter(adapter);
        // The cache holds as many views as the list can have items, so tiles scrolled off screen
        // keep their bound views.
        recyclerView.setItemViewCacheSize(AppSettings.INSTANCE.getMaxRows());
    }

    private void setUpView() {
        inflatedView = LayoutInflater.from(context).inflate(R.layout.home_screens, null, false);
        // Tiles are half the saved screen width and three quarters of it tall; a width of 500
        // gives 125, so the height is 375 and the width 250, with integer division.
        itemWidth = AppSettings.INSTANCE.getPrefs().getInt("WIDTH", 500) / 4;
        itemHeight = itemWidth * 3;
        itemWidth *= 2;

        recyclerView = inflatedView.findViewById(R.id.home_screens);
        // Top and bottom padding come from the saved status bar and navigation bar heights, so the
        // list does not sit under the system bars.
        recyclerView.setPadding(0, AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 25), 0, AppSettings.INSTANCE.getPrefs().getInt("NAVHEIGHT", 0));
        setUp();

        // The main view fades to alpha 0 over 200 ms while the panel fades to 1 over 300 ms.
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(mainHost, View.ALPHA, 0).setDuration(200);
        host.addView(inflatedView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(inflatedView, View.ALPHA, 1).setDuration(300);
        // The panel starts transparent, since its fade runs from the current alpha up to 1.
        inflatedView.setAlpha(0f);

        slideUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once faded, the main view is hidden and set back to full alpha, so making it
                // visible again in dismiss shows it opaque.
                animation.removeAllListeners();
                mainHost.setVisibility(View.INVISIBLE);
                mainHost.setAlpha(1f);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        slideDown.start();
        slideUp.start();
    }
}
