/*
 * Reads and writes the app's files, all through static methods with no shared state except the
 * directory filter. ISerializable objects go to disk as XML with namespace prefixes stripped, and
 * come back through the same Serializer. Text files are encrypted or decrypted with Cryptographer.
 * Entity versions are gathered from one entity.xml per subdirectory. The SQLite database is copied
 * to and from an external backup, the JS profile file is loaded and saved, files or content URIs
 * are copied into a temporary directory, and files are zipped or unzipped. The path overloads
 * build a File and delegate to the File or stream variant.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.core.util.cryptographer.Cryptographer.EncryptType;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * Clase de utilidades para leer y escribir archivos en disco.
 */
public class FilesManager {
	
    /*
     * Escribe en el sistema de archivos el valor de un objeto 
     * serializable (no debe ser una lista) 
     */
    public static void saveObjectToFile(String path, String fileName,
             ISerializable objectSerialize) throws IOException {
    	// The path is concatenated directly, so it must end with a separator: "/data/x/" plus
    	// "a.xml" gives "/data/x/a.xml", but "/data/x" gives "/data/xa.xml".
    	fileName = path.concat(fileName);
        boolean success = FilesUtil.createDirectory(path, false, true);
        // If the directory cannot be created, nothing is written and no exception is raised.
        if (success)
            saveObjectToFile(fileName, objectSerialize);
    }

    /*
     * Escribe en el sistema de archivos el valor de un objeto 
     * serializable (no debe ser una lista) 
     */
    public static void saveObjectToFile(String fileName,
             ISerializable objectSerialize) throws IOException {
    	File file = new File(fileName);
    	saveObjectToFile(file,objectSerialize);
    }
    /*
     * Escribe en el sistema de archivos el valor de un objeto 
     * serializable (no debe ser una lista) 
     */    
    public static void saveObjectToFile(File file,
             ISerializable objectSerialize) throws IOException {
        Serializer xmlSerializer=new Serializer();
        objectSerialize.serialize(xmlSerializer, true);
        // The prefixes are removed before writing, so "<ns:item>" is saved as "<item>".
        String xml = FilesManager.clearNamespaces(xmlSerializer.toXML());
        FilesUtil.saveTextFile(file, xml);
    }      

    /*
     * Carga un objeto desde el sistema de archivos
     */
    public static void loadObjectFromFile(String path, ISerializable serializableObject)
            throws IOException {
        // A null target or a missing file returns quietly and leaves the object unchanged.
        if (serializableObject != null) {
            File tempFile = new File(path);
            if (tempFile.exists()) {
                FileInputStream input = new FileInputStream(tempFile);
                loadObjectFromStream(input, serializableObject);
                input.close();
            }
        }
    }

    /*
     * Carga un objeto desde un stream
     */
    public static void loadObjectFromStream(InputStream stream,
            ISerializable serializableObject) {
        Serializer xmlSerializer=new Serializer();
        // The stream is parsed whole, its property list is handed to the object, and then the
        // serializer's data is released and cleared.
        xmlSerializer.fromXML(stream);
        serializableObject.deserialize(xmlSerializer.getPropertyList());
        xmlSerializer.releaseData();
        xmlSerializer.clearData();
    }    
    
    /*
	 * Cifra un texto con la clave dada y lo guarda en disco.
	 */
	public static void saveFileEncrypt(String content, String path, String fileName,EncryptType encryptType, String key)
			throws IOException {

		// The same direct concatenation as saveObjectToFile applies, and the file is skipped when
		// the directory cannot be created.
		File file = new File(path.concat(fileName));
		boolean success = FilesUtil.createDirectory(path, false, true);
		if (success) {
			Cryptographer crypto = new Cryptographer();
			String encryptedData = crypto.encrypt(encryptType, content, key);
			FilesUtil.saveTextFile(file, encryptedData);
		}
	}   
	
    /*
	 * Obtiene el contenido descifrado de un stream. 
	 */
	public static String getFileDecrypt(InputStream stream, EncryptType encryptType, String key) throws IOException {
	    // The whole stream is read as text, so it should hold what saveFileEncrypt wrote,
	    // decrypted with the same type and key.
	    String encrypedContent = IOUtil.streamToString(stream);
	    Cryptographer deCryptographer = new Cryptographer();
	    String decrypted = deCryptographer.decrypt(encryptType, encrypedContent, key);
		return decrypted;
	}   
	
	/*
	 * Obtiene el contenido descifrado de un archivo cifrado. 
	 */
	public static String getFileDecrypt(File file, EncryptType encryptType, String key) throws IOException {
	    InputStream stream = new FileInputStream(file);
		return getFileDecrypt(stream, encryptType, key);
	}
	
	/**
	 * getFileStream throws FileNotFoundException when the path does not exist.
	 */
	public static String getFileDecrypt(String path, EncryptType encryptType, String key) throws IOException {
		InputStream stream = getFileStream(path);
		return getFileDecrypt(stream, encryptType, key);
	}
	
