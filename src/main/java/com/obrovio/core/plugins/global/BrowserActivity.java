/*
 * Runs a file picker that starts at the device's external storage root and shows one directory at
 * a time in a BrowserFragment. The caller can pass extensions to filter files and a
 * multi-selection flag. Tapping a file toggles it in mSelectedFiles, while tapping a directory
 * moves mCurrentDir into it and reloads the fragment. The done button returns the selection to the
 * caller as an ArrayList of File under EXTRA_FILES with RESULT_OK. The view action opens a
 * selected file in another app, and back steps up one directory until the root is reached, then
 * closes the activity.
 */
package com.obrovio.core.plugins.global;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Intent extra keys: EXTRA_EXTENSIONS and EXTRA_MULTISELECTION are read from the launching
     * intent, and EXTRA_FILES carries the result back to the caller.
     */
    public static final String EXTRA_FILES = "files";
    public static final String EXTRA_EXTENSIONS = "extensions";
    public static final String EXTRA_MULTISELECTION = "multiSelection";

    /**
     * Absolute form of the external path, so goBack can compare it with
     * mCurrentDir.getAbsolutePath() to know when to finish instead of going up.
     */
    private final String ROOT_DIR = new File(FilesUtil.getExternalPath()).getAbsolutePath();

    private File mCurrentDir = new File(ROOT_DIR);
    /**
     * Files picked so far, in tap order; showFileListDialog and done use this order.
     */
    private ArrayList<File> mSelectedFiles = new ArrayList<>();

    private BrowserFragment mBrowserFragment = null;

    private String[] mExtensions;
    private boolean mIsMultiSelection = false;

    FloatingActionButton mFabDone;
    /**
     * Kept from onCreateOptionsMenu so selection changes can show or hide the view action.
     */
    MenuItem mItemSearch, mItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setMainTitle();

        // Both extras are read before initBrowserFragment, which forwards them; a missing
        // extensions extra stays null, and the fragment then lists every non-hidden file.
        if (getIntent() != null) {
            mExtensions = getIntent().getStringArrayExtra(EXTRA_EXTENSIONS);
            mIsMultiSelection = getIntent().getBooleanExtra(EXTRA_MULTISELECTION, false);
        }

        initComponents();
        initBrowserFragment(mExtensions, mIsMultiSelection);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media, menu);
        mItemSearch = menu.findItem(R.id.action_search);
        mItemView = menu.findItem(R.id.action_view);

        // Hidden until the first file is selected, so the view branch below is only reachable with
        // at least one selection.
        mItemView.setVisible(false);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else if (item.getItemId() == R.id.action_view) {
            // Two or more selections need a chooser; otherwise the single selected file is opened
            // directly.
            if(mSelectedFiles.size()>1) {
                showFileListDialog();
            } else {
                openFile(mSelectedFiles.get(0));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void initComponents() {
        mFabDone = findViewById(R.id.fab_done);
        mFabDone.setVisibility(View.GONE);
        mFabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });
    }

    private void initBrowserFragment(String[] extensions, boolean isMultiSelection) {
        mBrowserFragment = new BrowserFragment();

        Bundle data = new Bundle();
        data.putString(BrowserFragment.EXTRA_DIR, mCurrentDir.getAbsolutePath());
        data.putStringArray(BrowserFragment.EXTRA_EXTENSIONS, extensions);
        data.putBoolean(BrowserFragment.EXTRA_MULTISELECTION, isMultiSelection);
        mBrowserFragment.setArguments(data);

        // Files are toggled: the done button and view action appear on the first selection and
        // disappear when the last one is removed. Directories are entered by reloading the
        // fragment with the same extension filter.
        mBrowserFragment.setOnItemClickListener(new BrowserFragment.OnItemClickListener() {
            @Override
            public void onItemClick(File item) {
                if (item.isFile()) {
                    if (mSelectedFiles.contains(item)) {
                        mSelectedFiles.remove(item);
                        if (mSelectedFiles.size() == 0) {
                            hideDoneButton();
                            mItemView.setVisible(false);
                        }
                    } else {
                        mSelectedFiles.add(item);
                        if (mSelectedFiles.size() == 1) {
                            showDoneButton();
                            mItemView.setVisible(true);
                        }
                    }
                } else {
                    mCurrentDir = item;
                    mBrowserFragment.loadFiles(mCurrentDir.getAbsolutePath(), extensions);
                    setTitle(mCurrentDir.getName());
                }
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.browserLayout, mBrowserFragment, BrowserFragment.TAG).commit();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // At the root the picker closes; otherwise it moves to the parent, reloads, and drops the
        // current selection.
        if (mCurrentDir.getAbsolutePath().equals(ROOT_DIR)) {
            finish();
        } else {
            mCurrentDir = mCurrentDir.getParentFile();
            mBrowserFragment.loadFiles(mCurrentDir.getAbsolutePath(), mExtensions);

            mSelectedFiles.clear();

            mItemView.setVisible(false);
            hideDoneButton();

            // getPath has no trailing separator, so one is appended before comparing with
            // getExternalPath, ignoring case; on a match the generic device title is used instead
            // of the folder name.
            if (FilesUtil.getExternalPath().equalsIgnoreCase(mCurrentDir.getPath() + "/")) {
                setMainTitle();
            } else {
                setTitle(mCurrentDir.getName());
            }
        }
    }

    private void done() {
        // Does nothing with an empty selection; the list is put as a Serializable extra.
        if (mSelectedFiles.size()>0) {
            Intent data = new Intent();
            data.putExtra(EXTRA_FILES, mSelectedFiles);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void showFileListDialog() {
        // Names are stored at the same indices as mSelectedFiles, so the dialog's which index
        // selects the matching File.
        String[] list = new String[mSelectedFiles.size()];

        for(int i=0; i<mSelectedFiles.size(); i++) {
            list[i] = mSelectedFiles.get(i).getName();
        }

        new AlertDialog.Builder(this)
                .setTitle(LanguageManager.getText("OpenFile"))
                .setItems(list, (DialogInterface.OnClickListener) (dialog, which) -> openFile(mSelectedFiles.get(which)))
                .setPositiveButton(LanguageManager.getText("Cancel"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void openFile(File file) {
        try {
            String fileExtension = FilesUtil.getFileExtension(file.getAbsolutePath());
            // MimeTypeMap returns null for an unknown extension, so the intent may carry no type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI comes from FilesUtil.getUriForFile, and the read grant lets the receiving
            // app open it.
            intent.setDataAndType(FilesUtil.getUriForFile(getApplicationContext(), file), mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), LanguageManager.getText("CannotOpenFile"), Toast.LENGTH_SHORT).show();
        }
    }

    private void setMainTitle() {
        getSupportActionBar().setTitle(LanguageManager.getText("Device"));
    }

    private void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void showDoneButton() {
        // Runs only when the button is GONE, so repeated first selections don't restart the
        // animation; it becomes VISIBLE as the animation starts so the entry is seen.
        if(mFabDone.getVisibility()== View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFabDone.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mFabDone.startAnimation(animation);
        }
    }

    private void hideDoneButton() {
        // Runs only when the button is VISIBLE; it is set to GONE only when the animation ends so
        // the exit animation stays on screen.
        if(mFabDone.getVisibility()==View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFabDone.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mFabDone.startAnimation(animation);
        }
    }

}
