/*
 * Shows two kinds of interstitial ad over the AdSystem root view and keeps the ad event counters.
 * ObvovelInterstitialRefresh reads a server JSON. A feature ad has text, a link and a downloaded
 * image, and passes from nextAdDefault to currentAdDefault. A custom ad is a zip package cached
 * under the external cache dir, given a locale, and built from its ad.json into a square view
 * tree, passing from nextAdCustom to currentAdCustom. The Show and Hide methods add or remove
 * these views through runnables posted to the root view and report each step to the listener.
 * Event counts and a store locale live in the activity's private preferences.
 */
package com.obvovel.AdProviders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Base64;
import com.obvovel.AdSystem.Base64DecoderException;
import com.obvovel.AdSystem.Device;
import com.obvovel.AdSystem.Events;
import com.obvovel.AdSystem.ObvovelInterstitial;
import com.obvovel.AdSystem.ProvidersParams.IAdObvovelParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh and SetLanguage download and unpack on the calling thread, while views are attached and
 * removed through rootView.post, so the UI changes happen later than the listener callbacks that
 * follow them.
 */
public class AdObvovel implements ObvovelInterstitial.IObvovelInterstitialService, Events.IEventsService {

	/**
	 * The one shared instance, created by either InitializeAdObvovel overload and cleared by
	 * Release once refCount drops to zero.
	 */
	private static AdObvovel instance = null;

	/**
	 * Counts InitializeAdObvovel calls not yet matched by Release; each call adds one, whether or
	 * not it creates the instance.
	 */
	private static int refCount = 0;

	private ObvovelInterstitial.IObvovelInterstitialListener listener = null;

	/**
	 * Lowercased requested language from SetLanguage, passed to LoadWithLocale; null until
	 * SetLanguage is called.
	 */
	private String language = null;

	/**
	 * Lowercased language codes the app supports, split from GetAppLanguages on whitespace, e.g.
	 * "EN De" gives {"en", "de"}.
	 */
	private HashSet<String> gameLanguages = null;

	/**
	 * When true, the next refresh rebuilds the feature ad even if FeatureID is unchanged; the
	 * refresh clears it.
	 */
	private boolean languageChanged = false;

	/**
	 * True while a loaded feature ad may be shown: set after an image loads and after the overlay
	 * closes, cleared when it is shown or removed.
	 */
	private boolean readyForShowDefault = false;

	private AdObvovel() {
	}

	/**
	 * Returns the shared instance without setting a listener or languages, so those stay null
	 * unless another overload call has set them.
	 */
	public static AdObvovel InitializeAdObvovel() {

		++refCount;

		if (instance == null) {
			instance = new AdObvovel();
		}

		return instance;
	}

	/**
	 * Fills only what the existing instance lacks: a listener is kept once set, and languages are
	 * reparsed only while the set is null or empty.
	 */
	public static AdObvovel InitializeAdObvovel(ObvovelInterstitial.IObvovelInterstitialListener adListener,
			IAdObvovelParams adParams) {

		++refCount;

		if (instance != null) {
			if (instance.listener == null) {
				instance.listener = adListener;
			}

			if (instance.gameLanguages == null || instance.gameLanguages.isEmpty()) {
				String langs = adParams.GetAppLanguages().toLowerCase();
				instance.gameLanguages = new HashSet<String>(Arrays.asList(langs.split("\\s+")));
			}

			return instance;
		}

		instance = new AdObvovel();
		instance.listener = adListener;

		String langs = adParams.GetAppLanguages().toLowerCase();
		instance.gameLanguages = new HashSet<String>(Arrays.asList(langs.split("\\s+")));

		return instance;
	}

	/**
	 * The feature ad now offered by ObvovelInterstitialShow; replaced only after a new image
	 * decodes.
	 */
	private AdContentDefault currentAdDefault = null;

	/**
	 * Data for one feature ad; layout is built anew on every show and is the view that close and
	 * hide remove.
	 */
	private class AdContentDefault {
		public int interstitialId = 0;

		public String interstitialText = "";

		public Uri interstitialLink = null;

		public Bitmap bitmap = null;

		public LinearLayout layout = null;
	}

	/**
	 * Pending feature ad while its image downloads; LoadImage promotes it or drops it to null.
	 */
	private AdContentDefault nextAdDefault = null;

	/**
	 * The custom ad whose frame is built and may be shown; its link is compared to AdPkg to detect
	 * a new package.
	 */
	private AdContentCustom currentAdCustom = null;

	private AdContentCustom nextAdCustom = null;

	/**
	 * State for one custom package: its zip URL, install link, folder name, hash marker name,
	 * chosen locale, parsed ad.json, built frame and the square used as the unit for all element
	 * coordinates.
	 */
	private class AdContentCustom {
		public URL interstitialLink = null;

		public Uri interstitialInstallUri = null;

		public String interstitialName = null;

		public String interstitialHash = null;

		public String interstitialLocale = null;

		public JSONObject adJson = null;

		public RelativeLayout frame = null;

		public Rect baseCoords = null;
	}

