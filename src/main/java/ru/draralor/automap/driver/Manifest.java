/*
 * Holds the custom C2D_MESSAGE permission name as a constant that code can reference.
 */
package ru.draralor.automap.driver;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.rekod.ksm.driver.permission.C2D_MESSAGE";
  }
}
