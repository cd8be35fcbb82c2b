package app.lanvora.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (Robolectric has no print spooler): the print manager. With a print service it
 * takes each job and keeps its adapter for the spooler's side (the caller, through
 * {@link #lastAdapter()}); without one it starts nothing and returns no job, as the platform does
 * on a device with no print service. The setting lasts for the process, so each test makes its own.
 */
@Implements(PrintManager.class)
public class HostPrintManager {

    private static boolean serviceInstalled;
    private static PrintDocumentAdapter lastAdapter;

    @RealObject private PrintManager real;

    /** Takes the job when the device has a print service. */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        if (!serviceInstalled) return null;
        lastAdapter = documentAdapter;
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(printJobName);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }

    /** Makes this a device with or without a print service. */
    public static void setServiceInstalled(boolean installed) {
        serviceInstalled = installed;
        lastAdapter = null;
    }

    /** The adapter of the last job taken, which the spooler drives. */
    public static PrintDocumentAdapter lastAdapter() {
        return lastAdapter;
    }
}
