/*
 * Tests for NativeAlert's dialog. The dialog is shown through the activity stored by SetActivity,
 * or through one passed in directly. Either way it carries the given title and message and cannot
 * be cancelled. When the stored activity is null, nothing is shown.
 */
package com.jalveto.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.jalveto.InStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAlertTest {

    @Test
    public void alertShowsTitleAndMessageAndCannotBeCancelled() {
        // The two-argument ShowInescapableAlert uses this stored activity.
        NativeAlert.SetActivity(Robolectric.buildActivity(InStoreActivity.class).setup().get());

        NativeAlert.ShowInescapableAlert("Update", "Please wait");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Please wait", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        Activity other = Robolectric.buildActivity(InStoreActivity.class).setup().get();
        // The three-argument form ignores the stored activity and builds the dialog on the one
        // given.
        NativeAlert.ShowInescapableAlert(other, "Other", "Text");

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Other", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's context wraps the activity, so its base context is what gets compared.
        assertSame(other, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void withoutActivityNothingIsShown() {
        NativeAlert.SetActivity(null);

        // This must return without throwing, since the test has no handler for an exception.
        NativeAlert.ShowInescapableAlert("Update", "Please wait");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
