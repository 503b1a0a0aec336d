/*
 * Tests the stored account and the background membership check. Accounts go in through the
 * SecureAccount plugin via Page, and BackgroundMembership.verify is called directly against a
 * local HTTPS WebService. membership() replaces the service's sign-in and app-access handlers so
 * that only the bearer token access-2 is accepted. It also records each Authorization header, in
 * order, to show when the check refreshes the session and retries. Every test first adds the test
 * keystore provider and sets a device id.
 */
package net.lordenia.namewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.AndroidKeyStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class SecureAccountTest {
    /**
     * A value in seconds far beyond the current time, so a session that expires then is never
     * close to lapsing.
     */
    private static final long LATER = 4_000_000_000L;
    /**
     * The handler adds to this list on the server's thread while the test reads it on its own
     * thread.
     */
    private final List<String> access = new CopyOnWriteArrayList<>();
    private HttpsServer service;
    private Page page;

    @Before
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStore());
        service = WebService.start("stubs/service.p12", List.of());
        page = new Page();
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stop() {
        service.stop(0);
    }

    private void save(JSONObject account) throws Exception {
        JSONObject answer = page.call("SecureAccount", "save", new JSONObject().put("account", account).toString());
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    private static JSObject session(String accessToken, String refreshToken, long expiresAt) {
        return new JSObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("expires_at", (Object) expiresAt);
    }

    private static JSObject account(String accessToken, long expiresAt) {
        return new JSObject().put("session", session(accessToken, "refresh-1", expiresAt));
    }

    /** The test's own service: sign-in gives "access-2", which app-access takes as a member's until the end. */
    private void membership(Object endsAt) {
        // createContext does not accept a path that already has a handler, so the old context is
        // removed first.
        service.removeContext("/api/public/app-sign-in");
        service.createContext("/api/public/app-sign-in", exchange -> WebService.answer(exchange, 200,
                session("access-2", "refresh-2", LATER).toString()));
        service.removeContext("/api/public/app-access");
        service.createContext("/api/public/app-access", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            access.add(token);
            // Any token other than access-2 gets 401 with the same body, which makes the check
            // refresh.
            WebService.answer(exchange, "Bearer access-2".equals(token) ? 200 : 401, new JSObject()
                    .put("access", true).put("reason", "membership").put("membershipEndsAt", endsAt).toString());
        });
    }

    @Test
    public void saveThenLoadGivesTheAccountBackAndTheFileHidesIt() throws Exception {
        save(account("access-1", LATER));
        JSONObject loaded = page.call("SecureAccount", "load", "{}").getJSONObject("data");
        assertEquals(account("access-1", LATER).toString(), loaded.getJSONObject("account").toString());
        byte[] file = Files.readAllBytes(new File(page.activity.getNoBackupFilesDir(), "account.enc").toPath());
        // ISO-8859-1 maps each byte to one character, so the plain refresh token would be found in
        // any bytes that held it.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("refresh-1"));
    }

    @Test
    public void noAccountSignedOutOrTheServiceRefusingIsNotAMember() throws Exception {
        // The three cases are: no saved file, a saved account with signedOut, and access-1 against
        // the service as started, without membership().
        assertFalse(BackgroundMembership.verify(page.activity));
        save(new JSONObject().put("signedOut", true));
        assertFalse(BackgroundMembership.verify(page.activity));
        save(account("access-1", LATER));
        assertFalse(BackgroundMembership.verify(page.activity));
    }

    @Test
    public void membershipCountsUntilItsEnd() throws Exception {
        // A null membershipEndsAt counts as open-ended. A time already past ends the membership.
        membership(JSONObject.NULL);
        save(account("access-2", LATER));
        assertTrue(BackgroundMembership.verify(page.activity));
        membership("2001-01-01T00:00:00Z");
        assertFalse(BackgroundMembership.verify(page.activity));
    }

    @Test
    public void aSessionAboutToLapseIsRefreshedAndKept() throws Exception {
        membership(LATER);
        // An expiry 30 seconds from now counts as about to lapse. The recorded headers show that
        // the session was refreshed before any access check, and load shows that refresh-2 was
        // saved.
        save(account("access-1", System.currentTimeMillis() / 1000 + 30));
        assertTrue(BackgroundMembership.verify(page.activity));
        assertEquals(List.of("Bearer access-2"), access);
        JSONObject loaded = page.call("SecureAccount", "load", "{}").getJSONObject("data");
        assertEquals("refresh-2", loaded.getJSONObject("account").getJSONObject("session").get("refresh_token"));
    }

    @Test
    public void aRejectedAccessTokenIsRefreshedOnceAndRetried() throws Exception {
        membership(JSONObject.NULL);
        save(account("access-1", LATER));
        assertTrue(BackgroundMembership.verify(page.activity));
        // access-1 is refused with 401, so one refresh yields access-2 and the check is retried
        // once with it.
        assertEquals(List.of("Bearer access-1", "Bearer access-2"), access);
    }

    @Test
    public void noDeviceIdLeavesTheCheckUnavailable() throws Exception {
        save(account("access-1", LATER));
        // Without a device id, verify throws instead of returning false. ScanWorker catches that
        // exception and retries the job.
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertThrows(BackgroundMembership.VerificationUnavailable.class,
                () -> BackgroundMembership.verify(page.activity));
    }
}
