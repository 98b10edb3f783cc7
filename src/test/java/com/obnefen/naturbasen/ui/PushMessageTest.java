/*
 * Drives the app's push handling under Robolectric. Each test either fakes the messaging event
 * that delivers a push to MessagingService or builds the launch intent that a tapped notification
 * carries, then checks what the user sees. The push helper starts the service with "type" and
 * optional "obsId" extras. A type "0" push shows the what-is-that popup, whose positive button
 * starts the observation list; a type "0" tap starts that list directly.
 * assertDetailsOpenFromTheList then follows the list intent through to the details screen.
 * waitTimed lets asynchronous dialog posting and loading run before each check, and helpers shared
 * with ObservationListTest post observations to the server and read started intents.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.network.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static com.obnefen.naturbasen.ui.ObservationListTest.confirm;
import static com.obnefen.naturbasen.ui.ObservationListTest.date;
import static com.obnefen.naturbasen.ui.ObservationListTest.post;
import static com.obnefen.naturbasen.ui.ObservationListTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTest {

    @Test
    public void identifiedPhotoMessageShowsItsPopupOverTheAppAndOkOpensTheObservation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        // post returns the id of the newly stored observation, and the push then names that id as
        // its obsId string.
        int id = post("{ArtID: 102, LokalitetID: 2, Antal: '1', UntaggedObsId: 2001, ObsDato: '" + date(3) + "'}");
        push("0", String.valueOf(id));
        // The popup is posted asynchronously, so the clock is moved on until the latest dialog is
        // up.
        waitTimed(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(main).contains(main.getString(R.string.what_is_that_popup_title)));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The expected text joins the species name for the posted ArtID with the count given as
        // Antal.
        assertDetailsOpenFromTheList(started(ObservationListActivity.class), id, "Musvåge, antal: 1");
    }

    @Test
    public void rejectedMessageShowsItsPopupAndNoPopupShowsWithoutARunningScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        MessagingService untyped = push(null, "1002"); // as a notification-only message: not the app's
        waitTimed(() -> shadowOf(untyped).isStoppedBySelf()); // handled to its end
        // A type "1" push with no obsId still brings up a popup, the observation one rather than
        // the what-is-that one.
        push("1", null);
        waitTimed(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(main.get()).contains(main.get().getString(R.string.observation_popup_title)));
        ShadowDialog.getLatestDialog().dismiss();
        // Pausing leaves no resumed screen, so the next push has nowhere to show a dialog.
        main.pause();
        push("0", "1002");
        // The sleep and one timed pass give the service and anything it posts time to run, so the
        // check that follows would catch a late dialog.
        Thread.sleep(500);
        waitTimed(() -> true);
        // The dismissed dialog is still the latest one; a new popup would replace it and be
        // showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappedNotificationOpensTheListOnTheObservation() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        login();
        // The tap carries the same "type" and "obsId" extras that the push data holds.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("type", "0").putExtra("obsId", "1002");
        ActivityController<MainActivity> tapped = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertDetailsOpenFromTheList(started(ObservationListActivity.class), 1002, "Rådyr, antal: 3");
        // Recreating redelivers the same intent, as a rotation does, so the tap must be handled
        // only once.
        tapped.recreate();
        assertNull(started(ObservationListActivity.class)); // a rotation does not open it again
        // putExtra overwrites "type" on the same intent, so only the type differs from the first
        // tap.
        Robolectric.buildActivity(MainActivity.class, tap.putExtra("type", "1")).setup();
        assertNull(started(ObservationListActivity.class)); // only type 0 opens a screen
    }

    /** The push as Play services hands it to the app's messaging service. */
    private static MessagingService push(String type, String obsId) {
        // The type extra is put even when null, while obsId is added only when given.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("type", type);
        if (obsId != null) intent.putExtra("obsId", obsId);
        // startCommand hands the intent over as start id 1; the service is returned so a caller
        // can check through its shadow whether it stopped itself.
        return Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1).get();
    }

    /** The list, started with observationToOpenId, loads and opens that observation's details. */
    private static void assertDetailsOpenFromTheList(Intent listIntent, int id, String text) throws Exception {
        // The default of -1 makes a missing extra fail the check instead of matching.
        assertEquals(id, listIntent.getIntExtra(ObservationListActivity.OBSERVATION_TO_OPEN_ID, -1));
        Robolectric.buildActivity(ObservationListActivity.class, listIntent).setup();
        // A one-element array lets the lambda hand the started intent out of the wait.
        Intent[] details = new Intent[1];
        waitTimed(() -> (details[0] = started(ObservationDetailsActivity.class)) != null);
        assertEquals(id, details[0].getIntExtra("INTENT_OBSERVATION_ID", -1));
        Activity screen = Robolectric.buildActivity(ObservationDetailsActivity.class, details[0]).setup().get();
        assertTrue(screen(screen).contains(text));
    }
}
