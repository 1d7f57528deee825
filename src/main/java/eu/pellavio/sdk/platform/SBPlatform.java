/*
 * Links beacon proximity events to content and analytics held by a remote CMS, as one shared
 * instance per process. setApiKey, and later each wifi, WiMAX or mobile connection, sends a POST
 * that uploads the stored AnalyticData rows and returns beacon content maps. Those maps are kept
 * in fields, copied to backup files in the app files dir and restored from those files when a
 * later answer leaves them null. onUpdatedProximity reads beaconsDatasMap to notify both
 * listeners, saves an analytics row and uploads again when connected. startListening must run for
 * any events to arrive, and nothing is sent until an API key is set.
 */
package eu.pellavio.sdk.platform;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import eu.pellavio.sdk.analytics.data.common.DBManager;
import eu.pellavio.sdk.analytics.data.models.AnalyticData;
import eu.pellavio.sdk.app.json.JSONResponse;
import eu.pellavio.sdk.app.utils.ASyncTaskUtils;
import eu.pellavio.sdk.app.utils.PrefUtils;
import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.calibrator.SBCalibratorManager;
import eu.pellavio.sdk.connectivity.NetworkConnectivityListener;
import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBLocationManager;
import eu.pellavio.sdk.core.SBLocationManagerListener;
import eu.pellavio.sdk.core.SBRegion;
import eu.pellavio.sdk.http.AHttpRequest;
import eu.pellavio.sdk.http.OnAHttpRequestListener;
import eu.pellavio.sdk.utils.SBErrorMessage;
import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class SBPlatform implements SBLocationManagerListener {

	/**
	 * Preference file name, set in the constructor before any PrefUtils call; the two keys below
	 * hold values copied from server answers and sent back on later requests.
	 */
	private static final String SB_PREFS_KEY               = "eu.pellavio.platform.prefs";
	private static final String SB_PREFS_KEY_USER_ID       = ".user_id";
	private static final String SB_PREFS_KEY_LAST_UPDATE_DATE = ".last_update_date";
	
	private static final String SB_API_GET_DATAS_URL       = "https://cms.platform.example/api/get/datas";
	private static final String SB_API_GET_CALIBRATION_URL = "https://cms.platform.example/api/get/calibration";
	
	// DATA backup to be able to recover data
	private static final String SB_DATA_BACKUP_FILENAME             = "SB_data_backup.sbd";
	/**
	 * Holds the JSON of the "beacons" section; the file above holds "beacons_data".
	 */
	private static final String SB_PLATFORM_DATA_BACKUP_FILENAME     = "SB_platfrom_data_backup.sbd";
	private static final String SB_PLATFORM_REGION_ID               = "eu.pellavio.platform.region.id.ABCD";
	/**
	 * Message id passed to the connectivity notifier and matched in handleMessage.
	 */
	private static final int SB_CONNECTIVITY_HANDLER_ID                    = 100;
	
	/**
	 * For testing purposes !
	 * Send "debug" DATA to SB, 1 enable | 0 disable
	 */
	private final static int SB_ANALYTICS_DEBUG  = 0;
	
	/**
	 * Built by the first getInstance call and reused afterwards.
	 */
	private static SBPlatform _instance;
	private static Handler _networkHandler;
	private Context context;
	private SBPlatformListener listener;
	private SBPlatformActivityListener activityListener;
	private boolean useCustomCalibration;
	private NetworkConnectivityListener networkNotifier;
	private DBManager dbManager;
	private String apiKey;
	/**
	 * Beacon content keyed by SBUtils.uniqueIDForBeacon; each entry may hold beacon_id,
	 * beacon_name, beacon_description and a "proximities" object. It stays null until a request
	 * succeeds or a backup file is read, and while null, proximity events are ignored.
	 */
	private JSONObject beaconsDatasMap;
	/**
	 * Filled from the "beacons" section of a response or its backup file.
	 */
	private JSONObject beaconsMap;
	/**
	 * Allows one data request at a time; both callbacks clear it, and so does a false return from
	 * httpPOST.
	 */
	private boolean httpInProgress;
	/**
	 * Rows last serialized by getLocalAnalyticsDataJsonString, so a successful upload deletes just
	 * those rows.
	 */
	private ArrayList<AnalyticData> lastReadAnalytics;

	public final class DataKey {
		
		public static final String TITLE                = "title";
		public static final String DESCRIPTION          = "description";
		public static final String MEDIA_TYPE           = "media_type";
		public static final String MEDIA_CONTENT        = "media_content";
		
	}
	
	public final class DataType {
		
		public static final String IMAGE                = "image";
		public static final String VIDEO                = "video";
		public static final String WEB                  = "web";
		public static final String SOUND                = "sound";
		@Deprecated
		public static final String TEXT                 = "text";
		public static final String NONE                 = "none";
		
	}
	
	/**
	 * The first call builds the instance with this context; later calls only swap in the new
	 * context, which is then used for files, prefs and the location manager.
	 */
	public static SBPlatform getInstance(Context context) {
		if (_instance == null) { 
			_instance = new SBPlatform(context);
			_instance.useCustomCalibration = false;
		} else { 
			_instance.context = context;
		}
		return _instance;
	}
	
	/**
	 * Sets the prefs name first so every later PrefUtils call uses it, then wires connectivity
	 * messages, opens the analytics database and registers the platform beacon region when BLE is
	 * available.
	 */
	private SBPlatform(final Context context) {
		//use custom prefs name
		PrefUtils.setSharedPrefName(SB_PREFS_KEY);
		this.httpInProgress = false;
		this.context = context;
		// A Handler built without a Looper uses the current thread's Looper, so the first
		// getInstance call must run on a thread that has one.
		_networkHandler = new Handler() {
		    
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        // Without network info there is no type to check, so the message is dropped.
		        if(networkNotifier == null || networkNotifier.getNetworkInfo() == null)
        		{
        			return;
        		}
		        int networkType = networkNotifier.getNetworkInfo().getType();
		        switch (msg.what)
		        {
		            case SB_CONNECTIVITY_HANDLER_ID:
		            	if (networkNotifier.getState() == NetworkConnectivityListener.State.CONNECTED) {
		            		// Only these three connected types trigger a sync; any other connected
		            		// type is ignored.
		            		if(networkType == ConnectivityManager.TYPE_WIFI || 
		            		   networkType == ConnectivityManager.TYPE_WIMAX ||
		            		   networkType == ConnectivityManager.TYPE_MOBILE) {
		            			onNetworkAvailable();
		            		}
		            	}
		            break;
		        }
		    }
		};
		networkNotifier = new NetworkConnectivityListener();
		networkNotifier.registerHandler(_networkHandler, SB_CONNECTIVITY_HANDLER_ID);
		
		// SQLite store for pending analytics rows: database "SBAnalytics", schema version 1, one
		// AnalyticData table.
		dbManager = new DBManager(this.context, "SBAnalytics", 1);
		dbManager.addEntityModelClass(AnalyticData.class);
		dbManager.showLog(true);
		// check ble is supported
		if(this.bleIsSupported()) {
			//register the platform beacon region
			SBLocationManager sbManager = SBLocationManager.getInstance(context);
			// Adds a region built from the fixed platform id and SBUtils' base UUID;
			// startListening then monitors it with every other region.
			sbManager.addBeaconRegion(SBRegion.create(SB_PLATFORM_REGION_ID, SBUtils.SBBaseProximityUuid));
		} else {
			
			SBLogger.w(SBErrorMessage.SB_LOCATION_MANAGER_BLE_NOT_SUPPORTED);
		}
	}
	
	private boolean bleIsSupported() {
		return SBUtils.bluetoothLowEnergyIsSupported(this.context);
	}
	
	/**
	 * Set the platform listener
	 * 
	 * @param platformListener
	 */
	public void setPlatformListener(SBPlatformListener platformListener) {
		this.listener = platformListener;
	}
	
	/**
	 * Set the platform activity listener
	 * 
	 * @param platformActivityListener
	 */
	public void setPlatformActivityListener(SBPlatformActivityListener platformActivityListener) {
		this.activityListener = platformActivityListener;
	}
	
	/**
	 * Check the debug is activated under SBLocationManager
	 * @return
	 */
	private boolean isDebug() {
		return SBLocationManager.getInstance(context).isDebug();
	}
	
	/**
	 * Get the number of analytics datas in database
	 * @return
	 */
	private long getNumberOfAnalyticsDataEntries() {
		// Any exception yields 0, which onNetworkAvailable reads as "no pending rows".
		long count = 0;
		try {
			count = this.dbManager.getNumberOfRows(AnalyticData.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Get local datas analytics in JSON format
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getLocalAnalyticsDataJsonString() {
		// Besides building the payload, this records the rows in lastReadAnalytics. It must run
		// just before loadDatasAndSendAnalytics so the rows deleted on success match those sent.
		// Example: rows A and B are sent, C is inserted while the request runs, success deletes A
		// and B, and C waits for the next upload. An empty table gives "[]".
		ArrayList<AnalyticData> entries = (ArrayList<AnalyticData>) this.dbManager.findAll(AnalyticData.class);
		this.lastReadAnalytics = entries;
		JSONArray jsonArray = new JSONArray();
		for (AnalyticData analyticData : entries) {
			jsonArray.add(analyticData.toJSONObject());
		}
		// return the JSON string of JSON Array of JSON objects
		return jsonArray.toJSONString();
	}
	
	/**
	 * Get file dir from context
	 * @return
	 */
	private File getFileDir() {
		// Returns null when no context is set.
		if(this.context != null) {
			return this.context.getFilesDir();
		}
		return null;
	}
	
	/**
	 * Write content into a file
	 * @param content
	 * @param file
	 * @return
	 */
	private boolean writeContentIntoFile(String content, File file) {
		// Returns false for a null argument or any I/O error. An existing file is overwritten, and
		// the bytes use the platform default charset.
		if(content == null || file == null) return false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// write datas into file
				fos.write(content.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Get File content
	 * @param file
	 * @return
	 */
	private String getContentOfFile(File file) {
		// Returns null for a missing file or on an IOException.
		if(file == null || !file.exists()) return null;
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			FileInputStream fis = new FileInputStream(file);
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(fis);
			    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			    String line;
			    // readLine drops line breaks, so lines are joined; single-line JSON written by
			    // writeContentIntoFile is read back unchanged.
			    while ((line = bufferedReader.readLine()) != null) {
			        sb.append(line);
			    }
			} finally {
			    fis.close();
			}
			result = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Start listening the main SB Platform
	 * - Start Beacon region monitoring 
	 */
	public void startListening() {
		// Starts connectivity callbacks, which drive onNetworkAvailable, then registers for
		// proximity callbacks and starts monitoring all regions.
		networkNotifier.startListening(this.context);
		SBLocationManager.getInstance(this.context).addBeaconLocationListener(this);
		SBLocationManager.getInstance(this.context).startMonitoringAllBeaconRegions();
	}
	
	/**
	 * Stop listening he main SB Platform
	 * - Stop Beacon region monitoring 
	 */
	public void stopListening() {
		// Undoes startListening in reverse: network first, then monitoring, then the listener.
		networkNotifier.stopListening();
		SBLocationManager.getInstance(this.context).stopMonitoringAllBeaconRegions();
		SBLocationManager.getInstance(this.context).removeBeaconLocationListener(this);
	}
	
	/**
	 * Set your API key to access the CMS
	 * - Loads the beacon datas and sends pending analytics
	 * @param apiKey
	 */
	public void setApiKey(String apiKey) {
		// Sends pending analytics at once; calibration is loaded only in onNetworkAvailable.
		this.apiKey = apiKey;
		this.loadDatasAndSendAnalytics(getLocalAnalyticsDataJsonString());
	}

	/**
	 * Perform GET datas for beacons
	 * @param analyticsJSONString
	 */
	private void loadDatasAndSendAnalytics(String analyticsJSONString) {
		// While a request is running, a new call is dropped rather than queued; its rows stay in
		// the database for the next trigger.
		if(this.httpInProgress) return;
		// Taken before the request starts, so later calls that overwrite lastReadAnalytics don't
		// change which rows this request deletes.
		final ArrayList<AnalyticData> sentAnalytics = this.lastReadAnalytics;
		if(isDebug()) SBLogger.d("Performs load datas and send analytics");
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		// Without a key the method returns before setting httpInProgress, so later calls are not
		// blocked.
		if(this.apiKey == null) return;
		
		params.put("api_key", apiKey);
		
		if(PrefUtils.prefContainsKey(this.context, SB_PREFS_KEY_USER_ID)) {
			params.put("user_uid", PrefUtils.getPref(this.context, SB_PREFS_KEY_USER_ID));
		}
		
		if(PrefUtils.prefContainsKey(this.context, SB_PREFS_KEY_LAST_UPDATE_DATE)) {
			params.put("last_update_date", PrefUtils.getPref(this.context, SB_PREFS_KEY_LAST_UPDATE_DATE));
		}
		
		if(analyticsJSONString != null) 
		{
			params.put("analytics_datas", analyticsJSONString);
		}
		if(isDebug()) SBLogger.d("Call GET datas webservice using API key");
		this.httpInProgress = true;
		// Runs the POST through ASyncTaskUtils; the listener below handles the result.
		boolean httpSuccess = ASyncTaskUtils.httpPOST(this.context, SB_API_GET_DATAS_URL, params, false, null, null, new OnAHttpRequestListener() {
			
			@Override
			public void onAHttpRequestSuccess(AHttpRequest httpRequest,	String textResult) 
			{
				// the request is over, even where handling its answer throws
				httpInProgress = false;
				if(isDebug()) SBLogger.d("Response from GET DATAS: " + textResult);
				JSONResponse jsonResponse = JSONResponse.fromString(textResult);
				// On success, deletes the sent rows, then stores each section present in the
				// answer; absent sections keep their old values.
				if(jsonResponse.isSuccess()) 
				{
					// the entries sent with this request can be deleted, those stored meanwhile stay
					if(isDebug()) SBLogger.d("SBPlatform clear the sent AnalyticData entries");
					// Deletes only rows from the sent snapshot.
					for (AnalyticData analyticData : sentAnalytics) dbManager.deleteEntity(analyticData);
					
					JSONObject jsonDatas = jsonResponse.datas();
					String datasMapContent;
					// The new map replaces the in-memory one and overwrites the backup file; a
					// failed write is ignored, and the map is still used.
					if(jsonDatas.containsKey("beacons_data"))
					{
						beaconsDatasMap = (JSONObject)jsonDatas.get("beacons_data");
						datasMapContent = beaconsDatasMap.toJSONString();
						File fileDir = getFileDir();
						File datasMapFile = new File(fileDir, SB_DATA_BACKUP_FILENAME);
						if(isDebug()) SBLogger.d("BPlatform will write string info [" + datasMapFile.getPath() + "]");
						writeContentIntoFile(datasMapContent, datasMapFile);
						// deallocate memory
						datasMapContent = null;
					}
					if(jsonDatas.containsKey("beacons"))
					{
						beaconsMap = (JSONObject)jsonDatas.get("beacons");
						datasMapContent = beaconsMap.toJSONString();
						File fileDir = getFileDir();
						File datasMapFile = new File(fileDir, SB_PLATFORM_DATA_BACKUP_FILENAME);
						if(isDebug()) SBLogger.d("SBPlatform will write [" + datasMapContent + "] into [" + datasMapFile.getPath() + "]");
						writeContentIntoFile(datasMapContent, datasMapFile);
						// deallocate memory
						datasMapContent = null;
					}
					
					// Stored so the next request sends it as user_uid.
					if(jsonDatas.containsKey("user_uid"))
					{
						PrefUtils.setPref(context, SB_PREFS_KEY_USER_ID, jsonDatas.get("user_uid").toString());
						if(isDebug()) SBLogger.d("SBPlatform will set [" + jsonDatas.get("user_uid").toString() + "] to user pref using key [" + SB_PREFS_KEY_USER_ID + "]");
					}
					
					if(jsonDatas.containsKey("last_update_date"))
					{
						PrefUtils.setPref(context, SB_PREFS_KEY_LAST_UPDATE_DATE, jsonDatas.get("last_update_date").toString());
						if(isDebug()) SBLogger.d("SBPlatform will set [" + jsonDatas.get("last_update_date").toString() + "] to user pref using key [" + SB_PREFS_KEY_LAST_UPDATE_DATE + "]");
					}
				}
				
				// A success value of -1 deletes both backups and nulls both maps, so proximity
				// events are ignored until new data arrives. Any other value leads to the else
				// branch.
				if(jsonResponse.success() == -1) {
					// clear all local datas
					File fileDir = getFileDir();
					File datasMapFile = new File(fileDir, SB_DATA_BACKUP_FILENAME);
					boolean deletionSuccess = datasMapFile.delete();
					if(isDebug()) SBLogger.d("SBPlatform delete file at [" + datasMapFile.getPath() + "] | status: " + (deletionSuccess ? "deleted" : "not deleted"));
					
					datasMapFile = new File(fileDir, SB_PLATFORM_DATA_BACKUP_FILENAME);
					deletionSuccess = datasMapFile.delete();
					if(isDebug()) SBLogger.d("SBPlatform delete file at [" + datasMapFile.getPath() + "] | status: " + (deletionSuccess ? "deleted" : "not deleted"));
					
					//clear local beacons map
					beaconsDatasMap = null;
					beaconsMap = null;
				} else {
					// try to gets data from file
					String datasMapFileContent;
					File fileDir = getFileDir();
					File datasMapFile;
					
					datasMapFile = new File(fileDir, SB_DATA_BACKUP_FILENAME);
					// A backup is read only when the map is still null, so data just received is
					// never replaced by the older file.
					if(beaconsDatasMap == null && datasMapFile.exists()) {
						datasMapFileContent = getContentOfFile(datasMapFile);
						// The parsed value is cast to JSONObject, so the file must hold a JSON
						// object.
						beaconsDatasMap = (JSONObject)JSONValue.parse(datasMapFileContent);
						if(isDebug() && beaconsDatasMap != null) SBLogger.d("SBPlatform gets content of file [" + datasMapFile.getPath() + "] | result-size: " + beaconsDatasMap.size());
					}
					datasMapFile = new File(fileDir, SB_PLATFORM_DATA_BACKUP_FILENAME);
					if(beaconsMap == null && datasMapFile.exists()) {
						datasMapFileContent = getContentOfFile(datasMapFile);
						beaconsMap = (JSONObject)JSONValue.parse(datasMapFileContent);
						if(isDebug() && beaconsMap != null) SBLogger.d("SBPlatform gets content of file [" + datasMapFile.getPath() + "] | result-size: " + beaconsMap.size());
					}
				}
			}
			
			@Override
			public void onAHttpRequestFail(AHttpRequest httpRequest,
					int responseCode) {
				// A failed request only clears the flag; the rows stay stored, and no backup is
				// restored on this path.
				httpInProgress = false;
			}
		});
		if(!httpSuccess) {
			httpInProgress = false;
		}
	}
	
	/**
	 * Load datas calibration
	 */
	private void loadCalibrationDatas() {
		// Skipped without a key or once the calibrator reports data, so each connection retries
		// until calibration is loaded. Unlike data loading, it has no in-progress guard.
		if(this.apiKey == null || SBCalibratorManager.getInstance().hasDatas()) return;
		if(isDebug()) SBLogger.d("Load calibration datas");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Short parameter names: "ak" carries the API key and "dt" the value of
		// SBCalibrator.getPlatformType().
		params.put("ak", this.apiKey);
		params.put("dt", SBCalibrator.getPlatformType());
		
		ASyncTaskUtils.httpPOST(this.context, SB_API_GET_CALIBRATION_URL, params, false, null, null, new OnAHttpRequestListener() {
			
			@Override
			public void onAHttpRequestSuccess(AHttpRequest httpRequest,
					String textResult) {
				JSONResponse jsonResponse = JSONResponse.fromString(textResult);
				if(jsonResponse.isSuccess()) {
					JSONObject propertyMap = (JSONObject)jsonResponse.datas().get("values");
					JSONArray beaconRepresentationArray = (JSONArray)jsonResponse.datas().get("beacons");
					
					// Applies nothing unless both sections are present; beacon representations are
					// added before the values are updated.
					if(propertyMap != null && beaconRepresentationArray != null) {
						if(isDebug()) SBLogger.d("We receive calibration values: " + propertyMap);
						JSONObject beaconRepr;
						for(int i=0, length=beaconRepresentationArray.size(); i<length;i++) {
							beaconRepr = (JSONObject) beaconRepresentationArray.get(i);
							SBCalibratorManager.getInstance().addBeaconRepresentation(beaconRepr);
						}
						
						SBCalibratorManager.getInstance().updateValuesWithMap(propertyMap);
					}
					
				}
				
			}
			
			@Override
			public void onAHttpRequestFail(AHttpRequest httpRequest,
					int responseCode) {
				// noop
			}
		});
	}
	
	/**
	 * Define if we use custom calibration from here or 
	 * custom calibration coded into the project
	 * 
	 * @param useCustomCalibration
	 */
	public void setUseCustomCalibration(boolean useCustomCalibration) {
		// Only stored here and returned by useCustomCalibration().
		this.useCustomCalibration = useCustomCalibration;
	}
	
	/**
	 * Define if we use custom calibration from here or
	 * custom calibration coded into the project
	 * 
	 * @return boolean
	 */
	public boolean useCustomCalibration() {
		return this.useCustomCalibration;
	}
	
	/**
	 * Notify the platform when the device is back from network
	 */
	private void onNetworkAvailable() {
		// Reloads when no beacon data is loaded yet or rows are pending, so a connection with data
		// loaded and no rows skips the data request. Calibration is still tried each time.
		if(this.apiKey == null) return;
		// check number of rows in database when the network is available
		if(beaconsDatasMap == null || this.getNumberOfAnalyticsDataEntries() > 0) {
			this.loadDatasAndSendAnalytics(this.getLocalAnalyticsDataJsonString());
		}
		this.loadCalibrationDatas();
	}

	@Override
	public void onEnteredBeacons(List<SBBeacon> beacons) {
		// NOOP
	}

	@Override
	public void onDiscoveredBeacons(List<SBBeacon> beacons) {
		// NOOP		
	}

	@Override
	public void onExitedBeacons(List<SBBeacon> beacons) {
		// NOOP
	}

	@Override
	public void onUpdatedProximity(SBBeacon beacon,	SBBeacon.Proximity fromProximity, SBBeacon.Proximity toProximity) {
	    // Seconds since the epoch, the same unit compared with start_date and end_date below.
	    long currentTime = getCurrentTime();
	    // True when the new proximity has a lower value than the old one and is not UNKNOWN, or
	    // when it leaves UNKNOWN. Example with values 3 and 2, neither UNKNOWN: going 3 to 2 is an
	    // enter, and 2 to 3 is not.
	    boolean proximityEnter = 
	    	(toProximity.getValue() < fromProximity.getValue() && toProximity != SBBeacon.Proximity.UNKNOWN) ||
	    	(fromProximity == SBBeacon.Proximity.UNKNOWN && toProximity != SBBeacon.Proximity.UNKNOWN);
	    
	    // Returns before any analytics row is written, so events before the first data load are
	    // not recorded.
	    if(beaconsDatasMap == null) {
	    	// no beacon datas received from the server yet
	    	return;
	    }
	    
		JSONObject beaconObject = (JSONObject) this.beaconsDatasMap.get(SBUtils.uniqueIDForBeacon(beacon));
		
		// Beacons missing from the map, or with empty entries, are neither notified nor recorded.
		if(beaconObject == null || beaconObject.isEmpty()) {
			// noop
			
		} else {
			JSONObject proximityObject = null;
			
			if (proximityEnter) {
				// if poximity has changed
				if(beaconObject.containsKey("proximities") && beaconObject.get("proximities") instanceof JSONObject) {
					// Proximity entries are keyed by the numeric value as a string; a value of 2
					// looks up "2".
					proximityObject = (JSONObject) ((JSONObject)beaconObject.get("proximities")).get(toProximity.getValue()+"");
				}

				if(proximityObject != null) {
					long startValidTime = Long.valueOf(proximityObject.get("start_date").toString());
					long endValidTime = Long.valueOf(proximityObject.get("end_date").toString());
					// Strict bounds in seconds: an event at exactly start_date or end_date does
					// not trigger.
					if(startValidTime < currentTime && currentTime < endValidTime) {
						if(this.listener != null) {
							// Both listeners receive the same "datas" object, the activity
							// listener wrapped in an Intent for SBBeaconActivity.
							JSONObject beaconDatas = (JSONObject)proximityObject.get("datas");
							this.listener.onBeaconTriggerInformation(beaconDatas);
						}
						if(this.activityListener != null) {
							JSONObject beaconDatas = (JSONObject)proximityObject.get("datas");
							Intent intent = new Intent(context, SBBeaconActivity.class);
							// JSONObject is a HashMap, so this stores it as a Serializable extra.
							intent.putExtra("datas", beaconDatas);
							this.activityListener.onBeaconTriggerActivityIntent(intent);
						}
					}
				}
			}
			// add values to database for analytics
			AnalyticData analyticData = new AnalyticData();
			analyticData.unix_time     = currentTime;
			analyticData.beacon_id     = Long.valueOf(beaconObject.get("beacon_id").toString());
			analyticData.from_proximity = fromProximity.getValue();
			analyticData.to_proximity   = toProximity.getValue();
			// Always the constant, which is 0.
			analyticData.debug          = SB_ANALYTICS_DEBUG;
			
			// add current available datas
			this.dbManager.insertEntity(analyticData);
			
			// try to send datas to a remote API
			// also send other previous pending datas if any
			// but if and only if Internet available
			if (networkNotifier.getState() == NetworkConnectivityListener.State.CONNECTED) {
				this.loadDatasAndSendAnalytics(this.getLocalAnalyticsDataJsonString());
			}
		}
	}
	
	/** 
	 * Get the name of the beacon. Refer to the CMS to create/manage beacon name
	 * @param beacon
	 * @return beacon name
	 */
	public String getBeaconName(SBBeacon beacon) {
		// Returns null when no data is loaded or the beacon has no entry.
		String beaconUID = SBUtils.uniqueIDForBeacon(beacon);
		if(this.beaconsDatasMap != null && this.beaconsDatasMap.get(beaconUID) != null) {
			return (String) ((JSONObject)this.beaconsDatasMap.get(beaconUID)).get("beacon_name");
		}
		return null;
	}
	
	/** 
	 * Get the description of the beacon. Refer to the CMS to create/manage beacon name
	 * @param beacon
	 * @return beacon description
	 */
	public String getBeaconDescription(SBBeacon beacon) {
		String beaconUID = SBUtils.uniqueIDForBeacon(beacon);
		if(this.beaconsDatasMap != null && this.beaconsDatasMap.get(beaconUID) != null) {
			return (String) ((JSONObject)this.beaconsDatasMap.get(beaconUID)).get("beacon_description");
		}
		return null;
	}
	
	/**
	 * Whole seconds; dividing milliseconds by 1000 drops the remainder.
	 */
	private long getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		long timeMillis = calendar.getTimeInMillis();
		return timeMillis/1000;
	}
}
