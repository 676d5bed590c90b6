/*
 * Builds the rows of a file browser that starts at external storage. refresh rebuilds the entry
 * list from the current folder: the parent folder first when below the root, then sorted folders,
 * then files whose extension fits the selection mode, with hidden entries left out. getView binds
 * each row and sends taps to open, which either enters a folder and refreshes or reports or
 * toggles a file. The selected path set is shared by these methods and is pruned on every refresh.
 * selectionChanged keeps the dialog's select-all icon in step once setExplorerDialog has been
 * called.
 */
package tv.bitx.ui.explorer;

import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.bitx.media.R;
import tv.bitx.util.Extensions;

/**
 * The rows of the file explorer: the way up, the folders and the files of the mode's kind in the
 * current folder. A tap on a folder enters it; a tap on a file picks it (single selection) or
 * toggles it (several).
 */
public class ImageAdapter extends BaseAdapter {

    /** Hears the file picked in single selection. */
    public interface OnPathSelectedListener {
        void onPathSelected(String path);
    }

    /**
     * Lookups use the extension after it is lower-cased in isOfMode, so "Film.SRT" matches ".srt".
     */
    private static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<>(Arrays.asList(".srt", ".vtt", ".sub", ".ass", ".ssa"));

    private final FragmentActivity activity;
    private final ExplorerDialog.SelectionMode selectionMode;
    private final boolean singleSelect;
    private final OnPathSelectedListener listener;
    /**
     * Fixed when the adapter is built, and isRootDirectory compares against it with equals, so the
     * ".." row disappears only at exactly this path.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<>();
    /**
     * Holds plain path strings, not File objects, so membership is tested against entry.getPath()
     * everywhere.
     */
    private final Set<String> selected = new HashSet<>();
    private File directory = root;
    private ExplorerDialog explorerDialog;

    public ImageAdapter(FragmentActivity activity, ExplorerDialog.SelectionMode selectionMode, boolean singleSelect,
                        OnPathSelectedListener listener) {
        this.activity = activity;
        this.selectionMode = selectionMode;
        this.singleSelect = singleSelect;
        this.listener = listener;
        // Runs before setExplorerDialog can be called, which is fine because refresh never touches
        // the dialog.
        refresh();
    }

    public void setExplorerDialog(ExplorerDialog explorerDialog) {
        this.explorerDialog = explorerDialog;
    }

    /** Lists the current folder again. */
    public void refresh() {
        entries.clear();
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder can't be read, and the loop condition treats that
        // as an empty folder.
        File[] children = directory.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File child = children[i];
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                folders.add(child);
            } else if (isOfMode(child.getName())) {
                files.add(child);
            }
        }
        // File's natural order compares path names, so folders and files are each sorted by path.
        Collections.sort(folders);
        Collections.sort(files);
        // The parent is added first so that it sits at position 0, which getView relies on to
        // label that row "..".
        if (!isRootDirectory()) {
            entries.add(directory.getParentFile());
        }
        entries.addAll(folders);
        entries.addAll(files);
        // Drops any chosen path that isn't a file in the new listing, so entering another folder
        // empties the selection. For example, picking a.mp3 in /Music and then opening /Music/Sub
        // leaves nothing selected.
        selected.retainAll(getSelectablePaths());
        notifyDataSetChanged();
    }

    private boolean isOfMode(String name) {
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot, so "clip.MKV" gives ".mkv". A name with no dot gets an
        // empty extension, which none of the shown sets holds, so that file is never listed.
        String extension = dot < 0 ? "" : name.substring(dot).toLowerCase();
        switch (selectionMode) {
            case AUDIO_FILES:
                return Extensions.AUDIO_EXTENSIONS_SET.contains(extension);
            case VIDEO_FILES:
                return Extensions.VIDEO_EXTENSIONS_SET.contains(extension);
            case TORRENT_FILES:
                return Extensions.TORRENT_EXTENSIONS_SET.contains(extension);
            case SUBTITLE_FILES:
                return SUBTITLE_EXTENSIONS.contains(extension);
            default:
                return false;
        }
    }

    public boolean isRootDirectory() {
        return directory.equals(root);
    }

    public String getCurrentDirectory() {
        return directory.getPath();
    }

    /** True for a file row, false for a folder or the way up. */
    public boolean isMediaItem(int position) {
        // Asks the file system at call time, so a file deleted since the last refresh counts as a
        // folder row here.
        return entries.get(position).isFile();
    }

    /** The file:// location of a file row, null for a folder. */
    public String getMediaLocation(int position) {
        // The location is built from the stored path, so it is absolute only when that path is.
        return isMediaItem(position) ? "file://" + entries.get(position).getPath() : null;
    }

    /** The locations of all the files listed. */
    public List<String> getMediaLocations() {
        List<String> locations = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (isMediaItem(i)) {
                locations.add(getMediaLocation(i));
            }
        }
        return locations;
    }

    private Set<String> getSelectablePaths() {
        Set<String> paths = new HashSet<>();
        for (File entry : entries) {
            if (entry.isFile()) {
                paths.add(entry.getPath());
            }
        }
        return paths;
    }

    /** The chosen files' paths, or null when none is chosen. */
    public ArrayList<String> getSelectedPaths() {
        // Returns a new copy in hash-set order, not in row order. Returning null lets callers tell
        // "nothing chosen" apart from an empty list.
        return selected.isEmpty() ? null : new ArrayList<>(selected);
    }

    /** Chooses every file listed, or none when all are chosen. */
    public void toggleSelectAll() {
        Set<String> all = getSelectablePaths();
        // With no files listed, the else branch adds nothing and the selection stays empty. With
        // some files listed, a second call after the first clears them.
        if (!all.isEmpty() && selected.containsAll(all)) {
            selected.clear();
        } else {
            selected.addAll(all);
        }
        selectionChanged();
    }

    private void selectionChanged() {
        if (explorerDialog != null) {
            Set<String> all = getSelectablePaths();
            // The icon shows "all chosen" only when at least one file is listed and every listed
            // file is selected.
            explorerDialog.changeSelectAllIcon(!all.isEmpty() && selected.containsAll(all));
        }
        notifyDataSetChanged();
    }

    private void open(int position) {
        File entry = entries.get(position);
        // The ".." row is also a directory, so this same branch climbs up a level.
        if (entry.isDirectory()) {
            directory = entry;
            refresh();
        } else if (singleSelect) {
            listener.onPathSelected(entry.getPath());
        } else {
            // remove returns false when the path wasn't chosen, so a single tap toggles it either
            // way.
            if (!selected.remove(entry.getPath())) {
                selected.add(entry.getPath());
            }
            selectionChanged();
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever refresh reorders the rows.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.directory_view_item, parent, false);
        }
        File entry = entries.get(position);
        // Matches refresh: the parent row exists only below the root and is always first.
        boolean up = !isRootDirectory() && position == 0;
        ((TextView) view.findViewById(R.id.title)).setText(up ? ".." : entry.getName());
        ((ImageView) view.findViewById(R.id.dviIcon)).setImageResource(entry.isDirectory() ? R.drawable.folder : R.drawable.ic_file);
        CheckBox check = (CheckBox) view.findViewById(R.id.selected);
        // The checkbox is shown only for file rows and only when several files may be chosen.
        check.setVisibility(!singleSelect && entry.isFile() ? View.VISIBLE : View.GONE);
        check.setChecked(selected.contains(entry.getPath()));
        // The listener is set again on every bind because a recycled row may now stand for a
        // different position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                open(position);
            }
        });
        view.setLongClickable(entry.isFile());
        return view;
    }
}