	/*
	* Obtiene el stream de un archivo en disco.
	* 
	 */
	public static InputStream getFileStream(String path) throws IOException {
		File file = new File(path);
		InputStream stream = new FileInputStream(file);
		return stream;
	}  

	/**
	 * Accepts only directories, so getEntitiesPathList sees one folder per entity group and
	 * ignores loose files.
	 */
	static FileFilter mDirFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isDirectory(); // Return true to process all directories
		}
	};

	/**
	 * Carga las versiones de entidad desde los subdirectorios de la ruta dada
	 * 
	 * @param entitiesPath
	 */
	public static ArrayList<EntityVersion> getEntitiesFromDisk(String entitiesPath) {
		// Returns null, not an empty list, when no subdirectory holds an entity.xml.
		String[] pathList = getEntitiesPathList(entitiesPath);
		if (pathList.length > 0) {
			ArrayList<EntityVersion> entities = new ArrayList<>();
			ArrayList<String> addedEntities = new ArrayList<>();// name of added entities
			// One serializer is reused for every file, which is why clearData runs before each
			// parse so that properties from the previous file do not carry over.
			Serializer xmlSerializer = new Serializer(); 
			for (String version : pathList) {
				try {
					 InputStream stream = getFileStream(version);
					 EntityVersion entityVersion = new EntityVersion();
				     xmlSerializer.clearData();
					 try {
						 xmlSerializer.fromXML(stream);
					 } finally {
						 stream.close();
					 }
	                 entityVersion.deserialize(xmlSerializer.getPropertyList());
					 String name = entityVersion.getName();
					 // Names are deduplicated, so only the first version found for a name is kept;
					 // listFiles gives no guaranteed order, so which one that is may vary.
					 if (!addedEntities.contains(name)) {
						 addedEntities.add(name);
						 entities.add(entityVersion);
					 }
				} catch (IOException e) {
					// An IOException on one file is logged and the loop moves on to the remaining
					// files.
					AMPLogManager.warn(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			return entities;
		}
		return null;
	}

	/**
	 * Creates the backup folder when it is missing and returns whether the copy of the database
	 * file succeeded.
	 */
	public static boolean exportDatabase(Context context) throws IOException{
		String dbPath = Path.getDataBasePath(context);
		String backDbFolder = Path.getExternalDataBaseDir();
		if(!FilesUtil.exists(backDbFolder)) {
			FilesUtil.createDirectory(backDbFolder, true);
		}
		String backPath = Path.getExternalDataBasePath();
		return FilesUtil.copyFile(dbPath, backPath);
	}

	public static boolean importDatabase(Context context) throws IOException{
		String backPath = Path.getExternalDataBasePath();

		try {
			// Opening the backup read-only checks that it is a readable SQLite database before it
			// replaces the live one; a SQLiteException returns false and leaves the live database
			// untouched.
			SQLiteDatabase database = SQLiteDatabase.openDatabase(backPath, null,
					SQLiteDatabase.OPEN_READONLY);
			database.close();

			if(FilesUtil.copyFile(backPath, Path.getDataBasePath(context))) {
				// The external backup directory is removed only after a successful copy.
				deleteExternalDatabaseDir();
				return true;
			}
		}catch (SQLiteException e){
			return false;
		}

		return false;
	}

	public static void deleteExternalDatabaseDir(){
		FilesUtil.deleteDirectory(Path.getExternalDataBaseDir());
	}

	private static String clearNamespaces(String xml) {
	    // The first pattern cannot match closing tags, because "/" is not a word character, so a
	    // second pass handles them: "<a:b></a:b>" becomes "<b></b>".
	    return xml.replaceAll("<\\w*:", "<").replaceAll("</\\w*:", "</");
	}	
	
	/**
	 * Returns the entity.xml path of each immediate subdirectory; a missing directory, no
	 * subdirectories, or subdirectories without that file give an empty array.
	 */
	private static String[] getEntitiesPathList(String entitiesPath){// lista de versiones en cada grupo de entidades
		File dir = new File(entitiesPath);
		if (dir.exists()) {
			File[] directories = dir.listFiles(mDirFilter);//subdirectorios de cada grupo
			if (directories.length > 0) {
				ArrayList<String> versionsList = new ArrayList<>();
				for (File file : directories) {
					String entityPath = file.getAbsolutePath();
					String archivo = getEntityFileFromPath(entityPath);//versiones dentro de una carpeta
					// An empty string from getEntityFileFromPath marks a subdirectory without
					// entity.xml.
					if(archivo.length()>0){
						versionsList.add(archivo);
					}
				}
				
				String[] stringArray = new String[versionsList.size()];
				versionsList.toArray(stringArray);
				return stringArray;
			}
			return new String[0];
		} 
			
		return new String[0];
	}
	
	
	private static String getEntityFileFromPath(String pathEntity){
		File iFile = new File(pathEntity + "/entity.xml");
		if(iFile.exists()){
			return iFile.getPath();
		}
		return "";
	}
	
	/*
	Loads and creates profile from disk
	 */
	public static JSProfile loadProfile(){
		// These defaults are returned when the profile file is missing, unreadable or holds no
		// brace block.
		JSProfile profile = new JSProfile("", new String[]{}, "es_ES", "mobile", "body", "", 2);
		try {
			if (FilesUtil.exists(Path.getProfilePath())) {
				FileInputStream fis = new FileInputStream(Path.getProfilePath());
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without line breaks, which the brace-matching regex below does
				// not need.
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}

				bufferedReader.close();
				isr.close();
				fis.close();

				// The pattern only matches a brace pair with no braces inside, so the stored JSON
				// must be flat; a nested object would be matched on its own instead of the whole
				// profile.
				ArrayList<String> jsonBlocks = Regex.getMatches("\\{[^{}]*\\}", sb.toString());
				if (jsonBlocks.size() > 0) {
					profile = JsonHelper.fromJson(jsonBlocks.get(0), JSProfile.class);
					// The platform is overwritten after loading, whatever value the file held.
					profile.setPlatform(2);
				}
			}
		}catch (Exception ex) {
			AMPLogManager.warn(ex.getMessage());
		}
		return profile;
	}

	public static void saveProfile(JSProfile profile) throws IOException{
		// The saved text has the form "var profile = {...};", which loadProfile reads back by
		// extracting the brace block.
		String text = "var profile = " +JsonHelper.toJson(profile)+";";
		FilesUtil.saveTextFile(Path.getProfilePath(), text);
	}

	public static String copyFileToTemp(String path) throws FileNotFoundException, IOException{
		String tempDir = Path.getTemporaryDir();
		if(!FilesUtil.exists(tempDir)) {
			FilesUtil.createDirectory(tempDir, false);
		}

		File orginalFile = new File(path);
		// The directory string is concatenated directly, so it is expected to end with a
		// separator; the copy keeps the source file's simple name.
		String tempPath = tempDir + orginalFile.getName();
		FilesUtil.saveFile(tempPath, new FileInputStream(orginalFile));
		return tempPath;
	}

	public static String copyFileUriToTemp(Context context, Uri uri)throws FileNotFoundException, IOException{
		String tempDir = Path.getTemporaryDir();
		if(!FilesUtil.exists(tempDir)) {
			FilesUtil.createDirectory(tempDir, false);
		}

		String mimeType = context.getContentResolver().getType(uri);
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		// Named by current millis plus a unique suffix, so files copied in the same millisecond
		// (the picker's images are processed in parallel) stay apart. When the MIME type is
		// unknown, the extension becomes the text "null".
		File tempFile = File.createTempFile(System.currentTimeMillis()+"_", "."+extension, new File(tempDir));
		// The content resolver stream of the URI is copied into the file that createTempFile has
		// just created.
		FilesUtil.copyToFile(context.getContentResolver().openInputStream(uri), tempFile);
		return tempFile.getPath();
	}

	public static void decompress(File dstRootDir, File file) throws IOException {
		ZipFile zipFile = new ZipFile(file);
		try {

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Backslashes are normalized, so an entry named "img\a.png" is written to
			// dstRootDir/img/a.png.
			String entryName = entry.getName().replace("\\", "/");
			// Directory entries are skipped; the folders they name are created below from each
			// file's parent.
			if (entryName.endsWith("/")) {
				continue;
			}

			InputStream inputStream = zipFile.getInputStream(entry);
			File zipFileChild = new File(dstRootDir, entryName);
			// Se descartan las entradas que quedarían fuera del directorio de destino
			if (!zipFileChild.getCanonicalPath().startsWith(dstRootDir.getCanonicalPath() + File.separator)) {
				inputStream.close();
				continue;
			}
			// Parents are created here because skipped directory entries, or their absence from
			// the archive, leave them missing.
			if (!zipFileChild.getParentFile().exists()) {
				zipFileChild.getParentFile().mkdirs();
			}

			FilesUtil.saveFile(zipFileChild, inputStream);
		}
		} finally {
			// The archive is closed even when an entry fails.
			zipFile.close();
		}
	}

	public static void compress(File srcFile, File dstFile) throws IOException {
		// Wraps the single file in an array for the multi-file overload.
		compress(new File[] {srcFile}, dstFile);
	}

	/**
	 * Each file becomes one top-level entry named by its simple name, so two files with the same
	 * name make putNextEntry throw a ZipException for a duplicate entry.
	 */
	public static void compress(File[] files, File dstFile) throws IOException {
		FileOutputStream dest = new FileOutputStream(dstFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		int BUFFER = 1024;

		byte[] data = new byte[BUFFER];

		for (int i = 0; i < files.length; i++) {

			FileInputStream fi = new FileInputStream(files[i]);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

			ZipEntry entry = new ZipEntry(files[i].getName());
			out.putNextEntry(entry);
			int count;

			// Copies the file in chunks of up to 1024 bytes until read returns -1.
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
		}
		// Closing the ZipOutputStream writes the archive's central directory and closes the
		// underlying file stream.
		out.close();
	}

}
