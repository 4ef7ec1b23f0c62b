package ru.talriria.devices;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.logging.Logger;

import ru.talriria.api.R;
import ru.talriria.util.Logcat;
import ru.talriria.util.StaticApplication;

/**
 * AtolDeviceInfo class: what the driver needs to know of a register model, by the device type id
 * that the register reports. The models are in the xml resource atol_devices.
 */
public class AtolDeviceInfo {
	private static final Logger LOGGER = Logcat.getLogger("AtolDeviceInfo");

	public final int normalFont;
	public final int bigFont;
	public final int smallFont;
	public final boolean cutter;
	public final int stepsMm;
	public final int ofdLink;

	private AtolDeviceInfo(XmlResourceParser parser) {
		normalFont = intAttr(parser, "normalFont");
		bigFont = intAttr(parser, "bigFont");
		smallFont = intAttr(parser, "smallFont");
		cutter = Boolean.parseBoolean(parser.getAttributeValue(null, "cutter"));
		stepsMm = intAttr(parser, "stepsMm");
		ofdLink = intAttr(parser, "ofdLink");
	}

	/** The model with this device type id, or null for an unknown id. */
	public static AtolDeviceInfo getDeviceInfo(int id) {
		XmlResourceParser parser = StaticApplication.getContext().getResources().getXml(R.xml.atol_devices);
		try {
			for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if(event == XmlPullParser.START_TAG && "device".equals(parser.getName())
						&& intAttr(parser, "id") == id) {
					return new AtolDeviceInfo(parser);
				}
			}
		} catch(Exception e) {
			LOGGER.warning("Read atol_devices: " + e);
		} finally {
			parser.close();
		}
		return null;
	}

	private static int intAttr(XmlResourceParser parser, String name) {
		return Integer.parseInt(parser.getAttributeValue(null, name));
	}
}
