/*
 * Prepares the book before the main screen opens: it makes sure the main expansion file is
 * present, unpacks the book database from it, opens the book and then hands off to the subclass's
 * main activity. onCreate first checks the expansion file against its expected size. If it is
 * missing, it copies the file from the bundled assets when it can, and otherwise starts the
 * downloader service, whose callbacks drive a progress dialog. Both paths end in InstallQbookTask,
 * which extracts the zip in the background, stores the opened Book on the application and then
 * calls startMainActivity. startMillis, set in onCreate, lets that last step keep the splash up
 * for at least SPLASH_DISPLAY_LENGHT ms.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookDownloaderService;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.content.Font;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class QBookSplashActivity extends Activity  implements Constants,
IDownloaderClient {
	private static final String QBOOK_DB_VERSION_KEY = "QBookDbVersionKey";

	private static final String TAG = "QBookSplashActivity";
	/**
	 * Minimum splash time in ms, measured from startMillis; onCreate sets it to 0 for a refresh
	 * launch so the main activity opens without waiting.
	 */
	protected long SPLASH_DISPLAY_LENGHT = 2500;
    private StateHolder mStateHolder;
    private IDownloaderService mRemoteService;
    
    /**
     * Created only when a download is needed; the download callbacks, onPause and the install task
     * all reach it through this field.
     */
    private ProgressDialog downloadDialog;
    protected long startMillis;
	/**
	 * Replaced on every download attempt; onServiceConnected hands its messenger to the service,
	 * and onStop disconnects it.
	 */
	private IStub downloaderClientStub;
	
	private Boolean isRefresh;
	private int refreshPageNumber;

	
	/**
	 * Subclasses name the activity that startMainActivity opens once the book is installed.
	 */
	protected abstract Class<?> getMainActivityClass();
	protected abstract Class<?> getDownloadActivityClass();

    private static class StateHolder {
        boolean mIsShowingDialog;

        public StateHolder() {}
    }
    
