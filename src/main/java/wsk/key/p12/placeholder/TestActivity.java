/*
 * onCreate gathers the package name, version name, OS release and API level, device maker and
 * model, and screen size and density into one text. It shows that text in a padded TextView inside
 * a ScrollView, both built in code with no layout resource. The title is the class's simple name.
 */
package wsk.key.p12.placeholder;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ScrollView;
import android.widget.TextView;

import wsk.key.p12.utils.DpsActivity;

/**
 * Debug screen reached from the drawer's test entry. It lists facts about the build and the
 * device that help when checking a test install.
 */
public class TestActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getClass().getSimpleName());

        String versionName;
        try {
            // Flags 0 are enough for versionName; if the lookup fails, the text shows "unknown".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        StringBuilder text = new StringBuilder();
        text.append("Package: ").append(getPackageName()).append('\n');
        text.append("Version: ").append(versionName).append('\n');
        // SDK_INT is the numeric API level; RELEASE is the user-visible version string.
        text.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        // Pixel sizes of the current display metrics, which change with orientation.
        text.append("Screen: ").append(metrics.widthPixels).append(" x ").append(metrics.heightPixels)
                .append(" px, density ").append(metrics.density).append('\n');

        // 16 dp converted to pixels and rounded. Example: density 2.0 gives 32 px, and 1.5 gives
        // 24 px.
        int padding = Math.round(16 * metrics.density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);

        // The ScrollView lets the text scroll when it is taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
