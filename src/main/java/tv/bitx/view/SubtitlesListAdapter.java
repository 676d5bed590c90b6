/*
 * Supplies spinner rows for a list of subtitle language codes. The closed view and the drop-down
 * list use the same row layout, which holds a text label and a flag image. The flag is found by
 * turning the code into a drawable resource name. Entry 0, and any code with no matching drawable,
 * gets the R.drawable.xx image instead.
 */
package tv.bitx.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.bitx.media.R;

public class SubtitlesListAdapter extends ArrayAdapter<String> {
    /**
     * The same list passed to the superclass, kept to answer getCount.
     */
    private ArrayList<String> languages;
    private Context context;

    public SubtitlesListAdapter(Context context, ArrayList<String> subtitlesLanguagesList) {
        super(context, 0, subtitlesLanguagesList);
        languages = subtitlesLanguagesList;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        // The count comes from the held list, so later changes made directly to that list show up
        // here.
        return languages.size();
    }

    public View getCustomView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated only when the list offers none.
        // Every field is set again below, so no value from a prior position is left over.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.subtitles_row, parent, false);
        }

        String language = getItem(position);
        TextView languageTextView = (TextView) row.findViewById(R.id.language);
        languageTextView.setText(language);

        // The first entry never gets a looked-up flag, even if its text matches a drawable name.
        if (position != 0) {
            ImageView countryFlagImageView = (ImageView) row.findViewById(R.id.flag);
            // Resource names cannot hold hyphens, so a code like "pt-BR" is looked up as the
            // drawable "pt_BR".
            String flagDrawableName = language.replace("-", "_");
            int flagDrawableId = context.getResources().getIdentifier(flagDrawableName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name.
            if (flagDrawableId != 0) {
                countryFlagImageView.setImageResource(flagDrawableId);
            } else {
                countryFlagImageView.setImageResource(R.drawable.xx);
            }
        } else {
            ImageView countryFlagImageView = (ImageView) row.findViewById(R.id.flag);
            countryFlagImageView.setImageResource(R.drawable.xx);
        }
        return row;
    }
}
