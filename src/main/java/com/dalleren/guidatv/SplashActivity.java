/*
 * Runs the app's launch sequence: it reads config, analytics, dynamic-link and notification extras
 * in onCreate, then on each onStart gets the coarse last location when Play services are present
 * (asking permission first if needed) and stores it. Each outcome of the permission request or
 * location lookup ends in continueStartup, which makes this activity the listener of the shared
 * ChannelCache and reloads it. The cache answers through onChanged, the single exit point. If a
 * channel map exists, MainActivity starts with the launch extras plus the update flag; if not, a
 * connection-error dialog lets the user retry the reload or quit.
 */
package com.dalleren.guidatv;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.LocationStore;
import app.util.RemoteConfigHelper;

import config.AppConfig;
import logging.Logger;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity implements ChannelCache.ChannelListener, ConnectionErrorDialogFragment.ConnectionErrorListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Set only when the fused lookup succeeds with a non-null location; it stays null otherwise.
     */
    protected Location lastLocation;

    private final String logTag = "guidatv splash";
    private FusedLocationProviderClient locationClient;
    private DialogFragment errorDialog;
    /**
     * Turned on in onCreate by a launch extra "action" equal to "update" in any case, and handed
     * to MainActivity in onChanged.
     */
    private boolean updateAvailable = false;

    // Per il tracciamento iniziale
    private long channelsStartNanos = 0;
    /**
     * Both start stamps are set only when AppConfig.DEBUG is on, and elapsed times are logged only
     * under the same flag.
     */
    private long appStartNanos = 0;

    /**
     * Checks coarse location only, the same permission that launchPermissionRequest asks for.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs locationClient, which onCreate creates. Success and failure both call continueStartup,
     * so a missing or failed location never blocks the channel load.
     */
    private void requestLastLocation() {
        locationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // The provider can complete successfully with a null result when no last
                        // location is known, so that case goes to the failure branch.
                        if (task.isSuccessful() && task.getResult() != null) {
                            lastLocation = task.getResult();
                            LocationStore.saveLocation(lastLocation, getApplicationContext());
                            // Locale.ENGLISH keeps a decimal point and %f gives six decimals, so a
                            // latitude of 45.4642 prints as "Lat: 45.464200".
                            String location1 = String.format(Locale.ENGLISH, "%s: %f", "Lat", lastLocation.getLatitude());
                            String location2 = String.format(Locale.ENGLISH, "%s: %f", " Long", lastLocation.getLongitude(), 1);
                            // Log
                            Logger.log("getLastLocation " + location1 + location2);
                            if (AppConfig.DEBUG || AppConfig.showToasts) {
                                Toast.makeText(getApplicationContext(),
                                        location1 + location2,
                                        Toast.LENGTH_LONG).show();
                            }
                            continueStartup();
                        } else {
                            // Gestisce errore o mancanza di risultato
                            String exception = "";
                            if (task.getException() != null)
                                exception = task.getException().getMessage();
                            Logger.tag(logTag).info(" getLastLocation exception " + exception);
                            continueStartup();
                            if (AppConfig.DEBUG || AppConfig.showToasts) {
                                Toast.makeText(getApplicationContext(), "getLastLocation null or error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * The cache result arrives in onChanged, not here. Every call sets the listener again and
     * starts a new reload, which is also how onRetry restarts the load.
     */
    private void continueStartup() {
        if (AppConfig.DEBUG) {
            channelsStartNanos = System.nanoTime();
        }
        ChannelCache cache = ChannelCache.getInstance(this);
        cache.setListener(this);
        cache.reload();
    }

    /**
     * Both branches launch the same request; the rationale check only changes the debug message.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Logger.debug("Displaying permission rationale to provide additional context.");
            launchPermissionRequest();
        } else {
            Logger.debug("Requesting permission");
            launchPermissionRequest();
        }
    }

    /**
     * The user's answer comes back in onRequestPermissionsResult with
     * REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void launchPermissionRequest() {
        ActivityCompat.requestPermissions(SplashActivity.this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Reads campaign parameters from the dynamic link, if any, in the launching intent. An
     * app-open event is logged only when at least one utm parameter is present. A failure is
     * logged and never affects startup.
     */
    public void fetchDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri dynamicLink = pendingDynamicLinkData.getLink();
                            if (dynamicLink != null) {
                                // getQueryParameters returns a list, and String.valueOf turns it
                                // into bracketed text. A link with ?utm_source=mail gives "[mail]"
                                // here, while campaign and medium give "[]". The test below
                                // therefore compares against "[]", and the logged values keep
                                // their brackets.
                                String source = String.valueOf(dynamicLink.getQueryParameters("utm_source"));
                                String campaign = String.valueOf(dynamicLink.getQueryParameters("utm_campaign"));
                                String medium = String.valueOf(dynamicLink.getQueryParameters("utm_medium"));
                                if (!source.equals("[]") || !campaign.equals("[]") || !medium.equals("[]")) {
                                    Bundle params = new Bundle();
                                    params.putString("source", source);
                                    params.putString("medium", medium);
                                    params.putString("campaign", campaign);
                                    AnalyticsTracker.logAppOpen(params);
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.tag(logTag).error(e, "getDynamicLink:onFailure");
                    }
                });
    }

    /**
     * Quitting from the error dialog closes the splash without opening the main screen.
     */
    @Override
    public void onExit(DialogFragment dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Starts a new cache reload; if that also produces no channel map, onChanged shows the dialog
     * again.
     */
    @Override
    public void onRetry(DialogFragment dialog) {
        dialog.dismiss();
        continueStartup();
    }

    /**
     * Elapsed times are converted from nanoseconds with integer division, so 1,234,567,890 ns is
     * logged as "1234 ms".
     */
    @Override
    public void onChanged() {
        if (AppConfig.DEBUG) {
            Logger.tag("Iniz. CanaliAgg")
                    .info(Long.toString((System.nanoTime() - channelsStartNanos) / 1000000) + " ms");
            Logger.tag("Iniz. Tempo da avvio")
                    .info(Long.toString((System.nanoTime() - appStartNanos) / 1000000) + " ms");
        }
        ChannelCache cache = ChannelCache.getInstance(this);
        // A null channel map is treated as a failed load.
        if (cache.getChannelMap() != null) {
            Intent i = new Intent(this, MainActivity.class);
            // Hands on the extras it was started with, e.g. a deep link's drawer position.
            i.putExtras(getIntent());
            i.putExtra("updateAvailable", updateAvailable);
            startActivity(i);
            finish();
        } else {
            // show commits a fragment transaction, and that commit throws after the activity has
            // saved its state. The exception is swallowed, so in that case no dialog appears.
            try {
                errorDialog = new ConnectionErrorDialogFragment();
                errorDialog.show(getFragmentManager(), "Errore");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * AppConfig.init runs before any AppConfig flag is read below. The "Iniz. Analytics" interval
     * covers remote config init, analytics init and the start of the dynamic-link request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init();

        long startNanos = 0;
        if (AppConfig.DEBUG) {
            startNanos = System.nanoTime();
            appStartNanos = startNanos;
        }
        RemoteConfigHelper.initConfig(this);

        AnalyticsTracker.initAnalytics(this);

        fetchDynamicLink();

        if (AppConfig.DEBUG) {
            Logger.tag("Iniz. Analytics")
                    .info(Long.toString((System.nanoTime() - startNanos) / 1000000) + " ms");
            startNanos = System.nanoTime();
        }

        if (AppConfig.DEBUG) {
            Logger.tag("Iniz. RemoteConfig")
                    .info(Long.toString((System.nanoTime() - startNanos) / 1000000) + " ms");
            startNanos = System.nanoTime();
        }


        // Created here so that onStart, which always runs after onCreate, can call
        // requestLastLocation.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        if (AppConfig.DEBUG) {
            Logger.tag("Iniz. Location")
                    .info(Long.toString((System.nanoTime() - startNanos) / 1000000) + " ms");
            startNanos = System.nanoTime();
        }

        // notifica?
        if (getIntent().getExtras() != null) {
            // Every extra is logged. Extras such as {action: "UPDATE"} set updateAvailable,
            // because both key and value are compared ignoring case.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Logger.tag("guidatv splash").info("Key: " + key + " Value: " + value);

                if (key.equalsIgnoreCase("action") && value.toString().equalsIgnoreCase("update"))
                    updateAvailable = true;
            }
        }
    }

    /**
     * Dismisses any error dialog and calls reset on the shared cache, which this activity made its
     * listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        ChannelCache.getInstance(this).reset();
    }

    /**
     * Only grantResults[0] is read, because the request asked for a single permission. A cancelled
     * request or a denial skips location and continues startup; a grant fetches the last location
     * first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Logger.debug("getLastLocation: User interaction was cancelled.");
                continueStartup();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                requestLastLocation();
            } else {
                // Permission denied.
                Logger.debug("getLastLocation: permission denied.");
                continueStartup();
            }
        }
    }

    /**
     * Runs on every start, so the location step and the channel reload are repeated whenever the
     * activity becomes visible again. Without Play services there is no fused client lookup and
     * startup goes straight to the cache reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (AppUtils.isPlayServicesAvailable(this)) {
            if (!hasLocationPermission()) {
                requestLocationPermission();
            } else {
                requestLastLocation();
            }
        } else {
            continueStartup();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
