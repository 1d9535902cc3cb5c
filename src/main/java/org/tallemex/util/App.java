/*
 * Collects app-wide helpers: global debug flags, tagged logging, a server-address override, the
 * device language, and an uncaught-exception handler that posts a crash report to a server.
 * installPhoneHomeExceptionHandler wraps a thread's current handler in PhoneHomeExceptionHandler,
 * which builds the report from the stack trace and device details, sends it through serverUrl, and
 * then passes the exception on to the wrapped handler.
 */
package org.tallemex.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bikenatureguide.R;

public class App {
    public static boolean EMULATOR = "sdk".equals(Build.PRODUCT);
    public static boolean DEBUG = false;
    public static boolean DEBUGAPI = false;
    /**
     * The derived flags are computed once when the class loads, so assigning DEBUG or EMULATOR
     * later leaves PRESENTATION_MODE and AGILE_MODE unchanged.
     */
    public static boolean PRESENTATION_MODE = EMULATOR || DEBUG;
    public static boolean AGILE_MODE = DEBUG;

    /* basic debug logging */
    public static void log(String msg) {
        // Debug messages are dropped unless DEBUG is set; critical below always logs at error
        // level.
        if ( DEBUG ) {
            Log.d("TalleMex",msg);
        }
    }

    /* basic error logging */
    public static void critical(String msg) {
        Log.e("TalleMex",msg);
    }

    /* with the system property server.url set, the address goes to that host, path kept */
    public static String serverUrl(String url) {
        String server = System.getProperty("server.url");
        return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]*", "");
    }

    /**
     * Reads 3-letter preferred language from device settings
     *
     * @param context - Activity context
     * @return lang - 3-letter preferred language
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getISO3Language();
    }
    public static void installPhoneHomeExceptionHandler(Context context, Thread t) {
        // The instanceof check keeps repeated installs on the same thread from stacking reports;
        // the existing handler, possibly null, becomes the one the report hands off to.
        if(!(t.getUncaughtExceptionHandler() instanceof PhoneHomeExceptionHandler)) {
            t.setUncaughtExceptionHandler(new PhoneHomeExceptionHandler(t.getUncaughtExceptionHandler(),context));
        }
    }

    /**
     * Upon uncaught exceptions, will try to phone home before handing
     * that exception to the previous uncaught exception handler.
     */
    public static class PhoneHomeExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Context context;
        private Thread.UncaughtExceptionHandler oldHandler;
        public PhoneHomeExceptionHandler(Thread.UncaughtExceptionHandler oldHandler,Context context) {
            this.context = context;
            this.oldHandler = oldHandler;
            Thread.UncaughtExceptionHandler nextHandler = oldHandler;
            while(nextHandler != null && nextHandler instanceof PhoneHomeExceptionHandler) {
                nextHandler = ((PhoneHomeExceptionHandler) nextHandler).oldHandler;
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e("ExceptionHandler", "uncaughtException");
            log("exception reporter caught " + ex.getClass().getName() + ": " + ex.getMessage());
            ex.printStackTrace();

            // Without a context no report is built or sent, and the wrapped handler is not called
            // either.
            if(context != null) {
                StringWriter w = new StringWriter();
                ex.printStackTrace(new PrintWriter(w));

                StringWriter info = new StringWriter();
                try {
                    info.append("Model: " + Build.MODEL);
                    // Any exception from these lookups appends its message instead, so the report
                    // is still sent with whatever was gathered.
                    info.append("\nInstallation ID: " + Installation.id(context));
                    info.append("\nBCG Version: " + context.getPackageManager().getPackageInfo("org.tallemex", 0).versionName);
                } catch (Exception e1) {
                    info.append("\n" + e1.getMessage());
                }

                // A failed upload is only printed, so the previous handler still runs afterwards.
                // The main thread forbids network calls, and this report may run on it.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                try {
                    HttpClient http = new DefaultHttpClient();
                    // The target comes from a string resource, redirected by serverUrl when
                    // server.url is set; the report is a form-encoded POST of the thread name, the
                    // full stack trace and the device info, and the response is not read.
                    HttpPost p = new HttpPost(serverUrl(context.getString(R.string.exception_submit_url)));
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("thread", thread.getName()));
                    params.add(new BasicNameValuePair("exception", w.toString()));
                    params.add(new BasicNameValuePair("info", info.toString()));
                    p.setEntity(new UrlEncodedFormEntity(params));
                    http.execute(p);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Chaining last means the previous handler acts only after the upload attempt has
                // finished or failed.
                if(oldHandler != null)
                    this.oldHandler.uncaughtException(thread,ex);
            }
        }
    }
}
