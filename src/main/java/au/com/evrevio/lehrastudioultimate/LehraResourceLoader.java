/*
 * Prepares the app's audio data on a background thread and reports progress through volatile
 * fields that are polled from elsewhere. start runs LoadThread, which first tries
 * loadResourceFiles against .wav files already in the app's private files folder. If that fails,
 * it copies the tanpura asset, decodes each .aac asset into a .wav there through convertFilesToWav
 * and convertAacToWav, and retries, up to two rounds. loadResourceFiles parses a plist catalogue
 * of instruments, taals and raags, fills the record lists and tempo arrays on the LehraApp
 * application object and, when enabled, registers each file with the audio engine. progressValue
 * is shared by these steps: conversion adds up to 50, and loading adds shares of what is left
 * below 100.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * Loads the audio resources on a background thread and exposes progress through volatile public
 * fields that the UI thread polls.
 */
public class LehraResourceLoader {
	
	/**
	 * Set true only by loadResourceFiles after a pass with no missing file and no exception;
	 * LoadThread's retry loop stops on it.
	 */
	public volatile boolean areResourcesLoaded = false;
	/**
	 * Percent from 0 to 100, written only by the loading thread; each step adds its share and
	 * copies the total into loadTask.update.
	 */
	public volatile float progressValue = 0.0f;
	/**
	 * One runnable shared by start and the status getters below, so every started thread writes
	 * the same flags.
	 */
	LoadThread loadTask = new LoadThread();
	
	private int numOfFilesDebug = 0;
	private int fileCounterDebug = 0;
	
	/**
	 * .wav paths the last loadResourceFiles call expected but did not find; cleared at the start
	 * of each call.
	 */
	public ArrayList<String> missingFiles = new ArrayList<String>();
	
	private Activity activity;
	
	public LehraResourceLoader(Activity context) {
		super();
		activity = context;
	}
	
	public void start() {
		Thread thread = new Thread(loadTask);
		thread.start();
	}
	
	/**
	 * Re-parses the catalogue with enableOutput false, refreshing the app's records and
	 * missingFiles without touching the engine.
	 */
	public void reloadResources() {
		Thread thread = new Thread(new LoadResources());
		thread.start();
	}
	
	
	/**
	 * Walks the top level of the assets and decodes each .aac that has no matching .wav in the
	 * files folder. Every asset name, decoded or not, advances progress by 50/count, so four
	 * assets add 12.5 each. Returns false only if listing or opening an asset throws IOException.
	 */
	private boolean convertFilesToWav(AssetManager assetManager) {

		
		File folder = activity.getApplicationContext().getFileStreamPath("");

		boolean retVal = false;

		String[] files = null;
		try {
			files = assetManager.list("");
			
			float progressIncrease = 50.0f/files.length;
			float timeEstimate = 0.0f;
			float timeEstimateCounter = 0;
			float counterMax = 0;
			
			for (int c=0; c<files.length; c++) {
				
				// Names with no dot after the first character are not converted but still count
				// toward progress.
				if (files[c].lastIndexOf('.') > 0) {
					// Keeps the base name and swaps the extension, so drum.aac becomes drum.wav in
					// the files folder.
					String filename = folder.getPath() + "/" + files[c].substring(0, files[c].lastIndexOf('.')) + ".wav";
					
					boolean cont = true;
					
					File tempFile = new File(filename);
					
					if (files[c].endsWith(".aac")) {
						
						// An existing .wav is kept; a decode writes it only once it completes.
						if (tempFile.exists()) {
							cont = false;
						}
						
						if (cont) {
							AssetFileDescriptor assetFile = assetManager.openFd(files[c]);
							long startTime = System.currentTimeMillis();
							convertAacToWav(assetFile, filename);
							assetFile.close();
							long endTime = System.currentTimeMillis();
							float duration = (endTime - startTime);
							
							timeEstimate+= duration/1000.0f;
							timeEstimateCounter++;
							
						}
						
					}
					

				}

				progressValue += progressIncrease;
				
				// Before any decode has been timed, each remaining asset is assumed to take 10
				// seconds.
				float timeLeft = 10.0f;
				
				if (timeEstimateCounter > 0) {
					timeLeft = timeEstimate/timeEstimateCounter;
				}
				
				// counterMax counts assets already finished, so with 10 assets the first pass
				// multiplies the mean decode time by 9, the assets still to come.
				timeLeft *= (files.length - counterMax - 1);
				
				loadTask.update(progressValue, timeLeft);
				
				counterMax++;
			}
			retVal = true;
		} catch (IOException e) {
			retVal = false;
		}

		return retVal;
		
	}
	
