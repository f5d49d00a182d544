/*
 * Keeps an ad session in sync with one HTTP server: it builds signed requests from global device
 * parameters plus per-call fields, posts them, checks each reply's SHA-1 signature and hands the
 * parsed JSON to every registered module. Periodic refreshes run on a two-thread scheduled
 * executor; each successful or failed refresh schedules the next one, and refreshTaskCount limits
 * how many are pending at once. Lifecycle callbacks pause refreshes between OnStop and OnStart
 * through a lock and condition, and manage the network receiver. When a refresh finds no
 * connection, the session is marked canceled and restarted by the next connectivity change that
 * brings the network back.
 */
package com.obvovel.AdSystem;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with AdSystem as a lifecycle listener in the constructor and removes itself in
 * Release, so the On* callbacks below drive pausing, resuming and network tracking.
 */
public class Communicator implements AdSystem.IAdSystemNotification
{
	/**
	 * Result codes passed to OnCommunicatorFacebookInviteResponceReceived; InviteFacebookFriend
	 * maps the reply's Status text "ok", "invited" and "self" to the first three, and anything
	 * else, including transport, signature or JSON failures, to STATUS_UNKNOWN_ERROR.
	 */
	static int STATUS_OK = 0;
	static int STATUS_ALREADY_INVITED = 1;
	static int STATUS_SELF = 2;
	static int STATUS_UNKNOWN_ERROR = 3;
	
	/**
	 * Contract for modules held in the modules array; each gets the whole verified JSON reply in
	 * Refresh, in index order, before OnCommunicatorResponceReceived fires.
	 */
	protected interface ICommunicatorModule {
		void Refresh(JSONObject data); // Must not use http or threads. Otherwise OnCommunicatorResponceReceived will be called prior to actual modules' refreshes
		void Release();
		HashMap<String, HashMap<String, String>> GetParameters(); // Must be used for test mode only
	}
	
	/**
	 * Callbacks run on executor threads, not on the thread that called Start or
	 * InviteFacebookFriend.
	 */
	public interface ICommunicator {
		void OnCommunicatorResponceReceived();
		void OnCommunicatorResponceReceiveFailed();
		void OnCommunicatorFacebookInviteResponceReceived(int code);
	}
	
	/**
	 * Shared by refresh tasks, invite requests and PushTask; with two threads, a long request can
	 * delay other scheduled tasks.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	
	/**
	 * Guards onStopWasCalled; cond is signalled by OnStart to wake refresh tasks blocked in
	 * RefreshSession.
	 */
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	
	private ICommunicator iCommunicator;
	private Params config;
	
	private URI serverAddress;
	private HashMap<String, String> sendData;
	/**
	 * Set from each accepted reply by the mere presence of a "TestMode" key; while true, the next
	 * refresh also sends every module's parameters.
	 */
	private boolean isTestMode = false;
	/**
	 * True between OnStop and OnStart; a refresh that reaches its wait step while this is true
	 * blocks before sending anything.
	 */
	private boolean onStopWasCalled = false;
	
	/**
	 * Highest "Stamp" accepted so far; a reply whose stamp is not strictly greater is treated as a
	 * failure and its modules are not refreshed.
	 */
	private long currentStamp = 0;
	private String myFacebookID = null;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> events = new HashMap<Integer, Integer>();
	
	/**
	 * connected, registered and canceled are read and written under synchronized(this), since the
	 * receiver, lifecycle callbacks and executor threads all touch them.
	 */
	private boolean connected = false;
	private boolean registered = false;
	/**
	 * Set when RefreshSession stops for lack of network; OnConnect clears it and starts a new
	 * refresh, which is the only way a canceled session resumes.
	 */
	private boolean canceled = false;
	private boolean started = false;
	
	/**
	 * Number of refresh tasks scheduled or running; incremented in AddRefreshTask and decremented
	 * only after RefreshSession returns.
	 */
	private int refreshTaskCount = 0;
	
	/**
	 * Fires on connectivity broadcasts; UpdateNetworkStatus then acts only when the connected
	 * state actually changed.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			UpdateNetworkStatus();
		}
	};
	
	/**
	 * Keys into the modules array, one per module kind; each Set method below stores or removes
	 * its module at its own key.
	 */
	private Integer MODULE_DLC = 0;
	private Integer MODULE_OFFERS = 1;
	private Integer MODULE_POINTS = 2;
	private Integer MODULE_BANNERS = 3;
	private Integer MODULE_OFFERWALLS = 4;
	private Integer MODULE_INTERSTITIALS = 5;
	private Integer MODULE_OBVOVELINTERSTITIALS = 6;
	private Integer MODULE_ADVERTISERS = 7;
	private Integer MODULE_EVENTS = 8;
	
