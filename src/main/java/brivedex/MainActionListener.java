/*
 * Action listener that forwards each action event to the owning gMain's onServerFieldAction
 * handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionListener implements ActionListener {
  final gMain owner;

  MainActionListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onServerFieldAction(evt);
  }
}
