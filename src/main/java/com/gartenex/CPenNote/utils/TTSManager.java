package com.gartenex.CPenNote.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;

import com.gartenex.CPenNote.fragments.CPenNoteFragment;

import java.util.HashMap;

/**
 * Text to Speech manager
 */
public class TTSManager {
    private TextToSpeech myTTS;
    private boolean readyToSpeak = false;

    private String LOGTAG = "TTS_MANAGER";
    private Context context;

    public TTSManager(Context ctx) {
        this.context = ctx;

    }

    /**
     * Used for initializing Text-To-Speech. This function makes a call
     * to installTTS when Text-To-Speech is unable to be initialized.
     */
    public void initOrInstallTTS() {
        // Engine setup is asynchronous; readyToSpeak turns true only inside onInit, so speak calls
        // made before that are logged and dropped.
        myTTS = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // This listener fires only for utterances that carry an utterance ID, which
                    // only the two-argument speak supplies.
                    myTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        public void onUtteranceCompleted(final String utteranceId) {

                            Log.d(LOGTAG, "TTS complete...");
                            Log.d("Words", utteranceId);

                            // The engine calls this on its own thread, so the view and the shared
                            // offsets are changed on the main thread.
                            CPenNoteFragment.mBodyText.post(new Runnable() {
                            public void run() {
                            // An empty ID skips highlighting entirely.
                            if (!"" .equals(utteranceId)) {
                                // Clear previous highlight, then highlight the part just spoken
                                Spannable sText = CPenNoteFragment.mBodyText.getText();
                                sText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, CPenNoteFragment.mBodyText.getText().length(), 0);

                                // The highlight width is the ID's length, so it follows the text
                                // only when the ID is the spoken chunk itself. Example: mStart 0,
                                // mEnd 0, ID "Hello " marks 0..6, then both stand at 6.
                                CPenNoteFragment.mEnd += utteranceId.length();

                                Spannable sTextMark = CPenNoteFragment.mBodyText.getText();
                                sTextMark.setSpan(new BackgroundColorSpan(Color.YELLOW), CPenNoteFragment.mStart, CPenNoteFragment.mEnd,
                                        0);

                                CPenNoteFragment.mStart += utteranceId.length();


                                if (!myTTS.isSpeaking()) {

                                    Log.d(LOGTAG, "TTS complete...");
                                }
                            }
                            }});
                        }
                    });
                    readyToSpeak = true;

                } else {
                    // Any status other than SUCCESS opens the installer.
                    installTTS();
                }
            }
        });
    }

    /**
     * Used to install Text-To-Speech when it is not installed on the device.
     */
    private void installTTS(){
        Intent installIntent = new Intent();
        // Required because the stored Context may not be an Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(
                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

        context.startActivity(installIntent);
    }

    /**
     * Used to shutdown the Text-To-Speech engine.
     */
    public void shutdownTTS(){
        if (myTTS!=null) {
            myTTS.stop();
            myTTS.shutdown();
        }
    }
    /**
     * Used to stop the Text-To-Speech engine.
     */
    public void stopTTS(){
        if (myTTS!=null) {
            myTTS.stop();

        }
    }

    /**
     * Speak the string what's given in the parameters.
     * @param whatToSay The string that will be spoken by the TTS engine.
     */
    public void speak(String whatToSay){
        if (readyToSpeak) {
            // QUEUE_FLUSH drops anything already queued. The two-argument form appends with
            // QUEUE_ADD, so chunks play in order.
            myTTS.speak(whatToSay, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Log.d(LOGTAG, "TTS enginge not loaded...");
        }
    }

    /**
     * speak the string what's given in the parameters.
     * @param utteranceID Utterance ID that will be returned by TTS engine on completed
     * @param whatToSpeak the string that will be spoken
     */
    public void speak(String utteranceID,String whatToSpeak) {
        HashMap<String, String> params;
        if (readyToSpeak) {
            params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
            if (myTTS != null) {
                myTTS.speak(whatToSpeak, TextToSpeech.QUEUE_ADD, params);
            }
        } else {
            Log.d(LOGTAG, "TTS enginge not loaded...");
        }
    }
}
