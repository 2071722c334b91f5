/*
 * Focus listener that forwards each focus-lost event to the owning gMain's onTokenFieldFocus
 * handler.
 */
package brivedex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TokenFieldFocusListener extends FocusAdapter {
  final gMain owner;

  TokenFieldFocusListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void focusLost(FocusEvent evt) {
    owner.onTokenFieldFocus(evt);
  }
}
