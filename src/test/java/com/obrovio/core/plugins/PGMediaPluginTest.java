package com.obrovio.core.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.test.core.app.ApplicationProvider;

import com.obrovio.camera.CameraHostActivity;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.R;
import com.obrovio.core.globals.Path;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.VisualMediaPickerActivity;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** PGMediaPlugin's jobs, called as the web UI calls them, with the outside apps played. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PGMediaPluginTest.JpegCamera.class)
public class PGMediaPluginTest {

    /** The device camera of the legacy CameraActivity: its picture is a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, null);
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // FileProvider keeps its roots in a static cache, which would name an earlier test's directories
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // created and resumed, not shown: the splash animation would keep the looper busy under native graphics
        host = new PluginHost(Robolectric.buildActivity(AmplusActivity.class).create().start().resume().get());
    }

    private static JSONObject json(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** A private field of a screen (or the plugin's static one when target is null). */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = (target == null ? PGMediaPlugin.class : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private File tmp(String name) {
        return new File(Path.getTemporaryDir(), name);
    }

    @Test
    public void systemCameraPhotoIsTurnedByItsExifAndAnswered() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromCamera",
                "[{\"target\":\"photo1\",\"quality\":90,\"metadata\":[\"datetime\"]}]");
        ShadowActivity.IntentForResult camera = host.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes a 320x200 photo taken sideways (EXIF: turn 90°) where the intent says
        File shot = MediaFiles.jpeg(new File(app.getCacheDir(), "shot.jpg"), 320, 200, ExifInterface.ORIENTATION_ROTATE_90);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        MediaFiles.copy(new FileInputStream(shot), app.getContentResolver().openOutputStream(output));
        host.answer(camera, Activity.RESULT_OK, null);

        JSONObject answer = json(call.await());
        File photo = new File(answer.getString("path"));
        assertTrue(photo.getPath().startsWith(Path.getTemporaryDir()));
        assertEquals(200, answer.getInt("width"));
        assertEquals(320, answer.getInt("height"));
        assertEquals("photo1", answer.getString("target"));
        assertEquals(0, answer.getInt("degrees"));
        assertEquals(Math.round(photo.length() / 1024.0), answer.getLong("size"));
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("TestCam", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(new File(Path.getThumbnailPath(photo.getPath())).exists());
    }

