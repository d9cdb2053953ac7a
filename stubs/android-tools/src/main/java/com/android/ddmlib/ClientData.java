// Stand-in for ddmlib's ClientData: what is known of a device process (pid, package, description, ABI). A Java class,
// as ddmlib's is, so that callers read its getters as properties and may override them.
package com.android.ddmlib;

public class ClientData {
  /** Whether a debugger is attached to the process. */
  public enum DebuggerStatus { DEFAULT, WAITING, ATTACHED, ERROR }

  private final Client client;
  private final int pid;
  private String packageName;
  private String clientDescription;
  private String abi;
  private String processName;

  public ClientData(Client client, int pid) {
    this.client = client;
    this.pid = pid;
  }

  public ClientData(Client client, int pid, String packageName, String clientDescription, String abi) {
    this(client, pid);
    this.packageName = packageName;
    this.clientDescription = clientDescription;
    this.abi = abi;
    this.processName = packageName;
  }

  public int getPid() { return pid; }

  public String getPackageName() { return packageName; }

  public String getClientDescription() { return clientDescription; }

  public String getProcessName() { return processName; }

  public String getAbi() { return abi; }

  public void setAbi(String abi) { this.abi = abi; }

  /** No debugger of this host attaches over ddmlib, so the status stays the default. */
  public DebuggerStatus getDebuggerConnectionStatus() { return DebuggerStatus.DEFAULT; }
}
