/*
 * Extends ImageView with a stored picture URL. The URL is only kept and returned here, and
 * measuring is left to ImageView.
 */
package mobi.zennotix.pellatix.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HTTPImageView extends ImageView {

    /**
     * Null until setPictureUrl is called.
     */
    private String pictureUrl;

    /*
     * Constructors.
     */

    public HTTPImageView(Context context) {
        this(context, null);
    }

    public HTTPImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors arrive here, passing null attributes and a 0 default style.
     */
    public HTTPImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Public methods.
     */

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String url) {
        this.pictureUrl = url;
    }

    /*
     * Lifecycle.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
