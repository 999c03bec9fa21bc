/*
 * Holds the data of one mouse event; setAll overwrites every field, including the modifiers and
 * timeStamp kept by DeviceInput, so one instance can be refilled per event, and the full
 * constructor delegates to it.
 */
package sylalin.core;

/**
 * MouseInput, encapsulates information for a mouse event.
 */
public class MouseInput extends DeviceInput {

  /**
   * The event kinds stored in which, with DOWN as 0.
   */
  public static final int UP = 1;
  public static final int MOVE = 2;
  public static final int DRAG = 3;
  public static final int ENTER = 4;
  public static final int EXIT = 5;
  public static final int DOWN = 0;

  public int which;
  public int x;
  public int y;
  public int button;

  public MouseInput() {}

  public void setAll(int which, int x, int y, int button, int modifiers, double timeStamp) {
    this.which = which;
    this.x = x;
    this.y = y;
    this.button = button;
    this.modifiers = modifiers;
    this.timeStamp = timeStamp;
  }

  public MouseInput(int type, int x, int y, int button, int modifiers, double timeStamp) {
    this.setAll(type, x, y, button, modifiers, timeStamp);
  }

}
