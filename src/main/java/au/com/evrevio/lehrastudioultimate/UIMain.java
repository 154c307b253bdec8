/*
 * Runs the main lehra screen: it loads saved settings into the shared LehraApp object and wires
 * sliders, buttons and popup menus that write tempo, pitch, volumes and instrument, taal and raag
 * choices back into that object, calling UpdateParameters after each change. A 10 ms timer polls
 * the engine's beat counter, audio level and error flag through a short delay buffer into the beat
 * label and volume meter. A one-minute timer fades in a screen saver when playback runs and the
 * user has been idle. Until the preference "Upgraded" is set, creation and later returns to the
 * foreground run a trial check: online it queries in-app billing and, for an unowned item, starts
 * a three-day countdown and reports the seconds left to a server; offline it works from the stored
 * dates. Expiry, whether from the countdown, the server reply or a stored flag, pauses playback
 * and shows a blocking dialog that leads to the upgrade screen or closes the activity; onStop
 * writes the settings back.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.evrevio.iap.HttpRequest;
import au.com.evrevio.iap.IabHelper;
import au.com.evrevio.iap.IabResult;
import au.com.evrevio.iap.Inventory;
import au.com.evrevio.iap.Purchase;
import au.com.evrevio.iap.SecurityUtils;
import au.com.evrevio.iap.SkuDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UIMain extends ActionBarActivity {
	

    /**
     * Set in onCreate and cleared at the end of onResume, so onResume skips the trial check on the
     * resume that directly follows creation (onCreate already ran it) and repeats it only on later
     * returns to the foreground.
     */
    private boolean onCreateCalled = false;
	//Basics
	LehraApp AppMain;
	/**
	 * Fires every 10 ms and forwards uiTimerEvent to the UI thread; cancelled in onDestroy
	 * together with screenSaverTimer.
	 */
	Timer playTimer;
	Timer screenSaverTimer;
	/**
	 * Counts one-minute screen-saver ticks; every user action copies it into lastEvent, so the
	 * idle time is the difference between the two, measured in ticks.
	 */
	long screenSaverCounter = 0;
	long lastEvent = 0;
	
	//IAP
	String TAG = "IAP";
	IabHelper mHelper = null;


	/**
	 * Wall-clock time of the previous tap; taps closer than minTapTempoInterval or further apart
	 * than maxTapTempoInterval (set in onCreate to 120 and 2000 ms) reset the averaging window.
	 */
	long lastTapTempoEvent;
	long maxTapTempoInterval;
	long minTapTempoInterval;	
	boolean isTapTempoOn = false;
	/**
	 * Intervals in seconds between accepted taps, capped at the five most recent.
	 */
	ArrayList<Double> tapTempoEvents = new ArrayList<Double>();	
	
	//Layout
	RelativeLayout rlUIMain;
	
	//Screen saver
	TextView screenSaverTempoLbl;
	TextView screenSaverBeatLbl;
	
	// Textfields and so on
	TextView tempoLabel;
	TextView pitchFreqLbl;
	TextView pitchSymbolLbl;
	TextView centLbl;
	TextView instrumentLbl;
	TextView taalLbl;
	TextView raagLbl;
	SeekBar tempoSlider;
	SeekBar pitchSlider;
	SeekBar lehraVolumeSlider;
	SeekBar tanpuraVolumeSlider;
	ImageButton playButton;
	ImageButton plusButton;
	ImageButton minusButton;
	TextView beatLbl;
	VolumeMeter volumeMeter;
	float volumeImageScale = 1;

	/**
	 * Two parallel 30-slot ring buffers that delay the beat number and audio level shown on screen
	 * by 30 timer ticks; beatCounterMemIndex is the slot read and then overwritten on each tick.
	 */
	int[] beatCounterMem;
	float[] audioLevelMem;
	int beatCounterMemIndex = 0;
	
	//Pitch records
    String[] pitchRecordsStr = {"G", "G#", "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#"};
    /**
     * Semitone names G to F# with their frequencies in Hz, indexed by pitchIndex (0..11); each
     * entry is the one at the same index plus one in pitchFreqs.
     */
    float[] pitchRecords = {98, 103.83F, 110, 116.54F, 123.47F, 130.81F, 138.59F, 146.83F, 155.56F, 164.81F, 174.61F, 185};
    
    //IAB
    int raagCount;
    int taalCount;    
    /**
     * Static countdown length in ms; registerTimer sets it to three days, then overwrites it with
     * the time left to the stored end date.
     */
    private static long THREE_DAYS_FOR_TIMER;	//milisecond
    CountDownTimer timer;
    
    /**
     * Static so that a dialog left showing by an earlier instance of this activity is cancelled
     * before a new expiry dialog is built.
     */
    private static AlertDialog ad;
    int instrumentCount = 2;
    /**
     * pitchFreqs has one extra semitone at each end (92.5 below G, 196 above F#), so
     * calculatePitch reads it at pitchIndex + 1; centTable maps a fine-tune position 0..200 to a
     * frequency factor.
     */
    float[] pitchFreqs;
    float[] centTable;
    int pitchIndex;
    /**
     * Fine-tune slider position, 0..200, where 100 means no detune and each step is one cent.
     */
    int pitchFinetune;
    float pitchFreq;
    String itemIds[] = {"au.com.evrevio.lehrastudioultimate.pro"};
    String proId = "au.com.evrevio.lehrastudioultimate.pro";
    String studioId = "au.com.evrevio.lehrastudioultimate.studio";
    /**
     * Filled by the inventory listener with one entry per queried item, which may be null when the
     * item isn't owned.
     */
    ArrayList<Purchase> storedPurchases = new ArrayList<Purchase>();
    /**
     * Price strings by position in itemIds; "-" remains where the store returns no details.
     */
    String[] prices = { "-","-"};
    
    /**
     * Receives the billing inventory after inventoryDetails finishes setup; a failure only shows
     * an error dialog and starts no countdown.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
    		
    		Log.e(TAG,"result: "+result);
    		if (result.isFailure()) {
    			// handle error here
    			complain("Oops! There is a problem with getting the available upgrades. Try again later!" ,"" + result.getMessage(), null);
    		} else {
    			// For each queried item: records the purchase and price, applies an owned
    			// purchase, and otherwise starts the trial countdown unless the app is already
    			// marked upgraded.
    			for (int i=0; i<itemIds.length; i++) {
    				SkuDetails details = inventory.getSkuDetails(itemIds[i]);
    				Purchase itemPurchase = inventory.getPurchase(itemIds[i]);
    				storedPurchases.add(itemPurchase);
    				Log.e(TAG,"Query inventory was successful. details "+details+" itemPurchase "+itemPurchase);

    				if (details != null)
    					prices[i] = details.getPrice();
    				
    				// A non-null purchase is applied only if the inventory also reports it as
    				// owned; that case starts no countdown.
    				if (itemPurchase != null) {
    					if (inventory.hasPurchase(itemIds[i]))
    						handlePurchasedItem(itemPurchase);
    				}
    				else { // app is not purchased			    			
    					//Register Timers
    					SharedPreferences preferences = getPreferences(0);
						String upgraded_app = preferences.getString("Upgraded", null);
						// "Upgraded" is re-read here because the server reply in
						// call_API_To_Register_To_Server or handlePurchasedItem may have set it
						// since onCreate.
						if (upgraded_app == null)
		    				registerTimer();
		    		}
				}
    			Log.e(TAG,"Initial inventory query finished; enabling main UI.");
    		}
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateCalled = true;
		
		// Locks the screen to portrait and keeps the display on while this activity is visible.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_uimain);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppMain = (LehraApp)this.getApplication();

		
		// Starts the app-wide engine only when it is missing or not yet started, and initializes
		// audio only when neither initialized nor running, so recreating the activity reuses the
		// engine already there.
		if (!AppMain.isEngineStarted || AppMain.Engine == null) AppMain.startEngine();
		if (!AppMain.isAudioEngineInitialized && !AppMain.isRunning) AppMain.Engine.Initialize();
		


		
		// Resource files are loaded only once per process, detected by an empty raag list.
		if (AppMain.raagRecord.size() == 0) {
			new LehraResourceLoader(this).loadResourceFiles(false);
		}
		
		minTapTempoInterval = 120;
		maxTapTempoInterval = 2000;
				
		tempoLabel = (TextView)findViewById(R.id.bpm);
		pitchFreqLbl = (TextView)findViewById(R.id.pitchlabel);
		pitchSymbolLbl = (TextView)findViewById(R.id.semitone);
		centLbl = (TextView)findViewById(R.id.centlabel);
		instrumentLbl = (TextView)findViewById(R.id.instrumenttext);
		taalLbl = (TextView)findViewById(R.id.taaltext);
		raagLbl = (TextView)findViewById(R.id.raagtext);
		beatLbl = (TextView)findViewById(R.id.matra);
		volumeMeter = (VolumeMeter)findViewById(R.id.volumeMeter);
		
		screenSaverTempoLbl = (TextView)findViewById(R.id.bpmText);
		screenSaverBeatLbl = (TextView)findViewById(R.id.beatText);
		
		// Any failure while loading the font or finding these views is swallowed, leaving the
		// default typefaces.
		try{
			Typeface font = Typeface.createFromAsset(getAssets(), "Hero.otf");	
			screenSaverTempoLbl.setTypeface(font);
			screenSaverBeatLbl.setTypeface(font);
			
			
			TextView tv = (TextView)findViewById(R.id.textView15);
			tv.setTypeface(font);
			tv = (TextView)findViewById(R.id.textView17);
			tv.setTypeface(font);
			
			tempoLabel.setTypeface(font);
			beatLbl.setTypeface(font);
			
			tv = (TextView)findViewById(R.id.bpmtext2);
			tv.setTypeface(font);
			tv = (TextView)findViewById(R.id.matratext2);
			tv.setTypeface(font);
			
			tv = (TextView)findViewById(R.id.tapTempoText);
			tv.setTypeface(font);
			
		}catch(Exception e){
			
		}
		
		
		minusButton = (ImageButton)findViewById(R.id.minus);
	    plusButton= (ImageButton)findViewById(R.id.plus);
		playButton = (ImageButton)findViewById(R.id.play);

		SharedPreferences preferences = getPreferences(0);
		String upgraded_app_status = preferences.getString("Upgraded", null);
		//for not upgraded app check for in-app purchase
		if (upgraded_app_status == null) {
			if (GlobalClass.isConnectedToInternet(UIMain.this)) {
				inventoryDetails();
		    } 
			else { // Check Locally if App is expired or not ?
				
				//local check for Expired
				String upgraded_app = preferences.getString("Upgraded", null);
				String expired_status = preferences.getString("Expired", null);
	    		// Offline: a stored "Expired" flag shows the expiry dialog at once; otherwise
	    		// registerTimer resumes or starts the countdown from the stored dates.
	    		if (upgraded_app == null)
				if (expired_status == null) {
					registerTimer();
				}
				else {
					updateUI();		    				
				}
			}
		}
		
		
		
		
		SharedPreferences sharedPref = AppMain.getSharedPreferences("settings.xml", MODE_PRIVATE);
		// Defaults when nothing is saved: semitone 4 (B, 123.47 Hz), fine-tune 100 (zero cents),
		// 90 bpm, both volumes 0.5, instrument 1 and the first enabled taal and raag.
		pitchIndex = sharedPref.getInt("TunerSemitone", 4); // B default semitone
		pitchFinetune = sharedPref.getInt("FineTunerValue", 100); 
		AppMain.bpmValue = sharedPref.getInt("Tempo", 90);
		AppMain.lehraVolume = sharedPref.getFloat("LehraVolume", 0.5F);
		AppMain.tanpuraVolume = sharedPref.getFloat("TanpuraVolume", 0.5F);
		AppMain.instrumentIndex = sharedPref.getInt("SelectedInstrument", 1);
		AppMain.taalIndex = sharedPref.getInt("SelectedTaal", AppMain.getFirstTaalIndex(this));
		AppMain.raagIndex = sharedPref.getInt("SelectedRaag", AppMain.getFirstRaagIndex(this)); 
		// Both ring buffers start at zero, so the beat label shows 0 and the meter rests for the
		// first 30 ticks.
		beatCounterMem = new int[30];
		audioLevelMem = new float[30];		
		for (int i = 0;i<beatCounterMem.length;i++){
			beatCounterMem[i] = 0;
			audioLevelMem[i] = 0;
		}
		pitchFreqs = new float[]{ 92.5F, 98, 103.83F, 110, 116.54F, 123.47F, 130.81F, 138.59F, 146.83F, 155.56F, 164.81F,  174.61F, 185, 196};
		centTable = new float[201];
		 // centTable[i] = 2^((i-100)/1200), which spans one semitone down to one up in cents: i=0
		 // gives about 0.9439, i=100 gives 1.0 and i=200 gives about 1.0595.
		 for (int i=0; i<201; i++) {
			 
			 centTable[i] = (float) Math.pow(2, (i-100)/1200.0F);
		 }
		// Runs before tempoSlider is assigned, which is why calculationForInstrumentRecord checks
		// the slider for null; it clamps the stored indexes and tempo to the current instrument's
		// ranges.
		calculationForInstrumentRecord();
		updateInstrumentCatRelatedUI();
		pitchFreq = calculatePitch(pitchFinetune);
		tempoSlider = (SeekBar)findViewById(R.id.temposlider);
		// The tempo slider has 211 positions over the instrument's tempo span: progress = 210 *
		// (bpm - min) / getTempoValue(); with a minimum of 40 and a tempo value of 210, 90 bpm
		// maps to progress 50.
		tempoSlider.setMax(210);
		int index = AppMain.getCurrentIndex();
		int progress= (int)(210.0F*(AppMain.bpmValue-AppMain.tempoMin[index])/AppMain.getTempoValue()); 
		tempoSlider.setProgress(progress);
		tempoSlider.getProgressDrawable().setColorFilter(Color.DKGRAY,PorterDuff.Mode.MULTIPLY);		
		tempoLabel.setText(String.valueOf(AppMain.bpmValue));
		screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
        // Acts only between touch start and stop, so setProgress calls from the +/- buttons, tap
        // tempo and clamping don't write back into bpmValue.
        tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
				isTouched = false;
			} 

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) { 
				isTouched = true;
			} 			
			
			boolean isTouched = false;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				
				if (isTouched){
					lastEvent = screenSaverCounter;
					try{
						int index = AppMain.getCurrentIndex();
						// Inverse of the progress formula: with a minimum of 40 and a tempo value
						// of 210, progress 105 gives 40 + 105 = 145 bpm; the int cast rounds down.
						int bpm = AppMain.tempoMin[index]+(int)(progress/210.0F*AppMain.getTempoValue());
						AppMain.bpmValue = bpm; 					
						Log.d("BPM", "INCREASEBPM progress:" + String.valueOf(progress)+" bpm:" + String.valueOf(AppMain.bpmValue));
						tempoLabel.setText(String.valueOf(AppMain.bpmValue));
						screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
						
						AppMain.UpdateParameters();
					}catch(Exception e){
						reportError(e);
					}
				}
			} 
    	}); 

		pitchSlider = (SeekBar)findViewById(R.id.finetuner);
		// Fine-tune range 0..200 in cents, centred on 100; every change, including programmatic
		// setProgress calls, goes through this listener.
		pitchSlider.setMax(200);
		pitchSlider.setProgress(pitchFinetune);
		pitchSlider.getProgressDrawable().setColorFilter(Color.DKGRAY,PorterDuff.Mode.MULTIPLY);		
        pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {} 

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {} 			
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				
				lastEvent = screenSaverCounter;
				// Recomputes the frequency from the current semitone and the new cent position,
				// then refreshes the labels and the engine pitch.
				pitchFreq = calculatePitch(progress);
				pitchFinetune = progress;
				updatePitchRelatedUI(true);
			}
    		
    	}); 		
		
        
		lehraVolumeSlider = (SeekBar)findViewById(R.id.lehravolume);
		// Volume sliders map 0..100 to 0.0..1.0: progress 50 gives 0.5, and the stored 0.5 becomes
		// progress 50 via Math.round.
		lehraVolumeSlider.setMax(100);
		lehraVolumeSlider.setProgress(Math.round(AppMain.lehraVolume*100));
		lehraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY,PorterDuff.Mode.MULTIPLY);		
		lehraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {} 

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {} 			
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				
				lastEvent = screenSaverCounter;
				try{
					LehraApp App = (LehraApp)getApplication();
					if (App!=null){
						App.lehraVolume = progress * 0.01F;
						App.UpdateParameters();
					}
				}catch(Exception e){	
					reportError(e);
				}
			}
    		
    	}); 

		tanpuraVolumeSlider = (SeekBar)findViewById(R.id.tanpuravolume);
		tanpuraVolumeSlider.setMax(100);
		tanpuraVolumeSlider.setProgress(Math.round(AppMain.tanpuraVolume*100));
		tanpuraVolumeSlider.getProgressDrawable().setColorFilter(Color.DKGRAY,PorterDuff.Mode.MULTIPLY);		
		tanpuraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {} 

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {} 			
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				
				lastEvent = screenSaverCounter;
				LehraApp App = (LehraApp)getApplication();
				if (App!=null){
					App.tanpuraVolume = progress * 0.01F;
					App.UpdateParameters();
				}
			}
    		
    	}); 


		
        
	    // updatePitchRelatedUI(false) snaps to the semitone and resets fine-tune to 100, so the
	    // saved fine-tune is kept here and then restored; setProgress then fires the pitch
	    // listener, which recomputes pitchFreq from that saved value.
	    int savedFinetune = pitchFinetune;
	    updatePitchRelatedUI(false);
	    pitchSlider.setProgress(savedFinetune);
	    
	    
	    // Timer callbacks run on a background thread, so each tick is re-posted to the UI thread
	    // before views are touched.
	    playTimer = new Timer();
	    playTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {

	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	               
	                	uiTimerEvent();
	                }
	            });
	        }
	    }, 0, 10);      
		
	    screenSaverTimer = new Timer();
	    // First tick after one minute, then once a minute; each tick advances screenSaverCounter.
	    screenSaverTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {

	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	screenSaverTimerEvent();
	                }
	            });
	        }
	    }, 60000, 60000);    
        
	    
	    // Press and hold: ACTION_DOWN steps the tempo once at once, and a 300 ms repeating task
	    // adds further steps only after the press has lasted over 1000 ms. ACTION_UP stops it;
	    // other actions fall through and return false.
	    minusButton.setOnTouchListener(new View.OnTouchListener() {
            Timer minusTimer = new Timer();
            long startTime;
            boolean isActive = false;
            boolean isRunning = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	startTime = SystemClock.elapsedRealtime();
		        	isActive = true;
		        	decreaseBPM(null);
		        	if (!isRunning){
			            // isRunning keeps a second ACTION_DOWN from scheduling another repeating
			            // task on the same Timer while one is active.
			            minusTimer.schedule(new TimerTask() {
				            
				            @Override
				            public void run() {
				            	
				                runOnUiThread(new Runnable() {
				                    @Override
				                    public void run() {
				                    	if (isActive){
				                    		// The first 1000 ms of a hold produce no repeats, so a
				                    		// short tap gives exactly one step.
				                    		if (SystemClock.elapsedRealtime()-startTime>1000)
				                    			decreaseBPM(null);
				                    	}	
				                    }
				                });
				            }
			            }, 0, 300);  
			            isRunning = true;
		        	}
		        	return true;
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	isActive = false;
		        	minusTimer.cancel();
		        	// a cancelled Timer can't be scheduled again
		        	minusTimer = new Timer();
		        	isRunning = false;
		        	return true;
		        } 

		        return false;
		    }
		});
	    
	    
	    // Same press-and-hold scheme as the minus button, stepping the tempo up.
	    plusButton.setOnTouchListener(new View.OnTouchListener() { 
            Timer plusTimer = new Timer();
            long startTime;
            boolean isActive = false;
            boolean isRunning = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	startTime = SystemClock.elapsedRealtime();
		        	increaseBPM(null);
		        	isActive = true;
		        	if (!isRunning){
		        		plusTimer.schedule(new TimerTask() {

			                @Override
				            public void run() {
				                runOnUiThread(new Runnable() {
				                    @Override
				                    public void run() {
				                    	if (isActive){
				                    		if (SystemClock.elapsedRealtime()-startTime>1000)
				                    			increaseBPM(null);
				                    	}		                    
				                    	
				                    }
				                });
				            }
			            }, 0, 300);  
		        		isRunning = true;
		        	}
		        					
		     
		        	return true;
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	isActive = false;		        		            	
		        	plusTimer.cancel();
		        	// a cancelled Timer can't be scheduled again
		        	plusTimer = new Timer();
		        	isRunning = false;
		        	return true;
		        } 
			    
			    return false;
			}
		});    
	    

		
	}


	/**
	 * Starts the local trial countdown and reports the time left to the server. On first run it
	 * stores the install time and the end time three days later; on later runs it counts down to
	 * the stored end time and reports whether more than three whole days have passed locally.
	 */
	private void registerTimer(){

		 // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int before being widened to
		 // long.
		 THREE_DAYS_FOR_TIMER = 3 * 24 * 60* 60*1000; //mili second
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 String installDate = preferences.getString("InstallDate", null);
		 String THREE_DAYS_DURATION_Shared = preferences.getString("ThreeDays", null);

		 String upgraded_app = preferences.getString("Upgraded", null);
		
		 // No stored install date means first run: record now and now + three days as decimal
		 // strings.
		 if (installDate == null) {
			 
			 SharedPreferences.Editor editor = preferences.edit();
			 long currentTime = System.currentTimeMillis();
		
			 long THREE_DAYS_DURATION = currentTime+THREE_DAYS_FOR_TIMER;
			 editor.putString("InstallDate", "" + currentTime);
			 editor.putString("ThreeDays","" + THREE_DAYS_DURATION);
			 editor.commit();
			 
			 // 259,200 seconds, passed on as the string "259200.0".
			 double seconds_left = (double) (THREE_DAYS_FOR_TIMER/ 1000);
			 
			// // Local Time count down
			 timer =  new CountDownTimer(THREE_DAYS_FOR_TIMER,1000) {
	    		   
				    public void onTick(long millisUntilFinished) {
	
				    }

				    public void onFinish() {
			    	   updateUI();			    
				    }

			  }.start();
			
			 //API - Three days local timer call 
			call_API_To_Register_To_Server(""+seconds_left,false);
		} else  {
			
			// The stored strings are the decimal millisecond values written on first run.
			long installTime = Long.parseLong(installDate);
			long currentTime = System.currentTimeMillis();
			
			long THREE_DAYS_Shared;
			//previous installation Reference
			
			if (THREE_DAYS_DURATION_Shared != null)
			{
				THREE_DAYS_Shared  = Long.parseLong(THREE_DAYS_DURATION_Shared);
			}
			else{
				THREE_DAYS_Shared = System.currentTimeMillis() + THREE_DAYS_FOR_TIMER;
			}
			
			// diff_for_server is ms until the stored end time and may be negative once it has
			// passed; diff_for_local is ms elapsed since install.
			long diff_for_server = THREE_DAYS_Shared - currentTime;
			long diff_for_local = currentTime - installTime ;
			double seconds_left = diff_for_server / 1000.0;
			
				// // Local Time count down
		    long days_local_timer = diff_for_local/(24*60*60*1000);
				
			THREE_DAYS_FOR_TIMER = diff_for_server;
			// Cancels a countdown left by an earlier call before starting the new one.
			if(timer!=null)
			timer.cancel();
			
			
			timer = new CountDownTimer(THREE_DAYS_FOR_TIMER,1000) {
				
				 public void onTick(long millisUntilFinished) {

				   }

				   public void onFinish() {
			    	   updateUI();				    
				   }

			  }.start();
			
		    if (upgraded_app == null) {
				//if app is expired But not upgraded app
			      // API calls - to till server
				if (days_local_timer < 3 && days_local_timer >=0)
			    call_API_To_Register_To_Server(""+seconds_left,false);     //server only will check about detail and return if app is purchase or not
				else 
			    call_API_To_Register_To_Server(""+seconds_left,true); 
		    }
			
		}

	}
	
	/**
	 * Posts the seconds left to the server and acts on its reply: an expired, non-pro answer shows
	 * the expiry dialog, an expired pro answer marks the app "Upgraded". Offline, it shows the
	 * expiry dialog only when locally_expired is true and does nothing otherwise.
	 */
	private void call_API_To_Register_To_Server(String seconds_left_,final boolean locally_expired) {

		// Drops the fractional part of the decimal string: "259200.0" becomes "259200" and "-5.0"
		// becomes "-5".
		int place_value = seconds_left_.indexOf('.');
		
		String seconds_left = seconds_left_.substring(0, place_value);
		String key  = "YOUR_ENCRYPTION_KEY";
		
		if (GlobalClass.isConnectedToInternet(UIMain.this)){

			try{ 
			   
			   new AsyncTask<Void,Void, String>(){
				   boolean isErrorShown = false;
				   @Override
				   protected String doInBackground(Void[] params) {

					   String response = "";
					   // Up to two attempts; a response returns at once, and after two failures
					   // the last exception message is returned with isErrorShown set.
					   for (int tryx = 0; tryx < 2; tryx++){
						   // Reset on each attempt, so only the final attempt's outcome decides
						   // whether onPostExecute shows an error.
						   isErrorShown = false;
						   JSONObject jsonparams = new JSONObject();
						   try {
							   jsonparams.put("device_id", SecurityUtils.getUniquePsuedoID());
							   jsonparams.put("platform", "Android");
							   jsonparams.put("osversion", "" + Build.VERSION.SDK_INT);
							   jsonparams.put("package_name", "au.com.evrevio.lehrastudioultimate");
							   jsonparams.put("seconds_left", seconds_left);
							   // The JSON body is encrypted with SecurityUtils.encrypt before
							   // posting; the reply is read as a plain string.
							   String data = SecurityUtils.encrypt(jsonparams.toString(), key);
							   
							   HttpRequest req = new HttpRequest("http://www.music-app.example/API/checkPro5Days");
							   response = req.preparePost().withData(data).sendAndReadString();
							   return response;
						  
						   }catch (Exception e) {
							   isErrorShown = true;
							   e.printStackTrace();
							   response = e.getMessage();
						   }
					   }
					   return response;
				   }
				
				   @Override
				   protected void onPostExecute(String result) {

					   try
					   {
					    // After two failures the exception message is shown with code 3 and the
					    // reply isn't parsed.
					    if (isErrorShown)complain(result," code=3",null);
						else {
						    JSONObject response = new JSONObject(result);
							// A missing or null "success" key leaves everything unchanged; any
							// value other than 1 shows the support message with code 5.
							if (response.has("success") && !response.isNull("success")) {
						
						    	if (response.getInt("success") == 1) {
						    		
						    		if (response.has("data") && !response.isNull("data")) {
						    			JSONObject jsonObject = response.getJSONObject("data");
						    			if (jsonObject.has("is_expired") && !jsonObject.isNull("is_expired")) {
						    				
						    				boolean is_expired = jsonObject.getBoolean("is_expired");
						    			
						    				// Only an expired answer has an effect; not expired,
						    				// or a missing "is_expired" or "is_pro", leaves the
						    				// local countdown running.
						    				if (is_expired) {
										    	if (jsonObject.has("is_pro") && !jsonObject.isNull("is_pro")) {
										    		boolean is_pro = jsonObject.getBoolean("is_pro");
													if (is_pro) {
								    					// Marking "Upgraded" stops later trial checks in
								    					// onCreate, onResume and the inventory listener.
								    					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
										    			SharedPreferences.Editor editor = preferences.edit();
										    			editor.putString("Upgraded", "true");
										    			editor.commit();
								    				} 
													else {
														//Expire call 
														updateUI();	
													}
										    	}
						    				}
						    			}
						    		}
						    	} else{
						    		//Unexpected error call server support
						    		complain("Oops! There is a problem ! Try again later or contact support at support@music-app.example!","  code=5",null);
						    	}
						    }
						}
					}catch(Exception e )
					{
						e.printStackTrace();
						complain("Oops! There is a problem! Try again later or contact support at support@music-app.example!","  code=5",e);

					}
				}
			}.execute();
			   
			}catch(Exception e){

				e.printStackTrace();
				complain("Oops! There is a problem ! Try again later or contact support at support@music-app.example!"," code=6",e);
			}

		}
		else if (locally_expired){
			
			updateUI();	
		}
					
	}
	

	/**
	 * Builds the billing helper, starts its setup and, on success, queries the inventory for
	 * itemIds; results arrive in mGotInventoryListener.
	 */
	private void inventoryDetails() {
		// The verification key is assembled from several literal pieces, one appended reversed and
		// two after substring replacements by replaceString and replaceString2; the order of these
		// appends must be kept.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkrBQCgDtBH9dX8DmuCKw";        	
		base64EncodedPublicKey = base64EncodedPublicKey + reverseString("DgJ2L5ayk0IL2+wCqjcyEJEO1tVYkeK1nLJbVOgMRl0bJ");
		base64EncodedPublicKey = base64EncodedPublicKey + replaceString("5ntAf6XXrwU/Fc5sGEUXCURZFDuY1WWWWWGXyvB2TrgU+DPLzE0LXeoajMIpdjX34DCDCBAKAb7o2Ecqwbz+kA");
		base64EncodedPublicKey = base64EncodedPublicKey +"JY0MUhvxYLt2yvepncxeEByJltG1PLKU82+RWPRpAK8VfqaHiUo4v41sI330TIIyI6hQrhM3QNZ+VBnSher6h0DUo0d/rTj9rkJkWGDhI2cDijvj9gWhU";
		base64EncodedPublicKey = base64EncodedPublicKey + replaceString2("jeu7cdeaK66vYDJUYVQonuoF+w3qrj23843UcwA/ITxq8+9Y3AuY+zQWWQFW0IDOQouGuxnP+QIDAQAB");

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.e(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(UIMain.this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.e(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.e(TAG, "Setup finished.");

				// Setup failure shows an error with code 1 and skips the inventory query, so no
				// countdown starts on this path.
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					complain("Oops! There is a problem with in-app billing. Try again later!"," code=1",null);	 				
					return;
				}

    		// Have we been disposed of in the meantime? If so, quit.
    		if (mHelper != null) {
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.e(TAG, "Setup successful. Querying inventory.");
				// true asks for item details as well, which is where the prices come from.
				mHelper.queryInventoryAsync(true,Arrays.asList(itemIds),mGotInventoryListener);
                
    		}
			}
		});	
			
		
	}
	
	 
	 /**
	  * Marks the app "Upgraded" when the purchase SKU is the studio or pro ID and the matching
	  * unlocked flag on LehraApp is already true; any other purchase leaves preferences unchanged.
	  */
	 private void handlePurchasedItem(Purchase itemPurchase) {
    		LehraApp AppMain = (LehraApp) getApplication(); 
			if ((itemPurchase.getSku().equals(studioId)) 
					&& (AppMain.studioUnlocked)){
				// Remember if this app is purchased
    			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    			SharedPreferences.Editor editor = preferences.edit();
    			editor.putString("Upgraded", "true");
    			editor.commit();				
			}
				
			if ((itemPurchase.getSku().equals(proId)) 
					&& (AppMain.proUnlocked)){
				// Remember if this app is purchased
    			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    			SharedPreferences.Editor editor = preferences.edit();
    			editor.putString("Upgraded", "true");
    			editor.commit();				
			}				
			
	 }	 

	/**
	 * Ends the trial: cancels the countdown, stores "Expired" so later offline starts show this
	 * dialog at once, shows a non-cancelable dialog and pauses playback.
	 */
	private void updateUI() { 
	
		
		 
		 if (timer!=null)
			 timer.cancel();
		 
    	 // Mark the trial as expired
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 SharedPreferences.Editor editor = preferences.edit();
		 editor.putString("Expired", "true");
		 editor.commit();

		 LayoutInflater li = getLayoutInflater();	
		 View view = li.inflate(R.layout.alert_dialog, null);									    					
		 
		 Typeface font  =  Typeface.createFromAsset(getAssets(), "CenturyGothic.ttf");
		 
		 TextView txt_trial = (TextView) view.findViewById(R.id.txt_trial);
		 TextView txt_purchase_app = (TextView) view.findViewById(R.id.txt_purchase);
		 TextView buy = (TextView) view.findViewById(R.id.btn_purchase);
		 TextView txt_restore = (TextView) view.findViewById(R.id.btn_restore);
		 TextView txt_cancel = (TextView) view.findViewById(R.id.btn_cancel);
		 
		 txt_trial.setTypeface(font);
		 txt_purchase_app.setTypeface(font);
		 buy.setTypeface(font);
		 txt_restore.setTypeface(font);
		 txt_cancel.setTypeface(font);
		 
		 // Closes any expiry dialog still showing before a new one replaces it in the static
		 // field.
		 if(ad!=null)
		 {
			 if(ad.isShowing())
			 {
		    	 ad.cancel();
			 }
		}
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(UIMain.this);
		builder.setView(view);
		builder.setCancelable(false);
		// setCancelable(false) blocks Back and outside taps, so the only ways out are the three
		// buttons below.
		ad= builder.show();
	
		// Called after the dialog is shown; stops playback and switches the play button icon.
		pauseAudioOnAlertShow();
		
		// Purchase and restore both open UpgradeActivity and finish this activity, so returning to
		// the player recreates it and reruns the trial check in onCreate.
		buy.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(UIMain.this, UpgradeActivity.class);
				ad.cancel();
				finish();
				startActivity(intent);
			}
		});						 	    
			
	    txt_restore.setOnClickListener(new OnClickListener() {				
				
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(UIMain.this, UpgradeActivity.class);
				ad.cancel();
				finish();
				startActivity(intent);
			}
		});	
			
		
	    // Cancel closes the dialog and this activity without opening another screen.
	    txt_cancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
					
				ad.cancel();
				finish();
			}
		});
					
			 

	}
	
    
	/**
	 * Logs the message, appends the code and, when an exception is given, its full stack trace,
	 * then shows the result in an alert; bdebug is fixed at true, so the code suffix is always
	 * added.
	 */
	void complain(String message,String code,Exception e) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		boolean bdebug = true;
		if (bdebug) {
			message = message + code;
			if(e!=null){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				message = message + sw.toString();
			}
		}
		
		alert(message);
	}
    
    // This is a method of the hosting activity |a.k.a your context|
	void alert(String message) {
		android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.e(TAG, "Showing alert dialog: " + message);
		       
	    try {
	        // No dialog is shown while the activity is finishing, and any exception from show() is
	        // only printed.
	        if (!this.isFinishing()) {
	          bld.create().show();
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	}	

	// used for replacing string characters
	private String replaceString(String s) {
		return s.replace("WWWWW", "HjhPZ").replace("DCBA", "5wos");
	}
	
	private String replaceString2(String s) {
		return s.replace("QWWQFW", "AUDlm8").replace("qrj23843", "qjNQzdVk");
	}
    
	//used for reversing key
	private String reverseString(String s) {
		return new StringBuilder(s).reverse().toString();
	}
    
	@Override
    protected void onStart() { 
		LehraApp App = (LehraApp)getApplication();
		if (App.isAudioEngineInitialized)
			{
			}
		super.onStart();
    } 	
	
	
	/**
	 * Shows the screen saver on the third minute tick after the last user action, but only while
	 * playing and while the saver is hidden. Example: lastEvent 5 gives differences 0, 1 and then
	 * 2 on successive ticks, and the saver appears at 2.
	 */
	private void screenSaverTimerEvent(){
		
		View screenSaver = findViewById(R.id.screenSaver);		
		  
		if (((screenSaverCounter-lastEvent)>1) && (screenSaver.getVisibility() == View.INVISIBLE)
				&& AppMain.isPlaying){
			screenSaver.setVisibility(View.VISIBLE);
			AlphaAnimation alpha;
			alpha = new AlphaAnimation(0.0F, 1.0F);
			alpha.setDuration(1000);
			screenSaver.startAnimation(alpha);
		}
		screenSaverCounter++;
	}

	/**
	 * Runs every 10 ms on the UI thread: stores the engine's current beat and level in the ring
	 * buffer and displays the values stored 30 ticks earlier, then checks the engine's error flag.
	 */
	private void uiTimerEvent(){
		try{
			float vol = AppMain.Engine.GetAudioLevel()*0.12F;
			// Adds one so a beat counter of 0.0 to 0.99 shows beat 1 and 3.5 shows 4.
			int beats = (int)Math.floor(AppMain.Engine.GetBeatCounter()+1.0);
			
			// Reads the old slot before overwriting it; that is what delays the display by the
			// length of the buffer.
			float volmem = audioLevelMem[beatCounterMemIndex];
			audioLevelMem[beatCounterMemIndex] = vol;
			
			int beatsDelayed = beatCounterMem[beatCounterMemIndex];
			beatCounterMem[beatCounterMemIndex++] = beats;
			// Wraps the write index after slot 29 back to 0.
			if (beatCounterMemIndex >= beatCounterMem.length) beatCounterMemIndex = 0;

			beatLbl.setText(String.valueOf(beatsDelayed));
			screenSaverBeatLbl.setText(String.valueOf(beatsDelayed));
			// Level is scaled by 0.12 on storing and capped at 2.8, so the needle angle stays at
			// most 180 * 2.8 / 3.14, about 160.5.
			if (volmem>2.8F) volmem=2.8F;
			
			float angle = 180.0F*volmem/3.14F;
			volumeMeter.setAngle(angle);
			
			int engineErrorFlag = AppMain.Engine.GetErrorFlag();
			
			// An alert appears only when the error flag is non-zero and differs from the last one
			// shown, so a persisting error isn't shown again every 10 ms.
			if ((engineErrorFlag != 0) && (engineErrorFlag != errorFlag)){
				errorFlag = engineErrorFlag;
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Internal audio error ("+ String.valueOf(errorFlag) + ")");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				}
				});
				alertDialog.show();

				
			}
						


		}catch(Exception e){
			reportError(e);
		}
	}
    @Override 	
    protected void onDestroy() {		
		super.onDestroy(); 	
		
		// Stops both UI timers so no ticks post to a destroyed activity, and clears isRunning on
		// LehraApp.
		playTimer.cancel();
		screenSaverTimer.cancel();
		AppMain.isRunning = false;
    } 
    
 	
    @Override
    protected void onStop() {
		super.onStop();
		
		
		// Saves under the same keys onCreate reads, in settings.xml on the application object
		// rather than in the activity preferences that hold the trial flags.
		SharedPreferences sharedPref = AppMain.getSharedPreferences("settings.xml", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("TunerSemitone", pitchIndex); 
		editor.putInt("FineTunerValue", pitchFinetune);  
		editor.putInt("Tempo", AppMain.bpmValue); 
		editor.putFloat("LehraVolume", AppMain.lehraVolume); 
		editor.putFloat("TanpuraVolume", AppMain.tanpuraVolume); 
		editor.putInt("SelectedInstrument", AppMain.instrumentIndex);
		editor.putInt("SelectedTaal", AppMain.taalIndex);
		editor.putInt("SelectedRaag", AppMain.raagIndex);
		editor.commit();
		

    } 
    
    /**
     * Semitone base frequency times the cent factor: pitchIndex 4 reads pitchFreqs[5] = 123.47,
     * and value 200 gives about 123.47 * 1.0595 = 130.81, the next semitone.
     */
    private float calculatePitch(float value) {
    	
		int index = pitchIndex+1;
    	float pitch = pitchFreqs[index];


		 // The cast truncates value; callers keep it within 0..200, the bounds of centTable.
		 pitch = pitch*centTable[(int)value];
		 return  pitch;
    }	
    
    
	

	/**
	 * With isSlide true, only the frequency label changes. With false, it snaps to the semitone in
	 * pitchRecords and resets fine-tune to 100; either way it refreshes the cent label and the
	 * engine pitch ratio.
	 */
	private void updatePitchRelatedUI(boolean isSlide) {
    	
    	if (isSlide) {
    		
    		pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
    	} else {
    		float f = pitchRecords[pitchIndex];
    		pitchFreqLbl.setText(String.format("%.2f Hz", f));
        	pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
        	pitchFinetune = 100;
    		pitchFreq = f;
        	// If the progress was not already 100, this setProgress fires the pitch listener,
        	// which calls back here with isSlide true.
        	pitchSlider.setProgress(pitchFinetune);
    	}
    	try{
    		// Cents are shown relative to the centre: progress 130 shows 30, progress 70 shows
    		// -30.
    		centLbl.setText(String.valueOf(pitchSlider.getProgress()-100));
    		// Pitch is passed on as a ratio to 146.83 Hz: B at 123.47 Hz gives about 1.189, D at
    		// 146.83 Hz gives 1.0.
    		AppMain.pitchCoeff = 146.83F/pitchFreq;
    		AppMain.UpdateParameters();
    	}catch(Exception e){
    		reportError(e);
    	}
	}
	
	
	
    private float calculateVolumeImageScale(){
    	return 1;
    }
    
	/**
	 * Converts dp to pixels with the display density: 10 dp at density 2.0 gives 20 px.
	 */
	private float dpToPx(int dp) {
	    float density = getApplicationContext().getResources().getDisplayMetrics().density;
	    return (dp * density);
	}
	
    /**
     * Raises the tempo by one below the instrument maximum, otherwise pins it to getMaxTempo();
     * the slider is moved without feeding back, because its listener acts only while touched.
     */
    public void increaseBPM(View arg0) {
    	lastEvent = screenSaverCounter;
		try{
	    	if (AppMain.bpmValue<AppMain.tempoMax[AppMain.getCurrentIndex()])
	    		AppMain.bpmValue++; 
	    	else 
	    		AppMain.bpmValue = AppMain.getMaxTempo();
	    	// Slider position from the new tempo using the same 210-step formula as onCreate.
	    	int progress = (int)(210.0F*(AppMain.bpmValue-AppMain.getMinTempo())/AppMain.getTempoValue());
	
			Log.d("BPM", "INCREASEBPM progress:" + String.valueOf(progress)+" bpm:" + String.valueOf(AppMain.bpmValue));
			tempoSlider.setProgress(progress);					
			tempoLabel.setText(String.valueOf(AppMain.bpmValue));
			screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
			
			AppMain.UpdateParameters();
		}catch(Exception e){
			reportError(e);
		}
    	
    }    
    
    /**
     * Lowers the tempo by one above the minimum, otherwise pins it to getMinTempo(), then updates
     * the slider, both tempo labels and the engine parameters.
     */
    public void decreaseBPM(View arg0) {
		try{
			lastEvent = screenSaverCounter;
	    	if (AppMain.bpmValue>AppMain.getMinTempo())
	    		AppMain.bpmValue--;
	    	else 
	    		AppMain.bpmValue = AppMain.getMinTempo();
	    		
	    	int progress= (int)(210.0F*(AppMain.bpmValue-AppMain.getMinTempo())/AppMain.getTempoValue()); 			
			tempoSlider.setProgress(progress);		
			tempoLabel.setText(String.valueOf(AppMain.bpmValue));
			screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
			
			AppMain.UpdateParameters();
		}catch(Exception e){
			reportError(e);
		}
    	
    }  
    
    /**
     * Shows the full stack trace of e in an OK dialog; a failure to show it is only printed.
     */
    public void reportError(Exception e){
    	AlertDialog.Builder bld = new android.app.AlertDialog.Builder(UIMain.this);
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	e.printStackTrace(pw); 
    	bld.setMessage(sw.toString());
    	bld.setNeutralButton("OK", null);
    	Log.d("UIERROR", "Showing alert dialog");
    	try{
	    	bld.create().show();
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
    }
    
    /**
     * Last engine error code shown by uiTimerEvent; 0 means none shown yet.
     */
    int errorFlag =0;
    
    /**
     * Tapping the saver hides it and counts as user activity, restarting the idle count.
     */
    public void screenSaverPressed(View arg0) {
    	lastEvent = screenSaverCounter;
    	arg0.setVisibility(View.INVISIBLE);
    	
    }    
    
    /**
     * Toggles AppMain.isPlaying and the play/pause icon, then calls UpdateParameters as every
     * control change here does.
     */
    public void playPressed(View arg0) {
	
		try{
    		lastEvent = screenSaverCounter;
	        if (!AppMain.isPlaying){

	        	AppMain.isPlaying = true;
	        	playButton.setImageResource(R.drawable.pause);
	
			} else {
				AppMain.isPlaying = false;
	        	playButton.setImageResource(R.drawable.play);
			} 
			AppMain.UpdateParameters();
		} catch(Exception e){
			reportError(e);
		}
		    	
    }
    
    /**
     * Only stops playback, never starts it, so calling it while stopped just refreshes the
     * parameters.
     */
    private void pauseAudioOnAlertShow() {
        try{
        	lastEvent = screenSaverCounter;
        	if (AppMain.isPlaying){
        		  AppMain.isPlaying = false;
        		  playButton.setImageResource(R.drawable.play);
        	    } 
			AppMain.UpdateParameters();
		} catch(Exception e){
			reportError(e);
		}
    	
    }    
 
    /**
     * Moves up one semitone, held at 11 (F#), and snaps fine-tune back to centre through
     * updatePitchRelatedUI(false).
     */
    public void nextPitch(View arg0) { 
    	lastEvent = screenSaverCounter;
    	if (pitchIndex >= 11)
    		pitchIndex = 11;
    	else 
    		pitchIndex = pitchIndex + 1;
        updatePitchRelatedUI(false);
    }  
    
    /**
     * Moves down one semitone, held at 0 (G), and snaps fine-tune back to centre.
     */
    public void previousPitch(View arg0) { 
    	lastEvent = screenSaverCounter;
    	if (pitchIndex <= 0)
    		pitchIndex = 0;
    	else 
    		pitchIndex = pitchIndex - 1;

    	updatePitchRelatedUI(false);
    }  
    
    
    /**
     * Steps fine-tune up one cent, capped at 200; setProgress also fires the pitch listener, which
     * repeats the same calculation.
     */
    public void plusPitch(View arg0) { 
    	lastEvent = screenSaverCounter;
    	float value = pitchSlider.getProgress();
    	if (value <=199)
    		value += 1;
    	else
    		value = 200;
    	
    	pitchFreq = calculatePitch(value);
    	pitchSlider.setProgress((int)value);
        updatePitchRelatedUI(true);
    }  
    
    /**
     * Steps fine-tune down one cent, floored at 0, mirroring plusPitch.
     */
    public void minusPitch(View arg0) { 
    	lastEvent = screenSaverCounter;
    	float value = pitchSlider.getProgress();
    	if (value >=1)
    		value -= 1;
    	else
    		value = 0;
    	pitchFreq = calculatePitch(value);
    	pitchSlider.setProgress((int)value);
        updatePitchRelatedUI(true);
    } 
  
    /**
     * Brings saved or newly picked selections into range for the current instrument: taal and raag
     * indexes at or above their counts reset to 0, and the tempo is clamped to the minimum and
     * maximum, with labels updated when it changes.
     */
    private void calculationForInstrumentRecord() {
		
       
		try {
			
		
			// The counts are also kept in fields because taalPressed and instrumentPressed check
			// against them after this call.
			taalCount = AppMain.updateTaalCount(this);
			if (AppMain.taalIndex >= taalCount)
				AppMain.taalIndex = 0;
			raagCount = AppMain.updateRaagCount(this);
			if (AppMain.raagIndex >= raagCount)
				AppMain.raagIndex = 0;		
		
			int maxValue = AppMain.getMaxTempo();
			if (AppMain.bpmValue > maxValue) { 
				AppMain.bpmValue = maxValue;
				tempoLabel.setText(String.valueOf(AppMain.bpmValue));
				screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
			}			
			
			int minValue = AppMain.getMinTempo();
			if (AppMain.bpmValue < minValue) { 
				AppMain.bpmValue = minValue;		
				tempoLabel.setText(String.valueOf(AppMain.bpmValue));
				screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
			}	
			
			// The slider may still be null when called from onCreate before it is created; later
			// calls reposition it.
			int	progress = (int)(210.0F*(AppMain.bpmValue-AppMain.getMinTempo())/AppMain.getTempoValue());
			
			if (tempoSlider!=null)
				tempoSlider.setProgress(progress);			
		
		} catch (Exception e) {
			reportError(e);
		}

    }
    
    /**
     * Shows the names of the current instrument, taal and raag, then pushes the selections to the
     * engine.
     */
    private void updateInstrumentCatRelatedUI() { 	

		try{	
			instrumentLbl.setText(AppMain.getInstrumentName(this));
			taalLbl.setText(AppMain.getTaalName(this));
			raagLbl.setText(AppMain.getRaagName(this));
			AppMain.UpdateParameters();
		}catch(Exception e){
			reportError(e);
		}
    }
    
    /**
     * The first tap only records the time. Each later tap 120..2000 ms after the previous one adds
     * its interval, and from the second interval on the tempo is 60 divided by the mean of the
     * last five. An interval outside that range clears the window.
     */
    public void tapTempoPressed(View arg0) {
    	try{
    		
		    lastEvent = screenSaverCounter;
		    if (isTapTempoOn){
		    	long now = System.currentTimeMillis();
		    	long interval = now - lastTapTempoEvent;
		    	
		    	// Both bounds are exclusive: exactly 120 or 2000 ms counts as out of range.
		    	if ((interval < maxTapTempoInterval) && (interval > minTapTempoInterval)){
			    	double intervalSeconds = interval/1000.0;
			    	
			    	tapTempoEvents.add(intervalSeconds);
			    	// Three taps, giving two intervals, are needed before the tempo changes.
			    	if (tapTempoEvents.size()> 1){
				    	if (tapTempoEvents.size()> 5) tapTempoEvents.remove(0);
				    	double sum = 0;
				    	for (Double d : tapTempoEvents) sum += d;
				    	double ave = sum / tapTempoEvents.size();
				    	// Example: intervals 0.5 and 0.5 s average 0.5, giving 120 bpm; 0.48 and
				    	// 0.52 give the same result.
				    	double bpm = 60/ave;
				    	AppMain.bpmValue = (int)bpm;
						// The tapped tempo is clamped into the instrument's range before it is
						// shown or applied.
						if (AppMain.bpmValue>AppMain.getMaxTempo())
							AppMain.bpmValue = AppMain.getMaxTempo(); 
				    		
						if (AppMain.bpmValue<AppMain.getMinTempo()) 
								AppMain.bpmValue = AppMain.getMinTempo();
			    	
						int	progress = (int)(210.0F*(AppMain.bpmValue-AppMain.getMinTempo())/AppMain.getTempoValue());
						tempoSlider.setProgress(progress);
						tempoLabel.setText(String.valueOf(AppMain.bpmValue));
						screenSaverTempoLbl.setText(String.valueOf(AppMain.bpmValue));
						AppMain.UpdateParameters();	    	
						
						
			    	}
		    		
		    	} else { 
		    		tapTempoEvents.clear();
		    	}
		    	
		    	// Updated for rejected taps too, so an out-of-range tap starts a fresh measurement
		    	// from itself.
		    	lastTapTempoEvent = now;
		    }
		    else {
		
		    	lastTapTempoEvent = System.currentTimeMillis();
				isTapTempoOn = true;
		    
		    }	
		  
		} catch(Exception e){
			reportError(e);
		}
    
    }
    

    /**
     * Lists the raags of the current taal in a popup, disabled ones greyed, and applies the chosen
     * one.
     */
    public void raagPressed(View arg0) {
    	try{
    		lastEvent = screenSaverCounter;
    		
	        PopupMenu popup = new PopupMenu(this, arg0);	
	    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	               public boolean onMenuItemClick(MenuItem item) { 
	            	    lastEvent = screenSaverCounter;
						// Menu item IDs are set to list positions below, so the item ID is the
						// raag index.
						AppMain.raagIndex = item.getItemId();				 	
						calculationForInstrumentRecord();
						updateInstrumentCatRelatedUI();
	                
	               return true;
	            }
	         });		   	
	    	
	    	LehraItem list[] = AppMain.getRaagItems(this);
	    	
			for(int i=0; i<list.length; i++) {
				MenuItem item = popup.getMenu().add(0, i, i, list[i].Name);
				item.setEnabled(list[i].Enabled);
			
			}  
	         popup.show();
    	} catch(Exception e){
    		reportError(e);
    	}
	  		    	
   }    
    
    
    
    
    /**
     * Lists the taals with their enabled state; choosing one selects the first raag of that taal,
     * then revalidates the indexes and tempo.
     */
    public void taalPressed(View arg0) {

		try{	    
			lastEvent = screenSaverCounter;
			PopupMenu popup = new PopupMenu(this, arg0);	
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				   public boolean onMenuItemClick(MenuItem item) { 
					    lastEvent = screenSaverCounter;
					    AppMain.taalIndex = item.getItemId();
					   
					    AppMain.raagIndex = AppMain.getFirstRaagIndex(UIMain.this);
					    calculationForInstrumentRecord();
					    // raagCount was just refreshed by calculationForInstrumentRecord for the
					    // new taal.
					    if (AppMain.raagIndex >= raagCount)
						    {
					    	AppMain.raagIndex = 0;
						    }							
			
					    updateInstrumentCatRelatedUI();

				   return true;
				}
			 });	
					    	
			LehraItem list[] = AppMain.getTaalItems(this); 
			
			for(int i=0; i<list.length; i++) {
				MenuItem item = popup.getMenu().add(0, i, i, list[i].Name);
				item.setEnabled(list[i].Enabled);
				Log.d("TAAL ************* ", list[i].Name + " " + list[i].Enabled);
				
			}  
			 popup.show();
		 } catch(Exception e){
			 reportError(e);
		 }
   }    
    
    
    

    /**
     * Lists every instrument; choosing one resets taal and raag to the first ones for it, clamps
     * them against the fresh counts and refreshes labels and engine.
     */
    public void instrumentPressed(View arg0) {

		try{
			lastEvent = screenSaverCounter;
	        PopupMenu popup = new PopupMenu(this, arg0);	
		   	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		               public boolean onMenuItemClick(MenuItem item) { 
		            	   lastEvent = screenSaverCounter;
		            	   AppMain.instrumentIndex = item.getItemId();
		            	   AppMain.taalIndex = AppMain.getFirstTaalIndex(UIMain.this);
		            	   AppMain.raagIndex = AppMain.getFirstRaagIndex(UIMain.this);
		            	   calculationForInstrumentRecord();
		            	   if (AppMain.taalIndex >= taalCount) 
		            		   AppMain.taalIndex = 0; 
		            	   if (AppMain.raagIndex >= raagCount) 
		            		   AppMain.raagIndex = 0; 
		   			   
		            	   updateInstrumentCatRelatedUI();   
		                   return true;
		            }
		         });		   	
		    	
		   	// Instrument item IDs are positions in instrumentRecord, which become instrumentIndex.
		   	for(int i=0; i< AppMain.instrumentRecord.size(); i++){
	    		popup.getMenu().add(0, i , i, AppMain.instrumentRecord.get(i));
	    	}
	         popup.show();
		
		} catch(Exception e){
			reportError(e);
		}
    	
    }    
    
    
    
    /**
     * Opens a popup with three pages; ID 0 opens the upgrade screen, 1 the artist screen and any
     * other ID the about screen.
     */
    public void menuPressed(View arg0){
    	try{

	    	lastEvent = screenSaverCounter;
	    	String[] pages = {"Purchase","Artist", "About"};
	    	
	        PopupMenu popup = new PopupMenu(this, arg0);
	     
	    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        
	               public boolean onMenuItemClick(MenuItem item) {
	            	   if (item.getItemId() == 0){
	            		   Intent intent = new Intent(UIMain.this, UpgradeActivity.class);
	            		   startActivity(intent);
	            		 
	            	   }else if (item.getItemId() == 1) { 
    	            		 Intent intent = new Intent(UIMain.this, ArtistActivity.class);
    	            		 startActivity(intent);
        	            	
		            	    
	            	   }  else {

	            		        Intent intent = new Intent(UIMain.this, AboutActivity.class);
	            		        startActivity(intent);
	            	   }
		              
	               return true;
	            }
	         });		    	
	    	for (int i = 0; i<pages.length;i++) popup.getMenu().add(0, i, i, pages[i]);

	         popup.show();
    	} catch(Exception e){
    		reportError(e);
    	}
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_uimain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onPause() {
    	
    	super.onPause();
    	// Stops the trial countdown while in the background; onResume rebuilds it through the
    	// trial check unless the app is marked upgraded.
    	if (timer!=null)
			 timer.cancel();
    }    
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Skipped on the resume that follows onCreate, which already ran the same check; later
        // resumes repeat it. Offline, it restarts the countdown but, unlike onCreate, doesn't
        // check the stored "Expired" flag.
        if (!onCreateCalled) {
    	SharedPreferences preferences = getPreferences(0);
		String upgraded_app_status = preferences.getString("Upgraded", null);
		
		//for not upgraded app check for in-app purchase
		if (upgraded_app_status == null) {
			if (GlobalClass.isConnectedToInternet(UIMain.this)) {
				inventoryDetails();
		    } 
			else { // Check Locally if App is expired or not ?
				
				//local check for Expired
				String upgraded_app = preferences.getString("Upgraded", null);
	    		if (upgraded_app == null)
					registerTimer();
			}
		}
        }
        // Cleared after every resume so that only the resume following creation is skipped.
        onCreateCalled = false;
    }    
    
}
