/*
 * Builds a list of gauge descriptors from an Android XML resource, each pairing a numeric PID with
 * string resource ids for a title, short name, description and metric and imperial unit names.
 * loadFromXmlResource walks the pull parser one event at a time and reads attributes from every
 * gauge start tag. It keeps only entries that are complete enough to display. Any parser failure
 * reaches the caller wrapped in EcoRouteException.
 */
package com.garmin.android.apps.mech.device;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.garmin.android.apps.mech.device.exception.EcoRouteException;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class VehicleDataResource {
  private static final String TAG_GAUGE = "gauge";

  private static final String ATTR_TITLE = "title";
  private static final String ATTR_SHORT = "short";
  private static final String ATTR_DESC = "desc";
  private static final String ATTR_METRIC = "metric";
  private static final String ATTR_IMPERIAL = "imperial";
  private static final String ATTR_PID = "pid";

  public int pid;
  public int nameResId;
  public int shortNameResId;
  public int descResId;
  public int unitNameMetricResId;
  public int unitNameImperialResId;

  public VehicleDataResource(int pid, int titleResId, int shortResId, int descResId,
      int metricResId, int impResId) {
    this.pid = pid;
    this.nameResId = titleResId;
    this.shortNameResId = shortResId;
    this.descResId = descResId;
    this.unitNameMetricResId = metricResId;
    this.unitNameImperialResId = impResId;
  }

  public static ArrayList<VehicleDataResource> loadFromXmlResource(
          Context context, int xmlResId) throws EcoRouteException {
    ArrayList<VehicleDataResource> items = new ArrayList<VehicleDataResource>();
    XmlResourceParser xml = context.getResources().getXml(xmlResId);

    try {
      while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
        if(xml.getEventType() == XmlPullParser.START_TAG) {
          String tagName = xml.getName();
          if(TAG_GAUGE.equals(tagName)) {
            // -1 and 0 act as "attribute absent" markers, because the parser returns the given
            // default when the attribute is missing.
            int pidAttr = xml.getAttributeIntValue(null, ATTR_PID, -1);
            int titleAttr = xml.getAttributeResourceValue(null, ATTR_TITLE, 0);
            // When no short name is given, the title id is reused, so shortNameResId is never 0
            // when a title exists.
            int shortAttr = xml.getAttributeResourceValue(null, ATTR_SHORT, titleAttr);
            int descAttr = xml.getAttributeResourceValue(null, ATTR_DESC, 0);
            int metricAttr = xml.getAttributeResourceValue(null, ATTR_METRIC, 0);
            int imperialAttr = xml.getAttributeResourceValue(null, ATTR_IMPERIAL, 0);

            // Entries lacking a pid, a title or either unit are dropped without error, while desc
            // may stay 0. For example, a gauge with pid and title but no imperial attribute never
            // reaches the list.
            if (pidAttr != -1 && titleAttr != 0 && metricAttr != 0 && imperialAttr != 0) {
              VehicleDataResource item = new VehicleDataResource(pidAttr, titleAttr, shortAttr,
                  descAttr, metricAttr, imperialAttr);
              items.add(item);
            }
          }
        }
        // The parser must advance after every event, including ones that are not gauge tags, or
        // the loop would never reach END_DOCUMENT.
        xml.next();
      }
    } catch (Exception e) {
      throw new EcoRouteException(e);
    }
    return items;
  }
}
