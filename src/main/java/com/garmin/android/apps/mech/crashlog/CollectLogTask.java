package com.garmin.android.apps.mech.crashlog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.util.Streams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Asynchronous task which collects the messages in the log for an application
 * into a single file and returns its location
 */
public class CollectLogTask extends AsyncTask<ArrayList<String>, String, File>
{
    /**
     * Tag for every Log.e call in this class.
     */
    private static final String TAG = CollectLogTask.class.getSimpleName();

    /**
     * Upper bound, in characters, on the logcat text kept; older text beyond this is dropped from
     * the front.
     */
    public static final int MAX_LOG_MESSAGE_LENGTH = 100000;
    
    /**
     * Platform line separator, written after every line in the log, property and ps files.
     */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private Context mContext;

    /**
     * Constructor
     *
     * @param context Context used for string lookups
     */
    public CollectLogTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected File doInBackground(ArrayList<String>... clArray)
    {
        File zipFile = null;
        try
        {
            File dumpDir = AppConstants.LOG_DUMP_DIR;
            // Only a missing directory is created; the thrown exception goes to the catch below
            // like every other failure.
            if (!dumpDir.exists() && !dumpDir.mkdirs())
                throw new Exception(String.format("%s directory cannot be created.", dumpDir.toString()));

            File logFile = new File(dumpDir, "log");
            File versionFile = new File(dumpDir, "app.version");
            File kernelFile = new File(dumpDir, "kernel.version");
            File propsFile = new File(dumpDir, "system.properties");
            File psFile = new File(dumpDir, "ps.output");

            publishProgress(mContext.getString(R.string.progress_gather_logs));
            StringBuilder log = collectLog(clArray);
            // getBytes() encodes with the platform default charset.
            Streams.copyAndClose(new ByteArrayInputStream(log.toString().getBytes()), new FileOutputStream(logFile));
            
            publishProgress(mContext.getString(R.string.progress_app_version));
            Streams.copyAndClose(new ByteArrayInputStream(getVersionNumber(mContext).getBytes()), new FileOutputStream(versionFile));
            
            publishProgress(mContext.getString(R.string.progress_kernel_version));
            Streams.copyAndClose(new ByteArrayInputStream(getFormattedKernelVersion().getBytes()), new FileOutputStream(kernelFile));
            
            publishProgress(mContext.getString(R.string.progress_sys_props));
            log = new StringBuilder();
            HashMap<String, String> props = getSystemProperties();
            // HashMap iteration order is unspecified, so properties are not written in sorted or
            // getprop order.
            for (String key : props.keySet())
            {
                log.append(key).append("=").append(props.get(key)).append(LINE_SEPARATOR);
            }
            Streams.copyAndClose(new ByteArrayInputStream(log.toString().getBytes()), new FileOutputStream(propsFile));
            
            publishProgress(mContext.getString(R.string.progress_running_procs));
            log = new StringBuilder();
            ArrayList<String> procs = getPSOutput();
            for (String proc : procs)
            {
                log.append(proc).append(LINE_SEPARATOR);
            }
            Streams.copyAndClose(new ByteArrayInputStream(log.toString().getBytes()), new FileOutputStream(psFile));

            // One-second resolution: two dumps within the same second get the same name, and the
            // second truncates and overwrites the first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
            String logName = String.format("%s.zip", sdf.format(new Date()));
            zipFile = new File(dumpDir, logName);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
            try
            {
                // Entry order in the archive follows this array.
                for (File file : new File[]{logFile, versionFile, kernelFile, propsFile, psFile})
                {
                    InputStream in = new FileInputStream(file);
                    // The input is opened before the entry, so a missing file throws before an
                    // empty entry is added; earlier files are already deleted and later ones stay
                    // on disk.
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try
                    {
                        Streams.copy(in, zip);
                    }
                    finally
                    {
                        in.close();
                        zip.closeEntry();
                        // Runs even when the copy fails, so a source file is removed whether or
                        // not its data reached the zip. The return value is ignored.
                        file.delete();
                    }
                }
            }
            finally
            {
                // Closing writes the zip central directory; without it the archive cannot be read.
                zip.close();
            }
        }
        catch (Exception exc)
        {
            Log.e(TAG, "CollectLogTask.doInBackground failed", exc);
            // A failure returns null, also when the zip was begun: a partial archive is not sent.
            zipFile = null;
            // Runs on the AsyncTask worker thread, not the UI thread.
            onException(exc);
        }
        return zipFile;
    }

    /**
     * No-op hook for subclasses; called on the background thread after the error is logged.
     */
    protected void onException(Throwable t) { }

    /**
     * Reads the log from the device for the given application.  If no
     * application is passed, then all apps are read.
     * 
     * @param clArray Command line arguments describing what to log (null if not specified)
     * 
     * @return Formatted log (never null)
     * 
     * @throws Exception
     */
    public static StringBuilder collectLog(ArrayList<String>... clArray) throws Exception
    {
        // Only clArray[0] is used; further lists are ignored. With null or no lists the command is
        // plain "logcat -d", which dumps the buffer and exits.
        StringBuilder log = new StringBuilder();
        ArrayList<String> cmdLine = new ArrayList<String>();
        cmdLine.add("logcat");
        cmdLine.add("-d");
        ArrayList<String> specArgs = ((clArray != null && clArray.length > 0) ? clArray[0] : null);
        if (specArgs != null)
            cmdLine.addAll(specArgs);
        for (String line : getCommandOutput(cmdLine.toArray(new String[cmdLine.size()])))
            log.append(line).append(LINE_SEPARATOR);
        // Keeps the newest text: a 150000-character log gives start 50000 and leaves the last
        // 100000 characters. The cut can fall mid-line.
        int start = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
        if (start > 0)
        {
            // Trim the beginning of the log since we're only interested in
            // recent logs
            log.delete(0, start);
        }
        return log;
    }

