package brivedex;

class ShutdownLogger extends Thread {
  final Main owner;

  ShutdownLogger(Main main) {
    this.owner = main;
  }

  @Override
  public void run() {
    owner.logger.info("Main, Shutting down.");
  }
}
