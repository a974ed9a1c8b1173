package www.jalvelia.aeedriverlib;

public final class Log {
    /**
     * Log lines go only to the running AEEService's log. With no live instance the text is dropped
     * silently.
     */
    static void writeLog(String text){
        AEEService aeeService=null;
        if (AEEService.instance!=null){
           aeeService= AEEService.instance.get();
        }
        if (aeeService!=null) {
            try {
                aeeService.AeedriverLogPrintf(text);
            }catch (Exception ex){
                android.util.Log.e("Log",ExceptionHelper.getErrorMessage(ex));
            }
        }
    }
    public static void i(String TAG,String message) {
        writeLog(String.format("%s~I %s", TAG, message));
    }

    public static void v(String TAG,String message) {
        writeLog(String.format("%s~V %s", TAG, message));
    }

    /**
     * The throwable is not included in the log text.
     */
    public static void e(String TAG,String message, Throwable throwable) {
        writeLog(String.format("%s~E %s", TAG, message));
    }
    public static void e(String TAG,String message) {
        writeLog(String.format("%s~E %s", TAG, message));
    }
}
