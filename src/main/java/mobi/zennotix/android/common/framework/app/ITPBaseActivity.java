package mobi.zennotix.android.common.framework.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the library, with the support action bar of AppCompat.
 */
public abstract class ITPBaseActivity extends AppCompatActivity {
}
