/*
 * Stand-in for the VPN core's generated binding (not the real native core): a DNS domain whose
 * value lives in ovpncliJNI's table of handles instead of native memory.
 */
package net.alrolin.ovpn3;

public class DnsDomain {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DnsDomain(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DnsDomain obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public DnsDomain() {
    this(ovpncliJNI.new_DnsDomain(), true);
  }

  /** Idempotent; frees the value only when this wrapper owns it. */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ovpncliJNI.delete_DnsDomain(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDomain(String value) {
    ovpncliJNI.DnsDomain_domain_set(swigCPtr, this, value);
  }

  public String getDomain() {
    return ovpncliJNI.DnsDomain_domain_get(swigCPtr, this);
  }
}
