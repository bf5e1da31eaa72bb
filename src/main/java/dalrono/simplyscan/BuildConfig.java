package dalrono.simplyscan;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
