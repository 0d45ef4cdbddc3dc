package com.prirorel.pirates;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as its host would: Robolectric starts FullscreenActivity with the stand-ins
 * from stubs/, and the billing stand-in is bound for the billing intent as the store app would
 * be. Prints the app's log and the text of the dialog that the start reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), new StoreBillingService(application));

        Robolectric.buildActivity(FullscreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "No dialog shown."
                : "Dialog shown: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }
}
