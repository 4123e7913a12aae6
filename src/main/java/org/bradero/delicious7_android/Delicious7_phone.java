/*
 * Sets up the game's fullscreen activity. It loads the native library, starts the analytics,
 * feedback, crash-reporting and store SDKs, and stacks an edit text under a GL surface view in an
 * absolute layout. Before play, PrepareGame checks for the expansion data file named in onCreate.
 * When the file is absent, it picks a path by network type: on Wi-Fi it downloads at once, and on
 * mobile data or with no network it posts message id 1009 or 1008 to the inherited handler.
 * showYesNoMessage turns these ids, and also 1010 and 1011, into dialogs whose buttons start the
 * download, retry or terminate the process.
 */
package org.bradero.delicious7_android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.crashlytics.android.Crashlytics;
import com.bradero.ghsdk.BradeRoSdk;
import com.google.android.vending.expansion.downloader.Helpers;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.bradero.lib.GF2Activity;
import org.bradero.lib.GF2EditText;
import org.bradero.lib.GF2GLSurfaceView;
import org.bradero.lib.GF2Renderer;
import org.bradero.util.AppsFlyer;
import org.bradero.util.Apptentive;

public class Delicious7_phone extends GF2Activity {
        /**
         * Created only when OpenGL ES is reported; it stays null when onCreate finishes the
         * activity instead.
         */
        private GF2GLSurfaceView mGLView = null;
        /**
         * Holds the latest download task; downloadFile replaces it on each call, and PrepareGame
         * clears it when the data file already exists.
         */
        private DownloadFile downloadFileTask = null;

    static {
        // Runs when the class is initialised, so the native code is loaded before onCreate; a
        // missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("delicious7_phone");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

               // base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
    // (that you got from the Google Play developer console). This is not your
    // developer public key, it's the *app-specific* public key.
    base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

       // Window features must be requested before any content is set, so this and the fullscreen
       // flags come ahead of super.onCreate and setContentView.
       requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);



        super.onCreate(savedInstanceState);

        	// Init. Apps Flyer
        AppsFlyer.Init(this);

        Apptentive.Init(this);

        // Initialize BradeRo Sdk
        BradeRoSdk.sdkInitialize(this, base64EncodedPublicKey);

        Fabric.with(this, new Crashlytics());
        // Needs AppsFlyer.Init and Fabric.with to have run first, so crash reports carry the
        // AppsFlyer user id.
        Crashlytics.setUserIdentifier(AppsFlyer.getAppsFlyerUID());

        	// Find out the version of the APK from the Package Manager
        int versionCode = 17;
        try
        {
        	// Looks up this package's own install info; flags 0 asks for no extra data.
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	// On failure versionCode keeps its default of 17.
        	Log.d("Delicious7_phone", "VersionCode not found");
        }

        // The expansion file name is built from the package's own version code, so a new release
        // looks for a new file. For example, version code 25 gives
        // "main.25.org.bradero.delicious7_android.obb". If the lookup fails, the fallback of 17
        // is used instead.
        m_DataFileName = "main." + Integer.toString (versionCode) + "." + getPackageName () + ".obb";
        