	/**
	 * Handles the feature ad first and the custom package second, each independently; either may
	 * be replaced, kept or removed in one call.
	 */
	@Override
	public void ObvovelInterstitialRefresh(JSONObject json) {

		int tempID = json.optInt("FeatureID", 0);
		// A new FeatureID, no current ad, or a language change starts a reload; an unchanged ID
		// with no language change does nothing.
		if (languageChanged || currentAdDefault == null || tempID != currentAdDefault.interstitialId) {
			languageChanged = false;
			// A non-zero ID loads synchronously; on a failed image load currentAdDefault stays as
			// it was. FeatureID 0 with an ad present removes it and tells the listener.
			if (tempID != 0) {
				nextAdDefault = new AdContentDefault();
				nextAdDefault.interstitialId = tempID;
				nextAdDefault.interstitialText = json.optString("FeatureText");
				nextAdDefault.interstitialLink = Uri.parse(json.optString("FeatureLink"));
				LoadImage(json.optString("FeatureImage"));

			} else if (currentAdDefault != null) {
				nextAdDefault = null;
				currentAdDefault = null;

				readyForShowDefault = false;
				listener.OnObvovelInterstitialRemoved();

			}
		}

		String adUri = json.optString("AdPkg", null);
		// Reloads when no custom ad exists, when AdPkg is absent or when its URL differs from the
		// current package URL; the null check comes first so the URL is compared only for a
		// present package.
		if (currentAdCustom == null || adUri == null || !adUri.equals(currentAdCustom.interstitialLink.toString())) {

			if (adUri != null) {
				nextAdCustom = new AdContentCustom();
				nextAdCustom.interstitialLink = null;
				nextAdCustom.interstitialInstallUri = Uri.parse(json.optString("FeatureLink"));
				// The hash names the marker file that marks a package as already unpacked; without
				// AdPkgMD5 every package uses the marker NO_HASH.hash.
				nextAdCustom.interstitialHash = json.optString("AdPkgMD5", "NO_HASH");

				try {
					nextAdCustom.interstitialLink = new URL(adUri);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					nextAdCustom = null;
				}

				// LoadWithLocale may drop nextAdCustom to null, and BuildCustomInterstitialView
				// then returns at once, leaving any current custom ad in place.
				if (nextAdCustom != null && nextAdCustom.interstitialLink != null) {
					LoadWithLocale(language);

					BuildCustomInterstitialView();
				}

			} else if (currentAdCustom != null) {

				// An absent AdPkg clears both slots; a frame already on screen is not removed
				// here.
				nextAdCustom = null;
				currentAdCustom = null;

				listener.OnObvovelInterstitialCustomRemoved();
			}
		}
	}

	/**
	 * Joins the language set with single spaces, e.g. {"en","de"} gives "en de" or "de en", as
	 * HashSet order is not fixed.
	 */
	public HashMap<String, String> GetParameters() {
		String langString = "";
		for (String s : gameLanguages) {
			langString += (langString.isEmpty() ? "" : " ") + s;
		}

		HashMap<String, String> paramsList = new HashMap<String, String>();
		paramsList.put("GameLanguages", langString);

		return paramsList;
	}

	/**
	 * Only the live instance counts down; when the count reaches zero the next InitializeAdObvovel
	 * call creates a fresh instance.
	 */
	public void Release() {
		if (this == instance) {
			--refCount;
			if (refCount == 0) {
				instance = null;
			}
		}
	}

	/**
	 * Reloads the current custom package for the new language by copying its link, install URI and
	 * hash into a fresh pending ad; the folder name and locale are worked out again by
	 * LoadWithLocale.
	 */
	public void SetLanguage(String lang) {

		this.language = lang.toLowerCase();

		if (currentAdCustom != null) {

			nextAdCustom = new AdContentCustom();
			nextAdCustom.interstitialLink = currentAdCustom.interstitialLink;
			nextAdCustom.interstitialInstallUri = currentAdCustom.interstitialInstallUri;
			nextAdCustom.interstitialHash = currentAdCustom.interstitialHash;
			nextAdCustom.interstitialLink = currentAdCustom.interstitialLink;

			// The copied link is the current package URL, so the same cached base folder is reused
			// and only the locale patch may be downloaded.
			if (nextAdCustom.interstitialLink != null) {
				LoadWithLocale(language);
				BuildCustomInterstitialView();
			}
		}
	}

	// Helper function
	private void RemoveFromRootView(final View layout) {
		// Removal is posted so it runs on the root view's thread, after any add already posted for
		// the same view.
		final RelativeLayout rootView = AdSystem.GetInstance().GetRootView();

		rootView.post(new Runnable() {
			public void run() {
				rootView.removeView(layout);
			}
		});
	}

	// #region AdContract property getters/setters

	public void SendEvent(String eventName) {

	}

	/**
	 * Reads the stored counters, adds count to the type, and writes the whole map back;
	 * synchronized so concurrent calls cannot lose an update. Example: stored {3:2},
	 * SendEvent(3,5) stores {3:7}.
	 */
	@Override
	public void SendEvent(int type, int count) {
		synchronized (this) {
			HashMap<Integer, Integer> events;
			events = GetEventsForObvovel();
			if (events == null) {
				Log.d("AdSystem: Events", "Couldn't log event!");
				return;
			}

			// A type with no entry starts from 0.
			events.put(type, (events.containsKey(type) ? events.get(type) : 0) + count);

			// Write (log events) shared preferenses
			byte[] data = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(events);
				data = baos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (data == null) {
				Log.d("AdSystem: Events", "Couldn't log event!");
				return;
			}

			// The map is stored as a Java-serialized HashMap in Base64 under AdSystem_Events;
			// commit writes it before returning.
			SharedPreferences sharedPref = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("AdSystem_Events", Base64.encode(data));
			editor.commit();
		}
	}

	/**
	 * Saves the locale in the same preferences file that GetStoreLocaleForObvovel reads.
	 */
	@Override
	public void SetStoreLocale(String locale) {
		synchronized (this) {
			SharedPreferences sharedPref = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("AdSystem_Locale", locale);
			editor.commit();
		}
	}

	@Override
	public String GetStoreLocaleForObvovel() {
		SharedPreferences sharedPref = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);

