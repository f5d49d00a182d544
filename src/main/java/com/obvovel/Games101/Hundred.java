/*
 * Runs the game's activity: it hosts the OpenGL view and its native-backed renderer, forwards
 * lifecycle, key and screen-lock events to it, and answers the renderer's requests through a
 * message handler that shows ads, starts purchases and opens store or web pages. At launch it
 * checks the two expansion files (main and patch), either starting a download service or running a
 * background CRC check, and keeps the static game_loop_is_suspended flag set until that check
 * passes. Billing goes through a bound service whose connection restores owned purchases, and each
 * consumed purchase adds points to the renderer's static bonus_points. Leaving the game can
 * schedule four reminder alarms, and resuming cancels them.
 */
package com.obvovel.Games101;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.obvovel.Games101HD.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the expansion downloader's client: once onServiceConnected registers this activity's
 * messenger, the download service reports back through onDownloadStateChanged and
 * onDownloadProgress.
 */
public class Hundred extends Activity
        implements IDownloaderClient
{
    /**
     * Read and written only through getCurrentUser and setCurrentUser in this class.
     */
    private String currentUser;

    public HundredAdSystem adSystem;
    public HundredView         mHundredView;
    /**
     * Static, so it outlives this activity; this class calls Init in onCreate and Pause in
     * onPause.
     */
    public static SensorHandler sensor_handler = new SensorHandler();

    /**
     * Play billing success code, compared with the results of consumePurchase and getBuyIntent.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Set true while expansion files are downloading or being validated, and cleared only when
     * validation passes; it decides what the back key does and whether leaving schedules
     * reminders.
     */
    public static      boolean game_loop_is_suspended = false;

    private static final String TAG = "hundred";

    public static String[] mArrLanguages;
    public static int miLang;
    static {
        // Fixed table of eight language names; miLang starts at 0, the first entry.
        mArrLanguages = new String[8];
        mArrLanguages[0] = "English";
        mArrLanguages[1] = "French";
        mArrLanguages[2] = "German";
        mArrLanguages[3] = "Italian";
        mArrLanguages[4] = "Spanish";
        mArrLanguages[5] = "Russian";
        mArrLanguages[6] = "Japanese";
        mArrLanguages[7] = "Chinese";
        miLang = 0;
    }
    
    final Handler adHandler2 = new Handler();

    private Handler  adHandler;
    /**
     * Kept so customResume re-shows the banner only if the renderer has not hidden it with message
     * 0.
     */
    private boolean   mBannerVisible       = true;
    private int  mInterstitialIterator = 0;
    private long mInterstitialTime     = 0L;

    /**
     * Set in onStart, and again in onResume after a stop that scheduled reminders; being static,
     * it survives this instance.
     */
    static boolean hundred_activity_started = false;
    /**
     * Set once in onDestroy and never cleared in this class.
     */
    public static boolean hide_after_destroy = false;
    public static boolean intent_started = false; //запущено ли приложение через уведомление?

    /**
     * Cleared by disableSplashScreen when the renderer sends message 56.
     */
    public static boolean  splash_screen_visible = true;

    private PowerManager.WakeLock m_cWakeLock;

    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver mScreenReceiver = null;
    /**
     * Counts game endings (message 59) since the last onResume, which resets it to 0.
     */
    private int  game_end_counter = 0;

    /**
     * Non-null only between the billing connection's onServiceConnected and onServiceDisconnected;
     * every billing call checks it first.
     */
    IInAppBillingService mService = null;
    ServiceConnection mServiceConn = null;

    public String msubject = null;
    public String mtext = null;

    boolean is_test_mode = false;

    /**
     * mGlobalPaused follows onPause/onResume, while mPaused tracks whether view, sound and wake
     * lock are actually running; they differ while the screen is locked during a resumed activity.
     */
    public boolean mPaused = true, mGlobalPaused = true;

    /**
     * Filled by initMissText; entries 0 to 3 go into the reminder alarms scheduled by
     * setMissNotification.
     */
    String mMissText[] = new String[7];
    private boolean   mMissTextLoaded  = false;
    /**
     * Stops setMissNotification from scheduling twice; CancelAllNotifications clears it.
     */
    private boolean   mNotificationsSet       = false;

    /**
     * True from SCREEN_OFF until the device is unlocked; while true, customResume does nothing.
     */
    public boolean screen_locked = false;
    /**
     * Set after onStop schedules reminders, so a second stop without a resume in between does not
     * schedule again; onResume clears it.
     */
    private boolean    mHomePressed = false;

    private static final String LOG_TAG = "LVLDownloader";

    /**
     * True only while initDownloader has started a download; validateXAPKZipFiles clears it, which
     * changes what the back key does.
     */
    private boolean mDownloadingExp = false;

    /**
     * Holds -1 until CalcNeedToSwitchAxis stores the display's rotation constant during onCreate.
     */
    static int hundred_rotation = -1;
    /**
     * Weight of each new speed sample in the moving average; with an average of 1000 bytes/ms and
     * a sample of 2000, the new average is 0.005*2000 + 0.995*1000 = 1005.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Index 0 is the main expansion file and index 1 the patch; each holds the version and the
     * exact byte size that Helpers.doesFileExist checks.
     */
    private final static XAPKFile[] xAPKS = { new XAPKFile(true, 3, 205095864L), new XAPKFile(false, 11, 20342809L) };

    /**
     * Every result goes to the ad system first; only request code 1001, the one the purchase flow
     * in adHandler uses, is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        adSystem.OnActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // A cancelled or failed purchase flow can return no data.
            if (data == null) {
                return; //not handled here
            }
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                    String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
                    processPurchase(purchase);
                }
            }
        }
    }

    /**
     * Parses one purchase JSON record from the billing service; a bad record is logged and
     * ignored.
     */
    public void processPurchase(String purchase) {
        try {
            JSONObject jo = new JSONObject(purchase);
            int state = jo.getInt("purchaseState");
            // In the billing v3 data, purchaseState 0 means purchased; cancelled or refunded
            // records add nothing.
            if (state == 0) {
                String sku = jo.getString("productId");
                int points = BuyItemCatalog.GetPointsBySku(sku);
                Log.i(TAG, "Purchased:"+sku+"("+points+")");
                // SKUs that the catalog maps to 0 or fewer points are left unconsumed.
                if (points > 0) {
                    try {
                        if(mService != null) {
                            int response = mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));
                            // Points are credited only after the item is consumed, so a failed
                            // consume leaves the purchase owned and restorePurchases retries it on
                            // the next connection.
                            if (response == BILLING_RESPONSE_RESULT_OK) {
                                HundredRenderer.bonus_points += points;
                            }
                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Called each time the billing service connects; it runs every owned in-app purchase through
     * processPurchase, which consumes and credits any still pending.
     */
    public void restorePurchases() {
        IInAppBillingService mService = this.mService;
        Bundle b;
        try {
            if(mService != null) {
                b = this.mService.getPurchases(3, this.getPackageName(), "inapp", null);
                int response = b.getInt("RESPONSE_CODE");
                // On any other response code, or when the service is not connected, nothing
                // happens.
                if(response == 0) {
                    List<String> ownedSkus = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    for (String purchase : ownedSkus) {
                        processPurchase(purchase);
                    }
                    return;
                }
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Hands the installed package's data directory to the native layer; without the package info
     * the app cannot continue, so it throws.
     */
    private void InitDataPath()
    {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    "com.obvovel.Games101HD", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        HundredRenderer.nativeInitDataPath(applicationInfo.dataDir);
    }

    /**
     * Sets up in a fixed order: native data path, the expansion file check, sensors, billing, ads,
     * then the GL view and renderer with the handler the renderer uses to call back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // The native data path is set before initDownloader, which asks the native layer for
        // validation flags.
        InitDataPath();
        initDownloader();

        CalcNeedToSwitchAxis();
        sensor_handler.Init(this);

        //billing init
        mServiceConn = new ServiceConnection() {
            // Clearing mService makes every later billing call skip itself until the service
            // reconnects.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Owned purchases are restored on each connect, so credits whose consume failed
                // earlier are retried.
                mService = IInAppBillingService.Stub.asInterface(service);
                restorePurchases();
            }
        };
        // The explicit package ties the bind to the Play Store billing service; the connection is
        // unbound in onDestroy.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
        // On Amazon builds, purchase results arrive through the registered observer rather than
        // onActivityResult.
        if (PurchaseAmazonObserver.IsAmazonApp(this))
            PurchasingManager.registerObserver(new PurchaseAmazonObserver(this));

        //ads init
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
        ViewGroup gameLayout = (ViewGroup) findViewById(R.id.relative);
        // The ad system gets both this activity and the game layout; every lifecycle method below
        // forwards to it.
        adSystem = new HundredAdSystem(this, gameLayout, this);
        adSystem.OnCreate();

        // FULL_WAKE_LOCK keeps the screen on and ACQUIRE_CAUSES_WAKEUP turns it on when acquired;
        // customResume acquires it and customPause releases it, so each acquire is paired with one
        // release.
        m_cWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Hundred");

        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //локальный хэндлер для колбеков из рендерера
        adHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Messages 4 to 8 are purchase requests for catalog entries 0 to 4; message 6, for
                // example, buys catalog index 2.
                if(msg.what>=4 && msg.what<9) {
                    Log.d(TAG," sku: " + BuyItemCatalog.GetSkuByIdx(msg.what-4));
                    try {
                        // Amazon purchases are looked up by point value, with one added when the
                        // renderer's OfferID is 3.
                        if (PurchaseAmazonObserver.isAmazonApp)
                            PurchasingManager.initiatePurchaseRequest(PurchaseAmazonObserver.PointsToSku(BuyItemCatalog.GetPointsByIdx(msg.what - 4) + (HundredRenderer.OfferID == 3 ? 1 : 0)));
                        else if (mService != null) {
                            // Play purchases ask for a buy intent for the SKU; a non-OK response
                            // silently drops the request.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), BuyItemCatalog.GetSkuByIdx(msg.what - 4), "inapp", "");

                            if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // Request code 1001 routes the result to onActivityResult, which
                                // then calls processPurchase.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            }
                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    } catch (IntentSender.SendIntentException e1) {
                        e1.printStackTrace();
                    }
                }

                // Purchase messages 4 to 8 also reach this switch and fall into default.
                switch( msg.what)
                {
                    //Hide banner
                    case 0:
                        adSystem.GetBanners().Hide();
                        mBannerVisible = false;
                        break;

                    //Show banner
                    case 1:
                        adSystem.GetBanners().Show();
                        mBannerVisible = true;
                        break;

                    //Show offer wall
                    case 2:
                        adSystem.GetOfferWalls().Show();
                        break;

                    // Opens this game's store listing through the market URI scheme.
                    case 50:
                        Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvovel.Games101HD"));
                        startActivity(browserIntent2);
                        break;

                    // Opens a fixed web page in the browser.
                    case 51:
                        Intent browserIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplegamestudio"));
                        startActivity(browserIntent1);
                        break;

                    // Reports the current network state back to the renderer.
                    case 52:
                        mHundredView.m_cRenderer.SetConnection(checkInternetConnection());
                        break;

                    // Forces initMissText to reload the reminder translations next time.
                    case 55:
                        mMissTextLoaded = false;
                        break;

                    // Called by the renderer once the splash screen should go away.
                    case 56:
                        disableSplashScreen();
                        break;

                    //Game ended: show an interstitial on some of the endings
                    case 59:
                        // With the counter reset in onResume, the first ending shows a standard
                        // interstitial, the second the game's own interstitial, the fifth a
                        // standard one again, and the others nothing.
                        game_end_counter++;
                        if(game_end_counter==1)
                            adSystem.GetInterstitials().Show();
                        else if(game_end_counter==2)
                            adSystem.GetObvovelInterstitial().Show();
                        else if(game_end_counter==5)
                            adSystem.GetInterstitials().Show();
                        break;

                    default:
                        break;
                }
            };
        };

        // The renderer gets the screen width, the callback handler and this activity.
        mHundredView = (HundredView) this.findViewById(R.id.glSurface);
        mHundredView.m_iScreenWidth = dm.widthPixels;
        mHundredView.m_cRenderer = new HundredRenderer(this, mHundredView.m_iScreenWidth, adHandler, this);
        mHundredView.setRenderer(mHundredView.m_cRenderer);

        // Screen height in density-independent units divided by the native vertical resolution; a
        // 1920-pixel screen at density 3 is 640 units, giving 2 if native_y_res were 320.
        HundredRenderer.real_screen_koef = dm.heightPixels/dm.density/HundredRenderer.native_y_res;
        
        // Tells the native layer whether isPhone judged the screen under 6.5 inches.
        if (isPhone())
            HundredRenderer.nativeSetPhone(true);
        else
            HundredRenderer.nativeSetPhone(false);
    }

    /**
     * Reconnects the downloader stub created by initializeDownloadUI and registers the screen
     * receiver; any error during registration is swallowed.
     */
    protected void onStart()
    {
        adSystem.OnStart();

        if (mDownloaderClientStub != null)
            mDownloaderClientStub.connect(this);
        try
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mScreenReceiver = new receiverScreen();
            registerReceiver(mScreenReceiver, filter);
        }
        catch (Exception e)
        {
        }
        super.onStart();
        // Marks the activity as started for other classes that read this static flag.
        hundred_activity_started = true;
    }

    /**
     * Reminders are scheduled only when onPause already ran, they were not scheduled by an earlier
     * stop, and no expansion work is in progress.
     */
    @Override
    protected void onStop()
    {
        if(mGlobalPaused && mHomePressed == false)
        {
            if(game_loop_is_suspended==false)
                setMissNotification();
            mHomePressed = true;
        }
        adSystem.OnStop();

        if (mDownloaderClientStub != null)
        {
            mDownloaderClientStub.disconnect(this);
        }
        // Pairs with the registerReceiver call in onStart.
        unregisterReceiver(mScreenReceiver);
        super.onStop();
    }

    /**
     * Setting mCancelValidation first makes a running validation task stop at its next chunk and
     * end the process.
     */
    @Override
    public void onDestroy()
    {
        mCancelValidation = true;

        super.onDestroy();

        hide_after_destroy = true;

        // Unbinds only while the billing service is connected.
        if (mService != null) {
            unbindService(mServiceConn);
        }

        adSystem.OnDestroy();
    }
    
    /**
     * Marks the activity paused before customPause stops the view, so a screen-on broadcast
     * arriving now cannot resume it.
     */
    protected void onPause()
    {
        super.onPause();
        
        mGlobalPaused = true;
        customPause();
        sensor_handler.Pause();

        adSystem.OnPause();
    }

    /**
     * The mPaused guard makes repeated calls harmless and keeps the wake lock release paired with
     * the single acquire in customResume.
     */
    private void customPause()
    {
        if(mPaused==false)
        {
            mPaused = true;
            mHundredView.onPause_();
            m_cWakeLock.release();
        }
    }
    
    /**
     * Resets the ending counter, resumes the game unless the screen is locked, applies any
     * notification bonus and cancels pending reminders.
     */
    protected void onResume()
    {
        super.onResume();
        game_end_counter = 0;
        mGlobalPaused = false;
        customResume();
        checkIntent();
        CancelAllNotifications();

        // Coming back after a stop that scheduled reminders marks the activity started again.
        if(mHomePressed==true)
        {
            mHomePressed = false;
            hundred_activity_started = true;
        }

        adSystem.OnResume();
    }
    /**
     * Does nothing while the screen is locked; receiverScreen calls this again once the user
     * unlocks.
     */
    private void customResume()
    {
        if(mPaused==true && screen_locked==false)
        {
            mPaused = false;
            mHundredView.onResume_();
            HundredRenderer.m_cSoundManager.onResume();
            m_cWakeLock.acquire();
            if(mBannerVisible)
                adSystem.GetBanners().Show();
        }
    }

    /**
     * During expansion work, back either ends the process (while downloading) or flags validation
     * to cancel, which ends the process when the task finishes; in game, back goes to the view;
     * otherwise it schedules reminders, finishes and kills the process.
     */
    @Override
    public void onBackPressed()
    {
        if (game_loop_is_suspended)
        {
            if (mDownloadingExp) {
                CancelAllNotifications();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
                mCancelValidation = true;
        }
        else
        {
            // A nonzero native menu state means a menu is open, so back is handled by the game.
            if (mHundredView.m_cRenderer.m_bIsInGame || HundredRenderer.nativeGetMenuState() != 0)
            {
                mHundredView.onBackButton();
            }
            else
            {
                if(game_loop_is_suspended==false)
                    setMissNotification();
                
                super.onBackPressed();

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Returns false when there is no active network at all.
     */
    private boolean checkInternetConnection()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null) && (ni.isAvailable()) && (ni.isConnected());
    }

    String getCurrentUser()
    {
        return currentUser;
    }

    void setCurrentUser(String currentUser)
    {
        this.currentUser = currentUser;
    }

    /**
     * Clears shown notifications and cancels reminder alarms by rebuilding broadcasts with the
     * same target and request codes 1 to 7; extras are not part of PendingIntent matching, so the
     * bare intent matches the scheduled ones.
     */
    void CancelAllNotifications()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        mNotificationManager.cancelAll();

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
          
        Intent intent = new Intent(this, NotificationReceiver.class);
        PendingIntent pendingIntent;
          
        for(int i=1; i < 8; i++)
        {
            pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pendingIntent);  
        }
        mNotificationsSet = false;
    }

    /**
     * Schedules four reminder broadcasts with request codes 1 to 4 at 1, 3, 7 and 30 days of
     * elapsed real time; ELAPSED_REALTIME alarms do not wake the device and fire when it is next
     * awake.
     */
    public void setMissNotification()
    {
        if(mNotificationsSet==false)
        {
            mNotificationsSet = true;
            initMissText();

            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);  
              
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.putExtra("strMissText", mTitleText);
            intent.putExtra("strPlayText", mMissText[0]);
            intent.putExtra("strTitleText", mTitleText);
            intent.putExtra("iID", 1);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // 24*60*60*1000 is 86,400,000 ms, one day, which still fits in an int.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 24*60*60*1000, pendingIntent);

            Intent intent2 = new Intent(this, NotificationReceiver.class);
            intent2.putExtra("strMissText", mTitleText);
            intent2.putExtra("strPlayText", mMissText[1]);
            intent2.putExtra("strTitleText", mTitleText);
            intent2.putExtra("iID", 2);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 2, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3*24*60*60*1000, pendingIntent2);

            Intent intent3 = new Intent(this, NotificationReceiver.class);
            intent3.putExtra("strMissText", mTitleText);
            intent3.putExtra("strPlayText", mMissText[2]);
            intent3.putExtra("strTitleText", mTitleText);
            intent3.putExtra("iID", 3);
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 3, intent3, PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 7*24*60*60*1000, pendingIntent3);

            Intent intent4 = new Intent(this, NotificationReceiver.class);
            intent4.putExtra("strMissText", mTitleText);
            intent4.putExtra("strPlayText", mMissText[3]);
            intent4.putExtra("strTitleText", mTitleText);
            intent4.putExtra("iID", 4);

            PendingIntent pendingIntent4 = PendingIntent.getBroadcast(this, 4, intent4, PendingIntent.FLAG_CANCEL_CURRENT);
            // 30 days is 2,592,000,000 ms, above the int limit of 2,147,483,647, so the long
            // literal keeps the product from overflowing.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 30L*24*60*60*1000, pendingIntent4);//30 days
        }
    }

    /**
     * Loads the reminder and title translations from the native layer once, until message 55
     * clears mMissTextLoaded.
     */
    private void initMissText()
    {
        if(mMissTextLoaded == false)
        {
            mMissText[0] = HundredRenderer.nativeGetTranslation("strMissText1");
            mMissText[1] = HundredRenderer.nativeGetTranslation("strMissText2");
            mMissText[2] = HundredRenderer.nativeGetTranslation("strMissText3");
            // The third reminder is a format string filled with the number of games not yet
            // completed, for example 100 total minus 40 completed gives 60.
            mMissText[2] = String.format( mMissText[2],
                    HundredRenderer.nativeGetTotalGames() - HundredRenderer.nativeGetCompletedGames());
            mMissText[3] = HundredRenderer.nativeGetTranslation("strMissText4");
            mMissText[4] = HundredRenderer.nativeGetTranslation("strOfferText1");
            mMissText[5] = HundredRenderer.nativeGetTranslation("strOfferText2");
            mMissText[6] = HundredRenderer.nativeGetTranslation("strOfferText3");
            mPlayText = HundredRenderer.nativeGetTranslation("strPlayText");
            mTitleText = HundredRenderer.nativeGetTranslation("strTitleText");
            mMissTextLoaded = true;
        }
    }

    String mPlayText;
    String mTitleText;

    /**
     * A WasActive extra marks a launch from a notification; a Bonus extra adds 250000 points, and
     * both are removed so a later resume cannot grant it again.
     */
    private void checkIntent()
    {
        if(getIntent().getStringExtra("WasActive")!=null)
        {
            intent_started = true;
            getIntent().removeExtra("WasActive");
            if(getIntent().getStringExtra("Bonus")!=null)
            {
                HundredRenderer.bonus_points += 250000;
                getIntent().removeExtra("Bonus");
            }
        }
    }
    
    /**
     * getIntent still returns the launching intent here, so the new intent's extras are handled
     * directly, with the same rules as checkIntent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent.getStringExtra("WasActive")!=null)
        {
            intent_started = true;
            intent.removeExtra("WasActive");
            if(intent.getStringExtra("Bonus")!=null)
            {
                HundredRenderer.bonus_points += 250000;
                intent.removeExtra("Bonus");
            }
        }
    }

    /**
     * Menu and search keys are consumed without reaching the game; every other key goes to the
     * native layer as a press and then to default handling, which includes back.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean result;
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            {
                result = true;
                break;
            }
            case KeyEvent.KEYCODE_HOME:
            default:
            {
                HundredRenderer.nativeKeyTouch( true, keyCode );
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;
    }    
    
    /**
     * Release events mirror onKeyDown: menu and search are swallowed, other keys reach the native
     * layer with the released flag.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        boolean result;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            {
                result = true;
                break;
            }
            default:
            {
                HundredRenderer.nativeKeyTouch( false, keyCode );
                result = super.onKeyUp(keyCode, event);
                break;
            }
        }

        return result;
    }

    /**
     * Starts the ad system and hides the splash image, which also serves as the tap-to-retry
     * target during downloads.
     */
    public void disableSplashScreen()
    {
        adSystem.Start();

        ImageView image = (ImageView) this.findViewById(R.id.test_image);
        if (image.getVisibility() == ImageView.VISIBLE)
            image.setVisibility(View.GONE);

        splash_screen_visible = false;

    }

    /**
     * Last state reported by the downloader; setState only stores it.
     */
    private int  mState;

    private void setState(int newState)
    {
        if (mState != newState)
        {
            mState = newState;
        }
    }

    /**
     * Proxy to the download service, set in onServiceConnected; tap-to-retry uses it to continue a
     * failed download.
     */
    private IDownloaderService mRemoteService;
    
    /**
     * Registering this client's messenger makes the service send state and progress updates here.
     */
    @Override
    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    private ProgressBar        mPB;
    private ProgressBar        mPB_circle;
    private IStub              mDownloaderClientStub;

    private TextView        mDownloaderMessage;
    private View            mDashboard;
    private View            mCellMessage;
    private Button          mWiFiSettingsButton;

    /**
     * Set on a failed download state so the next tap on the splash image asks the service to
     * continue.
     */
    private boolean    mTouchToRetry = false;

    /**
     * Checked by the validation loop after each chunk and by onPostExecute, which ends the process
     * when it is set.
     */
    private boolean mCancelValidation = false;

    /**
     * When true both files are validated and a failure deletes every expansion file; when false
     * only the patch is checked and only patch files are deleted.
     */
    private boolean     mValidateBoth = true;

    /**
     * Shows a busy indicator, then on a background thread checks each file's size and every zip
     * entry's CRC32, posting progress; success hides the downloader and records the validated
     * versions natively, while failure deletes the bad files and starts the download again.
     */
    void validateXAPKZipFiles()
    {
        mDownloadingExp = false;
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mPB.setVisibility(View.GONE);
                mPB_circle.setVisibility(View.VISIBLE);

                mDownloaderMessage.setText(R.string.text_loading);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params)
            {
                // the main file is only checked when both files need validation
                for (int i = ((mValidateBoth) ? 0 : 1); i < xAPKS.length; i++)
                {
                    String fileName = Helpers.getExpansionAPKFileName(Hundred.this, xAPKS[i].mIsMain, xAPKS[i].mFileVersion);
                    
                    // A missing or wrong-sized file fails at once; mValidateBoth becomes true only
                    // when the main file failed.
                    if (!Helpers.doesFileExist(Hundred.this, fileName, xAPKS[i].mFileSize, false))
                    {
                        mValidateBoth = i == 0;
                        return false;
                    }
                    
                    fileName = Helpers.generateSaveFileName(Hundred.this, fileName);
                    ZipResourceFile zrf;
                    // Entries are read in 256 KiB chunks through one reused buffer.
                    byte[] buf = new byte[1024 * 256];
                    DataInputStream dis = null;
                    try
                    {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        long totalCompressedLength = 0;
                        for (ZipResourceFile.ZipEntryRO entry : entries)
                        {
                            totalCompressedLength += entry.mCompressedLength;
                        }
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalCompressedLength;
                        long timeRemaining;
                        for (ZipResourceFile.ZipEntryRO entry : entries)
                        {
                            // Entries whose stored CRC is -1 are skipped.
                            if (-1 != entry.mCRC32)
                            {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                try
                                {
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                    long startTime = SystemClock.uptimeMillis();
                                    while (length > 0)
                                    {
                                        // Each read is the smaller of the buffer size and what
                                        // remains: a 600,000-byte entry reads 262,144, 262,144,
                                        // then 75,712 bytes.
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;
                                        // Samples taken within the same millisecond are skipped to
                                        // avoid dividing by zero; the first real sample seeds the
                                        // average.
                                        if (timePassed > 0)
                                        {
                                            float currentSpeedSample = (float) seek / (float) timePassed;
                                            if (0 != averageVerifySpeed)
                                            {
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            }
                                            else
                                            {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            totalBytesRemaining -= seek;
                                            // Speed is in bytes per millisecond, so the remaining
                                            // byte count divided by it is a time in milliseconds.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            this.publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
                                        }
                                        startTime = currentTime;
                                        // Returning true lets onPostExecute see the cancel flag
                                        // and end the process instead of reporting a failure.
                                        if (mCancelValidation)
                                            return true;
                                    }
                                    if (crc.getValue() != entry.mCRC32)
                                    {
                                        Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
                                        Log.e("LVLDL", "In file: " + entry.getZipFileName());

                                        // A CRC mismatch in the main file deletes every expansion
                                        // file; one in the patch deletes only patch files.
                                        mValidateBoth = i == 0;
                                        deleteExpansionFiles(mValidateBoth);
                                        return false;
                                    }
                                }
                                finally
                                {
                                    if (null != dis)
                                    {
                                        dis.close();
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // An unreadable zip fails the same way as a missing file, deciding the
                        // deletion scope by which file failed.
                        mValidateBoth = i == 0;
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values)
            {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // Even a successful result is not applied when cancelled, and the process ends
                // below.
                if (result)
                {
                    if (!mCancelValidation)
                    {
                        findViewById(R.id.downloader).setVisibility(View.GONE);
                        // Stores the validated main and patch versions in the native layer, so
                        // later launches skip the CRC check.
                        HundredRenderer.nativeSetValidated(xAPKS[0].mFileVersion, xAPKS[1].mFileVersion);
                        game_loop_is_suspended = false;
                    }
                }
                else
                {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);

                    // Deletes according to the scope set by the failing file, then initDownloader
                    // finds the files missing and starts a new download.
                    deleteExpansionFiles(mValidateBoth);
                    initDownloader();
                }
                super.onPostExecute(result);

                if (mCancelValidation)
                    android.os.Process.killProcess(android.os.Process.myPid());
            }

        };
        validationTask.execute(new Object());
    }

    /**
     * Deletes from the directory holding the main expansion file: every file when all is true,
     * otherwise only files whose names start with "patch".
     */
    private void deleteExpansionFiles(boolean all)
    {
        int fileVersion = xAPKS[0].mFileVersion;
        String fileName = Helpers.getExpansionAPKFileName(this, true, fileVersion);

        fileName = Helpers.generateSaveFileName(this, fileName);
        File f = new File(fileName);
        File file = f.getParentFile();

        // listFiles returns null when the directory is missing, in which case nothing is deleted.
        File[] files = file.listFiles();
        if (files != null)
        {
            for (File ff : files)
            {
                String ss = ff.getName();
                if (all || ss.startsWith("patch"))
                    ff.delete();
            }
        }
    }

    /**
     * Publishes both expected file names to the renderer and returns true only when both files
     * exist with their exact sizes; a present main with a missing patch clears mValidateBoth so
     * only patch files get deleted.
     */
    private boolean expansionFileDelivered()
    {
        boolean returnValue = false;

        HundredRenderer.exp_name = Helpers.getExpansionAPKFileName(this, xAPKS[0].mIsMain, xAPKS[0].mFileVersion);
        HundredRenderer.patch_name = Helpers.getExpansionAPKFileName(this, xAPKS[1].mIsMain, xAPKS[1].mFileVersion);

        if (Helpers.doesFileExist(this, HundredRenderer.exp_name, xAPKS[0].mFileSize, false))
        {
            if (!Helpers.doesFileExist(this, HundredRenderer.patch_name, xAPKS[1].mFileSize, false))
                mValidateBoth = false;
            else
                returnValue = true;
        }

        return returnValue;
    }

    /**
     * Creates the downloader client stub and binds the download UI views; it must run before any
     * code below touches mPB, mDashboard or mDownloaderMessage.
     */
    private void initializeDownloadUI()
    {
        // The stub is connected in onStart and disconnected in onStop.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloadServiceHandler.class);

        mPB = (ProgressBar) findViewById(R.id.progressBar);
        mPB_circle = (ProgressBar) findViewById(R.id.progressBar1);
        mPB_circle.setVisibility(View.GONE);

        mDashboard = findViewById(R.id.downloader);
        mCellMessage = findViewById(R.id.approveCellular);

        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
        mDownloaderMessage = (TextView) findViewById(R.id.textViewInf);

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        ImageView image = (ImageView) findViewById(R.id.test_image);
        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a failed download sets this flag, so taps at other times do nothing.
                if (mTouchToRetry)
                {
                    mTouchToRetry = false;
                    mDashboard.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mRemoteService.requestContinueDownload();

                    mDownloaderMessage.setText(R.string.text_downloading);
                }
            }

        });
    }

    /**
     * Missing files start the download service with the game suspended; present files still get a
     * CRC check unless the native layer already marked their versions validated, checking both
     * files if the main is unvalidated or just the patch otherwise.
     */
    private void initDownloader()
    {
        initializeDownloadUI();
        boolean is = expansionFileDelivered();
        if (!is)
        {
            // Old or partial files are deleted first, within the scope chosen by
            // expansionFileDelivered.
            mDownloadingExp = true;
            findViewById(R.id.downloader).setVisibility(View.VISIBLE);
            deleteExpansionFiles(mValidateBoth);
            game_loop_is_suspended = true;
            try
            {
                /**
                 * Both downloading and validation make use of the "received"
                 * UI so the user
                 * can see expansion files get downloaded.
                 */
                Intent launchIntent = Hundred.this.getIntent();
                // The notification reopens this activity with the launching intent's action and
                // categories; CLEAR_TOP brings back an existing instance instead of stacking a new
                // one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(
                        Hundred.this, Hundred.this.getClass());

                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null)
                {
                    for (String category : launchIntent.getCategories())
                    {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                /**
                 * Build PendingIntent used to open this activity from
                 * Notification
                 */
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        Hundred.this,
                        7, intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                /**
                 * Request to start the download
                 */
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(Hundred.this,
                        pendingIntent,
                        DownloadServiceHandler.class);
                mDownloaderMessage.setText(R.string.text_downloading);

                // A new stub is created when a download actually started.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    initializeDownloadUI();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        else
        {
            // When both versions are already validated neither branch runs and the game starts
            // without a check.
            if (!HundredRenderer.nativeGetValidatedMain(xAPKS[0].mFileVersion))
            {
                findViewById(R.id.downloader).setVisibility(View.VISIBLE);
                game_loop_is_suspended = true;
                mValidateBoth = true;
                validateXAPKZipFiles();
            }
            else if (!HundredRenderer.nativeGetValidatedPatch(xAPKS[1].mFileVersion))
            {
                findViewById(R.id.downloader).setVisibility(View.VISIBLE);
                game_loop_is_suspended = true;
                mValidateBoth = false;
                validateXAPKZipFiles();
            }
        }
    }

    /**
     * Maps each download state to dashboard, cellular prompt and progress bar settings; the
     * completed state starts validation and returns before any view is changed.
     */
    public void onDownloadStateChanged(int newState)
    {
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean indeterminate;

        setState(newState);
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                indeterminate = true;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                showDashboard = true;
                indeterminate = false;
                break;

            // Every failure state turns the splash image into a retry button and hides the
            // progress bar.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                mDownloaderMessage.setText(R.string.text_retry);
                mTouchToRetry = true;
                showDashboard = true;
                indeterminate = false;
                mPB.setVisibility(View.GONE);
                break;

            // The cellular approval prompt replaces the dashboard while the service waits for
            // permission to use mobile data.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                indeterminate = false;
                break;

            // The main file is included in validation only if the native layer has not yet
            // validated its version.
            case IDownloaderClient.STATE_COMPLETED:
                if (!HundredRenderer.nativeGetValidatedMain(xAPKS[0].mFileVersion))
                    mValidateBoth = true;
                else
                    mValidateBoth = false;

                validateXAPKZipFiles();

                return;
            default:
                indeterminate = true;
                showDashboard = true;
        }
        // Visibility is changed only when it actually differs.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility)
        {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility)
        {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
    }

    /**
     * Both values are shifted right by 8 (divided by 256) so byte counts fit ProgressBar's int
     * range; 3,000,000,000 bytes becomes 11,718,750.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
    }

    /**
     * Stores the default display's current rotation constant in the static hundred_rotation.
     */
    private void CalcNeedToSwitchAxis()
    {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        hundred_rotation = display.getRotation();
    }

    /**
     * Estimates the screen diagonal in inches twice, from the exact x/y dpi and from the density
     * bucket, keeps the smaller, and calls anything under 6.5 inches a phone.
     */
    private boolean isPhone()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example 1080 by 1920 pixels at 440 dpi gives 2.45 by 4.36 inches, a 5.0-inch
        // diagonal.
        float wi = dm.widthPixels/dm.xdpi;
        float hi = dm.heightPixels/dm.ydpi;
        float diagonal = FloatMath.sqrt(wi*wi + hi*hi);

        // The same screen in the 480 dpi bucket gives 2.25 by 4.0 inches, about 4.59; the smaller
        // 4.59 is kept and is under 6.5.
        wi = (float)dm.widthPixels/dm.densityDpi;
        hi = (float)dm.heightPixels/dm.densityDpi;
        float diagonal2 = FloatMath.sqrt(wi*wi + hi*hi);

        if (diagonal > diagonal2)
            diagonal = diagonal2;

        System.out.println("Detected screen diagonal " + diagonal + "\"");
        return (diagonal < 6.5f);
    }

    /**
     * Tracks screen lock: screen off always locks, and unlocking resumes the game only if the
     * activity itself is not paused.
     */
    public class receiverScreen extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Screen on counts as unlocked only when no keyguard is showing; otherwise
            // USER_PRESENT arrives after the user unlocks.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean showing = kgMgr.inKeyguardRestrictedInputMode();

                if(!showing && screen_locked==true)
                {
                    screen_locked = false;

                    if(mGlobalPaused == false)
                    {
                        customResume();
                    }

                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                // Does not pause here; onPause handles that, and this flag keeps customResume from
                // restarting the game while locked.
                screen_locked = true;

            }
            else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                // Unlocking resumes the game only if it was locked and the activity is still in
                // the foreground.
                if(screen_locked==true)
                {
                    screen_locked = false;

                    if(mGlobalPaused == false)
                    {
                        customResume();
                    }
                }
            }
        }//onReceive
    }//receiverScreen class end

    /**
     * Immutable description of one expansion file: whether it is the main or patch file, its
     * version, and its expected size in bytes.
     */
    private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int     mFileVersion;
        public final long    mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain      = isMain;
            mFileVersion = fileVersion;
            mFileSize    = fileSize;
        }
    }
}
