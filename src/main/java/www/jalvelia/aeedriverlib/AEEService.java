/*
 * Runs a bound Android service that loads the native aeedriver library, starts it on a
 * configuration folder, and connects it to the USB, BLE and secondary-display peripherals that the
 * configuration selects. Binding, or AEEBinder.startService, calls startListening. It checks
 * AEEConfig.xml, checks permissions, then starts the BleData links, the native driver, a
 * foreground notification, the USB watcher and, if configured, the VFD presentation. stopListening
 * tears these down and waits up to about 3 seconds for waitLock to return to zero. USBReceiver
 * turns permission, attach and detach broadcasts into open and close calls on three USB slots: FD,
 * CDC/HID serial and non-fiscal printer. Each slot keeps one connection and interface and passes
 * the file descriptor and endpoint addresses to JNI. Shared state lives in static fields
 * (serviceConfig, active, usbReceiver, waitLock), and lockerConfig serialises only getInstance.
 */
package www.jalvelia.aeedriverlib;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaRouter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service类，作为后台持续运行模块，单例模式启动，执行命令，查询数据
 */
public class AEEService extends Service {
	static final String  TAG="AEEService";
	/**
	 *  存储路径参数
	 */
	public static final String  STORAGE_PATH     =  "www.jalvelia.aeedriverlib.storage_path";
	/**
	 *  禁用http参数
	 */
	public static final String  DISABLE_HTTP  =  "www.jalvelia.aeedriverlib.disable_http";
	/**
	 * 使用USB权限验证的Action
	 *   作用：APP调用获取USB 使用权限
	 */
	private static final String ACTION_USB_PERMISSION = "www.jalvelia.aeedriverlib.USB_PERMISSION";
	/**
	 * 服务配置
	 */
	public static ServiceConfig serviceConfig=null;
	/** 
	 * 服务是否正在运行
	 */
	static boolean active=false;
	/**
	 * 是否debug
	 */
	static boolean debugMode=false;
	/**
	 * 是否启动前台服务
	 */
	static boolean foregroundService=false;
	/**
	 *   配置锁
	 */
	static java.util.concurrent.locks.ReentrantLock lockerConfig=new java.util.concurrent.locks.ReentrantLock();
	/**
	 *  停服务开关：stopListening就要等待服务中的工作和服务线程全部退出
	 */
	static AtomicInteger waitLock=new AtomicInteger(0);
	/**
	 * Reset to zero together with waitLock at the start of every startListening that gets past the
	 * active check.
	 */
	static AtomicInteger bleSocketLocker=new AtomicInteger(0);
	/**
	 * USBReceiver
	 */
	static USBReceiver usbReceiver=null;
	/**
	 * Service单例
	 */
	public static WeakReference<AEEService> instance=null;
	/**
	 * Created lazily on the first onBind and returned on every later bind, so all clients share
	 * one binder object.
	 */
	AEEBinder aeeBinder=null;	
	/**
	 * 多屏显示，副屏显示
	 */
	VFDPresentation vfdPresentation=null;
	/**
	 * FD 类型设备打开的usb
	 */
	UsbDeviceConnection fdConnection=null;
	/**
	 * CDC 类型设备打开的usb
	 */
	UsbDeviceConnection usbSerialConn=null;
	/**
	 * NFP 类型设备打开的usb
	 */
	UsbDeviceConnection nonPrnConn=null;
	/**
	 * FD 类型设备接口
	 */
	UsbInterface fdInterface=null;
	/**
	 * CDC 类型设备接口
	 */
	UsbInterface usbSerialInterface=null;
	/**
	 * NFP 类型设备接口
	 */
	UsbInterface nonPrnInterface=null;
	/**
	 * usb设备管理器
	 */
	UsbManager usbManager=null;
	/**
	 * BLE通讯
	 */
	BleData[]   blueToothDatas=new BleData[2];
	/**
	 * 应用上下文
	 */
	Context   context=null;
	/**
	 * 获取配置，设置存储路径并读取配置
	 * @param context  上下文
	 * @param initConfig   存储路径
	 * @return 配置实例
	 */
	public static ServiceConfig getInstance(Context context,String initConfig) {
		// The lock makes creating and reloading the shared config one step across threads; the
		// finally block releases it even when readConfig throws.
		lockerConfig.lock();
		try {
			if(serviceConfig==null) 
				serviceConfig=new ServiceConfig();		
			// Runs even when the config object already exists, so each call re-points the same
			// object at the given folder and reloads it, and earlier holders of the reference see
			// the new values.
			serviceConfig.setStoreFolder(context, initConfig); 
			serviceConfig.readConfig();
			return serviceConfig;
		} finally {
			lockerConfig.unlock();
		}
	}
	/**
	 * 启动(系统调用)
	 */
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
		Log.i(TAG,"Starting AEEService");
    	// START_NOT_STICKY means the system does not recreate the service by itself after the
    	// process is killed; the real start work happens in onBind, not here.
    	return Service.START_NOT_STICKY;
    }  
	public void showNotify(String content){
		// Notifications are posted only when the app is debuggable (debugMode, set in onCreate)
		// and the context is set; a failure while posting is only logged.
		if(debugMode==true&&context!=null ) {
			try {
				ServiceNotificationManager.notify(context, content);
			} catch (Exception e) {
				Log.e(TAG,"ShowNotify Error,"+ExceptionHelper.getErrorMessage(e));
			}
		}
	}
	@Override  
    public void onCreate() { 
		Log.i(TAG,"AEEService...");		
		super.onCreate();
		context=this.getApplicationContext();
		// debugMode follows the manifest debuggable flag; it gates showNotify, so non-debuggable
		// builds post no status notifications of that kind.
		debugMode=((this.context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)==ApplicationInfo.FLAG_DEBUGGABLE);
		Log.i(TAG,"Creating AEEService"); 
		// If any step throws an Exception, the later steps are skipped and stopSelf is requested;
		// instance is published only after the libraries are loaded and usbManager is obtained.
		try {				
			System.loadLibrary("crypto");
			System.loadLibrary("xml2");
			System.loadLibrary("aeedriver");	
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE); 
			// A weak reference lets this static handle point at the service without keeping it
			// alive; onDestroy sets it to null.
			instance=new WeakReference<AEEService>(this);	
			SoundHelper.initSounds(context);
		}  
		catch(Exception ex) {  
			Log.e(TAG,ExceptionHelper.getErrorMessage(ex));
			this.stopSelf();
		}  
    } 
	/**
	 * 销毁时停止服务
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG,"Destroying service...");
		// killService returns at once unless listening is active, so destroying a service that
		// never started does only the logging and the null assignment.
		killService();
		instance=null;
		super.onDestroy();
		Log.i(TAG,"Destroy finished");
	}
	@Override  
	public void onTaskRemoved(Intent rootIntent) {  
		Log.i(TAG,"Removing task");
		killService();
		super.onTaskRemoved(rootIntent);
		Log.i(TAG,"Task removed");
	}
	
	/**
	 * 停止服务
	 */
	private void killService() {
		// active acts as the guard: nothing happens unless startListening got far enough to set
		// it, and stopListening clears it, so a second call is a no-op.
		if(active==false) return;
		Log.i(TAG,"Killing the service");
		// stopListening runs first, so USB, BLE and the native driver are closed before the
		// foreground notification is removed and the service stops itself.
		stopListening();		
		try {			
        	if(foregroundService==true) {
        		Log.i(TAG,"Stopping foreground service");
        		this.stopForeground(true);
        		ServiceNotificationManager.removeNotification();
        	}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}	
		Log.i(TAG,"Stopping self");
		this.stopSelf();
	}
	/**
	 * 枚举USB设备，使能则请求权限
	 * @param bOnlyNonPrinter  只枚举非税控打印机
	 */
	void enumUSBDevices(boolean bOnlyNonPrinter) {
		// The scan and the permission requests run on a new thread so they do not block the
		// caller; usbReceiver must already exist, and openUSBWatcher creates it before calling
		// here.
		Thread thread =new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					android.util.Log.d(TAG,"GetUSBList...");
					HashMap<String,UsbDevice> devicelist = usbManager.getDeviceList();
					android.util.Log.d(TAG,"GetUSBList OK, " + devicelist.size() );	
					for(UsbDevice device: devicelist.values()) {
						android.util.Log.d(TAG,"Enum USBDevice:"+(device==null?"NULL":device.toString()));	
						// With bOnlyNonPrinter, only the non-fiscal printer is considered.
						// Otherwise a device that matches any of the four checks gets a request.
						// Each check passes bTestUseEnabled=true, so its feature must also be
						// enabled.
						if(bOnlyNonPrinter==true) {
							if(isNonPrinterDevice(device,true)) {
								usbReceiver.requestUsbPermission(device);
							}
						}
						else if(isFDDevice(device,true)||isUsbSerialDevice(device,true)||isHIDDevice(device,true)||isNonPrinterDevice(device,true)) {
							usbReceiver.requestUsbPermission(device);							
						}						
					}
				} catch(Exception ex) {
					ex.printStackTrace();
					Log.e(TAG,"Enum USBDevice Fail,"+ExceptionHelper.getErrorMessage(ex));
				}
			}
		});
		thread.start();
	}
	/**
	 * 打开副屏幕
	 */
	void openVFDPresentation() {
		// Uses the presentation display of the currently selected live-video route; if there is no
		// route or no such display, nothing is shown and vfdPresentation is left unchanged.
		MediaRouter   mediaRouter=(MediaRouter)context.getSystemService(Context.MEDIA_ROUTER_SERVICE);

        android.media.MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            Display rendererPresentationDisplay = route.getPresentationDisplay();
            if (rendererPresentationDisplay != null) {            	 
            	vfdPresentation = new VFDPresentation(context, rendererPresentationDisplay);
            	vfdPresentation.show();
            }
        }
	}
	/**
	 * 关闭当前的Presentation类
	 */
	void closeVFDPresentation(){		
		// cancel dismisses the presentation; setting the field to null lets a later
		// openVFDPresentation create a fresh one.
		if(vfdPresentation!=null) {
			vfdPresentation.cancel();
			vfdPresentation=null;
		}
	}
	/**
	 * 打开USB监听（USB权限、USB_DEVICE_ATTACHED、USB_DEVICE_DETACHED）
	 * @param bOnlyNonPrinter   只枚举非税控打印机
	 */
	void openUSBWatcher(boolean bOnlyNonPrinter) {
		android.util.Log.d(TAG, serviceConfig.isFD70Enabled()?"FD70: Enabled":"FD70: Disabled");
		android.util.Log.d(TAG, serviceConfig.NonPrinterConfig.isEnabled()?"NFP: Enabled":"NFP: Disabled");			
		// The watcher is needed only when some peer uses USB: FD70 enabled, the printer enabled in
		// conn mode 4, or AEE conn mode 4 (CDC) or 0 (HID). For example, AEE mode 2 (LAN) with
		// FD70 and the printer disabled registers nothing and scans nothing.
		if(serviceConfig.isFD70Enabled()||
				(serviceConfig.NonPrinterConfig.isEnabled()&&serviceConfig.NonPrinterConfig.getConnMode()==4)||
				(serviceConfig.getAEEConnMode()==4)||(serviceConfig.getAEEConnMode()==0))
		{
			// The receiver is registered at most once; a call that finds it already registered
			// only rescans, which is how NFPEnableCallBack looks for the printer again.
			if(usbReceiver==null) {
				usbReceiver=new USBReceiver();	
				android.util.Log.d(TAG, "Register usbReceiver:"+usbReceiver.hashCode());
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_USB_PERMISSION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				// On API 33 and above the export flag must be given; RECEIVER_NOT_EXPORTED still
				// delivers system broadcasts such as attach and detach, plus this app's own
				// permission broadcast.
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU)
					registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
				else 
					registerReceiver(usbReceiver, filter);
			}	
			enumUSBDevices(bOnlyNonPrinter);
		}		
	}
	/**
	 * 启动服务
	 * @param storagePath  存储配置文件路径
	 * @param disableHTTP  是否禁用HTTP
	 */
	private void startListening(String storagePath,boolean disableHTTP) {
		Log.i(TAG,"Start listening...");
		try {
			// Starts are ignored while active; onBind calls stopListening first, so a rebind
			// restarts with the new storage path.
			if(active==true)  {		
				Log.i(TAG,"Start already is running!");
				return;
			}
			// Both counters are zeroed before anything starts; stopListening later waits for
			// waitLock to come back to zero.
			waitLock.set(0);
			bleSocketLocker.set(0);		
			// 配置
			serviceConfig =getInstance(context, storagePath);			
			// Each failed check returns before active is set, so nothing has been started and a
			// later stopListening does nothing.
			if(TextUtils.isEmpty(serviceConfig.storeFolder)==true) {
				Log.e(TAG, this.context.getString(R.string.ConfigFileNULL));
				showNotify(this.context.getString(R.string.ConfigFileNULL));
				return;
			}
			// The file must exist in storeFolder and be both readable and writable; for example, a
			// folder f is checked as f/AEEConfig.xml.
			File file=new File(String.format("%s/AEEConfig.xml",serviceConfig.storeFolder));
			if(!file.exists()) {		
				Log.e(TAG, this.context.getString(R.string.ConfigFileNotExist));
				showNotify(this.context.getString(R.string.ConfigFileNotExist));
				return;
			}
			else if(!file.canRead()||!file.canWrite()) {
				Log.e(TAG,this.context.getString(R.string.ConfigFileNoPermittion));
				showNotify(this.context.getString(R.string.ConfigFileNoPermittion));
				return;
			}
			// requirePermittions throws when a needed permission is missing; the outer catch logs
			// it and active stays false.
			requirePermittions();
			// active is set before any peripheral starts, so if a later step throws, stopListening
			// still tears down whatever did start.
			active=true;
			// Stops BLE links left in either slot before new ones are created.
			for(int i=0,count=blueToothDatas.length;i<count;i++) {
				if(blueToothDatas[i]!=null) {
					blueToothDatas[i].stop();
					blueToothDatas[i]=null;
				}
			}
			// Drops any receiver left from an earlier run, so openUSBWatcher below registers a
			// fresh inner receiver tied to this service instance.
			if(usbReceiver!=null) {
				Log.i(TAG, "unregister UsbReceiver");
				unregisterReceiver(usbReceiver);
				usbReceiver=null;
			}
			// 设置交互口参数
			if(serviceConfig.getAEEConnMode()==3) { // BLE通信
				// Slot 0 carries the AEE link over BLE to the configured AEE host.
				blueToothDatas[0]=new BleData(context, "BLE_AEE",serviceConfig.getAEEHost());  				
				blueToothDatas[0].start(1000); 				
			}

			if(serviceConfig.NonPrinterConfig.isEnabled()) { // 启用非税控打印机
				if(serviceConfig.NonPrinterConfig.getConnMode()==3) { // 蓝牙连接
					blueToothDatas[1]=new BleData(context, "BLE_NPrinter",serviceConfig.NonPrinterConfig.getRemoteHost());  	
					blueToothDatas[1].start(1000);
				}
			} 
			// The native driver is initialised after the BLE links and before the USB watcher, so
			// USB devices opened by the watcher hand their descriptors over after AeedriverInit
			// has been called.
			startAEEDriver(disableHTTP);
			// Foreground mode is best effort: a null notification or a failing startForeground
			// leaves foregroundService false, and the service goes on in the background.
			Notification notification = ServiceNotificationManager.createNotification(context, "AEEResident");
			if(notification != null) {					
				try {
					startForeground(1, notification);
					foregroundService=true;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG,"startForeground Error,"+ExceptionHelper.getErrorMessage(e));
				}
			}	
			showNotify(this.context.getString(R.string.serviceRunning));	
			// false means every enabled USB peer is scanned, not only the printer.
			openUSBWatcher(false);
			// 是否打开第二显示屏
			if(serviceConfig.isSecondaryVFD()) { // VFD/Secondary Screen Mode
				openVFDPresentation();
			}
		}
		catch(Exception ex){
			Log.e(TAG,"Start Listening Error,"+ExceptionHelper.getErrorMessage(ex));
		}
	}
	/**
	 * 请求运行权限
	 * @throws Exception 
	 */
	void requirePermittions() throws Exception {			
		List<String> permittions=new ArrayList<String>();
		// Only LAN mode adds permissions to check here; BLE mode relies on
		// BleData.checkPermittions, which can throw on its own, and other modes need none.
		switch(serviceConfig.getAEEConnMode()) {
		case 2: // LAN
			permittions.add(Manifest.permission.INTERNET);
			permittions.add(Manifest.permission.ACCESS_NETWORK_STATE);			
			break;
		case 3: // BLE
			BleData.checkPermittions(context);
			break;
		default:
			break;
		}

		// Missing names are joined with a leading comma that substring(1) removes; for example,
		// both missing gives
		// "android.permission.INTERNET,android.permission.ACCESS_NETWORK_STATE".
		StringBuilder sbError=new StringBuilder();
		for(String sPemittion:permittions) {
			if(ActivityCompat.checkSelfPermission(context, sPemittion)!= PackageManager.PERMISSION_GRANTED)
				sbError.append(","+sPemittion);
		}
		if(sbError.length()>0) {
			String error=sbError.substring(1);
			showNotify(this.context.getString(R.string.NoPermittions));
			throw new Exception(this.context.getString(R.string.NoPermittions)+":"+error);
		}
	}
	/**
	 * 停止监听（关闭USB、副屏、蓝牙和AEEDriver）
	 */
	private void stopListening() {		
		if(active==false) return;
		Log.i(TAG,"Stop listening...");
		try {			
			// active is cleared first, so the guard above rejects re-entry and onNotifyCallBack
			// stops posting while teardown runs.
			active=false;
			showNotify(this.context.getString(R.string.serviceStopping));	
			//移除广播接收器
			if(usbReceiver!=null) {
				// The receiver is removed before the devices close, so attach and permission
				// broadcasts can no longer reopen a slot during teardown.
				unregisterReceiver(usbReceiver);
				usbReceiver=null;
			}
			// 关闭USB

			closeFDDevice();
			// Each close releases its interface, tells the native side, and closes the connection;
			// each does nothing when its slot is already empty.
			closeUsbDevice();
			closeNonFisPrinter();

			//关闭多屏幕
			closeVFDPresentation();	
			//移除蓝牙
			for(int i=0,count=blueToothDatas.length;i<count;i++) {
				if(blueToothDatas[i]!=null) {
					blueToothDatas[i].stop();
					blueToothDatas[i]=null;
				}
			}
			// Waits 500 ms after the BLE links are stopped and before Aeedriver_exit is called.
			BleData._sleep(500);
			stopAEEDriver();
			// Polls waitLock every 100 ms for about 3 s at most. If it is still non-zero, the loop
			// logs "Force Stop" and teardown completes anyway; for example, a waitLock stuck at 1
			// gives about 30 polls and then an exit.
			long lastTime=SystemClock.elapsedRealtime();
			while(waitLock.get()!=0) {
				Log.i(TAG,"Stop>>"+waitLock.get());
				BleData._sleep(100);
				if(lastTime+3000<SystemClock.elapsedRealtime()) {
					Log.e(TAG,"Force Stop");
					break;
				}					
			}
			Log.i(TAG,"Stop listening finished");
			showNotify(this.context.getString(R.string.serviceStopped));
		}
		catch(Exception ex){
			Log.e(TAG,"Stop Listening Error,"+ExceptionHelper.getErrorMessage(ex));
		}
	}		
	/**
	 * ServiceBinder单例
	 */
	@Override
	public IBinder onBind(Intent intent) { 
		Log.i(TAG,"Binding service...");
		// One binder is kept for the service's lifetime.
		if(aeeBinder==null)
			aeeBinder=new AEEBinder();
		try {
			// Every bind restarts listening: the current session is stopped, then started again
			// with the extras from this bind's intent.
			stopListening();

			//=========================存储地址====================
			String sStoragePath = intent.hasExtra(STORAGE_PATH) ? intent.getStringExtra(STORAGE_PATH): "";
			//========================是否禁用HTTP===============
			boolean openHttps = intent.hasExtra(DISABLE_HTTP)?intent.getBooleanExtra(DISABLE_HTTP,false) : false; 
			//=======================================================
			startListening(sStoragePath,openHttps);
			//=======================================================
		} catch(Exception ex) {
			Log.e(TAG,"onBind Error,"+ExceptionHelper.getErrorMessage(ex));
		}
		return aeeBinder;
    } 
	/**
	 * ServiceBinder解绑
	 */
	@Override  
	public boolean onUnbind(Intent intent) {  
		Log.i(TAG,"Unbinding service...");
		// Teardown on unbind mirrors the start on bind, so the driver and peripherals run only
		// while a client is bound.
		stopListening();
		return super.onUnbind(intent);
	}
	//打开Fiscat FD70 CDC设备	
	boolean openFDDevice(UsbDevice device) {
		// Only one FD connection is kept. Any earlier FD connection is closed before the new one
		// is opened.
		closeFDDevice();
		// openDevice returns null when the device cannot be opened, for example when permission
		// has not been granted.
		fdConnection=usbManager.openDevice(device);
		if(fdConnection==null) {
			Log.e(TAG,"openFDDevice failed");
			return false;
		}
		if(fdInterface!=null) {
			fdConnection.releaseInterface(fdInterface);
			fdInterface=null;
		}	
		android.util.Log.d(TAG,device.toString());
		// Only the first CDC-data-class interface is used; the loop stops at the first match.
		for(int i=0,count=device.getInterfaceCount();i<count;i++) {
			if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_CDC_DATA) { // Class 0x0a[10]
				fdInterface=device.getInterface(i);
				Log.i(TAG,"FDInterface:"+i);
				break;
			}
		}
		if(fdInterface==null) {
			Log.e(TAG,"openFDDevice failed, cannot find CDC interface");
			fdConnection.close();
			fdConnection=null;
			return false;
		}
		UsbEndpoint uepOut=null;
		UsbEndpoint uepIn=null;
		// If several endpoints share a direction, the last one listed wins.
		for(int i=0,count=fdInterface.getEndpointCount();i<count;i++) {
			UsbEndpoint usbEndpoint=fdInterface.getEndpoint(i);
			if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_OUT)
				uepOut=usbEndpoint;
			else if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_IN)
				uepIn=usbEndpoint;
		}
		if((uepOut==null)||(uepIn==null)) {
			Log.e(TAG,"openFDDevice failed, Cannot find In/Out EndPoint of Interface");
			fdConnection.close();
			fdConnection=null;
			return false;
		}
		// force=true lets the claim detach a kernel driver that holds the interface.
		if(!fdConnection.claimInterface(fdInterface, true)){
			Log.e(TAG,"openFDDevice failed, claimInterface failed");
			fdConnection.close();
			fdConnection=null;
			return false;
		}
		// The native side receives the raw descriptor plus the OUT address, the IN address and the
		// OUT max packet size; fdConnection is kept open until closeFDDevice so that the
		// descriptor stays valid.
		int fd=fdConnection.getFileDescriptor();
		OpenCustLcd(fd,uepOut.getAddress(),uepIn.getAddress(),uepOut.getMaxPacketSize());
		Log.i(TAG,"openFDDevice OK, fd="+fd);
		return true;
	}
	boolean isFDDevice(UsbDevice device,boolean bTestUseEnabled) {
		// With bTestUseEnabled, the FD70 switch must also be on. Detach handling passes false, so
		// an FD device is still recognised after the feature has been switched off.
		if((bTestUseEnabled==false) || (bTestUseEnabled==true&&serviceConfig.isFD70Enabled()))
		{
			if(device!=null)
				return isFDDevice(device.getVendorId(),device.getProductId());
		}
		return false;
	}
	boolean isNonPrinterDevice(UsbDevice device,boolean bTestUseEnabled) {
		// The printer matches only in USB conn mode 4, whatever bTestUseEnabled says; for example,
		// printer mode 3 (BLE) never matches a USB device here.
		if(serviceConfig.NonPrinterConfig.getConnMode()!=4) return false;
		if((bTestUseEnabled==false) || (bTestUseEnabled==true&&serviceConfig.NonPrinterConfig.isEnabled()))
		{
			if(device!=null)
				return isNonPrinterDevice(device);
		}
		return false;
	}
	/**
	 * Matches the manufacturer string, lower-cased and trimmed, against two fixed names, then
	 * requires at least one interface of USB printer class; a device with no manufacturer string
	 * never matches.
	 */
	public static boolean isNonPrinterDevice(UsbDevice device) {
		String manufacturer=device.getManufacturerName();
		if(manufacturer==null) return false;
		String manu_name=manufacturer.toLowerCase().trim();
		android.util.Log.d(TAG,"manufacture:"+manu_name);
		if(manu_name.equals("jalvelia")||manu_name.equals("hprt")) {
			 for(int i=0,count=device.getInterfaceCount();i<count;i++) {
				    if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_PRINTER)
				    	return true;				    
			 }
		}
		return false;
	}
	public static boolean isFDDevice(int vid,int pid) {
		// Matches exactly two fixed vendor/product id pairs, written in decimal.
		return (pid==4101&&vid==8711)||(pid==22314&&vid==1155);
	}
	boolean isUsbSerialDevice(UsbDevice device,boolean bTestUseEnabled) {
		if((bTestUseEnabled==false) || (bTestUseEnabled==true&&serviceConfig.getAEEConnMode()==4)) {
			if(device!=null) {
				// The configured AEE host must equal this exact text, with the ids as four-digit
				// uppercase hex; for example, vendor 4660 and product 43981 give "USB
				// Serial(VID_1234&PID_ABCD)".
				return (String.format("USB Serial(VID_%04X&PID_%04X)",device.getVendorId(),device.getProductId()).equals(serviceConfig.getAEEHost()));
			}
		}
		return false;
	}
	//关闭FiscatFD70（CDC类型设备）
	void closeFDDevice() {
		try {
			if(fdConnection!=null) {
				Log.i(TAG,"close FD Device...");
				// The interface release and the native close run inside try, and the connection
				// closes in finally, so fdConnection becomes null even when CloseCustLcd throws;
				// the outer catch only logs.
				try {
					if(fdInterface!=null){
						fdConnection.releaseInterface(fdInterface);
						fdInterface=null;
					}
					CloseCustLcd();
				} finally {
					fdConnection.close();
					fdConnection=null;
				}
				Log.i(TAG,"close FD Device ok");
			}
		} catch(Exception ex) {
			Log.e(TAG,ex.getMessage());
		}
	}
	//打开USB CDC/HID 类型设备
	boolean openUsbDevice(UsbDevice device) {
		Log.i(TAG,"openUsbDevice...");
		usbSerialConn=usbManager.openDevice(device);
		if(usbSerialConn==null) {
			Log.e(TAG,"openUsbDevice failed");
			return false;
		}
		if(usbSerialInterface!=null) {
			usbSerialConn.releaseInterface(usbSerialInterface);
			usbSerialInterface=null;
		}			
		// The AEE conn mode picks the interface class: mode 4 takes the first CDC data interface
		// and mode 0 the first HID interface.
		if(serviceConfig.getAEEConnMode()==4) { // CDC
			for(int i=0,count=device.getInterfaceCount();i<count;i++) {
				if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_CDC_DATA) { // Class 0x0a[10]
					usbSerialInterface=device.getInterface(i);
					break;
				}
			}
			if(usbSerialInterface==null) {
				Log.e(TAG,"openUsbDevice failed, Cannot find CDC Interface");
				usbSerialConn.close();
				usbSerialConn=null;
				return false;
			}
		} 
		else if(serviceConfig.getAEEConnMode()==0) { // HID
			for(int i=0,count=device.getInterfaceCount();i<count;i++) {
				if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_HID) { // Class 0x03
					usbSerialInterface=device.getInterface(i);
					break;
				}
			}
			if(usbSerialInterface==null) {
				Log.e(TAG,"openUsbDevice failed, Cannot find HID Interface");
				usbSerialConn.close();
				usbSerialConn=null;
				return false;
			}
		}
		UsbEndpoint uepOut=null;
		UsbEndpoint uepIn=null;
		// The last endpoint per direction wins, as in openFDDevice.
		for(int i=0,count=usbSerialInterface.getEndpointCount();i<count;i++) {
			UsbEndpoint usbEndpoint=usbSerialInterface.getEndpoint(i);
			if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_OUT)
				uepOut=usbEndpoint;
			else if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_IN)
				uepIn=usbEndpoint;
		}
		if((uepIn==null)||(uepOut==null)){
			Log.e(TAG,"openUsbDevice failed, Cannot find In/Out EndPoint of Interface");
			usbSerialConn.close();
			usbSerialConn=null;
			return false;
		}
		if(!usbSerialConn.claimInterface(usbSerialInterface, true)){
			Log.e(TAG,"openUsbDevice failed, claimInterface failed");
			usbSerialConn.close();
			usbSerialConn=null;
			return false;
		}
		// An exception from OpenUsbCom gives false, while usbSerialConn and usbSerialInterface
		// stay set, so closeUsbDevice still releases and closes them.
		try {	
			int hUsbSerial=usbSerialConn.getFileDescriptor();
			Log.i(TAG, String.format("openUsbDevice, fd=%d...", hUsbSerial));
			OpenUsbCom(hUsbSerial,uepOut.getAddress(),uepIn.getAddress(),uepOut.getMaxPacketSize());
			Log.i(TAG, String.format("openUsbDevice OK, fd=%d", hUsbSerial));
			return true;
		} catch(Exception ex) {
			Log.e(TAG,"openUsbDevice fail:"+ex.getMessage());
			return false;
		}
	}
	//关闭USB CDC/HID 类型设备
	void closeUsbDevice() {
		// Uses the same release, native close, finally-close sequence as closeFDDevice, so the
		// slot is cleared even if CloseUsbCom throws.
		try {
			if(usbSerialConn!=null) {
				Log.i(TAG,"closeUsbDevice...");
				try {
					if(usbSerialInterface!=null){
						usbSerialConn.releaseInterface(usbSerialInterface);
						usbSerialInterface=null;
					}
					CloseUsbCom();
				} finally {
					usbSerialConn.close();
					usbSerialConn=null;
				}
				Log.i(TAG,"closeUsbDevice ok");
			}
		} catch(Exception ex) {
			Log.e(TAG,"closeUsbDevice fail:"+ex.getMessage());
		}
	}
	//打开USB 打印机类型设备
	boolean openNonPrinterDevice(UsbDevice device) {
		Log.i(TAG,"openNonPrinterDevice...");
		// A previous printer connection is released and closed first, so at most one printer
		// connection is open; unlike closeNonFisPrinter, this path does not call CloseNFPUsbCom.
		if(nonPrnConn!=null) {
			if(nonPrnInterface!=null) {
				nonPrnConn.releaseInterface(nonPrnInterface);
				nonPrnInterface=null;
			}
			nonPrnConn.close();
		}		
		nonPrnConn=usbManager.openDevice(device);
		if(nonPrnConn==null) {
			Log.e(TAG,"openNonPrinterDevice failed");
			return false;
		}	
		nonPrnInterface=null;
		for(int i=0,count=device.getInterfaceCount();i<count;i++) {
			if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_PRINTER) {
				nonPrnInterface=device.getInterface(i);
				break;
			}
		}
		if(nonPrnInterface==null) {
			Log.e(TAG,"openNonPrinterDevice failed, Cannot find Printer Interface");
			nonPrnConn.close();
			nonPrnConn=null;
			return false;
		}
		UsbEndpoint uepIn=null;
		UsbEndpoint uepOut=null;
		for(int i=0,count=nonPrnInterface.getEndpointCount();i<count;i++) {
			UsbEndpoint usbEndpoint=nonPrnInterface.getEndpoint(i);
			// Only bulk endpoints count, so interrupt or control endpoints on the printer
			// interface are ignored.
			if(usbEndpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_OUT)
					uepOut=usbEndpoint;
				else if(usbEndpoint.getDirection()==UsbConstants.USB_DIR_IN)
					uepIn=usbEndpoint;
			}
		}
		if((uepIn==null)||(uepOut==null)){
			Log.e(TAG,"openUsbDevice failed, Cannot find In/Out EndPoint of Interface");
			nonPrnConn.close();
			nonPrnConn=null;
			return false;
		}
		if(!nonPrnConn.claimInterface(nonPrnInterface, true)){
			Log.e(TAG,"openNonPrinterDevice failed, claimInterface failed");
			nonPrnConn.close();
			nonPrnConn=null;
			return false;
		}
		// An exception from OpenNFPUsbCom gives false, while nonPrnConn stays set for
		// closeNonFisPrinter to close later.
		try {
			int hUsbSerial=nonPrnConn.getFileDescriptor();			
			Log.i(TAG, String.format("openNonPrinterDevice, fd=%d...", hUsbSerial));
			OpenNFPUsbCom(hUsbSerial,uepOut.getAddress(),uepIn.getAddress(),uepOut.getMaxPacketSize());
			Log.i(TAG, String.format("openNonPrinterDevice OK, fd=%d", hUsbSerial));
			return true;
		} catch(Exception ex) {
			Log.e(TAG,"openNonPrinterDevice fail:"+ex.getMessage());
			return false;
		}
	}
	//关闭USB 打印机类型设备
	private void closeNonFisPrinter() {
		try {
			// Uses the same release, native close, finally-close sequence as the other two close
			// methods.
			if(nonPrnConn!=null) {
				Log.i(TAG,"closeNonFisPrinter...");
				try {
					if(nonPrnInterface!=null){
						nonPrnConn.releaseInterface(nonPrnInterface);
						nonPrnInterface=null;
					}
					CloseNFPUsbCom();
				} finally {
					nonPrnConn.close();
					nonPrnConn=null;
				}
				Log.i(TAG,"closeNonFisPrinter ok");
			}
		} catch(Exception ex) {
			Log.e(TAG,"closeNonFisPrinter fail:"+ex.getMessage());
		}
	}
	boolean isHIDDevice(UsbDevice device,boolean bTestUseEnabled) {
		// Works like isUsbSerialDevice but without the "USB Serial(...)" wrapper; for example,
		// 4660/43981 gives "VID_1234&PID_ABCD". Because the two formats differ, one host string
		// can select only CDC or only HID.
		if((bTestUseEnabled==false) || (bTestUseEnabled==true&&serviceConfig.getAEEConnMode()==0)) {
			if(device!=null) {
				return (String.format("VID_%04X&PID_%04X",device.getVendorId(),device.getProductId()).equals(serviceConfig.getAEEHost()));
			}
		}
		return false;
	}
	/**
	 * USB 监听服务
	 */
	public class USBReceiver extends BroadcastReceiver {
	    /**
	     * Hides the service TAG inside the receiver, so log lines here use the receiver tag except
	     * where AEEService.TAG is written out.
	     */
	    static final String TAG="USBReceiver";
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For a permission result, the device type is tested in the same FD, serial/HID,
			// printer order as in requestUsbPermission; a refused grant is logged and nothing is
			// opened.
			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.i(AEEService.TAG,"Access...");
				UsbDevice usbDevice=intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				android.util.Log.d(TAG,(usbDevice==null?"NULL":usbDevice.toString()));
				// FD is tested first, so a device that matches both FD and the configured AEE host
				// is opened only as FD.
				if(AEEService.this.isFDDevice(usbDevice,true)) {
					boolean permission=intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if(!permission){
						Log.e(TAG,"Usb(FD) Permissions Deny");
						return;					
					}
					AEEService.this.openFDDevice(usbDevice);
				} else if(AEEService.this.isUsbSerialDevice(usbDevice,true)||AEEService.this.isHIDDevice(usbDevice,true)) {
					boolean permission=intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if(!permission){
						Log.e(TAG,"Usb(AEE) Permissions Deny");
						return;					
					}
					AEEService.this.openUsbDevice(usbDevice);
				} else if(AEEService.this.isNonPrinterDevice(usbDevice,true)) {
					boolean permission=intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if(!permission){
						Log.e(TAG,"Usb(NON-FISCAL Printer) Permissions Deny");
						return;					
					}
					AEEService.this.openNonPrinterDevice(usbDevice);
				}
			} else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
				// An attached device that matches an enabled peer goes through
				// requestUsbPermission, which opens it at once if permission is already held.
				UsbDevice usbDevice=intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.i(TAG,"USB Insert: "+usbDevice.toString());
				if(AEEService.this.isFDDevice(usbDevice,true)||AEEService.this.isUsbSerialDevice(usbDevice,true)||AEEService.this.isHIDDevice(usbDevice,true)||AEEService.this.isNonPrinterDevice(usbDevice,true))
					requestUsbPermission(usbDevice);
			} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice usbDevice=intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(usbDevice==null) return;
				Log.i(TAG,"USB reject: "+usbDevice.toString());
				// Detach passes bTestUseEnabled=false, so the matching slot closes even if its
				// feature was disabled since; the close methods act on the stored connection, not
				// on this particular device.
				if(AEEService.this.isFDDevice(usbDevice,false)) {
					AEEService.this.closeFDDevice();
				} else if(AEEService.this.isUsbSerialDevice(usbDevice,false)||AEEService.this.isHIDDevice(usbDevice,false)) {
					AEEService.this.closeUsbDevice();
				} else if(AEEService.this.isNonPrinterDevice(usbDevice,false)) {
					AEEService.this.closeNonFisPrinter();
				}				
			}
		}
	    private void requestUsbPermission(final UsbDevice device) {
	    	try {
				// With permission already held, the device is opened at once on the calling
				// thread; otherwise a new thread asks UsbManager, and the answer arrives later as
				// ACTION_USB_PERMISSION in onReceive.
				if(usbManager.hasPermission(device)) {
					android.util.Log.d(TAG,"requestUsbPermission:"+device.toString());
					if(AEEService.this.isFDDevice(device,true)) {
						AEEService.this.openFDDevice(device);
					} else if(AEEService.this.isUsbSerialDevice(device,true)||AEEService.this.isHIDDevice(device,true)) {
						AEEService.this.openUsbDevice(device);
					} else if(AEEService.this.isNonPrinterDevice(device,true)) {
						AEEService.this.openNonPrinterDevice(device);
					}
					
				} else {	
					// 在独立线程中请求USB权限
					(new Thread(new Runnable() {
						@Override
						public void run() {
							Intent intent=new Intent(ACTION_USB_PERMISSION);
							// setPackage makes the broadcast explicit to this app, so the
							// not-exported receiver can get it.
							intent.setPackage(AEEService.this.getPackageName());
							// Using the device id as request code gives each device its own
							// PendingIntent; FLAG_MUTABLE lets the system add EXTRA_DEVICE and
							// EXTRA_PERMISSION_GRANTED to the broadcast.
							PendingIntent mPermissionIntent=PendingIntent.getBroadcast(AEEService.this.context,device.getDeviceId(), intent,PendingIntent.FLAG_MUTABLE);
							usbManager.requestPermission(device, mPermissionIntent);
						}
					})).start();
					Log.i(TAG,"Require USB Permittion...");
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.e(TAG,"Require USB Permittion fail,"+ex.getMessage());
			}
	    }
	}	
	
	//=================JAVA-JNI调用===================
	/**
	 * JNI 打开USB CDC/HID 类型设备,与AEE交互
	 * @param fd  文件描述符
	 * @param socket1  输出端点地址
	 * @param socket2  输入端点地址
	 * @param socket3  maxPacketSize
	 */
	private native void OpenUsbCom(int fd,int socket1,int socket2,int socket3);
	/**
	 * JNI 关闭USB CDC/HID 类型设备,与AEE交互
	 */
	private native void CloseUsbCom();
	/**
	 * JNI 打开USB 打印机类型设备，与用户打印交互
	 * @param fd  文件描述符
	 * @param socket1  输出端点地址
	 * @param socket2  输入端点地址
	 * @param socket3  maxPacketSize
	 */
	private native void OpenNFPUsbCom(int fd,int socket1,int socket2,int socket3);
	/**
	 * JNI 关闭USB 打印机类型设备
	 */
	private native void CloseNFPUsbCom();
	/**
	 * JNI 打开FD70 LCD CDC 类型设备
	 * @param fd  文件描述符
	 * @param socket1  输出端点地址
	 * @param socket2  输入端点地址
	 * @param socket3  maxPacketSize
	 */
	private native void OpenCustLcd(int fd,int socket1,int socket2,int socket3);
	/**
	 * JNI 关闭FD70 LCD CDC 类型设备
	 */
	private native void CloseCustLcd();
	/**
	 * JNI 启动Aeedriver服务
	 * @param storePath  存储地址
	 * @param disableHTTP   是否禁用Http模块
	 */
	private native int  AeedriverInit(String storePath,int disableHTTP);
	/**
	 * JNI 停止Aeedrive
	 */
	private native int  Aeedriver_exit();
	/**
	 * JNI 处理命令与数据
	 * @param cmdData
	 */
	private native String  AeedriverHandleData(String cmdData);
	/**
	 * JNI 输出流
	 * @param buffer
	 * @param offset
	 * @param datalen
	 */
	native int  AeedriverUsbWrite(byte[] buffer,int offset,int datalen);
	/**
	 * JNI 调试日志输出
	 * @param log
	 */
	public native void AeedriverLogPrintf(String log);
	
	/**
	 * 显示通知
	 * @param notifyText
	 */
	private void onNotifyCallBack(String notifyText) {
		// Dropped once active is false, so notifications that arrive during or after a stop are
		// not posted.
		if(active==false) return;
		Log.i(TAG,"showNotify Notify:"+notifyText);
		try {
			showNotify(notifyText);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		Log.i(TAG,"showNotify Notify OK");
	}
	public void NFPEnableCallBack(String dataConn) {
    	try {
    		Log.i(TAG, "NFPEnableCallBack:"+dataConn);
    		// Applies the new printer settings, then closes both the USB printer slot and BLE slot
    		// 1 before reopening by the new mode: 4 rescans USB for the printer only, 3 starts a
    		// fresh BLE link, and a disabled printer stays closed.
    		serviceConfig.NonPrinterConfig.paste(dataConn);
    		android.util.Log.d(TAG, "NFPEnableCallBack_Close...");
    		closeNonFisPrinter();
    		if(blueToothDatas[1]!=null) {
    			blueToothDatas[1].stop();
    			blueToothDatas[1]=null;
    		}
    		android.util.Log.d(TAG, "NFPEnableCallBack_Close ok");
    		if(serviceConfig.NonPrinterConfig.isEnabled()) {
    			switch(serviceConfig.NonPrinterConfig.getConnMode()) {
    			// openUSBWatcher(true) scans only if some USB peer is enabled, and it registers
    			// the receiver when none exists.
    			case 4: openUSBWatcher(true);
    				break;
    			case 3:{
    					if(blueToothDatas[1]!=null) {
	    						blueToothDatas[1].stop();
	    						blueToothDatas[1]=null;
	    					}
	    					BleData.checkPermittions(context);
	    					blueToothDatas[1]=new BleData(context, "BLE_NPrinter",serviceConfig.NonPrinterConfig.getRemoteHost());  
	    					blueToothDatas[1].start(0);
	    				}	    				
	    				break;
	    			default:
	    				break;
    			}
    		}
        }
        catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public void PlayAudioCallBack(int audioId) {
		android.util.Log.d(TAG, "PlayAudioCallBack...");
		// Plays the notice sound that SoundHelper.initSounds prepared in onCreate.
		SoundHelper.playNotice();		
		android.util.Log.d(TAG, "PlayAudioCallBack complete");
	}
	/**
	 * 启动AEEDriver
	 * @param disableHTTP  是否禁用Http模块
	 */
	void startAEEDriver(boolean disableHTTP) {
		Log.i(TAG,disableHTTP?"Start AEEDriver":"Start AEEDriver(HTTP)");
		try {
			// The flag is passed as 1 or 0; the int result of AeedriverInit is discarded, and only
			// exceptions are logged.
			this.AeedriverInit(serviceConfig.storeFolder,disableHTTP?1:0);
		} catch(Exception ex) {
			Log.e(TAG,"Start AEEDriver failed, "+ExceptionHelper.getErrorMessage(ex),ex);			
		}
	}
	/**
	 * 停止AEEDriver
	 */
	void stopAEEDriver() {
		Log.i(TAG,"Stop AEEDriver...");
		try {
			// The int result of Aeedriver_exit is discarded; an exception is logged and the stop
			// goes on.
			this.Aeedriver_exit();
		}
		catch(Exception ex) {
			Log.e(TAG,"stopAEEDriver Error,"+ExceptionHelper.getErrorMessage(ex));
		} 		
		Log.i(TAG,"Stop AEEDriver Complete");
	}
	/**
	 * Binder实现类
	 */
	public class AEEBinder extends Binder {
		public AEEService getService(){ 
			return AEEService.this;
		}
		/**
		 * Runs the same teardown as onUnbind without unbinding the client.
		 */
		public void stopService(){
			AEEService.this.stopListening();
		}
		/**
		 * Does nothing while already active, so a client must call stopService first to restart
		 * with a different path.
		 */
		public void startService(String sStoragePath,boolean openHTTPS){
			AEEService.this.startListening(sStoragePath,openHTTPS);
		}
		public void closeLCD() {
			AEEService.this.closeFDDevice();
		}
		public void enumLCDs() {
			// Only when FD70 is enabled, a new thread waits 1 s and then sends each FD device to
			// requestUsbPermission. The receiver is read from the static field for each device,
			// and devices are skipped while no watcher is registered.
			if(AEEService.serviceConfig.isFD70Enabled()) {
				Thread thread =new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						android.util.Log.d(TAG,"LCDGetUSBList...");
						HashMap<String,UsbDevice> devicelist = usbManager.getDeviceList();
						android.util.Log.d(TAG,"LCDGetUSBList OK, " + devicelist.size() );	
						for(UsbDevice device: devicelist.values()) {
							android.util.Log.d(TAG,device==null?"NULL":device.toString());	
							USBReceiver receiver=AEEService.usbReceiver;
							if(receiver!=null&&AEEService.this.isFDDevice(device,false))
								receiver.requestUsbPermission(device);
						}
					}
				});
				thread.start();
			}
		}
		/**
		 * JNI AeedriverHandleData调用 cmdData处理命令与数据
		 * @param cmdData  命令
		 * @return 处理结果
		 * @throws Exception
		 */
		public String sendCommand(String cmdData) throws Exception{
			// The command is URL-encoded as UTF-8 and sent as "command=<encoded>"; for example, "a
			// b&c" becomes "command=a+b%26c".
			return AEEService.this.AeedriverHandleData(String.format("command=%s",URLEncoder.encode(cmdData,"UTF8")));
		}
	}

}