		return sharedPref.getString("AdSystem_Locale", null);
	}

	/**
	 * Returns an empty map when nothing is stored and null when the stored value fails to decode
	 * or deserialize; the writers treat null as failure and leave the stored value unchanged.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, Integer> GetEventsForObvovel() {
		try {
			byte[] data = null;
			SharedPreferences sharedPref = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
			String data_encoded = sharedPref.getString("AdSystem_Events", null);
			// A missing key means no events logged yet, which is not an error.
			if (data_encoded == null)
				return new HashMap<Integer, Integer>();
			data = Base64.decode(data_encoded);

			InputStream is = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(is);
			return (HashMap<Integer, Integer>) ois.readObject();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}

		Log.d("AdSystem: Events", "Couldn't get logged events!");
		return null;
	}

	/**
	 * Subtracts the given counts from the stored ones and removes a type whose result is exactly
	 * zero. Example: stored {3:7}, consuming {3:5} leaves {3:2}, consuming {3:7} removes type 3.
	 */
	@Override
	public void ConsumeEventsForObvovel(HashMap<Integer, Integer> events) {

		synchronized (this) {
			HashMap<Integer, Integer> eventsNew;
			eventsNew = GetEventsForObvovel();
			if (eventsNew == null) {
				Log.d("AdSystem: Events", "Couldn't log event!");
				return;
			}

			Iterator<Map.Entry<Integer, Integer>> it = events.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Integer> pairs = it.next();
				int type = pairs.getKey();
				int count = pairs.getValue();
				// A type not stored starts from 0, so it is kept as the negative of the consumed
				// count.
				int eventLevel = (eventsNew.containsKey(type) ? eventsNew.get(type) : 0) - count;
				if (eventLevel == 0)
					eventsNew.remove(type);
				else
					eventsNew.put(type, eventLevel);
			}

			// Write (log events) shared preferenses
			byte[] data = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(eventsNew);
				data = baos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (data == null) {
				Log.d("AdSystem: Events", "Couldn't log event!");
				return;
			}

			SharedPreferences sharedPref = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("AdSystem_Events", Base64.encode(data));
			editor.commit();
		}
	}

	/**
	 * Set before a refresh to force the feature ad to reload with the same FeatureID.
	 */
	public void SetLanguageChangedFlag(boolean flag) {
		languageChanged = flag;
	}

	// #endregion

	@Override
	public boolean ObvovelInterstitialShow() {

		// Shows only a loaded ad that is not already on screen; a second call returns false until
		// close or hide sets readyForShowDefault again.
		boolean ret = readyForShowDefault && currentAdDefault != null;

		if (ret) {

			// Encapsulate variables for use within other anonymous classes
			final AdContentDefault content = currentAdDefault;
			final Activity activity = AdSystem.GetInstance().GetActivity();
			final RelativeLayout rootView = AdSystem.GetInstance().GetRootView();

			// Uses the measured size of the root view, so a root view not yet measured counts as
			// landscape.
			boolean isPortrait = (rootView.getMeasuredWidth() < rootView.getMeasuredHeight());

			currentAdDefault.layout = new LinearLayout(activity);
			currentAdDefault.layout.setGravity(Gravity.CENTER);
			currentAdDefault.layout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			currentAdDefault.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			currentAdDefault.layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

			Button bCancel = new Button(activity);

			bCancel.setText("Close");
			// Each button is one third of the shorter side, e.g. a 1080x1920 portrait root gives
			// 360px buttons.
			bCancel.setWidth((isPortrait ? rootView.getWidth() : rootView.getHeight()) / 3);

			// Closing makes the same ad ready to show again and reports close code 1.
			bCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoveFromRootView(content.layout);
					readyForShowDefault = true;
					listener.OnObvovelInterstitialClose(1);
				}
			});

			Button bInstall = new Button(activity);
			bInstall.setText("Install");

			bInstall.setWidth((isPortrait ? rootView.getWidth() : rootView.getHeight()) / 3);

			// With no network the overlay stays up and the listener gets an error; otherwise it
			// closes, opens the feature link and reports close code 0.
			bInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IsInternetAvailable()) {
						RemoveFromRootView(content.layout);

						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, content.interstitialLink);
							activity.startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							Log.w("AdSystem: ObvovelInterstitial", "Unable to open feature link: " + e.getMessage());
						}

						readyForShowDefault = true;
						listener.OnObvovelInterstitialClose(0);

					} else {
						listener.OnObvovelInterstitialButtonWithError(0, 0);
					}
				}
			});

			LinearLayout buttonLayout = new LinearLayout(activity);
			buttonLayout.addView(bInstall);
			buttonLayout.addView(bCancel);
			buttonLayout.setGravity(Gravity.CENTER);
			buttonLayout.setPadding(0, rootView.getHeight() / 13, 0,0);

			TextView advertisementText = new TextView(activity);
			advertisementText.setText(content.interstitialText);
			advertisementText.setGravity(Gravity.CENTER);
			advertisementText.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth()/10, 0);

			// One thirteenth of the longer side, e.g. 1920/13 = 147 in a 1080x1920 portrait root;
			// the image is then 4*147 = 588px square.
			int padding = (isPortrait ? rootView.getHeight() : rootView.getWidth()) / 13;

			ImageView interstitialImage = new ImageView(activity);
			interstitialImage.setPadding(isPortrait ? 0 : padding, isPortrait ? padding : 0, 0, 0);
			interstitialImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The bitmap is scaled again from the stored original on each show, so the stored
			// bitmap is never changed.
			interstitialImage.setImageBitmap(getRoundedCornerBitmap(content.bitmap, padding*4, padding*4));

			// Portrait stacks image, text and buttons; landscape puts the image to the left of a
			// column with the text and buttons.
			if (isPortrait) {
				currentAdDefault.layout.addView(interstitialImage);
				currentAdDefault.layout.addView(advertisementText);
				currentAdDefault.layout.addView(buttonLayout);
			} else {
				LinearLayout extraContainer = new LinearLayout(activity);
				extraContainer.setGravity(Gravity.CENTER);
				extraContainer.setOrientation(LinearLayout.VERTICAL);
				extraContainer.addView(advertisementText);
				extraContainer.addView(buttonLayout);

				currentAdDefault.layout.addView(interstitialImage);
				currentAdDefault.layout.addView(extraContainer);
			}

			// Adding is posted to the root view's thread; the listener is told of the show before
			// the view appears.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					content.layout.setVisibility(View.VISIBLE);
					rootView.addView(content.layout);
					rootView.bringChildToFront(content.layout);
				}
			});

			// Cleared now rather than in the runnable, so a second call made before the post runs
			// already returns false.
			readyForShowDefault = false;

			listener.OnObvovelInterstitialShow();
		}

		return ret;
	}

	/**
	 * Expects a prior show, as currentAdDefault.layout is only built there; reports close code -1.
	 */
	@Override
	public void ObvovelInterstitialHide() {
		RemoveFromRootView(currentAdDefault.layout);
		readyForShowDefault = true;
		listener.OnObvovelInterstitialClose(-1);
	}

	// #region Generating Ad content

	private void LoadImage(String url) {
		// Runs on the calling thread; success promotes nextAdDefault to current and tells the
		// listener, while any failure, including a stream that is not an image, drops only the
		// pending ad.
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setUseCaches(true);
			// Lets the connection use its cache but asks for no stale response.
			conn.addRequestProperty("Cache-Control", "max-stale=0");

			InputStream is = conn.getInputStream();

			nextAdDefault.bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// BitmapFactory returns null for undecodable data, so this turns it into the same
			// failure path as a network error.
			if (nextAdDefault.bitmap == null)
				throw new IOException("not an image");

			currentAdDefault = nextAdDefault;
			nextAdDefault = null;

			readyForShowDefault = true;

			listener.OnObvovelInterstitialReloaded();
		} catch (Exception ex) {
			nextAdDefault = null;
			Log.w("AdSystem: ObvovelInterstitial", "Unable to load image: " + ex.getMessage());
		}
	}

	// #endregion

	// #region AdContract helper functions

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height) {

        // Scales to the target size, paints an opaque rounded rectangle, then draws the bitmap
        // with SRC_IN so only pixels inside the rounded shape keep their colour; the gray colour
        // only supplies full alpha.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// Corner radius in pixels, not scaled to the bitmap size.
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Shows only a built custom ad whose frame has no parent, which stops it being added twice;
	 * returns true and notifies at once, before the posted add runs.
	 */
	@Override
	public boolean ObvovelInterstitialCustomShow() {

		boolean ret = false;

		if (currentAdCustom != null && currentAdCustom.frame.getParent() == null) {

			final RelativeLayout rootView = AdSystem.GetInstance().GetRootView();

			rootView.post(new Runnable() {
				public void run() {

					AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setInterpolator(new AccelerateInterpolator());
					alphaAnim.setDuration(250);

					// Pivot is the centre of the square, e.g. (540,540) for a 1080px frame, so it
					// grows from half size about its middle over 250ms.
					ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
							currentAdCustom.baseCoords.width() / 2, currentAdCustom.baseCoords.height() / 2);
					scaleAnim.setInterpolator(new AccelerateInterpolator());
					scaleAnim.setDuration(250);

					AnimationSet set = new AnimationSet(true);
					set.addAnimation(alphaAnim);
					set.addAnimation(scaleAnim);

					currentAdCustom.frame.startAnimation(set);

					currentAdCustom.frame.setVisibility(View.VISIBLE);
					rootView.addView(currentAdCustom.frame);
					rootView.bringChildToFront(currentAdCustom.frame);
				}
			});

			listener.OnObvovelInterstitialCustomShow();

			ret = true;
		}

		return ret;
	}

	/**
	 * Acts only while the frame is attached; it is removed and close code -1 reported once the
	 * 250ms fade and shrink ends.
	 */
	@Override
	public void ObvovelInterstitialCustomHide() {

		if (currentAdCustom != null && currentAdCustom.frame.getParent() != null) {

			AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
			alphaAnim.setInterpolator(new DecelerateInterpolator());
			alphaAnim.setDuration(250);

			ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, currentAdCustom.baseCoords.width() / 2,
					currentAdCustom.baseCoords.height() / 2);
			scaleAnim.setInterpolator(new DecelerateInterpolator());
			scaleAnim.setDuration(250);

			AnimationSet set = new AnimationSet(true);
			set.addAnimation(alphaAnim);
			set.addAnimation(scaleAnim);
			set.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RemoveFromRootView(currentAdCustom.frame);
					listener.OnObvovelInterstitialCustomClose(-1);
				}
			});

			currentAdCustom.frame.startAnimation(set);
		}
	}

	/**
	 * True when any active network exists; whether it is actually connected is not checked.
	 */
	private boolean IsInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) AdSystem.GetInstance().GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null);
	}

	// #endregion

	// #region Generating Custom Ad content
	private void LoadWithLocale(String locale) {
		// The folder name is the text between the last "/" and the first "." of the URL path, e.g.
		// "/ads/promo.zip" gives "promo".
		nextAdCustom.interstitialName = nextAdCustom.interstitialLink.getFile().substring(
				nextAdCustom.interstitialLink.getFile().lastIndexOf("/") + 1,
				nextAdCustom.interstitialLink.getFile().indexOf("."));

		String ad_path = AdSystem.GetInstance().GetActivity().getExternalCacheDir()
				+ "/ObvovelInterstitials/" + nextAdCustom.interstitialName + "/";

		// base package check
		UpdateAdPackage(nextAdCustom.interstitialLink, ad_path, "base/");
		// The base package must supply ad.json; without it the pending ad is dropped and no locale
		// is tried.
		nextAdCustom.adJson = parseJSONData(ad_path, "base/ad.json");
		if (nextAdCustom.adJson == null) {
			Log.w("AdSystem: ObvovelInterstitial", "Unable to get custom ad json file from base");
			nextAdCustom = null;
			return;
		}

		// Locale check
		if (gameLanguages.contains(Device.LOCALE_LANG)) {
			// If the device language (Device.LOCALE_LANG) is one the app supports, the requested
			// language is preferred when the package lists it, else the device language; otherwise
			// the device language is preferred when listed, else the requested one. Matching
			// ignores case.
			nextAdCustom.interstitialLocale = HasJSONArrayValue(nextAdCustom.adJson.optJSONArray("Localizations"),
					locale) ? locale : Device.LOCALE_LANG;
		} else {
			nextAdCustom.interstitialLocale = HasJSONArrayValue(nextAdCustom.adJson.optJSONArray("Localizations"),
					Device.LOCALE_LANG) ? Device.LOCALE_LANG : locale;
		}
		// Falls back to "en" when the chosen locale is not listed. Example: Localizations [en,
		// de], device "de", app {en}, requested "fr" gives "de".
		nextAdCustom.interstitialLocale = HasJSONArrayValue(nextAdCustom.adJson.optJSONArray("Localizations"),
				nextAdCustom.interstitialLocale) ? nextAdCustom.interstitialLocale : "en";

		boolean bLocaleFriendlyUpdate = false;

		// Fails only when even "en" is not listed; the base ad.json is then used alone.
		if (HasJSONArrayValue(nextAdCustom.adJson.optJSONArray("Localizations"),
				nextAdCustom.interstitialLocale)) {
			String path = nextAdCustom.interstitialLink.toString();
			Integer idx = path.lastIndexOf(".");

			try {
				// The patch URL inserts "_locale" before the last dot, e.g. ".../promo.zip" with
				// "de" becomes ".../promo_de.zip", unpacked into the "de/" folder.
				URL url = new URL(path.substring(0, idx) + "_" + nextAdCustom.interstitialLocale
						+ path.substring(idx));
				bLocaleFriendlyUpdate = UpdateAdPackage(url, ad_path, nextAdCustom.interstitialLocale + "/");
			} catch (MalformedURLException e) {
				bLocaleFriendlyUpdate = false;
				e.printStackTrace();
			}

			// A failed patch download keeps the base ad.json; a patch that unpacks replaces it
			// with its own ad.json.
			if (bLocaleFriendlyUpdate)
				nextAdCustom.adJson = parseJSONData(ad_path, nextAdCustom.interstitialLocale + "/ad.json");

			if (nextAdCustom.adJson == null) {
				Log.w("AdSystem: ObvovelInterstitial", "Unable to get custom ad json file from locale patch");
				nextAdCustom = null;
			}
		}
	}

	/**
	 * Case-insensitive match against the string form of each element; an empty array gives false.
	 */
	private boolean HasJSONArrayValue(JSONArray array, String value) {
		for (int i = 0; i < array.length(); ++i) {
			if (array.optString(i, "").compareToIgnoreCase(value) == 0)
				return true;
		}

		return false;
	}

	/**
	 * Returns true when the marker file already exists or the package was downloaded and unpacked
	 * now; false on any failure. The marker name comes from the package hash even for locale
	 * folders.
	 */
	private boolean UpdateAdPackage(URL link, String ad_path, String localeName) {

		boolean bAlreadyExists = false;

		String fileHashName = nextAdCustom.interstitialHash + ".hash";

		File hashFile = new File(ad_path + localeName + fileHashName);
		// An existing marker skips the download completely, so a changed package is fetched only
		// when its hash, and so its marker name, changes.
		if (hashFile.exists()) {
			bAlreadyExists = true;
		} else {
			InputStream inputStream;
			try {
				// Clears the folder before unpacking so files of an older package cannot mix with
				// the new one.
				File dir = new File(ad_path + localeName);
				dir.mkdirs();

				File[] files = dir.listFiles();
				for (File d : files) {
					d.delete();
				}

				// The empty marker is written before the download; every failure path below
				// deletes it again.
				OutputStream outArchive = new BufferedOutputStream(new FileOutputStream(
						ad_path + localeName + fileHashName));
				outArchive.flush();
				outArchive.close();

				URLConnection ucon = link.openConnection();
				inputStream = ucon.getInputStream();
			} catch (Exception ex) {
				Log.w("AdSystem: ObvovelInterstitial", "Unable to download custom add: " + ex.getMessage());
				hashFile.delete();
				return bAlreadyExists;
			}

			// Unpacks straight from the connection stream into the locale or base folder.
			bAlreadyExists = unpackZip(ad_path + localeName, inputStream);
			if (!bAlreadyExists)
				hashFile.delete(); // a package not fetched whole is fetched again next time
		}

		return bAlreadyExists;
	}

	/**
	 * Reads the whole file into one buffer sized by available() and parses it as UTF-8 JSON;
	 * returns null on read or parse failure.
	 */
	private JSONObject parseJSONData(String ad_path, String filename) {

		String json = null;
		JSONObject obj = null;

		try {

			FileInputStream is = new FileInputStream(ad_path + filename);

			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");
			obj = new JSONObject(json);

		} catch (IOException ex) {
			ex.printStackTrace();
			obj = null;
		} catch (JSONException x) {
			x.printStackTrace();
			obj = null;
		}

		return obj;
	}

	/**
	 * Flattens the archive into destination, which must end in "/": folders are skipped and each
	 * entry keeps only its file name, so "img/logo.png" becomes destination + "logo.png" and a
	 * later entry with the same name overwrites an earlier one.
	 */
	private boolean unpackZip(String destination, InputStream stream) {
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream));
			ZipEntry ze;

			byte[] buffer = new byte[1024];

			// Returns true only when every entry was written; an IOException part way leaves the
			// files written so far.
			while ((ze = zis.getNextEntry()) != null) {

				if (ze.isDirectory())
					continue;

				String filename = ze.getName();

				filename = filename.substring(filename.lastIndexOf("/") + 1);

				FileOutputStream fout = new FileOutputStream(destination + filename);

				int count;

				while ((count = zis.read(buffer)) != -1)
					fout.write(buffer, 0, count);

				fout.close();
				zis.closeEntry();
			}

			zis.close();

			return true;
		} catch (IOException e) {
			Log.w("AdSystem: ObvovelInterstitial", "Unable to unzip file: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Builds the tree while the ad is still pending because the element builders read nextAdCustom
	 * for coordinates, file paths and the dictionary; promotion to current happens only after
	 * that.
	 */
	private void BuildCustomInterstitialView() {

		// Loading the package may have failed and dropped the pending ad
		if (nextAdCustom == null)
			return;

		Activity activity = AdSystem.GetInstance().GetActivity();
		DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();

		// The frame is a square with the shorter screen side, e.g. 1080 on a 1920x1080 screen.
		int desiredWidth = 0;
		if (displaymetrics.widthPixels > displaymetrics.heightPixels)
			desiredWidth = displaymetrics.heightPixels;
		else
			desiredWidth = displaymetrics.widthPixels;

		RelativeLayout rootContainer = new RelativeLayout(activity);
		RelativeLayout.LayoutParams paramsBC = new RelativeLayout.LayoutParams(desiredWidth, desiredWidth);
		paramsBC.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rootContainer.setLayoutParams(paramsBC);
		rootContainer.setBackgroundColor(Color.TRANSPARENT);

		// Every element X, Y, Width, Height and text Size is a fraction of this square.
		nextAdCustom.baseCoords = new Rect(0, 0, desiredWidth, desiredWidth);

		JSONArray children = nextAdCustom.adJson.optJSONArray("Elements");

		// An empty or absent Elements array means no usable ad, so the pending one is dropped and
		// the current one kept.
		if (!ArrayParser(rootContainer, children, nextAdCustom.baseCoords)) {
			rootContainer = null;
		}

		if (rootContainer == null) {
			nextAdCustom = null;
		} else {
			// A shown older frame is removed before the new one replaces it, so it cannot stay on
			// screen without a reference.
			if (currentAdCustom != null && currentAdCustom.frame != null && currentAdCustom.frame.getParent() != null) {
				RemoveFromRootView(currentAdCustom.frame);
			}

			nextAdCustom.frame = rootContainer;

			currentAdCustom = nextAdCustom;
			nextAdCustom = null;

			listener.OnObvovelInterstitialCustomReloaded();
		}
	}

	// #endregion

	// #region JSON parser

	private boolean ArrayParser(RelativeLayout rootContainer, JSONArray array, Rect destinationCoords) {

		// Each element is added to rootContainer by its own builder; return values are not
		// checked.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);

			GetElement(rootContainer, obj, destinationCoords);
		}

		// True for any non-empty array, even when no element built a view.
		return array.length() != 0;
	}

	/**
	 * Picks the builder by the Type field, ignoring case; an unknown type gives null and adds
	 * nothing.
	 */
	private View GetElement(RelativeLayout rootContainer, JSONObject obj, Rect destinationCoords) {
		// A missing element, such as a button's state left out, gives no view
		if (obj == null)
			return null;

		String elementType = obj.optString("Type", null);

		View ret = null;
		if (elementType.compareToIgnoreCase("Container") == 0) {
			ret = GetContainer(rootContainer, obj, destinationCoords);
		} else if (elementType.compareToIgnoreCase("Sprite") == 0) {
			ret = GetSprite(rootContainer, obj, destinationCoords);
		} else if (elementType.compareToIgnoreCase("Button") == 0) {
			ret = GetButton(rootContainer, obj, destinationCoords);
		} else if (elementType.compareToIgnoreCase("Text") == 0) {
			ret = GetText(rootContainer, obj, destinationCoords);
		}

		return ret;
	}

	/**
	 * A container fills the same rectangle as its parent and passes that rectangle on, so child
	 * positions are measured from the same origin as the container's own.
	 */
	private View GetContainer(RelativeLayout rootContainer, JSONObject data, Rect destinationCoords) {

		RelativeLayout baseContainer = new RelativeLayout(AdSystem.GetInstance().GetActivity());

		RelativeLayout.LayoutParams paramsBC = new RelativeLayout.LayoutParams(destinationCoords.width(),
				destinationCoords.height());
		paramsBC.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		baseContainer.setLayoutParams(paramsBC);
		baseContainer.setBackgroundColor(Color.TRANSPARENT);

		JSONArray children = data.optJSONArray("Children");

		// A container is attached only when it has children; an empty one gives null.
		if (!ArrayParser(baseContainer, children, destinationCoords)) {
			baseContainer = null;
		} else {
			rootContainer.addView(baseContainer);
		}

		return baseContainer;
	}

	/**
	 * Places a rectangle given in fractions of the square. Example: 1000px square, X 0.1, Y 0.2,
	 * Width 0.5, Height 0.25 gives 500x250 at margins (100,200) when the parent starts at (0,0).
	 */
	private View GetSprite(RelativeLayout rootContainer, JSONObject data, Rect destinationCoords) {
		double fX = data.optDouble("X", 0);
		double fY = data.optDouble("Y", 0);
		double fWidth = data.optDouble("Width", 0);
		double fHeight = data.optDouble("Height", 0);

		Rect globalCoords = new Rect((int) (nextAdCustom.baseCoords.width() * fX),
				(int) (nextAdCustom.baseCoords.height() * fY),
				(int) ((fX + fWidth) * nextAdCustom.baseCoords.width()),
				(int) ((fY + fHeight) * nextAdCustom.baseCoords.height()));
		Rect localCoords = new Rect(globalCoords.left - destinationCoords.left, globalCoords.top - destinationCoords.top,
				globalCoords.right - destinationCoords.left, globalCoords.bottom - destinationCoords.top);

		ImageView baseContainer = new ImageView(AdSystem.GetInstance().GetActivity());

		// With Image, the file is looked up in the locale folder then base; a missing or
		// undecodable file leaves an empty view that still takes its rectangle.
		if (data.has("Image")) {
			baseContainer.setBackgroundColor(Color.TRANSPARENT);

			File imageFile = GetFile(data.optString("Image"));
			Bitmap bitmap = imageFile != null ? BitmapFactory.decodeFile(imageFile.getAbsolutePath()) : null;
			if (bitmap != null)
				bitmap = FlipImage(bitmap, data.optBoolean("FlipX"), data.optBoolean("FlipY"));

			// Only the A of Color applies to an image, as view alpha; GetColor defaults A to 0, so
			// a Color without A hides the image.
			float alpha = (float) Color.alpha(GetColor(data.optJSONObject("Color"))) / 255f;
			baseContainer.setAlpha(alpha);

			baseContainer.setImageBitmap(bitmap);
			baseContainer.setScaleType(ImageView.ScaleType.FIT_XY);
		} else if (data.has("Color")) {
			baseContainer.setBackgroundColor(GetColor(data.optJSONObject("Color")));
		}

		// Without Image, Color fills the background; with neither, a transparent view is added.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(localCoords.width(), localCoords.height());
		params.leftMargin = localCoords.left;
		params.topMargin = localCoords.top;

		rootContainer.addView(baseContainer, params);

		return baseContainer;
	}

	/**
	 * The Idle and Click views are added to the same parent as the button, before it, so the
	 * see-through button lies on top and takes the touches.
	 */
	private View GetButton(RelativeLayout rootContainer, final JSONObject data, Rect destinationCoords) {

		JSONObject hitbox = data.optJSONObject("HitBox");

		double fX = hitbox.optDouble("X", 0);
		double fY = hitbox.optDouble("Y", 0);
		double fWidth = hitbox.optDouble("Width", 0);
		double fHeight = hitbox.optDouble("Height", 0);

		Rect globalCoords = new Rect((int) (nextAdCustom.baseCoords.width() * fX),
				(int) (nextAdCustom.baseCoords.height() * fY),
				(int) ((fX + fWidth) * nextAdCustom.baseCoords.width()),
				(int) ((fY + fHeight) * nextAdCustom.baseCoords.height()));
		Rect localCoords = new Rect(globalCoords.left - destinationCoords.left, globalCoords.top - destinationCoords.top,
				globalCoords.right - destinationCoords.left, globalCoords.bottom - destinationCoords.top);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(localCoords.width(), localCoords.height());
		params.leftMargin = localCoords.left;
		params.topMargin = localCoords.top;

		// Either state may be absent and then gives null; the button still works without them.
		final View idle = GetElement(rootContainer, data.optJSONObject("Idle"), destinationCoords);
		final View click = GetElement(rootContainer, data.optJSONObject("Click"), destinationCoords);
		// The pressed look starts hidden and appears only while the finger is down.
		if (click != null) {
			click.setVisibility(View.GONE);
		}
		Button button = new Button(AdSystem.GetInstance().GetActivity());

		button.setWidth(localCoords.width());
		button.setHeight(localCoords.height());

		button.setClickable(true);

		// Alpha 0 makes the button invisible while it still receives touches.
		button.setAlpha(0);

		// Idle is hidden on press only when a Click view exists to replace it, so a button without
		// one keeps its idle look.
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (idle != null && click != null)
						idle.setVisibility(View.GONE);
					if (click != null)
						click.setVisibility(View.VISIBLE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (idle != null)
						idle.setVisibility(View.VISIBLE);
					if (click != null)
						click.setVisibility(View.GONE);
				}

				// Returning false lets the button go on to handle the touch as a click.
				return false;
			}
		});

		// The command is read at click time and acts on currentAdCustom, the ad promoted after
		// building; an unknown command does nothing.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String command = data.optString("Command");

				// Close plays the same fade and shrink as ObvovelInterstitialCustomHide but
				// reports close code 1.
				if (command.compareToIgnoreCase("Close") == 0) {
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setInterpolator(new DecelerateInterpolator());
					alphaAnim.setDuration(250);

					ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
							currentAdCustom.baseCoords.width() / 2, currentAdCustom.baseCoords.height() / 2);
					scaleAnim.setInterpolator(new DecelerateInterpolator());
					scaleAnim.setDuration(250);

					AnimationSet set = new AnimationSet(true);
					set.addAnimation(alphaAnim);
					set.addAnimation(scaleAnim);
					set.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							RemoveFromRootView(currentAdCustom.frame);
							listener.OnObvovelInterstitialCustomClose(1);
						}
					});

					currentAdCustom.frame.startAnimation(set);
				} else if (command.compareToIgnoreCase("Install") == 0) {
					// Install closes with code 0 and Link with code 2; without a network the frame
					// stays and the matching error is reported.
					if (IsInternetAvailable()) {
						RemoveFromRootView(currentAdCustom.frame);

						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, currentAdCustom.interstitialInstallUri);
							AdSystem.GetInstance().GetActivity().startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							Log.w("AdSystem: ObvovelInterstitial", "Unable to open instal link: " + e.getMessage());
						}

						listener.OnObvovelInterstitialCustomClose(0);
					}
					else {
						listener.OnObvovelInterstitialCustomButtonWithError(0, 0);
					}
				} else if (command.compareToIgnoreCase("Link") == 0) {
					// Link opens the element's own Url rather than the install link.
					if (IsInternetAvailable()) {
						RemoveFromRootView(currentAdCustom.frame);

						try {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("Url")));
							AdSystem.GetInstance().GetActivity().startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							Log.w("AdSystem: ObvovelInterstitial", "Unable to open custom link: " + e.getMessage());
						}

						listener.OnObvovelInterstitialCustomClose(2);
					}
					else {
						listener.OnObvovelInterstitialCustomButtonWithError(2, 0);
					}
				}
			}
		});

		rootContainer.addView(button, params);

		return button;
	}

	/**
	 * Builds a text element whose string is the Value key looked up in Dictionary for the chosen
	 * locale.
	 */
	private View GetText(RelativeLayout rootContainer, JSONObject data, Rect destinationCoords) {

		TextView promoText = null;

		try {

			double fX = data.optDouble("X", 0);
			double fY = data.optDouble("Y", 0);
			double fWidth = data.optDouble("Width", 0);
			double fHeight = data.optDouble("Height", 0);
			double size = data.optDouble("Size", 0);

			int color = GetColor(data.optJSONObject("Color"));

			// A missing Font, Dictionary or locale entry throws NullPointerException here or
			// below; it is caught and the element is skipped before anything is added.
			File typefaceFile = GetFile(data.optJSONObject("Font").optString("File"));

			String key = data.optString("Value");

			String alignX = data.optString("AlignX");
			String alignY = data.optString("AlignY");

			// A key absent from the locale dictionary gives an empty string.
			String text = nextAdCustom.adJson.optJSONObject("Dictionary")
					.optJSONObject(nextAdCustom.interstitialLocale).optString(key);

			Rect globalCoords = new Rect((int) (nextAdCustom.baseCoords.width() * fX),
					(int) (nextAdCustom.baseCoords.height() * fY),
					(int) ((fX + fWidth) * nextAdCustom.baseCoords.width()),
					(int) ((fY + fHeight) * nextAdCustom.baseCoords.height()));
			Rect localCoords = new Rect(globalCoords.left - destinationCoords.left, globalCoords.top
					- destinationCoords.top, globalCoords.right - destinationCoords.left, globalCoords.bottom
					- destinationCoords.top);

			// VARIABLE FLAGS
			Typeface font = null;
			int gravity = 0;

			if (typefaceFile != null) {
				font = Typeface.createFromFile(typefaceFile);
			}

			promoText = new TextView(AdSystem.GetInstance().GetActivity());

			promoText.setWidth(localCoords.width());
			promoText.setHeight(localCoords.height());
			promoText.setBackgroundColor(Color.TRANSPARENT);

			promoText.setTextColor(color);

			// An unmatched AlignX or AlignY adds no gravity bit for that axis.
			if (alignX.compareToIgnoreCase("Left") == 0) {
				gravity |= Gravity.LEFT;
			} else if (alignX.compareToIgnoreCase("Center") == 0) {
				gravity |= Gravity.CENTER_HORIZONTAL;
			} else if (alignX.compareToIgnoreCase("Right") == 0) {
				gravity |= Gravity.RIGHT;
			}

			if (alignY.compareToIgnoreCase("Top") == 0) {
				gravity |= Gravity.TOP;
			} else if (alignY.compareToIgnoreCase("Center") == 0) {
				gravity |= Gravity.CENTER_VERTICAL;
			} else if (alignY.compareToIgnoreCase("Bottom") == 0) {
				gravity |= Gravity.BOTTOM;
			}

			promoText.setGravity(gravity);

			DisplayMetrics displaymetrics = AdSystem.GetInstance().GetActivity().getResources().getDisplayMetrics();
			// Size is a fraction of the square's height in pixels; dividing by density gives the
			// unit setTextSize(float) takes, exact at font scale 1. Example: 1080px square, Size
			// 0.05, density 3 gives 54px, set as 18.
			promoText.setTextSize((float) (nextAdCustom.baseCoords.height() * size / displaymetrics.density));

			if (font != null)
				promoText.setTypeface(font);

			promoText.setText(text);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(localCoords.width(),
					localCoords.height());
			params.leftMargin = localCoords.left;
			params.topMargin = localCoords.top;

			rootContainer.addView(promoText, params);

		} catch (NullPointerException ex) {
			// No view is returned and nothing was added, as addView is the last step.
			promoText = null;
		}

		return promoText;
	}

	// #endregion

	// #region JSON element parser helper functions

	private Bitmap FlipImage(Bitmap src, boolean flipHorizontal, boolean flipVertical) {
		// A scale of -1 mirrors that axis; with both flags false the copy keeps the image's
		// orientation.
		Matrix matrix = new Matrix();
		matrix.preScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Each channel defaults to 0 when absent, so an object with only R, G and B gives a fully
	 * transparent colour.
	 */
	private int GetColor(JSONObject color) {
		int r = color.optInt("R", 0);
		int g = color.optInt("G", 0);
		int b = color.optInt("B", 0);
		int a = color.optInt("A", 0);

		return Color.argb(a, r, g, b);
	}

	/**
	 * Prefers the locale folder and falls back to base, so a locale patch only needs to hold the
	 * files it changes; returns null when neither has the file.
	 */
	private File GetFile(String filename) {
		File result = new File(AdSystem.GetInstance().GetActivity().getExternalCacheDir()
				+ "/ObvovelInterstitials/" + nextAdCustom.interstitialName + "/" + nextAdCustom.interstitialLocale
				+ "/" + filename);

		// The path depends on nextAdCustom, so this is only valid while a pending ad is being
		// built.
		if (!result.exists()) {
			result = new File(AdSystem.GetInstance().GetActivity().getExternalCacheDir()
					+ "/ObvovelInterstitials/" + nextAdCustom.interstitialName + "/base/" + filename);
			if (!result.exists()) {
				result = null;

				Log.e("AdSystem ObvovelInterstitial", "Could not locate file(" + filename + ")");
			}
		}
		return result;
	}

	// #endregion
}
