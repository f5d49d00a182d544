package com.obvovel.AdSystem;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides DLC functionality. It updates the list of active DLC's for application, and also 
 * provides method to load DLC files from DLC servers.
 */
public class DLC implements Communicator.ICommunicatorModule {

	/**
	 * Parameters required for the DLC system to work.
	 */
	public static class Params {
		public String dlcVersion;

		public Params() {
		}

		public Params(String dlcv) {
			this.dlcVersion = dlcv;
		}
	}

	/**
	 * Used by DLC to notify users about its status.
	 */
	public interface IDLC {
		/**
		 * Called when update of file from DLC server is complete.
		 * @param id ID of file that has been downloaded.
		 * @param path Path to downloaded file.
		 */
		void OnDlcFileUpdateComplete(int id, String path);

		/**
		 * Called when update of file from DLC server has failed for one reason or another.
		 * @param id ID of file that was not downloaded.
		 */
		void OnDlcFileUpdateFailed(int id);

		/**
		 * Called when DLC update has started.
		 * @param id Id of file being downloaded.
		 * @param totalSize Total size of downloaded file.
		 */
		void OnDlcFileUpdateStart(int id, long totalSize);

		/**
		 * Called to indicate progress of download
		 * @param id Id of downloaded file.
		 * @param bytesTotal Total bytes downloaded from file.
		 * @param bytesNeded Total size of downloaded file.
		 */
		void OnDlcFileUpdateProgress(int id, long bytesTotal, long bytesNeded);

		/**
		 * Called when it has been concluded that DLC file was already up to date.
		 * @param id Id of file that is up to date.
		 */
		void OnDlcFileUpdateUpToDate(int id);

		/**
		 * Called when there is an update on list of active DLC's.
		 */
		void OnDlcListUpdated();

		/**
		 * Called when finished checking if the DLC is up to date.
		 * @param id Id of file for which it checked.
		 * @param upToDate True if DLC is up to date false if the DLC is out of date or does not exists
		 */
		void OnDlcIsFileUpToDate(int id, boolean upToDate);
	}

	/**
	 * One entry of the DLC list. Ids come from a static counter shared by all instances, start at
	 * 1 and are never reused, so reloading the list gives the same file name a new id.
	 */
	protected static class DlcObject {
		private static int nextId = 1;
		public int id;
		public String crc;
		public volatile boolean cancel;
		public String subFolder;
		public int size;

		public DlcObject() {
			this.cancel = false;
			id = nextId++;
		}

		/**
		 * A missing "h" gives an empty hash and a missing "s" gives size 0. Without "p", subFolder
		 * is just "/".
		 */
		public DlcObject(JSONObject data) {
			id = nextId++;
			this.crc = data.optString("h");
			this.subFolder = data.optString("p") + "/";
			this.size = data.optInt("s");
			this.cancel = false;
		}
	}

	private String[] servers = null;
	private String vCode = null;
	private HashMap<String, DlcObject> dlcs = new HashMap<String, DlcObject>();
	private final Communicator communicator;
	private final IDLC idlc;
	private Params config;

	/**
	 * Creates a new DLC instance. This needs to be called by AdSystem main class instance. Once instatiated.
	 * the object should be maintained until application exits. When the object is disposed of its Release()
	 * method should be called.
	 * @param communicator Communicator instance that passes information to DLC.
	 * @param dlcInterface Object that implements IDLC and will receive all DLC notifications.
	 * @param config Structure of parameters that is received from ICommunicatorDataProvider.
	 *        The same strucutre that is passed to InitializeAdSystem() method.
	 */
	public DLC(Communicator communicator, IDLC dlcInterface, Params config) {
		this.communicator = communicator;
		this.idlc = dlcInterface;
		this.config = config;
		communicator.SetDLC(this);
	}

	/**
	 * Downloads latest version of file with fileName from DLC server.
	 * @param fileName Name of file to be downloaded. Only the file name without path.
	 * @param forceUpdate If true update will be forced without trying to compare downloaded file with hash in dlcs list.
	 * @return ID of download operation that will be used by IDLC methods to updeate progress.
	 */
	public int UpdateDlcFile(String fileName, boolean forceUpdate) {
		return UpdateDlcFile(fileName, fileName, forceUpdate);
	}

