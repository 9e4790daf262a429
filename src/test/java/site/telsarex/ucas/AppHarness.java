/*
 * Base class for the Robolectric tests. Each test gets a fresh UcasStandIn started before it and
 * stopped after it, and can launch MainActivity through launch or signIn. The helpers drive the UI
 * by visible text: views walks the content tree for every TextView, find and tap match whole
 * texts, type fills an EditText by its hint, and waitFor idles the main looper until a condition
 * holds or 15 seconds pass. The app posts its results from a worker thread, so every check after a
 * tap should go through waitFor and not read the screen at once.
 */
package site.telsarex.ucas;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.UcasStandIn;

/** Starts the stand-in server and MainActivity as Robolectric, the app's host here, runs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected UcasStandIn server;
    protected MainActivity activity;
    /**
     * Only launch sets this. If a test never launches, it stays null and stopAll skips the
     * activity teardown.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new UcasStandIn().start();
    }

    @After
    public void stopAll() {
        // A later launch replaces the controller, so only the most recent activity is torn down
        // here.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    protected MainActivity launch() {
        // setup runs create, start and resume, so the first screen is laid out when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void signIn(String username, String password) {
        launch();
        submit(username, password);
    }

    protected void submit(String username, String password) {
        type("Username or 9-digit Staff ID", username);
        type("UCAS Password", password);
        tap("Sign In");
    }

    protected static SharedPreferences session() {
        // Mode 0 is Context.MODE_PRIVATE. This is the same preferences file whose session_cookie
        // the tests compare with the server's sessions.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ucas_native_session", 0);
    }

    /** Idles the main looper, where the app's worker thread posts its results, until done holds. */
    protected void waitFor(BooleanSupplier done) {
        // The deadline is only checked after the condition fails, so a condition that already
        // holds returns even when it is late.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs every task queued on the main looper, which is how results posted by the
            // activity reach the views between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The failure message lists the screen texts and the latest toast, to show where the
            // flow stopped.
            if (System.currentTimeMillis() > end) fail("Timed out; the screen shows " + screen() + ", toast " + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForText(String text) {
        waitFor(() -> find(text) != null);
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void tap(String text) {
        // Waiting first lets a tap follow an action whose next screen has not been drawn yet.
        waitForText(text);
        find(text).performClick();
    }

    protected void type(String hint, String value) {
        for (TextView v : views()) {
            // Sets every EditText whose hint matches, and silently does nothing when none does.
            if (v instanceof EditText && hint.equals(String.valueOf(v.getHint()))) v.setText(value);
        }
    }

    protected TextView find(String text) {
        // Exact whole-text match; the first view in tree order wins.
        for (TextView v : views()) if (text.equals(v.getText().toString())) return v;
        return null;
    }

    /** The texts of the views on screen, top to bottom. */
    protected List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (TextView v : views()) texts.add(v.getText().toString());
        return texts;
    }

    protected List<TextView> views() {
        List<TextView> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // Button and EditText extend TextView, so they are collected too. The walk is depth-first
        // in child order, parent before children.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
