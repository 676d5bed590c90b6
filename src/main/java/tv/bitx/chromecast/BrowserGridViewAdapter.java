/*
 * Abstract grid adapter that lists one directory's entries, one cell per File, and lets the user
 * walk the file tree. Below the exact root "/", the listing is prefixed at index 0 with the parent
 * directory, which is shown as a back entry. Item clicks reach changeContent. It either lists a
 * tapped directory through subFoldersDecision, which fills subFiles, sets atRoot and refreshes the
 * grid, or passes a tapped file to the subclass's fileClicked. Until a listing has been loaded,
 * subFiles is null and the grid shows nothing.
 */
package tv.bitx.chromecast;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.google.android.libraries.cast.companionlibrary.cast.tracks.ui.Filter;
import tv.bitx.media.R;

public abstract class BrowserGridViewAdapter extends BaseAdapter {

    protected static final String backString = ". .";
    protected static final String rootPath = "/";

    protected Filter filter = null;
    protected Context context;
    protected File root;
    protected File[] subFiles;
    protected String path;
    protected boolean atRoot;

    protected BrowserGridViewAdapter(Context context) {
        this.context = context;
        root = Environment.getRootDirectory();
    }

    @Override
    public int getCount() {
        // A null subFiles, before any listing is loaded, counts as an empty grid rather than an
        // error.
        return subFiles == null ? 0 : subFiles.length;
    }

    @Override
    public Object getItem(int position) {
        // Positions come from getCount, so this is only called once subFiles holds a listing.
        return subFiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        TextView textView;
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.folder_grid_view_item, parent, false);

            imageView = (ImageView) convertView.findViewById(R.id.folderImageView);
            textView = (TextView) convertView.findViewById(R.id.folderTextView);
            // Storing the child views on the cell under their own view ids lets a recycled cell
            // skip findViewById. The else branch reads them back with the same keys.
            setTags(convertView, imageView, textView);
        } else {
            imageView = (ImageView) convertView.getTag(R.id.folderImageView);
            textView = (TextView) convertView.getTag(R.id.folderTextView);
        }

        if (subFiles != null) {
            File file = subFiles[position];
            // Outside the root, index 0 holds the parent directory added by setSubFolders. Its
            // label is replaced by the back string, but its icon still comes from setImage, so it
            // shows as a folder.
            if (!atRoot && position == 0) {
                textView.setText(backString); // this is '..', back to previous directory
            } else {
                setName(textView, file);
            }

            setImage(imageView, file);
        }

        return convertView;
    }

    public void setName(TextView textView, File file) {
        textView.setText(file.getName());
    }

    public void setImage(ImageView imageView, File file) {
        // Only directories get the folder icon; every other entry, whatever its type, gets the
        // caption icon.
        if (file.isDirectory()) {   // directory icon
            imageView.setImageResource(R.drawable.folder);
        } else {    // file icon
            imageView.setImageResource(R.drawable.ic_closed_caption);
        }
    }

    public void setTags(View gridCell, ImageView imageView, TextView textView) {
        gridCell.setTag(R.id.folderImageView, imageView);
        gridCell.setTag(R.id.folderTextView, textView);
    }

    public String getPath() {
        return path;
    }

    public void changeContent(int position, GridView gridView) {
        File file = (File) getItem(position);
        if (file.isDirectory()) {   // directory
            // The old path is kept so the scroll step can find the directory just left in the new
            // listing. For example, tapping the back entry in /a/b lists /a, and the scroll then
            // looks for /a/b there.
            String previousPath = path;
            path = file.getPath();
            subFoldersDecision(file);
            scrollToCurrentPath(position, gridView, previousPath);
        } else {    // file
            fileClicked(file);
        }
    }

    protected void subFoldersDecision(File parentFile) {
        // Only the exact path "/" counts as root and gets no back entry in front of its listing;
        // a root the app cannot list shows empty.
        if (rootPath.equals(parentFile.getPath())) {
            File[] list = parentFile.listFiles();
            subFiles = list == null ? new File[0] : list;
            atRoot = true;
        } else {
            subFiles = setSubFolders(parentFile);
            atRoot = false;
        }

        // The filter and the grid refresh run only after subFiles and atRoot are both set, so
        // getView never sees a half-updated state.
        notifyFilesChanged();
    }

    protected void notifyFilesChanged() {
        if (filter != null) {
            // The filter receives the whole array, including the back entry at index 0.
            subFiles = filter.filter(subFiles);
        }

        notifyDataSetChanged();
    }

    protected File[] setSubFolders(File parent, File[] childrens) {
        // A directory that cannot be listed gives null children, which yields a one-element array
        // holding only the back entry. With 3 children the array has 4 slots, and child i goes to
        // slot i + 1.
        int length = childrens == null ? 0 : childrens.length;
        File[] parentChilds = new File[length + 1];
        parentChilds[0] = parent.getParentFile();

        for (int i = 0; i < (childrens == null ? 0 : childrens.length); i++) {
            parentChilds[i + 1] = childrens[i];
        }

        return parentChilds;
    }

    protected File[] setSubFolders(File parent) {
        return setSubFolders(parent, parent.listFiles());
    }

    protected abstract void fileClicked(File file);

    /**
     * A tap on position 0 in a non-root listing means going back. The new listing is searched for
     * the directory just left, and the grid scrolls to its index plus 4. For example, a match at
     * index 6 scrolls to 10, and no match scrolls to 4. Any other tap scrolls to the top.
     */
    private void scrollToCurrentPath(int position, GridView gridView, String currentPath) {
        if (position == 0 && subFiles != null && subFiles.length > 0) {
            int item = 0;
            for (int i = 0; i < subFiles.length; i++) {
                if (subFiles[i].getPath().equals(currentPath)) {
                    item = i;
                    break;
                }
            }
            gridView.smoothScrollToPosition(4 + item);
        } else {
            gridView.smoothScrollToPosition(0);
        }
    }
}
