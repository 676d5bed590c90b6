package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.R;

import java.io.File;

/**
 *  Will generate a GridView tree.
 * I call folders files just to make it people will understand, so what is a folder without files?
 */
public abstract class BrowserGridViewAdapter extends BaseAdapter {
        // This is going to be the Context of the Activity using it, so it can be used to inflate the item view
        protected Context context;

        // String used as first item in the gridView, that will make the user able to "come back"
        protected static final String backString = ". .";
        // Path that will define he root directory
        protected static final String rootPath = "/";
        // Path of the directory currently shown
        protected String path;
        // files to show in the current directory
        protected File[] subFiles;
        // The Filter to be used, can change
        protected Filter filter = null;
        // Root file directory
        protected File root;
        // Boolean to check if you are at root folder
        protected boolean atRoot;

        protected BrowserGridViewAdapter(Context context) {
            // Initializing variables needed to show first level of files
            this.context = context;
            this.root = Environment.getRootDirectory();
        }

        /**
         * This method returns the number of items in the gridView
         * @return The number of items in the GridView
         */
        @Override
        public int getCount() {
            return subFiles == null ? 0 : subFiles.length;
        }

        /**
         * This method returns the an item of the gridView, given a position
         * @param position The position of the gridView element
         * @return The item in position passed by parameter
         */
        @Override
        public Object getItem(int position) {
            return subFiles[position];
        }

        /**
         * This method returns the ID of an item of the gridView, given a position
         * @param position The position of the gridView element
         * @return The item ID in position passed by parameter
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            TextView textView;
            // Inflating a new item view and storing its child views in the tags
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.folder_grid_view_item, parent, false);

                imageView = (ImageView) convertView.findViewById(R.id.folderImageView);
                textView = (TextView) convertView.findViewById(R.id.folderTextView);

                setTags(convertView, imageView, textView);
            }
            // Reusing the views stored in the tags
            else {
                imageView = (ImageView) convertView.getTag(R.id.folderImageView);
                textView = (TextView) convertView.getTag(R.id.folderTextView);
            }

            setName(textView, position);
            setImage(imageView, position);

            return convertView;
        }

        /**
         * Seized to make easier to change the displayed name
         * @param textView The current TextView
         * @param position The current position of the element
         */
        public void setName(TextView textView, int position) {
            if (atRoot || position != 0)
                textView.setText(subFiles[position].getName());
            else
                textView.setText(backString);
        }

        /**
         * Seized to make easy to change the displayed image
         * @param imageView The current ImageView
         * @param position The current position of the element
         */
        public void setImage(ImageView imageView, int position) {
            if (subFiles[position].isDirectory())
                imageView.setImageResource(R.drawable.folder);
            else // if it's a sub-title
                imageView.setImageResource(R.drawable.ic_subtitle);
        }

        /**
         * Making easier to change how the tags are setted
         * @param parent The ViewGroup that is on the top of the two view
         * @param imageView ImageView that will inflate the default folderImageView
         * @param textView TextView that will inflate the default folderTextView
         *
         */
        public void setTags(View parent, ImageView imageView, TextView textView) {
            parent.setTag(R.id.folderImageView, imageView);
            parent.setTag(R.id.folderTextView, textView);
        }

        /**
         * Used to access the variable path
         * @return the path
         */
        public String getPath() {
            return this.path;
        }

        /**
         * Changes the content of the GridView when folders are clicked (also "..") and executes the function when a file is clicked
         * @param position The item position in the gridView
         * @param gridView The current GridView
         */
        public void changeContent(int position, GridView gridView) {
            // Clicked item
            File item = (File)getItem(position);

            // Will execute this if the clicked element is not a folder
            if (!item.isDirectory())
                fileClicked(item);
            // Will execute this if the clicked element is a folder, and rebuild the tree with its subfolders
            else {
                // old path used to change de scroll
                String oldPath = path;

                path = item.getPath();
                subFoldersDecision(item);

                scroll(position, gridView, oldPath);
            }
        }

        protected abstract void fileClicked(File file);

        protected void subFoldersDecision(File file) {
            // If the root folder is reached, no ".." entry is added; a root the app cannot list
            // shows empty
            if (rootPath.equals(file.getPath())) {
                File[] list = file.listFiles();
                this.subFiles = list == null ? new File[0] : list;
                atRoot = true;
            }
            // Creating the tree with subFolders
            else {
                subFiles = setSubFolders(file);
                atRoot = false;
            }

            notifyFilesChanged();
        }

        /**
         * Used to update the values when the grid is going to show files
         */
        protected void notifyFilesChanged() {
            // Filter files if a filter was set
            if (filter != null)
                subFiles = filter.filter(subFiles);
            notifyDataSetChanged();
        }

        /**
         * Assigns the values to the array that will be showed in the GridView
         * @param newPath The new path can be the first path before the changes, or any path inserted by the user
         * @param list The files contained in the new path, may be null
         * @return The new array containing the parent directory ("..") as first element, followed by the values of the list
         */
        protected File[] setSubFolders(File newPath, File[] list) {
            int length = list == null ? 0 : list.length;

            File[] fulldirlist = new File[length + 1];
            fulldirlist[0] = newPath.getParentFile();

            for (int i = 0; i < (list == null ? 0 : list.length); i++)
                fulldirlist[i + 1] = list[i];

            return fulldirlist;
        }

        /**
         * Used to create a default if a list is not specified
         * @param newFile The new path can be the first path before the changes, or any path inserted by the user
         * @return The new array containing the parent directory ("..") as first element, followed by the files of newFile
         */
        protected File[] setSubFolders(File newFile) {
            return setSubFolders(newFile, newFile.listFiles());
        }

        /**
         * Scrolls to the directory you came from when the clicked position is 0 (".."), otherwise scrolls to the top
         * @param position Position of the clicked item
         * @param gridView Current GridView
         * @param oldPath old path in case is ".." button pressed
         */
        private void scroll(int position, GridView gridView, String oldPath) {
            // Checking if is ".." position or not
            if (position == 0) {
                // Scrolling to the directory you came from
                int posx = 0;

                for (int i = 0; i < subFiles.length; i++) {
                    if(subFiles[i].getPath().equals(oldPath)) {
                        posx = i;
                        break;
                    }
                }
                // Offset added to the found position
                posx += 4;

                gridView.smoothScrollToPosition(posx);
            }
            // Scrolling to the top
            else {
                gridView.smoothScrollToPosition(0);
            }
        }
}
