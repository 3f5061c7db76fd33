/*
 * Builds the settings screen from a preferences resource, hides entries whose feature is
 * unavailable, fills the rest with titles and summaries from the Preferences enum, and wires their
 * click actions. onCreate works out five flags once (zones, FAQ address, subscription, font size,
 * stored access token); setPreferencesSummaries uses them to hide or fill each entry and records
 * the logout entry, and this has to happen before setOnclickListeners, which attaches a listener
 * to that entry. While the screen is open it listens for shared preference changes to refresh the
 * changed entry and switch the background downloader on or off. Login and logout run through
 * AuthenticationActivity and come back in onActivityResult, which removes or restores the logout
 * entry depending on whether a token is stored.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Toast;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.backgroundfetch.PaperDownloaderReceiver;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ZoneDao;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BasePreferenceActivity;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Collection;

public final class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;
    /**
     * Kept even when it is hidden at start, so onActivityResult can add it back after a login.
     */
    private Preference logoutPreference;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        this.preferences = Preferences.getPreferences(this);
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        String uriAsString = getString(R.string.faq_url);
        // An empty or missing FAQ address hides the FAQ entry and leaves it without a click
        // action.
        boolean uriFilledIn = !TextUtils.isEmpty(uriAsString);
        boolean hasZones = this.hasZones();
        boolean useSubscriptionEnabled = StringUtils.getBoolean(getString(R.string.use_subscription_enabled));
        boolean showFontSizePreference = StringUtils.getBoolean(getString(R.string.include_article_detail));
        // The logout entry is shown only when a non-empty access token is stored.
        boolean showLogoutButton = !TextUtils.isEmpty(Preferences.ACCESS_TOKEN.getValueAsString(this));

        this.setPreferencesSummaries(hasZones, uriFilledIn, useSubscriptionEnabled, showFontSizePreference, showLogoutButton);
        this.setOnclickListeners(uriAsString, uriFilledIn, hasZones, useSubscriptionEnabled);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration however the activity ends, not only by the back key.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AuthenticationActivity.REQUEST_CODE) {
            // The stored token, not the result code, decides which case applies, so the entry
            // matches the login state even when the flow was cancelled; the result code only
            // decides whether a toast is shown.
            if (TextUtils.isEmpty(Preferences.ACCESS_TOKEN.getValueAsString(this))) {
                this.showToastIfSuccess(R.string.logoutSuccess, resultCode);
                // if we just logged out remove the logout button.
                getPreferenceScreen().removePreference(this.logoutPreference);

            } else {
                this.showToastIfSuccess(R.string.loginSuccess, resultCode);
                // We just logged back in, change the logout button back
                Preferences.LOGOUT.setTitleAndSummary(this.preferences, this.logoutPreference, this);
                // Titles are refreshed before the entry is put back so it reflects the new login
                // state.
                getPreferenceScreen().addPreference(this.logoutPreference);
            }
        }
    }

    private void showToastIfSuccess(int resId, int resultCode) {
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Returns null for keys with no entry on this screen, including entries removed at start.
        Preference preference = this.findPreference(key);
        if (preference != null) {
            // All flags are passed as true and the list is thrown away, so a changed entry is
            // never hidden here and only gets its title and summary refreshed.
            this.setPreferenceScreenItemTitleAndSummary(preference, true, true, true, new ArrayList<Preference>(), true, true);
        }
        // The changed key is matched against the enum name regardless of case.
        if (key.equalsIgnoreCase(Preferences.BACKGROUND_FETCH.name())) {
            if (Preferences.BACKGROUND_FETCH.getValueAsBoolean(this)) {
                PaperDownloaderReceiver.registerDownloader(this);
            } else {
                PaperDownloaderReceiver.unregisterDownloader(this);
            }
        }
        if (key.equalsIgnoreCase(Preferences.AUTOMATIC_DELETE.name())) {
            TrackingUtil.trackAutomaticDelete(Preferences.AUTOMATIC_DELETE.getValueAsBoolean(this));
        }
    }

    /**
     * A zone choice only makes sense with more than one zone, e.g. one row gives false and three
     * rows give true; a null cursor also gives false.
     */
    private boolean hasZones() {
        boolean hasZones = true;
        Cursor allZones = ZoneDao.getInstance(this).getAllZones(new String[]{"zone_id"});
        if (allZones != null) {
            try {
                hasZones = allZones.getCount() > 1;
            } finally {
                CursorUtil.closeQuietly(allZones);
            }
        } else {
            hasZones = false;
        }
        return hasZones;
    }

    private void setPreferencesSummaries(boolean hasZones, boolean uriFilledIn, boolean useSubscriptionEnabled, boolean showFontSizePreference, boolean showLogoutButton) {
        // Removals are collected and applied after the loop because removing inside the index loop
        // would shift later entries down and skip one, e.g. removing index 2 of 5 would move index
        // 3 to 2 and it would never be visited.
        Collection<Preference> preferencesToRemove = new ArrayList<>();
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            this.setPreferenceScreenItemTitleAndSummary(getPreferenceScreen().getPreference(i), hasZones, uriFilledIn, useSubscriptionEnabled, preferencesToRemove, showFontSizePreference, showLogoutButton);
        }
        for (Preference preferenceToRemove : preferencesToRemove) {
            getPreferenceScreen().removePreference(preferenceToRemove);
        }
    }

    private void setPreferenceScreenItemTitleAndSummary(Preference preference, boolean hasZones, boolean uriFilledIn, boolean useSubscriptionEnabled, Collection<Preference> preferencesToRemove, boolean showFontSizePreference, boolean showLogoutButton) {
        Preferences prefEnum = Preferences.valueOf(preference);
        // This is the single point to ensure we keep the logoutPreference for later reference.
        if (prefEnum == Preferences.LOGOUT) {
            this.logoutPreference = preference;
        }

        // Some preferences need to be hidden
        boolean hideZonePreference = prefEnum == Preferences.EDITION && !hasZones;
        boolean hideLogoutPreference = prefEnum == Preferences.LOGOUT && !showLogoutButton;
        boolean hideFaqPreference = prefEnum == Preferences.FAQ && !uriFilledIn;
        boolean hideSubscriptionPreference = prefEnum == Preferences.SUBSCRIPTION_USER && !useSubscriptionEnabled;
        boolean hideFontSizePreference = prefEnum == Preferences.FONT_SIZE_PERCENTAGE && !showFontSizePreference;
        // An entry is either hidden or filled in, never both.
        if (hideZonePreference || hideFaqPreference || hideSubscriptionPreference || hideFontSizePreference || hideLogoutPreference) {
            preferencesToRemove.add(preference);
        } else {
            prefEnum.setTitleAndSummary(this.preferences, preference, this);
        }
    }

    private void setOnclickListeners(final String uriAsString, boolean uriFilledIn, boolean hasZones, boolean useSubscriptionEnabled) {
        // Each action is attached only when the matching entry was kept, because setAction looks
        // the entry up and a removed entry cannot be found; font size gets no action here.
        if (hasZones) {
            this.setAction(Preferences.EDITION, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    startActivity(ZoneActivity.createIntent(getApplicationContext()));
                    return true;
                }
            });
        }

        if (useSubscriptionEnabled) {
            this.setAction(Preferences.SUBSCRIPTION_USER, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AuthenticationActivity.start(SettingsActivity.this, null, true, AuthenticationActivity.REQUEST_CODE, null);
                    return true;
                }
            });
        }

        // Attached even when the entry is hidden, so it still works after onActivityResult adds
        // the entry back; this needs the LOGOUT entry to have been seen in
        // setPreferencesSummaries.
        this.logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AuthenticationActivity.start(SettingsActivity.this, null, false, AuthenticationActivity.REQUEST_CODE, null);
                return true;
            }
        });

        if (uriFilledIn) {
            this.setAction(Preferences.FAQ, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    TrackingUtil.trackSettings("Lezen van about scherm");
                    InAppWebActivity.start(PaperApp.activity, uriAsString);
                    return true;
                }
            });
        }
    }

    /**
     * Looks up the entry by the enum's string form and sets its click listener; callers only pass
     * entries they kept on the screen.
     */
    private void setAction(final Preferences key, final Preference.OnPreferenceClickListener action) {
        this.findPreference(key.toString()).setOnPreferenceClickListener(action);
    }

}
