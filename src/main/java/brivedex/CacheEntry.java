/*
 * Holds one cached block decision for a domain. It is stamped with LibDate.unixTimestamp when
 * created, so DnsMonitorThread can expire it by age.
 */
package brivedex;

import com.jahastech.jahaslib.LibDate;

class CacheEntry {
  final DnsMonitorThread owner;

  public String domain = null;
  public boolean blocked = false;
  public int timestamp = 0;

  public CacheEntry(DnsMonitorThread owner, String domain, boolean blocked) {
    this.owner = owner;
    this.domain = domain;
    this.blocked = blocked;
    this.timestamp = LibDate.unixTimestamp();
  }
}
