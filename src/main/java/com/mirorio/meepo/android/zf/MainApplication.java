/*
 * Sets up process-wide state when the app starts and keeps it in static fields that other code
 * reads directly: storage folders, API hosts, the current folder view and the upload thread pool.
 * The constructor installs a crash handler that writes a log to external storage, then hands the
 * crash on to the previous handler. onCreate builds the folder tree and loads the saved site,
 * which overrides the default hosts. It then counts pending upload data into a semaphore, starts
 * the DataDispatcher on a fixed pool and configures the image loader. Site info is saved, loaded
 * and deleted as JSON in the private files folder.
 */
package com.mirorio.meepo.android.zf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.accountservice.GroupType;
import com.mirorio.meepo.android.zf.dao.DaoMaster;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.internal.Constants;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.DataDispatcher;
import com.mirorio.meepo.android.zf.net.MeePoSite;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;

public class MainApplication extends Application {
	public static MeePoSite site;
	
	public static MeePoSite[] sites = null;
	private DataDispatcher dataDispatcher = null;
	
	public static String api_host;
	public static String api_content_host;
	
	public static File takePhotoPath;
	public static File filesPath;
	/** The app's private files folder, which holds the chosen site: no other app may edit it. */
	public static File sitePath;
	public static File thumbnailRootPath;
	public static File uploadThumbnailRootPath;
	public static File favoriteThumbnailRootPath;
	public static File capturedPhotoFile;
	
	/**
	 * Starts with no permits; onCreate releases one for each item the DaoMonitor counts.
	 */
	public static Semaphore dataSemaphore = new Semaphore(0);
	
	
	/**
	 * Empty strings mean no folder is chosen, and MainActivity.checkUploadFolder refuses uploads
	 * while either is empty.
	 */
	public static String currentViewPath = "";
	public static String currentViewGroupID ="";
	public static int cloudFilePositionClicked = -1;
	public static int favoriteFilePositionClicked = -1;
	public static int groupPositionClicked = -1;
	
