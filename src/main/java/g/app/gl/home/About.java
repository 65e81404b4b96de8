/*
 * Shows a themed about screen with two card-backed sections, an open-source dialog and a link out
 * to a web page. The two public methods take a View so that layout click attributes can call them.
 * The card backgrounds are reapplied on every start.
 */
package g.app.gl.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

public final class About extends AppCompatActivity {
    private final void openWebsite() {
        Uri uri = Uri.parse("https://homepage.example/");
        // NO_HISTORY keeps the opened page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in a separate task.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // Reached when no installed app can handle the view intent, so the user gets a toast
            // instead of a crash.
            Toast.makeText(this, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        ThemeHelper themeHelper = ThemeHelper.INSTANCE;
        // The theme must be set before super.onCreate so the inflated views and the title bar use
        // it.
        setTheme(themeHelper.getThemeStyle());
        super.onCreate(bundle);
        setContentView(R.layout.about_main);
        themeHelper.applyTitleBar(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar up button just finishes the screen, and every other item gets the default
        // handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        View aboutView = findViewById(R.id.about_1);
        int aboutIconRes = ThemeHelper.INSTANCE.getCardRes();
        aboutView.setBackgroundResource(aboutIconRes);
        findViewById(R.id.about_2).setBackgroundResource(aboutIconRes);
    }

    public final void openSource(View view) {
        new OpenSourceDialog(this);
    }

    public final void privacyPolicy(View view) {
        openWebsite();
    }
}
