/*
 * Downloads the city packages passed in the intent extras while showing a progress bar and a
 * looping falling-object animation. onCreate may swap sub cities for their parents, then takes one
 * of three branches: nothing to download, not enough free space, or download. The download branch
 * may first ask for confirmation when the size is large and wifi is off. DownloadTask fetches the
 * cities one by one through the shared DownloadHelper. Its progress and banner messages are
 * handled on the main thread by progressHandler, which shares totalSize and sizeSum with onCreate.
 * Each outcome maps to a DownloadState id passed to setResult; success may also uninstall sub
 * cities and install a single city before the activity finishes.
 */
package org.tallemex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.tallemex.data.DownloadHelper;
import org.tallemex.data.DownloadHelper.DownloadState;
import org.tallemex.data.model.City;
import org.tallemex.exceptions.UnsupportedVersionException;
import org.tallemex.gui.BannerDisplay;
import org.tallemex.util.App;
import org.tallemex.util.CityFileSpecs;
import org.tallemex.util.FormatUtil;
import org.bikenatureguide.R;

/**
 * Downloads the selected city packages and shows a falling objects
 * animation while the download is running.
 */
public class CityDownloadActivity extends BCGActivity {

    public static final String TAG = CityDownloadActivity.class.getName();
    /**
     * Cities to process. onCreate may replace sub cities with their parents in place, and the
     * download task, the voucher task and the result handling all read the list afterwards.
     */
    List<City> cityList;
    /**
     * When true, sub cities are kept as selected, and syncPackageInstallAndRun installs the city
     * after success if the list holds exactly one.
     */
    boolean performInstall;
    String promotion;
    String voucher;
    int totalFiles;
    /**
     * Sum of the per-city download sizes, computed once in onCreate. The progress handler uses it
     * as the denominator for both the percent and the bar position.
     */
    int totalSize;
    int fileCounter = 0;
    private String curFile = "";
    DownloadHelper downloader;
	private CityFileSpecs fileSpecs;
	private TextView progressInfo;
	private ProgressBar progressBar;
	/**
	 * Running total of msg.arg1 from progress messages. currentProgress holds the last whole
	 * percent shown, so the bar and text change only when the percent changes.
	 */
	private int sizeSum = 0;
	private int currentProgress = 0;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_download);
        
    	// The extras bundle must carry "cityList"; the other keys may be absent, which yields null
    	// strings and a false performInstall.
    	cityList = (List<City>) getIntent().getExtras().getSerializable("cityList");
        promotion = getIntent().getExtras().getString("promotion");
        voucher = getIntent().getExtras().getString("voucher");
        performInstall = getIntent().getExtras().getBoolean("performInstall");
        // A voucher is expected to apply to exactly one city; the assert only runs when the VM has
        // assertions enabled.
        assert voucher == null || cityList.size() == 1;
        
        // The replacement must happen before sizes are computed, because every size and up-to-date
        // check below iterates cityList.
        if (!performInstall) {
            replaceSubCitiesWithParentCity();
        }

        progressInfo = (TextView) findViewById(R.id.progress_info);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        fileSpecs = new CityFileSpecs();
        downloader = new DownloadHelper();
        // Kept in a field because the progress handler divides by it; the non-wifi dialog also
        // shows it.
        totalSize = getNeededDownloadSize();

		Log.d(TAG, "totalSize is " + totalSize);
        // Up to date means fileSpecs reports nothing to download for every city, so no task starts
        // and no progress messages arrive.
        if (allPackagesUpToDate()) {

        	// mark city as promotional
            Log.d(TAG, "nothing to download, finishing");
            if (promotion != null) {
                for (City city : cityList) {
                    BCGApp.getCycleToFree().markPromotional(promotion, city);
                }
            }

            // With a voucher, VoucherCashInTask sets the result and finishes the activity;
            // otherwise the activity finishes through syncPackageInstallAndRun with
            // DOWNLOAD_FINISHED.
            if (voucher != null) {
                VoucherCashInTask ct = new VoucherCashInTask();
                ct.execute();
            } else {
                Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.download_nothing_to_do),
                                Toast.LENGTH_LONG).show();
                BCGApp.markContentUpdate();
                setResult(DownloadState.DOWNLOAD_FINISHED.id);
                // finish() runs inside the runnable, so with a pending single-city install the
                // activity stays open until the runnable is run.
                syncPackageInstallAndRun(new Runnable() {
                    @Override
                    public void run() {
                    	CityDownloadActivity.this.finish();
                    }
                });
            }
            // mark the cities as installed even if nothing had to be downloaded
            for (City city : cityList) {
                // This loop runs right after the voucher task is started or the install is
                // requested, without waiting for either to complete.
                downloader.setCityInstalled(city);
            }
        }
        else if(getNeededFreeSpace() > BCGApp.getDBFreeSpace()) {
        	// The dialog cannot be cancelled, so OK is the only way out; it finishes without
        	// calling setResult.
        	new AlertDialog.Builder(this)
    		.setMessage(R.string.warn_free_space)
    		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				CityDownloadActivity.this.finish();
    			}
    		})
    		.setCancelable(false)
    		.create()
    		.show();
        }
        else {
        	// ask for permission to download if not on wifi
        	boolean askForPermission = false;

            // The threshold comes from a string resource parsed as an int. Wifi state is only
            // queried when the download exceeds it, so small downloads never prompt.
            if (getNeededDownloadSize() > Integer.parseInt(getString(R.string.nowifi_downloadsize_ask_threshold))) {
            	final ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	if (!wifiInfo.isConnected()) {
                    askForPermission = true;
            	}
            }

            // OK starts the download. Cancel reports DOWNLOAD_ERROR and finishes, so the caller
            // treats a refusal like a failed download.
            if (askForPermission) {
            	String msg = String.format(
                		getString(R.string.allow_nonwifi_download_template),
                		FormatUtil.getHumanReadableFileSize(totalSize));
            	new AlertDialog.Builder(this)
	    		.setTitle(R.string.allow_nonwifi_download_title)
	    		.setMessage(msg)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				startDownload();
	    			}
	    		})
	    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				setResult(DownloadState.DOWNLOAD_ERROR.id);
	    				CityDownloadActivity.this.finish();
	    			}
	    		})
	    		.setCancelable(false)
	    		.show();
            }
            else {
            	startDownload();
            }
        }
    }

    // -- helper methods --

    private int getNeededDownloadSize() {
        // An empty city list sums to 0.
        int dlSize = 0;
        for (City city : cityList)
            dlSize += fileSpecs.getDlSize(city);
        return dlSize;
    }

    /**
     * Returns true for an empty list, and false at the first city that still needs anything.
     */
    private boolean allPackagesUpToDate() {
    	for (City city : cityList)
	    	if (fileSpecs.needAnythingToDownload(city))
	    		return false;
    	return true;
    }

    private int getNeededFreeSpace() {

    	/*
    	 * The growth of each package over its installed size, plus the
    	 * largest package size as buffer if an older package of any of the
    	 * cities is already installed.
    	 */
    	int dlSize = 0, maxBufferSpace = 0;
    	for (City city : cityList) {
    		int citySize = fileSpecs.getDlSize(city);
    		int installedSize = fileSpecs.getInstalledSize(city);
    		if (installedSize > 0) {
    			if (maxBufferSpace < citySize) {
    				maxBufferSpace = citySize;
    			}
    		}
    		dlSize += (citySize < installedSize) ? 0 : (citySize - installedSize);
    	}
        // Example: city A has download 100 and installed 80, city B has download 50 and nothing
        // installed. Growth is 20 + 50 = 70; only A has an installed size, so the buffer is 100,
        // giving 170. A package smaller than its installed copy adds no growth but can still set
        // the buffer.
        return dlSize + maxBufferSpace;
    }

    /**
     * Replaces sub cities in the list by their parent cities.
     */
    private void replaceSubCitiesWithParentCity() {
        List<City> removedCities = new ArrayList<City>();
        // The HashSet drops duplicate parents as judged by City.equals and hashCode. Parents are
        // appended at the end, so list order changes.
        HashSet<City> parentCities = new HashSet<City>();
        for (Iterator<City> it = cityList.iterator(); it.hasNext();) {
            City city = it.next();
            if (BCGApp.getDBWrapper().isSubCity(city)) {
                removedCities.add(city);
                parentCities.add(BCGApp.getDBWrapper().getParentCityFromCity(city));
            }
        }
        // Parents are added before the sub cities are removed. Removal is deferred to a second
        // list so cityList is not changed while it is being iterated. A parent already in the list
        // is not added again, for example when it was selected itself or two sub cities of the
        // same parent were selected.
        for (City parentCity : parentCities) {
            if (!cityList.contains(parentCity)) {
                cityList.add(parentCity);
            }
        }
        for (Iterator<City> it = removedCities.iterator(); it.hasNext();) {
            City city = it.next();
            // remove(Object) drops the first entry equal to the sub city.
            cityList.remove(city);
        }
    }

    private void startDownload() {
        // The task runs asynchronously, and the keep-screen-on flag is added only on API levels
        // below ICE_CREAM_SANDWICH.
        new DownloadTask().execute();
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Installs only when performInstall is set and the list has exactly one city; r is then handed
     * to installCity. In every other case r runs at once on the calling thread, and a null r is
     * skipped.
     */
    protected void syncPackageInstallAndRun(Runnable r) {
        City currentCity = null;
        if (cityList.size() == 1)
            currentCity = cityList.get(0);
        if (this.performInstall && currentCity != null)
            BCGApp.getObtainedPackages().installCity(currentCity,
                    BCGApp.getObtainedPackages().guessJustificationForCity(currentCity),
                    voucher, r);
        else if (r != null)
            r.run();
    }

    /**
     * Cashes in the voucher for each city in list order on a background thread, stopping at the
     * first failure. An empty list yields false because the result starts as false.
     */
    private class VoucherCashInTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
        	Boolean result = false;
            for (City city : cityList) {
                result = BCGApp.getVouchers().cashInVoucher(voucher, city);
                if (!result)
                	break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Success sets DOWNLOAD_FINISHED and may install before finishing; failure sets
            // DOWNLOAD_ERROR and finishes at once.
            setResult(result ? DownloadState.DOWNLOAD_FINISHED.id : DownloadState.DOWNLOAD_ERROR.id);
            if (result)
                syncPackageInstallAndRun(new Runnable() {
					@Override
					public void run() {
						CityDownloadActivity.this.finish();
					} });
            else
                CityDownloadActivity.this.finish();
        }
    }

    /**
     * This downloads all selected city packages.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, DownloadState> {

        /**
         * Written by doInBackground and read in onPostExecute; currentCityName names the city
         * being processed when a failure ends the loop.
         */
        String errorReason = "";
        String currentDescription = "";
        String currentCityName = "";

        /**
         * Created when the task object is built, and so bound to the looper of the thread that
         * calls startDownload.
         */
        Handler abortHandler = new Handler();

        @Override
        protected DownloadState doInBackground(Void... params) {

            // Cities are downloaded in list order. An abort or an IOException ends the loop at
            // once, so later cities are not attempted.
            for (City city : cityList) {

                try {

                	currentCityName = city.name;
                    // A false return is treated as an abort and reported as DOWNLOAD_ABORTED.
                    boolean downloadNotAborted = downloader.downloadCity(city, abortHandler, progressHandler, voucher);
                    if (!downloadNotAborted) {
                        return DownloadState.DOWNLOAD_ABORTED;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    errorReason = e.getLocalizedMessage();
                    return DownloadState.DOWNLOAD_ERROR;
                } catch (UnsupportedVersionException e) {
                    e.printStackTrace();
                    errorReason = e.getLocalizedMessage();
                    // An unsupported city that is not last is skipped. If the last city is
                    // unsupported, the task returns DOWNLOAD_UNSUPPORTED even when earlier cities
                    // succeeded. Example: with three cities and the second unsupported, the loop
                    // continues and a good third city yields FINISHED.
                    if (cityList.indexOf(city) < cityList.size() - 1) {
                        continue;
                    }
                    return DownloadState.DOWNLOAD_UNSUPPORTED;
                }
            }
            return DownloadState.DOWNLOAD_FINISHED;

        }

        @Override
        protected void onPostExecute(DownloadState result) {

            super.onPostExecute(result);

            // Installed languages are refreshed for every city whatever the outcome, including
            // errors and aborts.
            for (City city : cityList) {
                BCGApp.getDBWrapper().updateInstalledLanguages(city.getCountryCityCode());
            }

            switch (result) {
                case DOWNLOAD_ERROR:
                    // The message names the city that was being processed when the failure
                    // occurred.
                    String errMsg = String.format(getString(R.string.download_error_template), currentCityName);
                    new AlertDialog.Builder(CityDownloadActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(DownloadState.DOWNLOAD_ERROR.id);
							CityDownloadActivity.this.finish();
						}
                    })
                    .setCancelable(false)
                    .show();
                    break;

                case DOWNLOAD_ABORTED:
                    // just do as if the back key has been pressed
                    CityDownloadActivity.super.onBackPressed();
                    break;

                case DOWNLOAD_FINISHED:
                	// mark city as promotional
                    if (promotion != null) {
                        for (City city : cityList) {
                            // The "cycle_to_free" promotion initializes that mode for each city;
                            // any other promotion value only marks the city as promotional.
                            if (promotion.equals("cycle_to_free")) {
                                BCGApp.getCycleToFree().initCycleToFreeMode(city);
                            } else {
                                BCGApp.getCycleToFree().markPromotional(promotion, city);
                            }
                        }
                    }
                    // Sub cities are uninstalled before the install step and finish, so a
                    // completed parent update replaces its installed sub cities.
                    checkCityListForParentCitiesAndRemoveSubCities();
                    syncPackageInstallAndRun(new Runnable() {
                        @Override
                        public void run() {

                            BCGApp.markContentUpdate();

                            BCGApp.getInstance().initializeLibrary();

                            setResult(DownloadState.DOWNLOAD_FINISHED.id);
                            CityDownloadActivity.this.finish();
                        } });
                    break;

                case DOWNLOAD_UNSUPPORTED:
                    // After OK, the unsupported case reports DOWNLOAD_FINISHED and reinitializes
                    // the library like success. It skips promotions, sub city removal and the
                    // install step.
                    new AlertDialog.Builder(CityDownloadActivity.this)
                    .setTitle(R.string.unsupported_map)
                	.setMessage(getString(R.string.unsupported_map_msg ))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

	                    	BCGApp.markContentUpdate();

	                        BCGApp.getInstance().initializeLibrary();

	                        setResult(DownloadState.DOWNLOAD_FINISHED.id);
	                        CityDownloadActivity.this.finish();
						}
                    })
                    .setCancelable(false)
                    .show();
                    break;

                default:
            }
        }
    }
    
    /**
     * Handle messages from download progress.
     */
    private Handler progressHandler = new Handler() {
    	
		// Runs on the main thread because the handler is created with the activity, so UI updates
		// here are allowed.
		public void handleMessage(Message msg) {

			// handle progress message
			if (msg.what == DownloadHelper.DownloadState.DOWNLOAD_PROGRESS.id) {

				sizeSum += msg.arg1;
				// The multiplication is done in long because sizeSum * 100 overflows int above
				// about 21 MB. Example: totalSize 2,000,000 and sizeSum 1,010,000 give 50 percent;
				// with a bar max of 1000, the bar is set to 505.
				int newProgress = (int)(sizeSum * 100L / (long)totalSize);
				if (newProgress != currentProgress) {

					// update progress bar
					progressBar.setProgress((int)((long)sizeSum * progressBar.getMax() / (long)totalSize));

					// update info text
					progressInfo.setText(getString(R.string.download_percent, newProgress));
					currentProgress = newProgress;

				}

			}

			// handle next file message
			else if (msg.what == DownloadHelper.DownloadState.DOWNLOAD_NEXTFILE.id) {
				fileCounter++;
				curFile = (String)msg.obj;
			}

			// handle finished banner message
			else if(msg.what == DownloadHelper.DownloadState.DOWNLOAD_FINISHED_BANNERS.id) {
                // Banner messages carry the finished City in msg.obj.
                City currentCity = (City) msg.obj;
				BannerDisplay.displayBanners(CityDownloadActivity.this, currentCity);
			}

		};
    };

	/**
	 * When a parent city is to update, its sub cities will be automatically
	 * uninstalled.
	 */
	private void checkCityListForParentCitiesAndRemoveSubCities() {
		
		// For each parent city in the list, every installed city whose parentId matches that
		// parent's id is uninstalled.
		for( City city : cityList ) {
		
			if( BCGApp.getDBWrapper().isParentCity(city) ) {
			
				for( City installedCity : BCGApp.getInstalledCities() ) {
					if( installedCity.isSubCity() && installedCity.parentId == city.id ) {						
						BCGApp.getInstance().uninstallCity(installedCity);
					}
				}				
			}
		}		
	}



	// HANDLE BACK KEY

	@Override
	public void onBackPressed() {

		// query to abort download
		new AlertDialog.Builder(this)
		.setMessage(R.string.end_download)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes only requests the abort; the activity is then closed from the
						// DOWNLOAD_ABORTED branch of the task, and No leaves the download running.
						downloader.abortDownloadTask();
					}
				})
				
		.setNegativeButton(android.R.string.no, null)
		.show();
	}

    /**
     * Overriding onPause()
     */
    @Override
    protected void onPause() {
		// Removes pending animation callbacks so the falling loop does not keep posting while the
		// screen is paused.
		stopAnimation();
        super.onPause();
    }

    /**
     * Overriding onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    // CATCH FULL INITIALIZATION EVENT 
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Stopping first avoids two posting loops at once. Restarting here also recomputes the
    	// boxes, because view positions and widths are only meaningful after layout.
    	if(hasFocus) {
    		stopAnimation();
    		startAnimation();
    	}
	}

   // ANIMATION STUFF
    
	// THIS ARRAY STORES ALL FALLING OBJECT IMAGES 
	private ImageView[] objImages = new ImageView[14];

	// THIS IS THE TIMER BASED ANIMATION 
	private Handler animationTimerHandler;

	// THIS IS THE LEFT BOUNDARY OF THE HORIZONTAL RANGE THE OBJECTS FALL IN 
	private int boxStart;
	// THIS IS THE RIGHT BOUNDARY OF THE HORIZONTAL RANGE THE OBJECTS FALL IN 
	private int boxEnd;
	// {!} ADDED FOR BIKE POSITIONS A BIT DIFFERENT 
	private int boxStartforBike;
	/**
	 * The bike box spans 12 to 25 percent of the waiting image width, against 12 to 35 percent for
	 * the other objects.
	 */
	private int boxEndforBike;

    private void loadObjectImages() {

    	// LOAD ALL OBJECT IMAGES INTO OBJECT ARRAY		
    	objImages[0] = (ImageView)findViewById(R.id.objectImage01);
    	objImages[1] = (ImageView)findViewById(R.id.objectImage02);
    	objImages[2] = (ImageView)findViewById(R.id.objectImage03);
    	objImages[3] = (ImageView)findViewById(R.id.objectImage04);
    	objImages[4] = (ImageView)findViewById(R.id.objectImage05);
    	objImages[5] = (ImageView)findViewById(R.id.objectImage06);
    	objImages[6] = (ImageView)findViewById(R.id.objectImage07);
    	objImages[7] = (ImageView)findViewById(R.id.objectImage08);
    	objImages[8] = (ImageView)findViewById(R.id.objectImage09);
    	objImages[9] = (ImageView)findViewById(R.id.objectImage10);
    	objImages[10] = (ImageView)findViewById(R.id.objectImage11);
    	objImages[11] = (ImageView)findViewById(R.id.objectImage12);
    	objImages[12] = (ImageView)findViewById(R.id.objectImage13);
    	objImages[13] = (ImageView)findViewById(R.id.objectImage14);
    }

    private void calculateAnimationPositions() {

    	// SET HORIZONTAL BOUNDARIES DETERMINING ANIMATION PARAMETER 
    	ImageView imageWait = (ImageView)findViewById(R.id.waitingImage);
    	App.log("imageWait position: " + imageWait.getLeft() + " intrinsic width: " + imageWait.getDrawable().getIntrinsicWidth() + " measured width: " + imageWait.getMeasuredWidth());
    	// Example: waiting image left 40, width 400 gives a box of 88 to 180, and a bike box of 88
    	// to 140.
    	boxStart = imageWait.getLeft() + ((imageWait.getWidth() * 12 / 100));
    	boxEnd = imageWait.getLeft() + ((imageWait.getWidth() * 35 / 100));
    	
    	// {!} ADDED FOR BIKE POSITIONS A BIT DIFFERENT FORE BETTER VIEW 
		boxStartforBike = imageWait.getLeft() + ((imageWait.getWidth() * 12 / 100));
		boxEndforBike = imageWait.getLeft() + ((imageWait.getWidth() * 25 / 100));
    }

    private void startAnimation() {

    	loadObjectImages();
    	calculateAnimationPositions();
    	// A fresh handler per start. Setting it to null in stopAnimation stops animateNextObject
    	// from reposting itself.
    	animationTimerHandler = new Handler();
    	// START RUNNABLE FOR FIRST FALLING OBJECT 
    	animationTimerHandler.post(animateNextObject);
    }

    private void stopAnimation() {
    	if(animationTimerHandler != null) {
        	animationTimerHandler.removeCallbacksAndMessages(null);
    		animationTimerHandler = null;
    	}
    }

    // THIS IS THE RUNNABLE TO CHOOSE THE NEXT OBJECT TO ANIMATE    
    private Runnable animateNextObject = new Runnable() {

    	// One object starts every 1200 ms, so each of the 14 objects restarts every 16.8 s, longer
    	// than its 8 to 9 s fall. objectIndex lives in this field runnable, so it carries over
    	// across restarts.
    	private int FALLING_NEXT_DELAY = 1200;
    	private int objectIndex = 0;
    	@Override
    	public void run() {

    		animateObject(objectIndex);
    		objectIndex = (objectIndex + 1) % objImages.length;
    		// MAKE NEXT DELAYED CALL FOR NEXT OBJECT ANIMATION 
    		if(animationTimerHandler != null) {
    			animationTimerHandler.postDelayed(this, FALLING_NEXT_DELAY);
    		}
    	}
    };

    /**
     * 
     * @param index					index of the object to animate within array
     */
    private void animateObject(int index) {

		ImageView imageWait = (ImageView)findViewById(R.id.waitingImage);
		// true makes the rotation and the fall share one interpolator.
		AnimationSet animSet = new AnimationSet(true);

    	// determine rotation direction (left or right)
    	float fromAngle = 0;
    	float toAngle = 359;
    	if(!getRandomRotDirection()) {
    		fromAngle = 359;
    		toAngle = 0;
    	}

		// Rotates about the image's own centre; the random flag picks 0 to 359 or the reverse,
		// which sets the spin direction.
		RotateAnimation animRot = new RotateAnimation(fromAngle, toAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// random location (x-axis, top of parent view)
		float locX = getRandomLocation(index);
		// end location (y-axis, three quarters down the waiting image)
		float locY = imageWait.getTop() + (imageWait.getMeasuredHeight() * 0.75f);
		// Start and end x are the same, so the object falls straight down with no sideways drift.
		TranslateAnimation animMov = new TranslateAnimation(Animation.ABSOLUTE, locX, Animation.ABSOLUTE, locX, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, locY);
		// define animation parameters
		animRot.setDuration(getRandomRotDuration());
		animRot.setFillAfter(false);
		// The rotation repeats without end, while the fall ends once; fillAfter on the set and the
		// movement keeps the object at its end point until its next restart.
		animRot.setRepeatCount(Animation.INFINITE);
		animMov.setDuration(getRandomMovDuration());
		animMov.setFillAfter(true);
		// add both (rotation and movement) to animation set
		animSet.addAnimation(animRot);
		animSet.addAnimation(animMov);
		animSet.setFillAfter(true);
		// show object image and start animation set
		objImages[index].setVisibility(ImageView.VISIBLE);
		objImages[index].startAnimation(animSet);
    }

    // TARGET POSITION X Axis: IN THE BOX  
	private float getRandomLocation(int obj) {
		float pos = 0;
		if(obj == 0) {
			// {!} ADDED FOR BIKE POSITIONS A BIT DIFFERENT FORE BETTER VIEW 
			pos = (float) ((Math.random() * (boxEndforBike - boxStartforBike)) + boxStartforBike);
		}
		else {
			// Math.random is in [0, 1), so the position lies in [boxStart, boxEnd).
			pos = (float) ((Math.random() * (boxEnd - boxStart)) + boxStart);
		}	
		return pos;
	}

	// RANDOM ROTATION DURATION 
	private long getRandomRotDuration() {
		// FILTER VALUES FROM 5.5 Seconds up to 7.5 Seconds	
		return (long) (((Math.random() * 2.0) + 5.5) * 1000.0);
	}

	// RANDOM MOVEMENT DURATION 
	private long getRandomMovDuration() {
		// FILTER VALUES FROM 8.0 Seconds up to 9.0 Seconds	
		return (long) (((Math.random() * 1.0) + 8.0) * 1000.0);
	}

	private boolean getRandomRotDirection() {
		// true, roughly half the time, selects the 0 to 359 rotation.
		return (Math.random() > 0.5);
	}

    /**
     * Status bar buttons and dialog button callbacks are ignored on this screen; only the back key
     * can end the download.
     */
    @Override
    public void onStatusBarBackClicked(View v) {
    }

    @Override
    public void onStatusBarMenuClicked(View v) {
    }

    @Override
    public void onStatusBarHomeClicked(View v) {
    }

	@Override
	public void onDialogPositiveButtonClicked(int dialogId) {
	}

}
