/*
 * Stand-in for the VPN core's native binding (not the real native core): plain Java over a table
 * of handles. A handle names a domain (a String[1]) or a list (a Vector of element handles); a list
 * owns its elements' handles and copies every value that is put into it.
 */
package net.alrolin.ovpn3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ovpncliJNI {
  private static final Map<Long, Object> HANDLES = new HashMap<>();
  private static long next;

  private static synchronized long put(Object value) {
    HANDLES.put(++next, value);
    return next;
  }

  private static synchronized Object at(long handle) {
    Object value = HANDLES.get(handle);
    if (value == null) throw new NullPointerException("Null or freed handle");
    return value;
  }

  private static String[] domain(long handle) { return (String[]) at(handle); }

  @SuppressWarnings("unchecked")
  private static Vector<Long> list(long handle) { return (Vector<Long>) at(handle); }

  private static long copy(long domain) { return put(domain(domain).clone()); }

  private static synchronized void free(long handle) {
    Object value = HANDLES.remove(handle);
    if (value instanceof Vector) for (Object element : (Vector<?>) value) HANDLES.remove(element);
  }

  public static long new_DnsDomain() { return put(new String[] {""}); }
  public static void delete_DnsDomain(long self) { free(self); }
  public static void DnsDomain_domain_set(long self, DnsDomain jself, String value) { domain(self)[0] = value; }
  public static String DnsDomain_domain_get(long self, DnsDomain jself) { return domain(self)[0]; }

  public static long new_DnsOptions_DomainsList__SWIG_0() { return put(new Vector<Long>()); }

  public static long new_DnsOptions_DomainsList__SWIG_1(long other, DnsOptions_DomainsList jother) {
    Vector<Long> copy = new Vector<>();
    for (long element : list(other)) copy.add(copy(element));
    return put(copy);
  }

  public static long new_DnsOptions_DomainsList__SWIG_2(int count, long value, DnsDomain jvalue) {
    Vector<Long> copy = new Vector<>();
    for (int i = 0; i < count; i++) copy.add(copy(value));
    return put(copy);
  }

  public static void delete_DnsOptions_DomainsList(long self) { free(self); }
  public static boolean DnsOptions_DomainsList_isEmpty(long self, DnsOptions_DomainsList jself) { return list(self).isEmpty(); }
  public static void DnsOptions_DomainsList_clear(long self, DnsOptions_DomainsList jself) { DnsOptions_DomainsList_doRemoveRange(self, jself, 0, list(self).size()); }
  public static int DnsOptions_DomainsList_doCapacity(long self, DnsOptions_DomainsList jself) { return list(self).capacity(); }
  public static void DnsOptions_DomainsList_doReserve(long self, DnsOptions_DomainsList jself, int n) { list(self).ensureCapacity(n); }
  public static int DnsOptions_DomainsList_doSize(long self, DnsOptions_DomainsList jself) { return list(self).size(); }

  public static void DnsOptions_DomainsList_doAdd__SWIG_0(long self, DnsOptions_DomainsList jself, long x, DnsDomain jx) {
    list(self).add(copy(x));
  }

  public static void DnsOptions_DomainsList_doAdd__SWIG_1(long self, DnsOptions_DomainsList jself, int index, long x, DnsDomain jx) {
    Vector<Long> list = list(self);
    if (index < 0 || index > list.size()) throw new IndexOutOfBoundsException("Index: " + index);
    list.add(index, copy(x));
  }

  /** The element's own handle leaves the list: the caller owns it from now on. */
  public static long DnsOptions_DomainsList_doRemove(long self, DnsOptions_DomainsList jself, int index) {
    return list(self).remove(index);
  }

  /** A handle into the list's storage, still owned by the list. */
  public static long DnsOptions_DomainsList_doGet(long self, DnsOptions_DomainsList jself, int index) {
    return list(self).get(index);
  }

  /** Stores a copy of val and hands the old value's handle to the caller. */
  public static long DnsOptions_DomainsList_doSet(long self, DnsOptions_DomainsList jself, int index, long val, DnsDomain jval) {
    Vector<Long> list = list(self);
    long old = list.get(index);
    list.set(index, copy(val));
    return old;
  }

  public static void DnsOptions_DomainsList_doRemoveRange(long self, DnsOptions_DomainsList jself, int fromIndex, int toIndex) {
    List<Long> range = list(self).subList(fromIndex, toIndex);
    for (long element : range) free(element);
    range.clear();
  }
}
