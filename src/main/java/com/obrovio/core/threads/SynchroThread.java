/*
 * Runs a background loop that pushes locally pending entity rows to the remote service, and offers
 * synchronous sends on the caller's thread for all entities or for one. Each pass checks the
 * network, then for each entity takes one of two paths: a row-by-row path (getAndSendData,
 * sendData, sendRow, sendDataBlobEntity) that sends one row and its blobs at a time, or a package
 * path (getAndSendDataByPkg, sendDataByPkg, sendPackage). The package path sends many rows at once
 * and records them in a TMP_ table until completeSend and updateSentData apply the response. After
 * each send, rows are checked against the database so that edits made during the send stay
 * pending. Shared fields carry the login token, active channel, empty-data setting and package
 * read time between these methods, and listeners hear of start, stop, local changes and progress.
 */
package com.obrovio.core.threads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.PackageStatus;
import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PackageSenderManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.User;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

/***
 * Sincronizador de datos
 * 
 */
public class SynchroThread extends Thread{
	
	final String TAG = "SynchroThread";
	final int ONE_MINUTE_MS = 60000;
	/**
	 * Base unit of the automatic cycle; run multiplies it by the configured frequency, so a
	 * frequency of 3 gives a 180000 ms sleep.
	 */
	final int DEFAULT_SEND_SLEEP = ONE_MINUTE_MS;
	/**
	 * Set to true by SendDataThread while its loop runs and back to false when it ends.
	 */
	boolean mSending = false;
	/**
	 * Written by sendData just before getDataToSendByChannel reads it, so the channel filter uses
	 * the channel active when that row was sent.
	 */
	int mActiveChannel = 1;
	/**
	 * Set right after asyncSend returns, which is when a pass was triggered, not when it finished,
	 * because the send runs on its own thread.
	 */
	long mLastSynchroDate = System.currentTimeMillis();
	/**
	 * Updated at the end of each all-entities pass that found a network, even when nothing was
	 * pending; a pass without network leaves it unchanged.
	 */
	long mLastOnlineSynchroDate = System.currentTimeMillis();
	// When the rows of the package being sent were read; rows changed later were edited meanwhile.
	long mPackageReadDate;
	/**
	 * Token from a syncSend login. While it is non-null, service calls and package managers use
	 * it; while it is null, they go through ServiceManager. It is cleared after each syncSend and
	 * when SendDataThread ends.
	 */
	SecurityToken mToken = null;
	/**
	 * The worker for automatic sends; asyncSend replaces it once it has finished.
	 */
	SendDataThread mSendDataThread = null;
	Context mContext;
	/**
	 * Reloaded from the app settings at the start of every all-entities pass; the single-entity
	 * syncSend keeps whatever value the last such pass loaded. When true, rows with no data beyond
	 * keys and $ columns are still sent instead of being settled locally.
	 */
	boolean mSendEmptyData = false;
	
	/**
	 * Null until the first listener is added, and set back to null by removeAllOnSendDataListener;
	 * every dispatch method checks for null.
	 */
	ArrayList<OnSendDataListener> mListeners = null;
	
	public long getLastSynchroDate(){
		return mLastSynchroDate;
	}
	
	/**
	 * Time of the last pass that found a network connection, whether or not data was sent.
	 */
	public long getLastOnlineSynchroDate(){
		return mLastOnlineSynchroDate;
	}
	
	/**
	 * The context is kept for network checks, settings, the database managers and package senders.
	 */
	public SynchroThread(Context applicationContext){
		mContext = applicationContext;
	}
	
	@Override
	public void run() {
		
		Log.d(TAG, "Hilo de ciclo de sincronizaci\u00f3n autom\u00e1tica iniciado");
		AMPLogManager.info("Hilo de sincronizaci\u00f3n autom\u00e1tica iniciado");
		
		// Only the sleep can throw InterruptedException, so interrupting the thread ends the loop
		// once the current trigger returns; a send already running on SendDataThread is not
		// stopped.
		try {
			while (true) {
				
				Log.d(TAG, "Inicio del ciclo de sincronizaci\u00f3n autom\u00e1tica");
				
				// Recomputed each cycle, so a changed frequency takes effect from the next sleep.
				// The cast makes the multiplication long, so large frequencies do not overflow
				// int.
				long waitTime = Global._Config.getSynchronization().getFrequency() * (long) DEFAULT_SEND_SLEEP;
				
				AMPLogManager.info("Ciclo de sincronizaci\u00f3n autom\u00e1tica. Frecuencia: " + waitTime);
				
				// Returns at once: it either starts a worker or flags the running one for one more
				// pass.
				asyncSend();
				mLastSynchroDate = System.currentTimeMillis();
				
				this.sleep(waitTime);
			}
		} catch (InterruptedException e) {
			
			Log.d(TAG, "Hilo de sincronizaci\u00f3n autom\u00e1tica finalizado");
			AMPLogManager.info("Hilo de ciclo de sincronizaci\u00f3n autom\u00e1tica finalizado");
		}		
	}
	
	/**
	 * Inicia la sincronización de los datos
	 */
	public void asyncSend(){
		
		if (mSendDataThread == null){
			Log.d("AsyncSend", "SendDataThread null. Start");
			mSendDataThread = new SendDataThread();
			mSendDataThread.start();
		}
		else{
			Log.d("AsyncSend", "SendDataThread not null.");
			if (mSendDataThread != null && mSendDataThread.isAlive()){
				Log.d("AsyncSend", "SendDataThread alive. Re execute");
				mSendDataThread.reExecute();
			}
			else{
				Log.d("AsyncSend", "SendDataThread not alive. Start");
				mSendDataThread = new SendDataThread();
				mSendDataThread.start();
			}
				
		}
	}

	/**
	 * Sincronización síncrona
	 * @param credentials Credenciales del usuario
	 * @throws SendDataException 
	 * @throws TokenException 
	 * @throws IOException 
	 * @throws SoapException 
	 */
	public void syncSend(Credentials credentials) throws SendDataException, TokenException, IOException, SoapException{
		// With credentials, a fresh login token is stored so every service and package call in
		// this pass uses it; without them the existing token, normally null, is used.
		if (credentials != null)
			mToken = ServiceManager.doLogin(credentials);
		AMPLogManager.info("Env\u00edo s\u00edncrono iniciado");
		// Listeners get onStartSend before the work and onStopSend in the finally block, so a
		// failing send still reports its end, and the token is dropped either way.
		sendOnStartSend();
		try {
			// Runs on the caller's thread. getAndSendData and getAndSendDataByPkg are synchronized
			// on this object, so an entity send here waits for one in progress on SendDataThread.
			processEntitiesData();
		} finally {
			sendOnStopSend();
			mToken = null;
		}
		AMPLogManager.info("Env\u00edo s\u00edncrono finalizado");
	}
	
	/**
	 * Sincronización síncrona para una entidad
	 * @param credentials Credenciales del usuario
	 * @param entityVersion Entidad
	 * @throws SendDataException 
	 * @throws TokenException 
	 * @throws IOException 
	 * @throws SoapException 
	 */
	public void syncSend(Credentials credentials, EntityVersion entityVersion) throws SendDataException, TokenException, IOException, SoapException{
		// Delegates with smart sync allowed, so the package path is used when the back-office
		// version and configuration permit it.
		syncSend(credentials, entityVersion, false);
	}
	
	/**
	 * disableSmartSync forces the row-by-row path for this entity even when package sending is
	 * configured.
	 */
	public void syncSend(Credentials credentials, EntityVersion entityVersion, boolean disableSmartSync) throws SendDataException, TokenException, IOException, SoapException{
		if (credentials != null)
			mToken = ServiceManager.doLogin(credentials);
		AMPLogManager.info("Env\u00edo s\u00edncrono iniciado. Entidad: " + entityVersion.getName());
		sendOnStartSend();
		try {
			processEntitiesData(entityVersion, disableSmartSync);
		} finally {
			sendOnStopSend();
			mToken = null;
		}
		AMPLogManager.info("Env\u00edo s\u00edncrono finalizado. Entidad: " + entityVersion.getName());
	}	
	
	/**
	 * Agrega un objeto a la lista de escuchas
	 * @param listener
	 */
	public void addOnSendDataListener(OnSendDataListener listener){
		
		// A null listener is ignored, and one already present by equals is not added twice, so
		// each listener is called at most once per event.
		if (listener == null)
			return ;
		
		if (mListeners == null)
			mListeners = new ArrayList<>();
		
		if (!mListeners.contains(listener))
			mListeners.add(listener);
		
	}
	
	/**
	 * Elimina un objeto de la lista de escuchas
	 * @param listener
	 */
	public void removeOnSendDataListener(OnSendDataListener listener){
		
		if (mListeners == null || listener == null)
			return ;
		
		// Removes only the first entry equal to the listener; an absent listener is ignored.
		int index = mListeners.indexOf(listener);
		
		if (index >= 0)
			mListeners.remove(index);
		
	}
	
	/**
	 * Elimina todos los objetos de la lista de escuchas
	 */
	public void removeAllOnSendDataListener(){
		
		mListeners = null;
		
	}
	
	/**
	 * Sends every entity with pending data. Without network it returns before touching the
	 * settings or the online date, so a failed connection check does not count as a
	 * synchronization.
	 */
	private void processEntitiesData() throws SendDataException, TokenException, IOException{
		if (!NetworkManager.isNetworkAvailable(mContext)){
			AMPLogManager.info("Env\u00edo - Sin conexi\u00f3n");
			return;
		}
		mSendEmptyData =  AppSettingsManager.getInstance(mContext).getSettings().isSendEmptyData();
		// Package sending needs both a back-office version at or above the fixed minimum and the
		// configuration flag; otherwise every entity takes the row-by-row path.
		boolean isSmartSynchro = Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")
				&& Global._Config.isSmartSynchro();
		// The global pending count gates the whole loop: with zero, no entity is read, but the
		// online date below is still updated.
		int dataPendingCount = EntityManager.getDataPendingCount();
		if (dataPendingCount > 0) {
			AMPLogManager.info("Inicio del env\u00edo de datos: " + dataPendingCount);
			ArrayList<EntityVersion> entities = EntityManager.getEntities();
			if (entities != null) {
				// One timestamp taken before the loop is passed as the cutoff to every entity's
				// pending-data queries, so all entities in the pass share the same cutoff.
				long lastSync = System.currentTimeMillis();
				for (EntityVersion entityVersion : entities) {
					if (isSmartSynchro) {
						getAndSendDataByPkg(entityVersion, lastSync);
					} else {
						getAndSendData(entityVersion, lastSync);
					}
				}
			}
			AMPLogManager.info("Fin del env\u00edo de datos");
		}
		mLastOnlineSynchroDate = System.currentTimeMillis();
	}
	
	private void processEntitiesData(EntityVersion entityVersion) throws SendDataException, TokenException, IOException{
		processEntitiesData(entityVersion, false);
	}
	