/*
 * 
 *  Download methods
 */

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Whole percent, used only for the log; for example 50 MB done of 200 MB gives 25.
		int percents = (int) (progress.mOverallProgress  * 100 / progress.mOverallTotal );
		try {
			downloadDialog.setProgressNumberFormat("%1d MB / %2d MB");
			// The dialog counts in whole megabytes, because the cast binds before the divisions;
			// 209715200 bytes gives 200.
			downloadDialog.setMax((int)progress.mOverallTotal/1024/1024);
			downloadDialog.setProgress((int)progress.mOverallProgress/1024/ 1024);
		}catch(Exception e) {}
		Log.d(TAG, "Download Progress: " + percents);
	}
	
	
	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "Service Connected: " + m.toString());
		// Once bound, the service is told this client's messenger so that it sends its progress
		// and state changes back to this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
    	// Log state changes
        Log.d(TAG, "New State: " + newState);

        // Special handlers
        switch (newState) {
        case IDownloaderClient.STATE_DOWNLOADING:
            downloadDialog.setMessage("Downloading expansion files...");
            break;

        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
        case IDownloaderClient.STATE_FAILED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        	// Every failure state closes the progress dialog and offers a retry; Yes runs
        	// DownloadAPKExtension again with a new stub and dialog, No ends the process.
        	String msg="The download of the content failed. Try it again?";
            if(newState == IDownloaderClient.STATE_FAILED_SDCARD_FULL)
            	msg = "The download of the content failed (SD full). Try it again?";
    		if(downloadDialog!=null && downloadDialog.isShowing())
    			try {
    				if(downloadDialog!=null && downloadDialog.isShowing())
    					downloadDialog.dismiss();
    			}catch(Exception e) {}
        	new AlertDialog.Builder(this)
			.setTitle("Download failed")
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
	                DownloadAPKExtension();
			    }
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	finish();
			    	System.exit(0);
			    }
			})
			.show();
            break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            downloadDialog.setMessage("Download paused...");
            break;
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            downloadDialog.setMessage("Download paused...");
        	break;
        // The files are complete, so the same dialog is reused to show installation;
        // InstallQbookTask dismisses it when it finishes.
        case IDownloaderClient.STATE_COMPLETED:
			 {
				 
				 	try {
							downloadDialog.setTitle("Installing...");
							downloadDialog.setMessage("Installing database...");
					} catch(Exception e) {}
					new InstallQbookTask(this).execute(this);
			 	 }
            break;

        default:
        }
	}
    /*
     * 
     * Cache methods
     * 
     */
    public static void trimCache(Context context) 
    {
    	// Removes the whole cache directory, including the directory itself; any failure is
    	// ignored so that start-up goes on.
    	try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory())
			{
					deleteDir(dir);
			}
    	} catch(Exception e) {}
    }
    
    /**
     * Depth-first delete: it stops at the first child that cannot be removed and returns false,
     * leaving that child and the remaining ones in place.
     */
    public static boolean deleteDir(File dir) 
    {
    	if (dir != null && dir.isDirectory())
    	{
    		String[] children = dir.list();
	    	for (int i = 0; i < children.length; i++) 
	    	{
	    		boolean success = deleteDir(new File(dir, children[i]));
	    		if (!success) 
	    		{
	    			return false;
	    		}
	    	}
    	}
    	// Reached for plain files as well as for directories whose children are all gone.
    	return dir.delete();
    }

    /*
     *  Overrides / public API
     */
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	Intent i = getIntent();
    	// A refresh launch carries the page to reopen, and startMainActivity passes it on; without
    	// the extra the page defaults to 1.
    	isRefresh = i.getBooleanExtra("IsRefresh", false);
    	refreshPageNumber = i.getIntExtra("RefreshPageNumber", 1);
    	
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
        super.onCreate(savedInstanceState);

		// Taken before any install work, so the time spent installing counts toward the splash
		// length.
		startMillis = System.currentTimeMillis();
    	trimCache(this);
       
        // A refresh shows no splash layout and needs no delay.
        if(!isRefresh)
        	setContentView(R.layout.activity_splash);
        else
        	SPLASH_DISPLAY_LENGHT = 0;
           
        // Reuse the state kept across a configuration change, if any
        Object data = getLastNonConfigurationInstance();

        if (data instanceof StateHolder) {
            mStateHolder = (StateHolder) data;
        }

        if(mStateHolder == null)
        	mStateHolder = new StateHolder();
            
		
		// Stays 1 if the package lookup fails; it is used to build the expansion file name.
		int APKVersion=1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			APKVersion = pInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Name of the main expansion file for this version code (true selects main over patch).
		String APKExpFile = Helpers.getExpansionAPKFileName(this,true,APKVersion);
		
		// The expected size comes from a string resource, so a file of any other size counts as
		// missing.
		Long APKExpSize = Long.parseLong(getString(R.string.APKExpansionSize));
		
		boolean APKExpExists = Helpers.doesFileExist(this,APKExpFile,APKExpSize,false);

		String outputPath = Helpers.getSaveFilePath(this);

		// Before downloading, try to copy an expansion file bundled under the same name in the
		// assets into the download save directory; mkdir creates only the last directory level.
		if(!APKExpExists) {
			try {
				InputStream is = getAssets().open(APKExpFile);
				File mydir = new File(outputPath);
				if(!mydir.exists())
					mydir.mkdir();
				
				outputPath += "/"+APKExpFile;
				
				FileOutputStream out = new FileOutputStream(outputPath);
				try {
				 byte buf[]=new byte[1024];
		         int len;
		         while((len=is.read(buf))!=-1) {
		            out.write(buf,0,len);
	             }
	          out.flush();
				} finally {
	          out.close();
	          is.close();
				}
	          // Set only after the whole asset has been copied; an IOException, such as when no
	          // such asset exists, leaves it false and falls through to the download.
	          APKExpExists = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(!APKExpExists)
			DownloadAPKExtension();
		else {
			new InstallQbookTask(this).execute(this);
		    }
		
	}
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mStateHolder;
    }
    
    /**
     * Intent used by the download notification; it relaunches the concrete subclass (getClass)
     * with the original action and categories, and CLEAR_TOP keeps a single copy on top.
     */
    protected void DownloadAPKExtension(){

		// Build an Intent to start this activity from the Notification
		Intent notifierIntent = getIntent();
		Intent intent = new Intent(this, getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(notifierIntent.getAction());
		if (notifierIntent.getCategories() != null) {
			for (String category : notifierIntent.getCategories()) {
				intent.addCategory(category);
			}
		}

		// Start the download
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			// Returns NO_DOWNLOAD_REQUIRED when the service finds the files already present, in
			// which case no stub or dialog is created.
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, QBookDownloaderService.class);

			// If a download is needed, connect to the service and show its progress
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					// A retry replaces the stub, so the earlier one lets its service connection go.
					if (downloaderClientStub != null)
						downloaderClientStub.disconnect(this);
					downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, QBookDownloaderService.class);
					downloaderClientStub.connect(this);

					downloadDialog = new ProgressDialog(this);
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadDialog.setTitle("Download progress");
		            downloadDialog.setMessage("Downloading expansion files...");
					// The dialog cannot be dismissed by the user; only the failure handler,
					// onPause or the install task close it.
					downloadDialog.setCancelable(false);
					downloadDialog.setCanceledOnTouchOutside(false);
					downloadDialog.show();				
			}
		} catch (NameNotFoundException e) {
		    Log.e("apk-expansion-files", "NameNotFoundException occurred. " + e.getMessage(), e);
		} 
	}
    
    @Override
	public void onPause() {
		super.onPause();
		if(downloadDialog!=null && downloadDialog.isShowing())
			downloadDialog.dismiss();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		View decorView = getWindow().getDecorView();
		// Dim the system bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);

	    // Re-shows the download dialog that onPause dismissed, when the retained state says it was
	    // showing.
	    if(mStateHolder.mIsShowingDialog){
	    	downloadDialog.show();
	    }
	
	}
	/**
	 * Starts the main activity once the splash
	 * has been shown for SPLASH_DISPLAY_LENGHT ms.
	 */
	
	private void startMainActivity() {
	    long currentMillis = System.currentTimeMillis();
	    long mElapsedTime = currentMillis - startMillis;
	    // Example: with 2500 ms and 900 ms already spent the delay is 1600; after 3000 ms it
	    // clamps to 0.
	    long timeToSleep = SPLASH_DISPLAY_LENGHT - mElapsedTime;
	    timeToSleep = timeToSleep > 0 ? timeToSleep : 0;
	    Log.i(TAG, "Will start MainActivity in "+timeToSleep+"ms.");
	    // Falls back to a new Handler when the decor view has none; the only caller,
	    // onPostExecute, runs on the main thread, so the Handler binds to that thread.
	    Handler handler = getWindow().getDecorView().getHandler();
	    if (handler == null)
	        handler = new Handler();
        
	    handler.postDelayed(
	    		new Runnable() {
	        @Override
	        public void run() {
	    	    Intent mainIntent = new Intent(getApplicationContext(), getMainActivityClass());
	    	    if(isRefresh) {
	    	    	mainIntent.putExtra("RefreshPageNumber", refreshPageNumber);
	    	    	mainIntent.putExtra("IsRefresh", isRefresh);
	    	    }
	    	    startActivity(mainIntent);
	    	}
	    }, timeToSleep);
	} 	
	
	/**
	 * Finishing once hidden, for example when the main activity covers it, keeps the splash out of
	 * the back stack and drops the service connection.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
		if (downloaderClientStub != null)
			downloaderClientStub.disconnect(this);
	}
    
    

    /**
     * Deletes only the files directly inside the cache; subdirectories that still hold files stay,
     * and failures go unreported.
     */
    private void cleanCacheDir() {
    	File mydir = getCacheDir();
    	File[] fileList;
    	fileList=mydir.listFiles();
    	for(File f : fileList)
    		f.delete();
	}

	/**
	 * Copies the asset named like the target file to dbPath, creating its parent directories
	 * first; errors are only logged.
	 */
	private void installBook(File dbPath) {
		try {
			File dbDirectory = dbPath.getParentFile();
			Log.i(TAG, "Directory to create: "+dbPath.getParentFile());
			if(!dbDirectory.exists())
				dbDirectory.mkdirs();
			
			InputStream input = getAssets().open(dbPath.getName());
			
			OutputStream output = new FileOutputStream(dbPath);
		
			int len;
			byte buf[]=new byte[1024];

			while((len=input.read(buf))>0) {
				output.write(buf,0,len);
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			Log.e(TAG, "Installation of DB -> " +e.getMessage());
		}
	}
	
	private class InstallQbookTask extends AsyncTask<Context, Integer, String> {
		private Context mContext;
		public InstallQbookTask(Context context) {
			this.mContext = context;
		}
		
		@Override
		protected String doInBackground(Context... arg) {
			
			
			Environment.getExternalStorageDirectory();
	    	// The database name is the last segment of the package name, for example "book" for
	    	// a.b.book, or "qbook" when the name has no dot.
	    	String packageName = getPackageName();
	    	String dbname = "qbook";
	    	int APKVersion=0;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				APKVersion = pInfo.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
	    	
			int lastDot = packageName.lastIndexOf('.');
			if (lastDot > 0) {
				dbname = packageName.substring(lastDot+1);
			}
	    	// Unversioned name, as the database is stored in the expansion zip.
	    	final String dbFilenameToRead = dbname;
	    	// Versioned name, such as book_7, so a new app version unpacks its own copy.
	    	dbname += "_"+APKVersion;
	    	String filename = Helpers.generateSaveFileName(mContext, dbname);
	    	String outputPath = Helpers.getSaveFilePath(mContext)+"/";

	    	Helpers.getExpansionAPKFileName(mContext,true,APKVersion);
			File f = new File(filename);
			// Extraction runs only when the versioned database is missing, so later starts of the
			// same version go straight to opening it.
			if(!f.exists()) {
				try {
					ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, APKVersion, 1);
					expansionFile.getInputStream(dbname);
					// Extract every entry of the expansion file into the save directory
					for(ZipResourceFile.ZipEntryRO zen : expansionFile.getAllEntries()) {
						Log.v(TAG,"name:"+zen.mFileName);
							DataInputStream is = new DataInputStream(expansionFile.getInputStream(zen.mFileName));
							// Only logged; copying reads until end of stream and does not rely on
							// this length.
							long assetsize= zen.mCompressedLength;
							Log.v("assetfilediscripter", ""+assetsize);
							String[] bits = zen.mFileName.split("/");
							String lastOne = bits[bits.length-1];
							Log.v(TAG,"path:"+outputPath+":"+lastOne);
							File f_new = new File(outputPath+lastOne);
							if(f_new.exists()) {
								// delete it...
								f_new.delete();
							}
							OutputStream out = null;
							out = new BufferedOutputStream(new FileOutputStream(outputPath+lastOne));
	
							int len;
							byte buf[]=new byte[1024];
							try {
							while((len=is.read(buf))!=-1) {
								out.write(buf,0,len);
							}
							} finally {
							is.close();
							if (out != null) {
						            out.close();
							}
							}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The book is not opened from a missing or partial file; the next start
					// unpacks it again, as the versioned database is still missing.
					return null;
				}
				try {
					// Rename the extracted database to its versioned name
					File f_old = new File(outputPath+dbFilenameToRead);
					File f_rename = new File(outputPath+dbname);
					if(f_rename.exists()) { // overwrite old one...
						f_rename.delete();
					}
					f_old.renameTo(f_rename);
				} catch (Exception e) { 
					e.printStackTrace();
				}
				f = new File(filename);
			}

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// The book is opened with the current screen size in pixels.
			Book book = Book.openBook(f.getPath(), width, height);
			Font.loadFonts(book);
	
	    	QBookApplication app = (QBookApplication)getApplication();    	
	    	// The opened book is kept on the application under the key "Book".
	    	app.addAttribute("Book", book);

	    	try {
				if(downloadDialog!=null && downloadDialog.isShowing())
					downloadDialog.dismiss();
			} catch(Exception e) {}
	    	// Any non-null result means success to onPostExecute; null marks a failed extraction.
	    	return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the user is told and the splash closes without opening the main activity.
			if (result == null) {
				Toast.makeText(mContext, "Installing the book failed.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			startMainActivity();
			Log.i("TAG", "finished installation thread");
		}
		
	}
	/**
	 * Reads the integer meta-data entry; gives -1 when the package lookup fails or the app has no
	 * meta-data, and 0 when only the key is absent.
	 */
	int getDbVersion() {
		int versionNumber = -1;

		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo( this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			versionNumber = bundle.getInt(QBOOK_DB_VERSION_KEY);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return versionNumber;
	}

	/**
	 * The app's versionCode, or -1 when the package lookup fails.
	 */
	int getAppVersion() {
		int appVersion = -1;
		
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo( getPackageName(), 0);
			appVersion = info.versionCode;
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return appVersion;
	}

}
