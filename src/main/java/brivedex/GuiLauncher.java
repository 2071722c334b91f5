/*
 * Runnable that creates a new gMain window and makes it visible.
 */
package brivedex;

final class GuiLauncher implements Runnable {
  @Override
  public void run() {
    new gMain().setVisible(true);
  }
}
