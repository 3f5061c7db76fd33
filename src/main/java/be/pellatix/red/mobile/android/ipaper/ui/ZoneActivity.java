/*
 * Lets the user choose an edition (zone) from a list fragment and stores the choice through
 * Facade. In startup mode the zones come from the intent and the save and cancel buttons are
 * hidden. Otherwise the zones come from ZoneService, the buttons are wired up, and an
 * EditionChangedReceiver reports the result of a change: success closes the activity, failure only
 * removes the progress bar. The selected row is read from ZoneListFragment.chosenZonePosition, and
 * a back press tells the caller whether any edition is stored.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.dto.Zone;
import be.pellatix.red.mobile.android.ipaper.receiver.EditionChangedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.EditionChangedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.service.ZoneService;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.ZoneListFragment;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

public final class ZoneActivity extends BaseFragmentActivity implements EditionChangedHandler {

    /**
     * Returned by getCurrentSelectedPosition when the stored edition matches no zone code.
     */
    public static final int ZONE_NOT_FOUND = -1;
    /**
     * Result extra read by SplashScreenActivity; true makes it finish as well.
     */
    public static final String DO_FINISH = "DO_FINISH";
    private static final String STARTUP = "startup";
    private static final String FRAGMENT_TAG = "zones";
    private static final String ZONES = "zoneList";
    /**
     * The adapter uses this array in order, so list positions index it directly.
     */
    private Zone[] zones;
    private EditionChangedReceiver editionChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_activity);
        Intent intent = getIntent();
        boolean startUp = intent.getBooleanExtra(STARTUP, false);
        if (startUp) {
            findViewById(R.id.edition_buttons_container).setVisibility(View.GONE);
            // Startup callers must supply the list under ZONES, as createStartupIntent does; no
            // receiver is registered in this mode, so editionChangedReceiver stays null.
            List<Zone> zoneList = intent.getParcelableArrayListExtra(ZONES);
            zones = zoneList.toArray(new Zone[zoneList.size()]);
        } else {
            zones = ZoneService.getInstance(this).getZones();
            editionChangedReceiver = new EditionChangedReceiver(this);
            // It is unregistered on back, on cancel, on saving an unchanged edition and after a
            // successful change.
            LocalReceiver.register(this, editionChangedReceiver);
            activateButtons();
        }
        addListFragment(startUp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the base class allows back, the receiver is dropped and DO_FINISH tells the caller
        // whether the stored edition is empty.
        if (isBackButtonEnabled()) {
            if (editionChangedReceiver != null) {
                LocalReceiver.unregister(this, editionChangedReceiver);
            }
            Intent returningIntent = new Intent();
            returningIntent.putExtra(DO_FINISH, TextUtils.isEmpty(Preferences.EDITION.getValueAsString(this)));
            setResult(Activity.RESULT_OK, returningIntent);
        }
        super.onBackPressed();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ZoneActivity.class);
    }

    public static Intent createStartupIntent(Context context, ArrayList<Zone> zones) {
        Intent intent = new Intent(context, ZoneActivity.class);
        intent.putExtra(STARTUP, true);
        intent.putParcelableArrayListExtra(ZONES, zones);
        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TOP alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public void addListFragment(boolean startUp) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment restored under FRAGMENT_TAG is reused instead of adding a
        // second one; either way it gets a new adapter over the current zones.
        ZoneListFragment fragment = (ZoneListFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = ZoneListFragment.newInstance(startUp);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.zone_fragment_container, fragment, FRAGMENT_TAG);
            ft.commit();
        }
        fragment.setListAdapter(startUp ?
                new ArrayAdapter<Zone>(this, R.layout.zone_list_startup_item, zones) :
                new ArrayAdapter<Zone>(this, R.layout.zone_list_item, zones));
    }

    public int getCurrentSelectedPosition() {
        String zone = Preferences.EDITION.getValueAsString(this);
        int counter = 0;
        for (Zone aZone : zones) {
            // E.g. codes [A, B, C] with B stored give 1; a stored code not in the list gives
            // ZONE_NOT_FOUND.
            if (aZone.getCode().equals(zone)) {
                return counter;
            }
            counter++;
        }
        return ZONE_NOT_FOUND;
    }

    private void activateButtons() {
        setSaveListener();
        setCancelListener();
    }

    private void setSaveListener() {
        Button saveButton = (Button) findViewById(R.id.zone_save_button);
        setString(saveButton, R.string.ok);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveChosenEdition(false);
            }
        });
    }

    public void saveChosenEdition(boolean startUp) {
        // Offline, only the NO_CONNECTION dialog appears; nothing is saved and the activity stays
        // open.
        if (PaperApp.isOnline()) {
            saveEdition(startUp);
        } else {
            showDialog(Dialogs.NO_CONNECTION);
        }
    }

    private void saveEdition(boolean startUp) {
        // chosenZonePosition must be a valid index into zones.
        Zone selectedZone = zones[ZoneListFragment.chosenZonePosition];
        // Saving the edition already stored starts no change and no tracking.
        boolean editionChanged = !Preferences.EDITION.getValue(this).equals(selectedZone.getCode());
        if (editionChanged) {
            // Edition changes are tracked only outside startup.
            if (!startUp) {
                TrackingUtil.trackEdition("Verzet editie", selectedZone.getCode(), selectedZone.getName());
            }
            Facade.startHandleEditionChange(this, selectedZone.getCode(), selectedZone.getName(), startUp);
        }
        // At startup, or when the stored edition is kept, the activity closes at once. Otherwise
        // the progress bar stays until a receiver callback hides it.
        if (startUp) {
            finish();
        } else if (!editionChanged) {
            LocalReceiver.unregister(this, editionChangedReceiver);
            finish();
        } else {
            setProgressbar(Progressbar.showIndeterminateProgress(null, this, null, ProgressBarStyle.CENTER, null,
                    getString(R.string.state_updating_edition), false));
        }
    }

    private void setCancelListener() {
        Button cancelButton = (Button) findViewById(R.id.zone_cancel_button);
        setString(cancelButton, R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves without setting a result.
                LocalReceiver.unregister(ZoneActivity.this, editionChangedReceiver);
                finish();
            }
        });
    }

    @Override
    public void handleEditionChangeSucceeded() {
        // The UI work goes through runOnUiThread, so it runs on the UI thread whichever thread
        // delivers the callback.
        LocalReceiver.unregister(this, editionChangedReceiver);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                finish();
            }
        });
    }

    @Override
    public void handleEditionChangeFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

}
