/*
 * Lets the user pick media files and hands them back to the caller as the activity result. The
 * media type extra picks the screen: a list of albums that opens a gallery for one album, or a
 * flat file list. Item clicks from each of these fragments go to one shared selection list, and
 * that list drives the done button, the count text and, for type 2, the view menu item. The
 * selection is kept across recreation through the saved state, and click listeners are set again
 * on the fragments the framework restores. Tapping done returns the selection as an array under
 * EXTRA_FILES with RESULT_OK.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class MediaActivity extends AppCompatActivity {

    /**
     * These keys are used to read the caller's options. EXTRA_FILES is also the key for the saved
     * selection and for the returned array.
     */
    public static String EXTRA_MEDIA_TYPE = "mediaType";
    public static String EXTRA_MULTISELECTION = "multiSelection";
    public static String EXTRA_FILES = "files";
    public static String EXTRA_MAX_ITEMS = "maxItems";

    /**
     * This value is both the limit used when the caller gives none and the point from which the
     * count text stops showing a " / max" suffix.
     */
    private static final int DEFAULT_MAX_ITEMS = 100;

    /**
     * Selected files in the order they were clicked. It is written to the saved state, and done()
     * returns it.
     */
    private ArrayList<MediaHelper.MediaFile> mSelectedMediaFiles = new ArrayList<>();

    private int mMediaType = 0;
    private boolean mIsMultiSelection = false;
    private int mMaxItems = DEFAULT_MAX_ITEMS;

    /**
     * Both menu items are assigned in onCreateOptionsMenu. mItemView is shown or hidden later as
     * the selection changes.
     */
    MenuItem mItemSearch;

    MenuItem mItemView;

    FloatingActionButton mFabDone;

    TextView mTextItemsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFabDone = findViewById(R.id.fab_done);
        mFabDone.setVisibility(View.GONE);
        mFabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        mTextItemsCount = findViewById(R.id.text_items_count);
        mTextItemsCount.setVisibility(View.GONE);

        Intent intent = getIntent();
        // With no type extra the type is 1, so the album screen is shown.
        mMediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, 1);
        mMaxItems = intent.getIntExtra(EXTRA_MAX_ITEMS, DEFAULT_MAX_ITEMS);
        mIsMultiSelection = intent.getBooleanExtra(EXTRA_MULTISELECTION, false);

        // A limit of 1 turns off multi-selection even if the caller asked for it. A limit of 0 or
        // below falls back to 100, so -5 becomes 100.
        if (mMaxItems < 2) {
            if (mMaxItems == 1) {
                mIsMultiSelection = false;
            } else {
                mMaxItems = DEFAULT_MAX_ITEMS;
            }
        }

        // Fragments are only created on a fresh start. After recreation the fragment manager
        // brings back its own fragments, and they get their listeners from the loop below.
        if (savedInstanceState == null) {
            // Media types 1 and 3 are browsed by album, any other type as a plain file list
            if (mMediaType == 1 || mMediaType == 3) {
                showAlbum(mMediaType);
            } else {
                showFiles(mMediaType, mIsMultiSelection, mMaxItems);
            }
        } else {
            // The selection made before the recreation is restored with its done button and count.
            mSelectedMediaFiles = savedInstanceState.getParcelableArrayList(EXTRA_FILES);
            if (!mSelectedMediaFiles.isEmpty()) {
                showDoneButton();
                if (mIsMultiSelection) {
                    showItemsCountText();
                    updateItemsCountText(mSelectedMediaFiles.size(), mMaxItems);
                }
            }
            // The restored fragments are new instances that have no click listener yet. This loop
            // sets their listeners to this activity's selection handling, so clicks are not lost
            // after a rotation.
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0, n = fm.getFragments().size(); i < n; i++) {
                Fragment fragment = fm.getFragments().get(i);
                if (fragment instanceof AlbumFragment) {
                    attachAlbumItemClick((AlbumFragment) fragment);
                } else if (fragment instanceof GalleryFragment) {
                    attachGalleryItemClick((GalleryFragment) fragment);
                } else if (fragment instanceof FilesFragment) {
                    ((FilesFragment) fragment).setOnItemClickListener(mediaFile -> {
                        updateMediaFileSelection(mediaFile);
                        refreshUiByMediaFileSelection(mediaFile.getMediaType());
                    });
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The restore branch of onCreate reads the selection back from this key.
        outState.putParcelableArrayList(EXTRA_FILES, mSelectedMediaFiles);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media, menu);

        mItemSearch = menu.findItem(R.id.action_search);

        mItemView = menu.findItem(R.id.action_view);
        // The view item is shown only for type 2 when something is selected, so a menu rebuilt
        // after recreation matches the restored selection.
        mItemView.setVisible(mMediaType == 2 && !mSelectedMediaFiles.isEmpty());
        if (mMediaType == 2) {
            mItemView.setIcon(R.drawable.ic_hearing);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // Home first goes back from a gallery to the album list, and only closes the activity
            // when nothing is on the back stack.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                finish();
            }
        } else if (item.getItemId() == R.id.action_view) {
            // For type 2 with several files selected, a dialog lets the user choose one. Otherwise
            // the first selected file is opened directly.
            if (mMediaType == 2 && mSelectedMediaFiles.size() > 1) {
                showFileListDialog();
            } else {
                openFile(mSelectedMediaFiles.get(0));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAlbum(int mediaType) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        fragment.setArguments(args);
        attachAlbumItemClick(fragment);
        // The album list is added without a back-stack entry, so it is the root, and home with an
        // empty stack finishes the activity.
        getSupportFragmentManager().beginTransaction().add(R.id.mediaLayout, fragment, AlbumFragment.TAG).commit();
        setMainTitle();
    }

    private void showGallery(MediaHelper.Album album, boolean isMultiSelection, int maxItems) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", album.getMediaType());
        args.putLong("albumId", album.getId());
        args.putBoolean("multiSelection", isMultiSelection);
        args.putInt("maxItems", maxItems);
        fragment.setArguments(args);
        attachGalleryItemClick(fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the stack empties, meaning the user came back from a gallery to the albums, the
        // title is reset and the view item and done button are hidden.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    setMainTitle();
                    mItemView.setVisible(false);
                    hideDoneButton();
                }
            }
        });
        // The gallery is added on top of the album list instead of replacing it, and gets a
        // back-stack entry, so back or home pops to the albums.
        fragmentManager.beginTransaction()
                .addToBackStack(GalleryFragment.TAG)
                .add(R.id.mediaLayout, fragment, GalleryFragment.TAG)
                .commit();
        setAlbumTitle(album.getName());
        // The selection is cleared whenever an album is opened, so each gallery starts with
        // nothing selected.
        mSelectedMediaFiles.clear();
    }

    private void showFiles(int mediaType, boolean isMultiSelection, int maxItems) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        args.putBoolean("multiSelection", isMultiSelection);
        args.putInt("maxItems", maxItems);
        fragment.setArguments(args);
        fragment.setOnItemClickListener(mediaFile -> {
            updateMediaFileSelection(mediaFile);
            refreshUiByMediaFileSelection(mediaFile.getMediaType());
        });
        getSupportFragmentManager().beginTransaction().add(R.id.mediaLayout, fragment, FilesFragment.TAG).commit();
    }

    private void attachAlbumItemClick(AlbumFragment fragment) {
        if (fragment != null) {
            // The multi-selection flag and the limit are read when an album is clicked and passed
            // on to the new gallery.
            fragment.setOnItemClickListener(album -> showGallery(album, mIsMultiSelection, mMaxItems));
        }
    }

    private void attachGalleryItemClick(GalleryFragment fragment) {
        if (fragment != null) {
            fragment.setOnItemClickListener(mediaFile -> {
                updateMediaFileSelection(mediaFile);
                refreshUiByMediaFileSelection(mediaFile.getMediaType());
            });
        }
    }

    /**
     * In multi-selection a click adds or removes the file, which relies on MediaFile equality. In
     * single selection the list is replaced, so it always holds exactly one file afterwards.
     */
    private void updateMediaFileSelection(MediaHelper.MediaFile mediaFile) {
        if (mIsMultiSelection) {
            if (mSelectedMediaFiles.contains(mediaFile)) {
                mSelectedMediaFiles.remove(mediaFile);
            } else {
                mSelectedMediaFiles.add(mediaFile);
            }
        } else {
            mSelectedMediaFiles.clear();
            mSelectedMediaFiles.add(mediaFile);
        }
    }

    /**
     * Each click changes the size by one, so visibility only needs to change at 0 and 1. Selecting
     * a third file just updates the count text.
     */
    private void refreshUiByMediaFileSelection(int mediaType) {
        int size = mSelectedMediaFiles.size();
        if (size == 0) {
            hideDoneButton();
            if (mediaType == 2) {
                mItemView.setVisible(false);
            }
        } else if (size == 1) {
            showDoneButton();
            if (mediaType == 2) {
                mItemView.setVisible(true);
            }
        }

        // The count text is shown only in multi-selection. It appears with the first file and
        // hides when the last one is removed.
        if (mIsMultiSelection) {
            if (size == 0) {
                hideItemsCountText();
            } else if (size == 1) {
                showItemsCountText();
            }
            updateItemsCountText(size, mMaxItems);
        }
    }

    private void showFileListDialog() {
        String[] items = new String[mSelectedMediaFiles.size()];
        for (int i = 0;  i < mSelectedMediaFiles.size(); i++) {
            items[i] = mSelectedMediaFiles.get(i).getTitle();
        }
        new AlertDialog.Builder(this)
                .setTitle(LanguageManager.getText("OpenFile"))
                .setItems(items, (dialogInterface, i) -> {
                    // Dialog row i maps straight to selection index i, because the titles were
                    // built in list order.
                    openFile(mSelectedMediaFiles.get(i));
                })
                .setPositiveButton(LanguageManager.getText("Cancel"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .show();
    }

    private void openFile(MediaHelper.MediaFile mediaFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FilesUtil turns the stored path into a content URI. The read grant lets the viewer app
        // open it, with the file's MIME type choosing that app.
        android.net.Uri contentUri = FilesUtil.getUriForFile(getApplicationContext(), new File(mediaFile.getData()));
        intent.setDataAndType(contentUri, mediaFile.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void setMainTitle() {
        // The main title text comes from LanguageManager under the key "Album".
        getSupportActionBar().setTitle(LanguageManager.getText("Album"));
    }

    private void setAlbumTitle(String albumTitle) {
        getSupportActionBar().setTitle(albumTitle);
    }

    private void showDoneButton() {
        // Checking visibility first stops the animation from replaying when the button is already
        // shown.
        if (mFabDone.getVisibility() == View.GONE) {
            scaleIn(mFabDone);
        }
    }

    private void hideDoneButton() {
        if (mFabDone.getVisibility() == View.VISIBLE) {
            scaleOut(mFabDone);
        }
    }

    private void showItemsCountText() {
        // This check uses the done button's visibility, not the text's own, so the text is
        // animated only together with the button's GONE or VISIBLE state.
        if (mFabDone.getVisibility() == View.GONE) {
            scaleIn(mTextItemsCount);
        }
    }

    private void hideItemsCountText() {
        if (mFabDone.getVisibility() == View.VISIBLE) {
            scaleOut(mTextItemsCount);
        }
    }

    /**
     * The text is the count, plus " / max" when the limit is between 1 and 99. For example, 3 with
     * limit 10 gives "3 / 10", 3 with limit 100 gives "3", and 0 gives an empty string.
     */
    private void updateItemsCountText(int count, int maxItems) {
        String text = "";
        if (count > 0) {
            text = String.valueOf(count);
            if (maxItems > 0 && maxItems < DEFAULT_MAX_ITEMS) {
                text = text.concat(" / ").concat(String.valueOf(maxItems));
            }
        }
        mTextItemsCount.setText(text);
    }

    private void done() {
        Intent intent = new Intent();
        // The list is copied into a correctly sized array, so the caller receives a Parcelable
        // array under EXTRA_FILES, not a list.
        MediaHelper.MediaFile[] mediaFiles = new MediaHelper.MediaFile[mSelectedMediaFiles.size()];
        mediaFiles = mSelectedMediaFiles.toArray(mediaFiles);
        intent.putExtra(EXTRA_FILES, mediaFiles);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void scaleIn(View view) {
        // The view grows from zero to full size around its center over 150 ms. It becomes VISIBLE
        // only when the animation starts.
        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    private void scaleOut(View view) {
        // The view shrinks to nothing around its center. It is set to GONE only when the animation
        // ends, so it stays VISIBLE during those 150 ms and the shrink can be seen.
        ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
}
