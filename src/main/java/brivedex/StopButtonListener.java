/*
 * Action listener that forwards each action event to the owning gMain's onStopClicked handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopButtonListener implements ActionListener {
  final gMain owner;

  StopButtonListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onStopClicked(evt);
  }
}
