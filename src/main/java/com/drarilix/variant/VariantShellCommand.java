/*
 * Handles shell commands for the variant service. onCommand matches the first argument against
 * seven subcommands; each run method reads its own further arguments with getNextArgRequired,
 * calls the matching VariantManager method and prints the outcome to the shell output writer. Exit
 * codes follow one pattern: 0 on success, 1 when a get or set call returns null or false or the
 * subcommand is unknown or missing, and -1 when a required argument is absent or a RemoteException
 * escapes. The VariantManager is fetched once in the constructor and shared by every subcommand.
 */
package com.drarilix.variant;

import android.content.Context;
import android.os.RemoteException;
import android.os.ShellCommand;

import java.io.PrintWriter;
import java.util.List;

import drarilix.variant.VariantManager;

class VariantShellCommand extends ShellCommand {
    private static final String TAG = "VariantShellCommand";
    private final Context mContext;
    private final VariantManager mVariantManager;

    VariantShellCommand(Context context) {
        mContext = context;
        mVariantManager = VariantManager.getInstance(context);
    }

    /**
     * A null cmd means no subcommand was given, so help prints and the exit code is 1, the same as
     * for an unrecognised name; only an explicit help returns 0. A RemoteException thrown by the
     * run methods is caught here and reported as -1.
     */
    @Override
    public int onCommand(String cmd) {
        if (cmd == null) {
            onHelp();
            return 1;
        }
        PrintWriter pw = getOutPrintWriter();
        try {
            switch (cmd) {
                case "get-variant-keys":
                    return runGetVariantKeys();
                case "get-variant-value":
                    return runGetVariantValue();
                case "get-settable-key":
                    return runGetVariantSettableKey();
                case "get-candidate-value":
                    return runGetVariantCandidateValue();
                case "set-variant-value":
                    return runSetVariantValue();
                case "variant-contains":
                    return runVariantContains();
                case "is-variant-changed":
                    return runIsVariantChanged();
                case "help":
                    onHelp();
                    return 0;
                default:
                    break;
            }
            onHelp();
            return 1;
        } catch (RemoteException e) {
            pw.println("Remote exception: " + e);
            return -1;
        }
    }

    @Override
    public void onHelp() {
        PrintWriter pw = getOutPrintWriter();
        pw.println("VariantService commands:");
        pw.println("  help");
        pw.println("    Print this help text.");
        pw.println("  get-variant-keys");
        pw.println("    gets system's variant keys");
        pw.println("  get-variant-value KEY");
        pw.println("    gets current value of the KEY");
        pw.println("  get-settable-key");
        pw.println("    gets list of all writable variant keys");
        pw.println("  get-candidate-value");
        pw.println("    gets candidate values for given variant key");
        pw.println("  set-variant-value KEY VALUE");
        pw.println("    sets variant VALUE for the KEY");
        pw.println("  variant-contains KEY");
        pw.println("    check whether value of given key is valid or not ");
        pw.println("  is-variant-changed");
        pw.println("    check whether variant values are changed since last boot");
        pw.println("");
        pw.println();
    }

    /**
     * Prints a header, the key count and each key indented, then returns 0. Only a null list
     * counts as failure (exit code 1); an empty list still succeeds with Count: 0.
     */
    private int runGetVariantKeys() {
        PrintWriter pw = getOutPrintWriter();
        List<String> keys = mVariantManager.getVariantKeys();
        if (keys != null) {
            pw.println("Variant Keys:");
            pw.println("Count: " + keys.size());
            keys.forEach(key -> {
                    pw.println("    " + key);
                });
            pw.println();

            return 0;
        }

        pw.println("Failed to run getVariantKeys(). The method returned null");

        return 1;
    }

    /**
     * Needs a KEY argument: if it is missing, getNextArgRequired throws, and the error is printed
     * with exit code -1 before the manager is called. A null value gives exit code 1, along with a
     * hint that the key may be invalid.
     */
    private int runGetVariantValue() throws RemoteException {
        PrintWriter pw = getOutPrintWriter();
        String key = null;
        String value = null;

        try {
            key = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }

        value = mVariantManager.getVariantValue(key);
        if (value != null) {
            pw.println("Variant Value for key: " + key);
            pw.println("    " + value);
            pw.println();

            return 0;
        }

        pw.println("Failed to run getVariantValue(). The method returned null");
        pw.println("Check if the key is valid: " + key);

        return 1;
    }

    /**
     * Prints the list from getVariantSettableKey with the same output layout and exit codes as
     * runGetVariantKeys.
     */
    private int runGetVariantSettableKey() {
        PrintWriter pw = getOutPrintWriter();
        List<String> keys = mVariantManager.getVariantSettableKey();
        if (keys != null) {
            pw.println("Variant Settable Keys:");
            pw.println("Count: " + keys.size());
            keys.forEach(key -> {
                    pw.println("    " + key);
                });
            pw.println();

            return 0;
        }

        pw.println("Failed to run getVariantSettableKey(). The method returned null");

        return 1;
    }

    /**
     * Needs a KEY argument, like runGetVariantValue, and then prints each candidate value
     * indented. Unlike the key listings, it prints no count line.
     */
    private int runGetVariantCandidateValue() throws RemoteException {
        PrintWriter pw = getOutPrintWriter();
        String key = null;
        List<String> candidates = null;

        try {
            key = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }

        candidates = mVariantManager.getVariantCandidateValue(key);
        if (candidates != null) {
            pw.println("Variant Candidate Value for key: " + key);
            candidates.forEach(candidate -> {
                    pw.println("    " + candidate);
                });
            pw.println();

            return 0;
        }

        pw.println("Failed to run getVariantCandidateValue(). The method returned null");
        pw.println("Check if the key is valid: " + key);

        return 1;
    }

    /**
     * Reads KEY and then VALUE; if either is missing, setVariantValue is never called and the
     * result is -1. A false return gives exit code 1.
     */
    private int runSetVariantValue() throws RemoteException {
        PrintWriter pw = getOutPrintWriter();
        String key = null;
        String value = null;

        try {
            key = getNextArgRequired();
            value = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }

        boolean result = mVariantManager.setVariantValue(key, value);
        if (result) {
            pw.println("Setting variant value: " + value +
                       " for the key: " + key + " was successful");
            return 0;
        }

        pw.println("Failed to run setVariantValue(). The method returned false");
        pw.println("Check if the key is valid: " + key);

        return 1;
    }

    /**
     * Prints the boolean from variantContains and returns 0 either way, so callers must read the
     * printed true or false, not the exit code.
     */
    private int runVariantContains() throws RemoteException {
        PrintWriter pw = getOutPrintWriter();
        String key = null;

        try {
            key = getNextArgRequired();
        } catch (RuntimeException ex) {
            pw.println("Error: " + ex.toString());
            return -1;
        }

        boolean result = mVariantManager.variantContains(key);

        pw.println("variantContains returned: " + result);
        return 0;
    }

    /**
     * Takes no arguments; as in runVariantContains, the exit code is 0 whatever isVariantChanged
     * returns.
     */
    private int runIsVariantChanged() throws RemoteException {
        PrintWriter pw = getOutPrintWriter();

        boolean result = mVariantManager.isVariantChanged();

        pw.println("isVariantChanged returned: " + result);
        return 0;
    }
}
