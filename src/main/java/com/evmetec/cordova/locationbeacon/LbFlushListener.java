/*
 * Callback that lets the sender report that a requested flush has finished.
 */
package com.evmetec.cordova.locationbeacon;

interface LbFlushListener {
  public void onFlushComplete();
}
