/*
 * Holds settings for a second printer connection, loaded from a tab-separated text file.
 * loadFromFile first disables the config, then joins the file's lines and hands them to paste.
 * paste sets the flag from the first field and, when at least five fields exist, also sets the
 * model, connection mode, host and port.
 */
package www.jalvelia.aeedriverlib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class NPrinterConfig {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String model;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    private int connMode;

    public int getConnMode() {
        return connMode;
    }

    public void setConnMode(int connMode) {
        this.connMode = connMode;
    }

    private String remoteHost;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    private String remotePort;

    public String getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * For example, "1\tM\tlan\thost\t9100" sets enabled, model M, connMode 2 (the same code as
     * Config.CONNMODE_LAN), host and port "9100". Fewer than five fields set only enabled, and any
     * first field other than "1" disables.
     */
    public void paste(String content) {
        android.util.Log.d(this.getClass().toString(), "NFPConfig:" + content);
        String[] values = content.split("\t");
        enabled = values[0].equals("1");
        if (values.length > 4) {
            model = values[1];
            switch (values[2].toUpperCase()) {
                case "LAN":
                    connMode = 2;
                    break;
                case "USB":
                    connMode = 4;
                    break;
                case "BLUETOOTH":
                    connMode = 3;
                    break;
                // An unknown mode returns after model is set but before host and port, which keep
                // their previous values.
                default:
                    Log.e(this.getClass().toString(), "Invalid Connect Mode:" + values[2]);
                    return;
            }
            remoteHost = values[3];
            remotePort = values[4];
        }
    }


    public void loadFromFile(String fileName) throws Exception {
        setEnabled(false);
        if (new File(fileName).exists()) {
            List<String> lines = Files.readAllLines(Paths.get(fileName));
            // Lines are joined with newlines and only tabs split fields, so any text after the
            // first line ends up in the last field.
            String result = String.join("\n", lines);
            paste(result);
        }
    }

    /**
     * Copies all five fields from another instance; the argument must not be null.
     */
    public void assign(NPrinterConfig nPrinterConfig) {
        setEnabled(nPrinterConfig.enabled);
        setModel(nPrinterConfig.model);
        setConnMode(nPrinterConfig.connMode);
        setRemoteHost(nPrinterConfig.remoteHost);
        setRemotePort(nPrinterConfig.remotePort);
    }
}
