package com.obrovio.core.managers;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.AppLayout;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.entities.GroupedFilter;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.inspector.EntitiesInspectorList;
import com.obrovio.data.services.inspector.ResourcesInspectorList;
import com.obrovio.data.services.inspector.ResourcesLayoutConfig;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.resources.LanguageResourcesGroup;
import com.obrovio.data.services.resources.Resource;
import com.obrovio.data.services.resources.ResourcesGroup;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.RestService;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParam;
import com.obrovio.webservice.responses.ClientConfigResponse;
import com.obrovio.webservice.responses.ClientDataResponse;
import com.obrovio.webservice.responses.CompatibilityResponse;
import com.obrovio.webservice.responses.EntityDataResponse;
import com.obrovio.webservice.responses.GetEntityResponse;
import com.obrovio.webservice.responses.GetJsonDataEntityResponse;
import com.obrovio.webservice.responses.GetServicesResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateFileUrlResponse;
import com.obrovio.webservice.responses.ServiceInfo;
import com.obrovio.webservice.responses.UploadDataResponse;
import com.obrovio.webservice.responses.UploadStatusResponse;
import com.obrovio.webservice.responses.UserConfigResponse;
import com.obrovio.webservice.rest.ClientService;
import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.TemplateService;
import com.obrovio.webservice.rest.UploadService;
import com.obrovio.webservice.rest.UserService;
import com.obrovio.webservice.rest.request.RenewPasswordRequest;
import com.obrovio.webservice.rest.request.ResetPasswordRequest;
import com.obrovio.webservice.services.WSUpdateInspector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Client of the app's server (SOAP and REST). Global keeps it with the current service list: the
 * URL service entry (config.xml) and the services that one returns from GetServices. Each operation
 * goes to the service of the list with the name it belongs to.
 *
 * SOAP: the request element is named after the operation and holds the parameters in order; the
 * token travels in the SecurityToken header. The answer is {@code <OpResponse><OpResult>..</OpResult>
 * [by-reference parameters]</OpResponse>}, or the element of the response type (GetServicesResponse,
 * GetEntityResponse, ...). A SecurityToken header in the answer replaces the caller's token: that is
 * how the login token and a renewed token arrive.
 */
public class WebServiceManager {

	/**
	 * Namespace of the SecurityToken header element sent with every call that has a token.
	 */
	static final String SECURITY_NS = "http://services.example/services";

	/**
	 * Namespace of every object parameter added through SoapCall.object.
	 */
	static final String DTO_NS = "http://schemas.datacontract.org/2004/07/Es.cic.AMPlus.Dto.Entities";

	/**
	 * Namespace of the lists of simple values built by SoapCall.booleans.
	 */
	static final String ARRAYS_NS = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

	// Names of the services in the GetServices list
	public static final String URLS_SERVICE = "wsURLs";
	/**
	 * Names must match the list entries exactly: getService compares with equals, case included.
	 */
	public static final String SECURITY_SERVICE = "wsSecurity";
	public static final String APPLICATIONS_SERVICE = "wsApplications";
	public static final String ENTITIES_SERVICE = "wsEntities";
	public static final String RESOURCES_SERVICE = "wsResources";
	public static final String UPDATE_INSPECTOR_SERVICE = "wsUpdateInspector";
	public static final String MESSAGING_SERVICE = "wsMessaging";
	public static final String SGF_SERVICE = "wsSGF";
	public static final String REST_SERVICE = "apiRest";
	public static final String FIELD_SERVICES_SERVICE = "apiFieldServices";

	/**
	 * Empty until setServices: any call before then throws IOException from getService.
	 */
	private ArrayList<ServiceInfo> mServices = new ArrayList<ServiceInfo>();

	public WebServiceManager() {
	}

	public void setServices(ArrayList<ServiceInfo> services) {
		// Null counts as an empty list, not as keeping the previous one.
		mServices = services != null ? services : new ArrayList<ServiceInfo>();
	}

	/**
	 * @throws IOException the list has no service with that name (not loaded yet)
	 */
	private ServiceInfo getService(String name) throws IOException {
		// The first entry with the name wins.
		for (ServiceInfo service : mServices) {
			if (name.equals(service.getName()))
				return service;
		}
		throw new IOException("Service not available: " + name);
	}

	/*********************
	 ** Services, session, device
	 *********************/

	public GetServicesResponse getServices() throws SoapException, IOException {
		GetServicesResponse response = new GetServicesResponse();
		// No token: this call needs no session and only the URL service. The response type reads
		// the whole member list.
		response.deserialize(soap(URLS_SERVICE, "GetServices", null).send());
		return response;
	}

	public CompatibilityResponse checkCompatibility(String product, String idApp, String idDevice,
			long idLanguage, String appVersion) throws SoapException, IOException {
		soap(URLS_SERVICE, "CheckCompatibility", null).param("Product", product).param("IdApp", idApp)
				.param("IdDevice", idDevice).param("IdLanguage", idLanguage).param("AppVersion", appVersion).send();
		return new CompatibilityResponse();
	}

	/**
	 * @param token receives the session token when the login succeeds
	 */
	public boolean doLogin(SecurityToken token, Credentials credentials, String deviceId)
			throws SoapException, IOException {
		// While the token is still empty no header goes out; the header of the answer fills the
		// token. The result is true only for "true".
		return bool(soap(SECURITY_SERVICE, "DoLogin", token).credentials(credentials)
				.param("DeviceId", deviceId).result());
	}

