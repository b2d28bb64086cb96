/*
 * Exposes one permission name as the constant Manifest.permission.C2D_MESSAGE.
 */
package com.zaldevo.telecoms.shik;

public final class Manifest {

  public final static class permission {

    public static final String C2D_MESSAGE = "be.proximus.webphone.permission.C2D_MESSAGE";

  }

}
