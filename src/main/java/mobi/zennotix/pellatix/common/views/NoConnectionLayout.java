/*
 * Shows a placeholder for a missing network connection and reports taps on its retry button to an
 * OnRefreshListener. The constructor reads XML attributes for the layout to inflate, icon
 * visibility, message text and a light or dark style. It wires the views only when the default
 * general layout is used. With any other layout, the inflated content is left untouched and
 * setText changes nothing.
 */
package mobi.zennotix.pellatix.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.zennotix.pellatix.common.R;

public class NoConnectionLayout extends RelativeLayout {

    /**
     * Matched by ordinal to the ncl_layout_style integer attribute, so 0 is LIGHT and 1 is DARK;
     * the declaration order must match.
     */
    private enum Style {
        LIGHT,
        DARK
    }

    public interface OnRefreshListener {
        void onRefreshClick(View v);
    }

    /**
     * Optional; taps on the retry button are ignored while it is null.
     */
    private OnRefreshListener listener;

    /**
     * These view fields stay null unless the general layout is inflated.
     */
    private ImageView imageViewWifi;
    private TextView textViewTitle;
    private TextView textViewDescription;
    private Button buttonTryAgain;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public NoConnectionLayout(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes.
     */
    public NoConnectionLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context       The context.
     * @param attrs         The attributes.
     * @param defStyleAttrs The style attributes.
     */
    public NoConnectionLayout(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.NoConnectionLayout);
        // Without an ncl_layout_reference attribute, the general layout and its wiring below are
        // used.
        int noConnectionLayoutRef = attributesArray.getResourceId(R.styleable.NoConnectionLayout_ncl_layout_reference, R.layout.layout_no_connection_general);
        boolean showIcon = attributesArray.getBoolean(R.styleable.NoConnectionLayout_ncl_showIcon, true);
        int noConnectionString = attributesArray.getResourceId(R.styleable.NoConnectionLayout_ncl_text, R.string.connection_required_general);
        // The attribute integer indexes Style.values(), and a missing attribute gives 0, which is
        // LIGHT.
        Style layoutStyle = Style.values()[attributesArray.getInteger(R.styleable.NoConnectionLayout_ncl_layout_style, 0)];
        // Every attribute is read before recycle, because the TypedArray cannot be used
        // afterwards.
        attributesArray.recycle();

        inflate(context, noConnectionLayoutRef, this);

        // Only the general layout is known to contain these ids, so other layouts skip the lookups
        // and styling.
        if (noConnectionLayoutRef == R.layout.layout_no_connection_general) {
            imageViewWifi = (ImageView) findViewById(R.id.imageView_wifi);
            imageViewWifi.setVisibility(showIcon ? VISIBLE : GONE);
            textViewTitle = (TextView) findViewById(R.id.textView_no_connection_title);
            textViewDescription = (TextView) findViewById(R.id.textView_no_connection);
            textViewDescription.setText(noConnectionString);
            buttonTryAgain = (Button) findViewById(R.id.button_refresh);
            // The click is passed on with the button as its view.
            buttonTryAgain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRefreshClick(v);
                    }
                }
            });

            // LIGHT only sets the icon; DARK also switches to the dark icon and lightens both
            // texts for a dark background.
            switch (layoutStyle) {
                case LIGHT:
                    imageViewWifi.setImageResource(R.drawable.emptyview_ic_wifi);
                    break;
                case DARK:
                    imageViewWifi.setImageResource(R.drawable.emptyview_ic_wifi_black);
                    textViewTitle.setTextColor(Color.WHITE);
                    textViewDescription.setTextColor(getResources().getColor(R.color.no_connection_description));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Public methods.
     */

    /**
     * Set a listener for retry on connection loss.
     *
     * @param listener the listener.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /*
     * Protected methods.
     */

    protected void setText(int stringId) {
        // Guards against layouts other than the general one, where the description view was never
        // looked up.
        if (this.textViewDescription != null) {
            this.textViewDescription.setText(stringId);
        }
    }
}