	/**
	 * Decodes track 0 of the asset and writes the raw decoder output bytes to the file with no WAV
	 * header. The bytes go to filename.part, which is renamed to filename once complete, so an
	 * IOException, which is swallowed, leaves no file under filename.
	 */
	private void convertAacToWav(AssetFileDescriptor assetFile, String filename)  {

		// Declared outside the try so that finally can release whatever was created before an
		// exception.
		OutputStream os = null;
		MediaExtractor extractor = null;
		MediaCodec decoder = null;
		try {
		
			os = new FileOutputStream( filename + ".part" ); 

			extractor = new MediaExtractor();
		   
			extractor.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());

		   
			// Only track 0 is decoded; its format selects the decoder by MIME type and configures
			// it.
			final MediaFormat inputFormat = extractor.getTrackFormat(0);
		   
			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
		
		
			decoder.configure(inputFormat, null, null, 0);
		
			decoder.start();
		
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
		
			inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		
			extractor.selectTrack(0);
		
			// Both dequeue calls wait at most 10 ms, so the loop keeps alternating between feeding
			// and draining instead of blocking on either side.
			final long kTimeOutUs = 10000;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean sawInputEOS = false;
			boolean sawOutputEOS = false;
		
			int counter = 0;
		
			// Each pass pushes at most one compressed sample and pulls at most one decoded buffer,
			// until the decoder flags end of stream on its output.
			while(!sawOutputEOS)
			{
				counter++;
		
				if (!sawInputEOS)
				{
		
					int inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);
					
					if (inputBufIndex >= 0) 
					{
		
						ByteBuffer dstBuf = inputBuffers[inputBufIndex];
		
							int sampleSize =
							extractor.readSampleData(dstBuf, 0);
						long presentationTimeUs = 0;
		
						// A negative size means the input is exhausted; an empty buffer is then
						// queued with the end-of-stream flag so the decoder flushes its last
						// output.
						if (sampleSize < 0) {
							sawInputEOS = true;
							sampleSize = 0;
						} else {
		
							presentationTimeUs = extractor.getSampleTime();
		
						}
		
					  decoder.queueInputBuffer(inputBufIndex, 0, sampleSize,
											   presentationTimeUs,
										sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
		
						// Advance only after a real sample; at end of stream there is nothing more
						// to read.
						if (!sawInputEOS) {
							extractor.advance();
						}
		
					}
					else
					{
						Log.e("AacDecoder", "inputBufIndex " +inputBufIndex);
					}
				} 
		
				// Non-negative results are buffer indices; negative ones are status codes handled
				// below, and a timeout falls through to the last else.
				int res = decoder.dequeueOutputBuffer(info, kTimeOutUs);
		
					if (res >= 0)
					{
							Log.i("AacDecoder", "decoding: deqOutputBuffer >=0, counter=" + counter);
							if (info.size > 0)
							{
							}

							
					ByteBuffer buf = outputBuffers[res];
		
							// Copies info.size bytes from the buffer; a zero-size buffer writes
							// nothing.
							final byte[] chunk = new byte[info.size];
					buf.get(chunk); 
					buf.clear();
					
					if(chunk.length > 0)
					{
								os.write(chunk);
							}
	
					// The buffer must go back to the codec, or its output buffers run out; false
					// means it is not rendered to a surface.
					decoder.releaseOutputBuffer(res, false);
	
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						Log.i("AacDecoder", "saw output EOS.");
						sawOutputEOS = true;
					}
		
				}
				else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
						// The cached array is stale after this status, so it is fetched again
						// before the next index is used.
						outputBuffers = decoder.getOutputBuffers();
						Log.i("AacDecoder", "output buffers have changed.");
				}
				else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					MediaFormat oformat = decoder.getOutputFormat();
						Log.i("AacDecoder", "output format has changed to " + oformat);
				}
				else
				{
						Log.i("AacDecoder", "dequeueOutputBuffer returned " + res);
				}
		
			}
		
				// The stream is closed before the rename so that all bytes are on disk once the
				// .wav name appears, because convertFilesToWav treats an existing .wav as done.
				os.flush();
				os.close();
				new File(filename + ".part").renameTo(new File(filename));
		
			decoder.stop();

			
		} catch (IOException e) {

		} finally {
			// Runs on success and on failure alike; a second close of an already closed
			// FileOutputStream has no effect.
			if (decoder != null) decoder.release();
			if (extractor != null) extractor.release();
			try {
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
		
	}
	
	

	/**
	 * Checks that the matching .wav exists for every raag of every taal and instrument in the
	 * catalogue, records names, visibility and tempo ranges on LehraApp, and passes each file to
	 * the engine when enableOutput is true. Returns false at once if the tanpura .wav is missing;
	 * returns false after the full pass if any raag file is missing or anything throws.
	 */
	public boolean loadResourceFiles(boolean enableOutput) {
		
		missingFiles.clear();
		boolean retVal = true;

		File folder = activity.getApplicationContext().getFileStreamPath("");
		
		LehraApp AppMain = (LehraApp) activity.getApplication();
		
		
		String path = folder.getPath() + "/";
		
		String tanpuraFile = "tanpura_06_01.wav";

		
		Log.d("Files", "Tanpura: " + path + tanpuraFile);
		
		File rFile = new File(path + tanpuraFile);
		if (!rFile.exists()) {
			return false;
		}
		
		if (enableOutput) {
			AppMain.Engine.AddTanpuraFile(path + tanpuraFile);
		}
		
		try {
			
			StringBuffer fileData = new StringBuffer(1024);

			String line;

			AssetManager assetManager = activity.getResources().getAssets();

			// The default is data_pro.plist, data.plist is used when studio is unlocked, and pro
			// wins when both flags are set.
			String filename = "data_pro.plist";

			if (AppMain.studioUnlocked)
				filename = "data.plist";

			if (AppMain.proUnlocked)
				filename = "data_pro.plist";

			InputStream xmlInput = assetManager.open(filename);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(xmlInput));

			// Lines are joined without their line breaks before parsing.
			while ((line = reader.readLine()) != null)
				fileData.append(line);

			reader.close();

			HashMap<String, HashMap> map = (HashMap<String, HashMap>) Plist
					.objectFromXml(fileData.toString());

			// The first pass counts raags so that each file found adds an equal share of the
			// remaining progress: 40 points left over 20 raags gives 2 each.
			int numOfFiles = 0;

			// just get total number of files for progress

			for (Map.Entry<String, HashMap> instrumentRecord : map.entrySet()) {

				HashMap<String, HashMap> taals = instrumentRecord
						.getValue();
				taals = (HashMap<String, HashMap>) taals.get("Taals");

				for (Map.Entry<String, HashMap> taalRecord : taals.entrySet()) {

					HashMap<String, HashMap> taal = taalRecord.getValue();
					taal = (HashMap<String, HashMap>) taal.get("Raags");
					
					numOfFiles += taal.size();
				}

			}
			
			
			numOfFilesDebug = numOfFiles;
			
			
			
			int instrumentCounter = 0;
			int taalCounter = 0;
			int raagCounter = 0;
			float progressIncrease = (100.0f - progressValue)/numOfFiles;
			
			fileCounterDebug = 0;
			
			// Never set true, so the record lists are always rebuilt after the clears below.
			boolean firstTime = false;
			
			// Cleared first so that a reload replaces the lists instead of appending a second
			// copy.
			AppMain.instrumentRecord.clear();
			AppMain.taalRecord.clear();
			AppMain.raagFirstRecord.clear();
			AppMain.taalFirstRecord.clear();
			AppMain.raagRecord.clear();
				
			instrumentCounter = 0;
			for (Map.Entry<String, HashMap> instrumentRecord : map.entrySet()) {

				String instrumentName = instrumentRecord.getKey();

				HashMap<String, Object> instrumentData = instrumentRecord
						.getValue();

				// TuningCoeff is stored as a string; a missing key makes parseFloat throw, which
				// fails the whole load through the catch below.
				float tuningCoeff = Float.parseFloat((String) instrumentData.get("TuningCoeff"));

				HashMap<String, HashMap> taals = (HashMap<String, HashMap>) instrumentData.get("Taals");

				
				taalCounter = 0;
				
				if (firstTime == false) {
					AppMain.instrumentRecord.add(instrumentName);
				}
				
				
				ArrayList<ArrayList<LehraItem>> raagsA = new ArrayList<ArrayList<LehraItem>>();
				ArrayList<LehraItem> taalsA = new ArrayList<LehraItem>();
				
				ArrayList<Integer> firstRaagsA = new ArrayList<Integer>();
				int firstRaag = -1;
				int firstTaal = -1;
				
				for (Map.Entry<String, HashMap> taalRecord : taals.entrySet()) {

					String taalName = taalRecord.getKey();
					
					HashMap<String, Object> taal = taalRecord.getValue();
					
					// Hidden is optional; an absent value means visible.
					Boolean hiddenTaal = (Boolean)taal.get("Hidden");

					boolean taalVisible = true;
					
					
					if (hiddenTaal != null) {
						taalVisible = (hiddenTaal == false);
					}
					
					
					// Holds the index of the first visible taal, or stays -1 if every taal is
					// hidden; raags follow the same rule within each taal.
					if (taalVisible == true && firstTaal < 0) firstTaal = taalCounter;
					
					taalsA.add(new LehraItem(taalName, taalVisible));
					
					Integer beats = (Integer)taal.get("Beats");
					Integer minTempoCycle = (Integer)taal.get("MinTempo");
					Integer maxTempoCycle = (Integer)taal.get("MaxTempo");
					Integer cycles = (Integer)taal.get("Cycles");
					ArrayList<String> tempoCycle = (ArrayList)taal.get("Tempos");
					
					// Cycles defaults to 1 when the taal omits it.
					if (cycles == null) {
						cycles = 1;
					}
					
					HashMap<String, HashMap> raags = (HashMap<String, HashMap>)taal.get("Raags");
					
					ArrayList<LehraItem> taalRaags = new ArrayList<LehraItem>();
					firstRaag = -1;
					raagCounter = 0;
					
					for (Map.Entry<String, HashMap> raagRecord : raags.entrySet()) {

						String raagName = raagRecord.getKey();
						
						HashMap<String, Object> raag = raagRecord.getValue();

						Boolean hiddenRaag = (Boolean)raag.get("Hidden");

						boolean raagVisible = true;
						
						if (hiddenRaag != null) {
							raagVisible = (hiddenRaag == false);
						}
						
						
						if (raagVisible == true && firstRaag < 0) firstRaag = raagCounter;
						
						
						taalRaags.add(new LehraItem(raagName, raagVisible));
						
						String fileName = (String) raag.get("FileName");
						
						Integer minTempo = (Integer)raag.get("MinTempo");
						Integer maxTempo = (Integer)raag.get("MaxTempo");
						ArrayList<String> tempo = (ArrayList)raag.get("Tempos");
													
						Log.d("PLIST", "Taal: " + instrumentName + "_" + taalName + "_" + raagName);
						
						// A raag without its own tempo range or Tempos list inherits the taal's
						// values.
						if (minTempo == null) {
							minTempo = minTempoCycle;
						}
						
						if (maxTempo == null) {
							maxTempo = maxTempoCycle;
						}
						
						// Flat arrays indexed through getIndex on the three counters; the counters
						// follow HashMap iteration order, which is also the order of the record
						// lists built here.
						AppMain.tempoMax[AppMain.getIndex(instrumentCounter, taalCounter, raagCounter)] = maxTempo;
						AppMain.tempoMin[AppMain.getIndex(instrumentCounter, taalCounter, raagCounter)] = minTempo;
						
						if (tempo == null) {
							tempo = tempoCycle;
						}
						Object[] tempoArr = tempo.toArray();
						
						int[] tempoInt = new int[tempoArr.length];
						
						for (int c=0; c<tempoArr.length; c++) {
							// Tempos are strings in the plist; a non-numeric entry throws and
							// fails the load.
							int tempoElement = Integer.parseInt((String)tempoArr[c]);
							tempoInt[c] = tempoElement;
							Log.d("PLIST", "Taal: " + instrumentName + "_" + taalName + "_" + raagName + "_" + tempoElement);
						}
						
						
						// Drops the last seven characters of FileName and appends .wav; a name
						// shorter than seven characters throws.
						String wavPath = path + fileName.substring(0,fileName.length()-7) + ".wav";
						
						File file = new File(wavPath);
						// A missing file does not stop the pass: it is listed, the engine still
						// gets the path, and the call returns false at the end.
						if (!file.exists()) {
							retVal = false;
							missingFiles.add(wavPath);
						} else {

							progressValue += progressIncrease;
							loadTask.update(progressValue, 0.0f);
						}
						
						if (enableOutput) {
							AppMain.Engine.AddLehraFile(wavPath, instrumentCounter, taalCounter, raagCounter, tempoInt, tempoInt.length, beats, cycles);
							AppMain.Engine.SetLehraParams(instrumentCounter, taalCounter, raagCounter, tuningCoeff, cycles, beats, tempoInt.length, tempoInt);
						}
						
						fileCounterDebug++;
						raagCounter++;
					}
					
					raagsA.add(taalRaags);
					firstRaagsA.add(firstRaag);
					
					taalCounter++;
					
				}
				
				if (firstTime == false) {
					AppMain.taalRecord.add(taalsA);
					AppMain.raagRecord.add(raagsA);
					
					AppMain.taalFirstRecord.add(firstTaal);
					AppMain.raagFirstRecord.add(firstRaagsA);
				}
				
				instrumentCounter++;
			}
			
			
		} catch (Exception e) {

			e.printStackTrace();
			retVal = false;
		}
		
		if (retVal == false) { return retVal; }
		
		areResourcesLoaded = true;
		
		return retVal;
	}
	

	/**
	 * Runs loadResourceFiles without engine registration; reloadResources starts it.
	 */
	public class LoadResources implements Runnable {

		@Override
		public void run() {
			loadResourceFiles(false);
			
		}
		
	}
	
	
	/**
	 * Runs the startup sequence: create a new engine, try loading, run up to two copy, decode and
	 * load rounds while loading fails, then initialize and start the engine whatever the outcome.
	 */
	public class LoadThread implements Runnable {

		public volatile boolean isRunning = false;
		public volatile boolean isCompleted = false;
		public volatile double progress = 0.0;
		public volatile double timeEstimate = 0.0;
		public boolean isErrorShown = false;
		
		/**
		 * Stores the latest progress percent and the remaining-seconds estimate for the getters.
		 */
		public void update(double progress, double timeEstimate) {
			this.progress = progress;
			this.timeEstimate = timeEstimate;
			
		}
		
		@Override
		public void run() {
			isRunning = true;

	    	File folder = activity.getApplicationContext().getFileStreamPath("");

	    	LehraApp AppMain = (LehraApp) activity.getApplication();

			
			isCompleted = false;
			// A fresh engine is created on each run, before any file is registered with it.
			AppMain.Engine = new LehraAudioEngineWrapper();
			
			progressValue = 0.0f;
			
			loadResourceFiles(true);

			int counter = 0;
			// After two rounds the engine starts even if files are still missing; missingFiles
			// lists them.
			while (areResourcesLoaded == false && counter < 2) {

				// Reset so that a rebuild's progress climbs from 0 again, to 50 through conversion
				// and then toward 100 through loading.
				progressValue = 0.0f;
				Resources resources = activity.getResources();
				AssetManager assetManager = resources.getAssets();

				copyAsset(assetManager, "tanpura_06_01.wav", folder.getPath()
						+ "/tanpura_06_01.wav");

				convertFilesToWav(assetManager);
				loadResourceFiles(true);

				counter++;
			}
			
			AppMain.Engine.Initialize();
			AppMain.startEngine();
			
			isCompleted = true;
			isRunning = false;
			
			
		}
		
	}
	
	

	/**
	 * These getters return false or 0 when loadTask is null.
	 */
	public boolean isRunning() {
		if (loadTask == null) {
			return false;
		}
		return loadTask.isRunning;
	}
	
	public boolean isCompleted() {
		if (loadTask == null) {
			return false;
		}
		return loadTask.isCompleted;
	}
	
	public boolean isErrorShown() {
		if (loadTask == null) {
			return false;
		}
		return loadTask.isErrorShown;
	}
	
	public double progress() {
		if (loadTask == null) {
			return 0.0;
		}
		return loadTask.progress;
	}
	
	public double timeEstimate() {
		if (loadTask == null) {
			return 0.0;
		}
		return loadTask.timeEstimate;
	}
	
	/**
	 * Overwrites toPath with the asset's bytes; returns false if anything throws, after printing
	 * the stack trace.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
	    InputStream in = null;
	    OutputStream out = null;
	    boolean retVal = false;
	        try {
	            in = assetManager.open(fromAssetPath);
	            new File(toPath).createNewFile();
	            out = new FileOutputStream(toPath);
	            copyFile(in, out);
	            in.close();
	            in = null;
	            out.flush();
	            out.close();
	            out = null;
	            retVal = true;
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	    return retVal;
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    // Copies in 1 KB chunks until read returns -1; neither stream is closed here.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	

}
