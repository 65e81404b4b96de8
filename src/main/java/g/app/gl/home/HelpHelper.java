/*
 * Lists help topics from a string-array resource and opens the Help activity for the tapped one,
 * passing its list position as the "which" extra. Because of this, the array order is what ties
 * each index to a topic. The up button finishes the screen.
 */
package g.app.gl.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;

public final class HelpHelper extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        ThemeHelper themeHelper = ThemeHelper.INSTANCE;
        // The theme is set before super.onCreate so the content and title bar are styled with it.
        setTheme(themeHelper.getThemeStyle());
        super.onCreate(bundle);
        themeHelper.applyTitleBar(this);
        setContentView(R.layout.help_first);
        String[] stringArray = getResources().getStringArray(R.array.help_items);
        ListView listView = findViewById(R.id.list_view);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, R.layout.list_item_for_help, stringArray);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(HelpHelper.this.getApplicationContext(), Help.class);
                // The position is stored as an int extra. For example, tapping the third topic
                // sends which = 2.
                intent.putExtra("which", position);
                HelpHelper.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
