/*
 * Checks that DnsOptions_DomainsList behaves as a java.util.List of DnsDomain values that stores
 * copies. Later changes to a source domain, or to a list it was copied from, must not show
 * through. Indexing, insertion, removal, sublist clearing and the copy and fill constructors must
 * all behave as List requires.
 */
package net.alrolin.ovpn3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class DnsOptions_DomainsListTest {
    private static DnsDomain domain(String name) { DnsDomain d = new DnsDomain(); d.setDomain(name); return d; }
    private static List<String> names(List<DnsDomain> list) { return list.stream().map(DnsDomain::getDomain).collect(Collectors.toList()); }

    @Test public void theListBehavesAsAJavaListOfItsOwnCopies() {
        DnsDomain a = domain("corp.example"), b = domain("lan.example");
        DnsOptions_DomainsList list = new DnsOptions_DomainsList(new DnsDomain[]{a, b});
        // Changing b after construction must leave element 1 as lan.example, because the list
        // holds its own copy.
        b.setDomain("changed.example");
        assertEquals(2, list.size()); assertEquals("lan.example", list.get(1).getDomain());
        // set returns the value it replaced, here corp.example.
        assertEquals("corp.example", list.set(0, domain("new.example")).getDomain()); assertEquals("new.example", list.get(0).getDomain());
        // The copy is taken before the edits below, so it must keep new.example and lan.example.
        DnsOptions_DomainsList copy = new DnsOptions_DomainsList(list);
        list.add(0, domain("c.example")); assertEquals("c.example", list.remove(0).getDomain());
        // Clearing the one-element sublist drops new.example and leaves only lan.example.
        list.subList(0, 1).clear(); assertEquals(List.of("lan.example"), names(list));
        assertEquals(List.of("new.example", "lan.example"), names(copy));
        assertThrows(IndexOutOfBoundsException.class, () -> copy.get(5));
        list.clear(); assertTrue(list.isEmpty());
        assertEquals(List.of("d.example", "d.example", "d.example"), names(new DnsOptions_DomainsList(3, domain("d.example"))));
        // A second delete must not throw.
        list.delete(); list.delete();
    }
}
