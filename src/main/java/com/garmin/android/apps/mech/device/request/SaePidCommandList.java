/*
 * Keeps an ordered array of SaePidCommand together with a new-log-session flag and a first-command
 * index. toIntArray turns it into ints as header 1, session flag, count and first index, followed
 * by five ints per command. add, addMissing and remove each rebuild the array and treat the PID as
 * a command's identity, so SID and ECU are ignored when matching.
 */
package com.garmin.android.apps.mech.device.request;

import com.garmin.android.apps.mech.util.Lists;

import java.util.ArrayList;

public class SaePidCommandList {
  private boolean mNewLogSession;
  private SaePidCommand[] mCommands;
  /**
   * Copied into the header as given and never checked against the array length.
   */
  private int mFirstCommandIndex;

  public SaePidCommandList(SaePidCommand[] commands, boolean newLogSession, int firstCommandIndex) {
    mCommands = commands;
    mNewLogSession = newLogSession;
    mFirstCommandIndex = firstCommandIndex;
  }

  public SaePidCommandList(SaePidCommand[] commands) {
    this(commands, false, 0);
  }

  public boolean isNewLogSession() {
    return mNewLogSession;
  }

  public int getFirstCommandIndex() {
    return mFirstCommandIndex;
  }

  public SaePidCommand[] getCommands() {
    return mCommands;
  }

  /**
   * Appends in order without checking for duplicates. Both arrays must be non-null.
   */
  public void add(SaePidCommand[] commands) {
    ArrayList<SaePidCommand> allCommands = new ArrayList<SaePidCommand>();
    for (SaePidCommand cmd : mCommands) {
      allCommands.add(cmd);
    }
    for (SaePidCommand cmd : commands) {
      allCommands.add(cmd);
    }
    int size = allCommands.size();
    mCommands = new SaePidCommand[size];
    for (int i = 0; i < size; i++) {
      mCommands[i] = allCommands.get(i);
    }
  }

  /**
   * Checks only against commands already stored. Two incoming commands with the same new PID are
   * both added.
   */
  public void addMissing(SaePidCommand[] commands) {
    ArrayList<SaePidCommand> commandsToAdd = new ArrayList<SaePidCommand>();
    for (SaePidCommand cmd : commands) {
      if (!this.includes(cmd.getPid())) {
        commandsToAdd.add(cmd);
      }
    }
    if (commandsToAdd.size() > 0) {
      this.add(commandsToAdd.toArray(new SaePidCommand[commandsToAdd.size()]));
    }
  }

  /**
   * Matching is by PID alone, so any command with the same PID removes the stored one.
   */
  public void remove(SaePidCommand cmd) {
    if (includes(cmd.getPid())) {
      SaePidCommand[] newCommands = new SaePidCommand[mCommands.length - 1];
      int index = 0;
      for (int i = 0; i < mCommands.length; i++) {
        if (mCommands[i].getPid() != cmd.getPid()) {
          newCommands[index++] = mCommands[i];
        }
      }
      mCommands = newCommands;
    }
  }

  public boolean includes(int pid) {
    return (this.findByPid(pid) != null);
  }

  /**
   * Returns the first match in array order, or null when none matches.
   */
  public SaePidCommand findByPid(int pid) {
    SaePidCommand ret = null;
    for (SaePidCommand cmd : mCommands) {
      if (cmd.getPid() == pid) {
        ret = cmd;
        break;
      }
    }
    return ret;
  }

  public int[] toIntArray() {
    int[] intarray = null;
    if (mCommands != null) {
      int length = mCommands.length;
      // Every command is sized from the first one's array. Example: 3 commands give 4 + 3 × 5 = 19
      // entries.
      int cmdLength = length > 0 ? mCommands[0].toIntArray().length : 0;
      intarray = new int[4 + length * cmdLength];

      int index = 0;
      // Header layout: marker 1, session flag, command count, first index.
      intarray[index++] = 1;
      intarray[index++] = mNewLogSession ? 1 : 0;
      intarray[index++] = length;
      intarray[index++] = mFirstCommandIndex;

      int[] spidarray;
      for (int i = 0; i < length; i++) {
        spidarray = mCommands[i].toIntArray();
        System.arraycopy(spidarray, 0, intarray, index, spidarray.length);
        index += spidarray.length;
      }
    }
    // Null when there is no command array. An empty array yields only the four-entry header, with
    // a count of 0.
    return intarray;
  }

  @Override
  public String toString() {
    return String.format("{%s: list=%s}",
        this.getClass().getSimpleName(), Lists.toArrayList(mCommands));
  }
}
