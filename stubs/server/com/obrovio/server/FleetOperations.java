/*
 * Stand-in for the app server's fleet service (wsSGF): the client's vehicles, vehicle states and
 * alarms (seeded from the <fleet> element of each client in server-data.xml), the alarms the app
 * fires, each device's tracking configuration and the positions the tracking service sends.
 *
 * Operations: GetVehiclesClient, GetVehicleStatesClient, GetAlarmsByVehicle, FireAlarms,
 * RegisterSGFDevice, GetTrackingConfig, SetTrackingConfig, SetTracePosition. Each needs a session
 * token. A device's configuration is kept in one place: the one it registered with (at login) or
 * was last set by SetTrackingConfig; GetTrackingConfig faults for a device with none ("No existe el
 * dispositivo"), SetTracePosition answers its client's default then (<fleet mode traceFrequency
 * sentFrequency>). SetTrackingConfig answers 0 (stored), 1 (no device id), 3 (unknown mode) or
 * 4 (trace under 10 s or sent more often than traced), as the app's PGFleetPlugin reads them.
 */
package com.obrovio.server;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FleetOperations {

    static final List<String> MODES = Arrays.asList("None", "Tracking", "TrackingAndAlarms");

    private static volatile FleetOperations sCurrent;

    final StandInServer mServer;
    /** Tracking configuration by "clientId/deviceId": Mode, TraceFrequency, SentFrequency (and what else the device sent). */
    final Map<String, Map<String, String>> mConfigs = new ConcurrentHashMap<>();
    /** Positions received, in order, each with its client id ("Client") and the fields sent. */
    final List<Map<String, String>> mPositions = Collections.synchronizedList(new ArrayList<>());
    /** Alarms fired, in order, each with its client id ("Client"), the user ("Login") and the fields sent. */
    final List<Map<String, String>> mAlarms = Collections.synchronizedList(new ArrayList<>());

    FleetOperations(StandInServer server) {
        mServer = server;
    }

    void register() {
        mServer.mSoapOperations.put("GetVehiclesClient", this::getVehiclesClient);
        mServer.mSoapOperations.put("GetVehicleStatesClient", this::getVehicleStatesClient);
        mServer.mSoapOperations.put("GetAlarmsByVehicle", this::getAlarmsByVehicle);
        mServer.mSoapOperations.put("FireAlarms", this::fireAlarms);
        mServer.mSoapOperations.put("RegisterSGFDevice", this::registerSGFDevice);
        mServer.mSoapOperations.put("GetTrackingConfig", this::getTrackingConfig);
        mServer.mSoapOperations.put("SetTrackingConfig", this::setTrackingConfig);
        mServer.mSoapOperations.put("SetTracePosition", this::setTracePosition);
        sCurrent = this;
    }

    /** Positions the running stand-in has received (a copy). */
    public static List<Map<String, String>> positions() {
        return new ArrayList<>(sCurrent.mPositions);
    }

    /** Alarms the running stand-in has stored (a copy). */
    public static List<Map<String, String>> alarms() {
        return new ArrayList<>(sCurrent.mAlarms);
    }

    /*---------------- catalogues ----------------*/

    /** Shared vehicles (shared="true") only when IncludeShared is true. */
    String getVehiclesClient(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        boolean includeShared = Boolean.parseBoolean(request.param("IncludeShared"));
        StandInServer.Xml x = StandInServer.response(request, "GetVehiclesClient");
        for (Element v : StandInServer.children(fleet(session), "vehicle")) {
            if (includeShared || !Boolean.parseBoolean(v.getAttribute("shared"))) {
                x.open("Vehicle").element("Registration", v.getAttribute("registration"))
                        .element("VehicleUID", v.getAttribute("uid")).close();
            }
        }
        return x.close().close().toString();
    }

    String getVehicleStatesClient(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        StandInServer.Xml x = StandInServer.response(request, "GetVehicleStatesClient");
        for (Element s : StandInServer.children(fleet(session), "state")) {
            item(x, "VehicleState", s);
        }
        return x.close().close().toString();
    }

    /** The alarms of one of the client's vehicles; an unknown vehicle is a fault. */
    String getAlarmsByVehicle(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String vehicle = vehicle(session, request.param("VehicleId"));
        StandInServer.Xml x = StandInServer.response(request, "GetAlarmsByVehicle");
        for (Element a : StandInServer.children(fleet(session), "alarm")) {
            if (a.getAttribute("vehicle").equals(vehicle)) {
                item(x, "VehicleAlarm", a);
            }
        }
        return x.close().close().toString();
    }

    /*---------------- what the device sends ----------------*/

    /** Stores each AlarmLog; its vehicle must be the client's. */
    String fireAlarms(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        for (Element alarm : StandInServer.elements(StandInServer.child(request.mOperation, "Alarms"))) {
            Map<String, String> stored = StandInServer.members(alarm);
            vehicle(session, stored.get("UIDVehicle"));
            stored.put("Client", session.mClient.mId);
            stored.put("Login", session.mUser.mLogin);
            mAlarms.add(stored);
        }
        return new StandInServer.Xml().open("FireAlarmsResponse", "xmlns", request.mNamespace).close().toString();
    }

    String registerSGFDevice(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Map<String, String> device = StandInServer.members(StandInServer.child(request.mOperation, "Device"));
        if (!session.mClient.mId.equals(device.get("ClientId")) || device.get("DeviceId") == null) {
            return StandInServer.result(request, "RegisterSGFDevice", "None1");
        }
        mConfigs.put(session.mClient.mId + "/" + device.get("DeviceId"), device);
        return StandInServer.result(request, "RegisterSGFDevice", "Success");
    }

    String getTrackingConfig(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        Map<String, String> config = mConfigs.get(session.mClient.mId + "/" + request.param("DeviceId"));
        if (config == null) {
            throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "No existe el dispositivo " + request.param("DeviceId"));
        }
        return StandInServer.response(request, "GetTrackingConfig")
                .element("Message", "")
                .element("Mode", config.get("Mode"))
                .element("SentFrequency", config.get("SentFrequency"))
                .element("TraceFrequency", config.get("TraceFrequency"))
                .close().close().toString();
    }

    String setTrackingConfig(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String deviceId = request.param("DeviceId");
        Map<String, String> config = StandInServer.members(StandInServer.child(request.mOperation, "DevConfig"));
        int result;
        if (deviceId == null || deviceId.isEmpty()) {
            result = 1;
        } else if (!MODES.contains(config.get("Mode"))) {
            result = 3;
        } else {
            int trace = number(config.get("TraceFrequency"));
            int sent = number(config.get("SentFrequency"));
            if (trace < 10 || sent < trace) {
                result = 4;
            } else {
                mConfigs.put(session.mClient.mId + "/" + deviceId, config);
                result = 0;
            }
        }
        return StandInServer.result(request, "SetTrackingConfig", String.valueOf(result));
    }

    /** Stores the positions and answers the configuration of the device that sent them. */
    String setTracePosition(StandInServer.SoapRequest request) throws StandInServer.SoapFault {
        StandInServer.Session session = mServer.session(request);
        String deviceId = null;
        for (Element position : StandInServer.elements(StandInServer.child(request.mOperation, "Positions"))) {
            Map<String, String> stored = StandInServer.members(position);
            stored.put("Client", session.mClient.mId);
            mPositions.add(stored);
            deviceId = stored.get("IdDevice");
        }
        Map<String, String> config = mConfigs.get(session.mClient.mId + "/" + deviceId);
        Element fleet = fleet(session);
        return StandInServer.response(request, "SetTracePosition")
                .element("Message", "")
                .element("Mode", config != null ? config.get("Mode") : fleet.getAttribute("mode"))
                .element("SentFrequency", config != null ? config.get("SentFrequency") : fleet.getAttribute("sentFrequency"))
                .element("TraceFrequency", config != null ? config.get("TraceFrequency") : fleet.getAttribute("traceFrequency"))
                .close().close().toString();
    }

    /*---------------- helpers ----------------*/

    static Element fleet(StandInServer.Session session) throws StandInServer.SoapFault {
        Element fleet = StandInServer.child(session.mClient.mData, "fleet");
        if (fleet == null) {
            throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "El cliente no tiene flota");
        }
        return fleet;
    }

    /** The uid of one of the client's vehicles (shared ones included). */
    static String vehicle(StandInServer.Session session, String uid) throws StandInServer.SoapFault {
        for (Element v : StandInServer.children(fleet(session), "vehicle")) {
            if (v.getAttribute("uid").equals(uid)) {
                return uid;
            }
        }
        throw new StandInServer.SoapFault(StandInServer.GENERIC_ERROR, "Vehículo no encontrado: " + uid);
    }

    static void item(StandInServer.Xml x, String name, Element e) {
        x.open(name).element("Auto", String.valueOf(Boolean.parseBoolean(e.getAttribute("auto"))))
                .element("Id", e.getAttribute("id")).element("Name", e.getAttribute("name")).close();
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
