// Stand-in for AndroidX's AppCompatActivity, which Maven Central doesn't serve: an Activity whose
// constructor's layout becomes its content view in onCreate. Only the members the app calls.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

public class AppCompatActivity extends Activity {
    private final int contentLayoutId;

    public AppCompatActivity(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs even for layout id 0, which AndroidX skips.
        setContentView(contentLayoutId);
    }
}
