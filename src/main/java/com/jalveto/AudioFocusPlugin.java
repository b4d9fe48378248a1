/*
 * Requests music-stream audio focus once for the Unity activity. It then forwards each later focus
 * change to the Unity object named by CALLBACK_OBJECT as a volume string. Gain sends full volume,
 * a duckable loss sends a low volume, and a full or transient loss sends silence.
 */
package com.jalveto;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AudioFocusPlugin{
    
    private static final String TAG = "AudioFocusPlugin";
    private static final String CALLBACK_OBJECT = "AudioFocusCallback";
    private static final String CALLBACK_METHOD = "SetGlobalVolume";
    
    
    /**
     * UnityPlayer.currentActivity must already be set, because the AudioManager is fetched from
     * it. InStoreActivity calls this right after its own super.onCreate.
     */
    public static void onCreate(Bundle savedInstanceBundle){
        final AudioManager am = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "onAudioFocusChange: "+focusChange);
                // UnitySendMessage takes only a string argument, so volumes go as text. Focus
                // codes not listed here, such as AUDIOFOCUS_GAIN_TRANSIENT, send nothing and leave
                // the Unity volume as it was.
                switch(focusChange){
                    case AudioManager.AUDIOFOCUS_GAIN:                      // play full volume
                        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, "1.0");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:   // another app partially covers us
                        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, "0.1");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:            // another app has fully taken focus
                    case AudioManager.AUDIOFOCUS_LOSS:                      // we are full audio muted with no chance of ducking
                        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, "0.0");
                        break;
                }
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        // A refused request is only logged, and no initial volume is sent to Unity.
        if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Log.w(TAG, "AudioManager.requestAudioFocus failed");
        }
    }
    

}
