/*
 * Holds the driver's connection settings: host, port, connection mode, listen port, a flag and a
 * nested printer config. It stores them as an XML map file named AEEConfig.xml in a store folder.
 * readConfig resets defaults, parses the file's child elements into a name-to-text map and sends
 * each pair through pasteElement to the setters, then loads NFP.conf into NonPrinterConfig.
 * writeConfig reflects over private instance fields from Config down to the runtime subclass and
 * writes one typed element per field, named after the field, so field names and pasteElement keys
 * must match for values to round-trip. setStoreFolder must be called before any file read or
 * write.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Config {
    /**
     * Connection mode codes stored in AEEConnMode and in the XML; NPrinterConfig.paste uses the
     * same numbers 2, 3 and 4 as literals.
     */
    public static final int CONNMODE_HID = 0;
    public static final int CONNMODE_SERIAL = 1;
    public static final int CONNMODE_LAN = 2;
    public static final int CONNMODE_BLUETOOTH = 3;
    public static final int CONNMODE_USB_SERIAL = 4;

    /**
     * Fixed device identifier that createHIDConfig puts in AEEHost.
     */
    public static final String HIDCONN = "VID_0483&PID_5750";
    /**
     * The meaning of host and port depends on the mode: the factories put an address, a serial
     * port name, a Bluetooth address or a device string in AEEHost, and a port number, a baud rate
     * or "0" in AEEPort.
     */
    private String AEEHost;
    private String AEEPort;
    public String getAEEHost(){return AEEHost;}
    public void setAEEHost(String host){AEEHost=host;}
    public String getAEEPort(){return AEEPort;}
    public void setAEEPort(String port){AEEPort=port;}
    /**
     * The field default is serial, but readConfig overwrites it with CONNMODE_LAN before parsing.
     */
    private int AEEConnMode = CONNMODE_SERIAL;
    public int getAEEConnMode(){return AEEConnMode;}
    public void setAEEConnMode(int connmode){AEEConnMode=connmode;}
    int BLEPort;
    public int getBLEPort(){return BLEPort;}
    public void setBLEPort(int port){BLEPort=port;}

    /**
     * Protected, so AppendFields never writes it to the XML; it is set only through
     * setStoreFolder.
     */
    protected String storeFolder;
    public String getStoreFolder(){return storeFolder;}

    private int ListenPort=15001;

    public void setListenPort(int listenPort){ListenPort=listenPort;}
    public int getListenPort(){return  ListenPort;}

    private boolean FDEnabled=false;
    public void setFDEnabled(boolean enabled){FDEnabled=enabled;}
    public boolean isFD70Enabled(){return FDEnabled;}

    public boolean isSecondaryVFD(){
        return false;
    }


    /**
     * With a context and a null or empty folder, this falls back to the app-specific external
     * Documents directory; with a null context the given value is kept as is, even if empty.
     */
    public void setStoreFolder(Context context,String folder){
        String path = folder;
        if(context!=null && TextUtils.isEmpty(folder)){
            path=context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        }
        storeFolder = path;
    }

    /**
     * Unknown keys are ignored. A non-numeric value for AEEConnMode, BLEPort or ListenPort throws
     * NumberFormatException up to readConfig, and FDEnabled is true only for the text true in any
     * case.
     */
    protected void pasteElement(String elmentKey,String elementValue){
         switch (elmentKey){
             case "AEEHost":
                 setAEEHost(elementValue);
                 break;
             case "AEEPort":
                 setAEEPort(elementValue);
                 break;
             case "AEEConnMode":
                 setAEEConnMode(Integer.parseInt(elementValue));
                 break;
             case "BLEPort":
                 setBLEPort(Integer.parseInt(elementValue));
                 break;
             case "ListenPort":
                 setListenPort(Integer.parseInt(elementValue));
                 break;
             case "FDEnabled":
                 setFDEnabled(Boolean.parseBoolean(elementValue));
                 break;
         }
    }

    /**
     * Returns false when no store folder has been set, instead of checking a relative path.
     */
    public boolean isConfigFileExist(){
        if(storeFolder==null)return false;
        File cfg=new File(String.format("%s/AEEConfig.xml",storeFolder));
        return cfg.exists();
    }

    /**
     * Returns null when the file is absent or cannot be opened, which readConfig treats as keeping
     * the defaults; the caller owns the returned stream.
     */
    protected InputStream getInputStream(){
        InputStream inputStream;
        try {
            File cfg=new File(String.format("%s/AEEConfig.xml",storeFolder));
            if(!cfg.exists()){
                return null;
            }
            inputStream= new FileInputStream(cfg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return inputStream;
    }

    /***
     * 读取Config文件或者InputStream的参数
     */
    public void readConfig(){
        readConfig(getInputStream());
    }

    /***
     * 读取Config文件或者InputStream的参数
     * @param inputStream XML 输入流
     */
    public void readConfig(InputStream inputStream) {
        // Defaults are applied first, so a missing, empty or unreadable file leaves exactly these
        // values, and keys absent from the file keep them.
        setAEEHost("127.0.0.1");
        setAEEPort("1123");
        setAEEConnMode(CONNMODE_LAN);
        setBLEPort(35859);
        setListenPort(15001);
        setFDEnabled(false);
        if (inputStream == null) {
            return;
        }
        try {
            if (inputStream.available() <= 0) {
                return;
            }
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.parse(new InputSource(inputStream));
            // The root element's children are read as name attribute to unescaped text, e.g. <int
            // name="ListenPort">15001</int> gives ListenPort -> 15001.
            LinkedHashMap<String, String> storedMaps = XmlHelper.findChildNodeAttrTexts(document.getFirstChild(), "name");
            for (Map.Entry<String, String> item : storedMaps.entrySet()) {
                // An exception from one entry ends the loop, so later entries and the NFP.conf
                // load are skipped while the values already applied stay.
                pasteElement(item.getKey(), item.getValue());
            }
            // This runs only after the XML has parsed, so with no AEEConfig.xml the printer config
            // is not reloaded.
            NonPrinterConfig.loadFromFile(String.format("%s/NFP.conf",storeFolder));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the store folder if needed and opens AEEConfig.xml for overwrite; a null storeFolder
     * makes the File constructor throw, which is caught and turned into null.
     */
    protected OutputStream getOutputStream(){
        OutputStream outputStream;
        try {
            File folder=new File(storeFolder);
            if(!folder.exists()){
                if(!folder.mkdirs()){
                    Log.e("Config","Cannot Create folder!");
                    return  null;
                }
            }
            outputStream= new FileOutputStream(String.format("%s/AEEConfig.xml",folder));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return outputStream;
    }

    /**
     * Escapes XML special characters in the value's text; a null value stays null, and
     * String.format then writes it as the text null.
     */
    protected String toString(Object obj) {
        return obj == null ? null : StringEscapeUtils.escapeXml(obj.toString());
    }


    /**
     * Writes with the platform default charset and then closes the stream, so callers must not
     * reuse it; a null stream returns without doing anything.
     */
    protected void writeConfig(OutputStream outputStream,final String writeText){
        if(outputStream==null)return;
        try {
            outputStream.write(writeText.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the non-static private fields declared directly on the given class, each as
     * <type name="field">value</type>, and skips fields of other types. Values are read from this,
     * so the class must be this object's class or one of its superclasses.
     */
    protected void AppendFields(final Class _class,StringBuilder stringBuilder) throws Exception {
        for (Field field : _class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && Modifier.isPrivate(field.getModifiers())) {
                field.setAccessible(true);
                final Class fieldClass = field.getType();
                if (fieldClass == String.class) {
                    stringBuilder.append(String.format("<string name=\"%s\">%s</string>", field.getName(),toString(field.get(this))));
                } else if (fieldClass == int.class || fieldClass == Integer.class
                        || fieldClass == byte.class || fieldClass == Byte.class) {
                    stringBuilder.append(String.format("<int name=\"%s\">%s</int>", field.getName(), toString(field.get(this))));
                } else if (field.getType() == float.class || field.getType() == Float.class) {
                    stringBuilder.append(String.format("<float name=\"%s\">%s</float>", field.getName(), toString(field.get(this))));
                } else if (field.getType() == long.class || field.getType() == Long.class) {
                    stringBuilder.append(String.format("<long name=\"%s\">%s</long>", field.getName(), toString(field.get(this))));
                } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                    stringBuilder.append(String.format("<bool name=\"%s\">%s</bool>", field.getName(), toString(field.get(this))));
                }
            }
        }
    }

    /***
     * 向Config写入配置文件或OutputStream
     */
    public void writeConfig(){
        writeConfig(getOutputStream(),getClass());
    }

    /***
     * 向Config写入配置文件或OutputStream
     * @param outputStream XML 输出流
     */
    public void writeConfig(final OutputStream outputStream){
        writeConfig(outputStream,getClass());
    }

    /***
     * 向Config写入配置文件或OutputStream
     * @param outputStream XML 输出流
     * @param childClass 对象类型
     */
    public void writeConfig(final OutputStream outputStream,@ClassTypeConstraint(Config.class) Class childClass) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<?xml version=\"1.0\"?>\n");
            stringBuilder.append("<map>\n");
            Class currentClass  = childClass;
            ArrayList<Class> classes = new ArrayList<>();
            // Collects the chain from the subclass up to Config, e.g. ServiceConfig gives
            // [ServiceConfig, Config]; the reverse loop below then writes Config's fields first.
            while (currentClass != Config.class){
                classes.add(currentClass);
                currentClass = currentClass.getSuperclass();
            }
            classes.add(Config.class);
            for (int i = classes.size()-1;i>=0;i--){
                AppendFields(classes.get(i),stringBuilder);
            }
            stringBuilder.append(  "</map>");
            // The full XML also goes to logcat before it is written.
            android.util.Log.d("Config",stringBuilder.toString());
            writeConfig(outputStream,stringBuilder.toString());
        } catch (Exception e) {
            // Any failure, including a reflection error, is logged through the driver log, and
            // nothing is written.
            Log.e("AEEService - Config", ExceptionHelper.getErrorMessage(e));
        }
    }







    /**
     * Each factory fills a new Config for one connection mode without touching the file, so
     * writeConfig is needed to persist it. Here the port number is stored as its decimal text.
     */
    public static Config createEthernetConfig(Context context,String configPath,String host,int port,int listenPort,boolean fd70Enabled){
        Config config = new Config();
        config.setStoreFolder(context,configPath);
        config.setAEEConnMode(CONNMODE_LAN);
        config.setAEEHost(host);
        config.setAEEPort(String.valueOf(port));
        config.setListenPort(listenPort);
        config.setFDEnabled(fd70Enabled);
        return config;
    }

    /**
     * HID mode uses the fixed HIDCONN identifier as host and "0" as port.
     */
    public static Config createHIDConfig(Context context,String configPath,int listenPort,boolean fd70Enabled){
        Config config = new Config();
        config.setStoreFolder(context,configPath);
        config.setAEEConnMode(CONNMODE_HID);
        config.setAEEHost(HIDCONN);
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(fd70Enabled);
        return config;
    }

    public static Config createBLEConfig(Context context,String configPath,String bleAddress,int listenPort,boolean fd70Enabled){
        Config config = new Config();
        config.setStoreFolder(context,configPath);
        config.setAEEConnMode(CONNMODE_BLUETOOTH);
        config.setAEEHost(bleAddress);
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(fd70Enabled);
        return config;
    }

    /**
     * Serial mode stores the port name as host and the baud rate as port text, e.g. 9600 becomes
     * "9600".
     */
    public static Config createSerialConfig(Context context,String configPath,String comName,int baudrate,int listenPort,boolean fd70Enabled){
        Config config = new Config();
        config.setStoreFolder(context,configPath);
        config.setAEEConnMode(CONNMODE_SERIAL);
        config.setAEEHost(comName);
        config.setAEEPort(String.valueOf(baudrate));
        config.setListenPort(listenPort);
        config.setFDEnabled(fd70Enabled);
        return config;
    }

    public static Config createUSbSerialConfig(Context context,String configPath,int vid,int pid,int listenPort,boolean fd70Enabled){
        Config config = new Config();
        config.setStoreFolder(context,configPath);
        config.setAEEConnMode(CONNMODE_USB_SERIAL);
        // Host is built from the ids as four-digit uppercase hex, e.g. vid 1 and pid 255 give USB
        // Serial(VID_0001&PID_00FF).
        config.setAEEHost(String.format("USB Serial(VID_%04X&PID_%04X)",vid,pid));
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(fd70Enabled);
        return config;
    }

    /**
     * Public, so AppendFields does not write it; readConfig refills it from NFP.conf in the store
     * folder.
     */
    public NPrinterConfig NonPrinterConfig = new NPrinterConfig();
}
