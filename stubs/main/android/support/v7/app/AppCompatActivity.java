// Stand-in for the AppCompat library's activity, which no registry here serves: a support
// FragmentActivity whose support action bar is the platform's action bar on the given toolbar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        // Platform action bar, not AppCompat's support bar.
        setActionBar(toolbar);
    }
}