	/**
	 * @param token receives the session token when the login succeeds
	 */
	public boolean login(SecurityToken token, String appCode, String deviceId, String model, String platform,
			String appVersion, String pushToken, Credentials credentials, long languageId, int appType)
			throws SoapException, IOException {
		// Parameters are written in this order: the credentials (Login, Password, Client) go
		// between PushId and LanguageId.
		return bool(soap(SECURITY_SERVICE, "Login", token).param("AppCode", appCode).param("DeviceId", deviceId)
				.param("Model", model).param("Platform", platform).param("AppVersion", appVersion)
				.param("PushId", pushToken).credentials(credentials).param("LanguageId", languageId)
				.param("AppType", appType).result());
	}

	public boolean registerDevice(SecurityToken token, String appCode, String pushId, String deviceId,
			long idLanguage, String model, int appType, String platform, String appVersion)
			throws SoapException, IOException {
		// Same values as Login in another order; the order of the calls here is the order on the
		// wire.
		return bool(soap(SECURITY_SERVICE, "RegisterDevice", token).param("AppCode", appCode)
				.param("PushId", pushId).param("DeviceId", deviceId).param("LanguageId", idLanguage)
				.param("Model", model).param("AppType", appType).param("Platform", platform)
				.param("AppVersion", appVersion).result());
	}

	public boolean registerPushDevice(SecurityToken token, String pushId, int appType)
			throws SoapException, IOException {
		return bool(soap(SECURITY_SERVICE, "RegisterPushDevice", token).param("PushId", pushId)
				.param("AppType", appType).result());
	}

	public boolean registerPushDeviceEx(SecurityToken token, String appCode, String pushId, int appType,
			int platform) throws SoapException, IOException {
		return bool(soap(SECURITY_SERVICE, "RegisterPushDeviceEx", token).param("AppCode", appCode)
				.param("PushId", pushId).param("AppType", appType).param("Platform", platform).result());
	}

	public void disenrollDevice(SecurityToken token) throws SoapException, IOException {
		// Nothing of the answer is read but the token; only an exception signals failure.
		soap(SECURITY_SERVICE, "DisenrollDevice", token).send();
	}

	public boolean changePassword(SecurityToken token, String newPassword) throws SoapException, IOException {
		return bool(soap(SECURITY_SERVICE, "ChangePassword", token).param("NewPassword", newPassword).result());
	}

	public User getUser(SecurityToken token) throws SoapException, IOException {
		// Null when the answer has no result or a nil one.
		return object(soap(SECURITY_SERVICE, "GetUser", token).result(), new User());
	}

	public ArrayList<UserContract> getClientUsers(SecurityToken token) throws SoapException, IOException {
		ArrayList<UserContract> users = new ArrayList<UserContract>();
		// Each child of the result is one user; a missing result gives an empty list and a nil
		// child adds null.
		for (Serializer.SerializedNode item : items(soap(SECURITY_SERVICE, "GetClientUsers", token).result()))
			users.add(object(item, new UserContract()));
		return users;
	}

	public ArrayList<UserContract> getGroupUsers(SecurityToken token, String chatId) throws SoapException, IOException {
		ArrayList<UserContract> users = new ArrayList<UserContract>();
		for (Serializer.SerializedNode item : items(soap(SECURITY_SERVICE, "GetGroupUsers", token)
				.param("ChatId", chatId).result()))
			users.add(object(item, new UserContract()));
		return users;
	}

	public String getSystemUtcDate(SecurityToken token) throws SoapException, IOException {
		// The text as the server sent it, unparsed; null without a result.
		return text(soap(SECURITY_SERVICE, "GetSystemUtcDate", token).result());
	}

	public boolean sendDeviceInfo(SecurityToken token, DeviceInfo deviceInfo) throws SoapException, IOException {
		return bool(soap(ENTITIES_SERVICE, "SendDeviceInfo", token).object("DeviceInfo", deviceInfo).result());
	}

	/*********************
	 ** Applications
	 *********************/

	public ArrayList<ApplicationVersion> getUserApplications(SecurityToken token) throws SoapException, IOException {
		// A nil item in the answer becomes a null entry of the list.
		return applications(soap(APPLICATIONS_SERVICE, "GetUserApplications", token).result());
	}

	public ArrayList<ApplicationVersion> getUserApplicationsByLayout(SecurityToken token, int idLayout, int idPlatform,
			AMPlusVersion apiVersion, Language lang, Platform platform) throws SoapException, IOException {
		return applications(soap(APPLICATIONS_SERVICE, "GetUserApplicationsByLayout", token)
				.param("IdLayout", idLayout).param("IdPlatform", idPlatform).object("ApiVersion", apiVersion)
				.object("Language", lang).object("Platform", platform).result());
	}

	public GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate(SecurityToken token, int idLayout,
			int idPlatform, AMPlusVersion apiVersion, Language lang, Platform platform, String from)
			throws SoapException, IOException {
		GetUpdateAppVersionListResponse response = new GetUpdateAppVersionListResponse();
		// The response type reads all members of the answer, not just the Result element.
		response.deserialize(soap(APPLICATIONS_SERVICE, "GetUserApplicationsByLayoutFromDate", token)
				.param("IdLayout", idLayout).param("IdPlatform", idPlatform).object("ApiVersion", apiVersion)
				.object("Language", lang).object("Platform", platform).param("From", from).send());
		return response;
	}

