/*
 * Action listener that forwards each action event to the owning gMain's onSaveClicked handler.
 */
package brivedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveButtonListener implements ActionListener {
  final gMain owner;

  SaveButtonListener(gMain main) {
    this.owner = main;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    owner.onSaveClicked(evt);
  }
}
