/*
 * Lists one directory for BrowserActivity, showing non-hidden subfolders first and then non-hidden
 * files, each group sorted by name ignoring case. Files can be limited to a set of extensions.
 * setArguments fixes the starting directory, filter and selection mode; onActivityCreated adds the
 * empty-state view and loads the first listing, and later loadFiles calls replace it. A tap
 * updates the highlighted positions, redraws the list and passes the tapped File to the registered
 * listener. When the directory is missing or has nothing to show, the empty layout is shown
 * instead.
 */
package com.obrovio.core.plugins.global;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class BrowserFragment extends ListFragment {

    public static String TAG = "BrowserFragment";

    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_EXTENSIONS = "extensions";
    public static final String EXTRA_MULTISELECTION = "multiSelection";

    /**
     * mDir and mExtensions are only used for the first load; later directories arrive through
     * loadFiles.
     */
    private String mDir = null;
    private String[] mExtensions;
    private boolean mIsMultiSelection = false;

    /**
     * Folders then files for the current directory; null when the directory does not exist.
     */
    private ArrayList<File> mFiles = null;
    /**
     * Indices into mFiles that are highlighted; cleared on every load because indices don't carry
     * over between directories.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    private View mLayoutEmpty;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        this.mDir = args.getString(EXTRA_DIR);
        this.mExtensions = args.getStringArray(EXTRA_EXTENSIONS);
        this.mIsMultiSelection = args.getBoolean(EXTRA_MULTISELECTION, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty view has to exist before loadFiles, which may show or hide it.
        addEmptyLayout();

        loadFiles(mDir, mExtensions);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Multi-selection toggles the position; single selection replaces any earlier highlight
        // with this one.
        if(mIsMultiSelection) {
            if(mSelectedPositions.contains(position)) {
                // Boxed so the value is removed, not the element at that index.
                mSelectedPositions.remove(Integer.valueOf(position));
            } else {
                mSelectedPositions.add(position);
            }
        } else {
            mSelectedPositions.clear();
            mSelectedPositions.add(position);
        }

        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();


        // Passes the File at the same index the adapter drew, so mFiles must still match the list
        // on screen.
        if(mOnItemClickListener!=null && mFiles!=null) {
            mOnItemClickListener.onItemClick(mFiles.get(position));
        }
    }

    private void addEmptyLayout() {
        // Attached to the fragment's root view, which requires the view to exist, hence the call
        // from onActivityCreated.
        mLayoutEmpty = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null);

        ImageView emptyImage = mLayoutEmpty.findViewById(R.id.image_empty);
        TextView emptyText = mLayoutEmpty.findViewById(R.id.text_empty);

        emptyImage.setImageResource(R.drawable.ic_insert_drive_file);
        emptyText.setText(LanguageManager.getText("EmptyGallery"));


        ((ViewGroup)getView()).addView(mLayoutEmpty);
    }

    private void showEmptyLayout() {
        mLayoutEmpty.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout() {
        mLayoutEmpty.setVisibility(View.GONE);
    }


    public interface OnItemClickListener {
        void onItemClick(File item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void loadFiles(String dir, String[] extensions) {

        mFiles = getFiles(dir, extensions);

        this.mSelectedPositions.clear();

        // On an empty or missing directory the old adapter is kept, but mFiles is already null or
        // empty, so it reports zero rows.
        if(mFiles!=null && mFiles.size()>0) {
            setListAdapter(new BrowserAdapter());
            hideEmptyLayout();
        } else {
            showEmptyLayout();
        }

    }

    private ArrayList<File> getFiles(String dir, String[] extensions) {

        // Returns null when dir is null or missing, which loadFiles treats as empty.
        if(dir!=null && new File(dir).exists()) {
            ArrayList<File> fileArray = new ArrayList<>();

            ArrayList<File> directoryList = listDirectories(dir);
            orderByName(directoryList);

            ArrayList<File> fileList = listFiles(dir,extensions);
            orderByName(fileList);

            fileArray.addAll(directoryList);
            fileArray.addAll(fileList);

            return fileArray;

        }

        return null;
    }

    private ArrayList<File> listDirectories(String location) {
        if(location!=null) {
            File dir = new File(location);
            if(dir.exists()) {

                FileFilter filter = new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && !pathname.isHidden();
                    }
                };

                // listFiles returns null if the path isn't a readable directory, and Arrays.asList
                // would then throw, so such a path yields an empty list.
                File[] found = dir.listFiles(filter);
                return found != null ? new ArrayList<File>(Arrays.asList(found)) : new ArrayList<File>();
            }
        }

        return null;
    }

    private ArrayList<File> listFiles(String location, final String[] extensions) {
        if(location!=null) {
            File dir = new File(location);
            if(dir.exists()) {

                FileFilter filter = new FileFilter() {
                    public boolean accept(File file)
                    {
                        boolean condition = file.isFile() && !file.isHidden();

                        // A null filter accepts every visible file, and so does an empty array
                        // because the loop never runs. Otherwise the file needs a case-sensitive
                        // ".ext" suffix: with {"jpg"}, "a.jpg" passes and "a.JPG" does not.
                        if(condition && extensions!=null) {
                            for (String extension : extensions) {
                                if(file.getName().endsWith(".".concat(extension))) {
                                    condition = true;
                                    break;
                                } else {
                                    condition = false;
                                }
                            }
                        }

                        return condition;
                    }
                };

                File[] found = dir.listFiles(filter);
                return found != null ? new ArrayList<File>(Arrays.asList(found)) : new ArrayList<File>();
            }
        }

        return null;
    }

    private void orderByName(ArrayList<File> files) {
        // Case-insensitive, so "b.txt" sorts before "C.txt".
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
    }

    class BrowserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(mFiles!=null) {
                return mFiles.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if(mFiles!=null && position<mFiles.size()) {
                return mFiles.get(position);
            } else {
                return null;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView keeps its ViewHolder in its tag, so the child lookups happen
            // only once per inflated row.
            File file = mFiles.get(position);

            ViewHolder holder;

            if(convertView==null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.browser_item, null);

                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.typeImage);
                holder.name = convertView.findViewById(R.id.nameText);
                holder.info = convertView.findViewById(R.id.infoText);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set a background because a recycled row may still show the previous
            // row's highlight.
            if(mSelectedPositions.contains(position)) {
                convertView.setBackgroundResource(android.R.color.darker_gray);
            } else {
                convertView.setBackgroundResource(android.R.color.transparent);
            }

            if(file.isDirectory()) {
                holder.image.setImageResource(R.drawable.ic_folder);
            } else {
                holder.image.setImageResource(R.drawable.ic_file);
            }

            holder.name.setText(file.getName());

            if(file.isFile()) {
                // The unit index is passed to FilesUtil.getFileSize, and its result is labelled
                // with that unit.
                int type = getSizeType(file.length());
                long size = FilesUtil.getFileSize(file, type);
                String sizeStr = getSizeText(size, type);
                holder.info.setText(String.valueOf(sizeStr));
            } else {
                holder.info.setText("");
            }


            return convertView;
        }

        class ViewHolder {
            public ImageView image;
            public TextView name;
            public TextView info;
        }

        // 0 = bytes, 1 = KB, 2 = MB, 3 = GB
        private int getSizeType(long size) {
            int type = 0;
            // The comparisons are strict, so exactly 1024 bytes stays 0 (bytes), and 1536 bytes
            // gives 1 (KB).
            if(size>1024) {
                if(size>Math.pow(1024,2)) {
                    if (size > Math.pow(1024, 3)) {
                        type = 3;
                    } else {
                        type = 2;
                    }
                } else {
                    type = 1;
                }
            }
            return type;
        }

        private String getSizeText(long size, int type) {
            // Any type outside 0–3 leaves the number without a unit suffix.
            String sizeStr = String.valueOf(size);
            if(type == 0) {
                sizeStr += "B";
            } else if(type == 1) {
                sizeStr += "KB";
            } else if(type == 2) {
                sizeStr += "MB";
            } else if(type == 3) {
                sizeStr += "GB";
            }

            return sizeStr;
        }
    }
}
