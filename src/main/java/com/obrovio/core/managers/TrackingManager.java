/*
 * Keeps a local copy of fleet data (vehicles, vehicle states, per-vehicle alarms) and a single
 * tracking record naming the chosen vehicle and state. The download methods fetch from
 * ServiceManager and then replace the matching local table. setVehicle and setVehicleState
 * validate their id against those tables before writing the tracking record. getCurrentVehicle and
 * getCurrentVehicleState read that record back. fireAlarm only sends an alarm that exists in the
 * local alarm table, so alarms must be downloaded first.
 */
package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.exceptions.TrackingErrors;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Controla las peticiones para el uso del sistema de gestión de flota SGF
 */
public class TrackingManager {

	public static void downlodadAndInsertVehicles() throws TokenException, IOException, SoapException {
		// Fetching before deleting means a failed download throws before any local rows are
		// removed.
		ArrayList<Vehicle> vehicles = ServiceManager.getVehiclesClient(true);
		DatabaseManager db = Global.getDatabaseManager();
		db.deleteVehicles();
		db.insertVehicles(vehicles);
	}
	
	public static void downlodadAndInsertStates() throws TokenException, IOException, SoapException {
		ArrayList<VehicleState> states = ServiceManager.getVehicleStatesClient();
		DatabaseManager db = Global.getDatabaseManager();
		db.deleteVehicleStates();
		db.insertVehicleStates(states);
	}
	
	public static void downlodadAndInsertArlarms(long vehicleUID) throws TokenException, IOException, SoapException {
		ArrayList<VehicleAlarm> alarms = ServiceManager.getAlarmsByVehicle(vehicleUID);
		DatabaseManager db = Global.getDatabaseManager();
		// Clears every stored alarm, not only this vehicle's, so the table holds one vehicle's
		// alarms at a time.
		db.deleteVehicleAlarms();
		db.insertVehicleAlarms(alarms);
	}

	/**
	 * Envía al servidor una alarma de la lista de alarmas del vehículo actual
	 * @param alarmLog Objeto alarma
	 * @throws SoapException 
	 * @throws IOException 
	 * @throws TokenException 
	 * @throws TrackingErrors.VehicleAlarmNotFoundException excepción generada cuando la alarma pasada como parámetro no coincide con una alarma existente para el vehículo actual
	 */
	public static void fireAlarm(AlarmLog alarmLog) throws SoapException, IOException, TokenException, TrackingErrors.VehicleAlarmNotFoundException {
		DatabaseManager db = Global.getDatabaseManager();
		// The alarm id inside the log is checked against the locally downloaded alarms before
		// anything is sent.
		VehicleAlarm vehicleAlarm = db.getVehicleAlarmById(alarmLog.getAlarm());
		if (vehicleAlarm == null)
			throw new TrackingErrors().new VehicleAlarmNotFoundException();
		else {
			// The service takes a list, so the single log is wrapped in one.
			AlarmLogList alarmLogList = new AlarmLogList();
			alarmLogList.add(alarmLog);
			ServiceManager.fireAlarms(alarmLogList);
		}
	}

	/**
	 * Establece el vehículo que utilizará para reportar su posición.
	 * @param vehicleUID identificador del vehículo deseado
	 * @throws TrackingErrors.VehicleNotFoundException excepción generada cuando el identificador de vehículo pasado como parámetro no corresponde a un vehículo del cliente
	 */
	public static void setVehicle(long vehicleUID) throws TrackingErrors.VehicleNotFoundException {
		DatabaseManager db = Global.getDatabaseManager();

		Vehicle vehicle = db.getVehicleByUID(vehicleUID);

		if (vehicle == null)
			throw new TrackingErrors().new VehicleNotFoundException();
		else {

			TrackingInfo trackingInfo = db.getTrackingInfo();
			if (trackingInfo == null)
				trackingInfo = new TrackingInfo();

			// Reselecting the same vehicle is a no-op. A change rewrites the record and clears the
			// alarms downloaded for the previous vehicle.
			if (trackingInfo.getVehicleUID() != vehicleUID) {
				trackingInfo.setVehicleUID(vehicleUID);
				trackingInfo.setVehicleRegistration(vehicle.getRegistration());
				db.insertTrackingInfo(trackingInfo);

				db.deleteVehicleAlarms();
			}
		}
	}
	
