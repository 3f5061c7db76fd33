package mobi.zennotix.pellatix.common.models;

/**
 * A width and height, as Gson reads them from {"width":..,"height":..}.
 */
public class Size {

    public int width;
    public int height;
}
