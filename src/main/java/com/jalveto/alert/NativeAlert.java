/*
 * Shows a modal alert with a title and message. It sets no buttons and is not cancelable, so back
 * and outside touches cannot close it. The target activity lives in a static field shared by all
 * calls. Either call SetActivity first or use the overload that takes the activity.
 */
package com.jalveto.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class NativeAlert {
    /**
     * Keeps the last activity passed in until another one replaces it.
     */
    public static Activity _activity;
    
    public static void SetActivity(Activity activity)
    {
        // Logs a marker line under the Unity tag each time the activity is set.
        Log.i("Unity", "1**************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************");
        
        _activity = activity;
    }
    
    public static void ShowInescapableAlert(Activity activity, String header, String message){
         
        SetActivity(activity);
        ShowInescapableAlert(header, message);
              
    }
    
    public static void ShowInescapableAlert(String header, String message){
        
        // No dialog can be built without an activity, so the call only logs and returns.
        if(_activity == null)
        {
            Log.d("Alert", "Activity must be set in Unity in order to create alerts");
            return;
        }
              
        // The builder is set up on the caller's thread, and only show() is posted to the UI
        // thread. Setup is therefore finished before the dialog appears.
        final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        
        builder.setTitle(header);
        builder.setMessage(message);
        builder.setCancelable(false);

        // dialogs must be shown from the UI thread
        _activity.runOnUiThread(new Runnable() {
            public void run() 
            {
                builder.show();
            }
        });
                  
        // This is logged right after the show is posted, possibly before the dialog is actually on
        // screen.
        Log.w("Alert", "created it");
        
        
    }
}
