/*
 * Robolectric tests of OrthodoxCalendarActivity. Each test seeds the static
 * OrthodoxCalendarActivity.cal with a date before building the activity, clicks its buttons, and
 * compares the URL the WebView last loaded with one built by dayUrl or holidayUrl. The
 * SharedPreferences file is shared state: some tests write to it before a second start or between
 * clicks to show when the activity reads it. Engine callbacks (load progress and load errors) are
 * invoked by hand on the clients the activity registered, since the shadow WebView loads nothing
 * itself.
 */
package com.prilatro.orthodoxcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrthodoxCalendarActivityTest {
    /**
     * Base for every expected URL. The language prefix is "" for English and "ru/" for Russian,
     * and the Russian one carries its own trailing slash.
     */
    private static final String SITE = "https://www.church-calendar.example/";
    /**
     * Keeps the controller of the last start() so tests can later drive its lifecycle (pause,
     * stop, configurationChange). Each start() overwrites it.
     */
    private ActivityController<OrthodoxCalendarActivity> controller;

    /**
     * month is the zero-based Calendar constant. A fresh Calendar is made so that a change to the
     * static cal by an earlier start or test does not carry over. cal must be set before
     * buildActivity, because the activity shows that date as soon as it is set up.
     */
    private OrthodoxCalendarActivity start(int year, int month, int day) {
        OrthodoxCalendarActivity.cal = Calendar.getInstance();
        OrthodoxCalendarActivity.cal.set(year, month, day);
        controller = Robolectric.buildActivity(OrthodoxCalendarActivity.class).setup();
        return controller.get();
    }

    /**
     * month here is one-based, as in the URL. For example, dayUrl("", 2024, 3, 5) gives SITE +
     * "icalendar/indexand.php?month=3&today=5&year=2024&dt=1&header=1&lives=1&trp=1&scripture=1".
     */
    private static String dayUrl(String lang, int year, int month, int day) {
        return SITE + lang + "icalendar/indexand.php?month=" + month + "&today=" + day + "&year=" + year
                + "&dt=1&header=1&lives=1&trp=1&scripture=1";
    }

    /**
     * Only the year appears in the URL. For example, holidayUrl("ru/", 2025) gives SITE +
     * "ru/icalendar/holidaysandroid/2025.html".
     */
    private static String holidayUrl(String lang, int year) {
        return SITE + lang + "icalendar/holidaysandroid/" + year + ".html";
    }

    /**
     * Opens the same preferences file the activity uses; mode 0 is MODE_PRIVATE. Robolectric
     * resets application state between tests, so each test begins with an empty file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(OrthodoxCalendarActivity.PREFS_NAME, 0);
    }

    private static WebView web(OrthodoxCalendarActivity a) {
        return a.findViewById(R.id.webview);
    }

    /**
     * Returns null if nothing has been loaded yet.
     */
    private static String url(OrthodoxCalendarActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private static void click(OrthodoxCalendarActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int textColor(OrthodoxCalendarActivity a, int id) {
        return ((Button) a.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Calls the activity's own WebChromeClient with a load percentage, as the engine would. A
     * value of 100 is what marks a page as finished.
     */
    private static void progress(OrthodoxCalendarActivity a, int percent) {
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        chrome.onProgressChanged(web(a), percent);
    }

    @Test
    public void opensOnTodayInEnglishAndWritesDefaultZoom() {
        // The expected URL is built from the same Calendar the activity uses, and MONTH + 1 turns
        // the zero-based month into the URL's month.
        Calendar today = Calendar.getInstance();
        OrthodoxCalendarActivity.cal = today;
        OrthodoxCalendarActivity a = Robolectric.buildActivity(OrthodoxCalendarActivity.class).setup().get();
        assertEquals(dayUrl("", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)), url(a));
        assertEquals("en", ((Button) a.findViewById(R.id.lang)).getText().toString());
        assertEquals(100, web(a).getSettings().getTextZoom());
        // The -1 default proves the zoom was written at startup, not merely that it was read back.
        assertEquals(100, prefs().getInt("myTextZoom", -1));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void firstLanguageIsTheSavedOneElseRussianOnARussianDevice() {
        // With empty preferences, the first start follows the ru-rRU device locale. Once "en" is
        // saved, the saved value wins over the locale, and a saved zoom of 150 is applied to the
        // WebView.
        assertEquals(dayUrl("ru/", 2024, 3, 5), url(start(2024, Calendar.MARCH, 5)));
        prefs().edit().putString("myLanguage", "en").putInt("myTextZoom", 150).commit();
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        assertEquals(dayUrl("", 2024, 3, 5), url(a));
        assertEquals(150, web(a).getSettings().getTextZoom());
    }

    @Test
    public void nextAndPrevStepADayAndAnOpenPickerFollows() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        DatePicker picker = a.findViewById(R.id.datePicker);
        // The picker is opened first so the test can check that its shown date follows the next
        // and previous steps.
        click(a, R.id.pickDate);
        click(a, R.id.next);
        assertEquals(dayUrl("", 2024, 3, 6), url(a));
        assertEquals(6, picker.getDayOfMonth());
        click(a, R.id.prev);
        // Two steps back from the 6th land on the 4th (6 → 5 → 4).
        click(a, R.id.prev);
        assertEquals(dayUrl("", 2024, 3, 4), url(a));
        assertEquals(4, picker.getDayOfMonth());
    }

    @Test
    public void stepsAreClampedTo1977Through2099() {
        // Starting from the last allowed day, next leaves the date unchanged.
        OrthodoxCalendarActivity a = start(2099, Calendar.DECEMBER, 31);
        click(a, R.id.next);
        assertEquals(dayUrl("", 2099, 12, 31), url(a));
        // Moves the static cal under the running activity. The following assertion passes only
        // because the activity reads this shared Calendar when the button is clicked.
        OrthodoxCalendarActivity.cal.set(1977, Calendar.JANUARY, 1);
        click(a, R.id.prev);
        assertEquals(dayUrl("", 1977, 1, 1), url(a));
    }

    @Test
    public void holidayModeStepsAYear() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // In holiday mode each step moves by one year: 2024 → 2025, then two steps back reach
        // 2023.
        click(a, R.id.holidays);
        click(a, R.id.next);
        assertEquals(holidayUrl("", 2025), url(a));
        click(a, R.id.prev);
        click(a, R.id.prev);
        assertEquals(holidayUrl("", 2023), url(a));
    }

    @Test
    public void todayReturnsToTheCurrentDate() {
        // The test starts far from today so that a reload to the current date is visible.
        OrthodoxCalendarActivity a = start(2000, Calendar.JANUARY, 1);
        click(a, R.id.today);
        Calendar now = Calendar.getInstance();
        assertEquals(dayUrl("", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH)), url(a));
    }

    @Test
    public void languageButtonFlipsReloadsAndIsKeptForTheNextStart() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // The language flips from English to Russian and is saved at once: the preference is
        // checked before any lifecycle stop, and a fresh start() reads it.
        click(a, R.id.lang);
        assertEquals(dayUrl("ru/", 2024, 3, 5), url(a));
        assertEquals("ru", prefs().getString("myLanguage", null));
        assertEquals(dayUrl("ru/", 2024, 3, 5), url(start(2024, Calendar.MARCH, 5)));
    }

    @Test
    public void holidaysToggleShowsTheYearAndBackTheDay() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        click(a, R.id.holidays);
        assertEquals(holidayUrl("", 2024), url(a));
        // Each toggle shows its state through its text color: colorYellow while on, colorWtite
        // while off.
        assertEquals(ContextCompat.getColor(a, R.color.colorYellow), textColor(a, R.id.holidays));
        click(a, R.id.holidays);
        assertEquals(dayUrl("", 2024, 3, 5), url(a));
        assertEquals(ContextCompat.getColor(a, R.color.colorWtite), textColor(a, R.id.holidays));
    }

    @Test
    public void datePickerOpensOnTheDateReloadsOnChangeAndClosesKeepingIt() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        DatePicker picker = a.findViewById(R.id.datePicker);
        click(a, R.id.pickDate);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(2024, picker.getYear());
        assertEquals(Calendar.MARCH, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
        assertEquals(ContextCompat.getColor(a, R.color.colorYellow), textColor(a, R.id.pickDate));
        // Changing the picker alone reloads the page. After the picker closes, next steps from the
        // picked date (2023-06-10 → 06-11), so the picked date becomes the current one.
        picker.updateDate(2023, Calendar.JUNE, 10);
        assertEquals(dayUrl("", 2023, 6, 10), url(a));
        click(a, R.id.pickDate);
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(ContextCompat.getColor(a, R.color.colorWtite), textColor(a, R.id.pickDate));
        click(a, R.id.next);
        assertEquals(dayUrl("", 2023, 6, 11), url(a));
    }

    @Test
    public void textSizeStepsByFiveAndIsSaved() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // Each click moves the zoom by 5: 100 → 105 up, then 105 → 100 → 95 down. Every change is
        // saved.
        click(a, R.id.increase_text);
        assertEquals(105, web(a).getSettings().getTextZoom());
        assertEquals(105, prefs().getInt("myTextZoom", -1));
        click(a, R.id.decrease_text);
        click(a, R.id.decrease_text);
        assertEquals(95, web(a).getSettings().getTextZoom());
    }

    @Test
    public void textSizeIsCappedAt200AndFlooredAt60() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // The preference is rewritten under the running activity, and the clicks then start from
        // it. Up from 198: 203 is capped at 200, and the second click stays at 200. Down from 62:
        // 57 is raised to the floor of 60.
        prefs().edit().putInt("myTextZoom", 198).commit();
        click(a, R.id.increase_text);
        click(a, R.id.increase_text);
        assertEquals(200, web(a).getSettings().getTextZoom());
        prefs().edit().putInt("myTextZoom", 62).commit();
        click(a, R.id.decrease_text);
        assertEquals(60, web(a).getSettings().getTextZoom());
    }

    @Test
    public void backAndForwardFollowTheHistoryOnceAPageIsLoaded() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // The shadow WebView keeps no history of loadUrl on its own, so each load is pushed by
        // hand, giving two entries with the 6th current.
        shadowOf(web(a)).pushEntryToHistory(url(a));
        click(a, R.id.next);
        shadowOf(web(a)).pushEntryToHistory(url(a));
        // Back and forward are enabled only after a load reports 100. With the 6th current, back
        // is possible and forward is not.
        progress(a, 100);
        assertTrue(a.findViewById(R.id.back).isEnabled());
        assertFalse(a.findViewById(R.id.forward).isEnabled());
        click(a, R.id.back);
        // getOriginalUrl reports the history entry the shadow now points at after goBack.
        assertEquals(dayUrl("", 2024, 3, 5), web(a).getOriginalUrl());
        progress(a, 100);
        assertTrue(a.findViewById(R.id.forward).isEnabled());
        click(a, R.id.forward);
        assertEquals(dayUrl("", 2024, 3, 6), web(a).getOriginalUrl());
    }

    @Test
    public void loadBarShowsBelow100AndHidesAt100() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        ProgressBar bar = a.findViewById(R.id.web_view_progress_bar);
        // The bar is hidden at 100, and below 100 it is shown with the percentage as its progress.
        progress(a, 100);
        assertEquals(View.GONE, bar.getVisibility());
        progress(a, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void connectionErrorShowsAToastAndARedBorderedMessage() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // Uses the older four-argument callback, with the page's own URL as the failing URL. The
        // activity shows a toast and loads, through loadDataWithBaseURL, a page that contains the
        // message, a red border and the engine's description.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "host lookup", url(a));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
        String data = shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("border:1px solid red") && data.contains("Failed to connect"));
        assertTrue(data.contains("host lookup"));
    }

    @Test
    public void connectionErrorOfThePageItselfIsInRussianWhenTheLanguageIsRu() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        click(a, R.id.lang);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // A failure that is not for the main frame (an image or script in the page) produces
        // neither a toast nor an error page.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), request(false), error);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web(a)).getLastLoadDataWithBaseURL());
        // The same error for the main frame produces both, and after the language flip the message
        // is in Russian.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), request(true), error);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось"));
        assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("Не удалось"));
    }

    /** A failed load as the engine reports it: for the page itself, or for an image or script in it. */
    static WebResourceRequest request(final boolean mainFrame) {
        // Only isForMainFrame varies; the URL is always SITE, and the request headers are null.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SITE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void stopSavesLanguageAndZoom() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        click(a, R.id.lang);
        // Clearing the file after the flip means the values read after stop can come only from a
        // save made while stopping: "ru", and the unchanged zoom of 100.
        prefs().edit().clear().commit();
        controller.pause().stop();
        assertEquals("ru", prefs().getString("myLanguage", null));
        assertEquals(100, prefs().getInt("myTextZoom", -1));
    }

    @Test
    public void configurationChangeRestartsOnTheSameDate() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // On a normal-size screen, a rotation finishes the activity and starts a new one. Built
        // from that restart intent, the new instance shows the same date.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        OrthodoxCalendarActivity b = Robolectric.buildActivity(OrthodoxCalendarActivity.class, restart).setup().get();
        assertEquals(dayUrl("", 2024, 3, 5), url(b));
    }

    @Test
    @Config(qualifiers = "large")
    public void configurationChangeOnALargeScreenKeepsTheScreen() {
        OrthodoxCalendarActivity a = start(2024, Calendar.MARCH, 5);
        // With the large qualifier, the same rotation leaves the activity running.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(a.isFinishing());
    }
}
