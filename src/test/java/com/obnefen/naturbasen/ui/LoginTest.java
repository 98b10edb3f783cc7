/*
 * Drives login under Robolectric against the server field inherited from AppTest. A protected
 * main-menu button starts LoginActivity for a result. That OK result is handed back to
 * MainActivity by hand, and MainActivity then opens the screen it held back. Other tests cover the
 * errors the login form shows, what logoff clears, and the re-check a protected screen runs
 * through VerifyLoginDialogFragment when the last check is due. storeLogin writes a login straight
 * into UserHelper's shared instance, with or without a fresh check time. verify advances the main
 * looper past the dialog's wait and polls until its fragment is gone.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.UntaggedObservation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login from a protected main-menu button, logoff, and the login re-check on a protected screen. */
public class LoginTest extends AppTest {

    @Test
    public void rightCodeFromAProtectedButtonLogsInAndOpensItsScreen() throws Exception {
        // setup() runs the whole start of the lifecycle, so the menu fragment and its buttons
        // exist before the click below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        click(main.get(), R.id.fragment_main_menu_my_observations);
        // The protected button starts LoginActivity for a result instead of its own screen. This
        // intent is used twice: to build the login activity and as the request that receiveResult
        // answers further down.
        Intent loginIntent = shadow(main.get()).getNextStartedActivityForResult().intent;
        // Pausing here and resuming only after receiveResult keeps Android's order, where a
        // returning result reaches the activity before onResume.
        main.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, "testbruger", "natur123");
        click(login, R.id.fragment_login_button);
        // The login finishes only after the server answers, so the test polls instead of asserting
        // at once.
        waitFor(login::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadow(login).getResultCode());
        // Every captured log line is scanned, so the stored login value that UserHelper keeps must
        // appear in none of them.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) assertFalse(line.msg.contains(UserHelper.getInstance().getUserLogin()));

