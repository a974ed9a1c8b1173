/*
 * Turns a throwable into a log message: an InvocationTargetException's wrapped cause message, else
 * the message, else the printed trace's toString text.
 */
package www.jalvelia.aeedriverlib;

import java.lang.reflect.InvocationTargetException;

public class ExceptionHelper {
    public static String getErrorMessage(Throwable tex){
        String result;
        if(tex instanceof InvocationTargetException){
            result = ((InvocationTargetException)tex).getTargetException().getMessage();
        }else if(tex.getMessage()!=null){
            result = tex.getMessage();
        }else{
            tex.printStackTrace();
            result = tex.toString();
        }
        return  result;
    }

}
