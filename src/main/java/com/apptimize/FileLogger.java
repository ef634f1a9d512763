/*
 * Appends diagnostic JSON entries to a file in the app's files directory. This works only after
 * init has stored a context while DiagnosticFlags.loggingEnabled is set, and after enable has been
 * called. The log methods build a JSONObject, often with the current thread's stack trace, and
 * pass it to writeEntry. writeEntry opens the file lazily on first use and writes the object line
 * by line. All state is static, so the process shares one writer and one running line counter.
 * close logs a last message, turns logging off and releases the writer; a later enable reopens the
 * file on the next write.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple logging tool class that writes JSON entries into a file.
 */
public class FileLogger {
    private static final String[] strings;
    static {
        strings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // XOR-decode the string table
        for (int index = 0; index < strings.length; index++) {
            int key;
            char[] chars = strings[index].toCharArray();
    		for (int i = 0, l = chars.length; l > i; i++) {
	    		switch (i%5) {
			    	case 0:
		    			key = 45;
            	    			break;
	         		case 1:
		    			key = 87;
        	    			break;
        	    		case 2:
        	    			key = 97;
        	    			break;
        	    		case 3:
			    		key = 13;
        		    		break;
        	    		default:
			    		key = 81;
    			}
    			chars[i] = (char) (chars[i] ^ key);
    		}
    		strings[index] = (new String(chars)).intern();
        }
    }

    private static final String TAG = FileLogger.class.getSimpleName();

    private static HookContext config = null;
    private static Context context = null;
    private static boolean enabled = false;
    private static int pid;

    /**
     * Initialize reporting mechanism to write into a file.
     */
    public static void init(HookContext config, Context context) {
        if (!DiagnosticFlags.loggingEnabled)
            return;

        FileLogger.config = config;
        FileLogger.context = context;
    }

    public static void enable(){
    	enabled = true;
    }
    
    public static synchronized void close() {
        // The closing message is written before enabled is cleared, because logMessage does
        // nothing once logging is off.
        logMessage(strings[19]);
    	enabled = false;
        if(writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            } finally {
                writer = null;
            }
        }
    }
    
    /**
     * Any object logged as Key-Value will store its values toString()
     */
	public static void logKeyValue(String key, Object value) {
        String text;
        if(!DiagnosticFlags.loggingEnabled || !enabled)
            return;
        if(value==null)
            text=strings[11];
		else text=value.toString();
		// Values whose text contains either of two table strings are dropped and nothing is
		// written.
		if (text.contains(strings[13]) || text.contains(strings[12]))
		    return;

		try {
			writeEntry("", new JSONObject().put(key, text));
		}
		catch (JSONException e) {
		    // If building the object fails, an empty JSON object is still written, so the call
		    // leaves a trace in the file.
		    writeEntry("", new JSONObject());
			return;
		}
	}

	/**
     * Any object logged as Key-Value will store its values toString()
     */
    public static void logKeyValueWithStack(String key, Object value) {
        String text;
        if(!DiagnosticFlags.loggingEnabled || !enabled)
            return;
        if(value==null)
            text=strings[21];
        else text=value.toString();
        if (text.contains(strings[22]))
                return;

        try {
            writeEntry("", new JSONObject().put(key, text).put(strings[20], Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException e) {
            writeEntry("", new JSONObject());
            return;
        }
    }
    
    public static void logMessage(String value) {
        if(!DiagnosticFlags.loggingEnabled || !enabled)
            return;
    	try {
			writeEntry("", new JSONObject().put(strings[14], value).put(strings[15], Arrays.toString(Thread.currentThread().getStackTrace())));
		}
		catch (JSONException e) {
            writeEntry("", new JSONObject());
            return;
		}


    }

	public static void logList(String name, List<JsonConvertible> list) {
		int debug=Logger.debugSwitch;


			try {
                if (!DiagnosticFlags.loggingEnabled || !enabled)
                    return;

                JSONArray array=new JSONArray();

				for(JsonConvertible sendable:list){
                    array.put(sendable.toJson());
					if(debug!=0)
						break;
				}
                writeEntry("", new JSONObject().put(strings[18], name).put(strings[16], Arrays.toString
                        (Thread.currentThread().getStackTrace())).put(strings[17], array));
			}
			catch (JSONException e) {
                writeEntry("", new JSONObject());
                return;
		    }



	}

    private static OutputStreamWriter writer = null;
    private static int lineCount = 0;

    public static synchronized void writeEntry(String prefix, JSONObject json) {
        if(!DiagnosticFlags.loggingEnabled || !enabled || context==null)
            return;
        // The first write opens the file in append mode, so entries from earlier runs are kept. It
        // then records the process ID and logs it. That nested logMessage call re-enters this
        // synchronized method and is written at once, because the writer is already set. If
        // opening fails, the error is logged and writer stays null, so the next call tries again.
        if(writer==null) {
            try {
                Logger.infoLocal(TAG, strings[6] + context.getFilesDir().getAbsolutePath());
                File file =new File(context.getFilesDir().getAbsolutePath(),strings[10]);
                writer = new OutputStreamWriter(new FileOutputStream(file,true), strings[9]);
                System.out.println(strings[0]+writer+ strings[7] +file);
                pid = android.os.Process.myPid();
                logMessage(strings[4]+ pid);
            }
            catch (Exception e) {
                Logger.errorLocal(TAG, strings[8], e);

            }
        }
        if(writer!=null) {
            try {
                String data = json.toString(4);

                // The object is printed with four-space indentation and split into lines. Each
                // line is prefixed with the caller's prefix, the process ID and the global line
                // counter. For example, a three-line object written when lineCount is 10 takes the
                // numbers 10, 11 and 12.
                String[] lines = data.split(strings[3]);
                for(int i=0;i<lines.length;++i){
                    String entry=""+prefix+ pid +""+ lineCount +strings[1]+lines[i];
                    ++lineCount;

                    // A failed line write is ignored, so the remaining lines and the flush still
                    // run.
                    try {
                        if (writer !=null){
                            writer.write(entry + "\n");
                        }
                    } catch (Exception e) {
                    }
                }

                try {
                    writer.flush();
                } catch (Exception e) {
                }
            }
            catch (JSONException e) {
                Logger.errorLocal(TAG, strings[2] + prefix + strings[5] + json, e);
            }
        }

    }

}
