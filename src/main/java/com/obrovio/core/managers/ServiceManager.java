/*
 * Static gateway between the app and the web-service layer returned by
 * Global.getWebServiceManager(). Most public calls first run checkServices, which replaces a
 * one-entry Global._Services list with the server's list and by default logs in again. They then
 * call the matching WebServiceManager method with Global._Token. When that fails with a SOAP or
 * REST error that isTokenException treats as a token problem, renewToken gets a new token through
 * SSO or the stored credentials and the call is repeated once. Any other failure, or a second
 * failure, reaches the caller unchanged.
 */
package com.obrovio.core.managers;

import android.os.Build;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.fcm.FcmRegistrationIntentService;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.sso.SSOConfiguration;
import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.AppLayout;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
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
import com.obrovio.webservice.objects.SoapException;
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
import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.RestServiceError;
import com.obrovio.webservice.rest.request.RenewPasswordRequest;
import com.obrovio.webservice.rest.request.ResetPasswordRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Every member is static except checkCompatibility, so an instance is needed only for that one
 * call; the rest share state through Global and the static listener below.
 */
public class ServiceManager {

	/**
	 * A single process-wide listener. renewToken and checkServices call onTokenExpired on it, when
	 * it is non-null, at the points where a session cannot be restored.
	 */
	private static TokenListener mTokenListener;

	/**
	 * Replaces any listener set earlier. Passing null turns notifications off, because every
	 * notification site checks for null first.
	 */
	public static void setTokenListener(TokenListener listener) {
		mTokenListener = listener;
	}
	
	/**
	 * Logs in through WebServiceManager.doLogin and returns the token that call filled in, or
	 * null. Nothing is sent when Global._Services is null or empty. A one-entry list is first
	 * replaced by the server's list, and the login happens only if the list then has more than one
	 * entry. Example: a list of one that the refresh turns into three leads to a login; a list
	 * that stays at one returns null. renewToken relies on this method for credential-based
	 * renewal.
	 */
	public static SecurityToken doLogin(Credentials credentials) throws SoapException, IOException {
		// Control para asegurarse de obtener el número de Services obtenido de
		// la aplicación mediante el DataProvider.
		if (Global._Services != null && Global._Services.size() > 0)
		{
			// En el caso de que solo se haya obtenido un valor de Service,
			// entonces se hace la llamada getServices al Manager.
			if (Global._Services.size() == 1)
			{
				// The size check that follows reads Global._Services again, so whether a login
				// happens depends on the list left after this refresh.
				Global.changeServices(getServices());
			}
			// Una vez se han obtenido los Services se hace el login.
			// En el caso de que haya más de un Service.
			if (Global._Services.size() > 1)
			{
				// The token starts with an empty value and is handed to the service call. A false
				// result discards it, and control falls through to the final return of null.
				SecurityToken _st = new SecurityToken("");
				boolean _result = Global.getWebServiceManager().doLogin(_st, credentials, Global._DeviceId);
				if (_result)
				{
					return _st;
				}
			}
		}
		// Null covers three cases: no service list, a list that still has at most one entry, and a
		// rejected login. renewToken treats null as invalid credentials.
		return null;
	}

	/**
	 * Takes the push token from PushManager for the current Global._Context and delegates to the
	 * two-argument form.
	 */
	public static SecurityToken doLoginNew(Credentials credentials) throws SoapException,
			IOException {
		return doLoginNew(PushManager.getToken(Global._Context), credentials);
	}

	/**
	 * Same service-list rule as doLogin, but it uses the fuller login call. That call also sends
	 * the app code, the device id, the device model, the push token, the current language id and a
	 * string joined with "/". For OS release R and app version name V, that string is "R/V". The
	 * literal 2 and "2" arguments are passed as they stand.
	 */
	public static SecurityToken doLoginNew(String pushToken, Credentials credentials)
			throws SoapException, IOException {
		if (Global._Services != null && Global._Services.size() > 0)
		{
			if (Global._Services.size() == 1) {
				Global.changeServices(getServices());
			}
			if (Global._Services.size() > 1) {
				SecurityToken _st = new SecurityToken("");
				boolean _result = Global.getWebServiceManager().login(
						_st, Global.APP_CODE, Global._DeviceId, Build.MODEL, String.valueOf(2), 
						Build.VERSION.RELEASE + "/" + Global.getApplicationVersionName(Global._Context),
						pushToken, credentials, LanguageManager.getId(), 2);
				// On success the filled token is returned. Before that, pushToken is compared with
				// "", so it must be non-null at this point. The FCM registration runs only when
				// Google APIs are available.
				if (_result) {
					// Si no se dispone de token push, se hace el registro en FCM
					if (pushToken.equals("") && Global.isGoogleApiAvailable(Global._Context))
						FcmRegistrationIntentService.register(Global._Context);
					return _st;
				}
			}
		}
		return null;
	}
	
	/*********************
	 ** Services
	 *********************/

	public static ArrayList<ServiceInfo> getServices() throws SoapException, IOException {
		// Besides returning the service list, this records the back-office platform version in
		// Global.BACKOFFICE_VERSION and in the "backofficeVersion" preference.
		// retrieveUserConfiguration reads that field to decide whether to fetch the user
		// configuration.
		GetServicesResponse response = Global.getWebServiceManager().getServices();
		Global.BACKOFFICE_VERSION =response.getPlatformVersion();
		PreferencesManager.putStringPreference(Global._Context, "backofficeVersion",
				Global.BACKOFFICE_VERSION);
		return response.getServices();
	}

	/*********************
	 ** Entity
	 *********************/	
	