	public static GroupType[] constantsGroupTypes = null;
	
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
	{
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
	   // Write the stack trace to a crash log on external storage
	   try{
	      String directory = Environment.getExternalStorageDirectory().getPath()+"/meepocrash/";
	      File df = new File(directory);
	      df.mkdirs();
	      // Each crash gets its own file, named by the current time in milliseconds. The thread
	      // name is written before the stack trace.
	      PrintWriter pw = new PrintWriter(Environment.getExternalStorageDirectory().getPath()+"/meepocrash/"+ System.currentTimeMillis() + ".log");
	      pw.append(thread.getName());
	      ex.printStackTrace(pw);
	      pw.flush();
	      pw.close();
	   }
	   catch (FileNotFoundException e) {
	      e.printStackTrace();
	   }

	      // Runs after logging even when the file can't be opened, so the normal platform crash
	      // handling still happens.
	      defaultUEH.uncaughtException(thread, ex);      
	}
	};
	
	static {
		// Set in a static block so the default theme is in place before any activity is created.
		ThemeManager.setDefaultTheme(ThemeManager.MIXED);
	}
	    
	public MainApplication() {
		Log.e("MainApplication", "Constructor");

		// Saved before it is replaced, so the crash handler can pass crashes on to it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// setup handler for uncaught exception 
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler); 
	}
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	/**
	 * Deletes the whole external files folder, then rebuilds the database by calling the open
	 * helper's upgrade step from version 0 to 1 directly.
	 */
	void reset() {
		try {
			FileUtils.deleteDirectory(filesPath);
		} catch (IOException e) {			
		}
		// Reset database
		DaoMaster.DevOpenHelper devOpenHelper = new DaoMaster.DevOpenHelper(this, this.getResources().getString(R.string.db_name),
				null);
		SQLiteDatabase db = devOpenHelper.getWritableDatabase();		
		devOpenHelper.onUpgrade(db, 0, 1);
		devOpenHelper.close();
	}
	
	private void disableConnectionReuseIfNecessary() {
		// Turn off HTTP keep-alive before Froyo.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	/**
	 * Stores the current site as JSON in sitePath/currentSite. Failures are only printed.
	 */
	public static void saveSiteInfo() {
		File file = new File(sitePath, "currentSite");
		ObjectMapper ob = new ObjectMapper();
		try {
			ob.writeValue(file, MainApplication.site);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void loadSiteInfo() {
		File file = new File(sitePath, "currentSite");
        
        ObjectMapper ob = new ObjectMapper();
        try {
            site = ob.readValue(file, MeePoSite.class);
            if ( !site.api.startsWith("https://")){
				api_host = "https://" + site.api;
			}
			else {
				api_host = site.api;
			}
			 if ( ! site.api_content.startsWith("https://")){
				  api_content_host = "https://" + site.api_content;
			 }
			 else {
				 api_content_host = site.api_content;
			 }
        } catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteSiteInfo() {
		File file = new File(sitePath, "currentSite");
		
		file.delete();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Everything but the chosen site lives under external storage in "meepozf". The logout
		// task recreates these same subfolders after emptying it.
		filesPath = new File(Environment.getExternalStorageDirectory(), "meepozf");
		takePhotoPath = new File(filesPath, "image");
		takePhotoPath.mkdirs();

		thumbnailRootPath = new File(filesPath, "thumbnails");
		thumbnailRootPath.mkdirs();
		
		uploadThumbnailRootPath = new File(filesPath, "uploadthumbnails");
		uploadThumbnailRootPath.mkdirs();
		
		favoriteThumbnailRootPath = new File(filesPath, "favoritethumbnails");
		favoriteThumbnailRootPath.mkdirs();
		
		sitePath = getFilesDir();
		
		// The resource defaults are set first, then loadSiteInfo runs, so a saved site wins and a
		// missing one leaves these defaults.
		api_host = this.getString(R.string.api_host);
		api_content_host = this.getString(R.string.api_content_host);
		loadSiteInfo();
		 
		try {
		    // Forces AsyncTask's class initialisation on the main thread, where onCreate runs.
		    Class.forName("android.os.AsyncTask");
		} 
		catch(ClassNotFoundException e) {
			e.printStackTrace();
		}

		disableConnectionReuseIfNecessary();
		
		// Check the status of upload db
		DaoMonitor daoMonitor = new DaoMonitor(getApplicationContext());
		// Calls waitAllData before counting, then releases that many permits. For example, with 3
		// items counted, three permits become available.
		daoMonitor.waitAllData();
		
		MainApplication.dataSemaphore.release((int) daoMonitor.countAvailableData());
		
		int numThreads = this.getDefaultSharedPreferences().getInt("NUM_NET_THREADS", Constants.DEFAULT_NUM_NETWORK_THREADS);
		
		// Core and maximum sizes are both numThreads, from NUM_NET_THREADS, and the pool uses the
		// shared unbounded queue. So at most that many tasks run at once and the rest wait in the
		// queue.
		executor = new ThreadPoolExecutor(numThreads, numThreads, 100, TimeUnit.SECONDS, queue);		
		// The dispatcher receives both the monitor and the pool; it starts only after the pool
		// exists.
		dataDispatcher = new DataDispatcher(daoMonitor, executor);	
		
		dataDispatcher.start();	
		
		// Set up ImageLoader
		File cacheDir = new File(getCacheDir(), "imgcachedir");
		if(!cacheDir.exists()){
			cacheDir.mkdir();
		}
		 // One low-priority loader thread serves the newest requests first and keeps one in-memory
		 // size per image.
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		 .threadPriority(Thread.MIN_PRIORITY)
		 .threadPoolSize(1)    
         .tasksProcessingOrder(QueueProcessingType.LIFO)
         .denyCacheImageMultipleSizesInMemory()
         .memoryCache(new LRULimitedMemoryCache(1))
		 .build();
		 ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Create AccountServiceClient instance with right token
	 */
	static public AccountServiceClient getAccountServiceClientInstance() {
		String token = LocalLoginSession.getInstance().getCurrentToken();
		AccountServiceClient asc = null;
		// Without a token no client is made: a LogoutEvent is posted and null is returned, so
		// callers must check for null.
		if (token == null) {
			MainActivity.mBus.post(new LogoutEvent());
		} else {
			asc = new AccountServiceClient(api_host);
			asc.setToken(token);				
		}	
		return asc;
	}
	
	/**
	 * Null until onCreate builds it, while queue is already created when the class loads.
	 */
	static public ThreadPoolExecutor executor = null;
	
	static public BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
