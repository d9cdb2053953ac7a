// Stand-in for ddmlib's IShellOutputReceiver: receives the output of a shell command run on a device.
package com.android.ddmlib;

public interface IShellOutputReceiver {
  void addOutput(byte[] data, int offset, int length);

  void flush();

  boolean isCancelled();
}
