package studio.renvoria.vision;

public final class R {
  private R() {}
}
