package expo.modules.calldetector;

public final class R {
  private R() {}
}
