/*
 * Copies the files listed in the APK's asset lists into the app's data directory on a background
 * thread, then notifies an optional listener. The main list and an optional custom list are read
 * from assets and merged. When Global.UPDATED is set, lib-directory files not in the merged list
 * are deleted first. Each listed file is then copied when it is missing, its size differs or the
 * app was updated.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.obrovio.core.data.AssetFilesCollection;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class AssetFilesManager {

	/**
	 * Held only weakly, so the instance can be collected; getInstance then builds a new one, and a
	 * listener set by earlier init calls is lost.
	 */
	private static WeakReference<AssetFilesManager> INSTANCE = null;
	private final String TAG = "AssetFilesManager";

	private final String ASSETFILESCOLLECTION_NAME = "assetFilesCollection.xml";
	private final String CUSTOM_ASSETFILESCOLLECTION_NAME = "custom_files.xml";

	private final AssetManager mAssets;
	private OnInitListener mInitListener;

	private AssetFilesManager(Context context)
	{
		mAssets = context.getAssets();
	}

	public static AssetFilesManager getInstance(Context context)
	{
		if(INSTANCE == null || INSTANCE.get() == null)
		{
			INSTANCE = new WeakReference<AssetFilesManager>(new AssetFilesManager(context));
		}
		return INSTANCE.get();
	}

	/**
	 * Returns at once; the listener runs on the worker thread, and only if reading, deleting and
	 * copying finish without an exception.
	 */
	public void init(OnInitListener listener)
	{
		mInitListener = listener;

		Thread thread = new Thread(InitApp);
		thread.start();
	}

	//Se incian los procesos de actualización
	private final Runnable InitApp = new Runnable() {
		@Override
		public void run() {
			try{

				//Leo archivos originales
				AssetFilesCollection filesCollection = getAssetFiles(ASSETFILESCOLLECTION_NAME);
				//leo archivos custom (puede ser vacio)
				AssetFilesCollection customFilesCollection = getAssetFiles(CUSTOM_ASSETFILESCOLLECTION_NAME);
				//los añado a la coleccion
				filesCollection.addFiles(customFilesCollection);
				// Stale lib files are removed before copying, so the deletion pass sees only files
				// already on disk.
				if(Global.UPDATED)
					deleteDeprecatedLibFiles(filesCollection);

				copyFiles(filesCollection);
				if(mInitListener != null)
					mInitListener.onInit();

			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	};

	public interface OnInitListener {
		void onInit();
	}

	/**
	 * A missing or unreadable list raises IOException, which yields an empty collection, so
	 * custom_files.xml may be absent.
	 */
	private AssetFilesCollection getAssetFiles(String collectionName){
		AssetFilesCollection afc = new AssetFilesCollection();
		try {
			InputStream input = mAssets.open(collectionName);
			FilesManager.loadObjectFromStream(input, afc);
			input.close();
		} catch (IOException e) {
		}
		return afc;
	}

	private boolean isExternalPathAvailable() {
		File _extPath = new File(FilesUtil.getExternalPath());
		if (!_extPath.exists() || !_extPath.canRead())
			return false;
		return true;
	}

	private void copyFiles(AssetFilesCollection filesCollection) {

		if(filesCollection.getFiles() != null && filesCollection.getFiles() != null){
			for (String file : filesCollection.getFiles()) {
				String localFilePath = getLocalFilePath(file);
				// The parent directory is everything before the last '/'; if it cannot be created
				// the file is skipped.
				if(FilesUtil.createDirectory(localFilePath.substring(0, localFilePath.lastIndexOf('/')), false, true)){
					File f = new File(localFilePath);
					try {
						InputStream inputStream = mAssets.open(file);
						// available() is used as the asset's size; when UPDATED is true every
						// listed file is rewritten, even if sizes match.
						if (!f.exists() || f.length() != inputStream.available() || Global.UPDATED) {
							Log.d("AssetFilesManager", file);
							OutputStream outputStream = new FileOutputStream(localFilePath);
							byte[] buffer = new byte[1024];
							int length;
							while ((length = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, length);
							}
							outputStream.flush();
							outputStream.close();
						}

						inputStream.close();

					} catch (Exception e) {
						// A failure on one file is logged and the loop moves on to the next file.
						Log.e("tag", e.getMessage());
					}
				}
			}
		}
	}



	private void deleteDeprecatedLibFiles(AssetFilesCollection filesCollection) throws IOException {
		File libDir = new File(Path.getLibDir());
		if(libDir.exists() && libDir.isDirectory()){
			// Lists every file under the lib directory recursively, keeping .nomedia files and
			// profile.js out of the candidate set so they are never deleted.
			Collection<File> libFiles = FileUtils.listFiles(libDir,new IOFileFilter() {
				@Override
				public boolean accept(File file) {
					return !file.getPath().endsWith(".nomedia") && !file.getName().equals("profile.js");
				}

				@Override
				public boolean accept(File dir, String name) {
					return false;
				}
			},TrueFileFilter.INSTANCE);


			if(filesCollection != null && filesCollection.getFiles() != null){
				// Each lib file is kept only if it equals the mapped local path of some listed
				// asset; all others are deleted.
				for (File fileLib : libFiles) {
					String pathLib = fileLib.getPath();
					boolean isDeprecatedLibDirFile = true;

					for (String fileAsset : filesCollection.getFiles()) {
						if(pathLib.equals(getLocalFilePath(fileAsset))) {
							isDeprecatedLibDirFile = false;
						}
					}

					if(isDeprecatedLibDirFile){
						fileLib.delete();
						Log.d("AssetFilesManager","Delete: "+ pathLib);
					}
				}
			}
		}

	}

	/**
	 * Se convierte ruta del asset a lugar donde deberia estar
	 */
	private String getLocalFilePath(String file){

		// Only a leading "www/" is dropped: "www/js/app.js" maps to "js/app.js" and "img/a.png"
		// stays as it is, both appended to the data directory.
		String path = file.startsWith("www/") ? file.replaceFirst("www/","") : file;
		return Path.getDataDir().concat(path);
	}

}
