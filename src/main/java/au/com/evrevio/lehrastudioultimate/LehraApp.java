/*
 * Holds app-wide playback settings and the instrument, taal and raag hierarchy, and runs the
 * thread that pulls audio from the native engine into an AudioTrack. The selection indices pick
 * entries in nested record lists. Each getter checks bounds level by level; on a miss it shows an
 * error dialog and returns an empty default. UpdateParameters copies the playback fields into a
 * shared eight-float array, which startEngine's thread passes to Engine.ProcessAudio for every
 * block. onCreate must run first because it allocates that array, and Engine must be assigned
 * before startEngine, since the thread calls it without a null check.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.util.ArrayList;

public class LehraApp extends Application {

	// Audio Engine
	public LehraAudioEngineWrapper Engine;
	public boolean isAudioEngineInitialized = false;
	/**
	 * The audio thread reads this on every pass; setting it false, as onTerminate does, ends the
	 * loop after the current buffer has been written.
	 */
	public volatile boolean isRunning = true;

	public boolean isPlaying=false;
	public float pitchCoeff=1.0f;
	public int bpmValue=90;
	public int raagIndex = 0;
	public int taalIndex = 0;
	public int instrumentIndex = 0;
	public float lehraVolume = 0.5f;
	public float tanpuraVolume = 0.5f;
	
	public boolean studioUnlocked=false;
	public boolean proUnlocked=false;
	
	static long read_io = 0;
	static long write_io = 0;
	static int read_buf_index = 0;
	static int write_buf_index = 0;
	static int buffersAvailable = 0;
	/**
	 * A single static array shared with the audio thread; values written by UpdateParameters are
	 * seen at the next ProcessAudio call, with no locking.
	 */
	static float[] parameters;

	
	
	
	
	//Lehra Hierarchy
	public ArrayList<String> instrumentRecord = new ArrayList<String>();
	// Taal count in each instrument(Name and Enabled) = ArrayList[Instrument][Taals](LehraItem)
	public ArrayList<ArrayList<LehraItem>> taalRecord = new ArrayList<ArrayList<LehraItem>>();
	// Raag count in each Taal ( in each instrument)(Name and Enabled) = ArrayList[Instrument][Taal][Raag](LehraItem)
	public ArrayList<ArrayList<ArrayList<LehraItem>>> raagRecord = new ArrayList<ArrayList<ArrayList<LehraItem>>>();
	/**
	 * taalFirstRecord is indexed by instrument, and raagFirstRecord by instrument and then taal;
	 * they supply the values returned by getFirstTaalIndex and getFirstRaagIndex.
	 */
	public ArrayList<Integer> taalFirstRecord = new ArrayList<Integer>();
	public ArrayList<ArrayList<Integer>> raagFirstRecord = new ArrayList<ArrayList<Integer>>();
	
	/**
	 * Indexed by the getIndex layout; 360 slots cover instruments 0 to 3 with taal under 10 and
	 * raag under 9, e.g. 3, 9, 8 gives 270+81+8 = 359.
	 */
	public int[] tempoMax = new int[360];
	public int[] tempoMin = new int[360];
	 

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	 }

	 @Override
	 public void onCreate() {
		 super.onCreate();
		 parameters = new float[8];
		 final SharedPreferences sharedPref = getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
		 studioUnlocked=sharedPref.getBoolean("StudioUnlocked", false);
		 proUnlocked=sharedPref.getBoolean("ProUnlocked", false);
		 Log.d("****************** ","sharedPref.getBoolean "+sharedPref.getBoolean("ProUnlocked", false));
		 
	 }

	 @Override
	 public void onTerminate() {
	  super.onTerminate();
	  isRunning=false;
	 }

	 @Override
	 public void onLowMemory() {
	  super.onLowMemory();
	 }
	 
	 /**
	  * Flattens the three indices as instrument*90 + taal*9 + raag, e.g. 1, 2, 3 gives 90+18+3 =
	  * 111. Results are distinct only while taal stays below 10 and raag below 9.
	  */
	 public int getIndex(int instrument,int taal,int raag){
		int index=instrument*10*9+taal*9+raag;
		return(index); 
	 }
	 
	 public int getCurrentIndex(){
		int index=instrumentIndex*10*9+taalIndex*9+raagIndex;
		return(index); 
	 }
	 
	 public int getMaxTempo(){
		 return(tempoMax[getCurrentIndex()]);
	 }

	 public int getMinTempo(){
		 return(tempoMin[getCurrentIndex()]);
	 }

	 /**
	  * The width of the tempo range for the current selection, e.g. max 180 and min 60 give 120.
	  */
	 public int getTempoValue(){
		 return(getMaxTempo()-getMinTempo());
	 }
	 
	 /**
	  * Returns 0 after showing the dialog when no taal list exists for the current instrument.
	  */
	 public int updateTaalCount(Activity activity){
		 int res=0;
		 if (taalRecord.size()<=instrumentIndex) showDebugError(activity,"updateTaalCount");
		 else{
			 res=taalRecord.get(instrumentIndex).size();
		 }
		 return(res);
	 }

	 /**
	  * Checks the instrument level first and then the taal level, so get is never called with an
	  * out-of-range index; either miss returns 0.
	  */
	 public int updateRaagCount(Activity activity){
		 int res=0;
		 if (raagRecord.size()<=instrumentIndex) showDebugError(activity,"updateRaagCount1");
		 else 
			if (raagRecord.get(instrumentIndex).size()<=taalIndex) showDebugError(activity,"updateRaagCount2");
			else{
				res=raagRecord.get(instrumentIndex).get(taalIndex).size();
			}
		 return(res);
	 }

	 public String getInstrumentName(Activity activity){
		 String name="";
		 if (instrumentRecord.size()<=instrumentIndex) showDebugError(activity,"getInstrumentName");
		 else{
			 name=instrumentRecord.get(instrumentIndex);
		 }
		 return(name);
	 }

	 public String getTaalName(Activity activity){
		 String name="";
		 if (taalRecord.size()<=instrumentIndex) showDebugError(activity,"getInstrumentName1");
		 else
			if (taalRecord.get(instrumentIndex).size()<=taalIndex) showDebugError(activity,"getInstrumentName2");
			else{
			 	name=taalRecord.get(instrumentIndex).get(taalIndex).Name;
		 	}
		 return(name);
	 }
	 

	 
	 /**
	  * Checks all three levels in turn; any miss shows the dialog, with a tag naming the failed
	  * level, and returns the empty string.
	  */
	 public String getRaagName(Activity activity){
		 String name="";
		 if (raagRecord.size()<=instrumentIndex) showDebugError(activity,"getRaagName1");
		 else
			if (raagRecord.get(instrumentIndex).size()<=taalIndex) showDebugError(activity,"getRaagName2");
			else
				if (raagRecord.get(instrumentIndex).get(taalIndex).size()<=raagIndex) showDebugError(activity,"getRaagName3");
				else{
					name=raagRecord.get(instrumentIndex).get(taalIndex).get(raagIndex).Name;
				}
		 return(name);
	 }

	 /**
	  * Returns a new array holding the same LehraItem objects, so reordering it leaves the record
	  * untouched, but changing an item's fields changes the record.
	  */
	 public LehraItem[] getRaagItems(Activity activity){
		 LehraItem[] items=new LehraItem[0] ;
		 if (raagRecord.size()<=instrumentIndex) showDebugError(activity,"getRaagItems1");
		 else
			if (raagRecord.get(instrumentIndex).size()<=taalIndex) showDebugError(activity,"getRaagItems2");
			else{
				 items=raagRecord.get(instrumentIndex).get(taalIndex).toArray(new LehraItem[0]);
			}
		 return(items);
	 }

	 public LehraItem[] getTaalItems(Activity activity){
		 LehraItem[] items=new LehraItem[0] ;
		 if (taalRecord.size()<=instrumentIndex) showDebugError(activity,"getTaalItems");
		 else{
			 items=taalRecord.get(instrumentIndex).toArray(new LehraItem[0]);
		 }
		 return(items);
	 }
	 
	 public int getFirstRaagIndex(Activity activity){
		 int index=0;
		 if (raagFirstRecord.size()<=instrumentIndex) showDebugError(activity,"getFirstRaagIndex1");
		 else
			if (raagFirstRecord.get(instrumentIndex).size()<=taalIndex) showDebugError(activity,"getFirstRaagIndex2");
			else{
				 index=raagFirstRecord.get(instrumentIndex).get(taalIndex);
			}
		 return(index);
	 }

	 
	 public int getFirstTaalIndex(Activity activity){
		 int index=0;
		 if (taalFirstRecord.size()<=instrumentIndex) showDebugError(activity,"getFirstRaagIndex1");
		 else{
			 index=taalFirstRecord.get(instrumentIndex);
		 }
		 return(index);
	 }
	 /**
	  * Appends a dump of the hierarchy sizes to the message, e.g.
	  * "-Current:0,1,2;Instruments:2;Taals:3,4,;Raags:[5,6,7,][...]" followed by the first-index
	  * lists.
	  */
	 public void showDebugError(Activity activity,String message){
		 	AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
	        alertDialog.setTitle("Error");
	        StringBuilder record=new StringBuilder();
	        record.append("-Current:"+instrumentIndex+","+taalIndex+","+raagIndex+";");
	        record.append("Instruments:"+instrumentRecord.size()+";");
	        record.append("Taals:");
	        for (ArrayList<LehraItem> i : taalRecord) {
	        	record.append(i.size());
				record.append(",");
			}
	        record.append(";Raags:");
	        for (ArrayList<ArrayList<LehraItem>> k : raagRecord) {
	        	record.append("[");
	        	for (ArrayList<LehraItem> i : k) {
		        	record.append(i.size());
					record.append(",");
				}
	        	record.append("]");
	        }
	        record.append(";FirstTaals:");
	        for (Integer i : taalFirstRecord) {
	        	record.append(i);
				record.append(",");
			}
	        record.append(";FirstRaags:");
	        for (ArrayList<Integer> k : raagFirstRecord) {
	        	record.append("[");
	        	for (Integer l : k) {
		        	record.append(l);
					record.append(",");
				}
	        	record.append("]");
	        }
	        alertDialog.setMessage(message+record.toString());
	        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	                new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
	                    }
	                });
	
	        alertDialog.show();
	 }
	 /**
	  * Slot layout read by the engine: 0 play flag (1 or 0), 1 pitch, 2 bpm, 3 raag, 4 taal, 5
	  * instrument, 6 tanpura volume, 7 lehra volume.
	  */
	 public void UpdateParameters() {
		 
		 if (isPlaying) parameters[0]=1.0f;
		 else parameters[0]=0.0f;
		 parameters[1]=pitchCoeff;
		 parameters[2]=bpmValue;
		 parameters[3]=raagIndex;
		 parameters[4]=taalIndex;
		 parameters[5]=instrumentIndex;
		 parameters[6]=tanpuraVolume;
		 parameters[7]=lehraVolume;
		 Log.d("UPDATE","pitchCoeff:"+pitchCoeff);
	 }
	 
	 /**
	  * Set true right after the thread starts and cleared by the thread once its AudioTrack is
	  * released; while true, startEngine does nothing.
	  */
	 boolean isEngineStarted=false;
	 
	 public void startEngine(){
		 if (!isEngineStarted){
			isRunning=true;
		 	isPlaying=false;

			int buffsize=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.d("AUDIO","BUFFSIZE:"+buffsize);
			// Any result is at least 8192, e.g. a minimum of 4096 becomes 8192, and a larger
			// minimum is rounded up to a multiple of 2048, e.g. 9000 becomes 10240. The samples
			// array is that long.
			if (buffsize>8192){
				int mod=buffsize%2048;
				if (mod>0) buffsize=buffsize-mod+2048;
			}
			else{
				buffsize=8192;
			}
			
			
			int blockSize=2048;
			
			// e.g. a buffsize of 10240 gives 5 blocks and 8192 gives 4; the rounding above keeps
			// buffsize an exact multiple of 2048.
			int blockCount=buffsize/blockSize;
	
			final int buffsize1=buffsize;
			
			UpdateParameters();
	  	    Thread t = new Thread(){
		        public void run(){
		        	setPriority(Thread.MAX_PRIORITY);
		        	// Allocated once and refilled in place on every pass of the loop.
		        	short samples[]=new short[buffsize1];
		        	AudioTrack audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, buffsize1, AudioTrack.MODE_STREAM);
		        	
		        	audioTrack.play();
		        	
		        	while(isRunning)
		        	{
			        	// Each block is written at offset j*2048, so the whole array is filled
			        	// before it is sent to the track.
			        	for (int j=0; j<blockCount;j++){
							Engine.ProcessAudio(samples, blockSize,j*blockSize, parameters);
						}
			        	
						// In streaming mode this write blocks until the data is queued, which
						// paces the loop to the playback rate.
						audioTrack.write(samples, 0, buffsize1);
						
		    		}
					// Runs only after isRunning turns false; clearing isEngineStarted afterwards
					// lets startEngine create a new thread.
					audioTrack.stop();
					audioTrack.release();
					isEngineStarted=false;
		        }
		    };
		       
			t.start();
			isEngineStarted=true;
	     }
	 }
}
