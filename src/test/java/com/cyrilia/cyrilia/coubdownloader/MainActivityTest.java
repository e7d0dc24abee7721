/*
 * Drives MainActivity's screen behaviour under AppHost, which grants storage permission before
 * each test. The tests cover the tabs and pages shown, the permission request and its denial,
 * pasting from the clipboard on resume, a link shared in by intent, and the rate prompt counted
 * across launches. Lifecycle steps go through the ActivityController. The main looper is idled or
 * advanced so posted work runs before each check.
 */
package com.cyrilia.cyrilia.coubdownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHost {
    /**
     * A link the activity accepts from the clipboard, unlike the plain words used beside it.
     */
    private static final String COUB_LINK = "https://coub.com/view/abc123";

    @Test
    public void launchOpensTheDownloadPageWithTabsBannerAndEnabledButton() throws InterruptedException {
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.help_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.down_list_page).getVisibility());
        AHBottomNavigation navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(3, navigation.getItemsCount());
        // Index 1 of the three tabs, the download page.
        assertEquals(1, navigation.getCurrentItem());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // Nine loop entries, which is why AppHost.download maps any other count to index 8.
        assertEquals(9, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        // FFmpeg loads on a thread of its own; a failure would disable the button.
        Thread.sleep(1000);
        idle();
        assertTrue(activity.findViewById(R.id.downButton).isEnabled());
        // Null because AppHost already granted the permission, so nothing was asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutStoragePermissionTheButtonWaitsAndADenialClosesTheApp() {
        // Runs after AppHost's grant in setUp, so it overrides that grant for this launch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch().get();
        assertFalse(activity.findViewById(R.id.downButton).isEnabled());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Request code 1 and result -1, the value of PackageManager.PERMISSION_DENIED, stand for
        // the user refusing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("This app cannot work without write permission!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchPagesTintTheStatusBarHideTheKeyboardAndSurviveRecreate() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the test can check that the tab switch hides it.
        keyboard.showSoftInput(activity.findViewById(R.id.urlText), 0);

        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_page).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.tab1), activity.getWindow().getStatusBarColor());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // recreate runs the save and restore cycle. The help page staying visible shows that the
        // selected tab survives it.
        MainActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.help_page).getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.download_page).getVisibility());
    }

    @Test
    public void resumePastesAClipboardLinkAndTheClearButtonFollowsTheField() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        EditText field = activity.findViewById(R.id.urlText);
        View clear = activity.findViewById(R.id.clear_button);
        assertEquals(View.GONE, clear.getVisibility());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        // Each pause and resume makes the activity read the clipboard again. Text that is not a
        // link leaves the field empty.
        controller.pause().resume();
        assertEquals("", field.getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("link", COUB_LINK));
        controller.pause().resume();
        assertEquals(COUB_LINK, field.getText().toString());
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clearing the field also hides the clear button, so its visibility follows the field's
        // content.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void aSharedLinkFillsTheFieldShowsTheDownloadTabAndSkipsOnePaste() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", COUB_LINK));
        // Starting on the downloads tab with a link in the clipboard makes both the tab switch and
        // the skipped paste observable.
        String shared = "https://www.instagram.com/p/xyz/";

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText field = activity.findViewById(R.id.urlText);
        assertEquals(shared, field.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.down_list_page).getVisibility());

        // The next resume reads the clipboard again and replaces the shared link.
        controller.pause().resume();
        assertEquals(COUB_LINK, field.getText().toString());
    }

    @Test
    public void theRatePromptComesOnTheFifthLaunchLaterCountsAgainAndRateEndsIt() {
        // Launch 5 prompts, and Later sets the count to 0, so launches 6 to 10 count 1 to 5 and
        // launch 10 prompts again. Rate sets the stop flag, so launch 11 shows nothing.
        for (int launch = 1; launch <= 11; launch++) {
            ActivityController<MainActivity> controller = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be a dismissed one from an earlier launch, so a prompt counts
            // only if it is showing.
            boolean prompted = dialog != null && dialog.isShowing();
            assertEquals("launch " + launch, launch == 5 || launch == 10, prompted);
            if (launch == 5) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            } else if (launch == 10) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                Intent store = shadowOf(controller.get()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                // The store uri ends with the package name, read from the context.
                assertEquals("market://details?id=com.cyrilia.cyrilia.coubdownloader", store.getDataString());
            }
            idle();
            // Each activity is destroyed before the next launch, while the rate counts persist in
            // preferences across the loop.
            controller.pause().stop().destroy();
        }
    }
}
