/*
 * Captures 16 kHz mono 16-bit audio on a worker thread and runs each full block through
 * sound-event detection. init opens the AudioRecord, loads six AED models from assets and
 * allocates the buffers. run starts recording and calls readByteBlock until stop sets done or a
 * read comes back short, then releases the recorder and drops its references. readByteBlock fills
 * buf in numDivision slices, converts it to samples, scores it with AedExe and, on a hit, confirms
 * it with findStrongHarmonics. Results and RMS energy reach the listener through two Handlers, so
 * callbacks run on the thread that constructed this object.
 */
package com.sec.android.app.SoundRecognizer;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.AED;
import com.samsung.android.app.AEDWrapper;
import com.sec.android.app.bcpp.SamsungBCPPEngine;
import com.sec.android.app.bcpp.SamsungBCPPEngineWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SoundRecordTask implements Runnable

{
	public static final int BabyCrying = 0;
	public AudioRecord rec=null;
	public int block_size = 0;
	/**
	 * Written by stop from another thread and read by the recording loop; readByteBlock checks it
	 * before and after the blocking read, so a stop takes effect within one slice.
	 */
	public volatile boolean done=false;
	
	public short[] soundData = null;
	public byte[] buf = null;
	public short[] soundDataForBCPP = null;
	public String TAG = "SoundRecordTask";
	
	public boolean isMakePCM = false;
	
	//listener
	private SoundRecognizerListener m_listener = null;

	static final int SHORT_BUFFER_SIZE = 16384;
	/**
	 * One block is 32768 bytes, which is 16384 16-bit samples, or about 1.02 s at 16000 Hz.
	 */
	static final int BYTE_BUFFER_SIZE = SHORT_BUFFER_SIZE * 2;
	static final int SHORT_QUEUE_SIZE = SHORT_BUFFER_SIZE * 3;

	private int readNbytes = -1;
	public int mCommandType = 0;
	private int AUDIO_RECORD_FOR_SOUND_DETECT  = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	private int totalReadCount = 0;
	public File f = null;
	public FileOutputStream mFileOutputStream = null;
	
	public boolean isSoundDetectEnable = true;
	private AED mAEDRecognizer = null;
	private SamsungBCPPEngine mSamsungBCPPEngine = null;
	/**
	 * Slot 0 carries the command type and is what the listener receives with each result.
	 */
	public int[] resultInfo = new int[3];
	public int[] resultIntInfo = new int[3];
	/**
	 * Slot 0 tells the BCPP engine how many samples soundData holds.
	 */
	public int[] dataInfo = new int[3];

	
	private int aedflag1 = -1;
	private int aedflag2 = -1;
	private int aedflag3 = -1;
	private int aedflag4 = -1;
	private int aedflag5 = -1;
	private int aedflag6 = -1;
	
	private final String babyFileName = "Model/baby02.model";
	private final String speechFileName = "Model/speech1.model";
	private final String otherFileName = "Model/other1.model";
	private final String speechFileName2 = "Model/speech2.model";
	private final String otherFileName2 = "Model/other2.model";
	private final String otherFileName3 = "Model/other3.model";
	
	private final int AED_BABY_CRYING	= 1;
	private final int AED_SPEECH 	= 2;
	private final int AED_SPEECH2 	= 3;
	private final int AED_OTHER 	= 4;
	private final int AED_OTHER2 	= 5;
	private final int AED_OTHER3 	= 6;
	
	private Context mContext = null;
	private AssetManager mAssetManager = null;
	
	private int EnergyLevel[] = new int[1];
	private boolean isAEDFlagOn = false;
	private int aedErrorFlag[] = new int[1];
	
	private int bufferCount = 0;
	/**
	 * A block is read in 16 slices; bufferCount is the index of the next slice to fill.
	 */
	private int numDivision = 16;
	private int readLength = 0;

	SoundRecordTask(Context context,SoundRecognizerListener listener,int command)
	{
		super();

		init(BYTE_BUFFER_SIZE,context,listener,command);

	}

	/**
	 * Needs a non-null context, because the asset manager for the models comes from it. The
	 * recognizer and engine instances are fetched only if not already held.
	 */
	void init (int block_size_,Context context,SoundRecognizerListener listener,int command) 
	{
		Log.e(TAG, "init()");
		Log.e(TAG, "command : "+command);
    	
		done=false;
		block_size=block_size_;
		
		mCommandType = command;

		rec = null;
		mContext = context;
		Log.e(TAG, "isSoundDetectEnable : "+isSoundDetectEnable);
		// May be null if the recorder could not be set up; run then logs the failure and skips
		// recording.
		rec = getAudioRecord(AUDIO_RECORD_FOR_SOUND_DETECT);
    	if (rec != null) {
    		Log.e(TAG, "new AudioRecord : "+AUDIO_RECORD_FOR_SOUND_DETECT);
    	}
		if (mAEDRecognizer == null) {
			mAEDRecognizer = AEDWrapper.getInstance();
		} 
		if (mSamsungBCPPEngine == null) {
			mSamsungBCPPEngine = SamsungBCPPEngineWrapper.getInstance();
		}
		if (mAssetManager == null) {
			mAssetManager = mContext.getResources().getAssets();
		}

		Log.e(TAG, "AedInit start");
		if(mAEDRecognizer != null)
		{
			 aedflag1 = mAEDRecognizer.AedInit(mAssetManager,babyFileName, AED_BABY_CRYING);
			 aedflag2 = mAEDRecognizer.AedInit(mAssetManager,speechFileName, AED_SPEECH);
			 aedflag3 = mAEDRecognizer.AedInit(mAssetManager,speechFileName2, AED_SPEECH2);
			 aedflag4 = mAEDRecognizer.AedInit(mAssetManager,otherFileName, AED_OTHER);
			 aedflag5 = mAEDRecognizer.AedInit(mAssetManager,otherFileName2, AED_OTHER2);
			 aedflag6 = mAEDRecognizer.AedInit(mAssetManager,otherFileName3, AED_OTHER3);
		}
		Log.e(TAG, "AedInit FLAG 1 : "+ aedflag1);
		Log.e(TAG, "AedInit FLAG 2 : "+ aedflag2);
		Log.e(TAG, "AedInit FLAG 3 : "+ aedflag3);
		Log.e(TAG, "AedInit FLAG 4 : "+ aedflag4);
		Log.e(TAG, "AedInit FLAG 5 : "+ aedflag5);
		Log.e(TAG, "AedInit FLAG 6 : "+ aedflag6);
		Log.e(TAG, "AedInit end");

		m_listener = listener;
		
		totalReadCount = 0;
		
		
		if(isMakePCM)
		{
			f = new File("/mnt/sdcard", "testPCM.pcm");
			try{
				mFileOutputStream = new FileOutputStream(f,true);
			} catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		buf = new byte[BYTE_BUFFER_SIZE];
		soundData = new short[SHORT_BUFFER_SIZE];
		soundDataForBCPP = new short[SHORT_QUEUE_SIZE];
		dataInfo[0] = SHORT_BUFFER_SIZE;
		dataInfo[1] = 0;
		dataInfo[2] = 0;
		
		resultInfo[0] = command;
		resultInfo[1] = 0;
		resultInfo[2] = 0;
		
		// 32768 / 16 = 2048 bytes per read call.
		readLength = BYTE_BUFFER_SIZE / numDivision;
		bufferCount = 0;

	} //init ends

	
	public void stop() 
	{
		Log.e(TAG, "SoundRecordTask : stop start");
		done=true;
		Log.e(TAG, "SoundRecordTask : stop end");
	}

	/**
	 * Nulls rec after release, so a second call does nothing.
	 */
	public void stopSoundDetectAudioRecord()
	{
		Log.e(TAG, "stopSoundDetectAudioRecord start");
		if(rec!=null)
		{
			Log.e(TAG, "Call rec.stop start");
			rec.stop();
			Log.e(TAG, "Call rec.stop end");
			Log.e(TAG, "Call rec.release start");
			rec.release();
			Log.e(TAG, "Call rec.release end");
			rec = null;
			Log.e(TAG, "rec = null");
		}
		Log.e(TAG, "stopSoundDetectAudioRecord end");
	}
	
	@Override
	public void run()
	{
		Log.e(TAG, "run start");
		if(rec!=null)
		{
			Log.e(TAG, "Call rec.startRecording start");
			rec.startRecording();
			Log.e(TAG, "Call startRecording end");
			// Exits when stop is requested or readByteBlock returns -1 or 0. Cleanup always
			// follows and nulls the recognizer, so init must run again before the task can be
			// reused.
			while (!done) {
				int x=readByteBlock();
				if (done) break;
				if (x<=0) break;
			}
		}else
		{
			Log.e(TAG, "SoundDetect fail to start");
		}
		stopSoundDetectAudioRecord();
		mAEDRecognizer = null;
		Log.e(TAG, "mAEDRecognizer = null");
		m_listener = null;
		Log.e(TAG, "m_listener = null");
		mContext = null;
		Log.e(TAG, "mContext = null");
		mAssetManager = null;
		Log.e(TAG, "mAssetManager = null");
		Log.e(TAG, "run end");
    }
	
	/* Reads one slice of the block into buf; once all numDivision slices
	 * are filled, the whole block is run through detection.
	 */
	int readByteBlock()
	{
		if (done){
			Log.e(TAG, "readByteBlock return -1 : Section1");
			return readNbytes = -1;
		}

		// Each read lands at its slice offset; for example, slice 3 fills bytes 6144 to 8191 of
		// buf.
		if(rec!=null && !done)
			readNbytes = rec.read (buf, bufferCount*readLength,readLength);

		if (done) {
			Log.e(TAG, "readByteBlock return -1 : Section2");
			return readNbytes = -1;	
		}
		// A short read or a negative error code ends the loop. bufferCount is not advanced, so the
		// partial block is never analysed.
		if (readNbytes < readLength)
		{
			Log.e(TAG, "AudioRecord Read problem : nbytes = " + readNbytes+" command = "+mCommandType);
			return readNbytes=-1;
		}
		
		bufferCount ++;
		if (bufferCount == numDivision)
			Log.e(TAG, "nbytes = " + readNbytes*bufferCount+" command = "+mCommandType);
	
		++totalReadCount;
		if (bufferCount == numDivision)
		{
			bufferCount = 0;
			// Pairs bytes i and i+1 into sample i/2, turning 32768 bytes into 16384 samples.
			for(int i=0; i<BYTE_BUFFER_SIZE; i+=2)
			{
				soundData[i/2] = twoBytesToShort(buf[i], buf[i+1]);
			}
			if (done) {
				Log.e(TAG, "readByteBlock return -1 : Section3");
				return readNbytes = -1;	
			}
			if (readNbytes > 0)
			{
				if(isMakePCM)
				{
					try {
						mFileOutputStream.write(buf);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}


				Log.e(TAG, "Start AedExe");
				// Scores the whole block with model id AED_OTHER3. The energy and error values are
				// passed as one-element arrays the engine can write into.
				int result = mAEDRecognizer.AedExe(soundData,AED_OTHER3,EnergyLevel,aedErrorFlag);
				Log.e(TAG, "End AedExe");

				// RMS is computed and posted for every full block, whatever the detection result.
				int valueRMS = mSamsungBCPPEngine.computeRMSEnergy(soundData, dataInfo);
				rmsSendHandlerMessage( valueRMS );
				resultInfo[0] = mCommandType;
				Log.e(TAG, "aedResult : " + result);
				Log.e(TAG, "rmsResult : " + valueRMS);
				

				// A detection of 1 stands only if the harmonics check also returns 1; otherwise it
				// is cleared to 0.
				if(result == 1)
				{
					Log.e(TAG, "Start findStrongHarmonics");
					int resultBCPP = mSamsungBCPPEngine.findStrongHarmonics(soundData, dataInfo);
					Log.e(TAG, "End findStrongHarmonics bcppResult : " + resultBCPP);
					if( resultBCPP != 1 )
					{
						result = 0;
					}
				}



				// The listener only ever receives 1 or 0, never any other value AedExe returned.
				if(result == 1)
				{
					SendHandlerMessage(result,resultInfo);
				}else
				{
					SendHandlerMessage(0,resultInfo);
				}
			}
		}
		return readNbytes;
	}




	// Combines two little-endian bytes into a 16-bit sample.
	public static short twoBytesToShort(byte value1, byte value2) {
	    return (short)((value1 & 0xFF) | (value2 << 8));
	}
	

	   
	 /**
	  * Bound to the looper of the thread that built the task. The listener gets the resultInfo
	  * field rather than the array unpacked from the bundle, and callbacks are skipped once run
	  * has cleared m_listener.
	  */
	 public Handler handler = new Handler ()
	      {
	          @Override
	          public void handleMessage (Message msg)
	          {
	        	  Log.e(TAG, "handleMessage");
	        	  int result = msg.getData().getInt("recognition_result");
	        	  resultIntInfo= msg.getData().getIntArray("result_intInfo");
	        	  if(m_listener != null)
	        		  m_listener.onResults(result, resultInfo);
	          }
	      };
	    
	    /**
	     * Packs the result and info array under the keys that handler reads back.
	     */
	    public void SendHandlerMessage(int result,int[] resultIntInfo)
	    {
	    	Message msg = handler.obtainMessage();
	    	Bundle b = new Bundle();
	        b.putInt( "recognition_result", result);
	        b.putIntArray("result_intInfo", resultIntInfo);
	        msg.setData(b);
	        handler.sendMessage(msg);
	    }

	    /**
	     * Delivers RMS values on the same thread as the recognition results. Messages arriving
	     * after cleanup are dropped because m_listener is null by then.
	     */
	    public Handler rmshandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				int rms_value = msg.getData().getInt("rms_value");

				if(m_listener != null)
					m_listener.onRMSValue( rms_value );
			}
		};

		/**
		 * Called once per full block from the recording thread.
		 */
		public void rmsSendHandlerMessage(int rms_value)
		{
			Message msg = rmshandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("rms_value", rms_value);
			msg.setData( b );
			rmshandler.sendMessage(msg);
		}

    /**
     * Returns true for any existing path, whether it is a file or a directory.
     */
    public boolean isExistFile( String mFilePath) {
		File mFile = new File(mFilePath);
		return mFile.exists();
	}
    
    /**
     * Asks for a 163840-byte buffer, which is five blocks. If the recorder fails to initialise or
     * the arguments are rejected, it is released and null is returned.
     */
    private AudioRecord getAudioRecord(int source) {
        AudioRecord retAudioRecord = null;
    	Log.e(TAG, "getAudioRecord");

        try {
        	retAudioRecord = new AudioRecord(source, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BYTE_BUFFER_SIZE*5);
            if (retAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            	Log.e(TAG, "getAudioRecord for " + source + "=false, got !initialized");
                if (retAudioRecord != null) {
                    retAudioRecord.release();
                }
                return null;
            } else {
            	Log.e(TAG, "got AudioRecord using source=" + source + ", also 16000 16 2 163840");
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getAudioRecord for " + source + "=false, IllegalArgumentException");
            Log.e(TAG, "got IllegalArgumentException using source=" + source + ", also 16000 16 2 163840");
            if (retAudioRecord != null) {
                retAudioRecord.release();
            }
            return null;
        }
    	Log.e(TAG, "getAudioRecord for " + source + "=true");
    	return retAudioRecord;
    }
}
