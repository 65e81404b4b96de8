/*
 * Answers a caller with a "SUCCESS" result extra after checking a pro-unlock handshake. Two fixed
 * extra strings must match, the intent must be addressed to this package, a specific activity must
 * exist in the pro package, and that package's installer must be the store. On success it sets
 * ISPRO true and BECOMEFREE false in the default preferences, once, and returns "success". Every
 * other path returns "not success", except an unexpected error inside the inner checks, which
 * finishes with no result set. The activity finishes within onCreate on every path and shows no
 * UI.
 */
package g.app.gl.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import app.gl.database.InstallerInfo;
import java.util.Objects;

public final class ClearDataComplete extends AppCompatActivity {
    private final void setFailureResult() {
        Intent intent = new Intent();
        intent.putExtra("SUCCESS", "not success");
        // The result code is -1, which equals RESULT_OK, so callers must read the SUCCESS extra,
        // not the code, to tell the outcomes apart.
        setResult(-1, intent);
    }

    private final boolean isInstalledFromPlayStore() {
        try {
            InstallerInfo installerInfo = InstallerInfo.INSTANCE;
            PackageManager packageManager = getPackageManager();
            // Any lookup error, including the package being absent, counts as not installed from
            // the store.
            return Objects.equals("com.android.vending", installerInfo.getInstallerPackageName(packageManager, "g.app.augl.auglpro"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        try {
            if (extras != null) {
                // Both handshake extras must match what the pro package sends
                if (Objects.equals(extras.getString("ISITTHECORRECTPROOWNER"), "YES i'm contributed.makeAUGLpro@janedoe r") && Objects.equals(extras.getString("YESproPack"), "YES i'm contributed.itsPro,&makeAUGLpro@janedoe r")) {
                    try {
                        // getPackage is null unless the intent names a package explicitly, so an
                        // implicit intent fails here.
                        if (Objects.equals(getIntent().getPackage(), getPackageName())) {
                            ComponentName componentName = new ComponentName("g.app.augl.auglpro", "g.app.augl.auglpro.YesItIsPro");
                            PackageManager packageManager = getPackageManager();
                            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                            if (activityInfo != null && isInstalledFromPlayStore()) {
                                // Preferences are written only on the first successful check.
                                // Because commit is synchronous, the flags are stored before the
                                // result is set.
                                if (!defaultSharedPreferences.getBoolean("ISPRO", false)) {
                                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                                    edit.putBoolean("ISPRO", true);
                                    edit.putBoolean("BECOMEFREE", false);
                                    edit.commit();
                                }
                                Intent intent2 = new Intent();
                                intent2.putExtra("SUCCESS", "success");
                                setResult(-1, intent2);
                            } else {
                                setFailureResult();
                            }
                        } else {
                            setFailureResult();
                        }
                        finish();
                        return;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Pro package missing: report failure below
                    } catch (Exception e) {
                        // Any other failure finishes without setting a result
                        finish();
                        return;
                    }
                }
            }
            setFailureResult();
        } catch (Exception e) {
            setFailureResult();
        }
        finish();
    }
}