    @Test
    public void systemCameraPhotoWithAKbTargetIsTurnedAndWithinIt() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromCamera", "[{\"quality\":100,\"maxSize\":20}]");
        ShadowActivity.IntentForResult camera = host.nextStarted();
        File shot = MediaFiles.jpeg(new File(app.getCacheDir(), "side.jpg"), 320, 200, ExifInterface.ORIENTATION_ROTATE_90);
        MediaFiles.copy(new FileInputStream(shot), app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        host.answer(camera, Activity.RESULT_OK, null);

        File photo = new File(json(call.await()).getString("path"));
        assertTrue(shot.length() > 20 * 1024 && photo.length() <= 20 * 1024);
        android.graphics.Bitmap pixels = android.graphics.BitmapFactory.decodeFile(photo.getPath());
        assertTrue(pixels.getHeight() > pixels.getWidth());
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void ownCamerasAnswerTheirPhotoWithTheirDegreesAndCancelAsAsked() throws Exception {
        // CameraActivity (v1): the device camera's JPEG is written where the plugin said
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromCamera",
                "[{\"target\":\"t\",\"customCamera\":true,\"cameraVersion\":1,\"minResolution\":\"640x480\"}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        File picture = MediaFiles.jpeg(new File(app.getCacheDir(), "p.jpg"), 240, 160, ExifInterface.ORIENTATION_ROTATE_90);
        JpegCamera.picture = Files.readAllBytes(picture.toPath());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        camera.findViewById(R.id.button_capture).performClick();
        assertTrue(camera.isFinishing());
        host.answer(started, camera);
        JSONObject answer = json(call.await());
        // own cameras' photos are not turned by the plugin
        assertEquals(240, answer.getInt("width"));
        assertEquals(started.intent.getStringExtra("imagePath"), answer.getString("path"));

        // CameraHostActivity (v2, crop): its "degrees" reach the answer; a cancel answers null when asked
        call = host.exec("PGMediaPlugin", "GetImageFromCamera",
                "[{\"customCamera\":true,\"cameraVersion\":2,\"cropEnabled\":true,\"notifyOnCancel\":true}]");
        started = host.nextStarted();
        assertEquals(CameraHostActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("cropEnabled", false));
        MediaFiles.jpeg(new File(started.intent.getStringExtra("filePath")), 100, 80, 0);
        host.answer(started, Activity.RESULT_OK, new Intent().putExtra("degrees", 90f));
        assertEquals(90, json(call.await()).getInt("degrees"));

        call = host.exec("PGMediaPlugin", "GetImageFromCamera", "[{\"customCamera\":true,\"cameraVersion\":2,\"notifyOnCancel\":true}]");
        host.answer(host.nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call.await().getMessageType());
    }

    @Test
    public void pickedImagesAreCopiedResizedAndCompressedToTheKbTarget() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromGallery",
                "[{\"target\":\"g\",\"maxSize\":12,\"resolutionMaxSize\":400,\"isMultiSelection\":true,\"maxItems\":2}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(VisualMediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<VisualMediaPickerActivity> picker = Robolectric.buildActivity(VisualMediaPickerActivity.class, started.intent).setup();
        // the system photo picker answers two images
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        assertEquals(2, pick.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        File a = MediaFiles.jpeg(new File(app.getCacheDir(), "a.jpg"), 800, 600, 0);
        File b = MediaFiles.jpeg(new File(app.getCacheDir(), "b.jpg"), 300, 200, 0);
        Intent picked = new Intent();
        picked.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(a)));
        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(b)));
        shadowOf(picker.get()).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        host.answer(started, picker.get());

        JSONArray answer = new JSONArray(call.await().getMessage());
        assertEquals(2, answer.length());
        for (int i = 0; i < 2; i++) {
            JSONObject image = answer.getJSONObject(i);
            File copy = new File(image.getString("path"));
            assertTrue(copy.getPath().startsWith(Path.getTemporaryDir()));
            assertTrue(image.getLong("size") <= 12);
            assertTrue(Math.max(image.getInt("width"), image.getInt("height")) <= 400);
        }
        assertTrue(a.length() > 12 * 1024);
    }

    @Test
    public void pickedPhotoWithAQualityKeepsItsOrientationAndTheKbTarget() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromGallery", "[{\"maxSize\":20,\"quality\":90}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        ActivityController<VisualMediaPickerActivity> picker = Robolectric.buildActivity(VisualMediaPickerActivity.class, started.intent).setup();
        File upsideDown = MediaFiles.jpeg(new File(app.getCacheDir(), "u.jpg"), 320, 200, ExifInterface.ORIENTATION_ROTATE_180);
        shadowOf(picker.get()).receiveResult(shadowOf(picker.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(upsideDown)));
        host.answer(started, picker.get());

        File photo = new File(json(call.await()).getString("path"));
        assertTrue(upsideDown.length() > 20 * 1024 && photo.length() <= 20 * 1024);
        // the pixels are not turned: the tag shows the photo upright
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /** MediaStore's audio table, as the system's media provider serves it. */
    public static class AudioStore extends ContentProvider {
        static File[] files;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.length; i++) {
                cursor.addRow(new Object[]{i + 1, files[i].getPath(), files[i].getName(), "audio/mp4", (i + 1) * 61_000L});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void mediaActivitySelectsAudioUpToTheLimitAndTheFilesAreAnswered() throws Exception {
        AudioStore.files = new File[3];
        for (int i = 0; i < 3; i++) {
            AudioStore.files[i] = new File(app.getCacheDir(), "song" + i + ".m4a");
            Files.write(AudioStore.files[i].toPath(), new byte[2048 * (i + 1)]);
        }
        Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);

        PluginHost.Call call = host.exec("PGMediaPlugin", "GetAudioFromGallery", "[{\"isMultiSelection\":true,\"maxItems\":2}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(MediaActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<MediaActivity> screen = Robolectric.buildActivity(MediaActivity.class, started.intent).setup();
        MediaActivity media = screen.get();
        ListView list = (ListView) ((android.view.ViewGroup) media.findViewById(R.id.mediaLayout)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", ((TextView) media.findViewById(R.id.text_items_count)).getText().toString());
        // turning the device keeps the selection
        media = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", ((TextView) media.findViewById(R.id.text_items_count)).getText().toString());
        media.findViewById(R.id.fab_done).performClick();
        host.answer(started, media);

        JSONArray answer = new JSONArray(call.await().getMessage());
        assertEquals(2, answer.length());
        int durations = 0;
        for (int i = 0; i < 2; i++) {
            JSONObject audio = answer.getJSONObject(i);
            assertTrue(new File(audio.getString("path")).getPath().startsWith(Path.getTemporaryDir()));
            durations += audio.getInt("duration");
        }
        assertEquals(61 + 122, durations);
    }

    @Test
    public void recordedVideoIsAnsweredAndTheOwnRecordersGetTheirLimits() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetVideoFromCamera", "[{}]");
        ShadowActivity.IntentForResult recorder = host.nextStarted();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        // the recorder app writes its video where the intent says; the device reads its length
        File video = new File(app.getCacheDir(), "v.mp4");
        Files.write(video.toPath(), new byte[300 * 1024]);
        MediaFiles.copy(new FileInputStream(video), app.getContentResolver().openOutputStream(recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        File[] written = new File(Path.getTemporaryDir()).listFiles((d, n) -> n.endsWith(".mp4"));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(written[0].getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        host.answer(recorder, Activity.RESULT_OK, null);
        JSONObject answer = json(call.await());
        assertEquals(written[0].getPath(), answer.getString("path"));
        assertEquals(4, answer.getInt("duration"));
        assertEquals(300, answer.getLong("size"));
        assertEquals(15360, answer.getInt("sizeLimit"));

        host.exec("PGMediaPlugin", "GetVideoFromCamera", "[{\"customCamera\":true,\"maxTimeSD\":20,\"withCompression\":true}]");
        Intent v1 = host.nextStarted().intent;
        assertEquals(CameraVideoActivity.class.getName(), v1.getComponent().getClassName());
        assertEquals(20, v1.getIntExtra("maxTimeSD", 0));
        assertFalse(v1.hasExtra("maxSizeSD"));
        assertTrue(v1.getStringExtra("outputFilePath").endsWith("/"));

        host.exec("PGMediaPlugin", "GetVideoFromCamera", "[{\"customCamera\":true,\"cameraVersion\":2,\"maxDuration\":15,\"maxSize\":5}]");
        Intent v2 = host.nextStarted().intent;
        assertEquals(CameraHostActivity.class.getName(), v2.getComponent().getClassName());
        assertTrue(v2.getBooleanExtra("video", false));
        assertEquals(15, v2.getIntExtra("maxSeconds", 0));
        assertEquals(5, v2.getIntExtra("maxSizeMb", 0));
    }

    @Test
    public void audioIsRecordedOnTheScreenAndInThePluginAndPlayed() throws Exception {
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetAudioFromRecorder", "[{\"format\":2,\"encoder\":3,\"maxTime\":30}]");
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(AudioCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(30_000L, started.intent.getLongExtra("maxTime", 0));
        AudioCaptureActivity screen = Robolectric.buildActivity(AudioCaptureActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.button_record).performClick();
        // the microphone fills the file MediaRecorder was given
        File recording = new File((String) field(screen, "mFilePath"));
        assertTrue(recording.getName().endsWith(".mp4"));
        Files.write(recording.toPath(), new byte[5 * 1024]);
        SystemClock.sleep(3_000);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.button_record).performClick();
        host.answer(started, screen);
        JSONObject answer = json(call.await());
        assertEquals(recording.getPath(), answer.getString("path"));
        assertEquals(3, answer.getInt("duration"));
        assertEquals(5, answer.getLong("size"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("PGMediaPlugin", "StartRecordingAudio", "[{\"format\":1,\"encoder\":1}]").await().getStatus());
        assertNotNull(shadowOf(notifications).getNotification(1000));
        File inPlugin = new File(((com.obrovio.core.plugins.media.AudioManager) field(null, "mAudioMgr")).getFilePath());
        assertTrue(inPlugin.getName().endsWith(".3gp"));
        Files.write(inPlugin.toPath(), new byte[2 * 1024]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(inPlugin.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "2100");
        answer = json(host.exec("PGMediaPlugin", "StopRecordingAudio", "[]").await());
        assertEquals(inPlugin.getPath(), answer.getString("path"));
        assertEquals(2, answer.getInt("duration"));
        PluginHost.waitFor(() -> shadowOf(notifications).getNotification(1000) == null);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(inPlugin.getPath()), new ShadowMediaPlayer.MediaInfo(2100, 0));
        String play = "[{\"path\":\"file://" + inPlugin.getPath() + "\"}]";
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("PGMediaPlugin", "StartPlayingAudio", play).await().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("PGMediaPlugin", "StopPlayingAudio", "[]").await().getStatus());
        PluginResult notPlaying = host.exec("PGMediaPlugin", "StopPlayingAudio", "[]").await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), notPlaying.getStatus());
        assertTrue(notPlaying.getMessage().contains("103"));
    }

    @Test
    public void mediaOpensInTheirViewersAndIsSavedToTheGallery() throws Exception {
        File image = MediaFiles.jpeg(tmp("open.jpg"), 64, 48, 0);
        host.exec("PGMediaPlugin", "OpenImage", "[{\"path\":\"file://" + image.getPath() + "\"}]").await();
        Intent gallery = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(GalleryFileActivity.class.getName(), gallery.getComponent().getClassName());
        GalleryFileActivity viewer = Robolectric.buildActivity(GalleryFileActivity.class, gallery).setup().get();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(com.obrovio.gui.R.id.viewer)).getAdapter().getCount());

        File video = tmp("clip.mp4");
        Files.write(video.toPath(), new byte[100]);
        host.exec("PGMediaPlugin", "OpenVideo", "[{\"path\":\"" + video.getPath() + "\"}]").await();
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        host.exec("PGMediaPlugin", "SaveToGallery", "[{\"path\":\"" + image.getPath() + "\"}]").await();
        File copy = new File(Path.getGalleryDir(app), "open.jpg");
        assertEquals(image.length(), copy.length());
        ContentValues inserted = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getName(), inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertNotEquals(copy.getPath(), image.getPath());
    }

    @Test
    public void aDeniedCameraPermissionAnswersNoResult() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PluginHost.Call call = host.exec("PGMediaPlugin", "GetImageFromCamera", "[{}]");
        PluginHost.waitFor(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), call.await().getStatus());
    }
}