	/**
	 * Iterated in key order during refresh, so modules with lower keys receive the reply first.
	 */
	private SparseArray<ICommunicatorModule> modules = new SparseArray<ICommunicatorModule>();
	
	public Communicator(ICommunicator communicator, Params params)
	{
		iCommunicator = communicator;
		config = params;
		
		try
		{
			serverAddress = new URI("http://server1.example/UDS/update_hd.php");
		}
		catch (URISyntaxException e)
		{
		}
		
		// Global parameters merged into every request sent with global set to true; entries given
		// per request override these, e.g. "cm".
		sendData = new HashMap<String, String>();
		sendData.put("cm", "ss");
		sendData.put("cc", Device.NETWORK_COUNTRY_ISO);
		sendData.put("did", Device.DEVICE_ID);
		sendData.put("aid", Device.ANDROID_ID);
		sendData.put("lang", params.language);
		sendData.put("app", params.appId);
		sendData.put("version", Device.APP_VERSION);
		sendData.put("vcode", String.valueOf(Device.APP_CODE));
		sendData.put("operatorName", Device.OPERATOR_NAME);
		sendData.put("mac", Device.WIFI_ADDRESS);
		sendData.put("lc", Device.LOCALE_COUNTRY);
		sendData.put("ll", Device.LOCALE_LANG);
		sendData.put("br", Build.BRAND);
		sendData.put("av", Build.VERSION.RELEASE);
		sendData.put("pm", Build.MODEL);
		sendData.put("device", Build.BRAND + " " + Build.MODEL);
		sendData.put("xx", String.valueOf(Device.LATITUDE));
		sendData.put("yy", String.valueOf(Device.LONGITUDE));
		sendData.put("rt", Device.ROOTED ? "1" : "0");
		
		// The market entry is only added for the one market constant checked here; other markets
		// send no "market" key.
		if (Device.MARKET == Device.MARKET_AMAZON)
		{
			sendData.put("market", "amazon");
		}
		
		if (Device.MARKET == Device.MARKET_AMAZON)
		{
			sendData.put("lang", params.language);
		}
		
		// Registering the receiver and reading the current network state here means connected is
		// already accurate before Start is called.
		AdSystem.GetInstance().AddListener(this);
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}
	
	/**
	 * Stops the executor, interrupting running tasks, then releases modules.
	 */
	public void Release()
	{
		executor.shutdownNow();
		AdSystem.GetInstance().RemoveListener(this);
		
		// Each pass releases the module at index 0 and the loop runs until the array is empty, so
		// every module's Release must take the module out of modules, for example through its Set
		// method with null.
		while (modules.size() > 0)
		{
			modules.valueAt(0).Release();
		}
	}
	
	/**
	 * Marks the session as started so that OnStart may force refreshes later; the first refresh is
	 * scheduled with no delay and is dropped if another refresh is already pending.
	 */
	public void Start()
	{
		Log.d("AdSystem: Communicator", "Starting session!");
		started = true;
		
		AddRefreshTask(0, false, false);
	}
	
	public boolean IsTestMode()
	{
		return isTestMode;
	}
	
	public long GetTimeStamp()
	{
		return currentStamp;
	}
	
	public String GetDeviceID()
	{
		return Device.DEVICE_ID;
	}
	
	public int GetMarketType()
	{
		return Device.MARKET;
	}
	
	/**
	 * A null language leaves the stored "lang" unchanged, but the interstitial module is still
	 * told about the change.
	 */
	public void SetLanguage(final String language)
	{
		if (language != null)
		{
			sendData.put("lang", language);
		}
		
		// Inform ObvovelInterstitials library instance about new language
		ICommunicatorModule obvovelInterstitials = modules.get(MODULE_OBVOVELINTERSTITIALS);
		if (obvovelInterstitials != null)
		{
			try
			{
				// The changed flag is set before the language itself; a reflection failure in
				// either call is only logged.
				Class.forName("com.obvovel.AdSystem.ObvovelInterstitial").getMethod("SetLanguageChangedFlag", boolean.class).invoke(obvovelInterstitials, true);
				Class.forName("com.obvovel.AdSystem.ObvovelInterstitial").getMethod("SetLanguage", String.class).invoke(obvovelInterstitials, language);
			}
			catch (Exception e)
			{
				Log.e("AdSystem: Communicator", "System could not inform ObvovelInterstitials about new language");
			}
		}
	}
	
