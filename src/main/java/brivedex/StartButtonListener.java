/*
 * Action listener that forwards each action event to the owning gMain's onStartClicked handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartButtonListener implements ActionListener {
  final gMain owner;

  StartButtonListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onStartClicked(evt);
  }
}
