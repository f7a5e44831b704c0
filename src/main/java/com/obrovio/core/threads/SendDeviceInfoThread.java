package com.obrovio.core.threads;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obrovio.core.data.configuration.Synchronization;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.utils.DateTime;

import java.util.ArrayList;

/**
 * Thread que se encarga de enviar al servicio la información de las condiciones actuales del dispositivo.
 */
public class SendDeviceInfoThread
{
    private static final int DEFAULT_SLEEP = 10 * 60 * 1000; // 10 minutos

    private static final int ONE_MINUTE_MS = 60 * 1000; // 1 minuto

    private static final String TAG = "SendDeviceInfoThread";

    private static AsyncThread mSyncThread;

    /**
     * Constructor privado de la clase
     */
    private SendDeviceInfoThread()
    {
    }

    /**
     * Inicia el thread de envío de información del dídispositivo
     * @param context Contexto desde el cual se ejecuta
     */
    public static void start(Context context) throws Exception
    {
        // Each call creates a new thread and overwrites the stored reference, so stop() only
        // reaches the most recent one.
        mSyncThread = new AsyncThread(context, true);
        mSyncThread.start();
    }

    /**
     * Finaliza la ejecución del thread
     */
    public static void stop()
    {
        if (mSyncThread != null)
        {
            mSyncThread.interrupt();
            // Clearing the reference makes isEnabled() report false at once, even while the thread
            // is still finishing.
            mSyncThread = null;
        }
    }

    /**
     * Obtiene un valor indicando si el thread de envío está habilitado o no
     * @return Un valor true si el thread está habilitado, de otra manera false
     */
    public static boolean isEnabled()
    {
        return mSyncThread != null ? mSyncThread.isEnabled() : false;
    }

    /**
     * Clase privada que realiza el proceso de obtene la información a enviar y su ejecución
     */
    private static class AsyncThread extends Thread
    {
        Context mContext;
        boolean mEnabled;

        /**
         * Constructor de la clase
         * @param context Contexto que identifica el proceso donde se encuentra sunucrando el objeto
         * @param enabled Valor indicando si el proceso de envío de información está habilitado o no
         */
        public AsyncThread(Context context, boolean enabled)
        {
            this.mContext = context;
            this.mEnabled = enabled;
        }

        public boolean isEnabled()
        {
            return this.mEnabled;
        }

        @Override
        public void run()
        {
            Log.d(TAG, "Hilo de envío de estado iniciado.");
            boolean automaticSynchronization = false;
            long sleep = DEFAULT_SLEEP;
            while (true)
            {
                try
                {
                    Log.d(TAG, "Hilo de envío de estado.");
                    // While there is no configuration, nothing is saved or sent. The loop just
                    // sleeps the previous interval, which is DEFAULT_SLEEP on the first pass.
                    if (Global._Config != null)
                    {
                        automaticSynchronization = (Global._Config.getSynchronization().getType() == Synchronization.SyncronizationType.Automatic);
                        // The configured frequency is in minutes and is multiplied as a long. For
                        // example, 15 gives 900,000 ms.
                        sleep = Global._Config.getSendDeviceInfoFrequency() * (long) ONE_MINUTE_MS;
                        // A record is saved on every cycle whatever the sync type. Only automatic
                        // synchronization uploads the stored backlog.
                        saveDeviceInfo(mContext);
                        if (automaticSynchronization)
                        {
                            send(mContext);
                        }
                    }
                    sleep(sleep);
                    if (!this.mEnabled)
                    {
                        break;
                    }
                }
                catch (InterruptedException ex)
                {
                    // stop() interrupts the thread, which ends the loop when it is sleeping. An
                    // interrupt during saving or sending is only noticed at the next sleep.
                    this.mEnabled = false;
                    break;
                }
            }
            Log.d(TAG, "Hilo de envío de estado finalizado.");
        }
    }

    /**
     * Guarda información actual del dispositivo en la base de datos
     * @param context Contexto dedesde el cual se salva la información
     */
    private static void saveDeviceInfo(Context context)
    {
        DeviceInfo deviceInfo = getDeviceInfo(context);
        Global.getDatabaseManager(context).insertDeviceInfo(deviceInfo);
    }

    /**
     * Envía la información de las condiciones actuales del dispositivo al servicio
     * @param context Contexto desde el cual se manda a llamar
     */
    private static void send(Context context)
    {
        if (NetworkManager.isNetworkAvailable(context) && Global._Credentials != null)
        {
            boolean result = false;
            WebServiceManager webServiceManger = Global.getWebServiceManager();
            DatabaseManager databaseManager = Global.getDatabaseManager();
            ArrayList<DeviceInfo> deviceInfoList = databaseManager.getDeviceInfoList();
            if (deviceInfoList != null)
            {
                for (DeviceInfo deviceInfo : deviceInfoList)
                {
                    try
                    {
                        result = webServiceManger.sendDeviceInfo(Global._Token, deviceInfo);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        try
                        {
                            // On any failure the token is renewed through a login and the same
                            // record is retried once.
                            Global._Token = ServiceManager.doLogin(Global._Credentials);
                            if (Global._Token != null)
                            {
                                result = webServiceManger.sendDeviceInfo(Global._Token, deviceInfo);
                            }
                            else
                            {
                                Log.d("SendDeviceInfo", "Credenciales incorrectas");
                            }
                        }
                        catch (Exception ex2)
                        {
                            // The message logged is the one from the first failure, not from the
                            // retry.
                            AMPLogManager.warn(ex.getLocalizedMessage());
                            ex2.printStackTrace();
                        }
                    }
                    // Sending stops at the first record that fails. The remaining records stay in
                    // the database for the next cycle.
                    if (result)
                    {
                        databaseManager.deleteLastDeviceInfo();
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Obtiene la información a actual del dispositivo que será enviada al servicio
     * @param context Contexto desde el cual se consulta
     * @return Un objeto con la información actual del dispositivo
     */
    private static DeviceInfo getDeviceInfo(Context context)
    {
        double latitude = 0.0;
        double longitude = 0.0;
        // If no location is returned, latitude and longitude stay at 0.0.
        Location lastLocation = GeoLocationHelper.getLocationManager(context).getLocation(10);
        if (lastLocation != null)
        {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        String deviceId = DeviceUtil.getDeviceID(context);
        ActivityManager.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo(context);
        // Used RAM is in bytes: total minus available. For example, 4 GB total with 1.5 GB
        // available gives 2.5 GB.
        long usedRAM = memoryInfo.totalMem - memoryInfo.availMem;
        // The available size in bytes is turned into KB. For example, 2,097,152 bytes gives 2048.
        int diskAvaliable = FilesUtil.getFileSystemSize() / 1024;
        int batteryLevel = Global.BatteryLevel;
        String now = DateTime.getAMPlusDateTime();
        DeviceInfo deviceInfo = new DeviceInfo(diskAvaliable, batteryLevel, now, deviceId, "", usedRAM, longitude, latitude, 0.0);
        return deviceInfo;
    }
}
