package brivedex;

import com.jahastech.jahaslib.LibFile;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// The settings window: the server list and the token, with Save, Start, Stop and Test.
public class gMain extends JFrame {
  private Main main = null;
  private Config config = null;

  JTextField serverField = new JTextField(24);
  JTextField tokenField = new JTextField(24);
  JLabel statusLabel = new JLabel(" ");

  public gMain() {
    main = new Main();
    config = Config.getInstance();
    setTitle(AppPaths.readAppName());
    setIconImage(Toolkit.getDefaultToolkit().getImage(AppPaths.iconFile));
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    serverField.setText(config.server);
    serverField.addActionListener(new MainActionListener(this));
    serverField.addFocusListener(new MainFocusListener(this));
    tokenField.setText(config.token);
    tokenField.addActionListener(new TokenFieldActionListener(this));
    tokenField.addFocusListener(new TokenFieldFocusListener(this));

    JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
    fields.add(new JLabel("Server IPs"));
    fields.add(serverField);
    fields.add(new JLabel("Token"));
    fields.add(tokenField);
    JPanel buttons = new JPanel();
    addButton(buttons, "Save", new SaveButtonListener(this));
    addButton(buttons, "Start", new StartButtonListener(this));
    addButton(buttons, "Stop", new StopButtonListener(this));
    addButton(buttons, "Test", new TestButtonListener(this));

    add(fields, BorderLayout.NORTH);
    add(buttons, BorderLayout.CENTER);
    add(statusLabel, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(null);
  }

  private void addButton(JPanel panel, String text, ActionListener listener) {
    JButton button = new JButton(text);
    button.addActionListener(listener);
    panel.add(button);
  }

  void onServerFieldAction(ActionEvent evt) {
    config.server = serverField.getText().trim();
  }

  void onServerFieldFocus(FocusEvent evt) {
    config.server = serverField.getText().trim();
  }

  void onTokenFieldAction(ActionEvent evt) {
    config.token = tokenField.getText().trim();
  }

  void onTokenFieldFocus(FocusEvent evt) {
    config.token = tokenField.getText().trim();
  }

  void onSaveClicked(ActionEvent evt) {
    config.saveProperties();
    statusLabel.setText("Saved.");
  }

  void onTestClicked(ActionEvent evt) {
    // Main.runTest returns 0, -1, -2 or -3.
    String[] outcomes = { "Test succeed!", "Invalid config values!", "Connection error!", "Login error!" };
    statusLabel.setText(outcomes[-main.runTest()]);
  }

  // The filter client runs as its own process, with the same java and class path.
  void onStartClicked(ActionEvent evt) {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    try {
      new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "brivedex.Main").inheritIO().start();
      statusLabel.setText("Started.");
    } catch (IOException e) {
      statusLabel.setText(e.toString());
    }
  }

  // Main.doWork ends when it finds the stop file.
  void onStopClicked(ActionEvent evt) {
    LibFile.writeTextFile(AppPaths.stopFile, "");
    statusLabel.setText("Stopping.");
  }

  public static void main(String[] args) {
    EventQueue.invokeLater(new GuiLauncher());
  }
}
