/*
 * Action listener that forwards each action event on the token field to the owning gMain's
 * onTokenFieldAction handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TokenFieldActionListener implements ActionListener {
  final gMain owner;

  TokenFieldActionListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onTokenFieldAction(evt);
  }
}