	/**
	 * A null entity raises SendDataException instead of being skipped, so a synchronous caller
	 * learns that the name was not in the schema.
	 */
	private void processEntitiesData(EntityVersion entityVersion, boolean disableSmartSync) throws SendDataException, TokenException, IOException{
		boolean isSmartSynchro = Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")
				&& Global._Config.isSmartSynchro() && !disableSmartSync;
		if (entityVersion != null) {
			if (isSmartSynchro) {
				getAndSendDataByPkg(entityVersion, System.currentTimeMillis());
			} else {
				getAndSendData(entityVersion, System.currentTimeMillis());
			}
		}else{
			throw new SendDataException(String.format("La entidad no est\u00e1 definida en el esquema"));
		}
	}

	/***
	 * Obtiene y envía los datos de la entidad
	 * @param entityVersion Entidad
	 * @throws TokenException 
	 * @throws IOException 
	 */
	private synchronized void getAndSendData(EntityVersion entityVersion, long lastSync) throws TokenException, IOException {
		if (entityVersion != null) {
			Log.d("Entidad", "Enviando entidad :" + entityVersion.getName());
			DatabaseManager databaseManager = Global.getDatabaseManager();
			EntityVersion entityVersionClone = entityVersion.clone();
			final int dataPendingCount = EntityManager.getDataPendingCount( entityVersion.getName(), lastSync);
			AMPLogManager.info(String.format("Env\u00edo de datos - Registros a enviar de %s: %d", entityVersion.getName(), dataPendingCount));
			if (dataPendingCount > 0) {
				int skip = 0;
				int take = 1;
				int currentSendCount = 0;
				int rowsTaken;
				do {
					databaseManager.getDataToSend(entityVersionClone, skip, take, lastSync);
					// Taken before the row is sent and passed on as the cutoff for
					// isModifiedAfter, so a local edit made while the request is in flight is
					// detected afterwards.
					long sendDate = System.currentTimeMillis();
					// Counts as zero when nothing was serialized, which ends the loop through the
					// check below.
					rowsTaken = entityVersionClone.getXmlDataSerialized() != null && entityVersionClone.getXmlDataSerialized().getEntity() != null ? entityVersionClone.getXmlDataSerialized()
							.getEntity().getRows().size() : 0;
					AMPLogManager.info(String.format("Env\u00edo de datos - Registros le\u00eddos de %s: %d", entityVersion.getName(), rowsTaken));
					currentSendCount += rowsTaken;
					if (rowsTaken <= 0) {
						AMPLogManager.warn(String.format("Env\u00edo de datos - No se ha podido leer el registro", entityVersion.getName(), currentSendCount, dataPendingCount));
						break;
					}
					try {
						// In a do-while, continue jumps to the loop condition, so a successful
						// send skips the skip++ below and the same offset is read next.
						if (sendData(entityVersionClone, sendDate)) {
							AMPLogManager.info(String.format("Env\u00edo de datos - Registros enviados de entidad %s  (%d/%d)", entityVersion.getName(), currentSendCount,
									dataPendingCount));
							// Tras un envío correcto no se avanza el desplazamiento
							continue;
						}
						AMPLogManager.warn(String.format("Env\u00edo de datos - No se ha podido enviar el registro", entityVersion.getName(), currentSendCount, dataPendingCount));
					} catch (SendDataException ex) {
						String errorMessage = getErrorMessage(ex);
						AMPLogManager.warn("Env\u00edo de datos de " + entityVersionClone.getName() + ". Registros del " + skip + "al " + (skip + rowsTaken) + ":" + errorMessage);
					} catch (SoapException ex1) {
						String errorMessage = getErrorMessage(ex1);
						AMPLogManager.warn("Env\u00edo de datos de " + entityVersionClone.getName() + ". Registros del " + skip + "al " + (skip + rowsTaken) + ":" + errorMessage);
					}
					skip++;
				} while (currentSendCount < dataPendingCount);
				AMPLogManager.info(String.format("Env\u00edo de datos - Fin del bucle %s: %d %d", entityVersion.getName(), currentSendCount, dataPendingCount));
			}
		}
	}
	
	/**
	 * Collects the non-empty values of BINARY columns in the row, filtered by the required flag as
	 * in getBlobNames. Each row column is matched against the names and the inner loop stops at
	 * the first match. The result is an empty array when none are found.
	 */
	private String[] getBlobs(EntityVersion entityVersion, EntityRow row, Boolean required){
		ArrayList<String> blobFields = getBlobNames(entityVersion, required);
		ArrayList<String> fieldsValue = null;
		
		for(EntityColumn column : row.getColumns()){
			
			for(String blobField : blobFields){
				
				if (blobField.equals(column.getName())){
					
					if (column.getValue().length() > 0){
						if (fieldsValue == null)
							fieldsValue = new ArrayList<>();
						
						fieldsValue.add(column.getValue());
					}
					
					break;
					
				}
				
			}
			
		}
		
		if (fieldsValue != null) {
			String[] blobs = new String[fieldsValue.size()];
			fieldsValue.toArray(blobs);
			return blobs;
		}
		else {
			return new String[] {};
		}
	}
	
	private String[] getRequiredBlobs(EntityVersion entityVersion, EntityRow row){
		return getBlobs(entityVersion, row, true);
	}
	
	private String[] getNonRequiredBlobs(EntityVersion entityVersion, EntityRow row){
		return getBlobs(entityVersion, row, false);
	}
	
	private String[] getAllBlobs(EntityVersion entityVersion, EntityRow row){
		return getBlobs(entityVersion, row, null);
	}
	
	/**
	 * required selects which BINARY fields are returned: true gives required ones only, false
	 * gives non-required ones only, and null leaves add at true so every BINARY field is returned.
	 * Non-binary fields are never included.
	 */
	private ArrayList<String> getBlobNames(EntityVersion entityVersion, Boolean required){
		ArrayList<String> blobFields = new ArrayList<>();
		
		boolean add = true;
		
		for(FieldVersion field : entityVersion.getColumns()){
			
			if (required != null)
				add = (required) ? field.isRequired() : !field.isRequired();
			
			if (field.getFieldType().equals("BINARY") && add)
				blobFields.add(field.getName());
			
		}
		
		return blobFields;
		
	}
	
	private ArrayList<String> getRequiredBlobNames(EntityVersion entityVersion){
		return getBlobNames(entityVersion, true);
	}
	
	private ArrayList<String> getNonRequiredBlobNames(EntityVersion entityVersion){
		return getBlobNames(entityVersion, false);
	}
	
	private ArrayList<String> getAllBlobNames(EntityVersion entityVersion){
		return getBlobNames(entityVersion, null);
	}
	
	/**
	 * Each value is taken as a file path and deleted.
	 */
	private void deleteBlobs(String[] arrayValues){
		
		for(String v : arrayValues){
			FilesUtil.deleteFile(v);
		}
		
	}
	
	/**
	 * Sends the first serialized row. The row is first trimmed by getDataToSend to schema columns
	 * with valid values. A null row returns false. A row whose only columns are keys and $ fields
	 * is either sent anyway (mSendEmptyData) or settled locally without contacting the server. Any
	 * other row is trimmed to the active channel, and a row left with no sendable field raises
	 * SendDataException.
	 */
	private boolean sendData(EntityVersion entityVersion, long lastSync) throws SendDataException, TokenException, IOException, SoapException{
		
		Entity entity = entityVersion.getXmlDataSerialized().getEntity();
		EntityRow currentRow = getDataToSend(entityVersion, entity.getRowAt(0));
		boolean toDelete = EntityManager.checkIfRowDelete(currentRow);
		boolean sendResult = true;
		
		if (currentRow == null || !checkIfCanSend(currentRow, entityVersion.getColumns())){
			
			if (currentRow != null){
				
				// With the empty-data setting on, a data-less row is sent as a complete operation,
				// so sendRow may still delete it afterwards.
				if (mSendEmptyData){
					sendResult = sendRow(entityVersion, currentRow, toDelete, true, lastSync);
				}
				else{

					// Settles the data-less row locally on a single-row clone, so the server is
					// never contacted for it.
					AMPLogManager.info("Env\u00edo de datos - Entidad sin datos: " + entityVersion.getName());
					DatabaseManager databaseManager = Global.getDatabaseManager(mContext);
					EntityVersion entityVersionClone = entityVersion.clone();
					entityVersionClone.getXmlDataSerialized().getEntity().getRows().clear();
					entityVersionClone.getXmlDataSerialized().getEntity().getRows().add(currentRow);
					
					if (toDelete){
						
						// The local delete needs a $PK value; without one the method returns
						// false, and the caller advances past this row.
						if (!TextUtils.isEmpty(entityVersionClone.getRows().get(0).getColumnValue("$PK"))){
							
							databaseManager.deleteRows(entityVersionClone);
							AMPLogManager.info("Env\u00edo de datos - Borrado del registro. Entidad: " + entityVersion.getName());
							
						} else {
							
							AMPLogManager.info("Env\u00edo de datos - No se ha podido borrar el registro (falta el PK). Entidad: " + entityVersion.getName());
							sendResult = false;
							
						}
						
					}
					else{
						// The row is written back as an update with false as its last argument,
						// the same position sendRow fills with its ready-to-send result.
						databaseManager.insertEntity(entityVersionClone, EntitiesConnector.ActionOperation.UPDATE, false);
						AMPLogManager.info("Env\u00edo de datos - Actualizaci\u00f3n RTS. Entidad: " + entityVersion.getName());
					}
					
					sendOnSendData();
					
				}
				
			}
			else{
				sendResult = false;
			}
		}
		else{
			int activeChannel = NetworkManager.getActiveChannel(mContext);
			mActiveChannel = activeChannel;
			Log.d("Canal:", activeChannel+"");
			// A one-element array lets getDataToSendByChannel report that columns were dropped; it
			// starts true and only turns false.
			Boolean[] operationComplete = new Boolean[]{Boolean.TRUE};
			EntityRow channelRow = getDataToSendByChannel(entityVersion, currentRow, operationComplete);
			boolean isOperationComplete = operationComplete[0];
			
			if (channelRow != null && checkIfCanSend(channelRow, entityVersion.getColumns())){
				
				// The delete flag and the completeness found by the channel filter go to sendRow,
				// which keeps a marked row instead of deleting it when not all of it could be
				// sent.
				sendResult = sendRow(entityVersion, channelRow, toDelete, isOperationComplete, lastSync);				
				
			}
			else{
				throw new SendDataException("Datos sin enviar debido al canal.");
			}
		}
		
		return sendResult;
	}
	
