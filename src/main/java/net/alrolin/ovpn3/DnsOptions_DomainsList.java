/*
 * Presents a native sequence of DnsDomain values as a Java List by passing the held native address
 * to static ovpncliJNI calls for every read and write. Each Java object stores only that address
 * and an ownership flag. delete frees the native sequence only when the flag is set, then zeroes
 * the address. Inherited operations such as iteration and indexOf are built on get and size, and
 * add and remove bump modCount so open iterators detect those changes.
 */
package net.alrolin.ovpn3;

import java.util.AbstractList;
import java.util.RandomAccess;

@SuppressWarnings("serial")
public class DnsOptions_DomainsList extends AbstractList<DnsDomain> implements RandomAccess {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected DnsOptions_DomainsList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(DnsOptions_DomainsList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Hands the native address to the caller. It throws if this object does not own the memory, and
   * clears the flag before delete so delete zeroes the pointer without freeing it. A null argument
   * gives 0.
   */
  protected static long swigRelease(DnsOptions_DomainsList obj) {
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      long ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
      return ptr;
    } else {
      return 0;
    }
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so an explicit delete racing with finalize cannot free the same native sequence
   * twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ovpncliJNI.delete_DnsOptions_DomainsList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DnsOptions_DomainsList(DnsDomain[] initialElements) {
    this();
    // this() has already created the empty native sequence. Reserving the array length first lets
    // the appends proceed without repeated regrowth.
    doReserve(initialElements.length);

    for (DnsDomain element : initialElements) {
      doAdd(element);
    }
  }

  public DnsOptions_DomainsList(Iterable<DnsDomain> initialElements) {
    this();
    for (DnsDomain element : initialElements) {
      doAdd(element);
    }
  }

  @Override
  public DnsDomain get(int index) {
    return doGet(index);
  }

  @Override
  public DnsDomain set(int index, DnsDomain e) {
    return doSet(index, e);
  }

  @Override
  public boolean add(DnsDomain e) {
    modCount++;
    doAdd(e);
    return true;
  }

  @Override
  public void add(int index, DnsDomain e) {
    modCount++;
    doAdd(index, e);
  }

  @Override
  public DnsDomain remove(int index) {
    modCount++;
    return doRemove(index);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    // AbstractList calls this for subList clearing. The range is half-open: fromIndex is removed,
    // toIndex is kept.
    modCount++;
    doRemoveRange(fromIndex, toIndex);
  }

  @Override
  public int size() {
    return doSize();
  }

  @SuppressWarnings("all")
  public int capacity() {
    return doCapacity();
  }

  @SuppressWarnings("all")
  public void reserve(int n) {
    doReserve(n);
  }

  @SuppressWarnings("all")
  public DnsOptions_DomainsList() {
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_0(), true);
  }

  @SuppressWarnings("all")
  public DnsOptions_DomainsList(DnsOptions_DomainsList other) {
    // other is passed along with its address so it stays referenced during the native copy.
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_1(getCPtr(other), other), true);
  }

  @SuppressWarnings("all")
  public boolean isEmpty() {
    return ovpncliJNI.DnsOptions_DomainsList_isEmpty(swigCPtr, this);
  }

  @SuppressWarnings("all")
  public void clear() {
    ovpncliJNI.DnsOptions_DomainsList_clear(swigCPtr, this);
  }

  @SuppressWarnings("all")
  public DnsOptions_DomainsList(int count, DnsDomain value) {
    // Builds a sequence holding count copies of value.
    this(ovpncliJNI.new_DnsOptions_DomainsList__SWIG_2(count, DnsDomain.getCPtr(value), value), true);
  }

  @SuppressWarnings("all")
  private int doCapacity() {
    return ovpncliJNI.DnsOptions_DomainsList_doCapacity(swigCPtr, this);
  }

  @SuppressWarnings("all")
  private void doReserve(int n) {
    ovpncliJNI.DnsOptions_DomainsList_doReserve(swigCPtr, this, n);
  }

  @SuppressWarnings("all")
  private int doSize() {
    return ovpncliJNI.DnsOptions_DomainsList_doSize(swigCPtr, this);
  }

  @SuppressWarnings("all")
  private void doAdd(DnsDomain x) {
    ovpncliJNI.DnsOptions_DomainsList_doAdd__SWIG_0(swigCPtr, this, DnsDomain.getCPtr(x), x);
  }

  @SuppressWarnings("all")
  private void doAdd(int index, DnsDomain x) {
    ovpncliJNI.DnsOptions_DomainsList_doAdd__SWIG_1(swigCPtr, this, index, DnsDomain.getCPtr(x), x);
  }

  @SuppressWarnings("all")
  private DnsDomain doRemove(int index) {
    // The removed element is wrapped with ownership, so its wrapper frees it.
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doRemove(swigCPtr, this, index), true);
  }

  @SuppressWarnings("all")
  private DnsDomain doGet(int index) {
    // The wrapper does not own the element, which leaves freeing to this list.
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doGet(swigCPtr, this, index), false);
  }

  @SuppressWarnings("all")
  private DnsDomain doSet(int index, DnsDomain val) {
    // The wrapper that comes back owns its native value, the same as for doRemove.
    return new DnsDomain(ovpncliJNI.DnsOptions_DomainsList_doSet(swigCPtr, this, index, DnsDomain.getCPtr(val), val), true);
  }

  @SuppressWarnings("all")
  private void doRemoveRange(int fromIndex, int toIndex) {
    ovpncliJNI.DnsOptions_DomainsList_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

}
