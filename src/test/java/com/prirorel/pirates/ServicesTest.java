/*
 * Tests billing, achievements and storage permissions through NativeEngine's static calls on a
 * started game. StoreBillingService is bound for the billing intent before the game starts;
 * results are read from the last engine log line. Activity results are fed in through the shadow,
 * and permission answers through answerPermissions, which builds the result the platform would
 * send.
 */
package com.prirorel.pirates;

import static com.prirorel.pirates.GameHost.engine;
import static com.prirorel.pirates.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    private static String lastEngineCall()
    {
        return engine().get(engine().size() - 1);
    }

    @Test
    public void purchasesGoThroughTheStoreBillingService() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        StoreBillingService store = new StoreBillingService(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Bound before startGame, so the bind the activity makes at startup finds the billing
        // service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        FullscreenActivity activity = GameHost.startGame();

        // Nothing has been bought yet, so restoring fails.
        NativeEngine.RestorePurchase();
        assertEquals("onRestoreFail(true)", lastEngineCall());

        NativeEngine.PuchaseInApp("gold", "");
        // The purchase starts an intent sender with REQUEST_PURCHAISE; a cancelled result reports
        // a failure, and an OK result carrying the store's recorded purchase reports it complete.
        assertEquals(Consts.REQUEST_PURCHAISE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(Consts.REQUEST_PURCHAISE, Activity.RESULT_CANCELED, null);
        assertEquals("onPurchaseFail(true)", lastEngineCall());
        shadowOf(activity).callOnActivityResult(Consts.REQUEST_PURCHAISE, Activity.RESULT_OK, store.recordPurchase("gold"));
        assertEquals("onPurchaseComplete(gold)", lastEngineCall());

        // Once "gold" is owned, restoring reports it then completes, and buying it again produces
        // the same pair.
        int before = engine().size();
        NativeEngine.RestorePurchase();
        NativeEngine.PuchaseInApp("gold", "");
        assertEquals(List.of("onGetRestoredInapp(gold)", "onRestoreComplete()", "onGetRestoredInapp(gold)", "onRestoreComplete()"),
                engine().subList(before, engine().size()));

        store.addProduct("gold", "$1.99");
        // Only "gold" has a price; as its update is the last line, "silver" adds nothing after it.
        NativeEngine.RetrieveInappInfo(new String[] {"gold", "silver"});
        assertEquals("UpdateInappPrice(gold, $1.99)", lastEngineCall());

        // Consuming reports "gold" complete once more, after which nothing is owned and restoring
        // fails again.
        NativeEngine.ConsumeAllTransactions();
        assertEquals("onPurchaseComplete(gold)", lastEngineCall());
        NativeEngine.RestorePurchase();
        assertEquals("onRestoreFail(true)", lastEngineCall());
    }

    @Test
    public void achievementsAreSynchronizedLoadedBackAndUnlockedOnce() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        // The player starts logged in with an empty account name.
        GooglePlayServiceManager games = (GooglePlayServiceManager) activity.mPlayServiceManager;
        assertTrue(NativeEngine.PlayService_IsLoggedIn());
        assertEquals("", games.GetAccountName());

        // Progress 0 is not stored in mRetrievedAchievements; 40 is kept for "sail_far".
        NativeEngine.PlayService_SynchronizeAchievements(new String[] {"sail_far", "no_progress"}, new int[] {40, 0});
        NativeEngine.PlayService_ShowAchievements();
        assertEquals(Integer.valueOf(40), games.mRetrievedAchievements.get("sail_far"));
        assertFalse(games.mRetrievedAchievements.containsKey("no_progress"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Consts.REQUEST_SHOW_ACHIEVEMENTS, screen.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());

        // Only the first unlock of an achievement returns true.
        assertTrue(NativeEngine.PlayService_UnlockAchievement("sail_far"));
        assertFalse(NativeEngine.PlayService_UnlockAchievement("sail_far"));

        // This result code from the achievements screen leaves the player logged out.
        shadowOf(activity).callOnActivityResult(Consts.REQUEST_SHOW_ACHIEVEMENTS, 10001, null);
        assertFalse(NativeEngine.PlayService_IsLoggedIn());
    }

    /** Answers the pending request as the platform does, which lets the activity send another. */
    private static void answerPermissions(FullscreenActivity activity, int requestCode, String permission)
    {
        // Grant results are read from the current permission state, so a permission must be
        // granted before its answer to report it granted.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {activity.checkSelfPermission(permission)});
        // The "@android:requestPermissions:" who string routes the answer to the activity's
        // permission result handling.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void storagePermissionsAreReportedOnceEveryRequestCameBack() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        assertFalse(NativeEngine.HasStoragePermissions());

        // The platform cancels a request sent while another is pending, so WRITE follows READ's answer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With a rationale set, a dialog comes first; its positive button sends request 100 for
        // READ, and the engine hears nothing until every answer is back.
        NativeEngine.RequestStoragePermissions();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(engine().toString().contains("NotifyStoragePermissions"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ's answer triggers request 101 for WRITE; only WRITE's answer reports
        // NotifyStoragePermissionsGranted().
        answerPermissions(activity, 100, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(engine().toString().contains("NotifyStoragePermissions"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissions(activity, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("NotifyStoragePermissionsGranted()", lastEngineCall());
        assertTrue(NativeEngine.HasStoragePermissions());
    }

    @Test
    public void refusedStoragePermissionsOfferTheSettingsScreen() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        NativeEngine.RequestStoragePermissions();
        idle();
        // Both answered without a grant, which brings up the blocked dialog.
        answerPermissions(activity, 100, Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermissions(activity, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("permissions_storage_blocked_title", shadowOf(blocked).getTitle().toString());
        // Clearing the log lets the check below show that opening settings sends nothing to the
        // engine.
        ShadowLog.clear();
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertTrue(engine().isEmpty());

        // Returning from settings still denied shows the dialog again; its negative button sends
        // only the denial.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        ShadowLog.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("NotifyStoragePermissionsDenied()"), engine());

        // Once both are granted, returning from settings reports the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("NotifyStoragePermissionsGranted()", lastEngineCall());
    }
}
