// Stand-in for Baidu speech SDK's SpeechSynthesizer: speaks through Android's TextToSpeech and maps
// its utterance start/done/error to the listener's onSpeechStart/onSpeechFinish/onError. A text
// given before the engine is ready is spoken once it is; an engine that fails gives onError.
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.baidu.speechsynthesizer.publicutility.SpeechError;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesizer {
    private final SpeechSynthesizerListener listener;
    private final TextToSpeech tts;
    private final Bundle params = new Bundle();
    private final List<String> pending = new ArrayList<String>();
    private int initStatus = 1; // onInit's status; 1 until it arrives
    private int nextId;

    /** The String argument (Baidu's licence holder) is not used here. */
    public SpeechSynthesizer(Context context, String holder, SpeechSynthesizerListener listener) {
        this.listener = listener;
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                List<String> texts;
                synchronized (pending) {
                    initStatus = status;
                    texts = new ArrayList<String>(pending);
                    pending.clear();
                }
                for (String text : texts) {
                    speak(text);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                SpeechSynthesizer.this.listener.onSpeechStart(SpeechSynthesizer.this);
            }

            @Override
            public void onDone(String utteranceId) {
                SpeechSynthesizer.this.listener.onSpeechFinish(SpeechSynthesizer.this);
            }

            @Override
            public void onError(String utteranceId) {
                SpeechSynthesizer.this.listener.onError(SpeechSynthesizer.this, new SpeechError(-1, "TextToSpeech error"));
            }
        });
    }

    /** No effect here: TextToSpeech needs no keys. */
    public void setApiKey(String apiKey, String secretKey) {
    }

    /** "spd" and "pit" (0-9, 5 normal) set rate and pitch, "vol" (0-9) the volume; others are not used. */
    public void setParam(String key, String value) {
        if ("spd".equals(key)) {
            tts.setSpeechRate(Float.parseFloat(value) / 5f);
        } else if ("pit".equals(key)) {
            tts.setPitch(Float.parseFloat(value) / 5f);
        } else if ("vol".equals(key)) {
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(Float.parseFloat(value), 9f) / 9f);
        }
    }

    public void speak(String text) {
        synchronized (pending) {
            int result = tts.speak(text, TextToSpeech.QUEUE_ADD, params, "utt" + nextId++);
            if (result == TextToSpeech.SUCCESS) {
                return;
            }
            if (initStatus == 1) {
                pending.add(text);
                return;
            }
        }
        listener.onError(this, new SpeechError(initStatus, "TextToSpeech not available"));
    }
}
