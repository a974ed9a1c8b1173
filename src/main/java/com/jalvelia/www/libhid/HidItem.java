/*
 * Opens one USB HID device, chosen by vendor and product ID, and exchanges framed messages with it
 * over its bulk or interrupt endpoints. open finds the device, asks for permission and waits for
 * the broadcast receiver to signal the grant, claims the first matching HID interface and starts a
 * reader thread; close stops that thread and releases the interface and connection. Each packet
 * starts with a sequence byte (counting from 0, with 255 on the last packet) and a two-byte
 * big-endian payload length. writeBuffer splits data into such packets, the reader thread joins
 * them into revStream, and readBuffer drains it. The IDs must be set before open.
 */
package com.jalvelia.www.libhid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HidItem {
    /**
     * heartBeat is called only from open's permission wait, with open's recvStream argument. log
     * is called from the reader thread and from the detach handler as well as from the caller's
     * thread.
     */
    public interface ICallback
    {
        public static int BEAT_STATE_OK=0;
        /**
         * When heartBeat returns this, open abandons the permission wait with an
         * InterruptedException; any other value keeps it waiting.
         */
        public static int BEAT_STATE_INTERUPPTED=1;
        void log(boolean bError, String logtext);//输出日志
        int heartBeat(OutputStream recvStream); //向接收接口发送心跳包,等待操作，无此方法可以传null，有返回式见ICallback.BEAT_STATE_*
    }

    static final String TAG = "HidItem";
    /**
     * Hex digits indexed by a 4-bit nibble, used by bufToHex.
     */
    static final char[] HEX_CHAR = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * The same action string labels the permission PendingIntent and the receiver's filter, so the
     * two must match for the grant to wake open.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Set to true at the end of a successful open and back to false by close; the reader thread
     * loops only while it is true.
     */
    private boolean active;
    private short productID;
    private short vendorID;
    /**
     * Header size of every packet: one sequence byte plus two length bytes, so each packet's
     * payload is the endpoint's max packet size minus 3.
     */
    final int SFIXEDLEN=3;
    public Context getContext(){
        return context;
    }
    public UsbManager getUsbManager(){
        return usbManager;
    }
    public boolean isActive(){
        return active;
    }
    protected void setActive(boolean val){
        active=val;
    }
    public short getProductID(){
        return productID;
    }
    public void setProductID(short v){
        productID=v;
    }
    public short getVendorID(){
        return vendorID;
    }
    public void setVendorID(short v){
        vendorID=v;
    }
    protected ICallback callBack;
    protected Context context;
    protected UsbManager usbManager;
    /**
     * Log lines are dropped when no callback was given.
     */
    void writeLog(boolean bError, String logtext)
    {
        if(callBack!=null)
            callBack.log(bError, logtext);
    }

    /**
     * Only fetches the UsbManager; no device is touched until open.
     */
    public HidItem(Context context,ICallback iCallBack){
        this.context=context;
        callBack=iCallBack;
        usbManager=(UsbManager)context.getSystemService(Context.USB_SERVICE);
    }

    protected UsbDeviceConnection connection;//接口连接
    protected UsbInterface usbInterface=null;//the interface
    protected UsbDevice mUsbDevice;

    /**
     * Keeps registerReceiver from registering the receiver twice, and unregisterReceiver from
     * unregistering one that is not registered.
     */
    protected boolean receiverRegisterd=false;
    BroadcastReceiver mUsbPermissionReceiver=null;
    /**
     * Listens for two broadcasts. The permission reply wakes open's wait by notifying on this
     * object. Any USB detach closes this item once no device with its IDs is listed any more.
     */
    public void registerReceiver(){//注册监听权限广播
        try
        {
            if (!receiverRegisterd)
            {
                if (mUsbPermissionReceiver == null)
                {
                    mUsbPermissionReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent)
                        {
                            String action = intent.getAction();
                            if (ACTION_USB_PERMISSION.equals(action))
                            {
                                // notify must run while holding this object's monitor, the same
                                // one open waits on, or it throws IllegalMonitorStateException.
                                synchronized (HidItem.this)
                                {
                                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                    if (device != null)
                                    {
                                        HidItem.this.notify();
                                    }
                                }
                            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
                            {
                                // Detach broadcasts arrive for every device, so the device list is
                                // checked again and only a missing match closes the connection.
                                if (null == HidItem.findDevice(usbManager, productID, vendorID))
                                {
                                    close();
                                }
                            }
                        }
                    };
                }
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION); //com.android.example.USB_PERMISSION
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // API 33 added the export flags for runtime receivers; older releases use the
                // two-argument call.
                if(Build.VERSION.SDK_INT >= 33) { //Build.VERSION_CODES.TIRAMISU
                    context.registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }else{
                    context.registerReceiver(mUsbPermissionReceiver, filter);
                }
                receiverRegisterd=true;
            }
        }catch (Exception ex){ex.printStackTrace();
            try {
                writeLog(true,"registerReceiver fail,"+ex.getMessage());
            }catch (Exception ex2){ex2.printStackTrace();}
        }
    }
    public void unregisterReceiver(){
        try{
            if (receiverRegisterd)
            {
                context.unregisterReceiver(mUsbPermissionReceiver);
                receiverRegisterd = false;
            }
            // Dropping the receiver makes the next registerReceiver build a fresh one.
            if(mUsbPermissionReceiver!=null){
                mUsbPermissionReceiver=null;
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Unregisters the receiver on every call but tears down the connection only while active. The
     * reader thread is interrupted first. Then the interface claimed in open is released before
     * the connection is closed, and active is cleared last.
     */
    public void close(){
        try{
            writeLog(false,"close...");
            unregisterReceiver();
            if(active){
                if(threadReadData!=null && threadReadData.isAlive()){
                    try {
                        threadReadData.interrupt();
                        threadReadData=null;
                    }catch (Exception ex){ex.printStackTrace();}
                }
                synchronized (connection) {
                    if (connection != null) {
                        if (usbInterface != null) {
                            synchronized (usbInterface) {
                                connection.releaseInterface(usbInterface);
                                usbInterface = null;
                            }
                        }
                        mUsbDevice=null;
                        connection.close();
                        connection=null;
                    }
                }
                active=false;
            }
            writeLog(false,"close ok");
        }catch (Exception ex){ex.printStackTrace();}
    }

    /*
     * 打开USB设备
     *
     * */
    public void open(int sleepms, OutputStream recvStream) throws Exception {
        // A second open while active returns at once without touching the device.
        if(active){return;}
        writeLog(false,"Open...");
        // Looks the device up again on each call and throws DeviceNotFoundException when no listed
        // device has both IDs.
        mUsbDevice=findDevice(usbManager,productID,vendorID);
        if(mUsbDevice==null){throw new DeviceNotFoundException();}
        if(!usbManager.hasPermission(mUsbDevice)){
            writeLog(false,"Request USB permittions...");
            // Registration must come before the request so that the permission broadcast reaches
            // the receiver and wakes the wait below.
            registerReceiver();//声明一个监听USB设备拔出的事件
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
            // on those releases.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,(Build.VERSION.SDK_INT >= 31 )? PendingIntent.FLAG_IMMUTABLE:0);
            usbManager.requestPermission(mUsbDevice, pendingIntent);
            writeLog(false,"Waitfor USB permittions...");
            // wait needs this object's monitor and releases it while waiting, so the receiver can
            // take it and call notify.
            synchronized (HidItem.this)
            {
                // Polls in steps of sleepms (at least 1 ms) for up to 30 s in total, and also wakes
                // when the receiver calls notify.
                for(int i=0;i<30000;i+=Math.max(1,sleepms)) //30秒等待
                {
                    // On every step, heartBeat gets open's recvStream; an INTERUPPTED result
                    // aborts open with InterruptedException.
                    if (!active){
                        if(callBack!=null)
                        {
                            if(callBack.heartBeat(recvStream)== ICallback.BEAT_STATE_INTERUPPTED)
                            {
                                throw new InterruptedException();
                            }
                        }
                    }
                    if (usbManager.hasPermission(mUsbDevice))
                        break;
                    // With sleepms 100 the loop runs at most 300 steps; with 0 or a negative value
                    // it waits 1 ms per step.
                    HidItem.this.wait(Math.max(1,sleepms));
                }
            }
        }
        // Reached when permission was denied, or when the wait ran out without a grant.
        if(!usbManager.hasPermission(mUsbDevice)){throw new SecurityException();}

        usbInterface=null;
        for(int iCount=mUsbDevice.getInterfaceCount(), i = 0; i < iCount; i++) {//遍历所有接口
            UsbInterface intf = mUsbDevice.getInterface(i);

            // Takes the first HID interface with subclass 0, protocol 0 and at least two
            // endpoints; a boot-interface device reporting subclass 1 is passed over.
            if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && //Class为USB_CLASS_HID（0x03）
                    intf.getInterfaceSubclass() == 0 && //子类不确定
                    intf.getInterfaceProtocol() == 0 && //协议不确定
                    intf.getEndpointCount()>=2){        //端点数目不少于2
                usbInterface = intf;
                break;
            }
        }
        if(usbInterface==null){throw new DeviceNotFoundException("Cannot find Interface!");}

        connection = usbManager.openDevice(mUsbDevice);
        if(connection==null){throw new DeviceNotFoundException("Cannot Open Device");}
        // force=true lets Android detach a kernel driver that holds the interface; on failure the
        // connection is closed before throwing, so it is not left open.
        if(!connection.claimInterface(usbInterface,true)){
            connection.close();connection=null;throw new Exception("Cannot Open Device, claimInterface fail");}

        // Reader thread: reads one packet at a time from the input endpoint and appends its
        // payload to tmpStream. On the last packet it moves the whole message into revStream under
        // revStream's lock.
        threadReadData=new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] recvBuffer = null;
                int rlen;
                // Used only by this thread, so it needs no lock; it holds the payloads of the
                // message being assembled.
                final ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
                while (active) {
                    try {
                        // close clears usbInterface before it clears active, so in that window the
                        // loop idles in 50 ms steps.
                        if(usbInterface==null){
                            writeLog(true,"[LibHID]usbInterface NULL");
                            _sleep(50);
                            continue;
                        }
                        // Looked up on each pass: the interface's bulk IN endpoint if it has one,
                        // otherwise its first other IN endpoint.
                        UsbEndpoint epRead = findEndPoint(usbInterface, false);
                        if (epRead == null) {
                            writeLog(true,"[LibHID]Non Readable Channel");
                            _sleep(10);
                            continue;
                        }
                        int packsize = epRead.getMaxPacketSize();
                        // Reuses the buffer while the packet size stays the same.
                        if (recvBuffer == null || packsize != recvBuffer.length) {
                            recvBuffer = new byte[packsize];
                        }
                        // Zeroing leaves no bytes from the previous packet behind the new data.
                        Arrays.fill(recvBuffer, (byte) 0);
                        // The 200 ms timeout bounds each read, so the loop checks active again
                        // regularly; a negative result means nothing arrived or the read failed.
                        rlen = connection.bulkTransfer(epRead, recvBuffer, recvBuffer.length, 200);//read
                        if (rlen >= 0) {
                            writeLog(false,String.format("[LibHID]Recv%d: %s", rlen,bufToHex(recvBuffer,0,rlen,' ')));
                        } else {
                            if (rlen != -1) {//-1代表没有收到数据
                                writeLog(true,String.format("[LibHID]Recv fail, code%d",rlen));
                            }
                        }
                        // Reads of at most 3 bytes, failures included, carry no payload and are
                        // never added to tmpStream.
                        if (rlen <= SFIXEDLEN) { //以防报的包不完成，或允许为0最小型结束包
                            if (rlen > 0 && (recvBuffer[rlen] & 0xff) == 0x16) {//转储终结符
                                synchronized (revStream) {
                                    revStream.write(0x16);
                                }
                            }
                            continue;
                        }
                        // 包头: 包序(1字节) + 数据长度(2字节, 高字节在前)
                        int packno = recvBuffer[0] & 0xff;
                        // The length is big-endian: header bytes 00 00 3D give a 61-byte payload,
                        // which fits a 64-byte read since 61 + 3 ≤ 64.
                        int reallen = (recvBuffer[1] & 0xff) << 8 | (recvBuffer[2] & 0xff);
                        // A packet whose declared payload is longer than what arrived is skipped
                        // without touching tmpStream.
                        if (reallen + 3 > rlen) { //以防报的包不完成
                            continue;
                        }
                        // Sequence 0 starts a new message and discards any unfinished one.
                        if (packno == 0) //首包
                        {
                            tmpStream.reset();
                        }
                        tmpStream.write(recvBuffer, 3, reallen);
                        // Sequence 255 ends the message. Copying and resetting under the lock
                        // keeps readBuffer from ever seeing half a message. A message that fits in
                        // one packet arrives with sequence 255 only, as writeBuffer sends it.
                        if (packno == 255)//结束包
                        {
                            synchronized (revStream) {/*原子操作，转存数据并清空缓冲区*/
                                revStream.write(tmpStream.toByteArray(), 0, tmpStream.size());
                                tmpStream.reset();
                            }
                        }
                        else {
                            // Every non-final packet adds one 0x16 byte to revStream, so
                            // readBuffer hands out these bytes ahead of the message data.
                            synchronized (revStream) {
                                revStream.write(0x16);
                            }
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        try {
                            writeLog(true,String.format("[LibHID]Recv fail, %s",ex.getMessage()));
                        }catch (Exception ex2){ex2.printStackTrace();}
                    }
                }
            }
        });

        // active must be true before start, or the reader's loop would end at once.
        active=true;
        threadReadData.start();
        writeLog(false,"Open OK");
    }
    /**
     * Set by open; close interrupts it and clears it.
     */
    Thread threadReadData;

    /**
     * An interrupt during the sleep is printed and swallowed, so interrupting the reader does not
     * end its loop; only active clearing does.
     */
    void _sleep(long milliSeconds){
        try {
            Thread.sleep(milliSeconds);
        }catch (Exception ex){ex.printStackTrace();}
    }
    //有分隔符时每字节输出3个字符(末尾为分隔符)
    public static String bufToHex(byte[] bArray, int index, int len,char cSeprator){
        // Example: bytes 0A FF with separator ' ' give "0A FF ", and with separator 0 give "0AFF";
        // a len of 0 or less gives an empty string. index + len must stay within the array.
        if(len<=0)return "";
        if(cSeprator != 0) {
            char[] hexStr = new char[len * 3];
            for (int i = 0; i < len; i++) {
                // The byte is sign-extended before >>> 4, and & 0x0F keeps only the high nibble:
                // 0xFF becomes -1, then 0x0FFFFFFF, then 15.
                hexStr[i * 3] = HEX_CHAR[(bArray[i + index] >>> 4) & 0x0F];
                hexStr[i * 3 + 1] = HEX_CHAR[bArray[i + index] & 0x0F];
                hexStr[i * 3 + 2] = cSeprator;
            }
            return new String(hexStr);
        }else{
            char[] hexStr = new char[len*2];
            for (int i = 0; i < len; i++) {
                hexStr[i * 2] = HEX_CHAR[(bArray[i + index] >>> 4) & 0x0F];
                hexStr[i * 2 + 1] = HEX_CHAR[bArray[i + index] & 0x0F];
            }
            return new String(hexStr);
        }
    }
    /**
     * Returns the first device that matches both IDs, or null. IDs are compared as unsigned
     * 16-bit values.
     */
    public static UsbDevice findDevice(UsbManager usbMgr, short productid, short vendorid) {
        // HashMap order is unspecified, so when several devices match, which one comes back is not
        // fixed.
        HashMap<String, UsbDevice> deviceMap = usbMgr.getDeviceList();
        for (UsbDevice device : deviceMap.values()) {
            // Masking lets a short such as (short)0xFFFF, which is -1, compare equal to the int ID
            // 65535.
            if (device.getVendorId() == (vendorid & 0xFFFF) && device.getProductId() == (productid & 0xFFFF)) {
                return device;
            }
        }
        return null;
    }
    // 在指定方向上优先返回bulk端点，否则返回第一个同方向端点
    UsbEndpoint findEndPoint(UsbInterface uinf, boolean writing){
        // writing selects the OUT direction, otherwise IN.
        int dir=writing?UsbConstants.USB_DIR_OUT:UsbConstants.USB_DIR_IN;
        // Collects matching non-bulk endpoints, such as interrupt ones, as the fallback; the
        // result is null when that direction has no endpoint at all.
        List<UsbEndpoint> interruptOK = new ArrayList<>();
        for(int i=0,icount=uinf.getEndpointCount();i<icount;i++){
            UsbEndpoint ep = uinf.getEndpoint(i);
            if(ep.getDirection()==dir)
            {
                if(ep.getType()== UsbConstants.USB_ENDPOINT_XFER_BULK){
                    return ep;
                }else{
                    interruptOK.add(ep);
                }
            }
        }
        return (interruptOK.size()<=0)?null:interruptOK.get(0);
    }

    /**
     * Needs an open connection. Data goes out in packets of the endpoint's max size, each with the
     * 3-byte header. For a 64-byte endpoint and 150 bytes, the packets carry 61, 61 and 28 bytes
     * with sequence 0, 1 and 0xFF. A count of 0 sends nothing and returns true.
     */
    public boolean writeBuffer(byte[] buffer, int startIndex, int count) throws Exception{
        UsbEndpoint ep = findEndPoint(usbInterface,true);
        // Thrown when the interface has no OUT endpoint.
        if(ep == null) throw new NonWritableChannelException();
        byte packno=0;
        int maxPackLen=ep.getMaxPacketSize();
        int packLen=maxPackLen-SFIXEDLEN;
        // Reused for each packet and never cleared, so the bytes after a short final payload hold
        // zeros or leftovers from the previous packet; the length field tells the reader where the
        // payload ends.
        byte[] bufPack=new byte[maxPackLen];
        while(count>0)
        {
            int ctForAct=count;
            if(packLen>=ctForAct) {//没有下一包的情形packno=0xff
                packno=(byte)0xFF;
            }else{//还有下面的数据包packno=包序
                ctForAct=packLen;
            }
            bufPack[0]=packno;
            bufPack[1]=(byte)((ctForAct>>>8)&0xff); //先写高字节
            bufPack[2]=(byte)(ctForAct&0xff);       //后写低字节
            System.arraycopy(buffer,startIndex,bufPack,SFIXEDLEN,ctForAct);

            // The full packet is sent every time with a fixed 5 s timeout. A result of 0 or less
            // throws IOException, after any earlier packets have already gone out.
            int r=connection.bulkTransfer(ep, bufPack, bufPack.length, 5000);
            if (r <= 0) {throw new IOException();}
            startIndex+=ctForAct;
            count-=ctForAct;
            packno+=1;
        }
        return true;
    }


    /**
     * Shared between the reader thread and callers; every access locks on the stream itself.
     */
    final ByteArrayOutputStream revStream=new ByteArrayOutputStream();//接收流
    /**
     * Discards received data not yet read, including any 0x16 bytes.
     */
    public void clearInput(){
        synchronized (revStream){
            revStream.reset();
        }
    }

    /**
     * Does not block: copies everything received so far into ms and empties revStream under the
     * same lock. Returns the byte count, or 0 when nothing is pending.
     */
    public  int readBuffer(ByteArrayOutputStream ms, int timeOut) throws Exception{
        synchronized (revStream){
            int rlen=revStream.size();
            if(rlen>0){
                ms.write(revStream.toByteArray(),0, rlen);
                revStream.reset();
            }
            return rlen;
        }
    }
}
