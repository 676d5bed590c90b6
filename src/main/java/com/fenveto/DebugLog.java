/*
 * Static logging helpers that send each message to Android's Log at the matching level when
 * showLog is set and, when saveLog is set, append it as a timestamped line to a file. The dd, ee
 * and ww methods behave like d, e and w. The flags are public fields checked on every call, so
 * changing them takes effect at once.
 */
package com.fenveto;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog {

    public static boolean showLog = true;
    public static boolean saveLog = false;
    public static boolean encryptLog = false;

    public static void d(String tag, String msg) {
        // d, dd, i and v need a non-null tag as well as a message; the e and w variants check only
        // the message.
        if (msg != null && tag != null) {
            if (showLog) {
                Log.d(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void d(String tag, String msg, String details) {
        // the details are not logged
    }

    public static void dd(String tag, String msg) {
        if (msg != null && tag != null) {
            if (showLog) {
                Log.d(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        if (msg != null) {
            if (showLog) {
                Log.e(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void e(String tag, String msg, String details) {
        // the details are not logged
    }

    public static void e(String tag, String msg, Throwable t) {
        if (msg != null) {
            if (showLog) {
                Log.e(tag, msg, t);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg + " " + Log.getStackTraceString(t));
            }
        }
    }

    public static void ee(String tag, String msg) {
        if (msg != null) {
            if (showLog) {
                Log.e(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void ee(String tag, String msg, Throwable t) {
        if (msg != null) {
            if (showLog) {
                Log.e(tag, msg, t);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg + " " + Log.getStackTraceString(t));
            }
        }
    }

    public static void i(String tag, String msg) {
        if (msg != null && tag != null) {
            if (showLog) {
                Log.i(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    /**
     * Prefixes the time of day only, formatted with Locale.US, then appends the line to the file.
     * With encryptLog it passes the whole line, time included, through LogCipher.encrypt and
     * writes to a separate file name.
     */
    public static void appendLog(String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String date = sdf.format(new Date());
        text = date + "  " + text;
        File logFile;
        if (encryptLog) {
            logFile = new File("sdcard/" + "logenc.file");
            text = LogCipher.encrypt(text);
        } else {
            logFile = new File("sdcard/" + "log.file");
        }

        // Failing to create the file is printed and ignored; the write below then fails the same
        // way.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The true flag opens the file for appending, and try-with-resources closes the writer
        // even when the write fails.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void v(String tag, String msg) {
        if (msg != null && tag != null) {
            if (showLog) {
                Log.v(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void w(String tag, String msg) {
        if (msg != null) {
            if (showLog) {
                Log.w(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

    public static void w(String tag, String msg, String details) {
        // the details are not logged
    }

    public static void ww(String tag, String msg) {
        if (msg != null) {
            if (showLog) {
                Log.w(tag, msg);
            }
            if (saveLog) {
                appendLog(tag + "  " + msg);
            }
        }
    }

}
