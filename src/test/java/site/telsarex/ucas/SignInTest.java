/*
 * Covers sign-in against UcasStandIn: the first screen and logo, a missing field, wrong and right
 * passwords, an account that must enroll in MFA first, the code and device MFA factors, the check
 * of a stored cookie at launch, and sign-out ending the server session. Screens are matched by
 * their texts, and the session cookie is read back from the app's preferences.
 */
package site.telsarex.ucas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppHarness {
    private static final String ENROLL = "MFA enrollment is required for this account before native mobile sign-in. Enroll an approved factor in UCAS Account Security.";

    /** The start: MainActivity with no stored cookie. Prints what the first screen shows. */
    @Test
    public void start() {
        launch();
        System.out.println("First screen: " + screen());
        // The two "" entries at indexes 3 and 4 are the empty input fields, which is why their
        // hints are checked by position next.
        assertEquals(Arrays.asList("UCAS Staff Sign In", "Riverside Outreach · Secure native Android access", "RSO", "", "",
                "Sign In", "Encrypted HTTPS connection to https://ucas.example"), screen());
        assertEquals("Username or 9-digit Staff ID", views().get(3).getHint().toString());
        assertEquals("UCAS Password", views().get(4).getHint().toString());
        // The logo is the first child of the activity's root layout, and its drawable must come
        // from the logo resource.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView logo = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.ucas_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyFieldToastsAndSendsNothing() {
        launch();
        type("UCAS Password", "Field-Ready-24");
        tap("Sign In");
        // The app stays on the sign-in screen, and the button remains enabled for another try.
        waitForToast("Agency, username and password are required.");
        assertNotNull(find("Encrypted HTTPS connection to https://ucas.example"));
        assertTrue(find("Sign In").isEnabled());
    }

    @Test
    public void signInOpensDashboardOrShowsTheServersAnswer() {
        signIn("mreyes", "wrong");
        waitForText("Invalid agency, username or password.");
        // A refused login leaves no stored cookie.
        assertEquals("", session().getString("session_cookie", ""));

        type("UCAS Password", "Field-Ready-24");
        tap("Sign In");
        waitForText("mreyes · Field Technician");
        // The stored cookie must name a session the server actually opened.
        assertTrue(server.sessionActive(session().getString("session_cookie", "")));

        tap("Sign Out");
        submit("tnovak", "New-Start-15");
        // This account needs MFA enrollment before mobile sign-in, and the app must show the
        // enrollment message.
        waitForText(ENROLL);
    }

    @Test
    public void mfaCodeAndDeviceFactors() {
        signIn("jchen", "Case-Desk-77");
        tap("Use phone ending 0142");
        waitForText("Enter the code sent to phone ending 0142.");
        tap("Verify & Continue");
        waitForToast("Enter the verification code.");
        // The server creates a new code per challenge, so the test reads the latest one and first
        // types a code that surely differs from it.
        String code = server.lastCode();
        type("Verification code", code.equals("000000") ? "111111" : "000000");
        tap("Verify & Continue");
        waitForText("The verification code is not valid.");
        type("Verification code", code);
        tap("Verify & Continue");
        waitForText("jchen · Case Manager");
        assertTrue(server.sessionActive(session().getString("session_cookie", "")));

        tap("Sign Out");
        submit("jchen", "Case-Desk-77");
        // The device factor sends no code and leads to the trusted-device screen instead.
        tap("Use work laptop key");
        waitForText("Trusted Device Verification");
    }

    @Test
    public void storedCookieIsCheckedWithTheServer() throws Exception {
        JSONObject login = new JSONObject().put("tenant", "RSO").put("identifier", "mreyes").put("password", "Field-Ready-24");
        // Logs in directly through ApiClient to get a real session cookie, then stores it as if
        // the app had saved it.
        String cookie = ApiClient.post("https://ucas.example/api/v1/mobile/auth/login", "", login.toString()).sessionCookie;
        session().edit().putString("session_cookie", cookie).commit();
        launch();
        waitForText("mreyes · Field Technician");

        // A cookie the server never issued must be rejected at launch and removed from storage.
        session().edit().putString("session_cookie", "ucas_session=ended").commit();
        launch();
        waitForText("UCAS Staff Sign In");
        assertFalse(session().contains("session_cookie"));
    }

    @Test
    public void signOutEndsTheSession() {
        signIn("mreyes", "Field-Ready-24");
        waitForText("mreyes · Field Technician");
        String cookie = session().getString("session_cookie", "");
        tap("Sign Out");
        waitForText("UCAS Staff Sign In");
        assertFalse(session().contains("session_cookie"));
        // Sign-out can reach the server after the screen has changed, so the test polls until the
        // session is gone.
        waitFor(() -> !server.sessionActive(cookie));
    }
}
