/*
 * Shows church calendar pages in a WebView, either one day at a time or a year's holiday list, in
 * English or Russian. onCreate wires the buttons and the date picker. Each navigation changes the
 * shared static cal and calls showOCalendar, which clamps the date to the supported range, copies
 * it into mYear/mMonth/mDay, builds the page URL from date, language and holiday mode, and saves
 * the preferences. The current language lives only as the text of langButton, which showOCalendar
 * and the error handler read back. Text zoom and language persist in a private preferences file.
 */
package com.prilatro.orthodoxcalendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class OrthodoxCalendarActivity extends AppCompatActivity{
    /**
     * Preferences file holding myLanguage (the langButton text) and myTextZoom (the WebView text
     * zoom percent).
     */
    public static final String PREFS_NAME = "OCalendarPrefsFile";
    /**
     * Date being shown. It is static, so it survives the finish-and-restart in
     * onConfigurationChanged and the new activity opens on the same day. Handlers change it in
     * place, except todayButton, which replaces it.
     */
    public static Calendar cal = Calendar.getInstance();
    /**
     * Upper and lower bounds for cal. onCreate sets their dates, and their time of day is whatever
     * getInstance returned.
     */
    public static Calendar calmax = Calendar.getInstance();
    public static Calendar calmin = Calendar.getInstance();
    private Button backButton, forwardButton, langButton,
            nextButton, prevButton, todayButton, incrButton,
            decrButton,mPickDate;
    private ToggleButton holiButton;

    /**
     * Copy of the last shown or picked date, with a 0-based month as in Calendar. It is used to
     * sync the DatePicker and to choose the holiday page's year.
     */
    private static int mYear;
    private static int mMonth;
    private static int mDay;
    /**
     * Text zoom percent, kept between 60 and 200 by the zoom buttons in steps of 5.
     */
    private int wTextZoom = 100;

    private ProgressBar pd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);

        // The range is 1 Jan 1977 to 31 Dec 2099; showOCalendar clamps to it.
        calmax.set(2099,Calendar.DECEMBER,31);
        calmin.set(1977,Calendar.JANUARY,1);

        pd = findViewById(R.id.web_view_progress_bar);
        final WebView wv = findViewById(R.id.webview);

        WebSettings ws = wv.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);

        SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // On first run the default 100 is stored, so the zoom buttons, which read myTextZoom from
        // preferences with a -1 fallback, find a real value.
        if (!settings2.contains("myTextZoom")) {
            wTextZoom = 100;
            SharedPreferences.Editor ed = settings2.edit();
            ed.putInt("myTextZoom", wTextZoom);
            ed.apply();
        } else {wTextZoom = settings2.getInt("myTextZoom", -1);}
        ws.setTextZoom(wTextZoom);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar appears only while a load is below 100 percent and hides at 100. At that
                // point the history is settled, so back and forward are enabled to match canGoBack
                // and canGoForward. Those buttons are assigned further down, but the first load
                // starts only at the end of onCreate.
                if (progress < 100 && pd.getVisibility() == ProgressBar.GONE) {
                    pd.setVisibility(ProgressBar.VISIBLE);
                }
                pd.setProgress(progress);
                if (progress == 100) {
                    pd.setVisibility(ProgressBar.GONE);
                    if (wv.canGoBack()) {backButton.setEnabled(true);}
                    else{backButton.setEnabled(false);}
                    if (wv.canGoForward()) {forwardButton.setEnabled(true);}
                    else{forwardButton.setEnabled(false);}
                }
            }
        });

        final Activity activity=this;
        wv.setWebViewClient(new WebViewClient(){
            // Replaces the page with a bordered error box and shows a short toast. The text is in
            // Russian when langButton reads ru and in English otherwise, and the description is
            // appended in both cases.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if("ru".equals(langButton.getText().toString())){
                    Toast.makeText(activity,"Не удалось установить соединение с www.church-calendar.example."+description, Toast.LENGTH_SHORT).show();
                    final String html_data = "<div align=\"center\" style=\"border:1px solid red\">Не удалось установить соединение с www.church-calendar.example.<br>" + description + "</div>";
                    wv.loadDataWithBaseURL(null, html_data, "text/html", "utf-8", null);
                }
                else{
                    Toast.makeText(activity,"Failed to connect to the www.church-calendar.example."+description, Toast.LENGTH_SHORT).show();
                    final String html_data = "<div align=\"center\" style=\"border:1px solid red\">Failed to connect to the www.church-calendar.example.<br>" + description + "</div>";
                    wv.loadDataWithBaseURL(null, html_data, "text/html", "utf-8", null);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError (WebView view, WebResourceRequest wrq, WebResourceError wre){
                // Only the page itself: a failed image or script must not replace a page that loaded.
                if (wrq.isForMainFrame()) onReceivedError(view,wre.getErrorCode(),wre.getDescription().toString(),wrq.getUrl().toString());
            }
        });

        backButton = findViewById(R.id.back);
        forwardButton = findViewById(R.id.forward);
        langButton = findViewById(R.id.lang);
        nextButton = findViewById(R.id.next);
        prevButton = findViewById(R.id.prev);
        todayButton = findViewById(R.id.today);
        incrButton = findViewById(R.id.increase_text);
        decrButton = findViewById(R.id.decrease_text);

        incrButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Reads the stored zoom rather than the field, adds 5 and caps the result at 200,
                // so 195 becomes 200 and 200 stays 200. The new value is applied at once and
                // saved.
                SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                wTextZoom = settings2.getInt("myTextZoom", -1);
                wTextZoom = wTextZoom + 5;
                if (wTextZoom > 200) wTextZoom = 200;
                ws.setTextZoom(wTextZoom);
                SharedPreferences.Editor ed = settings2.edit();
                ed.putInt("myTextZoom", wTextZoom);
                ed.apply();
            }
        });

        decrButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Mirrors the increase button with a floor of 60: 100 becomes 95 and 62 becomes
                // 60.
                SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                wTextZoom = settings2.getInt("myTextZoom", -1);
                wTextZoom = wTextZoom - 5;
                if (wTextZoom<60) wTextZoom = 60;
                ws.setTextZoom(wTextZoom);
                SharedPreferences.Editor ed = settings2.edit();
                ed.putInt("myTextZoom", wTextZoom);
                ed.apply();
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                wv.goBack();
            }
        });

        forwardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                wv.goForward();
            }
        });

        langButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The button text names the current language, not the target. en switches to ru
                // and anything else to en, then the same date is reloaded, and showOCalendar saves
                // the new language.
                if("en".equals(langButton.getText().toString())){
                    langButton.setText("ru");
                    showOCalendar(cal,langButton,wv);
                  }
                else {
                    langButton.setText("en");
                    showOCalendar(cal,langButton,wv);
                  }
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // In holiday mode a step is one year, otherwise one day. showOCalendar then clamps
                // cal, so stepping past 31 Dec 2099 lands back on that day.
                if(holiButton.isChecked()){
                    cal.add(Calendar.YEAR, 1);
                }
                else{
                    cal.add(Calendar.DATE, 1);
                }
                showOCalendar(cal,langButton,wv);
                // The picker is synced only while it is open. Opening it in mPickDate already
                // moves it to mYear/mMonth/mDay, which showOCalendar has just set.
                DatePicker datePicker = findViewById(R.id.datePicker);
                if(datePicker != null && datePicker.getVisibility() == View.VISIBLE)
                {
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                    datePicker.updateDate(mYear, mMonth, mDay);
                }
            }
        });

        prevButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if(holiButton.isChecked()){
                    cal.add(Calendar.YEAR, -1);
                }
                else{
                    // Before 1 Jan 1977, the clamp in showOCalendar returns the date to that day.
                    cal.add(Calendar.DATE, -1);
                }
                showOCalendar(cal,langButton,wv);
                DatePicker datePicker = findViewById(R.id.datePicker);
                if(datePicker != null && datePicker.getVisibility() == View.VISIBLE)
                {
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                    datePicker.updateDate(mYear, mMonth, mDay);
                }
            }
        });

        todayButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A fresh instance for the current moment, so the time of day is reset as well as
                // the date.
                cal = Calendar.getInstance();
                showOCalendar(cal, langButton, wv);
                DatePicker datePicker = findViewById(R.id.datePicker);
                if (datePicker != null && datePicker.getVisibility() == View.VISIBLE) {
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                    datePicker.updateDate(mYear, mMonth, mDay);
                }
            }
        });

        holiButton = findViewById(R.id.holidays);
        holiButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Turning holiday mode on loads the holiday list for mYear, the year last shown,
                // and yellow text marks the mode. Turning it off reloads the day view for cal.
                if(holiButton.isChecked()){
                    holiButton.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorYellow));
                    if("en".equals(langButton.getText().toString())){
                    wv.loadUrl("https://www.church-calendar.example/icalendar/holidaysandroid/"+mYear+".html");
                    }
                    else
                    {
                    wv.loadUrl("https://www.church-calendar.example/ru/icalendar/holidaysandroid/"+mYear+".html");
                    }
                 }
                else{
                    holiButton.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorWtite));
                    showOCalendar(cal,langButton,wv);
                  }
            }
        });

        mPickDate = findViewById(R.id.pickDate);
        mPickDate.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                DatePicker datePicker = findViewById(R.id.datePicker);
                if (datePicker != null) {
                    // Toggles the picker. Closing it commits the picked date into cal and the
                    // mirror fields. Opening it first moves it to mYear/mMonth/mDay so it shows
                    // the date in view, and yellow text marks it open.
                    if (datePicker.getVisibility() == View.VISIBLE) {
                        mDay = datePicker.getDayOfMonth();
                        mMonth = datePicker.getMonth();
                        mYear = datePicker.getYear();
                        // No page load here, because the picker's change listener already loads
                        // each date as the user changes it.
                        cal.set(mYear, mMonth, mDay);
                        datePicker.updateDate(mYear, mMonth, mDay);
                        datePicker.setVisibility(View.GONE);
                        mPickDate.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorWtite));
                    } else {
                        datePicker.updateDate(mYear, mMonth, mDay);
                        datePicker.setVisibility(View.VISIBLE);
                        mPickDate.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorYellow));
                    }
                }
            }
        });

        // Seeds the mirror fields from cal before init so the picker starts on the date in view.
        // After a restart this is the static cal's date, not today.
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        DatePicker datePicker = findViewById(R.id.datePicker);
        if(datePicker != null) {
            datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker _whichDate, int year, int month, int day) {
                    // Every change in the picker sets cal and loads that day at once. The views
                    // are looked up again by id, which gives the same views the fields hold.
                    cal.set(year,month,day);
                    langButton = findViewById(R.id.lang);
                    WebView wv = findViewById(R.id.webview);
                    showOCalendar(cal,langButton,wv);
                }
            });
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String languageToLoad = settings.getString("myLanguage", null);
        // With no saved language, the second getString returns its fallback. A default locale of
        // exactly ru_RU starts in Russian, and any other locale, including other Russian variants,
        // starts in English.
        if (languageToLoad == null) {
            if("ru_RU".equals(Locale.getDefault().toString())) {
                languageToLoad = settings.getString("myLanguage", "ru");
            }
            else {
                languageToLoad = settings.getString("myLanguage", "en");
            }
        }
        langButton.setText(languageToLoad);
        // First page load; it also writes both preferences.
        showOCalendar(cal,langButton,wv);
    }

    /**
     * Normalises calend in place and loads the matching page. Holiday mode uses only the year. The
     * day view takes month from the M pattern, which is 1-based, so when Calendar.MONTH is 0 the
     * query gets month=1. It reads holiButton, which onCreate assigns before its first call.
     */
    public void showOCalendar(Calendar calend, Button _langButton, WebView _wv) {
        // A date outside the range is reset to the end it crossed. Only year, month and day
        // change; the time of day is kept.
        if(calend.after(calmax)){
            calend.set(2099,Calendar.DECEMBER,31);
          }
        if(calend.before(calmin)){
            calend.set(1977,Calendar.JANUARY,1);
          }

        mYear = calend.get(Calendar.YEAR);
        mMonth = calend.get(Calendar.MONTH);
        mDay = calend.get(Calendar.DAY_OF_MONTH);
        String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(calend.getTime());
        String month = new SimpleDateFormat("M", Locale.getDefault()).format(calend.getTime());
        String day = new SimpleDateFormat("d", Locale.getDefault()).format(calend.getTime());
        if("en".equals(_langButton.getText().toString())){
            if(holiButton.isChecked()){
                _wv.loadUrl("https://www.church-calendar.example/icalendar/holidaysandroid/"+mYear+".html");
              }
            else{
                _wv.loadUrl("https://www.church-calendar.example/icalendar/indexand.php?month="+month+"&today="+day+"&year="+year+"&dt=1&header=1&lives=1&trp=1&scripture=1");
           }
        }
        else
        {
            if(holiButton.isChecked()){
                _wv.loadUrl("https://www.church-calendar.example/ru/icalendar/holidaysandroid/"+mYear+".html");
            }
            else{
                _wv.loadUrl("https://www.church-calendar.example/ru/icalendar/indexand.php?month="+month+"&today="+day+"&year="+year+"&dt=1&header=1&lives=1&trp=1&scripture=1");
            }
        }
        // Saved on every load, so the next start, or the restart in onConfigurationChanged, uses
        // this language and zoom.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("myLanguage", _langButton.getText().toString());
        editor.putInt("myTextZoom", wTextZoom);
        editor.apply();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Writes the same two values as showOCalendar and the zoom buttons. The zoom field is
        // always the last value applied.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("myLanguage", langButton.getText().toString());
        editor.putInt("myTextZoom", wTextZoom);
        editor.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restart the activity on normal and small screens
        if ((getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // The same intent rebuilds the activity with the layout for the new configuration. The
            // static cal keeps the date, and the language comes back from preferences. Other
            // screen sizes keep the running activity.
            finish();
            startActivity(getIntent());

        }
        else if ((getResources().getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL) {
            finish();
            startActivity(getIntent());
        }
    }

   }
