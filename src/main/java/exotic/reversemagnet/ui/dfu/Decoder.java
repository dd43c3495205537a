/*
 * Lazily creates one shared decoder in the inherited mInstance, running init only on that first
 * creation.
 */
package exotic.reversemagnet.ui.dfu;

import com.dalrivik.es_bluetooth.AbstractDecoder;

public class Decoder extends AbstractDecoder
{
	
	public static Decoder get()
	{
		if (mInstance == null)
		{
			mInstance = new Decoder();
			init();
		}
		return (Decoder) mInstance;
	}
	
}
