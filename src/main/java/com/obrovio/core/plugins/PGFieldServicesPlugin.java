/*
 * Bridges a Cordova web page to field-service data (templates, tasks, elements, attachments) and
 * to job creation. execute maps each action name to a pair of methods. The first method queues
 * work on Cordova's thread pool and parses the first argument into a request object. The second
 * method optionally downloads fresh rows from the server into the local database, reads the rows
 * back through DatabaseManager, converts them to response objects and returns JSON through the
 * callback. Every failure is reported through the same callback with a numeric error code.
 */
package com.obrovio.core.plugins;

import android.util.Log;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FieldServicesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.rest.RestException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGFieldServicesPlugin extends BasePlugin {
	/**
	 * Plugin-specific error codes, sent alongside the CommonError codes: 100 is used for
	 * IOException failures and 101 for RestException failures (see sendException).
	 */
	enum FieldServicesError {
		ConnectionError(100),
		ServerError(101);
		
		/**
		 * Numeric code handed to sendErrorResponse, e.g. ServerError.value is 101.
		 */
		private int value;
		FieldServicesError(int value){
			this.value = value;
		}
	}
	 @Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext cbc) throws JSONException {
		
		// Kept in the field inherited from BasePlugin; the workers below never read that field and
		// use the cbc passed to them instead.
		this.callbackContext = cbc;
		
		Log.d("Plugin", action);
		try {

			// Each recognised action only schedules background work and returns true at once; the
			// page gets its answer later through cbc. A name that matches no branch falls through
			// to return false, which Cordova treats as an unhandled action.
			if (action.equals("GetTemplateList")) {			
				getTemplates(action,args, cbc);
				return true;
			}
			else if (action.equals("GetTaskList")) {			
				getTasks(action,args, cbc);
				return true;
			}
			
			else if (action.equals("GetElementList")) {			
				getElements(action,args, cbc);
				return true;
			}
			else if (action.equals("GetAttachmentList")) {			
				getAttachments(action,args, cbc);
				return true;
			}
			
			else if (action.equals("GetAttachment")) {			
				getAttachment(action,args, cbc);
				return true;
			}
			
			else if (action.equals("CreateJob")) {			
				createJob(action,args, cbc);
				return true;
			}
		} catch (Exception e) {
			error(cbc, action, e);
		}
		return false;
	}
	
	private void getTemplates(final String action, final JSONArray args, final CallbackContext cbc){
		
		// Downloads and database reads block, so they run on Cordova's pool rather than on the
		// thread that called execute.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
			
				// Only the first argument is used; it must hold the request as JSON. An empty
				// argument array is answered with the MissingParameters error instead of a parse
				// attempt.
				if (args.length() > 0) {
					try {
						// A parse failure, or any exception from the worker below, goes to error()
						// with the action name.
						final TemplateListRequest request = JsonHelper.fromJson(args.optString(0), TemplateListRequest.class);
						getTemplates(cbc, request);
					} catch (Exception e) {							
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	private void getTemplates(CallbackContext cbc, TemplateListRequest request) throws JSONException{
		DatabaseManager databaseManager = Global.getDatabaseManager();
		// With the download flag set, server data is fetched and stored locally before the read.
		// If that fails, the error is sent and the method returns, so the page never receives both
		// an error and a list.
		if (request.isDownload()) {
			try {
				FieldServicesManager.downloadAndInsertTemplates(
						request.getCorrective(), 
						request.getElementId());
			} catch (Exception e) {
				sendException(cbc, e);
				return;
			}
		}
		
		// The local read happens whether or not a download ran, so a request with download false
		// receives whatever rows are already cached.
		ArrayList<TemplateMobileContract> list = databaseManager.getTemplates(
				request.getElementId(), 
				request.getCorrective());
		
		// Stays null when the database returns no list, and that null is what gets serialised.
		TemplateResponse[] array = null;
		if (list != null) {
			// The list is copied into an array because the convert overloads work on arrays;
			// element order is kept.
			TemplateMobileContract[] coreArray =  new TemplateMobileContract[list.size()];
			list.toArray(coreArray);
			array = convert(coreArray);
		}
		
		cbc.success(getJsonArray(array));
	}
	
	private void getTasks(final String action, final JSONArray args, final CallbackContext cbc){
		
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
			
				if (args.length() > 0) {
					try {
						final TaskListRequest request = JsonHelper.fromJson(args.optString(0), TaskListRequest.class);
						getTasks(cbc, request);
					} catch (Exception e) {							
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	private void getTasks(CallbackContext cbc, TaskListRequest request) throws JSONException{
		DatabaseManager databaseManager = Global.getDatabaseManager();
		// Same download-then-read flow as for templates, keyed here by corrective and template id.
		if (request.isDownload()) {
			try {
				FieldServicesManager.downloadAndInsertTasks(
						request.getCorrective(), 
						request.getTemplateId());
			} catch (Exception e) {
				sendException(cbc, e);
				return;
			}
		}
		
		ArrayList<TaskMobileContract> list = databaseManager.getTasks(
				request.getTemplateId(), 
				request.getCorrective());
		
		TaskResponse[] array = null;
		if (list != null) {
			TaskMobileContract[] coreArray =  new TaskMobileContract[list.size()];
			list.toArray(coreArray);
			array = convert(coreArray);
		}
		
		cbc.success(getJsonArray(array));
	}
	
	private void getElements(final String action, final JSONArray args, final CallbackContext cbc){
		
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
			
				if (args.length() > 0) {
					try {
						final ElementListRequest request = JsonHelper.fromJson(args.optString(0), ElementListRequest.class);
						getElements(cbc, request);
					} catch (Exception e) {							
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	private void getElements(CallbackContext cbc, ElementListRequest request) throws JSONException{
		DatabaseManager databaseManager = Global.getDatabaseManager();
		// Same flow, keyed by group id and template id; both values go unchanged to the download
		// and to the query.
		if (request.isDownload()) {
			try {
				FieldServicesManager.downloadAndInsertElements(
						request.getGroupId(), 
						request.getTemplateId());
			} catch (Exception e) {
				sendException(cbc, e);
				return;
			}
		}
		
		ArrayList<ElementContract> list = databaseManager.getElements(
				request.getGroupId(), 
				request.getTemplateId());
		
		ElementResponse[] array = null;
		if (list != null) {
			ElementContract[] coreArray =  new ElementContract[list.size()];
			list.toArray(coreArray);
			array = convert(coreArray);
		}
		
		cbc.success(getJsonArray(array));
	}
	
	private void getAttachments(final String action, final JSONArray args, final CallbackContext cbc){
		
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
			
				if (args.length() > 0) {
					try {
						final AttachmentListRequest request = JsonHelper.fromJson(args.optString(0), AttachmentListRequest.class);
						getAttachments(cbc, request);
					} catch (Exception e) {							
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	private void getAttachments(CallbackContext cbc, AttachmentListRequest request) throws JSONException{
		// Attachments are downloaded and queried by owner id only.
		if (request.isDownload()) {
			try {
				FieldServicesManager.downloadAndInsertAttachments(
						request.getOwnerId());
			} catch (Exception e) {
				sendException(cbc, e);
				return;
			}
		}
		
		ArrayList<Attachment> list = Global.getDatabaseManager().getAttachmentsByOwnerId(
				request.getOwnerId());
		
		AttachmentResponse[] array = null;
		if (list != null) {
			Attachment[] coreArray =  new Attachment[list.size()];
			list.toArray(coreArray);
			array = convert(coreArray);
		}
		
		cbc.success(getJsonArray(array));
	}
	
	private void getAttachment(final String action, final JSONArray args, final CallbackContext cbc){
		
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
			
				if (args.length() > 0) {
					try {
						final AttachmentRequest request = JsonHelper.fromJson(args.optString(0), AttachmentRequest.class);
						getAttachment(cbc, request);
					} catch (Exception e) {							
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	/**
	 * Downloads a single attachment by id and ownerId, then returns its stored row. If no row is
	 * found, convert yields null and the page receives null.
	 */
	private void getAttachment(CallbackContext cbc, AttachmentRequest request) throws JSONException{
		DatabaseManager dm = Global.getDatabaseManager();
		if (request.isDownload()) {
			try {
				// The download needs both the attachment id and its owner id, but the read that
				// follows looks the row up by id alone.
				FieldServicesManager.downloadAndInsertAttachment(
						request.getId(),
						request.getOwnerId());
			} catch (Exception e) {
				sendException(cbc, e);
				return;
			}
		}
				
		AttachmentResponse response = convert(dm.getAttachmentById(request.getId()));
		if (response == null)
			sendNullResult(cbc);
		else
			cbc.success(getJsonObject(response));
	}
	
	private void createJob(final String action, final JSONArray args, final CallbackContext cbc) {

		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {

				if (args.length() > 0) {
					try {
						// Unlike the other wrappers this uses getString, which throws
						// JSONException when index 0 cannot be read as a string; that exception is
						// caught below and reported through error().
						final CreateJobRequest request = JsonHelper.fromJson(
								args.getString(0), CreateJobRequest.class);
						createJob(cbc, request);
					} catch (Exception e) {
						error(cbc, action, e);
					}
				} else {
					sendMissingParametersError(cbc);
				}
			}
		});
	}
	
	private void createJob(CallbackContext cbc, CreateJobRequest request) throws JSONException{
		// Arguments follow NewJobMobileContract's parameter order, where taskId comes before
		// templateId; CreateJobRequest's own constructor takes templateId first, so the two orders
		// must not be mixed up when editing.
		NewJobMobileContract newJob = new NewJobMobileContract(
				request.getDateStartJob(), 
				request.getDescriptionTask(), 
				request.getDescriptionExtended(), 
				request.getTaskId(), 
				request.getTemplateId(), 
				request.getElementId(), 
				request.getResponsible(), 
				request.getRefIdJob());
		
		// The initial 0 only satisfies definite assignment; on failure the method returns before
		// the value is used.
		long idElement = 0;
		
		try {
			// The long returned by createJobMobile becomes the result field of the response, e.g.
			// a return of 42 is sent back as result 42.
			idElement = ServiceManager.createJobMobile(newJob);
		} catch (Exception e) {
			sendException(cbc, e);
			return;
		}
		
		cbc.success(getJsonObject(new CreateJobResponse(
				idElement)));
	}
	
	/**
	 * Base for the list and attachment requests: the download flag decides whether the server is
	 * contacted before the local database is read.
	 */
	@SuppressWarnings("unused")
	class DownloadRequest {
		boolean download;
		
		public DownloadRequest(boolean download){
			this.download = download;
		}

		public boolean isDownload() {
			return download;
		}

		public void setDownload(boolean download) {
			this.download = download;
		}
	}
	
	@SuppressWarnings("unused")
	class TemplateListRequest extends DownloadRequest{
		/**
		 * Passed unchanged to both the download call and the database query; the plugin gives it
		 * no meaning of its own.
		 */
		int corrective;
		long elementId;
		
		public TemplateListRequest(boolean download, int corrective, long elementId){
			super(download);
			this.corrective = corrective;
			this.elementId = elementId;
		}

		public int getCorrective() {
			return corrective;
		}

		public void setCorrective(int corrective) {
			this.corrective = corrective;
		}

		public long getElementId() {
			return elementId;
		}

		public void setElementId(long elementId) {
			this.elementId = elementId;
		}

	}
	
	@SuppressWarnings("unused")
	class TaskListRequest extends DownloadRequest{
		int corrective;
		long templateId;
		
		public TaskListRequest(boolean download, int corrective, long templateId){
			super(download);
			this.corrective = corrective;
			this.templateId = templateId;
		}

		public int getCorrective() {
			return corrective;
		}

		public void setCorrective(int corrective) {
			this.corrective = corrective;
		}

		public long getTemplateId() {
			return templateId;
		}


		public void setTemplateId(long templateId) {
			this.templateId = templateId;
		}

	}
	
	@SuppressWarnings("unused")
	class ElementListRequest extends DownloadRequest{
		long groupId;
		long templateId;
		
		public ElementListRequest(boolean download, long groupId, long templateId){
			super(download);
			this.groupId = groupId;
			this.templateId = templateId;
		}

		public long getGroupId() {
			return groupId;
		}

		public void setGroupId(long groupId) {
			this.groupId = groupId;
		}

		public long getTemplateId() {
			return templateId;
		}

		public void setTemplateId(long templateId) {
			this.templateId = templateId;
		}

	}
	
	@SuppressWarnings("unused")
	class AttachmentListRequest extends DownloadRequest{
		/**
		 * Stays 0 when the one-argument constructor is used.
		 */
		long ownerId;
				
		public AttachmentListRequest(boolean download){
			super(download);
		}
		
		public AttachmentListRequest(boolean download, long ownerId){
			super(download);
			this.ownerId = ownerId;
		}

		public long getOwnerId() {
			return ownerId;
		}

		public void setOwnerId(long ownerId) {
			this.ownerId = ownerId;
		}
	}
	
	@SuppressWarnings("unused")
	class AttachmentRequest extends AttachmentListRequest{
		long id;
		
		public AttachmentRequest(boolean download){
			super(download);
		}
		
		public AttachmentRequest(boolean download, long id){
			super(download);
			this.id = id;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}
	
	@SuppressWarnings("unused")
	class CreateJobRequest {
		/**
		 * Kept as a string and handed unparsed to NewJobMobileContract, so its format is whatever
		 * that contract and the server accept.
		 */
		String dateStartJob;
		String descriptionTask;
		String descriptionExtended;
		long templateId;
		long taskId;
		long elementId;
		/**
		 * Unlike the id fields, which are long, this is an int; it is copied as-is into the new
		 * job.
		 */
		int responsible;
		long refIdJob;
		
		public CreateJobRequest(
				String dateStartJob,
				String descriptionTask,
				String descriptionExtended,
				long templateId,
				long taskId,
				long elementId,
				int responsible,
				long refIdJob) {
			this.dateStartJob = dateStartJob;
			this.descriptionTask = descriptionTask;
			this.descriptionExtended = descriptionExtended;
			this.templateId = templateId;
			this.taskId = taskId;
			this.elementId = elementId;
			this.responsible = responsible;
			this.refIdJob = refIdJob;
		}

		public String getDateStartJob() {
			return dateStartJob;
		}

		public void setDateStartJob(String dateStartJob) {
			this.dateStartJob = dateStartJob;
		}

		public String getDescriptionTask() {
			return descriptionTask;
		}

		public void setDescriptionTask(String descriptionTask) {
			this.descriptionTask = descriptionTask;
		}

		public String getDescriptionExtended() {
			return descriptionExtended;
		}

		public void setDescriptionExtended(String descriptionExtended) {
			this.descriptionExtended = descriptionExtended;
		}

		public long getTemplateId() {
			return templateId;
		}

		public void setTemplateId(long templateId) {
			this.templateId = templateId;
		}

		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}

		public long getElementId() {
			return elementId;
		}

		public void setElementId(long elementId) {
			this.elementId = elementId;
		}

		public int getResponsible() {
			return responsible;
		}

		public void setResponsible(int responsible) {
			this.responsible = responsible;
		}

		public long getRefIdJob() {
			return refIdJob;
		}

		public void setRefIdJob(long refIdJob) {
			this.refIdJob = refIdJob;
		}
	}
	
	/**
	 * Id and name pair returned for each template; TaskResponse and ElementResponse below have the
	 * same shape.
	 */
	@SuppressWarnings("unused")
	class TemplateResponse {
		long id;
		String name;

		public TemplateResponse(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
	@SuppressWarnings("unused")
	class TaskResponse {
		long id;
		String name;

		public TaskResponse(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
	@SuppressWarnings("unused")
	class ElementResponse {
		long id;
		String name;

		public ElementResponse(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
	@SuppressWarnings("unused")
	class AttachmentResponse {
		long id;
		String mime;
		String name;
		String path;
		
		public AttachmentResponse(long id, String mime, String name, String path){
			this.id = id;
			this.mime = mime;
			this.name = name;
			this.path = path;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getMime() {
			return mime;
		}

		public void setMime(String mime) {
			this.mime = mime;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}
	
	@SuppressWarnings("unused")
	class CreateJobResponse {
		/**
		 * Holds the value returned by ServiceManager.createJobMobile.
		 */
		long result;

		public CreateJobResponse(long result) {
			this.result = result;
		}

		public long getResult() {
			return result;
		}

		public void setResult(long result) {
			this.result = result;
		}
	}
	
	// ****************************************************************************
	// TRANSFORMACIONES
	// ****************************************************************************

	private TemplateResponse convert(TemplateMobileContract core) {
		// A null contract maps to null rather than to an empty response, so the array converters
		// keep null entries in their original positions.
		if (core != null)
			return new TemplateResponse(core.getId(),
					core.getName());

		return null;
	}
	
	private TaskResponse convert(TaskMobileContract core) {
		if (core != null)
			return new TaskResponse(core.getId(),
					core.getName());

		return null;
	}
	
	private ElementResponse convert(ElementContract core) {
		if (core != null)
			return new ElementResponse(core.getId(),
					core.getName());

		return null;
	}
	
	private AttachmentResponse convert(Attachment core) {
		if (core != null)
			return new AttachmentResponse(core.getId(),
					core.getMime(),
					core.getName(),
					core.getPath());

		return null;
	}

	/**
	 * Builds an array of the same length, mapping index i to index i; e.g. three contracts yield
	 * three responses, a null entry stays null, and a null input array yields null.
	 */
	private TemplateResponse[] convert(TemplateMobileContract[] coreArray) {
		if (coreArray != null) {
			TemplateResponse[] array = new TemplateResponse[coreArray.length];
			for (int i = 0; i < coreArray.length; i++)
				array[i] = convert(coreArray[i]);
			
			return array;
		}

		return null;
	}
	
	private TaskResponse[] convert(TaskMobileContract[] coreArray) {
		if (coreArray != null) {
			TaskResponse[] array = new TaskResponse[coreArray.length];
			for (int i = 0; i < coreArray.length; i++)
				array[i] = convert(coreArray[i]);
			
			return array;
		}

		return null;
	}

	private ElementResponse[] convert(ElementContract[] coreArray) {
		if (coreArray != null) {
			ElementResponse[] array = new ElementResponse[coreArray.length];
			for (int i = 0; i < coreArray.length; i++)
				array[i] = convert(coreArray[i]);
			
			return array;
		}

		return null;
	}
	
	private AttachmentResponse[] convert(Attachment[] coreArray) {
		if (coreArray != null) {
			AttachmentResponse[] array = new AttachmentResponse[coreArray.length];
			for (int i = 0; i < coreArray.length; i++)
				array[i] = convert(coreArray[i]);
			
			return array;
		}

		return null;
	}

	// ****************************************************************************
	// EXCEPCIONES
	// ****************************************************************************

	private void sendMissingParametersError(CallbackContext cbc) {
		// Uses the shared MissingParameters code from CommonError, with its message looked up in
		// the current language.
		this.sendErrorResponse(cbc,
				CommonError.MissingParameters.value,
				LanguageManager.getText("MissingParameters"));
	}

	private void sendException(CallbackContext cbc, Exception ex) {
		// Exceptions are mapped to codes by type. A RestException gives 101 with a translated
		// server message, an IOException gives 100 with the raw exception message, and anything
		// else gives the generic code with the raw exception message.
		boolean isRest = ex instanceof RestException;
		if (isRest) {
			// The message key comes from the server's error response and is used as a lookup key
			// for LanguageManager.
			String messageKey = ((RestException) ex).getErrorResponse()
					.getMessageKey();
			this.sendErrorResponse(cbc, FieldServicesError.ServerError.value,
					LanguageManager.getText(messageKey));
		} else if (!(ex instanceof IOException) && !isRest) {
			// Reached only for exceptions that are neither RestException nor IOException;
			// ex.getMessage() is passed through as-is and may be null.
			this.sendErrorResponse(cbc, CommonError.GenericError.value,
					ex.getMessage());
		} else
			this.sendErrorResponse(cbc, FieldServicesError.ConnectionError.value,
					ex.getMessage());

	}

}
