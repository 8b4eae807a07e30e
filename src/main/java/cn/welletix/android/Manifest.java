/*
 * Exposes one custom permission name as a string constant.
 */
package cn.welletix.android;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="cn.welletix.android.permission.JPUSH_MESSAGE";
  }
}
