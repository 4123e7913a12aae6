package org.bradero.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base activity of the native game: keeps what the engine needs, fetches the expansion data file,
 * and calls the hooks that the game's activity overrides.
 */
public class GF2Activity extends Activity
{
	protected static final String TAG = "GF2Activity";
	// Manifest meta-data holding the base URL of the server that serves the data file.
	private static final String DATA_FILE_SERVER = "org.bradero.lib.datafileserver";

	/**
	 * Static, so the renderer reads it through the class on the GL thread.
	 */
	public static String m_DataFileName = null;

	protected String base64EncodedPublicKey = null;
	protected AbsoluteLayout m_MainView = null;
	// Non-null only while a download shows its progress.
	protected ProgressDialog progressDialog = null;
	// Read by the renderer on the GL thread.
	protected volatile boolean downloadingDone = false;
	// APK of the package given to setPackageName, handed to the engine by the renderer.
	String m_ApkPath = null;

	/**
	 * Runs on the main thread. The message's what is the id for showYesNoMessage, such as
	 * DownloadFile's 1008 or 1010.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			showYesNoMessage(msg.what);
		}
	};

	/**
	 * Ends the process at once, with no activity lifecycle callbacks.
	 */
	public static void terminateProcess()
	{
		Process.killProcess(Process.myPid());
	}

	protected void setPackageName(String packageName)
	{
		try
		{
			// When the package isn't found, m_ApkPath stays null and reaches the engine as null.
			m_ApkPath = getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Package not found: " + packageName);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The subclass sets m_DataFileName in onCreate, so the data file is checked from here.
		PrepareGame();
	}

	protected void PrepareGame()
	{
	}

	protected void showYesNoMessage(int Id)
	{
	}

	/**
	 * Called by the renderer on the GL thread, right after the engine starts.
	 */
	protected void ndkGameInitialized()
	{
	}

	/**
	 * Fetches m_DataFileName from the data file server into its save path. The result is 0 on
	 * success, else the message to show: 1010 for too little space, 1008 for a failed transfer.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, Integer>
	{
		public DownloadFile()
		{
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the transfer. The dialog can't be cancelled, so it
			// stays up until onPostExecute.
			progressDialog = new ProgressDialog(GF2Activity.this);
			progressDialog.setMessage(m_DataFileName);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			File target = new File(Helpers.generateSaveFileName(GF2Activity.this, m_DataFileName));
			// Written under another name first, since an existing file at the save path is taken
			// as complete.
			File part = new File(target.getPath() + ".part");
			try
			{
				// The URL is the meta-data base URL followed directly by the file name, with no
				// separator added.
				String server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(DATA_FILE_SERVER);
				HttpURLConnection connection = (HttpURLConnection) new URL(server + m_DataFileName).openConnection();
				try
				{
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						return 1008;

					// This is -1 when the server sends no length. The space check then passes, no
					// progress is shown, and any end of stream counts as complete.
					long length = connection.getContentLengthLong();
					// Creates the save folder first, since its usable space is read next.
					target.getParentFile().mkdirs();
					if (length > target.getParentFile().getUsableSpace())
						return 1010;

					long done = 0;
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
					{
						byte[] buffer = new byte[16 * 1024];
						int percent = 0;
						int n;
						while ((n = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, n);
							done += n;
							// Only a new percentage reaches the dialog, not every chunk.
							if (length > 0 && done * 100 / length > percent)
							{
								// For example, 1,020,000 of 2,000,000 bytes gives 51.
								percent = (int) (done * 100 / length);
								publishProgress(percent);
							}
						}
					}
					// A transfer that ends before the announced length is a failed one.
					if (done < length)
						throw new EOFException(done + " of " + length + " bytes");
					return part.renameTo(target) ? 0 : 1008;
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Download of " + m_DataFileName + " failed: " + e);
				// Deletes the partial file, so a new attempt starts from zero.
				part.delete();
				return 1008;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialog.dismiss();
			progressDialog = null;
			if (result == 0)
			{
				// Written on the main thread; the renderer starts the engine on the next frame
				// that sees it.
				downloadingDone = true;
				// Keep-screen-on is cleared only when the download succeeds.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				handler.sendMessage(Message.obtain(handler, result));
			}
		}
	}
}