	/**
	 * Sends one row and then reconciles the local database with the response. The row is stripped
	 * of control fields and split into non-required blobs, sent separately later, and required
	 * blobs inlined as base64. fullRow then accumulates the values to store: sent values when
	 * deleting, the server response, then the key fields, each overwriting the last. Local edits
	 * made during the send cancel the delete and keep the row pending. The result is true only
	 * when the row and all its blobs were sent.
	 */
	private boolean sendRow(EntityVersion entityVersion, EntityRow currentRow, boolean toDelete, boolean isOperationComplete, long lastSync)
			throws TokenException, SoapException, IOException {
		boolean sendResult = false;
		String operationID = null;
		// An operation id is passed only for rows whose first state is "Added", which lets
		// sendDataEntity turn a duplicate-operation error into a success.
		if (entityVersion.getXmlRowState().get(0).equals("Added")) {
			operationID = currentRow.getColumnValue("$operation_id");
		}
		
		// These removals change currentRow in place; toDelete was read by the caller beforehand,
		// so removing $delete here does not lose the flag.
		EntityManager.removeDeleteField(currentRow);
		EntityManager.removePKField(currentRow);
		EntityManager.removeOperationId(currentRow);
		// Built with the row id of the stored row so the later UPDATE targets the same local
		// record.
		EntityRow fullRow = new EntityRow(entityVersion.getName(),
				entityVersion.getXmlDataSerialized().getEntity().getRows().get(0).getRowId());
		// Also rewrites currentRow: non-required blob columns are removed, and required ones now
		// hold base64 content instead of file paths.
		EntityRow nonReqRows = separateNonRequiredBlobs(entityVersion, currentRow);
		// A required blob that could not be read leaves the row pending for a later pass.
		if (nonReqRows == null)
			return sendResult;
		EntityVersion entityVersionAux = entityVersion.clone();
		entityVersionAux.getXmlDataSerialized().getEntity().getRows().clear();
		entityVersionAux.getXmlDataSerialized().getEntity().getRows().add(currentRow);
		AMPLogManager.info("Env\u00edo de datos - Enviando datos de entidad: " + entityVersion.getName() + " - " + lastSync);
		// A null response leaves sendResult false, so the caller treats the row as not sent and
		// nothing local changes.
		EntityData ed = sendDataEntity(entityVersionAux, operationID);
		AMPLogManager.info("Env\u00edo de datos - Datos planos y requeridos enviados. Entidad: " + entityVersion.getName());
		
		if (ed != null) {
			if (toDelete) {
				// On a confirmed delete, the local files of required blobs are removed, since
				// those were uploaded inline with the row.
				deleteSentBlobs(entityVersion,
						entityVersion.getXmlDataSerialized().getEntity().getRows().get(0));
			}
			EntityRow currentRowSent = entityVersionAux.getXmlDataSerialized().getEntity().getRowAt(0);
			AMPLogManager.info("Env\u00edo de datos - Registro enviado: " + currentRowSent.toString());
			AMPLogManager.info("Env\u00edo de datos - PK enviada: " + EntityManager.getPKValue(entityVersion, currentRowSent));
			EntityRow resultSend = ed.getXmlDataSerialized().getEntity().getRowAt(0);
			AMPLogManager.info("Env\u00edo de datos - Registro recibido: " + resultSend.toString());
			AMPLogManager.info("Env\u00edo de datos - PK recibida: " + resultSend.getColumnValue("$PK"));
			// Drops the base64 values of required blobs so they are not written into the local
			// row.
			removeBlobFields(entityVersion, currentRowSent);
			EntityRow rowPK = getPKsRow(entityVersion, currentRowSent, resultSend);
			
			if (toDelete) {
				// Only a delete keeps the sent values in fullRow; otherwise only the response and
				// key values are stored, each overwriting the one before.
				concatRows(fullRow, currentRowSent);
				
			}
			concatRows(fullRow, resultSend);
			concatRows(fullRow, rowPK);
			
			DatabaseManager databaseManager = Global.getDatabaseManager();
			// Runs before clearUpdateFields and the insert below, so the database still holds any
			// edit made during the send; changed columns are dropped from currentRowSent.
			boolean hasChangedFields = deleteChangedFieldsFromRow(currentRowSent);
			
			boolean isReadyToSend = false;
			EntityManager.clearUpdateFields(currentRowSent);
			boolean isModifiedAfterSync = isModifiedAfter(currentRowSent, lastSync);
			// A local edit during the send keeps the database's own ready-to-send flag and cancels
			// any delete, so the edited row is sent again instead of being lost.
			if (hasChangedFields || isModifiedAfterSync) {
				isReadyToSend = isReadyToSend(currentRowSent);
				AMPLogManager.info("Env\u00edo de datos - " + entityVersion.getName() + " - HC: " + hasChangedFields + " IM: " + isModifiedAfterSync + " RTS: " + isReadyToSend);
				toDelete = false;
			}
			
			EntityVersion entityVersionToInsert = entityVersion.clone();
			entityVersionToInsert.getXmlDataSerialized().getEntity().clearRows();
			entityVersionToInsert.getXmlDataSerialized().getEntity().addRow(fullRow);
			Log.d("BD", "Actualizaci\u00f3n de datos");
			// Stores the response and keys before the blob uploads, which need the server key from
			// rowPK.
			databaseManager.insertEntity(entityVersionToInsert, EntitiesConnector.ActionOperation.UPDATE, true);
			long sendDataBlob = System.currentTimeMillis();
			AMPLogManager.info("Env\u00edo de datos - Enviando blobs... Entidad: " + entityVersion.getName());
			// A blob that fails marks the operation incomplete, which keeps a marked row from
			// being deleted and makes this method return false.
			if (!sendDataBlobEntity(entityVersion, nonReqRows, rowPK, fullRow, toDelete)) {
				isOperationComplete = false;
			}
			AMPLogManager.info("Env\u00edo de datos - Blobs enviados. Entidad: " + entityVersion.getName());
			// The shared entity's rows are replaced by fullRow, which the blob step has updated
			// with the blob results, so the writes below store the merged row.
			entityVersion.getXmlDataSerialized().getEntity().clearRows();
			entityVersion.getXmlDataSerialized().getEntity().addRow(fullRow);
			// Second check with a cutoff taken just before the blob uploads, to catch edits made
			// while blobs were being sent.
			if (isModifiedAfter(currentRowSent, sendDataBlob)) {
				isReadyToSend = isReadyToSend(currentRowSent);
				AMPLogManager.info("Env\u00edo de datos - " + entityVersion.getName() + " - IM: true RTS: " + isReadyToSend);
				toDelete = false;
			}
			// Example: a marked row with every blob sent and no edit is deleted; if one blob
			// failed, it is updated instead and the method returns false.
			if (toDelete) {
				if (isOperationComplete) {
					AMPLogManager.info("Env\u00edo de datos - Borrado del registro. Entidad: " + entityVersion.getName());
					databaseManager.deleteRows(entityVersion);
					
				} else {
					// Se actualiza el registro de la tabla RTS en lugar de eliminarlo
					databaseManager.insertEntity(entityVersion, EntitiesConnector.ActionOperation.UPDATE, true);
				}
				
			} else {
				// An unmarked row whose blobs did not all go out is forced to ready-to-send, so a
				// later pass retries it even when no local edit set the flag.
				if(!isReadyToSend && !isOperationComplete) {
					isReadyToSend = true;
				}
				databaseManager.insertEntity(entityVersion, EntitiesConnector.ActionOperation.UPDATE, isReadyToSend);
			}
			sendOnSendData();
			sendResult = isOperationComplete;
			
		}
		
		return sendResult;
	}
	
	/**
	 * Deletes the files of required BINARY columns that have a non-empty value; non-required blobs
	 * are untouched.
	 */
	private void deleteSentBlobs(EntityVersion entityVersion, EntityRow row){
		final ArrayList<String> requiredBlobs = getRequiredBlobNames(entityVersion);
		for(EntityColumn column : row.getColumns()){
			if (requiredBlobs.contains(column.getName())){
				if (column.getValue().length() > 0 ){
					FilesUtil.deleteFile(column.getValue());
				}
			}
		}
	}
	
	/**
	 * Keeps the fields whose channel is below 4 and not above the active channel, except when the
	 * active channel is 6. Channel 6 fields are always kept. `$` columns always pass. Any other
	 * dropped column sets `operationComplete[0]` to false, which marks the operation as incomplete.
	 */
	private EntityRow getDataToSendByChannel(EntityVersion entityVersion, EntityRow fullRow, Boolean[] operationComplete){

		Entity entity = entityVersion.getXmlDataSerialized().getEntity();
		ArrayList<String> features = new ArrayList<>();
		
		for (FieldVersion field : entityVersion.getColumns()){
			
			// Example: with active channel 2, fields on channels 1 and 2 are kept and channel-3
			// fields are dropped. With active channel 6, only channel-6 fields are kept.
			if (field.getChannel() < 4 && field.getChannel() <= mActiveChannel)
				if (mActiveChannel != 6)
					features.add(field.getName());
			
			if (field.getChannel() == 6){
				features.add(field.getName());
			}
			
		}
		
		// The field list is built before this check, but a null or empty row returns null, which
		// sendData treats as not sendable and raises SendDataException.
		if (fullRow == null || fullRow.getColumnsSize() <= 0) 
			return null;
		
		EntityRow newCurrentRowToSend = new EntityRow(entity.getName(), fullRow.getRowId());
		
		for (EntityColumn column : fullRow.getColumns()){
				
			if (column.getName().startsWith("$")){
				newCurrentRowToSend.addColumn(column);
				continue;
			}
			
			if (features.contains(column.getName()))
				newCurrentRowToSend.addColumn(new EntityColumn(column.getName(), column.getValue()));
			else
				operationComplete[0] = false;
		}
		
		return newCurrentRowToSend;
	}
	
	/**
	 * Keeps every $ column, plus each column that names a schema field and whose value passes
	 * isValidType; others are dropped silently. A null or column-less row returns null. Kept
	 * columns are the same objects as in fullRow, so setting their values later also changes the
	 * source row.
	 */
	private EntityRow getDataToSend(EntityVersion entityVersion, EntityRow fullRow){

		Entity entity = entityVersion.getXmlDataSerialized().getEntity();
		
		if (fullRow == null || fullRow.getColumnsSize() <= 0) 
			return null;
		
		EntityRow newCurrentRowToSend = new EntityRow(entity.getName(), fullRow.getRowId());
		
		for (EntityColumn column : fullRow.getColumns()){
				
			if (column.getName().startsWith("$")){
				newCurrentRowToSend.addColumn(column);
				continue;
			}
			
			String value = column.getValue();
			FieldVersion field = entityVersion.getColumnByName(column.getName());

			if (field != null){
				if (isValidType(value, field.getFieldType())){
					newCurrentRowToSend.addColumn(column);
				}
			}
		}
		
		return newCurrentRowToSend;
	}
	
