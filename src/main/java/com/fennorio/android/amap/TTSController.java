/*
 * Singleton that speaks navigation prompts through Android TextToSpeech. It holds the application
 * context, so the instance does not keep an Activity alive. getInstance creates it lazily under
 * the class lock, init creates the engine once, and onGetNavigationText queues each sentence.
 * destroy shuts the engine down and clears the singleton only if the singleton is still this
 * object.
 */
package com.fennorio.android.amap;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;

import java.util.Locale;

/**
 * Speaks the navigator's sentences aloud with the system text-to-speech engine. One instance per process; init()
 * before use, destroy() when done (the next getInstance then makes a new one).
 */
public class TTSController implements AMapNaviListener {
    private static TTSController instance;

    private final Context context;
    private TextToSpeech tts;

    private TTSController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TTSController getInstance(Context context) {
        if (instance == null) {
            instance = new TTSController(context);
        }
        return instance;
    }

    public void init() {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // destroy may null tts before the engine finishes starting, so the callback checks
                // it again. The Chinese locale is set only on success.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.CHINA);
                }
            }
        });
    }

    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
    }

    public void destroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        synchronized (TTSController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        if (tts != null) {
            // QUEUE_ADD makes a new prompt wait behind one still being spoken instead of cutting
            // it off. Prompts that arrive before init or after destroy are dropped.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }
}
