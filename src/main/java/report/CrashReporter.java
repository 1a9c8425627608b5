/*
 * Builds a plain-text crash report when an uncaught exception reaches this handler, then hands the
 * exception back to the previous default handler. The report joins a timestamp, the app version
 * and package, device build fields, storage and memory figures, the stack trace and up to five
 * causes. It goes out as an intent extra to a service that AlarmManager starts three seconds
 * later. The stored current user is added when a listener is set. The context, listener and
 * defaultHandler fields must be set before an exception arrives.
 */
package report;

import app.ui.TrackerInit;

import app.config.PrefsUtil;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.quanta.camp.apptracker.ErrorReportService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Restored as the process default and called after the report is scheduled; it is called even
     * when no report is made, so it must be non-null.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;

    public Context context;
    /**
     * When set, it must be a TrackerInit.ContextListener, since its context is read through a cast
     * to find the preferences holding the current user.
     */
    public TrackerHelper.Listener listener;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // With no context nothing is collected or scheduled, and control goes straight to the
        // default handler.
        if (context != null) {
            final StringBuilder errorReport = new StringBuilder();
            final Date currentDate = new Date();
            // Locale.US keeps the timestamp digits and format the same whatever the device locale
            // is.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            errorReport.append("Error Report collected on : ").append(sdf.format(currentDate));
            errorReport.append("\n");
            errorReport.append("Information :");
            errorReport.append("\n");
            errorReport.append("==============");
            errorReport.append("\n");

            final Context context = this.context;
            final PackageManager pm = context.getPackageManager();

            String versionName = "";
            String versionNumber = "";
            String packageName = "";
            PackageInfo info;
            // If the package lookup fails, the three version strings stay empty and the report
            // still goes ahead.
            try {
                info = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
                // For example, versionName "2.1" with versionCode 7 gives "2.1 (7)"; with a code
                // of 0 it gives just "2.1".
                versionNumber = info.versionName + (info.versionCode > 0 ? " (" + info.versionCode + ")" : "");
                packageName = info.packageName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            final StringBuilder sb = new StringBuilder();
            sb.append("Version : " + versionName);
            sb.append("\n");
            // The argument is evaluated before sb.append runs. Each appendSection call finishes
            // the pending line, copies it plus a newline into sb, and returns a new builder seeded
            // with the next label. For example, the first call turns "Build Number : " into "Build
            // Number : 2.1 (7)\n" in sb and returns "Package : ". The last returned builder gets
            // "Time : " plus Build.TIME, and that text lands in sb after all the other lines. The
            // remaining appends then chain on sb itself.
            sb.append(TextBuilder.appendSection(TextBuilder.appendSection(TextBuilder.appendSection(
                    TextBuilder.appendSection(TextBuilder.appendSection(TextBuilder.appendSection(
                    TextBuilder.appendSection(TextBuilder.appendSection(TextBuilder.appendSection(
                    TextBuilder.appendSection(TextBuilder.appendSection(TextBuilder.appendSection(
                    TextBuilder.appendSection(TextBuilder.appendSection(TextBuilder.appendSection(
                    new StringBuilder().append("Build Number : "), versionNumber, sb, "\n", "Package : "),
                    packageName, sb, "\n", "Phone Model : "),
                    android.os.Build.MODEL, sb, "\n", "Android Version : "),
                    android.os.Build.VERSION.RELEASE, sb, "\n", "Android SDK Version : "),
                    String.valueOf(android.os.Build.VERSION.SDK_INT), sb, "\n", "Board : "),
                    android.os.Build.BOARD, sb, "\n", "Brand : "),
                    android.os.Build.BRAND, sb, "\n", "Device : "),
                    android.os.Build.DEVICE, sb, "\n", "Display : "),
                    android.os.Build.DISPLAY, sb, "\n", "Finger Print : "),
                    android.os.Build.FINGERPRINT, sb, "\n", "Host : "),
                    android.os.Build.HOST, sb, "\n", "ID : "),
                    android.os.Build.ID, sb, "\n", "Model : "),
                    android.os.Build.MODEL, sb, "\n", "Product : "),
                    android.os.Build.PRODUCT, sb, "\n", "Tags : "),
                    android.os.Build.TAGS, sb, "\n", "Time : ").append(android.os.Build.TIME).toString())
                    .append("\n")
                    .append("Type : " + android.os.Build.TYPE)
                    .append("\n")
                    .append("User : " + Build.USER)
                    .append("\n");

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, totalBlocks;
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
            // The byte count is blocks times block size, computed as longs; for example, 1,000,000
            // blocks of 4096 bytes gives 4,096,000,000.
            sb.append("Total Internal Storage : " + totalBlocks * blockSize).append("\n");

            // Available space comes from a second StatFs on the same data directory, so it
            // reflects a fresh reading.
            path = Environment.getDataDirectory();
            stat = new StatFs(path.getPath());
            long availableBlocks;

            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            sb.append("Available Internal Storage : " + availableBlocks * blockSize).append("\n");

            ActivityManager actManager;
            ActivityManager.MemoryInfo memInfo;
            actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // Integer division converts bytes to whole megabytes; for example, 3,221,225,472 /
            // 1,048,576 = 3072, and any remainder is dropped.
            sb.append("Total Memory : " + String.valueOf(memInfo.totalMem / (1024 * 1024))).append("MB");
            sb.append("\n");
            sb.append("Available Memory : " + memInfo.availMem / (1024 * 1024)).append("MB");
            sb.append("\n");
            // getLargeMemoryClass already returns megabytes, so no conversion is applied.
            sb.append("Heap Size Limit : " + actManager.getLargeMemoryClass()).append("MB");
            sb.append("\n");

            // Only this process id is queried, so at most the first entry is used; its figures are
            // in kilobytes.
            Debug.MemoryInfo[] memoryInfo = actManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            if (memoryInfo != null && memoryInfo.length > 0) {
                sb.append("dalvikPrivateDirty  : ").append(memoryInfo[0].dalvikPrivateDirty).append("KB");
                sb.append("\n");
                sb.append("dalvikPss  : ").append(memoryInfo[0].dalvikPss).append("KB");
                sb.append("\n");
                sb.append("TotalPrivateDirty  : ").append(memoryInfo[0].getTotalPrivateDirty()).append("KB");
                sb.append("\n");
                sb.append("TotalPss  : ").append(memoryInfo[0].getTotalPss()).append("KB");
                sb.append("\n");
            }
            errorReport.append(sb.toString()).append("\n");

            errorReport.append("Stack : \n");
            errorReport.append("======= \n");
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            // The whole stack trace, with its own "Caused by" lines, is captured into a string.
            e.printStackTrace(printWriter);
            final String stacktrace = result.toString();
            errorReport.append(stacktrace);
            printWriter.close();

            errorReport.append("\n");
            errorReport.append("Cause : \n");
            errorReport.append("======= \n");

            final Writer result2 = new StringWriter();
            final PrintWriter printWriter2 = new PrintWriter(result2);
            Throwable t2 = e.getCause();
            int count = 0;
            // At most five causes are walked. Each printout also includes that cause's own nested
            // causes, so lines can appear more than once.
            while (t2 != null && (count < 5)) {
                t2.printStackTrace(printWriter2);
                printWriter2.println();
                t2 = t2.getCause();
                count++;
            }
            final String stacktrace2 = result2.toString();
            errorReport.append(stacktrace2);
            printWriter2.close();
            errorReport.append("**** End of current Report ***");
            final Intent intent = new Intent(context, ErrorReportService.class);
            intent.putExtra("Report", errorReport.toString());
            if (listener != null) {
                // The cast fails with ClassCastException if the listener is any other
                // implementation.
                final Context ctx = ((TrackerInit.ContextListener) listener).context;
                String packageName3 = ctx.getPackageName();
                // One specific package name is mapped to a shorter one before the preferences file
                // name is built.
                if ("com.syriza.cmp.freecall".equals(packageName3))
                    packageName3 = "com.syriza.cmp";
                // The file name becomes the package name followed by ".preference.system", opened
                // privately.
                final SharedPreferences prefs = PrefsUtil.openPrefs(packageName3, ".preference.system", ctx, Context.MODE_PRIVATE);
                // An empty string is sent when no current user is stored.
                intent.putExtra("UserId", prefs.getString("current_user", ""));
            }

            // FLAG_ONE_SHOT lets the pending intent be used only once.
            final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            //Start the error report service after 3 seconds
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device, so delivery may wait until
            // the device is awake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
        }
        //Call the Default Exception Handler for the existing Application
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // Making the earlier handler the default first means later uncaught exceptions go straight
        // to it, not back here.
        defaultHandler.uncaughtException(t, e);
        // Cleared after delegating; a further call into this handler would find no handler to
        // delegate to.
        defaultHandler = null;
    }
}