	/**
	 * Moves non-required blob columns into a new row, blanked and then removed from the row to
	 * send, and replaces each required blob path that points to an existing file with its base64
	 * content. A required blob with an empty value or a missing file is left as it is. An
	 * IOException while building a blob returns null, and sendRow then leaves the row pending.
	 */
	private EntityRow separateNonRequiredBlobs(EntityVersion entityVersion, EntityRow currentRowToSend){
		ArrayList<String> blobsNoOblig = getNonRequiredBlobNames(entityVersion);
		ArrayList<String> blobsOblig = getRequiredBlobNames(entityVersion);
		EntityRow nonReqRow = new EntityRow();
		ArrayList<Integer> lstRemove = new ArrayList<>();
		int i = 0;
		
		for(EntityColumn column : currentRowToSend.getColumns()){
			
			if (blobsNoOblig.contains(column.getName())){
				nonReqRow.addColumn(column.clone());
				column.setValue("");
				lstRemove.add(i);
			}
			else
				if (blobsOblig.contains(column.getName())){
				
					if (column.getValue().length() > 0 && FilesUtil.exists(column.getValue())){
						DataBlob blob = new DataBlob();
						
						try {
							
							Log.d("Env\u00edo", "Fabricando blob...");
							
							blob.make(column.getValue());
							column.setValue(BlobManager.getBase64FromBlob(blob));
							
							Log.d("Env\u00edo", "Blob fabricado.");	
							
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}						
					}
				}
			
			i++;
		}
		
		// Indices were collected in ascending order, and each removal shifts later columns left by
		// one, hence k - j. Example: indices [1, 4] remove 1, then 4 - 1 = 3. Because k - j is an
		// int, remove(int) is called, not remove(Object).
		int j = 0;
		
		for(Integer k : lstRemove){
			currentRowToSend.getColumns().remove(k - j);
			j++;
		}
		
		return nonReqRow;
	}

	/***
	 * Envía los campos Blob de la entidad y, si es satisfactorio,
	 * añade mediante nonReqRow los identificadores devueltos al regstro
	 * actual para sincronizarlos con la aplicación
	 * @param entityVersion Entidad
	 * @param nonReqRow Fila con los campos blob no obligatorios
	 * @param rowPK Fila con los identificadores de la tabla
	 * @param currentRowSent Fila que contiene la concatenación de datos enviados y recibidos de los campos no obligatorios
	 * @param toDelete 
	 * @return si la sincronización del blob ha sido correcta
	 */
	private boolean sendDataBlobEntity(EntityVersion entityVersion, EntityRow nonReqRow, EntityRow rowPK, EntityRow currentRowSent, boolean toDelete){
		
		EntityData ed;
		EntityRow destRow;
		// Despite the variable name, these are the non-required blob fields, matching what
		// separateNonRequiredBlobs put into nonReqRow.
		ArrayList<String> requiredFields = getNonRequiredBlobNames(entityVersion);
		EntityVersion entityVersionAux = entityVersion.clone();
		int limitSend = 3;
		int numBlobsToSend = 0;
		int numBlobsSent = 0;
		
		for (String column : requiredFields){
			
			String previousVal = nonReqRow.getColumnValue(column);
			
			destRow = getBlobRowToSend(entityVersion, rowPK, nonReqRow, column);
			
			// Every returned blob row counts; an empty value (the file exists but could not be
			// encoded) is counted and not sent.
			if (destRow != null)
				numBlobsToSend++;
			
			if (destRow != null && destRow.getColumnValue(column) != null && destRow.getColumnValue(column).length() > 0){
				
				entityVersionAux.getXmlDataSerialized().getEntity().getRows().clear();
				entityVersionAux.getXmlDataSerialized().getEntity().getRows().add(destRow);
				entityVersionAux.getXmlRowState().clear();
				entityVersionAux.getXmlRowState().add("Modified");
				
				try {
					
					AMPLogManager.info("Env\u00edo de datos - Enviando blob... Campo: " + column);
					
					int contSend = 0;
					do {
						contSend++;
						AMPLogManager.warn("Env\u00edo de datos - Blob - Intento: " + contSend);
						ed = setDataEntity(entityVersionAux);
					} while (ed == null && contSend < limitSend);
					
					if (ed != null){

						numBlobsSent++;
						AMPLogManager.info("Env\u00edo de datos - Blob enviado.");
						
						if (toDelete){
							destRow.setColumnValue(column, "");
						}
						else{
							// The uploaded content is replaced by the original path so the local
							// row keeps pointing to the file rather than storing base64.
							destRow.setColumnValue(column, previousVal);
						}
						
						concatRows(destRow, ed.getXmlDataSerialized().getEntity().getRowAt(0));
						
						EntityManager.clearUpdateFields(destRow);
						
					} else {
						destRow.setColumnValue(column, previousVal);
						AMPLogManager.warn("Env\u00edo de datos - Blob - Error - Sin respuesta");
					}
				}
				catch (Exception e) {
					AMPLogManager.warn(Global.getStackTraceLog("Env\u00edo de datos - Blob - Error", e));
					destRow.setColumnValue(column, previousVal);
				}
				
				// Runs on success and failure alike, so the path or the response values always
				// reach the row stored by sendRow.
				concatRows(currentRowSent, destRow);
				
			}
			
		}
		
		AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos - Blobs a enviar: %d, Blobs enviados: %d", numBlobsToSend, numBlobsSent));
		
		return (numBlobsToSend == numBlobsSent);
		
	}
	
