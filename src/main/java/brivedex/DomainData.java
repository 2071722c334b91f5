package brivedex;

import com.jahastech.jahaslib.LibDate;

class DomainData {
  public String domain = null;
  public boolean blocked = false;
  public int timestamp = 0;

  public DomainData(String domain, boolean blocked) {
    this.domain = domain;
    this.blocked = blocked;
    this.timestamp = LibDate.unixTimestamp();
  }

  @Override
  public String toString() {
    return domain + ", blocked = " + blocked + ", timestamp = " + timestamp;
  }
}
