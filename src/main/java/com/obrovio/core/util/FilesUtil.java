package com.obrovio.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.obrovio.core.exceptions.HttpGetException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FilesUtil
{
    public static final int SIZE_BYTES = 0;
    public static final int SIZE_KB = 1;
    public static final int SIZE_MB = 2;
    public static final int SIZE_GB = 3;

    public static String getExternalPath()
    {
        String sdStatus = Environment.getExternalStorageState();
        // These strings are the values of Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY.
        // Since sdReady implies sdAvailable, only a writable mount returns a path.
        boolean sdReady = "mounted".equals(sdStatus);
        boolean sdAvailable = sdReady || "mounted_ro".equals(sdStatus);

        String result = "";
        // Solo se regresa la ruta si el almacenamiento está disponible y con escritura
        if (sdAvailable && sdReady)
        {
            result = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/";
        }

        // The path ends with "/". An empty string means storage is not writable, so callers must
        // check before concatenating.
        return result;
    }

    /**
     * Abre o crea un archivo específico de acuerdo al nombre definido
     * @param fileName Ruta del archivo a abrir o crear
     * @param append Indica si se conserva el contenido de un archivo existente
     * @return Objeto File que hace referencia al archivo
     * @throws IOException Si el archivo no puede crearse
     */
    public static File openFile(String fileName, boolean append) throws IOException
    {
        File file = new File(fileName);
        if (file.exists())
        {
            if (!append)
            {
                // Without append, an existing file is replaced by an empty one.
                file.delete();
                file.createNewFile();
            }
        }
        else
        {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Crea un directorio en la ruta espicificada
     * @param folderPath Ruta del directorio a crear
     * @param recreate Indica si el directorio ya existe deba eliminarse antes de crearse nuevamente
     * @return Un valor true si las condiciones se ejecutan correctamente, de otra manera false
     */
    public static boolean createDirectory(String folderPath, boolean recreate)
    {
        File f = new File(folderPath);
        return createDirectory(f, recreate);
    }

    /**
     * Crea un directorio en la ruta espicificada, opcionalmente con un archivo .nomedia
     * @param folderPath Ruta del directorio a crear
     * @param recreate Indica si el directorio ya existe deba eliminarse antes de crearse nuevamente
     * @param noMedia Indica si se crea un archivo .nomedia dentro del directorio
     * @return Un valor true si las condiciones se ejecutan correctamente, de otra manera false
     */
    public static boolean createDirectory(String folderPath, boolean recreate, boolean noMedia)
    {
        if (createDirectory(new File(folderPath), recreate))
        {
            if (noMedia)
            {
                // A .nomedia file makes the media scanner skip this directory. If it already
                // exists, createNewFile returns false and this still counts as success.
                File noMediaFile = new File(folderPath.concat("/.nomedia"));
                try
                {
                    noMediaFile.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Crea un directorio a partir de un objeto File
     * @param fileDirectory Objeto File con la ruta donde se desea crear el nuevo directorio
     * @param recreate Indica si el directorio ya existe deba eliminarse antes de crearse nuevamente
     * @return Un valor true si las condiciones se ejecutan correctamente, de otra manera false
     */
    public static synchronized boolean createDirectory(File fileDirectory, boolean recreate)
    {
        // This is synchronized on the FilesUtil class, like saveTextFile(File) and readTextFile.
        // Unsynchronized methods such as deleteDirectory do not take part in that lock.
        if (fileDirectory.exists())
        {
            if (recreate)
            {
                // With recreate, the directory and all its content are removed first. Only the
                // mkdirs result is reported.
                deleteDirectory(fileDirectory);
                return fileDirectory.mkdirs();
            }
            else return true;
        }
        else
        {
            return fileDirectory.mkdirs();
        }
    }

    /**
     * Borra un archivo de la ruta especificada. Si el archivo no existe regresa true.
     *
     * @param filePath La ruta completa del archivo a eliminar.
     *
     * @return Un valor true si el archivo ha sido eliminado o no existe.
     */
    public static boolean deleteFile(String filePath)
    {
        File fileToDelete = new File(filePath);
        if (fileToDelete.exists())
        {
            return fileToDelete.delete();
        }
        return true;
    }

    /**
     * Elimina archivos usando un patrón regex de su nombre
     * @param filesDirectory Ruta donde se buscan los archivos
     * @param namePattern Patrón regex que deberá coincidir con el nombre del archivo a eliminar
     * @return Un valor true si se han eliminado correctamente todos los archivos
     */
    public static boolean deleteFiles(String filesDirectory, String namePattern)
    {
        File fileObject = new File(filesDirectory);
        return deleteFiles(fileObject, namePattern);
    }

    /**
     * Elimina archivos usando un patrón regex de su nombre
     * @param fileDirectory Directorio donde se buscan los archivos
     * @param namePattern Patrón regex que deberá coincidir con el nombre del archivo a eliminar
     * @return Un valor true si se han eliminado correctamente todos los archivos
     */
    public static boolean deleteFiles(File fileDirectory, final String namePattern)
    {
        boolean result = true;
        if (fileDirectory.exists())
        {
            File[] fileList = fileDirectory.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // matches() must match the whole name. For example, "log.*\\.txt" matches
                    // "log1.txt" but not "old_log1.txt".
                    return name.matches(namePattern);
                }
            });

            if (fileList != null)
            {
                for (File fileToDelete : fileList)
                {
                    // After the first failed delete, the remaining files are left in place. A
                    // directory that does not exist returns true.
                    if (result)
                    {
                        if (!fileToDelete.delete())
                        {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Borra un directorio y su contenido de la ruta especificada
     *
     * @param path La ruta del directorio.
     *
     */
    public static boolean deleteDirectory(String path)
    {
        return deleteDirectory(new File(path));
    }

    /**
     * Borra una carpeta y su contenido
     *
     * @param fileObject Objeto File que indica la ruta del directorio.
     *
     */
    public static boolean deleteDirectory(File fileObject)
    {
        if (fileObject.exists())
        {
            File[] files = fileObject.listFiles();
            if (null != files)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].isDirectory())
                    {
                        // The results of deleting children are ignored. The final delete fails if
                        // anything inside remains.
                        deleteDirectory(files[i].getPath());
                    }
                    else
                    {
                        files[i].delete();
                    }
                }
            }
            return fileObject.delete();
        }
        // This returns false when the path does not exist, unlike deleteFile, which returns true.
        return false;
    }

    /**
     * Guarda en disco el contenido de una cadena.
     *
     * @param file  Objeto File en donde se guardará la información
     * @param content El contenido de la cadena.
     *
     */
    public static synchronized void saveTextFile(File file, String content) throws IOException
    {
        // The file is always overwritten, and the text is encoded with the platform default
        // charset.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false))))
        {
            out.write(content);
        }
    }

    /**
     * Guarda en disco el contenido de una cadena.
     *
     * @param fileName  La ruta del archivo en donde se guardará la información
     * @param content El contenido de la cadena.
     *
     */
    public static void saveTextFile(String fileName, String content) throws IOException
    {
        File outputFile = new File(fileName);
        saveTextFile(outputFile, content);
    }

    /**
     * Interfaz de actualización de progreso al guardar un archivo
     */
    public interface SaveFileProgress
    {
        void onProgress(long downloadedSize);
    }

    /**
     * Guarda un archivo en disco a partir de un InputStream.
     *
     * @param outputFile  Objeto File donde se guardará el stream
     * @param inputStream El stream a guardar en disco.
     * @param progress Interfaz donde se enviarán las actualizaciones del progreso
     */
    public static void saveFile(File outputFile, InputStream inputStream, SaveFileProgress progress) throws IOException
    {
        // Progress receives cumulative bytes. For example, reads of 16384 and then 100 report
        // 16384 and then 16484.
        byte[] buffer = new byte[16 * 1024];
        // Only the output stream is closed here. The caller owns inputStream.
        try (OutputStream outputStream = new FileOutputStream(outputFile))
        {
            int readBytes;
            int downloadedSize = 0;
            while ((readBytes = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, readBytes);
                if (progress != null)
                {
                    downloadedSize += readBytes;
                    progress.onProgress(downloadedSize);
                }
            }
        }
    }

    /**
     * Guarda un archivo en disco a partir de un InputStream.
     *
     * @param outputFile  Objeto File donde se guardará el stream
     * @param inputStream El stream a guardar en disco.
     *
     */
    public static void saveFile(File outputFile, InputStream inputStream) throws IOException
    {
        saveFile(outputFile, inputStream, null);
    }

    /**
     * Guarda un archivo en disco a partir de un InputStream.
     *
     * @param fileName  La ruta del archivo a guardar.
     * @param inputStream El stream a guardar en disco.
     *
     */
    public static void saveFile(String fileName, InputStream inputStream) throws IOException
    {
        // openFile empties an existing file before writing.
        File outputFile = openFile(fileName, false);
        saveFile(outputFile, inputStream);
    }

    public static boolean exists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Mueve un archivo de la ruta actual
     * @param fileSource Objeto File que indica el archivo a mover
     * @param fileDest Objeto File que representa el lugar donde se moverá el archivo
     *
     * @return Un valor true si se mueve el archivo, otro valor false si ocurre algún problema
     * al mover el archivo (permisos de lectura, etc)
     */
    public static boolean move(File fileSource, File fileDest) {
        boolean result = false;
        if (fileSource.exists()) {
            // renameTo returns false on failure, and it returns false when the source is missing.
            result = fileSource.renameTo(fileDest);
        }
        return result;
    }

    /**
     * Mueve un archivo de la ruta actual
     * @param src Ruta del archivo a mover
     * @param dest Nueva ruta del archivo
     *
     * @return Un valor true si se mueve el archivo, otro valor false si ocurre algún problema
     * al mover el archivo (permisos de lectura, etc)
     */
    public static boolean move(String src, String dest) {
        File fileSource = new File(src);
        File fileDest = new File(dest);
        return move(fileSource, fileDest);
    }

    /**
     * Copia un archivo desde la ruta origen hasta un destino
     * @param src Ruta origen
     * @param dest Ruta destino
     *
     * @return Un valor true si la copia se realizo exitosamente, de otra manera false
     */
    public static boolean copyFile(String src, String dest)
    {
        return copyFile(new File(src), new File(dest));
    }

    /**
     * Copia un archivo desde la ruta origen hasta un destino
     * @param src Objeto File origen
     * @param dest Objeto file destino
     *
     * @return Un valor true si la copia se realizó exitosamente, de otra manera false
     */
    public static boolean copyFile(File src, File dest)
    {
        try
        {
            InputStream in = new FileInputStream(src);
            try
            {
                return copyToFile(in, dest);
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Escribe en un archivo especificado el contenido recibido en un InputStream.
     * @param in InputStream desde donde se obtiene el stream de datos
     * @param file Objeto file donde se persistiránls datos recibidos en el inputstream.
     *
     * @return Un valor true de todas las condiciones se cumplen correctamente, de otra manera false
     */
    public static boolean copyToFile(InputStream in, File file)
    {
        try
        {
            if (file.exists())
            {
                // An existing destination is replaced. The loop continues past zero-length reads
                // and ends only at -1.
                file.delete();
            }
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                }
                return true;
            }
            finally
            {
                // The stream is flushed and synced before closing so the data reaches the disk.
                // Sync errors are ignored.
                out.flush();
                try
                {
                    out.getFD().sync();
                }
                catch (IOException e)
                {
                }
                out.close();
            }
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Obtiene el espacio disponible en la ruta especificada.
     *
     * @param path La ruta dentro del sistema de archivos
     *
     */
    public static int getAvailableSize(String path)
    {
        StatFs stat = new StatFs(path);
        // Available bytes are block size times free blocks. For example, 4096 × 1000 gives
        // 4,096,000.
        long sizeAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return (int) Math.min(sizeAvailable, Integer.MAX_VALUE);
    }
    /**
     * Lee un achivo de texto y regresa el contenido.
     *
     * @param file  Objeto File apuntando al archivo d etexto
     *
     */
    public static synchronized String readTextFile(File file) throws IOException
    {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte [] buffer = new byte[8 * 1024];
            int c;
            while((c = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, c);
            }
            // The bytes are decoded with the platform default charset.
            return out.toString();
        }
    }

    /**
     * Obtiene el espacio disponible en el directorio raíz del sistema
     * @return Tamaño en bytes del espacio disponible
     */
    public static int getFileSystemSize()
    {
        // This measures the partition of Environment.getRootDirectory(), not external or app
        // storage.
        File root = Environment.getRootDirectory();
        String rootPath = root.getAbsolutePath();
        return getAvailableSize(rootPath);
    }

    /**
     * Obtiene el tamño de un archivo
     * @param  filePath Ruta del archivo
     * @return Tamaño en Bytes del archivo
     */
    public static long getFileSize(String filePath)
    {
        return  getFileSize(filePath, SIZE_BYTES);
    }

    /**
     * Obtiene el tamaño en bytes de un archivo.
     * @param  f Objeto File con el archivo a calcular el tamaño
     * @return Tamaño en bytes del archivo
     */
    public static long getFileSize(File f)
    {
        return getFileSize(f, SIZE_BYTES);
    }

    /**
     * Obtiene el tamee de un archivo especificando el formato de tamaño esperado
     * @param filePath Ruta del archivo a calcular el tamaño
     * @param returnUnit Formato en el cual se desea el tamaño del archivo (bytes, KB, MB, GB)
     * @return Un valor de tipo long con el especificado en returnUnit
     *
     */
    public static long getFileSize(String filePath, int returnUnit)
    {
        File objFile = new File(filePath);
        return FilesUtil.getFileSize(objFile, returnUnit);
    }

    /**
     * Obtiene el tamaño de un archivo en especificado el formato de tamaño.
     * @param f Objeto File desde donde se calcula el tamaño del archviso
     * @param returnUnit Formato de tamaño especificado. Puede ser:
     *  Bytes = 0,
     *  Kb = 1,
     *  Mb = 2,
     *  Gb = 3
     *  @return Un valor de tipo long en bytes, KB, MB, GB segpun se especifique en returnUnit
     */
    public static long getFileSize(File f, int returnUnit)
    {
        double size = f.length();
        long result;
        // Units 0 to 3 divide by 1024 to that power and round. For example, 1,572,864 bytes with
        // SIZE_MB gives 1.5, which rounds to 2. Any other unit returns bytes.
        if (returnUnit >=0 && returnUnit <=3)
            result =  Math.round(size / Math.pow(1024, returnUnit));
        else
            result = (long) size;
        return result;
    }

    /**
     * Obtiene la extensión de un archivo de la ruta especificada
     *
     * @param fileName  Nombre del archivo a obtener la extensión
     * @return Una cadena con la extensión del archivo. En caso de que el archivo no tenga extensión se le
     * se regresará una cadena vacía
     */
    public static String getFileExtension(String fileName)
    {
        int slashIndex = fileName.lastIndexOf('/');
        int dotIndex = fileName.lastIndexOf('.');
        String result = "";
        // The dot must come after the last slash. So "dir.v2/file" gives "" and "a/.bashrc" gives
        // "bashrc".
        if (dotIndex > slashIndex) {
            result = fileName.substring(dotIndex + 1);
        }
        return result;
    }

    /**
     * Obtiene el nombre del archivo excluyendo su extensión
     * @param fileName Ruta completa del archivo a obtener el nombre excluyendo la extensión
     * @return Una cadena con el nombre del archivo
     */
    public static String getFileNameWithoutExtension(String fileName) {
        File file = new File(fileName);
        String fileExt = "." + getFileExtension(fileName);
        // replace removes every occurrence of ".ext". For example, "a.txt.b.txt" becomes "a.b".
        String name = file.getName().replace(fileExt, "");
        return name;
    }

    /**
     * Interfaz qu epermite obtener las actualizaciones del progeso de la descarga de un archivo
     */
    public interface DownloadFileProgress {
        /**
         * Método ejecutado cada vez que se escribe un bloque del archivo descargado
         * @param downloadedSize Tamaño actual en bytes de lo descargado del archivo actual
         * @param totalFileSize Tamaño total en bytes del archivo a descargar (según se haya obtenido de
         *                      las cabeceras del archivo remoto).
         */
        void onProgress(long downloadedSize, long totalFileSize);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Ruta completa donde se almacenará el archivo
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, String outputPath) throws IOException
    {
        return downloadFile(urlPath, new File(outputPath), null);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Ruta completa donde se almacenará el archivo
     * @param headers Cabeceras adicionales a incluir en la solicitud
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, String outputPath, HashMap<String, String> headers) throws IOException
    {
        return downloadFile(urlPath, new File(outputPath), null, headers);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Objeto File con la ruta completa donde se almacenará el archivo
     * @param fileName Nombre con el que se almacenará el archivo
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, File outputPath, String fileName) throws IOException
    {
        return downloadFile(urlPath, outputPath, fileName, null, null);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Objeto File con la ruta completa donde se almacenará el archivo
     * @param fileName Nombre con el que se almacenará el archivo
     * @param headers Cabeceras adicionales a incluir en la solicitud
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, File outputPath, String fileName, HashMap<String, String> headers) throws IOException
    {
        return downloadFile(urlPath, outputPath, fileName, null, headers);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Ruta completa donde se almacenará el archivo
     * @param progress Interfaz donde se reciben en tiempo real el progreso de la descarga del archivo
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, String outputPath, DownloadFileProgress progress) throws IOException
    {
        return downloadFile(urlPath, new File(outputPath), null, progress);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Ruta completa donde se almacenará el archivo
     * @param progress Interfaz donde se reciben en tiempo real el progreso de la descarga del archivo
     * @param headers Cabeceras adicionales a incluir en la solicitud
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, String outputPath, DownloadFileProgress progress, HashMap<String, String> headers) throws IOException
    {
        return downloadFile(urlPath, new File(outputPath), null, progress, headers);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Objeto File con la ruta completa donde se almacenará el archivo
     * @param fileName Nombre con el que se almacenará el archivo
     * @param progress Interfaz donde se reciben en tiempo real el progreso de la descarga del archivo
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, File outputPath, String fileName, DownloadFileProgress progress) throws IOException
    {
        return downloadFile(urlPath, outputPath, fileName, progress, 0, null);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param urlPath URL donde se localiza el archivo a descargar
     * @param outputPath Objeto File con la ruta completa donde se almacenará el archivo
     * @param fileName Nombre con el que se almacenará el archivo
     * @param progress Interfaz donde se reciben en tiempo real el progreso de la descarga del archivo
     * @param headers Cabeceras adicionales a incluir en la solicitud
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String urlPath, File outputPath, String fileName, DownloadFileProgress progress, HashMap<String, String> headers) throws IOException
    {
        return downloadFile(urlPath, outputPath, fileName, progress, 0, headers);
    }

    /**
     * Descarga un archivo desde una URL especificada y lo almacena en un directorio con el nombre especificado
     * @param fileUrl URL donde se localiza el archivo a descargar
     * @param outputPath Objeto File con la ruta completa donde se almacenará el archivo
     * @param fileName Nombre con el que se almacenará el archivo
     * @param progress Interfaz donde se reciben en tiempo real el progreso de la descarga del archivo
     * @param connectionAttempt Contador con el número de intentos de acceso a la URL en caso de una falla de conexión
     * @param headers Cabeceras adicionales a incluir en la solicitud
     * @return Objeto File que hace referencia al archivo descargado
     */
    public static File downloadFile(String fileUrl, File outputPath, String fileName, DownloadFileProgress progress, int connectionAttempt, HashMap<String, String> headers) throws IOException
    {
        if (TextUtils.isEmpty(fileName)) {
            // The substring keeps the leading slash, so ".../doc.pdf" gives "/doc.pdf", which
            // File(parent, child) still resolves under outputPath. A timestamp is used if the name
            // is empty.
            fileName = fileUrl.substring(fileUrl.lastIndexOf("/"));
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
        }

        String fileNameTemp = fileName;
        if (!outputPath.exists()) {
            // The mkdirs result is not checked. A failure shows up later when the file is opened.
            outputPath.mkdirs();
        }

        URL url = new URL(fileUrl);
        InputStream inputStream = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            try {
                inputStream = conn.getInputStream();
                long totalFileSize = 0;
                if (progress != null) {
                    // content-length is read only when progress is requested. If the header is
                    // absent, the total reported is 0.
                    String contentLength = conn.getHeaderField("content-length");
                    if (contentLength != null) {
                        totalFileSize = Long.parseLong(contentLength);
                    }
                }
                final long finalTotalFileSize = totalFileSize;
                File outputFile = new File(outputPath, fileNameTemp);
                FilesUtil.saveFile(outputFile, inputStream, (downloadedSize) ->
                {
                    if (progress != null) {
                        progress.onProgress(downloadedSize, finalTotalFileSize);
                    }
                });
                inputStream.close();
                return outputFile;
            } catch (FileNotFoundException ex) {
                // HttpURLConnection throws FileNotFoundException for HTTP error statuses. A 404 is
                // rethrown unchanged, and other codes are wrapped in HttpGetException.
                int responseCode = conn.getResponseCode();
                if (responseCode == 404) {
                    throw ex;
                }
                throw new HttpGetException(responseCode, conn.getResponseMessage());
            }
        }
        catch(IOException ex) {
            if (ex.getMessage() != null) {
                if (ex.getMessage().contains("reset by peer") || ex.getMessage().contains("connection abort") || ex.getMessage().contains("unexpected end of stream")) {
                    // Only these connection-drop messages are retried. Attempts start at 0 and
                    // continue while they are at most 5, giving up to 6 retries 500 ms apart.
                    if (connectionAttempt <= CONNECTION_RETRY_ATTTEMPTS) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException interruptedException) {
                            // An interrupt during the wait is only printed, and the retry still
                            // happens.
                            interruptedException.printStackTrace();
                        }
                        ex.printStackTrace();
                        // The retry reuses the same name, so the partial file is overwritten from
                        // the start.
                        return downloadFile(fileUrl, outputPath, fileNameTemp, progress, ++connectionAttempt, headers);
                    }
                }
            }
            throw ex;
        }
    }
    private static final int CONNECTION_RETRY_ATTTEMPTS = 5;


    /**
     * Obtiene la URI de un archivo del sistema, adaptandola en caso d ehacerlo para las diferentes
     * versiones de Android
     * @param context Contexto desde donde se manda a llamar el método
     * @param file Objeto File con el archivo a obtener la URI
     * @return La URI (pública) del archivo objetivo
     */
    public static Uri getUriForFile(Context context, File file)
    {
        Uri result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            result = Uri.fromFile(file);
        }
        else
        {
            String authority = context.getPackageName() + ".fileprovider";
            result = FileProvider.getUriForFile(context, authority, file);
        }
        return result;
    }


    /**
     * Separa un archivo en partes de tamaño especificado
     * @param f Instancia de File con el archivo a separar
     * @param partSize Tamaño de cada una de las partes
     * @return Un array con las referencias a los archivos creados al separar el archivo de entrada
     * @throws IOException Si ocurre un error de lectura o escritura
     */
    public static File[] splitFile(File f, long partSize) throws IOException
    {
        return splitFile(f, partSize, "");
    }

    /**
     * Separa un archivo en partes de tamaño especificado
     * @param f Instancia de File con el archivo a separar
     * @param partSize Tamaño de cada una de las partes
     * @param separator Separador a utilizar entre el nombre original del archivo y la parte
     * @return Un array con las referencias a los archivos creados al separar el archivo de entrada
     * @throws IOException Si ocurre un error de lectura o escritura
     */
    public static File[] splitFile(File f, long partSize, String separator) throws IOException
    {
        int partCounter = 1;
        ArrayList<File> parts = new ArrayList<>();

        File parent = f.getParentFile();
        FileInputStream inputStream = new FileInputStream(f);

        try {
            long totalSize = f.length();
            long offset = 0;
            // The do-while always produces at least one part. An empty file yields a single empty
            // part.
            do {
                // Determinar el tamaño de la parte para esta iteración
                long currentPartSize = (offset + partSize > totalSize) ? totalSize - offset : partSize;
                // Parts are named after the file, then the separator, then a counter from 1. For
                // example, "data.zip" with "_" gives data.zip_1, data.zip_2 and so on.
                String filePartName = f.getName() + separator + partCounter++;

                File newFile = new File(parent, filePartName);
                FileOutputStream outputStream = new FileOutputStream(newFile);

                byte[] buffer = new byte[8192]; // Tamaño del buffer de lectura
                int bytesReadTotal = 0;

                do {
                    // Calcular el tamaño restante para esta parte
                    long remainingPartSize = currentPartSize - bytesReadTotal;

                    // Ajustar el buffer si es necesario
                    if (remainingPartSize < buffer.length) {
                        // The buffer is shrunk so that a read never crosses into the next part.
                        buffer = new byte[(int) remainingPartSize];
                    }

                    int bytesRead = inputStream.read(buffer);
                    outputStream.write(buffer, 0, bytesRead);
                    bytesReadTotal += bytesRead;
                } while (bytesReadTotal < currentPartSize);

                offset += bytesReadTotal;

                outputStream.flush();
                outputStream.close();
                parts.add(newFile);
            } while (offset < totalSize);
        } finally {
            inputStream.close();
        }
        return parts.toArray(new File[parts.size()]);
    }
}
