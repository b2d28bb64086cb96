/*
 * Declares a telecom ConnectionService subclass that adds no behavior of its own.
 */
package com.zaldevo.telecoms.shik;

import android.telecom.ConnectionService;

public class ShikConnectionService extends ConnectionService {
}