	public static ArrayList<ApplicationVersion> getUserApplications() throws TokenException,
			IOException, SoapException {
		// checkServices runs before Global._Token is read, so a one-entry service list is
		// refreshed and a token obtained before the token is used.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Global._Token is read at call time, and read again for the retry. That is how the
			// retry picks up the token that renewToken has just stored.
			return _WSManager.getUserApplications(Global._Token);
		}
		catch (SoapException e) {
			// Only SOAP faults that isTokenException accepts are retried, and only once. If
			// renewToken cannot renew, it throws TokenException and the retry never runs. A
			// failure on the retry propagates as is.
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUserApplications(Global._Token);
			}
			throw e;
		}
		catch (IOException e) {
			// I/O failures are rethrown unchanged, with no renewal and no retry.
			throw e;
		}
	}
	
	/**
	 * Follows the same check, call, renew and retry sequence, and passes the layout id, platform
	 * id, API version, language and platform through unchanged to both attempts.
	 */
	public static ArrayList<ApplicationVersion> getUserApplicationsByLayout(int idLayout, int idPlatform,
			AMPlusVersion apiVersion, Language lang, Platform platform) throws SoapException, IOException, TokenException {
		
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUserApplicationsByLayout(Global._Token, idLayout, idPlatform,
					apiVersion, lang, platform);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUserApplicationsByLayout(Global._Token, idLayout, idPlatform,
						apiVersion, lang, platform);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Obtención del listado de aplicaciones con token de continuación
	 * @param idLayout
	 * @param idPlatform
	 * @param apiVersion
	 * @param lang
	 * @param platform
	 * @param from
	 * @return
	 * @throws SoapException
	 * @throws IOException
	 * @throws TokenException
	 */
	public static GetUpdateAppVersionListResponse getUserApplicationsByLayoutFromDate(int idLayout, int idPlatform,
				   AMPlusVersion apiVersion, Language lang, Platform platform, String from) throws SoapException, IOException, TokenException {
		// Returns the whole GetUpdateAppVersionListResponse rather than an unpacked list. The same
		// from value goes to both attempts, so a renewal does not shift the starting point.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUserApplicationsByLayoutFromDate(Global._Token, idLayout, idPlatform,
					apiVersion, lang, platform, from);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUserApplicationsByLayoutFromDate(Global._Token, idLayout, idPlatform,
						apiVersion, lang, platform, from);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Obtención del listado de aplicaciones con token de continuación
	 * @param from
	 * @param platform
	 * @return
	 * @throws SoapException
	 * @throws IOException
	 * @throws TokenException
	 */
	public static GetUpdateAppVersionListResponse getUserApplicationsFromDateByPlatform(String from, int platform) throws SoapException, IOException, TokenException {
		// Sends only the from value and a numeric platform besides the token. The retry repeats
		// exactly the same arguments.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUserApplicationsFromDateByPlatform(Global._Token, from, platform);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUserApplicationsFromDateByPlatform(Global._Token, from, platform);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ApplicationVersion getFullApplicationLatestVersion(int idApplication, int idLayout, AMPlusVersion apiVersion, 
													   ApplicationVersion currentApp, Language lang, Platform platform)
							throws TokenException, IOException, SoapException  {
		// currentApp is passed to both attempts as the same reference, together with the layout,
		// API version, language and platform.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getFullApplicationLatestVersion(Global._Token, idApplication, idLayout, 
												 apiVersion, 
												 currentApp, 
												 lang, platform);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getFullApplicationLatestVersion(Global._Token, idApplication, idLayout, 
													apiVersion, 
													currentApp, 
													lang, platform);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ApplicationVersion getFullLastApplicationVersion(long idApplication, int platform)
							throws TokenException, IOException, SoapException {
		// The application id here is a long and a plain int platform is sent. No layout or
		// language is sent, unlike getFullApplicationLatestVersion.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getFullLastApplicationVersion(Global._Token, 
															idApplication, platform);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getFullLastApplicationVersion(Global._Token, 
														idApplication, platform);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static boolean getDataEntity(EntityVersion entity, FilterGroup filter, int initialRow, int numRows)
			throws TokenException, IOException, SoapException {
		// initialRow and numRows are forwarded unchanged for paging. The boolean result is the
		// service's own and is returned as is, after at most one retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataEntity(Global._Token, entity, filter, initialRow, numRows);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				// The retry reuses the same entity and filter objects, paired with the renewed
				// token.
				return _WSManager.getDataEntity(Global._Token, entity, filter, initialRow, numRows);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static boolean getDataEntityWithGroupedFilter(EntityVersion entity, GroupedFilter filter, int initialRow, int numRows)
			throws TokenException, SoapException, IOException {
		// Differs from getDataEntity only in taking a GroupedFilter. Paging and the single-retry
		// rule are the same.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataEntityWithGroupedFilter(Global._Token, entity, filter, initialRow, numRows);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataEntityWithGroupedFilter(Global._Token, entity, filter,
						initialRow, numRows);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean getDataBlobEntity(EntityVersion entity, FilterGroup filter, int initialRow, int numRows)
			throws TokenException, IOException, SoapException {
		// The blob variant with a FilterGroup. Its arguments and retry behaviour match
		// getDataEntity.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataBlobEntity(Global._Token, entity, filter, initialRow, numRows);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataBlobEntity(Global._Token, entity, filter, initialRow, numRows);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean getDataBlobEntityWithGroupedFilter(EntityVersion entity, GroupedFilter filter, int initialRow, int numRows)
			throws TokenException, IOException, SoapException {
		// The blob variant with a GroupedFilter. The same entity, filter and paging values go to
		// both attempts.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataBlobEntityWithGroupedFilter(Global._Token, entity, filter, initialRow, numRows);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataBlobEntityWithGroupedFilter(Global._Token, entity, filter, initialRow, numRows);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean getDataEntityLang(EntityVersion entity, FilterGroup filter, int initialRow, int numRows,
			long langId, String language) throws SoapException, IOException, TokenException {
		// Adds a language id and a language string to the paged query. Both are forwarded
		// unchanged on each attempt.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataEntityLang(Global._Token, entity, filter, initialRow, numRows, langId, language);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataEntityLang(Global._Token, entity, filter, initialRow, numRows, langId, language);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean getDataEntityLangWithGroupedFilter(EntityVersion entity,
			GroupedFilter filter, int initialRow, int numRows, long langId,
			String language, boolean[] otherLanguages)
			throws SoapException, IOException, TokenException {
		// The otherLanguages array is passed by reference to both attempts, along with the paging
		// and language arguments.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataEntityLangWithGroupedFilter(Global._Token, entity, filter,
					initialRow, numRows, langId, language, otherLanguages);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataEntityLangWithGroupedFilter(Global._Token, entity, filter,
						initialRow, numRows, langId, language, otherLanguages);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static boolean getEntityData(EntityVersion entity, GroupedFilter filter, int initialRow, int numRows,
			long langId, String language, boolean[] otherLanguages, boolean isDetail)
			throws SoapException, IOException, TokenException {
		// The fullest query form: a grouped filter, paging, language data, the otherLanguages
		// array and the isDetail flag, all passed through in this order.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getEntityData(Global._Token, entity, filter,
					initialRow, numRows, langId, language, otherLanguages, isDetail);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getEntityData(Global._Token, entity, filter,
						initialRow, numRows, langId, language, otherLanguages, isDetail);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static String getDataBlobField(EntityVersion entity, String fieldName, String sfRecordId)
			throws SoapException, IOException, TokenException {
		// Returns a single string for one field of the record identified by sfRecordId. The field
		// name and record id are resent unchanged on retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataBlobField(Global._Token, entity, fieldName, sfRecordId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataBlobField(Global._Token, entity, fieldName, sfRecordId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static String getEntityDataBlobField(EntityVersion entity, String fieldName, String sfRecordId)
			throws SoapException, IOException, TokenException {
		// Same shape as getDataBlobField but calls getEntityDataBlobField on the manager. The
		// result string is returned as is.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getEntityDataBlobField(Global._Token, entity, fieldName, sfRecordId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getEntityDataBlobField(Global._Token, entity, fieldName, sfRecordId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static EntityData setDataEntity(EntityVersion entity)
			throws TokenException, IOException, SoapException {
		// A write. When a token fault triggers the retry, the same entity is sent a second time
		// with the new token. The EntityData from whichever attempt succeeds is returned.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.setDataEntity(Global._Token, entity);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setDataEntity(Global._Token, entity);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static EntityData setDataEntityLang(EntityVersion entity, long langId)
			throws TokenException, IOException, SoapException {
		// Write variant carrying a language id. The retry resends the entity and the id unchanged.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.setDataEntityLang(Global._Token, entity, langId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setDataEntityLang(Global._Token, entity, langId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static EntityData setDataEntityLangOp(EntityVersion entity, long langId, String userId)
			throws TokenException, IOException, SoapException {
		// Write variant that also carries a userId string next to the language id.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.setDataEntityLangOp(Global._Token, entity, langId, userId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setDataEntityLangOp(Global._Token, entity, langId, userId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static EntityData saveEntityData(EntityVersion entity, long langId, String userId)
			throws TokenException, IOException, SoapException {
		// Takes the same arguments as setDataEntityLangOp but calls saveEntityData on the manager.
		// The retry repeats the write once after renewal.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.saveEntityData(Global._Token, entity, langId, userId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.saveEntityData(Global._Token, entity, langId, userId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static GetEntityResponse getEntity(String entityName)
			throws TokenException, IOException, SoapException {
		// Looks up an entity by name. The whole GetEntityResponse comes back to the caller.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getEntity(Global._Token, entityName);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getEntity(Global._Token, entityName);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}		
	}
	
	public static GetJsonDataEntityResponse getDataEntityQuery(String odata, String service, String entity,
			String parentPartition, String parentRecordId,
			String parentUniqueName, String parentEntity,
			String recordId, int version) throws SoapException, IOException, TokenException {
		// All nine query arguments are forwarded in the declared order on both attempts: the odata
		// string, service, entity, parent partition, parent record id, parent unique name, parent
		// entity, record id and version.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getDataEntityQuery(Global._Token, odata, service, entity,
					parentPartition, parentRecordId, parentUniqueName, parentEntity,
					recordId, version);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getDataEntityQuery(Global._Token, odata, service, entity,
						parentPartition, parentRecordId, parentUniqueName, parentEntity,
						recordId, version);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static User getUser()
			throws TokenException, IOException, SoapException {
		// Reads the user tied to Global._Token. After a renewal the retry returns the user for the
		// renewed token.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUser(Global._Token);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUser(Global._Token);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static ArrayList<UserContract> getClientUsers()
			throws TokenException, IOException, SoapException {
		// Needs only the token. The list is returned exactly as the manager built it.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getClientUsers(Global._Token);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getClientUsers(Global._Token);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static ArrayList<UserContract> getGroupUsers(String chatId)
			throws TokenException, IOException, SoapException {
		// The chatId is forwarded unchanged to both attempts.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getGroupUsers(Global._Token, chatId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getGroupUsers(Global._Token, chatId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean changePassword(String newPassword)
			throws TokenException, IOException, SoapException {
		// Global._Credentials is not touched here, so a later credential-based renewToken still
		// logs in with whatever those credentials hold. The new password is sent on both attempts.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.changePassword(Global._Token, newPassword);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.changePassword(Global._Token, newPassword);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static boolean registerPushDevice(String pushId, int appType)
			throws IOException, SoapException, TokenException {
		// Registers a push id with an app type against the current token. The boolean result comes
		// straight from the service.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.registerPushDevice(Global._Token, pushId, appType);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.registerPushDevice(Global._Token, pushId, appType);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static boolean registerPushDeviceEx(String pushId, String deviceId, int appType, int applicationId)
			throws IOException, SoapException, TokenException {
		// The extended registration also sends a device id and an application id. All four values
		// repeat on retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.registerPushDeviceEx(Global._Token, pushId, deviceId, appType, applicationId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.registerPushDeviceEx(Global._Token, pushId, deviceId, appType, applicationId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static boolean registerDevice(String platformVersion, String serialNumber, String pushId, long idLanguage, 
					String model, int appType, String applicationId, String appVersion) throws IOException, SoapException, TokenException {
		// checkServices calls this method itself during an SSO refresh. In that call it passes
		// Global.APP_CODE as platformVersion, an empty serial number, Global._DeviceId as pushId
		// and the model and "R/V" version string from Build.
		checkServices();	
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.registerDevice(Global._Token, platformVersion, serialNumber, 
							pushId, idLanguage, model, appType, applicationId, appVersion);
		} catch (SoapException e) {
			if (isTokenException(e)) { 
				renewToken();
				return _WSManager.registerDevice(Global._Token, platformVersion, serialNumber, 
						pushId, idLanguage, model, appType, applicationId, appVersion);
			}
			throw e;				
		} catch (IOException e) {
			throw e;
		}
	}

	
	
	public static void disenrollDevice() throws SoapException, IOException, TokenException {
		checkServices();		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// There is no result to return, so a successful first call simply leaves the try
			// block.
			_WSManager.disenrollDevice(Global._Token);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();			
				_WSManager.disenrollDevice(Global._Token);
				// This return is required. Without it a successful retry would fall through to the
				// throw below and rethrow the original token fault.
				return;
			}
			throw e;
					
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static void sendMessage(Message message) throws TokenException, IOException, SoapException
	{
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Sends the message once. On a token fault the same Message object is sent again after
			// renewal, and the method returns before the rethrow.
			_WSManager.sendMessage(Global._Token, message);
		} catch (SoapException e) {
			if (isTokenException(e)) {	
				renewToken();				
				_WSManager.sendMessage(Global._Token, message);
				return;
			}
			throw e;
		} catch (IOException e) {
			throw e; 
		}
	}
	
	
	public static ArrayList<Message> getReceiveUserMessages() throws TokenException, IOException, SoapException {
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Reads received messages for the token holder, with the usual single retry after
			// renewal.
			return _WSManager.getReceiveUserMessages(Global._Token);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getReceiveUserMessages(Global._Token);
			}
			throw e;
		} catch (IOException e) {			
			throw e;
		}		
	}
	
	public static ArrayList<Message> getSendUserMessages() throws TokenException, IOException, SoapException {
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Reads sent messages for the token holder. Its error handling is identical to
			// getReceiveUserMessages.
			return _WSManager.getSendUserMessages(Global._Token);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getSendUserMessages(Global._Token);
			}
			throw e;
		} catch (IOException e) {			
			throw e;
		}		
	}
	
	public static Message getMessageById(String messageId) throws TokenException, IOException, SoapException {
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Fetches one message by its id string. The id is resent unchanged on retry.
			return _WSManager.getMessageById(Global._Token, messageId);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getMessageById(Global._Token, messageId);
			}
			throw e;
		} catch (IOException e) {			
			throw e;
		}		
	}

	public static void deleteMessage(String msgId, boolean isAdmin) throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// isAdmin is forwarded as given. The explicit return after the retry keeps a
			// successful second attempt from reaching the rethrow.
			_WSManager.deleteMessage(Global._Token, msgId, isAdmin);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				_WSManager.deleteMessage(Global._Token, msgId, isAdmin);
				return;
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}		
	}

	public static ArrayList<Message> getLastUserMessages(String packBy) throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// The packBy string is passed through unchanged to both attempts.
			return _WSManager.getLastUserMessages(Global._Token, packBy);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getLastUserMessages(Global._Token, packBy);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<MessageCategory> getClientMessageCategories(long customerId) 
			throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Takes a customer id as a long. The category list is returned as built by the
			// manager.
			return _WSManager.getClientMessageCategories(Global._Token, customerId);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getClientMessageCategories(Global._Token, customerId);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static ArrayList<Message> getReceivedUserMessagesFromDate(String from, int quantity, int page, boolean isAdmin)
			throws SoapException, IOException, TokenException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Paged read: from, quantity and page go to both attempts unchanged, so the retry asks
			// for the same page.
			return _WSManager.getReceivedUserMessagesFromDate(Global._Token, from, quantity, page, isAdmin);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getReceivedUserMessagesFromDate(Global._Token, from, quantity, page, isAdmin);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<Message> getSentUserMessagesFromDate(String from, int quantity, int page, boolean isAdmin) 
		throws SoapException, IOException, TokenException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// The sent-messages counterpart of getReceivedUserMessagesFromDate, with the same
			// paging arguments and retry rule.
			return _WSManager.getSentUserMessagesFromDate(Global._Token, from, quantity, page, isAdmin);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getSentUserMessagesFromDate(Global._Token, from, quantity, page, isAdmin);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static DevConfig getTrackingConfig(String deviceId)
			throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Reads the tracking configuration for the given device id with the current token.
			return _WSManager.getTrackingConfig(Global._Token, deviceId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getTrackingConfig(Global._Token, deviceId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static DevConfig setTracePosition(PositionInfoList positionInfo)
			throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Uploads a batch of positions. The same PositionInfoList is resent if the first
			// attempt hits a token fault. The returned DevConfig comes from the successful
			// attempt.
			return _WSManager.setTracePosition(Global._Token, positionInfo);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setTracePosition(Global._Token, positionInfo);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	public static DevConfig setCurrentPosition(PositionInfo positionInfo)
			throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// Single-position counterpart of setTracePosition, with the same retry behaviour.
			return _WSManager.setCurrentPosition(Global._Token, positionInfo);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setCurrentPosition(Global._Token, positionInfo);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static Resource getResource(Resource res)
			throws TokenException, IOException, SoapException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// The request Resource goes in and the service's Resource comes back. The same request
			// object is reused for the retry.
			return _WSManager.getResource(Global._Token, res);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResource(Global._Token, res);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static ResourcesGroup getResourcesAppLayout(
			String guid, AppLayout layout)
			throws TokenException, IOException, SoapException {
		// Fetches resources by guid for an AppLayout. Both values repeat on retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getResourcesAppLayout(Global._Token, guid, layout);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResourcesAppLayout(Global._Token, guid, layout);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static ResourcesGroup getResourcesAppVersion(ApplicationVersion entityVersion, String id)
			throws TokenException, IOException, SoapException {
		// The ApplicationVersion and id are forwarded unchanged to both attempts.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getResourcesAppVersion(Global._Token, entityVersion, id);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResourcesAppVersion(Global._Token, entityVersion, id);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static ResourcesGroup getResourcesClient(String guid)
			throws TokenException, IOException, SoapException {
		// Fetches client-level resources by guid.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getResourcesClient(Global._Token, guid);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResourcesClient(Global._Token, guid);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static ResourcesGroup getResourcesAMPlus(String guid)
			throws TokenException, IOException, SoapException {
		// Same pattern as getResourcesClient, calling getResourcesAMPlus on the manager.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getResourcesAMPlus(Global._Token, guid);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResourcesAMPlus(Global._Token, guid);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}

	public static LanguageResourcesGroup getResourcesLanguage(
			String guid)
			throws TokenException, IOException, SoapException {
		// Returns a LanguageResourcesGroup instead of a ResourcesGroup. The retry rule is
		// otherwise the same.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getResourcesLanguage(Global._Token, guid);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getResourcesLanguage(Global._Token, guid);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static ArrayList<Vehicle> getVehiclesClient(boolean includeShared)
			throws TokenException, IOException, SoapException {
		// includeShared is forwarded as given on both attempts.
		checkServices();
        WebServiceManager _WSManager = Global.getWebServiceManager();
        try {
        	return _WSManager.getVehiclesClient(Global._Token, includeShared);
        }
        catch (SoapException e) {
        	if (isTokenException(e)) {
        		renewToken();
        		return _WSManager.getVehiclesClient(Global._Token, includeShared);    		
        	}
        	throw e;        	
        }
        catch (IOException e) {
        	throw e;
        }
	}
	
	public static ArrayList<VehicleState> getVehicleStatesClient() throws TokenException, IOException, SoapException {
		// Needs no argument besides the token. The list comes back as built by the manager.
		checkServices();
        WebServiceManager _WSManager = Global.getWebServiceManager();
        try {
        	return _WSManager.getVehicleStatesClient(Global._Token);
        }
        catch (SoapException e) {
        	if (isTokenException(e)) {
        		renewToken();
        		return _WSManager.getVehicleStatesClient(Global._Token);    		
        	}
        	throw e;        	
        }
        catch (IOException e) {
        	throw e;
        }
	}
	
	public static ArrayList<VehicleAlarm> getAlarmsByVehicle(long vehicleId)
			throws TokenException, IOException, SoapException {
		// Looks up alarms for one vehicle id. The id is resent unchanged on retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getAlarmsByVehicle(Global._Token, vehicleId);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getAlarmsByVehicle(Global._Token, vehicleId);
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
	}
	
	public static void fireAlarms(AlarmLogList alarmLog) throws SoapException,
			IOException, TokenException {
		// No result is returned. The explicit return after the retry stops a successful second
		// attempt from rethrowing the first fault.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			_WSManager.fireAlarms(Global._Token, alarmLog);
		}
		catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				_WSManager.fireAlarms(Global._Token, alarmLog);
				return;
			}
			throw e;
		}
		catch (IOException e) {
			throw e;
		}	
	}
	public static DeviceSGF.RegisterDeviceResult registerSGFDevice(DeviceSGF deviceSGF) throws SoapException, IOException, TokenException
	{
		checkServices();
		DeviceSGF.RegisterDeviceResult deviceResult = DeviceSGF.RegisterDeviceResult.None1;
		WebServiceManager _WSManager = Global.getWebServiceManager();		
		try {
				// The result comes straight from the manager on either attempt.
				return _WSManager.registerSGFDevice(Global._Token, deviceSGF);				
			} catch (SoapException e) {
				if (isTokenException(e)) {
					renewToken();
					return _WSManager.registerSGFDevice(Global._Token, deviceSGF);
				}
				throw e;				
			} catch (IOException e) {
				throw e;
			}	
	}
	
	public static int setTrackingConfig(String deviceId, DevConfig devConfig)
			throws SoapException, IOException, TokenException {
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			// The int result is the service's own value and is returned unchanged.
			return _WSManager.setTrackingConfig(Global._Token, deviceId, devConfig);
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.setTrackingConfig(Global._Token, deviceId, devConfig);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public CompatibilityResponse checkCompatibility(
			String product, 
			String idApp, 
			String idDevice, 
			long idLanguage, 
			String appVersion
			) throws SoapException, IOException {
		// Unlike its neighbours, this sends no token and has no renewal or retry, so every SOAP or
		// I/O failure reaches the caller directly. checkServices still runs with login enabled
		// first.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		return _WSManager.checkCompatibility(product, idApp, idDevice, idLanguage, appVersion);
	}
	/**
	 * Metodo de obtención de los elementos para sincronizar (layouts sin template, entities y resources)
	 * @param entities
	 * @param resources
	 * @throws SoapException
	 * @throws IOException
	 * @throws TokenException
	 */
	@Deprecated
	public static void getElementsToSynchronize(
			EntitiesInspectorList entities,
			ResourcesInspectorList resources
			) throws SoapException, IOException, TokenException {		
		// Fills the passed entity and resource lists through the manager. A token fault leads to
		// one more call with the same list objects.
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			
			_WSManager.getElementsToSynchronize(Global._Token, entities, resources);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				_WSManager.getElementsToSynchronize(Global._Token, entities, resources);
				return;
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
	}
	
	/**
	 * Mëtodo de obtención de los elementos para sincronizar (layouts con templates, entities y resources)
	 * @param layoutConfig
	 * @param entities
	 * @param resources
	 * @throws SoapException
	 * @throws IOException
	 * @throws TokenException
	 */
	public static void getElementsToSynchronizeWithDetail(			
			ResourcesLayoutConfig layoutConfig,
			EntitiesInspectorList entities,
			ResourcesInspectorList resources			
			) throws SoapException, IOException, TokenException {
				
		// Also passes a ResourcesLayoutConfig. The three objects are the same references on both
		// attempts.
		checkServices();
	
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			
			_WSManager.getElementsToSynchronizeWithDetail(Global._Token, layoutConfig, entities, resources);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				_WSManager.getElementsToSynchronizeWithDetail(Global._Token, layoutConfig, entities, resources);
				return;
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
		
	}
	
	public static String getUpdateFile(EntityUpdateInspector[] entitiesUpdate,
			ResourcesInspectorGroup resUpdate, int curUpdVersion, int withDetail)
			throws SoapException, IOException, TokenException {
		// withDetail is an int here, unlike the boolean in getUpdateFileByApp. All arguments are
		// forwarded unchanged.
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUpdateFile(Global._Token, entitiesUpdate, 
					resUpdate, curUpdVersion, withDetail);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUpdateFile(Global._Token, entitiesUpdate, 
						resUpdate, curUpdVersion, withDetail);
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
	}
	
	public static String getUpdateFileByApp(ApplicationsInspector appInspector,
			ResourcesInspectorGroup resUpdate, int idLayout, int type, boolean withDetail, int platform, 
			int curUpdVersion, boolean compressed) throws SoapException, IOException, TokenException {
		// The nine arguments after the token are forwarded in this order on both attempts. The
		// returned string is the manager's result.
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUpdateFileByApp(Global._Token, appInspector,
					resUpdate, idLayout, type, withDetail, platform, curUpdVersion, compressed);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUpdateFileByApp(Global._Token, appInspector,
						resUpdate, idLayout, type, withDetail, platform, curUpdVersion, compressed);
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
	}
	
	public static GetUpdateFileUrlResponse getUpdateFileUrl(
			String urlCode) throws SoapException, IOException, TokenException {
		
		// Resolves an urlCode to a GetUpdateFileUrlResponse, with the usual single retry.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {			
			return _WSManager.getUpdateFileUrl(Global._Token, urlCode);
					
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUpdateFileUrl(Global._Token, urlCode);
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
	}
	
	public static String getUpdateFileKeyByApp(ApplicationsInspector appInspector,
			ResourcesInspectorGroup resUpdate, int idLayout, int type, boolean withDetail, int platform, 
			int curUpdVersion, boolean compressed) throws SoapException, IOException, TokenException {
		// Takes the same arguments as getUpdateFileByApp but calls getUpdateFileKeyByApp on the
		// manager.
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUpdateFileKeyByApp(Global._Token, appInspector,
					resUpdate, idLayout, type, withDetail, platform, curUpdVersion, compressed);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUpdateFileKeyByApp(Global._Token, appInspector,
						resUpdate, idLayout, type, withDetail, platform, curUpdVersion, compressed);
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}	
	}

	public static Attachment getAttachmentByID(long attachID) throws Exception {
		// These REST-based calls catch RestException instead of SoapException. Only a
		// RestException goes through isTokenException; anything else not caught below passes
		// through untouched, as permitted by the throws Exception clause.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getAttachmentByID(Global._Token, attachID);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getAttachmentByID(Global._Token, attachID);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<Attachment> getAttachmentByOwnerID(long ownerID) throws Exception {
		// Returns every attachment for an owner id, with the same REST retry rule as
		// getAttachmentByID.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getAttachmentByOwnerID(Global._Token, ownerID);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getAttachmentByOwnerID(Global._Token, ownerID);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<TemplateMobileContract> getTemplateAllMobile(int active, long attachID) throws Exception {
		// The active flag and id are forwarded unchanged to both attempts.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getTemplateAllMobile(Global._Token, active, attachID);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getTemplateAllMobile(Global._Token, active, attachID);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(long attachID) throws Exception {
		// Reads the task list for one template id through the REST path.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getTemplateListTaskByIdTemplate(Global._Token, attachID);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getTemplateListTaskByIdTemplate(Global._Token, attachID);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static TemplateGroupElementContract getGroupElementTemplate(long idTemplate, long idTemplateElementArea) throws Exception {
		// Takes two ids, a template id and a template element area id, both resent on retry.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getGroupElementTemplate(Global._Token, idTemplate, idTemplateElementArea);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getGroupElementTemplate(Global._Token, idTemplate, idTemplateElementArea);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static ArrayList<TaskMobileContract> getTemplateTaskAllMobile(int active, long attachID) throws Exception {
		// Same arguments as getTemplateAllMobile but returns task contracts.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getTemplateTaskAllMobile(Global._Token, active, attachID);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getTemplateTaskAllMobile(Global._Token, active, attachID);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static long createJobMobile(NewJobMobileContract jobContract) throws Exception {
		// A create call. On a token fault the same contract is sent a second time with the renewed
		// token, and the id from the successful attempt is returned.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.createJobMobile(Global._Token, jobContract);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.createJobMobile(Global._Token, jobContract);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static String getSystemUtcDate()
			throws SoapException, IOException, TokenException {
		// Returns the server's UTC date as a string, using the SOAP retry path.
		checkServices();
		
		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getSystemUtcDate(Global._Token);
			
		} catch (SoapException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getSystemUtcDate(Global._Token);
			}
			throw e;
			
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * obtención de ClientDataResponse
	 * */
	public static ClientDataResponse[] getClientsByCode(String text) throws Exception {
		// checkServices(false) may still refresh the service list, but it never logs in. No token
		// is sent, so there is nothing to renew or retry.
		checkServices(false);

		WebServiceManager _WSManager = Global.getWebServiceManager();
		return _WSManager.getClientsByCode(text);
	}

	public static ClientConfigResponse getConfigByClient(String clientCode) throws Exception {
		// Like getClientsByCode, this works before any login and sends no token.
		checkServices(false);

		WebServiceManager _WSManager = Global.getWebServiceManager();
		return _WSManager.getConfigByClient(clientCode);
	}

	/**
	 * retrieveUserConfiguration calls the service directly, without retry, while a token is being renewed.
	 */
	public static UserConfigResponse getUserConfig() throws Exception {
		// Uses the REST retry path with the current token.
		checkServices();

		WebServiceManager _WSManager = Global.getWebServiceManager();
		try {
			return _WSManager.getUserConfig(Global._Token);

		} catch (RestException e) {
			if (isTokenException(e)) {
				renewToken();
				return _WSManager.getUserConfig(Global._Token);
			}
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public static void resetPassword(ResetPasswordRequest request) throws Exception {
		// Runs without a token or login, which lets a password reset work before the user is
		// signed in.
		checkServices(false);

		WebServiceManager _WSManager = Global.getWebServiceManager();
		_WSManager.resetPassword(request);
	}

	public static void renewPassword(String code, String tokenType, RenewPasswordRequest request) throws Exception {
		// The code and tokenType are forwarded with the request. No token or retry is involved.
		checkServices(false);

		WebServiceManager _WSManager = Global.getWebServiceManager();
		_WSManager.renewPassword(code, tokenType, request);
	}

	/**
	 * Carga de un archivo de forma masiva
	 * @param uploadType
	 * @param file
	 * @throws Exception
	 */
	public static UploadDataResponse upload(String uploadType, File file) throws Exception {

		// The retry sends the same File again, so the whole upload repeats once after a token
		// renewal.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
	try {
		return _WSManager.upload(Global._Token, uploadType, file);

	} catch (RestException e) {
		if (isTokenException(e)) {
			renewToken();
			return _WSManager.upload(Global._Token, uploadType, file);
		}
		throw e;

	} catch (IOException e) {
		throw e;
	}
	}

	/**
	 * obtención del estado de la carga masiva
	 * @param uploadId
	 * @return
	 * @throws Exception
	 */
	public static UploadStatusResponse getStatus(String uploadId) throws Exception {
		// Polls an upload by id, with the same REST retry rule.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
	try {
		return _WSManager.getStatus(Global._Token, uploadId);

	} catch (RestException e) {
		if (isTokenException(e)) {
			renewToken();
			return _WSManager.getStatus(Global._Token, uploadId);
		}
		throw e;

	} catch (IOException e) {
		throw e;
	}
	}

	/**
	 * Obtienes los resultados de la carga masiva
	 * @param uploadId
	 * @return
	 * @throws Exception
	 */
	public static EntityDataResponse getResult(String uploadId) throws Exception {
		// Fetches the result of an upload by id.
		checkServices();
		WebServiceManager _WSManager = Global.getWebServiceManager();
	try {
		return _WSManager.getResult(Global._Token, uploadId);

	} catch (RestException e) {
		if (isTokenException(e)) {
			renewToken();
			return _WSManager.getResult(Global._Token, uploadId);
		}
		throw e;

	} catch (IOException e) {
		throw e;
	}
	}

	/**
	 * The result is the exception's message whatever its class. Each class test assigns that same
	 * getMessage() value.
	 */
	public static String checkException(Exception e) {
		
		String message = e.getMessage();

		if(e.getClass() == TokenException.class)
			message = e.getMessage();

		if(IOException.class.isAssignableFrom(e.getClass()))
			message = e.getMessage();

		if(e.getClass() == SoapException.class)
			message = e.getMessage();

		return message;
	}

	/**
	 * Restores Global._Token or throws TokenException after notifying the listener. With SSO the
	 * SSO instance renews. Otherwise a full login with Global._Credentials runs, followed by
	 * loading the user configuration. It is static synchronized, so it excludes checkServices and
	 * other renewals. It does not compare the token with the one that failed, so two threads that
	 * hit a fault each renew in turn.
	 */
	public static synchronized void renewToken()
			throws TokenException, IOException, SoapException {
		if (SSOConfiguration.INSTANCE.isSsoSupported(Global._Context)) {
			// A null token from SSO renewal ends the session: the listener is told and
			// TokenException is thrown.
			Global._Token = SSOConfiguration.INSTANCE.getSsoInstance().renewToken();
			if (Global._Token == null) {
				if(mTokenListener != null)
					mTokenListener.onTokenExpired();
				throw new TokenException("Sesión expirada");
			}
		} else {
			if (Global._Credentials != null) {
				try {
					// doLogin may itself refresh the service list and returns null for a rejected
					// login or an unusable list. Both cases lead to the invalid-credentials path
					// below.
					Global._Token = doLogin(Global._Credentials);
					if ( Global._Token == null){
						if(mTokenListener != null)
							mTokenListener.onTokenExpired();
						throw new TokenException("Credenciales no válidas");
					}
					else {
						// The user configuration is loaded only after a successful credential
						// login, not after SSO renewal.
						AMPLogManager.info("Token - Renovacion de token");
						retrieveUserConfiguration();
					}
				} catch (SoapException e) {
					// Only the IncorrectCredentials and PasswordExpired codes become a
					// TokenException with listener notification. Any other SOAP fault is rethrown
					// as is.
					int errorCode = SoapExceptionHelper.getError(e).getCode();
					if (errorCode == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value ||
							errorCode == SoapExceptionHelper.ServiceErrorCode.PasswordExpired.value) {
						if(mTokenListener != null)
							mTokenListener.onTokenExpired();
						throw new TokenException("Credenciales no válidas");
					}
					throw e;
				} catch (IOException e) {
					throw e;
				}
			} else {
				// With neither SSO nor stored credentials there is nothing to renew with, so the
				// session is reported expired.
				if(mTokenListener != null)
					mTokenListener.onTokenExpired();
				throw new TokenException("Credenciales no válidas");
			}
		}
	}

	/**
	 * A RestException counts when its HTTP code is 401, or when its error body carries
	 * TokenExpired, TokenError or TokenNotIndicated. Any other exception, in practice a
	 * SoapException, counts when its message contains the lowercase substring "token". The
	 * substring check is case-sensitive.
	 */
	private static boolean isTokenException(Exception e) {
		if (e instanceof RestException) {
			RestException ex = (RestException) e;
			// HTTP 401 wins before the error body is inspected.
			if (ex.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
				return true;

			// With no error body and a non-401 code, the result is false.
			RestServiceError error = ex.getErrorResponse();
			if (error != null) {
				return (error.getCode() == RestServiceError.RestServiceErrorCode.TokenExpired.value
						|| error.getCode() == RestServiceError.RestServiceErrorCode.TokenError.value
						|| error.getCode() == RestServiceError.RestServiceErrorCode.TokenNotIndicated.value);
			}
		}
		else if (e.getMessage().contains("token"))
			return true;
		return false;
	}
	
	/**
	 * Runs the refresh with login enabled. This is the form used by calls that send Global._Token.
	 */
	private static synchronized void checkServices() throws SoapException, IOException
	{
		checkServices(true);
	}

	/**
	 * Acts only when Global._Services holds exactly one entry. Null, empty or longer lists leave
	 * everything as is. It shares the class monitor with renewToken, and it is re-entered through
	 * registerDevice, which Java's reentrant locking allows.
	 */
	private static synchronized void checkServices(boolean doLogin) throws SoapException, IOException
	{
		// Control para asegurarse de obtener el número de Services obtenido de
		// la aplicación mediante el DataProvider.
		if (Global._Services != null && Global._Services.size() > 0)
		{
			// En el caso de que solo se haya obtenido un valor de Service,
			// entonces se hace la llamada getServices al Manager.
			if (Global._Services.size() == 1)
			{
				// Once this refresh gives a longer list, later calls skip the whole block.
				Global.changeServices(getServices());
				if (doLogin) {
					// With doLogin set, SSO setups renew the SSO token and register the device.
					// Other setups assign doLogin(Global._Credentials), which can store null in
					// Global._Token.
					if (SSOConfiguration.INSTANCE.isSsoSupported(Global._Context)) {
						Global._Token = SSOConfiguration.INSTANCE.getSsoInstance().renewToken();
						try {
							// The registration runs through the public registerDevice, so it
							// re-enters checkServices and may itself renew the token.
							registerDevice(Global.APP_CODE, "", Global._DeviceId,
									LanguageManager.getId(), Build.MODEL,
									2, String.valueOf(2),
									Build.VERSION.RELEASE + "/" + Global.getApplicationVersionName(Global._Context));
						} catch (TokenException e) {
							// A TokenException during registration is reported to the listener and
							// swallowed. SOAP and I/O failures still propagate to the caller.
							if(mTokenListener != null)
								mTokenListener.onTokenExpired();
						}
					} else
						Global._Token = doLogin(Global._Credentials);
				}
			}
		}
	}

	private static void retrieveUserConfiguration() {
		// Global.BACKOFFICE_VERSION is set by getServices. The comparison is delegated to
		// Global.isNewerVersionOrEqual.
		if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.21")) {
			try {
				UserConfigResponse config = Global.getWebServiceManager().getUserConfig(Global._Token);
				Global.saveUserConfiguration(Global._Context, config);
			} catch (Exception e) {
				// Errors end here, so the renewed token stays in place even when the configuration
				// could not be saved.
				AMPLogManager.error("retrieveUserConfiguration - " + e);
			}
		}
	}

	/*********************
	 ** public Interfaces
	 *********************/	
	
	public interface TokenListener {
		/**
		 * Called when renewal cannot restore a session, just before renewToken throws
		 * TokenException. It is also called when device registration inside checkServices fails
		 * with TokenException.
		 */
		void onTokenExpired();
	}

}
