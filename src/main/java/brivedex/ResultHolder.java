/*
 * Synchronized holder for one string, empty at first, so a value set on one thread is seen on
 * another.
 */
package brivedex;

public class ResultHolder {
  private String value = "";

  public synchronized void setValue(String _value) {
    this.value = _value;
  }

  public synchronized String getValue() {
    return this.value;
  }
}
