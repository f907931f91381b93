package expo.modules.stitchflownetwork;

public final class R {
  private R() {}
}
