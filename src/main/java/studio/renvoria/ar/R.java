package studio.renvoria.ar;

public final class R {
  private R() {}
}
