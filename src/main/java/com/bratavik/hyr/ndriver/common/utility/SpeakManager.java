/*
 * Speaks text through a speech synthesizer one string at a time, queuing strings that arrive while
 * speech is in progress. speak either starts speech or appends to dataList; when the synthesizer
 * reports finish, cancel or error, the listener posts run to the handler, and speakNext clears
 * isSpeaking and speaks the head of the queue. The shared instance from defaultManager is created
 * when the class loads, and while the static isClosed flag is set new text is dropped.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.os.Handler;
import android.util.Log;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.SpeechSynthesizerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.bratavik.hyr.ndriver.base.HyrApplication;

import java.util.ArrayList;
import java.util.List;

public class SpeakManager {
	private final static String TAG = "SpeakManager";

	private List<String> dataList = new ArrayList<String>();
	private SpeechSynthesizer speechSynthesizer;
	private boolean isSpeaking;

	/**
	 * Built at class load, and each instance creates a Handler, so the first use of this class
	 * must be on a thread with a Looper.
	 */
	private static SpeakManager speakManager = new SpeakManager();
	public static boolean isClosed = false; // 是否关闭播报

	public static SpeakManager defaultManager() {
		return speakManager;
	}

	public SpeakManager() {
		speechSynthesizer = new SpeechSynthesizer(HyrApplication.hyrApp, "holder", new SpeechSynthesizerListener() {

			@Override
			public void onBufferProgressChanged(SpeechSynthesizer synthesizer, int progress) {
				Log.v(TAG, "onBufferProgressChanged");
			}

			@Override
			public void onCancel(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onCancel");
				handler.postAtTime(run, 50);
			}

			@Override
			public void onError(SpeechSynthesizer synthesizer, SpeechError speechError) {
				Log.v(TAG, "onError");
				handler.postAtTime(run, 50);
			}

			@Override
			public void onNewDataArrive(SpeechSynthesizer synthesizer, byte[] data, boolean isLast) {
				Log.v(TAG, "onNewDataArrive");
			}

			@Override
			public void onSpeechFinish(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onSpeechFinish");
				handler.postAtTime(run, 50);
			}

			@Override
			public void onSpeechPause(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onSpeechPause");
			}

			@Override
			public void onSpeechProgressChanged(SpeechSynthesizer synthesizer, int progress) {
				Log.v(TAG, "onSpeechProgressChanged");
			}

			@Override
			public void onSpeechResume(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onSpeechResume");
			}

			@Override
			public void onSpeechStart(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onSpeechStart");
			}

			@Override
			public void onStartWorking(SpeechSynthesizer synthesizer) {
				Log.v(TAG, "onStartWorking");
			}
		});
		speechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");

		{
			// 设置参数
			speechSynthesizer.setParam(
					"per", "0");
			speechSynthesizer.setParam(
					"vol", "10");
			speechSynthesizer.setParam(
					"spd", "5");
			speechSynthesizer.setParam(
					"pit", "5");
			speechSynthesizer.setParam(
					"aue", "1");
			speechSynthesizer.setParam(
					"rate", "4");
		}
	}

	/**
	 * Marks speech as running before handing the text over, so later calls to speak are queued.
	 */
	public void baiduSpeak(String speakString) {
		isSpeaking = true;
		speechSynthesizer.speak(speakString);
	}


	/**
	 * 播报
	 * 
	 * @param speakString
	 */
	public void speak(String speakString) {
		if(!isClosed){
			if (isSpeaking) {
				dataList.add(speakString);
			} else {
				baiduSpeak(speakString);
			}
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so handler and run are set
	 * before the listener can use them.
	 */
	private Handler handler = new Handler();
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			speakNext();
		}
	};

	public void speakNext() {
		isSpeaking = false;
		if (dataList.size() > 0) {
			// The head is spoken before it is removed: with isSpeaking now false, speak starts it
			// at once unless isClosed is set, in which case it is dropped. For a queue [A, B], A
			// is spoken and B waits.
			speak(dataList.get(0));
			dataList.remove(0);
		}
	}
}
