/*
 * Adds a port probe to Config and gets the shared instance from AEEService.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServiceConfig extends Config {

    //#region bindPort

    /***
     * 检测服务是否已运行
     * @param host 地址
     * @param port Socket端口
     */
    private static boolean bindPort(String host, int port) {
        // Returns true when binding host:port fails, e.g. because another process already holds
        // it, and false when the bind succeeds and the socket is closed again.
        try {
            Socket s = new Socket();
            s.setReuseAddress(true);
            SocketAddress sa = new InetSocketAddress(host, port);
            s.bind(sa);
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /***
     * 检测服务是否已运行
     * @param listenPort Socket端口
     */
    public static boolean isServiceRunning(int listenPort) {
        return bindPort("0.0.0.0",listenPort);
    }
    //#endregion

    public static ServiceConfig getInstance(Context context, String configPath) {
        return AEEService.getInstance(context, configPath);
    }


}
