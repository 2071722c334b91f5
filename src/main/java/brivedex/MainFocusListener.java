/*
 * Focus listener that forwards each focus-lost event to the owning gMain's onServerFieldFocus
 * handler.
 */
package brivedex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainFocusListener extends FocusAdapter {
  final gMain owner;

  MainFocusListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void focusLost(FocusEvent evt) {
    owner.onServerFieldFocus(evt);
  }
}
