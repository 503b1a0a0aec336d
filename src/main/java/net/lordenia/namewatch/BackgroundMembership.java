/*
 * Decides whether this install has an active subscription without any UI, choosing a path by the
 * build's distribution flag: a Play Billing purchase lookup, or a check against the web service.
 * The web path loads an AES-GCM encrypted account JSON from no-backup storage with an Android
 * Keystore key. It refreshes the session tokens when they are within a minute of expiry or are
 * rejected, writes rotated tokens back, and posts the device id to the access endpoint. Both paths
 * block the calling thread, return false for a definite non-member, and throw
 * VerificationUnavailable when no answer could be obtained.
 */
package net.lordenia.namewatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Re-verifies the subscription in the background. Website: the stored session
 * is decrypted, refreshed when close to expiry, and checked for entitlement.
 * Play: a headless Play Billing lookup, no UI.
 *
 * Throws {@link VerificationUnavailable} when the check can't be completed
 * (billing unreachable, no device id, network or server errors).
 */
public final class BackgroundMembership {

    /**
     * Thrown instead of returning false, so callers can tell "could not check" apart from "not a
     * member".
     */
    public static class VerificationUnavailable extends Exception {}
    /**
     * Raised only by post on HTTP 401, so callers can tell a rejected token from other failures
     * and retry or fall back.
     */
    private static class Unauthorized extends Exception {}

    /**
     * Blocks until one check finishes; any distribution value other than "website" takes the Play
     * path.
     */
    public static boolean verify(Context context) throws Exception {
        return "website".equals(BuildConfig.DISTRIBUTION)
                ? website(context)
                : play(context);
    }

    // ---- Play: headless billing lookup ----

