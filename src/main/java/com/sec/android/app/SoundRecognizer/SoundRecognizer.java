/*
 * Controls a background sound-recording task run on its own thread, reporting STATE_READY or
 * STATE_RUNNING. startSoundDetect does not start at once: it posts a message on a lazily created
 * Handler, and about 700 ms later delayedStartSoundDetect builds a SoundRecordTask from the stored
 * context and listener and runs it on a new thread unless a task already exists. stopSoundDetect
 * drops pending starts, stops the task and waits up to 700 ms for its thread;
 * destroySoundRecognizer also clears the listener and context. startSoundDetect and
 * stopSoundDetect do nothing while isEnableSoundDetect is false.
 */
package com.sec.android.app.SoundRecognizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class SoundRecognizer {

    // Module Status
    public static final int STATE_READY           = 0;
    public static final int STATE_RUNNING         = 1;

    private SoundRecordTask audio = null;
    private Thread audio_thread = null;
    private SoundRecognizerListener mListener = null;

    private int mState = STATE_READY;
    /**
     * Public flag; when false, startSoundDetect and stopSoundDetect return without effect,
     * including on a task that is already running.
     */
    public boolean isEnableSoundDetect=true;

    // Tag for Log
    private String TAG = "SoundRecognizer";

    private Handler handler = null;
    private Context mContext = null;
    /**
     * Set at construction; delayedStartSoundDetect uses the commandType carried by the message
     * instead.
     */
    public int mCommandType = 0;

	/*
     * Constructor of SoundRecognizer.
     *
     */
    public SoundRecognizer (Context context, SoundRecognizerListener listener, int commandtype) {
        Log.e(TAG, "make new SoundRecognizer");
        mContext = context;
        mListener = listener;
        mCommandType = commandtype;
        Log.e(TAG, "Commandtype : " + mCommandType);
    }

    public void setListener(SoundRecognizerListener listener){
        Log.e(TAG, "setListener");
        mListener = listener;
    }

    public void setContext(Context context){
        Log.e(TAG, "setContext");
        mContext = context;
    }

    /*
     * getState : get State
     *
     * @param null
     * @return int
     */
    public int getState() {
        return mState;
    }

    public int getCommandtype () {
        return mCommandType;
    }

    public boolean getIsEnableSoundDetect () {
        return isEnableSoundDetect;
    }

    /**
     * The type travels in the message bundle under "commandType"; the message keeps the default
     * what value 0, which stopSoundDetect relies on to remove pending starts. Nothing is sent
     * before startSoundDetect has created the handler.
     */
    public void SendHandlerMessage (int type) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("commandType", type);
            msg.setData(b);
            handler.sendMessageDelayed(msg, 700);
        }
    }

    /*
     * startSoundDetect : start Recognition after a delay
     *
     * @param commandType
     * @return void
     */
    public void startSoundDetect(int commandType){
        Log.e(TAG, "startSoundDetect");
        Log.e(TAG, "commandType : " + commandType);
        if (isEnableSoundDetect) {
        	if (handler == null) {
        		// The no-argument Handler binds to the calling thread's Looper, so
        		// startSoundDetect must run on a Looper thread, and the delayed start runs on that
        		// same thread.
        		handler = new Handler() {
                    @Override
                    public void handleMessage (Message msg) {
                        int result = msg.getData().getInt("commandType");
                        delayedStartSoundDetect(result);
                    }
                };
                Log.e(TAG, "handler create");
        	}
            SendHandlerMessage (commandType);
        }
    }

    public void delayedStartSoundDetect(int commandType){
    	Log.e(TAG, "delayedStartSoundDetect");
    	// Locking on this object keeps a delayed start and stopSoundDetect from changing audio and
    	// audio_thread at the same time.
    	synchronized(this) {
	        // A start request while a task exists is ignored, so duplicate requests never create a
	        // second recorder.
	        if (audio != null){
	            Log.e(TAG, "SoundDetect is running. So Do nothing");
	        } else {
	            audio = new SoundRecordTask(mContext, mListener, commandType);

	            // A task whose rec field is null is stopped and discarded, and mState keeps its
	            // previous value.
	            if( audio == null || audio.rec == null){
	                Log.e(TAG, "fail to running SoundDetect");
	                if (audio != null)
	                    audio.stop();
	                if (audio_thread != null)
	                    Log.e(TAG, "why running empty audio_thread");
	                audio = null;
	            } else {
	                audio_thread = new Thread(audio);
	                audio_thread.start();
	                mState = STATE_RUNNING;
	            }
	        }
    	}
    }

    /*
     * stopSoundDetect : stop Recognition
     *
     * @param null
     * @return void
     */
    public void stopSoundDetect(){
        Log.e(TAG, "stopSoundDetect Start");
        synchronized(this) {
        if (isEnableSoundDetect){
        	if (handler != null) {
        		// Pending delayed starts carry what 0, so this cancels any start not yet
        		// delivered; nulling the handler makes the next start create a fresh one.
        		handler.removeMessages(0);
        		handler = null;
        		Log.e(TAG, "handler = null");
        	}
            if (audio != null){
                audio.stop();
                // wait for the thread to stop
                if (audio_thread != null) {
                    try {
                        Log.e(TAG, "wait for audio to stop: begin");
                        // Waits at most 700 ms; if the thread is still alive after that, the
                        // references are dropped anyway.
                        audio_thread.join(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "audio_thread was not working");
                }
                Log.e(TAG, "wait for audio to stop: end");
                audio = null;
                Log.e(TAG, "audio = null");
            }
            audio_thread = null;

            mState = STATE_READY;
            }
        }
        Log.e(TAG, "stopSoundDetect End");
    }

    /*
     * destroySoundRecognizer : Clean up all resources.
     *
     * @param null
     * @return void
     */
    public void destroySoundRecognizer(){
        Log.e(TAG, "destroySoundRecognizer");
        // Stopping first ends any running task and pending start before the listener and context
        // are cleared; a later start would pass those null references to the new task.
        stopSoundDetect();
        if (mListener != null){
            mListener = null;
            Log.e(TAG, "mListener = null");
        }
        if (mContext != null){
            mContext = null;
            Log.e(TAG, "mContext = null");
        }
    }

    /**
     * Checks only that the path exists; a null path makes the File constructor throw
     * NullPointerException.
     */
    public boolean isExistFile(String mFilePath){
        File mFile = new File(mFilePath);
        return mFile.exists();
    }

}