	/**
	 * Downloads latest version of file with fileName from DLC server.
	 * @param fileName Name of file to be downloaded. Only the file name without path.
	 * @param customFileName The name of the downloaded file.
	 * @param forceUpdate If true update will be forced without trying to compare downloaded file with hash in dlcs list.
	 * @return ID of download operation that will be used by IDLC methods to updeate progress.
	 */
	public int UpdateDlcFile(final String fileName, final String customFileName, final boolean forceUpdate) {
		int result = -1;
		if (!dlcs.containsKey(fileName))
			Log.w("AdSystem: DLC", "No dlc with name " + fileName);
		else {
			final DlcObject dlc = dlcs.get(fileName);
			// Clears any earlier cancel so it cannot stop this new request. The returned id is
			// fixed per entry, so every request for the same file shares it.
			dlc.cancel = false;
			result = dlcs.get(fileName).id;
			communicator.PushTask(new Runnable() {
				public void run() {
					String localFile = GetPathToDlcFolder() + customFileName;
					// Skips the download only when not forced, the local copy exists and its hex
					// MD5 equals the listed hash.
					if (!forceUpdate && FileExists(localFile) && GetFileHash(localFile).compareTo(dlc.crc) == 0) {
						idlc.OnDlcFileUpdateUpToDate(dlc.id);
						return;
					}
					// The remote path is always server + subFolder + fileName; customFileName only
					// names the local copy. Example: base "S", subFolder "maps/", file "a.dat"
					// gives "Smaps/a.dat".
					String[] servers = new String[DLC.this.servers.length];
					for (int i = 0; i < DLC.this.servers.length; i++)
						servers[i] = DLC.this.servers[i] + dlc.subFolder + fileName;

					// The start callback is sent once, with the size from the first server that
					// connects; fallback servers do not send it again.
					boolean started = false;
					boolean succes = false;
					for (String server : servers) {
						if (dlc.cancel)
							break;

						try {
							URL url = new URL(server);
							URLConnection connection = url.openConnection();
							connection.connect();

							// This is -1 when the server sends no length, and that value goes
							// unchanged to the start and progress callbacks.
							int fileSize = connection.getContentLength();
							if (!started) {
								idlc.OnDlcFileUpdateStart(dlc.id, fileSize);
								started = true;
							}

							InputStream input = new BufferedInputStream(connection.getInputStream());
							// Bytes go to a ".tmp" file first, so the previous local copy stays
							// until a download finishes. Only then is the old copy deleted and the
							// new one renamed.
							OutputStream output = new FileOutputStream(localFile + ".tmp");
							byte data[] = new byte[1024];
							int total = 0;
							int count;
							// Cancel is checked between 1024-byte reads, so a read already in
							// progress finishes first.
							while ((count = input.read(data)) != -1 && !dlc.cancel) {
								total += count;
								idlc.OnDlcFileUpdateProgress(dlc.id, total, fileSize);
								output.write(data, 0, count);
							}

							// On cancel there is no complete callback, and succes stays false, so
							// a failure is reported after the loop.
							if (!dlc.cancel) {
								output.flush();
								output.close();
								input.close();
								new File(localFile).delete();
								File newFile = new File(localFile + ".tmp");
								newFile.renameTo(new File(localFile));
								idlc.OnDlcFileUpdateComplete(dlc.id, localFile);
								succes = true;
							}

							// Reached whether the stream ended or was cancelled. Only an exception
							// moves on to the next server.
							break; // if we got here it means the download is complete
						} catch (Exception ignore) {
							Log.e("AdSystem: DLC", "Download(" + fileName + ") failed form source: " + server);
						}
					}

					// Covers every server throwing, a cancel, and an empty server list.
					if (!succes)
						idlc.OnDlcFileUpdateFailed(dlc.id);
				}
			}, 0);
		}
		return result;
	}

	/**
	 * Stops ongoing DLC download operation represented by itemID.
	 * @param itemID ID of download process to stop.
	 */
	public void CancelDlcUpdate(int itemID) {
		// Flags every entry with this id, and a running task stops at its next check. An unknown
		// id changes nothing.
		for (DlcObject o : dlcs.values())
			if (o.id == itemID)
				o.cancel = true;
	}

	/**
	 * Checks if DLC list of active files downloaded from server contains a DLC with the name fileName.
	 * @param fileName Name of file to check for.
	 * @return True if the file is in list of active downloadable files of false if it is not.
	 */
	public boolean DlcFileExists(String fileName) {
		return dlcs.containsKey(fileName);
	}

	/**
	 * Checks if the file with given name in DLC is up to date or not. The IDlc method OnDlcIsFileUpToDate
	 * will be called with a value indicating the upToDate state.
	 * @param fileName Name of file to check.
	 * @return ID of download operation that will be used by IDLC methods to updeate progress.
	 */
	public int DlcFileUpToDate(String fileName) {
		return DlcFileUpToDate(fileName, fileName);
	}