    private static boolean play(Context context) throws Exception {
        // Released by whichever callback ends the attempt first (setup failure, query result or
        // disconnect); any later countDown is a no-op.
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean member = new AtomicBoolean(false);
        // Separates "query answered" from "member": it stays false on setup failure, disconnect or
        // timeout, and that turns into VerificationUnavailable rather than a false result.
        AtomicBoolean reached = new AtomicBoolean(false);
        BillingClient client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> {})   // required; unused here
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .build();
        // The connection is started on the main looper while this thread waits on the latch, so
        // verify must run off the main thread. If called on it, the posted task could only run
        // after the 30-second wait expired, and the check would come back unavailable.
        new Handler(Looper.getMainLooper()).post(() ->
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            done.countDown();
                            return;
                        }
                        client.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS).build(),
                                (billingResult, purchases) -> {
                                    // A null purchase list with an OK code still counts as
                                    // unreached.
                                    boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                            && purchases != null;
                                    reached.set(ok);
                                    if (ok) {
                                        for (Purchase purchase : purchases) {
                                            // Only fully purchased entries for the subscription
                                            // product count; a pending payment or another product
                                            // leaves member false.
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                                    && purchase.getProducts().contains("lordenia_namewatcher")) {
                                                member.set(true);
                                            }
                                        }
                                    }
                                    done.countDown();
                                });
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        done.countDown();
                    }
                }));
        try {
            // A timeout or an unanswered query throws; a reached query with no matching purchase
            // returns false.
            if (!done.await(30, TimeUnit.SECONDS) || !reached.get()) {
                throw new VerificationUnavailable();
            }
            return member.get();
        } finally {
            // Runs on every exit, including a timeout, after which a late callback can only touch
            // the local atomics and latch.
            client.endConnection();
        }
    }

    // ---- Website: native session, keys, refresh and entitlement ----

    static final String KEY = "namewatch.account.v1";
    private static final String API = "https://service.example/api/public/";

    /**
     * Lives in the no-backup directory, so Auto Backup skips it; AtomicFile keeps the old contents
     * intact until a write finishes.
     */
    static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "account.enc"));
    }

    /**
     * Looks up the existing AES key under alias KEY and never creates one; null when the alias is
     * absent, which website treats like a missing file: not a member.
     */
    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks.containsAlias(KEY)
                ? (SecretKey) ks.getKey(KEY, null)
                : null;
    }

    private static boolean website(Context context) throws Exception {
        AtomicFile file = file(context);
        SecretKey key = key();
        if (!file.getBaseFile().exists() || key == null) return false;

        JSONObject account = read(context, key);
        // A signed-out flag or a missing session both mean not a member, without any network call.
        if (account.optBoolean("signedOut", false)) return false;
        JSONObject session = account.optJSONObject("session");
        if (session == null) return false;

        // Refresh the access token a minute before it lapses.
        if (parseTime(session.get("expires_at")) <= System.currentTimeMillis() + 60_000L) {
            // For example, an expires_at of 1_700_000_000 is read as seconds, becomes
            // 1_700_000_000_000 ms, and triggers a refresh once now + 60000 reaches it.
            session = refresh(context, account, session, key);
        }

        // The device id is sent to the access endpoint; without it no check is possible, so this
        // is reported as unavailable rather than as a non-member.
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            throw new VerificationUnavailable();
        }
        JSONObject body = new JSONObject()
                .put("app", "namewatch")
                .put("deviceId", deviceId);
        JSONObject response;
        try {
            response = post("app-access", body, session.getString("access_token"));
        } catch (Unauthorized expired) {
            // Rejected access token: one retry with a freshly refreshed one.
            session = refresh(context, account, session, key);
            response = post("app-access", body, session.getString("access_token"));
        }
        // Access counts only when the service grants it with reason "membership"; access granted
        // for any other reason returns false.
        if (!response.optBoolean("access", false)
                || !"membership".equals(response.optString("reason"))) {
            return false;
        }
        // A missing or JSON-null end time means no end date; otherwise the end time must still lie
        // in the future.
        Object endsAt = response.opt("membershipEndsAt");
        return endsAt == null || endsAt == JSONObject.NULL
                || parseTime(endsAt) > System.currentTimeMillis();
    }

    /**
     * Exchanges the refresh token at app-sign-in, with no bearer header, for a new token pair,
     * stores it in account and persists it. Returns the new session, or the old one unchanged when
     * the refresh token gets a 401; other failures propagate.
     */
    private static JSONObject refresh(
            Context context, JSONObject account, JSONObject session, SecretKey key
    ) throws Exception {
        JSONObject refreshed;
        try {
            refreshed = post("app-sign-in", new JSONObject()
                    .put("refresh_token", session.getString("refresh_token")), null);
        } catch (Unauthorized invalid) {
            // The refresh token was rejected; keep the last known session.
            return session;
        }
        // Both tokens must be present before the session is replaced.
        refreshed.getString("access_token");
        refreshed.getString("refresh_token");
        // The getString calls throw when a token is missing, so a partial response aborts before
        // account or the file is touched.
        account.put("session", refreshed);

        // Persist the rotated tokens.
        write(context, account, key);
        return refreshed;
    }

    /** Decrypts the account file, which must exist. */
    static JSONObject read(Context context, SecretKey key) throws Exception {
        JSONObject account;
        // Locks SecureAccountPlugin's class object, the same monitor write uses, so reads and
        // writes through these methods never interleave.
        synchronized (SecureAccountPlugin.class) {
            ByteBuffer in = ByteBuffer.wrap(file(context).readFully());
            // The layout is a 4-byte big-endian IV length, the IV, then the ciphertext with its
            // 128-bit GCM tag, mirroring write.
            byte[] iv = new byte[in.getInt()];
            in.get(iv);
            byte[] ciphertext = new byte[in.remaining()];
            in.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal throws if the tag does not match (wrong key or altered file), so no
            // partially decrypted data is ever parsed.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            account = new JSONObject(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
        }
        return account;
    }

    /** Encrypts the account into the account file, replacing it whole. */
    static void write(Context context, JSONObject account, SecretKey key) throws Exception {
        synchronized (SecureAccountPlugin.class) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one on each write; it is read back
            // and stored ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(
                    account.toString().getBytes(StandardCharsets.UTF_8));
            AtomicFile file = file(context);
            FileOutputStream out = file.startWrite();
            try {
                // For example, a 12-byte IV and a 200-byte ciphertext give 4 + 12 + 200 = 216
                // bytes.
                out.write(ByteBuffer.allocate(4 + iv.length + ciphertext.length)
                        .putInt(iv.length).put(iv).put(ciphertext).array());
                file.finishWrite(out);
            } catch (Exception error) {
                // Discards the unfinished new file, leaving the previous contents in place before
                // the error is rethrown.
                file.failWrite(out);
                throw error;
            }
        }
    }

    /**
     * Accepts epoch seconds or milliseconds (as a number or numeric string), or an ISO-8601
     * timestamp with offset, and returns epoch milliseconds. Values below 100_000_000_000 are
     * taken as seconds: 1_700_000_000 becomes 1_700_000_000_000, while 1_700_000_000_000 is kept
     * as is.
     */
    private static long parseTime(Object value) {
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            return number < 100_000_000_000L ? number * 1000L : number;
        }
        String text = value.toString();
        try {
            long number = Long.parseLong(text);
            return number < 100_000_000_000L ? number * 1000L : number;
        } catch (NumberFormatException ignored) {
            // Non-numeric text must carry an offset or Z; otherwise parse throws
            // DateTimeParseException.
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        }
    }

    private static JSONObject post(String function, JSONObject body, String token) throws Exception {
        // Appends the function name, such as app-access, to the API base.
        return post(new URL(API + function), body, token);
    }

    /** Also used by ScanWorker for app-scan, at the origin that the page gives. */
    static JSONObject post(URL url, JSONObject body, String token) throws Exception {
        // Sends body as JSON with an optional bearer token and returns the parsed JSON reply. A
        // 401 becomes Unauthorized; any other non-2xx status, including an unfollowed 3xx, becomes
        // VerificationUnavailable.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A redirect would send the Authorization header off-host — never follow.
        connection.setInstanceFollowRedirects(false);
        // Bounded timeouts so verification never blocks indefinitely.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status == 401) throw new Unauthorized();
            if (status < 200 || status >= 300) throw new VerificationUnavailable();
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The reply is capped at 65536 bytes; the check runs before each chunk is
                    // appended, so a 65537-byte body fails on its last chunk.
                    if (out.size() + read > 65536) throw new VerificationUnavailable();
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // Disconnects on every path, including exceptions thrown for status or size.
            connection.disconnect();
        }
    }
}
