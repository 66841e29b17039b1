package ch.cynotro.coins;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