	/**
	 * Checks if the file with given name in DLC is up to date or not. The IDlc method OnDlcIsFileUpToDate
	 * will be called with a value indicating the upToDate state.
	 * @param fileName Name of file to check.
	 * @param customlName The name of the downloaded file.
	 * @return ID of download operation that will be used by IDLC methods to updeate progress.
	 */
	public int DlcFileUpToDate(final String fileName, final String customlName) {
		int result = -1;
		if (!dlcs.containsKey(fileName))
			Log.w("AdSystem: DLC", "No dlc with name " + fileName);
		else {
			final DlcObject dlc = dlcs.get(fileName);
			communicator.PushTask(new Runnable() {
				public void run() {
					String path = GetPathToDlcFolder() + customlName;
					idlc.OnDlcIsFileUpToDate(dlc.id, FileExists(path) && GetFileHash(path).compareTo(dlc.crc) == 0);
				}
			}, 0);
			result = dlc.id;
		}

		return result;
	}

	/**
	 * Returns the size of the downloaded file or -1 if the file is not listed in the dlcs
	 * @param fileName The name of the file
	 * @return The size of the file to download and -1 if the dlc does not exists
	 */
	public int DlcFileSize(String fileName) {
		DlcObject dlc = dlcs.get(fileName);
		return dlc != null ? dlc.size : -1;
	}

	public static String GetPathToDlcFolder() {
		// The path always ends with "/", so file names are appended directly.
		return AdSystem.GetInstance().GetActivity().getExternalFilesDir("dlc").getAbsolutePath() + "/";
	}

	/**
	 * Detaches DLC from the communicator.
	 */
	public void Release() {
		communicator.SetDLC(null);
	}

	public void Refresh(JSONObject json) {
		// Servers are read from base64 keys "DLC1", "DLC2", and so on. The scan stops at the first
		// missing or undecodable index, so "DLC1", "DLC2", "DLC4" yields two servers.
		long nIndex = 1;
		List<String> servers = new LinkedList<String>();
		String server;
		do {
			server = GetDlcFromJson(json, nIndex++);
			if (server != null)
				servers.add(server);
		} while (server != null);

		this.servers = servers.toArray(new String[servers.size()]);

		// The list is fetched when no version is known yet or when "DLCV" differs from the stored
		// one; a missing "DLCV" compares as "0".
		if (vCode == null || json.optString("DLCV", "0").compareTo(vCode) != 0)
			UpdateDLC();
	}

	public HashMap<String, HashMap<String, String>> GetParameters() {
		return null; // we do not have parameters for DLC
	}

	private void UpdateDLC() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cm", "DLC");
		params.put("vcode", config.dlcVersion);
		params.put("format", "2");

		byte[] answer = communicator.SendRequest(params, true);
		if (answer == null)
			return; // no answer: the list is asked for again with the next session
		String json = new String(answer);

		// The reply is "json&hash". It is used only when the communicator's hash of the JSON part
		// equals the part after "&".
		String[] parts = json.split("&");
		String hash = communicator.GetHash(parts[0]);
		if (parts.length >= 2 && parts[1] != null && hash.compareTo(parts[1]) == 0) {
			try {
				JSONObject jo = new JSONObject(parts[0]);
				int dataResponce = jo.optInt("dataResponce");
				// Any other value leaves the list and version unchanged and sends no callback.
				if (dataResponce != 1)
					return;

				// A reply without "DLCV" keeps the previous version.
				vCode = jo.optString("DLCV", vCode);

				JSONObject files = jo.optJSONObject("Files");
				Iterator<?> it = files.keys();
				// Entries are added or replaced by name. Names missing from the new reply stay in
				// dlcs.
				while(it.hasNext()) {
					String key = (String)it.next();
					JSONObject value = files.optJSONObject(key);
					DlcObject dlc = new DlcObject(value);
					dlcs.put(key, dlc);
				}
			} catch (org.json.JSONException ignore) {
			}

			// Also sent after a JSONException, and entries parsed before the error are kept.
			idlc.OnDlcListUpdated();
		}
	}

	private String GetDlcFromJson(JSONObject json, long index) {
		String result;

		try {
			String encoded = json.getString("DLC" + index);
			result = new String(Base64.decode(encoded));
		} catch (Base64DecoderException ignore) {
			result = null;
		} catch (JSONException ignore) {
			result = null;
		}

		return result;
	}

	private static boolean FileExists(String path) {
		boolean result = false;

		try {
			File file = new File(path);
			result = file.exists();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns the hex MD5 of the file, or "" after logging any error.
	 */
	private static String GetFileHash(String path) {
		String result;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(path);
			try {
				is = new DigestInputStream(is, md);
				byte[] buffer = new byte[2048];
				while (is.read(buffer) != -1)
					;
			} finally {
				// Closing the digest stream also closes the file stream it wraps.
				is.close();
			}

			result = Communicator.AsHex(md.digest());
		} catch (Exception e) {
			Log.w("AdSystem: DLC", e.getMessage());
			result = "";
		}

		return result;
	}
}