	/**
	 * Returns null when the column is not in nonReqRow, its value is empty, or the file does not
	 * exist; such blobs are neither counted nor sent. Otherwise it returns a clone of rowPK plus a
	 * blob column whose content is the base64 of the file, packed under a name built from the
	 * entity identity, the field id, the file name and the row's $PK.
	 */
	private EntityRow getBlobRowToSend(EntityVersion entityVersion, EntityRow rowPK, EntityRow nonReqRow, String column){
		
		for(EntityColumn col : nonReqRow.getColumns()){
			
			if (column.equals(col.getName())){
				
				String filePath = col.getValue();
				
				//Si existe el fichero continúa
				if (filePath.length() > 0 && FilesUtil.exists(filePath))
				{
					
					EntityRow destRow = rowPK.clone();
					// Takes the part after the last slash, so "/a/b/photo.jpg" gives "photo.jpg";
					// a path with no slash is used whole, because lastIndexOf returns -1.
					String fileName = filePath.substring(filePath.lastIndexOf('/')+1);
					String pathFile = EntityManager.getBlobFileName(entityVersion.getIdentity().getString(),
							entityVersion.getColumnByName(col.getName()).getIdField().getString(), fileName, destRow.getColumnValue("$PK"));
					
					//Se empaqueta el fichero blob
					EntityColumn blob = new EntityColumn(col.getName(), "");
					
					long filesize = 0;
					
					try{
						// The size is only logged; a failure to read it leaves 0 and does not stop
						// the upload.
						filesize = FilesUtil.getFileSize(filePath, 1);
					}catch(Exception ex){
						
					}
					
					try {
						
						AMPLogManager.info("Env\u00edo de datos - Fabricaci\u00f3n de blob - Tama\u00f1o: " + String.valueOf(filesize));
						// If encoding fails, the blob column stays empty. The caller then counts
						// this blob as not sent.
						blob.setValue(BlobManager.getBase64FromFile(filePath, pathFile));
						
					}catch(Exception ex){
						
						AMPLogManager.warn("Env\u00edo de datos - Fabricaci\u00f3n de blob - Error: " + getErrorMessage(ex));
						
					}
					
					destRow.addColumn(blob);
					
					return destRow;
					
				}
					
				break;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Obtiene una entidad con los campos considerados PKs
	 * recibidos del servicio
	 * @param entityVersion Entidad
	 * @param currentRowSent Valores mandados al servidor
	 * @param resultSend Valores recibidos del servicio
	 * @return la entidad con los campos PKs
	 */
	private EntityRow getPKsRow(EntityVersion entityVersion, EntityRow currentRowSent, EntityRow resultSend){
		
		EntityRow rowPK = new EntityRow(resultSend.getTableName(), resultSend.getRowId());
		
		for(FieldVersion actualField : entityVersion.getColumns()){
			
			if (actualField.isPK()){
				
				String PKValue = resultSend.getColumnValue(actualField.getName());
				
				if (PKValue == null){
					
					PKValue = currentRowSent.getColumnValue(actualField.getName());
					
					if (PKValue != null)
						rowPK.setColumnValue(actualField.getName(), PKValue);
				}
				else
					rowPK.setColumnValue(actualField.getName(), PKValue);
				
			}
			
		}
		
		if (rowPK.getColumnValue("$PK") == null || rowPK.getColumnValue("$PK").equals(""))
			rowPK.addColumn("$PK", EntityManager.getPKValue(entityVersion, rowPK));
		
		return rowPK;
	}
		

	/***
	 * Concatena los valores de una fila a otra
	 * @param destRow Fila destino
	 * @param rowToConcat Fila a concatenar a la fila destino
	 */
	private void concatRows(EntityRow destRow, EntityRow rowToConcat){
		
		for(EntityColumn column : rowToConcat.getColumns()){
			
			destRow.setColumnValue(column.getName(), column.getValue());
			
		}
	}
	
	/**
	 * Blanks every column value of the row in place, keeping the columns.
	 */
	private void clearFields(EntityRow nonReqRows){
		
		for(EntityColumn column : nonReqRows.getColumns()){
			column.setValue("");
		}
		
	}
	
	/**
	 * True as soon as the row holds any schema column that is neither a PK nor $-named, meaning
	 * there is real data to send. Otherwise it is true only when every schema column is a PK or $
	 * column present in the row. Example: schema [id (PK), name]; a row {id} counts 1 of 2 and
	 * returns false; a row {id, name} returns true at name. A null row with a non-empty schema is
	 * false.
	 */
	private boolean checkIfCanSend(EntityRow row, ArrayList<FieldVersion> columns){
		
		int requieredAcum = 0;
		
		if (row != null){
			
			for(FieldVersion column : columns){
				
				for(EntityColumn column2 : row.getColumns()){
					
					if (column2.getName().equals(column.getName())){
						
						if (column.isPK() || column.getName().startsWith("$"))
							requieredAcum++;
						else
							return true;
						
						break;
					}
				}
			}
		}
		return requieredAcum == columns.size();
	}
	
	/***
	 * Comprueba si cumple el filtro establecido
	 * @param entityVersion Versión de la entidad
	 * @return si cumple el filtro
	 */
	private boolean satisfyFilter(EntityVersion entityVersion){
		ArrayList<FilterGroup> filters = new ArrayList<>();
		boolean isOk = false;
		if (entityVersion.getXmlDataSerialized() != null &&
				entityVersion.getXmlDataSerialized().getEntity() != null &&
				entityVersion.getXmlDataSerialized().getEntity().getRows() != null &&
				entityVersion.getXmlDataSerialized().getEntity().getRows().size() > 0){
			for (ApplicationVersion app : ApplicationManager.getApplicationsListFromDisk()) {
				ApplicationVersion appDisk = ApplicationManager.loadAppFromDisk(app.getIdApplication().getValue().toString());
		    	if(appDisk.getSchemaVersion() != null &&
		    			appDisk.getSchemaVersion().getDefinitionSchema() != null &&
		    			appDisk.getSchemaVersion().getDefinitionSchema().getPrincipal() != null &&
		    			appDisk.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity() != null &&
		    			appDisk.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity().getName().equals(entityVersion.getName())){
		    		
		    		filters.add(appDisk.getSchemaVersion().getDefinitionSchema().getPrincipal().getDefaultFilter());
		    		
		    	}
		    }
			EntityRow entriesToSend = entityVersion.getXmlDataSerialized().getEntity().getRowAt(0);
			
			for (FilterGroup filtersGroup : filters) {
				for (Filter filter : filtersGroup.getFilters()) {
					String field = filter.getField();
					String operator = filter.getOperator();
					String value = filter.getValue().toString();
					String currentValue = null;
					currentValue = entriesToSend.getColumnValue(field);
					if (currentValue == null) {
						continue;
					}
					if (operator.equals("Distinto")) {
						isOk = !currentValue.equals(value);
					} else if (operator.equals("Igual")) {
						isOk = currentValue.equals(value);
					} else if (operator.equals("LIKE")) {
						isOk = currentValue.contains(value);
					} else if (operator.equals("Mayor")) {
						isOk = (Double.parseDouble(currentValue) > Double.parseDouble(value));
					} else if (operator.equals("Mayor_Igual")) {
						isOk = (Double.parseDouble(currentValue) >= Double.parseDouble(value));
					} else if (operator.equals("Menor")) {
						isOk = (Double.parseDouble(currentValue) < Double.parseDouble(value));
					} else if (operator.equals("Menor_Igual")) {
						isOk = (Double.parseDouble(currentValue) <= Double.parseDouble(value));
					}
					if (!isOk) {
						break;
					}
				}
				if (isOk) {
					break;
				}
				
			}
			
		}
		
		return isOk;
	}
	
	private EntityData sendDataEntity(EntityVersion entityVersion) throws SoapException, IOException, TokenException {
		return sendDataEntity(entityVersion, null);
	}
	
	/**
	 * The operation-id path needs both a back-office version at or above its minimum and an id;
	 * otherwise a plain send is made. If the server reports that the operation was already done,
	 * the data in the error message is deserialized and returned as a normal result, so resending
	 * an operation whose earlier reply was lost does not fail the row. Any other SOAP error is
	 * rethrown.
	 */
	private EntityData sendDataEntity(EntityVersion entityVersion, String operationID) throws SoapException, IOException, TokenException {
		
		if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.2") && operationID != null) {
			
			try {
				return setDataEntityOp(entityVersion, operationID);

			} catch (SoapException e) {
				
				SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError(e);
				
				if (error.getCode() == SoapExceptionHelper.ServiceErrorCode.OperationAlreadyDone.value) {
					AMPLogManager.warn("Operaci\u00f3n duplicada: " + operationID);
					
					// Construye los datos a partir del mensaje del error
					Serializer serializer = new Serializer();
					serializer.fromXML(error.getMessage());
					EntityData result = new EntityData();
					result.deserialize(serializer.getPropertyList());
					return result;
				}
				
				else{
					
					throw(e);
					
				} 
			}
		}
		else{
			return setDataEntity(entityVersion);
		}
	}
	
	private EntityData setDataEntity(EntityVersion entityVersion) throws SoapException, IOException, TokenException{
		
		EntityData result = null;
		
		// With no syncSend token the static ServiceManager call is used; with one, the token goes
		// to the WebServiceManager. Both pass the current language id.
		if (mToken == null)
			result = ServiceManager.setDataEntityLang(entityVersion, LanguageManager.getId());
		else
			result = Global.getWebServiceManager().setDataEntityLang(mToken, entityVersion, LanguageManager.getId());
		
		return result;
	}
	
	private EntityData setDataEntityOp(EntityVersion entityVersion, String operationID) throws SoapException, IOException, TokenException{
		
		EntityData result = null;
		
		if (mToken == null) {
			
			// At or above its version threshold the back office takes saveEntityData; older
			// versions take setDataEntityLangOp with the same arguments.
			if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5"))
				result = ServiceManager.saveEntityData(entityVersion, LanguageManager.getId(), operationID);
			else
				result = ServiceManager.setDataEntityLangOp(entityVersion, LanguageManager.getId(), operationID);
			
		} else {
			
			WebServiceManager wsm = Global.getWebServiceManager();
			
			if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5"))
				result = wsm.saveEntityData(mToken, entityVersion, LanguageManager.getId(), operationID);
			else
				result = wsm.setDataEntityLangOp(mToken, entityVersion, LanguageManager.getId(), operationID);
			
		}
		
		return result;
	}
	
	/**
	 * Maps known failures to localized texts by exact class, so a subclass not listed keeps its
	 * own message. Example: a SocketTimeoutException gives the "TimeoutError" text, and a SOAP
	 * fault gives the message the service returned. A null message falls back to the exception's
	 * class name, so the result is never null.
	 */
	private String getErrorMessage(Exception ex){
		
		String errorMessage = ex.getMessage();
		
		if (SoapExceptionHelper.isSoapException(ex)){
			
			SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError((SoapException) ex);
			errorMessage = error.getMessage();
			
		} else if (ex.getClass().equals(SocketTimeoutException.class) || ex.getClass().equals(ConnectException.class)){
			
			errorMessage = LanguageManager.getText("TimeoutError");
			
		} else if (ex.getClass().equals(IOException.class) || ex.getClass().equals(FileNotFoundException.class)
				|| ex.getClass().equals(UnknownHostException.class) || ex.getClass().equals(EOFException.class)){
			
			errorMessage = LanguageManager.getText("EndpointNotFound");
			
		} else if (ex.getClass().equals(SSLHandshakeException.class)){
			
			errorMessage = LanguageManager.getText("SSLHandshakeError");
			
		}
		
		if(errorMessage == null){
			return ex.getClass().getName();
		}
		
		return errorMessage;
		
	}
	
	/***
	 * Elimina del registro aquellos campos que no deben enviarse
	 * @param entityVersion Versión de la entidad
	 * @param currentRowToSend Registro a borrar
	 */
	private void removeBlobFields(EntityVersion entityVersion, EntityRow currentRowToSend){
		
		ArrayList<String> blobFields = getRequiredBlobNames(entityVersion);
		removeFields(currentRowToSend, blobFields.toArray(new String[] {}));
		
	}
	
	/***
	 * Elimina los campos especificados del registro
	 * @param row Registro a borrar
	 * @param names Arreglo con los nombres de los campos
	 */
	private void removeFields(EntityRow row, String[] names){
		
		for (String name : names){
			row.deleteColumn(name);
		}
		
	}
	
	/**
	 * Re-reads the same columns of this row by rowid and removes from the row each non-$ column
	 * whose stored value now differs from the sent value, meaning it was edited locally during the
	 * send. Returns true if any was removed. Columns that are null on either side are ignored.
	 * Example: name was sent as "A" but the database now holds "B", so name is dropped and the
	 * result is true.
	 */
	private boolean deleteChangedFieldsFromRow(EntityRow currentRow){
        Context context = mContext;
        DatabaseManager dbManager = Global.getDatabaseManager(context);
        String columns = getConcatenatedColumnNames(currentRow);
        String tableName = currentRow.getTableName();
        Integer rowid = currentRow.getRowId();
        HashMap<String, String>[] rowsFromBd = dbManager.executeSelect(String.format("select %s from %s where rowid=%d", columns, tableName, rowid));

        boolean isChange = false;

        if (rowsFromBd != null && rowsFromBd.length > 0){
            for (Map.Entry<String, String> value : rowsFromBd[0].entrySet()){
                if (!value.getKey().startsWith("$")){
                    String dataToSend = currentRow.getColumnValue(value.getKey());
                    if (dataToSend != null && value.getValue() != null){
                        if (!dataToSend.equals(value.getValue())){
                            currentRow.deleteColumn(value.getKey());
                            isChange = true;
                        }
                    }
                }
            }

        }

        return isChange;
    }

    private String getConcatenatedColumnNames(EntityRow row)  {
        StringBuilder columns = new StringBuilder();
        for (EntityColumn column : row.getColumns())
        {
            // Brackets keep names with $ or spaces valid in SQLite; a row with name and $PK gives
            // "[name],[$PK]", and a row without columns gives an empty string.
            columns.append("["+ column.getName() +"]");
            columns.append(",");
        }
        // Elimina el último (,)
        if (columns.length() > 0)
            columns.deleteCharAt(columns.length() - 1);
        return columns.toString();
    }

    /**
     * True only when the stored $ready_to_send text is exactly 'true'.
     */
    private boolean isReadyToSend(EntityRow row){
	    Context context = mContext;
        return Global.getDatabaseManager(context).check(String.format(Locale.getDefault(),
                "select rowid from %s where rowid=%d and [$ready_to_send]='true'",
                row.getTableName(),row.getRowId()));
    }

    /**
     * Compares the stored $update_date, read as milliseconds, with the cutoff. A missing row or
     * empty date returns false; a non-numeric date throws NumberFormatException.
     */
    private boolean isModifiedAfter(EntityRow currentRowToSend, long lastSync) {
        Context context = mContext;
        HashMap<String, String>[] rowsFromBd = Global.getDatabaseManager(context).executeSelect(String.format(Locale.getDefault(),
                "select [$update_date] from %s where rowid=%d", currentRowToSend.getTableName(), currentRowToSend.getRowId()));

        if (rowsFromBd != null && rowsFromBd.length > 0) {
            String updateDate = rowsFromBd[0].get("$update_date");
            if (!TextUtils.isEmpty(updateDate) && Long.parseLong(updateDate) > lastSync) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Listener dispatch runs on the sending thread: SendDataThread for automatic passes, the
	 * caller's thread for syncSend.
	 */
	private synchronized void sendOnStartSend(){
		if (mListeners != null){
			for(OnSendDataListener listener : mListeners){
				listener.onStartSend();
			}
		}
	}
	
	private synchronized void sendOnStopSend(){
		if (mListeners != null){
			for(OnSendDataListener listener : mListeners){
				listener.onStopSend();
			}
		}
	}
	
	private synchronized void sendOnSendData(){
		if (mListeners != null){
			for(OnSendDataListener listener : mListeners){
				listener.onSendData();
			}
		}
	}

	private synchronized void sendOnDataProgress(int count, int size){
		if (mListeners != null){
			for(OnSendDataListener listener : mListeners){
				listener.onDataProgress(count, size);
			}
		}
	}

	/**
	 * Package path for one entity. It first finishes any package the sender manager still has
	 * pending for the entity: on success, the response is applied through the TMP_ table; if the
	 * package is still pending after a failure, it returns and sends no new data this pass. It
	 * then reads all pending rows (offset 0, take -1) and sends them. Errors from that send are
	 * logged, not thrown.
	 */
	private synchronized void getAndSendDataByPkg(EntityVersion entityVersion, long lastSync) {
		if (entityVersion != null) {
			// getModifiedOperationIds compares against this value, so rows edited after this
			// pass's cutoff are treated as changed during the send.
			mPackageReadDate = lastSync;
			DatabaseManager dbm = Global.getDatabaseManager();
			PackageSenderManager packageSenderManager = getPackageSenderManager();
			if (packageSenderManager.isDataPending(entityVersion.getIdentity().getLong())) {
				AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Pendiente", entityVersion.getName()));
				// Progress reaches listeners only once the package status is PreProcessing or
				// later.
				packageSenderManager.setSendDataListener((packageStatus, count, size) -> {
					if (packageStatus >= PackageStatus.PreProcessing.getStatus()) {
						sendOnDataProgress(count, size);
					}
				});
				EntityVersion pendingSent = packageSenderManager.sendPendingData(entityVersion);
				if (pendingSent != null) {
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Enviado", entityVersion.getName()));
					updateTmpSentData(dbm, pendingSent);
					completeSend(dbm, entityVersion);
					packageSenderManager.success(entityVersion.getIdentity().getLong());
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Completado", entityVersion.getName()));
				} else {
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Procesado KO", entityVersion.getName()));
					if (packageSenderManager.isDataPending(entityVersion.getIdentity().getLong())) {
						return;
					}
					String tmpTableName = getTmpTableName(entityVersion);
					// The pending package is gone, so its TMP_ record is dropped; sendPackage then
					// builds a new one for the rows read below.
					dbm.dropTable(tmpTableName);
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Borrado de tabla temporal: ", entityVersion.getName(), tmpTableName));
				}
			}
			EntityVersion entityVersionClone = entityVersion.clone();
			final int pendingCount = EntityManager.getDataPendingCount( entityVersion.getName(), lastSync);
			if (pendingCount > 0) {
				dbm.getDataToSend(entityVersionClone, 0, -1, lastSync);
				int count = entityVersionClone.getXmlDataSerialized() != null && entityVersionClone.getXmlDataSerialized().getEntity() != null ? entityVersionClone.getXmlDataSerialized()
						.getEntity().getRows().size() : 0;
				AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Registros le\u00eddos: %d", entityVersion.getName(), count));
				if (count > 0) {
					try {
						sendDataByPkg(entityVersionClone);
					} catch (Exception ex) {
						String errorMessage = getErrorMessage(ex);
						AMPLogManager.error(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - %s", entityVersion.getName(), errorMessage));
					}
				}
			}
		}
	}
	
	/**
	 * Splits rows into those with real data and those holding only keys and $ fields. The first
	 * group is trimmed to the active channel, split again, and sent as a package; rows left with
	 * nothing after the channel filter are not sent this pass. The data-less group is sent as its
	 * own package when mSendEmptyData is set. Otherwise it is stored locally with false as the
	 * last insert argument, and its rows marked for deletion are deleted.
	 */
	private boolean sendDataByPkg(EntityVersion entityVersion) {
		boolean sendResult = true;
		EntityVersion entityVersionClone = getEntityDataToSend(entityVersion);
		EntityVersion limitedEntityVersionClone = splitData(entityVersionClone);
		// splitData has already removed data-less rows from entityVersionClone, so this counts
		// only rows with real data.
		int currentSendCount = entityVersionClone.getRowsCount();
		AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Registros a enviar (1): %d", entityVersion.getName(), currentSendCount));
		if (currentSendCount > 0) {
			int channel = NetworkManager.getActiveChannel(mContext);
			entityVersionClone = getEntityDataToSendByChannel(channel, entityVersionClone);
			// The returned rows are discarded here; this call only removes rows that the channel
			// filter left without data.
			splitData(entityVersionClone);
			sendPackage(entityVersionClone);
		}
		if (limitedEntityVersionClone != null && limitedEntityVersionClone.getRowsCount() > 0) {
			if (mSendEmptyData) {
				sendPackage(limitedEntityVersionClone);
			} else {
				Global.getDatabaseManager(mContext).insertEntity(limitedEntityVersionClone, EntitiesConnector.ActionOperation.UPDATE, false);
				deleteRows(limitedEntityVersionClone);
			}
		}
		sendOnSendData();
		return sendResult;
	}
	
	/**
	 * Sends one package and applies its result through a table named TMP_ plus the entity name. If
	 * that table already exists with rows, an earlier package's result was recorded but not yet
	 * applied, so it is applied without sending again. Otherwise the table is rebuilt to list, per
	 * operation id, the delete flag and the fields sent. The package is then sent and the response
	 * written into the table before completeSend applies it.
	 */
	private void sendPackage(EntityVersion entityVersionClone) {
		int currentSendCount = entityVersionClone.getRowsCount();
		if (currentSendCount > 0) {
			AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Registros a enviar (2): %d", entityVersionClone.getName(), currentSendCount));
			PackageSenderManager packageSenderManager = getPackageSenderManager();
			packageSenderManager.setSendDataListener((packageStatus, count, size) -> {
				if (packageStatus >= PackageStatus.PreProcessing.getStatus()) {
					sendOnDataProgress(count, size);
				}
			});
			EntityVersion entityVersionProcessed;
			DatabaseManager dbm = Global.getDatabaseManager();
			String tmpTableName = getTmpTableName(entityVersionClone);
			if (existsTable(dbm, tmpTableName) && hasRows(dbm, tmpTableName)) {
				completeSend(dbm, entityVersionClone);
				packageSenderManager.success(entityVersionClone.getIdentity().getLong());
				AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Completado", entityVersionClone.getName()));
			} else {
				createTmpTable(dbm, entityVersionClone, tmpTableName);
				insertFieldsToSend(dbm, entityVersionClone, tmpTableName);
				entityVersionProcessed = packageSenderManager.send(entityVersionClone);
				if (entityVersionProcessed != null) {
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Procesado OK", entityVersionClone.getName()));
					updateTmpSentData(dbm, entityVersionProcessed);
					completeSend(dbm, entityVersionClone);
					packageSenderManager.success(entityVersionClone.getIdentity().getLong());
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Completado", entityVersionClone.getName()));
				} else {
					AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Procesado KO", entityVersionClone.getName()));
					// While the manager still holds the package as pending, the TMP_ record is
					// kept so a later pass can resume it.
					if (!packageSenderManager.isDataPending(entityVersionClone.getIdentity().getLong())) {
						dbm.dropTable(tmpTableName);
						AMPLogManager.info(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - Borrado de tabla temporal: ", entityVersionClone.getName(), tmpTableName));
					}
				}
			}
		}
	}
	
	/**
	 * Collects the operations edited since the package read time before updateSentData runs,
	 * because that bulk update itself sets $update_date and would otherwise make every row look
	 * edited. A missing TMP_ table is only logged.
	 */
	private void completeSend(DatabaseManager dbm, EntityVersion entityVersion) {
		ArrayList<String> updatedOps = getModifiedOperationIds(dbm, entityVersion.getName());
		String tmpTableName = getTmpTableName(entityVersion);
		if (existsTable(dbm, tmpTableName)) {
			updateSentData(dbm, updatedOps, entityVersion, tmpTableName);
		} else {
			AMPLogManager.warn(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - No existe la tabla %s", entityVersion.getName(), tmpTableName));
		}
	}
	
	/**
	 * Returns a clone in which every non-$ column that is not in the schema, or whose value fails
	 * isValidType, is removed. It walks the original and deletes from the clone at the same row
	 * index, so the loop never edits the list it iterates.
	 */
	private EntityVersion getEntityDataToSend(EntityVersion entityVersion) {
		EntityVersion entityVersionClone = entityVersion.clone();
		for (int j = 0; j < entityVersion.getRowsCount(); j++) {
			for (EntityColumn column : entityVersion.getRows().get(j).getColumns()) {
				if (column.getName().startsWith("$")) {
					continue;
				}
				String value = column.getValue();
				FieldVersion field = entityVersion.getColumnByName(column.getName());
				if (field == null) {
					entityVersionClone.getXmlDataSerialized().getEntity().getRowAt(j).deleteColumn(column);
				} else {
					if (!isValidType(value, field.getFieldType())) {
						entityVersionClone.getXmlDataSerialized().getEntity().getRowAt(j).deleteColumn(column);
					}
				}
			}
		}
		return entityVersionClone;
	}
	
	/**
	 * Applies the same channel rule as getDataToSendByChannel to every row of a clone. Each row
	 * that loses a column also gets $delete set to "false", so a row sent only in part is kept
	 * rather than deleted when the result is applied.
	 */
	private EntityVersion getEntityDataToSendByChannel(int channel, EntityVersion entityVersion) {
		EntityVersion entityVersionClone = entityVersion.clone();
		ArrayList<String> features = new ArrayList<String>();
		for (FieldVersion field : entityVersion.getColumns()) {
			if (field.getChannel() < 4 && field.getChannel() <= channel) {
				if (channel != 6) {
					features.add(field.getName());
				}
			} else if (field.getChannel() == 6) {
				features.add(field.getName());
			}
		}

		for (int i = 0; i < entityVersion.getRowsCount(); i++) {
			EntityRow row = entityVersion.getRows().get(i);
			if (row == null || row.getColumnsSize() <= 0) {
				continue;
			}
			for (EntityColumn column : row.getColumns()) {
				if(column.getName().startsWith("$") || features.contains(column.getName())) {
					continue;
				}
				entityVersionClone.getXmlDataSerialized().getEntity().getRowAt(i).deleteColumn(column);
				// Añade a la fila el campo de borrado a false
				entityVersionClone.getXmlDataSerialized().getEntity().getRowAt(i).setColumnValue("$delete", "false");
			}
		}
		return entityVersionClone;
	}
	
	/**
	 * Leaves in entityVersion only the rows that checkIfCanSend accepts and returns a clone
	 * holding the others. Row states follow their rows so both lists stay index-aligned. Example:
	 * rows [A with data, B with only keys] leave A and its state in entityVersion and put B in the
	 * returned clone.
	 */
	private EntityVersion splitData(EntityVersion entityVersion) {
		EntityVersion entityVersionClone = entityVersion.clone();
		entityVersionClone.getXmlDataSerialized().getEntity().clearRows();
		entityVersionClone.getXmlRowState().clear();
		ArrayList<EntityRow> splitRows = new ArrayList<>();
		ArrayList<String> splitRowStates = new ArrayList<>();
		for (int i = 0; i < entityVersion.getRowsCount(); i++) {
			EntityRow row = entityVersion.getRows().get(i);
			if (checkIfCanSend(row, entityVersion.getColumns())) {
				splitRows.add(row);
				splitRowStates.add(entityVersion.getXmlRowState().get(i));
			} else {
				entityVersionClone.getXmlDataSerialized().getEntity().addRow(row);
				entityVersionClone.getXmlRowState().add(entityVersion.getXmlRowState().get(i));
			}
		}
		entityVersion.getXmlDataSerialized().getEntity().setRows(splitRows);
		entityVersion.setXmlRowState(splitRowStates);
		return entityVersionClone;
	}
	
	private boolean existsTable(DatabaseManager dbm, String tableName) {
		// The name is looked up in the SQLite catalogue, so the check covers tables only.
		return dbm.check("SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'");
	}
	
	private boolean hasRows(DatabaseManager dbm, String tableName) {
		return dbm.check("select * from [" + tableName + "] limit 1");
	}
	
	/**
	 * Copies the entity table under the temporary name, adds a TEXT $fields_to_send column, and
	 * deletes every row with an empty condition, so the table starts empty whatever copyTable
	 * carried over.
	 */
	private void createTmpTable(DatabaseManager dbm, EntityVersion entityVersion, String tableName) {
		dbm.copyTable(entityVersion.getName(), tableName);
		ColumnDefinition columnDefinition = new ColumnDefinition();
		columnDefinition.setName("$fields_to_send");
		columnDefinition.setType("TEXT");
		dbm.alterTable(tableName, new ColumnDefinition[] { columnDefinition });
		dbm.delete(tableName, "");
	}
	
	/**
	 * Writes one record per row holding its $operation_id, $delete and the comma list of its non-$
	 * column names, each followed by a comma. Example: columns $operation_id, name, age give
	 * "name,age,". The puts sit inside the column loop, so a row without columns yields an empty
	 * record.
	 */
	private void insertFieldsToSend(DatabaseManager dbm, EntityVersion entityVersion, String tableName) {
		ArrayList<HashMap<String, String>> values = new ArrayList<>();
		for (EntityRow row : entityVersion.getRows()) {
			HashMap<String, String> fieldsToSend = new HashMap<>();
			StringBuilder fieldsToSendStr = new StringBuilder();
			for (EntityColumn column : row.getColumns()) {
				if (!column.getName().startsWith("$")) {
					fieldsToSendStr.append(column.getName()).append(",");
				}
				fieldsToSend.put("$operation_id", row.getColumnValue("$operation_id"));
				fieldsToSend.put("$delete", row.getColumnValue("$delete"));
				fieldsToSend.put("$fields_to_send", fieldsToSendStr.toString());
			}
			values.add(fieldsToSend);
		}
		dbm.insert(tableName, values.toArray(new HashMap[0]), false);
	}
	
	/**
	 * Builds a single bulk update of the TMP_ table that sets every column returned by the service
	 * for each operation id. Example: a reply row with op id X and $PK 7 adds a WHEN branch 'X'
	 * THEN '7' to the $PK clause. The WHERE clause limits the update to the returned ids.
	 */
	private void updateTmpSentData(DatabaseManager dbm, EntityVersion pendingSent) {
		String tmpTableName = getTmpTableName(pendingSent);
		if (existsTable(dbm, tmpTableName)) {
			BulkUpdate pendingBulkUpdate = new BulkUpdate(tmpTableName, new FieldValuesArrayList(), "");
			ArrayList<String> pendingOps = new ArrayList<>();
			for (EntityRow row : pendingSent.getRows()) {
				String operationId = row.getColumnValue("$operation_id");
				for (EntityColumn column : row.getColumns()) {
					pendingBulkUpdate.getFieldValues().put(column.getName(), "$operation_id", operationId, column.getValue());
				}
				pendingOps.add(quoteLiteral(operationId));
			}
			pendingBulkUpdate.setCondition(String.format("[$operation_id] in (%s)", TextUtils.join(",", pendingOps)));
			long time = System.currentTimeMillis();
			bulkUpdate(dbm, pendingBulkUpdate);
			Log.d("TMPBULKUPDATE", String.valueOf(System.currentTimeMillis() - time));
		} else {
			AMPLogManager.warn(String.format(Locale.getDefault(), "Env\u00edo de datos (p) - Entidad: %s - No existe la tabla %s", pendingSent.getName(), tmpTableName));
		}
	}
	
	/**
	 * Returns the operations whose `$update_date` is later than the time the package's rows were
	 * read, that is the rows edited while the package was sent.
	 */
	private ArrayList<String> getModifiedOperationIds(DatabaseManager dbm, String entityName) {
		HashMap<String, String>[] modifiedOps = dbm.executeSelect(String.format(Locale.getDefault(), "select [$operation_id] from %s where cast([$update_date] as numeric) > %d",
				entityName, mPackageReadDate));
		ArrayList<String> updatedOps = new ArrayList<>();
		for (HashMap<String, String> row : modifiedOps) {
			updatedOps.add(row.get("$operation_id"));
		}
		return updatedOps;
	}
	
	/**
	 * Applies a recorded package result to the entity table, then drops the TMP_ table. Recorded
	 * rows fall into three cases. Deletes that have a $PK are removed together with their blob
	 * files. Non-deletes without a $PK get ready-to-send false and a new update date. Non-deletes
	 * with a $PK are bulk-updated with the returned keys and values. A delete without a $PK is
	 * left untouched. Rows edited during the send keep their flags and field lists so they go out
	 * again.
	 */
	private void updateSentData(DatabaseManager dbm, ArrayList<String> updatedOps, EntityVersion entityVersion, String tmpTableName) {
		long time = System.currentTimeMillis();
		String entityName = entityVersion.getName();
		HashMap<String, String>[] sentData = dbm.executeSelect("select * from " + tmpTableName);
		Log.d("TMPROWS", String.valueOf(System.currentTimeMillis() - time));
		ArrayList<String> deleteOps = new ArrayList<>();
		ArrayList<String> updateOps = new ArrayList<>();
		ArrayList<String> readyToSendFalseOps = new ArrayList<>();
		for (HashMap<String, String> row : sentData) {
			String operationId = row.get("$operation_id");
			String pk = row.get("$PK");
			if (Objects.equals(row.get("$delete"), "true")) {
				if (pk != null) {
					deleteOps.add(quoteLiteral(operationId));
				}
			} else {
				if (pk == null) {
					readyToSendFalseOps.add(quoteLiteral(operationId));
				} else {
					updateOps.add(quoteLiteral(operationId));
				}
			}
		}
		HashMap<String, String>[] updateFields = new HashMap[0];
		String updateFieldsCondition = null;
		if (updateOps.size() > 0) {
			String updateOpsStr = TextUtils.join(",", updateOps);
			updateFieldsCondition = String.format("[$operation_id] in (%s)", updateOpsStr);
			time = System.currentTimeMillis();
			updateFields = dbm.executeSelect(String.format("select [$operation_id],[$update_fields] from %s where %s", entityName, updateFieldsCondition));
			Log.d("UPDATEFIELDS", String.valueOf(System.currentTimeMillis() - time));
		}
		BulkUpdate bulkUpdate = new BulkUpdate(entityName, new FieldValuesArrayList(), "");
		String blobs = TextUtils.join(",", getAllBlobNames(entityVersion).toArray());
		for (HashMap<String, String> row : sentData) {
			String pk = row.get("$PK");
			if (pk == null) {
				continue;
			}
			String operationId = row.get("$operation_id");
			String condition = "[$operation_id]=" + quoteLiteral(operationId);
			if (Objects.equals(row.get("$delete"), "true")) {
				// Blob files are deleted while the rows still exist, because their paths are read
				// from those rows before the delete statement below.
				if (blobs != null && blobs.length() > 0){
					deleteBlobs(dbm, entityName, blobs, condition);
				}
			} else {
				// $action_operation is set to "U" for every updated row, edited during the send or
				// not.
				bulkUpdate.getFieldValues().put("$action_operation", "$operation_id", operationId, "U");
				if (!updatedOps.contains(operationId)) {
					if (updateFields.length > 0) {
						HashMap<String, String> updateFieldsRow = getRowByOperationId(updateFields, operationId);
						if (updateFieldsRow != null) {
							// Only fields not sent in this package stay listed. Example:
							// $update_fields "name,age,city" and $fields_to_send "name,age," leave
							// "city,".
							String[] modifiedFields = updateFieldsRow.get("$update_fields").split(",");
							List<String> sentFields = Arrays.asList(row.get("$fields_to_send").split(","));
							StringBuilder newUpdateFields = new StringBuilder();
							for (String field : modifiedFields) {
								if (!sentFields.contains(field)) {
									newUpdateFields.append(field).append(",");
								}
							}
							bulkUpdate.getFieldValues().put("$update_fields", "$operation_id", operationId, newUpdateFields.toString());
						}
					}
					bulkUpdate.getFieldValues().put("$ready_to_send", "$operation_id", operationId, "false");
				}
				for (Map.Entry<String, String> entry : row.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					// Copies data columns, $PK and $HDN-prefixed columns; the TMP_ bookkeeping
					// columns such as $delete and $fields_to_send are not written to the entity.
					if (!entry.getKey().startsWith("$") || entry.getKey().equals("$PK") || entry.getKey().startsWith("$HDN")) {
						bulkUpdate.getFieldValues().put(entry.getKey(), "$operation_id", operationId, entry.getValue());
					}
				}
			}
		}
		
		if (deleteOps.size() > 0) {
			String deleteOpsStr = TextUtils.join(",", deleteOps);
			String deleteCondition = String.format("[$operation_id] in (%s)", deleteOpsStr);
			time = System.currentTimeMillis();
			dbm.execSQL(String.format("delete from %s where %s", entityName, deleteCondition));
			Log.d("DELETEROWS", String.valueOf(System.currentTimeMillis() - time));
		}
		
		// The condition covers only updated rows with a $PK, so the CASE branches for other ids
		// are never reached.
		if (updateFieldsCondition != null && updateFieldsCondition.length() > 0) {
			bulkUpdate.setCondition(updateFieldsCondition);
			bulkUpdate(dbm, bulkUpdate);
			Log.d("BULKUPDATE", String.valueOf(System.currentTimeMillis() - time));
		}
		
		if (!readyToSendFalseOps.isEmpty()) {
			String opsStr = TextUtils.join(",", readyToSendFalseOps);
			// An anonymous HashMap subclass with an initializer block fills the two values inline.
			dbm.update(entityName, new HashMap<String, String>() {{
				put("$ready_to_send", String.valueOf(false));
				put("$update_date", String.valueOf(System.currentTimeMillis()));
			}}, String.format("[%s] in (%s)", "$operation_id", opsStr), false, true);
			AMPLogManager.info(String.format("Env\u00edo de datos (p) - Entidad: %s - Registros con $PK null: %s", entityName, opsStr));
		}
		
		dbm.dropTable(tmpTableName);
	}

	/**
	 * For each matched row, deletes every non-empty blob path that exists on disk and its
	 * thumbnail, if present.
	 */
	private void deleteBlobs(DatabaseManager dbm, String entityName, String blobs, String condition) {
		HashMap<String, String>[] blobValues = dbm.executeSelect(String.format("select %s from %s where %s", blobs, entityName, condition));
		if (blobValues == null || blobValues.length <= 0) {
			return;
		}
		for (HashMap<String, String> blobValue : blobValues) {
			for (Map.Entry<String, String> file : blobValue.entrySet()) {
				String path = file.getValue();
				if (path == null || path.length() <= 0) {
					continue;
				}
				if (FilesUtil.exists(path)) {
					FilesUtil.deleteFile(path);
				}
				String thumbnailPath = Path.getThumbnailPath(path);
				if (FilesUtil.exists(thumbnailPath)) {
					FilesUtil.deleteFile(thumbnailPath);
				}
			}
		}
	}

	// UPDATEs masivos

	public void bulkUpdate(DatabaseManager dbm, BulkUpdate bulkUpdate) {

		final StringBuilder sql = new StringBuilder("update " + bulkUpdate.getTable() + " ");

		sql.append("SET [$update_date] = '").append(System.currentTimeMillis()).append("'");

		for(FieldValue fieldValue : bulkUpdate.getFieldValues()) {

			sql.append(",").append(quoteIdentifier(fieldValue.getUpdateField())).append(" =\r\nCASE ").append(quoteIdentifier(fieldValue.getConditiondField())).append("\r\n");

			for(Update update : fieldValue.getUpdates()) {
				sql.append("WHEN ").append(quoteLiteral(update.getConditionValue()))
						.append(" THEN '").append(update.getNewValue().replace("'","''")).append("'\r\n");
			}
			sql.append("ELSE ").append(quoteIdentifier(fieldValue.getUpdateField())).append("\r\n").append("END\r\n");
		}

		sql.append("WHERE ").append(bulkUpdate.getCondition());
		dbm.inTransaction(connector -> connector.execSQL(sql.toString()));
	}
	
	/**
	 * One table per entity, e.g. Orders gives TMP_Orders, so a recorded package survives between
	 * passes.
	 */
	private String getTmpTableName(EntityVersion entityVersion) {
		return "TMP_" + entityVersion.getName();
	}

	private static String quoteLiteral(String value) {
		// Doubles single quotes and wraps the value, so it's becomes 'it''s'; a null value becomes
		// the text 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private static String quoteIdentifier(String name) {
		// Doubles embedded double quotes, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Returns the first map holding the id as any value; the maps passed here hold only
	 * $operation_id and $update_fields.
	 */
	private HashMap<String, String> getRowByOperationId(HashMap<String, String>[] rows, String operationId) {
		for (HashMap<String, String> row : rows) {
			if (row.containsValue(operationId)) {
				return row;
			}
		}
		return null;
	}
	
	/**
	 * Local delete for rows flagged $delete "true": their blob files and thumbnails are removed
	 * first, then the row is deleted by operation id.
	 */
	private void deleteRows(EntityVersion entityVersion) {

		DatabaseManager dbm = Global.getDatabaseManager(mContext);

		String blobs = TextUtils.join(",", getAllBlobNames(entityVersion).toArray());

		for (EntityRow row : entityVersion.getRows()) {
			if (Objects.equals(row.getColumnValue("$delete"), "true")) {
				String condition = "[$operation_id]=" + quoteLiteral(row.getColumnValue("$operation_id"));
				// Borrar blobs
				if (blobs != null && blobs.length() > 0){
					deleteBlobs(dbm, entityVersion.getName(), blobs, condition);
				}
				// Borrar de la entidad
				dbm.delete(entityVersion.getName(), condition);
			}
		}
	}
	
	private boolean isValidType(String value, String type) {
		// A null or empty value is valid only for string and char types, so an empty numeric or
		// date value drops the column.
		if (value == null || value.isEmpty()) {
			return type.equals("STRING") || type.equals("STRING_INDEX") || type.equals("CHAR");
		}
		switch (type) {
		case "INTEGER":
			try {
				// Parsing enforces ranges, not just digits: "300" fails BYTE and "3.5" fails
				// INTEGER. BOOLEAN accepts exactly "true" or "false".
				Integer.parseInt(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
			case "DECIMAL":
			try {
				Float.parseFloat(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
			case "BYTE":
			try {
				Byte.parseByte(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
			case "LONG":
			try {
				Long.parseLong(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
			case "BOOLEAN":
			return value.equals(Boolean.TRUE.toString()) || value.equals(Boolean.FALSE.toString());
			case "DATETIME":
			// Needs two digits, slash, two digits, slash, four digits, a space and three
			// colon-separated digit pairs, with optional 1 to 3 fraction digits. Only the digit
			// layout is checked.
			return Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", value) || Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", value);
			case "USER":
			return !TextUtils.isEmpty(value) && Global.getDatabaseManager().getUser(value) != null;
			default:
			// Types not listed, such as BINARY, accept any non-empty value.
			return true;
		}
	}
	
	/**
	 * A new manager is built on each call. With a syncSend token, CustomPackageSenderManager sends
	 * packages under that token; otherwise the default manager is used.
	 */
	private PackageSenderManager getPackageSenderManager() {
		PackageSenderManager packageSenderManager;
		if (mToken != null) {
			packageSenderManager = new CustomPackageSenderManager(mContext, mToken);
		} else {
			packageSenderManager = new PackageSenderManager(mContext);
		}
		return packageSenderManager;
	}
	
	/**
	 * Hilo de envío de datos
	 * 
	 */
	private class SendDataThread extends Thread{

		boolean mReExecution = false;
		
		public SendDataThread(){	}

		@Override
		public void run() {

			Log.d("SendDataThread", "Hilo de env\u00edo iniciado.");
			
			mSending = true;
			
			do{
				
				// Cleared before the pass, so a reExecute arriving during the pass survives to the
				// loop check.
				mReExecution = false;
				
				try {
					sendOnStartSend();
					processEntitiesData();
				}
				catch (Exception ex) {
					
					String errorMessage = getErrorMessage(ex);
					AMPLogManager.warn(Global.getStackTraceLog("Env\u00edo de datos - Error: " + errorMessage, ex));
					
				}

			}while(mReExecution);

			mSending = false;
			mToken = null;
			sendOnStopSend();
			
			Log.d("SendDataThread", "Hilo de env\u00edo finalizado.");

		}

		public void reExecute(){
			mReExecution = true;
			Log.d("SendDataThread", "Re-ejecuci\u00f3n del hilo");
		}
	}
	
	/***
	 * Escucha para la sincronización segura de datos
	 * 
	 */
	public interface OnSendDataListener{

		/***
		 * Evento que indica que se ha terminado de sincronizar completamente con el servidor
		 */
		public void onStopSend();

		/***
		 * Evento que indica que se ha comenzado a sincronizar completamente con el servidor
		 */
		public void onStartSend();

		/***
		 * Evento que indica que se ha modificado información de algún registro local
		 */
		public void onSendData();

		/***
		 * Evento que indica el progreso de envío de datos
		 */
		public void onDataProgress(int dataSent, int dataTotal);
		
	}
	
	/**
	 * Groups WHEN branches by target column. put appends a branch to an existing column entry or
	 * creates one; a later put for the same column keeps the first key column. Example:
	 * put("name", "$operation_id", "A", "x") then put("name", "$operation_id", "B", "y") give one
	 * clause with two branches. get is a linear search by column name, separate from
	 * ArrayList.get(int).
	 */
	private static class FieldValuesArrayList extends ArrayList<FieldValue> {
		
		public void put(String updateField, String conditiondField, String conditionValue, String value) {
			FieldValue fieldValue = get(updateField);
			if (fieldValue == null) {
				fieldValue =  new FieldValue(updateField, conditiondField, new ArrayList<Update>());
				add(fieldValue);
			}
			fieldValue.getUpdates().add(new Update(conditionValue, value));
		}
		
		public FieldValue get(String updateField) {
			for (FieldValue fieldValue : this) {
				if (fieldValue.getUpdateField().equals(updateField)) {
					return fieldValue;
				}
			}
			return null;
		}
	}
	
	/**
	 * One SET clause of a bulk update: the column written, the key column tested by CASE, and the
	 * branches.
	 */
	private static class FieldValue {
		public String updateField;
		public String conditiondField;
		public ArrayList<Update> updates;
		
		public FieldValue(String updateField, String conditiondField, ArrayList<Update> updates) {
			this.updateField = updateField;
			this.conditiondField = conditiondField;
			this.updates = updates;
		}
		
		public String getUpdateField() {
			return updateField;
		}
		
		public void setUpdateField(String updateField) {
			this.updateField = updateField;
		}
		
		public String getConditiondField() {
			return conditiondField;
		}
		
		public void setConditiondField(String conditiondField) {
			this.conditiondField = conditiondField;
		}
		
		public ArrayList<Update> getUpdates() {
			return updates;
		}
		
		public void setUpdates(ArrayList<Update> updates) {
			this.updates = updates;
		}
	}
	
	/**
	 * One WHEN branch: the key value to match and the new value.
	 */
	private static class Update {
		public String conditionValue;
		public String newValue;
		public Update(String conditionValue, String newValue) {
			this.conditionValue = conditionValue;
			this.newValue = newValue;
		}
		public String getConditionValue() {
			return conditionValue;
		}
		
		public void setConditionValue(String conditionValue) {
			this.conditionValue = conditionValue;
		}
		
		public String getNewValue() {
			return newValue;
		}
		
		public void setNewValue(String newValue) {
			this.newValue = newValue;
		}
	}
	
	/**
	 * Table, per-column clauses and WHERE text for bulkUpdate. The constructor's condition is
	 * empty, so callers set it before running the update.
	 */
	private static class BulkUpdate {
		
		public BulkUpdate(String table, FieldValuesArrayList fieldValues, String condition) {
			this.table = table;
			this.fieldValues = fieldValues;
			this.condition = condition;
		}
		
		public String table;
		public FieldValuesArrayList fieldValues;
		public String condition;
		
		public String getTable() {
			return table;
		}
		
		public void setTable(String table) {
			this.table = table;
		}
		
		public FieldValuesArrayList getFieldValues() {
			return fieldValues;
		}
		
		public void setFieldValues(FieldValuesArrayList fieldValues) {
			this.fieldValues = fieldValues;
		}
		
		public String getCondition() {
			return condition;
		}
		
		public void setCondition(String condition) {
			this.condition = condition;
		}
		
	}
	
	/**
	 * Package sender that uses a given token. The client id and login come from a user fetched
	 * lazily with that token. While the fetch fails, they are 0 and an empty login, and the fetch
	 * is retried on the next call.
	 */
	private static class CustomPackageSenderManager extends PackageSenderManager {
		private User user;
		private SecurityToken securityToken;
		
		public CustomPackageSenderManager(Context context, SecurityToken securityToken) {
			super(context);
			this.securityToken = securityToken;
		}
		
		@Override
		public SecurityToken getSecurityToken() {
			return securityToken;
		}
		
		@Override
		public int getClientId() {
			return getUser() != null ? (int) getUser().getrfClient() : 0;
		}
		
		@Override
		protected String getUserLogin() {
			return getUser() != null ? getUser().getLogin() : "";
		}
		
		private User getUser() {
			if (user == null && securityToken != null) {
				try {
					user = Global.getWebServiceManager().getUser(securityToken);
				} catch (Exception ex) {
				}
			}
			return user;
		}
	}
}