	public GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(SecurityToken token, String from,
			int platform) throws SoapException, IOException {
		GetUpdateAppVersionListResponse response = new GetUpdateAppVersionListResponse();
		response.deserialize(soap(APPLICATIONS_SERVICE, "GetUserApplicationsFromDateByPlatform", token)
				.param("From", from).param("Platform", platform).send());
		return response;
	}

	public ApplicationVersion getFullApplicationLatestVersion(SecurityToken token, int idApplication, int idLayout,
			AMPlusVersion apiVersion, ApplicationVersion currentApp, Language lang, Platform platform)
			throws SoapException, IOException {
		// CurrentApp is sent whole, as an object parameter in the data-contract namespace.
		return object(soap(APPLICATIONS_SERVICE, "GetFullApplicationLatestVersion", token)
				.param("IdApplication", idApplication).param("IdLayout", idLayout).object("ApiVersion", apiVersion)
				.object("CurrentApp", currentApp).object("Language", lang).object("Platform", platform).result(),
				new ApplicationVersion());
	}

	public ApplicationVersion getFullLastApplicationVersion(SecurityToken token, long idApplication, int platform)
			throws SoapException, IOException {
		return object(soap(APPLICATIONS_SERVICE, "GetFullLastApplicationVersion", token)
				.param("IdApplication", idApplication).param("Platform", platform).result(), new ApplicationVersion());
	}

	/*********************
	 ** Entity data
	 *********************/

