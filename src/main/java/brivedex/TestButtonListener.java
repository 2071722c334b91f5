/*
 * Action listener that forwards each action event to the owning gMain's onTestClicked handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestButtonListener implements ActionListener {
  final gMain owner;

  TestButtonListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onTestClicked(evt);
  }
}
