/*
 * Checks that ServiceLocator returns the same UBCManager object for the key ubc/UBC on every
 * lookup, and null for a key with no service. Each lookup builds a new ServiceKey, so keys must
 * match by value, not by identity.
 */
package d.a.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.baidu.ubc.UBCManager;

import org.junit.Test;

public class ServiceLocatorTest {
    @Test
    public void defaultUbcKeyGivesOneServiceAndUnknownKeyGivesNull() {
        UBCManager first = ServiceLocator.lookup(new ServiceKey("ubc", "UBC"));
        assertNotNull(first);
        assertSame(first, ServiceLocator.<UBCManager>lookup(new ServiceKey("ubc", "UBC")));
        assertNull(ServiceLocator.lookup(new ServiceKey("ubc", "other")));
    }
}