    /**
     * Gets the application version of the current app
     * 
     * @param context Context for the application
     * 
     * @return Version string
     */
    public static String getVersionNumber(Context context)
    {
        // Returned as "?" when the package lookup fails; otherwise whatever versionName holds.
        String versionNumber = "?";
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionNumber = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException exc)
        {
        }
        return versionNumber;
    }
    
    /**
     * Looks up the formatted kernel version from the kernel build
     * 
     * @return Formatted kernel version string
     */
    public static String getFormattedKernelVersion()
    {
        try
        {
            // Only the first line of /proc/version is read.
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            String procVersionStr;
            try
            {
                procVersionStr = reader.readLine();
            }
            finally
            {
                reader.close();
            }

            final String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
                "\\w+\\s+" + /* ignore: version */
                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            String formattedVersion = "Unavailable";
            final Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);
            if (!m.matches())
            {
                Log.e(TAG, "Regex did not match on /proc/version: " + procVersionStr);
            }
            else if (m.groupCount() < 4)
            {
                Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups");
            }
            else
            {
                // Three lines: release, then "user@host #build", then the date text.
                formattedVersion =
                    (new StringBuilder(m.group(1))).append("\n").append(m.group(2)).append(" ").append(m.group(3))
                        .append("\n").append(m.group(4)).toString();
            }
            return formattedVersion;
        }
        catch (IOException e)
        {
            Log.e(TAG, "IO Exception when getting kernel version for Device Info screen", e);
            // A read failure gives the same "Unavailable" as a line that does not match.
            return "Unavailable";
        }
    }

    /**
     * Reads the system properties on the local device by running getprop
     * 
     * @return Map of system properties
     */
    public static HashMap<String, String> getSystemProperties()
    {
        // Each getprop line is split by chop; only pairs with both key and value present and
        // non-empty are kept, and a repeated key keeps the last value. Any exception stops
        // parsing and returns what was gathered so far.
        HashMap<String, String> props = new HashMap<String, String>();
        try
        {
            for (String line : getCommandOutput(new String[]{"getprop"}))
            {
                String[] splitLine = chop(line);
                if (splitLine[0] != null && splitLine[1] != null && splitLine[0].length() > 0 && splitLine[1].length() > 0)
                    props.put(splitLine[0], splitLine[1]);
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        return props;
    }

    /**
     * Reads a list of active processes on the local device by running ps
     * 
     * @return List of process descriptions
     */
    public static ArrayList<String> getPSOutput()
    {
        ArrayList<String> output = null;
        try
        {
            // Any failure yields an empty list, never null.
            output = getCommandOutput(new String[]{"ps"});
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            output = new ArrayList<String>();
        }
        return output;
    }

    /**
     * Breaks down the input string by breaking up anything inside '[]' pairs
     * @param in
     * 
     * @return An array broken into [first], [second], ...
     */
    private static String[] chop(String in)
    {
        // Example: "[ro.build.id]: [ABC]" gives {"ro.build.id", "ABC"}. With no "[" or no "]:" both
        // elements stay null. The value is read only if its "[" comes strictly after "]:", so "]:["
        // with no space leaves it null, as does a value without its closing "]" (the first line of
        // a value that runs over several lines).
        String[] result = new String[2];
        int start = in.indexOf("[");
        if (start >= 0)
        {
            start++;
            int end = in.indexOf("]:", start);
            if (end < 0)
                return result;
            result[0] = in.substring(start, end);
            end += "]:".length();
            start = in.indexOf("[", end);
            if (start > end)
            {
                start++;
                end = in.indexOf("]", start);
                if (end >= 0)
                    result[1] = in.substring(start, end);
            }
        }
        return result;
    }

    /**
     * Executes a command on the local device
     * 
     * @param cmd Command and parameters to execute
     * 
     * @return Output lines from the command execution
     * 
     * @throws Exception
     */
    public static ArrayList<String> getCommandOutput(String[] cmd) throws Exception
    {
        // All of stdout is read before stderr, so error lines are appended after normal output,
        // not interleaved. The exit status is never checked; exceptions from exec or reading
        // propagate.
        ArrayList<String> output = new ArrayList<String>();
        ArrayList<String> cmdLine = new ArrayList<String>();
        for (String s : cmd)
            cmdLine.add(s);

        Process p = Runtime.getRuntime().exec(cmdLine.toArray(new String[]{}));
        String line = null;
        BufferedReader stdReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try
        {
            while ((line = stdReader.readLine()) != null)
                output.add(line);
        }
        finally
        {
            stdReader.close();
        }
        stdReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        try
        {
            while ((line = stdReader.readLine()) != null)
                output.add(line);
        }
        finally
        {
            stdReader.close();
        }
        return output;
    }
}