    	// Fullscreen is applied again through the attribute object; OR-ing the flag keeps the
    	// other window flags unchanged.
    	WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        if( detectOpenGLESSupport () )
        {
        	super.setPackageName (getApplication().getPackageName ());
        	
            // The layout fills the screen; children added later draw above earlier ones, so the GL
            // view covers the edit text added first.
            m_MainView = new AbsoluteLayout (this);
            m_MainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));
            
            GF2EditText TextField = new GF2EditText (this);
            TextField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));
            m_MainView.addView (TextField);
            
            mGLView = new GF2GLSurfaceView(this);
            m_MainView.addView (mGLView);
            
   	        mGLView.setGF2Renderer( new GF2Renderer (this));
   	        
   	        // The view keeps a reference to the text field, which shares the layout but sits
   	        // beneath it.
   	        mGLView.setTextField (TextField);
   	        
            setContentView(m_MainView);
        }
        else
        {
        	Log.d("activity", "don't support opengles");
        	// Without OpenGL ES the activity closes and no content view is ever set.
        	finish ();
        }
    
    }    
    
    
    
    @Override 
    protected void ndkGameInitialized()
    {
        // Only logs, using the inherited TAG; no further setup happens here.
        Log.d(TAG, "Starting setup.");
    	
    }
 
	@Override
	protected void PrepareGame ()
	{   	
    	// Reset on each call; it becomes true here only when the data file is already on storage,
    	// otherwise the download path is left to handle it.
    	downloadingDone = false;
   		
   		// The file check runs only while the inherited progressDialog is null; otherwise the
   		// method just leaves downloadingDone false.
   		if (progressDialog == null)
   		{
   		     // Check if the file exists, if not, request download
   		     File downloadFile = new File( Helpers.generateSaveFileName(this, m_DataFileName) );
   		     if( !downloadFile.exists() )
   		     	handleFileDownload(m_DataFileName);
   		     else
   		     {
  				downloadFileTask = null;
   		    	downloadingDone = true;
   		     }

   		}
	}
	
	private void handleFileDownload (String filename)
	{
		// Keeps the screen on from the start of the download flow.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	// Wi-Fi is tried first; getNetworkInfo can return null for a network type the device
    	// lacks, hence the null checks.
    	if (mWifi != null && mWifi.isConnected())
    	{
    		downloadFile (filename);
    	}
    	else
    	{
    		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    		if (mMobile != null && mMobile.isConnected())
    		{
    			// mobile data only, ask before downloading
    			Message msg = Message.obtain (handler, 1009, 0, 0, null);
    	    	handler.sendMessage(msg);
    		}
    		else
    		{
    			// no network at all
    			Message msg = Message.obtain (handler, 1008, 0, 0, null);
    	    	handler.sendMessage(msg);
    		}
    	}	
	}
    
    @Override
    protected void showYesNoMessage(int Id)
    {
    	// Each id builds its own dialog and listener; any id other than 1008 to 1011 shows
    	// nothing.
    	if (Id == 1008)
    	{
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				switch (which)
    				{
    					// Here the positive button is labelled quit, so it ends the process; Retry
    					// (negative) reruns the whole network check rather than downloading
    					// directly.
    					case DialogInterface.BUTTON_POSITIVE:
   				        {		
    						GF2Activity.terminateProcess();
   				        }
    					break;

    					case DialogInterface.BUTTON_NEGATIVE:
    					{
    						dialog.dismiss();
    						handleFileDownload (GF2Activity.m_DataFileName);
    					}
    					break;
    				}
    			}
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString (R.string.text_no_connection))
    			.setPositiveButton(getString (R.string.text_quit), dialogClickListener)
    			.setNegativeButton(getString (R.string.text_retry), dialogClickListener);
    		builder.show();
    	}
    	else if (Id == 1009)
    	{
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				switch (which)
    				{
    					// Yes downloads over mobile data without checking Wi-Fi again; No ends the
    					// process.
    					case DialogInterface.BUTTON_POSITIVE:
   				        {		
    						dialog.dismiss();
    						downloadFile (GF2Activity.m_DataFileName);
   				        }
    					break;

    					case DialogInterface.BUTTON_NEGATIVE:
    					{
    						GF2Activity.terminateProcess();
    					}
    					break;
    				}
    			}
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString (R.string.text_no_wifi))
    			.setPositiveButton(getString (R.string.text_yes), dialogClickListener)
    			.setNegativeButton(getString (R.string.text_no), dialogClickListener);
    		builder.show();
    	}
    	else if (Id == 1011)
    	{
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				switch (which)
    				{
    					// Only a neutral button exists, so quitting is the single way out of this
    					// dialog.
    					case DialogInterface.BUTTON_NEUTRAL:
    					{
    						GF2Activity.terminateProcess();
    					}
    					break;
    				}
    			}
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString (R.string.text_not_mounted))
    			.setNeutralButton(getString (R.string.text_quit), dialogClickListener);
    		builder.show();
    	}
    	else if (Id == 1010)
    	{
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				switch (which)
    				{
    					// Retry calls downloadFile again, which rechecks storage before starting a
    					// new task.
    					case DialogInterface.BUTTON_POSITIVE:
    					{
    						dialog.dismiss();
    						downloadFile (GF2Activity.m_DataFileName);
    					}
    					break;

    					case DialogInterface.BUTTON_NEGATIVE:
    					{
    						GF2Activity.terminateProcess();
    					}
    					break;
    				}
    			}
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString (R.string.text_not_enough_space))
    			.setPositiveButton(getString (R.string.text_retry), dialogClickListener)
    			.setNegativeButton(getString (R.string.text_quit), dialogClickListener);
    		builder.show();
    	}	
    }

	private void downloadFile (String filename)
	{
    	// Storage is checked before every task creation; when it is not mounted, message 1011
    	// leads to the quit-only dialog.
    	if (!sdCardAvailable())
    	{
    		// external storage not mounted
    		Message msg = Message.obtain (handler, 1011, 0, 0, null);
        	handler.sendMessage(msg);
    	}
    	else
    	{
    	    downloadFileTask = new DownloadFile();
    	    // A fresh task is created each time, and the empty string is the only argument passed
    	    // to it.
    	    downloadFileTask.execute("");
    	}
	}
	
	private boolean sdCardAvailable ()
	{
		boolean isAvailable = false;
		String state = Environment.getExternalStorageState();
		
		// Only MEDIA_MOUNTED counts; a read-only mount falls through and returns false, as does
		// any other state.
		if ( Environment.MEDIA_MOUNTED.equals(state))
			isAvailable = true;//media is available
		else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
			;//media is ReadOnly
			
		return isAvailable;
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Forwarded after the base class so the GL view pauses together with the activity.
		mGLView.onPause ();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume ();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Purchases complete through the SDK; other results take the default path.
		if (!BradeRoSdk.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// SDK cleanup runs before the base teardown.
		BradeRoSdk.onActivityDestroy();
		super.onDestroy();
	}
	
	private boolean detectOpenGLESSupport ()
	{
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, for example 0x20000 for
		// 2.0; any nonzero value is accepted, so 1.0 passes too.
		return (info.reqGlEsVersion > 0);
	}
}
