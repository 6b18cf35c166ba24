/*
 * Exposes Bluetooth discovery, bonding and connection to a JavaScript/React layer through one
 * shared instance. startScan registers a broadcast receiver and starts discovery. The receiver
 * remembers found devices by address and sends each new one, and the end of discovery, to
 * BlueToothModule as events. connect resolves an address against those scan results, then bonded
 * devices, then the adapter, saves it to CarConfig and hands the device to a BluetoothConnector,
 * which handles sending and connection state. attachContext must run before startScan or stopScan,
 * since the receiver is registered on that context.
 */
package com.dalretro.dalrelia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dalretro.dalrelia.config.CarConfig;
import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;
import com.dalretro.webapp.JSEventHelper;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothService extends JSEventHelper {
    /**
     * Created lazily by getInstance; every caller shares this object, so scan results and the
     * current device are app-wide.
     */
    private static BluetoothService instance = null;
    private Activity activity;
    private Context context;
    private String thisPin;
    private BluetoothAdapter mBluetoothAdapter = null;
    private boolean isScanning = false;
    private static String BT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothSocket thisSocket = null;
    private boolean needConnect = false;
    private BlueToothReceiver receiver = null;
    String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    /**
     * Device chosen by the last connect call; disconnect sets it back to null, after which getName
     * and getAddress return the saved config values.
     */
    private BluetoothDevice thisDevice = null;
    /**
     * Devices seen during the current scan, keyed by address; startScan empties it, so each device
     * is reported again in a new scan.
     */
    private HashMap<String,BluetoothDevice> devices = new HashMap<String,BluetoothDevice>();
    private BluetoothConnector connector = new BluetoothConnector();
    private BlueToothCntSate connectState;
    private BluetoothService()
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    public static BluetoothService getInstance(){
        if (instance == null){
            instance = new BluetoothService();
        }
        return instance;
    }
    public void attachContext(Context ctx) { context = ctx; }
    public void attachActivity(Activity act) { activity = act; }
    @JavascriptInterface
    public void startScan() {
        // Stopping first unregisters a receiver left from a running scan, so the null check below
        // then registers exactly one fresh receiver.
        stopScan();
        if(devices == null) {
            devices = new HashMap<String,BluetoothDevice>();
        }
        else {
            devices.clear();
        }

        if(null == receiver) {
            receiver = new BlueToothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(ACTION_PAIRING_REQUEST);
            // Every listed action is delivered to BlueToothReceiver.onReceive until stopScan
            // unregisters it.
            context.registerReceiver(receiver, filter);
        }
        isScanning = true;
        // Discovery starts only if enable() reports success; otherwise just a toast is shown. When
        // Bluetooth is still turning on, it starts again once the receiver sees STATE_ON.
        if(mBluetoothAdapter.enable()) {
            mBluetoothAdapter.startDiscovery();
        }
        else {
            //返馈个提示-----
            Toast.makeText(context,"请打开蓝牙",Toast.LENGTH_LONG).show();
        }
    }
    @JavascriptInterface
    public void stopScan() {
        // Does nothing unless a scan was started, so calling it twice, or before any scan, never
        // unregisters a receiver that is not registered.
        if(isScanning) {
            if(null != receiver) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            isScanning = false;
            mBluetoothAdapter.cancelDiscovery();
        }
    }
    @JavascriptInterface
    public void connect(String devAdd,String pin)
    {
        // Bluetooth must be on or turning on and the address well formed before the device is
        // resolved, saved and handed to the connector.
        if(!enable()) return;
        if(!BluetoothAdapter.checkBluetoothAddress(devAdd)) {
            Log.d ("mylog","devAdd un effient!");

            return;
        }

        // Lookup order is this scan's results, then bonded devices matched by exact address
        // string, then getRemoteDevice, which builds a device object for any valid address.
        BluetoothDevice device = devices.get(devAdd);
        if(null == device) {
        	Set<BluetoothDevice> devicesSet = mBluetoothAdapter.getBondedDevices();
        	for (BluetoothDevice _device : devicesSet) {
                if(_device.getAddress() != null && devAdd != null && devAdd.compareTo(_device.getAddress()) == 0) {
                	device = _device;
                	break;
                }
            }
        	if(null == device){
        		device = mBluetoothAdapter.getRemoteDevice(devAdd);
        	}
        }
        thisDevice = device;
        CarConfig.getInstance().setCfgInt("btenable",1);
        String cacheaddr = CarConfig.getInstance().getCfg("btaddr",null);
        // The name is rewritten only when the address differs from the saved one; reconnecting to
        // the saved address keeps the stored btname.
        if(null == cacheaddr || devAdd.compareTo(cacheaddr) != 0) {
            CarConfig.getInstance().setCfg("btaddr" , devAdd);
            CarConfig.getInstance().setCfg("btname" , thisDevice.getName());
        }
        connector.connect(device);
        
        // Stored only once connector.connect has returned.
        PreferenceUtil.getInstance().putShareData(Constants.CURRENTADDRESS,devAdd);
    }
    
    /**
     * Sends each bonded device to the React side as a separate SEARCH_RESULT event with isbond set
     * to true; a device whose event fails is printed and skipped.
     */
    @JavascriptInterface
    public void unBond()
    {
    	mBluetoothAdapter.enable();
    	Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
    	Iterator<BluetoothDevice> it = set.iterator();
    	while (it.hasNext()) {
            BluetoothDevice device = it.next();
            try {
                Gson gson = new Gson();
                DeviceObject obj = new DeviceObject();
                obj.address = device.getAddress();
                obj.name = device.getName();
                obj.isbond = true;

                BlueToothModule.sendTransMisson(BlueToothModule.mReactContext,BlueToothModule.SEARCH_RESULT,gson.toJson(obj));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any bonding in progress and removes the bond for each bonded device whose address
     * equals address exactly; a failure on one device is printed and the loop continues.
     */
    public void unCarBond(String address) {
        mBluetoothAdapter.enable();
        Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> it = set.iterator();
        while (it.hasNext()) {
            BluetoothDevice device = it.next();
            try {
                if (device.getAddress().equals(address)) {
                    cancelBondProcess(device.getClass(), device);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the device's cancelBondProcess and removeBond methods by reflection and returns the
     * first call's result; any lookup or invocation failure is thrown to the caller.
     */
    private boolean cancelBondProcess(Class btClass, BluetoothDevice device)
            throws Exception {
        Method cancelBondMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) cancelBondMethod.invoke(device);
        Method removeBondMethod = btClass.getMethod("removeBond");
        removeBondMethod.invoke(device);
        return returnValue.booleanValue();
    }
    
    @JavascriptInterface
    public void disconnect()
    {
        // The saved btaddr and btname are kept, so getName and getAddress still report the last
        // device.
        thisDevice = null;
        connector.disconnect();
        CarConfig.getInstance().setCfgInt("btenable",0);
    }
    public BluetoothSocket getSocket()
    {
        BluetoothSocket socket = null;
        // Returns null unless needConnect is true; a failure creating the RFCOMM socket also
        // yields null, and thisSocket then keeps its previous value.
        if(true == needConnect) {
            try {
                thisSocket = thisDevice.createRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
                socket = thisSocket;
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        return socket;
    }
    public boolean isNeedConnect() { return needConnect; }
    public boolean sendBuffer(byte[] buffer)
    {
        // Any exception from the connector is swallowed and reported as false, the same as a null
        // connector.
        try {
            if(null != connector) return  connector.sendBuffer(buffer);
        }
        catch(Exception e) {

        }
        return false;
    }
    @JavascriptInterface
    public int getState()
    {
        // Returns 0 when there is no connector; otherwise the value comes from
        // BluetoothConnector.getState.
        if(null == connector) return 0;
        return connector.getState();
    }
    @JavascriptInterface
    public String getName()
    {
        if(null == thisDevice) return CarConfig.getInstance().getCfg("btname","");
        return thisDevice.getName();
    }
    @JavascriptInterface
    public String getAddress()
    {
        if(null == thisDevice) return CarConfig.getInstance().getCfg("btaddr","");
        return thisDevice.getAddress();
    }
    @JavascriptInterface
    public boolean enable()
    {
        // Returns true at once if Bluetooth is on; otherwise returns whether the request to turn
        // it on was accepted, which can be true before the adapter is actually on.
        if(!mBluetoothAdapter.isEnabled()) {
            return mBluetoothAdapter.enable();
        }
        return true;
    }
    private enum BlueToothCntSate {
        CNT_IDLE,CNT_CNTING,CNT_CNTED,CNT_DISCNTING
    }
    /**
     * Handles the actions registered in startScan while a scan is active, passing results to the
     * React side through BlueToothModule.sendTransMisson.
     */
    public class BlueToothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                final Gson gson = new Gson();
                switch (action){
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // Discovery restarts once the adapter reaches STATE_ON, which covers
                        // startScan calls made while Bluetooth was still off.
                        if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                            mBluetoothAdapter.startDiscovery();
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:

                        // The empty payload only signals that discovery has ended.
                        BlueToothModule.sendTransMisson(BlueToothModule.mReactContext,BlueToothModule.SEARCH_OVER,"");
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if (device!=null){
                            Log.d("webapp",device.getName()==null?"":device.getName());
                            BluetoothDevice _device = devices.get(device.getAddress());
                            // Only the first sighting of an address in a scan is stored and sent,
                            // so repeated broadcasts for one device produce one SEARCH_RESULT,
                            // with isbond left false.
                            if (_device == null ) {
                                devices.put(device.getAddress(), device);
                                DeviceObject obj = new DeviceObject();
                                obj.address = device.getAddress();
                                obj.name = device.getName();
                                BlueToothModule.sendTransMisson(BlueToothModule.mReactContext,BlueToothModule.SEARCH_RESULT,gson.toJson(obj));
                            }
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                        break;
                }
            }
        }
    }
    /**
     * Shape of the device events serialized with Gson: address, name and whether the device came
     * from the bonded list.
     */
    public class DeviceObject{
        public String address;
        public String name;
        public boolean isbond;
    }

}
