/*
 * Unit checks of TokenUtils and DateUtils, the token and date rules that the end-to-end jobs rely
 * on. Tokens are built by hand as base64url header and payload with a literal third part, so each
 * case sets only the claims it needs. The date case changes the default time zone and restores it
 * in finally, because DateUtils reads local time.
 */
package com.aldaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.TimeZone;

/** The rules that the jobs rest on: TokenUtils and DateUtils. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String token(String payload) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are unpadded base64url, as in a JWT; the third part is just the text
        // "sig".
        return b.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "." + b.encodeToString(payload.getBytes()) + ".sig";
    }

    private static String tokens(String groups) {
        // The groups argument is inserted as raw JSON, so "[]" gives an empty array and "null"
        // gives a null claim.
        return "{\"accessToken\":\"" + token("{\"username\":\"m-1\",\"cognito:groups\":" + groups + "}") + "\"}";
    }

    @Test
    public void aTokenExpiresAtItsExp() {
        // the app reads the phone's clock (robolectric.properties), which stands still in a test
        long now = SystemClock.uptimeMillis() / 1000;
        // An exp equal to the current second already counts as expired, and one second later does
        // not; a missing exp, a malformed token or an empty string all count as expired.
        assertTrue(TokenUtils.isExpired(token("{\"exp\":" + now + "}")));
        assertFalse(TokenUtils.isExpired(token("{\"exp\":" + (now + 1) + "}")));
        assertTrue(TokenUtils.isExpired(token("{\"username\":\"m-1\"}")));
        assertTrue(TokenUtils.isExpired("not-a-token"));
        assertTrue(TokenUtils.isExpired(""));
    }

    @Test
    public void loginAndChallengeAnswers() {
        // A login answer counts as successful whenever it has an "id", even an empty one and
        // whatever its message says; a message alone counts as failure.
        assertTrue(TokenUtils.isLoginSuccessful("{\"id\":\"42\",\"message\":\"invalid username or password\"}"));
        assertFalse(TokenUtils.isLoginSuccessful("{\"message\":\"invalid username or password\"}"));
        assertTrue(TokenUtils.isLoginSuccessful("{\"id\":\"\",\"message\":\"other\"}"));
        assertTrue(TokenUtils.isLoginSuccessful("{\"challenge\":\"NEW_PASSWORD_REQUIRED\",\"session\":\"s\"}"));
        assertTrue(TokenUtils.requiresNewPassword("{\"challenge\":\"NEW_PASSWORD_REQUIRED\",\"session\":\"s\"}"));
        assertFalse(TokenUtils.requiresNewPassword("{\"challenge\":\"MFA\"}"));
        assertFalse(TokenUtils.requiresNewPassword(tokens("[]")));
        assertEquals("m-1", TokenUtils.getUsername(tokens("[]")));
    }

    @Test
    public void onlyAnEmployeesFirstGroupRefusesIt() {
        // Only a first group of "employee" counts as an employee; ["manager","employee"], an empty
        // list and null are all treated as not an employee.
        assertFalse(TokenUtils.isNotEmployee(tokens("[\"employee\"]")));
        assertTrue(TokenUtils.isNotEmployee(tokens("[\"manager\",\"employee\"]")));
        assertTrue(TokenUtils.isNotEmployee(tokens("[]")));
        assertTrue(TokenUtils.isNotEmployee(tokens("null")));
    }

    @Test
    public void datesInBothFormats() {
        // a phone in Toronto: the ISO form is UTC, the American one local
        TimeZone zone = TimeZone.getDefault();
        // Set for the whole JVM, so it is restored in finally to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        try {
            java.util.Date date = DateUtils.parseDate("03/14/1985", DateFormatType.AMERICAN);
            // Midnight on March 14 in Toronto is 05:00 UTC, since Toronto is five hours behind UTC
            // then.
            assertEquals("1985-03-14T05:00:00.000Z", DateUtils.formatDate(date, DateFormatType.ISO8601));
            date = DateUtils.parseDate("1991-04-05T03:00:00.000Z", DateFormatType.ISO8601);
            // 03:00 UTC on April 5 is still the evening of April 4 in Toronto, so the American
            // form shows the earlier day.
            assertEquals("04/04/1991", DateUtils.formatDate(date, DateFormatType.AMERICAN));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("", DateUtils.formatDate(null, DateFormatType.AMERICAN));
        assertNull(DateUtils.parseDate(null, DateFormatType.ISO8601));
        assertNull(DateUtils.parseDate("", DateFormatType.AMERICAN));
        // Input in the wrong pattern for the requested format gives null rather than an exception.
        assertNull(DateUtils.parseDate("14.03.1985", DateFormatType.AMERICAN));
        assertNull(DateUtils.parseDate("03/14/1985", DateFormatType.ISO8601));
    }
}
