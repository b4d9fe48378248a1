/*
 * Robolectric tests for what InStoreActivity does on its own when it launches and resumes. They
 * check that resuming adds immersive fullscreen flags to the window's decor view without clearing
 * the ones already set. They also check that launch requests music-stream audio focus, and that
 * the focus listener sends Unity volume messages. Those messages are read back from the
 * "UnitySendMessage" log tag, where the UnityPlayer stub writes them, and focus requests from
 * ShadowAudioManager.
 */
package com.jalveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InStoreActivityTest {

    @Test
    public void resumeAddsImmersiveFlagsAndKeepsTheOthers() {
        ActivityController<InStoreActivity> controller = Robolectric.buildActivity(InStoreActivity.class).create().start();
        View decor = controller.get().getWindow().getDecorView();
        // Setting LAYOUT_STABLE before resume lets the test tell whether resume ORs its flags in
        // or overwrites the whole value.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        controller.resume();

        int expected = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking with expected ignores any extra flags, so this holds only when all four bits,
        // including the pre-set one, are on.
        assertEquals(expected, decor.getSystemUiVisibility() & expected);
    }

    @Test
    public void launchRequestsMusicFocusAndFocusChangesSetUnityVolume() {
        // setup() runs the whole launch through resume, so the focus request made during launch is
        // already recorded.
        InStoreActivity activity = Robolectric.buildActivity(InStoreActivity.class).setup().get();
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager(activity)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Five changes yield four messages in this order: gain gives 1.0, duckable loss gives 0.1,
        // both losses give 0.0, and the transient gain sends nothing.
        assertEquals(List.of("AudioFocusCallback.SetGlobalVolume(1.0)", "AudioFocusCallback.SetGlobalVolume(0.1)",
                "AudioFocusCallback.SetGlobalVolume(0.0)", "AudioFocusCallback.SetGlobalVolume(0.0)"), unityMessages());
    }

    @Test
    public void refusedFocusIsOnlyLogged() {
        ActivityController<InStoreActivity> controller = Robolectric.buildActivity(InStoreActivity.class);
        // The controller is not set up yet, so the refusal is queued before launch asks for focus.
        shadowOf(audioManager(controller.get())).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        controller.setup();

        assertTrue(ShadowLog.getLogsForTag("AudioFocusPlugin").stream()
                .anyMatch(log -> log.msg.equals("AudioManager.requestAudioFocus failed")));
        // A refused request sends no volume message at all.
        assertEquals(List.of(), unityMessages());
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag("UnitySendMessage").forEach(log -> messages.add(log.msg));
        return messages;
    }
}
