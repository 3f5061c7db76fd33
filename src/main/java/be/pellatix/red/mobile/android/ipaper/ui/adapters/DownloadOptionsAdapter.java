package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;

/**
 * Adapter for the download choices. Each row shows the choice text and one of two icons.
 */
public class DownloadOptionsAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] choiceValues;

    public DownloadOptionsAdapter(final Context context, final String[] choiceValues) {
        super(context, R.layout.download_options_item, choiceValues);
        this.context = context;
        this.choiceValues = choiceValues;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Inflate the view
        final View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_options_item, parent, false);

        // Set the text
        ((TextView) rowView.findViewById(R.id.download_option)).setText(choiceValues[position]);

        // Set the icon
        // This isn't ideal currently because there are only 2 icons
        // When this option is differently implemented we need to update the icon selection
        ImageView icon = (ImageView) rowView.findViewById(R.id.download_option_image);
        // Position 0 gets the fast-download icon, and every later position gets the full-download
        // icon, however many choices are passed in.
        if (position != 0) {
            icon.setImageResource(R.drawable.downloaded_full);
        } else {
            icon.setImageResource(R.drawable.downloaded_fast);
        }

        return rowView;
    }

}
