/*
 * Converts an AdSize to and from a JSON object with width and height fields. Reading parses
 * through the Size model, while writing emits the two fields directly.
 */
package mobi.zennotix.pellatix.common.typeadapters;

import com.google.android.gms.ads.AdSize;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import mobi.zennotix.pellatix.common.models.Size;

/**
 * Serialize an {@link AdSize}.
 */
public class AdSizeTypeAdapter extends TypeAdapter<AdSize> {

	/*
	 * (non-Javadoc)
	 * @see com.google.gson.TypeAdapter#read(com.google.gson.stream.JsonReader)
	 */
	@Override
	public AdSize read(JsonReader reader) throws IOException {
		Gson gson = new Gson();
		Size size = gson.fromJson(reader, Size.class);
		return new AdSize(size.width, size.height);
	}

	@Override
	public void write(JsonWriter writer, AdSize value) throws IOException {
		// These field names must match the ones Size is parsed from in read, or a written size
		// will not read back.
		writer.beginObject();
		writer.name("width");
		writer.value(value.getWidth());
		writer.name("height");
		writer.value(value.getHeight());
		writer.endObject();
	}

}
