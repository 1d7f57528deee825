/*
 * Runs the platform layer end to end against a local HTTPS CMS server. The server serves content
 * per API key from a data file and records every request form and analytics row it receives. Tests
 * queue and count analytics rows through their own DBManager on the SBAnalytics database.
 * loadedPlatform sets the key and waits until a load has been stored. The tests then scan beacons
 * through the BLE callback, switch the active network and send connectivity broadcasts. Finally
 * they check what reached the listeners, the backup files, the preferences and the server.
 */
package eu.pellavio.sdk.platform;

import static eu.pellavio.sdk.TestSupport.UUID;
import static eu.pellavio.sdk.TestSupport.await;
import static eu.pellavio.sdk.TestSupport.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import eu.pellavio.sdk.TestSupport;
import eu.pellavio.sdk.analytics.data.common.DBManager;
import eu.pellavio.sdk.analytics.data.models.AnalyticData;
import eu.pellavio.sdk.app.utils.ASyncTaskUtils;
import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.calibrator.SBCalibratorManager;
import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.http.AHttpRequest;
import eu.pellavio.sdk.http.OnAHttpRequestListener;
import eu.pellavio.stubs.cms.CmsStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * SBPlatform as an installed host app runs it: BLE, Internet and network state granted, on Wi-Fi,
 * against the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SBPlatformTest {

    /**
     * This is the key the server's data holds content for; "unknown-key" and "unexpected-answer"
     * are the other keys the tests send.
     */
    private static final String KEY = "test-key";

    private Application app;
    private CmsStandIn cms;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.bleHostApp();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        setWifi(true);
        // Rows inserted here and rows the SDK records during a test are counted together, which
        // the pending checks rely on.
        db = new DBManager(app, "SBAnalytics", 1);
        db.addEntityModelClass(AnalyticData.class);
        cms = new CmsStandIn();
        // A fresh server is started for each test and stopped in tearDown, so the next test can
        // bind the same port again.
        cms.start();
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /**
     * A connected Wi-Fi as the active network, or no active network at all.
     */
    private void setWifi(boolean connected) {
        // An active network of null means no network at all, which the tests use as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private long pendingRows() {
        try {
            return db.getNumberOfRows(AnalyticData.class);
        } catch (Exception e) {
            // The exception is rethrown unchecked so that the method can serve inside await
            // conditions.
            throw new AssertionError(e);
        }
    }

    private void addPendingRow(long beaconId) {
        AnalyticData row = new AnalyticData();
        row.unix_time = 1765000000L;
        row.beacon_id = beaconId;
        // The codes 3 and 2 match what the SDK itself writes for a FAR to NEAR change, as the last
        // check of the second test shows.
        row.from_proximity = 3;
        row.to_proximity = 2;
        row.debug = 0;
        db.insertEntity(row);
    }

    private String platformPref(String key) {
        return app.getSharedPreferences("eu.pellavio.platform.prefs", Context.MODE_PRIVATE).getString(key, null);
    }

    private SBPlatform loadedPlatform() throws Exception {
        SBPlatform platform = SBPlatform.getInstance(app);
        platform.setApiKey(KEY);
        // The test waits until ".last_update_date" appears in the platform preferences; the first
        // test shows the backups and the user id are in place by then.
        await(() -> platformPref(".last_update_date") != null);
        return platform;
    }

    private JSONObject beaconsData() {
        // This returns beacons_data for KEY, keyed by beacon ids such as UUID#1#2, with content
        // per proximity.
        return (JSONObject) cms.content(KEY).get("beacons_data");
    }

    private static SBBeacon beacon(int minor) {
        return SBBeacon.fromScanData(iBeaconRecord(UUID, 1, minor, -59), -59);
    }

    @Test
    public void setApiKeyLoadsTheContentAndSendsPendingAnalytics() throws Exception {
        // Row 12 is queued before any load, so the first request has analytics to send.
        addPendingRow(12);
        loadedPlatform();

        // The file names are given exactly as the SDK writes them, spelling included.
        File backup = new File(app.getFilesDir(), "SB_data_backup.sbd");
        File platformBackup = new File(app.getFilesDir(), "SB_platfrom_data_backup.sbd");
        // One backup holds beacons_data and the other holds beacons, each parsed back to equal the
        // server's content.
        assertEquals(beaconsData(), JSONValue.parse(Files.readString(backup.toPath())));
        assertEquals(cms.content(KEY).get("beacons"), JSONValue.parse(Files.readString(platformBackup.toPath())));
        String userUid = platformPref(".user_id");
        // The first request carries no user_uid; the server makes one up, and the SDK keeps it.
        assertTrue(userUid != null && !cms.forms().get(0).containsKey("user_uid"));
        assertEquals(1, cms.analytics().size());
        assertEquals(12L, cms.analytics().get(0).get("beacon_id"));
        // The queued row went out with the content request and has left the table.
        assertEquals(0, pendingRows());

        // the next call names the user; a key that the CMS doesn't know clears the content
        SBPlatform.getInstance(app).setApiKey("unknown-key");
        // The server answers a key it does not know with a failure, after which both backups are
        // removed.
        await(() -> !backup.exists() && !platformBackup.exists());
        // The second request sends the uid kept from the first answer.
        assertEquals(userUid, cms.forms().get(1).get("user_uid"));
    }

    @Test
    public void aBeaconComingNearTriggersItsContentAndRecordsAnalytics() throws Exception {
        SBPlatform platform = loadedPlatform();
        List<JSONObject> informations = new ArrayList<JSONObject>();
        List<Intent> intents = new ArrayList<Intent>();
        // informations gets the datas of each triggered content, and intents gets each screen the
        // platform asks to start.
        platform.setPlatformListener(informations::add);
        platform.setPlatformActivityListener(intents::add);
        platform.startListening();
        BluetoothAdapter.LeScanCallback radio = TestSupport.scanCallback(app);

        // beacons 1#2 and 1#3 come near in one cycle; the content of 1#3 is out of its dates
        radio.onLeScan(null, -59, iBeaconRecord(UUID, 1, 2, -59));
        radio.onLeScan(null, -59, iBeaconRecord(UUID, 1, 3, -59));
        // Advancing 3000 ms ends the scan cycle, in which both beacons change from FAR to NEAR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // This takes the datas under proximity "2" of UUID#1#2 (2 is the NEAR code, as the row
        // check below shows); these datas are what both listeners receive.
        JSONObject nearDatas = (JSONObject) ((JSONObject) ((JSONObject) ((JSONObject) beaconsData()
                .get(UUID + "#1#2")).get("proximities")).get("2")).get("datas");
        assertEquals(List.of(nearDatas), informations);
        assertEquals(1, intents.size());
        assertEquals(SBBeaconActivity.class.getName(), intents.get(0).getComponent().getClassName());
        // The intent carries the same datas under "datas", the key that SBBeaconActivity reads.
        assertEquals(nearDatas, intents.get(0).getSerializableExtra("datas"));

        // the row stored while the first went out stays pending until the next send
        await(() -> pendingRows() < 2);
        // Both changes were recorded, as beacon ids 12 and 13: one reached the server and the
        // other is still in the table. Which is which is not fixed, hence the set.
        assertEquals(1, cms.analytics().size());
        AnalyticData pending = (AnalyticData) db.findAll(AnalyticData.class).get(0);
        assertEquals(Set.of(12L, 13L), Set.of(cms.analytics().get(0).get("beacon_id"), pending.beacon_id));
        // Setting the key again loads once more and sends what is still pending.
        platform.setApiKey(KEY);
        await(() -> cms.analytics().size() == 2 && pendingRows() == 0);
        assertEquals(pending.beacon_id, cms.analytics().get(1).get("beacon_id"));
        JSONObject row = cms.analytics().stream().filter(r -> r.get("beacon_id").equals(12L)).findFirst().get();
        // The FAR to NEAR change of beacon 12 arrives as 3 then 2.
        assertEquals(List.of(3L, 2L), List.of(row.get("from_proximity"), row.get("to_proximity")));
        platform.stopListening();
    }

    @Test
    public void offlineABeaconTriggersItsContentAndTheNetworkComingBackSendsItsRowAndLoadsTheCalibration() throws Exception {
        SBPlatform platform = loadedPlatform();
        List<Intent> intents = new ArrayList<Intent>();
        platform.setPlatformActivityListener(intents::add);
        platform.startListening();
        setWifi(false);
        // The broadcast reports the network change, and idle lets the platform's receiver run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        TestSupport.scanCallback(app).onLeScan(null, -59, iBeaconRecord(UUID, 1, 2, -59));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Offline, the content still triggers from the data already loaded, while the row stays
        // queued and no calibration is loaded.
        assertEquals(1, intents.size());
        assertEquals(1, pendingRows());
        assertTrue(cms.analytics().isEmpty());
        assertFalse(SBCalibratorManager.getInstance().hasDatas());

        setWifi(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Coming back online both sends the queued row and loads the calibration.
        await(() -> SBCalibratorManager.getInstance().hasDatas() && pendingRows() == 0);
        assertEquals(12L, cms.analytics().get(0).get("beacon_id"));
        SBCalibrator calibrator = SBCalibratorManager.getInstance().getCalibratorByBeacon(beacon(3));
        assertEquals("-65|0.8|4.0|15.0", calibrator.getBaseTxPower() + "|" + calibrator.getImmediateLimit() + "|"
                + calibrator.getNearLimit() + "|" + calibrator.getFarLimit());
        // The last request is the calibration one, and it names the platform as "Android".
        assertEquals("Android", cms.forms().get(cms.forms().size() - 1).get("dt"));
        platform.stopListening();
    }

    @Test
    public void aLoadThatFailedOfflineOrWhoseAnswerThrewIsDoneAgain() throws Exception {
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTask background work waits in this executor until runAll, so each request runs at a
        // moment the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        SBPlatform platform = SBPlatform.getInstance(app);
        platform.startListening();
        // With the server down, the first load fails.
        cms.stop();
        platform.setApiKey(KEY);
        requests.runAll();
        // idle delivers the failed result on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // back online with no analytics pending, the content is loaded
        cms = new CmsStandIn();
        // A stopped HttpsServer cannot be started again, hence the new instance.
        cms.start();
        // With no analytics pending, the connectivity broadcast makes the platform load the
        // content again; the beacon name found below proves it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Entrance", platform.getBeaconName(beacon(2)));

        // an answer that can't be read throws, and the next load still goes out
        platform.setApiKey("unexpected-answer");
        requests.runAll();
        // The answer for this key surfaces as a ClassCastException thrown out of idle on the main
        // looper.
        assertThrows(ClassCastException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        // sent already counts the failed request, so one more form shows the next load went out.
        int sent = cms.forms().size();
        platform.setApiKey(KEY);
        requests.runAll();
        assertEquals(sent + 1, cms.forms().size());
        platform.stopListening();
    }

    @Test
    public void namesTheBeaconsOfTheLoadedContent() throws Exception {
        // Before any load, no beacon has a name.
        assertNull(SBPlatform.getInstance(app).getBeaconName(beacon(2)));
        SBPlatform platform = loadedPlatform();
        assertEquals("Entrance", platform.getBeaconName(beacon(2)));
        assertEquals("Beacon above the front door", platform.getBeaconDescription(beacon(2)));
        // Beacon 1#9 has no entry, so both its name and description are null.
        assertNull(platform.getBeaconName(beacon(9)));
        assertNull(platform.getBeaconDescription(beacon(9)));
    }

    @Test
    public void httpPostShowsALoaderAndReportsAFailedAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] status = { 0 };
        // httpPOST returns true and shows a loader while the request runs; the server answers the
        // unknown path with 404.
        assertTrue(ASyncTaskUtils.httpPOST(activity, "https://cms.platform.example/api/unknown", new HashMap<String, Object>(),
                new OnAHttpRequestListener() {
                    public void onAHttpRequestSuccess(AHttpRequest request, String response) {
                        fail("answered " + response);
                    }

                    public void onAHttpRequestFail(AHttpRequest request, int failStatus) {
                        status[0] = failStatus;
                    }
                }));
        ProgressDialog loader = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertEquals("Loading...", shadowOf(loader).getMessage().toString());

        // The fail callback receives the HTTP status, and by then the loader has been dismissed.
        await(() -> status[0] != 0);
        assertEquals(404, status[0]);
        assertFalse(loader.isShowing());
    }
}