        // The two controllers are separate, so the OK result is delivered to the main menu by hand
        // against the same request intent.
        shadow(main.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        main.resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fragment_main_menu_logoff_button).getVisibility());
        assertEquals("testbruger", UserHelper.getInstance().getUserId());
        // Once the result arrives, the main menu starts the screen the protected button stood for.
        Intent screenIntent = shadow(main.get()).getNextStartedActivity();
        ObservationOuterListActivity screen = Robolectric.buildActivity(ObservationOuterListActivity.class, screenIntent).setup().get();
        // Just checked at login, so the screen shows at once without a re-check.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("verifyLoginDialog"));
        assertTrue(screen(screen).contains(screen.getString(R.string.observation_outer_list_my_observations_title)));
    }

    /**
     * One LoginActivity serves all three attempts, and type overwrites both fields before each
     * click.
     */
    @Test
    public void emptyFieldWrongCodeAndUnconfirmedUserEachShowTheirError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "testbruger", "");
        click(login, R.id.fragment_login_button);
        // An empty code is refused without a server round trip, so this message is checked at once
        // with no wait.
        assertTrue(screen(login).contains(login.getString(R.string.login_error_no_input)));

        type(login, "testbruger", "forkert");
        click(login, R.id.fragment_login_button);
        // A wrong code needs the server's answer, so the error text is polled for.
        waitFor(() -> screen(login).contains(login.getString(R.string.login_error_text)), 10);

        type(login, "nybruger", "ny456");
        click(login, R.id.fragment_login_button);
        // This account is known to the server but not confirmed, which has its own message,
        // distinct from a wrong code.
        waitFor(() -> screen(login).contains(login.getString(R.string.login_error_text_not_confirmed)), 10);

        // After all three failures no login is stored, the activity stays open and the input form
        // stays visible.
        assertFalse(UserHelper.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.fragment_login_input_wrapper).getVisibility());
    }

    @Test
    public void logoffClearsTheLoginAndLocalObservationsAndButtonsAskForLoginAgain() throws Exception {
        // A stored login is enough for the menu to show the logoff button; checkedNow does not
        // matter for this test.
        storeLogin("natur123", false);
        DatabaseHelper db = NaturApplication.getInstance().getDbHelper();
        // One observation and one untagged observation for testbruger are inserted, so the logoff
        // has local rows to delete.
        db.insertObservation(new Observation(1001, "syng", "han", "ad", "2", 101, false, null, "Test Brugersen", "testbruger",
                "", 1, 55.79, 12.57, "15", false, false, "/Date(0+0000)/", "/Date(0+0000)/", "/Date(0+0000)/", null, 0, null, null, false));
        db.insertUntaggedObservation(new UntaggedObservation("2001", "untaggedObs2001foto.jpg", 55.79, 12.57, "20", false,
                "/Date(0+0000)/", "testbruger", 1, "", false, 1, true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main_menu_logoff_button).getVisibility());

        click(main, R.id.fragment_main_menu_logoff_button);
        // The stored login value is cleared to an empty string, not just flagged as logged off.
        assertFalse(UserHelper.getInstance().isLoggedIn());
        assertEquals("", UserHelper.getInstance().getUserLogin());
        assertEquals(0, db.listAllMyObservations().getCount());
        assertTrue(db.getAllUntaggedObservations().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_main_menu_logoff_button).getVisibility());
        // With the login gone, a protected button starts LoginActivity for a result again.
        click(main, R.id.fragment_main_menu_create_new_observation);
        assertEquals(LoginActivity.class.getName(),
                shadow(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void dueReCheckLetsAValidLoginThrough() throws Exception {
        // checkedNow false leaves the re-check due, so the screen shows the verify dialog as soon
        // as it opens.
        storeLogin("natur123", false);
        ObservationOuterListActivity screen = Robolectric.buildActivity(ObservationOuterListActivity.class).setup().get();
        assertTrue(screen(screen).contains(screen.getString(R.string.verify_login_dialog_message)));
        verify(screen);
        assertTrue(UserHelper.getInstance().isLoggedIn());
        // After a successful check no further check is due, so the check time was stamped.
        assertFalse(UserHelper.getInstance().shouldPerformLoginCheck());
    }

    @Test
    public void dueReCheckOfARefusedLoginLogsOffAndReturnsToTheMainMenu() throws Exception {
        // This code is stored as if valid, but the server refuses it once the re-check asks.
        storeLogin("gammelkode", false);
        ObservationOuterListActivity screen = Robolectric.buildActivity(ObservationOuterListActivity.class).setup().get();
        // Advancing the main looper by the dialog's wait starts the check request; the failure
        // then arrives in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyLoginDialogFragment.VERIFY_WAIT_MILLS));
        waitFor(() -> screen(screen).contains(screen.getString(R.string.verify_login_failed_dialog_message)), 10);
        assertFalse(UserHelper.getInstance().isLoggedIn());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button's click is handed on through the looper, so it must idle before the
        // started intent exists.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadow(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Only the CLEAR_TOP bit is tested through the mask, so other flags on the intent do not
        // fail the assertion.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aRotationDuringTheReCheckLeavesOneDialogWhichTheCheckRemoves() throws Exception {
        // Each of the three protected screens is recreated right after setup, before the dialog's
        // wait has passed.
        for (Class<? extends AppCompatActivity> type : Arrays.asList(ObservationOuterListActivity.class,
                ObservationListActivity.class, ObservationCreateNewLocationActivity.class)) {
            // The login is stored again on every pass, because a successful verify stamps the
            // check time and would make the next screen skip its check.
            storeLogin("natur123", false);
            verify(Robolectric.buildActivity(type).setup().recreate().get());
        }
    }

    @Test
    public void aRotationWhileTheServerRefusesTheReCheckStillReturnsToTheMainMenu() throws Exception {
        // This is the refused login again, with the check due.
        storeLogin("gammelkode", false);
        ActivityController<ObservationOuterListActivity> screen = Robolectric.buildActivity(ObservationOuterListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyLoginDialogFragment.VERIFY_WAIT_MILLS));
        // recreate happens after the wait has passed, so the request outlives the first activity
        // instance, and its answer must reach the new one.
        screen.recreate(); // the check is on its way
        waitTimed(() -> screen(screen.get()).contains(screen.get().getString(R.string.verify_login_failed_dialog_message)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The main-menu intent is read from the recreated instance, which shows that the answer
        // reached it.
        assertEquals(MainActivity.class.getName(), shadow(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reCheckNotDueOrWithoutServerLetsTheStoredLoginThrough() throws Exception {
        // Checked less than two minutes ago: the server, which would refuse it, is not asked.
        storeLogin("gammelkode", true);
        // With the check time just set, no verify fragment is added, even though the stored code
        // would be refused.
        ObservationOuterListActivity screen = Robolectric.buildActivity(ObservationOuterListActivity.class).setup().get();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("verifyLoginDialog"));
        assertTrue(UserHelper.getInstance().isLoggedIn());

        // Due, but the server cannot be reached: a network error does not log off.
        storeLogin("natur123", false);
        // The stored code here is valid, so only the lost connection could make the check fail;
        // the user must stay logged in.
        server.stop();
        verify(Robolectric.buildActivity(ObservationOuterListActivity.class).setup().get());
        assertTrue(UserHelper.getInstance().isLoggedIn());
    }

    /** Stores a login for testbruger as a login does, with or without a recent check. */
    private static void storeLogin(String code, boolean checkedNow) throws Exception {
        // Waits until NaturApplication reports the database loaded, allowing up to 60, the longest
        // limit in the file, before UserHelper is touched.
        waitFor(() -> !NaturApplication.getInstance().isDatabaseNotLoaded(), 60);
        UserHelper user = UserHelper.getInstance();
        // The first argument is the auth header built from name and code; the second is the user
        // id, which getUserId later returns.
        user.login(user.buildAuthHeader("testbruger", code), "testbruger");
        if (checkedNow) user.setLastLoginCheck();
    }

    /** Lets the re-check start and waits until it has let the user through. */
    private static void verify(AppCompatActivity screen) throws Exception {
        // VERIFY_WAIT_MILLS is how long the dialog waits before sending its check; idling the main
        // looper that long starts the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifyLoginDialogFragment.VERIFY_WAIT_MILLS));
        // Success is judged only by the fragment under the tag "verifyLoginDialog" being gone,
        // polled with a limit of 10.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("verifyLoginDialog") == null, 10);
    }

    /**
     * Sets both login fields directly, without key events, so each call fully replaces what an
     * earlier attempt typed.
     */
    private static void type(Activity login, String user, String code) {
        ((EditText) login.findViewById(R.id.fragment_login_user_name_input)).setText(user);
        ((EditText) login.findViewById(R.id.fragment_login_user_code_input)).setText(code);
    }
}