	/**
	 * Passing null removes "fbid" from the global parameters, so later requests stop carrying it
	 * and invites are refused.
	 */
	public void SetFacebookID(String facebookID)
	{
		myFacebookID = facebookID;
		
		if (myFacebookID != null)
		{
			sendData.put("fbid", myFacebookID);
		}
		else
		{
			sendData.remove("fbid");
		}
	}
	
	/**
	 * Requires SetFacebookID first; otherwise only an error is logged and no callback fires. The
	 * request runs on the executor and reports its result through the callback.
	 */
	public void InviteFacebookFriend(final String facebookID, final int pointsType)
	{
		if (myFacebookID == null)
		{
			Log.e("AdSystem: Communicator", "Cannot invite friend. Set your facebook ID first by calling Communicators::SetFacebookID(String ID) method");
		}
		else
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					HashMap<String, String> fbData = new HashMap<String, String>();
					fbData.put("cm", "invite");
					fbData.put("fbid", myFacebookID);
					fbData.put("fbtarget", facebookID);
					fbData.put("ptype", ""+pointsType);
					
					// Global parameters are merged in, and this command's "cm" and "fbid" override
					// the global ones.
					byte[] responce = SendRequest(fbData, true);
					if (responce == null)
					{
						iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_UNKNOWN_ERROR);
					}
					else
					{
						// Replies have the form "json&signature"; e.g.
						// "{\"Status\":\"ok\"}&3f2a..." splits into the JSON and the hex signature
						// checked below.
						String[] data = new String(responce).split("&");
						String hash = GetHash(data[0]);
						
						// The signature must equal GetHash of the JSON part, which is SHA-1 over
						// the secret key followed by that text; a reply without a second part also
						// fails.
						if ((data.length < 2) || (data[1] == null) || (hash.compareTo(data[1]) != 0))
						{
							iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_UNKNOWN_ERROR);
						}
						else
						{
							JSONObject json;
							try
							{
								json = new JSONObject(data[0]);
								String status = json.optString("Status");
								
								// Status comparisons ignore case, so "OK" and "ok" both map to
								// STATUS_OK.
								if (status.compareToIgnoreCase("ok") == 0)
								{
									iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_OK);
								}
								else if (status.compareToIgnoreCase("invited") == 0)
								{
									iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_ALREADY_INVITED);
								}
								else if (status.compareToIgnoreCase("self") == 0)
								{
									iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_SELF);
								}
								else
								{
									iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_UNKNOWN_ERROR);
								}
							}
							catch (JSONException e)
							{
								iCommunicator.OnCommunicatorFacebookInviteResponceReceived(STATUS_UNKNOWN_ERROR);
							}
						}
					}
				}
			};
			
			// A zero delay runs the invite as soon as an executor thread is free.
			executor.schedule(runnable, 0, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Sends only its own fields, without the global parameters, and runs on the caller's thread,
	 * blocking until the HTTP call ends; the reply is ignored.
	 */
	public void ReportError(String description)
	{
		HashMap<String, String> errData = new HashMap<String, String>();
		
		errData.put("cm", "err");
		errData.put("app", config.appId);
		errData.put("version", Device.APP_VERSION);
		errData.put("os", Build.VERSION.RELEASE);
		errData.put("device", Build.BRAND + " " + Build.MODEL);
		errData.put("msg", description);
		
		SendRequest(errData, false);
	}
	
	/**
	 * Runs one refresh on an executor thread: checks connectivity, waits while stopped, sends the
	 * request, verifies the reply and refreshes modules. Every path that receives or fails to
	 * receive a reply schedules the next refresh, 60 seconds later unless the reply says
	 * otherwise; the no-network path schedules nothing and relies on OnConnect.
	 */
	@SuppressLint("UseSparseArrays")
	private void RefreshSession()
	{
		synchronized (this)
		{
			// Without a connection no retry is scheduled; canceled lets OnConnect start a fresh
			// refresh once the network returns.
			if (connected == false)
			{
				Log.d("AdSystem: Communicator", "Cancel session: No internet connection!");
				canceled = true;
				iCommunicator.OnCommunicatorResponceReceiveFailed();
				return;
			}
		}
		
		// Stop refresh responce process on stop and start it again on start
		try
		{
			// The loop re-checks the flag after each wake-up, since OnStop may have been called
			// again before this thread runs.
			lock.lock();
			while (onStopWasCalled)
			{
				cond.await();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			return; // released while waiting
		}
		finally
		{
			lock.unlock();
		}
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("cm", "ss");
		
		// Receive events for consuming from Events module
		HashMap<Integer, Integer> eventsToConsume = null;
		// Events are read through reflection on the Events class; when it returns a map, the store
		// locale is also requested and sent as "sc" if present.
		ICommunicatorModule eventsModule = modules.get(MODULE_EVENTS);
		if (eventsModule != null)
		{
			try
			{
				// Receive events data for sending to server
				eventsToConsume = (HashMap<Integer, Integer>) Class.forName("com.obvovel.AdSystem.Events").getMethod("GetEventsForObvovel").invoke(eventsModule);
				if (eventsToConsume != null)
				{
					// If we have events to send we should receive store locale from events module
					String locale = (String)Class.forName("com.obvovel.AdSystem.Events").getMethod("GetStoreLocaleForObvovel").invoke(eventsModule);
					
					if (locale != null)
					{
						data.put("sc", locale);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("AdSystem: Communicator", "System could not receive events to send");
			}
		}
		
		// Only in test mode system sends current modules configuration
		if (isTestMode)
		{
			// Parameter maps of all modules are merged by provider name, so a later module's entry
			// replaces an earlier one with the same key.
			HashMap<String, HashMap<String, String>> providers = new HashMap<String, HashMap<String, String>>();
			
			for (int j = 0; j < modules.size(); ++j)
			{
				if (modules.valueAt(j).GetParameters() != null)
				{
					providers.putAll(modules.valueAt(j).GetParameters());
				}
			}
			
			JSONObject json = new JSONObject(providers);
			data.put("providers", json.toString());
		}
		
		// An empty events map sends no "events" field; otherwise it is sent as "key:value" pairs
		// joined by commas.
		if ((eventsToConsume != null) && (eventsToConsume.size() > 0))
		{
			data.put("events", GetEventsString(eventsToConsume));
		}
		
		// Sent with global parameters, so the request carries device data plus "cm", optional
		// "sc", "providers" and "events".
		byte[] responce = SendRequest(data, true);
		if (responce == null)
		{
			iCommunicator.OnCommunicatorResponceReceiveFailed();
			AddRefreshTask(60, false, true);
		}
		else
		{
			String raw = new String(responce);
			// Same "json&signature" format as invite replies, checked with the same hash rule
			// before any JSON is parsed.
			String[] responceData = raw.split("&");
			String hash = GetHash(responceData[0]);
			
			if ((responceData.length < 2) || (responceData[1] == null) || (hash.compareTo(responceData[1]) != 0))
			{
				iCommunicator.OnCommunicatorResponceReceiveFailed();
				AddRefreshTask(60, false, true);
			}
			else
			{
				JSONObject json;
				try
				{
					json = new JSONObject(responceData[0]);
					long newStamp = json.getLong("Stamp");
					
					// Only strictly newer stamps are accepted; e.g. with currentStamp 100, a reply
					// stamped 100 is rejected as a failure and retried after 60 seconds.
					if (currentStamp < newStamp)
					{
						currentStamp = newStamp;
					}
					else
					{
						iCommunicator.OnCommunicatorResponceReceiveFailed();
						AddRefreshTask(60, false, true);
						return;
					}
					
					// Updated before modules refresh, so GetParameters data is included from the
					// very next request after test mode appears.
					isTestMode = json.has("TestMode");
					
					// Module Refresh calls must finish synchronously, since the success callback
					// below assumes all modules are already updated.
					for (int i = 0; i < modules.size(); ++i)
					{
						modules.valueAt(i).Refresh(json);
					}
					
					// Inform Events module to consume events
					if ((eventsModule != null) && (eventsToConsume != null))
					{
						// Events are only marked as consumed after a verified, newer reply has
						// refreshed all modules; every failure path skips this call.
						try
						{
							Class.forName("com.obvovel.AdSystem.Events").getMethod("ConsumeEventsForObvovel", HashMap.class).invoke(eventsModule, eventsToConsume);
						}
						catch (Exception e)
						{
							Log.e("AdSystem: Communicator", "System could not consume events");
						}
					}
					
					iCommunicator.OnCommunicatorResponceReceived();
					// The next refresh uses the reply's "Refresh" value in seconds, defaulting to
					// 60 when the key is absent.
					AddRefreshTask(json.optLong("Refresh", 60), false, true);
				}
				catch (JSONException e)
				{
					iCommunicator.OnCommunicatorResponceReceiveFailed();
					AddRefreshTask(60, false, true);
				}
			}
		}
	}
	
	/**
	 * Unlike refresh tasks, the delay here is in milliseconds.
	 */
	protected void PushTask(Runnable task, long milis)
	{
		executor.schedule(task, milis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Builds "k=v;k=v" from the fields, Base64-encodes it, signs the encoded text with GetHash and
	 * posts both as form fields "data" and "s". Returns the raw reply body, or null when the
	 * request cannot be sent or read.
	 */
	protected byte[] SendRequest(HashMap<String, String> data, boolean global)
	{
		// Add global send params
		if (global)
		{
			// A copy is merged so that sendData keeps only the global values and per-request
			// fields never leak into later requests.
			HashMap<String, String> copy = new HashMap<String, String>(sendData);
			copy.putAll(data);
			data = copy;
		}
		
		// Field order follows HashMap iteration and is not fixed; the signature covers the encoded
		// text as produced, so the order does not affect verification.
		String command = GetCommand(data);
		String packedData = Base64.encode(command.getBytes());
		String sign = GetHash(packedData);
			
		List<NameValuePair> nameValuePairsStats = new ArrayList<NameValuePair>(2);
		nameValuePairsStats.add(new BasicNameValuePair("data", packedData));
		nameValuePairsStats.add(new BasicNameValuePair("s", sign));
		
		Log.d("AdSystem: Communicator", "Send message: " + command);
			
		byte[] responce = null;
		try
		{
			// A failure to build the form entity leaves the result null, which callers treat like
			// a network failure.
			responce = Send(serverAddress, new UrlEncodedFormEntity(nameValuePairsStats));
		}
		catch (UnsupportedEncodingException e)
		{
		}
		
		return responce;
	}
	
	/**
	 * Posts the entity when one is given and issues a GET otherwise. Protocol and I/O errors are
	 * printed and give a null result.
	 */
	private static byte[] Send(URI url, HttpEntity data)
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpUriRequest request;
		
		if (data != null)
		{
			HttpPost post = new HttpPost(url);
			post.setEntity(data);
			request = post;
		}
		else
		{
			HttpGet get = new HttpGet(url);
			request = get;
		}
		
		HttpResponse responce;
		ByteArrayOutputStream ostream;
		byte[] result = null;
		
		try
		{
			responce = httpClient.execute(request);
			ostream = new ByteArrayOutputStream();
			responce.getEntity().writeTo(ostream);
			result = ostream.toByteArray();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// A new client is created per call, and its connection manager is shut down after every
		// request, whether or not it succeeded.
		httpClient.getConnectionManager().shutdown();
		
		return result;
	}
	
	/**
	 * Joins entries as key=value separated by semicolons; e.g. {cm=ss, app=7} gives "cm=ss;app=7"
	 * in map order, and an empty map gives "".
	 */
	private static String GetCommand(HashMap<String, String> data)
	{
		String command = "";
		for (Map.Entry<String, String> entry : data.entrySet())
		{
			command = command.concat(entry.getKey() + "=" + entry.getValue() + ";");
		}
		
		// Removes the trailing semicolon left by the loop.
		if (command.length() > 1)
		{
			command = command.substring(0, command.length() - 1);
		}
		
		return command;
	}
	
	/**
	 * Joins entries as key:value separated by commas; e.g. {3=2, 7=1} gives "3:2,7:1" in map
	 * order, and an empty map gives "".
	 */
	private static String GetEventsString(HashMap<Integer, Integer> data)
	{
		String command = "";
		for (Map.Entry<Integer, Integer> entry : data.entrySet())
		{
			command = command.concat(String.valueOf(entry.getKey()) + ":" + String.valueOf(entry.getValue()) + ",");
		}
		
		if (command.length() > 1)
		{
			command = command.substring(0, command.length() - 1);
		}
		
		return command;
	}
	
	//
	//
	// PRIVATE
	//
	//
	
	private synchronized void AddRefreshTask(long delay, boolean forced, boolean logicFlow)
	{
		// Unless forced, a task is scheduled only when no other is pending. A call from inside a
		// running refresh (logicFlow) allows a count of 1, because the caller's own task is still
		// counted until RefreshSession returns. E.g. Start sets the count to 1; the refresh
		// schedules its successor, making 2; the finished task then drops it to 1.
		if (forced || refreshTaskCount <= (logicFlow ? 1 : 0))
		{
			refreshTaskCount += 1;
			
			Runnable task = new Runnable()
			{
				public void run()
				{
					RefreshSession();
					synchronized (Communicator.this)
					{
						// Decrements after RefreshSession returns, including early returns, so
						// each scheduled task is counted out exactly once.
						refreshTaskCount -= 1;
					}
				}
			};
			
			executor.schedule(task, delay, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Returns the lowercase hex SHA-1 of the secret key followed by the data, or an empty string
	 * if SHA-1 is unavailable. Used both to sign requests and to check reply signatures.
	 */
	protected String GetHash(String data)
	{
		String result = "";
		try
		{
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA1");
			
			data = config.secretKey + data;
			digest.update(data.getBytes());
			
			result = AsHex(digest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		
		return result;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, so a 20-byte SHA-1 digest gives 40 characters.
	 */
	protected static String AsHex(byte[] buf)
	{
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		
		for (i = 0; i < buf.length; i++)
		{
			// The byte is masked to 0..255 first; values below 0x10 get a leading zero, e.g. 0x0a
			// becomes "0a" and -1 becomes "ff".
			if (((int) buf[i] & 0xff) < 0x10)
			{
				strbuf.append("0");
			}
			
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}
		
		return strbuf.toString();
	}
	
	//
	//
	// MODULES
	//
	//
	
	protected void SetDLC(ICommunicatorModule dlc)
	{
		// Same pattern in every Set method: a module is stored when none is present, replaced with
		// a warning when one is, and removed when null replaces an existing one.
		ICommunicatorModule current = modules.get(MODULE_DLC);
		if ((current == null) && (dlc != null))
		{
			Log.d("AdSystem: Communicator", "DLC module now connected to AdSystem");
		}
		else if ((current != null) && (dlc != null))
		{
			Log.w("AdSystem: Communicator", "DLC module is already connected to AdSystem");
		}
		else if ((current != null) && (dlc == null))
		{
			Log.w("AdSystem: Communicator", "DLC module now disconnected from AdSystem");
			
			modules.remove(MODULE_DLC);
			return;
		}
		
		modules.put(MODULE_DLC, dlc);
	}
	
	protected void SetOffers(ICommunicatorModule offers)
	{
		ICommunicatorModule current = modules.get(MODULE_OFFERS);
		if ((current == null) && (offers != null))
		{
			Log.d("AdSystem: Communicator", "Offers module now connected to AdSystem");
		}
		else if ((current != null) && (offers != null))
		{
			Log.w("AdSystem: Communicator", "Offers module is already connected to AdSystem");
		}
		else if ((current != null) && (offers == null))
		{
			Log.w("AdSystem: Communicator", "Offers module now disconnected from AdSystem");
			
			modules.remove(MODULE_OFFERS);
			return;
		}
		
		modules.put(MODULE_OFFERS, offers);
	}
	
	protected void SetPoints(ICommunicatorModule points)
	{
		ICommunicatorModule current = modules.get(MODULE_POINTS);
		if ((current == null) && (points != null))
		{
			Log.d("AdSystem: Communicator", "Points module now connected to AdSystem");
		}
		else if ((current != null) && (points != null))
		{
			Log.w("AdSystem: Communicator", "Points module is already connected to AdSystem");
		}
		else if ((current != null) && (points == null))
		{
			Log.w("AdSystem: Communicator", "Points module now disconnected from AdSystem");
			
			modules.remove(MODULE_POINTS);
			return;
		}
		
		modules.put(MODULE_POINTS, points);
	}
	
	protected void SetBanners(ICommunicatorModule banners)
	{
		ICommunicatorModule current = modules.get(MODULE_BANNERS);
		if ((current == null) && (banners != null))
		{
			Log.d("AdSystem: Communicator", "Banners module now connected to AdSystem");
		}
		else if ((current != null) && (banners != null))
		{
			Log.w("AdSystem: Communicator", "Banners module is already connected to AdSystem");
		}
		else if ((current != null) && (banners == null))
		{
			Log.w("AdSystem: Communicator", "Banners module now disconnected from AdSystem");
			
			modules.remove(MODULE_BANNERS);
			return;
		}
		
		modules.put(MODULE_BANNERS, banners);
	}

	protected void SetInterstitials(ICommunicatorModule interstitials)
	{
		ICommunicatorModule current = modules.get(MODULE_INTERSTITIALS);
		if ((current == null) && (interstitials != null))
		{
			Log.d("AdSystem: Communicator", "Interstitials module now connected to AdSystem");
		}
		else if ((current != null) && (interstitials != null))
		{
			Log.w("AdSystem: Communicator", "Interstitials module is already connected to AdSystem");
		}
		else if ((current != null) && (interstitials == null))
		{
			Log.w("AdSystem: Communicator", "Interstitials module now disconnected from AdSystem");
			
			modules.remove(MODULE_INTERSTITIALS);
			return;
		}
		
		modules.put(MODULE_INTERSTITIALS, interstitials);
	}
	
	protected void SetOfferWalls(ICommunicatorModule offerWalls)
	{
		ICommunicatorModule current = modules.get(MODULE_OFFERWALLS);
		if ((current == null) && (offerWalls != null))
		{
			Log.d("AdSystem: Communicator", "OfferWalls module now connected to AdSystem");
		}
		else if ((current != null) && (offerWalls != null))
		{
			Log.w("AdSystem: Communicator", "OfferWalls module is already connected to AdSystem");
		}
		else if ((current != null) && (offerWalls == null))
		{
			Log.w("AdSystem: Communicator", "OfferWalls module now disconnected from AdSystem");
			
			modules.remove(MODULE_OFFERWALLS);
			return;
		}
		
		modules.put(MODULE_OFFERWALLS, offerWalls);
	}
	
	protected void SetObvovelInterstitial(ICommunicatorModule obvovel)
	{
		ICommunicatorModule current = modules.get(MODULE_OBVOVELINTERSTITIALS);
		if ((current == null) && (obvovel != null))
		{
			Log.d("AdSystem: Communicator", "ObvovelInterstitial module now connected to AdSystem");
			
			// A newly connected interstitial module receives the current "lang" at once, since
			// SetLanguage calls made earlier could not reach it.
			if (sendData.get("lang") != null)
			{
				try
				{
					Class.forName("com.obvovel.AdSystem.ObvovelInterstitial").getMethod("SetLanguage", String.class).invoke(obvovel, sendData.get("lang"));
				}
				catch (Exception e)
				{
					Log.e("AdSystem: Communicator", "System could not inform ObvovelInterstitials about new language");
				}
			}
		}
		else if ((current != null) && (obvovel != null))
		{
			Log.w("AdSystem: Communicator", "ObvovelInterstitial module is already connected to AdSystem");
		}
		else if ((current != null) && (obvovel == null))
		{
			Log.w("AdSystem: Communicator", "ObvovelInterstitial module now disconnected from AdSystem");
			
			modules.remove(MODULE_OBVOVELINTERSTITIALS);
			return;
		}
		
		modules.put(MODULE_OBVOVELINTERSTITIALS, obvovel);
	}
	
	protected void SetAdvertisers(ICommunicatorModule advertisers)
	{
		ICommunicatorModule current = modules.get(MODULE_ADVERTISERS);
		if ((current == null) && (advertisers != null))
		{
			Log.d("AdSystem: Communicator", "Advertisers module now connected to AdSystem");
		}
		else if ((current != null) && (advertisers != null))
		{
			Log.w("AdSystem: Communicator", "Advertisers module is already connected to AdSystem");
		}
		else if ((current != null) && (advertisers == null))
		{
			Log.w("AdSystem: Communicator", "Advertisers module now disconnected from AdSystem");
			
			modules.remove(MODULE_ADVERTISERS);
			return;
		}
		
		modules.put(MODULE_ADVERTISERS, advertisers);
	}
	
	protected void SetEvents(ICommunicatorModule events)
	{
		ICommunicatorModule current = modules.get(MODULE_EVENTS);
		if ((current == null) && (events != null))
		{
			Log.d("AdSystem: Communicator", "Events module now connected to AdSystem");
		}
		else if ((current != null) && (events != null))
		{
			Log.w("AdSystem: Communicator", "Events module is already connected to AdSystem");
		}
		else if ((current != null) && (events == null))
		{
			Log.w("AdSystem: Communicator", "Events module now disconnected from AdSystem");
			
			modules.remove(MODULE_EVENTS);
			return;
		}
		
		modules.put(MODULE_EVENTS, events);
	}
	
	/**
	 * appId is sent as "app", secretKey prefixes every hashed text, and language becomes the
	 * initial "lang" parameter.
	 */
	public static class Params
	{
		public String appId;
		public String secretKey;
		public String language;
		
		public Params() {}
		
		public Params(String app_id, String secret_key, String lang)
		{
			appId = app_id;
			secretKey = secret_key;
			language = lang;
		}
	}
	
	//
	//
	// LIFE CYLCE
	//
	//
	
	@Override
	public void OnCreate()
	{
	}
	
	/**
	 * Wakes any refresh blocked in RefreshSession and clears the stop flag under the lock.
	 */
	@Override
	public void OnStart()
	{
		lock.lock();
		cond.signalAll();
		
		boolean resumed = onStopWasCalled;
		onStopWasCalled = false;
		lock.unlock();
		
		// A forced refresh runs only when resuming after OnStop of a started session, ignoring the
		// pending-task limit so the session updates at once.
		if (started && resumed)
		{
			AddRefreshTask(0, true, false);
		}
	}
	
	/**
	 * Mirrors OnPause: the receiver is registered again and the state re-read, since broadcasts
	 * were missed while unregistered.
	 */
	@Override
	public void OnResume()
	{
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}
	
	/**
	 * Does not cancel a request already in flight; only refreshes that reach the wait step are
	 * held.
	 */
	@Override
	public void OnStop()
	{
		lock.lock();
		onStopWasCalled = true;
		lock.unlock();
	}
	
	/**
	 * Broadcasts are not received while paused; OnResume catches up by reading the state directly.
	 */
	@Override
	public void OnPause()
	{
		UnregisterNetworkStatusListener();
	}
	
	/**
	 * Releases everything, including the executor, so this instance cannot refresh after
	 * destruction.
	 */
	@Override
	public void OnDestroy()
	{
		Release();
	}
	
	@Override
	public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
	}
	
	//
	//
	// BROADCAST RECEIVER
	//
	//
	
	private void UpdateNetworkStatus()
	{
		// Reads the active network from the system service; no active network counts as
		// disconnected.
		ConnectivityManager connectivityManager = (ConnectivityManager) AdSystem.GetInstance().GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean connected = currentNetworkInfo != null && currentNetworkInfo.isConnected();
		
		boolean update = false;
		
		synchronized (this)
		{
			// XOR is true only when the new state differs from the stored one, so repeated
			// broadcasts with the same state do nothing.
			update = (this.connected ^ connected);
			
			if (update)
			{
				this.connected = connected;
			}
		}
		
		if (update)
		{
			// Connect and disconnect handlers run outside the synchronized block.
			if (this.connected)
			{
				OnConnect();
			}
			else
			{
				OnDisconnect();
			}
		}
	}
	
	/**
	 * The registered flag prevents registering the receiver twice when the constructor and
	 * OnResume both call this.
	 */
	private void RegisterNetworkStatusListener()
	{
		synchronized (this)
		{
			if (!registered)
			{
				Log.d("AdSystem: Communicator", "Registering network status listener!");
				
				IntentFilter intent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				AdSystem.GetInstance().GetActivity().registerReceiver(networkStateReceiver, intent);
				registered = true;
			}
		}
	}
	
	/**
	 * Skipped when not registered, since unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private void UnregisterNetworkStatusListener()
	{
		synchronized (this)
		{
			if (registered)
			{
				Log.d("AdSystem: Communicator", "Unregistering network status listener!");
				
				AdSystem.GetInstance().GetActivity().unregisterReceiver(networkStateReceiver);
				registered = false;
			}
		}
	}
	
	/**
	 * Restarts refreshing only when a refresh was canceled for lack of network; a connection while
	 * refreshes are still scheduled changes nothing.
	 */
	private void OnConnect()
	{
		Log.d("AdSystem: Communicator", "Connected to internet!");
		
		boolean restart = false;
		synchronized (this)
		{
			// Reading and clearing canceled together under the lock lets only one caller restart
			// the session.
			restart = canceled;
			canceled = false;
		}
		
		if (restart)
		{
			Log.d("AdSystem: Communicator", "Restarting session: Internet connection restored!");
			AddRefreshTask(0, false, false);
		}
	}
	
	/**
	 * Only logs; refreshes already scheduled keep running and cancel themselves when they find no
	 * connection.
	 */
	private void OnDisconnect()
	{
		Log.d("AdSystem: Communicator", "Lost connection!");
	}
}
