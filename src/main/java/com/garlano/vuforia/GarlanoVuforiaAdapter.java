/*
 * Connects Vuforia image tracking to a Cocos2d-x game through native callbacks. Static entry
 * points post work to the main looper and act on one lazily created instance. start splits the
 * comma-separated data-set XML paths and creates an AR session, passing this instance as its
 * control callbacks. Loading gives each trackable a state record with a running index, and
 * onQCARUpdate compares current and previous visibility to report found and lost trackables on the
 * GL thread. updateInstance copies each RGB888 camera frame to native code the same way.
 */
package com.garlano.vuforia;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlano.utils.lib.GarlanoUtils;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.Frame;
import com.qualcomm.vuforia.Image;
import com.qualcomm.vuforia.ImageTracker;
import com.qualcomm.vuforia.PIXEL_FORMAT;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.STORAGE_TYPE;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Trackable;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GarlanoVuforiaAdapter implements SampleApplicationControl
{
    private static final String LOGTAG = "GarlanoVuforiaAdapter";
    /**
     * Null until the first start with a live activity, and replaced on every later start.
     */
    private SampleApplicationSession vuforiaAppSession;
    
    private static GarlanoVuforiaAdapter singletonObject = null;
    /**
     * Set by start and read by doLoadTrackersData, so start must run before the data is loaded.
     */
    private String[] xmlFilePaths;
    

    /**
     * One entry for each data set created, in creation order. Cleared by doUnloadTrackersData.
     */
    private List<DataSet> dataSets = new ArrayList<DataSet>();
    
	/**
	 * Visibility record attached to each trackable as user data. index is the trackable's position
	 * across all loaded data sets, not only within its own set.
	 */
	private class TrackableState
    {
        boolean isVisible;
        boolean wasVisible;
        int index;
    }
    /**
     * Records from every loaded data set, cleared together with dataSets.
     */
    private List<TrackableState> currentTrackableStates= new ArrayList<TrackableState>();
    
    /**
     * Implemented in native code, and only ever invoked from runnables queued on the GL view.
     */
    private static native void trackableWasFoundWithIndex(int index);
    private static native void trackableWasLostWithIndex(int index);
    
    /**
     * updateInstance forwards frames only while this is true and the AR session is running.
     */
    private boolean shouldReportNewCameraFrames = true;
    private static native void onVuforiaCameraImageAvailable(byte[] imageData, int w, int h);
    
    private Handler mainLooperHandler = null;
    
    /**
     * Starting at -1 makes the first time check pass, because currentTime minus -1 is always above
     * 500.
     */
    private long lastUpdateTime = -1;
    
    private GarlanoVuforiaAdapter()
	{
        //Do nothing
	}
	
	public static GarlanoVuforiaAdapter getSingletonObject()
	{
		if(singletonObject == null )
		{
			singletonObject = new GarlanoVuforiaAdapter();
		}
		return singletonObject;
	}
	
	/**
	 * The paths arrive as one comma-separated string, for example "a.xml,/sdcard/b.xml", which
	 * becomes two paths.
	 */
	public static void startAugmentedReality(final String xmlPaths)
    {            
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run()
            {
                GarlanoVuforiaAdapter.getSingletonObject().start(xmlPaths);
            }
        });
    }

    public static void stopAugmentedReality()
    {            
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run()
            {
                GarlanoVuforiaAdapter.getSingletonObject().stop();
            }
        });
    }

    public void start(String xmlPaths)
	{
    	// split keeps inner empty entries and drops trailing ones. "a.xml,,b.xml" gives a.xml, an
    	// empty string and b.xml, and the loader skips the empty one.
    	xmlFilePaths = xmlPaths.split(",");
        WeakReference<Cocos2dxActivity> activityWeakReference =
			    GarlanoUtils.getCocosActivityWeakReference();
				
        Cocos2dxActivity activity = activityWeakReference.get();
        
        // With no live activity nothing else happens, but the new paths are already stored.
        if (activity != null)
		{
			// The running session is stopped before it is replaced, so two sessions never run at
			// once.
			if(vuforiaAppSession!=null)
			{
				stop();
			}
			vuforiaAppSession = new SampleApplicationSession(this);
	        vuforiaAppSession.initAR(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	
	/**
	 * Errors from stopping are logged, not rethrown.
	 */
	public void stop()
	{
        try
        {
            vuforiaAppSession.stopAR();
        }
        catch (SampleApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }
	}
	
	/**
	 * Returns false only when the tracker manager cannot create the image tracker.
	 */
	public boolean doInitTrackers()
	{
		boolean result = true;

        TrackerManager trackerManager = TrackerManager.getInstance();
        Tracker tracker = trackerManager.initTracker(ImageTracker.getClassType());
        
        if (tracker == null)
        {
            Log.d(LOGTAG, "Failed to initialize ImageTracker.");
            result = false;
        }
        else
        {
            Log.d(LOGTAG, "Successfully initialized ImageTracker.");
        }

		return result;
	}

	public boolean doLoadTrackersData()
	{		
		TrackerManager trackerManager = TrackerManager.getInstance();    
        ImageTracker imageTracker =  (ImageTracker) trackerManager.getTracker(ImageTracker.getClassType());
        if (imageTracker == null)
        {
            Log.d(
				LOGTAG,
				"Failed to load tracking data set because the ImageTracker has not "
				+ "been initialized.");
            return false;
        }
        // Counts across all data sets. If the first set has 3 trackables they get 0, 1 and 2, and
        // the next set starts at 3.
        int index = 0;
		for(String xmlPath : xmlFilePaths)
		{
			if(xmlPath.equals(""))
				continue;
			
			DataSet dataSetUserDef = imageTracker.createDataSet();
			dataSets.add(dataSetUserDef);
			
			if (dataSetUserDef == null)
			{
				Log.d(LOGTAG ,"Failed to create a new tracking data.");
				return false;
			}
			
			// A leading "/" marks an absolute file path. Any other path is loaded as an app
			// resource.
			int storageType = xmlPath.startsWith("/") ? STORAGE_TYPE.STORAGE_ABSOLUTE : STORAGE_TYPE.STORAGE_APPRESOURCE;
			dataSetUserDef.load(xmlPath, storageType);
			
			// A failed activation stops the loop, so later paths are not loaded and earlier sets
			// stay active.
			if (!imageTracker.activateDataSet(dataSetUserDef))
			{
				Log.d(LOGTAG, "Failed to activate data set.");
				return false;
			}
	
			for (int tIdx = 0; tIdx < dataSetUserDef.getNumTrackables(); tIdx++)
			{
				Trackable trackable = dataSetUserDef.getTrackable(tIdx);
				if (trackable!=null)
				{
					TrackableState trackableState = new TrackableState();
					trackableState.isVisible = false;
					trackableState.wasVisible = false;
					
					trackableState.index = index;
					
					currentTrackableStates.add(trackableState);
					
					// onQCARUpdate casts this user data back to TrackableState, so every tracked
					// trackable must have come through this loop.
					trackable.setUserData(trackableState);
				}
				// Incremented even for a null trackable, so each index still matches its position
				// in the data set.
				index++;
			}
		}
		Log.d(LOGTAG,"Successfully loaded and activated data set.");
		return true;
	}
	
	/**
	 * Always returns true. When the image tracker does not exist, it does nothing.
	 */
	public boolean doStartTrackers()
	{
		boolean result = true;
		
        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());  
        
        if(imageTracker != null) 
        	imageTracker.start();
        
		return result;
	}

	/**
	 * Always returns true. When the image tracker does not exist, it does nothing.
	 */
	public boolean doStopTrackers()
	{
		boolean result = true;

        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());  
        if(imageTracker != null)
        	imageTracker.stop();
        
		return result;
	}

	public boolean doUnloadTrackersData()
	{
		boolean result = true;

        TrackerManager trackerManager = TrackerManager.getInstance();       
        ImageTracker imageTracker =  (ImageTracker) trackerManager.getTracker(ImageTracker.getClassType());          
        if (imageTracker == null)
        {
        	result = false;
            Log.d(
					LOGTAG,
					"Failed to destroy the tracking data set because the ImageTracker has not "
					+ "been initialized.");
        }
        
        for(DataSet dataSet : dataSets)
        {
            // A failure to deactivate or destroy a set is recorded in the result, and the loop
            // continues with the next set.
            if (imageTracker.getActiveDataSet() != null && !imageTracker.deactivateDataSet(dataSet))
            {
            	Log.d(LOGTAG, "Failed to destroy the tracking data set because the data set could not be deactivated.");
                result =  false;
            }

            if (!imageTracker.destroyDataSet(dataSet))
            {
                Log.d(LOGTAG, "Failed to destroy the tracking data set.");
                result = false;
            }

            Log.d(LOGTAG, "Successfully destroyed the data set.");
        }
        
        // Clearing both lists means the next load rebuilds the records, with indexes starting
        // again at 0.
        dataSets.clear();
        currentTrackableStates.clear();
        
		return result;
	}

	/**
	 * Always returns true, whatever deinitTracker does.
	 */
	public boolean doDeinitTrackers()
	{
		boolean result = true;
		TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ImageTracker.getClassType());		
		return result;
	}

	@Override
	public void onInitARDone(SampleApplicationException e)
	{
		// On success the AR session starts in landscape and continuous autofocus is requested. An
		// init error is only logged.
		if(e == null)
		{
			try{
	            vuforiaAppSession.startAR(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } catch (SampleApplicationException ee){
	            Log.e(LOGTAG, ee.getString());
	        }

            CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
		}
		else
			Log.e(LOGTAG,e.getString());		
	}

	/**
	 * Works in three passes over each frame's results. First all records are marked not visible.
	 * Then each result marks its record visible, and a found event is queued if the record was not
	 * visible before. Finally each record that was visible but is no longer gets a lost event. For
	 * example, trackable 2 seen in frames 1 and 2 and absent in frame 3 gets found in frame 1,
	 * nothing in frame 2 and lost in frame 3.
	 */
	@Override
	public void onQCARUpdate(State state)
	{
		int countResults = state.getNumTrackableResults();
        final WeakReference<?> glView = GarlanoUtils.getGlViewWeakReference();
        // When the GL view is gone, no events are queued, but the visibility state is still
        // updated.
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) glView.get();
        
        for (TrackableState tstate : currentTrackableStates)
        {
        	tstate.isVisible = false;
        }
        
        for (int index=0; index < countResults; index++)
		{
			TrackableResult trackableResult = state.getTrackableResult(index);

            TrackableState userData = (TrackableState) trackableResult.getTrackable().getUserData();
			// Copied into a final local so the queued runnable can capture it.
			final int trackableIndex = userData.index;
            userData.isVisible = true;
            
            if(userData.isVisible && !userData.wasVisible && view != null)
            {
            	// queueEvent runs the native call on the GL thread, not the tracking thread.
            	view.queueEvent(new Runnable() 
            	{    	
            		public void run() 
            		{
            			trackableWasFoundWithIndex(trackableIndex);
            		}
            	});
            }
            
            userData.wasVisible = true;
		}
        
        for (final TrackableState tstate : currentTrackableStates)
        {
        	if(!tstate.isVisible && tstate.wasVisible)
        	{
        		// Cleared right away, so a lost event is queued only once per disappearance.
        		tstate.wasVisible = false;
        		
        		if(view != null)
                {
        	        view.queueEvent(new Runnable() 
        	        {    	
        	    		public void run() 
        	    		{
        	    			trackableWasLostWithIndex(tstate.index);
        	    		}
        	    	});
                }
        	}
        }
	}	
	
	public void updateInstance()
    {
		long currentTime = System.currentTimeMillis();  

        // Only runs while the session reports AR running and frame reporting is enabled.
        if (vuforiaAppSession.isARRunning() && shouldReportNewCameraFrames)
        {
            
            final WeakReference<?> glView = GarlanoUtils.getGlViewWeakReference();
            Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) glView.get();
            
            Image rgbImage = null;
            
            // Every frame access sits between begin and end. end below is reached after any begin
            // in this block.
            State state = Renderer.getInstance().begin();
            Frame frame = state.getFrame();
            
            // Uses the first RGB888 image in the frame. When there is none, no frame is sent.
            for (int i = 0; i < frame.getNumImages(); ++i)
            {
                Image image = frame.getImage(i);
                if (image.getFormat() == PIXEL_FORMAT.RGB888)
                {
                    rgbImage = image;
                    break;
                }
            }
            
            if(rgbImage != null)
            {
                final ByteBuffer pixels = rgbImage.getPixels();
                final int width = rgbImage.getWidth();
                final int height = rgbImage.getHeight();
                // The copy size is the number of bytes between the buffer's position and its
                // limit.
                int length = pixels.remaining();
                // A new array for each frame, sized to it, so the GL thread keeps the one it was
                // handed while later frames arrive.
                final byte[] pixelArray = new byte[length];
                
                pixels.get(pixelArray);
                
                if(view != null)
                {
                    view.queueEvent(new Runnable() 
                    {
                        public void run() 
                        {
                            onVuforiaCameraImageAvailable(pixelArray, width, height); 
                            
                        }
                    });
                }
            }
            Renderer.getInstance().end();
            
            // Requests garbage collection at most once every 500 ms, measured from the time read
            // before the frame work.
            if(currentTime - lastUpdateTime > 500)
            {
                System.gc();
                lastUpdateTime = currentTime;
            }
        }
    }
    /**
     * Each call posts one updateInstance run to the main thread.
     */
    public static void update()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GarlanoVuforiaAdapter.getSingletonObject().updateInstance();
            }
        });

    }

}
