/*
 * Unity activity that sets up audio focus handling on creation. On every resume it re-applies
 * sticky immersive fullscreen, so the status and navigation bars are hidden again after the user
 * returns to the app.
 */
package com.jalveto;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.prime31.UnityPlayerNativeActivity;

public class InStoreActivity extends UnityPlayerNativeActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The base activity's onCreate runs first, so the plugin works with a created activity.
        super.onCreate(savedInstanceState);
        AudioFocusPlugin.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        setImmersiveMode();
    }
    
    public void setImmersiveMode(){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The immersive sticky flag only exists from KitKat (API 19), so older devices
                // keep their bars. The flags are ORed into the current visibility, which keeps any
                // bits already set.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        });
    }

}
