/*
 * Keeps a handle to a native audio engine, obtained from createLehraAudioEngine when the wrapper
 * is constructed, and forwards each public call to a native method along with that handle. The
 * native library is loaded once, by the static initializer, before any instance can be created.
 * The getters return whatever their native counterpart returns. destroy and finalize both call
 * destroyNativeClasses and then reset the handle to 0, so any later forwarded call passes 0 as the
 * engine handle.
 */
package au.com.evrevio.audioengine.audioenginewrapper;

public class LehraAudioEngineWrapper {
	//Wrapper Variables
	private long audioEnginePtr = 0;
	private boolean isInitialized = false;
	static {
		// Runs when the class is loaded, so the native methods are bound before the constructor
		// calls createLehraAudioEngine.
		System.loadLibrary("LehraAudioEngineAndroid");
	}
	
	public LehraAudioEngineWrapper() {
		audioEnginePtr = createLehraAudioEngine();
	}
	
	public void StartAudio() {
		StartAudioEngine(audioEnginePtr);
	}
	
	/**
	 * Nothing stops a forwarding method from being called after this; it will then pass a handle
	 * of 0.
	 */
	public void destroy() {
        destroyNativeClasses();
        audioEnginePtr = 0;
    }
	
	protected void finalize() throws Throwable {
        destroyNativeClasses();
        audioEnginePtr = 0;
    }
	public void Initialize() {
		initializeNative(audioEnginePtr);
    }
	public void AddLehraFile(final String filepath, int instrument, int taal, int raag, int[] bpms, int numOfBpm, int beats, int cycles) {
		AddLehraFileNative(audioEnginePtr, filepath, instrument, taal, raag, bpms, numOfBpm, beats, cycles);
    }
	
	public void SetLehraParams(int instrument, int taal, int raag, float tuningCoeff, int cycles, int beats, int numOfBpm, int[] bpms) {
		SetLehraParamsNative(audioEnginePtr, instrument, taal, raag, tuningCoeff, cycles, beats, numOfBpm, bpms);
    }
	
	public void AddTanpuraFile(final String filepath) {
		AddTanpuraFileNative(audioEnginePtr, filepath);
    }
	/**
	 * LehraApp fills one shared array in fixed-size blocks, passing 2048 as bufferLen and the
	 * block's offset as start.
	 */
	public void ProcessAudio(short[] buffer, int bufferLen, int start, float[] parameters) {
		ProcessAudioNative(audioEnginePtr, buffer, bufferLen, start, parameters);
    }
	public void UpdateParameters(float[] parameters) {
		UpdateParamsNative(audioEnginePtr,parameters);
    }
	public float GetAudioLevel() {
		return GetAudioLevelNative(audioEnginePtr);
	}
	
	public int GetErrorFlag() {
		return GetErrorFlagNative(audioEnginePtr);
	}
	
	public float GetBeatCounter() {
		return GetBeatCounterNative(audioEnginePtr);
	}
	
	
	public native long createLehraAudioEngine();
	public native void destroyNativeClasses();
	public native void initializeNative(long enginePtr);
	public native void AddLehraFileNative(long enginePtr, String filepath, int instrument, int taal, int raag, int[] bpms, int numOfBpm, int beats, int cycles);
	public native void SetLehraParamsNative(long enginePtr, int instrument, int taal, int raag, float tuningCoeff, int cycles, int beats, int numOfBpm, int[] bpms);
	public native void AddTanpuraFileNative(long enginePtr, final String filepath);
	public native void ProcessAudioNative(long enginePtr, short[] buffer, int bufferLen, int start, float[] parameters);
	public native void UpdateParamsNative(long enginePtr,float[] parameters);
	public native float GetAudioLevelNative(long enginePtr);
	public native int GetErrorFlagNative(long enginePtr);
	public native float GetBeatCounterNative(long enginePtr);
	public native void StartAudioEngine(long enginePtr);
	
}