	public static void setVehicleState(int stateId) throws TrackingErrors.VehicleStateNotFoundException {
		DatabaseManager db = Global.getDatabaseManager();
		String name = "";
		
		// -1 stands for the automatic state: no lookup happens and the stored name is "Auto".
		if (stateId != -1) {
			VehicleState vehicleState = db.getVehicleStateById(stateId);
			if (vehicleState == null)
				throw new TrackingErrors().new VehicleStateNotFoundException();
			else {
				name = vehicleState.getName();
			}
		}
		else {
			name = "Auto";
		}
		
		TrackingInfo trackingInfo = db.getTrackingInfo();
		if (trackingInfo == null)
			trackingInfo = new TrackingInfo();
		
		trackingInfo.setVehicleStateId(stateId);
		trackingInfo.setVehicleStateName(name);
		
		db.insertTrackingInfo(trackingInfo);
	}
	
	public static Vehicle getCurrentVehicle() {
		Vehicle result = null;
		DatabaseManager db = Global.getDatabaseManager();
		TrackingInfo trackingInfo = db.getTrackingInfo();
		if (trackingInfo != null) {
			// A UID of 0 or less counts as no vehicle selected, giving null.
			if (trackingInfo.getVehicleUID() > 0) {
				result = db.getVehicleByUID(trackingInfo.getVehicleUID());
			}
		}
		
		return result;
	}
	
	public static VehicleState getCurrentVehicleState() {
		VehicleState result = null;
		DatabaseManager db = Global.getDatabaseManager();
		TrackingInfo trackingInfo = db.getTrackingInfo();
		// Any stored state id of 0 or less, including -1, yields a synthetic "Auto" state. A
		// positive id with no matching row returns null.
		if (trackingInfo != null && trackingInfo.getVehicleStateId() > 0) {
			result = db.getVehicleStateById(trackingInfo.getVehicleStateId());
		}
		else {
			result = new VehicleState(-1, "Auto", true);
		}
		
		return result;

	}
		
	public static DevConfig registerSGFDevice(DevConfig.DevConfigMode devMode, int devTrace, int devSent) {
		DeviceSGF.RegisterDeviceResult result = null;
		// Both frequencies are raised to at least 10, e.g. devTrace 5 becomes 10 while 30 stays
		// 30.
		int myTraceFrequency = ((devTrace < 10)? 10 : devTrace);
		int mySentFrequency = ((devSent < 10)? 10 : devSent);
		// Built before registration and returned whatever the outcome. Failures are only logged,
		// so the caller always gets the clamped configuration.
		DevConfig devConfig = new DevConfig(mySentFrequency, myTraceFrequency, devMode, "");
		try {
			int clientId = getClientId();
			// The client id is taken from the stored user that matches the current login.
			DeviceSGF deviceSGF = new DeviceSGF(Global._DeviceId, Global._Credentials.getLogin(), devConfig.getMode(), devConfig.getTraceFrequency(), devConfig.getSentFrequency(), clientId);
			result = ServiceManager.registerSGFDevice(deviceSGF);
			if (result == DeviceSGF.RegisterDeviceResult.Success) {				
				AMPLogManager.info("Registro de tracking OK");
			}
			else {
				AMPLogManager.warn("registerSGFDevice. Error: " + result.name());
			}
		} catch (Exception e) {
			AMPLogManager.error(Global.getStackTraceLog("registerSGFDevice", e));
		}

		return devConfig;
	}
	
	private static int getClientId() {
		DatabaseManager db = Global.getDatabaseManager();
		return db.getUser(Global._Credentials.getLogin()).getClient();
	}
}