	public boolean getDataEntity(SecurityToken token, EntityVersion entity, FilterGroup filter, int initialRow,
			int numRows) throws SoapException, IOException {
		// The entity is both sent and filled: its data, row state and date are replaced from the
		// answer.
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataEntity", token).object("Entity", entity)
				.object("Filter", filter).param("InitialRow", initialRow).param("NumRows", numRows), entity);
	}

	public boolean getDataEntityWithGroupedFilter(SecurityToken token, EntityVersion entity, GroupedFilter filter,
			int initialRow, int numRows) throws SoapException, IOException {
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataEntityWithGroupedFilter", token).object("Entity", entity)
				.object("Filter", filter).param("InitialRow", initialRow).param("NumRows", numRows), entity);
	}

	public boolean getDataBlobEntity(SecurityToken token, EntityVersion entity, FilterGroup filter, int initialRow,
			int numRows) throws SoapException, IOException {
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataBlobEntity", token).object("Entity", entity)
				.object("Filter", filter).param("InitialRow", initialRow).param("NumRows", numRows), entity);
	}

	public boolean getDataBlobEntityWithGroupedFilter(SecurityToken token, EntityVersion entity,
			GroupedFilter filter, int initialRow, int numRows) throws SoapException, IOException {
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataBlobEntityWithGroupedFilter", token)
				.object("Entity", entity).object("Filter", filter).param("InitialRow", initialRow)
				.param("NumRows", numRows), entity);
	}

	public boolean getDataEntityLang(SecurityToken token, EntityVersion entity, FilterGroup filter, int initialRow,
			int numRows, long langId, String language) throws SoapException, IOException {
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataEntityLang", token).object("Entity", entity)
				.object("Filter", filter).param("InitialRow", initialRow).param("NumRows", numRows)
				.param("LanguageId", langId).param("Language", language), entity);
	}

	public boolean getDataEntityLangWithGroupedFilter(SecurityToken token, EntityVersion entity,
			GroupedFilter filter, int initialRow, int numRows, long langId, String language,
			boolean[] otherLanguages) throws SoapException, IOException {
		// A null otherLanguages goes out as a nil object, not as an empty list.
		return fillEntity(soap(ENTITIES_SERVICE, "GetDataEntityLangWithGroupedFilter", token)
				.object("Entity", entity).object("Filter", filter).param("InitialRow", initialRow)
				.param("NumRows", numRows).param("LanguageId", langId).param("Language", language)
				.booleans("OtherLanguages", otherLanguages), entity);
	}

	public boolean getEntityData(SecurityToken token, EntityVersion entity, GroupedFilter filter, int initialRow,
			int numRows, long langId, String language, boolean[] otherLanguages, boolean isDetail)
			throws SoapException, IOException {
		return fillEntity(soap(ENTITIES_SERVICE, "GetEntityData", token).object("Entity", entity)
				.object("Filter", filter).param("InitialRow", initialRow).param("NumRows", numRows)
				.param("LanguageId", langId).param("Language", language)
				.booleans("OtherLanguages", otherLanguages).param("IsDetail", isDetail), entity);
	}

	public String getDataBlobField(SecurityToken token, EntityVersion entity, String fieldName, String sfRecordId)
			throws SoapException, IOException {
		// The field's content comes back as the raw result text, null without one.
		return text(soap(ENTITIES_SERVICE, "GetDataBlobField", token).object("Entity", entity)
				.param("FieldName", fieldName).param("RecordId", sfRecordId).result());
	}

	public String getEntityDataBlobField(SecurityToken token, EntityVersion entity, String fieldName,
			String sfRecordId) throws SoapException, IOException {
		return text(soap(ENTITIES_SERVICE, "GetEntityDataBlobField", token).object("Entity", entity)
				.param("FieldName", fieldName).param("RecordId", sfRecordId).result());
	}

	public EntityData setDataEntity(SecurityToken token, EntityVersion entity) throws SoapException, IOException {
		return object(soap(ENTITIES_SERVICE, "SetDataEntity", token).object("Entity", entity).result(),
				new EntityData());
	}

	public EntityData setDataEntityLang(SecurityToken token, EntityVersion entity, long langId)
			throws SoapException, IOException {
		return object(soap(ENTITIES_SERVICE, "SetDataEntityLang", token).object("Entity", entity)
				.param("LanguageId", langId).result(), new EntityData());
	}

	/**
	 * @param operationId id of the operation, so that the server applies it only once
	 */
	public EntityData setDataEntityLangOp(SecurityToken token, EntityVersion entity, long langId, String operationId)
			throws SoapException, IOException {
		// Keep the same operationId when sending the same change again.
		return object(soap(ENTITIES_SERVICE, "SetDataEntityLangOp", token).object("Entity", entity)
				.param("LanguageId", langId).param("OperationId", operationId).result(), new EntityData());
	}

	/**
	 * @param operationId id of the operation, so that the server applies it only once
	 */
	public EntityData saveEntityData(SecurityToken token, EntityVersion entity, long langId, String operationId)
			throws SoapException, IOException {
		return object(soap(ENTITIES_SERVICE, "SaveEntityData", token).object("Entity", entity)
				.param("LanguageId", langId).param("OperationId", operationId).result(), new EntityData());
	}

	public GetEntityResponse getEntity(SecurityToken token, String entityName) throws SoapException, IOException {
		GetEntityResponse response = new GetEntityResponse();
		response.deserialize(soap(ENTITIES_SERVICE, "GetEntity", token).param("EntityName", entityName).send());
		return response;
	}

	public GetJsonDataEntityResponse getDataEntityQuery(SecurityToken token, String odata, String service,
			String entity, String parentPartition, String parentRecordId, String parentUniqueName,
			String parentEntity, String recordId, int version) throws SoapException, IOException {
		soap(ENTITIES_SERVICE, "GetDataEntityQuery", token).param("OData", odata).param("Service", service)
				.param("Entity", entity).param("ParentPartition", parentPartition)
				.param("ParentRecordId", parentRecordId).param("ParentUniqueName", parentUniqueName)
				.param("ParentEntity", parentEntity).param("RecordId", recordId).param("Version", version).send();
		return new GetJsonDataEntityResponse();
	}

	/*********************
	 ** Messaging
	 *********************/

	public void sendMessage(SecurityToken token, Message message) throws SoapException, IOException {
		// Nothing of the answer is read but the token.
		soap(MESSAGING_SERVICE, "SendMessage", token).object("Message", message).send();
	}

	public ArrayList<Message> getReceiveUserMessages(SecurityToken token) throws SoapException, IOException {
		return messages(soap(MESSAGING_SERVICE, "GetReceiveUserMessages", token).result());
	}

	public ArrayList<Message> getSendUserMessages(SecurityToken token) throws SoapException, IOException {
		return messages(soap(MESSAGING_SERVICE, "GetSendUserMessages", token).result());
	}

	public Message getMessageById(SecurityToken token, String messageId) throws SoapException, IOException {
		return object(soap(MESSAGING_SERVICE, "GetMessageById", token).param("MessageId", messageId).result(),
				new Message());
	}

	public void deleteMessage(SecurityToken token, String msgId, boolean isAdmin) throws SoapException, IOException {
		soap(MESSAGING_SERVICE, "DeleteMessage", token).param("MessageId", msgId).param("IsAdmin", isAdmin).send();
	}

	public ArrayList<Message> getLastUserMessages(SecurityToken token, String packBy) throws SoapException, IOException {
		return messages(soap(MESSAGING_SERVICE, "GetLastUserMessages", token).param("PackBy", packBy).result());
	}

	public ArrayList<MessageCategory> getClientMessageCategories(SecurityToken token, long customerId)
			throws SoapException, IOException {
		ArrayList<MessageCategory> categories = new ArrayList<MessageCategory>();
		for (Serializer.SerializedNode item : items(soap(MESSAGING_SERVICE, "GetClientMessageCategories", token)
				.param("CustomerId", customerId).result()))
			categories.add(object(item, new MessageCategory()));
		return categories;
	}

	public ArrayList<Message> getReceivedUserMessagesFromDate(SecurityToken token, String from, int quantity,
			int page, boolean isAdmin) throws SoapException, IOException {
		return messages(soap(MESSAGING_SERVICE, "GetReceivedUserMessagesFromDate", token).param("From", from)
				.param("Quantity", quantity).param("Page", page).param("IsAdmin", isAdmin).result());
	}

	public ArrayList<Message> getSentUserMessagesFromDate(SecurityToken token, String from, int quantity,
			int page, boolean isAdmin) throws SoapException, IOException {
		return messages(soap(MESSAGING_SERVICE, "GetSentUserMessagesFromDate", token).param("From", from)
				.param("Quantity", quantity).param("Page", page).param("IsAdmin", isAdmin).result());
	}

	/*********************
	 ** Tracking and fleet
	 *********************/

	public DevConfig getTrackingConfig(SecurityToken token, String deviceId) throws SoapException, IOException {
		return object(soap(SGF_SERVICE, "GetTrackingConfig", token).param("DeviceId", deviceId).result(),
				new DevConfig());
	}

	public int setTrackingConfig(SecurityToken token, String deviceId, DevConfig devConfig)
			throws SoapException, IOException {
		// A missing or non-numeric result gives 0; the cast keeps the low 32 bits of larger
		// values.
		return (int) number(soap(SGF_SERVICE, "SetTrackingConfig", token).param("DeviceId", deviceId)
				.object("DevConfig", devConfig).result());
	}

	public DevConfig setTracePosition(SecurityToken token, PositionInfoList positionInfo)
			throws SoapException, IOException {
		return object(soap(SGF_SERVICE, "SetTracePosition", token).object("Positions", positionInfo).result(),
				new DevConfig());
	}

	public DevConfig setCurrentPosition(SecurityToken token, PositionInfo positionInfo)
			throws SoapException, IOException {
		return object(soap(SGF_SERVICE, "SetCurrentPosition", token).object("Position", positionInfo).result(),
				new DevConfig());
	}

	public ArrayList<Vehicle> getVehiclesClient(SecurityToken token, boolean includeShared)
			throws SoapException, IOException {
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
		for (Serializer.SerializedNode item : items(soap(SGF_SERVICE, "GetVehiclesClient", token)
				.param("IncludeShared", includeShared).result()))
			vehicles.add(object(item, new Vehicle()));
		return vehicles;
	}

	public ArrayList<VehicleState> getVehicleStatesClient(SecurityToken token) throws SoapException, IOException {
		ArrayList<VehicleState> states = new ArrayList<VehicleState>();
		for (Serializer.SerializedNode item : items(soap(SGF_SERVICE, "GetVehicleStatesClient", token).result()))
			states.add(object(item, new VehicleState()));
		return states;
	}

	public ArrayList<VehicleAlarm> getAlarmsByVehicle(SecurityToken token, long vehicleId)
			throws SoapException, IOException {
		ArrayList<VehicleAlarm> alarms = new ArrayList<VehicleAlarm>();
		for (Serializer.SerializedNode item : items(soap(SGF_SERVICE, "GetAlarmsByVehicle", token)
				.param("VehicleId", vehicleId).result()))
			alarms.add(object(item, new VehicleAlarm()));
		return alarms;
	}

	public void fireAlarms(SecurityToken token, AlarmLogList alarmLog) throws SoapException, IOException {
		soap(SGF_SERVICE, "FireAlarms", token).object("Alarms", alarmLog).send();
	}

	/**
	 * @return None1 when the server answers a result this version does not know
	 */
	public DeviceSGF.RegisterDeviceResult registerSGFDevice(SecurityToken token, DeviceSGF deviceSGF)
			throws SoapException, IOException {
		String result = text(soap(SGF_SERVICE, "RegisterSGFDevice", token).object("Device", deviceSGF).result());
		// Matched on the exact enum name, case included.
		for (DeviceSGF.RegisterDeviceResult value : DeviceSGF.RegisterDeviceResult.values()) {
			if (value.name().equals(result))
				return value;
		}
		// Also returned when the result is missing.
		return DeviceSGF.RegisterDeviceResult.None1;
	}

	/*********************
	 ** Resources
	 *********************/

	public Resource getResource(SecurityToken token, Resource res) throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResource", token).object("Resource", res).result(), new Resource());
	}

	public ResourcesGroup getResourcesAppLayout(SecurityToken token, String guid, AppLayout layout)
			throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResourcesAppLayout", token).param("Guid", guid)
				.object("Layout", layout).result(), new ResourcesGroup());
	}

	public ResourcesGroup getResourcesAppVersion(SecurityToken token, ApplicationVersion appVersion, String id)
			throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResourcesAppVersion", token).object("AppVersion", appVersion)
				.param("Guid", id).result(), new ResourcesGroup());
	}

	public ResourcesGroup getResourcesClient(SecurityToken token, String guid) throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResourcesClient", token).param("Guid", guid).result(),
				new ResourcesGroup());
	}

	public ResourcesGroup getResourcesAMPlus(SecurityToken token, String guid) throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResourcesAMPlus", token).param("Guid", guid).result(),
				new ResourcesGroup());
	}

	public LanguageResourcesGroup getResourcesLanguage(SecurityToken token, String guid)
			throws SoapException, IOException {
		return object(soap(RESOURCES_SERVICE, "GetResourcesLanguage", token).param("Guid", guid).result(),
				new LanguageResourcesGroup());
	}

	/*********************
	 ** Update inspector (packages of changes)
	 *********************/

	public void getElementsToSynchronize(SecurityToken token, EntitiesInspectorList entities,
			ResourcesInspectorList resources) throws SoapException, IOException {
		updateInspector().getElementsToSynchronize(token, entities, resources);
	}

	public void getElementsToSynchronizeWithDetail(SecurityToken token, ResourcesLayoutConfig layoutConfig,
			EntitiesInspectorList entities, ResourcesInspectorList resources) throws SoapException, IOException {
		updateInspector().getElementsToSynchronizeWithDetail(token, layoutConfig, entities, resources);
	}

	public String getUpdateFile(SecurityToken token, EntityUpdateInspector[] entitiesUpdate,
			ResourcesInspectorGroup resUpdate, int languageId, int updateFileUrlType) throws SoapException, IOException {
		return updateInspector().getUpdateFile(token, entitiesUpdate, resUpdate, languageId, updateFileUrlType);
	}

	public String getUpdateFileByApp(SecurityToken token, ApplicationsInspector appInspector,
			ResourcesInspectorGroup resUpdate, int languageId, int platformId, boolean timeZone, int updateBlobsMode,
			int updateFileUrlType, boolean excludedEntities) throws SoapException, IOException {
		return updateInspector().getUpdateFileByApp(token, appInspector, resUpdate, languageId, platformId, timeZone,
				updateBlobsMode, updateFileUrlType, excludedEntities);
	}

	public String getUpdateFileKeyByApp(SecurityToken token, ApplicationsInspector appInspector,
			ResourcesInspectorGroup resUpdate, int languageId, int platformId, boolean timeZone, int updateBlobsMode,
			int updateFileUrlType, boolean excludedEntities) throws SoapException, IOException {
		return updateInspector().getUpdateFileKeyByApp(token, appInspector, resUpdate, languageId, platformId,
				timeZone, updateBlobsMode, updateFileUrlType, excludedEntities);
	}

	public GetUpdateFileUrlResponse getUpdateFileUrl(SecurityToken token, String key) throws SoapException, IOException {
		return updateInspector().getUpdateFileUrl(token, key);
	}

	private WSUpdateInspector updateInspector() throws IOException {
		// The update inspector has its own client class; it is built anew on each call, so a new
		// service list takes effect at once, and throws IOException while the list lacks it.
		ServiceInfo service = getService(UPDATE_INSPECTOR_SERVICE);
		WSUpdateInspector inspector = new WSUpdateInspector(service.getUrl(), service.getNamespace(),
				service.getPassword());
		// The contract is set as for the SOAP services in SoapService.
		inspector.setContract(service.getContract());
		return inspector;
	}

	/*********************
	 ** REST
	 *********************/

	public ClientDataResponse[] getClientsByCode(String code) throws RestException, IOException {
		// REST services take only the URL of the list entry; its namespace and password go unused.
		return new ClientService(getService(REST_SERVICE).getUrl()).getClientsByCode(code);
	}

	public ClientConfigResponse getConfigByClient(String client) throws RestException, IOException {
		return new ClientService(getService(REST_SERVICE).getUrl()).getConfigByClient(client);
	}

	public UserConfigResponse getUserConfig(SecurityToken token) throws RestException, IOException {
		return new UserService(getService(REST_SERVICE).getUrl()).getUserConfig(token);
	}

	public void resetPassword(ResetPasswordRequest request) throws RestException, IOException {
		new UserService(getService(REST_SERVICE).getUrl()).resetPassword(request);
	}

	public void renewPassword(String client, String user, RenewPasswordRequest request) throws RestException, IOException {
		new UserService(getService(REST_SERVICE).getUrl()).renewPassword(client, user, request);
	}

	/**
	 * @param fileName name of the part, sent in the FileName header
	 */
	public UploadDataResponse upload(SecurityToken token, String fileName, File file) throws RestException, IOException {
		// The file is sent as raw octet-stream bytes, read only when the request is written.
		return new UploadService(getService(REST_SERVICE).getUrl()).uploadFile(token, fileName,
				RequestBody.create(file, MediaType.parse("application/octet-stream")));
	}

	public UploadStatusResponse getStatus(SecurityToken token, String pkgId) throws RestException, IOException {
		return new UploadService(getService(REST_SERVICE).getUrl()).getStatus(token, pkgId);
	}

	public EntityDataResponse getResult(SecurityToken token, String pkgId) throws RestException, IOException {
		return new UploadService(getService(REST_SERVICE).getUrl()).getResult(token, pkgId);
	}

	public ArrayList<TemplateMobileContract> getTemplateAllMobile(SecurityToken token, int corrective, long idOwner)
			throws Exception {
		// Template calls declare Exception, so callers must catch more than RestException and
		// IOException.
		return new TemplateService(getService(FIELD_SERVICES_SERVICE).getUrl()).getTemplateAllMobile(token,
				corrective, idOwner);
	}

	public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(SecurityToken token, long idTemplate)
			throws Exception {
		return new TemplateService(getService(FIELD_SERVICES_SERVICE).getUrl()).getTemplateListTaskByIdTemplate(token,
				idTemplate);
	}

	public TemplateGroupElementContract getGroupElementTemplate(SecurityToken token, long idTemplate,
			long idGroupElement) throws Exception {
		return new TemplateService(getService(FIELD_SERVICES_SERVICE).getUrl()).getGroupElementTemplate(token,
				idTemplate, idGroupElement);
	}

	public ArrayList<TaskMobileContract> getTemplateTaskAllMobile(SecurityToken token, int corrective,
			long idTemplate) throws Exception {
		return new TemplateService(getService(FIELD_SERVICES_SERVICE).getUrl()).getTemplateTaskAllMobile(token,
				corrective, idTemplate);
	}

	public Attachment getAttachmentByID(SecurityToken token, long id) throws RestException, IOException {
		return new FieldServicesService(getService(FIELD_SERVICES_SERVICE).getUrl()).getAttachmentByID(token, id);
	}

	public ArrayList<Attachment> getAttachmentByOwnerID(SecurityToken token, long ownerId)
			throws RestException, IOException {
		return new FieldServicesService(getService(FIELD_SERVICES_SERVICE).getUrl()).getAttachmentByOwnerID(token,
				ownerId);
	}

	/**
	 * @return id of the new job
	 */
	public long createJobMobile(SecurityToken token, NewJobMobileContract job) throws RestException, IOException {
		return new FieldServicesService(getService(FIELD_SERVICES_SERVICE).getUrl()).createJobMobile(token, job);
	}

	/**
	 * Attachments and jobs of the field-services REST service (templates are in TemplateService).
	 */
	static class FieldServicesService extends RestService {

		interface IFieldServices {
			/**
			 * The Authorization header carries the bare token text, with no scheme prefix.
			 */
			@GET("GetAttachmentbyID/{id}")
			Call<Attachment> getAttachmentByID(@Header("Authorization") String token, @Path("id") long id);

			/**
			 * Paths are relative to the URL of the list entry and are sent as written.
			 */
			@GET("GetAttachmentbyID_Owner/{id}")
			Call<ArrayList<Attachment>> getAttachmentByOwnerID(@Header("Authorization") String token,
					@Path("id") long ownerId);

			@POST("CreateJobMobile")
			Call<Long> createJobMobile(@Header("Authorization") String token, @Body NewJobMobileContract job);
		}

		FieldServicesService(String url) {
			super(url);
		}

		Attachment getAttachmentByID(SecurityToken token, long id) throws RestException, IOException {
			// execute is synchronous: these calls block and must not run on the main thread.
			return body(((IFieldServices) getService(IFieldServices.class)).getAttachmentByID(token.getToken(), id)
					.execute());
		}

		ArrayList<Attachment> getAttachmentByOwnerID(SecurityToken token, long ownerId)
				throws RestException, IOException {
			return body(((IFieldServices) getService(IFieldServices.class))
					.getAttachmentByOwnerID(token.getToken(), ownerId).execute());
		}

		long createJobMobile(SecurityToken token, NewJobMobileContract job) throws RestException, IOException {
			Long id = body(((IFieldServices) getService(IFieldServices.class)).createJobMobile(token.getToken(), job)
					.execute());
			// A successful answer with an empty body gives job id 0.
			return id != null ? id : 0;
		}

		private <T> T body(Response<T> response) throws RestException {
			// Any status outside 2xx becomes the RestException built by getException; a 2xx
			// without a body returns null.
			if (!response.isSuccessful())
				throw getException(response);
			return response.body();
		}
	}

	/*********************
	 ** SOAP plumbing
	 *********************/

	/**
	 * A SOAP service of the list; gives the manager access to invoke.
	 */
	static class SoapService extends WebService {

		SoapService(ServiceInfo service) {
			// Each list entry brings its own URL, namespace and password.
			super(service.getUrl(), service.getNamespace(), service.getPassword());
			setContract(service.getContract());
		}

		EnvelopeRequest newRequest(String name) {
			// The request element is named after the operation, in the service's namespace.
			return new EnvelopeRequest(getNamespace(), name);
		}

		EnvelopeResponse call(EnvelopeRequest request, String action) throws SoapException, IOException {
			return invoke(request, action);
		}
	}

	/**
	 * @param token sent as the SecurityToken header (null: the operation needs no session) and replaced
	 *              by the one the response carries
	 */
	private SoapCall soap(String serviceName, String operation, SecurityToken token) throws IOException {
		// A new service object per call, so a changed list takes effect at once; IOException when
		// the name is not in it.
		return new SoapCall(new SoapService(getService(serviceName)), operation, token);
	}

	/**
	 * One operation call: its parameters in order, then send.
	 */
	static class SoapCall {

		final SoapService mService;
		final String mOperation;
		final SecurityToken mToken;
		final EnvelopeRequest mRequest;

		SoapCall(SoapService service, String operation, SecurityToken token) {
			mService = service;
			mOperation = operation;
			mToken = token;
			mRequest = service.newRequest(operation);
			// No header for a null or empty token: login calls and calls without a session.
			if (token != null && token.getToken() != null && token.getToken().length() > 0)
				mRequest.addHeader("SecurityToken", token.getToken(), SECURITY_NS);
		}

		SoapCall param(String name, Object value) {
			// Values go out as String.valueOf: booleans as "true"/"false", numbers in decimal;
			// null stays null.
			mRequest.addParam(name, value != null ? String.valueOf(value) : null);
			return this;
		}

		SoapCall object(String name, Serializable value) {
			mRequest.addObject(name, value, DTO_NS);
			return this;
		}

		SoapCall credentials(Credentials credentials) {
			// Without credentials all three elements are still sent, null, so later parameters
			// keep their places.
			return param("Login", credentials != null ? credentials.getLogin() : null)
					.param("Password", credentials != null ? credentials.getPassword() : null)
					.param("Client", credentials != null ? credentials.getClient() : null);
		}

		SoapCall booleans(String name, boolean[] values) {
			// A null array goes out as a nil object under the name.
			if (values == null)
				return object(name, null);
			ArrayList<ArrayItem> items = new ArrayList<ArrayItem>();
			// {true, false} becomes <boolean>true</boolean><boolean>false</boolean> in the arrays
			// namespace.
			for (boolean value : values)
				items.add(new ArrayItem("boolean", String.valueOf(value)));
			mRequest.addList(name, items, ARRAYS_NS);
			return this;
		}

		/**
		 * Sends the request and keeps the token the response carries.
		 *
		 * @return the members of the response element
		 */
		ArrayList<Serializer.SerializedNode> send() throws SoapException, IOException {
			EnvelopeResponse response = mService.call(mRequest, mOperation);
			WebServiceParam header = response.getHeaders().getParamByName("SecurityToken");
			// The token is replaced only when the caller passed one and the answer carries a
			// non-empty header; otherwise the old token stays. It is taken before the body is
			// read.
			if (mToken != null && header != null && header.getValue() != null && header.getValue().length() > 0)
				mToken.setToken(header.getValue());
			// No response element: an empty list, so result() gives null and bool() false.
			if (response.getResponse() == null)
				return new ArrayList<Serializer.SerializedNode>();
			Serializer serializer = new Serializer();
			serializer.fromXML(response.getResponse());
			return serializer.getPropertyList();
		}

		/**
		 * @return the {@code <OpResult>} member of the response, null when absent
		 */
		Serializer.SerializedNode result() throws SoapException, IOException {
			// For example "GetUser" reads <GetUserResult>.
			return member(send(), mOperation + "Result");
		}
	}

	/**
	 * Item of a list of simple values ({@code <boolean>true</boolean>}).
	 */
	static class ArrayItem extends Serializable {

		final String mType;
		final String mValue;

		ArrayItem(String type, String value) {
			mType = type;
			mValue = value;
		}

		@Override
		public void serialize(Serializer serializer, boolean isRootElement) {
			serializer.addProperty(getProperty(mType), mValue);
		}
	}

	/**
	 * Sends a data request whose answer is the result flag and the entity with its data
	 * (by-reference parameter); the rows and their states are copied into the caller's entity.
	 */
	private static boolean fillEntity(SoapCall call, EntityVersion entity) throws SoapException, IOException {
		ArrayList<Serializer.SerializedNode> members = call.send();
		Serializer.SerializedNode data = member(members, "Entity");
		if (data != null) {
			// Deserialized into a fresh entity, so only data, row state and date reach the
			// caller's, whose definition stays as sent.
			EntityVersion answer = new EntityVersion();
			answer.deserialize(data.children);
			// The data is always replaced, even by null; row state and date only when the answer
			// has them.
			entity.setXmlDataSerialized(answer.getXmlDataSerialized());
			if (answer.getXmlRowState() != null)
				entity.setXmlRowState(answer.getXmlRowState());
			if (answer.getFechaHora() != null)
				entity.setFechaHora(answer.getFechaHora());
		}
		// Read after the copy: the entity is filled even when the flag is false. An answer without
		// an Entity member leaves the caller's entity untouched.
		return bool(member(members, call.mOperation + "Result"));
	}

	private static Serializer.SerializedNode member(ArrayList<Serializer.SerializedNode> nodes, String name) {
		for (Serializer.SerializedNode node : nodes) {
			// Compared without prefix: "a:Entity" matches "Entity".
			if (name.equals(localName(node.name)))
				return node;
		}
		return null;
	}

	private static String localName(String name) {
		// With no colon indexOf gives -1 and the whole name is kept.
		return name.substring(name.indexOf(':') + 1);
	}

	private static String text(Serializer.SerializedNode node) {
		return node != null ? node.value : null;
	}

	private static boolean bool(Serializer.SerializedNode node) {
		// Only "true", in any case; "1", nil or absent gives false.
		return node != null && "true".equalsIgnoreCase(node.value);
	}

	private static long number(Serializer.SerializedNode node) {
		try {
			// Surrounding spaces are allowed; any other text that is not a long gives 0.
			return node != null && node.value != null ? Long.parseLong(node.value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return target filled with the node's members; null when the node is absent or nil
	 */
	private static <T extends ISerializable> T object(Serializer.SerializedNode node, T target) {
		// Nil means no text and no children; a node with text only still goes to deserialize.
		if (node == null || (node.value == null && node.children.isEmpty()))
			return null;
		target.deserialize(node.children);
		return target;
	}

	private static ArrayList<Serializer.SerializedNode> items(Serializer.SerializedNode node) {
		// A missing node gives an empty list, so callers loop without a null check.
		return node != null ? node.children : new ArrayList<Serializer.SerializedNode>();
	}

	private static ArrayList<ApplicationVersion> applications(Serializer.SerializedNode node) {
		ArrayList<ApplicationVersion> applications = new ArrayList<ApplicationVersion>();
		for (Serializer.SerializedNode item : items(node))
			applications.add(object(item, new ApplicationVersion()));
		return applications;
	}

	private static ArrayList<Message> messages(Serializer.SerializedNode node) {
		ArrayList<Message> messages = new ArrayList<Message>();
		for (Serializer.SerializedNode item : items(node))
			messages.add(object(item, new Message()));
		return messages;
	}
}
