/*
 * Collects a multi-packet VIN response line by line and renders the stored bytes as a delimited
 * string. Each add stores one packet as its own line and increments a counter. isFull reports true
 * after five packets, and parse then joins the lines. reset empties both the counter and the lines
 * before the next request.
 */
package com.garmin.android.apps.mech.device.vehicle;

import android.util.Log;

import com.garmin.android.apps.mech.device.util.PacketMaker;

import java.util.ArrayList;

public class VehicleVin extends VehicleData implements MultiPartVehicleData {

  private static final String TAG = VehicleVin.class.getSimpleName();


  private ArrayList<ArrayList<Integer>> mLines;
  private int mAddCount;
  private String mVin;

  public VehicleVin() {
    super(VehicleData.Category.NON_GAUGE);
    mLines = new ArrayList<ArrayList<Integer>>();
    mAddCount = 0;
  }



  public String getVin() {
    return mVin;
  }



  @Override
  public Number getValue() {
    return 0; // Cuz we have to return something
  }



  /**
   * Clears the lines but not the counter, so the first packet stored here still counts toward
   * isFull.
   */
  @Override
  public void set(int[] data) {
    super.set(data);

    mLines.clear();

    add(data);
  }



  @Override
  public void add(int[] data) {

    Log.v(TAG, "add(): data=" + PacketMaker.toHexString(data));

    mAddCount++;
    ArrayList<Integer> line = new ArrayList<Integer>();
    for (int d : data) {
      line.add(d);
    }
    
    mLines.add(line);
  }



  @Override
  public boolean isFull() {
    return mAddCount >= 5;
  }



  @Override
  public void reset() {
    mAddCount = 0;
    mLines.clear();
  }



  @Override
  public void parse() {
    StringBuilder sb = new StringBuilder();

    final int linesSize = mLines.size();
    for (int li = 0; li < linesSize; li++) {
      ArrayList<Integer> aLine = mLines.get(li);
        
        // Each line is read from its fourth byte on
        for (int vi = 3; vi < aLine.size(); vi++) {
          int data = aLine.get(vi);
          // Each byte becomes a character followed by a colon, and each line ends with a comma: a
          // line whose bytes after the skipped header are 'A' and 'B' yields "A:B:,".
          sb.append((char) data).append(":");
        }
          
        sb.append(",");

    }

    mVin = sb.toString();
  }

}
